/*
 * A scheduled job scans trade queue rows with Status_ 0 and ProxyType_ 2 and looks up the matching
 * TranOCH order for each. If the order is missing, the row is closed with status 5. If the order's
 * ShipDeadLine_ has passed, the job fetches the downstream customer from the remote CRM service
 * and sends that customer's sales owner an internal message with a link. It then marks the row
 * with status 6, texts the owner's mobile, and records the SMS in the notify history.
 */
package com.sytenix.trade.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.CustomSingleTask;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.TaskHandle;
import cn.cerc.ui.core.UrlRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.other.sms.NoifyTranOCTimeout;
import site.diteng.common.my.other.sms.NotifyHistory;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.sign.CrmServices;

/**
 * 检查代发队列中的网单是否已超过约定的发货日期，若是则通知该客户的主责业务及时跟进，并发送短信提醒
 */
@Component
public class AutoCheckTranOCShipDeadLine extends CustomSingleTask {
    private static final Logger log = LoggerFactory.getLogger(AutoCheckTranOCShipDeadLine.class);

    /**
     * The cron fires at seconds 0, 15, 30 and 45 of every minute, and the same 15 is handed to the
     * base class execute.
     */
    @Scheduled(cron = "0/15 * * * * ?")
    public void execute() {
        super.execute(15);
    }

    @Override
    public void run() {
        // The handle is closed by try-with-resources once every queue row has been fetched.
        try (TaskHandle handle = new TaskHandle()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s where Status_=0 and ProxyType_=2", "tradequeue");
            query.open();
            while (query.fetch()) {
                // Catching per row means a missing customer or user is only logged and the loop
                // moves on; any other exception ends the whole run.
                try {
                    this.processOne(handle, query);
                } catch (CusNotFindException | UserNotFindException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * A row whose order exists but is not yet past its deadline is left at status 0, so it is
     * checked again on later runs.
     */
    private void processOne(IHandle handle, MysqlQuery queue) throws CusNotFindException, UserNotFindException {
        // 读取队列中的帐套与网单号
        String supCorpNo = queue.getString("CorpNo_");
        String tbNo = queue.getString("TBNo_");
        // 查询相应的网单信息
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranOCH", supCorpNo, tbNo);
        cdsTranH.open();
        // Setting status 5 takes the row out of the Status_=0 filter, so it is never scanned
        // again.
        if (cdsTranH.eof()) {
            queue.edit();
            queue.setValue("Status_", 5);
            queue.setValue("Remark_", Lang.as("代发网单不存在"));
            queue.post();
            return;
        }
        // A deadline equal to or later than the current time leaves the row untouched for a later
        // pass.
        if (cdsTranH.getDatetime("ShipDeadLine_").before(new Datetime())) {
            // 获取下游客户代码 ProxyCusCode_
            String proxyCusCode = cdsTranH.getString("ProxyCusCode_");
            ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(handle, supCorpNo), DataRow.of("Code_", proxyCusCode));
            // This throw happens before any status change, so the row stays at 0 and is retried on
            // the next run.
            if (svr.isFail())
                throw new CusNotFindException(proxyCusCode);
            // salesCode 即是该客户的主责业务
            CusInfoEntity cusInfo = svr.dataOut().head().asEntity(CusInfoEntity.class);
            String salesCode = cusInfo.getSalesCode_();

            MessageQueue msgQueue = new MessageQueue(salesCode);
            msgQueue.setCorpNo(supCorpNo);
            msgQueue.setSubject(String.format(Lang.as("下游网单超时未发货 %s"), tbNo));
            msgQueue.append(Lang.as("网单 %s 在约定时间内未上传相应的发货凭证，请及时跟进具体执行情况"), tbNo);
            msgQueue.append("<br />");
            UrlRecord url = new UrlRecord();
            url.setName(Lang.as("点击查看"));
            url.setSite("TFrmTranOC.modify");
            url.putParam("tbNo", tbNo);
            msgQueue.append(String.format("%s<a href='%s'>%s</a> ", Lang.as("订单明细："), url.getUrl(), url.getName()));
            msgQueue.send(handle);

            // Status 6 is posted before the SMS step, so a later UserNotFindException or a missing
            // mobile does not cause the message to be resent.
            queue.edit();
            queue.setValue("Status_", 6);
            queue.setValue("Remark_", Lang.as("下游接单超时未发货已通知上游主责业务"));
            queue.post();

            // 发送短信通知
            UserList userList = SpringBean.get(UserList.class);
            // The thrown UserNotFindException propagates to run, which logs it.
            var userInfoIndex = userList.get(salesCode).orElseThrow(() -> new UserNotFindException(salesCode));
            String mobile = userInfoIndex.getMobile_();
            if (Utils.isEmpty(mobile)) {
                log.error("主责业务 {} 没有绑定手机号码，无法发送短信", salesCode);
                return;
            }
            String cusName = String.format("%s(%s)", cusInfo.getShortName_(), proxyCusCode);
            NoifyTranOCTimeout obj = new NoifyTranOCTimeout(cusName, tbNo);
            // History is appended only when send reports success, recording the template text that
            // was sent.
            if (obj.send(supCorpNo, mobile)) {
                NotifyHistory.append(handle, supCorpNo, handle.getUserCode(), salesCode, mobile, obj.getTemplateText());
            }
        }
    }
}
