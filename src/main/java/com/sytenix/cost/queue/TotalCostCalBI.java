/*
 * Handles one month's BI lines, read from TranC2H joined to TranC2B, within the stock cost run.
 * queryTotalCost returns those lines whose part matches the requested level. addStockCostDetail
 * prices each line at the weighted unit price passed in. paddingValue accumulates the detail into
 * the BI columns of the total entity and deducts the same quantity and cost from its Stock_ and
 * Amount_.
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
public class TotalCostCalBI implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        // Both bounds come from ym, so only BI headers with Status_ 1 dated in that single month
        // are read.
        Datetime end = new Datetime(ym).toMonthEof();

        // 生产入库单据
        MysqlQuery queryC2 = new MysqlQuery(handle);
        queryC2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_ from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", start, end);
        whereC2.eq("h.TB_", TBType.BI.name()).eq("h.Status_", 1);
        whereC2.build();
        queryC2.open();

        DataSet data = new DataSet();
        while (queryC2.fetch()) {
            String partCode = queryC2.getString("PartCode_");
            // getOrDefault treats an unmapped part as level 0, so such lines appear only in a
            // level 0 run.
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
        double num = Optional.ofNullable(totalItem.getNum_BI_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_BI_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);

        // Nulls read as 0; e.g. Num_BI_ 5 plus 1.25 becomes 6.25, and Stock_ 20 becomes 18.75.
        totalItem.setNum_BI_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_BI_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock - numAdd);
        totalItem.setAmount_(endAmount - amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.BI.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));

        detailItem.setType_(false);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        detailItem.setCost_inup_(inWAP);
        // inWAP is unboxed for the multiplication, so a null price fails here; e.g. Num_ 2 at 3.5
        // gives a cost of 7.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
