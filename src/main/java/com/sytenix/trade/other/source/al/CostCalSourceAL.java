/*
 * Feeds an internal stock document, keyed by department, into cost calculation. Each body row's
 * Type_ sets its direction: true adds the quantity and uses warehouse WHCode1_, while false
 * subtracts it and uses WHCode0_. insertDetail stages rows in CostCalCenterEntity, and
 * getDetailData builds CalCostPriceData from Trand2h/Trand2b. calCostPrice turns each entry into a
 * ShiftCostEntity record and then passes the part and month to calCost. Unit prices are rounded to
 * pointUP without any exchange rate.
 */
package com.sytenix.trade.other.source.al;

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
import site.diteng.common.stock.entity.Trand2b;
import site.diteng.common.stock.entity.Trand2h;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceAL extends ICostCalSource {

    /**
     * As with the other sources, staging is skipped entirely when any CostCalCenterEntity row
     * already exists for the document number.
     */
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        var entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        if (entityCost.isPresent())
            return;
        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_"), pointUP);
            //插入数据
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));// 单别
                item.setTb_date_(dsH.getDatetime("TBDate_"));// 开单日期
                item.setTb_no_(tbNo);// 单据号
                item.setIt_(dsB.getInt("It_"));// 行号
                item.setType_(dsB.getBoolean("Type_"));
                item.setObj_code_(dsH.getString("DeptCode_"));// 部门
                item.setPart_code_(dsB.getString("PartCode_"));
                // The warehouse choice mirrors getDetailData, so staged rows and recalculated
                // entries name the same warehouse.
                if (dsB.getBoolean("Type_")) {
                    item.setCw_code_(dsH.getString("WHCode1_"));
                } else {
                    item.setCw_code_(dsH.getString("WHCode0_"));
                }
                item.setNum_(dsB.getDouble("Num_"));
                item.setOri_up_(oriUP);
                item.setTo_cost_(false);// 计算成本
                item.setConfirm_time_(new Datetime());//录入时间
            });
        }
    }

    @Override
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {
        // 读取存放的批次数据
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        for (CalCostPriceData list : lists) {
            String tbNo = list.getTbNo();
            int it = list.getIt();
            String partCode = list.getPartCode();
            boolean type = list.isType();
            double num = list.getNum();// 数量
            double oriUP = list.getOriup();// 原币单价
            DataRow dataRow = getLastData(handle, partCode, pointUP);
            double lastAmount = dataRow.getDouble("lastAmount"); // 上次库存金额
            double lastStock = dataRow.getDouble("lastStock"); // 上次库存
            double lastup = dataRow.getDouble("lastup"); // 上次库存单价

            // This applies only to incoming rows with neither previous stock nor price. getPrice
            // then supplies a reference price from the part and supplier caches, so such a receipt
            // is not valued at zero.
            if (type && lastup == 0 && lastStock == 0) {
                // 无上次库存及单价时，取参考单价计算成本
                lastup = getPrice(handle, partCode, partBatch, supBatch, pointUP);
            }
            // 本次出库的成本
            double costNum = type ? num : num * -1;
            double usedAmount = Utils.roundTo(costNum * lastup, pointUP);
            // 本次库存
            double stock = Utils.roundTo(lastStock + costNum, -4);
            // 本次仓库中的成本
            double costAmount = Utils.roundTo(lastAmount + usedAmount, pointUP);
            // 本次成本单价
            double costPrice = stock != 0 ? Utils.roundTo(costAmount / stock, pointUP) : lastup;
            // lastup is reassigned above, so the insert lambda needs this effectively final copy.
            double lastup1 = lastup;
            // 记录单价变动记录
            var entityShift = EntityOne.open(handle, ShiftCostEntity.class, tbNo, String.valueOf(it));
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
                    // The quantity is stored as entered, while cost_stock_ carries the signed
                    // result.
                    item.setNum_(num);
                    item.setInup_(oriUP);
                    item.setLastup_(lastup1);
                    // The amount is stored with the sign undone, so an outgoing row with
                    // usedAmount -40 records 40.
                    item.setAmount_(type ? usedAmount : usedAmount * -1);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                });
            }
            // 反算库存流水单据成本
            String ym = list.getTbDate().getYearMonth();
            // calCost runs for every entry, including those whose shift record already existed.
            calCost(handle, ym, partCode);
        }

    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        var entityH = EntityOne.open(handle, Trand2h.class, tbNo);
        Trand2h itemH = entityH.get();
        var entityB = EntityMany.open(handle, Trand2b.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Trand2b itemB : entityB) {
            double oriUP = Utils.roundTo(itemB.getOriUP_(), pointUP);
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());// 单别
            item.setTbDate(itemH.getTBDate_());// 开单日期
            item.setTbNo(tbNo);// 单据号
            item.setIt(itemB.getIt_());// 行号
            // Type_ drives both the cost direction in calCostPrice and the warehouse chosen below.
            item.setType(itemB.getType_());// 成本类型
            item.setObjCode(itemH.getDeptCode_());// 部门
            item.setPartCode(itemB.getPartCode_());
            if (itemB.getType_()) {
                item.setCwCode(itemH.getWHCode1_());
            } else {
                item.setCwCode(itemH.getWHCode0_());
            }
            item.setNum(itemB.getNum_());// 数量
            item.setOriup(oriUP);// 原币单价
            lists.add(item);
        }
        return lists;
    }
}
