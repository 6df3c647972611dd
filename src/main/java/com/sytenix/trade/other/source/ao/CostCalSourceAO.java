/*
 * Feeds one kind of stock document into cost calculation as incoming stock. insertDetail copies
 * the body rows into the cost-calculation center table once per document number. getDetailData
 * rebuilds the same rows from the stored Tranc2 header and body entities as CalCostPriceData.
 * calCostPrice adds each line to the part's last balance, stores a ShiftCostEntity record and then
 * runs the inherited calCost. Rows carry type true and the header's department code, and unit
 * prices are converted with the header exchange rate.
 */
package com.sytenix.trade.other.source.ao;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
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
public class CostCalSourceAO extends ICostCalSource {

    /**
     * Writes nothing when any center row already exists for the document number, so a repeated
     * call does not duplicate rows.
     */
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        var entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        if (entityCost.isPresent()) {
            return;
        }

        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // Converts the unit price to local currency by the header exchange rate, rounded to
            // the company's price precision; for example 2.5 at rate 7.1 with 2 places gives
            // 17.75.
            double  oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                item.setType_(true);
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
        // The part and supplier batches are opened once and shared by every getPrice call in the
        // loop.
        var partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);

        for (var list : lists) {
            String tbNo = list.getTbNo();
            int it = list.getIt();
            String partCode = list.getPartCode();
            double num = list.getNum();
            double oriUP = list.getOriup();

            var dataRow = getLastData(handle, partCode, pointUP);
            double lastAmount = dataRow.getDouble("lastAmount");
            double lastStock = dataRow.getDouble("lastStock");
            double lastup = dataRow.getDouble("lastup");

            // 无结存单价且无结存数量时，另取单价
            if (lastup == 0 && lastStock == 0) {
                lastup = getPrice(handle, partCode, partBatch, supBatch, pointUP);
            }
            // The added amount is valued at the running unit cost lastup, while oriUP is only
            // recorded as inup_; e.g. lastStock 10, lastAmount 50, lastup 5 and num 4 give
            // usedAmount 20, stock 14, costAmount 70 and costPrice 5.
            double usedAmount = Utils.roundTo(num * lastup, pointUP);
            double stock = Utils.roundTo(lastStock + num, -4);
            double costAmount = Utils.roundTo(lastAmount + usedAmount, pointUP);
            // A zero resulting stock would divide by zero, so the unit cost then stays at lastup.
            double costPrice = stock != 0? Utils.roundTo(costAmount / stock, pointUP) : lastup;
            // lastup may be reassigned above, so the lambda needs this unchanged copy to capture.
            double lastup1 = lastup;
            // The shift record is keyed by document and line number; an existing one is left as
            // is, so reprocessing a line keeps its earlier figures.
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
                    item.setNum_(num);
                    item.setInup_(oriUP);
                    item.setLastup_(lastup1);
                    item.setAmount_(usedAmount);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                });
            }
            // calCost runs for each line, for its part in the document's year-month, after the
            // line's record is stored.
            String ym = list.getTbDate().getYearMonth();
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {

        var entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        var itemH = entityH.get();
        var entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (var itemB : entityB) {
            // Uses the same conversion and field values as insertDetail, so both paths yield
            // matching rows.
            double oriUP = Utils.roundTo(itemB.getOriUP_() * itemH.getExRate_(), pointUP);
            var item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            item.setType(true);
            item.setObjCode(itemH.getDeptCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());
            item.setOriup(oriUP);
            lists.add(item);
        }

        return lists;
    }
}
