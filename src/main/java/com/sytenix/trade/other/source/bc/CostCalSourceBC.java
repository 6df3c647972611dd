/*
 * Feeds documents with a customer as counterparty into cost calculation as outgoing stock.
 * insertDetail stores the body rows in the cost-calculation center table once per document number.
 * getDetailData rebuilds them from the Tranb1 header and body entities as CalCostPriceData.
 * calCostPrice subtracts each line from the part's last balance, stores the result with the
 * header's sales code as a ShiftCostEntity record, and runs the inherited calCost for that part
 * and month. Rows carry type false, and lines with a positive SpareNum_ get a zero unit price.
 */
package com.sytenix.trade.other.source.bc;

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
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.common.trade.entity.ShiftCostEntity;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;

@Component
public class CostCalSourceBC extends ICostCalSource {

    /**
     * Skips the whole document when any center row already exists for its number.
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
            double  oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                item.setType_(false);
                // The object code here is the customer code, not a department.
                item.setObj_code_(dsH.getString("CusCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                // A positive SpareNum_ stores price 0 instead of the converted oriUP.
                item.setOri_up_(dsB.getDouble("SpareNum_") > 0 ? 0 : oriUP);
                item.setTo_cost_(false);
                item.setConfirm_time_(new Datetime());
            });
        }
    }

    @Override
    public void calCostPrice(IHandle handle, List<CalCostPriceData> lists, int pointUP) {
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

            // Outgoing quantity is subtracted from the last stock; e.g. lastStock 10 and num 4
            // leave 6.
            double stock = Utils.roundTo(lastStock - num, -4);
            // When the line takes stock to exactly zero, it carries the whole remaining
            // lastAmount, leaving costAmount 0 with no rounding remainder; otherwise it is valued
            // at lastup, e.g. lastAmount 53, lastup 5.3 and num 4 give usedAmount 21.2, costAmount
            // 31.8 and costPrice 5.3.
            double usedAmount = stock == 0 ? lastAmount :Utils.roundTo(num * lastup, pointUP);
            double costAmount = Utils.roundTo(lastAmount - usedAmount, pointUP);
            // At zero stock the unit cost keeps lastup instead of dividing by zero.
            double costPrice = stock != 0? Utils.roundTo(costAmount / stock, pointUP) : lastup;

            // Keyed by document and line number; only a missing record is inserted, so earlier
            // figures for a line are not overwritten here.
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
                    item.setLastup_(lastup);
                    item.setAmount_(usedAmount);
                    item.setCost_amount_(costAmount);
                    item.setCostup_(costPrice);
                    item.setCost_stock_(stock);
                    item.setSales_code_(list.getSalesCode());
                });
            }

            // Recalculation runs per line, for the part in the document's year-month, after its
            // record is stored.
            String ym = list.getTbDate().getYearMonth();
            calCost(handle, ym, partCode);
        }
    }

    @Override
    public List<CalCostPriceData> getDetailData(IHandle handle, String tbNo, int pointUP) {
        var entityH = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        var itemH = entityH.get();
        var entityB = EntityMany.open(handle, Tranb1bEntity.class, tbNo);
        List<CalCostPriceData> lists = new ArrayList<>();
        for (var itemB : entityB) {
            double oriUP = Utils.roundTo(itemB.getOriUP_() * itemH.getExRate_(), pointUP);
            var item = new CalCostPriceData();
            item.setTb(itemH.getTB_());
            item.setTbDate(itemH.getTBDate_());
            item.setTbNo(tbNo);
            item.setIt(itemB.getIt_());
            item.setType(false);
            item.setObjCode(itemH.getCusCode_());
            item.setPartCode(itemB.getPartCode_());
            item.setCwCode(itemB.getCWCode_());
            item.setNum(itemB.getNum_());
            // Mirrors insertDetail's zero price for positive SpareNum_, and also carries the
            // header sales code that calCostPrice stores.
            item.setOriup(itemB.getSpareNum_() > 0.0 ? 0 : oriUP);
            item.setSalesCode(itemH.getSalesCode_());
            lists.add(item);
        }

        return lists;
    }
}
