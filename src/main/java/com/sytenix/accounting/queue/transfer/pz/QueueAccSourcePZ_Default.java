/*
 * Turns an asset change document into the data behind a business voucher queued for transfer.
 * tableHead and tableBoby load the header and its body rows by document number. functionData maps
 * them into a FunctionPZData whose account codes and amounts depend on the header's change method,
 * and getTemplate turns those fields into one debit line and one credit line. getTempGroup offers
 * each change method as a template group, and rewriteBusinessStatus writes the transfer flag and
 * voucher number back onto the header.
 */
package com.sytenix.accounting.queue.transfer.pz;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WarePzbEntity;
import com.sytenix.pa.entity.WarePzhEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.pa.entity.WareShareDetailEntity;

@Component
@Description("资产变动单生成待抛转业务凭证队列")
public class QueueAccSourcePZ_Default extends QueueAccSource {

    @Override
    public String getCode() {
        return "PZ-Default";
    }

    @Override
    public TBType getTB() {
        return TBType.PZ;
    }

    @Override
    public String getGroup() {
        return Lang.as("资产变动单");
    }

    @Override
    public String getTitle() {
        return Lang.as("资产变动单");
    }

    @Override
    public Map<String, String> getFields() {
        FunctionPZData functionData = new FunctionPZData();
        // The fresh instance is used only to gather field descriptions, and no values are set on
        // it.
        return functionData.gatherFieldDescriptions();
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = this.getTitle();
        // One debit line on drAccCode and one credit line on crAccCode, each for totalAmount.
        // functionData leaves the credit code empty for an increase, the debit code for a decrease,
        // and both for a department adjustment, which fills accCode instead.
        AccTranTemplate defaultTemp1 = AccTranTemplate.of(title, "{drAccCode}", "{totalAmount}","", "", "");
        AccTranTemplate defaultTemp2 = AccTranTemplate.of(title, "{crAccCode}", "", "{totalAmount}","", "");
        items.add(defaultTemp1);
        items.add(defaultTemp2);
        return items;
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // Keeps the base class's groups and adds every ChangeMethodEnum constant, using its name
        // as both key and label; a name that is already present is overwritten.
        Map<String, String> tempGroup = super.getTempGroup(handle);
        for (WarePzhEntity.ChangeMethodEnum value : WarePzhEntity.ChangeMethodEnum.values()) {
            tempGroup.put(value.name(), value.name());
        }
        return tempGroup;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // Header fields are copied first: remark_ feeds both subject and remark, and dept_code_
        // becomes the object code.
        FunctionPZData functionData = new FunctionPZData();
        functionData.setTbNo(cdsTranH.getString("tb_no_"));
        functionData.setTbDate(cdsTranH.getFastDate("tb_date_"));
        functionData.setSubject(cdsTranH.getString("remark_"));
        functionData.setRemark(cdsTranH.getString("remark_"));
        functionData.setObjCode(cdsTranH.getString("dept_code_"));
        functionData.setTotalAmount(cdsTranH.getDouble("t_ori_amount_"));
        // The asset class is looked up from class_code_ on the body's current row. If no such
        // class exists, the method returns the defaults set below, with empty account codes and
        // zero amounts.
        EntityOne<WareClassEntity> wareOne = EntityOne.open(handle, WareClassEntity.class, cdsTranB.getString("class_code_"));
        // These defaults are what an unlisted change method, or an early return in the department
        // branch, leaves in place.
        functionData.setAmount(0D);
        functionData.setDrAccCode("");
        functionData.setCrAccCode("");
        functionData.setBeforeObjCode("");
        functionData.setAfterObjCode("");
        functionData.setOutAmount(0D);
        functionData.setAmountHead(0D);
        functionData.setAmountBody(0D);
        if (wareOne.isPresent()) {
            WarePzhEntity.ChangeMethodEnum changeMethod = cdsTranH.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
            WareClassEntity wareClass = wareOne.get();
            if (changeMethod == WarePzhEntity.ChangeMethodEnum.原值增加) {
                // The change is the absolute difference of after_value_ and before_value_, passed
                // through Utils.roundTo with -2. An increase from 1000 to 1250 gives 250, and a
                // decrease from 1000 to 800 gives 200 rather than -200.
                functionData.setAmount(Math.abs(Utils.roundTo(cdsTranB.getDouble("after_value_") - cdsTranB.getDouble("before_value_"), -2)));
                functionData.setAmountHead(Math.abs(Utils.roundTo(cdsTranB.getDouble("after_value_") - cdsTranB.getDouble("before_value_"), -2)));
                // Uses the class's fixed-asset account when it is set, otherwise ACC_1100_ROOT
                // from the AccBaseFactory for this handle.
                functionData.setDrAccCode(wareClass.getFAAccCode_().orElse(AccBaseFactory.get(handle).ACC_1100_ROOT()));
                functionData.setCrAccCode("");
            } else if (changeMethod == WarePzhEntity.ChangeMethodEnum.原值减少) {
                functionData.setAmount(Math.abs(Utils.roundTo(cdsTranB.getDouble("after_value_") - cdsTranB.getDouble("before_value_"), -2)));
                functionData.setAmountHead(Math.abs(Utils.roundTo(cdsTranB.getDouble("after_value_") - cdsTranB.getDouble("before_value_"), -2)));
                functionData.setDrAccCode("");
                functionData.setCrAccCode(wareClass.getFAAccCode_().orElse(AccBaseFactory.get(handle).ACC_1100_ROOT()));
            } else if (changeMethod == WarePzhEntity.ChangeMethodEnum.部门调整) {
                // Asset numbers are gathered from every body row, so the share detail query covers
                // the whole document; with no rows the defaults are returned.
                List<String> assetNos = cdsTranB.records().stream().map(m -> m.getString("asset_no_")).toList();
                if (Utils.isEmpty(assetNos)) {
                    return functionData;
                }
                // The document date's year-month is parsed to an Integer so that share details
                // from that month onward can be selected with gte.
                Integer ym = Integer.valueOf(cdsTranH.getFastDate("tb_date_").getYearMonth());
                String assetNo = cdsTranB.getString("asset_no_");
                EntityMany<WareShareDetailEntity> detail = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                    where.in("AssetNo_" , assetNos);
                    where.gte("YearMonth_" , ym);
                });
                if (detail.isEmpty()) {
                    return functionData;
                }
                // amount sums only the share rows for the asset on the body's current row, while
                // amountH sums the rows for every asset in the document. For example, rows of 30
                // and 20 for the current asset and 50 for another give 50 and 100.
                double amount = detail.stream().filter(f->assetNo.equals(f.getAssetNo_())).mapToDouble(m -> m.getAmount_()).sum();
                double amountH = detail.stream().mapToDouble(m -> m.getAmount_()).sum();
                // The account comes from the first share row only. When that row has none, the
                // method returns without setting accCode, the object codes or the amounts.
                Optional<String> accCode = detail.get(0).getFAAccCode_();
                if (accCode.isEmpty()) {
                    return functionData;
                }
                functionData.setAccCode(accCode.get());
                // In a department adjustment, before_value_ and after_value_ hold department
                // codes. BigDecimal rewrites numeric text in plain notation and throws
                // NumberFormatException on non-numeric text.
                String beforeValue = new BigDecimal(cdsTranB.getString("before_value_")).toPlainString();
                String afterValue = new BigDecimal(cdsTranB.getString("after_value_")).toPlainString();
                // One query maps both department codes to their object codes; a code with no
                // matching department leaves its object code null.
                LinkedHashMap<String, String> map = EntityMany.open(handle, DeptEntity.class, where -> where.in("Code_", List.of(beforeValue , afterValue)))
                        .dataSet().disableStorage().toMap("Code_", "ObjCode_");

                String beforeObjCode = map.get(beforeValue);
                String afterObjCode = map.get(afterValue);
                functionData.setBeforeObjCode(beforeObjCode);
                functionData.setAfterObjCode(afterObjCode);
                functionData.setOutAmount(amount);
                functionData.setAmount(amountH);
                functionData.setAmountHead(amountH);
            }
        }
        // Every path that reaches this line returns amountHead as null; only the early returns
        // above keep it at 0.
        functionData.setAmountHead(null);
        return functionData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<WarePzhEntity> warepHOne = EntityOne.open(handle, WarePzhEntity.class, tbNo);
        return warepHOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        // The body rows are opened with the document number as their key.
        EntityMany<WarePzbEntity> warepBMany = EntityMany.open(handle, WarePzbEntity.class, new String[]{tbNo});
        return warepBMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<WarePzhEntity> warepHOne = EntityOne.open(handle, WarePzhEntity.class, tbNo);
        // A missing header is skipped, so no status is written and no error is raised.
        if (warepHOne.isPresent()) {
            warepHOne.update(item -> {
                item.setTo_acc_(toAcc);
                item.setTo_acc_no_(toAccNo);
            });
        }
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }
}
