/*
 * Queue consumer that links AR cash-apply detail lines to a receipt number `ARNo_` and sets their
 * collection status from the receipt's `TBStatusEnum`. `append` hands a row to a local queue and
 * returns the message id, and `execute` consumes each row inside one transaction. The lines to
 * update come from the row's own `RFNo_`/`RFIt_` when `RFNo_` has a value, and otherwise from
 * every `Arcashb` detail row of `ARNo_`. For status 未生效 it also marks the matching `crbillb` line
 * as 已请款. Any exception skips the commit and becomes a failed message.
 */
package com.sytenix.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.rabbitmq.SimpleGroup;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import com.sytenix.accounting.entity.ARCashApplyBEntity;
import com.sytenix.cash.entity.Arcashb;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ar.entity.CRBillBEntity;

@Component
public class QueueARCashApply extends AbstractDataRowQueue {

    public String append(IHandle handle, DataRow data) {
        SimpleGroup group = new SimpleGroup(handle);
        // The item is added before `start()` so it belongs to the group being started, and the
        // returned id comes from that added item.
        MessageData result = group.addItem(super.getToLocal(handle, data));
        group.start();
        return result.getMsgId();
    }

    @Override
    public SimpleMessage execute(IHandle handle, DataRow data, MessageProps props) {
        String arNo = data.getString("ARNo_");
        TBStatusEnum status = data.getEnum("Status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            DataSet dsAR = new DataSet();
            // A row that names a source line is processed alone, so only one apply line is
            // updated.
            if (data.hasValue("RFNo_")) {
                dsAR.append().copyRecord(data, new String[]{"RFNo_", "RFIt_"});
            } else {
                EntityMany<Arcashb> arcash = EntityMany.open(handle, Arcashb.class, arNo);
                dsAR = arcash.dataSet().disableStorage();
            }
            // An enum switch expression with no default must cover every constant, so adding a
            // `TBStatusEnum` value stops this compiling until it gets a case; only 已生效 maps to
            // 已收款.
            var arStatus = switch (status) {
                case 未生效, 已送签, 已作废 ->
                        ARCashApplyBEntity.ARApplyStatusEnum.待收款;
                case 已生效 -> ARCashApplyBEntity.ARApplyStatusEnum.已收款;
            };
            while (dsAR.fetch()) {
                // `Final_` = true narrows the match to the final version of the apply line
                // identified by `RFNo_` and `RFIt_`.
                SqlWhere where = SqlWhere.create(handle, ARCashApplyBEntity.class);
                where.eq("TBNo_", dsAR.getString("RFNo_"))
                        .eq("It_", dsAR.getInt("RFIt_"))
                        .eq("Final_", true);
                var entities = EntityOne.open(handle, ARCashApplyBEntity.class, where.build());
                entities.update(entity -> {
                    // A voided receipt unlinks the line: for 已作废 the line gets `ARNo_` "" and 待收款,
                    // while any other status stores `arNo`.
                    entity.setARNo_(status == TBStatusEnum.已作废 ? "" : arNo);
                    entity.setARStatus_(arStatus);
                    // 未生效时回写应收单明细的请款状态及申请单号
                    if (status == TBStatusEnum.未生效) {
                        MysqlQuery ds = new MysqlQuery(handle);
                        ds.add("select * from %s", "crbillb");
                        ds.addWhere()
                                .eq("CorpNo_", handle.getCorpNo())
                                .eq("TBNo_", entity.getCRNo_())
                                .eq("It_", entity.getCRIt_())
                                .build();
                        ds.open();
                        // A missing receivable line is skipped without error, so the apply line is
                        // still updated.
                        if (!ds.eof()) {
                            ds.edit()
                                    .setValue("ARStatus_", CRBillBEntity.ARStatusEnum.已请款)
                                    .setValue("ARNo_", entity.getTBNo_())
                                    .post();
                        }
                    }
                });

            }
            // The commit runs only after every line is processed, so one failing line discards the
            // updates already made for this message.
            tx.commit();
        } catch (Exception e) {
            return SimpleMessage.fail(e.getMessage());
        }
        return SimpleMessage.ok();
    }

}
