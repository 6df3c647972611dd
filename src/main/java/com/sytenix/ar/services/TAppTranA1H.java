package com.sytenix.ar.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The remarks of a document in a customer's receivable detail: Remark_ and PayRemark_ (收款备注) of the
 * sale (BC), the retail sale or return (BE, AG, AI, LG) or the receipt (AR) named by TBNo_.
 */
@Component
@Scope("prototype")
public class TAppTranA1H extends CustomService {

    public boolean Update_PayRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        String tb = headIn.hasValue("TB_") ? headIn.getString("TB_") : Utils.copy(tbNo, 1, 2);
        String table = switch (tb) {
            case "BC" -> "TranB1H";
            case "BE", "AG", "AI", "LG" -> "TranB2H";
            case "AR" -> "ARCashH";
            default -> null;
        };
        DataValidateException.stopRun(String.format(Lang.as("不支持的单别：%s"), tb), table == null);
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        DataValidateException.stopRun(String.format(Lang.as("找不到单据 %s"), tbNo), query.eof());
        query.edit();
        if (headIn.exists("Remark_"))
            query.setValue("Remark_", headIn.getString("Remark_"));
        if (headIn.exists("PayRemark_"))
            query.setValue("PayRemark_", headIn.getString("PayRemark_"));
        query.post();
        return true;
    }
}
