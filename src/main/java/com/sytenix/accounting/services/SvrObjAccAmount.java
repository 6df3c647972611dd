/*
 * Recomputes and carries forward auxiliary-object account balances for the current company.
 * calObjAccYM reads a start year-month from the request head and raises it to the opening
 * year-month when it is earlier. It then runs a ResetManager that replays AC_TranB entries into an
 * ObjAccTaskBook from that month up to now, and writes a history note. carryForwardObjAcc copies
 * the previous month's rows of ac_accounting_obj_amount into the current month with zero movement,
 * unless the previous month lies before the accounting opening.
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
import com.sytenix.accounting.services.book.ObjAccTaskBook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 科目余额回算计划任务 <br>
 * 回算范围:回算年月~当前日期
 */
@Component
@Scope("prototype")
public class SvrObjAccAmount extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(SvrObjAccAmount.class);

    /**
     * Both YM and the opening year-month must be non-empty; otherwise stopRun aborts before any
     * recompute starts.
     */
    public boolean calObjAccYM() throws Exception {
        DataRow headIn = this.dataIn().head();

        // 回算起始年月
        String ym = headIn.getString("YM");
        DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

        // 期初年月
        String initYM = AccGeneralInitYearMonth.getYearMonth(this);
        DataValidateException.stopRun(Lang.as("期初年月不允许为空"), Utils.isEmpty(initYM));

        // 比期初早, 直接从期初年月开始回算
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
            // Compared as yyyymm integers, YM 202301 is earlier than an opening of 202305, so the
            // recompute starts at 202305 instead.
            ym = initYM;
        }
        // 回算引擎
        ResetManager bm = new ResetManager(this);
        // 设置期初年月(起始)
        bm.setInitMonth(initYM);
        // 回算至当前时间
        bm.setDateRange(new Datetime(ym), new Datetime(), true);
        // 记账来源
        AC_TranB tranB = new AC_TranB();
        // 科目余额账簿
        ObjAccTaskBook book = new ObjAccTaskBook();
        // 添加来源
        bm.addSource(tranB);
        // 添加账簿
        bm.addBook(book);
        // 启动
        bm.execute();

        String tempStr = Lang.as("科目科目余额回算执行完成");
        // Records the completion message in the company history at the Month3 level.
        HistoryLevel.Month3.append(this, tempStr);
        return true;
    }

    /**
     * 结转科目科目余额
     */
    public boolean carryForwardObjAcc() {
        log.debug("正在处理corpNo: {}", getCorpNo());
        // The previous and current months come from the clock, so a run in 202403 copies 202402
        // rows into 202403.
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();

        BatchScript bs = new BatchScript(this);

        // The insert runs only when isLtAccOpening reports that the previous month is not before
        // the accounting opening.
        if (!AccGeneralInitYearMonth.isLtAccOpening(this, proirMonth)) {
            bs.add("insert into %s(corp_no_,ym_,code_,parent_code_,", "ac_accounting_obj_amount");
            bs.add("acc_code_,init_amount_,dr_amount_,cr_amount_,end_amount_,update_user_,update_time_,update_key_)");
            // The prior end_amount_ becomes both the new init_amount_ and end_amount_, and the
            // debit and credit movements are set to 0.
            bs.add("select corp_no_,%s,code_,parent_code_,acc_code_,end_amount_,0,0,end_amount_,", yearMonth);
            // One GUID is generated per call and is shared as update_key_ by every row inserted.
            bs.add("update_user_,now(),'%s'", Utils.newGuid());
            bs.add("from %s t ", "ac_accounting_obj_amount");
            bs.add("where t.corp_no_='%s' and t.ym_='%s' ", getCorpNo(), proirMonth);
            bs.add("and not exists(select * from %s ", "ac_accounting_obj_amount");
            // The not-exists check skips any (code_, acc_code_) pair already present for the
            // current month, so repeated runs add only the missing rows.
            bs.add("where corp_no_='%s' and ym_='%s' and code_=t.code_ and acc_code_=t.acc_code_)", getCorpNo(), yearMonth);
            bs.exec();
        }
        return true;
    }
}
