/*
 * Costs one month's approved receipt lines of type AD for the current corporation. It first totals
 * the received quantity per part across all matching lines. It then sums the same month's outbound
 * labor, material, make and other cost of those parts from the part detail records, and divides
 * cost by quantity to get one unit price per part. Lines at the requested part level are returned
 * with that price. addStockCostDetail costs each row at quantity times price, and paddingValue
 * adds the result into the AD totals and the overall stock and amount.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.cost.entity.StockCostDetailEntity;
import com.sytenix.cost.entity.StockPartDetailEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.cost.entity.StockCostTotalEntity;

/**
 * 汇总 成品入库数量、金额计算
 *
 */
@Component
public class TotalCostCalAD implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        //生产入库单据
        MysqlQuery queryC2 = new MysqlQuery(handle);
        queryC2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_ from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereC2.eq("h.TB_", TBType.AD.name()).eq("h.Status_", 1);
        whereC2.build();
        queryC2.open();

        // Totals cover every part received this month, not only the requested level, and their
        // keys decide which parts getAmount looks up.
        Map<String, Double> numMap = queryC2.records()
                .stream()
                .collect(Collectors.groupingBy(k -> k.getString("PartCode_"),
                        Collectors.summingDouble(v -> v.getDouble("Num_"))));

        Map<String, Double> amountMap = getAmount(handle, ym, numMap.keySet());

        DataSet data = new DataSet();
        while (queryC2.fetch()) {
            // 根据部件等级信息过滤TBNo至StockCostDetail
            String partCode = queryC2.getString("PartCode_");
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            // Both maps are keyed by part code, so every line of one part gets the same price. For
            // example, a cost of 1000.00 over a month total of 250 gives OriUP_ 4.00.
            Double num = numMap.getOrDefault(partCode, 0.0);
            Double amount = amountMap.getOrDefault(partCode, 0.0);
            data.append();
            data.copyRecord(queryC2.current());

            // When either the cost or the quantity is zero, OriUP_ stays unset, because the select
            // does not return that column.
            if (amount != 0 && num != 0) {
                data.setValue("OriUP_", Utils.roundTo(amount / num, -2));
            }
        }
        return data;
    }

    /**
     * Null totals start from zero. Num_AD_ is rounded to four decimals and Amount_AD_ to two,
     * while Stock_ and Amount_ grow unrounded by the same quantity and cost.
     */
    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        double num = Optional.ofNullable(totalItem.getNum_AD_()).orElse(0.0);
        double amount = Optional.ofNullable(totalItem.getAmount_AD_()).orElse(0.0);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0.0);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0.0);
        totalItem.setNum_AD_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_AD_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock + numAdd);
        totalItem.setAmount_(endAmount + amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        double oriUP = data.getDouble("OriUP_");
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AD.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setType_(true);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        detailItem.setCost_inup_(oriUP);
        // The amount is recomputed from the line quantity and the part's unit price, so 40 units
        // at 4.00 give 160.00.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * oriUP, -2));
        return detailItem;
    }

    /**
     * An empty part set returns an empty map without querying. Each detail record's four outbound
     * costs are added and rounded to two decimals before being summed per part. For example,
     * records costing 36.00 and 14.00 give 50.00.
     */
    private Map<String, Double> getAmount(IHandle handle, String ym, Set<String> partCodes) {
        if (Utils.isEmpty(partCodes)) {
            return new HashMap<>();
        }
        EntityMany<StockPartDetailEntity> detailMany = EntityMany.open(handle,
                StockPartDetailEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("ym_", ym);
                    where.in("part_code_", partCodes);
                });
        return detailMany.stream().collect(
                Collectors.groupingBy(StockPartDetailEntity::getPart_code_,
                        Collectors.summingDouble(v -> Utils.roundTo(v.getOut_labor_cost_() + v.getOut_material_cost_() + v.getOut_make_cost_()
                                + v.getOut_other_cost_(), -2))));
    }
}
