/*
 * Makes the same to-do decision as TransferAccBE for retail documents, except that the source is
 * only offered when the AR module is enabled for the handle.
 */
package com.sytenix.accounting.queue.transfer.be;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.retail.entity.Tranb2h;

@Component
public class TransferAccBECR implements ITransferAcc {

    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Tranb2h> b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        if (b2hOne.isEmpty()) {
            return false;
        }

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        // Resolves the source component from the Spring context by the class named in
        // transferAccData.
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());

        // 零售单判断为待抛转，并且未开启自动抛转，则加入待办
        return b2hOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // 仅开启了 AR 模块 则进行抛转操作
        if (FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            TransferAccData transferAccData = new TransferAccData();
            transferAccData.setSourceClass(QueueAccSourceBE_Default.class);
            return transferAccData;
        }
        return null;
    }
}
