/*
 * Registers the AP-offset-AR offset document as a Spring component source for the business-voucher
 * transfer queue. It reads the same ArApOffsetH header and ArApOffsetB lines as the AP-offset-AP
 * source. functionData builds a FunctionAPasARData, resolving the supplier from the header
 * obj_code_ and the customer from offset_code_, and the two template lines reference those codes
 * by placeholder. rewriteBusinessStatus stores the transfer flag and voucher number on the header.
 */
package com.sytenix.accounting.queue.transfer.pr;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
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
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;

@Component
@Description("应付冲应收生成待抛转业务凭证队列")
public class QueueAccSourcePR_APOffsetAR extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourcePR_APOffsetAR.class);

    @Override
    public String getCode() {
        // Code for this source. It differs from APOffsetAP, while both share the group and
        // TBType.PR.
        return "APOffsetAR";
    }

    @Override
    public String getGroup() {
        return Lang.as("应收应付冲抵");
    }

    @Override
    public String getTitle() {
        return Lang.as("应付冲应收");
    }

    @Override
    public TBType getTB() {
        return TBType.PR;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // The supplier line carries {amount} in the third (debit) column with {supObjCode}. The
        // customer line carries it in the fourth (credit) column with {cusObjCode}, so both sides
        // equal the header amount and both balances go down, as in the mirror RP_AROffsetAP.
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "{amount}", "", "{supObjCode}", ""));
        items.add(AccTranTemplate.of(title, "{accCodeCus}", "", "{amount}", "{cusObjCode}", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // An empty instance is built only for its field descriptions.
        FunctionAPasARData cashFieldXfData = new FunctionAPasARData();
        return cashFieldXfData.gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionAPasARData functionData = new FunctionAPasARData();
        // Number, date, amount, object code and amountHead come from the header. Subject, remark
        // and amountBody come from the body DataSet's current row.
        functionData.setTbNo(cdsTranH.getString("tb_no_"));
        functionData.setTbDate(cdsTranH.getFastDate("tb_date_"));

        functionData.setSubject(cdsTranB.getString("subject_"));
        functionData.setRemark(cdsTranB.getString("remark_"));
        functionData.setAmount(cdsTranH.getDouble("amount_"));
        functionData.setObjCode(cdsTranH.getString("obj_code_"));

        functionData.setAmountHead(cdsTranH.getDouble("amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("amount_"));

        try {
            // Customer codes come from offset_code_ through TAppCusInfo, and supplier codes come
            // from obj_code_ through ScmTools. All four lookups run before any setter, so a
            // failure partway leaves none of the codes assigned.
            String accCodeCus = TAppCusInfo.GetAccCode(handle, cdsTranH.getString("offset_code_"));
            String cusObjCode = TAppCusInfo.GetObjCode(handle, cdsTranH.getString("offset_code_"));
            String accCodeSup = ScmTools.getAccCode(handle, cdsTranH.getString("obj_code_"));
            String supObjCode = ScmTools.getObjCode(handle, cdsTranH.getString("obj_code_"));
            functionData.setAccCodeCus(accCodeCus);
            functionData.setCusObjCode(cusObjCode);
            functionData.setAccCodeSup(accCodeSup);
            functionData.setSupObjCode(supObjCode);
        } catch (DataValidateException | CusNotFindException | SupNotFindException | ServiceExecuteException e) {
            // Validation errors, a missing customer or supplier, and service errors are all
            // caught. All four codes become empty, the header DataSet and the exception are
            // logged, and the data is returned anyway.
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // Set from the header amount_ on both the success and the failure path.
        functionData.setOutAmount(cdsTranH.getDouble("amount_"));
        return functionData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // Opens the same header entity and key as QueueAccSourcePR_APOffsetAP. The header's offset
        // type decides which of the two sources TransferAccPR selects.
        var aaOhOne = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        return aaOhOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        var aaObMany = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);
        return aaObMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        var aaOhOne = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
        // Nothing is written when the header row is missing.
        if (aaOhOne.isPresent()) {
            aaOhOne.update(item -> {
                item.setTo_acc_(toAcc);
                item.setTo_acc_no_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Automatic transfer is off by default, as in the AP-offset-AP source.
        return false;
    }
}
