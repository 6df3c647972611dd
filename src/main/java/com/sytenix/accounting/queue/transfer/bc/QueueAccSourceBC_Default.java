/*
 * Turns a sales document into the inputs for a business voucher queue. getTemplate defines one
 * debit line for the full toriAmount on the customer's account and two credit lines that split it
 * into output tax and main revenue by the tax rate. functionData and presetFactorData copy values
 * from the head dataset and from the current row of the body dataset, which tableHead and
 * tableBoby load by document number. rewriteBusinessStatus writes the transfer flag and voucher
 * number back onto the head record.
 */
package com.sytenix.accounting.queue.transfer.bc;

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
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;

/**
 * 创建手工入账拼仓数据
 */
@Component
@Description("销售单生成待抛转业务凭证队列")
public class QueueAccSourceBC_Default extends QueueAccSource {
    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceBC_Default.class);

    @Override
    public String getCode() {
        return "BC-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("销售单");
    }

    @Override
    public String getTitle() {
        return Lang.as("销售单");
    }

    @Override
    public TBType getTB() {
        return TBType.BC;
    }

    @Override
    public String getCRCP() {
        // Gives the name of TBType.CR, not of the BC type that getTB returns.
        return TBType.CR.name();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();

        //借：应收账款
        String title = getTitle();
        // Braced names are FunctionBCData fields, and a leading = marks a formula. With toriAmount
        // 113 and taxRate 0.13, the credits come to 113/1.13*0.13 = 13 and 113/1.13 = 100, which
        // together equal the 113 debit.
        items.add(AccTranTemplate.of(title, "{accCodeCus}", "{toriAmount}", "", "", ""));
        //	贷：应交税费/应交增值税/销项税
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_02_ROOT(), "", "={toriAmount}/(1+{taxRate})*{taxRate}", "", ""));
        //	贷：主营业务收入
        items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_5100_1030(), "", "={toriAmount}/(1+{taxRate})", "", ""));
        return items;
    }

    @Override
    public Map<String, String> getFields() {
        // Built from an empty instance, so the result depends only on the declared fields and
        // their @Data descriptions.
        return new FunctionBCData().gatherFieldDescriptions();
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        //1.销售出库需要的调度单和部门
        Map<String, String> tempGroup = super.getTempGroup(handle);
        //调度单
        ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(handle, new DataRow());
        // If the dispatch search fails, the base groups are returned without any dispatch entries
        // and with no error. Otherwise each record adds its code_ mapped to its name_, and a
        // repeated code replaces the earlier name.
        if (!svr.isFail())
            svr.dataOut().records()
                    .stream()
                    .forEach(item -> tempGroup.put(item.getString("code_"), item.getString("name_")));
        return tempGroup;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionBCData functionData = new FunctionBCData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        // Subject and remark both take the head's Remark_ value.
        functionData.setSubject(cdsTranH.getString("Remark_"));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("Amount_"));

        // 函数因子
        functionData.setObjCode(cdsTranH.getString("CusCode_"));
        // The head amount comes from Amount_ here, while presetFactorData uses TOriAmount_. The
        // body amount reads only the body dataset's current row.
        functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        // 客户科目
        try {
            // Both lookups use CusCode_. If either one throws, both codes are reset to empty
            // strings, so an account code found before a failed object-code lookup is discarded,
            // and the error is only logged.
            functionData.setAccCodeCus(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("CusCode_")));
            functionData.setCusObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("CusCode_")));
        } catch (DataValidateException | CusNotFindException e) {
            functionData.setAccCodeCus("");
            functionData.setCusObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        // toriAmount comes from the head's TOriAmount_ column and is the base of all three template
        // lines.
        functionData.setToriAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setTaxRate(cdsTranH.getDouble("TaxRate_"));
        functionData.setTax(cdsTranH.getDouble("Tax_"));
        functionData.setProfit(cdsTranH.getDouble("Profit_"));
        return functionData;
    }

    @Override
    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData data = new PresetFactorData();
        // tbValue is the enum name of getTB, which is BC.
        data.setTbValue(this.getTB().name());
        data.setCusValue(cdsTranH.getString("CusCode_"));
        // 单头金额
        data.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
        // 单身金额
        data.setClassValue(cdsTranB.getString("PartCode_"));
        data.setAmountBody(cdsTranB.getDouble("OriAmount_"));
        data.setNum(cdsTranB.getDouble("Num_"));
        return data;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Tranb1hEntity> b1hOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        return b1hOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Tranb1bEntity> b1bMany = EntityMany.open(handle, Tranb1bEntity.class, tbNo);
        return b1bMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Tranb1hEntity> b1hOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        // A document number with no head record is skipped without error; otherwise ToAcc_ and
        // ToAccNo_ are updated together.
        if (b1hOne.isPresent()) {
            b1hOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        // Returns false for this source. TransferAccBC and TransferAccBCCR consult
        // isAutomaticTransfer on this bean, and isToAccAR can be true only when that returns
        // false.
        return false;
    }
}
