/*
 * Returns an account amount from the current row, using the field named by the prefix plus the
 * trimmed argument.
 */
package site.diteng.common.admin.other.func;

import cn.cerc.db.core.Utils;

/**
 * 科目金额 ac(科目代码)：取当前数据行中 前缀+科目代码 的值，前缀为调用时给出的 key，未给出时用 setEndInit 的值
 */
public class Function_AC extends CustomFunction {
    private String endInit = "End";

    @Override
    public String name() {
        return "ac";
    }

    public void setEndInit(String endInit) {
        this.endInit = endInit;
    }

    @Override
    protected double call(FunctionManage manage, String arg, String key) {
        // An empty key falls back to endInit; with endInit End and argument 1001, the field
        // End1001 is read. A missing field counts as 0.
        String prefix = Utils.isEmpty(key) ? endInit : key;
        String field = prefix + arg.trim();
        return getCurrent().exists(field) ? getCurrent().getDouble(field) : 0;
    }

}
