/*
 * In enroll, the net change of each customer from CreditLineData is added into a buffer. Update
 * then opens all of the corp's cusinfo rows and posts the new ARAmount_ values, and save writes
 * them unless the batch is a preview. The calls must come in the order ready, enroll, update,
 * save, because ready creates the buffer and update creates the query that save writes.
 */
package site.diteng.common.ar.services.book;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.ar.services.book.data.CreditLineData;

/**
 * Keeps the receivable a customer owes against its credit line (cusinfo.ARAmount_). When asked, a rise
 * beyond the customer's allowed amount (cusinfo.AllowAmount_, 0 = no limit) is refused.
 */
public class CreditLineBook extends Handle implements UpdateBook {
    private BatchManager manage;
    private DataSet dsBuff;
    private MysqlQuery dsBook;
    /**
     * False by default, so the limit is checked only when a caller turns it on.
     */
    private boolean checkCusAllowAmount;

    /**
     * Returns this so it can be chained where the book is built.
     */
    public CreditLineBook setCheckCusAllowAmount(boolean checkCusAllowAmount) {
        this.checkCusAllowAmount = checkCusAllowAmount;
        return this;
    }

    @Override
    public void init(BatchManager manage) {
        this.manage = manage;
        super.setSession(manage.getSession());
    }

    @Override
    public boolean isKnowMonth() {
        // The balance is one running figure per customer and is not kept by month.
        return false;
    }

    @Override
    public void ready() {
        dsBuff = new DataSet();
    }

    @Override
    public boolean enroll(IBookData bookData, boolean virtual) {
        // Virtual movements are refused, so only real movements move the balance.
        if (!(bookData instanceof CreditLineData data) || virtual)
            return false;
        if (!dsBuff.locate("Code_", data.getCusCode()))
            dsBuff.append().setValue("Code_", data.getCusCode());
        // Movements of the same customer are summed, e.g. +500 and -200 buffer as +300.
        dsBuff.setValue("Amount_", dsBuff.getDouble("Amount_") + data.getAmount());
        return true;
    }

    @Override
    public void update() throws DataValidateException {
        if (dsBuff.size() == 0)
            return;
        dsBook = new MysqlQuery(manage);
        dsBook.setMaximum(-1);
        dsBook.setBatchSave(true);
        dsBook.add("select * from %s", "cusinfo");
        dsBook.add("where CorpNo_='%s'", manage.getCorpNo());
        dsBook.open();
        dsBuff.first();
        while (dsBuff.fetch()) {
            String code = dsBuff.getString("Code_");
            // A customer with no cusinfo row in this corp is skipped without error.
            if (!dsBook.locate("Code_", code))
                continue;
            double amount = Utils.roundTo(dsBook.getDouble("ARAmount_") + dsBuff.getDouble("Amount_"), -2);
            double allow = dsBook.getDouble("AllowAmount_");
            // Only a net rise is checked. With AllowAmount_ 1000, ARAmount_ 900 and a buffered
            // +300, the new 1200 is refused. A net -300 passes even if the balance stays above the
            // limit, and AllowAmount_ 0 never refuses.
            if (checkCusAllowAmount && allow > 0 && dsBuff.getDouble("Amount_") > 0 && amount > allow)
                throw new DataValidateException(String.format(Lang.as("客户 %s 的应收余额 %s 超出信用额度 %s！"),
                        dsBook.getString("ShortName_"), amount, allow));
            dsBook.edit();
            dsBook.setValue("ARAmount_", amount);
            dsBook.post();
        }
    }

    @Override
    public void save() {
        // In a preview the figures are computed but not saved; the query is cleared either way.
        if (dsBook != null) {
            if (!manage.isPreviewUpdate())
                dsBook.save();
            dsBook.clear();
        }
    }
}
