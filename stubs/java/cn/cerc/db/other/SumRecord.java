package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/** Totals of number fields over the records of a set, kept as a record of its own. */
public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final Map<String, Double> fieldsMap = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            fieldsMap.put(field, 0d);
        return this;
    }

    /** Adds up the fields over all records. */
    public SumRecord run() {
        fieldsMap.replaceAll((k, v) -> 0d);
        for (DataRow row : dataSet.records())
            fieldsMap.replaceAll((k, v) -> v + row.getDouble(k));
        fieldsMap.forEach(this::setValue);
        return this;
    }

    /** As {@link #run()}; with appendRow a record holding the totals is appended to the set. */
    public SumRecord run(boolean appendRow) {
        run();
        if (appendRow) {
            dataSet.append();
            fieldsMap.forEach(dataSet::setValue);
        }
        return this;
    }

    public Map<String, Double> getFieldsMap() {
        return fieldsMap;
    }

    @Override
    public double getDouble(String field) {
        Double value = fieldsMap.get(field);
        return value != null ? value : super.getDouble(field);
    }
}
