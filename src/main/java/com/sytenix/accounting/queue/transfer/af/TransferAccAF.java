/*
 * Decides whether an asset inbound document still waits for manual transfer to a voucher, and
 * names the queue source that handles it. aransferAccData returns QueueAccSourceAF_Default as the
 * source, or null when the PA module is off, and isToAccAP builds on that result.
 */
package com.sytenix.accounting.queue.transfer.af;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.pa.entity.WareAFHEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccAF implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        var wareAFOne = EntityOne.open(handle, WareAFHEntity.class, tbNo);
        if (wareAFOne.isEmpty()) {
            return false;
        }
        var transferAccData = this.aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        return wareAFOne.get().getToAcc_() == 1
                && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.PA)) {
            return null;
        }
        var transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceAF_Default.class);
        return transferAccData;
    }
}
