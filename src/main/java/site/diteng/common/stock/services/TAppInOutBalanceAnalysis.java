/*
 * Search works in three stages. First it loads every part of the company into a code-ordered map
 * of rows with all figures zeroed. Then add() pours one summed query per document type into those
 * rows, and finally Search derives the closing stock, drops rows whose figures are all zero and
 * appends the totals row last. add() counts only heads with Status_ 1 whose TBDate_ lies in the
 * period, and SearchOther reuses the OTHERS table to list the detail behind OtherNum.
 */
package site.diteng.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * The in/out balance of the parts (of one supplier when SupCode_ is given) in a period: the opening stock
 * of the month (StockNum), the effective purchases (AB), purchase returns (BG), sales (BC), sales returns
 * (AG), the other moves (retail BE/AI, other issues BO, returned materials BR) and the closing stock; the
 * last row holds the totals. SearchOther lists the other moves of one part.
 */
@Component
@Scope("prototype")
public class TAppInOutBalanceAnalysis extends CustomService {
    /**
     * Every row and the totals row carry these seven figures. They are zeroed first, summed into
     * the totals and checked to decide whether a part shows at all, so an opening stock alone
     * keeps a part in the output.
     */
    private static final String[] FIGURES = { "InitStock_", "InNum_", "InBackNum_", "OutNum_", "OutBackNum_",
            "OtherNum", "Stock_" };

    /** 其他进出：单别、单头与单身表、正负号 */
    private static final Object[][] OTHERS = { { TBType.BE, "TranB2H", "TranB2B", -1 },
            { TBType.AI, "TranB2H", "TranB2B", 1 }, { TBType.BO, "TranC2H", "TranC2B", -1 },
            { TBType.BR, "TranC2H", "TranC2B", 1 } };

    public boolean Search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Dashes are removed, so a YYYY-MM value becomes YYYYMM before it is compared with the
        // StockNum YM_ column.
        String ym = headIn.getString("YearMonth_").replace("-", "");
        DataValidateException.stopRun(Lang.as("年月不允许为空"), Utils.isEmpty(ym));
        String from = headIn.getString("TBDate_From");
        // Only the end date is widened to the whole day; TBDate_From is used exactly as given.
        String to = dayEnd(headIn.getString("TBDate_To"));

        Map<String, DataRow> rows = new LinkedHashMap<>();
        MysqlQuery parts = new MysqlQuery(this);
        parts.add("select p.Code_,s.InitStock_ from %s p", "PartInfo");
        // The month filter sits in the join condition rather than the where clause, so parts with
        // no StockNum row for that month still come back, with no opening stock.
        parts.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "StockNum");
        parts.add("and s.YM_='%s'", Utils.safeString(ym));
        SqlWhere where = parts.addWhere();
        where.eq("p.CorpNo_", getCorpNo());
        if (headIn.hasValue("SupCode_"))
            where.eq("p.SupCode_", headIn.getString("SupCode_"));
        where.build();
        // This order becomes the output order, because the rows are kept in a LinkedHashMap keyed
        // by part code.
        parts.add("order by p.Code_");
        parts.openReadonly();
        while (parts.fetch()) {
            DataRow row = new DataRow();
            row.setValue("CusPart_", parts.getString("Code_"));
            row.setValue("PartCode_", parts.getString("Code_"));
            for (String field : FIGURES)
                row.setValue(field, 0);
            row.setValue("InitStock_", parts.getDouble("InitStock_"));
            rows.put(parts.getString("Code_"), row);
        }

        // The four main figures are stored with sign 1; their direction is applied only in the
        // closing-stock formula below.
        add(rows, "InNum_", "TranA2H", "TranA2B", TBType.AB, 1, from, to);
        add(rows, "InBackNum_", "TranA2H", "TranA2B", TBType.BG, 1, from, to);
        add(rows, "OutNum_", "TranB1H", "TranB1B", TBType.BC, 1, from, to);
        add(rows, "OutBackNum_", "TranB2H", "TranB2B", TBType.AG, 1, from, to);
        // All four other types add into the same OtherNum field with their own sign, so OtherNum
        // is already a net figure.
        for (Object[] other : OTHERS)
            add(rows, "OtherNum", (String) other[1], (String) other[2], (TBType) other[0], (Integer) other[3], from,
                    to);

        DataRow total = new DataRow();
        for (String field : FIGURES)
            total.setValue(field, 0);
        for (DataRow row : rows.values()) {
            // Example: opening 10, in 5, in-returns 1, out 6, out-returns 2 and OtherNum -3 (BO 4,
            // BR 1) give 10+5-1-6+2-3 = 7.
            double stock = row.getDouble("InitStock_") + row.getDouble("InNum_") - row.getDouble("InBackNum_")
                    - row.getDouble("OutNum_") + row.getDouble("OutBackNum_") + row.getDouble("OtherNum");
            row.setValue("Stock_", stock);
            boolean moved = false;
            for (String field : FIGURES)
                moved = moved || row.getDouble(field) != 0;
            if (!moved)
                continue;
            dataOut().append().current().copyValues(row);
            for (String field : FIGURES)
                total.setValue(field, total.getDouble(field) + row.getDouble(field));
        }
        // The totals row is appended after the loop, and the label is set while that row is
        // current, so it lands on the totals and not on a part row. The PartCode_ of the totals
        // row stays unset.
        dataOut().append().current().copyValues(total);
        dataOut().setValue("CusPart_", Lang.as("合计："));
        return true;
    }

    /** 某料号（PartCode_）在期间内的其他进出单据：TBDate_、TBNo_、It_、PartCode_、Num_（出为负）、Remark_（单头备注） */
    public boolean SearchOther() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("料号不允许为空"), Utils.isEmpty(partCode));
        // One query runs per type, and each row's Num_ is multiplied by that type's sign, so BE
        // and BO lines show as negative.
        for (Object[] other : OTHERS) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Num_,h.Remark_ from %s h", other[1]);
            query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", other[2]);
            SqlWhere where = query.addWhere();
            where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", ((TBType) other[0]).name()).eq("h.Status_", 1);
            where.eq("b.PartCode_", partCode);
            where.between("h.TBDate_", headIn.getString("TBDate_From"), dayEnd(headIn.getString("TBDate_To")));
            where.build();
            query.openReadonly();
            while (query.fetch()) {
                dataOut().append().current().copyValues(query.current());
                dataOut().setValue("Num_", query.getDouble("Num_") * (Integer) other[3]);
            }
        }
        // Rows arrive grouped by type. Sorting by date, number and line merges them into one
        // sequence, and first() leaves the cursor at its start.
        dataOut().setSort("TBDate_", "TBNo_", "It_");
        dataOut().first();
        return true;
    }

    private void add(Map<String, DataRow> rows, String field, String head, String body, TBType tb, int sign,
            String from, String to) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.PartCode_,sum(b.Num_) as Num_ from %s h", head);
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", body);
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", tb.name()).eq("h.Status_", 1);
        where.in("b.PartCode_", List.copyOf(rows.keySet()));
        where.between("h.TBDate_", from, to);
        where.build();
        query.add("group by b.PartCode_");
        // With no parts the IN list would be empty, so the method returns before the query is
        // opened and nothing is read.
        if (rows.isEmpty())
            return;
        query.openReadonly();
        while (query.fetch()) {
            DataRow row = rows.get(query.getString("PartCode_"));
            // A returned part that is missing from the map is skipped rather than creating a new
            // row.
            if (row != null)
                row.setValue(field, row.getDouble(field) + sign * query.getDouble("Num_"));
        }
    }

    /** 截止日期含当天全天 */
    private static String dayEnd(String date) {
        // Keeps the first ten characters of the input, its date part, and appends 23:59:59, so a
        // between on the datetime TBDate_ includes every document of the last day.
        return Utils.copy(date, 1, 10) + " 23:59:59";
    }
}
