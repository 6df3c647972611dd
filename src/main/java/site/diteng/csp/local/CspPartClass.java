/*
 * Returns the distinct Class1_ values found in the caller's PartInfo rows, sorted, as top-level
 * product classes.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiPartClass;

/**
 * 商品大类：帐套商品资料（PartInfo）中出现的 Class1_
 */
@Component
public class CspPartClass implements ApiPartClass {

    @Override
    public DataSet getClass1(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        // A null Class1_ also appears as a single row, because distinct groups nulls together.
        query.add("select distinct Class1_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Class1_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }

}
