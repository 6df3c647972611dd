/*
 * Handles TBType.AM documents as stock receipts that carry no price of their own. queryTotalCost
 * reads the month's Status_ 1 lines from TranC2H/TranC2B, taking only quantity and warehouse.
 * addStockCostDetail values each line at the weighted price passed in. paddingValue then adds that
 * quantity and value to the AM subtotal and to the running stock. Every detail is inbound (Type_
 * true), so this class only ever increases the totals.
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
public class TotalCostCalAM implements ITotalCostCal {
    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryC2 = new MysqlQuery(handle);
        // No price or amount column is selected; the cost of these lines comes entirely from inWAP
        // in addStockCostDetail.
        queryC2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_ from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereC2.eq("h.TB_", TBType.AM.name()).eq("h.Status_", 1);
        whereC2.build();

        queryC2.open();
        DataSet data = new DataSet();
        while (queryC2.fetch()) {
            String partCode = queryC2.getString("PartCode_");
            // Parts absent from partLevel are treated as level 0; non-matching levels are skipped.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            data.copyRecord(queryC2.current());
        }

        return data;
    }

    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        // A fresh total has null fields, which count as 0 here.
        double num = Optional.ofNullable(totalItem.getNum_AM_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_AM_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);

        // Only the AM subtotals are rounded, to 4 and 2 decimals; Stock_ and Amount_ keep the raw
        // sums.
        totalItem.setNum_AM_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_AM_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock + numAdd );
        totalItem.setAmount_(endAmount + amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AM.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setType_(true);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // 分摊金额
        detailItem.setCost_inup_(inWAP);
        // For example, Num_ 3 at inWAP 2.5 gives 7.50; a null inWAP throws NullPointerException on
        // unboxing.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
