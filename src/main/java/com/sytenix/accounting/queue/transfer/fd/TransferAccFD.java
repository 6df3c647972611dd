/*
 * Decides whether an FD document is marked as transferred (to_acc_ equal to 1) while its source
 * does not transfer automatically, and names QueueAccSourceFD_Default as the source class for any
 * tbNo.
 */
package com.sytenix.accounting.queue.transfer.fd;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.trade.entity.TBCostTotalEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccFD implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        EntityMany<TBCostTotalEntity> entities = EntityMany.open(handle, TBCostTotalEntity.class, tbNo);
        // When no TBCostTotalEntity rows are found for tbNo, the method returns false before the
        // source bean is looked up.
        if (entities.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        // 获取结转逻辑
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());

        boolean bool = false;
        for (var item : entities) {
            bool = item.getTo_acc_() == 1;
        }
        return bool && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceFD_Default.class);
        return data;
    }

}
