/*
 * Decides whether a transfer document awaits voucher transfer, using the QueueAccSourceBM_Default
 * source, and only while the cash module is enabled. isToAcc loads the header, asks
 * aransferAccData for the source and combines the header's ToAcc_ flag with the source's
 * automatic-transfer setting.
 */
package com.sytenix.accounting.queue.transfer.bm;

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
public class TransferAccBM implements ITransferAcc {
    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Apdepth> apdepthOne = EntityOne.open(handle, Apdepth.class, tbNo);
        if (apdepthOne.isEmpty())
            return false;

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null)
            return false;

        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when ToAcc_ is 1 and the source does not transfer automatically.
        return (apdepthOne.get().getToAcc_() == 1) && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // A null result tells isToAcc to return false. No template group is set here, unlike the
        // purchase return transfers.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH))
            return null; //没有启用资金功能-> 退出

        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceBM_Default.class);
        return transferAccData;
    }

}
