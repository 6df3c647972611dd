package site.diteng.common.admin.other.func;

import cn.cerc.db.core.DataRow;

/**
 * 报表公式中的一个函数，如 ac(1001)、row(#101)；取值来自 setCurrent 给出的数据行
 */
public abstract class CustomFunction {
    private DataRow current = new DataRow();

    /**
     * @return 函数名，即公式中括号前的文字
     */
    public abstract String name();

    /**
     * @param manage 公式处理器（可用来递归计算其他公式）
     * @param arg    括号内的文字
     * @param key    取值前缀，如 End、Init、LastEnd
     * @return 函数值
     */
    protected abstract double call(FunctionManage manage, String arg, String key);

    public void setCurrent(DataRow current) {
        this.current = current;
    }

    protected DataRow getCurrent() {
        return current;
    }

    /**
     * 计算整个公式（可含 math(...)、ac(...)、row(#...) 与四则运算）
     *
     * @return 结果的文字形式，公式为空时返回空字符串
     */
    public String process(FunctionManage manage, String formula, String key) {
        return manage.process(formula, key);
    }

}
