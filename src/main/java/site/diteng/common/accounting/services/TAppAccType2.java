/*
 * Serves the chart of accounts and the bank figures as stateless service methods, each taking the
 * caller's handle and a request row and returning a DataSet with state 1. Every query is limited
 * to the handle's corp. The account methods read AccType2 joined to the monthly account amounts in
 * AC_Amount2, while the bank methods read BankAmount, the receipt and payment heads and
 * APDeptH/APDeptB. Adding and deleting an account keep the parent's Children_ count in step, and
 * accountScope and Delete read that count to tell a parent from a leaf. The injected userList is
 * used only by getDetailData, to turn user codes into names.
 */
package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The bank accounts' figures the cash reports and prints read: the monthly balances of table BankAmount
 * (BankCode_ holds the bank's name), the effective receipts, payments, expenses and transfers of a bank in a
 * date range, and a transfer or expense document with its lines for printing; and the chart of accounts
 * (AccType2): list, add (a first-level account by its 4-digit code, a sub-account numbered after its parent
 * in 4 digits), change, enable/disable, delete, and the balances of the accounts (AC_Amount2).
 */
@Component
public class TAppAccType2 implements IService {
    public static final String Table = "AccType2";

    /** 尚有未过账凭证时，科目余额类报表的提醒 */
    public static final String toAcc_Warning = Lang.as("提醒：尚有未生效的会计凭证，总账金额可能不完整！");

    /** 一个科目（Code_），或按上级代码 PCode_ / 级次 Level_ / 启用 Enable_ 列出科目 */
    public DataSet Download(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        // A given Code_ wins over every other filter, which is then ignored; without it, PCode_,
        // Level_ and Enable_ are combined with and, and each is applied only when sent.
        if (headIn.hasValue("Code_")) {
            where.eq("Code_", headIn.getString("Code_"));
        } else {
            if (headIn.hasValue("PCode_"))
                where.eq("PCode_", headIn.getString("PCode_"));
            if (headIn.exists("Level_"))
                where.eq("Level_", headIn.getInt("Level_"));
            // Enable_ false or missing adds no filter, so disabled accounts are listed too; only
            // true limits the list to enabled accounts.
            if (headIn.exists("Enable_") && headIn.getBoolean("Enable_"))
                where.eq("Enable_", true);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        // Only a lookup by code is an error when it finds nothing; a list by the other filters may
        // come back empty.
        if (headIn.hasValue("Code_") && query.eof())
            throw new DataValidateException(String.format(Lang.as("会计科目 %s 不存在"), headIn.getString("Code_")));
        dataOut.appendDataSet(query);
        dataOut.first();
        return dataOut.setState(1);
    }

    /** 科目本期（YM_）或区间（YM_From 至 YM_To）的期初、借方、贷方、期末金额；可按科目代码 AccCode_ 前缀；末行为合计 */
    public DataSet Search(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.AccCode_,t.Name_,t.Children_,t.Level_,sum(a.DrAmount_) as DrAmount_,");
        query.add("sum(a.CrAmount_) as CrAmount_,sum(a.ProfitAmount_) as ProfitAmount_");
        query.add("from %s a inner join %s t on t.CorpNo_=a.CorpNo_ and t.Code_=a.AccCode_", "AC_Amount2", Table);
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", handle.getCorpNo());
        // A single YM_ makes both bounds the same month; otherwise YM_From and YM_To are used, and
        // either may be missing, which leaves that side of the range open.
        String from = yearMonth(headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YM_From"));
        String to = yearMonth(headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YM_To"));
        if (Utils.isNotEmpty(from))
            where.gte("a.YM_", from);
        if (Utils.isNotEmpty(to))
            where.lte("a.YM_", to);
        // AccCode_ is matched as a prefix, so a parent code also brings in its sub-accounts, e.g.
        // 1002 matches 1002 and 10020001.
        if (headIn.hasValue("AccCode_"))
            where.like("a.AccCode_", headIn.getString("AccCode_"), SqlWhere.LinkOptionEnum.Right);
        where.build();
        // Debit, credit and profit amounts are summed over all months of the range, one row per
        // account.
        query.add("group by a.AccCode_,t.Name_,t.Children_,t.Level_");
        query.add("order by a.AccCode_");
        query.openReadonly();
        while (query.fetch()) {
            dataOut.append();
            dataOut.copyRecord(query.current());
            // The opening balance is read from the first month and the closing balance from the
            // last, with one extra query each per row; an open bound gives 0 through amount.
            dataOut.setValue("InitAmount_", amount(handle, query.getString("AccCode_"), from, "InitAmount_"));
            dataOut.setValue("EndAmount_", amount(handle, query.getString("AccCode_"), to, "EndAmount_"));
        }
        appendTotal(dataOut, "Name_");
        dataOut.first();
        return dataOut.setState(1);
    }

    /** 年月写作 yyyyMM（页面可能送来 yyyy-MM） */
    private static String yearMonth(String ym) {
        // Null becomes empty; a yyyy-MM value loses its dash and becomes 6 digits, and a longer
        // value such as a full day is cut to its first 6 characters.
        String text = ym == null ? "" : ym.replace("-", "");
        return text.length() > 6 ? text.substring(0, 6) : text;
    }

    /**
     * Reads one amount column of one account in one month; an empty month or a missing row gives
     * 0.
     */
    private double amount(IHandle handle, String accCode, String ym, String field) {
        if (Utils.isEmpty(ym))
            return 0;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, "AC_Amount2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("AccCode_", accCode);
        where.build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble(field);
    }

    /** 科目余额表：某月（YM_）一级科目（Level_）或某科目（RootCode_）及其下级的金额，末行为合计 */
    public DataSet GetAccAmount(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        // stopRun throws with the message when its condition is true, so a request without YM_
        // never reaches the query.
        DataValidateException.stopRun(Lang.as("查询年月不允许为空"), !headIn.hasValue("YM_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.AccCode_,t.Name_,t.Name_ as AccName,t.Children_,t.Level_,a.InitAmount_,a.DrAmount_,a.CrAmount_,");
        query.add("a.ProfitAmount_,a.EndAmount_");
        query.add("from %s a inner join %s t on t.CorpNo_=a.CorpNo_ and t.Code_=a.AccCode_", "AC_Amount2", Table);
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", handle.getCorpNo()).eq("a.YM_", yearMonth(headIn.getString("YM_")));
        // RootCode_ as a prefix takes the account and every level below it and wins over Level_;
        // with neither, every account of the month is returned.
        if (headIn.hasValue("RootCode_"))
            where.like("a.AccCode_", headIn.getString("RootCode_"), SqlWhere.LinkOptionEnum.Right);
        else if (headIn.exists("Level_"))
            where.eq("t.Level_", headIn.getInt("Level_"));
        where.build();
        query.add("order by a.AccCode_");
        query.openReadonly();
        dataOut.appendDataSet(query);
        // The total is appended before the draft check, so the warning flag in the head never
        // affects the rows.
        appendTotal(dataOut, "AccName");
        // 尚有未过账的凭证时提醒总账未完成
        MysqlQuery draft = new MysqlQuery(handle);
        draft.add("select TBNo_ from %s", "AC_TranH");
        SqlWhere draftWhere = draft.addWhere();
        draftWhere.eq("CorpNo_", handle.getCorpNo()).eq("Final_", false).eq("Status_", 0);
        draftWhere.build();
        draft.setMaximum(1);
        draft.openReadonly();
        // toAccWarn_ is true when at least one voucher has Final_ false and Status_ 0;
        // setMaximum(1) keeps the check to a single row.
        dataOut.head().setValue("toAccWarn_", !draft.eof());
        dataOut.first();
        return dataOut.setState(1);
    }

    /** 末行为合计（最上一级科目之和，其下级已含在内），名称栏 nameField 为"合计："，页面取出后删去 */
    private void appendTotal(DataSet dataOut, String nameField) {
        // Only rows at the smallest level present are summed, because a parent's amounts already
        // include its children's, and summing every row would count them twice. E.g. rows at
        // levels 0, 1, 1 give a total equal to the level 0 row alone.
        int top = Integer.MAX_VALUE;
        for (DataRow row : dataOut.records())
            top = Math.min(top, row.getInt("Level_"));
        double[] sums = new double[5];
        String[] fields = { "InitAmount_", "DrAmount_", "CrAmount_", "ProfitAmount_", "EndAmount_" };
        for (DataRow row : dataOut.records()) {
            if (row.getInt("Level_") != top)
                continue;
            for (int i = 0; i < fields.length; i++)
                sums[i] += row.getDouble(fields[i]);
        }
        // An empty set gets no total row, so top left at Integer.MAX_VALUE is never used.
        if (dataOut.size() > 0) {
            dataOut.append();
            // The total row has an empty AccCode_ and Children_ 0, so it looks like a leaf without
            // a code.
            dataOut.setValue("AccCode_", "");
            dataOut.setValue(nameField, Lang.as("合计："));
            dataOut.setValue("Children_", 0);
            for (int i = 0; i < fields.length; i++)
                dataOut.setValue(fields[i], Utils.roundTo(sums[i], -2));
        }
    }

    /**
     * 科目比较：某月（YM_）各科目的发生额 Amount_（借减贷，贷方科目取反），一级科目（Level_）或某科目（RootCode_）
     * 的下级科目（无下级时为其本身）
     */
    public DataSet search_Expenses1_analyse(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = yearMonth(headIn.getString("YM_"));
        DataValidateException.stopRun(Lang.as("查询年月不允许为空"), Utils.isEmpty(ym));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select t.Code_,t.Name_,t.Children_,t.DrCr_,a.DrAmount_,a.CrAmount_");
        query.add("from %s a inner join %s t on t.CorpNo_=a.CorpNo_ and t.Code_=a.AccCode_", "AC_Amount2", Table);
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", handle.getCorpNo()).eq("a.YM_", ym);
        accountScope(handle, headIn, where);
        where.build();
        query.add("order by t.Code_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            // Debit minus credit, negated when DrCr_ is true; e.g. debit 100 and credit 30 give
            // 70, or -70 for a DrCr_ account.
            double amount = query.getDouble("DrAmount_") - query.getDouble("CrAmount_");
            dataOut.append();
            dataOut.setValue("Code_", query.getString("Code_"));
            dataOut.setValue("Name_", query.getString("Name_"));
            dataOut.setValue("Children_", query.getInt("Children_"));
            dataOut.setValue("Amount_", query.getBoolean("DrCr_") ? -amount : amount);
        }
        // Same draft-voucher warning as GetAccAmount, through hasDraft.
        dataOut.head().setValue("toAccWarn_", hasDraft(handle));
        dataOut.first();
        return dataOut.setState(1);
    }

    /**
     * 财务年度汇总：某年（Year_）各月各科目的借方、贷方发生额（每科目每月一行，YM_ 为 yyyyMM），范围同
     * search_Expenses1_analyse
     */
    public DataSet Search_Expenses2(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("Year_");
        // Year_ must be exactly four characters that parse to a non-zero integer; text that does
        // not parse becomes 0 and is refused.
        DataValidateException.stopRun(Lang.as("查询年份不正确"), year.length() != 4 || Utils.strToIntDef(year, 0) == 0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.YM_,a.AccCode_,t.Name_,t.Children_,t.DrCr_,a.DrAmount_,a.CrAmount_");
        query.add("from %s a inner join %s t on t.CorpNo_=a.CorpNo_ and t.Code_=a.AccCode_", "AC_Amount2", Table);
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", handle.getCorpNo()).between("a.YM_", year + "01", year + "12");
        accountScope(handle, headIn, where);
        where.build();
        // One row per account per month, ordered by account and then by month; no totals are added
        // here.
        query.add("order by a.AccCode_,a.YM_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        dataOut.first();
        return dataOut.setState(1);
    }

    /** 科目范围：RootCode_ 的下级科目（无下级时为其本身），否则级次 Level_ 的科目 */
    private void accountScope(IHandle handle, DataRow headIn, SqlWhere where) {
        // Without RootCode_ the scope is the accounts of level Level_.
        String root = headIn.getString("RootCode_");
        if (Utils.isEmpty(root)) {
            where.eq("t.Level_", headIn.getInt("Level_"));
            return;
        }
        // The root account is read to see whether it has children: a parent narrows the scope to
        // its direct children only, one level down, while a leaf or an unknown code narrows it to
        // that code itself.
        MysqlQuery account = open(handle, root);
        if (!account.eof() && account.getInt("Children_") > 0)
            where.eq("t.PCode_", root);
        else
            where.eq("t.Code_", root);
    }

    /** 尚有未过账的凭证 */
    private boolean hasDraft(IHandle handle) {
        // True when at least one voucher has Final_ false and Status_ 0; one row is enough to
        // decide.
        MysqlQuery draft = new MysqlQuery(handle);
        draft.add("select TBNo_ from %s", "AC_TranH");
        SqlWhere where = draft.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("Final_", false).eq("Status_", 0);
        where.build();
        draft.setMaximum(1);
        draft.openReadonly();
        return !draft.eof();
    }

    /** 新增科目：一级科目用所给代码 Code_，子科目（PCode_）在上级代码后接 4 位流水号 */
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        String name = headIn.getString("Name_");
        // An empty name stops the add before any code is chosen or row is written.
        DataValidateException.stopRun(Lang.as("科目名称不允许为空！"), Utils.isEmpty(name));
        String pCode = headIn.getString("PCode_");
        String code;
        int level = 0;
        String pName = "";
        MysqlQuery parent = null;
        // With no PCode_ the account is first-level: Code_ must be exactly 4 characters that parse
        // to a non-zero integer, and Level_ stays 0.
        if (Utils.isEmpty(pCode)) {
            code = headIn.getString("Code_");
            DataValidateException.stopRun(Lang.as("请输入正确的一级科目代码！"),
                    code.length() != 4 || Utils.strToIntDef(code, 0) == 0);
        } else {
            parent = open(handle, pCode);
            DataValidateException.stopRun(String.format(Lang.as("上级科目 %s 不存在"), pCode), parent.eof());
            // The disabled-parent check applies only when the parent row has an Enable_ value.
            DataValidateException.stopRun(Lang.as("上级科目已停用，不允许增加子科目"),
                    parent.current().exists("Enable_") && !parent.getBoolean("Enable_"));
            level = parent.getInt("Level_") + 1;
            pName = parent.getString("Name_");
            // E.g. parent 1002 with children 10020001 and 10020003 gives a maximum of 3, so the
            // new code is 10020004; gaps are not reused.
            code = pCode + String.format("%04d", maxChild(handle, pCode) + 1);
        }
        MysqlQuery query = open(handle, code);
        // Refused when the code already exists for the corp, whether it was given or generated.
        DataValidateException.stopRun(String.format(Lang.as("科目代码 %s 已存在"), code), !query.eof());
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Name_", name);
        query.setValue("PCode_", pCode);
        query.setValue("PName_", pName);
        query.setValue("Level_", level);
        query.setValue("Children_", 0);
        // For a sub-account Type_ and AccAttribute_ always come from the parent, and DrCr_ comes
        // from it unless the request sends DrCr_.
        query.setValue("Type_", parent != null ? parent.getInt("Type_") : headIn.getInt("Type_"));
        query.setValue("DrCr_", parent != null && !headIn.exists("DrCr_") ? parent.getBoolean("DrCr_")
                : headIn.getBoolean("DrCr_"));
        query.setValue("PLAcc_", headIn.getBoolean("PLAcc_"));
        query.setValue("COSub_", headIn.getBoolean("COSub_"));
        query.setValue("ObjCode_", headIn.getString("ObjCode_"));
        // ObjType_ defaults to -1 when the request does not send it.
        query.setValue("ObjType_", headIn.exists("ObjType_") ? headIn.getInt("ObjType_") : -1);
        query.setValue("AccPageFormat_", headIn.getString("AccPageFormat_"));
        query.setValue("AccAttribute_", parent != null ? parent.getString("AccAttribute_")
                : headIn.getString("AccAttribute_"));
        query.setValue("AssistControl_", headIn.getBoolean("AssistControl_"));
        for (String field : new String[] { "CusCalculate_", "SupCalculate_", "BankCalculate_", "DeptCalculate_",
                "HrCalculate_", "ItemCalculate_" })
            query.setValue(field, headIn.getBoolean(field));
        query.setValue("Enable_", true);
        query.setValue("BuiltSub_", false);
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("UpdateKey_", Utils.newGuid());
        query.post();
        // The parent's Children_ goes up by one only after the child is posted; accountScope and
        // Delete read this count to tell a parent from a leaf.
        if (parent != null) {
            parent.edit();
            parent.setValue("Children_", parent.getInt("Children_") + 1);
            parent.post();
        }
        dataOut.head().setValue("Code_", code);
        return dataOut.setState(1);
    }

    /** 修改科目资料，或只改启用 Enable_（停用/启用） */
    public DataSet Modify(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        String code = headIn.getString("Code_");
        MysqlQuery query = open(handle, code);
        DataValidateException.stopRun(String.format(Lang.as("会计科目 %s 不存在"), code), query.eof());
        query.edit();
        // Only fields present in headIn are changed, so a request carrying only Enable_ just
        // enables or disables the account.
        for (String field : new String[] { "Name_", "DrCr_", "PLAcc_", "COSub_", "Type_", "ObjType_", "Remark_",
                "AssistControl_", "AccPageFormat_", "CusCalculate_", "SupCalculate_", "BankCalculate_",
                "DeptCalculate_", "HrCalculate_", "ItemCalculate_", "AccAttribute_", "Enable_" }) {
            if (!headIn.exists(field))
                continue;
            Object value = headIn.getValue(field);
            // Flag fields are stored through getBoolean; all other fields keep the value as sent.
            if (field.endsWith("Calculate_") || "AssistControl_".equals(field) || "Enable_".equals(field)
                    || "DrCr_".equals(field) || "PLAcc_".equals(field) || "COSub_".equals(field))
                value = headIn.getBoolean(field);
            query.setValue(field, value);
        }
        // The name check runs before post, so an empty name throws and the edited row is never
        // saved.
        if (headIn.exists("Name_"))
            DataValidateException.stopRun(Lang.as("科目名称不允许为空"), Utils.isEmpty(headIn.getString("Name_")));
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return dataOut.setState(1);
    }

    /** 删除科目：有下级科目或已有凭证、余额的科目不允许删除 */
    public DataSet Delete(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        String code = headIn.getString("Code_");
        MysqlQuery query = open(handle, code);
        DataValidateException.stopRun(String.format(Lang.as("会计科目 %s 不存在"), code), query.eof());
        // An account must have no sub-accounts left, as counted by the Children_ field that Append
        // and Delete maintain.
        DataValidateException.stopRun(Lang.as("此科目有下级科目，不允许删除！"), query.getInt("Children_") > 0);
        MysqlQuery used = new MysqlQuery(handle);
        used.add("select TBNo_ from %s", "AC_TranB");
        SqlWhere where = used.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("AccCode_", code);
        where.build();
        used.setMaximum(1);
        used.openReadonly();
        // A single voucher line using the code is enough to block deletion.
        DataValidateException.stopRun(Lang.as("此科目已有会计凭证，不允许删除！"), !used.eof());
        MysqlQuery balance = new MysqlQuery(handle);
        balance.add("select AccCode_ from %s", "AC_Amount2");
        // Any month with a non-zero EndAmount_ blocks deletion; months whose closing balance is
        // zero do not.
        balance.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("AccCode_", code).neq("EndAmount_", 0).build();
        balance.setMaximum(1);
        balance.openReadonly();
        DataValidateException.stopRun(Lang.as("此科目已有余额，不允许删除！"), !balance.eof());
        // PCode_ is read before delete because the row is gone afterwards.
        String pCode = query.getString("PCode_");
        query.delete();
        if (Utils.isNotEmpty(pCode)) {
            MysqlQuery parent = open(handle, pCode);
            if (!parent.eof()) {
                parent.edit();
                // The parent's count goes down by one but never below 0; a parent that no longer
                // exists is skipped.
                parent.setValue("Children_", Math.max(0, parent.getInt("Children_") - 1));
                parent.post();
            }
        }
        return dataOut.setState(1);
    }

    /** 科目下最大的子科目代码（无子科目时无记录） */
    public DataSet getAccMaximum(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String accCode = headIn.getString("AccCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(Code_) as Code_ from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("PCode_", accCode);
        where.build();
        query.openReadonly();
        // max() always returns one row; with no children its Code_ is null, hasValue is false, and
        // no record is returned.
        if (!query.eof() && query.hasValue("Code_")) {
            dataOut.append();
            dataOut.setValue("Code_", query.getString("Code_"));
        }
        return dataOut.setState(1);
    }

    private int maxChild(IHandle handle, String pCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("PCode_", pCode);
        where.build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            // Only codes exactly 4 characters longer than the parent's code count; a suffix that
            // does not parse counts as 0.
            if (code.length() == pCode.length() + 4)
                max = Math.max(max, Utils.strToIntDef(code.substring(pCode.length()), 0));
        }
        return max;
    }

    private MysqlQuery open(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code);
        where.build();
        // Opened writable rather than read-only because Append, Modify and Delete edit, append to
        // or delete from the returned query.
        query.open();
        return query;
    }

    /**
     * Turns user codes into display names for getDetailData; filled in by Spring because the class
     * is a component.
     */
    @Autowired
    private UserList userList;

    /**
     * The balances of the month YM_ (of one bank when BankCode_ is given, of the currency when Currency_
     * is), with a total row (BankCode_ "合计：") when they are of several banks.
     */
    public DataSet getBankAmount(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不允许为空！"), Utils.isEmpty(ym));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.* from %s a", "BankAmount");
        // BankAmount keys banks by name, so the currency filter joins scmbank on its Name_.
        if (headIn.hasValue("Currency_"))
            query.add("inner join %s b on b.CorpNo_=a.CorpNo_ and b.Name_=a.BankCode_", "scmbank");
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", handle.getCorpNo()).eq("a.YM_", ym);
        if (headIn.hasValue("BankCode_"))
            where.eq("a.BankCode_", headIn.getString("BankCode_"));
        if (headIn.hasValue("Currency_"))
            where.eq("b.Currency_", headIn.getString("Currency_"));
        where.build();
        query.add("order by a.BankCode_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        double init = 0, in = 0, out = 0, end = 0;
        while (query.fetch()) {
            dataOut.append();
            // Each balance row is copied whole, and its four amounts are added up for the total
            // row.
            dataOut.current().copyValues(query.current());
            init += query.getDouble("InitAmount_");
            in += query.getDouble("InAmount_");
            out += query.getDouble("OutAmount_");
            end += query.getDouble("EndAmount_");
        }
        // The total is added only when the request is not for one bank and at least one row
        // exists; the sums are kept unrounded and rounded once here.
        if (!headIn.hasValue("BankCode_") && dataOut.size() > 0) {
            dataOut.append();
            dataOut.setValue("BankCode_", Lang.as("合计："));
            dataOut.setValue("InitAmount_", Utils.roundTo(init, -2));
            dataOut.setValue("InAmount_", Utils.roundTo(in, -2));
            dataOut.setValue("OutAmount_", Utils.roundTo(out, -2));
            dataOut.setValue("EndAmount_", Utils.roundTo(end, -2));
        }
        dataOut.first();
        return dataOut.setState(1);
    }

    /**
     * The effective documents that moved the bank BankCode_ (its name) from TBDateFm to TBDateTo: TBDate_,
     * TBNo_, ObjCode_, ObjName_, Remark_ and TOriAmount_ (received positive, paid negative).
     */
    public DataSet getBankDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String bank = headIn.getString("BankCode_");
        DataValidateException.stopRun(Lang.as("银行名称不允许为空！"), Utils.isEmpty(bank));
        String dateFm = headIn.getString("TBDateFm");
        // The end date gets 23:59:59 so that documents timed during the last day fall inside the
        // between.
        String dateTo = headIn.getString("TBDateTo") + " 23:59:59";
        MysqlQuery bankInfo = new MysqlQuery(handle);
        bankInfo.add("select Code_ from %s", "scmbank");
        bankInfo.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Name_", bank).build();
        bankInfo.openReadonly();
        // The bank's code is looked up by name because transfers record the receiving bank's code
        // in DeptCode_; an unknown name leaves it empty, and then no transfer counts as incoming.
        String bankCode = bankInfo.eof() ? "" : bankInfo.getString("Code_");

        DataSet dataOut = new DataSet();
        // receipts (in) and payments (out)
        for (String table : new String[] { "ARCashH", "APCashH" }) {
            // Receipts in ARCashH join customers and payments in APCashH join suppliers; only
            // effective documents of this bank name are read.
            boolean isIn = "ARCashH".equals(table);
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select h.TBDate_,h.TBNo_,h.ObjCode_,h.Subject_,h.Amount_,o.ShortName_");
            query.add("from %s h", table);
            query.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.ObjCode_", isIn ? "cusinfo" : "supinfo");
            query.addWhere()
                    .eq("h.CorpNo_", handle.getCorpNo())
                    .eq("h.BankName_", bank)
                    .eq("h.Status_", TBStatusEnum.已生效.ordinal())
                    .between("h.TBDate_", dateFm, dateTo)
                    .build();
            query.openReadonly();
            while (query.fetch()) {
                dataOut.append();
                dataOut.setValue("TBDate_", query.getFastDate("TBDate_").getDate());
                dataOut.setValue("TBNo_", query.getString("TBNo_"));
                dataOut.setValue("ObjCode_", query.getString("ObjCode_"));
                dataOut.setValue("ObjName_", query.getString("ShortName_"));
                dataOut.setValue("Remark_", query.getString("Subject_"));
                double amount = query.getDouble("Amount_");
                // Receipts keep their amount and payments are negated, e.g. a payment of 50
                // appears as -50.
                dataOut.setValue("TOriAmount_", isIn ? amount : -amount);
            }
        }
        // expenses paid from the bank (out) and transfers from (out) or to (in) it
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TB_,TBDate_,TBNo_,BankName_,DeptCode_,OriAmount_,Remark_ from %s", "APDeptH");
        // FY expenses and BM transfers of the range are read for every bank and filtered row by
        // row below, because a transfer can touch this bank on either side.
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .in("TB_", java.util.List.of(TBType.FY.name(), TBType.BM.name()))
                .eq("Status_", TBStatusEnum.已生效.ordinal())
                .between("TBDate_", dateFm, dateTo)
                .build();
        query.openReadonly();
        while (query.fetch()) {
            // Out when the document's paying bank is this one, and in only for a BM whose
            // DeptCode_ is this bank's code; when both hold, out decides and the amount is
            // negative.
            boolean out = bank.equals(query.getString("BankName_"));
            boolean in = TBType.BM.name().equals(query.getString("TB_")) && !Utils.isEmpty(bankCode)
                    && bankCode.equals(query.getString("DeptCode_"));
            if (!out && !in)
                continue;
            dataOut.append();
            dataOut.setValue("TBDate_", query.getFastDate("TBDate_").getDate());
            dataOut.setValue("TBNo_", query.getString("TBNo_"));
            dataOut.setValue("ObjCode_", query.getString("DeptCode_"));
            // These documents have no counterpart name, so ObjName_ is left empty and ObjCode_
            // carries the department or bank code.
            dataOut.setValue("ObjName_", "");
            dataOut.setValue("Remark_", query.getString("Remark_"));
            double amount = query.getDouble("OriAmount_");
            dataOut.setValue("TOriAmount_", out ? -amount : amount);
        }
        // Rows from the three reads are merged in date order, then by document number.
        dataOut.setSort("TBDate_", "TBNo_");
        dataOut.first();
        return dataOut.setState(1);
    }

    /**
     * A transfer (BM) or expense (FY) document for printing: the head with the corp's name, the bank or
     * department it goes to (ObjName_, DeptName), the maker (AppUser_) and the printing user (PrintUser_);
     * its lines as the records.
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "APDeptH");
        SqlWhere where = head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        // FTB_, when sent, also requires the document type, so a number of another type is
        // reported as not existing.
        if (headIn.hasValue("FTB_"))
            where.eq("TB_", headIn.getString("FTB_"));
        where.build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        String deptCode = head.getString("DeptCode_");
        // DeptCode_ holds a bank code for a transfer and a department code for an expense, so both
        // tables are tried, and each name falls back to the other when it is empty.
        String objName = name(handle, "scmbank", deptCode);
        String deptName = name(handle, "dept", deptCode);
        dataOut.head().setValue("ObjName_", Utils.isEmpty(objName) ? deptName : objName);
        dataOut.head().setValue("DeptName", Utils.isEmpty(deptName) ? objName : deptName);
        dataOut.head().setValue("HeadRemark", head.getString("Remark_"));
        dataOut.head().setValue("CorpName_", new ReportOptions(handle).getCorpName());
        dataOut.head().setValue("AppUser_", userList.getName(head.getString("AppUser_")));
        // The maker and the printing user are both shown by name through userList.
        dataOut.head().setValue("PrintUser_", userList.getName(handle.getUserCode()));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "APDeptB");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines are copied whole in It_ order after the head values.
        body.add("order by It_");
        body.openReadonly();
        while (body.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(body.current());
        }
        dataOut.first();
        return dataOut.setState(1);
    }

    private static String name(IHandle handle, String table, String code) {
        // An empty code gives an empty name without a query; a code not found also gives an empty
        // name.
        if (Utils.isEmpty(code))
            return "";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Name_ from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Name_");
    }
}
