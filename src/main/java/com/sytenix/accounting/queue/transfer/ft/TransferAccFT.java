/*
 * Decides whether an FT document is marked as transferred (to_acc_ equal to 1) while its source
 * bean does not transfer automatically, and names QueueAccSourceFT_Default as the source class for
 * any tbNo.
 */
package com.sytenix.accounting.queue.transfer.ft;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cost.entity.StockCostTotalEntity;

@Component
public class TransferAccFT implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        // At most one row is read, matched by comparing ym_ with the whole tbNo, and only that
        // row's to_acc_ decides the result.
        EntityOne<StockCostTotalEntity> entity = EntityOne.open(handle, StockCostTotalEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("ym_", tbNo).sqlText().setMaximum(1));
        if (entity.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        // 获取结转逻辑
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());
        return entity.get().getTo_acc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceFT_Default.class);
        return data;
    }

}
