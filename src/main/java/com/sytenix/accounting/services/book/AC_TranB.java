/*
 * Turns posted voucher lines of one company and book period into account book entries. open must
 * run before output. open builds and runs a header-to-line join into ds. When onlyKey is set
 * beforehand, the join is narrowed to that one account code. output walks ds once and checks that
 * header and line posting flags agree. It adds an AccData for the line's account and for each
 * four-character ancestor, plus item, object and cash entries when the line carries those codes.
 */
package com.sytenix.accounting.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;
import cn.cerc.mis.core.DataValidateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.accounting.services.book.data.AccData;
import site.diteng.common.accounting.services.book.data.CashAccData;
import site.diteng.common.accounting.services.book.data.ItemAccData;
import site.diteng.common.accounting.services.book.data.ObjAccData;

public class AC_TranB implements IBookSource {
    private static final Logger log = LoggerFactory.getLogger(AC_TranB.class);
    /**
     * Rows of the header-line join, filled by open and consumed row by row by output.
     */
    private MysqlQuery ds;
    /**
     * Optional account code filter; only open reads it, so it must be set before open runs.
     */
    private String onlyKey;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.setMaximum(-1);
        ds.add("select h.TBDate_,h.AccType_,b.DrCr_,b.AccCode_,b.ItemCode_,b.ObjCode_,b.CashCode_,b.Amount_,h.Final_ as HFinal,b.Final_ as BFinal");
        ds.add("from %s h ", "AC_TranH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.It_=b.Pit_ and h.TBNo_=b.TBNo_", "AC_TranB");
        ds.add("where h.CorpNo_='%s' ", manage.getCorpNo());
        // For a past book month both ends of the range apply. For the current month only the start
        // date does, so lines dated after DateTo are still read.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth()))    //不是当前月
            ds.add("and h.TBDate_ between '%s' and '%s' ", manage.getDateFrom(), manage.getDateTo());
        else    //是当前月
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        if (onlyKey != null)
            ds.add("and b.AccCode_='%s'", onlyKey);
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws DataValidateException {
        while (ds.fetch()) {
            // A header and its line must carry the same Final_ flag. One mismatch logs the query
            // and aborts the whole output, and entries already added stay in the list.
            if (ds.getBoolean("HFinal") != ds.getBoolean("BFinal")) {
                log.warn("source error: {}", ds.sql().text());
                throw new DataValidateException(Lang.as("单头与单身Final值不同步"));
            }
            // Only posted vouchers produce entries; unposted rows are passed over.
            if (!ds.getBoolean("HFinal"))
                continue;
            // 分别填入到不同的栏位中
            String accCode = ds.getString("AccCode_");
            // Each pass emits entries for accCode and then drops its last four characters. An
            // eight-character code such as 10010203 emits at 10010203, then at 1001, and the loop
            // stops once the code is empty.
            do {
                AccData data = new AccData();
                data.setTbDate(ds.getFastDate("TBDate_"));
                data.setDrcr(ds.getBoolean("DrCr_"));
                data.setAmount(ds.getDouble("Amount_"));
                data.setAccType(ds.getInt("AccType_"));
                data.setAccCode(accCode);
                list.add(data);
                // Item, object and cash entries use the same accCode, so they repeat at every
                // ancestor level too. The cash entry gets no account type.
                if (ds.current().hasValue("ItemCode_")) {
                    ItemAccData itemData = new ItemAccData();
                    itemData.setTbDate(ds.getFastDate("TBDate_"));
                    itemData.setDrcr(ds.getBoolean("DrCr_"));
                    itemData.setAmount(ds.getDouble("Amount_"));
                    itemData.setAccCode(accCode);
                    itemData.setAccType(ds.getInt("AccType_"));
                    itemData.setItemCode(ds.getString("ItemCode_"));
                    list.add(itemData);
                }
                if (ds.current().hasValue("ObjCode_")) {
                    ObjAccData objData = new ObjAccData();
                    objData.setTbDate(ds.getFastDate("TBDate_"));
                    objData.setDrcr(ds.getBoolean("DrCr_"));
                    objData.setAmount(ds.getDouble("Amount_"));
                    objData.setAccCode(accCode);
                    objData.setObjCode(ds.getString("ObjCode_"));
                    objData.setAccType(ds.getInt("AccType_"));
                    list.add(objData);
                }
                if (ds.current().hasValue("CashCode_")) {
                    CashAccData cashData = new CashAccData();
                    cashData.setTbDate(ds.getFastDate("TBDate_"));
                    cashData.setDrcr(ds.getBoolean("DrCr_"));
                    cashData.setAmount(ds.getDouble("Amount_"));
                    cashData.setAccCode(accCode);
                    cashData.setCashCode(ds.getString("CashCode_"));
                    list.add(cashData);
                }
                // 最后更新上层科目
                accCode = accCode.substring(0, accCode.length() - 4);
            } while (accCode.length() >= 4);
        }
    }

    public String getOnlyKey() {
        return onlyKey;
    }

    public void setOnlyKey(String onlyKey) {
        this.onlyKey = onlyKey;
    }
}
