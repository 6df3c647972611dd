/*
 * Cancels the receivable statement that covers one source bill. It finds the final crbillb detail
 * row for the source number and writes that row's statement number into the caller's tbNo. Inside
 * one transaction it then does one of two things. If an audited, automatically created fast
 * collection register exists for the source, it voids that register and returns early. Otherwise
 * it reverts the statement through SvrTranCRBill_UpdateStatus0 and marks the header voided. Both
 * paths drop the customer's Redis key. Only the second path, and only when the input is not an
 * initial statement, sends each detail row to the accounting queue as draft and then voided.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.accounting.entity.CollectionRegisterEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.services.ArCancelCRBill;
import site.diteng.common.ar.services.ArCancelCRBillRRecord;
import site.diteng.common.sign.FinanceServices;

@Component
public class ArCancelCRBillImpl implements ArCancelCRBill {

    @Override
    public DataSet cancelCRBill(IHandle handle, ArCancelCRBillRRecord headIn, Variant tbNo)
            throws InterruptedException, DataException {
        // Wrapped in a Variant because updateStatus0 takes one; it is read again after the
        // transaction to decide whether accounting messages are sent.
        Variant isCrInit = new Variant(headIn.isCrInit);
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_ from %s", "crbillb");
        // Only rows flagged Final_ count; if several match, the first row's TBNo_ is the one used.
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SrcNo_", headIn.srcNo).eq("Final_", true).build();
        cdsTmp.open();
        // No final statement row means there is nothing to cancel, so this reports state 1 like a
        // success and leaves tbNo unchanged.
        if (cdsTmp.eof()) {
            return new DataSet().setState(1);
        }

        // tbNo works as an out parameter, so the caller learns which statement was found.
        tbNo.setValue(cdsTmp.getString("TBNo_"));
        boolean result = false;

        // Declared outside the try so these datasets outlive the transaction; the header edit
        // below and the accounting loop after the commit both read what they hold once
        // updateStatus0 has used them.
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);

        try (Transaction tx = new Transaction(handle)) {
            // 若有进行快速收款,先作废快速收款单
            EntityOne<CollectionRegisterEntity> entity = EntityOne.open(handle,
                    CollectionRegisterEntity.class, where -> {
                        where.eq("TBNo_", headIn.srcNo)
                                .eq("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.已审核)
                                .eq("CreateType_", CollectionRegisterEntity.FastCreateType.自动);
                    });

            // This early path commits only the register changes; the statement itself is not
            // reverted or voided, and no accounting messages are sent.
            if (entity.isPresent()) {
                DataRow in = DataRow.of("uid", entity.get().getUID_(), "isAsync", true);
                // Reverse audit comes before disable; if either call fails it throws before
                // commit, so neither change is kept.
                FinanceServices.SvrCollectionRegister.reAuditStatus.callLocal(handle, in).isOkElseThrow();
                FinanceServices.SvrCollectionRegister.disableStatus.callLocal(handle, in).isOkElseThrow();

                tx.commit();
                Redis.delete(String.join("-", handle.getCorpNo(), headIn.cusCode, headIn.srcNo));
                return new DataSet().setState(1);
            }

            result = new SvrTranCRBill_UpdateStatus0().updateStatus0(handle, cdsTranH, cdsTranB, tbNo.getString(),
                    isCrInit, true, headIn.tb);
            // When updateStatus0 returns false nothing is committed, yet the Redis key is still
            // deleted and the accounting loop still walks cdsTranB.
            if (result) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已作废);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                tx.commit();
            }

            // Key example: corp A01, customer C001, source S001 gives A01-C001-S001.
            Redis.delete(String.join("-", handle.getCorpNo(), headIn.cusCode, headIn.srcNo));
        }

        if (!isCrInit.getBoolean()) {
            cdsTranB.first();
            // first() rewinds the cursor so the fetch() loop visits every detail row.
            while (cdsTranB.fetch()) {
                TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CR);
                if (bean != null) {
                    // Two messages per row, draft then voided, in that order; rows whose source
                    // type has no transfer bean are skipped.
                    bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), tbType,
                            AcSourceDataEntity.TbStateEnum.草稿);
                    bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), tbType,
                            AcSourceDataEntity.TbStateEnum.作废);
                }
            }
        }

        return new DataSet().setState(1);
    }
}
