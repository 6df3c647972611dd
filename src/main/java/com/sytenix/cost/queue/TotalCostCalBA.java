/*
 * Handles TBType.BA documents as stock issues. queryTotalCost reads the month's Status_ 1 lines
 * from TranC2H/TranC2B, and addStockCostDetail values each line at the weighted price passed in
 * and marks it outbound. paddingValue then books the detail into the monthly total. The BA
 * subtotal records issued quantity and value as positive figures, while the same figures are taken
 * off the running stock.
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
public class TotalCostCalBA implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // 采购退货出库
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryC2 = new MysqlQuery(handle);
        // No price column is selected; each line is valued only through inWAP in
        // addStockCostDetail.
        queryC2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_ from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereC2.eq("h.TB_", TBType.BA.name()).eq("h.Status_", 1);
        whereC2.build();

        queryC2.open();
        DataSet data = new DataSet();
        while (queryC2.fetch()) {
            String partCode = queryC2.getString("PartCode_");
            // A part without a partLevel entry counts as level 0; rows of other levels are
            // skipped.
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
        // Null fields on a fresh total are read as 0.
        double num = Optional.ofNullable(totalItem.getNum_BA_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_BA_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);
        // 采购退货出库
        totalItem.setNum_BA_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_BA_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock - numAdd);
        totalItem.setAmount_(endAmount - amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.BA.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setType_(false); // 出库
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        detailItem.setCost_inup_(inWAP);
        // Cost is Num_ times inWAP, rounded to 2 decimals; inWAP must be non-null, or unboxing
        // throws NullPointerException.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
