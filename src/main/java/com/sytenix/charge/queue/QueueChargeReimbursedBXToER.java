/*
 * Consumes a queued ChargeReimbursedData message and turns it into a new expense reimbursement. In
 * one transaction, it inserts a header copied from the message head under a freshly built ER
 * number, re-points the body lines to that number and sets the status to 1. Only after the commit
 * does it call the optional notice bean, which writes the new number back to the source bills and
 * syncs their attachments. Every path returns true, so failures are logged rather than reported
 * back through the return value.
 */
package com.sytenix.charge.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.charge.entity.ChargeReimbursedData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedHEntity;
import site.diteng.common.sign.FinanceServices;

@Component
@LastModified(name = "作者甲", date = "2024-01-05")
public class QueueChargeReimbursedBXToER extends AbstractObjectQueue<ChargeReimbursedData> {
    /**
     * The logger is named after the message class rather than this queue class, so its output is
     * filed under that category.
     */
    private Logger log = LoggerFactory.getLogger(ChargeReimbursedData.class);

    @Override
    public Class<ChargeReimbursedData> getClazz() {
        return ChargeReimbursedData.class;
    }

    @Override
    public boolean execute(IHandle handle, ChargeReimbursedData entity, MessageProps props) {
        ChargeReimbursedHEntity head = entity.getHead();
        List<ChargeReimbursedBEntity> list = entity.getBody();
        List<String> bxTbNoList = entity.getBxTbNoList();
        // Starts empty because it is set inside the transaction block but read after it.
        String tbNo = "";
        try (Transaction tx = new Transaction(handle)) {
            ChargeReimbursedHEntity dsH;
            String erTbNo = BuildTBNo.CreateOfTB(handle, TBType.ER);
            try {
                // The new number is looked up first. If a row already holds it, the
                // WorkingException is raised and caught below. Otherwise the header is inserted
                // with its fields copied one by one from the message head.
                dsH = EntityOne.open(handle, ChargeReimbursedHEntity.class, erTbNo)
                        .isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】报销单单号已经存在，不允许重复登记，请重试"), erTbNo)))
                        .orElseInsert(dataH -> {
                            dataH.setTBNo_(erTbNo);
                            dataH.setManageNo_(head.getManageNo_());
                            dataH.setAmount_(head.getAmount_());
                            dataH.setSupCode_(head.getSupCode_());
                            dataH.setSupName_(head.getSupName_());
                            dataH.setHCode_(head.getHCode_());
                            dataH.setReceiveHCode_(head.getReceiveHCode_());
                            dataH.setReceiveDept_(head.getReceiveDept_());
                            dataH.setDeptCode_(head.getDeptCode_());
                            dataH.setPayType_(head.getPayType_());
                            dataH.setRemark_(head.getRemark_());
                            dataH.setAutoGenerate_(head.getAutoGenerate_());
                        });
            } catch (Exception e) {
                log.error("司机报销单 {} 生成费用报销单时失败：{}", head.getManageNo_(), e.getMessage(), e);
                // Returns true without reaching tx.commit(), so nothing from this attempt is
                // committed and no notice is sent.
                return true;
            }
            tbNo = dsH.getTBNo_();
            for (ChargeReimbursedBEntity item : list) {
                // Every body line takes the header's number before the bulk insert, so all lines
                // end up under the new bill whatever number they arrived with.
                item.setTBNo_(tbNo);
            }
            EntityMany<ChargeReimbursedBEntity> entityB = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
            entityB.insert(list);
            var svr = FinanceServices.SvrChargeReimbursed.update_status.callLocal(handle,
                    DataRow.of("TBNo_", tbNo, "Status_", 1));
            // If setting status 1 fails, the method leaves before the commit, so the header and
            // lines inserted above are not committed.
            if (svr.isFail()) {
                log.error("费用报销单 {} 生效失败：{}", tbNo, svr.dataOut().message());
                return true;
            }
            tx.commit();
        }

        // An effectively final copy, needed because the lambda below cannot capture the reassigned
        // tbNo.
        String noticeTbNo = tbNo;
        // The notice value is a Spring bean id; when it is absent, no write-back or attachment
        // sync happens. Each call has its own try, so a failed write-back still lets the
        // attachment sync run.
        entity.getNotice().ifPresent(beanId -> {
            ApplicationContext context = SpringBean.context();
            NoticeChargeReimburseImpl obj = context.getBean(beanId, NoticeChargeReimburseImpl.class);
            try {
                obj.writeBackErToBx(handle, bxTbNoList, noticeTbNo);
            } catch (Exception e) {
                 log.error("费用报销单 {} 回写司机费用报销单 {} 管理编号失败:{}", noticeTbNo, bxTbNoList, e);
            }
            try {
                obj.syncEclosure(handle, bxTbNoList, noticeTbNo);
            } catch (Exception e) {
               log.error("费用报销单 {} 同步司机费用报销单附件信息失败:{}", noticeTbNo, e.getMessage(), e);
            }
        });
        return true;
    }

}
