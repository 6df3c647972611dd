/*
 * Reads linked corp pairs from the link table, filtered by whichever of the customer and supplier
 * codes are given.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiLinkCard2;

/**
 * 帐套互联：s_corp_link 每行为一组客户帐套（CusCode_）与供应商帐套（SupCode_）
 */
@Component
public class CspLinkCard implements ApiLinkCard2 {

    @Override
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CusCode_,SupCode_ from %s", UserTable.LINKS);
        SqlWhere where = query.addWhere();
        if (headIn.hasValue("CusCode_"))
            where.eq("CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SupCode_"))
            where.eq("SupCode_", headIn.getString("SupCode_"));
        // With neither code given, the caller's corp is taken as the customer side, so the default
        // lists the suppliers it is linked to. Giving both codes tests for a single pair.
        if (!headIn.hasValue("CusCode_") && !headIn.hasValue("SupCode_"))
            where.eq("CusCode_", handle.getCorpNo());
        where.build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }

}
