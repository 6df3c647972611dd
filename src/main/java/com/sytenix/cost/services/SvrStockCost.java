/*
 * Serves stock-cost queries and actions for one company (taken from handle.getCorpNo()), mostly
 * for a single cost month. The searchDetail and searchTotal methods read the monthly cost detail
 * and per-part totals, joined to PartInfo, and add in/out columns, head totals and a variance
 * against standard cost. The costCalculate method checks the month, then queues one calculation
 * message per BOM level in a MessageGroup and starts it. The createTBTotal method rolls the
 * month's detail up by tb_ into TBCostTotalEntity rows, and searchTBTotal lists them. The
 * createAcc method reads those rows to send voucher requests, and createTBTotal refuses to rebuild
 * them once any row carries an acc_no_.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueInitException;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockAccTotalEntity;
import com.sytenix.cost.entity.StockCostDetailEntity;
import com.sytenix.cost.entity.StockInitCostEntity;
import com.sytenix.cost.queue.QueueStockCostTotal;
import com.sytenix.trade.entity.TBCostTotalEntity;
import com.sytenix.trade.queue.data.StockCostTotalData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.Aclockedset;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Holds no fields: every method builds its own queries or entities from the handle it is given, so
 * calls do not share state through the instance.
 */
@Component
public class SvrStockCost implements IService {

    /**
     * Requires ym_. Because of the inner join, detail rows whose part code has no PartInfo row for
     * the same company are left out of the result.
     */
    public DataSet searchDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.cost_inup_,t.num_,t.ym_,t.cost_amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.cw_code_,t.tb_no_,t.it_,t.type_");
        ds.add("from %s t", "t_stock_cost_detail");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).eq("t.ym_", ym);
        // The keyword goes into its own AND group, so its three LIKE tests on code, description
        // and spec are ORed only with each other and the other filters still apply to every row.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or() //
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or() //
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // Splits the class path on "->". For example "A->B" filters Class1_=A and Class2_=B
            // and leaves Class3_ open, and a value without "->" filters only Class1_.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1) where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2) where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("Brand_"))
            where.eq("p.Brand_", headIn.getString("Brand_"));

        if (headIn.hasValue("cw_code_"))
            where.eq("t.cw_code_", headIn.getString("cw_code_"));

        if (headIn.hasValue("tb_no_"))
            where.eq("t.tb_no_", headIn.getString("tb_no_"));

        if (headIn.hasValue("tb_"))
            where.eq("t.tb_", headIn.getString("tb_"));

        // Caps the number of rows the query returns; without maxRecord no limit is set here.
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));

        where.build();
        // Added after where.build() so the ordering follows the generated WHERE clause.
        ds.add("order by t.part_code_");
        ds.openReadonly();
        DataRow head = ds.head();
        // A true type_ puts the row's quantity and amount in the in-columns, and false puts them
        // in the out-columns. Each running head total is rounded to four decimals after every
        // addition, so 1.23456 then +2 gives 1.2346 then 3.2346.
        while (ds.fetch()) {
            double amount = ds.getDouble("cost_amount_");
            if (ds.getBoolean("type_")) {
                ds.setValue("inNum_", ds.getDouble("num_"));
                ds.setValue("inAmount_", amount);
                head.setValue("inAmountTotal", Utils.roundTo(head.getDouble("inAmountTotal") + amount, -4));
            } else {
                ds.setValue("outNum_", ds.getDouble("num_"));
                ds.setValue("outAmount_", amount);
                head.setValue("outAmountTotal", Utils.roundTo(head.getDouble("outAmountTotal") + amount, -4));
            }
        }
        return ds.setState(1);
    }

    /**
     * Requires ym_ and returns one joined row per stored total. It adds the standard cost, the
     * variance rate and the summed in/out quantity and amount to each row.
     */
    public DataSet searchTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.inup_,t.stock_,t.ym_,t.amount_,t.init_stock_,");
        ds.add("t.init_inup_,t.init_amount_,t.WAP_,t.num_AB_,t.amount_AB_,t.num_BC_,t.amount_BC_,t.num_BE_,");
        ds.add("t.amount_BE_,t.num_BG_,t.amount_BG_,t.cost_amount_BG_,t.num_AG_,t.amount_AG_,t.cost_amount_AG_,");
        ds.add("t.num_AI_,t.amount_AI_,t.cost_amount_AI_,t.num_AO_,t.amount_AO_,t.num_BO_,t.amount_BO_,p.Brand_,");
        ds.add("p.Class1_,p.Class2_,p.Class3_,t.cw_code_,t.num_AE_,t.amount_AE_,t.adjust_amount_,p.InUP_ as part_inup_,");
        ds.add("t.num_BA_,t.amount_BA_,t.num_AD_,t.amount_AD_,t.num_BI_,t.amount_BI_,t.num_AL_,t.amount_AL_,");
        ds.add("t.num_BR_,t.amount_BR_,t.num_AH_,t.amount_AH_");
        ds.add("from %s t", "t_stock_cost_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.ym_", ym);

        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or() //
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or() //
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        // PartSource_ is compared as an integer, unlike the string filters around it.
        if (headIn.hasValue("PartSource_"))
            where.eq("p.PartSource_", headIn.getInt("PartSource_"));

        if (headIn.hasValue("partClass")) {
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1) where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2) where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("Brand_"))
            where.eq("p.Brand_", headIn.getString("Brand_"));

        if (headIn.hasValue("cw_code_"))
            where.eq("t.cw_code_", headIn.getString("cw_code_"));

        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));

        where.build();
        ds.openReadonly();

        // The distinct part codes only decide whether standard costs are loaded at all. The
        // Productcost load below reads the whole month, not just these codes.
        List<String> partCodes = ds.records().stream()
                .map(m -> m.getString("part_code_"))
                .distinct().toList();

        Map<String, Double> map = new HashMap<>();
        if (!Utils.isEmpty(partCodes)) {
            // Maps part code to TotalUP_. Collectors.toMap throws IllegalStateException if two
            // Productcost rows for the month share a part code.
            map = EntityMany.open(handle, Productcost.class, ym).stream() //
                    .collect(Collectors.toMap(Productcost::getPartCode_, Productcost::getTotalUP_));
        }

        while (ds.fetch()) {
            double inup = ds.getDouble("inup_");
            // Parts with no standard cost for the month get 0.0, which sends them to the 100
            // branch below.
            double standardCost = map.getOrDefault(ds.getString("part_code_"), 0.0d);
            // Worked example: inup 12 against standard 10 gives (12-10)/10*100 = 20. Inup 8 gives
            // -20, and abs makes that 20 as well, so the rate shows size only, not direction.
            double costVarianceRate = standardCost == 0 ? 100 // 无标准成本默认100%
                    : Math.abs(Utils.roundTo((inup - standardCost) / standardCost * 100, -2)); //保留两位小数
            ds.setValue("standard_cost_", standardCost); // 标准成本
            ds.setValue("cost_variance_rate_", costVarianceRate); // 成本差异率

            if (headIn.hasValue("variance_rate_")) {
                int varianceRate = headIn.getInt("variance_rate_");
                // Example: a rate of 20 is removed when variance_rate_ is 0 or 2 and kept when it
                // is 1.
                boolean bool1 = varianceRate == 0 && costVarianceRate > 10;
                // Rows outside the chosen band are removed: 0 keeps rates up to 10, 1 keeps above 10
                // up to 30, 2 keeps above 30, and any other value keeps every row. A part with no
                // standard cost has rate 100, so only band 2 keeps it.
                boolean bool2 = varianceRate == 1 && (costVarianceRate <= 10 || costVarianceRate > 30);
                boolean bool3 = varianceRate == 2 && costVarianceRate <= 30;
                if (bool1 || bool2 || bool3) {
                    // Removed rows skip the in/out calculation below, because continue moves
                    // straight to the next fetch.
                    ds.delete();
                    continue;
                }
            }
            // 计算
            double inNum = Utils.roundTo(ds.getDouble("num_AB_") + ds.getDouble("num_AO_") +
                    ds.getDouble("num_AG_") + ds.getDouble("num_AI_") + ds.getDouble("num_AD_") +
                    ds.getDouble("num_AL_"), -2);

            double inAmount = Utils.roundTo(ds.getDouble("amount_AB_") + ds.getDouble("amount_AO_") +
                    ds.getDouble("amount_AG_") + ds.getDouble("amount_AI_") + ds.getDouble("amount_AD_") +
                    ds.getDouble("amount_AL_"), -2);

            double outNum = Utils.roundTo(ds.getDouble("num_BC_") + ds.getDouble("num_BE_") +
                    ds.getDouble("num_BG_") + ds.getDouble("num_BO_") + ds.getDouble("num_BA_") +
                    ds.getDouble("num_BI_"), -2);

            double outAmount = Utils.roundTo(ds.getDouble("amount_BC_") + ds.getDouble("amount_BE_") +
                    ds.getDouble("amount_BG_") + ds.getDouble("amount_BO_") + ds.getDouble("amount_BA_") +
                    ds.getDouble("amount_BI_"), -2);

            ds.setValue("in_num_", inNum); // 入库数量
            ds.setValue("in_amount_", inAmount); // 入库金额
            ds.setValue("out_num_", outNum); // 出库数量
            ds.setValue("out_amount_", outAmount); // 出库金额
        }
        return ds.setState(1);
    }

    /**
     * Steps run in order: validate the month, open a message group, queue the level messages, log
     * the action, then start the group. A failed check throws before any group is created.
     */
    public DataSet costCalculate(IHandle handle, DataRow headIn) throws DataValidateException, QueueInitException, DataQueryException {
        //1.计算前判断前置条件
        String ym = headIn.getString("ym_");//年月
        // The first day of the month is compared with the opening month below.
        Datetime startTime = new Datetime(ym).toMonthBof();//当前年月第一天
        // 业务是否已经关账
        TAppACLockedSet.checkBusinessColse(handle, ym);
        // Reads at most one opening-cost row. If none exists, initYm stays empty and no lower
        // bound on the month is enforced.
        EntityOne<StockInitCostEntity> entityInit = EntityOne.open(handle, StockInitCostEntity.class, sql -> sql.sqlText().setMaximum(1));
        String initYm = "";
        if (entityInit.isPresent()) {
            initYm = entityInit.get().getYm_();//期初年月
            Datetime initTime = new Datetime(initYm);//期初年月
            //计算年月不能早于期初年月
            if (startTime.subtract(Datetime.DateType.Month, initTime) < 0)
                throw new DataValidateException(String.format(Lang.as("计算年月 %s 小于期初年月 %s，无法计算"), ym, initYm));
        }

        //2.开启接收消息组
        String project = String.format("%s%s(%s)", Lang.as("存货成本计算"), new FastDate(), handle.getCorpNo());
        // Items are added to the initialized group, and it is started only after the log entry is
        // written.
        MessageGroup group = new MessageGroup(handle, project).init();

        //3.发消息开始计算
        sendMessage(handle, group, ym, getMaxLevel(handle));

        //4.添加日志
        String log = String.format(Lang.as("%s 点击了 %s"), handle.getSession().getUserName(), Lang.as("存货成本计算"));
        HistoryLevel.General.append(handle, HistoryType.操作日志, log);

        //5.启动消息组
        group.start();
        return new DataSet().setState(1);
    }

    /**
     * 按BOM层级分层发送计算消息，每层消息加入消息组后切换到下一组
     *
     * @param handle   句柄
     * @param group    队列组
     * @param ym       计算年月
     * @param maxLevel 最大层级
     * @throws DataQueryException 查询失败异常
     */
    private void sendMessage(IHandle handle, MessageGroup group, String ym, int maxLevel) throws DataQueryException {
        // Runs from level 0 up to and including maxLevel, so a maxLevel of 2 queues levels 0, 1
        // and 2. Each message also carries maxLevel. The next() call after each item puts every
        // level in its own step of the group.
        for (int i = 0; i < maxLevel + 1; i++) {
            StockCostTotalData data = new StockCostTotalData(ym, i, maxLevel);
            // The queue bean is looked up from Spring on every pass.
            QueueStockCostTotal queue = SpringBean.get(QueueStockCostTotal.class);
            group.addItem(queue.getToLocal(handle, data));
            group.next();
        }
    }


    /**
     * Takes the largest BomLevel_ among the company's parts whose Classify_ is not 1. With no row
     * returned it yields 0, so sendMessage still queues a single level-0 message.
     */
    private int getMaxLevel(IHandle handle) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select Max(BomLevel_) as level from %s", "PartInfo");
        mq.addWhere().eq("CorpNo_", handle.getCorpNo()).neq("Classify_", 1).build();
        mq.openReadonly();
        return mq.eof() ? 0 : mq.getInt("level");
    }

    /**
     * Unlike the other searches, ym_ is optional here, so without it rows from every month are
     * returned.
     */
    public DataSet searchAcc(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.ym_,t.tb_no_,t.it_,t.part_code_,t.num_,p.Desc_,p.Spec_,p.Unit_,");
        ds.add("t.amount_,t.work_amount_,t.make_amount_,t.ac_no_,t.to_acc_");
        ds.add("from %s t", "t_stock_acc_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("p.Code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or() //
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or() //
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        // to_acc_ is read as a StockAccTotalEntity.AccNoEnum value before comparing.
        if (headIn.hasValue("to_acc_"))
            where.eq("t.to_acc_", headIn.getEnum("to_acc_", StockAccTotalEntity.AccNoEnum.class));

        if (headIn.hasValue("ym_"))
            where.eq("t.ym_", headIn.getString("ym_"));

        if (headIn.hasValue("tb_no_"))
            where.eq("t.tb_no_", headIn.getString("tb_no_"));

        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));

        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Needs ym_, a lock record for that month with getLocked_() true, and no details already
     * transferred to accounting. Only then does it queue one voucher request per tb_ summary row.
     */
    public DataSet createAcc(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("年月为空，无法生成凭证！"), Utils.isEmpty(ym));
        // 判断是否关账
        EntityOne<Aclockedset> aclockOne = EntityOne.open(handle, Aclockedset.class, ym);
        // Throws when the lock row is missing or unlocked. The message carries a link to the
        // lock-settings page.
        DataValidateException.stopRun(String.format(Lang.as("%s 业务未关账，请在 %s系统关账设置%s 关账后再生成待抛转凭证！"), ym, "<a href='TFrmACLockedSet'>", "</a>"),
                aclockOne.isEmpty() || !aclockOne.get().getLocked_());//false没关账

        // 本月是否已有明细抛转至财务
        ITransferAcc bean = ITransferAcc.getBean(TBType.FD);
        // When no transfer bean exists for TBType.FD, this check is skipped, the loop below sends
        // nothing, and the method still returns OK.
        if (bean != null && bean.isToAcc(handle, ym))
            throw new DataValidateException(Lang.as("本月存在已抛转至财务的明细，不允许执行此操作！"));

        // The commit runs only after every row has been sent. An exception leaves the
        // try-with-resources block without reaching commit.
        try (Transaction tx = new Transaction(handle)) {
            // 按单别生成待抛转凭证
            EntityMany<TBCostTotalEntity> entityMany = EntityMany.open(handle, TBCostTotalEntity.class, ym);
            for (TBCostTotalEntity entity : entityMany) {
                // The document number joins "FD", the row's tb_ and the month string. Its date is
                // the last day of ym, and its state is 生效.
                String tbNo = TBType.FD.name() + entity.getTb_() + ym;
                if (bean != null)
                    bean.sendToAccQueue(handle, tbNo, new Datetime(ym).toMonthEof().toFastDate(), TBType.FD, AcSourceDataEntity.TbStateEnum.生效);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Requires ym_ and optionally narrows to one tb_.
     */
    public DataSet searchTBTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));

        EntityMany<TBCostTotalEntity> entityMany = EntityMany.open(handle, TBCostTotalEntity.class, sql -> {
            sql.eq("ym_", ym);
            if (headIn.hasValue("tb_"))
                sql.eq("tb_", headIn.getString("tb_"));
        });
        // Each row's tb_name_ comes from TBType.of(tb_).title(). It is set on the same data set
        // that the method returns.
        DataSet data = entityMany.dataSet().disableStorage();
        while (data.fetch())
            data.setValue("tb_name_", TBType.of(data.getString("tb_")).title());
        return entityMany.dataSet().setOk();
    }

    /**
     * 按单别汇总本月存货成本明细，写入单别成本汇总表；已生成凭证的月份不允许重新汇总
     *
     * @param handle 句柄
     * @param headIn 参数
     * @return 本月成本明细
     * @throws DataValidateException 年月为空或已生成凭证
     */
    public DataSet createTBTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // Rolls the month's cost detail up to one TBCostTotalEntity per tb_, then writes those
        // rows into the summary table.
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        EntityMany<StockCostDetailEntity> entityMany = EntityMany.open(handle, StockCostDetailEntity.class, sql -> sql.eq("ym_", ym));

        // A month with no detail returns at once and leaves any existing summary rows untouched.
        if (entityMany.isEmpty())
            return entityMany.dataSet().setOk();

        Map<String, TBCostTotalEntity> map = new HashMap<>();
        for (StockCostDetailEntity item : entityMany) {
            String tb = item.getTb_();
            double num = item.getNum_();
            double amount = item.getCost_amount_();

            // Example: two AB rows with quantity 2 and amount 10.5, then quantity 3 and amount
            // 4.25, give 5 and 14.75. The first row's values are stored as read, and only the
            // later sums are rounded to four decimals.
            if (map.containsKey(tb)) {
                TBCostTotalEntity totalEntity = map.get(tb);
                totalEntity.setCost_num_(Utils.roundTo(totalEntity.getCost_num_() + num, -4)); // 累加
                totalEntity.setCost_amount_(Utils.roundTo(totalEntity.getCost_amount_() + amount, -4)); // 累加
                map.put(tb, totalEntity);
            } else {
                TBCostTotalEntity totalEntity = new TBCostTotalEntity();
                totalEntity.setYm_(ym);
                totalEntity.setTb_(tb);
                totalEntity.setCost_num_(num);
                totalEntity.setCost_amount_(amount);
                // New summary rows start as not transferred (0).
                totalEntity.setTo_acc_(0);//是否已转凭证，默认0
                map.put(tb,totalEntity);
            }
        }

        List<TBCostTotalEntity> list = map.values().stream().toList();

        // 判断成本表是否生成
        EntityMany<TBCostTotalEntity> entityTotal = EntityMany.open(handle, TBCostTotalEntity.class, ym);
        if (entityTotal.isPresent()) {
            // 生成凭证后不允许重新生成
            for (TBCostTotalEntity item : entityTotal) {
                DataValidateException.stopRun(Lang.as("本月已生成凭证，无法重新汇总！"), Utils.isNotEmpty(item.getAcc_no_()));
            }
            // 未生成凭证支持覆盖原有汇总数据
            entityTotal.deleteAll();
            entityTotal.insert(list);
        } else {
            // 未生成成本年月，直接插入
            entityTotal.insert(list);
        }

        // Returns the detail rows that were summed, not the summary rows that were written.
        return entityMany.dataSet().setOk();
    }

}
