package site.diteng.common.my.other;

import cn.cerc.db.core.DataSet;

/**
 * Writes one line of a data element's narrative from its data.
 */
@FunctionalInterface
public interface IBDAIDataElementTemplate {

    DataElementTemplateRecord apply(DataSet data);

}
