/*
 * Turns an expense record into the data for a pending business voucher. The header comes from
 * Apdepth and the lines from Apdeptb, both keyed by the record number. functionData maps one
 * header row and one line row into a FunctionFYData, whose fields fill the two rows from
 * getTemplate. Once a voucher exists, rewriteBusinessStatus writes the transfer flag and voucher
 * number back to the header.
 */
package com.sytenix.accounting.queue.transfer.fy;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.charge.entity.Apdeptb;
import com.sytenix.charge.entity.Apdepth;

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
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;

@Component
@Description(value = "费用单生成待抛转业务凭证队列")
public class QueueAccSourceFY_Default extends QueueAccSource {

    private static final Logger log = LoggerFactory.getLogger(QueueAccSourceFY_Default.class);

    @Override
    public String getCode() {
        return "FY-Default";
    }

    @Override
    public String getGroup() {
        return Lang.as("费用单");
    }

    @Override
    public String getTitle() {
        return Lang.as("费用单");
    }

    @Override
    public TBType getTB() {
        return TBType.FY;
    }

    @Override
    public List<AccTranTemplate> getTemplate(IHandle handle) {
        List<AccTranTemplate> items = new ArrayList<>();
        String title = getTitle();

        // The two rows put {outAmount} in opposite amount columns, so the counter account and the
        // bank account carry the same sum and the voucher balances.
        items.add(AccTranTemplate.of(title, "{accCode}", "{outAmount}", "", "", ""));
        items.add(AccTranTemplate.of(title, "{accCodeBank}", "", "{outAmount}", "", ""));

        return items;
    }

    @Override
    public Map<String, String> getFields() {
       // The field list comes from a throwaway FunctionFYData, so it follows that class's declared
       // fields.
       return new FunctionFYData().gatherFieldDescriptions();
    }

    @Override
    public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        FunctionFYData functionData = new FunctionFYData();
        functionData.setTbNo(cdsTranH.getString("TBNo_"));
        functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
        // Subject and remark are read from the line row, while the number, date and amounts come
        // from the header.
        functionData.setSubject(cdsTranB.getString("Subject_"));
        functionData.setRemark(cdsTranB.getString("Remark_"));
        functionData.setAmount(cdsTranH.getDouble("OriAmount_"));
        // The bank name serves as the object code here and is also the key for both bank lookups
        // below.
        functionData.setObjCode(cdsTranH.getString("BankName_"));
        functionData.setAmountHead(cdsTranH.getDouble("OriAmount_"));
        functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));

        String accCode = cdsTranH.getString("AccCode_");
        // A blank or whitespace-only account code falls back to the configured default account.
        if ("".equals(Utils.trim(accCode))) {
            accCode = AccBaseFactory.get(handle).ACC_4100_1000();
        }
        try {
            // setAccCode runs first in the try, so the counter account stays set even when a bank
            // lookup fails. On failure both bank fields become empty strings and the record is
            // still returned, with the error only logged.
            functionData.setAccCode(accCode);
            functionData.setAccCodeBank(FinanceTools.getBankAccCode(handle, cdsTranH.getString("BankName_")));
            functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
        }catch (DataValidateException e) {
            functionData.setAccCodeBank("");
            functionData.setBankObjCode("");
            log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
        }
        functionData.setItemCode(cdsTranH.getString("ItemCode_"));
        functionData.setOutAmount(cdsTranH.getDouble("OriAmount_"));

        return functionData;
    }

    @Override
    public DataSet tableHead(IHandle handle, String tbNo) {
        EntityOne<Apdepth> apbOne = EntityOne.open(handle, Apdepth.class, tbNo);
        return apbOne.dataSet();
    }

    @Override
    public DataSet tableBoby(IHandle handle, String tbNo) {
        EntityMany<Apdeptb> apdMany = EntityMany.open(handle, Apdeptb.class, tbNo);
        return apdMany.dataSet();
    }

    @Override
    public boolean isAutomaticTransferDefault() {
        return false;
    }

    @Override
    public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
        EntityOne<Apdepth> apbOne = EntityOne.open(handle, Apdepth.class, tbNo);
        // A missing header makes this a no-op.
        if (apbOne.isPresent()) {
            apbOne.update(item -> {
                item.setToAcc_(toAcc);
                item.setToAccNo_(toAccNo);
            });
        }
    }
}
