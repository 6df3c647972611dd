package site.diteng.common.accounting.utils;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;

/**
 * Column and link helpers of the finance pages.
 */
public class FinanceTools2 {

    /**
     * A right-aligned number column.
     */
    public static FinanceNumberField getNumber(String title, String field, int width) {
        return new FinanceNumberField(title, field, width);
    }

    /**
     * A right-aligned number column with its own number format (empty keeps the default).
     */
    public static FinanceNumberField getNumber(String title, String field, int width, String formatStyle) {
        FinanceNumberField result = new FinanceNumberField(title, field, width);
        if (!Utils.isEmpty(formatStyle))
            result.formatStyle(formatStyle);
        return result;
    }

    /**
     * The line number column.
     */
    public static FinanceItField getIt() {
        return new FinanceItField();
    }

    /**
     * Link (查看来源记录) to the voucher source records of a document, limited to its dates.
     */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("查看来源记录"));
        url.setSite("FrmSourceRecords.redirectPage");
        url.putParam("tbType", tb);
        url.putParam("tb_no_", tbNo);
        url.putParam("tb_date_from", dateFrom.toString());
        url.putParam("tb_date_to", dateTo.toString());
        return url;
    }

    /**
     * When the payables of a supplier count as spent: the corp's setting (支出确认方式).
     */
    public static RecognitionExpenditure.ExpenditureEnum getSupIncome(IHandle handle, String supCode) {
        return RecognitionExpenditure.getValue(handle);
    }
    /**
     * When the receivables of a customer count as income: the corp's setting (收入确认方式).
     */
    public static RecognitionIncome.IncomeEnum getIncome(IHandle handle, String cusCode) {
        return RecognitionIncome.getValue(handle);
    }

    /** Whether the document number is of a waybill (TC). */
    public static boolean checkTC(String tbNo) {
        return tbNo != null && tbNo.startsWith("TC");
    }
}
