/*
 * Finds the implementation of an API interface as a Spring bean, so callers get the local
 * component.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.SpringBean;

/**
 * 平台接口：在本程序中由实现该接口的组件提供（与本地资料共用同一数据库）
 */
public class CspServer {

    public static <T> T target(Class<T> clazz) {
        return SpringBean.get(clazz);
    }

}
