/*
 * Accumulates amounts into a DataSet with one row per ObjType_ and ObjCode_ pair, writing into
 * whichever column field names at the time of each call.
 */
package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

public class TTodayTotalRecord {
    private DataSet dataset;
    public String field = "";

    public void append(int objType, String objCode, String subject, double amount) {
        if ("".equals(field)) {
            throw new RuntimeException(Lang.as("TTodayTotalRecord.Field 不允许为空！"));
        }
        // An existing row gets amount added to its field and rounded with Utils.roundTo, and a
        // zero amount leaves it untouched. A new row is posted even for zero and keeps the first
        // subject given.
        if (dataSet().locate("ObjType_;ObjCode_", objType, objCode)) {
            if (amount != 0) {
                dataSet().edit();
                dataSet().setValue(field, Utils.roundTo(dataSet().getDouble(field) + amount, -4));
                dataSet().post();
            }
        } else {
            dataSet().append();
            dataSet().setValue("ObjType_", objType);
            dataSet().setValue("ObjCode_", objCode);
            dataSet().setValue("Subject_", subject);
            dataSet().setValue(field, amount);
            dataSet().post();
        }
    }

    public DataSet dataSet() {
        return dataset;
    }

    public void setDataset(DataSet dataset) {
        this.dataset = dataset;
    }
}
