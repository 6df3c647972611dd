package site.diteng.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Warehouses of the stock module, as the lines of the stock documents name them (CWCode_ of the
 * purchase, sale, retail and stock document lines).
 */
@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {
    private static final String[] Tables = { "TranA2B", "TranB1B", "TranB2B", "TranC2B" };

    /**
     * The warehouse codes (CWCode_) in use by the current corp, optionally of one part (PartCode_), in
     * code order.
     */
    public boolean GetPartCWList() {
        DataRow headIn = dataIn().head();
        TreeSet<String> codes = new TreeSet<>();
        for (String table : Tables) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select distinct CWCode_ from %s", table);
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", getCorpNo());
            if (headIn.hasValue("PartCode_"))
                where.eq("PartCode_", headIn.getString("PartCode_"));
            where.build();
            query.openReadonly();
            while (query.fetch()) {
                if (!Utils.isEmpty(query.getString("CWCode_")))
                    codes.add(query.getString("CWCode_"));
            }
        }
        for (String code : codes) {
            dataOut().append();
            dataOut().setValue("CWCode_", code);
        }
        dataOut().first();
        return true;
    }
}
