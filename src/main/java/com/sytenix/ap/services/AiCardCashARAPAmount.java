/*
 * Defines the data element CardCashARAPAmount, which gives monthly totals of receipts and
 * payments. checkData verifies that the current row has a string key_ and two numeric values. The
 * single template sorts the rows by key_ and joins one sentence per row: the key, then the amount
 * received from value1_ and the amount paid from value2_.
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

@LastModified(name = "李华", date = "2024-02-02")
@Component
@DataElement(code = "CardCashARAPAmount", name = "每月收支金额统计")
public class AiCardCashARAPAmount extends AiDataElement {

    /**
     * A missing field or a failed read of any of the three fields is reported as a data type
     * error.
     */
    @Override
    public void checkData(DataSet data) throws DataValidateException {
        FieldDefs fields = data.fields();
        try {
            FieldMeta key = fields.get("key_");
            FieldMeta value1 = fields.get("value1_");
            FieldMeta value2 = fields.get("value2_");
            data.getString(key.code());
            data.getDouble(value1.code());
            data.getDouble(value2.code());
        } catch (Exception e) {
            throw new DataValidateException(Lang.as("数据类型错误！"));
        }
    }

    @Override
    public List<IBDAIDataElementTemplate> getTemplate() {
        List<IBDAIDataElementTemplate> list = new ArrayList<>();
        list.add(ds -> {
            // Re-sorts the data set that was passed in, so the caller's row order changes too.
            ds.setSort("key_");

            // A mutable buffer is used because the forEach lambda cannot reassign a captured local
            // variable.
            StringBuffer answer = new StringBuffer();
            ds.forEach(item -> {
                String date = item.getString("key_");
                String aRAmount = item.getString("value1_");
                String aPAmount = item.getString("value2_");
                String tempAnswer = String.format(Lang.as("%s 收款金额 %s，付款金额 %s "), date, aRAmount, aPAmount);
                answer.append(tempAnswer);
            });

            // Amounts are appended as their raw strings without formatting; an empty data set
            // produces an empty answer.
            return new DataElementTemplateRecord(new String(answer), 0);
        });
        return list;
    }
}
