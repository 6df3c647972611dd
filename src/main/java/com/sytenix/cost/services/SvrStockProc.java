/*
 * Keeps monthly processing costs (labor, manufacturing and other) per department. It can list the
 * totals and the detail rows with department and process names added, return one total, queue a
 * two-stage background import, or edit one total. Editing a total also re-spreads its three
 * amounts over the detail rows for the same month and department. The import puts a time-share
 * message in the message group, moves the group to its next stage, then adds a piece-share
 * message. The group is started only after the operation log is written. modifyTotal changes the
 * total and its details inside one transaction and commits once, at the end.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueInitException;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.StockProcessDetailEntity;
import com.sytenix.cost.entity.StockProcessTotalEntity;
import com.sytenix.cost.queue.QueueProcSharePiece;
import com.sytenix.cost.queue.QueueProcShareTime;
import com.sytenix.trade.queue.data.ProcShareData;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
public class SvrStockProc implements IService {

    /**
     * Both filters are optional, so a headIn with neither ym_ nor dept_code_ leaves the entity
     * query with no conditions. Each row then gets a dept_name_ looked up from a batch cache keyed
     * by its department code.
     */
    public DataSet searchTotal(IHandle handle, DataRow headIn) {
        EntityMany<StockProcessTotalEntity> entityMany = EntityMany.open(handle, StockProcessTotalEntity.class,
                (Consumer<SqlWhere>) where -> {
                    if (headIn.hasValue("ym_")) {
                        where.eq("ym_", headIn.getString("ym_"));
                    }
                    if (headIn.hasValue("dept_code_")) {
                        where.eq("dept_code_", headIn.getString("dept_code_"));
                    }
                });
        // Storage is disabled on the data set before the loop below writes the display-only
        // dept_name_ column onto the rows.
        DataSet dataSet = entityMany.dataSet().disableStorage();

        BatchCache<DeptEntity> items = EntityQuery.findBatch(handle, DeptEntity.class);
        while (dataSet.fetch()) {
            String deptCode = dataSet.getString("dept_code_");
            dataSet.setValue("dept_name_", items.getOrDefault(DeptEntity::getName_, deptCode));

        }
        return entityMany.dataSet().setState(1);
    }

    /**
     * Stops with a validation error when ym_ is missing. The group name joins the import label,
     * the month and the corp number, e.g. month 202401 for corp 100 gives the label followed by
     * "202401(100)".
     */
    public DataSet importProc(IHandle handle, DataRow headIn) throws DataValidateException, QueueInitException {
        DataValidateException.stopRun(Lang.as("计算年月为空，请重新选择计算年月!"),
                !headIn.hasValue("ym_"));

        String ym = headIn.getString("ym_");
        String project = String.format("%s%s(%s)", Lang.as("工费明细导入"), ym, handle.getCorpNo());
        MessageGroup group = new MessageGroup(handle, project)
                .init();
        // Messages are added before the log entry and before group.start(), so the group holds
        // both stages when it begins.
        sendMessage(handle, group, ym);
        String log = String.format(Lang.as("%s 点击了 %s"), handle.getSession().getUserName(),
                Lang.as("工费明细导入"));
        HistoryLevel.General.append(handle, HistoryType.操作日志, log);

        group.start();
        return new DataSet().setState(1);
    }

    /**
     * Both messages carry the same month. group.next() sits between the two addItem calls, so the
     * piece-share message lands in the stage after the time-share one.
     */
    private void sendMessage(IHandle handle, MessageGroup group, String ym) {
        QueueProcShareTime queue = SpringBean.get(QueueProcShareTime.class);
        group.addItem(queue.getToLocal(handle, new ProcShareData(ym)));

        group.next();
        QueueProcSharePiece queue2 = SpringBean.get(QueueProcSharePiece.class);
        group.addItem(queue2.getToLocal(handle, new ProcShareData(ym)));
    }

    /**
     * The inner join with PartInfo on corp and part code drops any detail row that has no matching
     * part record for the caller's corp.
     */
    public DataSet searchDetail(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.part_code_,p.Desc_,p.Spec_,p.Unit_,d.num_,d.ym_,d.share_num_,d.cal_type_,d.proc_code_,");
        ds.add("d.tb_no_,d.it_,d.dept_code_,d.ord_no_,d.ord_it_,d.labor_cost_,d.make_cost_,d.proc_price_,d.other_cost_");
        ds.add("from %s d", "t_stock_process_detail");
        ds.add("inner join %s p on d.corp_no_=p.CorpNo_ and d.part_code_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("d.corp_no_", handle.getCorpNo());

        // The keyword in part_code_ is matched anywhere in the part code, description or spec. The
        // three ORed likes sit in their own AND branch, so a match on any one still stays under
        // the corp filter.
        SqlWhere sqlWhere = where.AND();
        if (headIn.hasValue("part_code_")) {
            sqlWhere.like("p.Code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).
                    or().like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).
                    or().like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("ym_")) {
            where.eq("d.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("d.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("d.dept_code_", headIn.getString("dept_code_"));
        }
        // maxRecord, when given, caps the number of rows the query returns.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // The order clause is added after where.build(), so it follows the generated WHERE text.
        ds.add("order by d.part_code_");
        ds.openReadonly();
        // Department and process names come from batch caches keyed by dept_code_ and proc_code_
        // and are written onto each fetched row.
        BatchCache<DeptEntity> items = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> items2 = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            String deptCode = ds.getString("dept_code_");
            String procCode = ds.getString("proc_code_");
            ds.setValue("dept_name_", items.getOrDefault(DeptEntity::getName_, deptCode));
            ds.setValue("proc_name_", items2.getOrDefault(BomProcessEntity::getName_, procCode));
        }

        return ds.setState(1);
    }

    /**
     * Both month and department are required, because together they form the key of the single
     * total record opened below. A key with no record raises a validation error.
     */
    public DataSet downloadTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String deptCode = headIn.getString("dept_code_");

        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("部门不允许为空！"), Utils.isEmpty(deptCode));

        EntityOne<StockProcessTotalEntity> entity = EntityOne.open(handle, StockProcessTotalEntity.class,
                ym, deptCode)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("工费明细不存在！")));
        DataSet dataSet = entity.dataSet().disableStorage();
        BatchCache<DeptEntity> deptItems = EntityQuery.findBatch(handle, DeptEntity.class);
        // Only the current row gets dept_name_, which is the single record opened by key.
        dataSet.setValue("dept_name_", deptItems.getOrDefault(DeptEntity::getName_, deptCode));
        return dataSet.setOk();
    }

    /**
     * The three amounts are rounded to the corp's cost precision before the negativity checks, so
     * the checks and the spread below use the rounded values.
     */
    public DataSet modifyTotal(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        int pointUP = CostCalMethod.getPoint(handle);
        String ym = headIn.getString("ym_");
        String deptCode = headIn.getString("dept_code_");
        double laborCost = Utils.roundTo(headIn.getDouble("labor_cost_"), pointUP);
        double makeCost = Utils.roundTo(headIn.getDouble("make_cost_"), pointUP);
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);

        DataValidateException.stopRun(Lang.as("年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("部门代码不允许为空！"), Utils.isEmpty(deptCode));
        DataValidateException.stopRun(Lang.as("工费不允许为负数！"), laborCost < 0);
        DataValidateException.stopRun(Lang.as("制造费用不允许为负数！"), makeCost < 0);
        DataValidateException.stopRun(Lang.as("制造费用不允许为负数！"), otherCost < 0);
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<StockProcessTotalEntity> total = EntityOne.open(handle, StockProcessTotalEntity.class,
                    ym, deptCode)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("工费明细不存在，无法修改！")));
            total.update(en -> {
                en.setLabor_cost_(laborCost);
                en.setMake_cost_(makeCost);
                en.setOther_cost_(otherCost);
                // Rates are cost per unit of total_num_, e.g. labor 1000 over 400 units gives 2.5.
                // A zero or negative total_num_ sets every rate to 0 instead of dividing.
                if (en.getTotal_num_() > 0) {
                    en.setLabor_cost_rate_(Utils.roundTo(en.getLabor_cost_() / en.getTotal_num_(), -2));
                    en.setMake_cost_rate_(Utils.roundTo(en.getMake_cost_() / en.getTotal_num_(), -2));
                    en.setOther_cost_rate_(Utils.roundTo(en.getOther_cost_() / en.getTotal_num_(), -2));
                } else {
                    en.setLabor_cost_rate_(0D);
                    en.setMake_cost_rate_(0D);
                    en.setOther_cost_rate_(0D);
                }
            });
            // totalNum is read after the update and is the divisor for every detail's share.
            double totalNum = total.get().getTotal_num_();
            double sumLaborAmount = 0, sumMakeAmount = 0, sumOtherAmount = 0;
            EntityMany<StockProcessDetailEntity> details = EntityMany.open(handle, StockProcessDetailEntity.class,
                    (Consumer<SqlWhere>) where -> {
                        where.eq("ym_", ym);
                        where.eq("dept_code_", deptCode);
                    });
            // i counts from 1, so i == max marks the last detail row.
            int max = details.size();
            int i = 1;
            for (StockProcessDetailEntity detail : details) {
                double laborAmount = 0, makeAmount = 0, otherAmount = 0;
                // Each share is cost / totalNum * share_num_, rounded. When totalNum is 0, every
                // computed share is 0, so the remainder branch hands the whole cost to the last
                // row.
                laborAmount = totalNum == 0 ? 0 : Utils.roundTo(laborCost / totalNum * detail.getShare_num_(), pointUP);
                makeAmount = totalNum == 0 ? 0 : Utils.roundTo(makeCost / totalNum * detail.getShare_num_(), pointUP);
                otherAmount = totalNum == 0 ? 0 : Utils.roundTo(otherCost / totalNum * detail.getShare_num_(), pointUP);

                // Worked case with labor 100, totalNum 3, three rows of share 1 and 2 decimals.
                // Each share is 33.33. Row 1 reaches a running sum of 33.33 and row 2 reaches
                // 66.66. Row 3 is last and takes 100 - 66.66 = 33.34, so the rows add up exactly
                // to 100.
                double cenNumLabor = Utils.roundTo(sumLaborAmount + laborAmount, pointUP);
                double cenNumMake = Utils.roundTo(sumMakeAmount + makeAmount, pointUP);
                double cenNumOther = Utils.roundTo(sumOtherAmount + otherAmount, pointUP);

                // the last detail (or the one reaching the total) takes the remainder to avoid rounding drift
                if ((i < max) && (cenNumLabor < laborCost)) {
                    detail.setLabor_cost_(laborAmount);
                    sumLaborAmount = cenNumLabor;
                } else {
                    detail.setLabor_cost_(Utils.roundTo(laborCost - sumLaborAmount, pointUP));
                    sumLaborAmount = laborCost;
                }

                if ((i < max) && (cenNumMake < makeCost)) {
                    detail.setMake_cost_(makeAmount);
                    sumMakeAmount = cenNumMake;
                } else {
                    detail.setMake_cost_(Utils.roundTo(makeCost - sumMakeAmount, pointUP));
                    sumMakeAmount = makeCost;
                }

                if ((i < max) && (cenNumOther < otherCost)) {
                    detail.setOther_cost_(otherAmount);
                    sumOtherAmount = cenNumOther;
                } else {
                    detail.setOther_cost_(Utils.roundTo(otherCost - sumOtherAmount, pointUP));
                    sumOtherAmount = otherCost;
                }
                // Each detail is saved as soon as its three amounts are set, inside the open
                // transaction.
                detail.post();
                i++;
            }

            // A DataQueryException or other exception thrown before this line leaves the
            // transaction uncommitted when the try block closes.
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
