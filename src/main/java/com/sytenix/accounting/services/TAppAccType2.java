package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 会计科目（AccType2）：查询、新增（一级科目由用户给 4 位代码，子科目在上级代码后按 4 位流水编号）、
 * 修改、停用/启用、删除，以及科目余额（AC_Amount2）查询
 */
@Component
@Scope("prototype")
public class TAppAccType2 extends CustomService {
    public static final String Table = "AccType2";

    /** 一个科目（Code_），或按上级代码 PCode_ / 级次 Level_ / 启用 Enable_ 列出科目 */
    public boolean Download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_")) {
            where.eq("Code_", headIn.getString("Code_"));
        } else {
            if (headIn.hasValue("PCode_"))
                where.eq("PCode_", headIn.getString("PCode_"));
            if (headIn.exists("Level_"))
                where.eq("Level_", headIn.getInt("Level_"));
            if (headIn.exists("Enable_") && headIn.getBoolean("Enable_"))
                where.eq("Enable_", true);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        if (headIn.hasValue("Code_") && query.eof())
            throw new DataValidateException(String.format(Lang.as("会计科目 %s 不存在"), headIn.getString("Code_")));
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** 科目本期（YM_）或区间（YM_From 至 YM_To）的期初、借方、贷方、期末金额；可按科目代码 AccCode_ 前缀 */
    public boolean Search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select a.AccCode_,t.Name_,t.Children_,t.Level_,sum(a.DrAmount_) as DrAmount_,");
        query.add("sum(a.CrAmount_) as CrAmount_,sum(a.ProfitAmount_) as ProfitAmount_");
        query.add("from %s a inner join %s t on t.CorpNo_=a.CorpNo_ and t.Code_=a.AccCode_", "AC_Amount2", Table);
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", getCorpNo());
        String from = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YM_From");
        String to = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YM_To");
        if (Utils.isNotEmpty(from))
            where.gte("a.YM_", from);
        if (Utils.isNotEmpty(to))
            where.lte("a.YM_", to);
        if (headIn.hasValue("AccCode_"))
            where.like("a.AccCode_", headIn.getString("AccCode_"), SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.add("group by a.AccCode_,t.Name_,t.Children_,t.Level_");
        query.add("order by a.AccCode_");
        query.openReadonly();
        DataSet dataOut = dataOut();
        while (query.fetch()) {
            dataOut.append();
            dataOut.copyRecord(query.current());
            dataOut.setValue("InitAmount_", amount(query.getString("AccCode_"), from, "InitAmount_"));
            dataOut.setValue("EndAmount_", amount(query.getString("AccCode_"), to, "EndAmount_"));
        }
        dataOut.first();
        return true;
    }

    private double amount(String accCode, String ym, String field) {
        if (Utils.isEmpty(ym))
            return 0;
        MysqlQuery query = new MysqlQuery(this);
        query.add("select %s from %s", field, "AC_Amount2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("YM_", ym).eq("AccCode_", accCode);
        where.build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble(field);
    }

    /** 科目余额表：某月（YM_）一级科目（Level_）或某科目（RootCode_）及其下级的金额 */
    public boolean GetAccAmount() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("查询年月不允许为空"), !headIn.hasValue("YM_"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select a.AccCode_,t.Name_,t.Children_,t.Level_,a.InitAmount_,a.DrAmount_,a.CrAmount_,");
        query.add("a.ProfitAmount_,a.EndAmount_");
        query.add("from %s a inner join %s t on t.CorpNo_=a.CorpNo_ and t.Code_=a.AccCode_", "AC_Amount2", Table);
        SqlWhere where = query.addWhere();
        where.eq("a.CorpNo_", getCorpNo()).eq("a.YM_", headIn.getString("YM_"));
        if (headIn.hasValue("RootCode_"))
            where.like("a.AccCode_", headIn.getString("RootCode_"), SqlWhere.LinkOptionEnum.Right);
        else if (headIn.exists("Level_"))
            where.eq("t.Level_", headIn.getInt("Level_"));
        where.build();
        query.add("order by a.AccCode_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        // 尚有未过账的凭证时提醒总账未完成
        MysqlQuery draft = new MysqlQuery(this);
        draft.add("select TBNo_ from %s", "AC_TranH");
        SqlWhere draftWhere = draft.addWhere();
        draftWhere.eq("CorpNo_", getCorpNo()).eq("Final_", false).eq("Status_", 0);
        draftWhere.build();
        draft.setMaximum(1);
        draft.openReadonly();
        dataOut().head().setValue("toAccWarn_", !draft.eof());
        dataOut().first();
        return true;
    }

    /** 新增科目：一级科目用所给代码 Code_，子科目（PCode_）在上级代码后接 4 位流水号 */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("科目名称不允许为空！"), Utils.isEmpty(name));
        String pCode = headIn.getString("PCode_");
        String code;
        int level = 0;
        String pName = "";
        MysqlQuery parent = null;
        if (Utils.isEmpty(pCode)) {
            code = headIn.getString("Code_");
            DataValidateException.stopRun(Lang.as("请输入正确的一级科目代码！"),
                    code.length() != 4 || Utils.strToIntDef(code, 0) == 0);
        } else {
            parent = open(pCode);
            DataValidateException.stopRun(String.format(Lang.as("上级科目 %s 不存在"), pCode), parent.eof());
            DataValidateException.stopRun(Lang.as("上级科目已停用，不允许增加子科目"),
                    parent.current().exists("Enable_") && !parent.getBoolean("Enable_"));
            level = parent.getInt("Level_") + 1;
            pName = parent.getString("Name_");
            code = pCode + String.format("%04d", maxChild(pCode) + 1);
        }
        MysqlQuery query = open(code);
        DataValidateException.stopRun(String.format(Lang.as("科目代码 %s 已存在"), code), !query.eof());
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Name_", name);
        query.setValue("PCode_", pCode);
        query.setValue("PName_", pName);
        query.setValue("Level_", level);
        query.setValue("Children_", 0);
        query.setValue("Type_", parent != null ? parent.getInt("Type_") : headIn.getInt("Type_"));
        query.setValue("DrCr_", parent != null && !headIn.exists("DrCr_") ? parent.getBoolean("DrCr_")
                : headIn.getBoolean("DrCr_"));
        query.setValue("PLAcc_", headIn.getBoolean("PLAcc_"));
        query.setValue("COSub_", headIn.getBoolean("COSub_"));
        query.setValue("ObjCode_", headIn.getString("ObjCode_"));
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
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("UpdateKey_", Utils.newGuid());
        query.post();
        if (parent != null) {
            parent.edit();
            parent.setValue("Children_", parent.getInt("Children_") + 1);
            parent.post();
        }
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 修改科目资料，或只改启用 Enable_（停用/启用） */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        MysqlQuery query = open(code);
        DataValidateException.stopRun(String.format(Lang.as("会计科目 %s 不存在"), code), query.eof());
        query.edit();
        for (String field : new String[] { "Name_", "DrCr_", "PLAcc_", "COSub_", "Type_", "ObjType_", "Remark_",
                "AssistControl_", "AccPageFormat_", "CusCalculate_", "SupCalculate_", "BankCalculate_",
                "DeptCalculate_", "HrCalculate_", "ItemCalculate_", "AccAttribute_", "Enable_" }) {
            if (!headIn.exists(field))
                continue;
            Object value = headIn.getValue(field);
            if (field.endsWith("Calculate_") || "AssistControl_".equals(field) || "Enable_".equals(field)
                    || "DrCr_".equals(field) || "PLAcc_".equals(field) || "COSub_".equals(field))
                value = headIn.getBoolean(field);
            query.setValue(field, value);
        }
        if (headIn.exists("Name_"))
            DataValidateException.stopRun(Lang.as("科目名称不允许为空"), Utils.isEmpty(headIn.getString("Name_")));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /** 删除科目：有下级科目或已有凭证、余额的科目不允许删除 */
    public boolean Delete() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = open(code);
        DataValidateException.stopRun(String.format(Lang.as("会计科目 %s 不存在"), code), query.eof());
        DataValidateException.stopRun(Lang.as("此科目有下级科目，不允许删除！"), query.getInt("Children_") > 0);
        MysqlQuery used = new MysqlQuery(this);
        used.add("select TBNo_ from %s", "AC_TranB");
        SqlWhere where = used.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("AccCode_", code);
        where.build();
        used.setMaximum(1);
        used.openReadonly();
        DataValidateException.stopRun(Lang.as("此科目已有会计凭证，不允许删除！"), !used.eof());
        String pCode = query.getString("PCode_");
        query.delete();
        if (Utils.isNotEmpty(pCode)) {
            MysqlQuery parent = open(pCode);
            if (!parent.eof()) {
                parent.edit();
                parent.setValue("Children_", Math.max(0, parent.getInt("Children_") - 1));
                parent.post();
            }
        }
        return true;
    }

    /** 科目下最大的子科目代码（无子科目时无记录） */
    public boolean getAccMaximum() {
        String accCode = dataIn().head().getString("AccCode_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select max(Code_) as Code_ from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("PCode_", accCode);
        where.build();
        query.openReadonly();
        if (!query.eof() && query.hasValue("Code_")) {
            dataOut().append();
            dataOut().setValue("Code_", query.getString("Code_"));
        }
        return true;
    }

    private int maxChild(String pCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("PCode_", pCode);
        where.build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            if (code.length() == pCode.length() + 4)
                max = Math.max(max, Utils.strToIntDef(code.substring(pCode.length()), 0));
        }
        return max;
    }

    private MysqlQuery open(String code) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        query.open();
        return query;
    }
}
