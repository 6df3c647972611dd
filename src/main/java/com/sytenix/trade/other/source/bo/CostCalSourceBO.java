/*
 * Keeps per-document cost entries and moving-average cost rows for documents whose lines carry a
 * part, warehouse, quantity and foreign-currency unit price. insertDetail copies each body row of
 * a header/body dataset pair into CostCalCenterEntity rows keyed by the document number.
 * getDetailData builds CalCostPriceData items from Tranc2h header and Tranc2b body entities.
 * calCostPrice takes those items, reads the part's last balance through the inherited getLastData,
 * and derives remaining stock, consumed amount and new unit cost. It then writes one
 * ShiftCostEntity row per document line and calls the inherited calCost for that month.
 */
package com.sytenix.trade.other.source.bo;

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
public class CostCalSourceBO extends ICostCalSource {

    /**
     * Returns at once when any cost-center row already exists for the document number, so repeated
     * calls add no duplicates; otherwise it inserts one row per body record.
     */
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        // 已存在数据的情况下跳过
        if (entityCost.isPresent()) {
            return;
        }
        // Rewinds the body dataset so fetch starts at its first record, wherever the caller left
        // the cursor.
        dsB.first();
        // Decimal precision for unit prices comes from the corporation's cost setting and is used
        // for every rounding below.
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // Converts the line price to base currency, e.g. OriUP_ 10.5 with ExRate_ 6.8 gives
            // 71.4 before rounding to pointUP.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                // Each row starts with type and to_cost_ false and the current time as confirm
                // time.
                item.setType_(false);
                item.setObj_code_(dsH.getString("DeptCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                item.setOri_up_(oriUP);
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
            // The shift cost row is keyed by document number plus the line number as a string.
            EntityOne<ShiftCostEntity> entityShift = EntityOne.open(handle, ShiftCostEntity.class, tbNo, String.valueOf(it));
            // 已存在数据的情况下跳过
            if (entityShift.isEmpty()) {
                // inup_ stores the converted line price and lastup_ the previous unit cost, so the
                // row keeps both the input and the result of the average.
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
            // Runs for every item, including lines whose shift row already existed, so that
            // month's totals for the part are recalculated each time.
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        // 取得单据之标题资料
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // The header is read once and its type, date, department and exchange rate are shared by
        // all lines.
        Tranc2hEntity itemH = entityH.get();

        EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (Tranc2bEntity itemB : entityB) {
            // Uses the same exchange-rate conversion and rounding as insertDetail, so both paths
            // give the same base price.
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
        // The list is empty when the document has no body lines, and calCostPrice then does
        // nothing.
        return lists;
    }
}
