/*
 * Reads one month's approved TranB2H/TranB2B lines of type AG for the current corporation,
 * returning CusCode_ as ObjCode_ along with SalesCode_ and the line amount. Only lines whose part
 * is at the requested level are kept. addStockCostDetail keeps the document amount as the outgoing
 * amount but costs the quantity at the supplied weighted average. paddingValue then adds that
 * quantity and cost into the AG totals and into the overall stock and amount.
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

/**
 * 汇总 销货单
 *
 */
@Component
public class TotalCostCalAG implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        //销货单
        MysqlQuery queryD2 = new MysqlQuery(handle);
        queryD2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.CWCode_,");
        queryD2.add("h.CusCode_ as ObjCode_,h.SalesCode_,b.OriAmount_");
        queryD2.add("from %s h", "TranB2H");
        queryD2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere whereD2 = queryD2.addWhere();
        whereD2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereD2.eq("h.TB_", TBType.AG.name()).eq("h.Status_", 1);
        whereD2.build();
        queryD2.open();
        DataSet data = new DataSet();
        while (queryD2.fetch()) {
            // 根据部件等级信息过滤TBNo至StockCostDetail
            String partCode = queryD2.getString("PartCode_");
            // Parts absent from partLevel count as level 0, so level 0 also picks up unmapped
            // parts.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            data.copyRecord(queryD2.current());
        }
        return data;
    }

    /**
     * Null totals are read as zero. Num_AG_ is rounded to four decimals and Amount_AG_ to two,
     * while Stock_ and Amount_ take the detail's quantity and cost unrounded, with the same sign.
     */
    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        double num = Optional.ofNullable(totalItem.getNum_AG_()).orElse(0.0);
        double amount = Optional.ofNullable(totalItem.getAmount_AG_()).orElse(0.0);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0.0);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0.0);
        totalItem.setNum_AG_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_AG_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock + numAdd);
        totalItem.setAmount_(endAmount + amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AG.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setObj_code_(data.getString("ObjCode_"));
        detailItem.setSales_code_(data.getString("SalesCode_"));
        detailItem.setType_(true);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // Out_amount_ keeps the document's OriAmount_ as it stands, while the cost below comes
        // from inWAP.
        detailItem.setOut_amount_(data.getDouble("OriAmount_"));
        detailItem.setCost_inup_(inWAP);
        // inWAP must be non-null because it is unboxed. For example, 5 units at 20.00 give a cost
        // amount of 100.00.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
