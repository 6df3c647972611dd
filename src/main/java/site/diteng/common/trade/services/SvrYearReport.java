package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Yearly reports: the posted receipts (CR, table ARCashH) or payments (CP, table APCashH) of a year,
 * by customer or supplier and month (num1_ .. num12_, total_num_).
 */
@Component
@Scope("prototype")
public class SvrYearReport extends CustomService {

    public boolean searchFinance() throws DataValidateException {
        DataRow head = dataIn().head();
        int year = head.getInt("year_");
        String tb = head.getString("tb_");
        DataValidateException.stopRun(Lang.as("统计年度不允许为空！"), year <= 0);
        String table;
        String objTable;
        if ("CR".equals(tb)) {
            table = "ARCashH";
            objTable = "cusinfo";
        } else if ("CP".equals(tb)) {
            table = "APCashH";
            objTable = "supinfo";
        } else {
            return fail(String.format(Lang.as("不支持的单别：%s"), tb));
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.ObjCode_ as obj_code_,max(o.ShortName_) as obj_name_");
        for (int i = 1; i <= 12; i++)
            query.add(",sum(case when month(h.TBDate_)=%d then h.Amount_ else 0 end) as num%d_", i, i);
        query.add(",sum(h.Amount_) as total_num_ from %s h", table);
        query.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.ObjCode_", objTable);
        SqlWhere where = query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1);
        where.gte("h.TBDate_", String.format("%d-01-01", year)).lt("h.TBDate_", String.format("%d-01-01", year + 1));
        if (!Utils.isEmpty(head.getString("Code_")))
            where.eq("h.ObjCode_", head.getString("Code_"));
        if (!Utils.isEmpty(head.getString("SalesCode_")))
            where.eq("h.SalesCode_", head.getString("SalesCode_"));
        where.build();
        query.add("group by h.ObjCode_ order by h.ObjCode_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
