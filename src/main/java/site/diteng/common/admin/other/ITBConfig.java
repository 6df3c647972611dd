/*
 * The contract TBType meets: a code from name() and a display title.
 */
package site.diteng.common.admin.other;

/**
 * 单别配置：代码与名称（TBType 实现）
 */
public interface ITBConfig {

    String name();

    String title();

}
