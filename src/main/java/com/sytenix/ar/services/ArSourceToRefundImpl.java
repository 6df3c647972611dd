/*
 * Reverses the collections made for a source bill inside one transaction. Each effective, final
 * receipt header in ARCashH whose BCNo_ equals the source number is first set back to not
 * effective and then voided through TAppTranAR.update_status. An audited, automatically created
 * fast collection register for the same source number is then reverse-audited and disabled.
 * Everything is committed once at the end, and any failed call throws before that commit.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.accounting.entity.CollectionRegisterEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ar.services.ArSourceToRefund;
import site.diteng.common.sign.FinanceServices;

@Component
public class ArSourceToRefundImpl implements ArSourceToRefund {


    @Override
    public DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        String srcNo = headIn.getString("SrcNo_");

        // 作废已生效的收款单
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select TBNo_ from %s", "ARCashH");
            // Status_ is compared by the enum ordinal, so these filters depend on the order of the
            // constants in TBStatusEnum.
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("BCNo_", srcNo)
                    .eq("Status_", TBStatusEnum.已生效.ordinal()).eq("Final_", true).build();
            query.openReadonly();

            DataRow in = new DataRow();
            // One DataRow is reused for every receipt; TBNo_ and Status_ are overwritten on each
            // pass, and the two calls must run in this order: not effective first, then voided.
            while (query.fetch()) {
                in.setValue("TBNo_", query.getString("TBNo_")).setValue("Status_", TBStatusEnum.未生效).setValue("isAsync", true);
                FinanceServices.TAppTranAR.update_status.callLocal(handle, in).isOkElseThrow();
                in.setValue("Status_", TBStatusEnum.已作废);
                FinanceServices.TAppTranAR.update_status.callLocal(handle, in).isOkElseThrow();
            }

            // 若有进行快速收款,先作废快速收款单
            EntityOne<CollectionRegisterEntity> entity = EntityOne.open(handle, CollectionRegisterEntity.class, where -> {
                where.eq("TBNo_", headIn.getString("SrcNo_"))
                        .eq("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.已审核)
                        .eq("CreateType_", CollectionRegisterEntity.FastCreateType.自动);
            });

            // Reverse audit comes before disable, as when a statement is cancelled; a missing
            // register simply skips this step.
            if (entity.isPresent()) {
                DataRow in2 = DataRow.of("uid", entity.get().getUID_(), "isAsync", true);
                FinanceServices.SvrCollectionRegister.reAuditStatus.callLocal(handle, in2).isOkElseThrow();
                FinanceServices.SvrCollectionRegister.disableStatus.callLocal(handle, in2).isOkElseThrow();
            }
            tx.commit();
        }

        return new DataSet().setState(1);
    }
}
