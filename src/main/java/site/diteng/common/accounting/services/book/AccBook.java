/*
 * Feeds AccData movements into AC_Amount2 through the shared balance logic. The table has no code_
 * column, and field names are used as given. In the opening month a new row starts from the final
 * general opening entries instead of 0.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.IBookData;

import site.diteng.common.accounting.services.book.data.AccData;

/**
 * 科目余额总账（AC_Amount2）：每月每科目的期初、借方、贷方、损益、期末金额
 */
public class AccBook extends AccAmountBook {

    @Override
    protected String table() {
        return "AC_Amount2";
    }

    @Override
    protected boolean hasCode() {
        return false;
    }

    @Override
    protected String field(String name) {
        return name;
    }

    @Override
    protected Movement movement(IBookData data) {
        // Other data kinds are left to other books. The code is empty because this table has no
        // code_ column.
        if (!(data instanceof AccData item))
            return null;
        return new Movement("", item.getAccCode(), item.getDrcr(), item.getAmount(), item.getAccType());
    }

    /**
     * 开账月份：生效的总帐期初（ac_general_init）中本科目及其下层科目的金额，与科目方向相同为正，相反为负，
     * 如同科目余额回算（AccTaskBook）所取
     */
    @Override
    protected double initAmount(String ym, String code, String accCode, boolean accDrCr) {
        // Only the opening month reads ac_general_init. In later months a new row starts from the
        // previous month's end in save.
        if (!ym.equals(manager.getInitMonth()))
            return 0;
        MysqlQuery query = new MysqlQuery(manager);
        query.add("select Amount_,DrCr_ from %s", "ac_general_init");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", manager.getCorpNo()).eq("YM_", ym).eq("Final_", true);
        where.like("AccCode_", accCode, SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.openReadonly();
        double amount = 0;
        while (query.fetch())
            amount += query.getBoolean("DrCr_") == accDrCr ? query.getDouble("Amount_") : -query.getDouble("Amount_");
        return amount;
    }
}
