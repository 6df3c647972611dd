/*
 * A callback the reimbursement queue looks up as a Spring bean by id, calling writeBackErToBx
 * first and then syncEclosure.
 */
package com.sytenix.charge.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

import java.util.List;

public interface NoticeChargeReimburseImpl {

    // 同步附件信息
    public void syncEclosure(IHandle handle, List<String> bxTbNoList, String tbNo) throws ServiceExecuteException;

    // 回写费用报销单号到司机费用报销单
    public void writeBackErToBx(IHandle handle, List<String> bxTbNoList, String tbNo);
}
