/*
 * Static helpers used around document types; each works only from the handle and type it is given
 * and keeps no state.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.TAppTBOptions;

/**
 * 单别相关的工具
 */
public class TbUtils {

    /**
     * @return 单别的签核流程组件名：WorkFlow + 单别，没有此组件时为通用流程 WorkFlowNormal
     */
    public static String getFlowClass(IHandle handle, TBType tb) {
        String beanName = "WorkFlow" + tb.name();
        // Example: AR looks for a bean named WorkFlowAR and falls back to WorkFlowNormal when the
        // application has no such bean.
        return Application.containsBean(beanName) ? beanName : "WorkFlowNormal";
    }

    /**
     * 检查单据日期：不可为空，也不可晚于今天；byMonth 为 true 时按月比较（不可晚于本月）
     */
    public static void ValidityDate(IHandle handle, Datetime date, boolean byMonth) throws DataValidateException {
        // The empty check comes first because both comparisons below call methods on date.
        DataValidateException.stopRun(Lang.as("日期不允许为空！"), date == null || date.isEmpty());
        Datetime today = new Datetime();
        // Comparing year-month values lets any day of the current month pass when byMonth is true,
        // while a date in next month fails.
        if (byMonth)
            DataValidateException.stopRun(String.format(Lang.as("年月 %s 不允许晚于本月！"), date.getYearMonth()),
                    date.getYearMonth().compareTo(today.getYearMonth()) > 0);
        else
            DataValidateException.stopRun(String.format(Lang.as("日期 %s 不允许晚于今天！"), date.getDate()),
                    date.getDate().compareTo(today.getDate()) > 0);
    }

    /**
     * 登记帐套用到的单别（单别设置表中没有时新增一笔，取默认设置）
     */
    public static void addTBAccCode(IHandle handle, TBType tb) {
        TAppTBOptions.register(handle, tb);
    }

}
