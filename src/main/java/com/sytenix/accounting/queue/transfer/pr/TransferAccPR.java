/*
 * Links AR/AP offset documents to the voucher transfer queue. aransferAccData reads the header
 * offset type and picks the AP-offset-AP or AP-offset-AR source class. It returns null when the AP
 * module is disabled or the header is missing. isToAcc uses that choice to report whether a
 * document is flagged as transferred while its source is not in automatic mode.
 */
package com.sytenix.accounting.queue.transfer.pr;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.entity.ArApOffsetHEntity;

@Component
public class TransferAccPR implements ITransferAcc {
    private static final Logger log = LoggerFactory.getLogger(TransferAccPR.class);

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        // The header is opened here and again inside aransferAccData, and a missing header yields
        // false.
        var entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        if (entityH.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        // The chosen source is fetched as a Spring bean so its automatic-transfer setting can be
        // read for this handle.
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());

        // For example, to_acc_ 1 with automatic transfer off gives true. With automatic transfer
        // on, or with any other to_acc_ value, the result is false.
        return entityH.get().getTo_acc_() == 1 && !qAccSource.isAutomaticTransfer(handle);

    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP)) {
            return null;
        }
        TransferAccData data = new TransferAccData();
        var entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        if (entityH.isEmpty()) {
            log.warn("TransferAccPR：发送QueueAccSource队列，查询到应收应付冲抵单： {}", tbNo);
            return null;
        }
        var entity = entityH.get();
        // The stored offset_type_ number is used as an index into the OffsetType enum values, so
        // it must match the enum order.
        var offsetType = ArApOffsetHEntity.OffsetType.values()[entity.getOffset_type_()];
        // For any other offset type, the returned data has no source class set.
        if (offsetType == ArApOffsetHEntity.OffsetType.应付冲应付) {
            data.setSourceClass(QueueAccSourcePR_APOffsetAP.class);
        } else if (offsetType == ArApOffsetHEntity.OffsetType.应付冲应收) {
            data.setSourceClass(QueueAccSourcePR_APOffsetAR.class);
        }
        return data;
    }
}
