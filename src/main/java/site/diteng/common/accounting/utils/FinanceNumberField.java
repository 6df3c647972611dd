package site.diteng.common.accounting.utils;

import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock.Kind;
import cn.cerc.ui.ssr.grid.GridStringField;

/**
 * Number column of the finance grids, right aligned, that can carry a column total: sum() totals
 * the field over the grid's records, sum(value) shows the given total. The total is kept in the
 * block option "sum", which the grid prints in its total row.
 */
public class FinanceNumberField extends GridStringField {
    public static final String SumOption = "sum";

    public FinanceNumberField(String title, String field, int width) {
        super(Kind.NUMBER, title, field, width);
        align(AlginEnum.right);
    }

    public FinanceNumberField sum() {
        option(SumOption, "true");
        return this;
    }

    public FinanceNumberField sum(double value) {
        option(SumOption, String.valueOf(value));
        return this;
    }
}
