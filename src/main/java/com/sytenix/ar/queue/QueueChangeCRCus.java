/*
 * Queue consumer that changes the customer on a receivable statement. It first validates the
 * message and then runs ChangeCRCusExecute, creating the change before executing it. Validation
 * checks the required fields, requires the statement to exist in 已生效 status, checks the financial
 * period lock for its month, and then asks every IChangeCRCusExecute bean to check the message.
 */
package com.sytenix.ar.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ar.queue.change.ChangeCRCusExecute;
import com.sytenix.ar.queue.change.impl.IChangeCRCusExecute;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ar.entity.CRBillHEntity;

@Component
@LastModified(main = "Erin", name = "Erin", date = "2024-04-16")
public class QueueChangeCRCus extends AbstractObjectQueue<QueueChangeCRCusData> {
    private static final Logger log = LoggerFactory.getLogger(QueueChangeCRCus.class);

    @Override
    public Class<QueueChangeCRCusData> getClazz() {
        return QueueChangeCRCusData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueChangeCRCusData entity, MessageProps props) {
        try {
            if (!checkData(handle, entity)) {
                return true;
            }
        } catch (DataException e) {
            log.warn(e.getMessage(), e);
            return true;
        }

        try {
            // createChange must run before execute on the same instance.
            ChangeCRCusExecute execute = new ChangeCRCusExecute(handle, entity);
            execute.createChange();
            execute.execute();
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return false;
        }

        return true;
    }

    private boolean checkData(IHandle handle, QueueChangeCRCusData entity) throws DataException {

        String crNo = entity.getCrNo();
        String cusCode = entity.getCusCode();
        List<QueueChangeCRCusData.TcNoEntity> tcNos = entity.getTcNos();

        DataValidateException.stopRun(Lang.as("应收单号不允许为空！"), Utils.isEmpty(crNo));
        DataValidateException.stopRun(Lang.as("变更客户不允许为空！"), Utils.isEmpty(cusCode));
        // All three fields are required; stopRun throws as soon as its condition is true, so later
        // checks do not run.
        DataValidateException.stopRun(Lang.as("变更业务单号不允许为空！"), Utils.isEmpty(tcNos) || tcNos.size() == 0);

        // 检查主单据
        EntityOne<CRBillHEntity> crBill = EntityOne.open(handle, CRBillHEntity.class, crNo);
        DataValidateException.stopRun(String.format(Lang.as("找不到应收对账单 %s！"), crNo), crBill.isEmpty());
        CRBillHEntity billData = crBill.get();
        // Only a statement in 已生效 status may have its customer changed.
        DataValidateException.stopRun(String.format(Lang.as("应收对账单 %s 不是生效状态不允许执行客户变更！"), crNo), billData.getStatus_() != TBStatusEnum.已生效);

        // 检查 财务月结
        TAppACLockedSet.checkFinancialColse(handle, billData.getTBDate_().getYearMonth());

        // 处理具体业务单据信息
        ApplicationContext context = SpringBean.context();
        // Without a Spring context the plugin checks are skipped and validation passes.
        if (context != null) {
            // 由各个实现 IChangeCRCusExecute 的插件分别校验
            Collection<IChangeCRCusExecute> values = context.getBeansOfType(IChangeCRCusExecute.class).values();
            for (IChangeCRCusExecute plugin : values) {
                try {
                    plugin.check(handle, entity);
                } catch (DataException e) {
                    log.error(e.getMessage(), e);
                    // The first plugin whose check throws a DataException ends validation with
                    // false, and the remaining plugins are not asked.
                    return false;
                }
            }
        }

        return true;
    }

}
