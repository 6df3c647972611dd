package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * Checks permission keys and their operations against the grants of the session's user.
 */
public class SecurityPolice {

    public static boolean check(IHandle handle, String permission, String operator) {
        ISession session = handle.getSession();
        if (isSuperUser(session))
            return true;
        return isSignedIn(session) && UserGrants.of(session).has(permission, operator);
    }

    public static boolean check(IHandle handle, OperatorData data) {
        if (!data.isEnabled())
            return true;
        ISession session = handle.getSession();
        if (isSuperUser(session))
            return true;
        if (!isSignedIn(session))
            return false;
        UserGrants grants = UserGrants.of(session);
        if (data.getOperators().isEmpty())
            return grants.has(data.getPermission());
        for (String operator : data.getOperators()) {
            if (!grants.has(data.getPermission(), operator))
                return false;
        }
        return true;
    }

    /**
     * The check of a {@link Permission} annotation (none given: a signed-in user is needed).
     */
    public static boolean check(IHandle handle, Permission permission) {
        return allow(handle.getSession(), permission == null ? new String[] { Permission.USERS } : permission.value());
    }

    /**
     * guest: anyone; users (or no key): a signed-in user; else one of the keys granted, or a super user.
     */
    public static boolean allow(ISession session, String[] keys) {
        for (String key : keys) {
            if (Permission.GUEST.equals(key))
                return true;
        }
        if (!isSignedIn(session))
            return false;
        if (keys.length == 0 || isSuperUser(session))
            return true;
        UserGrants grants = UserGrants.of(session);
        for (String key : keys) {
            if (Permission.USERS.equals(key) || key.isEmpty() || grants.has(key))
                return true;
        }
        return false;
    }

    public static boolean isSignedIn(ISession session) {
        return session != null && session.getUserCode() != null && !session.getUserCode().isEmpty();
    }

    private static boolean isSuperUser(ISession session) {
        return isSignedIn(session) && (session.isSuperUser() || UserGrants.of(session).isSuperUser());
    }

}
