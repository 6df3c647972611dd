/*
 * Decides whether a stock-count document counts as transferred and which queue source handles it.
 * aransferAccData gives QueueAccSourceAE_Default only when the AR module is enabled, otherwise
 * null. isToAcc combines that result with the header's ToAcc_ flag and the source's
 * automatic-transfer setting.
 */
package com.sytenix.accounting.queue.transfer.ae;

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
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
public class TransferAccAE implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        // Returns false when the header is missing or when no source is available because the AR
        // module is off.
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        if (c2hOne.isEmpty()) {
            return false;
        }
        Tranc2hEntity c2hItem = c2hOne.get();
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when ToAcc_ is 1 and the source is not set to transfer automatically; ToAcc_
        // of 1 with automatic transfer on gives false.
        return c2hItem.getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // With the AR module disabled, callers get null and isToAcc treats the document as not
        // transferred.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            return null;
        }
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAE_Default.class);
        return data;
    }
}
