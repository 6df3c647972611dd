/*
 * Defines the data element CardAPBillAmountList. checkData verifies that the current row has a
 * string Name_ and four numeric amount fields. getTemplate returns two templates: a fixed title,
 * and one sentence that adds each amount column over all rows. The sums give the opening balance,
 * the amount payable in the period, the amount paid and the closing balance.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.my.other.DataElement;
import site.diteng.common.my.other.DataElementTemplateRecord;
import site.diteng.common.my.other.IBDAIDataElementTemplate;
import site.diteng.common.my.services.AiDataElement;

@LastModified(name = "李华", date = "2024-02-03")
@Component
@DataElement(code = "CardAPBillAmountList", name = "本期应付汇总")
public class AiCardAPBillAmountList extends AiDataElement {

    @Override
    public void checkData(DataSet data) throws DataValidateException {
        FieldDefs fields = data.fields();
        try {
            FieldMeta name = fields.get("Name_");
            FieldMeta initAmount = fields.get("InitAmount_");
            FieldMeta billAmount = fields.get("BillAmount_");
            FieldMeta actualAmount = fields.get("ActualAmount_");
            FieldMeta endAmount = fields.get("EndAmount_");
            data.getString(name.code());
            data.getDouble(initAmount.code());
            data.getDouble(billAmount.code());
            data.getDouble(actualAmount.code());
            data.getDouble(endAmount.code());
        } catch (Exception e) {
            throw new DataValidateException(Lang.as("数据类型错误！"));
        }
    }

    @Override
    public List<IBDAIDataElementTemplate> getTemplate() {
        List<IBDAIDataElementTemplate> list = new ArrayList<>();
        // The first template ignores the data and only returns the localized title text.
        list.add( ds -> new DataElementTemplateRecord(Lang.as("本期应付汇总"), 0));
        list.add(ds -> {
            // Each column is summed separately over every record, so an empty data set gives 0 for
            // all four amounts.
            double initAmount = ds.records().stream().mapToDouble((row) -> row.getDouble("InitAmount_", -2)).sum();
            double billAmount = ds.records().stream().mapToDouble((row) -> row.getDouble("BillAmount_", -2)).sum();
            double actualAmount = ds.records().stream().mapToDouble((row) -> row.getDouble("ActualAmount_", -2)).sum();
            double endAmount = ds.records().stream().mapToDouble((row) -> row.getDouble("EndAmount_", -2)).sum();

            // %f prints six decimals, so a sum of 1500.5 appears as "1500.500000".
            String answer = String.format(Lang.as("本期期初余额共 %f，本期应付金额 %f ，本期支付金额 %f，期末余额 %f"), initAmount, billAmount, actualAmount, endAmount);
            return new DataElementTemplateRecord(answer, 0);
        });
        return list;
    }
}
