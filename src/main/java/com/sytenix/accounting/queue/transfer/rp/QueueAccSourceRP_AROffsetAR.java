/*
 * Makes an offset document that moves a receivable from one customer to another into a source for
 * the voucher queue. tableHead and tableBoby load the ArApOffsetH header and the ArApOffsetB rows
 * for a document number. functionData resolves account and object codes for both customers into a
 * FunctionARasARData, and getTemplate turns those into two voucher lines. rewriteBusinessStatus
 * records the transfer flag and number on the header afterwards. TransferAccRP selects this class
 * when the offset type is 应收冲应收.
 */
package com.sytenix.accounting.queue.transfer.rp;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.ArApOffsetBEntity;
import site.diteng.common.ar.entity.ArApOffsetHEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;

@Component
@Description("应收冲应收生成待抛转业务凭证队列")
public class QueueAccSourceRP_AROffsetAR extends QueueAccSource {

    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceRP_AROffsetAR.class);

    public String getCode() {
        return "AROffsetAR";
    }

    public String getGroup() {
        return Lang.as("应收应付冲抵");
    }

    @Override
    public String getTitle() {
        return Lang.as("应收冲应收");
    }

    @Override
    public TBType getTB() {
        return TBType.RP;
    }

    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        // Unlike the AR-to-AP template, each line here passes the matching customer object code in
        // the fifth argument. {amount} goes in the third argument on the Goout line and in the
        // fourth on the Enter line.
        items.add(AccTranTemplate.of(title, "{accCodeCusGoout}", "{amount}", "", "{cusObjCodeGoout}", ""));
        items.add(AccTranTemplate.of(title, "{accCodeCusEnter}", "", "{amount}", "{cusObjCodeEnter}", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionARasARData().gatherFieldDescriptions();
    }

    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionARasARData functionData = new FunctionARasARData();
        functionData.setTbNo(cdsTranH.getString("tb_no_"));
        functionData.setTbDate(cdsTranH.getFastDate("tb_date_"));
        functionData.setSubject(cdsTranB.getString("subject_"));
        functionData.setRemark(cdsTranB.getString("remark_"));

        // amount, amountHead and later outAmount all come from the header amount_; only amountBody
        // reads the current body row. For example, a header of 800 with a row of 300 sets 800,
        // 800, 800 and 300.
        functionData.setAmount(cdsTranH.getDouble("amount_"));

        functionData.setAmountHead(cdsTranH.getDouble("amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("amount_"));

        functionData.setObjCode(cdsTranH.getString("obj_code_"));
        try {

            // Both sides are customers: the Goout side comes from obj_code_ and the Enter side
            // from offset_code_.
            String accCodeCusGoout = TAppCusInfo.GetAccCode(handle, cdsTranH.getString("obj_code_"));
            String cusObjCodeGoout = TAppCusInfo.GetObjCode(handle, cdsTranH.getString("obj_code_"));

            String accCodeCusEnter = TAppCusInfo.GetAccCode(handle, cdsTranH.getString("offset_code_"));
            String cusObjCodeEnter = TAppCusInfo.GetObjCode(handle, cdsTranH.getString("offset_code_"));

            functionData.setAccCodeCusGoout(accCodeCusGoout);
            functionData.setCusObjCodeGoout(cusObjCodeGoout);
            functionData.setAccCodeCusEnter(accCodeCusEnter);
            functionData.setCusObjCodeEnter(cusObjCodeEnter);

        } catch (DataValidateException | CusNotFindException e) {
            // A failed lookup for either customer clears all four codes. Only customer lookups
            // happen here, so only DataValidateException and CusNotFindException are caught. The
            // error is logged with the header dataset, and the data is still returned.
            functionData.setAccCodeCusGoout("");
            functionData.setCusObjCodeGoout("");
            functionData.setAccCodeCusEnter("");
            functionData.setCusObjCodeEnter("");

            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // Set after the try block, so the amount is filled whether or not the lookups succeeded.
        functionData.setOutAmount(cdsTranH.getDouble("amount_"));
        return functionData;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<ArApOffsetHEntity> ahOne = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        return ahOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<ArApOffsetBEntity> abMany = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);
        return abMany.dataSet();
    }

    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<ArApOffsetHEntity> ahOne = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        // An unknown document number leaves the database untouched.
        if (ahOne.isPresent()) {
            ahOne.update(item -> {
                item.setTo_acc_(toAcc);
                item.setTo_acc_no_(toAccNo);
            });
        }
    }

    /**
     * Reports false as this source's default for automatic transfer.
     */
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
