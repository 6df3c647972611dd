/*
 * Builds a handle for another account set that keeps the caller's user code and user name.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SimpleSession;

/**
 * 调用另一帐套服务的凭证：与当前用户相同、帐套为目标帐套的会话。
 * 可用 getSession().setProperty("user_code", ...) 指定以哪个用户执行。
 */
public class RemoteToken extends Handle {

    /**
     * The user name falls back to empty when the given handle has no session.
     */
    public RemoteToken(IHandle handle, String corpNo) {
        super(new SimpleSession(corpNo, handle.getUserCode())
                .setUserName(handle.getSession() != null ? handle.getSession().getUserName() : ""));
    }

}
