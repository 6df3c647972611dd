package site.diteng.common.ar.services.book;

import java.util.Arrays;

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

    /** The balance kind of the rows (TB_), or null for a table of one kind. */
    protected String tb() {
        return TBType.AR.name();
    }

    /** The table of the balance rows and the field naming their object. */
    protected String table() {
        return "ARAPamount";
    }

    protected String objField() {
        return "ObjCode_";
    }

    /** The amount fields a movement adds into. */
    protected String[] fields() {
        return FIELDS;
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
        if (objCode == null || !(bookData instanceof AmountData data))
            return false;
        return enroll(objCode, data.getCurrency(), new double[] { data.getAddAmount(), data.getBackAmount(),
                data.getAddCrCpAmount(), data.getBackCrCpAmount(), data.getDiffAmount(), data.getAdjAmount(),
                data.getTaxAmount(), data.getBillAmount(), data.getIvAmount() }, virtual);
    }

    /** Buffers a movement of the object: its amounts in the order of fields(). */
    protected boolean enroll(String objCode, String currency, double[] values, boolean virtual) {
        if (currency == null)
            currency = "";
        if (!dsBuff.locate("ObjCode_;Currency_", objCode, currency)) {
            dsBuff.append();
            dsBuff.setValue("ObjCode_", objCode);
            dsBuff.setValue("Currency_", currency);
        }
        if (!virtual) {
            for (int i = 0; i < fields().length; i++)
                add(dsBuff, fields()[i], values[i]);
        } else {
            add(dsBuff, "InitAmount_", values[Arrays.asList(fields()).indexOf("BillAmount_")]);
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
        dsBook.add("select * from %s", table());
        dsBook.add("where CorpNo_='%s' and YM_='%s'", manage.getCorpNo(), manage.getBookMonth());
        if (tb() != null)
            dsBook.add("and TB_='%s'", tb());
        dsBook.open();
        String lastMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
        dsBuff.first();
        while (dsBuff.fetch()) {
            String objCode = dsBuff.getString("ObjCode_");
            String currency = dsBuff.getString("Currency_");
            if (dsBook.locate(objField() + ";Currency_", objCode, currency)) {
                dsBook.edit();
                add(dsBook, "InitAmount_", dsBuff.getDouble("InitAmount_"));
            } else {
                // 新的月份：期初额=上月期末额
                MysqlQuery dsInit = new MysqlQuery(manage);
                dsInit.add("select EndAmount_ from %s", table());
                dsInit.add("where CorpNo_='%s' and YM_='%s'", manage.getCorpNo(), lastMonth);
                if (tb() != null)
                    dsInit.add("and TB_='%s'", tb());
                dsInit.add("and %s='%s' and Currency_='%s'", objField(), Utils.safeString(objCode),
                        Utils.safeString(currency));
                dsInit.openReadonly();
                dsBook.append();
                dsBook.setValue("CorpNo_", manage.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                if (tb() != null)
                    dsBook.setValue("TB_", tb());
                dsBook.setValue(objField(), objCode);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("InitAmount_",
                        (dsInit.eof() ? 0 : dsInit.getDouble("EndAmount_")) + dsBuff.getDouble("InitAmount_"));
            }
            for (String field : fields())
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
