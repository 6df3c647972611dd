/*
 * Reads one month's approved TranC2H/TranC2B lines of type AE for the current corporation and
 * keeps those at the requested part level unchanged. addStockCostDetail splits rows by the sign of
 * their amount. A non-negative amount becomes an inbound entity priced from the document in local
 * currency, and a negative one becomes an outbound entity priced at the supplied weighted average.
 * paddingValue then adds or subtracts the entity's quantity and amount in the AE totals and the
 * overall stock and amount, following its Type_ flag.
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
 * 汇总 其他入库单、成品验退入库单
 *
 */
@Component
public class TotalCostCalAE implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        //其他入库单、成品验退入库单
        MysqlQuery queryC2 = new MysqlQuery(handle);
        queryC2.add("select h.TB_,h.ExRate_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.OriAmount_,b.OriUP_,b.CWCode_");
        queryC2.add("from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereC2.eq("h.TB_", TBType.AE.name()).eq("h.Status_", 1);
        whereC2.build();
        queryC2.open();

        DataSet data = new DataSet();
        while (queryC2.fetch()) {
            // 根据部件等级信息过滤TBNo至StockCostDetail
            String partCode = queryC2.getString("PartCode_");
            // Parts absent from partLevel count as level 0.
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
        double num = Optional.ofNullable(totalItem.getNum_AE_()).orElse(0.0);
        double amount = Optional.ofNullable(totalItem.getAmount_AE_()).orElse(0.0);
        double endStock = Optional.ofNullable(totalItem.getStock_()).orElse(0.0);
        double endAmount = Optional.ofNullable(totalItem.getAmount_()).orElse(0.0);
        // Type_ true adds and false subtracts, so an outbound detail of 3 units and 37.50 lowers
        // Num_AE_, Amount_AE_, Stock_ and Amount_ by those values. Null totals start from zero.
        if (item.getType_()) {
            totalItem.setNum_AE_(Utils.roundTo(num + numAdd, -4));
            totalItem.setAmount_AE_(Utils.roundTo(amount + amountAdd, -2));
            totalItem.setStock_(endStock + numAdd);
            totalItem.setAmount_(endAmount + amountAdd);
        } else {
            totalItem.setNum_AE_(Utils.roundTo(num - numAdd, -4));
            totalItem.setAmount_AE_(Utils.roundTo(amount - amountAdd, -2));
            totalItem.setStock_(endStock - numAdd);
            totalItem.setAmount_(endAmount - amountAdd);
        }
    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        double amount = data.getDouble("OriAmount_");
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AE.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));

        // The branch follows the sign of OriAmount_, not of Num_, and a zero amount counts as
        // inbound.
        if (amount >= 0) {
            detailItem.setNum_(data.getDouble("Num_"));
            detailItem.setType_(true);
            // The unit price and amount are converted with ExRate_ and left unrounded.
            detailItem.setCost_inup_(data.getDouble("OriUP_") * data.getDouble("ExRate_"));
            detailItem.setCost_amount_(amount * data.getDouble("ExRate_"));
        } else {
            // The quantity is negated and costed at inWAP, which must be non-null here because it
            // is unboxed. For example, a Num_ of -3 at 12.5 gives a quantity of 3 and a cost of
            // 37.50.
            detailItem.setNum_(data.getDouble("Num_") * -1);
            detailItem.setType_(false);
            detailItem.setCost_inup_(inWAP);
            detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * -1 * inWAP, -2));
        }
        return detailItem;
    }
}
