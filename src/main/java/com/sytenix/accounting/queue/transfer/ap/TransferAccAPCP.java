/*
 * Makes the same decision as TransferAccAP but depends on the AP module. isToAccAP returns true
 * only when the header exists, the AP module is enabled, ToAcc_ equals 1 and the chosen source
 * does not transfer automatically. aransferAccData always picks QueueAccSourceAP_Default here,
 * with the header's Subject_ as the template group, and never looks at the bank name.
 */
package com.sytenix.accounting.queue.transfer.ap;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.cash.entity.Apcashh;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccAPCP implements ITransferAcc {


    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Apcashh> shhOne = EntityOne.open(handle, Apcashh.class, tbNo);
        if (shhOne.isEmpty()) {
            return false;
        }

        TransferAccData transferAccData = aransferAccData(handle, tbNo);

        if (transferAccData == null) {
            return false;
        }
        // The bean is fetched by class on each call, so the source's isAutomaticTransfer answer
        // for this handle is what decides the result.
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());

        return shhOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP)) {
            return null;
        }
        //付款单
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAP_Default.class);

        EntityOne<Apcashh> aphOne = EntityOne.open(handle, Apcashh.class, tbNo);
        if (aphOne.isPresent()) {
            Apcashh apcashh = aphOne.get();
            data.setTempGroup(apcashh.getSubject_());
        }
        // A missing header still yields data with the default source but no template group.
        return data;
    }
}
