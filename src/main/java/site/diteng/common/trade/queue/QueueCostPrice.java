/*
 * Handles the moving-cost message of one document. It uses the type code cut from the document
 * number to pick the ICostCalSource bean. Inside one transaction, status 1 has that calculator
 * build the lines and write their shift-cost rows. Any other status deletes the document's
 * t_shift_cost rows and then rebuilds the monthly total of each part those rows touched. When a
 * type has no calculator, the message is only logged, and execute still returns true.
 */
package site.diteng.common.trade.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.trade.other.CostTools;
import site.diteng.common.trade.other.ICostCalSource;
import site.diteng.common.trade.queue.data.CalCostPriceData;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Moving weighted average cost of one document: a confirmed document gets its shift-cost rows
 * through the calculator of its type; a document taken back loses them, and the months of its parts
 * are summed up again.
 */
@Component
@Description("移动加权成本计算")
public class QueueCostPrice extends AbstractObjectQueue<CostPriceData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCostPrice.class);

    @Override
    public Class<CostPriceData> getClazz() {
        return CostPriceData.class;
    }

    @Override
    public boolean execute(IHandle handle, CostPriceData data, MessageProps props) {
        String tbNo = data.getTbNo();
        // Utils.copy(tbNo, 1, 2) gives the type code that is appended to the bean prefix. Numbers
        // that pass CostPriceData.validate are longer than two characters, so the cut has text to
        // work with.
        ICostCalSource bean = ICostCalSource.getBean(Utils.copy(tbNo, 1, 2));
        if (bean == null) {
            log.warn("{} 没有对应的成本计算方法", tbNo);
            return true;
        }
        // This is the unit-price precision set for the company, handed to the calculator so its
        // rounding follows that setting.
        int pointUP = CostCalMethod.getPoint(handle);
        // Every write or delete for the document happens under this transaction. An exception
        // before commit leaves it uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            if (data.getStatus() == 1) {
                List<CalCostPriceData> lists = bean.getDetailData(handle, tbNo, pointUP);
                bean.calCostPrice(handle, lists, pointUP);
            } else {
                // Keyed by part code, so a part with several deleted rows is rebuilt only once, in
                // first-seen order. When a part's rows carry different months, the month read last
                // wins.
                Map<String, String> parts = new LinkedHashMap<>();
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select * from %s", "t_shift_cost");
                SqlWhere where = query.addWhere();
                where.eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo);
                where.build();
                query.open();
                // The loop never moves forward by itself; each delete removes the current record,
                // and the loop ends when the set is empty.
                while (!query.eof()) {
                    parts.put(query.getString("part_code_"), query.getFastDate("tb_date_").getYearMonth());
                    query.delete();
                }
                // This runs after all deletes, so the rebuilt totals no longer include this
                // document.
                parts.forEach((partCode, ym) -> CostTools.calPartCostTotal(handle, ym, partCode, Lang.as("总仓")));
            }
            tx.commit();
        }
        return true;
    }
}
