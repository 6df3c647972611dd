package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;

/**
 * AR balances by customer type (objtypeamount), one row per type and currency and month; the bill amount
 * moves the end balance of the month and the opening of later ones.
 */
public class ObjTypeAmountBook extends Handle implements UpdateBook {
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
        if (!(bookData instanceof ObjTypeAmountData data))
            return false;
        String currency = data.getCurrency() == null ? "" : data.getCurrency();
        if (!dsBuff.locate("ObjType_;Currency_", data.getObjType(), currency)) {
            dsBuff.append();
            dsBuff.setValue("ObjType_", data.getObjType());
            dsBuff.setValue("Currency_", currency);
        }
        if (!virtual) {
            add(dsBuff, "ActualAmount_", data.getDiffAmount());
            add(dsBuff, "AdjAmount_", data.getAdjAmount());
            add(dsBuff, "BillAmount_", data.getBillAmount());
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
        dsBook.add("select * from %s", "objtypeamount");
        dsBook.add("where CorpNo_='%s' and YM_='%s'", manage.getCorpNo(), manage.getBookMonth());
        dsBook.open();
        String lastMonth = manage.getDateFrom().inc(Datetime.DateType.Month, -1).getYearMonth();
        dsBuff.first();
        while (dsBuff.fetch()) {
            String objType = dsBuff.getString("ObjType_");
            String currency = dsBuff.getString("Currency_");
            if (dsBook.locate("ObjType_;Currency_", objType, currency)) {
                dsBook.edit();
                add(dsBook, "InitAmount_", dsBuff.getDouble("InitAmount_"));
            } else {
                MysqlQuery dsInit = new MysqlQuery(manage);
                dsInit.add("select EndAmount_ from %s", "objtypeamount");
                dsInit.add("where CorpNo_='%s' and YM_='%s'", manage.getCorpNo(), lastMonth);
                dsInit.add("and ObjType_='%s' and Currency_='%s'", Utils.safeString(objType),
                        Utils.safeString(currency));
                dsInit.openReadonly();
                dsBook.append();
                dsBook.setValue("CorpNo_", manage.getCorpNo());
                dsBook.setValue("YM_", manage.getBookMonth());
                dsBook.setValue("ObjType_", objType);
                dsBook.setValue("Currency_", currency);
                dsBook.setValue("InitAmount_",
                        (dsInit.eof() ? 0 : dsInit.getDouble("EndAmount_")) + dsBuff.getDouble("InitAmount_"));
            }
            for (String field : new String[] { "ActualAmount_", "AdjAmount_", "BillAmount_" })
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
