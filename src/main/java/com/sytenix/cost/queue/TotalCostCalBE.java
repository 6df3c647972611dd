/*
 * Prices one month's BE document lines for the stock cost run and folds them into per-part totals.
 * queryTotalCost joins TranB2H headers to TranB2B lines for the handle's company and keeps only
 * rows whose part sits at the requested level. addStockCostDetail turns one of those rows into a
 * detail entity costed at the supplied weighted unit price, and also carries over the customer and
 * sales codes. paddingValue then adds that detail's quantity and cost into the BE columns of a
 * total entity and takes them off its running stock and amount.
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
public class TotalCostCalBE implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // Both bounds come from the same ym, so the query covers exactly one month; only headers
        // with TB_ BE and Status_ 1 pass the filter.
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        // 沽出
        MysqlQuery queryD2 = new MysqlQuery(handle);
        queryD2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_,");
        queryD2.add("h.CusCode_ as ObjCode_,h.SalesCode_,b.OriAmount_");
        queryD2.add("from %s h", "TranB2H");
        queryD2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere whereD2 = queryD2.addWhere();
        whereD2.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", start, end);
        whereD2.eq("h.TB_", TBType.BE.name()).eq("h.Status_", 1);
        whereD2.build();
        queryD2.open();

        DataSet data = new DataSet();
        while (queryD2.fetch()) {
            String partCode = queryD2.getString("PartCode_");
            // A part missing from partLevel counts as level 0, so it is kept when level is 0 and
            // dropped at any other level.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            // copyRecord copies every selected column into the freshly appended row, so callers
            // can read TBNo_, It_, ObjCode_, SalesCode_ and OriAmount_ by name.
            data.copyRecord(queryD2.current());
        }
        return data;
    }

    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        double num = Optional.ofNullable(totalItem.getNum_BE_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_BE_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);

        // Missing totals start at 0; e.g. Num_BE_ 10 plus a detail of 2.5 gives 12.5, while Stock_
        // 40 drops to 37.5 and Amount_ falls by the detail's cost.
        totalItem.setNum_BE_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_BE_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock - numAdd);
        totalItem.setAmount_(endAmount - amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.BE.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setObj_code_(data.getString("ObjCode_"));
        detailItem.setSales_code_(data.getString("SalesCode_"));

        detailItem.setType_(false);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        detailItem.setOut_amount_(data.getDouble("OriAmount_"));
        detailItem.setCost_inup_(inWAP);
        // inWAP is unboxed in this product, so it must not be null; e.g. Num_ 3 at 1.5 costs 4.5,
        // stored after roundTo at scale -2.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
