/*
 * Runs the monthly trade cost for a company. It reads the month's parts from
 * CostTools.getCostParts, then rebuilds each part's total row inside a single transaction. A run
 * that is not automatic then messages the starting user with the month and the part count.
 */
package site.diteng.common.trade.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.trade.other.CostTools;
import site.diteng.common.trade.queue.data.CostTotalData;

/**
 * Monthly trade cost run: rebuilds every part's row of the trade cost total (t_stock_cost_total) of
 * the month from the moving-cost rows, then tells the user who started it.
 */
@Component
@Description("贸易成本计算")
public class QueueCostTotal extends AbstractObjectQueue<CostTotalData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCostTotal.class);

    @Override
    public Class<CostTotalData> getClazz() {
        return CostTotalData.class;
    }

    @Override
    public boolean execute(IHandle handle, CostTotalData data, MessageProps props) {
        String ym = data.getYm();
        // An empty month only logs a warning and counts as handled; nothing is computed.
        if (Utils.isEmpty(ym)) {
            log.warn("公司编号 {} 成本计算年月为空", handle.getCorpNo());
            return true;
        }
        // The part list is read before the transaction opens, and its size is the count reported
        // to the user.
        List<String> parts = CostTools.getCostParts(handle, ym);
        // All parts share one transaction, so a failure on any part leaves none of the month's
        // rebuilt rows committed.
        try (Transaction tx = new Transaction(handle)) {
            for (String partCode : parts)
                CostTools.calPartCostTotal(handle, ym, partCode, Lang.as("总仓"));
            tx.commit();
        }
        // This is reached only after the commit succeeded. The message count is the number of
        // parts listed, e.g. 40 parts gives 40.
        if (!data.isAuto()) {
            new MVDefaultSender(handle.getUserCode(), Lang.as("成本计算"),
                    String.format(Lang.as("%s 成本计算完成，共计算 %d 个商品，您可以前往存货成本汇总表查询"), ym, parts.size()))
                    .send(handle);
        }
        return true;
    }
}
