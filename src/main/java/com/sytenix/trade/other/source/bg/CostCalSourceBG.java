/*
 * Records and costs the lines of a document whose header carries a supplier code, tax rate and
 * exchange rate, on top of the shared ICostCalSource base. insertDetail copies each detail row
 * into CostCalCenterEntity, at most once per document number, at a tax-exclusive,
 * exchange-converted unit price. getDetailData rebuilds the same line values from the Trana2h
 * header and Trana2b body entities. calCostPrice divides each line's price by the month's part
 * cost ratio and uses that cost price to derive issued amount, remaining amount and moving unit
 * cost. It writes one ShiftCostEntity per line and calls the inherited calCost for that part and
 * month.
 */
package com.sytenix.trade.other.source.bg;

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
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceBG extends ICostCalSource {

    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        // A document number that already has any cost rows makes insertDetail return at once, so
        // repeating the call never inserts its rows twice.
        if (entityCost.isPresent()) {
            return;
        }

        //查询CostCalMethod是否计算金额小数位
        dsB.first();
        // pointUP is the rounding scale for every unit price in the loop, read once per call.
        int pointUP = CostCalMethod.getPoint(handle);
        //循环插入成本积存档
        while (dsB.fetch()) {
            //换算成不含税单价并按汇率折算
            double oriUP = dsB.getDouble("OriUP_") / (1 + dsH.getDouble("TaxRate_")) * dsH.getDouble("ExRate_");
            // Example: OriUP_ 113 with TaxRate_ 0.13 and ExRate_ 1 gives 113 / 1.13 * 1 = 100
            // before rounding; TaxRate_ is used as a fraction, not a percentage.
            oriUP = Utils.roundTo(oriUP, pointUP);
            // The copy is needed because oriUP is reassigned above and the insert lambda may only
            // capture an effectively final local.
            double finalOriUP = oriUP;
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                item.setType_(false);
                item.setObj_code_(dsH.getString("SupCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                // Rows with SpareNum_ above zero get a zero unit price, matching getDetailData.
                item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : finalOriUP);
                item.setTo_cost_(false);
                item.setConfirm_time_(new Datetime());
            });
        }
    }

    @Override
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {
        //循环计算成本
        for (CalCostPriceData list : lists) {
            String tbNo = list.getTbNo();
            int it = list.getIt();
            String partCode = list.getPartCode();
            double num = list.getNum();
            double oriUP = list.getOriup();

            String ym = list.getTbDate().getYearMonth();
            //获取商品成本系数
            double partCostRatio = getPartCostRatio(handle, ym);

            //取这条货上次的库存
            /*上次金额，上次库存，上次单价*/
            DataRow dataRow = getLastData(handle, partCode, pointUP);
            // Here lastup only matters when stock reaches 0, where it becomes costPrice and the
            // whole lastAmount is issued.
            double lastAmount = dataRow.getDouble("lastAmount");
            double lastStock = dataRow.getDouble("lastStock");
            double lastup = dataRow.getDouble("lastup");

            //按成本系数换算成本单价
            double costUP = Utils.roundTo(oriUP / partCostRatio, pointUP);
            //保留4位小数(修改库存)
            double stock = Utils.roundTo(lastStock - num, - 4);
            //重新计算上次发出成本(上次成本单价*数量 或 上次成本金额) => 根据判断 stock=0 为空
            double usedAmount = stock == 0 ? lastAmount : Utils.roundTo(num * costUP, pointUP);
            //实际成本金额(计算成本金额)
            double costAmount = Utils.roundTo(lastAmount - usedAmount, pointUP);
            //实际成本单价(根据成本单价计算)
            double costPrice = stock == 0 ? lastup : Utils.roundTo(costAmount / stock, pointUP);

            //插入这条货的移动成本记录
            EntityOne<ShiftCostEntity> entityShift = EntityOne.open(handle, ShiftCostEntity.class, tbNo, String.valueOf(it));
            // Example: oriUP 20 and a ratio of 0.8 give costUP 25; with lastAmount 500, lastStock
            // 50 and num 4, stock is 46, usedAmount 100, costAmount 400 and costPrice about 8.70
            // at two decimals. Unlike the BE source, the issued amount is priced at costUP rather
            // than the previous unit cost. The record is keyed by document number and line number
            // and inserted only when absent.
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
                    // inup_ keeps the line price before the ratio is applied.
                    item.setInup_(oriUP);
                    //存入计算后的成本单价
                    item.setLastup_(costUP);
                    item.setAmount_(usedAmount);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                });
            }
            //保存成本积存档并完成计算
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        EntityOne<Trana2h> entityH = EntityOne.open(handle, Trana2h.class, tbNo);
        // The header supplies the tax rate, exchange rate, supplier and date shared by every line
        // built below.
        Trana2h itemH = entityH.get();
        EntityMany<Trana2b> entityB = EntityMany.open(handle, Trana2b.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Trana2b itemB : entityB) {
            // Same tax-exclusive conversion as insertDetail, so both paths yield the same unit
            // price.
            double oriUP = itemB.getOriUP_() / (1 + itemH.getTaxRate_()) * itemH.getExRate_();
            oriUP = Utils.roundTo(oriUP, pointUP);
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            item.setType(false);
            item.setObjCode(itemH.getSupCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());
            // Unlike the BE source, no sales code is set on these items.
            item.setOriup(itemB.getSpareNum_() > 0 ? 0 : oriUP);
            lists.add(item);
        }
        return lists;
    }
}
