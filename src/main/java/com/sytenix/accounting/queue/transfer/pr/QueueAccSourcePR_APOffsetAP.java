/*
 * Registers the AP-offset-AP offset document as a Spring component source for the business-voucher
 * transfer queue. tableHead and tableBoby load the ArApOffsetH header and the ArApOffsetB lines by
 * document number. functionData turns them into a FunctionAPasAPData, resolving the transfer-out
 * supplier from obj_code_ and the transfer-in supplier from offset_code_. getTemplate lays out two
 * voucher lines that reference those fields, and rewriteBusinessStatus writes the transfer flag
 * and voucher number back to the header.
 */
package com.sytenix.accounting.queue.transfer.pr;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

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
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;

@Component
@Description("应付冲应付生成待抛转业务凭证队列")
public class QueueAccSourcePR_APOffsetAP extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourcePR_APOffsetAP.class);

    @Override
    public String getCode() {
        // Code for this source. It differs from the sibling APOffsetAR, while both share the same
        // group and TBType.PR.
        return "APOffsetAP";
    }

    @Override
    public String getGroup() {
        return Lang.as("应收应付冲抵");
    }

    @Override
    public String getTitle() {
        return Lang.as("应付冲应付");
    }

    @Override
    public TBType getTB() {
        return TBType.PR;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // The first line puts {amount} in the third column against the transfer-out supplier
        // account. The second puts it in the fourth column against the transfer-in account, so
        // both lines carry the same header amount. Unlike the AP-offset-AR template, neither line
        // fills the object-code column.
        items.add(AccTranTemplate.of(title, "{accCodeSupGoout}", "{amount}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeSupEnter}", "", "{amount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // An empty instance is built only to collect its field descriptions, and no document data
        // is read.
        FunctionAPasAPData functionAPasAPData = new FunctionAPasAPData();
        return functionAPasAPData.gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionAPasAPData functionData = new FunctionAPasAPData();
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
            // Both parties are suppliers: obj_code_ gives the transfer-out side and offset_code_
            // the transfer-in side, each looked up once for the account code and once for the
            // object code. All lookups run before any setter, so a failure leaves no partial
            // assignment.
            String accCodeSupGoout = ScmTools.getAccCode(handle, cdsTranH.getString("obj_code_"));
            String supObjCodeGoout = ScmTools.getObjCode(handle, cdsTranH.getString("obj_code_"));
            String accCodeSupEnter = ScmTools.getAccCode(handle, cdsTranH.getString("offset_code_"));
            String supObjCodeEnter = ScmTools.getObjCode(handle, cdsTranH.getString("offset_code_"));
            functionData.setAccCodeSupGoout(accCodeSupGoout);
            functionData.setSupObjCodeGoout(supObjCodeGoout);
            functionData.setAccCodeSupEnter(accCodeSupEnter);
            functionData.setSupObjCodeEnter(supObjCodeEnter);
        } catch (SupNotFindException | ServiceExecuteException e) {
            // A missing supplier or a failing service call does not stop the transfer. All four
            // codes become empty strings, the header DataSet and the exception are logged, and the
            // data object is still returned.
            functionData.setAccCodeSupGoout("");
            functionData.setSupObjCodeGoout("");
            functionData.setAccCodeSupEnter("");
            functionData.setSupObjCodeEnter("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // Set after the try, so it is filled on both the success and the failure path.
        functionData.setOutAmount(cdsTranH.getDouble("amount_"));
        return functionData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // The header is keyed by document number, and tableBoby opens the body lines with the same
        // key.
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
        // An absent header is skipped without error. Otherwise to_acc_ and to_acc_no_ are written
        // in a single update.
        if (aaOhOne.isPresent()) {
            aaOhOne.update(item -> {
                item.setTo_acc_(toAcc);
                item.setTo_acc_no_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Automatic transfer is off by default for this source.
        return false;
    }
}
