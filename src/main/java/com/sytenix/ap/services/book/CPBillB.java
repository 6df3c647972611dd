/*
 * Reads the final detail lines of final other payable bills dated within the book period and skips
 * bill types that record initial payables. Each line whose source bill type is in
 * InvoiceMonthAmountEntity.listCP becomes a CPIVAmountData holding the supplier, date and line
 * amount. Call open before output.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import com.sytenix.ap.services.SvrCpBillType;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import java.util.List;

/**
 * 其它应付单明细中，来源单别属于发票统计范围的计入发票进销数据
 */
@LastModified(main = "陈明", name = "陈明", date = "2024-04-16")
public class CPBillB implements IBookSource {

    private MysqlQuery ds;
    /**
     * Cached across calls and loaded only while empty, so the type lookup runs once per instance.
     */
    private List<String> typeList;

    @Override
    public void open(BatchManager manage) {
        if (Utils.isEmpty(typeList)) {
            DataSet initCpType = SvrCpBillType.getInitCpType(manage);
            typeList = initCpType.records().stream().map(m -> m.getString("type_code_")).toList();
        }
        ds = new MysqlQuery(manage);
        ds.add("select h.SupCode_,h.TBDate_,b.Amount_,b.SrcTB_ from %s h", "cpbillh");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "cpbillb");
        ds.add("where h.CorpNo_='%s' and h.Final_=1 and b.Final_=1", manage.getCorpNo());
        // When the book month is the current month there is no upper date bound, so bills dated
        // later than the period end are read too.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        }
        // 去掉初始化应付金额的单据
        if (!Utils.isEmpty(typeList)) {
            if (typeList.size() > 1) {
                // Two or more types become a list such as not in ('A','B'); a single type uses <>
                // instead.
                ds.add("and h.CpBillType_ not in ('" + String.join("','", typeList) + "')");
            } else {
                ds.add("and h.CpBillType_<>'%s'", typeList.get(0));
            }
        }
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws Exception {
        List<String> srctbs = InvoiceMonthAmountEntity.listCP;
        while (ds.fetch()) {
            // Lines from other source types are skipped and produce no data.
            if (srctbs.contains(ds.getString("SrcTB_"))) {
                CPIVAmountData cpivData = new CPIVAmountData();
                cpivData.setObjCode(ds.getString("SupCode_"));
                cpivData.setDate(ds.getFastDate("TBDate_"));
                cpivData.setAddAmount(ds.getDouble("Amount_"));
                list.add(cpivData);
            }
        }
    }

}
