package site.diteng.common.ar.utils;

import java.util.Comparator;

import cn.cerc.db.core.DataRow;

/**
 * Order of the lines of a customer's receivable detail: the opening line (no document number of its own
 * source, TB_ empty) first, then by date, document type and number, so the running balance follows them.
 */
public class ARDetailSort implements Comparator<DataRow> {

    @Override
    public int compare(DataRow a, DataRow b) {
        boolean initA = a.getString("TB_").isEmpty();
        boolean initB = b.getString("TB_").isEmpty();
        if (initA != initB)
            return initA ? -1 : 1;
        int result = a.getString("TBDate_").compareTo(b.getString("TBDate_"));
        if (result == 0)
            result = a.getString("TB_").compareTo(b.getString("TB_"));
        if (result == 0)
            result = a.getString("TBNo_").compareTo(b.getString("TBNo_"));
        return result;
    }
}
