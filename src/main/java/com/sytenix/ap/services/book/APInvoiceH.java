/*
 * Book source over finalized supplier invoice headers of type VP in the manager's date window.
 * Each row yields two records: an AP invoice amount in the supplier's currency, and an
 * input-invoice finish amount. Red invoices are negated in both. The AP and the invoice
 * recalculation services both add this source.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import java.util.Optional;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * 应付单发票输入 对应供应商变更AP-应付账的记账设置
 */
@LastModified(name = "王五", date = "2024-01-25")
public class APInvoiceH implements IBookSource {
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select ObjCode_,TBDate_,Amount_,IsRed_ from %s", "t_invoice_h");
        // VP is the only invoice type read; the type condition is part of the query itself.
        ds.add("where CorpNo_='%s' and TB_='%s'", manage.getCorpNo(), TBType.VP.name());
        // 如果不是本时期，则过滤时间
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.add("and Final_=1");
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws Exception {
        // An empty result returns at once, before the batch supplier lookup runs.
        if (ds.eof()) {
            return;
        }
        // 根据供应商ID取得对应币别
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(ds, SupInfoEntity.class);
        while (ds.fetch()) {
            APAmountData data = new APAmountData();
            data.setObjCode(ds.getString("ObjCode_"));
            data.setDate(ds.getFastDate("TBDate_"));
            Optional<SupInfoEntity> optional = sup.get(ds.getString("ObjCode_"));
            // A supplier that is not found falls back to CNY.
            data.setCurrency(optional.isPresent() ? optional.get().getCurrency_() : "CNY");
            // 根据是不是红票 显示正负数
            data.setIvAmount(ds.getBoolean("IsRed_") ? ds.getDouble("Amount_") * -1 : ds.getDouble("Amount_"));
            list.add(data);

            // 额外要增加一笔CPIV 汇总对应进项发票的数额
            CPIVAmountData cpivData = new CPIVAmountData();
            cpivData.setObjCode(ds.getString("ObjCode_"));
            cpivData.setDate(ds.getFastDate("TBDate_"));
            cpivData.setFinishAmount(ds.getBoolean("IsRed_") ? ds.getDouble("Amount_") * -1 : ds.getDouble("Amount_"));
            list.add(cpivData);
        }

    }

}
