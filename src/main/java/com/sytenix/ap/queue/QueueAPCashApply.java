/*
 * Queues a data row and, when it is consumed, writes a payment document's number and status back
 * onto the matching payment-application lines. For lines sourced from expense reimbursements, it
 * writes them onto those reimbursements too. append sends a row, and execute reads APNo_, PayDate_
 * and Status_ from it and does all updates in one transaction. Failures come back as a message
 * rather than being thrown.
 */
package com.sytenix.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.rabbitmq.SimpleGroup;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedHEntity;

@Component
@LastModified(name = "吴磊", date = "2023-11-30")
public class QueueAPCashApply extends AbstractDataRowQueue {

    /**
     * 推送数据到队列
     *
     * @param handle
     * @param data   数据
     */
    public String append(IHandle handle, DataRow data) {
        // Each call starts a new group carrying one item and returns the id of that message.
        SimpleGroup group = new SimpleGroup(handle);
        MessageData result = group.addItem(super.getToLocal(handle, data));
        group.start();
        return result.getMsgId();
    }

    /**
     * 异步逻辑执行，按付款单状态回写付款申请单B的付款单号及AP状态，
     * 未生效时回写计价请款单B的请付状态，
     * 来源为费用报销单时回写报销单明细的付款单号及报销单的付款日期
     *
     * @param handle
     * @param data   数据
     * @param props
     * @return
     */
    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        String apNo = data.getString("APNo_");
        FastDate payDate = data.getFastDate("PayDate_");
        var status = data.getEnum("Status_",TBStatusEnum.class);
        try (var tx = new Transaction(handle)) {
            // 请款单的B表
            var where = SqlWhere.create(handle, APCashApplyBEntity.class)
                    .eq("APNo_", apNo)
                    .eq("Final_", true);
            // With PFNo_ present, only that application line (PFNo_, PFIt_) is updated; otherwise
            // every final line carrying APNo_ is.
            if (data.hasValue("PFNo_"))
                where.eq("TBNo_", data.getString("PFNo_"))
                        .eq("It_", data.getInt("PFIt_"));
            EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, where.build());
            // No matching lines means nothing to write back, so this returns success without
            // committing.
            if (entityB.isEmpty())
                return SimpleMessage.ok();
            // Collects the reimbursement numbers touched inside the loop so their headers are
            // updated once afterwards.
            HashSet<String> set = new HashSet<>();
            entityB.updateAll(item-> {
                // 回写付款申请单B的付款单号及AP状态
                item.setAPNo_(status == TBStatusEnum.已作废 ? "" : apNo);
                // 已生效 marks the line 已付款, while both 未生效 and 已作废 put it back to 待付款, and 已作废 also
                // clears APNo_ above.
                item.setAPStatus_(status == TBStatusEnum.已生效 ?
                        APCashApplyBEntity.APApplyStatusEnum.已付款 : APCashApplyBEntity.APApplyStatusEnum.待付款);
                if (status == TBStatusEnum.未生效) {
                    // 未生效时，回写计价请款单B的请付状态
                    MysqlQuery ds = new MysqlQuery(handle);
                    ds.add("select * from %s", "cpbillb");
                    ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                            .eq("TBNo_", item.getCPNo_())
                            .eq("It_", item.getCPIt_()).build();
                    ds.open();
                    // The pricing line is found by the application line's CPNo_ and CPIt_, and it
                    // gets the application number, not the payment number, as its APNo_.
                    if (!ds.eof())
                        ds.edit().setValue("APStatus_", CPBillBEntity.APStatusEnum.已请付)
                                .setValue("APNo_", item.getTBNo_()).post();
                }

                // 来源为费用报销单时，回写报销单明细的付款单号
                if (!Utils.isEmpty(item.getSrcNo_()) && TBType.ER.name().equals(item.getSrcTB_().orElse(""))) {
                    EntityMany<ChargeReimbursedBEntity> charge = EntityMany.open(handle, ChargeReimbursedBEntity.class, item.getSrcNo_());
                    if (charge.isPresent()) {
                        // Reimbursement lines follow the same APNo_ rule: cleared when 已作废,
                        // otherwise set to apNo.
                        charge.updateAll(c -> c.setAPNo_(status == TBStatusEnum.已作废 ? "" : apNo));
                        set.add(item.getSrcNo_());
                    }
                }
            });

            // 修改报销单的付款日期
            if (!set.isEmpty() && status != TBStatusEnum.已作废) {
                // A voided payment leaves reimbursement pay dates untouched; 已生效 sets PayDate_ and
                // 未生效 clears it to null.
                EntityMany<ChargeReimbursedHEntity> crH = EntityMany.open(handle, ChargeReimbursedHEntity.class, where1 -> {
                    where1.in("TBNo_", new ArrayList<>(set));
                });
                if (crH.isPresent()) {
                    crH.updateAll(item -> item.setPayDate_(status == TBStatusEnum.已生效 ? payDate : null));
                }
            }
            tx.commit();
            return SimpleMessage.ok();
        } catch (Exception e) {
            // Any exception, including one from the write-back, is returned as a failed message,
            // and the transaction is closed without commit.
            return SimpleMessage.fail(e.getMessage());
        }
    }
}
