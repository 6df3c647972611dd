package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.services.options.corp.EnableSyncERP;

/**
 * Hands a changed document to the corp's own ERP system when the corp syncs with it
 * (EnableSyncERP): the document is put in the outbound table s_erp_sync (status 0, waiting) for the
 * ERP connector, unless the change came from the ERP itself (SyncERPToVine in the request).
 */
public class SyncERP {
    private static final Logger log = LoggerFactory.getLogger(SyncERP.class);
    public static final String Table = "s_erp_sync";
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /**
     * Queues the document (head and lines in data) of the table for the ERP; false when nothing is
     * to be sent.
     */
    public boolean upload(DataSet dataIn, String table, DataSet data) {
        if (!EnableSyncERP.isOn(handle))
            return false;
        if (dataIn != null && dataIn.head().exists("SyncERPToVine"))
            return false;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("table_", table);
        query.setValue("tb_no_", data.head().getString("TBNo_"));
        query.setValue("data_", data.json());
        query.setValue("status_", 0);
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.post();
        log.info("erp sync queued: {} {} {}", handle.getCorpNo(), table, data.head().getString("TBNo_"));
        return true;
    }
}
