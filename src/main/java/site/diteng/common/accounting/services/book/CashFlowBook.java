/*
 * Adds up one side of each cash flow movement per cash code while enroll runs. save then adds each
 * total to that code's row for the book month, appending a zeroed row when none exists. sums is
 * cleared in init and keeps the enroll order.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBookData;
import cn.cerc.mis.book.UpdateBook;

import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.accounting.services.book.data.CashFlowData;

/**
 * 现金流量发生额（t_cash_flow_amount）：每月每现金流量项目的金额；项目取贷方（drCr 为 true）时累计贷方金额，
 * 否则累计借方金额
 */
public class CashFlowBook implements UpdateBook {
    private BatchManager manager;
    private final Map<String, Double> sums = new LinkedHashMap<>();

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
        // Reports the book as not kept by month; enroll also refuses virtual movements.
        return false;
    }

    @Override
    public boolean enroll(IBookData data, boolean virtual) {
        // Virtual movements are refused, so only the book month is counted.
        if (!(data instanceof CashFlowData item) || virtual)
            return false;
        // A credit item with crAmount 80 and drAmount 5 adds 80; the other side is ignored.
        double amount = item.getDrCr() ? item.getCrAmount() : item.getDrAmount();
        sums.merge(item.getCashCode(), amount, Double::sum);
        return true;
    }

    @Override
    public void update() {
    }

    @Override
    public void save() {
        for (Map.Entry<String, Double> entry : sums.entrySet()) {
            MysqlQuery query = new MysqlQuery(manager);
            query.add("select * from %s", "t_cash_flow_amount");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", manager.getCorpNo()).eq("YM_", manager.getBookMonth()).eq("Code_", entry.getKey());
            where.build();
            query.open();
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", manager.getCorpNo());
                query.setValue("YM_", manager.getBookMonth());
                query.setValue("Code_", entry.getKey());
                // Zeroed so that the addition below works the same way for new and existing rows.
                query.setValue("Amount_", 0);
                query.setValue("Remark_", "");
            } else {
                query.edit();
            }
            query.setValue("Amount_", Utils.roundTo(query.getDouble("Amount_") + entry.getValue(), -2));
            query.post();
        }
    }
}
