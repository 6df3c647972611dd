package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.ssr.form.FormStringField;
import site.diteng.common.admin.entity.TBStatusEnum;

/**
 * The document-status choice of a search form: all, or one status (ordinals of TBStatusEnum).
 */
public class StatusField {

    public static FormStringField get(String field) {
        FormStringField result = new FormStringField(Lang.as("单据状态"), field);
        result.toMap("", Lang.as("全部"));
        for (TBStatusEnum item : TBStatusEnum.values())
            result.toMap(String.valueOf(item.ordinal()), item.name());
        return result;
    }
}
