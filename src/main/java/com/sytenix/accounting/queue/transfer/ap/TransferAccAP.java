/*
 * Chooses the queue source and template group for one payment document. Through isToAccAP it also
 * reports whether the header is flagged as transferred while the chosen source is not automatic.
 * isToAccAP first requires the header to exist, then calls aransferAccData and resolves the chosen
 * source class as a Spring bean to ask isAutomaticTransfer. This variant depends on the CASH
 * module and can switch to the bill source.
 */
package com.sytenix.accounting.queue.transfer.ap;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.cash.entity.Apcashh;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.entity.ArBillEntity;

@Component
public class TransferAccAP implements ITransferAcc {


    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Apcashh> shhOne = EntityOne.open(handle, Apcashh.class, tbNo);
        if (shhOne.isEmpty()) {
            return false;
        }

        TransferAccData transferAccData = aransferAccData(handle, tbNo);

        // Null means the CASH module is off, so the document is not reported as transferred here.
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());

        // Example: ToAcc_ of 1 with a source whose isAutomaticTransfer returns false gives true.
        // ToAcc_ of 0, or an automatic source, gives false.
        return shhOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH)) {
            return null;
        }
        //付款单
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAP_Default.class);

        EntityOne<Apcashh> apOne = EntityOne.open(handle, Apcashh.class,
                (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo));
        if (apOne.isPresent()) {
            Apcashh apcashh = apOne.get();
            String bankName = apcashh.getBankName_();
            // A bank name equal to either bill type enum name sends the document to
            // QueueAccSourceAP_Bill. Any other name, including null, keeps the default source.
            if (ArBillEntity.BillTypeEnum.银行承兑汇票.name().equals(bankName) || ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(bankName)) {
                data.setSourceClass(QueueAccSourceAP_Bill.class);
            }

            data.setTempGroup(apcashh.getSubject_());
        }
        // When no header matches, data still comes back with the default source and no template
        // group.
        return data;
    }
}
