/*
 * Maintains project account balances with two tasks: calItemAccYM recomputes balances from a given
 * month up to today, and carryForwardItemAcc copies last month's ending balances into the current
 * month. The recompute runs a ResetManager that reads voucher lines from an AC_TranB source and
 * writes them into an ItemAccTaskBook. The carry-forward is a single insert-select on
 * ac_accounting_amount.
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
import com.sytenix.accounting.services.book.ItemAccTaskBook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
@Scope("prototype")
public class SvrItemAccAmount extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(SvrItemAccAmount.class);

    // 项目科目余额回算
    public boolean calItemAccYM() throws Exception {
        DataRow headIn = this.dataIn().head();
        var ym = headIn.getString("YM"); // 202306
        DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

        // 期初
        var initYM = AccGeneralInitYearMonth.getYearMonth(this);
        DataValidateException.stopRun(Lang.as("期初年月不允许为空"), Utils.isEmpty(initYM));
        // Months are compared as yyyymm integers; e.g. 202212 with an opening month of 202301 is
        // moved up to 202301.
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
            ym = initYM;
        }

        ResetManager bm = new ResetManager(this);
        bm.setInitMonth(initYM);
        // The range runs from the chosen month to the current date.
        bm.setDateRange(new Datetime(ym), new Datetime(), true);

        // 设置要处理的账务数据来源对象(必须)
        var tranB = new AC_TranB();
        // 设置要往那些账页写入数据(可多选)
        var book = new ItemAccTaskBook();
        // Source and book must both be registered before execute is called.
        bm.addSource(tranB);
        bm.addBook(book);
        // 开始执行回算任务
        bm.execute();

        var tempStr = Lang.as("项目科目余额回算执行完成");
        HistoryLevel.Month3.append(this, tempStr);
        return true;
    }


    // 结转下月
    public boolean carryForwardItemAcc() {
        log.debug("正在处理corpNo: {}", this.getCorpNo());
        // Both months are taken from the system clock, so the result depends on when the task
        // runs.
        var proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        var yearMonth = new Datetime().getYearMonth();
        // 上月早于开账年月则不结转
        if(AccGeneralInitYearMonth.isLtAccOpening(this, proirMonth)){
            return true;
        }
        var bs = new BatchScript(this);
        bs.add("insert into %s(corp_no_,ym_,code_,parent_code_,", "ac_accounting_amount");
        bs.add("acc_code_,init_amount_,dr_amount_,cr_amount_,end_amount_,update_user_,update_time_,update_key_)");
        // Each new row starts with the previous month's ending amount as both its opening and
        // ending amounts, with zero debit and credit; all rows from one call share a single
        // generated update key.
        bs.add("select corp_no_,%s,code_,parent_code_,acc_code_,end_amount_,0,0,end_amount_,", yearMonth);
        bs.add("update_user_,now(),'%s'", Utils.newGuid());
        bs.add("from %s t ", "ac_accounting_amount");
        bs.add("where t.corp_no_='%s' and t.ym_='%s' ", this.getCorpNo(), proirMonth);
        // Pairs of code and acc_code_ that already exist in the current month are skipped, so
        // running the task again does not duplicate rows.
        bs.add("and not exists(select * from %s ", "ac_accounting_amount");
        bs.add("where corp_no_='%s' and ym_='%s' and code_=t.code_ and acc_code_=t.acc_code_)", this.getCorpNo(), yearMonth);
        bs.exec();
        return true;
    }
}
