/*
 * Queue consumer that creates a payment from a payment application `tbNo`. It loads the
 * `APCashApplyHEntity` head, fetches the default bank through `getDefBank`, then calls
 * `sourcePFToAP` with the number and that bank's `Name_`. Every failure is logged. A
 * `ServiceExecuteException` also sends the head's `AppUser_` a notice with a link to the
 * application and the error text.
 */
package com.sytenix.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ap.queue.data.PFToApData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

/**
 * 付款申请单 -》 自动生成付款单
 */
@Component
@LastModified(name = "王五", date = "2024-04-29", main = "张三")
public class QueuePFToAP extends AbstractObjectQueue<PFToApData> {
    private static final Logger log = LoggerFactory.getLogger(QueuePFToAP.class);

    public Class<PFToApData> getClazz() {
        return PFToApData.class;
    }

    @Override
    public boolean execute(IHandle handle, PFToApData entity, MessageProps messageProps) {
        String tbNo = entity.getTbNo();
        // Declared outside the try so the catch block can address the notice; it stays "" when the
        // head lookup itself throws.
        String appUser = "";
        try {
            // A missing head throws `DataQueryException` naming `tbNo`, which is logged but sends
            // no notice because it is not a `ServiceExecuteException`.
            var head = EntityQuery.findOne(handle, APCashApplyHEntity.class, tbNo).orElseThrow(() ->
                    new DataQueryException(Lang.as("找不到付款申请单 %s"), tbNo));
            appUser = head.getAppUser_();
            // 自动生成付款单
            DataRow headOut = PdmServices.TAppBankInfo.getDefBank.callLocal(handle).getHeadOutElseThrow();
            // `isOkElseThrow` turns an unsuccessful service result into an exception, so it
            // reaches the catch block.
            FinanceServices
                    .SvrAPCashApply.sourcePFToAP.callLocal(handle, DataRow.of("TBNo_", entity.getTbNo(),
                            "BankName_", headOut.getString("Name_")))
                    .isOkElseThrow();
        } catch (Exception e) {
            // Only this exception type triggers the user notice; other exceptions go to the log
            // alone.
            if (e instanceof ServiceExecuteException) {
                new MVDefaultSender(appUser, Lang.as("付款申请单自动生成付款单失败"), Lang.as("付款申请单自动生成付款单失败"))
                        .append(String.format("<br/>%s<a href=\"FrmAPCashApply.modify?tbNo=%s\">%s</a>", Lang.as("付款申请单号："), tbNo, tbNo))
                        .append(String.format("<br/>%s%s", Lang.as("失败原因："), e.getMessage()))
                        .send(handle);
            }
            // The three placeholders take the first three values, and the trailing `e` is printed
            // by SLF4J as the exception with its stack trace.
            log.error("帐套 {}，付款申请单自动生成付款单失败，入参信息：{}，错误信息：{}", handle.getCorpNo(), JsonTool.toJson(entity),
                    e.getMessage(), e);
        }
        // True is returned even after a failure, so the outcome shows only in the log and the
        // notice.
        return true;
    }

}
