package site.diteng.common.manufacture.services;

import org.springframework.context.annotation.Scope;

import cn.cerc.db.core.DataRow;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.TranStatusService;

/**
 * Outsourcing orders (EO, table TranEOH): status after sign-off.
 */
@Component
@Scope("prototype")
public class SvrTranEO extends TranStatusService {

    public boolean update_status() {
        // the sign-off names the document as TBNo_/Status_; the table's columns are lower case
        DataRow headIn = dataIn().head();
        if (headIn.exists("TBNo_") && !headIn.exists("tb_no_"))
            headIn.setValue("tb_no_", headIn.getString("TBNo_"));
        if (headIn.exists("Status_") && !headIn.exists("status_"))
            headIn.setValue("status_", headIn.getInt("Status_"));
        return updateStatus("TranEOH", true);
    }
}
