package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

/**
 * The operations the current user may perform under one permission key.
 */
public class PassportRecord {
    private final IHandle handle;
    private final String permission;

    public PassportRecord(IHandle handle, String permission) {
        this.handle = handle;
        this.permission = permission;
    }

    private boolean allow(String operator) {
        return SecurityPolice.check(handle, permission, operator);
    }

    public boolean isAppend() {
        return allow("append");
    }

    public boolean isModify() {
        return allow("modify");
    }

    public boolean isDelete() {
        return allow("delete");
    }

    public boolean isExecute() {
        return allow("execute");
    }

    public boolean isFinish() {
        return allow("finish");
    }

    public boolean isCancel() {
        return allow("cancel");
    }

    public boolean isRecycle() {
        return allow("recycle");
    }

    public boolean isOutput() {
        return allow("output");
    }

    public boolean isPrint() {
        return allow("print");
    }

}
