package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import com.sytenix.cost.entity.StockInitCostEntity;

import site.diteng.common.trade.other.CostTools;

/**
 * Opening figures of a part in a warehouse for the stock cost: what the cost run left at the end
 * of the month before, else the opening stock cost record, priced at a reference price when neither
 * gives one.
 */
public class StockCostTotalCal {

    /**
     * Opening stock (initStock), amount (initAmount) and unit cost without tax (initOriUP) of the
     * part in the warehouse at the start of ymFrom. The month total before ymFrom is used first; with
     * none, the opening stock cost record, when its month is not after ymTo; when the unit cost is
     * still 0 and useRefPrice is set, the supplier's supply price without tax, else the part's
     * purchase price inup.
     */
    public static DataRow initAmountAndStock(IHandle handle, String partCode, String cwCode, String ymFrom,
            String ymTo, boolean useRefPrice, double inup, String supCode) {
        double initStock = 0;
        double initAmount = 0;
        double initOriUP = 0;

        MysqlQuery total = new MysqlQuery(handle);
        total.add("select ym_,stock_,amount_,inup_ from %s", "t_stock_cost_total");
        SqlWhere where = total.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode).lt("ym_", ymFrom);
        if (!Utils.isEmpty(cwCode))
            where.eq("cw_code_", cwCode);
        where.build();
        total.add("order by ym_ desc");
        total.setMaximum(1);
        total.openReadonly();
        if (!total.eof()) {
            initStock = total.getDouble("stock_");
            initAmount = total.getDouble("amount_");
            initOriUP = total.getDouble("inup_");
        } else {
            MysqlQuery init = new MysqlQuery(handle);
            init.add("select ym_,stock_,amount_,material_cost_,labor_cost_,make_cost_,other_cost_ from %s",
                    StockInitCostEntity.Table);
            SqlWhere whereInit = init.addWhere();
            whereInit.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode).lte("ym_", ymTo);
            if (!Utils.isEmpty(cwCode))
                whereInit.eq("cw_code_", cwCode);
            whereInit.build();
            init.setMaximum(1);
            init.openReadonly();
            if (!init.eof()) {
                initStock = init.getDouble("stock_");
                initAmount = init.getDouble("amount_");
                initOriUP = Utils.roundTo(init.getDouble("material_cost_") + init.getDouble("labor_cost_")
                        + init.getDouble("make_cost_") + init.getDouble("other_cost_"), -4);
            }
        }
        if (initOriUP == 0 && initStock != 0)
            initOriUP = Utils.roundTo(initAmount / initStock, -4);
        if (initOriUP == 0 && useRefPrice) {
            initOriUP = inup;
            if (!Utils.isEmpty(supCode)) {
                var price = CostTools.getCDPrice(handle, supCode, partCode);
                if (!price.eof())
                    initOriUP = Utils.roundTo(price.getDouble("OriUP_") / (1 + price.getDouble("TaxRate_")), -4);
            }
        }
        DataRow result = new DataRow();
        result.setValue("initStock", initStock);
        result.setValue("initAmount", initAmount);
        result.setValue("initOriUP", initOriUP);
        return result;
    }
}
