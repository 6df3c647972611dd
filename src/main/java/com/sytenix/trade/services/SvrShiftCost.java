/*
 * Serves the t_shift_cost ledger in two ways. search reads one month of rows for the caller's
 * corporation, joined with PartInfo and narrowed by optional part text, document number, document
 * type, class path and brand. It returns the rows grouped by part, with an opening-balance row
 * before each group. calHistoryInup finds the earliest unlocked accounting period and queues one
 * cost-recalculation message per day, from that period up to today, in a single message group.
 * sendMessage adds those daily items after the group is initialised and before it is started.
 */
package com.sytenix.trade.services;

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
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueInitException;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.trade.queue.QueueCalHistoryCost;
import com.sytenix.trade.queue.data.CalHistoryCostData;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Aclockedset;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.trade.entity.InitCostEntity;

@Component
public class SvrShiftCost implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        // An empty or missing ym_ stops the call here with a validation error, before any query
        // runs.
        DataValidateException.stopRun(Lang.as("查询年月不允许为空!"), Utils.isEmpty(ym));
        // The range covers the whole month that contains ym, from its first day to its last.
        Datetime tbDateFrom = new Datetime(ym).toMonthBof();
        Datetime tbDateTo = new Datetime(ym).toMonthEof();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.tb_no_,t.it_,t.part_code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.lastup_,");
        ds.add("t.num_,t.inup_,t.amount_,t.cost_amount_,t.costup_,t.cost_stock_,t.tb_date_,t.confirm_time_,t.type_,t.UID_,t.tb_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.between("t.tb_date_", tbDateFrom, tbDateTo);
        // The part text filter goes into its own AND group so that its three ORed LIKEs cannot
        // widen the corporation and date conditions.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            // The same text matches anywhere in the part code, the description or the spec.
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or().like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("TBNo_"))
            where.eq("t.tb_no_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TB_"))
            where.eq("t.tb_", headIn.getString("TB_"));
        if (headIn.hasValue("partClass")) {
            // partClass is a path such as "A->B->C". Each level that is present narrows on
            // Class1_, Class2_ and Class3_ in turn, so "A->B" filters on the first two levels
            // only.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        if (headIn.hasValue("Brand_"))
            where.eq("p.Brand_", headIn.getString("Brand_"));
        where.build();
        // Sorting by part and then UID_ keeps each part's rows together and in UID_ order, which
        // the grouping and the opening-balance lookup below rely on.
        ds.add("order by t.part_code_,t.UID_");
        ds.openReadonly();
        // 按产品进行分栏显示
        Map<String, List<DataRow>> groups = ds.records().stream().collect(Collectors.groupingBy(row -> row.getString("part_code_"), LinkedHashMap::new, Collectors.toList()));
        DataSet dataSet = new DataSet();
        for (var entry : groups.entrySet()) {
            String partCode = entry.getKey();
            List<DataRow> data = entry.getValue();
            //插入期初
            int uid = data.get(0).getInt("UID_");
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select cost_amount_,cost_stock_,costup_ from %s", "t_shift_cost");
            SqlWhere before = mq.addWhere();
            before.eq("corp_no_", handle.getCorpNo());
            before.eq("part_code_", partCode);
            // The opening balance is the single latest row before the month's first UID_. This
            // lookup has no date filter, so it can come from any earlier month.
            before.lt("UID_", uid);
            before.build();
            mq.add("order by UID_ desc");
            mq.setMaximum(1);
            mq.openReadonly();
            dataSet.append();
            dataSet.setValue("subject_", Lang.as("期初"));
            // With no earlier ledger row, the part's InitCostEntity supplies the opening values.
            // If that is absent too, the opening row carries only its subject.
            if (mq.eof()) {
                EntityOne<InitCostEntity> entityInit = EntityOne.open(handle, InitCostEntity.class, partCode);
                if (entityInit.isPresent()){
                    InitCostEntity init = entityInit.get();
                    dataSet.setValue("cost_stock_", init.getStock_());
                    dataSet.setValue("cost_amount_", init.getAmount_());
                    // The unit cost is the sum of four component prices rounded to four decimals,
                    // e.g. 1.2 + 0.3 + 0.05 + 0.00004 = 1.55004, which gives 1.55.
                    dataSet.setValue("costup_", Utils.roundTo(init.getPart_oriup_() + init.getWork_oriup_() + init.getCharge_oriup_() + init.getOther_oriup_(), -4));
                }
            } else {
                dataSet.setValue("cost_stock_", mq.getDouble("cost_stock_"));
                dataSet.setValue("cost_amount_", mq.getDouble("cost_amount_"));
                dataSet.setValue("costup_", mq.getDouble("costup_"));
            }
            for (DataRow dataRow : data) {
                dataSet.append();
                // All query columns are copied, then subject_ is replaced by the title of the
                // document type in tb_.
                dataSet.copyRecord(dataRow);
                dataSet.setValue("subject_", TBType.of(dataRow.getString("tb_")).title());
                // type_ true marks an inbound row, whose quantity, price and amount fill the in*
                // columns. Otherwise they fill the out* columns, and the opposite side stays
                // unset.
                if (dataRow.getBoolean("type_")) {
                    dataSet.setValue("inNum_", dataRow.getDouble("num_"));
                    dataSet.setValue("inCost_", dataRow.getDouble("lastup_"));
                    dataSet.setValue("inAmount_", dataRow.getDouble("amount_"));
                } else {
                    dataSet.setValue("outNum_", dataRow.getDouble("num_"));
                    dataSet.setValue("outCost_", dataRow.getDouble("lastup_"));
                    dataSet.setValue("outAmount_", dataRow.getDouble("amount_"));
                }
            }
        }
        return dataSet.setState(1);
    }

    public DataSet calHistoryInup(IHandle handle, DataRow headIn) throws DataQueryException, QueueInitException {
        // Only accounting periods with Locked_ false are loaded.
        EntityMany<Aclockedset>  aclockOne = EntityMany.open(handle, Aclockedset.class, (Consumer<SqlWhere>) where -> {
            where.eq("Locked_", false);
        });
        if (aclockOne.stream().findAny().isEmpty())
            throw new DataQueryException(Lang.as("没有未锁定的会计期间!"));
        //查询最小的期初，根据该期init重新计算所有成本单价的计算，大于该期的不允许更改
        String ym = aclockOne.stream().sorted(Comparator.comparing(aclock -> aclock.getYM_())).toList().get(0).getYM_().toString();
        Datetime startDate = new Datetime(ym);
        //发送消息
        String project = String.format("%s%s(%s)", Lang.as("成本单价重新计算"), new FastDate(), handle.getCorpNo());
        MessageGroup group = new MessageGroup(handle, project).init();
        sendMessage(handle, group, startDate, new FastDate());
        String log = String.format(Lang.as("%s 点击了 %s"), handle.getSession().getUserName(), Lang.as("成本单价重新计算"));
        HistoryLevel.General.append(handle, HistoryType.操作日志, log);
        // The group starts only after every daily item has been added and the operation log has
        // been written.
        group.start();
        return new DataSet().setState(1);
    }

    private void sendMessage(IHandle handle, MessageGroup group, Datetime startDate, FastDate endDate) {
        Datetime start = startDate;
        // The end date is inclusive. If the start is later than today, no items are added at all.
        while (start.compareTo(endDate) <= 0){
            CalHistoryCostData data = new CalHistoryCostData(start);
            QueueCalHistoryCost queue = SpringBean.get(QueueCalHistoryCost.class);
            group.addItem(queue.getToLocal(handle, data));
            start = start.inc(Datetime.DateType.Day, 1);
            // group.next() is called once after each day's item is added.
            group.next();
        }
    }
}
