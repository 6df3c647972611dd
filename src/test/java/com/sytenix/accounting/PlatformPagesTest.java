/*
 * Runs platform pages over HTTP with one signed-in client and checks both each page's message and
 * the rows the page changes. signIn runs once before all tests. It keeps the client for the get
 * and post helpers and a handle for reading options outside the pages, and it moves both
 * accounting start months to the current month. Each test seeds rows with update, calls a page,
 * then reads results back with value. The rebuild tests work on current-month rows they insert
 * themselves, while the lock and shop tests use fixed months and dates.
 */
package com.sytenix.accounting;

import static com.sytenix.TestServer.message;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.admin.services.options.corp.EstimatedAccParameter;

/**
 * The platform pages the finance pages link to: the data check's rebuilds (TWebSysDataCheck.cal*), the corp
 * options (TFrmVineOptions), the month lock (TFrmACLockedSet) and the simple bookkeeping summaries
 * (FrmSimpleShopManage).
 */
class PlatformPagesTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Shared by every test: client carries the signed-in session used by get and post, and handle
     * is used to write and read corp options directly.
     */
    private static HttpClient client;
    private static Handle handle;

    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
        handle = new Handle(TestServer.session());
        // Both start months are set to the current month, which is the same month the rebuild
        // tests insert their balance rows into.
        String ym = new Datetime().getYearMonth();
        OptionStore.setCorp(handle, "AccInitYearMonth", ym);
        OptionStore.setCorp(handle, "AccGeneralInitYearMonth", ym);
    }

    @Test
    void payableAndReceivableRebuildsGoBackToTheirSummaries() throws Exception {
        String ym = new Datetime().getYearMonth();
        // Each row opens at 0 but ends at 99 with no documents behind it, so a rebuild that
        // recomputes the balance shows as the ending falling to 0.0000; one row is AP and one is
        // AR.
        String sql = "insert into ARAPamount(CorpNo_,YM_,TB_,ObjCode_,Currency_,InitAmount_,EndAmount_) values(?,?,?,?,'CNY',0,99)";
        update(sql, CORP, ym, "AP", "PPTS1");
        update(sql, CORP, ym, "AR", "PPTC1");
        assertEquals("应付账款回算执行成功", message(get("/forms/TWebSysDataCheck.calAP")));
        assertEquals("应收账款回算执行成功", message(get("/forms/TWebSysDataCheck.calAR")));
        String end = "select EndAmount_ from ARAPamount where CorpNo_=? and YM_=? and ObjCode_=?";
        // value returns the column as text, so the four-decimal form of zero is what gets
        // compared.
        assertEquals("0.0000", value(end, CORP, ym, "PPTS1"));
        assertEquals("0.0000", value(end, CORP, ym, "PPTC1"));
        assertEquals("进项发票汇总回算执行成功", message(get("/forms/TWebSysDataCheck.calCPIV")));
        assertEquals("销项发票汇总回算执行成功", message(get("/forms/TWebSysDataCheck.calCRIV")));
    }

    @Test
    void bankAccountAndStockRebuildsAnswerOnTheirReports() throws Exception {
        String ym = new Datetime().getYearMonth();
        // Same idea for the bank: 0 opening + 77 in - 0 out = 77 is stored, and after the rebuild
        // the ending is expected at 0.0000.
        update("insert into BankAmount(CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_) values(?,?,'PPT银行',0,77,0,77)",
                CORP, ym);
        assertEquals("银行存款回算执行完成", message(get("/forms/TWebSysDataCheck.calBank")));
        assertEquals("0.0000", value("select EndAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_='PPT银行'", CORP, ym));
        assertEquals("项目科目余额回算执行完成", message(get("/forms/TWebSysDataCheck.calItemAcc")));
        assertEquals("对象科目余额回算执行完成", message(get("/forms/TWebSysDataCheck.calObjAcc")));
        // The stock rebuild answers with a longer message, so only a fixed phrase inside it is
        // checked.
        assertTrue(message(get("/forms/TWebSysDataCheck.calStock")).contains("无需回算"));
    }

    @Test
    void optionListedShownAndSaved() throws Exception {
        // The option list must link to the modify form of a named option.
        assertTrue(get("/forms/TFrmVineOptions").contains("TFrmVineOptions.modify?code=CarryForwardAccSettings"));
        // Calling modify with no code must answer with an error message instead of a form.
        assertEquals("参数代码不允许为空！", message(get("/forms/TFrmVineOptions.modify")));
        assertTrue(get("/forms/TFrmVineOptions.modify?code=EstimatedAccParameter").contains("暂估科目参数"));
        // Value_ 1 with opera=submit saves the option; it is then read back through its own class
        // on the shared handle, not through the page.
        assertEquals("保存成功！", message(post("/forms/TFrmVineOptions.modify",
                Map.of("code", "EstimatedAccParameter", "Value_", "1", "opera", "submit"))));
        assertTrue(EstimatedAccParameter.isOn(handle));
    }

    @Test
    void monthClosedAndOpenedAgain() throws Exception {
        // An empty month is refused before anything is locked.
        assertEquals("年月不允许为空", message(post("/forms/TFrmACLockedSet.lock", Map.of("ym", "", "opera", "submit"))));
        assertEquals("209706 已关账", message(get("/forms/TFrmACLockedSet.lock?ym=209706")));
        // Locked_+0 turns the stored flag into a number so it compares as "1" or "0"; 209706 is a
        // fixed month far past any real data.
        String locked = "select Locked_+0 from ACLockedSet where CorpNo_=? and YM_='209706'";
        assertEquals("1", value(locked, CORP));
        // Once locked, the lock page must offer the unlock link for that month.
        assertTrue(get("/forms/TFrmACLockedSet").contains("TFrmACLockedSet.unlock?ym=209706"));
        assertEquals("209706 已取消关账", message(get("/forms/TFrmACLockedSet.unlock?ym=209706")));
        assertEquals("0", value(locked, CORP));
    }

    @Test
    void shopSummariesOfTheDayAndTheWeek() throws Exception {
        // The not-exists guard keeps a rerun from inserting duplicates, since the book numbers are
        // fixed; PayType_ is always 0 and the last bound value is Status_.
        String sql = "insert into bookkeeping(CorpNo_,BookNo_,TBDate_,Mobile_,Amount_,PayType_,Status_) select ?,?,?,?,?,0,? "
                + "from dual where not exists(select 1 from bookkeeping where CorpNo_=? and BookNo_=?)";
        update(sql, CORP, "PPT0302A", "2020-03-02", "13900000001", 30, 1, CORP, "PPT0302A");
        update(sql, CORP, "PPT0302B", "2020-03-02", "13900000002", 5, 1, CORP, "PPT0302B");
        update(sql, CORP, "PPT0302C", "2020-03-02", "", 0, 0, CORP, "PPT0302C");
        String day = get("/forms/FrmSimpleShopManage.dailyCount?TBDate_=2020-03-02");
        // With no status filter, A and B (status 1) are listed and C (status 0) is not; the next
        // request shows that status=0 brings C in.
        assertTrue(day.contains("FrmSimpleBookKeeping?bookNo=PPT0302A") && day.contains("PPT0302B") && !day.contains("PPT0302C"));
        assertTrue(get("/forms/FrmSimpleShopManage.dailyCount?status=0&TBDate_=2020-03-02").contains("PPT0302C"));
        String week = post("/forms/FrmSimpleShopManage.lastSevenDayCount",
                Map.of("TBDate_From", "2020-03-01", "TBDate_To", "2020-03-07", "opera", "submit"));
        // The day's row sums only the two status-1 entries, 30 + 5 = 35 from 2 customers; the
        // whole page is passed as the failure message.
        assertTrue(week.contains("2020-03-02</a></td><td align=\"right\" data-field=\"Amount_\">35</td>"
                + "<td align=\"right\" data-field=\"CusNum_\">2</td>"), week);
        // 1 to 20 March spans more than seven days, so this range must be refused.
        assertEquals("查询日期有误，只能查询7天以内的信息！", message(post("/forms/FrmSimpleShopManage.lastSevenDayCount",
                Map.of("TBDate_From", "2020-03-01", "TBDate_To", "2020-03-20", "opera", "submit"))));
    }

    /**
     * Both helpers go through the shared signed-in client and return only the response body.
     */
    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params).body();
    }
}
