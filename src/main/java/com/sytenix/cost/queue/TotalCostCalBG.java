/*
 * Gathers one month's BG document lines from TranA2H joined to TranA2B and folds them into
 * per-part totals. queryTotalCost keeps lines whose part is at the requested level and rewrites
 * each copied OriAmount_ into an exchange-converted, tax-excluded amount. addStockCostDetail takes
 * that amount and the line's OriUP_ as the detail's cost and leaves inWAP unused. paddingValue
 * adds the detail into the BG columns of the total entity and subtracts it from the running stock
 * and amount.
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
public class TotalCostCalBG implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // The month bounds both derive from ym, and only headers with TB_ BG and Status_ 1 are
        // read.
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryA2 = new MysqlQuery(handle);
        queryA2.add("select h.ExRate_,h.TB_, b.TBNo_,b.It_,h.TaxRate_,");
        queryA2.add("b.PartCode_,b.Num_,b.OriAmount_,b.OriUP_,b.CWCode_");
        queryA2.add("from %s h", "TranA2H");
        queryA2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere whereA2 = queryA2.addWhere();
        whereA2.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", start, end);
        whereA2.eq("h.TB_", TBType.BG.name()).eq("h.Status_", 1);
        whereA2.build();
        queryA2.open();

        DataSet data = new DataSet();
        while (queryA2.fetch()) {
            String partCode = queryA2.getString("PartCode_");
            // Parts absent from partLevel count as level 0, so they survive only when level is 0.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            data.copyRecord(queryA2.current());
            // The amount is converted by ExRate_ and the tax share is removed: OriAmount_ 113,
            // ExRate_ 1 and TaxRate_ 0.13 give 113 / 1.13 = 100.00. setValue then overwrites the
            // copied OriAmount_, so the returned rows hold only the converted figure.
            double amount =Utils.roundTo(queryA2.getDouble("OriAmount_") * queryA2.getDouble("ExRate_") / (1+ queryA2.getDouble("TaxRate_")), -2);
            data.setValue("OriAmount_",amount);
        }
        return data;
    }

    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        double num = Optional.ofNullable(totalItem.getNum_BG_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_BG_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);

        // Null totals are treated as 0; e.g. Amount_BG_ 50 plus a cost of 100 gives 150, and
        // Amount_ 300 drops to 200.
        totalItem.setNum_BG_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_BG_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock - numAdd);
        totalItem.setAmount_(endAmount - amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.BG.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));

        detailItem.setType_(false);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // The unit cost is OriUP_ exactly as read, while the cost amount is OriAmount_, which
        // holds the converted value when the row comes from queryTotalCost.
        detailItem.setCost_inup_(data.getDouble("OriUP_"));
        detailItem.setCost_amount_(data.getDouble("OriAmount_"));
        return detailItem;
    }
}
