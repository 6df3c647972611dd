/*
 * Adds to the shared FunctionData fields the offset account code that the other-outbound voucher
 * template puts on its {accCodeOffset} debit line.
 */
package com.sytenix.accounting.queue.transfer.bo;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionBOData extends FunctionData {

    @Data(describe = "对方科目")
    private String accCodeOffset;

    public String getAccCodeOffset() {
        return accCodeOffset;
    }

    public void setAccCodeOffset(String accCodeOffset) {
        this.accCodeOffset = accCodeOffset;
    }
}
