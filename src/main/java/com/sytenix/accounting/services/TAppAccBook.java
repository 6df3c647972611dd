/*
 * Serves accounting vouchers stored as a header row in AC_TranH and line rows in AC_TranB, keyed
 * by CorpNo_, TBNo_ and the header It_, with each line pointing at its header through Pit_. Each
 * service call reads its arguments from dataIn (head plus rows), queries or writes through
 * MysqlQuery, and returns results in dataOut. Saving, confirming, reversing and voiding run inside
 * a Transaction, and ledger posting goes through an UpdateManager that collects entries and writes
 * them on execute(). Status changes go through UpdateStatus0, UpdateStatus1 and UpdateStatus3, and
 * each of them first reopens the voucher with OpenTranDetail. Other calls draft period-end
 * carry-over vouchers, keep opening balances in AC_Init and build a two-column balance sheet from
 * instance fields that Search_BalanceSheet, AppendLeft, AppendRight and AppendTotal share in that
 * order.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.pa.entity.WareInfoEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.entity.AcInitEntity;
import site.diteng.common.accounting.entity.Ac_tranb;
import site.diteng.common.accounting.entity.Ac_tranh;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.AccBook;
import site.diteng.common.accounting.services.book.CashAccBook;
import site.diteng.common.accounting.services.book.CashFlowBook;
import site.diteng.common.accounting.services.book.ItemAccBook;
import site.diteng.common.accounting.services.book.ObjAccBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.CashFlowData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.CarryForwardAccSettings;
import site.diteng.common.admin.services.options.corp.CarryForwardDescSettings;
import site.diteng.common.admin.services.options.corp.EnableMonthAccNo;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.ArBillEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.ord.other.CustomCredential;

/**
 * Prototype scope gives a new instance on each Spring lookup, so the balance-sheet totals and
 * acc1400/acc2100 fields declared further down start from their initial values per instance;
 * nothing in the class sets the four totals back to zero, so one instance serves one balance-sheet
 * report.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵刚", date = "2024-04-18")
public class TAppAccBook extends CustomService {

    /**
     * Injected cache used throughout to turn stored user codes (AppUser_, UpdateUser_) into
     * display names written to AppName/UpdateName style fields.
     */
    @Autowired
    private UserList userList;

    /**
     * Loads one voucher for display: reads the header and lines, adds a type name, company name
     * and user real names to the output head, then decorates each line with page format, assist
     * flag and missing object, item and cash-flow names.
     */
    public boolean download() throws TBNoNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = dataIn().head().getString("TBNo_");
        String AIt = dataIn().head().getString("It_");
        // A number such as "AB100-2" is split at its last hyphen into TBNo "AB100" and line key
        // "2", overriding any It_ sent in the head; "X-Y-3" gives "X-Y" and "3".
        if (ATBNo.lastIndexOf("-") > -1) {
            AIt = ATBNo.substring(ATBNo.lastIndexOf("-") + 1, ATBNo.length());
            ATBNo = ATBNo.substring(0, ATBNo.lastIndexOf("-"));
        }
        // Uses the strict overload, so a missing header raises TBNoNotFindException and nothing is
        // returned.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt);

        // 设置凭证类型名称
        String typeName = "";
        // AccType_ values 0 to 3 get a translated label; any other value leaves TypeName_ as the
        // empty string.
        if (cdsTranH.getInt("AccType_") == 0) {
            typeName = Lang.as("收款凭证");
        } else if (cdsTranH.getInt("AccType_") == 1) {
            typeName = Lang.as("付款凭证");
        } else if (cdsTranH.getInt("AccType_") == 2) {
            typeName = Lang.as("记账凭证");
        } else if (cdsTranH.getInt("AccType_") == 3) {
            typeName = Lang.as("损益结转凭证");
        }
        cdsTranH.setValue("TypeName_", typeName);

        ReportOptions reportOptions = new ReportOptions(this);
        String corpName = reportOptions.getCorpName();
        cdsTranH.setValue("CorpName_", corpName);

        // The head is copied to dataOut before the line loop, so a voucher without lines still
        // returns its header through the early return below.
        dataOut().head().copyValues(cdsTranH.current());

        // 审核人、编写人 显示真名
        String appUser = cdsTranH.getString("AppUser_");
        // userList.getName resolves the creator and last editor codes; both come from the stored
        // header, not from the caller.
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // 标记打印格式与辅助核算，借贷金额为零时显示为空，并补全对象、项目、现金流名称
        Set<String> codeList = cdsTranB.records().stream().map(item -> item.getString("AccCode_")).collect(Collectors.toSet());
        // With no lines the account lookup below would get an empty IN list, so the method returns
        // here and dataOut gets no line dataset.
        if (Utils.isEmpty(codeList)) {
            return true;
        }
        // One query loads every account used by the lines; it is searched per line with locate to
        // copy AssistControl_, avoiding a query per line for that field.
        SqlQuery accType2 = EntityMany
                .open(this, Acctype2Entity.class, where -> where.in("Code_", codeList)).dataSet();
        // BatchCache instances look names up by code for lines whose name field is empty;
        // getOrDefault is handed the getter and the code.
        BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
        BatchCache<CashFlowEntity> cashBatch = EntityQuery.findBatch(this, CashFlowEntity.class);
        while (cdsTranB.fetch()) {
            // AccPageFormat_ comes from a separate per-line lookup; an account code that does not
            // exist gets format 0.
            EntityOne<Acctype2Entity> entity = EntityOne.open(this, Acctype2Entity.class, cdsTranB.getString("AccCode_"));
            if (!entity.isEmpty()) {
                cdsTranB.setValue("AccPageFormat_", entity.get().getAccPageFormat_());
            } else {
                cdsTranB.setValue("AccPageFormat_", 0);
            }
            // If the account is not found in the batch set, AssistControl_ on the line is left as
            // loaded.
            if (accType2.locate("Code_", cdsTranB.getString("AccCode_"))) {
                cdsTranB.setValue("AssistControl_", accType2.getBoolean("AssistControl_"));
            }
            // Zero debit or credit amounts are replaced by an empty string so the printed voucher
            // shows a blank cell instead of 0.
            if (cdsTranB.getDouble("DrAmount_") == 0) {
                cdsTranB.setValue("DrAmount_", "");
            }
            if (cdsTranB.getDouble("CrAmount_") == 0) {
                cdsTranB.setValue("CrAmount_", "");
            }

            // Only lines that carry an object code but no stored object name get a looked-up name;
            // the same rule is applied to item and cash-flow codes below.
            if (cdsTranB.current().hasValue("ObjCode_") && !cdsTranB.current().hasValue("ObjName_"))
                cdsTranB.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, cdsTranB.getString("ObjCode_")));

            if (cdsTranB.current().hasValue("ItemCode_") && !cdsTranB.current().hasValue("ItemName_"))
                cdsTranB.setValue("ItemName_", itemBatch.getOrDefault(AccountingItemEntity::getName_, cdsTranB.getString("ItemCode_")));

            if (cdsTranB.current().hasValue("CashCode_") && !cdsTranB.current().hasValue("CashName_"))
                cdsTranB.setValue("CashName_", cashBatch.getOrDefault(CashFlowEntity::getName_, cdsTranB.getString("CashCode_")));
        }
        // The cursor is put back on the first line before the line dataset is appended to dataOut.
        cdsTranB.first();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Inserts a new voucher header and its lines from dataIn inside its own transaction,
     * generating a number when needed, and returns the stored header and lines in dataOut; modify
     * calls it when the head carries isAppend.
     */
    public boolean append() throws TBNoNotFindException, TBNotSupportException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            DataRow headIn = dataIn().head();
            // A head already marked Final_ is refused, so this call only stores unconfirmed
            // vouchers.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String TBNo = headIn.getString("TBNo_");
            String AIt = headIn.getString("It_");
            boolean isRed = headIn.getBoolean("isRed_");
            String leftTBNo = headIn.getString("LeftTBNo_");
            Datetime tbDate = headIn.getDatetime("TBDate_");

            // 原凭证已存在红冲凭证时，不允许保存
            if (headIn.hasValue("LeftTBNo_") && hasLeftTBNo(leftTBNo)) {
                // hasLeftTBNo looks for any header whose LeftTBNo_ names the original voucher; if
                // one exists, a second reversal of the same original is refused.
                throw new DataValidateException(Lang.as("该凭证已经存在红冲凭证，保存失败！"));
            }

            // The placeholder "AC" or an empty number means a new number is drawn from BuildTBNo
            // using the head TB_ and TBDate_; TBType.ofElseThrow fails on an unknown TB_.
            if (TBType.AC.name().equals(TBNo) || "".equals(TBNo)) {
                // 通过制单时间自动生成单号
                BuildTBNo tbNo = new BuildTBNo(this, TBType.ofElseThrow(headIn.getString("TB_")), tbDate);
                TBNo = tbNo.build();
            }

            // 处理明细行号
            if ("".equals(AIt))
                AIt = "1";
            // AllowEof is true because the number is normally new, so an empty header result is
            // expected and is the dataset the new row is appended into.
            OpenTranDetail(cdsTranH, cdsTranB, TBNo, AIt, true);

            // 凭证类型取自单头的 AccType_
            TAccType accType = TAccType.values()[headIn.getInt("AccType_")];

            // =================  写入单头 ====================
            dataIn().first();
            // The header row is built from fresh values (creator, timestamps, a new UpdateKey_
            // GUID) plus the head fields listed in copyRecord.
            cdsTranH.append();
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.copyRecord(headIn, "TBDate_", "Desc_", "Status_", "Remark_", "Final_");
            // The type is stored as the ordinal of the enum entry picked from head AccType_; a
            // value outside the enum's range has already failed with
            // ArrayIndexOutOfBoundsException when the enum was indexed.
            cdsTranH.setValue("AccType_", accType.ordinal());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AC.name());
            cdsTranH.setValue("TBNo_", TBNo);
            // The header It_ comes from the head as an integer, while OpenTranDetail was searched
            // with AIt, which is "1" when the head sent an empty It_.
            cdsTranH.setValue("It_", headIn.getInt("It_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            if (headIn.exists("DrAmount_"))
                cdsTranH.setValue("DrAmount_", headIn.getDouble("DrAmount_"));
            if (headIn.exists("CrAmount_"))
                cdsTranH.setValue("CrAmount_", headIn.getDouble("CrAmount_"));
            cdsTranH.setValue("BusNo_", headIn.getString("BusNo_"));
            // The red-reversal flag and its source number are written only together; isRed without
            // a LeftTBNo_ stores neither.
            if (isRed && !Utils.isEmpty(leftTBNo)) { // 若有红字标记则将ture写入数据库，若无则不写入
                cdsTranH.setValue("isRed_", isRed);
                cdsTranH.setValue("LeftTBNo_", leftTBNo);
            }
            cdsTranH.post();

            // 写入单身
            DataSet dataIn = dataIn();
            // dataIn was positioned on its first row above; it is reset again because the line
            // loop walks all rows from the start.
            dataIn.first();
            while (!dataIn.eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", TBNo);
                // Each input row becomes a line under the same TBNo_; Amount_ is copied as sent,
                // with no check against the debit and credit fields.
                cdsTranB.copyRecord(dataIn.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_", "Amount_", "Remark_", "Final_");
                // Line It_ is the input row's position (recNo), so lines are numbered by order and
                // any It_ sent per row is ignored.
                cdsTranB.setValue("It_", dataIn.recNo());
                // Whether per-line DrAmount_ and CrAmount_ are copied depends on the head having
                // those fields, not on the row.
                if (headIn.exists("DrAmount_")) {
                    cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                }
                if (headIn.exists("CrAmount_")) {
                    cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                dataIn.next();
            }
            // dataOut receives the stored header and lines; modify later reads the generated TBNo_
            // back from this head.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // Nothing is written permanently unless this commit is reached; any exception above
            // leaves the transaction uncommitted.
            tx.commit();
            return true;
        }
    }

    /**
     * 保存
     */
    public boolean modify() throws TBNoNotFindException, TBNotSupportException, ServiceExecuteException, DataValidateException {
        // Saves edits to an unconfirmed voucher: optionally inserts it first, checks amount
        // formats and the debit/credit balance, updates the header, deletes lines the caller
        // removed, updates or appends the rest, links an asset, and re-numbers the voucher when
        // its date moves to an earlier month.
        try (Transaction tx = new Transaction(this)) {
            // the new voucher is stored in this transaction: a refused or unbalanced one is not kept
            if (dataIn().head().getBoolean("isAppend")) {
                // append() reads the same dataIn and puts the generated TBNo_ into dataOut's head;
                // the placeholder check below reads it back from there.
                append();
                dataOut().head().setValue("isAppend", true);
            }
            boolean Result = false;
            DataSet dataIn = dataIn();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow Head = dataIn.head();
            FastDate TBDate = Head.getFastDate("TBDate_");
            // openAccount is the negation of what checkGeneralLedgerColse returns for the new
            // date's year-month; it is one of three conditions for the re-numbering branch near
            // the end.
            Boolean openAccount = !TAppACLockedSet.checkGeneralLedgerColse(this, TBDate.getYearMonth());
            // openAccNo reflects the corporate option for monthly voucher numbering; it gates the
            // same re-numbering branch.
            Boolean openAccNo = EnableMonthAccNo.isOn(this);
            // 1. 判断单据在已生效 不允许保存
            dataIn().head().setValue("TBDate_", TBDate);
            // A head already marked Final_ is refused before any database change.
            if (Head.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String TBNo = Head.getString("TBNo_");
            String AIt = Head.getString("It_");

            // When the head still holds the placeholder, the real number must have been produced
            // by append() earlier in this call; without isAppend the dataOut head is empty and the
            // save is refused.
            if (TBType.AC.name().equals(TBNo) || "".equals(TBNo)) {
                TBNo = dataOut().head().getString("TBNo_");
                if (Utils.isEmpty(TBNo)) {
                    throw new DataValidateException(Lang.as("单据编号不允许为空！"));
                }
            }

            // 处理明细行号
            if ("".equals(AIt))
                AIt = "1";

            // Unlike download, this splits with split("-") and keeps the first two parts:
            // "AB100-2" gives TBNo "AB100" and AIt "2".
            if (TBNo.indexOf("-") > -1) {
                String[] Params = TBNo.split("-");
                TBNo = Params[0];
                AIt = Params[1];
            }
            // AllowEof is true, so a number without a stored header does not raise here; the later
            // edit works on whatever was found.
            OpenTranDetail(cdsTranH, cdsTranB, TBNo, AIt, true);

            // Only the month numbers are compared, not the years: new month 3 against stored month
            // 5 gives true, month 7 against 5 gives false.
            Boolean changeDate = TBDate.get(Datetime.DateType.Month) < cdsTranH.getFastDate("TBDate_").get(Datetime.DateType.Month);

            // A new voucher (isAppend) whose stored lines are still empty is refused.
            if (Head.getBoolean("isAppend") == true && cdsTranB.eof()) {
                throw new DataValidateException(Lang.as("单身数据为空不允许保存！"));
            }

            // Totals use BigDecimal so the balance test compares exact decimal sums; doubles could
            // make 0.1 + 0.2 differ from 0.3.
            BigDecimal drAmount = new BigDecimal("0"), crAmount = new BigDecimal("0");
            TAccType AccType = TAccType.values()[Head.getInt("AccType_")];

            dataIn.first();
            // fetch walks every input row once, accumulating both sides and validating number
            // formats first.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");

                // 校验借方金额格式是否正确
                String drAmountStr = dataIn.getString("DrAmount_");
                // stopRun throws when its condition is true: a non-empty, non-numeric debit such
                // as "12a" stops the save, and the message carries the row's It_.
                DataValidateException.stopRun(String.format(Lang.as("序 %d 借方金额格式输入有误！"), it), Utils.isNotEmpty(drAmountStr) & Utils.isNotNumeric(drAmountStr));
                // 校验贷方金额格式是否正确
                String crAmountStr = dataIn.getString("CrAmount_");
                DataValidateException.stopRun(String.format(Lang.as("序 %d 贷方金额格式输入有误！"), it), Utils.isNotEmpty(crAmountStr) && Utils.isNotNumeric(crAmountStr));

                // Each row adds its debit and credit to the running sums; for rows 100 debit and
                // 100 credit the totals are 100 and 100.
                drAmount = drAmount.add(dataIn.getBigDecimal("DrAmount_"));
                crAmount = crAmount.add(dataIn.getBigDecimal("CrAmount_"));
            }

            // An unbalanced voucher sets flag in the output head and returns success without
            // committing; the caller must check flag, e.g. debit 100.00 against credit 99.99.
            if (drAmount.compareTo(crAmount) != 0) {
                dataOut().head().setValue("flag", true);
                return true;
            }

            // Header edits start only after the balance check passes, so an unbalanced request
            // never reaches this point.
            cdsTranH.edit();
            cdsTranH.copyRecord(Head, "Status_", "Remark_", "Final_", "AnnexNum_");

            dataIn.first();
            // The header description takes the first line's Desc_ and falls back to the head's
            // Desc_ when the rows are empty or the first has none.
            if (dataIn.eof() || Utils.isEmpty(dataIn.getString("Desc_"))) {
                cdsTranH.setValue("Desc_", Head.getString("Desc_"));
            } else {
                cdsTranH.setValue("Desc_", dataIn.getString("Desc_"));
            }

            cdsTranH.setValue("TBDate_", TBDate);
            cdsTranH.setValue("AccType_", AccType.ordinal());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("It_", Head.getInt("It_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // Header totals are the BigDecimal sums computed above, which are equal at this point.
            cdsTranH.setValue("DrAmount_", drAmount);
            cdsTranH.setValue("CrAmount_", crAmount);

            cdsTranH.post();

            // A voucher counts as a red reversal only when isRed_ is set and LeftTBNo_ names an
            // original.
            boolean isRed = cdsTranH.getBoolean("isRed_") && !Utils.isEmpty(cdsTranH.getString("LeftTBNo_"));

            // Stored lines are matched to input rows by the triple AccCode_, Pit_, It_; a stored
            // line with no match is deleted, so changing any of those three on the client replaces
            // the line.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                // 若前端没有该序号（删除了），则执行删除行操作
                if (!dataIn.locate("AccCode_;Pit_;It_",new Object[]{cdsTranB.getString("AccCode_"), cdsTranB.getString("Pit_"), cdsTranB.getString("It_")})) {
                    // The loop does not call next() after delete; it relies on delete leaving the
                    // cursor on the following stored line.
                    cdsTranB.delete();
                    continue;
                }
                cdsTranB.next();
            }
            // For a reversal, the original voucher's lines are loaded by its number so each edited
            // line can be checked against the matching original line.
            DataSet tranb = new DataSet();
            if (isRed) {
                tranb = EntityMany.open(this, Ac_tranb.class, cdsTranH.getString("LeftTBNo_")).dataSet();
            }
            // One query fetches every account referenced by the input rows into a map keyed by
            // Code_, replacing a query per row.
            Set<String> accCodes = dataIn.records().stream().map(item -> item.getString("AccCode_")).collect(Collectors.toSet());
            LinkedHashMap<String, Acctype2Entity> map = new LinkedHashMap<>();
            if (!Utils.isEmpty(accCodes)) {
                map = EntityMany.open(this, Acctype2Entity.class, where -> where.in("Code_", accCodes)).map(item -> item.getCode_());
            }
            dataIn.first();
            while (!dataIn.eof()) {
                String accCode = dataIn.getString("AccCode_");
                String pIt = dataIn.getString("Pit_");
                String it = dataIn.getString("It_");
                // A non-empty code missing from the map fails with the row's It_; an empty code
                // skips that check and fails on the next one instead.
                Acctype2Entity entity = map.get(accCode);
                // 检查会计科目在系统内是否存在
                if (entity == null && !Utils.isEmpty(accCode)) {
                    throw new DataValidateException(String.format(Lang.as("序：%s 科目代码：%s 不存在！"), it, accCode));
                }

                // 科目代码不允许为空
                if (Utils.isEmpty(accCode)) {
                    throw new DataValidateException(String.format(Lang.as("序：%s, 会计科目不允许为空！"), it));
                }

                // 若该科目需要辅助核算且对象代码和项目代码都为空，报错
                validateAssistControl(dataIn, entity);

                // A line with the same AccCode_, Pit_ and It_ is updated in place; otherwise a new
                // line is appended under TBNo_.
                if (cdsTranB.locate("AccCode_;Pit_;It_", new Object[]{accCode, pIt, it})) {
                    cdsTranB.edit();
                    cdsTranB.copyRecord(dataIn.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_", "Remark_", "Final_", "CashCode_", "CashName_", "ItemCode_", "ItemName_", "ObjCode_", "ObjName_");
                    cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                    cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                    cdsTranB.setValue("Amount_", dataIn.getDouble("Amount_"));

                    // For a reversal, the edited line plus the original line of the same It_ must
                    // stay above zero on at least one side: original debit 100 with edited debit
                    // -40 sums to 60 and passes, while -100 gives 0 on both sides and fails.
                    if (isRed && tranb.locate("It_", cdsTranB.getInt("It_")) && cdsTranB.getDouble("DrAmount_") + tranb.getDouble("DrAmount_") <= 0 && cdsTranB.getDouble("CrAmount_") + tranb.getDouble("CrAmount_") <= 0) {
                        throw new DataValidateException(String.format(Lang.as("保存失败，序 %s 冲销金额加原始金额必须大于0！"), cdsTranB.getString("It_")));
                    }
                    // 因为 It_ 可能被修改，所以要重新赋值
                    cdsTranB.setValue("It_", dataIn.recNo());
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                } else {
                    // New lines get the corporate code and voucher number here because the input
                    // rows do not carry them.
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", TBNo);
                    cdsTranB.copyRecord(dataIn.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_", "Remark_", "Final_", "CashCode_", "CashName_", "ItemCode_", "ItemName_", "ObjCode_", "ObjName_");

                    // 因为 It_ 可能被修改，所以要重新赋值
                    cdsTranB.setValue("It_", dataIn.recNo());
                    cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                    cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                    cdsTranB.setValue("Amount_", dataIn.getDouble("Amount_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }

                // 借方和贷方金额不能都为零
                if (cdsTranB.getDouble("DrAmount_") == 0 && cdsTranB.getDouble("CrAmount_") == 0) {
                    throw new DataValidateException(Lang.as("借方和贷方金额不能都为零！"));
                }

                dataIn.next();
            }


            // 资产新增，在资产的 ToAccNo_ 里写会计单号
            if (Head.getBoolean("isAppend")) {
                // For a newly appended voucher carrying AssetNo_, the asset's ToAccNo_ is set to
                // this voucher number; a missing asset aborts the save.
                String assetNo = Head.getString("AssetNo_");
                if (!Utils.isEmpty(assetNo)) {
                    String accNo = TBNo;
                    // accNo is a local copy because the lambda below can only capture an
                    // effectively final variable, and TBNo is reassigned elsewhere.
                    EntityOne.open(this, WareInfoEntity.class, assetNo)
                            .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到资产： %s ！"), assetNo)))
                            .update(item -> item.setToAccNo_(accNo));
                }
            }


            /*
             *  修改日期的单据生成新单据 且旧单据清空并添加描述
             * */
            if (openAccNo && openAccount && changeDate) {
                DataSet dataSet = new DataSet();
                // 重新获取一个编号,添加进新的单据中
                TBNo = new BuildTBNo(this, TBType.ofElseThrow(cdsTranH.getString("TB_")), TBDate).build();

                // The new voucher's head is the saved header with the new number and date.
                dataSet.head().copyValues(cdsTranH.current());
                dataSet.head().setValue("TBNo_", TBNo).setValue("TBDate_", TBDate);
                // Every stored line is retagged with the new number before being copied into the
                // new dataset.
                if (!cdsTranB.eof()) {
                    cdsTranB.first();
                    while (cdsTranB.fetch()) {
                        cdsTranB.setValue("TBNo_", TBNo);
                    }
                }
                dataSet.appendDataSet(cdsTranB);

                // dataIn is replaced so the nested append() reads the copied header and lines;
                // append refuses the copy if the saved header's Final_ was true.
                dataIn().clear();
                dataIn().appendDataSet(dataSet, true);
                // append() generates no second number here because TBNo_ is already set and is
                // neither "AC" nor empty.
                this.append();

                // The old header keeps its number but gets zero amounts and a note added to Desc_
                // saying the date changed and a new voucher was made.
                cdsTranH.edit();
                cdsTranH.setValue("DrAmount_", 0);
                cdsTranH.setValue("CrAmount_", 0);
                cdsTranH.setValue("Desc_", cdsTranH.getString("Desc_") + Lang.as(" ,单据日期变更，已生成新的单据"));
                cdsTranH.post();

                // 清空删除单身，避免清空了单头但单身依然保存
                cdsTranB.first();
                // Deleting from the first line until eof empties the old voucher's lines, again
                // relying on delete moving to the next line.
                while (!cdsTranB.eof()) {
                    cdsTranB.delete();
                }
                tx.commit();
                return true;
            }
            // 写入dataout
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            Result = true;
            return Result;
        }
    }


    /**
     * 打开会计凭证
     * search_AccBook_Detail
     */
    public boolean search_AccBook_Detail() throws DataValidateException {
        // Lists voucher headers for the caller's company, adding filters only for head fields that
        // have values, and returns them with user names and formatted amounts.
        BuildQuery f = new BuildQuery(this);

        f.byField("CorpNo_", getCorpNo());
        if (dataIn().head().hasValue("TB_"))
            f.byField("TB_", dataIn().head().getString("TB_"));
        if (dataIn().head().hasValue("AppUser_"))
            f.byField("AppUser_", dataIn().head().getString("AppUser_"));
        if (dataIn().head().hasValue("TBNo_"))
            f.byField("TBNo_", dataIn().head().getString("TBNo_"));
        if (dataIn().head().hasValue("Desc_"))
            f.byLink(new String[]{"Desc_"}, dataIn().head().getString("Desc_"));
        // Status_ "-2" selects every status except voided; any other value filters on that exact
        // status number.
        if (dataIn().head().hasValue("Status_")) {
            if ("-2".equals(dataIn().head().getString("Status_"))) {
                // 其他 查询 不包括 已作废
                f.byParam(String.format("Status_<>%d", TBStatusEnum.已作废.ordinal()));
            } else {
                f.byField("Status_", dataIn().head().getInt("Status_"));
            }
        }
        if (dataIn().head().hasValue("TBDate_From"))
            f.byBetween("TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));

        // MaxRecord_ above 50000 is refused; a value up to 50000 caps the rows returned.
        if (dataIn().head().hasValue("MaxRecord_")) {
            if (dataIn().head().getInt("MaxRecord_") > 50000) {
                throw new DataValidateException(Lang.as("载入笔数最大允许是50000笔，请调整载入笔数"));
            } else {
                f.setMaximum(dataIn().head().getInt("MaxRecord_"));
            }
        }

        // Filters built with byField and friends are combined with this select when open() runs;
        // the order is by number, then date.
        f.add("select * ");
        f.add("from %s ", "AC_TranH");
        f.setOrderText("order by TBNo_,TBDate_");
        // The loop below changes values only in the returned dataset, adding display fields for
        // the client.
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));

            // Amounts are reformatted with pattern "#.####", so at most four decimals are shown.
            ds.setValue("DrAmount_", Utils.formatFloat("#.####", ds.getDouble("DrAmount_")));
            ds.setValue("CrAmount_", Utils.formatFloat("#.####", ds.getDouble("CrAmount_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    // 保存并生效
    public DataSet saveAndConfirm(IHandle handle, DataSet dataIn) throws DataException {
        // Posts a business document directly as a confirmed voucher: checks the opening month and
        // lock, picks a number and type, writes header and lines with Final_ set, posts them
        // through UpdateManager and returns the new number in tbNo_.
        DataRow headIn = dataIn.head();
        // 凭证类型变量
        int AccType = TAccType.记账凭证.ordinal();

        // 凭证号、相关凭证号
        String AIt = headIn.getString("It_");
        // 凭证号
        String ATBNo = headIn.getString("TBNo_");

        // 判断是否是已经冻结过账期的单据
        if (AccGeneralInitYearMonth.isLtAccOpening(this, headIn.getFastDate("TBDate_").getYearMonth())) {
            // A TBDate_ month earlier than the general-ledger opening month is refused before any
            // write.
            throw new DataValidateException(Lang.as("单据日期小于总帐期初开帐日期，不允许保存并生效单据！"));
        }

        // 查询当月是否存在已锁帐信息，若有则当月也不允许保存并生效
        TAppACLockedSet.checkGeneralLedgerColse(this, headIn.getFastDate("TBDate_").format("yyyyMM"));

        // 开始事务
        try (Transaction tx = new Transaction(handle)) {
            // TB_ of the source document becomes the voucher's TB_, unless monthly numbering
            // forces "AC" below.
            TBType tbType = TBType.of(headIn.getString("TB_"));
            // With monthly numbering on, the number from the head is dropped so a fresh "AC"
            // number is generated for the date.
            if (EnableMonthAccNo.isOn(handle)) {// 若开启按月生成会计编号，则自动生成对应会计编号
                tbType = TBType.AC;
                ATBNo = "";
            }

            // 没有单号自动依制单日期创建单号
            if ("".equals(ATBNo)) {
                // The number is built from tbType and TBDate_; a head carrying a TBNo_ with
                // monthly numbering off keeps that number.
                ATBNo = new BuildTBNo(this, tbType, headIn.getDatetime("TBDate_")).build();
            }

            // 判断是否为收款凭证、付款凭证
            dataIn.first();
            // Type detection: the default is the general journal type; lines whose account prefix
            // equals ACC_1300_ROOT pick receipt or payment.
            while (!dataIn.eof()) {
                String accCode = Utils.copy(dataIn.getString("AccCode_"), 1, 4);
                // accCode already holds the four-character prefix taken by Utils.copy, so the
                // second copy returns the same text.
                if (Utils.copy(accCode, 1, 4).equals(AccBaseFactory.get(this).ACC_1300_ROOT())) {
                    // DrCr_ true selects payment and ends the scan, so one such line wins over any
                    // receipt lines; DrCr_ false selects receipt and the scan goes on.
                    if (dataIn.getBoolean("DrCr_")) {
                        // 判定为付方
                        AccType = TAccType.付款凭证.ordinal();
                        // Rows [1300 prefix DrCr_ false, 1300 prefix DrCr_ true] end as payment;
                        // reversed order also ends as payment because the scan stops on the true
                        // line.
                        break;
                    } else {
                        // 判定为收款
                        AccType = TAccType.收款凭证.ordinal();
                    }
                }
                dataIn.next();
            }

            // 打开凭证单头、单身
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // The header query is opened for the new key so the new header can be appended into
            // its result.
            cdsTranH.clear();
            cdsTranH.add("select * From %s", "AC_TranH");
            // The header It_ is compared with AIt from the head; lines below are keyed by Pit_
            // with the same value.
            cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("It_", AIt).build();
            cdsTranH.open();

            // 写入单头
            cdsTranH.append();
            // TBDate_, Desc_ and Remark_ come from the head; status, Final_ and type are set so
            // the voucher is confirmed on insert.
            cdsTranH.copyRecord(headIn, "TBDate_", "Desc_", "Remark_");
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", tbType.name());
            cdsTranH.setValue("TBNo_", ATBNo);
            cdsTranH.setValue("It_", headIn.getInt("It_"));
            cdsTranH.setValue("Status_", TBStatusEnum.已生效);
            cdsTranH.setValue("AccType_", AccType);
            cdsTranH.setValue("Final_", true);
            // 业务流程的来源单据号
            cdsTranH.setValue("BusNo_", headIn.getString("TBNo_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // The line query uses the header's CorpNo_ and Pit_ = AIt, the same link
            // OpenTranDetail uses.
            cdsTranB.add("select * From %s", "AC_TranB");
            // Lines for a new number are normally empty; the query gives the dataset to append
            // into.
            cdsTranB.addWhere().eq("CorpNo_", cdsTranH.getString("CorpNo_")).eq("TBNo_", ATBNo).eq("Pit_", AIt).build();
            cdsTranB.open();
            double drAmount = 0D;
            double crAmount = 0D;
            dataIn.first();

            // 初始化设置描述摘要
            if (!dataIn.eof() && !Utils.isEmpty(dataIn.getString("Desc_"))) {
                // A non-empty Desc_ on the first input row replaces the head's description on the
                // header.
                cdsTranH.setValue("Desc_", dataIn.getString("Desc_"));
            }

            // 写入单身
            while (!dataIn.eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", ATBNo);
                // Pit_, It_, DrCr_, AccCode_, Desc_, Amount_, Num_, CashCode_, ItemCode_, ObjCode_, Remark_
                cdsTranB.copyRecord(dataIn.current(), "Pit_", "It_", "DrCr_", "AccCode_", "Desc_", "Amount_", "Num_", "CashCode_", "ItemCode_", "ObjCode_", "Remark_");
                // Line names are not taken from the caller; FinanceTools.GetAccName resolves them
                // from the account code.
                cdsTranB.setValue("Name_", FinanceTools.GetAccName(this, cdsTranB.getString("AccCode_")));
                // 对象
                if (!Utils.isEmpty(dataIn.getString("ObjCode_"))) {
                    // An object code with no matching record is cleared on the line instead of
                    // aborting; item and cash-flow codes below are handled the same way.
                    AccountingObjEntity entity = EntityOne.open(handle, AccountingObjEntity.class, dataIn.getString("ObjCode_")).get();
                    // A missing record is detected by get() returning null.
                    if (entity == null) {
                        cdsTranB.setValue("ObjCode_", "");
                    } else {
                        cdsTranB.setValue("ObjName_", entity.getName_());
                    }
                }
                // 项目
                if (!Utils.isEmpty(dataIn.getString("ItemCode_"))) {
                    AccountingItemEntity entity = EntityOne.open(handle, AccountingItemEntity.class, dataIn.getString("ItemCode_")).get();
                    if (entity == null) {
                        cdsTranB.setValue("ItemCode_", "");
                    } else {
                        cdsTranB.setValue("ItemName_", entity.getName_());
                    }
                }
                // 现金流
                if (!Utils.isEmpty(dataIn.getString("CashCode_"))) {
                    CashFlowEntity entity = EntityOne.open(handle, CashFlowEntity.class, dataIn.getString("CashCode_")).get();
                    if (entity == null) {
                        cdsTranB.setValue("CashCode_", "");
                    } else {
                        cdsTranB.setValue("CashName_", entity.getName_());
                    }
                }
                // 贷方金额
                cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                // Running totals are rounded to two decimals after each addition, e.g. 0.1 + 0.2
                // is stored as 0.3 instead of 0.30000000000000004.
                crAmount = Utils.roundTo(crAmount + dataIn.getDouble("CrAmount_"), -2);
                // 借方金额
                cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                // Header totals are not compared; whatever sums result are written to the header.
                drAmount = Utils.roundTo(drAmount + dataIn.getDouble("DrAmount_"), -2);

                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
                dataIn.next();
            }
            cdsTranH.setValue("DrAmount_", drAmount);
            cdsTranH.setValue("CrAmount_", crAmount);
            cdsTranH.post();

            // Account, item, object and cash-account books are always registered; the cash-flow
            // book only for AP, AR and BM vouchers.
            UpdateManager um = new UpdateManager(this);
            um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(handle));
            um.setBookMonth(headIn.getFastDate("TBDate_").getYearMonth());
            AccBook accBook = new AccBook();
            um.addBook(accBook);
            um.addBook(new ItemAccBook());
            um.addBook(new ObjAccBook());
            um.addBook(new CashAccBook());

            // TB_ was set from tbType above, so this tests the source document type unless monthly
            // numbering changed it to AC.
            if ("AP".equals(cdsTranH.getString("TB_")) || "AR".equals(cdsTranH.getString("TB_")) || "BM".equals(cdsTranH.getString("TB_"))) {
                um.addBook(new CashFlowBook());
            }

            // 进行总帐汇总记账
            dataIn.first();
            while (!dataIn.eof()) {
                // Each input row is posted with flag 1, as in UpdateStatus1; UpdateStatus0 passes
                // 0 when undoing a confirmation.
                FinanceTools.financialPosting(um, cdsTranH, dataIn, 1);

                if ("AP".equals(cdsTranH.getString("TB_")) || "AR".equals(cdsTranH.getString("TB_")) || "BM".equals(cdsTranH.getString("TB_"))) {
                    // 单据有现金流代码，且科目属于 ACC_1301_ROOT 或 ACC_1300_ROOT 方可进行流程
                    String acc = dataIn.getString("AccCode_");
                    // Rows with no cash-flow code or no account are skipped for cash-flow data but
                    // were already posted above.
                    if ("".equals(dataIn.getString("CashCode_")) || "".equals(acc)) {
                        dataIn.next();
                        continue;
                    }
                    String acc1301Root = AccBaseFactory.get(this).ACC_1301_ROOT();
                    String acc1300Root = AccBaseFactory.get(this).ACC_1300_ROOT();
                    // Only accounts whose first four characters equal ACC_1301_ROOT or
                    // ACC_1300_ROOT add cash-flow data.
                    if (!acc1301Root.equals(acc.substring(0, 4)) && !acc1300Root.equals(acc.substring(0, 4))) {
                        dataIn.next();
                        continue;
                    }
                    // um.add registers the data item and returns it, so the setters below fill the
                    // entry that execute() will write.
                    CashFlowData flowData = um.add(new CashFlowData());
                    flowData.setTbDate(headIn.getFastDate("TBDate_"));
                    flowData.setCashCode(dataIn.getString("CashCode_"));
                    flowData.setDrAmount(dataIn.getDouble("DrAmount_"));
                    flowData.setCrAmount(dataIn.getDouble("CrAmount_"));
                    // Direction defaults to false and becomes true only when the cash-flow code's
                    // CollectBranch_ has ordinal 1; an unknown code keeps false.
                    flowData.setDrCr(false);
                    Optional<CashFlowEntity> optional = EntityQuery.findOne(handle, CashFlowEntity.class, dataIn.getString("CashCode_"));
                    if (!optional.isEmpty()) {
                        if (1 == optional.get().getCollectBranch_().ordinal()) {
                            flowData.setDrCr(true);
                        }
                    }
                }
                dataIn.next();
            }
            // All collected postings are written in one execute() after the loop, still inside the
            // transaction.
            um.execute();
            String tempStr = String.format(Lang.as("%s 将业务单据 %s 抛转成会计凭证 %s"), this.getSession().getUserName(), headIn.getString("TBNo_"), ATBNo);
            // A one-year history entry records who turned which document into which voucher.
            HistoryLevel.Year1.append(handle, HistoryType.会计总帐, tempStr);
            tx.commit();
        }
        // Built after the transaction block, so it is reached only when commit succeeded; state 1
        // marks success.
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo_", ATBNo);
        return dataSet.setState(1);
    }

    /**
     * 状态参数：
     * Status_: 未生效、已生效、已作废
     */
    public boolean update_status() throws ParseException, DataException {
        // Changes a voucher's status in one transaction: the number is split into number and line
        // key, the requested status picks the handler, and a history entry is written for the
        // user.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String TBNo = dataIn().head().getString("TBNo_");
            String AIt = dataIn().head().getString("It_");

            // "AB100-2" becomes number "AB100" and AIt "2"; without a hyphen the head It_ is used.
            if (TBNo.indexOf("-") > -1) {
                String[] Params = TBNo.split("-");
                TBNo = Params[0];
                AIt = Params[1];
            }

            // Status_ is read as a TBStatusEnum; the three handled values map to undo, confirm and
            // void.
            TBStatusEnum Status = dataIn().head().getEnum("Status_", TBStatusEnum.class);

            // Each case logs a three-month history entry after its handler returns without error.
            switch (Status) {
                case 未生效: {
                    UpdateStatus0(cdsTranH, cdsTranB, TBNo, AIt);
                    String tempStr = String.format(Lang.as("%s 撤消了已生效的会计凭证单据 %s"), this.getSession().getUserName(), TBNo);
                    HistoryLevel.Month3.append(this, tempStr);
                    break;
                }
                case 已生效: {
                    UpdateStatus1(cdsTranH, cdsTranB, TBNo, AIt);
                    String tempStr = String.format(Lang.as("%s 确认了草稿状态的会计凭证单据 %s"), this.getSession().getUserName(), TBNo);
                    HistoryLevel.Month3.append(this, tempStr);
                    break;
                }
                case 已作废: {
                    UpdateStatus3(cdsTranH, cdsTranB, TBNo, AIt);
                    String tempStr = String.format(Lang.as("%s 作废了草稿状态的会计凭证单据 %s"), this.getSession().getUserName(), TBNo);
                    HistoryLevel.Month3.append(this, tempStr);
                    break;
                }
                // Any enum value other than the three handled ones is refused, and its ordinal is
                // put in the message.
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status.ordinal()));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * 年底执行结转期“本期损益结转科目”
     * YearCarryOver
     */
    public boolean YearCarryOver() {
        // Drafts a year-end carry-over voucher in dataOut without saving it: the current month's
        // balance of ACC_3100_1020 is moved between the two equity accounts.
        MysqlQuery cdsTmp = new MysqlQuery(this);

        double ACAmount = 0.0D;
        cdsTmp.clear();
        // The month is today's year-month, not one sent by the caller; a missing balance row
        // leaves ACAmount at 0.
        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and YM_='%s' and AccCode_='%s'",
                "AC_Amount2", this.getCorpNo(), new FastDate().format("yyyyMM"), AccBaseFactory.get(this).ACC_3100_1020());

        cdsTmp.open();
        if (!cdsTmp.eof()) {
            ACAmount = cdsTmp.getDouble("EndAmount_");
        }
        // A zero balance means there is nothing to carry over and the call fails with a message.
        if (ACAmount == 0) {
            return this.fail(Lang.as("年度损益已结转，或不需要结转！"));
        }
        // The head is filled as an unconfirmed type-3 draft; the client saves it through the
        // normal append/modify calls.
        dataOut().head().setValue("TBDate_", new FastDate());
        dataOut().head().setValue("Desc_", Lang.as("年底进行－本期损益结转"));
        dataOut().head().setValue("TB_", TBType.AC.name());
        dataOut().head().setValue("Status_", TBStatusEnum.未生效);
        dataOut().head().setValue("Final_", 0);
        dataOut().head().setValue("AccType_", 3);
        dataOut().head().setValue("It_", "1");
        dataOut().head().setValue("Remark_", "");

        // Two lines with equal Amount_: DrCr_ false on ACC_3100_1020 and DrCr_ true on
        // ACC_3100_1030, e.g. a 5000 balance gives 5000 on each line.
        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 1);
        dataOut().setValue("DrCr_", false);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1020());
        dataOut().setValue("Name_", Lang.as("股东权益-累计利润"));
        dataOut().setValue("Desc_", Lang.as("年底进行－本期损益结转"));
        dataOut().setValue("Remark_", "");
        // Both lines use the same balance, so the draft is balanced by construction.
        dataOut().setValue("Amount_", ACAmount);
        dataOut().setValue("Final_", false);
        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 2);
        dataOut().setValue("DrCr_", true);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1030());
        dataOut().setValue("Name_", Lang.as("股东权益-本年利润"));
        dataOut().setValue("Desc_", Lang.as("年底进行－本期损益结转"));
        dataOut().setValue("Remark_", "");
        dataOut().setValue("Amount_", ACAmount);
        dataOut().setValue("Final_", false);
        return true;
    }

    /**
     * 月底进行－费用结转，费用类科目结转“本期利润”
     * MonthCarryOver
     */
    public boolean MonthCarryOver() throws DataValidateException, DataQueryException {
        // Drafts a month-end expense carry-over in dataOut without saving: the ACC_3100_1040
        // balance, one line per non-zero account under ACC_4100_ROOT, and a balancing line on
        // ACC_3100_1020.
        MysqlQuery cdsTmp = new MysqlQuery(this);

        double Amount = 0.0D;
        double ACAmount = 0.0D;

        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and YM_='%s' and AccCode_='%s'",
                "AC_Amount2", this.getCorpNo(), new FastDate().format("yyyyMM"), AccBaseFactory.get(this).ACC_3100_1040());
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            Amount = cdsTmp.getDouble("EndAmount_");
        }
        // A zero ACC_3100_1040 balance for the current month stops the draft.
        if (Amount == 0) {
            return this.fail(Lang.as("月度损益已结转，或不需要结转！"));
        }
        dataOut().head().setValue("TBDate_", new FastDate());
        dataOut().head().setValue("Desc_", Lang.as("月底进行－费用结转"));
        dataOut().head().setValue("TB_", TBType.AC.name());
        dataOut().head().setValue("Status_", TBStatusEnum.未生效);
        dataOut().head().setValue("Final_", 0);
        dataOut().head().setValue("AccType_", 3);
        dataOut().head().setValue("It_", "1");
        dataOut().head().setValue("Remark_", "");
        dataOut().append();
        // The first line carries the full ACC_3100_1040 balance with DrCr_ false.
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 1);
        dataOut().setValue("DrCr_", false);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1040());
        dataOut().setValue("Name_", Lang.as("股东权益-本期销货毛利"));
        dataOut().setValue("Desc_", Lang.as("月底进行－费用结转"));
        dataOut().setValue("Remark_", "");
        dataOut().setValue("Amount_", Amount);
        dataOut().setValue("Final_", false);
        cdsTmp.clear();
        // Accounts are selected by their first four characters equal to the ACC_4100_ROOT code,
        // for the current year-month.
        cdsTmp.add("select AccCode_,EndAmount_ from %s where CorpNo_='%s' and YM_='%s'" +
                        " and SubString(AccCode_, 1, 4)='%s'", "AC_Amount2",
                this.getCorpNo(), new FastDate().format("yyyyMM"), AccBaseFactory.get(this).ACC_4100_ROOT());
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                // Zero balances are skipped; each non-zero one becomes a DrCr_ true line and adds
                // to ACAmount.
                if (cdsTmp.getDouble("EndAmount_") != 0) {
                    dataOut().append();
                    dataOut().setValue("Pit_", "1");
                    dataOut().setValue("It_", 2);
                    dataOut().setValue("DrCr_", true);
                    dataOut().setValue("AccCode_", cdsTmp.getString("AccCode_"));
                    dataOut().setValue("Name_", FinanceTools.GetAccName(this, cdsTmp.getString("AccCode_")));
                    dataOut().setValue("Desc_", Lang.as("月底进行－费用结转"));
                    dataOut().setValue("Remark_", "");
                    dataOut().setValue("Amount_", cdsTmp.getDouble("EndAmount_"));
                    dataOut().setValue("Final_", false);
                    ACAmount += cdsTmp.getDouble("EndAmount_");
                }
                cdsTmp.next();
            }
        }
        // The closing line takes the remainder: with 10000 on ACC_3100_1040 and 3000 and 2000
        // below ACC_4100_ROOT, it carries 5000.
        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 2);
        dataOut().setValue("DrCr_", true);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1020());
        dataOut().setValue("Name_", Lang.as("股东权益-累计利润"));
        dataOut().setValue("Desc_", Lang.as("月底进行－费用结转"));
        dataOut().setValue("Remark_", "");
        // Every line after the first carries It_ 2; the numbers are renumbered by position when
        // saved through append or modify.
        dataOut().setValue("Amount_", Amount - ACAmount);
        dataOut().setValue("Final_", false);
        return true;
    }

    /**
     * AC_Init 会计科目期初资料，查询大会计科目
     * download_AC_Init
     */
    public boolean download_AC_Init() {
        // Lists opening balances from AC_Init joined with account type info, adds user names, and
        // computes asset and liability totals into the head.
        SqlWhere where = new SqlWhere();
        // SearchText_ matches either the account's ObjCode_ or its Name_; both likes are combined
        // with OR and added in brackets below.
        if (dataIn().head().hasValue("SearchText_")) {
            where.like("ac.ObjCode_", dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            where.or().like("ac.Name_", dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);

        if (dataIn().head().hasValue("MaxRecord_")) {
            cdsTmp.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }

        // ac.Name_ is returned as Name and the account's Type_ and DrCr_ are returned for the
        // totals below.
        cdsTmp.add("select ai.*,ac.Name_ as Name,ac.Type_,ac.DrCr_");
        cdsTmp.add("from %s ai inner join %s ac", "AC_Init", "AccType2");
        cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
        // setDataRow lets eq("ai.YM_") and eq("ai.AccCode_") take their values from the head
        // fields of the same names.
        cdsTmp.addWhere()
                .setDataRow(dataIn().head())
                .eq("ai.CorpNo_", this.getCorpNo())
                .eq("ai.YM_")
                .eq("ai.AccCode_")
                .build();

        // The search clause is added only when a search text was given.
        if (where.size() > 0) {
            cdsTmp.add("and (%s)", where);
        }

        cdsTmp.open();
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
        }
        dataOut().appendDataSet(cdsTmp);

        // 计算出资产负债总额
        double totalAssets = dataOut().records().stream().mapToDouble(row -> {
            // Asset rows (Type_ 0) count positive when DrCr_ is false and negative when true, e.g.
            // 100 with DrCr_ false adds 100.
            if (row.getInt("Type_") == 0) {
                // 当科目方向为贷时，金额为负，否则为正
                return !row.getBoolean("DrCr_") ? row.getDouble("Amount_") : -row.getDouble("Amount_");
            } else {
                return 0D;
            }
        }).sum();
        // Liability and equity rows (Type_ above 0) count positive when DrCr_ is true, e.g. 40
        // with DrCr_ true adds 40 and with false subtracts 40.
        double totalDept = dataOut().records().stream().mapToDouble(row -> {
            if (row.getInt("Type_") > 0) {
                // 当科目方向为贷时，金额为正，否则为负
                return row.getBoolean("DrCr_") ? row.getDouble("Amount_") : -row.getDouble("Amount_");
            } else {
                return 0D;
            }
        }).sum();
        // Both totals go to the head; the rows keep their raw amounts.
        dataOut().head().setValue("TotalAssets", totalAssets);
        dataOut().head().setValue("TotalDept", totalDept);

        return true;
    }

    /**
     * 增加会计科目期初资料
     * append_AC_Init
     */
    public boolean append_AC_Init() throws DataValidateException {
        // Adds one opening-balance record for the year-month and account in the head, only for an
        // existing lowest-level account that has no record yet for that month.
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");

        String accCode = headIn.getString("AccCode_");
        // An unknown account code fails before any insert.
        Acctype2Entity entity = EntityQuery.findOne(this, Acctype2Entity.class, accCode)
                .orElseThrow(() -> new DataValidateException(Lang.as("科目代码不存在！")));

        // 只允许最底阶科目
        if (entity.getLevel_() == 0 || entity.getChildren_() > 0) {
            // Level_ 0 or any children makes the account not a lowest-level one, so it cannot hold
            // an opening balance.
            throw new DataValidateException(String.format(Lang.as("科目代码%s不是最底阶科目，不允许增加！"), accCode));
        }

        // The record is keyed by year-month and account; an existing one fails with both values in
        // the message, otherwise a new one is inserted with Final_ false.
        EntityOne.open(this, AcInitEntity.class,ym,accCode)
                .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("开账年月%s-会计科目%s已经开账完成，不能重复开账！"), ym, accCode)))
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setYM_(ym);
                    item.setAccCode_(accCode);
                    item.setAmount_(headIn.getDouble("Amount_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setFinal_(false);
                });

        return true;
    }

    /**
     * import_AC_Init
     * 按照资料来源导入期末数（如根据客户资料，导入客户的期初应收账款）
     */
    public boolean import_AC_Init() throws DataValidateException {

        // Imports opening balances from a customer, supplier or bank master table into AC_Init for
        // the opening month, refusing if any of those accounts already has a record, and returns
        // the new rows.
        DataRow headIn = dataIn().head();
        String resource = headIn.getString("Resource"); // 来源
        String tableName;

        // 判断来源，获取对应的表名，不支持的资料来源抛异常
        if ("Sup".equals(resource)) { // 供应商（应付账款）
            // Resource "Sup", "Cus" or "Bank" selects the source table; any other value is
            // refused.
            tableName = "supinfo";
        } else if ("Cus".equals(resource)) { // 客户（应收账款）
            tableName = "cusinfo";
        } else if ("Bank".equals(resource)) { // 银行（银行存款）
            tableName = "scmbank";
        } else {
            throw new DataValidateException(Lang.as("不支持的资料来源，拒绝执行！"));
        }

        // 子查询：资料来源中期初金额不为零的科目代码
        BuildQuery f3 = new BuildQuery(this);
        // The subquery text is built separately so it can be placed inside exists(...) in the next
        // query.
        f3.add ("select AccCode_ from %s", tableName);
        f3.byField("CorpNo_", this.getCorpNo());
        // ai.AccCode_ refers to the outer query's alias, which ties each AC_Init row to source
        // rows with the same account.
        f3.byParam("AccCode_=ai.AccCode_");
        f3.byParam("InitAmount_<>0");
        // exists() needs only one matching row, so the subquery is capped at one.
        f3.setMaximum(1);
        String sqlText = f3.getCommandText();

        // 若这些科目在开账年月已有期初资料，拒绝执行
        String initYM = AccInitYearMonth.getYearMonth(this);
        // Finds AC_Init rows for the opening month whose account appears in the source with a
        // non-zero opening amount.
        BuildQuery f1 = new BuildQuery(this);
        f1.add("select ai.* from %s ai ", "AC_Init");
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("YM_", initYM);
        // This query's result is kept as query8 and is later reused as the dataset the new rows
        // are appended into.
        f1.byParam(String.format("exists(%s)", sqlText));
        MysqlQuery query8 = f1.open();
        // Any existing match aborts the import and names the first account found.
        if (!query8.eof()) {
            throw new DataValidateException(String.format(Lang.as("开账年月%s-会计科目%s已经存在，拒绝执行！"), initYM, query8.getString("AccCode_")));
        }

        // 根据资料来源中的期初数据，查询资料来源表
        // 将符合条件的科目代码分别插入AC_Init表中
        BuildQuery f2 = new BuildQuery(this);
        // Source rows are left-joined to AccType2 only to get a display name; a missing account
        // gives an empty name.
        f2.add("select si.AccCode_,si.InitAmount_,at.Name_ from %s si ", tableName);
        f2.add("left join %s at on si.CorpNo_=at.CorpNo_ and si.AccCode_=at.Code_ ", "AccType2");
        f2.byField("si.CorpNo_", this.getCorpNo());
        // Rows with zero opening amount are skipped, matching the subquery filter.
        f2.byParam("si.InitAmount_<>0"); // 过滤掉初开为零的期初单
        MysqlQuery cdsTmp = f2.open();

        // No non-zero source rows means nothing to import, reported as an error.
        if (cdsTmp.eof()) {
            throw new DataValidateException(Lang.as("未找到该来源下的期初数据，拒绝执行！"));
        }

        // 将资料来源的数据插入到AC_Init
        while (cdsTmp.fetch()) {
            // Each source row is inserted with Final_ false, a new GUID and the current user and
            // time.
            query8.append();
            query8.setValue("CorpNo_", this.getCorpNo());
            query8.setValue("YM_", initYM);
            query8.setValue("AccCode_", cdsTmp.getString("AccCode_"));
            query8.setValue("Amount_", cdsTmp.getDouble("InitAmount_"));
            query8.setValue("Final_", false);
            query8.setValue("UpdateKey_", Utils.newGuid());
            query8.setValue("AppUser_", this.getUserCode());
            query8.setValue("AppDate_", new Datetime());
            query8.setValue("UpdateUser_", this.getUserCode());
            query8.setValue("UpdateDate_", new Datetime());
            query8.post();

            // 将期初数据返回给前端
            dataOut().append().copyRecord(query8.current());
            // The returned row gets the account name from the join, added after the copied AC_Init
            // values.
            dataOut().setValue("Name", cdsTmp.getString("Name_"));
        }

        return true;
    }

    /**
     * 打开会计凭证的单据类型( TB_ )
     * download_AccTB
     */
    public boolean download_AccTB() {
        // Returns the document types used on the company's vouchers, with "AC" always first and
        // the others after it in sorted order.
        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select distinct TB_ from %s where CorpNo_='%s' and TB_<>'AC' order by TB_",
                "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        // "AC" is added by hand because the query excludes it.
        dataOut().append();
        dataOut().setValue("TB_", TBType.AC.name());
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Holds the name and opening and closing amounts of the receivables and payables root accounts
     * for the balance sheet; accName doubles as a not-yet-written marker and is cleared once the
     * row is output.
     */
    private AccAmountRecord acc1400 = new AccAmountRecord();
    private AccAmountRecord acc2100 = new AccAmountRecord();

    /**
     * 打开总分类帐
     * Search_BalanceSheet
     */
    public boolean Search_BalanceSheet() throws DataValidateException {
        // Builds the balance sheet for YM_: records the two special roots, then AppendLeft writes
        // asset columns, AppendRight the liability columns into the same rows, and AppendTotal
        // adds the sum row.
        acc1400.Clear();
        acc1400.accName = Lang.as("应收帐款");
        acc2100.Clear();
        acc2100.accName = Lang.as("应付帐款");

        String YM = dataIn().head().getString("YM_");
        if ("".equals(YM)) {
            throw new DataValidateException(Lang.as("错误的调用方式，会计年月不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_ ", this.getCorpNo());
        f.byField("a1.CorpNo_ ", this.getCorpNo());
        f.byField("aa.YM_ ", YM);
        // The SQL picks codes '1400' and '2100' at level 0; the loop below matches them against
        // the factory root codes.
        f.byParam("((a1.Code_='1400') or (a1.Code_='2100')) ");
        f.byParam("a1.Level_=0 ");
        f.add("select a1.Code_, a1.Name_,aa.InitAmount_,aa.EndAmount_ ");
        f.add("from %s aa ", "AC_Amount2");
        f.add("inner join %s a1 on a1.Code_=aa.AccCode_ ", "AccType2");
        MysqlQuery cdsTmp = f.open();

        // Matching rows overwrite the default names and fill the amounts; accounts not found keep
        // the default name and zero amounts.
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            if (cdsTmp.getString("Code_").equals(AccBaseFactory.get(this).ACC_1400_ROOT())) {
                acc1400.accName = cdsTmp.getString("Name_");
                acc1400.initAmount = cdsTmp.getDouble("InitAmount_");
                acc1400.endAmount = cdsTmp.getDouble("EndAmount_");
            }
            if (cdsTmp.getString("Code_").equals(AccBaseFactory.get(this).ACC_2100_ROOT())) {
                acc2100.accName = cdsTmp.getString("Name_");
                acc2100.initAmount = cdsTmp.getDouble("InitAmount_");
                acc2100.endAmount = cdsTmp.getDouble("EndAmount_");
            }
            cdsTmp.next();
        }

        // The order is required: AppendRight writes into rows AppendLeft created, and AppendTotal
        // appends the final sum row after both.
        AppendLeft();
        AppendRight();
        AppendTotal();

        // 提示账期结转
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            // toAccWarn_ asks the client to remind the user to close the period, based on the
            // current year-month.
            dataOut().head().setValue("toAccWarn_", true);
        }

        return true;
    }

    /**
     * GetReportDatal
     * <p>
     * 打开指定会计凭证的报表
     */
    public boolean GetReportDatal() {

        // Fills the report head and lines of dataOut for one voucher; a missing header leaves the
        // head empty and the lines are still loaded.
        boolean Result = false;

        MysqlQuery cdsTmp = new MysqlQuery(this);

        // The head and the dataset are aliased as header and lines so the code reads like the
        // voucher tables.
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String ATBNo = dataIn().head().getString("TBNo_");
        String AIt = dataIn().head().getString("It_");

        // Header lookup by company, number and line key AIt.
        cdsTmp.clear();
        cdsTmp.add("select * from %s", "AC_TranH");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("It_", AIt).build();
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("It_", cdsTmp.getString("It_"));
            cdsTranH.setValue("Desc_", cdsTmp.getString("Desc_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("AccType_", cdsTmp.getInt("AccType_"));
            cdsTranH.setValue("UpdateUser_", cdsTmp.getString("UpdateUser_"));
            cdsTranH.setValue("UpdateDate_", cdsTmp.getFastDate("UpdateDate_"));
            cdsTranH.setValue("AppUser_", cdsTmp.getString("AppUser_"));
            cdsTranH.setValue("AppDate_", cdsTmp.getFastDate("AppDate_"));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());

            // Type labels for 0 to 3, and empty for any other value; type 2 is labelled with the
            // transfer wording here.
            switch (cdsTmp.getInt("AccType_")) {
                case 0:
                    cdsTranH.setValue("AccTypeName", Lang.as("收款凭证"));
                    break;

                case 1:
                    cdsTranH.setValue("AccTypeName", Lang.as("付款凭证"));
                    break;

                case 2:
                    cdsTranH.setValue("AccTypeName", Lang.as("转账凭证"));
                    break;

                case 3:
                    cdsTranH.setValue("AccTypeName", Lang.as("损益结转凭证"));
                    break;

                default:
                    cdsTranH.setValue("AccTypeName", "");
                    break;
            }
            String appUser = cdsTranH.getString("AppUser_");
            cdsTranH.setValue("AppName", userList.getName(appUser));
            String updateUser = cdsTranH.getString("UpdateUser_");
            cdsTranH.setValue("UpdateName", userList.getName(updateUser));
        }

        cdsTmp.clear();
        cdsTmp.add("select * From %s", "AC_TranB");
        // Lines are linked by Pit_ equal to AIt, as in OpenTranDetail.
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("Pit_", AIt).build();
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            // TBNo_, It_, AccCode_, Name_, DrCr_, Amount_, DrAmount_, CrAmount_, Desc_, Remark_, DrCrName
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "AccCode_", "Name_", "DrCr_", "Amount_", "DrAmount_", "CrAmount_", "Desc_", "Remark_", "DrCrName");
            // DrCr_ true is labelled credit and false debit, the same meaning the bank logic
            // elsewhere uses.
            if (cdsTmp.getBoolean("DrCr_")) {
                cdsTranB.setValue("DrCrName", Lang.as("贷"));
            } else {
                cdsTranB.setValue("DrCrName", Lang.as("借"));
            }
            cdsTranB.post();
        }
        // Returns true whether or not anything was found.
        Result = true;
        return Result;
    }

    /**
     * OpenTranDetail 打开明细
     * <p>
     * 打开凭证明细不允许空档，若无值，抛异常
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt) throws TBNoNotFindException {
        // Strict variant: throws when the header does not exist.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt, false);
    }

    /**
     * Opens the header by CorpNo_, TBNo_ and It_, then the lines whose Pit_ equals that It_;
     * AllowEof decides whether a missing header throws.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt,
                                boolean AllowEof) throws TBNoNotFindException {

        cdsTranH.clear();
        cdsTranH.add("select * from %s", "AC_TranH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("It_", AIt).build();
        cdsTranH.open();
        // 不留空挡，空档代表无此编号
        if (!AllowEof && cdsTranH.eof()) {
            // With AllowEof false a missing header means the number is unknown, so
            // TBNoNotFindException is thrown and the lines are not opened.
            throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * From %s", "AC_TranB");
        // The lines are opened even when the header is missing in the AllowEof case, giving an
        // empty dataset to append to.
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("Pit_", AIt).build();
        cdsTranB.open();
    }

    /**
     * UpdateStatus0 未生效
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt) throws DataException {
        // 查询人员是否有权限撤销生效的单据

        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        // Undoing a confirmation needs the cancel right on acc.data.input.
        DataValidateException.stopRun(Lang.as("您没有录入会计凭证撤销权限，不允许撤销单据！"), !ps.isCancel());

        // The voucher must exist; the strict overload throws otherwise.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt);

        // Refused when this voucher is itself a reversal (LeftTBNo_ set) or another voucher
        // reverses it.
        DataValidateException.stopRun(Lang.as("该凭证为红冲凭证或者存在红冲凭证，禁止撤销！"),
                !(Utils.isEmpty(cdsTranH.getString("LeftTBNo_")) && (!hasLeftTBNo(ATBNo))));

        // A voucher dated before the general-ledger opening month cannot be undone.
        if (AccGeneralInitYearMonth.isLtAccOpening(this, cdsTranH.getFastDate("TBDate_").getYearMonth())) {
            // 小于初开帐期间撤销单据，不允许操作
            throw new DataValidateException(Lang.as("单据日期小于总帐期初开帐日期，不允许撤销单据！"));
        }

        // The lock check for the voucher's month runs before any change.
        TAppACLockedSet.checkGeneralLedgerColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // Only a confirmed voucher can be undone: a draft fails as a repeat and a voided one is
        // refused.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以撤消已作废单据！"));
        }
        // The header goes back to draft with Final_ false before the postings are reversed.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 撤消记账，重新过帐
        UpdateManager um = new UpdateManager(this);

        // Books and months are set up like UpdateStatus1; the cash-flow book is registered here
        // for every voucher type.
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new AccBook());
        um.addBook(new CashFlowBook());
        um.addBook(new ItemAccBook());
        um.addBook(new ObjAccBook());
        um.addBook(new CashAccBook());

        // 以下回写银行日记账参数
        String BankAccCode = "";
        // Bank journal inputs gathered while walking the lines: the last bank line's account,
        // object and side, and a signed sum.
        String BankObjCode = "";
        double BankAmount = 0.0D;
        boolean isBank = false;
        boolean isDrCr = false;

        // Each line is marked not final and reversed with flag 0; cash-flow data is added with
        // negated amounts.
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // Lines whose account starts with ACC_1300_ROOT are bank lines; credit lines add
            // Amount_ and debit lines subtract it, e.g. credit 500 gives +500.
            if (AccBaseFactory.get(this).ACC_1300_ROOT().equals(cdsTranB.getString("AccCode_").substring(0, 4))) {
                isBank = true;
                isDrCr = cdsTranB.getBoolean("DrCr_");
                BankAccCode = cdsTranB.getString("AccCode_");
                BankObjCode = cdsTranB.getString("ObjCode_");
                // With several bank lines the sum combines them, while isDrCr, BankAccCode and
                // BankObjCode keep the last one's values.
                if (cdsTranB.getBoolean("DrCr_")) {
                    BankAmount = BankAmount + cdsTranB.getDouble("Amount_");
                } else {
                    BankAmount = BankAmount - cdsTranB.getDouble("Amount_");
                }
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            // Flag 0 reverses what UpdateStatus1 posted with flag 1.
            FinanceTools.financialPosting(um, cdsTranH, cdsTranB, 0);

            // Only lines with a cash-flow code add reversing cash-flow data.
            if (!"".equals(cdsTranB.getString("CashCode_"))) {
                CashFlowData flowData = um.add(new CashFlowData());
                flowData.setTbDate(cdsTranH.getFastDate("TBDate_"));
                flowData.setCashCode(cdsTranB.getString("CashCode_"));
                // Amounts are negated so the cash-flow book subtracts what confirmation added,
                // e.g. debit 300 becomes -300.
                flowData.setDrAmount(cdsTranB.getDouble("DrAmount_") * -1);
                flowData.setCrAmount(cdsTranB.getDouble("CrAmount_") * -1);
                Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranB.getString("CashCode_"));
                if (!optional.isEmpty()) {
                    // CollectBranch_ ordinal 0 sets direction false and 1 sets true; other
                    // ordinals or unknown codes leave the default.
                    if (0 == optional.get().getCollectBranch_().ordinal()) {
                        // 贷方
                        flowData.setDrCr(false);
                    } else if (1 == optional.get().getCollectBranch_().ordinal()) {
                        flowData.setDrCr(true);
                    }
                }
            }

            cdsTranB.post();
            cdsTranB.next();
        }

        /**
         * 以下回写银行日记账参数：
         *  BankAccCode：银行科目代码
         *  BankAmount：银行存款借贷汇总金额
         *  isBank：是否存在银行科目
         */
        if (isBank && !Utils.isEmpty(BankAccCode)) {
            // The bank journal is updated unless a receivables or payables root line sits on the
            // side opposite the last bank line.
            cdsTranB.first();
            boolean isCalBank = true;//是否更新银行参数
            while (cdsTranB.fetch()) {
                String PCode = cdsTranB.getString("AccCode_").substring(0, 4);
                // PCode is the first four characters of the line's account.
                if ((isDrCr != cdsTranB.getBoolean("DrCr_")) &&
                        ((AccBaseFactory.get(this).ACC_1400_ROOT().equals(PCode)) || (AccBaseFactory.get(this).ACC_2100_ROOT().equals(PCode)))) {
                    isCalBank = false;//撤消不更新银行参数
                }
            }
            // getBankName resolves the bank from the account and object; it may throw, and an
            // empty name skips the bank update.
            String BankCode = this.getBankName(BankAccCode, BankObjCode);
            if (isCalBank && !Utils.isEmpty(BankCode)) {
                um.addBook(new BankBook());
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(BankCode);
                // Reversal signs: a net credit of 500 gives OutAmount -500 and LocalEndAmount 500;
                // a net debit of 500 (sum -500) gives InAmount -500 and LocalEndAmount 500.
                if (BankAmount > 0) {
                    data.setOutAmount(BankAmount * -1);//银行贷方时，发生额，转入负数
                    data.setLocalEndAmount(BankAmount);//期末添加数值
                } else {
                    data.setInAmount(BankAmount);//银行借方时，发生额
                    data.setLocalEndAmount(BankAmount * -1);//期末减去数值
                }
            }
        }

        // All reversing postings, cash-flow and bank data are written together.
        um.execute();

        // For vouchers generated from other document types, the month's lock status is updated
        // with true after undoing.
        if (!cdsTranH.getString("TB_").equals(TBType.AC.name())) {
            String ym = cdsTranH.getDatetime("TBDate_").getYearMonth();
            TAppACLockedSet.UpdateLockStatus(this, ym, true);
        }

        return true;
    }

    /**
     * True when any header names ATBNo in LeftTBNo_, meaning a reversal of ATBNo exists.
     */
    private boolean hasLeftTBNo(String ATBNo) {
        return EntityMany.open(this, Ac_tranh.class, where -> where.eq("LeftTBNo_", ATBNo)).isPresent();
    }

    /**
     * UpdateStatus1 已生效
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt) throws ParseException, DataException {
        // 查询人员是否有权限生效此单据
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        // Confirming needs the finish right on acc.data.input.
        DataValidateException.stopRun(Lang.as("您没有录入会计凭证生效权限，不允许生效单据！"), !ps.isFinish());

        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt);

        // Only the first line's description is required here; the cursor is on the first line
        // right after opening.
        if (!cdsTranB.eof() && Utils.isEmpty(cdsTranB.getString("Desc_"))) {
            throw new DataValidateException(Lang.as("单身序1的摘要为空，不允许生效单据！"));
        }
        // A voucher dated before the general-ledger opening month cannot be confirmed.
        if (AccGeneralInitYearMonth.isLtAccOpening(this, cdsTranH.getFastDate("TBDate_").getYearMonth())) {
            throw new DataValidateException(Lang.as("单据日期小于总帐期初开帐日期，不允许生效单据！"));
        }

        // Already confirmed or voided vouchers are refused.
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);


        DataValidateException.stopRun(Lang.as("不可以确认已作废单据！"),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废);

        // A voucher without lines cannot be confirmed.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());

        // The lock check for the voucher's month runs last, just before the header changes.
        TAppACLockedSet.checkGeneralLedgerColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);

        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        AccBook accBook = new AccBook();
        um.addBook(accBook);
        um.addBook(new CashFlowBook());
        um.addBook(new ItemAccBook());
        um.addBook(new ObjAccBook());
        um.addBook(new CashAccBook());

        String accCode = "";
        String ObjCode = "";
        double drAmount = 0D, crAmount = 0D;
        double BankAmount = 0.0D;

        /**
         *  以下回写银行日记账参数 初始化
         */
        cdsTranB.first();
        boolean isBank = false;
        boolean isDrCr = false;
        // Each line is checked, marked final and posted with flag 1, and adds to the running debit
        // and credit sums and the bank sum.
        while (!cdsTranB.eof()) {
            // 借方和贷方金额不能都为零
            if (cdsTranB.getDouble("DrAmount_") == 0 && cdsTranB.getDouble("CrAmount_") == 0) {
                throw new DataValidateException(Lang.as("借方和贷方金额不能都为零！"));
            }

            // 银行科目：记录银行日记账参数
            if (AccBaseFactory.get(this).ACC_1300_ROOT().equals(cdsTranB.getString("AccCode_").substring(0, 4))) {
                // Bank lines use the same sign rule as UpdateStatus0: credit lines add Amount_,
                // debit lines subtract it.
                isBank = true;
                isDrCr = cdsTranB.getBoolean("DrCr_");
                accCode = cdsTranB.getString("AccCode_");
                ObjCode = cdsTranB.getString("ObjCode_");
                if (cdsTranB.getBoolean("DrCr_")) {
                    BankAmount = BankAmount + cdsTranB.getDouble("Amount_");
                } else {
                    BankAmount = BankAmount - cdsTranB.getDouble("Amount_");
                }
            }
            /*
             * 科目检查：科目必须存在且为底阶科目，并校验辅助核算
             * */
            String AccCode = cdsTranB.getString("AccCode_");

            // The account must exist; get() may return null, so isEmpty is tested before
            // validateAssistControl uses the entity.
            EntityOne<Acctype2Entity> entityOne = EntityOne.open(this, Acctype2Entity.class, AccCode);
            Acctype2Entity entity = entityOne.get(); // 可以在不存在时，返回空值
            //  不存在时，报错
            if (entityOne.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("序：%s 科目代码：%s 不存在！"), cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")));
            }

            // 若该科目需要辅助核算且对象代码和项目代码都为空，报错
            validateAssistControl(cdsTranB, entity);
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);// 单身生效
            // Posting happens before the balance check below; an imbalance throws before execute()
            // writes anything.
            FinanceTools.financialPosting(um, cdsTranH, cdsTranB, 1);

            if (!"".equals(cdsTranB.getString("CashCode_"))) {
                CashFlowData flowData = um.add(new CashFlowData());
                flowData.setTbDate(cdsTranH.getFastDate("TBDate_"));
                flowData.setCashCode(cdsTranB.getString("CashCode_"));
                flowData.setDrAmount(cdsTranB.getDouble("DrAmount_"));
                flowData.setCrAmount(cdsTranB.getDouble("CrAmount_"));
                Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranB.getString("CashCode_"));
                if (!optional.isEmpty()) {
                    // Cash-flow direction follows CollectBranch_: ordinal 0 false, 1 true,
                    // otherwise the default.
                    if (0 == optional.get().getCollectBranch_().ordinal()) {
                        // 贷方
                        flowData.setDrCr(false);
                    } else if (1 == optional.get().getCollectBranch_().ordinal()) {
                        flowData.setDrCr(true);
                    }
                }
            }
            cdsTranB.post();

            // Sums are kept as doubles and only rounded for the comparison below.
            crAmount = crAmount + cdsTranB.getDouble("CrAmount_");
            drAmount = drAmount + cdsTranB.getDouble("DrAmount_");
            cdsTranB.next();
        }

        // 判定借贷是否相等
        if (Utils.roundTo(drAmount, -2) - Utils.roundTo(crAmount, -2) != 0) {
            // Both sums are rounded to two decimals first: debit 100.004 against credit 100.00
            // passes, 100.01 against 100.00 fails.
            throw new DataValidateException(Lang.as("借贷金额不相等，不能确认，请核查！"));
        }

        /*****
         * 以下回写银行日记账参数 过账结束
         *   accCode：银行科目代码
         *   ObjCode：银行对象代码
         *   BankAmount：银行存款借贷汇总金额
         */
        if (isBank && !Utils.isEmpty(accCode)) {
            // Same opposite-side receivables/payables rule as in UpdateStatus0 decides whether the
            // bank journal is touched.
            cdsTranB.first();
            boolean isCalBank = true;//是否更新银行参数
            while (cdsTranB.fetch()) {
                String PCode = cdsTranB.getString("AccCode_").substring(0, 4);
                if ((isDrCr != cdsTranB.getBoolean("DrCr_")) &&
                        ((AccBaseFactory.get(this).ACC_1400_ROOT().equals(PCode)) || (AccBaseFactory.get(this).ACC_2100_ROOT().equals(PCode)))) {
                    isCalBank = false;//不更新银行参数
                }
            }
            String BankCode = this.getBankName(accCode, ObjCode);
            if (isCalBank && !Utils.isEmpty(BankCode)) {
                um.addBook(new BankBook());
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(BankCode);
                // The header's ExRate_ is passed as the closing exchange rate; UpdateStatus0 does
                // not set one.
                data.setEndExRate(cdsTranH.getDouble("ExRate_"));
                // Confirmation signs: net credit 500 gives OutAmount 500 and LocalEndAmount -500;
                // net debit 500 (sum -500) gives InAmount 500 and LocalEndAmount -500.
                if (BankAmount > 0) {
                    // 银行发生额：贷
                    data.setOutAmount(BankAmount);
                    data.setLocalEndAmount(BankAmount * -1);
                } else {
                    // 银行发生额：借
                    data.setInAmount(BankAmount * -1);
                    data.setLocalEndAmount(BankAmount);
                }
            }
        }
        // All postings for the voucher are written together after every line passed its checks.
        um.execute();

        // For non-AC vouchers, once checkAllTB reports true for the month, the month's lock status
        // is updated with false.
        if (!cdsTranH.getString("TB_").equals(TBType.AC.name()) && TAppTBToACC.checkAllTB(this, cdsTranH.getFastDate("TBDate_").getYearMonth())) {
            TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), false);
        }

        return true;
    }

    /**
     * validateAssistControl 验证辅助核算
     */
    private static void validateAssistControl(DataSet cdsTranB, Acctype2Entity entity)
            throws DataValidateException {

        // 是否为底阶科目
        DataValidateException.stopRun(String.format(Lang.as("序：%s 会计科目：%s，不是底阶科目！"),
                cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")),
                entity.getChildren_() > 0);

        // 判断科目启用辅助核算后，是否有出现对象代码和项目代码为空的情况
        DataValidateException.stopRun(String.format(Lang.as("序：%s 会计科目：%s，已启用辅助核算，对象代码不允许为空！"), cdsTranB.getInt("It_"),
                        cdsTranB.getString("AccCode_")),
                entity.getAssistControl_() == true
                        && (entity.getObjType_() >= 0 && entity.getObjType_() != -3)
                        && Utils.isEmpty(cdsTranB.getString("ObjCode_")));
        // The rules run in order: an account with children fails; assist control with ObjType_ at
        // or above 0 (which excludes -3) needs ObjCode_; here, ObjType_ -2 needs ItemCode_, e.g.
        // an assist account of type -2 with no item code fails.
        DataValidateException.stopRun(String.format(Lang.as("序：%s 会计科目：%s，已启用辅助核算，项目代码不允许为空！"), cdsTranB.getInt("It_"),
                        cdsTranB.getString("AccCode_")),
                entity.getAssistControl_() == true && (entity.getObjType_() == -2)
                        && Utils.isEmpty(cdsTranB.getString("ItemCode_")));


        // This last rule does not depend on AssistControl_: any line with both an object code and
        // an item code fails.
        DataValidateException.stopRun(String.format(Lang.as("序：%s 会计科目：%s，不能同时选择辅助核算的对象和项目！"), cdsTranB.getInt("It_"),
                        cdsTranB.getString("AccCode_")),
                Utils.isNotEmpty(cdsTranB.getString("ObjCode_")) && Utils.isNotEmpty(cdsTranB.getString("ItemCode_")));

    }

    /**
     * Returns the bank name for a bank line: with assist control the object type must be 1 and the
     * bank is found by ObjCode_; without it the account's own ObjCode_ is returned.
     */
    private String getBankName(String accCode, String ObjCode) throws DataValidateException {
        // 检查科目是否存在
        EntityOne<Acctype2Entity> entity = EntityOne.open(this, Acctype2Entity.class, accCode);
        if (entity.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("未找到会计科目 %s"), accCode));
        }
        Acctype2Entity accEntity = entity.get();

        // 检查当前是否为银行
        if (accEntity.getAssistControl_()) {
            // objType is an Integer compared with 1 after unboxing; any other type aborts the
            // posting.
            Integer objType = accEntity.getObjType_();
            // An assist-controlled account with another object type is refused, because the bank
            // can only be found through a bank object.
            if (objType != 1) {
                throw new DataValidateException(Lang.as("辅助核算：对象类型关联错误，请关联银行类型！"));
            }

            // 返回银行名称
            EntityOne<BankInfoEntity> bankEntity = EntityOne.open(this, BankInfoEntity.class, where -> where.eq("ObjCode_", ObjCode));
            // No bank record for the object code aborts the calling status change.
            if (bankEntity.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("未找到对象代码：%s关联的银行！"), ObjCode));
            }
            return bankEntity.get().getName_();
        }
        // For accounts without assist control the result may be empty, in which case callers skip
        // the bank journal.
        return accEntity.getObjCode_();
    }

    /**
     * UpdateStatus3 作废
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
                                  String AIt) throws DataException {

        // Voiding needs the recycle right on acc.data.input.
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        DataValidateException.stopRun(Lang.as("您没有录入会计凭证作废权限，不允许作废单据！"), !ps.isRecycle());

        // The voucher must exist, found by number and line key.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, AIt);

        // A voided voucher cannot be voided again, and a confirmed one must be undone first.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            // 已经生效
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // The document type decides the path: manual AC vouchers are only marked void, vouchers
        // made from other documents are deleted.
        String tb = cdsTranH.getString("TB_");

        // AC 凭证直接作废，并清除资产相关记录中的会计单号
        if (tb.equals(TBType.AC.name())) {
            // For AC vouchers the header stays, marked void; lines are not changed.
            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.已作废);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // Three updates clear this number from asset, shared-cost and monthly asset posting
            // records, as one batch separated by semicolons.
            BatchScript bs = new BatchScript(this);
            // Values are passed through escapeSqlText because they are put into the SQL text by
            // formatting.
            bs.add("update %s set ToAccNo_='' where CorpNo_='%s' and ToAccNo_='%s'", "ware_info", escapeSqlText(this.getCorpNo()), escapeSqlText(tbNo));
            bs.addSemicolon();
            bs.add("update %s set Trans_=false,AccNo_='' where CorpNo_='%s' and AccNo_='%s'", "ware_share_detail", escapeSqlText(this.getCorpNo()), escapeSqlText(tbNo));
            bs.addSemicolon();
            bs.add("update %s set ToAcc_=0,AccNo_='' where CorpNo_='%s' and AccNo_='%s'", "ware_month_to_acc", escapeSqlText(this.getCorpNo()), escapeSqlText(tbNo));
            bs.exec();
            // A voucher with a source number also has its source documents updated through
            // SvrTBToACC.
            String busNo = cdsTranH.getString("BusNo_");
            if (!Utils.isEmpty(busNo)) {
                SvrTBToACC svrTBToACC = Application.getBean(SvrTBToACC.class);
                svrTBToACC.updateToAcc(this, tbNo);
            }
        } else {

            // Non-AC path: every header with this number is reopened whatever its It_, as are all
            // their lines.
            cdsTranH.clear();
            cdsTranH.add("select * from %s", "AC_TranH");
            cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();

            // 不留空挡，空档代表无此编号
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }

            // Lines are reopened for the whole number, so lines of every header are in one
            // dataset.
            cdsTranB.clear();
            cdsTranB.add("select * From %s", "AC_TranB");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            // "%%s" survives the first format as "%s", so the table name is filled later:
            // bs.add(sqlTemplate, "TranB1H") targets TranB1H.
            String sqlTemplate = String.format("update %%s set ToAcc_=0 where CorpNo_='%s' and TBNo_='%s';",
                    escapeSqlText(this.getCorpNo()), escapeSqlText(tbNo));

            // 按来源单据类型回写来源单据的抛转标记
            BatchScript bs = new BatchScript(this);
            // Each supported source type maps to the table whose ToAcc_ flag is reset; an unmapped
            // type throws TBNotSupportException before the batch runs.
            if (tb.equals(TBType.BC.name()))
            {
                bs.add(sqlTemplate, "TranB1H");
            } else if (tb.equals(TBType.AG.name())
                    || tb.equals(TBType.BE.name()) || tb.equals(TBType.AI.name())) {
                bs.add(sqlTemplate, "TranB2H");
            } else if (tb.equals(TBType.AB.name())
                    || tb.equals(TBType.BG.name())) {
                bs.add(sqlTemplate, "TranA2H");
            } else if (tb.equals(TBType.AE.name())) {
                bs.add(sqlTemplate, "TranC2H");
            } else if (tb.equals(TBType.AL.name())) {
                bs.add(sqlTemplate, "TranD2H");
            } else if (tb.equals(TBType.AR.name())) {
                bs.add(sqlTemplate, "ARCashH");
            } else if (tb.equals(TBType.AP.name())) {
                bs.add(sqlTemplate, "APCashH");
            } else if (tb.equals(TBType.FY.name())
                    || tb.equals(TBType.RA.name())
                    || tb.equals(TBType.RB.name())
                    || tb.equals(TBType.PA.name())
                    || tb.equals(TBType.PB.name())
                    || tb.equals(TBType.BM.name())) {
                bs.add(sqlTemplate, "APDeptH");
            } else {
                throw new TBNotSupportException(tb);
            }

            // The source flags are reset before the voucher rows are deleted.
            bs.exec();

            // Each header is removed with its lines; headers still confirmed are first undone
            // through UpdateStatus0.
            while (cdsTranH.fetch()) {
                // The first header was already checked as not final, but other headers under the
                // same number may still be final.
                if (cdsTranH.getBoolean("Final_")) {
                    this.UpdateStatus0(cdsTranH, cdsTranB, tbNo, cdsTranH.getString("It_"));
                }
                // Lines whose Pit_ matches this header's It_ are deleted; delete moves to the next
                // line, otherwise next() advances.
                while (cdsTranB.fetch()) {
                    if (cdsTranB.getString("Pit_").equals(cdsTranH.getString("It_"))) {
                        cdsTranB.delete();
                    } else {
                        cdsTranB.next();
                    }
                }
                // The header is deleted after its lines.
                cdsTranH.delete();
            }
        }

        // 清除应收单据上的会计单号
        EntityMany<ArBillEntity> arBillOne = EntityMany.open(this, ArBillEntity.class,
                entity -> entity.eq("acc_no_", tbNo));
        // On both paths, receivables bills that point at this voucher get acc_no_ cleared and the
        // processing mode set back to unprocessed.
        if (!arBillOne.isEmpty()) {
            arBillOne.updateAll(entity -> {
                entity.setAcc_no_("");
                entity.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
            });
        }
        return true;
    }

    /**
     * Doubles backslashes, then single quotes, for values placed inside quoted SQL text: x'y\
     * becomes x''y\\; null becomes the empty string.
     */
    private static String escapeSqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * AppendLeft 资产类科目
     */
    private void AppendLeft() throws DataValidateException {

        // Fills the left columns (AccCode1_, Type1_, InitAmount1_, EndAmount1_) with top-level
        // asset accounts for YM_ and adds them to the asset totals.
        String YM = dataIn().head().getString("YM_");
        if ("".equals(YM)) {
            throw new DataValidateException(Lang.as("错误的调用方式，会计年月不允许为空！"));
        }

        // Top level is ParentCode_ equal to the empty string; Type_ 0 selects asset accounts.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select aa.AccCode_,a2.Name_,a2.DrCr_,aa.InitAmount_,aa.EndAmount_ ");
        cdsTmp.add("from %s aa ", "AC_Amount2");
        cdsTmp.add("inner join %s a2 ", "AccType2");
        // The company code is put into the SQL text twice, once for each joined table.
        cdsTmp.add("on a2.Code_=aa.AccCode_ and a2.CorpNo_=N'%s' and aa.CorpNo_=N'%s' and aa.ParentCode_='' "
                + "and a2.Type_=0", this.getCorpNo(), this.getCorpNo());
        cdsTmp.addWhere().eq("aa.YM_", YM).build();
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            // The receivables root is not written from this row; the values collected in acc1400
            // are used instead.
            if (cdsTmp.getString("AccCode_").equals(AccBaseFactory.get(this).ACC_1400_ROOT())) {
                // accName is cleared after writing, so acc1400 is output at most once.
                if (!"".equals(acc1400.accName)) {
                    dataOut().append();
                    dataOut().setValue("AccCode1_", AccBaseFactory.get(this).ACC_1400_ROOT());
                    dataOut().setValue("Type1_", acc1400.accName);
                    dataOut().setValue("InitAmount1_", acc1400.initAmount);
                    dataOut().setValue("EndAmount1_", acc1400.endAmount);
                    dataOut().post();
                    assetsInitTotal = assetsInitTotal + acc1400.initAmount;
                    assetsEndTotal = assetsEndTotal + acc1400.endAmount;
                    acc1400.accName = "";
                }
            } else {
                // Other assets are added to both totals without a sign check.
                dataOut().append();
                dataOut().setValue("AccCode1_", cdsTmp.getString("AccCode_"));
                dataOut().setValue("Type1_", cdsTmp.getString("Name_"));
                dataOut().setValue("InitAmount1_", cdsTmp.getDouble("InitAmount_"));
                dataOut().setValue("EndAmount1_", cdsTmp.getDouble("EndAmount_"));
                dataOut().post();
                assetsInitTotal = assetsInitTotal + cdsTmp.getDouble("InitAmount_");
                assetsEndTotal = assetsEndTotal + cdsTmp.getDouble("EndAmount_");
            }
            cdsTmp.next();
        }
        // If the receivables root was not among the rows, its collected values are appended at the
        // end; after Search_BalanceSheet its name is non-empty, so it is written here.
        if (!"".equals(acc1400.accName)) {
            dataOut().append();
            dataOut().setValue("AccCode1_", AccBaseFactory.get(this).ACC_1400_ROOT());
            dataOut().setValue("Type1_", acc1400.accName);
            dataOut().setValue("InitAmount1_", acc1400.initAmount);
            dataOut().setValue("EndAmount1_", acc1400.endAmount);
            dataOut().post();
            assetsInitTotal = assetsInitTotal + acc1400.initAmount;
            assetsEndTotal = assetsEndTotal + acc1400.endAmount;
        }
    }

    // 右边：负债及股东权益类科目
    private void AppendRight() throws DataValidateException {

        // Fills the right columns (AccCode2_, Type2_, InitAmount2_, EndAmount2_) into the rows
        // AppendLeft created, with liability and equity accounts for YM_.
        String YM = dataIn().head().getString("YM_");
        if ("".equals(YM)) {
            throw new DataValidateException(Lang.as("错误的调用方式，会计年月不允许为空！"));
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select aa.AccCode_,a2.Name_,a2.DrCr_,aa.InitAmount_,aa.EndAmount_ ");
        cdsTmp.add("from %s aa ", "AC_Amount2");
        cdsTmp.add("inner join %s a2 ", "AccType2");
        // Type_ above 0 selects liability and equity accounts, again top level only.
        cdsTmp.add("on a2.Code_=aa.AccCode_ and a2.CorpNo_=N'%s' and aa.CorpNo_=N'%s' and aa.ParentCode_='' and a2.Type_>0", this.getCorpNo(), this.getCorpNo());
        cdsTmp.addWhere().eq("aa.YM_", YM).build();
        cdsTmp.open();
        // Blank rows are added until dataOut has as many rows as right-side accounts, e.g. 3 asset
        // rows and 5 right-side rows add 2 blank rows.
        if (dataOut().size() <= cdsTmp.size()) {
            for (Integer i = dataOut().size(); i < cdsTmp.size(); i = i + 1) {
                dataOut().append();
                dataOut().post();
            }
        }
        // Row counts the right-side rows written so far; setRecNo(Row) moves to that row so both
        // columns share it.
        Integer Row = 0;
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            // The payables root uses the values collected in acc2100, once, like the receivables
            // root on the left.
            if (cdsTmp.getString("AccCode_").equals(AccBaseFactory.get(this).ACC_2100_ROOT())) {
                if (!"".equals(acc2100.accName)) {
                    Row += 1;
                    dataOut().setRecNo(Row);
                    dataOut().setValue("AccCode2_", AccBaseFactory.get(this).ACC_2100_ROOT());
                    dataOut().setValue("Type2_", acc2100.accName);
                    dataOut().setValue("InitAmount2_", acc2100.initAmount);
                    dataOut().setValue("EndAmount2_", acc2100.endAmount);
                    dataOut().post();
                    debtEquityInitTotal = debtEquityInitTotal + acc2100.initAmount;
                    debtEquityEndTotal = debtEquityEndTotal + acc2100.endAmount;
                    acc2100.accName = "";
                }
            } else {
                Row += 1;
                dataOut().setRecNo(Row);
                dataOut().setValue("AccCode2_", cdsTmp.getString("AccCode_"));
                dataOut().setValue("Type2_", cdsTmp.getString("Name_"));
                dataOut().setValue("InitAmount2_", cdsTmp.getDouble("InitAmount_"));
                dataOut().setValue("EndAmount2_", cdsTmp.getDouble("EndAmount_"));
                dataOut().post();
                // Right-side totals add credit-side accounts (DrCr_ true) and subtract debit-side
                // ones, e.g. 40 with DrCr_ false subtracts 40.
                if (cdsTmp.getBoolean("DrCr_")) {
                    debtEquityInitTotal = debtEquityInitTotal + cdsTmp.getDouble("InitAmount_");
                    debtEquityEndTotal = debtEquityEndTotal + cdsTmp.getDouble("EndAmount_");
                } else {
                    debtEquityInitTotal = debtEquityInitTotal - cdsTmp.getDouble("InitAmount_");
                    debtEquityEndTotal = debtEquityEndTotal - cdsTmp.getDouble("EndAmount_");
                }
            }
            cdsTmp.next();
        }
        // The payables root not found among the rows is written after the last right-side row,
        // appending a row if the left side had fewer.
        if (!"".equals(acc2100.accName)) {
            Row += 1;
            // Row is compared with the current size to choose between appending and moving to an
            // existing row.
            if (dataOut().size() < Row) {
                dataOut().append();
            } else {
                dataOut().setRecNo(Row);
            }
            dataOut().setValue("AccCode2_", AccBaseFactory.get(this).ACC_2100_ROOT());
            dataOut().setValue("Type2_", acc2100.accName);
            dataOut().setValue("InitAmount2_", acc2100.initAmount);
            dataOut().setValue("EndAmount2_", acc2100.endAmount);
            dataOut().post();
            debtEquityInitTotal = debtEquityInitTotal + acc2100.initAmount;
            debtEquityEndTotal = debtEquityEndTotal + acc2100.endAmount;
        }
    }

    /**
     * Running totals filled by AppendLeft and AppendRight and printed by AppendTotal; they start
     * at zero per instance.
     */
    private double assetsInitTotal = 0;
    private double assetsEndTotal = 0;
    private double debtEquityInitTotal = 0;
    private double debtEquityEndTotal = 0;

    /**
     * Appends the final sum row for both sides after all account rows.
     */
    private void AppendTotal() {
        dataOut().append();
        dataOut().setValue("Type1_", Lang.as("资产合计"));
        // Totals are formatted with pattern "0.####", so at most four decimals are shown.
        dataOut().setValue("InitAmount1_", Utils.formatFloat("0.####", assetsInitTotal));
        dataOut().setValue("EndAmount1_", Utils.formatFloat("0.####", assetsEndTotal));
        dataOut().setValue("Type2_", Lang.as("负债及股东权益合计"));
        dataOut().setValue("InitAmount2_", Utils.formatFloat("0.####", debtEquityInitTotal));
        dataOut().setValue("EndAmount2_", Utils.formatFloat("0.####", debtEquityEndTotal));
        dataOut().post();
    }

    /**
     * Exports header and line fields for the numbers listed in dataIn rows, adding user and
     * account names.
     */
    public boolean getExportDetail() throws DataValidateException, DataQueryException {
        // An empty dataIn is refused before any query.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), dataIn().eof());
        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        // Every row's TBNo_ is collected; duplicates are not removed.
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        // byRange takes all the numbers in one condition.
        f.byRange("h.TBNo_", tbNos.toArray(new String[0]));
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.It_ as HIt,h.Desc_ as HDesc,");
        f.add("h.Remark_ as HRemark,h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,");
        f.add("b.It_ as BIt,b.Pit_,b.DrCr_,b.AccCode_,b.Desc_ as BDesc,b.Amount_,b.Remark_ as BRemark");
        f.add("from %s h", "AC_TranH");
        f.add("inner join %s b", "AC_TranB");
        // The join links each line to the header whose It_ equals its Pit_.
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_ ");
        MysqlQuery cdsTmp1 = f.open();
        while (cdsTmp1.fetch()) {
            dataOut().append().copyRecord(cdsTmp1.current());

            // 审核人、编写人 显示真名
            String appUser = cdsTmp1.getString("AppUser_");
            dataOut().setValue("AppName_", userList.getName(appUser));
            String updateUser = cdsTmp1.getString("UpdateUser_");
            dataOut().setValue("UpdateName_", userList.getName(updateUser));

            String accCode = cdsTmp1.getString("AccCode_");

            // Only lines with an account code get AccName_.
            if (!"".equals(accCode)) {
                dataOut().setValue("AccName_", FinanceTools.GetAccName(this, accCode));
            }
        }
        return true;
    }

    public boolean getVoucher() {

        // Lists confirmed voucher lines in a date range, with optional number, account and text
        // filters, in snake_case fields for the client.
        MysqlQuery query = new MysqlQuery(this);

        DataRow headIn = dataIn().head();

        // 查询字段
        query.add("select ah.TBNo_ as tb_no_,ab.Desc_ as desc_,ab.AccCode_ as acc_code_,ab.Name_ as acc_name_,");
        query.add("ab.DrAmount_ as dr_amount_,ab.CrAmount_ as cr_amount_,ab.ItemCode_ as item_code_,ab.Pit_,ab.It_,");
        query.add("ab.Amount_ ,ab.DrCr_,ah.TBDate_,ab.ObjCode_,ab.ObjName_,ab.ItemName_,ab.CashCode_,ab.CashName_ from %s ab", "AC_TranB");
        // 表连接
        query.add("inner join %s ah", "AC_TranH");
        // Only lines with Final_ = 1 are returned, joined to their header by Pit_ = It_.
        query.add("on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ab.PIt_=ah.It_ and ab.Final_=1");

        // 查询条件
        SqlWhere where = query.addWhere();
        where.eq("ah.CorpNo_", this.getCorpNo());
        where.between("ah.TBDate_", headIn.getDatetime("date_from"), headIn.getDatetime("date_to"));
        // tb_no_ and acc_code_ filters are exact matches.
        if (headIn.hasValue("tb_no_")) {
            where.eq("ah.TBNo_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("acc_code_")) {
            where.eq("ab.AccCode_", headIn.getString("acc_code_"));
        }
        // The trimmed search text may match the number, account code, account name or line
        // description.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_").trim();
            where.AND().like("ah.TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("ab.AccCode_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("ab.Name_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("ab.Desc_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The query is read-only; rows are copied into dataOut below.
        query.openReadonly();

        DataSet dataOut = dataOut();
        while (query.fetch()) {
            // tb_no_id_ joins number, Pit_ and It_ with hyphens, e.g. "AB100-1-3"; updateVoucher
            // splits it back into those three keys.
            dataOut.append();
            // 单号-Pit_-It_ 组合作为分录的唯一标识
            dataOut.setValue("tb_no_id_", query.getString("tb_no_") + "-" + query.getString("Pit_") + "-" + query.getString("It_"));
            dataOut.setValue("tb_no_", query.getString("tb_no_"));
            dataOut.setValue("tb_date_", query.getString("TBDate_"));
            dataOut.setValue("desc_", query.getString("desc_"));
            dataOut.setValue("dr_cr_", query.getString("DrCr_"));
            dataOut.setValue("amount_", query.getString("Amount_"));
            dataOut.setValue("acc_code_", query.getString("acc_code_"));
            dataOut.setValue("acc_name_", query.getString("acc_name_"));
            dataOut.setValue("dr_amount_", query.getString("dr_amount_"));
            dataOut.setValue("cr_amount_", query.getString("cr_amount_"));

            dataOut.setValue("item_code_", query.getString("item_code_"));
            dataOut.setValue("item_name_", query.getString("ItemName_"));

            dataOut.setValue("obj_code_", query.getString("ObjCode_"));
            dataOut.setValue("obj_name_", query.getString("ObjName_"));

            dataOut.setValue("cash_code_", query.getString("CashCode_"));
            dataOut.setValue("cash_name_", query.getString("CashName_"));
        }
        return true;
    }

    /**
     * updateVoucher
     * 更新凭证方法
     * 通过对单身辅助核算的修改保存
     */
    public boolean updateVoucher() throws DataException {

        // Changes the object, item and cash-flow codes and names on confirmed lines: each line's
        // posting is reversed, the codes are changed, and the line is posted again, with all book
        // updates written at the end.
        DataSet dataIn = dataIn();

        // One UpdateManager collects every line's reversal and repost for a single execute().
        UpdateManager um = new UpdateManager(this);
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        AccBook accBook = new AccBook();
        um.addBook(accBook);
        um.addBook(new CashFlowBook());
        um.addBook(new ItemAccBook());
        um.addBook(new ObjAccBook());
        um.addBook(new CashAccBook());

        // Each input row names one line through tb_no_id_.
        while (dataIn.fetch()) {
            // 1. 撤消原分录
            // 2. 修改辅助核算
            // 3. 过账
            String[] split = dataIn.getString("tb_no_id_").split("-");

            // Header fields Final_, TBDate_ and AccType_ are selected with the line so the same
            // row can be passed as header and line to financialPosting.
            MysqlQuery query = new MysqlQuery(this);
            query.add("select ah.Final_,ah.TBDate_,ah.AccType_,ab.* from %s ab", "AC_TranB");
            query.add("inner join %s ah", "AC_TranH");
            query.add("on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ab.PIt_=ah.It_");
            SqlWhere where = query.addWhere();
            where.eq("ab.CorpNo_", this.getCorpNo());
            where.eq("ab.TBNo_", split[0]);
            where.eq("ab.Pit_", split[1]);
            where.eq("ab.It_", split[2]);
            where.build();
            // The line is found by company, number, Pit_ and It_ from the three split parts.
            query.open();

            // The book month follows each line's header date, so lines from different months can
            // be in one request.
            um.setBookMonth(query.getFastDate("TBDate_").getYearMonth());

            // 撤销原有分录
            FinanceTools.financialPosting(um, query, query, 0, false);

            // 修改
            query.edit();
            // The six codes and names are replaced together from the input, including empty
            // values.
            query.setValue("CashCode_", dataIn.getString("cash_code_"));
            query.setValue("CashName_", dataIn.getString("cash_name_"));
            query.setValue("ItemCode_", dataIn.getString("item_code_"));
            query.setValue("ItemName_", dataIn.getString("item_name_"));
            query.setValue("ObjCode_", dataIn.getString("obj_code_"));
            query.setValue("ObjName_", dataIn.getString("obj_name_"));
            // After post the row holds the new codes, so the repost with flag 1 books them under
            // the new ones.
            query.post();

            // 过账
            FinanceTools.financialPosting(um, query, query, 1, false);
        }

        // Nothing is written to the books until every row has been processed.
        um.execute();

        return true;
    }

    // 损益结转
    public DataSet carryForward(IHandle handle, DataRow handIn) throws DataException {
        // Creates and posts a confirmed profit-and-loss carry-over voucher for YM_, moving each
        // lowest-level P&L balance to the configured carry-over account, and returns state 1.
        String ym = handIn.getString("YM_");
        /**
         * 制单时间：
         *      若结转月份的月末早于当前时间，制单时间取该月份末
         *      否则制单时间取当前时间
         */
        Datetime ymTime = new Datetime(ym).toMonthEof();
        // Voucher date: the last moment of the month when that is before now, otherwise now, e.g.
        // a month already past gets its month end and the current month gets the current time.
        if (!ymTime.before(new Datetime())) {
            ymTime = new Datetime();
        }

        // 通过制单时间自动生成单号
        BuildTBNo tbNo = new BuildTBNo(this, TBType.AC, ymTime);

        // The number is drawn before the transaction, from the chosen voucher date.
        String ATBNo = tbNo.build();

        // The lock check for YM_ runs inside the transaction before any write.
        try (Transaction tx = new Transaction(handle)) {
            // 检查当月份是否已经锁帐
            TAppACLockedSet.checkGeneralLedgerColse(handle, ym);
            // 获取结转查询数据集dataset
            DataSet dataIn = getCarryForward(handle, ym);

            // The description from settings is used on the header and every line.
            String desc = CarryForwardDescSettings.getDesc(handle);

            // No balances to carry over fails the call.
            if (dataIn.eof()) {
                throw new DataValidateException(Lang.as("结转失败！"));
            }

            // 损益结转生成会计凭证单－生成单头
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranH.clear();
            // The header query is opened for the new key to give a dataset to append into; header
            // It_ is 1.
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s' and It_='%s'", "AC_TranH", handle.getCorpNo(), ATBNo, 1);
            cdsTranH.open();
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", handle.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AC.name());
            cdsTranH.setValue("TBNo_", ATBNo);
            cdsTranH.setValue("It_", 1);
            // TBDate_ keeps the first ten characters of the date-time text, the date part.
            cdsTranH.setValue("TBDate_", ymTime.toString().substring(0, 10));
            cdsTranH.setValue("Status_", TBStatusEnum.已生效);
            cdsTranH.setValue("Desc_", desc);
            // The header is stored as a confirmed P&L carry-over voucher with Final_ true.
            cdsTranH.setValue("AccType_", TAccType.损益结转凭证);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());

            // 损益结转生成会计凭证单－生成单身
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s' and Pit_='%s'", "AC_TranB", cdsTranH.getString("CorpNo_"), ATBNo, 1);
            // Lines are looked up by Pit_ 1 under the new number, normally giving an empty
            // dataset.
            cdsTranB.open();

            // DrAmount and CrAmount total the debit and credit lines so the two carry-over lines
            // can balance them.
            double CrAmount = 0D, DrAmount = 0D;
            // 先收集借方、贷方分录，稍后再写入单身
            List<DataRow> drData = new ArrayList<>();
            // Lines are collected first because the carry-over lines must be written between the
            // debit and credit groups.
            List<DataRow> crData = new ArrayList<>();

            while (!dataIn.eof()) {
                // 只写进底阶科目，且有余额部分
                if (dataIn.getInt("Children_") == 0 && dataIn.getDouble("Amount_") != 0) {
                    // Only lowest-level accounts with a non-zero balance become lines.
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("CorpNo_", handle.getCorpNo());
                    dataRow.setValue("TBNo_", ATBNo);
                    dataRow.setValue("Pit_", 1);
                    dataRow.setValue("AccCode_", dataIn.getString("Code_"));
                    dataRow.setValue("Name_", FinanceTools.GetAccName(handle, dataIn.getString("Code_")));
                    dataRow.setValue("Desc_", desc);
                    dataRow.setValue("Amount_", dataIn.getDouble("Amount_"));
                    dataRow.setValue("UpdateKey_", Utils.newGuid());
                    dataRow.setValue("ObjCode_", dataIn.getString("ObjCode_"));
                    dataRow.setValue("ObjName_", dataIn.getString("ObjName_"));
                    dataRow.setValue("ItemCode_", dataIn.getString("ItemCode_"));
                    dataRow.setValue("ItemName_", dataIn.getString("ItemName_"));
                    dataRow.setValue("Final_", true);
                    // A credit-natured account (DrCr_ true) is closed with a debit line carrying
                    // DrAmount_.
                    if (dataIn.getBoolean("DrCr_")) {
                        dataRow.setValue("DrCr_", false);
                        dataRow.setValue("DrAmount_", dataIn.getDouble("Amount_"));
                        DrAmount = DrAmount + dataIn.getDouble("Amount_");
                        drData.add(dataRow);
                    } else {
                        // A debit-natured account is closed with a credit line carrying CrAmount_.
                        dataRow.setValue("DrCr_", true);
                        dataRow.setValue("CrAmount_", dataIn.getDouble("Amount_"));
                        CrAmount = CrAmount + dataIn.getDouble("Amount_");
                        crData.add(dataRow);
                    }
                }
                dataIn.next();
            }

            // 增加损益结转科目写分录
            String accCode = CarryForwardAccSettings.getAccCode(handle);
            // The carry-over account comes from settings and must exist.
            EntityOne<Acctype2Entity> accEntity = EntityOne.open(handle, Acctype2Entity.class, accCode);
            if (accEntity.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("损益科目的结转科目：%s 不存在，请前往系统参数设置！"), accCode));
            }
            String name = accEntity.get().getName_();
            DataRow profitData1 = null;
            DataRow profitData2 = null;
            // A debit total creates a credit-side carry-over line of that amount; a credit total
            // creates a debit-side line.
            if (DrAmount != 0) {
                profitData1 = appendProfitForTheYear(handle, "1", ATBNo, "CrAmount_", DrAmount, accCode, name, desc, true);
            }
            if (CrAmount != 0) {
                profitData2 = appendProfitForTheYear(handle, "1", ATBNo, "DrAmount_", CrAmount, accCode, name, desc, false);
            }

            // 到此生成单身
            for (DataRow data : drData) {
                // Line It_ is the new line's position, so lines are numbered 1, 2, 3 in write
                // order.
                cdsTranB.append();
                cdsTranB.copyRecord(data);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            // The credit-side carry-over line adds the debit total to CrAmount so both totals
            // include it.
            if (profitData1 != null) {
                cdsTranB.append();
                cdsTranB.copyRecord(profitData1);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
                CrAmount += DrAmount;
            }
            if (profitData2 != null) {
                cdsTranB.append();
                cdsTranB.copyRecord(profitData2);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
                DrAmount += CrAmount - DrAmount;
            }
            for (DataRow data : crData) {
                cdsTranB.append();
                cdsTranB.copyRecord(data);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }

            // Header totals are set only after every line has been written.
            cdsTranH.setValue("DrAmount_", DrAmount);
            cdsTranH.setValue("CrAmount_", CrAmount);
            cdsTranH.post();

            // Only the account, item and object books take part; no cash books are registered for
            // carry-over.
            UpdateManager um = new UpdateManager(this);
            um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(handle));
            um.setBookMonth(ym);
            AccBook accBook = new AccBook();
            um.addBook(accBook);
            um.addBook(new ItemAccBook());
            um.addBook(new ObjAccBook());
            // 进行总帐汇总记账
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                // The same lowest-level, non-zero filter as when collecting the lines decides
                // which lines are posted.
                if (cdsTranB.getInt("Children_") == 0 && cdsTranB.getDouble("Amount_") != 0) {
                    FinanceTools.financialPosting(um, cdsTranH, cdsTranB, 1);
                }
                cdsTranB.next();
            }
            // Postings for the whole voucher are written before the history entry and commit.
            um.execute();
            String tempStr = String.format(Lang.as("%s 将%s 进行损益结转生成会计凭证 %s"),
                    this.getSession().getUserName(), ym, ATBNo);
            HistoryLevel.Year1.append(handle, HistoryType.会计总帐, tempStr);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Builds one carry-over line for the carry-over account; amountField picks the side (CrAmount_
     * or DrAmount_) and drCr its direction, with Amount_ holding the same value.
     */
    private static DataRow appendProfitForTheYear(IHandle handle, String pit, String tbNo, String amountField, double amount,
                                                  String accCode, String name, String desc, boolean drCr) {
        // The row is standalone and not yet stored; carryForward copies it into the line dataset.
        DataRow profitData = new DataRow();
        profitData.setValue("CorpNo_", handle.getCorpNo());
        profitData.setValue("TBNo_", tbNo);
        profitData.setValue("Pit_", pit);
        profitData.setValue("AccCode_", accCode);
        profitData.setValue("Name_", name);
        profitData.setValue("Desc_", desc);
        profitData.setValue("DrCr_", drCr);
        profitData.setValue(amountField, amount);
        profitData.setValue("Amount_", amount);
        profitData.setValue("UpdateKey_", Utils.newGuid());
        profitData.setValue("Final_", true);
        return profitData;
    }

    /**
     * Returns the P&L balances to carry over for ym: one row per account, but accounts with assist
     * control are split into one row per item or object balance.
     */
    private DataSet getCarryForward(IHandle handle, String ym) throws DataValidateException, DataQueryException {
        MysqlQuery query = new MysqlQuery(handle);
        // EndAmount_ is returned as Amount_, the field carryForward reads.
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.InitAmount_,am.CrAmount_,am.DrAmount_,");
        query.add("am.EndAmount_ as Amount_,ac.Children_,ac.AssistControl_,ac.ObjType_");
        query.add("from %s am", "AC_Amount2");
        query.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.eq("am.YM_", ym);
        where.eq("ac.PLAcc_", true);
        where.neq("am.EndAmount_", 0);
        where.build();
        // disableStorage makes the deletes and added rows below change only the returned dataset,
        // not the table.
        query.openReadonly().disableStorage();

        // Name caches for the object and item codes of split rows.
        BatchCache<AccountingObjEntity> objFind = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemFind = EntityQuery.findBatch(handle, AccountingItemEntity.class);

        while (query.fetch()) {
            DataRow current = query.current();
            String accCode = query.getString("Code_");
            boolean drCr = query.getBoolean("DrCr_");
            boolean assistControl = query.getBoolean("AssistControl_");
            int objType = query.getInt("ObjType_");
            String accName = FinanceTools.GetAccName(handle, accCode);

            // 若结转的科目为需要辅助核算，重新组装结转数据
            if (assistControl && current.hasValue("ObjType_")) {
                // Assist accounts of ObjType_ -1 keep their single summary row; other types are
                // replaced by detail rows.
                if (objType != -1) {
                    // The summary row is removed so the balance is not carried over twice.
                    query.delete();
                    MysqlQuery query21 = new MysqlQuery(handle);
                    // ObjType_ -2 reads item balances from ac_accounting_amount; any other type
                    // reads object balances from ac_accounting_obj_amount.
                    if (objType == -2) {
                        query21.add("select * from %s", "ac_accounting_amount");
                    } else {
                        query21.add("select * from %s", "ac_accounting_obj_amount");
                    }
                    SqlWhere where11 = query21.addWhere();
                    // Only non-zero balances of this account in the same month are read.
                    where11.eq("corp_no_", handle.getCorpNo())
                            .eq("ym_", ym)
                            .eq("acc_code_", accCode)
                            .neq("end_amount_", 0);
                    where11.build();
                    query21.openReadonly().disableStorage();
                    while (query21.fetch()) {
                        String code = query21.getString("code_");
                        // Each detail row copies the account's code, name and direction and sets
                        // Children_ 0 so carryForward keeps it.
                        DataRow dataRow = query.createDataRow().setValue("Code_", accCode)
                                .setValue("Name_", accName)
                                .setValue("CrAmount_", query21.getDouble("cr_amount_"))
                                .setValue("DrAmount_", query21.getDouble("dr_amount_"))
                                .setValue("InitAmount_", query21.getDouble("init_amount_"))
                                .setValue("Amount_", query21.getDouble("end_amount_"))
                                .setValue("DrCr_", drCr)
                                .setValue("Children_", 0);
                        // The code goes to ItemCode_ or ObjCode_ by the same -2 rule, with its
                        // name from the matching cache.
                        if (objType == -2) {
                            dataRow.setValue("ItemCode_", code);
                            dataRow.setValue("ItemName_", itemFind.getOrDefault(AccountingItemEntity::getName_, code));
                        } else {
                            dataRow.setValue("ObjCode_", code);
                            dataRow.setValue("ObjName_", objFind.getOrDefault(AccountingObjEntity::getName_, code));
                        }
                    }
                }
            }
        }

        // The cursor is put back on the first row because carryForward reads from the current
        // position.
        query.first();
        return query;
    }

    /**
     * Lists voucher headers with their lines folded into HTML cells, one line per <br/>, plus
     * debit and credit sums over all listed vouchers in the head.
     */
    public DataSet searchAccEntry(IHandle handle, DataRow headIn) {

        BuildQuery f = new BuildQuery(handle);

        // Same filters as search_AccBook_Detail except Desc_ and MaxRecord_; results are ordered
        // by number only.
        f.byField("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TB_"))
            f.byField("TB_", headIn.getString("TB_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Status_")) {
            if ("-2".equals(headIn.getString("Status_"))) {
                // 其他 查询 不包括 已作废
                f.byParam(String.format("Status_<>%d", TBStatusEnum.已作废.ordinal()));
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Only four header columns are selected; the other display fields are added to the result
        // below.
        f.add("select TBDate_,TBNo_,AppUser_,Status_ from %s ", "AC_TranH");
        f.setOrderText("order by TBNo_");
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            // Each value is wrapped in a nowrap span so a cell does not break inside one line's
            // text.
            String style = "<span style='white-space: nowrap'>%s</span>";
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            ds.setValue("YearMonth_", ds.getFastDate("TBDate_").getYearMonth());

            String tbNo = ds.getString("TBNo_");
            // Lines are read by number alone, so lines of every header under that number are
            // included.
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select Desc_,AccCode_,Name_,DrAmount_,CrAmount_,ObjCode_,ObjName_ from %s", "AC_TranB");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            mq.openReadonly();

            // 辅助核算相关
            BatchCache<AccountingObjEntity> entityObj = EntityQuery.findBatch(handle, AccountingObjEntity.class);
            // Each line appends its text to the header's cells; the first line sets a cell, later
            // ones add "<br/>" and their span.
            while (mq.fetch()) {
                // BigDecimal.toPlainString prints amounts without exponent notation, e.g. "1E+3"
                // is printed as "1000".
                String drAmount = new BigDecimal(mq.getString("DrAmount_")).toPlainString();
                String crAmount = new BigDecimal(mq.getString("CrAmount_")).toPlainString();

                String accCode = mq.getString("AccCode_");
                String accName = mq.getString("Name_");
                // Two lines with descriptions "a" and "b" give Desc_ as the span for "a", then
                // "<br/>", then the span for "b".
                ds.setValue("Desc_", Utils.isEmpty(ds.getString("Desc_")) ?
                        String.format(style, mq.getString("Desc_")) :
                        ds.getString("Desc_") + "<br/>" + String.format(style, mq.getString("Desc_"))
                );
                String objCode = "";
                String objName = "";
                // With an object code, "/code" is added after the account code and "/name" after
                // the account name, using the stored name or the cache.
                if (!Utils.isEmpty(mq.getString("ObjCode_"))) {
                    objCode = "/" + mq.getString("ObjCode_");
                    objName = "/" + (Utils.isEmpty(mq.getString("ObjName_")) ?
                            entityObj.getOrDefault(AccountingObjEntity::getName_, mq.getString("ObjCode_")) : mq.getString("ObjName_")
                    );
                }
                // Account codes and names are joined the same way, one span per line.
                String textCode = Utils.isEmpty(ds.getString("AccCode_")) ? String.format(style, accCode + objCode) :
                        ds.getString("AccCode_") + "<br/>" + String.format(style, accCode + objCode);
                ds.setValue("AccCode_", textCode);

                String textName = Utils.isEmpty(ds.getString("Name_")) ? String.format(style, accName + objName) :
                        ds.getString("Name_") + "<br/>" + String.format(style, accName + objName);
                ds.setValue("Name_", textName);
                ds.setValue("DrAmount_", Utils.isEmpty(ds.getString("DrAmount_")) ? String.format(style, drAmount) :
                        ds.getString("DrAmount_") + "<br/>" + String.format(style, drAmount));
                ds.setValue("CrAmount_", Utils.isEmpty(ds.getString("CrAmount_")) ? String.format(style, crAmount) :
                        ds.getString("CrAmount_") + "<br/>" + String.format(style, crAmount));
                // DrSum_ and CrSum_ grow across every header and line in the result.
                ds.head().setValue("DrSum_", ds.head().getDouble("DrSum_") + mq.getDouble("DrAmount_"));
                ds.head().setValue("CrSum_", ds.head().getDouble("CrSum_") + mq.getDouble("CrAmount_"));
            }
        }
        return ds.setState(1);
    }

    /**
     * Undoes or confirms many vouchers in one transaction, given their number and It_ per row.
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // Status 未生效 undoes; any other status confirms.
            TBStatusEnum status = dataIn.head().getEnum("status", TBStatusEnum.class);
            dataIn.first();
            // Each row gets fresh header and line datasets for its voucher.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String AIt = dataIn.getString("It_");
                MysqlQuery cdsTranH = new MysqlQuery(this);
                MysqlQuery cdsTranB = new MysqlQuery(this);
                try {
                    // The handlers are the same ones update_status uses, with their permission and
                    // state checks.
                    if (status == TBStatusEnum.未生效) {
                        this.UpdateStatus0(cdsTranH, cdsTranB, tbNo, AIt);
                    } else {
                        this.UpdateStatus1(cdsTranH, cdsTranB, tbNo, AIt);
                    }
                } catch (DataException | ParseException e) {
                    // A failure is rethrown with the voucher number in front of the message, and
                    // the commit below is not reached.
                    throw new DataValidateException(Lang.as("凭证单号：") + tbNo + " " + e.getMessage());
                }
            }
            // The commit happens only after every voucher succeeded.
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 将源 AC 凭证的单身复制到目标 AC 凭证，并累加目标凭证单头的借贷金额
     */
    public DataSet copyTicket(IHandle handle, DataRow headIn) throws DataException {
        // Appends a source AC voucher's lines to a target AC voucher, checks them, and adds their
        // totals to the target header when they balance.
        String srcTB = headIn.getString("srcTB");

        // The source type is checked with contains against "AC".
        DataValidateException.stopRun(Lang.as("只支持从AC单复制"), !"AC".contains(srcTB));

        String tarTB = headIn.getString("targetTB");
        // The target must be an AC voucher.
        DataValidateException.stopRun(Lang.as("只支持复制到AC单"), !TBType.AC.name().equals(tarTB));

        DataSet dataOut = new DataSet();

        // 开始事务
        TBType type = TBType.AC;
        try (Transaction tx = new Transaction(handle)) {
            // Both numbers drop anything from the first hyphen on, e.g. "AB100-1" becomes "AB100".
            String srcTBNo = headIn.getString("srcTBNo");
            if (srcTBNo.indexOf("-") > -1) {
                String[] Params = srcTBNo.split("-");
                srcTBNo = Params[0];
            }
            String targetTBNo = headIn.getString("targetTBNo");
            if (targetTBNo.indexOf("-") > -1) {
                String[] Params = targetTBNo.split("-");
                targetTBNo = Params[0];
            }

            // CustomCredential opens header and lines by number for the AC type.
            CustomCredential source = new CustomCredential(handle, type);
            source.open(srcTBNo, true);
            // A source without lines cannot be copied.
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);


            // The target is opened the same way; its header dataset is edited further down.
            CustomCredential target = new CustomCredential(handle, type);
            target.open(targetTBNo, true);

            // A confirmed or final target cannot receive lines.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));


            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();
            // 初始化值
            String tbNo = cdsTarH.getString("TBNo_");

            // 批量缓存科目数据，避免在循环中多次执行查询数据库
            Set<String> accCodes = cdsSrcB.records().stream().map(item -> item.getString("AccCode_")).collect(Collectors.toSet());
            // Accounts used by the source lines are loaded once into a map keyed by Code_.
            LinkedHashMap<String, Acctype2Entity> map = new LinkedHashMap<>();
            if (!Utils.isEmpty(accCodes)) {
                map = EntityMany.open(this, Acctype2Entity.class, where -> where.in("Code_", accCodes)).map(item -> item.getCode_());
            }

            // 判断金额完全相同
            BigDecimal drAmount = new BigDecimal("0"), crAmount = new BigDecimal("0");
            // Each source line is checked and appended to the target; sums include only the copied
            // lines.
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {

                String accCode = cdsSrcB.getString("AccCode_");
                // The target line is appended first so its position can give It_; a target with 3
                // lines numbers the first copy 4.
                cdsTarB.append();
                // The error messages quote this target position, not the source line number.
                int it = cdsTarB.recNo();

                // 科目代码不允许为空
                if (Utils.isEmpty(accCode)) {
                    throw new DataValidateException(String.format(Lang.as("序 %s 会计科目不允许为空！"), it));
                }
                // 检查会计科目在系统内是否存在
                Acctype2Entity entity = map.get(accCode);
                // An account missing from the map fails with its code and position.
                if (entity == null) {
                    throw new DataValidateException(String.format(Lang.as("序 %s 会计科目 %s 不存在！"), it, accCode));
                }

                // 若该科目需要辅助核算且对象代码和项目代码都为空，报错
                validateAssistControl(cdsSrcB, entity);

                // 借方和贷方金额不能都为零
                if (cdsSrcB.getDouble("DrAmount_") == 0 && cdsSrcB.getDouble("CrAmount_") == 0) {
                    // A line with zero debit and zero credit aborts the copy.
                    throw new DataValidateException(Lang.as("借方和贷方金额不能都为零！"));
                }

                cdsTarB.setValue("CorpNo_", handle.getCorpNo());
                cdsTarB.setValue("TBNo_", tbNo);
                cdsTarB.copyRecord(cdsSrcB.current(), "Pit_","DrCr_", "AccCode_", "Name_","Desc_", "Remark_", "CashCode_", "CashName_",
                        "ItemCode_", "ItemName_", "ObjCode_", "ObjName_");
                // It_ is the target position, while Pit_ is copied from the source line.
                cdsTarB.setValue("It_", it);

                cdsTarB.setValue("DrAmount_", cdsSrcB.getDouble("DrAmount_"));
                cdsTarB.setValue("CrAmount_", cdsSrcB.getDouble("CrAmount_"));
                cdsTarB.setValue("Amount_", cdsSrcB.getDouble("Amount_"));
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                // Sums read the values just written to the target line.
                drAmount = drAmount.add(cdsTarB.getBigDecimal("DrAmount_"));
                crAmount = crAmount.add(cdsTarB.getBigDecimal("CrAmount_"));
            }

            // Unbalanced copied lines set flag in the result and return without commit, so the
            // target keeps its old lines.
            if (drAmount.compareTo(crAmount) != 0) {
                dataOut.head().setValue("flag", true);
                return dataOut.setOk();
            }

            // 目标单头已有金额，需要累加
            cdsTarH.edit();
            // The header gets the current user, time and a new UpdateKey_ along with the new
            // totals.
            cdsTarH.setValue("UpdateUser_", this.getUserCode());
            cdsTarH.setValue("UpdateDate_", new Datetime());
            cdsTarH.setValue("UpdateKey_", Utils.newGuid());
            // Existing totals plus the copied sums are rounded half up to two decimals, e.g.
            // 100.005 becomes 100.01.
            cdsTarH.setValue("DrAmount_", cdsTarH.getBigDecimal("DrAmount_").add(drAmount).setScale(2, RoundingMode.HALF_UP));
            cdsTarH.setValue("CrAmount_", cdsTarH.getBigDecimal("CrAmount_").add(crAmount).setScale(2, RoundingMode.HALF_UP));
            cdsTarH.post();

            tx.commit();
            return dataOut.setOk();
        }
    }
}
