/*
 * Feeds a customer document into cost calculation. insertDetail stages each body row of a
 * header/body DataSet pair in CostCalCenterEntity, and getDetailData rebuilds the same rows from
 * Tranb2h/Tranb2b as CalCostPriceData. calCostPrice takes such a list and reads each part's
 * previous stock, amount and unit price through getLastData. It adds the row quantity at that
 * price, writes one ShiftCostEntity record per document line and passes the part and month to
 * calCost. Unit prices are converted with the header ExRate_ and rounded to the CostCalMethod
 * point, and rows with a positive SpareNum_ carry price 0.
 */
package com.sytenix.trade.other.source.ai;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.trade.entity.CostCalCenterEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceAI extends ICostCalSource {

    /**
     * Staging happens once per document number: if any cost-center row already exists for TBNo_,
     * the method returns without inserting, so a second call adds no duplicates.
     */
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        var entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        if (entityCost.isPresent())
            return;
        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // The original price is multiplied by the header exchange rate and rounded to the
            // CostCalMethod point; for example OriUP_ 12.5 with ExRate_ 6.8 gives 85.0.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            // 插入数据
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));// 单别
                item.setTb_date_(dsH.getDatetime("TBDate_"));// 开单日期
                item.setTb_no_(tbNo);// 单据号
                item.setIt_(dsB.getInt("It_"));// 行号
                // The type is always true here; this document has no row-level type.
                item.setType_(true);
                item.setObj_code_(dsH.getString("CusCode_"));// 客户
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                // Rows with a positive SpareNum_ are staged with unit price 0 instead of the
                // converted price.
                item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : oriUP);
                item.setTo_cost_(false);// 计算成本
                item.setConfirm_time_(new Datetime());// 录入时间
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
            DataRow dataRow = getLastData(handle, partCode, pointUP);
            double lastAmount = dataRow.getDouble("lastAmount"); // 上次库存金额
            double lastStock = dataRow.getDouble("lastStock"); // 上次库存
            double lastup = dataRow.getDouble("lastup"); // 上次库存单价
            // 本次出库的成本
            double usedAmount = Utils.roundTo(num * lastup, pointUP);
            // 本次库存
            double stock = Utils.roundTo(lastStock + num, -4);
            // 本次仓库中的成本
            double costAmount = Utils.roundTo(lastAmount + usedAmount, pointUP);
            // 本次成本单价
            double costPrice = stock != 0 ? Utils.roundTo(costAmount / stock, pointUP) : lastup;
            // 记录单价变动记录
            var entityShift = EntityOne.open(handle, ShiftCostEntity.class, tbNo, String.valueOf(it));
            // The shift record is keyed by document number and line number as text. An existing
            // record is left unchanged, but calCost below still runs for the entry.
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
                    item.setLastup_(lastup);
                    item.setAmount_(usedAmount);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                    item.setSales_code_(list.getSalesCode());
                });
            }
            // 反算库存流水单据成本
            String ym = list.getTbDate().getYearMonth();
            // calCost is called once per list entry with the document's year-month, so a part on
            // several lines is passed several times.
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        var entityH = EntityOne.open(handle, Tranb2h.class, tbNo);
        Tranb2h itemH = entityH.get();
        var entityB = EntityMany.open(handle, Tranb2b.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Tranb2b itemB : entityB) {
            // This uses the same exchange-rate conversion and SpareNum_ rule as insertDetail, so
            // staged rows and the list built here carry equal unit prices.
            double oriUP = Utils.roundTo(itemB.getOriUP_() * itemH.getExRate_(), pointUP);
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());// 单别
            item.setTbDate(itemH.getTBDate_());// 开单日期
            item.setTbNo(tbNo);// 单据号
            item.setIt(itemB.getIt_());// 行号
            item.setType(true);// 成本类型
            item.setObjCode(itemH.getCusCode_());// 客户
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());// 数量
            item.setOriup(itemB.getSpareNum_() > 0 ? 0 : oriUP);// 单价
            item.setSalesCode(itemH.getSalesCode_());
            lists.add(item);
        }
        // The list has one entry per Tranb2b row of the document; an empty body gives an empty
        // list.
        return lists;
    }
}
