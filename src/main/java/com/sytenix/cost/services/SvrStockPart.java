/*
 * Read-only cost queries for stock parts. searchTotal and searchDetail read monthly per-department
 * total and per-part detail rows. searchBADetail and searchADDetail list lines of TranC2H/TranC2B
 * documents for one order line within a date range, then price each line from monthly cost tables.
 * searchProcDetail reads process detail rows for an order line and fills in department and process
 * names. Each method first rejects missing header fields through DataValidateException.stopRun,
 * then loads and decorates its own result. The methods share no state.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockProcessDetailEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.cost.entity.StockCostTotalEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;

/**
 * A Spring bean with no fields, so every call works only from its handle and header arguments.
 */
@Component
public class SvrStockPart implements IService {

    /**
     * Requires ym_. dept_code_, proc_code_ (matched against the department's ProcCode_) and
     * maxRecord narrow the result. The inner join on dept drops total rows whose department code
     * has no dept record in the same corporation. Returns the rows ordered by department with
     * state 1.
     */
    public DataSet searchTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("查询年月不允许为空！"), !headIn.hasValue("ym_"));

        MysqlQuery ds = new MysqlQuery(handle);

        ds.add("select t.ym_,t.dept_code_,t.init_material_cost_,t.init_labor_cost_,t.init_make_cost_,");
        ds.add("t.init_other_cost_,t.in_material_cost_,t.in_labor_cost_,t.in_make_cost_,t.in_other_cost_,");
        ds.add("t.out_material_cost_,t.out_labor_cost_,t.out_make_cost_,t.out_other_cost_,t.end_material_cost_,");
        ds.add("t.end_labor_cost_,t.end_make_cost_,t.end_other_cost_,d.Name_ as dept_name_");
        ds.add("from %s t", "t_stock_part_total");
        ds.add("inner join %s d on t.corp_no_=d.CorpNo_ and t.dept_code_=d.Code_", "dept");

        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo())
                .eq("t.ym_", headIn.getString("ym_"));
        if (headIn.hasValue("dept_code_"))
            where.eq("t.dept_code_", headIn.getString("dept_code_"));
        if (headIn.hasValue("proc_code_"))
            where.eq("d.ProcCode_", headIn.getString("proc_code_"));
        // Caps the row count only when maxRecord is present; otherwise all matching rows are read.
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();

        ds.add("order by t.dept_code_");
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Same filters as searchTotal plus part and document filters. The extra inner join on PartInfo
     * also drops detail rows whose part code has no PartInfo record. No ordering is applied.
     */
    public DataSet searchDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("查询年月不允许为空！"), !headIn.hasValue("ym_"));
        MysqlQuery ds = new MysqlQuery(handle);

        ds.add("select t.ym_,t.dept_code_,t.tb_no_,t.it_,t.part_code_,t.init_material_cost_,t.init_labor_cost_,");
        ds.add("t.init_make_cost_,t.init_other_cost_,t.in_material_cost_,t.in_labor_cost_,t.in_make_cost_,t.in_other_cost_,");
        ds.add("t.out_material_cost_,t.out_labor_cost_,t.out_make_cost_,t.out_other_cost_,t.end_material_cost_,");
        ds.add("t.end_labor_cost_,t.end_make_cost_,t.end_other_cost_,d.Name_ as dept_name_,p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s t", "t_stock_part_detail");
        ds.add("inner join %s d on t.corp_no_=d.CorpNo_ and t.dept_code_=d.Code_", "dept");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");

        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo())
                .eq("t.ym_", headIn.getString("ym_"));
        // The part_code_ keyword is matched with LIKE against code, description or spec. These
        // three are joined by OR inside this AND group, so a match on any one still has to satisfy
        // the corporation and month conditions.
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        // These filters go on the outer where and are ANDed with everything above.
        if (headIn.hasValue("tb_no_"))
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        if (headIn.hasValue("dept_code_"))
            where.eq("t.dept_code_", headIn.getString("dept_code_"));
        if (headIn.hasValue("proc_code_"))
            where.eq("d.ProcCode_", headIn.getString("proc_code_"));
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Requires OrdNo_, OrdIt_, TBDate_From and TBDate_To. Lists lines of BA and AM documents with
     * Status_ 1 for that order line and date range. Each line is priced at the month's weighted
     * average price.
     */
    public DataSet searchBADetail(IHandle handle, DataRow headIn) throws DataValidateException {
        var ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), !headIn.hasValue("OrdIt_"));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        cdsTmp.add("h.DeptCode_,h.TBDate_,b.CWCode_ from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");

        var where = cdsTmp.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("BANo_"))
            where.eq("h.TBNo_", headIn.getString("BANo_"));
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));

        where.eq("b.OrdNo_", ordNo);
        where.eq("b.OrdIt_", headIn.getInt("OrdIt_"));
        where.in("h.TB_", Arrays.asList(TBType.BA.name(), TBType.AM.name()))
                .eq("h.Status_", 1)
                .build();

        cdsTmp.openReadonly();

        // The cost month comes from the TBDate_ of the row the cursor is on after opening, so
        // every line is priced with that one month's costs. For example, a range of the 15th of
        // one month to the 10th of the next is priced with a single month's WAP.
        var ym = cdsTmp.getFastDate("TBDate_").getYearMonth();
        var partCodes = cdsTmp.records().stream().map(r -> r.getString("PartCode_")).toList();
        Map<String, Double> map = new HashMap<>();
        // When no lines are found, the cost lookup is skipped and the map stays empty.
        if (!Utils.isEmpty(partCodes)) {
            EntityMany<StockCostTotalEntity> entity = EntityMany.open(handle, StockCostTotalEntity.class, e -> {
                e.eq("ym_", ym)
                        .in("part_code_", partCodes);
            });
            // Collectors.toMap throws IllegalStateException if two cost rows share a part code for
            // the month.
            map = entity.stream().collect(Collectors.toMap(k -> k.getPart_code_(), v -> v.getWAP_()));
        }

        var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Number of decimal places used to round each amount.
        int pointUP = CostCalMethod.getPoint(handle);
        // Rewinds the cursor, which was read above for the month, so the fetch loop walks the
        // lines from the start.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            var partCode = cdsTmp.getString("PartCode_");
            // A part with no cost row for the month gets price 0 and therefore amount 0.
            var wap = map.getOrDefault(partCode, 0.00);
            cdsTmp.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_")));
            cdsTmp.setValue("InUP_", wap);
            // For example, WAP 1.333, Num_ 3 and pointUP 2 give 3.999, which rounds to 4.00.
            cdsTmp.setValue("Amount_", Utils.roundTo(wap * cdsTmp.getDouble("Num_"), pointUP));

        }

        return cdsTmp.setOk();
    }

    /**
     * Requires OrdNo_, OrdIt_ and ym_. Reads process detail entities for that month and order
     * line. OPNo_ narrows the result to a tb_no_ and DeptCode_ narrows it to a department.
     */
    public DataSet searchProcDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        var ordNo = headIn.getString("OrdNo_");
        var ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), !headIn.hasValue("OrdIt_"));
        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));

        EntityMany<StockProcessDetailEntity> entity = EntityMany.open(handle, StockProcessDetailEntity.class, where -> {
            where.eq("ym_", ym)
                    .eq("ord_no_", ordNo)
                    .eq("ord_it_", headIn.getInt("OrdIt_"));
            if (headIn.hasValue("OPNo_"))
                where.eq("tb_no_", headIn.getString("OPNo_"));
            if (headIn.hasValue("DeptCode_"))
                where.eq("dept_code_", headIn.getString("DeptCode_"));
        });

        // Storage is disabled before the name columns are set, so the setValue calls below only
        // change the returned data.
        var data = entity.dataSet().disableStorage();

        var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        var procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // Names are looked up by code from batches of department and process entities.
        while (data.fetch()) {
            data.setValue("dept_name_", deptBatch.getOrDefault(DeptEntity::getName_, data.getString("dept_code_")));
            data.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, data.getString("proc_code_")));
        }
        return data.setOk();
    }

    /**
     * Like searchBADetail, but it covers AD documents with Status_ 1. Each line is priced with
     * four separate unit costs (material, labor, make, other) from Productcost.
     */
    public DataSet searchADDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), !headIn.hasValue("OrdIt_"));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,h.DeptCode_,h.TBDate_");
        cdsTmp.add("from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");

        var where = cdsTmp.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("ADNo_"))
            where.eq("h.TBNo_", headIn.getString("ADNo_"));
        if (headIn.hasValue("DeptCode_"))
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));

        where.eq("b.OrdNo_", ordNo).eq("b.OrdIt_", headIn.getInt("OrdIt_"));
        where.eq("h.TB_", TBType.AD.name())
                .eq("h.Status_", 1)
                .build();

        cdsTmp.openReadonly();

        // As in searchBADetail, the month of the current row after opening sets the cost month for
        // all lines.
        var ym = cdsTmp.getFastDate("TBDate_").getYearMonth();
        var partCodes = cdsTmp.records().stream().map(r -> r.getString("PartCode_")).toList();
        Map<String, Productcost> map = new HashMap<>();
        if (!Utils.isEmpty(partCodes)) {
            EntityMany<Productcost> entity = EntityMany.open(handle, Productcost.class, e -> {
                e.eq("YM_", ym).in("PartCode_", partCodes);
            });
            // The whole Productcost record is kept per part. A duplicate part code for the month
            // makes toMap throw.
            map = entity.stream().collect(Collectors.toMap(k -> k.getPartCode_(), v -> v));
        }

        var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        int pointUP = CostCalMethod.getPoint(handle);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            var partCode = cdsTmp.getString("PartCode_");
            var productcost = map.get(partCode);
            double materialUP = 0.00;
            double laborUP = 0.00;
            double makeUP = 0.00;
            double otherUP = 0.00;
            // Without a cost record all four unit prices stay 0.
            if (productcost != null) {
                materialUP = productcost.getMaterialUP_();
                laborUP = productcost.getLaborUP_();
                makeUP = productcost.getMakeUP_();
                otherUP = productcost.getOtherUP_();
            }
            cdsTmp.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_")));
            cdsTmp.setValue("MaterialUP_", materialUP);
            cdsTmp.setValue("LaborUP_", laborUP);
            cdsTmp.setValue("MakeUP_", makeUP);
            cdsTmp.setValue("OtherUP_", otherUP);
            // Each component is rounded on its own. For example, materialUP 1.256 with Num_ 10 at
            // 2 places gives 12.56, so the four rounded amounts can add up differently from a
            // rounded total.
            cdsTmp.setValue("MaterialAmount_", Utils.roundTo(materialUP * cdsTmp.getDouble("Num_"), pointUP));
            cdsTmp.setValue("LaborAmount_", Utils.roundTo(laborUP * cdsTmp.getDouble("Num_"), pointUP));
            cdsTmp.setValue("MakeAmount_", Utils.roundTo(makeUP * cdsTmp.getDouble("Num_"), pointUP));
            cdsTmp.setValue("OtherAmount_", Utils.roundTo(otherUP * cdsTmp.getDouble("Num_"), pointUP));
        }

        return cdsTmp.setOk();
    }

}
