/*
 * Builds one APAmountData per final other payable bill dated within the book period, skipping the
 * bill types used for initial payables. The header amount becomes the bill amount. The detail
 * lines' summed AddAmount_ and ReduceAmount_ become the credit and the return/allowance amounts.
 * Call open before output.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import com.sytenix.ap.services.SvrCpBillType;

import java.util.List;

import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * 其它应付单
 */
@LastModified(main = "王建国", name = "王建国", date = "2024-04-12")
public class CPBillH implements IBookSource {

    private MysqlQuery ds;
    private List<String> typeList;

    @Override
    public void open(BatchManager manage) {
        // Filled once and reused on later open calls while it is not empty.
        if (Utils.isEmpty(typeList)) {
            DataSet initCpType = SvrCpBillType.getInitCpType(manage);
            typeList = initCpType.records().stream().map(m -> m.getString("type_code_")).toList();
        }
        ds = new MysqlQuery(manage);
        ds.add("select h.SupCode_,h.TBDate_,h.Currency_,h.Amount_,h.CpBillType_");
        ds.add(",sum(b.AddAmount_) as AddAmount_,sum(b.ReduceAmount_) as ReduceAmount_");
        ds.add("from %s h", "cpbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        ds.add("where h.CorpNo_='%s'", manage.getCorpNo());
        // When the book month is the current month, only the lower date bound applies.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.add("and h.Final_=1");
        // 去掉初始化应付金额的单据
        if (!Utils.isEmpty(typeList)) {
            if (typeList.size() > 1) {
                ds.add("and h.CpBillType_ not in ('" + String.join("','", typeList) + "')");
            } else {
                ds.add("and h.CpBillType_<>'%s'", typeList.get(0));
            }
        }
        // Grouping by bill number gives one row per bill, so header columns appear once while
        // detail amounts are summed.
        ds.add("group by h.TBNo_");
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws Exception {
        for (DataRow row : ds) {
            // 应付金额及贷项、退货折让金额
            var apData = new APAmountData();
            apData.setObjCode(row.getString("SupCode_"));
            apData.setDate(row.getFastDate("TBDate_"));
            apData.setCurrency(row.getString("Currency_"));
            // Example: a bill with amount 500 and detail AddAmount_ values 100 and 50 gives a bill
            // amount of 500 and a credit amount of 150.
            apData.setBillAmount(row.getDouble("Amount_"));
            apData.setAddCrCpAmount(row.getDouble("AddAmount_"));
            apData.setBackCrCpAmount(row.getDouble("ReduceAmount_"));
            list.add(apData);
        }
    }

}
