/*
 * Reads one month's approved purchase lines of type AB for the current corporation. It keeps the
 * lines whose part is at the requested level and restates each line's amount in local currency
 * without tax. The returned rows carry every column that addStockCostDetail reads to build an
 * inbound detail entity. paddingValue then adds that entity's quantity and cost into the AB totals
 * and into the overall stock and amount of a total entity.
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
 * 汇总 料品采购数量、金额计算
 *
 */
@Component
public class TotalCostCalAB implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        // The window runs from the start to the end of the month given by ym, and between in the
        // where clause keeps both ends.
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        //采购单据
        MysqlQuery queryA2 = new MysqlQuery(handle);
        queryA2.add("select h.ExRate_,h.TB_, b.TBNo_,b.It_,h.TaxRate_,b.PartCode_,");
        queryA2.add("b.Num_,b.OriAmount_,b.OriUP_,b.CWCode_");
        queryA2.add("from %s h", "TranA2H");
        queryA2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere whereA2 = queryA2.addWhere();
        whereA2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereA2.eq("h.TB_", TBType.AB.name()).eq("h.Status_", 1);
        whereA2.build();
        queryA2.open();

        DataSet data = new DataSet();
        while (queryA2.fetch()) {
            // 根据部件等级信息过滤TBNo至StockCostDetail
            String partCode = queryA2.getString("PartCode_");
            // Parts missing from partLevel count as level 0, so a call with level 0 also takes
            // every part that has no level entry.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            data.append();
            data.copyRecord(queryA2.current());

            //计算本币不含税金额
            double amount = Utils.roundTo(queryA2.getDouble("OriAmount_") * queryA2.getDouble("ExRate_") / (1 + queryA2.getDouble("TaxRate_")), -2);
            data.setValue("OriAmount_", amount);
        }
        return data;
    }

    /**
     * Null totals start from zero. The AB quantity is rounded to four decimals and the AB amount
     * to two, while the running Stock_ and Amount_ are added unrounded. For example, a null
     * Num_AB_ plus a detail of 5 becomes 5.
     */
    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {
        double numAdd = item.getNum_();
        double amountAdd = item.getCost_amount_();
        double num = Optional.ofNullable(totalItem.getNum_AB_()).orElse(0.0);
        double amount = Optional.ofNullable(totalItem.getAmount_AB_()).orElse(0.0);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0.0);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0.0);
        totalItem.setNum_AB_(Utils.roundTo(num + numAdd, -4));
        totalItem.setAmount_AB_(Utils.roundTo(amount + amountAdd, -2));
        totalItem.setStock_(endStock + numAdd);
        totalItem.setAmount_(endAmount + amountAdd);
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AB.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setType_(true);
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        detailItem.setCost_inup_(data.getDouble("OriUP_"));
        // This is the converted tax-exclusive amount written by queryTotalCost, not the raw
        // document amount.
        detailItem.setCost_amount_(data.getDouble("OriAmount_"));
        return detailItem;
    }
}
