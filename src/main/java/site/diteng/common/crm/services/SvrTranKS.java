package site.diteng.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Customer complaints (KS, table t_customer_complaint_h): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrTranKS extends TranStatusService {

    public boolean updateStatus() {
        return updateStatus("t_customer_complaint_h", true);
    }

    /**
     * The complaint tb_no_ of the corp in the head of dataOut; refused when it does not exist.
     */
    public boolean download() {
        String tbNo = dataIn().head().getString("tb_no_");
        MysqlQuery query = open(tbNo);
        if (query.eof())
            return fail(String.format(Lang.as("客诉单 %s 不存在"), tbNo));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /**
     * The complaints of the corp not yet handled, about the sales (src_no_) of customer cus_code_, filtered by
     * SearchText_ (number, part or remark), as the lines of dataOut.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select k.*,h.CusCode_ from %s k", "t_customer_complaint_h");
        query.add("left join %s h on h.CorpNo_=k.corp_no_ and h.TBNo_=k.src_no_", "TranB1H");
        SqlWhere where = query.addWhere();
        where.eq("k.corp_no_", getCorpNo()).eq("k.handle_status_", 0);
        if (headIn.hasValue("cus_code_"))
            where.eq("h.CusCode_", headIn.getString("cus_code_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("k.tb_no_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("k.part_code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("k.remark_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by k.tb_no_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /**
     * Sets the handling status (handle_status_) and the handling document (do_no_) of complaint tb_no_.
     */
    public boolean modifyHandleStatus() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("tb_no_");
        MysqlQuery query = open(tbNo);
        if (query.eof())
            return fail(String.format(Lang.as("客诉单 %s 不存在"), tbNo));
        Object status = headIn.getValue("handle_status_");
        query.edit();
        query.setValue("handle_status_", status instanceof Enum<?> e ? e.ordinal() : headIn.getInt("handle_status_"));
        if (headIn.exists("do_no_"))
            query.setValue("do_no_", headIn.getString("do_no_"));
        query.setValue("update_user_", getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
        return true;
    }

    private MysqlQuery open(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_customer_complaint_h");
        query.addWhere().eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo).build();
        query.open();
        return query;
    }
}
