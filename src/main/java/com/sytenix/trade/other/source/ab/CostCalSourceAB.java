/*
 * Feeds purchase documents into cost calculation. insertDetail copies the body lines of a
 * header/body DataSet pair into the cost center table. getDetailData builds CalCostPriceData items
 * from Trana2h/Trana2b entities. calCostPrice turns each item into a ShiftCostEntity row,
 * overwrites the part's CostTotalEntity running totals, then calls the inherited calCost. Both
 * paths derive a tax-exclusive, exchange-converted unit price and set it to zero for lines whose
 * SpareNum_ is above zero.
 */
package com.sytenix.trade.other.source.ab;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.trade.entity.CostCalCenterEntity;
import com.sytenix.trade.entity.CostTotalEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceAB extends ICostCalSource {

    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class,
                tbNo);
        // The whole document is skipped if any cost center rows already exist for its number, so a
        // repeated call inserts no duplicate lines.
        if (entityCost.isPresent()) {
            return;
        }
        // 进入成本中心表
        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // Removes tax and converts currency, rounded to pointUP: OriUP_ 113, TaxRate_ 0.13,
            // ExRate_ 1 gives 113 / 1.13 * 1 = 100.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_")
                                                 / (1 + dsH.getDouble("TaxRate_"))
                                                 * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                item.setType_(true);
                item.setObj_code_(dsH.getString("SupCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                // Lines with SpareNum_ above zero enter the cost center at unit price 0, so they
                // add quantity without adding amount.
                item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : oriUP);
                item.setTo_cost_(false);
                item.setConfirm_time_(new Datetime());
            });
        }
    }

    @Override
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {

        for (CalCostPriceData list : lists) {
            String tbNo = list.getTbNo();
            int it = list.getIt();
            String partCode = list.getPartCode();
            double num = list.getNum();
            double oriUP = list.getOriup();
            String ym = list.getTbDate().getYearMonth();
            // The purchase price is divided by this month's ratio to get the cost price, e.g.
            // oriUP 100 and ratio 0.8 give costUP 125.
            double partCostRatio = getPartCostRatio(handle, ym);

            // Previous balance of the part (amount, stock, unit cost) that this line is added
            // onto.
            DataRow dataRow = getLastData(handle, partCode, pointUP);
            double lastAmount = dataRow.getDouble("lastAmount");
            double lastStock = dataRow.getDouble("lastStock");
            double lastup = dataRow.getDouble("lastup");
            double costUP = Utils.roundTo(oriUP / partCostRatio, pointUP);
            double usedAmount = Utils.roundTo(num * costUP, pointUP);
            // Stock is rounded with precision -4, independent of pointUP.
            double stock = Utils.roundTo(lastStock + num, -4);
            double costAmount = Utils.roundTo(lastAmount + usedAmount, pointUP);
            // Moving weighted average. For example, lastAmount 500, lastStock 5, num 5 and costUP
            // 120 give usedAmount 600, stock 10, costAmount 1100 and costPrice 110. When stock
            // nets to zero, the previous unit cost is kept.
            double costPrice = stock != 0 ? Utils.roundTo(costAmount / stock, pointUP) : lastup;

            EntityOne<ShiftCostEntity> entityShift = EntityOne.open(handle, ShiftCostEntity.class,
                    tbNo, String.valueOf(it));
            // The shift row is keyed by document number and line number as a string. An existing
            // row is left unchanged, but the totals below are still rewritten.
            if (entityShift.isEmpty()) {
                entityShift.orElseInsert(item -> {
                    item.setTb_(list.getTb());
                    item.setTb_date_(list.getTbDate());
                    item.setTb_no_(tbNo);
                    item.setIt_(it);
                    item.setType_(list.isType());
                    item.setObj_code_(list.getObjCode());
                    item.setPart_code_(partCode);
                    item.setCw_code_(list.getCwCode());
                    item.setNum_(num);
                    item.setInup_(oriUP);
                    item.setLastup_(costUP);
                    item.setAmount_(usedAmount);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                });
            }

            EntityOne<CostTotalEntity> costTotal = EntityOne.open(handle, CostTotalEntity.class, partCode);
            // The part's total row is created or overwritten with the new balance before calCost
            // runs for the document's year-month, so calCost sees this line's effect.
            if (costTotal.isEmpty()) {
                costTotal.orElseInsert(item -> {
                    item.setPart_code_(partCode);
                    item.setCost_amount_(costAmount);
                    item.setCost_stock_(stock);
                    item.setCostup_(costPrice);
                });
            } else {
                costTotal.update(item -> {
                    item.setCost_amount_(costAmount);
                    item.setCost_stock_(stock);
                    item.setCostup_(costPrice);
                });
            }
            // 开始计算成本单价
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        // The header supplies tax rate, exchange rate, type, date and supplier shared by every
        // body line.
        EntityOne<Trana2h> entityH = EntityOne.open(handle, Trana2h.class, tbNo);
        Trana2h itemH = entityH.get();
        EntityMany<Trana2b> entityB = EntityMany.open(handle, Trana2b.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Trana2b itemB : entityB) {
            // Same price formula as insertDetail, read from entities instead of DataSets.
            double oriUP = Utils.roundTo(itemB.getOriUP_() / (1 + itemH.getTaxRate_()) * itemH.getExRate_(), pointUP);
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            // This source marks every line with type true.
            item.setType(true);
            item.setObjCode(itemH.getSupCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());
            item.setOriup(itemB.getSpareNum_() > 0 ? 0 : oriUP);

            lists.add(item);
        }
        return lists;
    }
}
