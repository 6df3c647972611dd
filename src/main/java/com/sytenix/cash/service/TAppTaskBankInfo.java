/*
 * Maintains monthly bank balances. calBankYM recalculates balances from a start month up to the
 * current date. It does this by registering document sources and a bank book on a ResetManager,
 * executing it, and then recording a history entry. carryForwardBank copies the previous month's
 * closing BankAmount rows into the current month as opening rows, skipping banks that already have
 * a current-month row. It then revalues current-month rows of non-default-currency banks at each
 * currency's newest rate.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.services.book.AC_TranH;
import com.sytenix.ap.services.book.APCashH;
import com.sytenix.ap.services.book.APDeptH;
import com.sytenix.ap.services.book.TranA2H;
import com.sytenix.ar.services.book.ARCashH;
import com.sytenix.ar.services.book.TranB2H;
import com.sytenix.cash.service.book.BankTaskBook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.ord.services.book.TranB1H;

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-10-13")
public class TAppTaskBankInfo extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTaskBankInfo.class);
    /**
     * Filled by Spring autowiring for instances the container creates. updateExchangeRate reads
     * the default currency through it.
     */
    @Autowired
    public CurrencyRate currencyRate;

    public TAppTaskBankInfo() {
        super();
    }

    public TAppTaskBankInfo(CustomService owner) {
        // Shares the owner's session, so company-scoped calls such as getCorpNo act for the same
        // context as the owner.
        this.setSession(owner.getSession());
    }

    // 输入参数：YM 年月
    public boolean calBankYM() throws Exception {
        // YM and the initial month are compared as integers, so both must be digit-only year-month
        // text, or parseInt throws.
        DataRow headIn = dataIn().head();
        // 查询年月
        String ym = headIn.getString("YM");
        DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));
        String initYM = AccInitYearMonth.getYearMonth(this);
        DataValidateException.stopRun(Lang.as("期初年月不允许为空"), Utils.isEmpty(initYM));
        // 取大者
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
            // The recalculation never starts before the initial month. For example, YM 202301 with
            // an initial month of 202306 starts at 202306.
            ym = initYM;
        }
        // 处理日期
        ResetManager bm = new ResetManager(this);
        bm.setDateRange(new Datetime(ym), new Datetime(), true);
        bm.setInitMonth(initYM);
        bm.addSource(new APCashH());
        bm.addSource(new APDeptH());
        bm.addSource(new ARCashH());
        bm.addSource(new TranA2H());
        bm.addSource(new TranB1H());
        bm.addSource(new TranB2H());
        bm.addSource(new AC_TranH());
        bm.addBook(new BankTaskBook());
        bm.execute();

        String tempStr = Lang.as("银行存款回算执行完成");
        HistoryLevel.Month3.append(this, tempStr);
        return true;
    }

    public boolean carryForwardBank() throws WorkingException, DataValidateException {
        log.debug("正在处理corpNo:{}", this.getCorpNo());

        // Both months come from the system clock, so the carried-from and carried-to months depend
        // on when this runs.
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();
        BatchScript bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_,InitExRate_,LocalInitAmount_,EndExRate_,LocalEndAmount_)", "BankAmount");
        // Each new row takes the previous EndAmount_ as both its opening and closing amount, with
        // zero in and out, and the previous EndExRate_ for both rates. For example, an end amount
        // of 1000 at rate 7.1 gives LocalInitAmount_ 7100 and LocalEndAmount_ 0 until
        // updateExchangeRate sets it.
        bs.add("select CorpNo_,%s,BankCode_,EndAmount_,0,0,EndAmount_,EndExRate_,EndAmount_*EndExRate_,EndExRate_,0", yearMonth);
        bs.add("from %s t ", "BankAmount");
        bs.add("where t.CorpNo_='%s' and t.YM_=%s ", this.getCorpNo(), proirMonth);
        // Banks that already have a current-month row are skipped, so running this again in the
        // same month adds no duplicates.
        bs.add("and not exists(select * from %s ", "BankAmount");
        bs.add("where CorpNo_='%s' and BankCode_=t.BankCode_ and YM_=%s)", this.getCorpNo(), yearMonth);
        bs.exec();
        this.updateExchangeRate(yearMonth);
        return true;
    }

    /**
     * Selects current-month rows whose bank currency, found by joining scmbank on the bank name,
     * differs from the default currency. Each row is edited in place with the currency's newest
     * rate, or 1.0 when no currency record exists. For example, 1000 at 7.1 sets LocalEndAmount_
     * to 7100.
     */
    private void updateExchangeRate(String yearMonth) throws WorkingException, DataValidateException {
        var query = new MysqlQuery(this);
        query.add("select b.*,s.Currency_ from %s b", "BankAmount");
        query.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.BankCode_=s.Name_", "scmbank");
        query.add("where b.CorpNo_='%s' and b.YM_=%s and s.Currency_<>'%s'", this.getCorpNo(), yearMonth, currencyRate.getDefaultCurrency(this));
        query.open();

        while (query.fetch()) {
            double newRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, query.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0);
            query.edit();
            query.setValue("EndExRate_", newRate);
            query.setValue("LocalEndAmount_", query.getDouble("EndAmount_") * newRate);
            query.post();
        }
    }

}
