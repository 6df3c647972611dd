package site.diteng.common.ar.services.book;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.AmountData;

/**
 * Keeps the AR balances in ARAPamount (TB_ AR), one row per customer and currency and month, for the
 * customers a document moves: the movement's amounts are added into its month, and its bill amount
 * into the opening and end balance of each later month.
 */
public class ARAmountBook extends Handle implements UpdateBook {
    private static final String[] FIELDS = { "AddAmount_", "BackAmount_", "AddCrCpAmount_", "BackCrCpAmount_",
            "ActualAmount_", "AdjAmount_", "TaxAmount_", "BillAmount_", "IVAmount_" };
    private BatchManager manage;
    private DataSet dsBuff;
    private MysqlQuery dsBook;

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        super.setSession(manage.getSession());
    }

    @Override
    public boolean isKnowMonth() {
        return true;
    }

    @Override
    public void ready() {
        dsBuff = new DataSet();
    }

    /** The balance kind of the rows (TB_). */
    protected String tb() {
        return TBType.AR.name();
    }

    /** The object of the balance row the movement goes to, or null when the movement is not of this book. */
    protected String objCode(IBookData bookData) {
        return bookData instanceof ARAmountData data ? data.getCusCode() : null;
    }

    protected BatchManager getManage() {
        return manage;
    }

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) {
        String objCode = objCode(bookData);
        if (objCode == null)
            return false;
        double[] values;
        String currency;
        if (bookData instanceof AmountData data) {
            currency = data.getCurrency();
            values = new double[] { data.getAddAmount(), data.getBackAmount(), data.getAddCrCpAmount(),
                    data.getBackCrCpAmount(), data.getDiffAmount(), data.getAdjAmount(), data.getTaxAmount(),
                    data.getBillAmount(), data.getIvAmount() };
        } else {
            return false;
        }
        if (currency == null)
            currency = "";
        if (!dsBuff.locate("ObjCode_;Currency_", objCode, currency)) {
            dsBuff.append();
            dsBuff.setValue("ObjCode_", objCode);
            dsBuff.setValue("Currency_", currency);
        }
        if (!virtual) {
            for (int i = 0; i < FIELDS.length; i++)
                add(dsBuff, FIELDS[i], values[i]);
        } else {
            add(dsBuff, "InitAmount_", values[7]);
        }
        return true;
    }

    @Override
    public void update() {
        if (dsBuff.size() == 0)
            return;
        dsBook = new MysqlQuery(manage);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "ARAPamount");
        dsBook.add("where CorpNo_='%s' and YM_='%s' and TB_='%s'", manage.getCorpNo(), manage.getBookMonth(), tb());
        dsBook.open();
        String lastMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
        dsBuff.first();
        while (dsBuff.fetch()) {
            String objCode = dsBuff.getString("ObjCode_");
            String currency = dsBuff.getString("Currency_");
            if (dsBook.locate("ObjCode_;Currency_", objCode, currency)) {
                dsBook.edit();
                add(dsBook, "InitAmount_", dsBuff.getDouble("InitAmount_"));
            } else {
                // 新的月份：期初额=上月期末额
                MysqlQuery dsInit = new MysqlQuery(manage);
                dsInit.add("select EndAmount_ from %s", "ARAPamount");
                dsInit.add("where CorpNo_='%s' and YM_='%s' and TB_='%s'", manage.getCorpNo(), lastMonth, tb());
                dsInit.add("and ObjCode_='%s' and Currency_='%s'", Utils.safeString(objCode),
                        Utils.safeString(currency));
                dsInit.openReadonly();
                dsBook.append();
                dsBook.setValue("CorpNo_", manage.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("TB_", tb());
                dsBook.setValue("ObjCode_", objCode);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("InitAmount_",
                        (dsInit.eof() ? 0 : dsInit.getDouble("EndAmount_")) + dsBuff.getDouble("InitAmount_"));
            }
            for (String field : FIELDS)
                add(dsBook, field, dsBuff.getDouble(field));
            dsBook.setValue("EndAmount_",
                    Utils.roundTo(dsBook.getDouble("InitAmount_") + dsBook.getDouble("BillAmount_"), -2));
            dsBook.post();
        }
    }

    @Override
    public void save() {
        if (dsBook != null) {
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }

    private void add(DataSet ds, String field, double value) {
        ds.setValue(field, Utils.roundTo(ds.getDouble(field) + value, -4));
    }

}
