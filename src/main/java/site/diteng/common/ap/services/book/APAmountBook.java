package site.diteng.common.ap.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * Monthly payables of the suppliers by currency (table APAmount, one row a month, supplier and
 * currency). The closing amount is the opening plus added, less paid back, plus added less taken
 * back through statements, plus adjustments and differences. A movement of an earlier month
 * (virtual) changes the opening and closing amounts of the later months.
 */
public class APAmountBook implements UpdateBook {
    public static final String Table = "APAmount";
    private static final String[] Fields = { "AddAmount_", "BackAmount_", "AddCrCpAmount_", "BackCrCpAmount_",
            "BillAmount_", "DiffAmount_", "AdjAmount_", "TaxAmount_", "IvAmount_" };
    private BatchManager manager;
    private final Map<String, double[]> sums = new LinkedHashMap<>();

    @Override
    public void init(BatchManager manager) {
        this.manager = manager;
        this.sums.clear();
    }

    @Override
    public void ready() {
    }

    @Override
    public boolean isKnowMonth() {
        return true;
    }

    /** Sums per supplier and currency: 0 the change of the opening, then the fields in order. */
    @Override
    public boolean enroll(IBookData item, boolean virtual) {
        if (!(item instanceof APAmountData data))
            return false;
        String currency = Utils.isEmpty(data.getCurrency()) ? "CNY" : data.getCurrency();
        double[] sum = sums.computeIfAbsent(data.getObjCode() + "\t" + currency, key -> new double[Fields.length + 1]);
        double change = data.getAddAmount() - data.getBackAmount() + data.getAddCrCpAmount()
                - data.getBackCrCpAmount() + data.getAdjAmount() + data.getDiffAmount();
        if (virtual) {
            sum[0] += change;
            return true;
        }
        double[] values = { data.getAddAmount(), data.getBackAmount(), data.getAddCrCpAmount(),
                data.getBackCrCpAmount(), data.getBillAmount(), data.getDiffAmount(), data.getAdjAmount(),
                data.getTaxAmount(), data.getIvAmount() };
        for (int i = 0; i < values.length; i++)
            sum[i + 1] += values[i];
        return true;
    }

    @Override
    public void update() {
    }

    @Override
    public void save() {
        String ym = manager.getBookMonth();
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            String[] key = entry.getKey().split("\t");
            double[] sum = entry.getValue();
            MysqlQuery query = open(ym, key[0], key[1]);
            double opening = sum[0];
            if (query.eof()) {
                MysqlQuery last = open(new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth(), key[0], key[1]);
                double lastEnd = last.eof() ? 0 : last.getDouble("EndAmount_");
                query.append();
                query.setValue("CorpNo_", manager.getCorpNo());
                query.setValue("YM_", ym);
                query.setValue("ObjCode_", key[0]);
                query.setValue("Currency_", key[1]);
                query.setValue("InitAmount_", lastEnd);
                for (String field : Fields)
                    query.setValue(field, 0d);
                opening = 0;
            } else {
                query.edit();
            }
            query.setValue("InitAmount_", Utils.roundTo(query.getDouble("InitAmount_") + opening, -2));
            for (int i = 0; i < Fields.length; i++)
                query.setValue(Fields[i], Utils.roundTo(query.getDouble(Fields[i]) + sum[i + 1], -2));
            double end = query.getDouble("InitAmount_") + query.getDouble("AddAmount_") - query.getDouble("BackAmount_")
                    + query.getDouble("AddCrCpAmount_") - query.getDouble("BackCrCpAmount_")
                    + query.getDouble("AdjAmount_") + query.getDouble("DiffAmount_");
            query.setValue("EndAmount_", Utils.roundTo(end, -2));
            query.post();
        }
    }

    private MysqlQuery open(String ym, String objCode, String currency) {
        MysqlQuery query = new MysqlQuery(manager);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", manager.getCorpNo()).eq("YM_", ym).eq("ObjCode_", objCode).eq("Currency_", currency);
        where.build();
        query.open();
        return query;
    }
}
