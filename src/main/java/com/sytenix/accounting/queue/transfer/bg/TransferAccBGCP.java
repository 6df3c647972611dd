/*
 * Does the same check as TransferAccBG for purchase returns, but only while the accounts-payable
 * module is enabled. When it is off, aransferAccData returns null, which makes isToAccAP return
 * false before the header's ToAcc_ flag is read.
 */
package com.sytenix.accounting.queue.transfer.bg;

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

@Component
public class TransferAccBGCP implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        // An unknown document number yields false rather than an error.
        if (a2hOne.isEmpty())
            return false;

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null)
            return false;

        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when ToAcc_ equals 1 and the source is not set to automatic transfer.
        return (a2hOne.get().getToAcc_() == 1) && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // Null here is the signal callers check for; with the module off, no source class is
        // offered.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP)) {
            return null;//应付模块未启用
        }

        TransferAccData data = new TransferAccData();

        data.setSourceClass(QueueAccSourceBG_Default.class);
        EntityOne<Trana2h> b2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (b2hOne.isPresent()) {
            Trana2h entity = b2hOne.get();
            // Groups by the header's RDCode_, or empty when it is absent.
            data.setTempGroup(entity.getRDCode_().orElse(""));
        }
        return data;
    }

}
