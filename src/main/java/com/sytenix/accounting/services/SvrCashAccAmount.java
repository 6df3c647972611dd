/*
 * Maintains cash-account balances in two ways. calCashAccYM recomputes balances from a given month
 * up to now by replaying AC_TranB entries into a CashAccTaskBook through ResetManager.
 * carryForwardCashAcc opens the current month by copying the previous month's closing balances
 * from ac_accounting_cash_amount.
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
import com.sytenix.accounting.services.book.CashAccTaskBook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;

@Component
@Scope("prototype")
public class SvrCashAccAmount extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(SvrCashAccAmount.class);

    public boolean calCashAccYM() throws Exception {
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM");

        // The start month is required, and so is the corporation's initial month.
        DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

        String initYM = AccInitYearMonth.getYearMonth(this);
        DataValidateException.stopRun(Lang.as("期初年月不允许为空"), Utils.isEmpty(initYM));
        // A start month before the initial month is raised to it; for example, 202301 with an
        // initial month of 202306 recomputes from 202306.
        if (Integer.parseInt(ym) < Integer.parseInt(initYM))
            ym = initYM;

        ResetManager resetManager = new ResetManager(this);
        resetManager.setDateRange(new Datetime(ym), new Datetime(), true);

        AC_TranB tranB = new AC_TranB();
        CashAccTaskBook book = new CashAccTaskBook();
        // The source and the book must both be registered before execute replays the entries.
        resetManager.addSource(tranB);
        resetManager.addBook(book);
        resetManager.execute();

        var tempStr = Lang.as("科目科目余额回算执行完成");
        // Records the completed recomputation in the corporation's history log.
        HistoryLevel.Month3.append(this, tempStr);
        return true;
    }

    public boolean carryForwardCashAcc() {
        log.debug("正在处理corpNo: {}", this.getCorpNo());
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();

        BatchScript batch = new BatchScript(this);
        batch.add("insert into %s(corp_no_,ym_,code_,parent_code_,",
                "ac_accounting_cash_amount");
        batch.add("acc_code_,init_amount_,dr_amount_,cr_amount_,end_amount_,update_user_,update_time_,update_key_)");
        // The previous end amount becomes both the new opening and the new ending amount, with
        // zero debits and credits, until postings change it.
        batch.add("select corp_no_,%s,code_,parent_code_,acc_code_,end_amount_,0,0,end_amount_,",
                yearMonth);
        // One GUID is used as update_key_ for every row this batch inserts.
        batch.add("update_user_,now(),'%s'", Utils.newGuid());
        batch.add("from %s t ", "ac_accounting_cash_amount");
        batch.add("where t.corp_no_='%s' and t.ym_='%s' ", this.getCorpNo(), proirMonth);
        // Rows already present for the current month, matched by code_ and acc_code_, are skipped.
        // Running it again inserts only missing rows.
        batch.add("and not exists(select * from %s ", "ac_accounting_cash_amount");
        batch.add("where corp_no_='%s' and ym_='%s' and code_=t.code_ and acc_code_=t.acc_code_)", this.getCorpNo(),
                yearMonth);
        batch.exec();
        return true;
    }
}
