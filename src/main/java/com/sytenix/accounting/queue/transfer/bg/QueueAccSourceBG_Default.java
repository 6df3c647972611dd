/*
 * Turns a purchase return document into the data a business voucher is built from. tableHead and
 * tableBoby load the header and lines by document number. functionData and presetFactorData copy
 * their values into the objects that getTemplate's placeholders and the preset factors read, and
 * rewriteBusinessStatus writes the transfer result back onto the header. getTempGroup widens the
 * template grouping with receive/dispatch categories.
 */
package com.sytenix.accounting.queue.transfer.bg;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;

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
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.sign.FinanceServices;

@Component
@Description("进货退回单生成待抛转业务凭证队列")
public class QueueAccSourceBG_Default extends QueueAccSource {

    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceBG_Default.class);

    @Override
    public String getCode() {
        return "BG-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("进货退回单");
    }

    @Override
    public String getTitle() {
        return Lang.as("进货退回单");
    }

    @Override
    public TBType getTB() {
        return TBType.BG;
    }

    @Override
    public String getCRCP() {
        return TBType.CP.name();
    }

    @Override
    public Map<String, String> getFields() {
        // Field names and descriptions are gathered from FunctionBGData's @Data annotations, which
        // are the same names the template placeholders use.
        return new FunctionBGData().gatherFieldDescriptions();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // Starts from the parent's groups; a category code already present there is overwritten
        // with the category name.
        Map<String, String> tempGroup = super.getTempGroup(handle);
        
        // 追加收发类别作为模板分组
        ServiceSign svr = FinanceServices.SvrReceiveDispatch.search
                .callLocal(handle, new DataRow());
        // If the category search fails, only the parent's groups are returned and no error is
        // raised.
        if (!svr.isFail()) {
            svr.dataOut().records().stream()
                    .forEach(item -> tempGroup.put(item.getString("code_"), item.getString("name_")));
        }
        
        return tempGroup;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();

        // There are three rows. The supplier account takes the tax-inclusive total in one amount
        // position, while the tax and net lines use the next position and split that total. With
        // toriAmount 113 and taxRate 0.13, tax = 113/1.13*0.13 = 13 and net = 113/1.13 = 100, and
        // 13 + 100 = 113.
        items.add(AccTranTemplate.of(title, "{accCodeSup}", "{toriAmount}", "", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_01_ROOT(), "",
                "={toriAmount}/(1+{taxRate})*{taxRate}", "", ""));
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_1403_ROOT(), "",
                "={toriAmount}/(1+{taxRate})", "", ""));
        return items;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionBGData functionData = new FunctionBGData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("Amount_"));
        functionData.setObjCode(cdsTranH.getString("SupCode_"));
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        // The body amount comes from whichever line of cdsTranB is current, while the other values
        // come from the header.
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        try {
            functionData.setAccCodeSup(ScmTools.getAccCode(handle, cdsTranH.getString("SupCode_")));
            functionData.setSupObjCode(ScmTools.getObjCode(handle, cdsTranH.getString("SupCode_")));
        } catch (ServiceExecuteException | SupNotFindException e){
            functionData.setAccCodeSup("");
            functionData.setSupObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // toriAmount is read from TOriAmount_, not Amount_.
        functionData.setToriAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setTaxRate(cdsTranH.getDouble("TaxRate_"));
        functionData.setTax(cdsTranH.getDouble("Tax_"));
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData data = new PresetFactorData();
        data.setTbValue(this.getTB().name());
        data.setSupValue(cdsTranH.getString("SupCode_"));
        // The head amount is the tax-inclusive TOriAmount_, matching toriAmount in functionData,
        // while the body side takes the current line's part code, amount and quantity.
        data.setAmountHead(cdsTranH.getDouble("TOriAmount_"));

        data.setClassValue(cdsTranB.getString("PartCode_"));
        data.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        data.setNum(cdsTranB.getDouble("Num_"));
        return data;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        return a2hOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Trana2b> a2bMany = EntityMany.open(handle, Trana2b.class, tbNo);
        return a2bMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        // A missing header is skipped silently, so no status is written and no error is raised.
        if (a2hOne.isPresent())
            a2hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }

}
