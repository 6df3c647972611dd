/*
 * Serves subsidiary-ledger reports built from the account tree, monthly balance rows and voucher
 * lines. The account-list methods return top-level accounts, the children of one account, or an
 * account's auxiliary objects or project items, keeping only entries that have balance rows in the
 * chosen months. The single-account ledger takes its opening balance from the start month, walks
 * voucher lines in date order with a running balance, and closes each month with a period total
 * and a year-to-date total. The search method does the same for every account in a code range at
 * once, rolling each line up to its parent codes by cutting four characters at a time, and can add
 * per-object lines. Each of these replaces a start month that is earlier than the books' opening
 * month with the opening month before querying.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.AcAmount2Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.AccoutingAmountEntity;
import site.diteng.common.accounting.entity.AccoutingObjAmountEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * Stateless service with no fields; each public method takes the request handle and a parameter
 * row or set and returns a new DataSet.
 */
@Component
@LastModified(name = "王小明", date = "2023-09-25")
public class SvrSubsidiaryLedger implements IService {

    /**
     * 查询一级会计科目列表
     */
    public DataSet accCodeList(IHandle handle, DataRow handIn) throws WorkingException, DataValidateException {
        // Top-level mode: lists accounts with an empty parent code, bounded by StartCode_ and
        // EndCode_ after both are cut to four characters.
        return accCodeList(handle, handIn, true).setOk();
    }

    //辅助核算点击+显示科目
    public DataSet subAccCodeList(IHandle handle, DataRow handIn) throws WorkingException, DataValidateException {
        // Child mode: lists the children of AccCode_, or, when it has none and IsObj is set, that
        // account's auxiliary objects or project items.
        return accCodeList(handle, handIn, false).setOk();
    }

    /**
     * isBool picks top-level listing (true) or the children of AccCode_ (false); both modes keep
     * only codes with balance rows between the start and end months.
     */
    private DataSet accCodeList(IHandle handle, DataRow handIn, boolean isBool) throws DataValidateException {
        String accCode = handIn.getString("AccCode_");
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        //开始年月早于开账年月时取开账年月
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        String endYM = handIn.getString("EndYM_");

        boolean isObj = handIn.getBoolean("IsObj");  //是否辅助核算

        //将前端传过来的科目编码变成4位
        String StartCode = startCode.length() > 4 ? startCode.substring(0, 4) : startCode;
        String EndCode = endCode.length() > 4 ? endCode.substring(0, 4) : endCode;

        // 查询科目列表
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Children_,AssistControl_,ObjType_ from %s", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (isBool) {
            if (!Utils.isEmpty(startCode))
                where.gte("Code_", StartCode);
            // The upper bound gets a trailing 9 so the string compare still admits the bound
            // itself, e.g. EndCode_ 1002 becomes 10029 and 1002 <= 10029.
            if (!Utils.isEmpty(endCode))
                where.lte("Code_", EndCode + "9");
            where.eq("PCode_", "");
        } else {
            where.eq("PCode_", accCode);
            // A bound applies only when it sits directly under AccCode_, i.e. the bound minus its
            // last four characters equals AccCode_; e.g. AccCode_ 1002 with StartCode_ 10020003
            // keeps codes from 10020003 up, while a bound under another parent is ignored. The
            // length check keeps substring from going negative.
            if (!Utils.isEmpty(startCode) && startCode.length() >= 4 && accCode.equals(startCode.substring(0, startCode.length() - 4)))
                where.gte("Code_", startCode);
            if (!Utils.isEmpty(endCode) && endCode.length() >= 4 && accCode.equals(endCode.substring(0, endCode.length() - 4)))
                where.lte("Code_", endCode);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();

        // An empty result means no account matched, normally because AccCode_ has no children; the
        // code then falls back to the account itself.
        if (query.eof()) {
            //如果会计科目没有子集科目,查出该科目的信息
            EntityOne<Acctype2Entity> accOne = EntityOne.open(handle, Acctype2Entity.class, accCode);
            // Stops the request when AccCode_ is not a known account; this can also happen in
            // top-level mode when nothing matched the range.
            DataValidateException.stopRun(Lang.as("会计科目不存在！"), accOne.isEmpty());
            Acctype2Entity accEntity = accOne.get();

            //是否是辅助核算
            if (isObj && accEntity.getAssistControl_()) {
                Integer type = accEntity.getObjType_();
                // ObjType_ -2 lists project items; zero or above lists auxiliary objects of that
                // same type.
                if (type == -2) {
                    EntityMany<AccountingItemEntity> objMany = EntityMany.open(handle, AccountingItemEntity.class);
                    if (objMany.isPresent()) {
                        DataSet dataSet = objMany.dataSet().disableStorage();   //项目编号

                        //查询项目科目的期末余额并查询出去（去除期初余额为0的数据）
                        Set<String> objAcAmountSet = getItemAcAmount(handle, accCode, startYM, endYM);

                        while (dataSet.fetch()) {
                            // Set keys are item code followed by account code, as getItemAcAmount
                            // builds them; items with no balance row in the months are deleted
                            // from the set.
                            if (!objAcAmountSet.contains(dataSet.getString("code_") + accCode))
                                dataSet.delete();
                            else {
                                // Code_ becomes account, underscore, item, e.g. 1002 and 005 give
                                // 1002_005; subsidiaryLedger splits on that underscore to recover
                                // the account. Name_ and ObjCode_ copy the lower-case entity
                                // columns.
                                dataSet.setValue("Code_", accCode + "_" + dataSet.getString("code_"));
                                dataSet.setValue("Name_", dataSet.getString("name_"));
                                dataSet.setValue("ObjCode_", dataSet.getString("code_"));
                            }
                        }
                        return dataSet.setOk();
                    }
                } else if (type >= 0) {
                    //根据规定的辅助核算类型来将没有期初余额的辅助核算对象删除
                    EntityMany<AccountingObjEntity> objMany = EntityMany.open(handle, AccountingObjEntity.class, objWhere -> {
                        // Only objects whose obj_type_ equals the account's ObjType_ are loaded.
                        objWhere.eq("obj_type_", accEntity.getObjType_());
                    });
                    if (objMany.isPresent()) {
                        DataSet dataSet = objMany.dataSet().disableStorage();   //辅助核算对象

                        //查询辅助核算期末余额并查询出去（去除期初余额为0的数据）
                        Set<String> objAcAmountSet = getObjAcAmount(handle, accCode, startYM, endYM);

                        while (dataSet.fetch()) {
                            // Same key rule as for items, built by getObjAcAmount: object code
                            // followed by account code.
                            if (!objAcAmountSet.contains(dataSet.getString("code_") + accCode))
                                dataSet.delete();
                            else {
                                // Objects are coded the same way, account_object, so the ledger
                                // call can split them back.
                                dataSet.setValue("Code_", accCode + "_" + dataSet.getString("code_"));
                                dataSet.setValue("Name_", dataSet.getString("name_"));
                                dataSet.setValue("ObjCode_", dataSet.getString("code_"));
                            }
                        }
                        return dataSet.setOk();
                    }
                }
            }
        } else {
            //查询期末余额并查询出去（去除期初余额为0的数据
            Set<String> acAmountSet = getAcAmount(handle, startYM, endYM);
            // Drops accounts with no balance row in the month range; getAcAmount collects codes of
            // any account, so top-level and child codes are both found.
            while (query.fetch()) {
                if (!acAmountSet.contains(query.getString("Code_")))
                    query.delete();
                else {
                    // isSuborder_ marks rows that can be expanded: accounts with children, and
                    // under IsObj also assist-controlled accounts, whose objects the fallback
                    // above lists.
                    if (query.getInt("Children_") > 0)
                        query.setValue("isSuborder_", true);
                    if (isObj && query.getBoolean("AssistControl_"))
                        query.setValue("isSuborder_", true);
                }
            }
        }
        // Returns the filtered account rows, or the empty query when the fallback found nothing to
        // list.
        return query.setOk();
    }

    //明细账
    public DataSet subsidiaryLedger(IHandle handle, DataRow handIn) throws WorkingException, DataValidateException {
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        String endYM = handIn.getString("EndYM_");
        // Start and end month must share a year, because year-to-date totals start from January of
        // the start year; e.g. 202311 to 202402 is rejected.
        DataValidateException.stopRun(Lang.as("不允许跨年月查询！"), !startYM.substring(0, 4).equals(endYM.substring(0, 4)));
        Datetime startDate = new Datetime(startYM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String code = handIn.getString("AccCode_");
        boolean isObj = handIn.getBoolean("IsObj");  //是否辅助核算
        // With IsObj, AccCode_ holds the account_object code built by accCodeList, so only the
        // part before the first underscore is the account.
        if (isObj)
            code = code.split("_")[0];
        String accCode = code;  //科目编号

        //查询科目编号是否合法
        EntityOne<Acctype2Entity> accOne = EntityOne.open(handle, Acctype2Entity.class, accCode);
        DataValidateException.stopRun(Lang.as("会计科目不存在！"), accOne.isEmpty());

        //获取科目的名称，类别
        Acctype2Entity accEntity = accOne.get();
        String accName = accEntity.getName_();
        boolean drCr = accEntity.getDrCr_(); //true为贷
        String drCrName = drCr ? Lang.as("贷") : Lang.as("借");
        DataSet dataSet = new DataSet();
        double initAmount = 0;
        double thisYearDr = 0;
        double thisYearCr = 0;

        //查询本期期初
        DataSet amountData = new DataSet();
        // An ObjCode_ starting with O is read as an auxiliary object, anything else as a project
        // item; without IsObj or ObjCode_ the account's own balances are used. Each loader stops
        // the request when it finds no rows from January of startYM's year to endYM.
        if (isObj && handIn.hasValue("ObjCode_")) {
            if (handIn.getString("ObjCode_").startsWith("O")) {
                amountData = objAcAmountData(handle, accCode, handIn.getString("ObjCode_"), startYM, endYM);
            } else {
                amountData = itemAcAmountData(handle, accCode, handIn.getString("ObjCode_"), startYM, endYM);
            }
        } else
            amountData = acAmountData(handle, accCode, startYM, endYM);
        while (amountData.fetch()) {
            // Account balance rows use upper-case column names and object or item rows lower-case
            // ones, so both spellings are read and the amount columns are added across both.
            String ym = amountData.getString("YM_");
            if (Utils.isEmpty(ym))
                ym = amountData.getString("ym_");
            // The start month gives the opening balance; months before it add to the year-to-date
            // base, e.g. startYM 202305 sums 202301 to 202304. Rows after startYM are read but not
            // used.
            if (startYM.equals(ym))
                initAmount = amountData.getDouble("InitAmount_") + amountData.getDouble("init_amount_");
            if (Integer.parseInt(ym) < Integer.parseInt(startYM)) {
                thisYearDr += amountData.getDouble("DrAmount_") + amountData.getDouble("dr_amount_");
                thisYearCr += amountData.getDouble("CrAmount_") + amountData.getDouble("cr_amount_");
            }
        }
        //期初余额
        dataSet.append();
        dataSet.setValue("TBDate_", startDate);
        dataSet.setValue("Desc_", Lang.as("期初余额"));
        dataSet.setValue("Code_", accCode);
        dataSet.setValue("CodeName_", accName);   //名称
        // A zero balance is shown as 平 instead of the account's normal side.
        dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
        dataSet.setValue("Amount_", initAmount);

        //查询单据明细，输出每日发生记录
        DataSet detailData = detailData(handle, handIn, accCode, startDate, endDate);
        String temporaryYM = startYM; //为了区别是否本期查询，科目相同的每月第一条会在前面加上上月合计本年累计
        Double endAmount = initAmount;
        double currentDramount = 0.0;
        double currentCrAmount = 0.0;
        double thisYearDrAmount = thisYearDr;
        double thisYearCrAmount = thisYearCr;
        // Lines arrive ordered by date, so a change of year-month means the previous month is
        // complete.
        while (detailData.fetch()) {
            FastDate tbDate = detailData.getFastDate("TBDate_");
            String ym = tbDate.getYearMonth();   //该条数据的年月
            double drAmount = detailData.getDouble("DrAmount_");
            double crAmount = detailData.getDouble("CrAmount_");
            String desc = detailData.getString("Desc_");
            String tbNo = detailData.getString("TBNo_");
            // The line's own side is 借 when it has any debit amount, else 贷.
            String drCrStr = detailData.getDouble("DrAmount_") != 0 ? Lang.as("借") : Lang.as("贷");

            //已经换到下个月了，添加上月的合计
            if (!ym.equals(temporaryYM)) {
                // Totals rows are dated the last day of the month just closed; a month with no
                // voucher lines gets no totals rows, since only a month change among lines emits
                // them.
                appendData(dataSet, Lang.as("本期合计"), "", accCode, accName, currentDramount, currentCrAmount, endAmount == 0 ? Lang.as("平") : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
                appendData(dataSet, Lang.as("本年累计"), "", accCode, accName, thisYearDrAmount, thisYearCrAmount, endAmount == 0 ? Lang.as("平") : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);

                // Only the period sums reset; the year-to-date sums keep running.
                currentCrAmount = 0;
                currentDramount = 0;
            }

            // The balance follows the account's normal side: on a credit-side account a debit
            // lowers it and a credit raises it, the reverse on a debit-side one. A line with a
            // non-zero debit has its credit ignored. E.g. debit side, 100 plus debit 30 gives 130,
            // then credit 20 gives 110.
            if (drCr) {
                if (drAmount != 0)
                    endAmount -= drAmount;
                else
                    endAmount += crAmount;
            } else {
                if (drAmount != 0)
                    endAmount += drAmount;
                else
                    endAmount -= crAmount;
            }

            //每日发生添加
            appendData(dataSet, desc, tbNo, accCode, accName, drAmount, crAmount, drCrStr, tbDate, endAmount);

            //本期累计
            currentCrAmount += crAmount;
            currentDramount += drAmount;
            thisYearCrAmount += crAmount;
            thisYearDrAmount += drAmount;
            temporaryYM = ym;
        }
        //添加最后月的本期合计本年累计
        appendData(dataSet, Lang.as("本期合计"), "", accCode, accName, currentDramount, currentCrAmount, endAmount == 0 ? Lang.as("平") : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
        appendData(dataSet, Lang.as("本年累计"), "", accCode, accName, thisYearDrAmount, thisYearCrAmount, endAmount == 0 ? Lang.as("平") : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
        return dataSet.setOk();
    }

    //添加一条数据
    private void appendData(DataSet dataSet, String desc, String tbNo, String accCode, String accName, double drAmount, double crAmount, String drCr, Datetime time, double amount) {
        dataSet.append();
        dataSet.setValue("Desc_", desc);
        dataSet.setValue("Code_", accCode);
        dataSet.setValue("TBNo_", tbNo);
        dataSet.setValue("CodeName_", accName);   //名称
        dataSet.setValue("DrAmount_", Utils.roundTo(drAmount, -2));
        dataSet.setValue("CrAmount_", Utils.roundTo(crAmount, -2));
        dataSet.setValue("DrCr_", drCr);
        dataSet.setValue("TBDate_", time.toString().substring(0, 10));
        dataSet.setValue("Amount_", Utils.roundTo(amount, -2));
    }

    //查询每个科目的本年期末余额或者辅助核算金额
    private Set<String> getAcAmount(IHandle handle, String startYM, String endYM) {
        Set<String> accSet = new HashSet<>();
        EntityMany<AcAmount2Entity> acAmountMany = EntityMany.open(handle, AcAmount2Entity.class, where -> {
            where.between("YM_", startYM, endYM);
        });
        if (acAmountMany.isEmpty())
            return accSet;
        acAmountMany.forEach(item -> {
            //会计科目或辅助核算
            accSet.add(item.getAccCode_());
        });
        return accSet;
    }

    /**
     * Entries are object code followed by account code, for one account only; accCodeList looks up
     * the same concatenation.
     */
    private Set<String> getObjAcAmount(IHandle handle, String accCode, String startYM, String endYM) {
        Set<String> accSet = new HashSet<>();
        EntityMany<AccoutingObjAmountEntity> acAmountMany = EntityMany.open(handle, AccoutingObjAmountEntity.class, where -> {
            where.between("ym_", startYM, endYM);
            where.eq("acc_code_", accCode);
        });
        if (acAmountMany.isEmpty())
            return accSet;
        acAmountMany.forEach(item -> {
            //会计科目或辅助核算
            accSet.add(item.getCode_() + item.getAcc_code_());
        });
        return accSet;
    }

    /**
     * Same as getObjAcAmount but over project-item balance rows.
     */
    private Set<String> getItemAcAmount(IHandle handle, String accCode, String startYM, String endYM) {
        Set<String> accSet = new HashSet<>();
        EntityMany<AccoutingAmountEntity> acAmountMany = EntityMany.open(handle, AccoutingAmountEntity.class, where -> {
            where.between("ym_", startYM, endYM);
            where.eq("acc_code_", accCode);
        });
        if (acAmountMany.isEmpty())
            return accSet;
        acAmountMany.forEach(item -> {
            //会计科目或辅助核算
            accSet.add(item.getCode_() + item.getAcc_code_());
        });
        return accSet;
    }

    //每日发生查询
    private DataSet detailData(IHandle handle, DataRow headIn, String accCode,
                               Datetime startDate, Datetime endDate) {
        boolean isPosting = headIn.getBoolean("IsPosting");
        boolean isObj = headIn.getBoolean("IsObj");  //是否辅助核算
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,b.ObjCode_,b.ItemCode_ from %s h",
                "AC_TranH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", startDate.toMonthBof(), endDate);
        where.like("b.AccCode_", accCode, SqlWhere.LinkOptionEnum.Right);
        // With IsObj and ObjCode_, narrows to one object (code starting with O, matched on
        // ObjCode_) or one item (matched on ItemCode_), the same rule subsidiaryLedger uses for
        // balances.
        if (isObj && headIn.hasValue("ObjCode_"))
            where.eq(headIn.getString("ObjCode_").startsWith("O") ? "ObjCode_" : "ItemCode_", headIn.getString("ObjCode_"));
        // IsPosting widens the status filter to also take not-yet-effective vouchers.
        if (isPosting)
            where.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        else
            where.eq("Status_", TBStatusEnum.已生效);
        where.build();
        query.add("order by h.TBDate_,b.TBNo_");
        query.openReadonly();
        return query;
    }

    //取科目期初余额
    private DataSet acAmountData(IHandle handle, String accCode, String startYM, String endYM) throws DataValidateException {
        //科目是否有期初余额
        EntityMany<AcAmount2Entity> acAmountMany = EntityMany.open(handle, AcAmount2Entity.class, where -> {
            where.eq("AccCode_", accCode);
            where.between("YM_", new FastDate(startYM).cut(Datetime.DateType.Month).getYearMonth(), endYM);
        });

        // The range runs from January of startYM's year to endYM; no row at all stops the request
        // with a validation error.
        DataValidateException.stopRun(Lang.as("查询不到科目余额数据！"), acAmountMany.isEmpty());
        return acAmountMany.dataSet();
    }

    //取辅助核算期初余额
    private DataSet objAcAmountData(IHandle handle, String accCode, String objCode, String startYM, String endYM) throws DataValidateException {
        //科目是否有期初余额
        EntityMany<AccoutingObjAmountEntity> acObjAmountMany = EntityMany.open(handle, AccoutingObjAmountEntity.class, where -> {
            where.between("ym_", new FastDate(startYM).cut(Datetime.DateType.Month).getYearMonth(), endYM);
            where.eq("code_", objCode);
            where.eq("acc_code_", accCode);
        });

        // Filters on both object code and account code; no row stops the request.
        DataValidateException.stopRun(Lang.as("查询不到对象科目余额数据！"), acObjAmountMany.isEmpty());
        return acObjAmountMany.dataSet();
    }

    //取项目期初余额
    private DataSet itemAcAmountData(IHandle handle, String accCode, String itemCode, String startYM, String endYM) throws DataValidateException {
        //科目是否有期初余额
        EntityMany<AccoutingAmountEntity> acObjAmountMany = EntityMany.open(handle, AccoutingAmountEntity.class, where -> {
            where.between("ym_", new FastDate(startYM).cut(Datetime.DateType.Month).getYearMonth(), endYM);
            where.eq("code_", itemCode);
            where.eq("acc_code_", accCode);
        });

        // Same as objAcAmountData but over project-item balances.
        DataValidateException.stopRun(Lang.as("查询不到对象科目余额数据！"), acObjAmountMany.isEmpty());
        return acObjAmountMany.dataSet();
    }

    /**
     * Builds the ledger for every account in the StartCode_ to EndCode_ range over StartYM_ to
     * EndYM_ in one result, including rows for parent codes; the head carries the company name and
     * the period label.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        boolean isObj = handIn.getBoolean("IsObj");  //是否辅助核算

        MysqlQuery query = new MysqlQuery(handle);
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        // startYM is January of YM's year and endYM the month before YM, e.g. 202305 gives 202301
        // and 202304. When startYM is later than that (YM is January), the range collapses to the
        // single month endYM.
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        //把开始和结束时间拿出来，如果开始时间大于结束时间，把开始时间改为结束时间
        boolean newYear = Integer.parseInt(startYM) > Integer.parseInt(endYM);
        // newYear also makes the main loop start the year-to-date sums at zero.
        if (newYear)
            startYM = endYM;
        //如果查询的期数在开账年月的前面，则相应的期初期末改为InitAmount_
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        // When endYM is before the opening month, the opening-balance column InitAmount_ stands in
        // for EndAmount_.
        String initEnd = ltAccOpening ? "InitAmount_" : "EndAmount_";
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);

        // EndAmount_ comes only from the endYM row. Debits and credits are summed over
        // startYM..endYM, the months before the report period, which gives the base for the
        // year-to-date totals. When the period starts a new year the base is zero.
        query.add("select Code_ as AccCode_,DrCr_,Name_,sum(if(YM_ = '%s', %s, 0)) as EndAmount_,", endYM, initEnd);
        query.add("sum(if(YM_ between '%s' and '%s', DrAmount_, 0)) as DrAmount_,", startYM, endYM);
        query.add("sum(if(YM_ between '%s' and '%s', CrAmount_, 0)) as CrAmount_,", startYM, endYM);
        // isBoolean is true for an account with no joined balance row; the left join keeps such
        // accounts, and the main loop drops them unless they got voucher lines.
        query.add("if (ac.CorpNo_ is null, true, false) as isBoolean from %s acc", "AccType2");
        query.add("left join %s ac on acc.CorpNo_=ac.CorpNo_ and acc.Code_=ac.AccCode_", "AC_Amount2");
        SqlWhere where = query.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode))
            where.gte("acc.Code_", startCode);
        if (!Utils.isEmpty(endCode))
            where.lte("acc.Code_", endCode + "9");
        where.build();
        // Appended after the built WHERE, this range applies to joined balance rows while the
        // is-null branch keeps accounts without any. It reaches the end month, but only endYM and
        // the pre-period months feed the sums.
        query.add("and (ac.YM_ between '%s' and '%s' or ac.CorpNo_ is null)", startYM, endDate.getYearMonth());
        // Grouping by account code gives one row per account.
        query.add("group by Code_");
        query.openReadonly();

        //查询每日发生记录
        MysqlQuery tranQuery = new MysqlQuery(handle);
        // Unlike detailData, lines are bounded by the code range rather than a prefix and sorted
        // by date only.
        tranQuery.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,b.ObjCode_,b.ItemCode_ from %s h", "AC_TranH");
        tranQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        SqlWhere tranWhere = tranQuery.addWhere();
        tranWhere.eq("h.CorpNo_", handle.getCorpNo());
        tranWhere.between("TBDate_", startDate, endDate);
        if (!Utils.isEmpty(startCode))
            tranWhere.gte("AccCode_", startCode);
        if (!Utils.isEmpty(endCode))
            tranWhere.lte("AccCode_", endCode + "9");

        // With IsPosting, entries not yet effective are counted too, as in detailData.
        if (handIn.getBoolean("IsPosting"))
            tranWhere.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        else
            tranWhere.eq("Status_", TBStatusEnum.已生效);

        tranWhere.build();
        tranQuery.add("order by h.TBDate_");
        tranQuery.openReadonly();

        //把科目的每月本期合计，本年累计提取出来，并把上级科目每条数据也提取出来
        DataSet dataSet = new DataSet();
        Datetime timeMin = new Datetime(YM);//逐月遍历的当前年月
        int timeMax = Integer.parseInt(new Datetime(handIn.getString("EndYM_")).getYearMonth());
        Map<String, List<DataRow>> dataRowMap = new HashMap<>();
        Map<String, List<DataRow>> dataObjRowMap = new HashMap<>();
        // Pre-creates an empty list for each account in the range and each ancestor code, cut four
        // characters at a time, for every month from YM to EndYM_; e.g. 10020001 in 202305 gives
        // keys 10020001202305 and 1002202305. Only these keys receive lines later.
        while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
            while (query.fetch()) {
                String accCode = query.getString("AccCode_");
                do {
                    dataRowMap.put(accCode + timeMin.getYearMonth(), new ArrayList<>());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
            // Moves the account query back to its start so the next month's pass walks all
            // accounts again; the last pass leaves it there for the main loop.
            query.first();
            timeMin = timeMin.inc(Datetime.DateType.Month, 1);
        }
        timeMin = new Datetime(YM);
        Map<String, Boolean> isMap = new HashMap<>();
        // Each line goes into the month list of its own code and of every ancestor code that has a
        // list, so a parent's month holds its children's lines; isMap records codes that got any
        // line.
        while (tranQuery.fetch()) {
            String time = tranQuery.getDatetime("TBDate_").getYearMonth();
            String accCode = tranQuery.getString("AccCode_");
            do {
                List<DataRow> list = dataRowMap.get(accCode + time);
                if (list != null) {
                    list.add(tranQuery.current());
                    isMap.put(accCode, true);
                }
                accCode = accCode.substring(0, accCode.length() - 4);
            } while (accCode.length() >= 4);
            // Under IsObj, lines are also grouped by their own account code, month and object
            // code, using ItemCode_ when ObjCode_ is empty; lines with neither are not grouped.
            if (isObj) {
                String itemObjCode = tranQuery.getString("ObjCode_");
                if (Utils.isEmpty(itemObjCode))
                    itemObjCode = tranQuery.getString("ItemCode_");
                if (!Utils.isEmpty(itemObjCode)) {
                    List<DataRow> objList = dataObjRowMap.get(tranQuery.getString("AccCode_") + time + itemObjCode);
                    if (objList != null) {
                        objList.add(tranQuery.current());
                    } else {
                        ArrayList<DataRow> newObjList = new ArrayList<>();
                        newObjList.add(tranQuery.current());
                        dataObjRowMap.put(tranQuery.getString("AccCode_") + time + itemObjCode, newObjList);
                    }
                }
            }
        }

        // Batch caches for looking up object and item names in the loop below.
        BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(handle, AccountingItemEntity.class);

        //把每个科目的每日发生记录生成出来
        while (query.fetch()) {
            String accCode = query.getString("AccCode_");

            // Skips accounts that have no balance row and received no voucher line.
            if (query.getInt("isBoolean") != 0 && isMap.get(accCode) == null)
                continue;

            // The year-to-date base is the pre-period sum, except when the period starts a new
            // year or lies before the opening month, where it starts at zero.
            double crAmount = ltAccOpening || newYear ? 0 : query.getDouble("CrAmount_");
            double drAmount = ltAccOpening || newYear ? 0 : query.getDouble("DrAmount_");
            // EndAmount_ from endYM, the month before YM, is the opening balance and becomes the
            // running balance.
            double initAmount = query.getDouble("EndAmount_");
            String accName = FinanceTools.GetAccName(handle, accCode);    //科目名称
            //贷为true,借为false
            boolean drCr = query.getBoolean("DrCr_");
            String drCrName = drCr ? Lang.as("贷") : Lang.as("借");

            //期初余额
            dataSet.append();
            dataSet.setValue("TBDate_", startDate);
            dataSet.setValue("Desc_", Lang.as("期初余额"));
            dataSet.setValue("Code_", accCode);
            dataSet.setValue("CodeName_", accName);   //名称
            dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
            dataSet.setValue("Amount_", initAmount);

            // Walks every month from YM to EndYM_. Each month gets its entries, then a period
            // total row and a year-to-date row. timeMin is reset after the loop for the next account.
            while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
                double crAmountMonth = 0.0;
                double drAmountMonth = 0.0;
                // Not null here, since the first pass made a list for every account in the query
                // and every month in range.
                List<DataRow> dataList = dataRowMap.get(accCode + timeMin.getYearMonth());
                // The object or item rows, one object after another, keep their own running
                // balance, starting from the account balance before this month's entries.
                double isObjInitAmount = initAmount;
                for (int k = 0; k < dataList.size(); k++) {
                    DataRow data = dataList.get(k);
                    dataSet.append();
                    dataSet.current().copyValues(data);
                    // Same balance rule as subsidiaryLedger: debit and credit move the balance
                    // according to the account's normal side.
                    if (drCr) {
                        if (dataSet.getDouble("DrAmount_") != 0)
                            initAmount -= dataSet.getDouble("DrAmount_");
                        else
                            initAmount += dataSet.getDouble("CrAmount_");
                    } else {
                        if (dataSet.getDouble("DrAmount_") != 0)
                            initAmount += dataSet.getDouble("DrAmount_");
                        else
                            initAmount -= dataSet.getDouble("CrAmount_");
                    }

                    // crAmount and drAmount carry the year-to-date sums; the Month variables hold
                    // this month only.
                    crAmount += dataSet.getDouble("CrAmount_");
                    drAmount += dataSet.getDouble("DrAmount_");

                    crAmountMonth += dataSet.getDouble("CrAmount_");
                    drAmountMonth += dataSet.getDouble("DrAmount_");

                    // The copied line keeps its date, voucher number and description but is
                    // labelled with the current account, so a parent shows its children's lines
                    // under its own code.
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);   //名称
                    dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
                    dataSet.setValue("Amount_", initAmount);
                }

                if (isObj) {
                    // Each object or item code among this month's entries is looked up once, in
                    // the order its first entry came, and its entries for this month are added.
                    // bool marks that the code came from ItemCode_, so its name is looked up among
                    // items rather than objects.
                    Set<String> objCodes = new HashSet<>();
                    for (DataRow row : dataList) {
                        boolean bool = false;
                        String itemObjCode = row.getString("ObjCode_");
                        if (Utils.isEmpty(itemObjCode)) {
                            itemObjCode = row.getString("ItemCode_");
                            bool = true;
                        }
                        // objCodes.add returns false for a code already handled this month, so
                        // each code's group is appended once.
                        if (!Utils.isEmpty(itemObjCode) && objCodes.add(itemObjCode)) {
                            // The lookup uses the current account code while groups were keyed by
                            // each line's own account, so a parent account finds groups only for
                            // lines posted to its own code.
                            List<DataRow> list = dataObjRowMap.get(accCode + timeMin.getYearMonth() + itemObjCode);
                            if (list != null) {
                                for (int k = 0; k < list.size(); k++) {
                                    DataRow data = list.get(k);
                                    dataSet.append();
                                    dataSet.current().copyValues(data);

                                    // Object rows are coded account, hyphen, object, e.g.
                                    // 1002-005.
                                    dataSet.setValue("Code_",accCode + "-" + itemObjCode);
                                    if (bool) {
                                        dataSet.setValue("CodeName_", accName + "-" + itemBatch.getOrDefault(AccountingItemEntity::getName_, itemObjCode));   //名称
                                    } else
                                        dataSet.setValue("CodeName_", accName + "-" + objBatch.getOrDefault(AccountingObjEntity::getName_, itemObjCode));   //名称

                                    if (drCr) {
                                        if (dataSet.getDouble("DrAmount_") != 0)
                                            isObjInitAmount -= dataSet.getDouble("DrAmount_");
                                        else
                                            isObjInitAmount += dataSet.getDouble("CrAmount_");
                                    } else {
                                        if (dataSet.getDouble("DrAmount_") != 0)
                                            isObjInitAmount += dataSet.getDouble("DrAmount_");
                                        else
                                            isObjInitAmount -= dataSet.getDouble("CrAmount_");
                                    }
                                    // Object rows show this separate balance, not the account's.
                                    dataSet.setValue("DrCr_", isObjInitAmount == 0 ? Lang.as("平") : drCrName);
                                    dataSet.setValue("Amount_", isObjInitAmount);
                                }
                            }
                        }
                    }
                }

                //每月本期合计的value
                dataSet.append();
                // Period total row: this month's debit and credit with the balance after its
                // lines, dated the month's last day; every month in range gets one even with no
                // lines.
                dataSet.setValue("Desc_", Lang.as("本期合计"));
                dataSet.setValue("Code_", accCode);
                dataSet.setValue("CodeName_", accName);   //名称
                dataSet.setValue("DrAmount_", drAmountMonth);
                dataSet.setValue("CrAmount_", crAmountMonth);
                dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
                dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                dataSet.setValue("Amount_", initAmount);

                //本月年累计
                dataSet.append();
                // The year-to-date row uses the running sums that began from the pre-period base.
                dataSet.setValue("Desc_", Lang.as("本年累计"));
                dataSet.setValue("Code_", accCode);
                dataSet.setValue("CodeName_", accName);   //名称
                dataSet.setValue("DrAmount_", drAmount);
                dataSet.setValue("CrAmount_", crAmount);
                dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : drCrName);
                dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                dataSet.setValue("Amount_", initAmount);

                timeMin = timeMin.inc(Datetime.DateType.Month, 1);
            }
            timeMin = new Datetime(YM);
        }

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();

        String lastYM = YM;
        // Period label: YM 202305 becomes 2023年05期; with EndYM_ 202307 it reads 2023年05期 至
        // 2023年07期, and a single month shows one part only.
        lastYM = lastYM.substring(0, 4) + Lang.as("年") + lastYM.substring(4, lastYM.length()) + Lang.as("期");
        String nextYM = handIn.getString("EndYM_");
        nextYM = nextYM.substring(0, 4) + Lang.as("年") + nextYM.substring(4, nextYM.length()) + Lang.as("期");
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + Lang.as(" 至 ") + nextYM;
        }

        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("YM_", ym);
        return dataSet.setState(1);
    }

    //导出EXCEL
    public DataSet getExcelData(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        DataSet data = new DataSet();
        DataRow headIn = dataIn.head();
        // Runs subsidiaryLedger once per input row and concatenates the results; the first account
        // that fails stops the whole export.
        while (dataIn.fetch()) {
            // The input head serves as the parameter row and is changed in place, so afterwards it
            // holds the last row's code.
            headIn.setValue("AccCode_", dataIn.getString("Code_"));
            data.appendDataSet(subsidiaryLedger(handle, headIn));
        }
        return data.setOk();
    }
}
