/*
 * Records cost entries for documents and computes moving-average costs for each document line.
 * insertDetail writes CostCalCenterEntity rows from header and body datasets, converting each line
 * price by the header exchange rate. getDetailData turns the Tranc2h header and Tranc2b lines of a
 * document into CalCostPriceData items. calCostPrice consumes those items in order. For each item
 * it reads the last balance from the inherited getLastData, computes the stock left, the amount
 * consumed and the new unit cost, stores a ShiftCostEntity row if none exists, and triggers the
 * inherited monthly recalculation.
 */
package com.sytenix.trade.other.source.br;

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
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceBR extends ICostCalSource {

    /**
     * Guarded by the existence check below: a document that already has cost-center rows is left
     * untouched, and otherwise every body record becomes one new row.
     */
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        // 已存在数据的情况下跳过
        if (entityCost.isPresent()) {
            return;
        }
        // Moves the body cursor to the first record so the fetch loop covers every line.
        dsB.first();
        // Price precision setting for the corporation, applied to every rounding of prices in this
        // method.
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // Base-currency price of the line, e.g. OriUP_ 20 with ExRate_ 0.5 gives 10, then
            // rounded to pointUP.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                item.setType_(false);
                item.setObj_code_(dsH.getString("DeptCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                item.setOri_up_(oriUP);
                // New rows carry type and to_cost_ false and a confirm time of now.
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

            // 计算仓储的成本价
            DataRow dataRow = getLastData(handle, partCode, pointUP);

            double lastAmount = dataRow.getDouble("lastAmount");
            double lastStock = dataRow.getDouble("lastStock");
            double lastup = dataRow.getDouble("lastup");

            // 本次出库后的结余数量
            double stock = Utils.roundTo(lastStock - num, -4);
            // 如果结余数量等于0，则耗用全部金额，成本单价沿用上次
            double usedAmount = (stock == 0) ? lastAmount : Utils.roundTo(num * lastup, pointUP);
            // 本次成本总额
            double costAmount = Utils.roundTo(lastAmount - usedAmount, pointUP);
            // 本次成本单价
            double costPrice = (stock != 0) ? Utils.roundTo(costAmount / stock, pointUP) : lastup;

            // Looks up the existing shift row by document number and line number, with the line
            // number passed as text.
            EntityOne<ShiftCostEntity> entityShift = EntityOne.open(handle, ShiftCostEntity.class, tbNo, String.valueOf(it));
            // 已存在数据的情况下跳过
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
                });
            }
            // 重新计算成本月结
            String ym = list.getTbDate().getYearMonth();
            // Called for each item whether or not a row was inserted, so the part's monthly cost
            // is always rebuilt.
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        // 取得单据之标题资料
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // All items share this header's type, date, department code and exchange rate.
        Tranc2hEntity itemH = entityH.get();

        EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Tranc2bEntity itemB : entityB) {
            // Same conversion as insertDetail, so both paths agree on the base price of a line.
            double oriUP = Utils.roundTo(itemB.getOriUP_() * itemH.getExRate_(), pointUP);
            CalCostPriceData item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            item.setType(false);
            item.setObjCode(itemH.getDeptCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());
            item.setOriup(oriUP);
            lists.add(item);
        }
        // One item per body line, each with type false; an empty document gives an empty list.
        return lists;
    }
}
