/*
 * Reads one month's approved TranB3H/TranB3B lines of type AH for the current corporation. Each
 * line whose part is at the requested level becomes two rows with the same quantity: one for
 * TarCWCode_ marked Type_ true and one for SrcCWCode_ marked Type_ false. addStockCostDetail
 * prices both rows at the supplied weighted average. paddingValue leaves the total entity
 * unchanged, so these details do not move any totals through this class.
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

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.cost.entity.StockCostTotalEntity;

/**
 * 汇总 仓库转移单
 *
 */
@Component
public class TotalCostCalAH implements ITotalCostCal {

    @Override
    public DataSet queryTotalCost(IHandle handle, String ym, Map<String, Integer> partLevel, int level) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        //仓库转移单
        MysqlQuery queryB2 = new MysqlQuery(handle);
        queryB2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.SrcCWCode_,b.TarCWCode_");
        queryB2.add("from %s h", "TranB3H");
        queryB2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB3B");
        SqlWhere whereB2 = queryB2.addWhere();
        whereB2.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", start, end);
        whereB2.eq("h.TB_", TBType.AH.name()).eq("h.Status_", 1);
        whereB2.build();
        queryB2.open();
        DataSet data = new DataSet();
        while (queryB2.fetch()) {
            // 根据部件等级信息过滤TBNo至StockCostDetail
            String partCode = queryB2.getString("PartCode_");
            // Parts absent from partLevel count as level 0.
            if (partLevel.getOrDefault(partCode, 0) != level) {
                continue;
            }
            // Both rows share TBNo_, It_ and Num_ and differ only in CWCode_ and Type_. Values are
            // copied with getString, so It_ and Num_ enter the row as text.
            data.append();
            data.setValue("TBNo_", queryB2.getString("TBNo_"));
            data.setValue("It_", queryB2.getString("It_"));
            data.setValue("PartCode_", queryB2.getString("PartCode_"));
            data.setValue("Num_", queryB2.getString("Num_"));
            data.setValue("CWCode_", queryB2.getString("TarCWCode_"));
            data.setValue("Type_", true);
            data.append();
            data.setValue("TBNo_", queryB2.getString("TBNo_"));
            data.setValue("It_", queryB2.getString("It_"));
            data.setValue("PartCode_", queryB2.getString("PartCode_"));
            data.setValue("Num_", queryB2.getString("Num_"));
            data.setValue("CWCode_", queryB2.getString("SrcCWCode_"));
            data.setValue("Type_", false);
        }
        return data;
    }

    /**
     * Left empty, so a transfer detail changes neither per-type figures nor Stock_ or Amount_ of
     * the total entity.
     */
    @Override
    public void paddingValue(StockCostDetailEntity item, StockCostTotalEntity totalItem) {

    }

    @Override
    public StockCostDetailEntity addStockCostDetail(DataRow data, String ym, Double inWAP) {
        StockCostDetailEntity detailItem = new StockCostDetailEntity();
        detailItem.setYm_(ym);
        detailItem.setTb_(TBType.AH.name());
        detailItem.setTb_no_(data.getString("TBNo_"));
        detailItem.setIt_(data.getInt("It_"));
        detailItem.setPart_code_(data.getString("PartCode_"));
        detailItem.setCw_code_(data.getString("CWCode_"));
        detailItem.setNum_(data.getDouble("Num_"));
        // Type_ is taken from the row: true for the target warehouse row, false for the source
        // row.
        if (data.getBoolean("Type_")) {
            detailItem.setType_(true);
        } else {
            detailItem.setType_(false);
        }
        detailItem.setCost_inup_(inWAP);
        // Both rows of one line get the same cost; for example, 10 units at 3.5 give 35.00 each.
        // inWAP must be non-null because it is unboxed.
        detailItem.setCost_amount_(Utils.roundTo(data.getDouble("Num_") * inWAP, -2));
        return detailItem;
    }
}
