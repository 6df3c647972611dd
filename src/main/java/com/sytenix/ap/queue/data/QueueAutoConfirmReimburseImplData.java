/*
 * Queue message holding a document number `TBNo` and an int status. Its `validate()` accepts only
 * a non-empty `TBNo` with status -1, 0 or 1, for example rejecting status 2.
 */
package com.sytenix.ap.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

public class QueueAutoConfirmReimburseImplData extends CustomMessageData {

	private String TBNo;
	private int status;

	public QueueAutoConfirmReimburseImplData() {
	}

	/**
	 * The constructor stores values unchecked; range errors surface only when `validate()` is
	 * called.
	 */
	public QueueAutoConfirmReimburseImplData(String tBNo, int status) {
		TBNo = tBNo;
		this.status = status;
	}

	public String getTBNo() {
		return TBNo;
	}

	public void setTBNo(String tBNo) {
		TBNo = tBNo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean validate() {
		// 判断费用编号是否有误
		if (Utils.isEmpty(TBNo)) {
			return false;
		}
		// 判断状态是否有误
		if (status != 0 && status != 1 && status != -1) {
			return false;
		}
		return super.validate();
	}

}
