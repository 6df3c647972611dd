/*
 * Adds the offset account code to the shared FunctionData fields; the AO template uses it as the
 * account of its second line.
 */
package com.sytenix.accounting.queue.transfer.ao;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAOData extends FunctionData {
	@Data(describe = "对方科目")
	private String accCodeOffset;

	public String getAccCodeOffset() {
		return accCodeOffset;
	}

	public void setAccCodeOffset(String accCodeOffset) {
		this.accCodeOffset = accCodeOffset;
	}
}
