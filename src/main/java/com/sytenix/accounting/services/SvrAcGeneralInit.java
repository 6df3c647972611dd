/*
 * Maintains opening balances in the ac_general_init table, one row per company, opening year-month
 * and account code, with optional auxiliary object or item codes. The listing joins these rows to
 * AccType2, builds slash-joined display codes and names, and fills debit and credit columns. It
 * then puts totals into dataOut's head through calTotalAssetDept, which the confirm step reuses to
 * require both totals to match at two decimals before setting Final_ on the period's rows. Rows
 * enter singly, through a sheet import that resolves object names to codes, or in bulk from stock
 * quantity times unit cost after the mapped accounts' rows are deleted. Deletes, the confirm step
 * and the stock import run inside a Transaction that commits only after their checks pass.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.utils.FinanceUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcGeneralInitEntity;
import site.diteng.common.accounting.entity.AcSuccessionEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * Spring component with prototype scope, so each lookup of the bean yields a new instance. Its
 * methods read request values from dataIn() or a passed DataRow and write results to dataOut() or
 * a returned DataSet.
 */
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-02-01")
public class SvrAcGeneralInit extends CustomService {

    /**
     * Turns the user codes stored in AppUser_ and UpdateUser_ into display names for the listing.
     */
    @Autowired
    private UserList userList;

    /**
     * 期初余额明细列表
     */
    public boolean downloadAcGeneralInit() throws DataValidateException, DataQueryException {
        SqlWhere where = new SqlWhere();
        if (dataIn().head().hasValue("SearchText_")) {
            where.like("ac.ObjCode_", dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ac.Name_", dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // MaxRecord_ caps the number of rows read; when it is absent no cap is set here.
        if (dataIn().head().hasValue("MaxRecord_")) {
            cdsTmp.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }
        // The left join keeps init rows even when the account code has no AccType2 row. The
        // account's own direction is aliased DrCr1_ so it does not replace the row's DrCr_.
        cdsTmp.add("select ai.*,ac.Type_,ac.DrCr_ as DrCr1_");
        cdsTmp.add("from %s ai left join %s ac", "ac_general_init", "AccType2");
        cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
        // Company is always the caller's company; YM_ and AccCode_ take their values from the
        // same-named fields of dataIn's head.
        cdsTmp.addWhere().setDataRow(dataIn().head())
                .eq("ai.CorpNo_", getCorpNo())
                .eq("ai.YM_")
                .eq("ai.AccCode_")
                .build();
        if (where.size() > 0) {
            cdsTmp.add("and (%s)", where);
        }
        cdsTmp.open();
        // Name lookups go through these two caches: item names for codes starting with P and for
        // ItemObjCode_, object names for every other object code.
        BatchCache<AccountingObjEntity> accBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> accBatch2 = EntityQuery.findBatch(this, AccountingItemEntity.class);

        // Maps object code to obj_type_ for objects marked in use only; codes of unused objects
        // are absent, so their rows get no ObjType from the object branch below.
        Map<String, String> objtypeMap = EntityMany.open(this, AccountingObjEntity.class, objWhere -> {
            objWhere.eq("used_", AccountingObjEntity.ObjUsedEnum.使用中);
        }).dataSet().toMap("code_", "obj_type_");

        LinkedHashMap<String, String> objTypeEnumMap = new LinkedHashMap<>();
        for (AccountingObjEntity.ObjTypeEnum item : AccountingObjEntity.ObjTypeEnum.values()) {
            objTypeEnumMap.put(String.valueOf(item.ordinal()), item.name());
        }
        Map<String, String> objTypeMap = Lang.get(AccountingObjEntity.ObjTypeEnum.class, objTypeEnumMap);

        // Per row this rewrites AccCode_ and adds Name, ObjName, ObjType, AppName, UpdateName and
        // either DrAmount_ or CrAmount_. After the loop AccCode_ holds the slash-joined display
        // code, not the raw account code.
        while (cdsTmp.fetch()) {
            var appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", this.userList.getName(appUser));
            var accCode = cdsTmp.getString("AccCode_");
            // The account name is looked up with the raw code, before any suffix is appended.
            var accName = FinanceTools.GetAccName(this, cdsTmp.getString("AccCode_"));
            DataRow current = cdsTmp.current();
            // Fallback for rows carrying only the generic ObjCode_: its code is appended once,
            // with the name taken from items when it starts with P and from objects otherwise.
            // When any specific column is set this block is skipped, so the same code is not
            // appended twice.
            if (!current.hasValue("CusObjCode_") && !current.hasValue("SupObjCode_") && !current.hasValue("BankObjCode_")
                    && !current.hasValue("DeptObjCode_") && !current.hasValue("HrObjCode_")
                    && !current.hasValue("ItemObjCode_") && current.hasValue("ObjCode_")) {
                String ObjCode = cdsTmp.getString("ObjCode_");
                if (ObjCode.startsWith("P")) {
                    accCode = accCode + "/" + current.getString("ObjCode_");
                    accName = accName + "/" + accBatch2.getOrDefault(AccountingItemEntity::getName_, current.getString("ObjCode_"));
                } else {
                    accCode = accCode + "/" + current.getString("ObjCode_");
                    accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("ObjCode_"));
                }
            }
            // Specific columns are appended in the fixed order customer, supplier, bank,
            // department, employee, item. For example, account 1122 with CusObjCode_ C01 and
            // ItemObjCode_ P05 becomes 1122/C01/P05.
            if (current.hasValue("CusObjCode_")) {
                accCode = accCode + "/" + current.getString("CusObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("CusObjCode_"));
            }
            if (current.hasValue("SupObjCode_")) {
                accCode = accCode + "/" + current.getString("SupObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("SupObjCode_"));
            }
            if (current.hasValue("BankObjCode_")) {
                accCode = accCode + "/" + current.getString("BankObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("BankObjCode_"));
            }
            if (current.hasValue("DeptObjCode_")) {
                accCode = accCode + "/" + current.getString("DeptObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("DeptObjCode_"));
            }
            if (current.hasValue("HrObjCode_")) {
                accCode = accCode + "/" + current.getString("HrObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("HrObjCode_"));
            }
            if (current.hasValue("ItemObjCode_")) {
                accCode = accCode + "/" + current.getString("ItemObjCode_");
                accName = accName + "/" + accBatch2.getOrDefault(AccountingItemEntity::getName_, current.getString("ItemObjCode_"));
            }
            cdsTmp.setValue("AccCode_", accCode);
            cdsTmp.setValue("Name", accName);
            String ObjCode = cdsTmp.getString("ObjCode_");
            // ObjName and ObjType describe only the generic ObjCode_. A P code gets the item name
            // and the localized item label; if it is also an in-use object, the object branch runs
            // after it and overwrites both.
            if (!Utils.isEmpty(ObjCode)) {
                String objType = objtypeMap.get(ObjCode);
                if (ObjCode.startsWith("P")) {
                    cdsTmp.setValue("ObjName", accBatch2.getOrDefault(AccountingItemEntity::getName_, ObjCode));
                    cdsTmp.setValue("ObjType", Lang.as("项目"));
                }
                if (!Utils.isEmpty(objType)) {
                    cdsTmp.setValue("ObjName", accBatch.getOrDefault(AccountingObjEntity::getName_, ObjCode));
                    // parseInt followed by valueOf reduces the stored type to the plain ordinal
                    // text used as key, e.g. "03" becomes "3". A non-numeric obj_type_ raises
                    // NumberFormatException and stops the listing.
                    cdsTmp.setValue("ObjType", objTypeMap.get(String.valueOf(Integer.parseInt(objType))));
                }
            }
            // The row's own DrCr_ picks the column: true copies Amount_ into DrAmount_, false into
            // CrAmount_, and the other column stays unset.
            if (cdsTmp.getBoolean("DrCr_")) {
                cdsTmp.setValue("DrAmount_", cdsTmp.getDouble("Amount_"));
            } else {
                cdsTmp.setValue("CrAmount_", cdsTmp.getDouble("Amount_"));
            }
            var updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", this.userList.getName(updateUser));
        }
        // Totals are computed from dataOut's records, so they must be calculated after the rows
        // are appended; calling it earlier would sum whatever dataOut held before.
        dataOut().appendDataSet(cdsTmp);
        this.calTotalAssetDept();
        return true;
    }

    /**
     * 计算总资产及负债总额
     */
    private void calTotalAssetDept() {
        // Rows with Type_ 0 add to TotalAssets: plus Amount_ when DrCr_ is false, minus when true.
        // Rows with Type_ 1 or 2 add to TotalDept with the opposite sign, and other types add
        // nothing. For example, Type_ 0 rows of 100 (DrCr_ false) and 30 (DrCr_ true) give 70, and
        // a Type_ 1 row of 70 with DrCr_ true gives TotalDept 70.
        double totalAssets = dataOut().records().stream().mapToDouble(row -> {
            if (row.getInt("Type_") == 0) {
                return row.getBoolean("DrCr_") ? -row.getDouble("Amount_") : row.getDouble("Amount_");
            }
            return 0.0;
        }).sum();

        double totalDept = dataOut().records().stream().mapToDouble(row -> {
            if (row.getInt("Type_") == 1 || row.getInt("Type_") == 2) {
                return row.getBoolean("DrCr_") ? row.getDouble("Amount_") : -row.getDouble("Amount_");
            }
            return 0.0;
        }).sum();

        // Totals are stored as doubles; generalSave rounds them to two decimals before comparing.
        dataOut().head().setValue("TotalAssets", totalAssets);
        dataOut().head().setValue("TotalDept", totalDept);
    }

    /**
     * 期初余额录入增加
     */
    public DataSet appendAcGeneralInit(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        //开账年月
        String ym = headIn.getString("YM_");
        //科目代码
        String accCode = headIn.getString("Code_");

        // The account must exist in AccType2 and must be a leaf, meaning Children_ is zero,
        // because amounts may only sit on accounts without sub-accounts.
        Acctype2Entity entity = EntityQuery.findOne(this, Acctype2Entity.class, accCode)
                .orElseThrow(() -> new DataValidateException(Lang.as("科目代码不存在！")));


        if (entity.getChildren_() > 0) {
            throw new DataValidateException(String.format(Lang.as("科目代码%s不是最底阶科目，不允许增加！"), accCode));
        }
        // empty is true only when all seven code columns in headIn are blank, including the
        // generic ObjCode_ and the item code.
        boolean empty = FinanceUtils.isEmpty(headIn.getString("CusObjCode_"), headIn.getString("SupObjCode_"), headIn.getString("BankObjCode_"), headIn.getString("DeptObjCode_"), headIn.getString("HrObjCode_"), headIn.getString("ItemObjCode_"), headIn.getString("ObjCode_"));
        // These two checks tie codes to the account's AssistControl_: when it is on, at least one
        // object or item code is required; when it is off, none may be given.
        DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，科目代码：%s，，已启用辅助核算，对象代码或项目代码不允许为空！"), entity.getPName_(), accCode), entity.getAssistControl_() && empty);
        DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，科目代码：%s，还未开启辅助核算，不允许选择对象核算或科目核算！"), entity.getPName_(), accCode), !entity.getAssistControl_() && !empty);

        // objType and the account's per-type Calculate flags decide which specific columns are
        // copied. A column matching neither stays unset even if headIn supplies it, though its
        // value can still become ObjCode_ below.
        Integer objType = entity.getObjType_();

        // The new row is opened on ym and accCode and starts with Final_ false, so generalSave can
        // confirm it later; Amount_ is stored as given.
        EntityMany.open(this, AcGeneralInitEntity.class, ym, accCode).insert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setYM_(ym);
            item.setAccCode_(accCode);
            item.setAmount_(headIn.getDouble("Amount_"));

            //对象类型 -2 表示项目核算
            if (objType == AccountingObjEntity.ObjTypeEnum.银行.ordinal() || entity.getBankCalculate_()) {
                item.setBankObjCode_(headIn.getString("BankObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.客户.ordinal() || entity.getCusCalculate_()) {
                item.setCusObjCode_(headIn.getString("CusObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.部门.ordinal() || entity.getDeptCalculate_()) {
                item.setDeptObjCode_(headIn.getString("DeptObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.员工.ordinal() || entity.getHrCalculate_()) {
                item.setHrObjCode_(headIn.getString("HrObjCode_"));
            }
            if (objType == -2 || entity.getItemCalculate_()) {
                item.setItemObjCode_(headIn.getString("ItemObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.供应商.ordinal() || entity.getSupCalculate_()) {
                item.setSupObjCode_(headIn.getString("SupObjCode_"));
            }
            item.setDrCr_(headIn.getBoolean("DrCr_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setFinal_(false);

            // ObjCode_ takes the last non-empty value in this sequence, so priority runs ObjCode_,
            // supplier, item, employee, department, customer, bank. For example, a head with
            // CusObjCode_ C01 and DeptObjCode_ D02 stores D02.
            if (headIn.hasValue("BankObjCode_")) {
                item.setObjCode_(headIn.getString("BankObjCode_"));
            }
            if (headIn.hasValue("CusObjCode_")) {
                item.setObjCode_(headIn.getString("CusObjCode_"));
            }
            if (headIn.hasValue("DeptObjCode_")) {
                item.setObjCode_(headIn.getString("DeptObjCode_"));
            }
            if (headIn.hasValue("HrObjCode_")) {
                item.setObjCode_(headIn.getString("HrObjCode_"));
            }
            if (headIn.hasValue("ItemObjCode_")) {
                item.setObjCode_(headIn.getString("ItemObjCode_"));
            }
            if (headIn.hasValue("SupObjCode_")) {
                item.setObjCode_(headIn.getString("SupObjCode_"));
            }
            if (headIn.hasValue("ObjCode_")) {
                item.setObjCode_(headIn.getString("ObjCode_"));
            }
        });
        // Success is signalled by an empty dataset with state 1; the inserted row is not returned.
        return new DataSet().setState(1);
    }

    /**
     * 期初余额录入生效
     */
    public boolean generalSave() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // Every check and the Final_ update share one transaction, and commit is reached only
            // when every row passes and the totals match.
            String ym = dataIn().head().getString("YM_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select ai.Amount_,ai.DrCr_,ac.Type_,ac.DrCr_ as DrCr1_,ac.AssistControl_,ac.ObjType_");
            cdsTmp.add(",ai.CusObjCode_,ai.SupObjCode_,ai.BankObjCode_,ai.DeptObjCode_,ai.HrObjCode_");
            cdsTmp.add(",ai.ItemObjCode_,ai.AccCode_,ac.Children_");
            cdsTmp.add("from %s ai inner join %s ac", "ac_general_init", "AccType2");
            cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
            // Every row of the period is validated, including rows already final, not only those
            // about to be confirmed.
            cdsTmp.addWhere().eq("ai.CorpNo_", getCorpNo()).eq("ai.YM_", ym).build();
            cdsTmp.open();
            // eof right after open means the period has no joined rows at all.
            if (cdsTmp.eof()) {
                throw new DataValidateException(Lang.as("没有需要生效的期初明细！"));
            }

            for (DataRow dataRow : cdsTmp) {
                String accCode = dataRow.getString("AccCode_");
                DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，不是底阶科目！"), accCode), dataRow.getInt("Children_") > 0);
                boolean empty = FinanceUtils.isEmpty(dataRow.getString("CusObjCode_"), dataRow.getString("SupObjCode_"), dataRow.getString("BankObjCode_"), dataRow.getString("DeptObjCode_"), dataRow.getString("HrObjCode_"), dataRow.getString("ObjCode_"));
                if (dataRow.getBoolean("AssistControl_")) {
                    int objType = dataRow.getInt("ObjType_");
                    // With AssistControl_ on, an object code is required when ObjType_ is zero or
                    // above and an item code when ObjType_ is -2. Object plus item together is
                    // rejected, and other ObjType_ values require neither. With it off, any object
                    // code fails the row.
                    DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，已启用辅助核算，对象代码不允许为空！"), accCode), objType >= 0 && objType != -3 && empty);
                    DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，已启用辅助核算，项目代码不允许为空！"), accCode), objType == -2 && Utils.isEmpty(dataRow.getString("ItemObjCode_")));
                    DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，不能同时选择辅助核算的对象和项目！"), accCode), !empty && Utils.isNotEmpty(dataRow.getString("ItemObjCode_")));
                } else {
                    DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，还未开启辅助核算，不允许选择对象核算或科目核算！"), accCode), !empty);
                }
            }

            // Rows are appended to dataOut so calTotalAssetDept can read them, and the caller
            // receives them too.
            dataOut().appendDataSet(cdsTmp);
            this.calTotalAssetDept();
            double totalAssets = dataOut().head().getDouble("TotalAssets");
            double totalDept = dataOut().head().getDouble("TotalDept");

            // Both totals are rounded half-up to two decimals before comparing, so tiny double
            // differences pass. For example, 1000.004 and 999.996 both round to 1000.00 and match.
            if (new BigDecimal(totalAssets).setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(totalDept).setScale(2, RoundingMode.HALF_UP)) != 0) {
                throw new DataValidateException(String.format(Lang.as("资产类期初余额汇总：%s，负债及权益汇总：%s，二者不一致，无法生效！"), Utils.formatFloat("#.##", totalAssets), Utils.formatFloat("#.##", totalDept)));
            }

            // Only rows of this period still at Final_ 0 are changed.
            EntityMany.open(this, AcGeneralInitEntity.class, where -> {
                where.eq("YM_", ym).eq("Final_", 0);
            }).updateAll(item -> {
                item.setFinal_(true);
            });
            tx.commit();
        }
        return true;
    }

    /**
     * 期初余额明细删除
     */
    public boolean deleteAcGeneralInit() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String ym = dataIn().head().getString("YM_");
            String accCode = dataIn().head().getString("AccCode_");
            // Deletion targets the single row with this UID_; YM_ and AccCode_ are used only in
            // the error text shown when no such row exists.
            String uid = dataIn().head().getString("UID_");
            EntityOne.open(this, AcGeneralInitEntity.class, where -> {
                where.eq("UID_", uid);
            }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("开账年月%s-会计科目%s不存在，无法执行删除动作！"), ym, accCode))).delete();
            tx.commit();
            return true;
        }
    }

    public boolean deleteAllAcGeneralInit() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String ym = dataIn().head().getString("YM_");
            // Removes every row stored under the period, final or not, and fails when there is
            // none.
            EntityMany.open(this, AcGeneralInitEntity.class, ym).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("开账年月：%s，没有数据可以删除！"), ym))).deleteAll();
            tx.commit();
            return true;
        }
    }

    //导出科目模板
    public DataSet exportDownload(IHandle handle, DataRow headIn) {
        // Builds a template of all accounts. setReadonly(false) must come before the loop so
        // columns can be overwritten. DrCr_ becomes the credit label when true and the debit label
        // otherwise, Children_ becomes the yes label on every row, and Amount_ is zeroed.
        DataSet dataSet = EntityMany.open(handle, Acctype2Entity.class).dataSet();
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            dataSet.setValue("DrCr_", dataSet.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借"));
            dataSet.setValue("Children_", Lang.as("是"));
            dataSet.setValue("Amount_", 0);
        }
        return dataSet.setState(1);
    }

    //导出数据
    public DataSet exportData(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Opens opening-balance rows with no extra condition and gives them the same direction and
        // Children_ labels as the template.
        DataSet dataSet = EntityMany.open(handle, AcGeneralInitEntity.class).dataSet();

        BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);

        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            dataSet.setValue("DrCr_", dataSet.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借"));
            dataSet.setValue("Children_", Lang.as("是"));
            // ObjName_ resolves only the generic ObjCode_, from items for codes starting with P
            // and from objects otherwise; rows without it get no ObjName_. AccName_ comes from the
            // raw account code.
            if (dataSet.current().hasValue("ObjCode_")) {
                String objCode = dataSet.getString("ObjCode_");
                if (objCode.startsWith("P")) {
                    dataSet.setValue("ObjName_", itemBatch.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else {
                    dataSet.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            dataSet.setValue("AccName_", FinanceTools.GetAccName(handle, dataSet.getString("AccCode_")));
        }
        return dataSet.setState(1);
    }

    //导入
    public DataSet exportAppend(IHandle handle, DataRow headIn) throws DataValidateException {
        // Imports one sheet row: the account must exist for the handle's company and be a leaf,
        // and DrCr_ text is required.
        String code = headIn.getString("Code_");
        Double amount = headIn.getDouble("Amount_");

        if (!headIn.hasValue("DrCr_")) {
            throw new DataValidateException(Lang.as("借贷属性不允许为空！"));
        }

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "AccType2");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        if (query.eof()) {
            throw new DataValidateException(String.format(Lang.as("会计科目: %s 不存在！"), code));
        }
        if (query.getInt("Children_") > 0) {
            throw new DataValidateException(String.format(Lang.as("会计科目：%s，不是最底阶科目！"), code));
        }
        // A zero amount stops here and returns the account query without resolving names or
        // storing anything.
        if (amount == 0) {
            return query.setState(1);
        }
        // Codes default to empty text, so columns with no supplied name are stored as empty
        // strings.
        String cusObjCode = "";
        String supObjCode = "";
        String bankObjCode = "";
        String deptObjCode = "";
        String hrObjCode = "";
        String itemObjCode = "";

        String accCode = query.getString("Code_");
        boolean assistControl = query.getBoolean("AssistControl_");

        // Each given name is resolved by searchObjCode with the type number paired with its label
        // in the call: 0 customer, 2 supplier, 1 bank, 4 department, 3 employee and -2 item. The
        // account must enable that type's Calculate flag or AssistControl_, or the import fails.
        if (headIn.hasValue("CusObjName_")) {
            cusObjCode = this.searchObjCode(handle, 0, headIn.getString("CusObjName_"), accCode, query.getBoolean("CusCalculate_") || assistControl, Lang.as("客户"));
        }
        if (headIn.hasValue("SupObjName_")) {
            supObjCode = this.searchObjCode(handle, 2, headIn.getString("SupObjName_"), accCode, query.getBoolean("SupCalculate_") || assistControl, Lang.as("供应商"));
        }
        if (headIn.hasValue("BankObjName_")) {
            bankObjCode = this.searchObjCode(handle, 1, headIn.getString("BankObjName_"), accCode, query.getBoolean("BankCalculate_") || assistControl, Lang.as("银行"));
        }
        if (headIn.hasValue("DeptObjName_")) {
            deptObjCode = this.searchObjCode(handle, 4, headIn.getString("DeptObjName_"), accCode, query.getBoolean("DeptCalculate_") || assistControl, Lang.as("部门"));
        }
        if (headIn.hasValue("HrObjName_")) {
            hrObjCode = this.searchObjCode(handle, 3, headIn.getString("HrObjName_"), accCode, query.getBoolean("HrCalculate_") || assistControl, Lang.as("员工"));
        }
        if (headIn.hasValue("ItemObjName_")) {
            itemObjCode = this.searchObjCode(handle, -2, headIn.getString("ItemObjName_"), accCode, query.getBoolean("ItemCalculate_") || assistControl, Lang.as("项目"));
        }
        // Applies the same three rules as generalSave; here empty covers only the five object
        // codes, so an item code alone does not count as an object.
        if (assistControl) {
            int objType = query.getInt("ObjType_");
            boolean empty = FinanceUtils.isEmpty(cusObjCode, supObjCode, bankObjCode, deptObjCode, hrObjCode);
            DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，已启用辅助核算，对象代码不允许为空！"), code), objType >= 0 && objType != -3 && empty);
            DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，已启用辅助核算，项目代码不允许为空！"), code), objType == -2 && Utils.isEmpty(itemObjCode));
            DataValidateException.stopRun(String.format(Lang.as("会计科目：%s，不能同时选择辅助核算的对象和项目！"), code), !empty && Utils.isNotEmpty(itemObjCode));
        }
        // Effectively final copies are needed because a Java lambda may only capture variables
        // that are never reassigned, and the originals are reassigned above.
        String cusObjCode1 = cusObjCode;
        String supObjCode1 = supObjCode;
        String bankObjCode1 = bankObjCode;
        String deptObjCode1 = deptObjCode;
        String hrObjCode1 = hrObjCode;
        String itemObjCode1 = itemObjCode;
        // The period comes from AccGeneralInitYearMonth for this handle, not from headIn, both for
        // the filter and for the inserted row.
        EntityMany<AcGeneralInitEntity> entity = EntityMany.open(handle, AcGeneralInitEntity.class, where -> {
            where.eq("Ym_", AccGeneralInitYearMonth.getYearMonth(handle));
            where.eq("AccCode_", code);
            where.eq("Final_", 1);
        });
        entity.insert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setYM_(AccGeneralInitYearMonth.getYearMonth(handle));
            item.setAccCode_(code);
            item.setCusObjCode_(cusObjCode1);
            item.setSupObjCode_(supObjCode1);
            item.setBankObjCode_(bankObjCode1);
            item.setDeptObjCode_(deptObjCode1);
            item.setHrObjCode_(hrObjCode1);
            item.setItemObjCode_(itemObjCode1);
            // Direction is false only when DrCr_ exactly equals the localized debit label; the
            // credit label or any other text stores true.
            item.setDrCr_(!Lang.as("借").equals(headIn.getString("DrCr_")));
            item.setAmount_(amount);
        });
        return entity.dataSet().setState(1);
    }

    // 按名称查找辅助核算对象代码，objType 为 -2 时查找项目
    private String searchObjCode(IHandle handle, int objType, String objName, String accCode, boolean isCalculate, String typeName) throws DataValidateException {
        // Rejects the name before any lookup when the account does not allow this type.
        if (!isCalculate) {
            throw new DataValidateException(String.format(Lang.as("会计科目: %s 没有关联 %s 的辅助类型"), accCode, typeName));
        }
        // Item names (-2) are searched among in-use items, and every other type among in-use
        // objects of that obj_type_. Exactly one match is required: none raises not found, and two
        // or more raise duplicate, since a name alone cannot choose between them.
        if (objType == -2) {
            EntityMany<AccountingItemEntity> entityMany = EntityMany.open(handle, AccountingItemEntity.class, where -> {
                where.eq("name_", objName);
                where.eq("used_", AccountingItemEntity.ItemUsedEnum.使用中);
            });
            entityMany.isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("没有找到项目名称为 %s 的对象代码"), objName)));
            if (entityMany.size() > 1) {
                throw new DataValidateException(String.format(Lang.as("项目：%s，存在重复！"), objName));
            }
            return entityMany.get(0).getCode_();
        } else {
            EntityMany<AccountingObjEntity> entityMany = EntityMany.open(handle, AccountingObjEntity.class, where -> {
                where.eq("name_", objName);
                where.eq("used_", AccountingObjEntity.ObjUsedEnum.使用中);
                where.eq("obj_type_", objType);
            });
            entityMany.isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("没有找到对象名称为 %s 的对象代码"), objName)));
            if (entityMany.size() > 1) {
                throw new DataValidateException(String.format(Lang.as("对象：%s，存在重复！"), objName));
            }
            return entityMany.get(0).getCode_();
        }
    }

    //期初导入----库存
    @DataValidate(value = "YM_", message = "期初年月不允许为空！")
    public DataSet stockImport(IHandle handle, DataRow headIn) throws DataValidateException {
        // Values the period's opening stock per account, replacing earlier rows for the mapped
        // accounts.
        String ym = headIn.getString("YM_");

        MysqlQuery query = new MysqlQuery(handle);
        // Yields one row per part, with InitStock_ summed over its StockNum rows for the period.
        // Rows with zero stock, parts with zero unit cost and parts whose Used_ is 2 are skipped.
        query.add("select sn.YM_,p.CostUP_,sum(sn.InitStock_) as InitStock_,p.Class1_,p.Class2_,p.Class3_");
        query.add("from %s sn inner join %s p on sn.CorpNo_ = p.CorpNo_ and sn.PartCode_ = p.Code_", "StockNum", "PartInfo");
        SqlWhere where1 = query.addWhere();
        where1.eq("sn.CorpNo_", handle.getCorpNo());
        where1.eq("sn.YM_", ym);
        where1.neq("sn.InitStock_", 0);
        where1.neq("p.CostUP_", 0);
        where1.neq("p.Used_", 2);
        where1.build();
        query.add("group by sn.PartCode_");
        query.openReadonly();

        // accMap maps the concatenation class1_+class2_+class3_ to acc_code_, and when two rows
        // share a key the later one wins. codeList holds every mapped account so their existing
        // rows can be cleared.
        EntityMany<AcSuccessionEntity> many = EntityMany.open(handle, AcSuccessionEntity.class);

        List<Object> codeList = new ArrayList<>();
        Map<String, String> accMap = new HashMap<>();
        DataSet acDataSet = many.dataSet();
        while (acDataSet.fetch()) {
            codeList.add(acDataSet.getString("acc_code_"));
            String class1 = acDataSet.getString("class1_");
            String class2 = acDataSet.getString("class2_");
            String class3 = acDataSet.getString("class3_");
            accMap.put(class1 + class2 + class3, acDataSet.getString("acc_code_"));
        }
        try (Transaction tx = new Transaction(handle)) {
            // Existing period rows for every mapped account are deleted first, final or not, so
            // rerunning the import replaces rather than adds; rows of other accounts stay.
            EntityMany<AcGeneralInitEntity> entityMany = EntityMany.open(handle, AcGeneralInitEntity.class, where -> {
                where.eq("YM_", ym);
                where.in("AccCode_", codeList);
            });
            //删除总账表明细
            entityMany.deleteAll();

            List<AcGeneralInitEntity> acGeneralList = new ArrayList<>();
            Map<String, AcGeneralInitEntity> acGeneralMap = new HashMap<>();
            while (query.fetch()) {
                String class1 = query.getString("Class1_");
                String class2 = query.getString("Class2_");
                String class3 = query.getString("Class3_");
                // Value is stock times unit cost, e.g. 10 units at 2.5 give 25.
                double initAmount = query.getDouble("InitStock_") * query.getDouble("CostUP_");
                String code = accMap.get(class1 + class2 + class3);

                // A part is skipped silently when Class1_ is blank, its value is zero, its class
                // key has no mapped account, or the account is missing; only a non-leaf account
                // aborts the import.
                if (Utils.isEmpty(class1) || initAmount == 0 || Utils.isEmpty(code)) {
                    continue;
                }
                EntityOne<Acctype2Entity> accEntity = EntityOne.open(handle, Acctype2Entity.class, code);
                if (accEntity.isEmpty()) {
                    continue;
                }

                if (accEntity.get().getChildren_() > 0) {
                    throw new DataValidateException(String.format(Lang.as("会计科目：%s，不是明细科目！"), code));
                }

                boolean codeKey = acGeneralMap.containsKey(code);
                if (codeKey) {
                    AcGeneralInitEntity acGeneral = acGeneralMap.get(code);
                    acGeneral.setAmount_(acGeneral.getAmount_() + initAmount);
                    continue;
                }

                AcGeneralInitEntity acGeneral = new AcGeneralInitEntity();
                acGeneral.setCorpNo_(handle.getCorpNo());
                acGeneral.setYM_(ym);
                acGeneral.setAccCode_(code);
                acGeneral.setAmount_(initAmount);
                // Direction comes from the account's DrCr_, not from the stock data.
                acGeneral.setDrCr_(accEntity.get().getDrCr_());
                //插入总账表
                acGeneralList.add(acGeneral);
                acGeneralMap.put(code, acGeneral);
            }
            // Inserts every collected row in one call, then commits them together with the delete
            // above.
            entityMany.insert(acGeneralList);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

}
