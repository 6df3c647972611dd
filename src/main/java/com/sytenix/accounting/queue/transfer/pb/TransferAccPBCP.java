/*
 * Does the same checks as TransferAccPB and also maps documents to QueueAccSourcePB_Default.
 * isToAccAP returns true only when the Apdepth head exists, the AP module is enabled, ToAcc_
 * equals 1, and the resolved source does not transfer automatically. aransferAccData returns null
 * when AP is disabled, which makes isToAccAP return false.
 */
package com.sytenix.accounting.queue.transfer.pb;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.charge.entity.Apdepth;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccPBCP implements ITransferAcc {
    @Override
    public boolean isToAccAP(IHandle iHandle, String tbNo) throws WorkingException {
        EntityOne<Apdepth> entity = EntityOne.open(iHandle, Apdepth.class, tbNo);
        // The head must exist before anything else is checked. Otherwise the method returns false.
        if (entity.isEmpty()) {
            return false;
        }

        TransferAccData accData = aransferAccData(iHandle, tbNo);
        if (accData == null) {
            return false;
        }
        // The source class is resolved to its Spring bean so that the source's own
        // automatic-transfer setting is consulted.
        QueueAccSource qSource = SpringBean.get(accData.getSourceClass());
        return entity.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(iHandle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP)) {
            return null;
        }

        TransferAccData data = new TransferAccData();
        // The tbNo argument is not read, so every document gets the same source class.
        data.setSourceClass(QueueAccSourcePB_Default.class);
        return data;
    }
}
