/*
 * Voids a CP bill. If TBNo_ is not given, it looks up the final cpbillb row for SrcNo_ and returns
 * state 1 without any change when none exists. Inside a transaction, updateStatus0 loads the
 * header and body into cdsTranH and cdsTranB. When it returns true, the header is marked voided
 * with the user and time of the change, then committed. Unless isCpInit is set, each body row's
 * source document is then sent to the accounting queue, first as a draft and then as voided.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.ApCancelCPBill;

@Component
public class ApCancelCPBillImpl implements ApCancelCPBill {

    @Override
    public DataSet cancelCPBill(IHandle handle, DataRow headIn) throws DataException {
        String srcNo = headIn.getString("SrcNo_");

        // 未传入单号时，按源单号查找
        String tbNo = headIn.getString("TBNo_");
        // When several rows match, only the first row returned is used.
        if (Utils.isEmpty(tbNo)) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_ from %s", "cpbillb");
            cdsTmp.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1", handle.getCorpNo(), Utils.safeString(srcNo));
            cdsTmp.open();
            if (cdsTmp.eof()) {
                return new DataSet().setState(1);
            }
            // Writes the number back into the caller's headIn, so updateStatus0 works on the
            // resolved bill.
            headIn.setValue("TBNo_", cdsTmp.getString("TBNo_"));
        }

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        // updateStatus0 fills both queries, and the queue step after the transaction reads
        // cdsTranB and the header date from them.
        try (Transaction tx = new Transaction(handle)) {
            boolean result = new SvrTranCPBill_updateStatus0().updateStatus0(handle, cdsTranH, cdsTranB, headIn,
                    true, headIn.getString("TB_"));

            // When the result is false, nothing is edited and nothing is committed.
            if (result) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已作废);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                tx.commit();
            }
        }

        // 非期初单据时，通知账务队列先退回草稿再作废
        if (!headIn.getBoolean("isCpInit")) {
            // Rewinds the cursor so the loop visits the body rows from the start.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
                // Source types with no registered transfer bean get no queue message.
                if (bean != null) {
                    bean.sendToAccQueue(handle,
                            cdsTranB.getString("SrcNo_"),
                            cdsTranH.getFastDate("TBDate_"),
                            tbType,
                            AcSourceDataEntity.TbStateEnum.草稿);

                    // The draft message is sent before the void message, matching the order draft
                    // then voided.
                    bean.sendToAccQueue(handle,
                            cdsTranB.getString("SrcNo_"),
                            cdsTranH.getFastDate("TBDate_"),
                            tbType,
                            AcSourceDataEntity.TbStateEnum.作废);
                }
            }
        }
        // State 1 is returned whether or not the status update succeeded.
        return new DataSet().setState(1);
    }

}
