/*
 * Same transfer check as TransferAccAB for purchase receipts, but gated on the AP module.
 * aransferAccData returns null when AP is disabled, which makes isToAccAP false. Otherwise it
 * points at QueueAccSourceAB_Default, with the header's RDCode_ as the template group.
 */
package com.sytenix.accounting.queue.transfer.ab;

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
import site.diteng.common.pur.entity.Trana2h;

/**
 * 判断是否需要将该单抛转到应付凭证
 */
@Component
public class TransferAccABCP implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        // A missing header short-circuits to false without checking the AP module.
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (a2hOne.isEmpty()) {
            return false;
        }

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());
        // This is reached only when AP is enabled. It requires ToAcc_ to equal 1 and automatic
        // transfer to be off.
        return a2hOne.get().getToAcc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // Null here tells callers the AP module is not enabled, so there is no transfer data.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP)) {
            return null;
        }
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAB_Default.class);
        EntityOne<Trana2h> b2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (b2hOne.isPresent()) {
            Trana2h entity = b2hOne.get();
            // An absent RDCode_ gives an empty group. A missing header leaves the group unset.
            data.setTempGroup(entity.getRDCode_().orElse(""));
        }
        return data;
    }
}
