/*
 * Builds monthly sales-profit statistics for the caller's corporation from stock cost detail lines
 * of types BC, BE, AG and AI. Each public method reads one cost month and returns a read-only
 * DataSet with state 1. The summary methods group by part, customer and salesperson, brand,
 * salesperson or first-level class. They add up amounts, quantities and costs, with the sign set
 * by the first letter of the document number, and then derive profit and profit rate for each row.
 * search instead returns the detail lines, gets order unit costs for its BC lines from
 * searchExpectDiff, and keeps running totals on the head row.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
public class SvrProSalesStatistics implements IService {
    /**
     * Turns salesperson codes into names for searchCus and searchSales. It is injected by Spring,
     * so the class has to come from the container as a bean for this field to be set.
     */
    @Autowired
    private UserList userList;

    /**
     * Summarises one month per part code. YM_ is required; without it stopRun throws
     * DataValidateException before any query runs. The optional filters are a keyword in
     * part_code_, a class path in partClass, an exact Brand_ and a row cap in maxRecord.
     */
    public DataSet searchPart(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        String ym = headIn.getString("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,");
        // Lines whose document number starts with B add to the sum and all other lines subtract
        // from it. For example, a B line with out_amount_ 100 and a non-B line with 30 give
        // BCAmount 70. num_ and amount_ follow the same rule.
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.out_amount_ else -t.out_amount_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.cost_amount_  else -t.cost_amount_ end) as amount_");
        ds.add("from %s t", "t_stock_cost_detail");
        // The inner join leaves out cost lines whose part code has no PartInfo row in the same
        // corporation, so these totals cover only parts found there.
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).eq("ym_", ym);
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        // The keyword conditions sit in their own group joined by AND. This keeps the ORed matches
        // on part code, description and spec from widening the corporation, month and type
        // conditions.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // The class path is split on "->" and each level present narrows the match. For
            // example, "A->B" filters Class1_ and Class2_ only, and any level after the third is
            // ignored.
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
        // maxRecord caps the number of rows the query returns.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // The group by clause is appended only after where.build(), because the WHERE text has to
        // come before it in the SQL.
        ds.add("group by t.part_code_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            // The rate is a percentage rounded to two decimals, and it is 0 when BCAmount is 0 so
            // the code never divides by zero. For example, BCAmount 200 and amount_ 150 give
            // profit 50 and rate 25.00.
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
        }
        return ds.setState(1);
    }

    /**
     * Lists the single cost lines of one month, sorted by document and item. Unlike the summary
     * methods, it reads the month from ym_ without checking it and keeps every amount with its
     * stored sign. The direction of AI and AG lines is applied later, when profit and the head
     * totals are worked out.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.tb_no_,t.it_,t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.num_,t.cost_inup_ as lastup_,t.cost_amount_ as amount_,");
        ds.add("t.num_,t.out_amount_ as BCAmount,t.obj_code_,t.tb_");
        ds.add("from %s t", "t_stock_cost_detail");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).eq("ym_", ym);
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        // Every filter here is an exact match except brand_, which matches on "contains".
        // cus_code_ is compared with the stored obj_code_.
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
        where.build();
        ds.add("order by tb_no_,it_");
        ds.openReadonly();
        // Only BC document numbers go to the expected-cost lookup, so lines of other types are
        // never queried there.
        List<String> bcNo = ds.records().stream().filter(f -> f.getString("tb_").equals(TBType.BC.name()))
                .map(m -> m.getString("tb_no_")).toList();
        Map<String, Double> map = searchExpectDiff(handle, bcNo);
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Totals build up on the head row of the result while the rows are fetched.
        DataRow head = ds.head();
        while (ds.fetch()) {
            String cusCode = ds.getString("obj_code_");
            // Shows the customer's short name when the cache finds the code, and falls back to the
            // raw code when it does not.
            cusCache.get(cusCode).ifPresentOrElse(
                    item -> ds.setValue("CusName", item.getShortName_()),
                    () -> ds.setValue("CusName", cusCode));
            double bcAmount = ds.getDouble("BCAmount");
            double amount = ds.getDouble("amount_");
            // Uses the same key format that searchExpectDiff builds: document number, a backtick,
            // then item number. If either side changes, every lookup misses and expectAmount
            // becomes 0.
            String key = ds.getString("tb_no_") + "`" + ds.getString("it_");
            // Only BC lines were looked up, so other rows get an expectAmount of 0. With num_ 3
            // and CostUP_ 12.5 the result is 37.50, and expectDiff is then amount_ minus 37.50.
            ds.setValue("expectAmount", Utils.roundTo(ds.getDouble("num_") * map.getOrDefault(key, 0.0D), -2));
            ds.setValue("expectDiff", ds.getDouble("amount_") - ds.getDouble("expectAmount"));
            // These are read back after being set, so the totals below use the stored, rounded
            // values.
            double expectAmount = ds.getDouble("expectAmount");
            double expectDiff = ds.getDouble("expectDiff");
            // The sales unit price is BCAmount divided by num_ and rounded to a whole number; for
            // example, 100 over 3 units gives 33. When num_ is 0 the step is skipped and inup_ is
            // left unset.
            if (ds.getDouble("num_") != 0) {
                ds.setValue("inup_", Utils.roundTo(bcAmount / ds.getDouble("num_"), 0));
            }
            // AI and AG lines count against the results: their profit is cost minus sales, and
            // each head total is reduced by them, while BC and BE lines add to the totals. For
            // example, a BC line of 5 units and an AI line of 2 units leave numTotal at 3. Profit
            // and totals are rounded to four decimals.
            if (ds.getString("tb_").equals(TBType.AI.name()) || ds.getString("tb_").equals(TBType.AG.name())) {
                ds.setValue("profit", Utils.roundTo(amount - bcAmount, -4));
                ds.setValue("profitRate", bcAmount == 0 ? 0 : Utils.roundTo((amount - bcAmount) / bcAmount * 100, -2));
                head.setValue("numTotal", Utils.roundTo(head.getDouble("numTotal") - ds.getDouble("num_"), -4));
                head.setValue("BCAmountTotal", Utils.roundTo(head.getDouble("BCAmountTotal") - bcAmount, -4));
                head.setValue("amountTotal", Utils.roundTo(head.getDouble("amountTotal") - amount, -4));
                head.setValue("expectAmountTotal", Utils.roundTo(head.getDouble("expectAmountTotal") - expectAmount, -4));
                head.setValue("expectDiffTotal", Utils.roundTo(head.getDouble("expectDiffTotal") - expectDiff, -4));
            } else {
                ds.setValue("profit", Utils.roundTo(bcAmount - amount, -4));
                ds.setValue("profitRate", bcAmount == 0 ? 0 : Utils.roundTo((bcAmount - amount) / bcAmount * 100, -2));
                head.setValue("numTotal", Utils.roundTo(head.getDouble("numTotal") + ds.getDouble("num_"), -4));
                head.setValue("BCAmountTotal", Utils.roundTo(head.getDouble("BCAmountTotal") + bcAmount, -4));
                head.setValue("amountTotal", Utils.roundTo(head.getDouble("amountTotal") + amount, -4));
                head.setValue("expectAmountTotal", Utils.roundTo(head.getDouble("expectAmountTotal") + expectAmount, -4));
                head.setValue("expectDiffTotal", Utils.roundTo(head.getDouble("expectDiffTotal") + expectDiff, -4));
            }
        }
        return ds.setState(1);
    }

    /**
     * Returns the order unit cost (CostUP_) for each line of the given BC documents, keyed by
     * document number and item joined with a backtick. An empty or null list returns an empty
     * immutable map without a query, so no IN clause with no values is built.
     */
    private Map<String, Double> searchExpectDiff(IHandle handle, List<String> bcNo) {
        if (Utils.isEmpty(bcNo)) {
            return Map.of();
        }
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select bc.TBNo_,bc.It_,od.CostUP_");
        ds.add("from %s bc", "TranB1B");
        // Each TranB1B line joins the order line it refers to through OrdNo_ and OrdIt_. Lines
        // with no matching order line get no entry, and search then treats them as 0.
        ds.add("inner join %s od on bc.CorpNo_=od.CorpNo_ and bc.OrdNo_=od.TBNo_ and bc.OrdIt_=od.It_", "OrdB");
        ds.addWhere()
                .eq("bc.CorpNo_", handle.getCorpNo())
                .in("bc.TBNo_", bcNo)
                .build();
        ds.openReadonly();
        // Collectors.toMap throws IllegalStateException when the same TBNo_ and It_ pair occurs
        // twice, so every result row must have a different key.
        return ds.records().stream().collect(Collectors.toMap(
                t -> t.getString("TBNo_") + "`" + t.getString("It_"),
                t -> t.getDouble("CostUP_")));
    }

    /**
     * Groups by customer and salesperson. YM_ is required.
     */
    public DataSet searchCus(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        String ym = headIn.getString("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.sales_code_,t.obj_code_,count(distinct obj_code_) as cus_num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.out_amount_ else -t.out_amount_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.cost_amount_  else -t.cost_amount_ end) as amount_");
        ds.add("from %s t", "t_stock_cost_detail");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("t.ym_", ym);
        where.in("tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        // The filter keys here are cusCode_ and SalesCode_, which are spelled differently from
        // search's cus_code_ and sales_code_.
        if (headIn.hasValue("cusCode_")) {
            where.eq("obj_code_", headIn.getString("cusCode_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            where.eq("sales_code_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // Each customer and salesperson pair gets its own row, so a customer served by two
        // salespeople appears twice. There is no PartInfo join here, so every matching cost line
        // is counted.
        ds.add("group by obj_code_,sales_code_");
        ds.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (ds.fetch()) {
            String cusCode = ds.getString("obj_code_");
            cusCache.get(cusCode).ifPresentOrElse(
                    item -> ds.setValue("CusName", item.getShortName_()),
                    () -> ds.setValue("CusName", cusCode));
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            // Salesperson codes become names through the injected user list.
            ds.setValue("sales_name_", userList.getName(ds.getString("sales_code_")));
        }
        return ds.setState(1);
    }

    /**
     * Summarises one month per brand, with the same required YM_, signed sums and profit rules as
     * searchPart. Brand_ is an exact filter.
     */
    public DataSet searchBrand(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        String ym = headIn.getString("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Brand_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.out_amount_ else -t.out_amount_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.cost_amount_  else -t.cost_amount_ end) as amount_");
        ds.add("from %s t", "t_stock_cost_detail");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).eq("ym_", ym);
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.add("group by p.Brand_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
        }
        return ds.setState(1);
    }

    /**
     * Summarises one month per salesperson. YM_ is read first and then checked with Utils.isEmpty,
     * which throws DataValidateException when it is empty. cus_num_ counts the distinct obj_code_
     * values among each salesperson's lines.
     */
    public DataSet searchSales(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), Utils.isEmpty(ym));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.sales_code_,count(distinct obj_code_) as cus_num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.out_amount_ else -t.out_amount_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.cost_amount_  else -t.cost_amount_ end) as amount_");
        ds.add("from %s t", "t_stock_cost_detail");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).eq("t.ym_", ym);
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("SalesCode_")) {
            where.eq("t.sales_code_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.add("group by t.sales_code_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            ds.setValue("sales_name_", userList.getName(ds.getString("sales_code_")));
        }
        return ds.setState(1);
    }

    /**
     * Summarises one month per first-level class, with the same required YM_, signed sums and
     * profit rules as searchPart. Class_ takes the same "->" path as partClass does there.
     */
    public DataSet searchClass1(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("成本年月不允许为空"), !headIn.hasValue("YM_"));
        String ym = headIn.getString("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Class1_,p.Class2_,p.Class3_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.out_amount_ else -t.out_amount_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.cost_amount_  else -t.cost_amount_ end) as amount_");
        ds.add("from %s t", "t_stock_cost_detail");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo()).eq("ym_", ym);
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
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
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // The grouping is by Class1_ only. A longer Class_ path changes which lines are added up,
        // but the rows are still one per first-level class.
        ds.add("group by p.Class1_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
        }
        return ds.setState(1);
    }
}
