/*
 * Turns a sales return document, with a Tranb2h header and Tranb2b body, into data for a pending
 * business voucher under the code "AG-Default", document type AG and CR. tableHead and tableBoby
 * load a document by number. functionData and presetFactorData turn the header and the current
 * body row into template values and preset factors. getTemplate's three lines split the gross
 * amount into net and tax, getTempGroup adds dispatch groups from the finance service, and
 * rewriteBusinessStatus writes the transfer state back to the header.
 */
package com.sytenix.accounting.queue.transfer.ag;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.FinanceServices;

@Component
@Description("销售退货单生成待抛转业务凭证队列")
public class QueueAccSourceAG_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAG_Default.class);

    @Override
    public TBType getTB() {
        return TBType.AG;
    }

    public String getCode() {
        return "AG-Default";
    }

    public String getGroup() {
        return Lang.as("销售退货单");
    }

    @Override
    public String getTitle() {
        return Lang.as("销售退货单");
    }

    @Override
    public String getCRCP() {
        return TBType.CR.name();
    }

    @Override
    public Map<String, String> getFields() {
        return new FunctionAGData().gatherFieldDescriptions();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        var tempGroup = super.getTempGroup(handle);
        ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(handle, new DataRow());
        if (!svr.isFail()) {
            svr.dataOut().records().forEach(item ->
                    tempGroup.put(item.getString("code_"), item.getString("name_"))
            );
        }
        return tempGroup;
    }

    /**
     * With toriAmount 113 and taxRate 0.13, the first line gives 113/1.13 = 100 on ACC_5100_1030
     * and the second gives 100*0.13 = 13 on ACC_2221_02_ROOT, both in the third argument. The
     * customer line carries 113 in the fourth argument, so the two parts add up to the gross.
     */
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        var title = this.getTitle();
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_5100_1030(),
                "={toriAmount}/(1+{taxRate})", "", "", ""));

        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_02_ROOT(),
                "={toriAmount}/(1+{taxRate})*{taxRate}", "", "", ""));

        items.add(AccTranTemplate.of(title, "{accCodeCus}",
                "", "{toriAmount}", "", ""));

        return items;
    }


    /**
     * Header values come from its single row, while amountBody comes from whichever body row is
     * current. Remark_ fills both subject and remark.
     */
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        var functionData = new FunctionAGData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setObjCode(cdsTranH.getString("CusCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));

        // If either customer lookup throws, both codes become empty and the error is logged with
        // the header. A return with an unknown customer therefore still yields data, with an empty
        // {accCodeCus} line.
        try {
            functionData.setAccCodeCus(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("CusCode_")));
            functionData.setCusObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("CusCode_")));
        } catch (DataValidateException | CusNotFindException e) {
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }

        // TOriAmount_ feeds toriAmount, while amount and amountHead take Amount_. The templates
        // above read only toriAmount, taxRate and accCodeCus.
        functionData.setToriAmount(cdsTranH.getDouble("TOriAmount_"));
        // Tax_ and Profit_ are copied as read, but the lines above compute tax from the rate
        // instead of using Tax_.
        functionData.setTaxRate(cdsTranH.getDouble("TaxRate_"));
        functionData.setTax(cdsTranH.getDouble("Tax_"));
        functionData.setProfit(cdsTranH.getDouble("Profit_"));
        return functionData;
    }

    /**
     * Preset factors key on document type "AG", the customer code and the current body row's part
     * code. The head amount here is TOriAmount_, whereas functionData's amountHead uses Amount_.
     */
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        var data = new PresetFactorData();
        data.setTbValue(this.getTB().name());
        data.setCusValue(cdsTranH.getString("CusCode_"));
        data.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        data.setClassValue(cdsTranB.getString("PartCode_"));
        data.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        data.setNum(cdsTranB.getDouble("Num_"));
        return data;
    }

    public DataSet tableHead(IHandle handle, String tbNo) {
        var b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        return b2hOne.dataSet();
    }

    public DataSet tableBoby(IHandle handle, String tbNo) {
        var b2bMany = EntityMany.open(handle, Tranb2b.class, tbNo);
        return b2bMany.dataSet();
    }

    /**
     * Leaves everything unchanged when tbNo has no header.
     */
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        var b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        if (b2hOne.isPresent()) {
            b2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
