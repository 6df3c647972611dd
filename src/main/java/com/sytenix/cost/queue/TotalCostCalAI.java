/*
 * Provides the monthly stock-cost steps for TBType.AI documents. queryTotalCost reads the month's
 * Status_ 1 lines from TranB2H/TranB2B, and addStockCostDetail turns each row into a cost detail
 * priced at the weighted price passed in. paddingValue then adds that detail's quantity and cost
 * amount to a StockCostTotalEntity. Every detail is marked inbound (Type_ true), so both the AI
 * subtotal and the running stock figures grow.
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
public class TotalCostCalAI implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // The range runs from the start to the end of the month that ym falls in, so only that
        // month's documents are read.
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryD2 = new MysqlQuery(handle);
        queryD2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_,");
        // CusCode_ is aliased to ObjCode_ because addStockCostDetail reads the customer under that
        // name.
        queryD2.add("h.CusCode_ as ObjCode_,h.SalesCode_,b.OriAmount_");
        queryD2.add("from %s h", "TranB2H");
        queryD2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere whereD2 = queryD2.addWhere();
        whereD2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereD2.eq("h.TB_", TBType.AI.name()).eq("h.Status_", 1);
        whereD2.build();

        queryD2.open();

        DataSet data = new DataSet();
        while (queryD2.fetch()) {
            String partCode = queryD2.getString("PartCode_");
            // A part missing from partLevel counts as level 0, so a call with level 0 also takes
            // every part that has no level entry; other levels are dropped here after the query
            // rather than in SQL.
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
        // A total that has not been filled yet has null fields, which are treated as 0 before
        // adding.
        double num = Optional.ofNullable(totalItem.getNum_AI_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_AI_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);
        // The subtotals are rounded to 4 decimals for quantity and 2 for amount, while Stock_ and
        // Amount_ accumulate unrounded; for example, Num_AI_ 1.5 plus a detail Num_ of 2 gives
        // 3.5, and Stock_ rises by 2.
        totalItem.setNum_AI_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_AI_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock + numAdd);
        totalItem.setAmount_(endAmount + amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AI.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setObj_code_(data.getString("ObjCode_"));
        detailItem.setSales_code_(data.getString("SalesCode_"));
        detailItem.setType_(true);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        detailItem.setOut_amount_(data.getDouble("OriAmount_"));
        // 分摊金额
        detailItem.setCost_inup_(inWAP);
        // For example, Num_ 4 at inWAP 1.25 gives 5.00; inWAP must be non-null, since unboxing a
        // null Double here throws NullPointerException.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
