/*
 * addRecord keeps records in memory, and they reach the database only in saveToBook, which writes
 * one head row and one line row per record and keeps the new number for getAccNo. toAccBook fills
 * the head of the FinancialDocument passed as abr and reads the draft lines with this object's
 * handle. It then adds those lines to abr, stops if checkAcc finds them unbalanced, and saves abr
 * as sub-voucher 1. Set the head before addRecord, because short calls and empty descriptions take
 * the subject current at that moment. saveToBook does not clear records.
 */
package site.diteng.common.accounting.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AcTranDraftEntity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * A voucher built from a business document: its head (subject, document type, number and date) and
 * its lines (addRecord), saved by saveToBook as an unconfirmed voucher (AC_TranH, AC_TranB) under a
 * new AC number. Get it with Application.getBean(handle, FinancialDocument.class).
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FinancialDocument extends Handle {
    private String subject = "";
    private String tb = "";
    private String tbNo = "";
    private Datetime tbDate;
    private String accNo = "";
    /**
     * Lines added so far; addRecord sets only the side named by drCr on each.
     */
    private final List<TAppBookRecord> records = new ArrayList<>();

    /**
     * The subject of a document type (its title), also kept in dataRow as subject.
     */
    public static String getSubject(String tb, DataRow dataRow) {
        // TBType.of is tried only for a non-empty code; when it gives null the code itself is
        // used, and a null tb gives "".
        TBType type = Utils.isEmpty(tb) ? null : TBType.of(tb);
        String result = type == null ? (tb == null ? "" : tb) : type.title();
        if (dataRow != null)
            dataRow.setValue("subject", result);
        return result;
    }

    public void setSubject(String subject) {
        this.subject = subject == null ? "" : subject;
    }

    public void setTB(String tb) {
        this.tb = tb == null ? "" : tb;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo == null ? "" : tbNo;
    }

    public void setTBDate(Datetime tbDate) {
        this.tbDate = tbDate;
    }

    /**
     * The number of the voucher saved last.
     */
    public String getAccNo() {
        return accNo;
    }

    public TAppBookRecord addRecord(boolean drCr, String accCode, double amount)
            throws DataValidateException, DataQueryException {
        // Short forms fill cash, item and object codes with "", num with 0 and the description
        // with the current subject.
        return addRecord(drCr, accCode, amount, "", "", "", subject, 0);
    }

    public TAppBookRecord addRecord(boolean drCr, String accCode, double amount, String cashCode)
            throws DataValidateException, DataQueryException {
        return addRecord(drCr, accCode, amount, cashCode, "", "", subject, 0);
    }

    /**
     * Adds a line: drCr true credits, false debits the account.
     */
    public TAppBookRecord addRecord(boolean drCr, String accCode, double amount, String cashCode, String itemCode,
            String objCode, String desc, double num) throws DataValidateException, DataQueryException {
        // An empty account stops with DataValidateException naming the document number, and a code
        // without a name stops with DataQueryException; either way no record is added.
        DataValidateException.stopRun(String.format(Lang.as("%s 的会计科目不允许为空！"), tbNo), Utils.isEmpty(accCode));
        String accName = FinanceTools.getAccName(this, accCode).orElse(null);
        if (accName == null)
            throw new DataQueryException(String.format(Lang.as("会计科目 %s 不存在！"), accCode));
        TAppBookRecord record = new TAppBookRecord();
        record.DrCr = drCr;
        record.AccCode = accCode;
        record.AccName = accName;
        // Rounding here (12.344 becomes 12.34) means checkAcc and saveToBook add up already
        // rounded figures.
        record.Amount = Utils.roundTo(amount, -2);
        // drCr true puts the amount on the credit side and false on the debit side; Amount keeps
        // the same figure either way.
        if (drCr)
            record.CrAmount = record.Amount;
        else
            record.DrAmount = record.Amount;
        record.CashCode = cashCode == null ? "" : cashCode;
        record.ItemCode = itemCode == null ? "" : itemCode;
        record.ObjCode = objCode == null ? "" : objCode;
        // An empty desc takes the subject current at this call, and later subject changes do not
        // alter records already added.
        record.Desc = Utils.isEmpty(desc) ? subject : desc;
        record.Num = num;
        records.add(record);
        return record;
    }

    /**
     * Whether debit equals credit; if not, Result_ of data tells why.
     */
    public boolean checkAcc(DataRow data) {
        if (records.isEmpty()) {
            data.setValue("Result_", String.format(Lang.as("%s 没有凭证分录！"), tbNo));
            return false;
        }
        // Totals are summed over all records and rounded before comparing, so floating error
        // cannot unbalance a voucher: 0.1 + 0.2 sums to 0.30000000000000004, which rounds to 0.3
        // and equals a credit of 0.3.
        double dr = 0;
        double cr = 0;
        for (TAppBookRecord item : records) {
            dr += item.DrAmount;
            cr += item.CrAmount;
        }
        dr = Utils.roundTo(dr, -2);
        cr = Utils.roundTo(cr, -2);
        if (dr != cr) {
            data.setValue("Result_", String.format(Lang.as("%s 借方合计 %s 与贷方合计 %s 不平！"), tbNo, dr, cr));
            return false;
        }
        return true;
    }

    /**
     * Builds the voucher of one business document from its draft lines (ac_tran_draft).
     */
    public boolean toAccBook(AcSourceDataEntity sourceData, DataRow dataRow, Datetime yearMonth,
            FinancialDocument abr) throws DataException {
        // abr's subject is first the type title, also put in dataRow as subject, then replaced by
        // the source row's own subject when that is not empty; dataRow keeps the title.
        abr.setSubject(getSubject(sourceData.getTb_(), dataRow));
        if (!Utils.isEmpty(sourceData.getSubject_()))
            abr.setSubject(sourceData.getSubject_());
        abr.setTB(sourceData.getTb_());
        abr.setTBNo(sourceData.getTb_no_());
        Datetime date = sourceData.getTb_date_();
        // A document without a date takes yearMonth instead.
        if (date == null || date.isEmpty())
            date = yearMonth;
        abr.setTBDate(date);
        // Draft lines are looked up by the source class and document number of sourceData.
        var dataSet = EntityMany.open(this, AcTranDraftEntity.class,
                new String[] { sourceData.getSource_class_(), sourceData.getTb_no_() }).dataSet();
        while (dataSet.fetch()) {
            // A credit amount wins, and the debit is used only when the credit is 0, so a line
            // carrying both sides is posted as a credit only. Example: cr 0 and dr 50 adds a debit
            // of 50.
            double amount = dataSet.getDouble("cr_amount_");
            boolean drCr = true;
            if (amount == 0) {
                amount = dataSet.getDouble("dr_amount_");
                drCr = false;
            }
            // Lines with both sides 0, including fixed_detail_ drafts kept at zero, are left out
            // of the voucher.
            if (amount == 0)
                continue;
            abr.addRecord(drCr, dataSet.getString("acc_code_"), amount, dataSet.getString("cash_code_"),
                    dataSet.getString("item_code_"), dataSet.getString("obj_code_"), dataSet.getString("subject_"),
                    dataSet.getDouble("num_"));
        }
        DataRow check = new DataRow();
        // No lines or unbalanced lines throw with checkAcc's reason before any number is built or
        // row written.
        if (!abr.checkAcc(check))
            throw new DataValidateException(check.getString("Result_"));
        return abr.saveToBook(1);
    }

    public boolean saveToBook(int it) throws DataException {
        return saveToBook(it, TAccType.记账凭证);
    }

    /**
     * Saves the lines as the unconfirmed sub-voucher it of a new AC voucher dated like the document.
     */
    public boolean saveToBook(int it, TAccType accType) throws DataException {
        // With nothing to save it returns false before a number is built, so no AC number is used
        // up.
        if (records.isEmpty())
            return false;
        // A missing document date uses today for both the new number and TBDate_.
        Datetime date = tbDate == null ? new FastDate() : tbDate;
        String newNo = new BuildTBNo(this, TBType.AC, date).build();
        double dr = 0;
        double cr = 0;
        for (TAppBookRecord item : records) {
            dr += item.DrAmount;
            cr += item.CrAmount;
        }
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "AC_TranH");
        // Filtering on the new number, which has no rows yet, opens an empty set for append.
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", newNo).eq("It_", it).build();
        head.open();
        head.append();
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TBNo_", newNo);
        head.setValue("It_", it);
        head.setValue("TB_", TBType.AC.name());
        head.setValue("TBDate_", date);
        head.setValue("BusNo_", tbNo);
        head.setValue("Desc_", subject);
        head.setValue("Remark_", Utils.isEmpty(tb) ? tbNo : tb + " " + tbNo);
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        head.setValue("AccType_", accType.ordinal());
        // Head totals are the record sums, rounded like checkAcc's.
        head.setValue("DrAmount_", Utils.roundTo(dr, -2));
        head.setValue("CrAmount_", Utils.roundTo(cr, -2));
        head.setValue("AppUser_", getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.setValue("UpdateKey_", Utils.newGuid());
        head.post();

        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "AC_TranB");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", newNo).eq("Pit_", it).build();
        body.open();
        // Lines are numbered 1, 2, 3 in the order addRecord added them, and each is tied to its
        // head by Pit_ = it.
        int line = 0;
        for (TAppBookRecord item : records) {
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("TBNo_", newNo);
            body.setValue("It_", ++line);
            body.setValue("Pit_", it);
            body.setValue("DrCr_", item.DrCr);
            body.setValue("AccCode_", item.AccCode);
            body.setValue("Name_", item.AccName);
            body.setValue("Desc_", item.Desc);
            body.setValue("Amount_", item.Amount);
            body.setValue("DrAmount_", item.DrAmount);
            body.setValue("CrAmount_", item.CrAmount);
            body.setValue("Num_", item.Num);
            body.setValue("CashCode_", item.CashCode);
            body.setValue("ItemCode_", item.ItemCode);
            body.setValue("ObjCode_", item.ObjCode);
            body.setValue("SrcNo_", tbNo);
            body.setValue("Final_", false);
            body.setValue("UpdateKey_", Utils.newGuid());
            body.post();
        }
        // accNo changes only after head and lines are posted, so a false return leaves the
        // previous number.
        this.accNo = newNo;
        return true;
    }
}
