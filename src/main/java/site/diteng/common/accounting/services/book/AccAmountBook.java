/*
 * Keeps a monthly balance table by account, and by a code under it where the table has one, for
 * the books that extend this class. Each enroll turns one movement, chosen by the subclass through
 * movement, into running totals in sums, keyed by code and account. save then folds those totals
 * into the book month's row, creating the row from the previous month's end when it is absent.
 * Account direction, type and parent are read from AccType2 once and cached in accounts.
 * Subclasses name the table, map the field names, and say whether the code_ and profit columns
 * exist.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 科目余额账簿的共同做法：凭证分录按科目（及核算代码）累计到当月的借方、贷方、损益金额与期末余额；
 * 以后各月（虚拟分录）只改期初与期末。金额按科目方向记正负：与科目方向相同为正，相反为负。
 */
public abstract class AccAmountBook implements UpdateBook {
    /**
     * Set in init and used by every query, so init must run before enroll or save.
     */
    protected BatchManager manager;
    /** 科目代码 → {DrCr_, Type_, PCode_} */
    private final Map<String, Object[]> accounts = new HashMap<>();
    /** 核算代码`科目代码 → 0 期初变动, 1 借方, 2 贷方, 3 损益 */
    private final Map<String, double[]> sums = new LinkedHashMap<>();

    /** 账簿表名 */
    protected abstract String table();

    /** 取分录，不属本账簿时为 null */
    protected abstract Movement movement(IBookData data);

    /** 表中有否核算代码栏位（code_） */
    protected boolean hasCode() {
        return true;
    }

    /** 表中有否损益金额栏位 */
    protected boolean hasProfit() {
        return true;
    }

    /** 栏位名：总账表用 Pascal 命名（InitAmount_），明细账表用小写（init_amount_） */
    protected abstract String field(String name);

    /**
     * code is empty for a table without code_. accType is compared with the 损益结转凭证 ordinal, so a
     * negative value never matches.
     */
    protected record Movement(String code, String accCode, boolean drcr, double amount, int accType) {
    }

    @Override
    public void init(BatchManager manager) {
        this.manager = manager;
        // Only the totals are cleared; the account cache stays filled across batches.
        this.sums.clear();
    }

    @Override
    public void ready() {
    }

    @Override
    public boolean isKnowMonth() {
        // Marks the book as kept by month, which matches the virtual branch of enroll that changes
        // only the opening total.
        return true;
    }

    @Override
    public boolean enroll(IBookData data, boolean virtual) throws WorkingException {
        Movement item = movement(data);
        if (item == null)
            return false;
        Object[] acc = account(item.accCode());
        boolean accDrCr = (Boolean) acc[0];
        // The amount is signed against the account direction: a debit of 50 to a credit-direction
        // account gives -50.
        double amount = accDrCr == item.drcr() ? item.amount() : -item.amount();
        // A backtick joins code and account, so an empty code, as AccBook passes, gives a key that
        // starts with the separator.
        double[] sum = sums.computeIfAbsent(item.code() + "`" + item.accCode(), key -> new double[4]);
        if (virtual) {
            sum[0] += amount;
        } else {
            // The debit and credit totals take the unsigned amount; drcr true means a credit.
            if (item.drcr())
                sum[2] += item.amount();
            else
                sum[1] += item.amount();
            // Only accounts of Type_ 5 collect profit, using the signed amount, and movements from
            // 损益结转凭证 vouchers are left out of it.
            if ((Integer) acc[1] == 5 && item.accType() != TAccType.损益结转凭证.ordinal())
                sum[3] += amount;
        }
        return true;
    }

    private Object[] account(String accCode) throws WorkingException {
        // Each account is looked up once for the life of this object. A missing account throws
        // WorkingException and nothing is cached.
        Object[] acc = accounts.get(accCode);
        if (acc != null)
            return acc;
        MysqlQuery query = new MysqlQuery(manager);
        query.add("select Code_,DrCr_,Type_,PCode_ from %s", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", manager.getCorpNo()).eq("Code_", accCode);
        where.build();
        query.open();
        if (query.eof())
            throw new WorkingException(String.format("accCode not find: %s", accCode));
        acc = new Object[] { query.getBoolean("DrCr_"), query.getInt("Type_"), query.getString("PCode_") };
        accounts.put(accCode, acc);
        return acc;
    }

    @Override
    public void update() {
    }

    @Override
    public void save() throws WorkingException {
        String ym = manager.getBookMonth();
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            // The limit -1 keeps empty parts, so the key still yields two elements when a part is
            // empty.
            String[] key = entry.getKey().split("`", -1);
            String code = key[0];
            String accCode = key[1];
            double[] sum = entry.getValue();
            Object[] acc = account(accCode);
            boolean accDrCr = (Boolean) acc[0];
            MysqlQuery query = open(ym, code, accCode);
            double opening = sum[0];
            if (query.eof()) {
                // 新的月份从上月期末开始，上月期末已含以前各月的分录；开账月份没有上月，从生效的期初开始
                MysqlQuery last = open(new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth(), code,
                        accCode);
                double lastEnd = last.eof() ? initAmount(ym, code, accCode, accDrCr)
                        : last.getDouble(field("EndAmount_"));
                query.append();
                query.setValue(field("CorpNo_"), manager.getCorpNo());
                query.setValue(field("YM_"), ym);
                if (hasCode())
                    query.setValue("code_", code);
                query.setValue(field("ParentCode_"), acc[2]);
                query.setValue(field("AccCode_"), accCode);
                query.setValue(field("InitAmount_"), lastEnd);
                query.setValue(field("DrAmount_"), 0);
                query.setValue(field("CrAmount_"), 0);
                if (hasProfit())
                    query.setValue(field("ProfitAmount_"), 0);
                query.setValue(field("EndAmount_"), lastEnd);
                opening = 0;
            } else {
                // For an existing row the virtual total shifts the stored opening. In both cases
                // dr and cr are added on top of what is stored.
                query.edit();
            }
            double init = Utils.roundTo(query.getDouble(field("InitAmount_")) + opening, -2);
            double dr = Utils.roundTo(query.getDouble(field("DrAmount_")) + sum[1], -2);
            double cr = Utils.roundTo(query.getDouble(field("CrAmount_")) + sum[2], -2);
            query.setValue(field("InitAmount_"), init);
            query.setValue(field("DrAmount_"), dr);
            query.setValue(field("CrAmount_"), cr);
            if (hasProfit())
                query.setValue(field("ProfitAmount_"),
                        Utils.roundTo(query.getDouble(field("ProfitAmount_")) + sum[3], -2));
            // Credit-direction accounts end at init - dr + cr and debit ones at init + dr - cr.
            // For a debit account with init 100, dr 30 and cr 10, the end is 120.
            query.setValue(field("EndAmount_"), Utils.roundTo(accDrCr ? init - dr + cr : init + dr - cr, -2));
            query.setValue(field("UpdateUser_"), manager.getUserCode());
            query.setValue(field("UpdateDate_"), new Datetime());
            query.setValue(field("UpdateKey_"), Utils.newGuid());
            query.post();
        }
    }

    /** 开账月份新建的余额行的期初；账簿没有期初资料时为 0 */
    protected double initAmount(String ym, String code, String accCode, boolean accDrCr) {
        // AccBook overrides this. In the other books a new row starts at the previous month's end,
        // or at 0 if there is none.
        return 0;
    }

    private MysqlQuery open(String ym, String code, String accCode) {
        MysqlQuery query = new MysqlQuery(manager);
        query.add("select * from %s", table());
        SqlWhere where = query.addWhere();
        where.eq(field("CorpNo_"), manager.getCorpNo()).eq(field("YM_"), ym).eq(field("AccCode_"), accCode);
        // Without code_, the row is matched on company, month and account only.
        if (hasCode())
            where.eq("code_", code);
        where.build();
        query.open();
        return query;
    }
}
