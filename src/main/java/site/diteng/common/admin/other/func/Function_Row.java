/*
 * Resolves row(#n) either from a stored value or by evaluating row n's formula.
 */
package site.diteng.common.admin.other.func;

/**
 * 报表行的值 row(#行号)：当前数据行有 前缀+行号 时取其值，有 行号 时把它当作该行的公式计算
 */
public class Function_Row extends CustomFunction {

    @Override
    public String name() {
        return "row";
    }

    @Override
    protected double call(FunctionManage manage, String arg, String key) {
        String rowNo = arg.trim();
        if (rowNo.startsWith("#"))
            rowNo = rowNo.substring(1);
        // With key Init and argument #101, Init101 is read directly when present. Otherwise field
        // 101 is taken as a formula and evaluated through manage, whose depth limit stops rows
        // that refer to themselves.
        if (!rowNo.equals(key + rowNo) && getCurrent().exists(key + rowNo))
            return getCurrent().getDouble(key + rowNo);
        if (getCurrent().exists(rowNo)) {
            String result = manage.process(getCurrent().getString(rowNo), key);
            return result.isEmpty() ? 0 : Double.parseDouble(result);
        }
        return 0;
    }

}
