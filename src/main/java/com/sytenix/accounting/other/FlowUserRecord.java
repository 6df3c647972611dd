/*
 * Holds one sign-off step read from a DataRow: who reviewed it, who acted for them and when, each
 * kept as a string and replaceable through its setter.
 */
package com.sytenix.accounting.other;

import cn.cerc.db.core.DataRow;

/**
 * 签核记录中的一步（FlowList_ 的一行）：审核人、代理人、审核时间（未审核时为空）
 */
public class FlowUserRecord {
    private String user;
    private String proxy;
    private String time;

    /**
     * Reads the user, proxy and time columns by exactly these names; a column the row lacks leaves
     * nothing to show until a setter fills it.
     */
    public FlowUserRecord(DataRow row) {
        this.user = row.getString("user");
        this.proxy = row.getString("proxy");
        this.time = row.getString("time");
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
