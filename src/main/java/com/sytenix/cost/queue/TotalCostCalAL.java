/*
 * Handles TBType.AL documents, whose lines can move stock in either direction, decided by each
 * row's Type_ flag. queryTotalCost reads the month's Status_ 1 lines from TranD2H/TranD2B with
 * both header warehouse codes. addStockCostDetail prices each row: inbound lines keep their own
 * unit price and amount, while outbound lines are valued at the weighted price passed in.
 * paddingValue then applies the detail to the monthly total, adding or subtracting according to
 * the same direction.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import com.sytenix.cost.entity.StockCostDetailEntity;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.cost.entity.StockCostTotalEntity;

@Component
public class TotalCostCalAL implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryD2 = new MysqlQuery(handle);
        queryD2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,");
        // Both warehouse codes are fetched because the detail's warehouse depends on direction:
        // WHCode1_ for inbound rows and WHCode0_ for outbound rows.
        queryD2.add("b.OriAmount_,b.Type_,b.OriUP_,h.WHCode0_,h.WHCode1_");
        queryD2.add("from %s h", "TranD2H");
        queryD2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2B");
        SqlWhere whereD2 = queryD2.addWhere();
        whereD2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereD2.eq("h.TB_", TBType.AL.name()).eq("h.Status_", 1);
        whereD2.build();

        queryD2.open();
        DataSet data = new DataSet();
        while (queryD2.fetch()) {
            String partCode = queryD2.getString("PartCode_");
            // A part with no entry in partLevel counts as level 0; rows of any other level are
            // skipped.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            data.copyRecord(queryD2.current());
        }

        return data;
    }

    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();

        // Null subtotals on a fresh total count as 0.
        double num = Optional.ofNullable(totalItem.getNum_AL_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_AL_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);
        // Num_AL_ and Amount_AL_ therefore hold the net of inbound and outbound lines, not a gross
        // count: after an inbound 10 and an outbound 4, Num_AL_ is 6 and Stock_ has risen by 6.
        if (item.getType_()) {  // 入库
            totalItem.setNum_AL_(Utils.roundTo(num + numAdd, -4));
            totalItem.setAmount_AL_(Utils.roundTo(amount + amountAdd, -2));
            totalItem.setStock_(endStock + numAdd);
            totalItem.setAmount_(endAmount + amountAdd);
        } else {    // 出库
            // Only the AL subtotals are rounded (4 decimals for quantity, 2 for amount); Stock_
            // and Amount_ take the unrounded difference.
            totalItem.setNum_AL_(Utils.roundTo(num - numAdd, -4));
            totalItem.setAmount_AL_(Utils.roundTo(amount - amountAdd, -2));
            totalItem.setStock_(endStock - numAdd);
            totalItem.setAmount_(endAmount - amountAdd);
        }
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AL.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // Inbound rows copy OriUP_ and OriAmount_ unchanged, so inWAP is not read on this branch
        // and may be null there.
        if (data.getBoolean("Type_")) {    // 入库
            detailItem.setType_(true);
            detailItem.setCost_inup_(data.getDouble("OriUP_"));
            detailItem.setCost_amount_(data.getDouble("OriAmount_"));
            detailItem.setCw_code_(data.getString("WHCode1_"));
        } else {   // 出库
            detailItem.setType_(false);
            detailItem.setCost_inup_(inWAP);
            // Outbound cost is Num_ times inWAP, rounded to 2 decimals, so inWAP must be non-null
            // here; for example, 4 at 1.25 gives 5.00.
            detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
            detailItem.setCw_code_(data.getString("WHCode0_"));
        }
        return detailItem;
    }
}
