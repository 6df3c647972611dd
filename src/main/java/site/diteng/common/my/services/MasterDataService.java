package site.diteng.common.my.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * Base of the services over a master-data table of the corp whose rows are known by Code_ (departments,
 * staff, suppliers): the rows listed by a search text, and the code a new row gets.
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

    /**
     * The code after the corp's highest one in the table made of the prefix and digits only, its number
     * zero-padded to the width (prefix D, width 4: D0001, D0002, ...); the first one when there is none.
     */
    protected String nextCode(String table, char prefix, int width) {
        MysqlQuery last = new MysqlQuery(this);
        last.add("select Code_ from %s", table);
        SqlWhere where = last.addWhere();
        where.eq("CorpNo_", getCorpNo()).like("Code_", String.valueOf(prefix), SqlWhere.LinkOptionEnum.Right)
                .add("Code_ regexp '^" + prefix + "[0-9]+$'");
        where.build();
        last.add("order by cast(substring(Code_,2) as unsigned) desc");
        last.setMaximum(1);
        last.openReadonly();
        int next = 1;
        if (!last.eof()) {
            try {
                next = Integer.parseInt(last.getString("Code_").substring(1)) + 1;
            } catch (NumberFormatException e) {
                next = 1;
            }
        }
        return prefix + String.format("%0" + width + "d", next);
    }
}
