/*
 * Decides whether a document stored as an Apdepth record is flagged for transfer but must still be
 * posted by hand. isToAccAR loads the record, asks aransferAccData which queue source applies, and
 * then asks that Spring bean whether transfer is automatic.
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
public class TransferAccRBCR implements ITransferAcc {

    //判断单据是否已标记转账，且不自动抛转
    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Apdepth> entity = EntityOne.open(handle, Apdepth.class, tbNo);
        if (entity.isEmpty()) {
            return false;
        }
        // A null here means the AR finance module is off, so the document is not reported as
        // pending transfer.
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        // 判断是否需要转记
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when ToAcc_ is 1 and the source is not automatic; for example, ToAcc_ 1 with
        // automatic transfer on gives false.
        return entity.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        //检测：通过、启用财务模块
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            return null;
        }
        TransferAccData data = new TransferAccData();
        // The source class is fixed, and tbNo plays no part in choosing it.
        data.setSourceClass(QueueAccSourceRB_Default.class);
        return data;
    }
}
