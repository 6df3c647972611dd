/*
 * Makes an offset document that sets a customer's receivable against a supplier's payable into a
 * source for the voucher queue. tableHead and tableBoby load the ArApOffsetH header and the
 * ArApOffsetB rows by document number. functionData maps a header and a body row into a
 * FunctionARasAPData: the customer side is resolved from obj_code_ and the supplier side from
 * offset_code_. getTemplate gives two voucher lines whose placeholders are filled from that data,
 * and rewriteBusinessStatus writes a transfer flag and number back onto the header. TransferAccRP
 * picks this class for the 应收冲应付 offset type.
 */
package com.sytenix.accounting.queue.transfer.rp;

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
@Description("应收冲应付生成待抛转业务凭证队列")
public class QueueAccSourceRP_AROffsetAP extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceRP_AROffsetAP.class);


    public String getCode() {
        return "AROffsetAP";
    }

    public String getGroup() {
        return Lang.as("应收应付冲抵");
    }

    @Override
    public String getTitle() {
        return Lang.as("应收冲应付");
    }

    @Override
    public TBType getTB() {
        return TBType.RP;
    }

    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        // The first line puts {amount} in the third argument and the second line puts it in the
        // fourth, so both lines carry the same figure in different slots. Neither line passes an
        // object-code placeholder, so cusObjCode and supObjCode are filled but not referenced by
        // this template.
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "{amount}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeCus}", "", "{amount}", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionARasAPData().gatherFieldDescriptions();
    }

    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionARasAPData functionData = new FunctionARasAPData();

        functionData.setTbNo(cdsTranH.getString("tb_no_"));
        functionData.setTbDate(cdsTranH.getFastDate("tb_date_"));
        functionData.setSubject(cdsTranB.getString("subject_"));
        functionData.setRemark(cdsTranB.getString("remark_"));

        // The header total, not the body row, drives amount, amountHead and outAmount. For
        // example, a header amount_ of 500 with a body row of 200 gives 500 for all three and 200
        // only for amountBody.
        functionData.setAmount(cdsTranH.getDouble("amount_"));

        functionData.setObjCode(cdsTranH.getString("obj_code_"));
        functionData.setAmountHead(cdsTranH.getDouble("amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("amount_"));

        try {
            // All four lookups run before any setter is called, so the codes are only stored once
            // every lookup has succeeded.
            String accCodeCus = TAppCusInfo.GetAccCode(handle, cdsTranH.getString("obj_code_"));
            String cusObjCode = TAppCusInfo.GetObjCode(handle, cdsTranH.getString("obj_code_"));

            String accCodeSup = ScmTools.getAccCode(handle, cdsTranH.getString("offset_code_"));
            String supObjCode = ScmTools.getObjCode(handle, cdsTranH.getString("offset_code_"));
            functionData.setAccCodeCus(accCodeCus);
            functionData.setCusObjCode(cusObjCode);
            functionData.setAccCodeSup(accCodeSup);
            functionData.setSupObjCode(supObjCode);
        } catch (DataValidateException | CusNotFindException | SupNotFindException | ServiceExecuteException e) {

            // Any lookup failure blanks all four codes, so template lines get empty accounts
            // instead of a mix of resolved and unresolved ones. The error is logged together with
            // the header dataset, and the method still returns data rather than throwing.
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");

            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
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
        // If the header does not exist, nothing is written and no error is raised.
        if (ahOne.isPresent()) {
            ahOne.update(item -> {
                item.setTo_acc_(toAcc);
                item.setTo_acc_no_(toAccNo);
            });
        }
    }

    /**
     * Reports false, so by default this source does not transfer automatically.
     */
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
