/*
 * Lists the corp's drivers from p_driver_details, ordered by driver_user_code_. Optional filters
 * are an exact driver code and a comma list of numeric types, and maxRecord can cap the rows.
 */
package site.diteng.common.fpl.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Drivers of the company (p_driver_details).
 */
@Component
@Scope("prototype")
public class SvrDriverDetalis implements IService {

    /** Drivers whose type_ is in the comma list type_ (all when empty), at most maxRecord rows. */
    public DataSet getDriverInfosByCode(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select driver_user_code_,name_,phone_num_,DeptCode_,remark_,type_ from %s", "p_driver_details");
        var where = ds.addWhere().eq("corp_no_", handle.getCorpNo());
        // The driver code filter applies only when the head carries a value for it.
        if (headIn.hasValue("driver_user_code_"))
            where.eq("driver_user_code_", headIn.getString("driver_user_code_"));
        // A list such as "1, 3,,5" becomes 1, 3 and 5; blank items are skipped, and a non-numeric
        // item makes parseInt throw.
        if (!Utils.isEmpty(headIn.getString("type_"))) {
            List<Integer> types = new ArrayList<>();
            for (String item : headIn.getString("type_").split(","))
                if (!item.isBlank())
                    types.add(Integer.parseInt(item.trim()));
            where.in("type_", types);
        }
        where.build();
        ds.add("order by driver_user_code_");
        // Only a positive maxRecord sets a cap; 0 or a missing value leaves the query's default
        // limit.
        if (headIn.getInt("maxRecord") > 0)
            ds.setMaximum(headIn.getInt("maxRecord"));
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        // Rows are copied into a plain DataSet so the result does not carry the query itself.
        dataOut.appendDataSet(ds);
        return dataOut.setOk();
    }
}
