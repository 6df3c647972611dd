/*
 * Feeds the month's sales invoices into the book run. open selects the corp's final VR invoices by
 * the same date rule as the other sources and keeps the manager for later. output must run after
 * open. For each invoice it emits the signed amount as an invoiced receivable amount of the
 * customer and as a finished amount of the invoice summary.
 */
package com.sytenix.ar.services.book;

import java.util.Optional;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * 销售发票 of the month: the invoiced amount of each customer (red invoices negative), and the same sum
 * for the sales invoice summary.
 */
public class ARInvoiceH implements IBookSource {
    private MysqlQuery ds;
    private BatchManager manage;

    @Override
    public void open(BatchManager manage) {
        this.manage = manage;
        ds = new MysqlQuery(manage);
        ds.add("select ObjCode_,TBDate_,Amount_,IsRed_ from %s", "t_invoice_h");
        ds.add("where CorpNo_='%s' and TB_='%s'", manage.getCorpNo(), TBType.VR.name());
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
        // With no invoices, the customer cache is never loaded.
        if (ds.eof())
            return;
        // A batch lookup of customer records, used only to find each invoice's currency.
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(manage, CusInfoEntity.class);
        while (ds.fetch()) {
            // A red invoice counts negative, e.g. a red 500 becomes -500.
            double amount = ds.getBoolean("IsRed_") ? ds.getDouble("Amount_") * -1 : ds.getDouble("Amount_");
            ARAmountData data = new ARAmountData();
            data.setCusCode(ds.getString("ObjCode_"));
            data.setDate(ds.getFastDate("TBDate_"));
            Optional<CusInfoEntity> optional = cus.get(ds.getString("ObjCode_"));
            // A customer with no record falls back to CNY.
            data.setCurrency(optional.isPresent() ? optional.get().getCurrency_() : "CNY");
            data.setIvAmount(amount);
            list.add(data);

            // The same signed amount goes to the invoice summary, so both totals agree.
            CRIVAmountData crivData = new CRIVAmountData();
            crivData.setObjCode(ds.getString("ObjCode_"));
            crivData.setDate(ds.getFastDate("TBDate_"));
            crivData.setFinishAmount(amount);
            list.add(crivData);
        }
    }

}
