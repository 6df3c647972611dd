package site.diteng.common.make.entity;

/**
 * Kind of a process step in a routing.
 */
public enum WorkTypeEnum {
    普通制程, 最终制程;
}
