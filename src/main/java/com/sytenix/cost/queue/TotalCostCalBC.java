/*
 * Handles TBType.BC documents as stock issues tied to a customer and salesperson. queryTotalCost
 * reads the month's Status_ 1 lines from TranB1H/TranB1B, and addStockCostDetail values each line
 * at the weighted price passed in while keeping the line's own amount alongside. paddingValue then
 * books the detail into the monthly total. The BC subtotal grows with each line, while the running
 * stock falls by the same quantity and cost.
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
public class TotalCostCalBC implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // 产品销售出货
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryB2 = new MysqlQuery(handle);
        queryB2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_,");
        // CusCode_ is read as ObjCode_, the name addStockCostDetail uses for the counterparty.
        queryB2.add("h.CusCode_ as ObjCode_,h.SalesCode_,b.OriAmount_");
        queryB2.add("from %s h", "TranB1H");
        queryB2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere whereB2 = queryB2.addWhere();
        whereB2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereB2.eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1);
        whereB2.build();
        queryB2.open();

        DataSet data = new DataSet();
        while (queryB2.fetch()) {
            String partCode = queryB2.getString("PartCode_");
            // Parts not present in partLevel fall to level 0; lines of other levels are skipped.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            data.copyRecord(queryB2.current());
        }

        return data;
    }

    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        // Null fields on a fresh total are taken as 0.
        double num = Optional.ofNullable(totalItem.getNum_BC_()).orElse(0D);
        double amount = Optional.ofNullable(totalItem.getAmount_BC_()).orElse(0D);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0D);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0D);
        // 产品销售出货费用分配
        totalItem.setNum_BC_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_BC_(Utils.roundTo(amount + amountAdd, -2));
        // Amount_ falls by the cost amount, not by the document amount: a line of 3 at inWAP 2.5
        // takes 7.50 off Amount_, whatever its OriAmount_.
        totalItem.setStock_(endStock - numAdd);
        totalItem.setAmount_(endAmount - amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.BC.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setObj_code_(data.getString("ObjCode_"));
        detailItem.setSales_code_(data.getString("SalesCode_"));
        detailItem.setType_(false);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // The document's own amount is kept separately as out_amount_ and plays no part in the
        // cost below, so the two can differ.
        detailItem.setOut_amount_(data.getDouble("OriAmount_"));
        // 分摊金额
        detailItem.setCost_inup_(inWAP);
        // Num_ times inWAP is rounded to 2 decimals; a null inWAP throws NullPointerException
        // here.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
