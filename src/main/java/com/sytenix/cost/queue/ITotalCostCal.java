/*
 * Declares the contract that cost-statistics Spring beans implement, plus two static lookups into
 * the Spring context. Implementations are found either all at once by type, or one at a time by a
 * bean name built from the prefix constant and a business code, so a bean must be registered under
 * that pattern to be reachable through getBean.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;

import com.sytenix.cost.entity.StockCostDetailEntity;

import java.util.Collection;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import site.diteng.common.cost.entity.StockCostTotalEntity;

/**
 * 所有统计成本的类都要实现该接口
 * 
 **/
public interface ITotalCostCal {

    /**
     * 成本统计类的 bean 名称前缀
     */
    String TotalCostCalClass = "totalCostCal";

    /**
     * 统计该业务的年月值
     * 
     * @param handle
     * @param tb
     * @param dateMap
     * @param level
     * @return
     */
    DataSet queryTotalCost(IHandle handle, String tb, Map<String, Integer> dateMap, int level);

    /**
     * 根据动态的成本表进行组装数据，传一个总表进来获取的数据单位与总表中的金额自动累加徐少数位，传阿新创建的明细表进来，只返回组装后的明细记录
     * 
     * @param item
     * @param total
     */
    void paddingValue(StockCostDetailEntity item, StockCostTotalEntity total);

    /**
     * 
     * @param ds
     * @param tbNo
     * @param amount
     * @return
     */
    StockCostDetailEntity addStockCostDetail(DataRow ds, String tbNo, Double amount);

    /**
     * Returns null rather than an empty collection when no Spring context is available, so callers
     * must null-check; otherwise it yields every bean of this interface type.
     */
    static Collection<ITotalCostCal> getBeanList() {
        ApplicationContext context = SpringBean.context();
        if (context == null) {
            return null;
        }
        return context.getBeansOfType(ITotalCostCal.class).values();
    }

    static ITotalCostCal getBean(String tb) {
        // A null or empty code returns null before any lookup is attempted.
        if (Utils.isEmpty(tb)) {
            return null;
        }
        // For example tb "XY" resolves the bean named "totalCostCalXY".
        String beanName = ITotalCostCal.TotalCostCalClass + tb;
        return SpringBean.get(beanName, ITotalCostCal.class);
    }
}
