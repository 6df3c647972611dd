/*
 * Works like TransferAccBC for sales documents, with QueueAccSourceBC_Default as the source and
 * the head's RDCode_ as the temp group, but only while the accounts receivable module is enabled.
 * When it is not, aransferAccData returns null and isToAccAR therefore reports false.
 */
package com.sytenix.accounting.queue.transfer.bc;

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
import site.diteng.common.stock.entity.Tranb1hEntity;

@Component
public class TransferAccBCCR implements ITransferAcc {

    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Tranb1hEntity> b1hOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        if (b1hOne == null) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        // Null here means the receivable module is disabled, so the answer is false before any
        // source bean is looked up.
        if (transferAccData == null) {
            return false;
        }
        // 是否入账
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when ToAcc_ is 1 and the source's automatic transfer is off.
        return b1hOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // 未启用应收模块时不生成抛转数据
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            // Callers must handle this null; isToAccAR treats it as not posted.
            return null;
        }
        TransferAccData data = new TransferAccData();
        // 拼仓数据生成器
        data.setSourceClass(QueueAccSourceBC_Default.class);
        // 拼仓类型分组：以临时组区分
        EntityOne<Tranb1hEntity> b1hOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        if (b1hOne.isPresent()) {
            Tranb1hEntity entity = b1hOne.get();
            // A head without RDCode_ falls back to an empty group.
            data.setTempGroup(entity.getRDCode_().orElse(""));
        }
        return data;
    }

}
