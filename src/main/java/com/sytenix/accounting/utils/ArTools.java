/*
 * Routes an accounts-receivable sync request from another module to one of three AR services. The
 * queue operation picks the service, and for operations other than create the row's createType
 * also decides. The caller's headIn row is both input and output: status and an async flag are
 * written into it first, and on the plain cancel path the resulting bill number is written back.
 * Each service bean is fetched through SpringBean, and its result is wrapped in ServiceSign so
 * that a failed result is raised by isOkElseThrow.
 */
package com.sytenix.accounting.utils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Variant;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;

import org.springframework.beans.BeansException;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.queue.data.QueueOperateEnum;
import site.diteng.common.ar.services.ArCancelCRBill;
import site.diteng.common.ar.services.ArCancelCRBillRRecord;
import site.diteng.common.ar.services.ArCancelHistorySource;
import site.diteng.common.ar.services.ArCancelHistorySourceRecord;
import site.diteng.common.ar.services.ArCreateCRBill;

/**
 * 应收帐款模组处理别的模组需要创建或取消的应收功能
 */
public class ArTools {

    public static void syncCRCP_应收(IHandle handle, QueueOperateEnum status, DataRow headIn) throws ServiceExecuteException {
        // The status and isAsync values go onto the caller's row before dispatch, so every service
        // below receives them inside headIn and the caller sees the row changed afterwards.
        headIn.setValue("Status_", status);
        headIn.setValue("isAsync", true);
        if (QueueOperateEnum.创建 == status) {
            try {
                ServiceSign.of(SpringBean.get(ArCreateCRBill.class).createCRBill(handle, headIn)).isOkElseThrow();
            } catch (BeansException | DataException e) {
                // Bean lookup and data errors are rethrown unchecked with the same message, so
                // only a failed service result surfaces as ServiceExecuteException.
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            // Every non-create operation lands here; only createType 历史结转 takes the history-source
            // cancel, and any other value goes to the bill cancel below.
            CreateBillEnum createBillEnum = headIn.getEnum("createType", CreateBillEnum.class);
            if (createBillEnum == CreateBillEnum.历史结转) {
                try {
                    ArCancelHistorySourceRecord data = new ArCancelHistorySourceRecord(headIn);
                    ServiceSign.of(SpringBean.get(ArCancelHistorySource.class).cancelHistorySource(handle, data))
                            .isOkElseThrow();
                } catch (BeansException | DataException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            } else {
                try {
                    ArCancelCRBillRRecord data = new ArCancelCRBillRRecord(headIn);
                    // The Variant is an out parameter that cancelCRBill fills with a bill number.
                    Variant tbNo = new Variant();
                    ServiceSign.of(SpringBean.get(ArCancelCRBill.class).cancelCRBill(handle, data, tbNo))
                            .isOkElseThrow();
                    // This runs only after isOkElseThrow passes, so a failed cancel leaves TBNo_
                    // untouched on headIn.
                    headIn.setValue("TBNo_", tbNo.getString());
                } catch (BeansException | InterruptedException | DataException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
    }
}
