/*
 * Handles a stock document whose lines may carry positive or negative quantities. insertDetail and
 * getDetailData both store the sign in the type flag and the absolute quantity in num, converting
 * the price by ExRate_ only. calCostPrice values each item at the part's previous unit cost, or at
 * a reference price from getPrice when there is no prior balance on an increase. It then writes a
 * ShiftCostEntity row and calls calCost for the document's month, without touching
 * CostTotalEntity.
 */
package com.sytenix.trade.other.source.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.trade.entity.CostCalCenterEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceAE extends ICostCalSource {

    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class,
                tbNo);
        // If cost center rows already exist for this document, nothing is inserted.
        if (entityCost.isPresent()) {
            return;
        }
        // 进入成本中心表
        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                // The sign is split from the magnitude: Num_ -3 is stored as type false and num 3.
                item.setType_(dsB.getDouble("Num_") > 0);
                item.setObj_code_(dsH.getString("DeptCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_") > 0 ? dsB.getDouble("Num_") : dsB.getDouble("Num_") * -1);
                item.setOri_up_(oriUP);
                item.setTo_cost_(false);
                item.setConfirm_time_(new Datetime());
            });
        }
    }

    @Override
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {
        // Part and supplier caches are built once per call and shared by every getPrice lookup in
        // the loop.
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        for (CalCostPriceData list : lists) {
            String tbNo = list.getTbNo();
            int it = list.getIt();
            String partCode = list.getPartCode();
            boolean type = list.isType();
            double num = list.getNum();
            double oriUP = list.getOriup();

            DataRow dataRow = getLastData(handle, partCode, pointUP);
            double lastAmount = dataRow.getDouble("lastAmount");
            double lastStock = dataRow.getDouble("lastStock");
            double lastup = dataRow.getDouble("lastup");
            // 是正数，并且上条数据结存单价和库存为0，就去找参考单价
            if (type && lastup == 0 && lastStock == 0) {
                // The reference price only replaces the unit cost. lastAmount and lastStock stay
                // zero, so the line is valued at that price.
                lastup = getPrice(handle, partCode, partBatch, supBatch, pointUP);
            }
            // Restores the sign for the balance. With lastStock 10, lastAmount 1000, lastup 100
            // and a decrease of 4, costNum is -4, usedAmount -400, stock 6, costAmount 600 and
            // costPrice 100.
            double costNum = type ? num : num * -1;
            double usedAmount = Utils.roundTo(costNum * lastup, pointUP);
            double stock = Utils.roundTo(lastStock + costNum, -4);
            double costAmount = Utils.roundTo(lastAmount + usedAmount, pointUP);
            // If the balance reaches zero stock, the unit cost used for this line is kept as the
            // cost price.
            double costPrice = stock != 0 ? Utils.roundTo(costAmount / stock, pointUP) : lastup;
            // lastup may be reassigned above, so the lambda needs this effectively final copy.
            double lastup1 = lastup;

            EntityOne<ShiftCostEntity> entityShift = EntityOne.open(handle, ShiftCostEntity.class,
                    tbNo, String.valueOf(it));
            // Insertion happens only when no shift row exists for this document and line. calCost
            // still runs either way.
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
                    item.setLastup_(lastup1);
                    // Amount is stored as a positive magnitude, like num: -400 on a decrease is
                    // saved as 400.
                    item.setAmount_(type ? usedAmount : usedAmount * -1);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                });
            }
            String ym = list.getTbDate().getYearMonth();
            // 开始计算成本单价
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        Tranc2hEntity itemH = entityH.get();
        EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Tranc2bEntity itemB : entityB) {
            // Same price rule as insertDetail, so both paths produce identical unit prices for a
            // line.
            double oriUP = Utils.roundTo(itemB.getOriUP_() * itemH.getExRate_(), pointUP);
            double num = itemB.getNum_();
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            item.setType(num > 0);
            item.setObjCode(itemH.getDeptCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(num > 0 ? num : num * -1);
            item.setOriup(oriUP);

            lists.add(item);
        }
        return lists;
    }
}
