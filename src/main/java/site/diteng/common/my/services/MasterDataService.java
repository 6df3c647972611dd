package site.diteng.common.my.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * Base of the services over a master-data table of the corp whose rows are known by Code_ (departments,
 * staff, suppliers): the rows listed by a search text.
 */
public abstract class MasterDataService extends CustomService {

    /**
     * The rows of the corp in the table, filtered by SearchText_ (in Code_ or in one of the name fields),
     * in code order, as the lines of dataOut.
     */
    protected boolean searchByText(String table, String... nameFields) {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            SqlWhere any = where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All);
            for (String field : nameFields)
                any.or().like(field, text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}
