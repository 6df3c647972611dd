/*
 * Tells whether an expense record should go to voucher transfer and which queue source handles it.
 * aransferAccData gives QueueAccSourceFY_Default only while the charge module is enabled. isToAcc
 * uses that result to fetch the source bean and check its automatic transfer setting.
 */
package com.sytenix.accounting.queue.transfer.fy;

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
public class TransferAccFY implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Apdepth> apdepthOne = EntityOne.open(handle, Apdepth.class, tbNo);

        if (apdepthOne.isEmpty()) {
            return false;
        }

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
          return false;
        }

        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when the header's ToAcc_ is 1 and the source is not set to transfer
        // automatically. A missing header or a disabled module has already returned false.
        return apdepthOne.get().getToAcc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // tbNo is not used; the answer depends only on the module setting.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CHARGE)) {
            return null;
        }

        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceFY_Default.class);
        return data;
    }
}
