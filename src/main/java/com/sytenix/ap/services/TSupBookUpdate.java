package com.sytenix.ap.services;

/**
 * 生成应付账的方式
 */
public enum TSupBookUpdate {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes ordinal() values.
     */
    sbuAdd /* 增加 */, sbuDiff /* 差异 */
}
