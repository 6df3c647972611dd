package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

/**
 * A service call to run later, for the corp and user of the handle that made it.
 */
public class AsyncServiceData extends CustomMessageData {
    private String corpNo;
    private String userCode;
    private String service;
    private String subject;
    private String dataIn;
    private transient DataSet data;

    public AsyncServiceData() {

    }

    public AsyncServiceData(IHandle handle) {
        this.corpNo = handle.getCorpNo();
        this.userCode = handle.getUserCode();
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getService() {
        return service;
    }

    public AsyncServiceData setService(String service) {
        this.service = service;
        return this;
    }

    public AsyncServiceData setService(ServiceSign sign) {
        return setService(sign.id());
    }

    public String getSubject() {
        return subject;
    }

    public AsyncServiceData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public DataSet dataIn() {
        if (data == null) {
            data = new DataSet();
            if (dataIn != null && !dataIn.isEmpty())
                data.setJson(dataIn);
        }
        return data;
    }

    @Override
    public String toJson() {
        if (data != null)
            dataIn = data.json();
        return super.toJson();
    }

    @Override
    public boolean validate() {
        return service != null && !service.isEmpty() && corpNo != null && !corpNo.isEmpty();
    }

}
