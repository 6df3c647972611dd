/*
 * Maps three flags to one of four creation outcomes, with workFlow choosing between the sign-off
 * pair and the direct pair.
 */
package com.sytenix.accounting.utils;

public enum AutoGenerateStatusEnum {

    没有生效权限, 送签, 跳过签核并生效, 直接生效;

    /**
     * Example: workFlow true with autoGenerate and finish false gives 送签; the same with workFlow
     * false gives 没有生效权限.
     */
    public static AutoGenerateStatusEnum getCreateStatus(boolean autoGenerate, boolean finish, boolean workFlow) {
        if (workFlow) {
            if (autoGenerate || finish) {
                return AutoGenerateStatusEnum.跳过签核并生效;
            } else {
                return AutoGenerateStatusEnum.送签;
            }
        } else {
            if (autoGenerate || finish) {
                return AutoGenerateStatusEnum.直接生效;
            } else {
                return AutoGenerateStatusEnum.没有生效权限;
            }
        }
    }

}
