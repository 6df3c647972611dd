/*
 * Reads users of sys_user by Code_ through a TableCache, so a user's data may be up to a minute
 * old. get reshapes the row into a UserInfoEntity; getName and getUserId read single fields with
 * their own fallbacks.
 */
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import site.diteng.common.admin.entity.UserInfoEntity;

/**
 * 用户资料缓存：按用户代码（全局唯一）读取登入用的用户表 sys_user
 */
@Component
public class UserList {
    public static final String TABLE = "sys_user";
    private final TableCache cache = new TableCache("select * from " + TABLE, "Code_");

    /**
     * @return 用户资料（人员代码为用户表的 HCode_；用户表没有的部门、手机为空字符串），找不到时为空
     */
    public Optional<UserInfoEntity> get(String userCode) {
        return cache.get(userCode).map(row -> {
            DataRow item = new DataRow();
            // The defaults are set before copying, so a sys_user column of the same name overrides
            // them; PersonCode_ is set afterwards from HCode_.
            item.setValue("DeptCode_", "").setValue("Mobile_", "");
            item.copyValues(row);
            item.setValue("PersonCode_", row.getString("HCode_"));
            return item.asEntity(UserInfoEntity.class);
        });
    }

    /**
     * @return 用户姓名，找不到时返回用户代码本身
     */
    public String getName(String userCode) {
        // Null gives an empty string; an unknown code gives the code back.
        if (userCode == null)
            return "";
        return cache.get(userCode).map(row -> row.getString("Name_")).orElse(userCode);
    }

    /**
     * @return 用户的帐号识别码（即用户代码），找不到时为空字符串
     */
    public String getUserId(String userCode) {
        // An empty or unknown code gives an empty string here, not the code.
        return cache.get(userCode).map(row -> row.getString("Code_")).orElse("");
    }

}
