/*
 * Decides whether one receivable-decrease document is waiting for transfer to accounting, and maps
 * it to QueueAccSourceRB_Default. isToAccAR loads the header, asks aransferAccData for the source
 * class, and fetches that bean through SpringBean.
 */
package com.sytenix.accounting.queue.transfer.rb;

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
public class TransferAccRB implements ITransferAcc {

    /**
     * Returns true only when the header exists, the AR module is enabled, ToAcc_ equals 1 and the
     * source does not transfer automatically. A missing header or a disabled module gives false.
     */
    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Apdepth> entity = EntityOne.open(handle, Apdepth.class, tbNo);
        if (entity.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        return entity.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    /**
     * Returns null when AR is disabled. tbNo is ignored, so every document maps to
     * QueueAccSourceRB_Default.
     */
    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            return null;
        }
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceRB_Default.class);
        return data;
    }
}
