/*
 * Decides whether an AR/AP offset document is flagged for transfer but still needs manual posting,
 * and chooses which queue source handles it. aransferAccData checks that the AR finance module is
 * enabled, loads the header, and maps its offset type to QueueAccSourceRP_AROffsetAR or
 * QueueAccSourceRP_AROffsetAP. isToAcc fetches that class as a Spring bean and checks its
 * automatic-transfer setting.
 */
package com.sytenix.accounting.queue.transfer.rp;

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

/*
 * 应收应付冲抵单：
 * 	1. 是否转账单
 * 	    接口：
 * 	        1. ITransferAcc.isToAcc：是否转账单
 *          2. ITransferAcc.aransferAccData：获取待抛转业务凭证队列
 *
 */
@Component
public class TransferAccRP implements ITransferAcc {
    private static final Logger log = LoggerFactory.getLogger(TransferAccRP.class);

    /*
     * 是否转账
     */
    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        // 检测：存在当前应收应付冲抵单
        EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        if (entityH.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        // A null means either the finance module is off or the header was not found.
        if (transferAccData == null) {
            return false;
        }
        // 判断是否需要转记
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when to_acc_ is 1 and the chosen source is not automatic.
        return entityH.get().getTo_acc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        //检测：通过、启用财务模块
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AR)) {
            return null;
        }
        TransferAccData data = new TransferAccData();
        EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        if (entityH.isEmpty()) {
            log.warn("TransferAccRP：发送QueueAccSource队列，查询到应收应付冲抵单： {}", tbNo);
            return null;
        }
        //冲抵类型：应收冲应收、应收冲应付
        ArApOffsetHEntity entity = entityH.get();
        // offset_type_ is used as an ordinal of OffsetType, so stored numbers must follow the
        // enum's declaration order; a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        ArApOffsetHEntity.OffsetType offsetType = (ArApOffsetHEntity.OffsetType.values()[entity.getOffset_type_()]);
        if (offsetType == ArApOffsetHEntity.OffsetType.应收冲应收) {
            data.setSourceClass(QueueAccSourceRP_AROffsetAR.class);
        } else if (offsetType == ArApOffsetHEntity.OffsetType.应收冲应付) {
            data.setSourceClass(QueueAccSourceRP_AROffsetAP.class);
        }
        // Any other offset type returns data with no source class set.
        return data;
    }
}
