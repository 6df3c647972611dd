package cn.cerc.mis.client;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Keeps a dataIn in the user's buffer under a new export key (see {@link ServiceSign#getExportKey()}).
 */
public class ServiceExport {
    private final IHandle handle;
    private final DataSet dataIn;
    private String exportKey;

    public ServiceExport(IHandle handle, DataSet dataIn) {
        this.handle = handle;
        this.dataIn = dataIn;
    }

    public String getExportKey() {
        if (exportKey == null)
            exportKey = ServiceSign.saveExport(handle.getUserCode(), "", dataIn);
        return exportKey;
    }

}
