package site.diteng.common.my.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import site.diteng.common.my.other.DataElementTemplateRecord;
import site.diteng.common.my.other.IBDAIDataElementTemplate;

/**
 * A dashboard card's data element: checks the card's data, then writes its narrative line by line.
 */
public abstract class AiDataElement {

    public abstract void checkData(DataSet data) throws DataValidateException;

    public abstract List<IBDAIDataElementTemplate> getTemplate();

    /** The narrative of the data: one line a template, indented by its level. */
    public String build(DataSet data) throws DataValidateException {
        checkData(data);
        StringBuilder sb = new StringBuilder();
        for (IBDAIDataElementTemplate template : getTemplate()) {
            DataElementTemplateRecord record = template.apply(data);
            sb.append("  ".repeat(Math.max(0, record.level()))).append(record.text()).append('\n');
        }
        return sb.toString();
    }

}
