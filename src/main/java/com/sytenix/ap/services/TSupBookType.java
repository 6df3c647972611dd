package com.sytenix.ap.services;

/**
 * 供应商加帐的类别
 */
public enum TSupBookType {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes ordinal() values.
     */
    sbtMoney /* 人民币 */, sbtDaibi /* 代币 */, sbtJifei /* 积分 */
}
