/*
 * Builds sales gross-profit statistics from the t_shift_cost rows of the caller's corporation,
 * restricted to the document types BC, BE, AG and AI. Five methods, searchPart, searchCus,
 * searchBrand, searchSales and searchClass1, each require a cost month YM_ and limit rows to that
 * calendar month. Each groups the rows by one dimension, adding rows whose tb_no_ starts with 'B'
 * and subtracting all others, then derives profit and profitRate per group. search instead returns
 * detail lines for a date range, gets order cost prices for BC lines through searchExpectDiff, and
 * keeps signed running totals on the dataset head. Customer names come from a batch CusInfoEntity
 * cache and salesperson names from the injected UserList.
 */
package com.sytenix.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

@Component
public class SvrTradeSalesStatistics implements IService {

    /**
     * Name lookup used by searchCus and searchSales to turn each grouped sales_code_ into
     * sales_name_.
     */
    @Autowired
    private UserList userList;

    /**
     * 查询产品代码的成本年月统计销售毛利
     * 
     * @return 成本, 金额
     */
    public DataSet searchPart(IHandle handle, DataRow headIn) throws DataValidateException {
        // stopRun throws DataValidateException with this message when its condition is true, so no
        // query runs unless YM_ has a value.
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,");
        // The sign comes from the first letter of tb_no_, not from tb_: a row whose number starts
        // with 'B' is added and any other row is subtracted. BCAmount is quantity times inup_,
        // while amount_ is summed as stored.
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        // Filters shared by every row are this corporation, the four document types, and the first
        // through last day of the YM_ month. For example, a YM_ in March covers March 1 to March
        // 31.
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        // The like tests go into the group returned by AND(), which keeps the ORed match on code,
        // description and spec in its own clause beside the other filters.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // partClass is a path such as "Tools->Hand->Pliers", which gives Class1_=Tools,
            // Class2_=Hand and Class3_=Pliers. A path of just "Tools" filters Class1_ only, and
            // any segments after the third are ignored.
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
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        where.build();
        // The group by clause is added after where.build(), so it follows the WHERE text in the
        // SQL.
        ds.add("group by t.part_code_");
        ds.openReadonly();
        while (ds.fetch()) {
            // profit is BCAmount minus amount_, and profitRate reads that profit back, so profit
            // must be set first. For example, BCAmount 500 and amount_ 350 give profit 150 and
            // profitRate 30.0. A BCAmount of 0 gives a rate of 0 instead of dividing by zero.
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0
                    : Utils.roundTo((ds.getDouble("profit") / ds.getDouble("BCAmount")) * 100, -2));
        }
        // The dataset is returned with state 1 after every grouped row has its computed columns.
        return ds.setState(1);
    }

    /**
     * 查询客户、客户订单
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // Both dates are read before any hasValue check. The span from From to To may be at most
        // 365 days, so a span of 366 days is rejected.
        Datetime tbDateTo = headIn.getDatetime("TBDate_To"); // 操作日期至
        Datetime tbDateFrom = headIn.getDatetime("TBDate_From");// 操作日期从
        // 判断操作日期查询是否合法
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"),
                tbDateTo.subtract(Datetime.DateType.Day, tbDateFrom) > 365);

        MysqlQuery ds = new MysqlQuery(handle);
        // BCAmount here is num_*inup_ per line and has no sign. The sign is applied later in the
        // loop, based on tb_.
        ds.add("select t.tb_date_,t.tb_no_,t.it_,t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.num_,t.inup_,t.amount_,");
        ds.add("t.num_*t.inup_ as BCAmount,t.obj_code_,t.lastup_,t.tb_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("part_code_")) {
            where.eq("t.part_code_", headIn.getString("part_code_"));
        }
        if (headIn.hasValue("brand_")) {
            where.like("p.Brand_", headIn.getString("brand_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("sales_code_")) {
            where.eq("t.sales_code_", headIn.getString("sales_code_"));
        }
        if (headIn.hasValue("class1_")) {
            where.eq("p.Class1_", headIn.getString("class1_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("cus_code_")) {
            where.eq("t.obj_code_", headIn.getString("cus_code_"));
        }
        // The upper bound is tbDateTo plus one day, so rows dated on the To day fall inside the
        // range.
        if (headIn.hasValue("TBDate_From")) {
            where.between("t.tb_date_", tbDateFrom, tbDateTo.inc(Datetime.DateType.Day, 1));
        }
        where.build();
        ds.add("order by tb_date_,tb_no_,it_");
        ds.openReadonly();
        // Only BC document numbers are collected, because they are the keys searchExpectDiff
        // resolves to order cost prices. A number appears once for each of its lines.
        List<String> bcNo = ds.records().stream().filter(f -> f.getString("tb_").equals(TBType.BC.name()))
                .map(m -> m.getString("tb_no_")).toList();
        Map<String, Double> map = searchExpectDiff(handle, bcNo);
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Totals are kept on the dataset head. Each total starts from what the head already holds
        // and is rounded to 4 decimals after every step.
        DataRow head = ds.head();
        while (ds.fetch()) {
            // 带出客户名称
            String cusCode = ds.getString("obj_code_");
            // The customer's short name is used when the cache finds the code. Otherwise CusName
            // falls back to the code itself.
            cusCache.get(cusCode)
                    .ifPresentOrElse(item -> ds.setValue("CusName", item.getShortName_()),
                            () -> ds.setValue("CusName", cusCode));
            double bcAmount = ds.getDouble("BCAmount");
            double amount = ds.getDouble("amount_");

            // The key tb_no_ + backtick + it_ matches the keys built in searchExpectDiff. Lines
            // with no matching order cost, including every non-BC line, get 0, so their expectDiff
            // equals amount_. For example, num_ 4 and cost price 12.5 give expectAmount 50.00, and
            // with amount_ 45 expectDiff is -5.
            String key = ds.getString("tb_no_") + "`" + ds.getString("it_");
            ds.setValue("expectAmount", Utils.roundTo(ds.getDouble("num_") * map.getOrDefault(key, 0.0D), -2));
            ds.setValue("expectDiff", ds.getDouble("amount_") - ds.getDouble("expectAmount"));

            // These values are read back after being stored, so the totals below use the rounded
            // expectAmount.
            double expectAmount = ds.getDouble("expectAmount");
            double expectDiff = ds.getDouble("expectDiff");

            // AG and AI lines count against the sale: profit is amount minus bcAmount, and every
            // head total is reduced. For example, bcAmount 100 and amount 80 give profit -20 and
            // profitRate -20.0.
            if (ds.getString("tb_").equals(TBType.AI.name()) || ds.getString("tb_").equals(TBType.AG.name())) {
                ds.setValue("profit", Utils.roundTo(amount - bcAmount, -4));
                ds.setValue("profitRate",
                        bcAmount == 0 ? 0 : Utils.roundTo(((amount - bcAmount) / bcAmount) * 100, -2));
                head.setValue("numTotal", Utils.roundTo(head.getDouble("numTotal") - ds.getDouble("num_"), -4));
                head.setValue("BCAmountTotal", Utils.roundTo(head.getDouble("BCAmountTotal") - bcAmount, -4));
                head.setValue("amountTotal", Utils.roundTo(head.getDouble("amountTotal") - amount, -4));

                head.setValue("expectAmountTotal",
                        Utils.roundTo(head.getDouble("expectAmountTotal") - expectAmount, -4));
                head.setValue("expectDiffTotal", Utils.roundTo(head.getDouble("expectDiffTotal") - expectDiff, -4));

            } else {
                // BC and BE lines take profit as bcAmount minus amount and add to every head
                // total. For example, bcAmount 100 and amount 80 give profit 20 and profitRate
                // 20.0.
                ds.setValue("profit", Utils.roundTo(bcAmount - amount, -4));
                ds.setValue("profitRate", bcAmount == 0 ? 0 : Utils.roundTo(((bcAmount - amount) / bcAmount) * 100, -2));
                head.setValue("numTotal", Utils.roundTo(head.getDouble("numTotal") + ds.getDouble("num_"), -4));
                head.setValue("BCAmountTotal", Utils.roundTo(head.getDouble("BCAmountTotal") + bcAmount, -4));
                head.setValue("amountTotal", Utils.roundTo(head.getDouble("amountTotal") + amount, -4));

                head.setValue("expectAmountTotal",
                        Utils.roundTo(head.getDouble("expectAmountTotal") + expectAmount, -4));
                head.setValue("expectDiffTotal", Utils.roundTo(head.getDouble("expectDiffTotal") + expectDiff, -4));
            }
        }
        return ds.setState(1);
    }

    /**
     * 查询预算差额。key（bcTbNo + "`" + bcIt) value: ordb的costup
     */
    private Map<String, Double> searchExpectDiff(IHandle handle, List<String> bcNo) {
        // An empty list returns an empty immutable map without querying, so every lookup in search
        // falls back to 0.
        if (Utils.isEmpty(bcNo)) {
            return Map.of();
        }
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select bc.TBNo_,bc.It_,od.CostUP_");
        ds.add("from %s bc", "TranB1B");
        // Each TranB1B line is joined to its order line in OrdB through OrdNo_ and OrdIt_ to read
        // that line's CostUP_.
        ds.add("inner join %s od on bc.CorpNo_=od.CorpNo_ and bc.OrdNo_=od.TBNo_ and bc.OrdIt_=od.It_",
                "OrdB");
        ds.addWhere().eq("bc.CorpNo_", handle.getCorpNo()).in("bc.TBNo_", bcNo).build();
        ds.openReadonly();
        // Collectors.toMap throws IllegalStateException if two rows produce the same TBNo_/It_
        // key.
        return ds.records().stream().collect(
                Collectors.toMap(t -> t.getString("TBNo_") + "`" + t.getString("It_"), t -> t.getDouble("CostUP_")));
    }

    /**
     * 查询销售客户
     * 
     * @return 成本, 金额
     */
    public DataSet searchCus(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        // There is no PartInfo join here. Rows are summed per customer and salesperson with the
        // same 'B'-prefix sign rule used in searchPart.
        ds.add("select obj_code_,sales_code_,");
        ds.add("sum(case when left(tb_no_,1)='B' then num_ else -num_ end) as num_,");
        ds.add("sum(case when left(tb_no_,1)='B' then inup_*num_ else -inup_*num_ end) as BCAmount,");
        ds.add("sum(case when left(tb_no_,1)='B' then amount_ else -amount_ end) as amount_");
        ds.add("from %s", "t_shift_cost");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.in("tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("cusCode_")) {
            where.eq("obj_code_", headIn.getString("cusCode_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            where.eq("sales_code_", headIn.getString("SalesCode_"));
        }
        where.between("tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        where.build();
        // Rows are aggregated per customer and salesperson. sales_code_ is read from the grouped row.
        ds.add("group by obj_code_,sales_code_");
        ds.openReadonly();

        // One batch cache serves every row, so customer codes repeated across salespeople share
        // it.
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (ds.fetch()) {
            // 带出客户名称
            String cusCode = ds.getString("obj_code_");
            cusCache.get(cusCode)
                    .ifPresentOrElse(item -> ds.setValue("CusName", item.getShortName_()),
                            () -> ds.setValue("CusName", cusCode));
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0
                    : Utils.roundTo((ds.getDouble("profit") / ds.getDouble("BCAmount")) * 100, -2));
            // sales_name_ is set to whatever UserList returns for the grouped sales_code_.
            ds.setValue("sales_name_", userList.getName(ds.getString("sales_code_")));
        }
        return ds.setState(1);
    }

    /**
     * 查询产品品牌
     * 
     * @return 成本, 金额
     */
    public DataSet searchBrand(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Brand_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        // When maxRecord is given, setMaximum caps the number of rows the query returns.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // Parts with the same Brand_ merge into one row, and profit and profitRate are then
        // computed per brand.
        ds.add("group by p.Brand_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0
                    : Utils.roundTo((ds.getDouble("profit") / ds.getDouble("BCAmount")) * 100, -2));
        }
        return ds.setState(1);
    }

    /**
     * 查询销售业务员
     * 
     * @return 成本, 金额
     */
    public DataSet searchSales(IHandle handle, DataRow headIn)
            throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        // cus_num_ counts the distinct customers each salesperson dealt with in the month, and
        // this count has no sign rule.
        ds.add("select t.sales_code_,count(distinct obj_code_) as cus_num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("SalesCode_")) {
            where.eq("t.sales_code_", headIn.getString("SalesCode_"));
        }
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // Each salesperson gets one row, and the loop below adds profit, profitRate and
        // sales_name_.
        ds.add("group by t.sales_code_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0
                    : Utils.roundTo((ds.getDouble("profit") / ds.getDouble("BCAmount")) * 100, -2));
            ds.setValue("sales_name_", userList.getName(ds.getString("sales_code_")));
        }
        return ds.setState(1);
    }

    /**
     * 查询产品分类1
     * 
     * @return 成本, 金额
     */
    public DataSet searchClass1(IHandle handle, DataRow headIn) throws DataValidateException
    {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Class1_,p.Class2_,p.Class3_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        // The filter key here is Class_, not partClass, but the path is split the same way as in
        // searchPart.
        if (headIn.hasValue("Class_")) {
            String[] partClass = headIn.getString("Class_").split("->");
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
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        where.build();
        // Rows are grouped by Class1_ only, so all subclasses under one top class merge into a
        // single row.
        ds.add("group by p.Class1_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0
                    : Utils.roundTo((ds.getDouble("profit") / ds.getDouble("BCAmount")) * 100, -2));
        }
        return ds.setState(1);
    }

}
