/*
 * Recalculates accounts payable balances from a chosen month up to now, and carries last month's
 * AP closing balances into the current month. calAPYM reads "YM" from the request head and moves
 * it forward to the company's initial year-month if it is earlier. It then feeds a set of book
 * sources into a ResetManager, which drives them into APTaskAmountBook. carryForwardAP is a
 * separate SQL step on the ARAPamount table that inserts only rows the current month lacks.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ap.services.book.APCashH;
import com.sytenix.ap.services.book.APDeptH;
import com.sytenix.ap.services.book.APInvoiceH;
import com.sytenix.ap.services.book.APTaskAmountBook;
import com.sytenix.ap.services.book.CPBillH;
import com.sytenix.ap.services.book.TranA2H;
import com.sytenix.charge.services.TranAUH;
import com.sytenix.pa.services.WareafH;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.cargo.services.ArrangeCarAP;
import site.diteng.common.stock.bo.TranC2H;

/**
 * 处理应付账回算
 */
@LastModified(name = "张三", date = "2023-12-19")
@Component
@Scope("prototype")
public class TAppTaskTranAP extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTaskTranAP.class);
    /**
     * Read only to decide whether the ArrangeCarAP source joins the recalculation.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Throws DataValidateException when YM is empty; otherwise returns true, including when
     * nothing is recalculated because no initial month is set.
     */
    public boolean calAPYM() throws Exception {
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM");
        DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

        // 一些参数设置 YYYYMM
        String initYM = AccInitYearMonth.getYearMonth(this);
        // With no initial year-month there is no base to recalculate from, so this reports success
        // and does no work.
        if (Utils.isEmpty(initYM)) {
            return true;
        }

        // Both values are YYYYMM digit strings compared as integers, so a start earlier than the
        // initial month is clamped up to it; a non-numeric value throws NumberFormatException
        // here.
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
            ym = initYM;
        }

        // The manager is given the date range, the initial month, the sources and the book, and
        // only then executed, so all setup must come before execute().
        ResetManager bm = new ResetManager(this);
        // 确定要追算的日期范围
        bm.setDateRange(new Datetime(ym), new Datetime(), true);
        bm.setInitMonth(initYM);
        // #############添加数据源###############
        bm.addSource(new APCashH());
        bm.addSource(new TranA2H());
        bm.addSource(new APDeptH());
        bm.addSource(new TranC2H());
        bm.addSource(new CPBillH());
        bm.addSource(new WareafH());
        bm.addSource(new APInvoiceH());
        bm.addSource(new TranAUH());
        // ArrangeCarAP rows join the AP totals only when this server flag is on.
        if (serverConfig.isFplOriginal()) {
            bm.addSource(new ArrangeCarAP());
        }
        // #############添加书记结果###############
        bm.addBook(new APTaskAmountBook());

        // 开始执行
        bm.execute();
        String str = Lang.as("应付账款回算执行成功");
        // Records the success message in the three-month history log for this handle.
        HistoryLevel.Month3.append(this, str);
        return true;
    }

    // 结存子程序
    public boolean carryForwardAP() {
        // Copies each AP balance row of the prior month for this company into the current month,
        // with the closing amount as both opening and closing and every movement column zero.
        log.debug("正在处理corpNo: {}", this.getCorpNo());
        // The prior month is the current date moved back one month through Datetime, so the year
        // changes correctly when the current month is the first of the year.
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();
        BatchScript bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,TB_,ObjCode_,Currency_,", "ARAPamount");
        bs.add("InitAmount_,AddAmount_,BackAmount_,ActualAmount_,AdjAmount_,EndAmount_)");
        bs.add("select CorpNo_,%s,'%s',ObjCode_,Currency_,EndAmount_,0,0,0,0,EndAmount_", yearMonth, TBType.AP.name());
        bs.add("from %s t ", "ARAPamount");
        bs.add("where t.CorpNo_='%s' and t.YM_=%s and t.TB_='AP'", getCorpNo(), proirMonth);
        // The NOT EXISTS guard is keyed on company, type, object code, currency and month, so a
        // rerun inserts nothing twice and leaves rows already present this month unchanged.
        bs.add("and not exists(select * from %s ", "ARAPamount");
        bs.add("where CorpNo_='%s' and TB_='AP' and ObjCode_=t.ObjCode_ and Currency_=t.Currency_ and YM_=%s)", getCorpNo(), yearMonth);
        bs.exec();

        return true;
    }

}
