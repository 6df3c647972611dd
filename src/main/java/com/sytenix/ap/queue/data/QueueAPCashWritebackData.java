package com.sytenix.ap.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

import java.util.List;

/**
 * Queue message holding a list of document numbers and a boolean status. Its `validate()` fails
 * when the list is null or empty.
 */
public class QueueAPCashWritebackData extends CustomMessageData {

	/**
	 * Elements are typed `Object`, so any value type can be carried.
	 */
	private List<Object> tbNoList;
	private boolean status;

	@Override
	public boolean validate() {
		if (tbNoList == null || tbNoList.isEmpty()) {
			return false;
		}
		// Only the list's presence and size are checked, not its elements.
		return super.validate();
	}

	public QueueAPCashWritebackData() {
	}

	/**
	 * This constructor leaves `status` at its default false.
	 */
	public QueueAPCashWritebackData(List<Object> tbNoList) {
		this.tbNoList = tbNoList;
	}

	public List<Object> getTbNoList() {
		return tbNoList;
	}

	public void setTbNoList(List<Object> tbNoList) {
		this.tbNoList = tbNoList;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public QueueAPCashWritebackData(List<Object> tbNoList, boolean status) {
		this.tbNoList = tbNoList;
		this.status = status;
	}
}
