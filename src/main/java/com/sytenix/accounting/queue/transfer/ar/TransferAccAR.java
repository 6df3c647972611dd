/*
 * Chooses which receivable queue source handles a receipt and whether its transfer to accounting
 * is skipped, gated by BusinessModuleImpl.CASH being enabled. aransferAccData picks
 * QueueAccSourceAR_Bill when the header's BankName_ equals either bill type name and
 * QueueAccSourceAR_Default otherwise, and passes the header's Subject_ as the template group.
 * isToAccAR uses that choice to ask the source whether transfer is automatic.
 */
package com.sytenix.accounting.queue.transfer.ar;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.cash.entity.Arcashh;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.entity.ArBillEntity;

@Component
public class TransferAccAR implements ITransferAcc {

    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        // 判断单据是否已抛转会计
        EntityOne<Arcashh> shhOne = EntityOne.open(handle, Arcashh.class, tbNo);
        if (shhOne.isEmpty()) {
            return false;
        }        
        // 获取类型
        TransferAccData transferAccData = this.aransferAccData(handle, tbNo);
        // 不符合转账条件，继续执行业务
        if (transferAccData == null) {
            return false;
        }
        // 获取应收队列
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());

        /**
         * 返回true，则代表不执行抛转会计
         */
        return shhOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // With the module off, null makes isToAccAR return false.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH)) {
            return null;
        }
        // 判别应收队列
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAR_Default.class);
        EntityOne<Arcashh> arOne = EntityOne.open(handle, Arcashh.class, tbNo);
        // A missing header still yields the default source with no template group.
        if (arOne.isPresent()) {
            Arcashh arcashh = arOne.get();
            String bankName = arcashh.getBankName_();
            if (ArBillEntity.BillTypeEnum.银行承兑汇票.name().equals(bankName)
                    || ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(bankName)) {
                data.setSourceClass(QueueAccSourceAR_Bill.class);
            }
            String subject = arcashh.getSubject_();
            data.setTempGroup(subject);
        }

        return data;
    }

}
