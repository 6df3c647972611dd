/*
 * Consumes a queued reimbursement number and turns that expense reimbursement into a new payment
 * application. It downloads the reimbursement through a local service and copies each detail line
 * into a new data set, using bank details from the person record of the header's HCode_. It fills
 * the header with the payee and totals, then saves the application. When workflow is enabled for
 * PF documents, it sets the application to 已生效 in the same transaction.
 */
package com.sytenix.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ap.queue.data.APCashApplyData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;

@Component
@LastModified(name = "孙立", date = "2024-01-17")
public class QueueAPCashApplyERToPF extends AbstractObjectQueue<APCashApplyData> {
    private Logger log = LoggerFactory.getLogger(APCashApplyData.class);

    @Override
    public Class<APCashApplyData> getClazz() {
        return APCashApplyData.class;
    }

    @Override
    public boolean execute(IHandle handle, APCashApplyData entity, MessageProps props) throws ServiceExecuteException {
        String tbNo = entity.getTbNo();
        ServiceSign svr = FinanceServices.SvrChargeReimbursed.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
        // A failed download is logged and returns false, with nothing saved.
        if (svr.isFail()) {
            log.error("查询费用报销单信息失败，报错信息：{}", svr.dataOut().message());
            return false;
        }

        DataSet items = svr.dataOut();

        // The pay type decides further down whether the payee is the person or the supplier.
        APCashApplyHEntity.PayTypeEnum payType = items.head().getEnum("PayType_", APCashApplyHEntity.PayTypeEnum.class);

        DataSet dsAP = new DataSet();
        DataRow head = dsAP.head();
        // The application is created as not final (Final_=0), in CNY at an exchange rate of 1.
        head.setValue("Final_", 0);
        head.setValue("Subject_", Lang.as("费用报销"));
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("PayType_", payType);

        // Bank fields for every line come from this cache, all looked up with the header's HCode_,
        // so each line gets the same account.
        BatchCache<PhrEntity> phrInfo = EntityQuery.findBatch(handle, PhrEntity.class);
        String hCode = items.head().getString("HCode_");
        boolean autoGenerate = items.head().getBoolean("AutoGenerate_");

        items.first();
        while (items.fetch()) {
            dsAP.append();
            dsAP.setValue("Amount_", items.getDouble("Amount_"));

            if (autoGenerate) {
                dsAP.setValue("Subject_", items.getString("Subject_"));
            } else {
                dsAP.setValue("Subject_", items.getString("ExpenseName_"));
            }

            dsAP.setValue("APNo_", items.getString("APNo_"));
            dsAP.setValue("BankAccount_", phrInfo
                    .getOrDefault(PhrEntity::getAccountBank_, hCode));
            dsAP.setValue("BankNo_", phrInfo
                    .getOrDefault(PhrEntity::getAccountNo_, hCode));
            dsAP.setValue("BankName_", phrInfo
                    .getOrDefault(PhrEntity::getName_, hCode));
            // SrcNo_ and SrcTB_=ER mark each line as coming from this reimbursement.
            dsAP.setValue("SrcNo_", items.getString("TBNo_"));
            dsAP.setValue("SrcTB_", TBType.ER.name());
        }
        // Header totals copy the reimbursement header's Amount_ into both Amount_ and OriAmount_.
        head.setValue("Amount_", items.head().getString("Amount_"));
        head.setValue("OriAmount_", items.head().getString("Amount_"));
        // The 个人 pay type pays the employee by HCode_ and HrName_; any other type pays the
        // supplier.
        if (payType == APCashApplyHEntity.PayTypeEnum.个人) {
            head.setValue("ObjCode_", hCode);
            head.setValue("ObjName_", items.head().getString("HrName_"));
        } else {
            head.setValue("ObjCode_", items.head().getString("SupCode_"));
            head.setValue("ObjName_", items.head().getString("SupName_"));
        }
        dsAP.head().setValue("SalesCode_", handle.getUserCode());

        // 生成付款申请单
        String PFTBNo = null;
        // Saving and the optional status change share one transaction, and an exception from
        // either call skips the commit.
        try (Transaction tx = new Transaction(handle)) {
            // 保存付款申请单
            PFTBNo = FinanceServices.SvrAPCashApply.save.callLocal(handle, dsAP)
                    .getHeadOutElseThrow()
                    .getString("TBNo_");
            // 修改单据状态
            var workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.PF.name()))
                    .dataOut()
                    .head()
                    .getBoolean("WorkFlowEnabled_");
            // With workflow enabled for PF documents, the new application moves straight to 已生效,
            // with isQueue set to true.
            if (workFlowEnabled) {
                FinanceServices.SvrAPCashApply.updateStatus.callLocal(handle, DataRow.of(
                        "Status_", TBStatusEnum.已生效.ordinal(),
                        "TBNo_", PFTBNo,
                        "isQueue", true)
                ).isOkElseThrow();
            }
            tx.commit();
        }
        // Returns true once the application is saved; failures inside the transaction surface as
        // exceptions instead.
        return true;
    }
}
