package site.diteng.common.ap.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * Keeps the AP balances in ARAPamount (TB_ AP), one row per supplier and currency and month, for the
 * suppliers a document moves: the movement's amounts are added into its month, and its bill amount
 * into the opening and end balance of each later month.
 */
public class APAmountBook extends Handle implements UpdateBook {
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

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) {
        if (!(bookData instanceof APAmountData data))
            return false;
        String currency = data.getCurrency() == null ? "" : data.getCurrency();
        if (!dsBuff.locate("ObjCode_;Currency_", data.getObjCode(), currency)) {
            dsBuff.append();
            dsBuff.setValue("ObjCode_", data.getObjCode());
            dsBuff.setValue("Currency_", currency);
        }
        if (!virtual) {
            add(dsBuff, "AddAmount_", data.getAddAmount());
            add(dsBuff, "BackAmount_", data.getBackAmount());
            add(dsBuff, "AddCrCpAmount_", data.getAddCrCpAmount());
            add(dsBuff, "BackCrCpAmount_", data.getBackCrCpAmount());
            add(dsBuff, "ActualAmount_", data.getDiffAmount());
            add(dsBuff, "AdjAmount_", data.getAdjAmount());
            add(dsBuff, "TaxAmount_", data.getTaxAmount());
            add(dsBuff, "BillAmount_", data.getBillAmount());
            add(dsBuff, "IVAmount_", data.getIvAmount());
        } else {
            add(dsBuff, "InitAmount_", data.getBillAmount());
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
        dsBook.add("where CorpNo_='%s' and YM_='%s' and TB_='%s'", manage.getCorpNo(), manage.getBookMonth(),
                TBType.AP.name());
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
                dsInit.add("where CorpNo_='%s' and YM_='%s' and TB_='%s'", manage.getCorpNo(), lastMonth,
                        TBType.AP.name());
                dsInit.add("and ObjCode_='%s' and Currency_='%s'", Utils.safeString(objCode),
                        Utils.safeString(currency));
                dsInit.openReadonly();
                dsBook.append();
                dsBook.setValue("CorpNo_", manage.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("TB_", TBType.AP.name());
                dsBook.setValue("ObjCode_", objCode);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("InitAmount_",
                        (dsInit.eof() ? 0 : dsInit.getDouble("EndAmount_")) + dsBuff.getDouble("InitAmount_"));
            }
            for (String field : new String[] { "AddAmount_", "BackAmount_", "AddCrCpAmount_", "BackCrCpAmount_",
                    "ActualAmount_", "AdjAmount_", "TaxAmount_", "BillAmount_", "IVAmount_" })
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
