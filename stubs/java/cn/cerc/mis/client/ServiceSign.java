package cn.cerc.mis.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.ServiceRunner;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

/**
 * A service named {@code "<bean>.<method>"}. A call gives a new sign that carries the call's dataIn and
 * dataOut; the call succeeded when dataOut's state is above 0. A call's sign is also a handle: that of the
 * call.
 */
public class ServiceSign implements IHandle {
    private final String id;
    private DataSet dataIn;
    private DataSet dataOut;
    private IHandle handle;
    private String exportKey;

    public ServiceSign(String id) {
        this.id = id;
    }

    @Override
    public ISession getSession() {
        return handle != null ? handle.getSession() : null;
    }

    @Override
    public void setSession(ISession session) {
        this.handle = new Handle(session);
    }

    /** A sign over the result of a direct Java call. */
    public static ServiceSign of(DataSet dataOut) {
        ServiceSign sign = new ServiceSign("");
        sign.dataOut = dataOut != null ? dataOut : new DataSet();
        return sign;
    }

    public String id() {
        return id;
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

    public ServiceSign callLocal(IHandle handle) {
        return call(handle, dataIn());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet data = new DataSet();
        if (headIn != null)
            data.head().copyValues(headIn);
        return call(handle, data);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return call(handle, dataIn != null ? dataIn : new DataSet());
    }

    /**
     * Runs the service in this program for the token's corp: under a new session of that corp, with the
     * token's {@code user_code} property when set, else its user.
     */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        DataSet data = new DataSet();
        if (headIn != null)
            data.head().copyValues(headIn);
        return callRemote(token, data);
    }

    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        ISession source = token.getSession();
        Object user = source != null ? source.getProperty(SimpleSession.USER_CODE) : null;
        String userCode = user != null && !"".equals(user) ? user.toString() : token.getUserCode();
        SimpleSession session = new SimpleSession(token.getCorpNo(), userCode);
        if (source != null)
            session.setUserName(source.getUserName()).setIndustry(source.getIndustry());
        try {
            return call(new Handle(session), dataIn != null ? dataIn : new DataSet());
        } finally {
            session.close();
        }
    }

    private ServiceSign call(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = ServiceRunner.run(handle, id, dataIn);
        return result;
    }

    public boolean isOk() {
        return dataOut().state() > 0;
    }

    public boolean isFail() {
        return !isOk();
    }

    /** Gives the message to the action when the call failed. */
    public boolean isFail(Consumer<String> action) {
        boolean fail = isFail();
        if (fail && action != null)
            action.accept(message());
        return fail;
    }

    public String message() {
        String message = dataOut().message();
        return message == null ? "" : message;
    }

    public DataSet elseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut();
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return elseThrow().head();
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        elseThrow();
        return this;
    }

    /**
     * Keeps this call's service and dataIn in the user's buffer ({@link SystemBuffer.User#ExportKey}, fields
     * {@code service} and {@code data}) and gives the key, so an export or print can repeat the call.
     */
    public String getExportKey() {
        if (exportKey == null) {
            String userCode = handle != null ? handle.getUserCode() : "";
            exportKey = saveExport(userCode, id, dataIn());
        }
        return exportKey;
    }

    public static String saveExport(String userCode, String service, DataSet dataIn) {
        String key = Utils.newGuid().replaceAll("[^0-9A-Za-z]", "");
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, userCode, key)) {
            buff.setValue("service", service);
            buff.setValue("data", dataIn.json());
        }
        return key;
    }

    /**
     * The source of a sign class for a service class: one constant per public method.
     */
    public static String buildSourceCode(Class<?> clazz) {
        String bean = clazz.getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("    public static class %s {%n", bean));
        for (Method method : clazz.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()))
                continue;
            sb.append(String.format("        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                    method.getName(), bean, method.getName()));
        }
        sb.append(String.format("    }%n"));
        System.out.println(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return id;
    }

}
