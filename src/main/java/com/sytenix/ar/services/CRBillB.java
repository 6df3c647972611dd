/*
 * Feeds confirmed receivable-bill lines into the book run as CRIVAmountData movements, which
 * CRIVAmountBook and CRIVTaskAmountBook accept and total per obj_code_. open must run before
 * output. It builds and opens a header/body query over the BatchManager's company and period, and
 * output then reads that result once. Bill types returned by SvrCrBillType.getInitCrType are
 * excluded, and that list is kept on the instance after the first non-empty load.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import com.sytenix.ar.entity.InvoiceMonthAmountEntity;
import com.sytenix.ar.services.book.CRIVAmountData;

import java.util.List;

@LastModified(main = "王明", name = "王明", date = "2024-04-16")
public class CRBillB implements IBookSource {
    private MysqlQuery ds;

    private List<String> typeList;

    @Override
    public void open(BatchManager manage) {
        if (Utils.isEmpty(typeList)) {
            DataSet initCrType = SvrCrBillType.getInitCrType(manage);
            typeList = initCrType.records().stream().map(m -> m.getString("type_code_")).toList();
        }

        ds = new MysqlQuery(manage);
        ds.add("select h.CusCode_,h.TBDate_,b.Amount_,b.SrcTB_ from %s h", "crbillh");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "crbillb");
        ds.add("where h.CorpNo_='%s' and h.Final_=1 and b.Final_=1", manage.getCorpNo());
        // A past book month is bounded by dateFrom and dateTo, while the current month has no
        // upper bound, so lines dated after dateTo still count.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        }
        if (!Utils.isEmpty(typeList)) {
            // Several types need a NOT IN list and a single type needs a plain inequality, while
            // an empty list adds no type filter at all.
            if (typeList.size() > 1) {
                ds.add("and h.CrBillType_ not in (" + "'" + String.join("','", typeList) + "')");
            } else {
                ds.add("and h.CrBillType_<>'%s'", typeList.get(0));
            }
        }

        ds.open();
    }

    @Override
    public void output(BookDataList list) throws Exception {
        List<String> listCR = InvoiceMonthAmountEntity.listCR;
        while (ds.fetch()) {// 增加金额
            // Only lines whose SrcTB_ is in InvoiceMonthAmountEntity.listCR become movements, with
            // the line amount as addAmount and nothing set for finishAmount.
            if (listCR.contains(ds.getString("SrcTB_"))) {
                CRIVAmountData crivData = new CRIVAmountData();
                crivData.setObjCode(ds.getString("CusCode_"));
                crivData.setDate(ds.getFastDate("TBDate_"));
                crivData.setAddAmount(ds.getDouble("Amount_"));
                list.add(crivData);
            }
        }
    }
}
