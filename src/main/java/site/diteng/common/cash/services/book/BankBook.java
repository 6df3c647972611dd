/*
 * Gathers BankData movements per account code during a book run and writes them into the monthly
 * BankAmount rows. init clears the per-account sums and rates, and enroll adds each movement to a
 * five-slot array for its account. save then opens or creates the month's row for each account,
 * adds the sums to it and rounds every stored amount to two decimals. The maps live for one run,
 * so enroll calls must come after init and before save.
 */
package site.diteng.common.cash.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.cash.services.book.data.BankData;

/**
 * Monthly balances of the bank and cash accounts (table BankAmount, one row a month and account):
 * opening, money in, money out, closing, and the same in local currency. A movement of the month
 * changes its in, out and closing amounts; a movement of an earlier month (virtual) changes the
 * opening and closing amounts of the later months.
 */
public class BankBook implements UpdateBook {
    public static final String Table = "BankAmount";
    private BatchManager manager;
    /**
     * Keyed by account code in first-enrolled order; the LinkedHashMap makes save write the
     * accounts in that same order.
     */
    private final Map<String, double[]> sums = new LinkedHashMap<>();
    /**
     * Last non-zero end rate seen per account among current-month movements; a later movement
     * overwrites an earlier one.
     */
    private final Map<String, Double> rates = new LinkedHashMap<>();

    @Override
    public void init(BatchManager manager) {
        // Both maps are cleared here so one instance can serve several runs without carrying sums
        // over from the previous run.
        this.manager = manager;
        this.sums.clear();
        this.rates.clear();
    }

    @Override
    public void ready() {
    }

    @Override
    public boolean isKnowMonth() {
        return true;
    }

    /** Sums per account: 0 opening, 1 in, 2 out, 3 local opening, 4 local change of the month. */
    @Override
    public boolean enroll(IBookData item, boolean virtual) {
        // Any other kind of book data is refused with false, so this book only takes BankData.
        if (!(item instanceof BankData data))
            return false;
        double[] sum = sums.computeIfAbsent(data.getBankCode(), key -> new double[5]);
        // A virtual movement adds only its net to the opening sum: in 100 and out 30 add 70 to
        // slot 0. Its local change goes to slot 3.
        if (virtual) {
            sum[0] += data.getInAmount() - data.getOutAmount();
            sum[3] += data.getLocalEndAmount();
        } else {
            sum[1] += data.getInAmount();
            sum[2] += data.getOutAmount();
            sum[4] += data.getLocalEndAmount();
            // A null or zero rate is skipped, so the stored end rate is kept for that account
            // unless another movement brings a usable one.
            if (data.getEndExRate() != null && data.getEndExRate() != 0)
                rates.put(data.getBankCode(), data.getEndExRate());
        }
        return true;
    }

    @Override
    public void update() {
    }

    @Override
    public void save() {
        String ym = manager.getBookMonth();
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            String bankCode = entry.getKey();
            double[] sum = entry.getValue();
            MysqlQuery query = open(ym, bankCode);
            double opening = sum[0];
            double localOpening = sum[3];
            // With no row for this month and account, a new row is appended and filled from the
            // month before.
            if (query.eof()) {
                // a new month starts from the closing of the month before, which already holds the
                // movements of the earlier months
                MysqlQuery last = open(new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth(), bankCode);
                double lastEnd = last.eof() ? 0 : last.getDouble("EndAmount_");
                double lastLocalEnd = last.eof() ? 0 : last.getDouble("LocalEndAmount_");
                // When the previous month has no row either, the account starts at zero with rate
                // 1.
                double lastRate = last.eof() ? 1 : last.getDouble("EndExRate_");
                query.append();
                query.setValue("CorpNo_", manager.getCorpNo());
                query.setValue("YM_", ym);
                query.setValue("BankCode_", bankCode);
                query.setValue("InitAmount_", lastEnd);
                query.setValue("LocalInitAmount_", lastLocalEnd);
                query.setValue("InitExRate_", lastRate);
                query.setValue("InAmount_", 0d);
                query.setValue("OutAmount_", 0d);
                query.setValue("LocalEndAmount_", lastLocalEnd);
                query.setValue("EndExRate_", lastRate);
                // The virtual sums are zeroed for a new row; adding them again below would double
                // them.
                opening = 0;
                localOpening = 0;
            } else {
                query.edit();
            }
            // Example on an existing row: InitAmount_ 500 plus opening 70, InAmount_ 200 plus 50,
            // and OutAmount_ 100 plus 30 give init 570, in 250 and out 130. EndAmount_ is then 570
            // + 250 − 130 = 690.
            double init = Utils.roundTo(query.getDouble("InitAmount_") + opening, -2);
            double in = Utils.roundTo(query.getDouble("InAmount_") + sum[1], -2);
            double out = Utils.roundTo(query.getDouble("OutAmount_") + sum[2], -2);
            double localInit = Utils.roundTo(query.getDouble("LocalInitAmount_") + localOpening, -2);
            // Local closing is adjusted, not recomputed: the stored closing plus both the virtual
            // and this month's local change. LocalInitAmount_ takes only the virtual part.
            double localEnd = Utils.roundTo(query.getDouble("LocalEndAmount_") + localOpening + sum[4], -2);
            query.setValue("InitAmount_", init);
            query.setValue("InAmount_", in);
            query.setValue("OutAmount_", out);
            query.setValue("EndAmount_", Utils.roundTo(init + in - out, -2));
            query.setValue("LocalInitAmount_", localInit);
            query.setValue("LocalEndAmount_", localEnd);
            // EndExRate_ is replaced only for accounts that had a rate this run; a new row
            // otherwise keeps the previous month's rate.
            if (rates.containsKey(bankCode))
                query.setValue("EndExRate_", rates.get(bankCode));
            query.post();
        }
    }

    /**
     * Opened writable so the caller can append or edit the row and post it; eof means no row
     * exists for that corp, month and account.
     */
    private MysqlQuery open(String ym, String bankCode) {
        MysqlQuery query = new MysqlQuery(manager);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", manager.getCorpNo()).eq("YM_", ym).eq("BankCode_", bankCode);
        where.build();
        query.open();
        return query;
    }
}
