package site.diteng.csp.local;

import jakarta.persistence.Table;

import site.diteng.common.admin.entity.UserInfoEntity;

/**
 * 平台接口所用的表
 */
final class UserTable {
    /** 用户表（用户资料实体的表） */
    static final String USERS;
    /** 授权令牌 */
    static final String TOKENS = "t_authorize_token";
    /** 帐套互联 */
    static final String LINKS = "s_corp_link";
    /** 二维码 */
    static final String QRCODES = "s_qrcode";

    static {
        Table table = UserInfoEntity.class.getAnnotation(Table.class);
        USERS = table != null && !table.name().isEmpty() ? table.name() : UserInfoEntity.class.getSimpleName();
    }

    private UserTable() {
    }

}
