/*
 * History record kinds; HistoryLevel.append stores the ordinal in type_.
 */
package site.diteng.common.admin.entity;

public enum HistoryType {
    操作日志, 会计总帐;
}
