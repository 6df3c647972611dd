package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Parts of the current corp (table PartInfo).
 */
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** The part of Code_ as the line of dataOut (none when it does not exist). */
    public boolean download() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), Utils.isEmpty(code));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
