package site.diteng.common.admin.services.cache;

/**
 * MemoryBuffer 的缓存类别
 */
public enum BufferType {
    /** 用户在表单上的查询条件等临时数据，键为用户代码与表单 */
    getUserForm;
}
