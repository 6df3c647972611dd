package cn.cerc.mis.security;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A permission key with the operations asked for, checked by {@link SecurityPolice#check(cn.cerc.db.core.IHandle,
 * OperatorData)}. A check that is not enabled passes.
 */
public class OperatorData {
    private final String permission;
    private final boolean enabled;
    private final Set<String> operators = new LinkedHashSet<>();
    private Object version;

    public OperatorData(String permission, boolean enabled) {
        this.permission = permission;
        this.enabled = enabled;
    }

    public OperatorData setVersion(Object version) {
        this.version = version;
        return this;
    }

    public Object getVersion() {
        return version;
    }

    public OperatorData add(String operator) {
        operators.add(operator);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Set<String> getOperators() {
        return operators;
    }

}
