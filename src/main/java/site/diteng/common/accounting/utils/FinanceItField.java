package site.diteng.common.accounting.utils;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock.Kind;
import cn.cerc.ui.ssr.grid.GridStringField;

/**
 * Line number column of the finance grids; sum() makes it head the total row (合计).
 */
public class FinanceItField extends GridStringField {

    public FinanceItField() {
        super(Kind.IT, Lang.as("序"), "", 2);
        align(AlginEnum.center);
    }

    public FinanceItField sum() {
        option(FinanceNumberField.SumOption, Lang.as("合计"));
        return this;
    }
}
