/*
 * Recalculates account balances and rolls month-end balances forward for the current company.
 * calAccYM reads a start year-month from the request and raises it to the opening year-month when
 * it is earlier. It then drives a ResetManager with one AC_TranB source and one AccTaskBook book
 * from that month up to now, and records a history entry. carryForwardAcc copies the previous
 * month's closing amounts in AC_Amount2 into opening rows for the current month with a single
 * insert-select.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.services.book.AC_TranB;
import com.sytenix.accounting.services.book.AccTaskBook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
@Scope("prototype")
public class TAppAccAmount extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppAccAmount.class);

    public boolean calAccYM() throws Exception {
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM");
        DataValidateException.stopRun(Lang.as("\u56de\u7b97\u5e74\u6708\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(ym));
        String initYM = AccGeneralInitYearMonth.getYearMonth(this);
        DataValidateException.stopRun(Lang.as("\u671f\u521d\u5e74\u6708\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(initYM));
        // Both values are compared as integers, so a requested month two months before the opening
        // month starts at the opening month instead.
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) ym = initYM;

        // 科目余额
        ResetManager bm = new ResetManager(this);
        // The source and book must be registered before execute(), which runs the recalculation
        // from the start month up to the current time.
        bm.setInitMonth(initYM);
        bm.setDateRange(new Datetime(ym), new Datetime(), true);
        AC_TranB src = new AC_TranB();
        AccTaskBook book = new AccTaskBook();
        bm.addSource(src);
        bm.addBook(book);
        bm.execute();
        String tempStr = Lang.as("\u79d1\u76ee\u4f59\u989d\u56de\u7b97\u6267\u884c\u5b8c\u6210");
        HistoryLevel.Month3.append(this, tempStr);
        return true;
    }

    // 结转期末到下一个年月的期初，这里面要注意:
    // 1.未设置开账年月或上个月小于开账年月时不拷贝
    // 2.检查本期已经存在的帐目，存在则不再覆盖
    public boolean carryForwardAcc() {
        log.debug("\u6b63\u5728\u5904\u7406corpNo: {}", this.getCorpNo());
        // 获取上月与本期的年月
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();

        String initYM = AccGeneralInitYearMonth.getYearMonth(this);
        // Returns true even when it skips, so callers see success for companies that have nothing
        // to carry forward.
        if (Utils.isEmpty(initYM) || AccGeneralInitYearMonth.isLtAccOpening(this, proirMonth)) {
            return true;
        }
        BatchScript bs = new BatchScript(this);

        // 期末转期初
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,", "AC_Amount2");
        // Each previous-month row becomes a current-month row whose opening and closing amounts
        // both equal the old closing amount, with debit, credit and profit set to zero. For
        // example, an account that closed at 500 starts the month at 500 and ends at 500. All rows
        // inserted by one run share one UpdateKey_ GUID, and the not-exists clause matches on
        // company, account code and month.
        bs.add("CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)");
        bs.add("select CorpNo_,%s,ParentCode_,AccCode_,EndAmount_,0,0,0,EndAmount_,", yearMonth);
        bs.add("UpdateUser_,Now(),'%s'", Utils.newGuid());
        bs.add("from %s t ", "AC_Amount2");
        bs.add("where t.CorpNo_='%s' and t.YM_='%s' ", this.getCorpNo(), proirMonth);
        bs.add("and not exists(select * from %s ", "AC_Amount2");
        bs.add("where CorpNo_='%s' and AccCode_=t.AccCode_ and YM_='%s')", this.getCorpNo(), yearMonth);
        bs.exec();
        return true;

    }

}
