package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

/**
 * A service called by its id in this program: fill {@link #dataIn()}, {@link #exec(Object...)}, then read
 * {@link #dataOut()} and {@link #message()}.
 */
public class LocalService {
    private final IHandle handle;
    private String service;
    private DataSet dataIn;
    private DataSet dataOut;
    private String exportKey;

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public LocalService(IHandle handle, ServiceSign sign) {
        this(handle, sign.id());
    }

    public LocalService(IHandle handle) {
        this(handle, (String) null);
    }

    public String service() {
        return service;
    }

    public LocalService setService(String service) {
        this.service = service;
        return this;
    }

    public LocalService setService(ServiceSign sign) {
        return setService(sign.id());
    }

    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = new DataSet();
        return dataIn;
    }

    public DataSet dataOut() {
        if (dataOut == null)
            dataOut = new DataSet();
        return dataOut;
    }

    /** Runs the service; the arguments are pairs of head field and value added to dataIn's head. */
    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn().head().setValue(String.valueOf(args[i]), args[i + 1]);
        exportKey = null;
        dataOut = ServiceRunner.run(handle, service, dataIn());
        return dataOut.state() > 0;
    }

    /** Runs the service for the handle with the headIn row added to dataIn's head; gives the call's sign. */
    public ServiceSign exec(IHandle owner, DataRow headIn) {
        dataIn().head().copyValues(headIn);
        exportKey = null;
        ServiceSign result = new ServiceSign(service).callLocal(owner, dataIn());
        dataOut = result.dataOut();
        return result;
    }

    public String message() {
        String message = dataOut().message();
        return message == null ? "" : message;
    }

    /** See {@link ServiceSign#getExportKey()}. */
    public String getExportKey() {
        if (exportKey == null)
            exportKey = ServiceSign.saveExport(handle.getUserCode(), service, dataIn());
        return exportKey;
    }

}
