package site.diteng.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Warehouses of the stock module, as the stock rows (StockNum) hold them.
 */
@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {

    /**
     * The warehouse codes (CWCode_) in use by the current corp, optionally of one part (PartCode_).
     */
    public boolean GetPartCWList() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct CWCode_ from %s", "StockNum");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("PartCode_"))
            where.eq("PartCode_", headIn.getString("PartCode_"));
        where.build();
        query.add("order by CWCode_");
        query.openReadonly();
        while (query.fetch()) {
            dataOut().append();
            dataOut().setValue("CWCode_", query.getString("CWCode_"));
        }
        return true;
    }
}
