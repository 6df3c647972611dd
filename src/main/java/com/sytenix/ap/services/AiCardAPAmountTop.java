/*
 * Defines the data element CardAPAmountTop. checkData verifies that the current row's key reads as
 * a string and its value as a double. The single template turns the first and last rows into one
 * sentence about the largest and smallest payable among the top suppliers. It treats the first row
 * as the largest, so the rows must already be ordered by amount from high to low.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.DataValidateException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.my.other.DataElement;
import site.diteng.common.my.other.DataElementTemplateRecord;
import site.diteng.common.my.other.IBDAIDataElementTemplate;
import site.diteng.common.my.services.AiDataElement;

@LastModified(name = "李华", date = "2024-02-02")
@Component
@DataElement(code = "CardAPAmountTop", name = "供应商应付账款汇总")
public class AiCardAPAmountTop extends AiDataElement {

    @Override
    public void checkData(DataSet data) throws DataValidateException {
        FieldDefs fields = data.fields();
        // Any failure while looking up or reading either field is reported as one data type error.
        try {
            FieldMeta key = fields.get("key");
            FieldMeta value = fields.get("value");
            data.getString(key.code());
            data.getDouble(value.code());
        } catch (Exception e) {
            throw new DataValidateException(Lang.as("数据类型错误！"));
        }
    }

    @Override
    public List<IBDAIDataElementTemplate> getTemplate() {
        List<IBDAIDataElementTemplate> list = new ArrayList<>();
        list.add(ds -> {
            // With one row, first and last are the same record, so the maximum and minimum name
            // the same supplier.
            ds.first();
            String maxAP = ds.getString("key");
            String maxCount = ds.getString("value");
            // The pattern "#" drops the decimals by rounding, so 12345.67 becomes "12346".
            // Double.valueOf throws if the value is empty or not numeric.
            DecimalFormat df = new DecimalFormat("#");
            maxCount = df.format(Double.valueOf(maxCount));

            ds.last();
            String minAP = ds.getString("key");
            String minCount = ds.getString("value");
            minCount = df.format(Double.valueOf(minCount));

            String answer = String.format(Lang.as("本月应付账款前五的供应商中，应付账款最多为%s(%s元)，最少为%s(%s元)"), maxAP, maxCount, minAP, minCount);

            return new DataElementTemplateRecord(answer, 0);
        });
        return list;
    }
}
