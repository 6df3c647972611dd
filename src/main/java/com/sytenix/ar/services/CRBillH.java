/*
 * Turns each confirmed receivable bill of the batch period into one ARAmountData, carrying the
 * header amount and currency together with the totals of its lines' added and reduced amounts.
 * open builds and opens the query, so it must precede output, which reads each resulting row once.
 * Bill types from SvrCrBillType.getInitCrType are left out. That list is loaded once per instance
 * unless it comes back empty.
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

import java.util.List;

import site.diteng.common.ar.services.book.data.ARAmountData;

@LastModified(main = "陈刚", name = "陈刚", date = "2024-04-12")
public class CRBillH implements IBookSource {
    private MysqlQuery ds;

    private List<String> typeList;

    @Override
    public void open(BatchManager manage) {
        if (Utils.isEmpty(typeList)) {
            DataSet initCrType = SvrCrBillType.getInitCrType(manage);
            typeList = initCrType.records().stream().map(m -> m.getString("type_code_")).toList();
        }

        ds = new MysqlQuery(manage);
        ds.add("select h.CusCode_,h.TBDate_,h.Currency_,h.Amount_,h.CrBillType_");
        ds.add(",sum(b.AddAmount_) as AddAmount_,sum(b.ReduceAmount_) as ReduceAmount_");
        ds.add("from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
            "crbillb");
        ds.add("where h.CorpNo_='%s'", manage.getCorpNo());
        // A past book month is limited to dateFrom through dateTo, while the current month is
        // limited only by dateFrom, so bills dated later are included.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        }
        // Only the header must be final here, so body rows are summed whatever their own Final_
        // flag is.
        ds.add("and h.Final_=1");
        if (!Utils.isEmpty(typeList)) {
            if (typeList.size() > 1) {
                ds.add("and h.CrBillType_ not in (" + "'" + String.join("','", typeList) + "')");
            } else {
                ds.add("and h.CrBillType_<>'%s'", typeList.get(0));
            }
        }
        // Grouping per bill number makes AddAmount_ and ReduceAmount_ the sums over that bill's
        // lines; for example, lines adding 10 and 5 give 15 on the bill's one row.
        ds.add("group by h.TBNo_");
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws Exception {
        while (ds.fetch()) {
            ARAmountData data = new ARAmountData();
            data.setCusCode(ds.getString("CusCode_"));
            data.setDate(ds.getFastDate("TBDate_"));
            data.setCurrency(ds.getString("Currency_"));
            data.setBillAmount(ds.getDouble("Amount_"));
            data.setAddCrCpAmount(ds.getDouble("AddAmount_"));
            data.setBackCrCpAmount(ds.getDouble("ReduceAmount_"));
            list.add(data);
        }
    }
}
