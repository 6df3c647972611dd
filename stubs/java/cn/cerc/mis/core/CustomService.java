package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * A service whose public no-arg methods return boolean and work on {@link #dataIn()} and {@link #dataOut()};
 * the service itself is the handle.
 */
public abstract class CustomService implements IService, IHandle {
    private ISession session;
    private DataSet dataIn;
    private DataSet dataOut;
    private String message = "";

    public CustomService() {
        super();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = new DataSet();
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        if (dataOut == null)
            dataOut = new DataSet();
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    public String message() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    /** Records the failure message and answers false, for {@code return fail(msg)}. */
    public boolean fail(String message) {
        setMessage(message);
        return false;
    }

}
