/*
 * Registers asset disposal documents of type BF as a source for the voucher transfer queue. It
 * names the source, adds one template group per disposal mode and lists the fields, and supplies a
 * default eight-row voucher template whose placeholders are FunctionBFData field names. For a
 * document number, tableHead loads the header and tableBoby loads all body rows. functionData
 * merges the header with the current body row into a FunctionBFData, and rewriteBusinessStatus
 * writes the transfer flag and voucher number back onto the header. Automatic transfer is off by
 * default.
 */
package com.sytenix.accounting.queue.transfer.bf;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.pa.entity.WareBFBEntity;
import com.sytenix.pa.entity.WareBFHEntity;
import com.sytenix.pa.entity.WareClassEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.admin.other.TBType;

@Component
@Description("资产处置单生成待抛转业务凭证队列")
public class QueueAccSourceBF_Default extends QueueAccSource {

    @Override
    public String getCode() {
        return "BF-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("资产处置单");
    }

    @Override
    public String getTitle() {
        return Lang.as("资产处置单");
    }

    @Override
    public Map<String, String> getTempGroup(IHandle handle) {
        // Adds one entry per DisposalModeEnum constant to the inherited groups, with the constant
        // name as both key and value. A mode name equal to an existing key replaces that entry.
        Map<String, String> tempGroup = super.getTempGroup(handle);
        WareBFHEntity.DisposalModeEnum[] values = WareBFHEntity.DisposalModeEnum.values();
        for (WareBFHEntity.DisposalModeEnum value : values) {
            tempGroup.put(value.name(), value.name());
        }
        return tempGroup;
    }

    @Override
    public Map<String, String> getFields() {
        // The field list comes from a throwaway instance, so it reflects the @Data descriptions on
        // FunctionBFData rather than any document.
        return new FunctionBFData().gatherFieldDescriptions();
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }

    @Override
    public TBType getTB() {
        return TBType.BF;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();
        // Each row gives an account placeholder followed by two amount columns. Rows with an empty
        // account leave the account to be filled in on the template.
        items.add(AccTranTemplate.of(title, "{adAccCode}", "{adAmount}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{disposalAccCode}", "{netValue}", "", "", ""));
        // {amount} is the inherited amount, which functionData sets to TOriAmount_ + TCleanInc_ +
        // TCleanCost_, not totalAmount. For example, 10000 + 500 + 120 gives 10620.
        items.add(AccTranTemplate.of(title, "{faAccCode}", "", "{amount}", "", ""));
        items.add(AccTranTemplate.of(title, "", "{cleanInc}", "", "", ""));
        items.add(AccTranTemplate.of(title, "", "", "{tax}", "", ""));
        // The leading '=' spells cleanInc minus tax. With a clean income of 1000 and a tax of 130
        // the two differ by 870.
        items.add(AccTranTemplate.of(title, "{disposalAccCode}", "", "={cleanInc}-{tax}", "", ""));
        items.add(AccTranTemplate.of(title, "{disposalAccCode}", "{cleanCost}", "", "", ""));
        items.add(AccTranTemplate.of(title, "", "", "{cleanCost}", "", ""));
        return items;
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        // The disposal mode feeds only the subject text below, where its name() is appended after
        // the translated prefix.
        WareBFHEntity.DisposalModeEnum disposalMode = cdsTranH.getEnum("DisposalMode_", WareBFHEntity.DisposalModeEnum.class);
        FunctionBFData functionData = new FunctionBFData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        functionData.setSubject(Lang.as("资产变动单-").concat(disposalMode.name()));
        functionData.setRemark(cdsTranH.getString("Remark_"));
        // amount and amountHead use the same header sum, and the body amount is fixed at 0.0.
        functionData.setAmount(Utils.roundTo(cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("TCleanInc_") + cdsTranH.getDouble("TCleanCost_"), -2));
        functionData.setAmountHead(Utils.roundTo(cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("TCleanInc_") + cdsTranH.getDouble("TCleanCost_"), -2));
        functionData.setAmountBody(0.0);
        functionData.setObjCode(cdsTranH.getString("DeptCode_"));

        // The ware class is looked up from ClassCode_ in whatever row cdsTranB currently points
        // to. A call therefore describes one body row combined with the header totals.
        EntityOne<WareClassEntity> one = EntityOne.open(handle, WareClassEntity.class, new String[]{cdsTranB.getString("ClassCode_")});
        if (one.isPresent()) {
            WareClassEntity wareClass = one.get();
            // FAAccCode_ is an Optional and falls back to an empty string, while CrAccCode_ is
            // copied unchanged.
            functionData.setFaAccCode(wareClass.getFAAccCode_().orElse(""));
            functionData.setAdAccCode(wareClass.getCrAccCode_());
        } else {
            functionData.setFaAccCode("");
            functionData.setAdAccCode("");
        }
        functionData.setDisposalAccCode(AccBaseFactory.get(handle).ACC_1606_ROOT());
        functionData.setTotalAmount(cdsTranH.getDouble("TOriAmount_"));
        functionData.setTotalNetValue(cdsTranH.getDouble("TNetValue_"));
        // The total depreciation is not read from a column; it is derived as original value minus
        // net value.
        functionData.setTotalAdAmount(Utils.roundTo(cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("TNetValue_"), -2));
        functionData.setTotalTax(cdsTranH.getDouble("Tax_"));
        functionData.setTotalCleanInc(cdsTranH.getDouble("TCleanInc_"));
        functionData.setTotalCleanCost(cdsTranH.getDouble("TCleanCost_"));
        functionData.setNetValue(cdsTranB.getDouble("OriAmount_"));
        // The per-row depreciation uses Price_ as the original value and OriAmount_ as the net
        // value, matching the netValue field above.
        functionData.setAdAmount(Utils.roundTo(cdsTranB.getDouble("Price_") - cdsTranB.getDouble("OriAmount_"), -2));
        functionData.setTax(cdsTranB.getDouble("Tax_"));
        functionData.setCleanInc(cdsTranB.getDouble("CleanInc_"));
        functionData.setCleanCost(cdsTranB.getDouble("CleanCost_"));
        return functionData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        // The header is opened by its document number. The returned DataSet comes from whatever
        // the entity holds, even when no header matched.
        EntityOne<WareBFHEntity> bfhOne = EntityOne.open(handle, WareBFHEntity.class, new String[]{tbNo});
        return bfhOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        // Opens every body row that has this document number, as one DataSet.
        EntityMany<WareBFBEntity> bfbMany = EntityMany.open(handle, WareBFBEntity.class, new String[]{tbNo});
        return bfbMany.dataSet();
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        // Does nothing when the header is missing. Otherwise it stores the transfer flag and
        // voucher number in a single update.
        EntityOne<WareBFHEntity> bfhOne = EntityOne.open(handle, WareBFHEntity.class, new String[]{tbNo});
        if (bfhOne.isPresent()) {
            bfhOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }
}
