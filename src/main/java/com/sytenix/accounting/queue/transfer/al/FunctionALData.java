/*
 * Carries the two document totals that the AL voucher template needs, alongside the shared
 * FunctionData fields; QueueAccSourceAL_Default fills both, and its template refers to them as
 * {outAmount} and {inAmount}.
 */
package com.sytenix.accounting.queue.transfer.al;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionALData extends FunctionData {
	@Data(describe = "刷卡金额")
	private Double outAmount;
	@Data(describe = "现金")
	private Double inAmount;

	public Double getOutAmount() {
		return outAmount;
	}

	public void setOutAmount(Double outAmount) {
		this.outAmount = outAmount;
	}

	public Double getInAmount() {
		return inAmount;
	}

	public void setInAmount(Double inAmount) {
		this.inAmount = inAmount;
	}
}
