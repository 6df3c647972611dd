/*
 * Handles TBType.AO documents as stock receipts priced from the document itself. queryTotalCost
 * reads the month's Status_ 1 lines from TranC2H/TranC2B together with the header exchange rate.
 * addStockCostDetail converts each line's original unit price and amount by that rate.
 * paddingValue then adds the result to the AO subtotal and to the running stock. Unlike the
 * classes that value lines at a weighted price, the cost here does not depend on inWAP.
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
public class TotalCostCalAO implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // 采购进货
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryC2 = new MysqlQuery(handle);
        // ExRate_ comes from the header, so every line of one document is converted at the same
        // rate.
        queryC2.add("select h.TB_,h.ExRate_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.OriAmount_,b.OriUP_,b.CWCode_");
        queryC2.add("from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereC2.eq("h.TB_", TBType.AO.name()).eq("h.Status_", 1);
        whereC2.build();

        queryC2.open();
        DataSet data = new DataSet();
        while (queryC2.fetch()) {
            String partCode = queryC2.getString("PartCode_");
            // A part missing from partLevel counts as level 0; lines of other levels are dropped.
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
        // A fresh total has null fields, which are taken as 0 before the sums.
        double num = Optional.ofNullable(totalItem.getNum_AO_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_AO_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);
        // The converted amount reaches this method unrounded, so the 2-decimal rounding of
        // Amount_AO_ is the first applied to it, while Amount_ still receives the unrounded
        // figure.
        totalItem.setNum_AO_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_AO_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock + numAdd);
        totalItem.setAmount_(endAmount + amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AO.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setType_(true);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // Unit price and amount are OriUP_ and OriAmount_ converted at ExRate_. inWAP is ignored and may
        // be null.
        detailItem.setCost_inup_(data.getDouble("OriUP_") * data.getDouble("ExRate_"));
        // For example, OriUP_ 2 and OriAmount_ 20 at ExRate_ 7 give a unit cost of 14 and an
        // amount of 140; the product is stored without rounding.
        detailItem.setCost_amount_(data.getDouble("OriAmount_") * data.getDouble("ExRate_"));
        return detailItem;
    }
}
