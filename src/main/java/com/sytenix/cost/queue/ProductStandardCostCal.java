/*
 * Computes standard unit costs for the self-made parts of one BOM level in one period and queues a
 * summary row plus a per-row cost breakdown for each part. The constructor caches the period's
 * stored part costs, process cost rates, part levels and default process costs. productCal walks
 * the level's parts, settles each part's calculation type and report flag, and calls calCost.
 * calCost gets cost rows from expandBOMDetail and sums them. Those rows come from the part's
 * process lines and its BOM materials, including breakdown rows already stored for lower-level
 * parts. Because those lower-level rows are read back from the detail table, lower levels must be
 * computed and stored before the levels that use them.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.cost.entity.ProduceProcCostEntity;
import com.sytenix.cost.entity.ProductCostDetailEntity;
import com.sytenix.cost.entity.Productcost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomL2Entity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.trade.other.CostTools;

/**
 * 自制件标准成本计算
 */
public class ProductStandardCostCal {
    private IHandle handle;
    private String ym;
    private int level;
    /**
     * Standard costs already stored for ym, keyed by part code. They decide a part's calculation
     * type and price level-0 materials.
     */
    private Map<String, Productcost> proMap;
    /**
     * Process cost rates for ym keyed by process code. Each rate is multiplied by standardTime /
     * 3600 in expandBOMDetail and calLaborCost.
     */
    private Map<String, ProduceProcCostEntity> procMap;
    /**
     * BOM level per part code for parts whose Classify_ is not 1. Codes absent from the map are
     * read as level 0 through getOrDefault.
     */
    private Map<String, Integer> levelMap;
    /**
     * Summary and detail rows queued by calCost and written in two batches at the end of
     * productCal.
     */
    private List<Productcost> proList = new ArrayList<>();
    private List<ProductCostDetailEntity> proDetailList = new ArrayList<>();
    /**
     * Default process costs by process code. They are used only when neither the rate table nor
     * the BOM process line yields any cost.
     */
    private BatchCache<BomProcessEntity> procBatch;

    public ProductStandardCostCal(IHandle handle, String ym, int level) {
        this.handle = handle;
        this.ym = ym;
        this.level = level;

        EntityMany<Productcost> entityPro = EntityMany.open(handle, Productcost.class, ym);
        // Collectors.toMap throws IllegalStateException if two rows share a key, so each part code
        // and each process code must appear once per period.
        this.proMap = entityPro.stream().collect(Collectors.toMap(k -> k.getPartCode_(), v -> v));

        EntityMany<ProduceProcCostEntity> entityProc = EntityMany.open(handle, ProduceProcCostEntity.class, ym);
        this.procMap = entityProc.stream().collect(Collectors.toMap(k -> k.getProc_code_(), v -> v));

        EntityMany<PartinfoEntity> entityPart = EntityMany.open(handle, PartinfoEntity.class, where -> {
            where.neq("Classify_", 1);
        });
        this.levelMap = entityPart.stream().collect(Collectors.toMap(k -> k.getCode_(), v -> v.getBomLevel_()));

        procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
    }

    // 计算自制件标准成本
    public void productCal() {
        // 当期要计算的物品信息
        EntityMany<PartinfoEntity> entityPart = EntityMany.open(handle, PartinfoEntity.class, where -> {
            where.eq("BomLevel_", this.level);
            where.neq("Classify_", 1);
        });
        // ym is a year-month string such as 202405, which calCost also parses with
        // Integer.valueOf. One month back gives the prior period, whose settings are inherited.
        String lastYm = new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth();
        // 上期成本
        EntityMany<Productcost> entityProLast = EntityMany.open(handle, Productcost.class, lastYm);
        Map<String, Productcost> lastProMap = entityProLast.stream().collect(Collectors.toMap(k -> k.getPartCode_(), v -> v));
        // 当期自制件成本明细
        EntityMany<ProductCostDetailEntity> entityProDetail = EntityMany.open(handle, ProductCostDetailEntity.class, ym);

        entityPart.forEach(item -> {
            String partCode = item.getCode_();
            String supCode = item.getSupCode_();

            //获取partcode 上期成本计算类型
            DeptEntity.CalTypeEnum calType = DeptEntity.CalTypeEnum.计时;
            // 获取partcode 上期成本是否更新
            Productcost.IsCalEnum isCal = Productcost.IsCalEnum.计算纳入报表;
            // The defaults 计时 and 计算纳入报表 hold for a part with no cost row in either period. A
            // prior-period row overrides them, and the current-period check runs second, so a
            // current row wins when both exist.
            if (lastProMap.containsKey(partCode)) {
                Productcost productcost = lastProMap.get(partCode);
                calType = productcost.getCalType_();
                isCal = productcost.getIsCal_();
            }
            if (proMap.containsKey(partCode)) {
                Productcost productcost = proMap.get(partCode);
                calType = productcost.getCalType_();
                isCal = productcost.getIsCal_();
            }
            // 计算自制件成本
            calCost(partCode, supCode, isCal, calType);
        });
        // Nothing is written until every part of the level has been costed.
        entityProDetail.insert(proDetailList);
        entityProLast.insert(proList);
    }

    /**
     * Sums the cost rows of one part into four unit costs and queues one detail entity per row
     * plus one summary. isCal and calType are copied onto the summary unchanged.
     */
    private void calCost(String partCode, String supCode, Productcost.IsCalEnum isCal, DeptEntity.CalTypeEnum calType) {
        DataSet data = new DataSet();
        expandBOMDetail(partCode, supCode, data, calType);

        double materialUP = 0;  // 材料成本
        double laborUP = 0;     // 人工成本
        double makeUP = 0;      // 费用(制造)
        double otherUP = 0;     // 费用(其他)

        // 循环展开
        while (data.fetch()) {
            double materialCost = data.getDouble("MaterialUP_");
            double laborCost = data.getDouble("LaborUP_");
            double makeCost = data.getDouble("MakeUP_");
            double otherCost = data.getDouble("OtherUP_");

            // Each running sum is rounded to four decimals after every addition, not once at the
            // end.
            materialUP = Utils.roundTo(materialUP + materialCost, -4);
            laborUP = Utils.roundTo(laborUP + laborCost, -4);
            makeUP = Utils.roundTo(makeUP + makeCost, -4);
            otherUP = Utils.roundTo(otherUP + otherCost, -4);

            /* 自制件成本明细 */
            ProductCostDetailEntity detailEntity = new ProductCostDetailEntity();
            detailEntity.setYm_(ym);
            detailEntity.setPart_code_(partCode);
            detailEntity.setMaterial_code_(data.getString("PartCode_"));
            detailEntity.setBom_level_(data.getInt("BomLevel_"));
            // A null or empty process code is stored as an empty string. Material rows built from
            // BOM lines never set ProcCode_.
            detailEntity.setProc_code_(Utils.isEmpty(data.getString("ProcCode_")) ? "" : data.getString("ProcCode_"));
            detailEntity.setGrade_(data.getInt("Grade_"));
            detailEntity.setNum_(data.getDouble("Num_"));
            detailEntity.setMaterial_cost_(materialCost);
            detailEntity.setLabor_cost_(laborCost);
            detailEntity.setMake_cost_(makeCost);
            detailEntity.setOther_cost_(otherCost);
            // Row total, e.g. material 1.2 + labor 0.35 + make 0.1 + other 0 gives 1.65.
            detailEntity.setTotal_cost_(Utils.roundTo(materialCost + laborCost + makeCost + otherCost, -4));
            detailEntity.setMaterial_proc_code_(data.getString("MaterialProcCode_"));
            detailEntity.setMaterial_remark_(data.getString("MaterialRemark_"));
            proDetailList.add(detailEntity);
        }

        /* 自制件成本 */
        Productcost productcost = new Productcost();
        // Integer.valueOf throws NumberFormatException for a non-numeric ym. BomLevel_ is this
        // run's level, not looked up per part.
        productcost.setYM_(Integer.valueOf(ym));
        productcost.setBomLevel_(this.level);
        productcost.setPartCode_(partCode);
        productcost.setMaterialUP_(materialUP);
        productcost.setLaborUP_(laborUP);
        productcost.setMakeUP_(makeUP);
        productcost.setOtherUP_(otherUP);

        double totalUP = Utils.roundTo(materialUP + laborUP + makeUP + otherUP, -4);
        productcost.setTotalUP_(totalUP);

        productcost.setIsCal_(isCal);
        productcost.setCalType_(calType);
        proList.add(productcost);
    }

    /**
     * Appends cost rows for partCode in two passes. The first pass adds one row per process of the
     * part's BOM, with Grade_ 0 and quantity 1. The second pass walks each BOM material line and
     * adds a row for a level-0 material with a stored cost, plus copies of that material's stored
     * detail rows scaled by its usage. With no BOM found, nothing is appended and the part's costs
     * stay zero.
     */
    private void expandBOMDetail(String partCode, String supCode, DataSet data, DeptEntity.CalTypeEnum calType) {
        DataSet boml1Data = searchBoml1(partCode);

        DataSet boml2Data = new DataSet();
        // 如果可以查询得到数据，从BOML2中获取工序
        if (!boml1Data.eof()) {
            // Process lines are loaded only for the TBNo_ of the row under the cursor, even when
            // the standard-BOM query returned lines of several headers.
            EntityMany<BomL2Entity> entityBOML2 = EntityMany.open(handle, BomL2Entity.class, boml1Data.getString("TBNo_"));
            boml2Data = entityBOML2.dataSet();
        }

        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);

        while (boml2Data.fetch()) {
            String procCode = boml2Data.getString("ProcCode_");
            double standardTime = boml2Data.getDouble("StandardTime_");
            double laborCost = 0;
            double makeCost = 0;
            double otherCost = 0;

            // 从工序成本中获取工序成本项目
            if (procMap.containsKey(procCode)) {
                ProduceProcCostEntity procCostEntity = procMap.get(procCode);
                // 人工成本(通过工资单价以及标准工时计算得到人工成本)
                laborCost = calLaborCost(procCode, partCode, calType, supBatch, supCode, standardTime);

                // 自制件的制造费用和其他费用
                if (calType != DeptEntity.CalTypeEnum.委外) {
                    // For 委外 parts, make and other costs stay 0 here. Otherwise, e.g., a make rate
                    // of 36 with standardTime 120 gives 36 * 120 / 3600 = 1.2.
                    makeCost = Utils.roundTo(procCostEntity.getMake_cost_() * standardTime / 3600, -4);
                    otherCost = Utils.roundTo(procCostEntity.getOther_cost_() * standardTime / 3600, -4);
                }
            }

            /* 工序成本为0，获取指定工序的成本 */
            if (laborCost == 0 && makeCost == 0 && otherCost == 0) {
                // This fallback also reaches 委外 parts whose outsourcing price was not found, since
                // all three costs are then 0. OtherUP_ stays 0 in both fallbacks.
                laborCost = boml2Data.getDouble("ProcUP_");
                makeCost = boml2Data.getDouble("MakeUP_");
            }

            /* 还为零获取默认工序成本 */
            if (laborCost == 0 && makeCost == 0 && otherCost == 0) {
                // Last resort: the default costs cached for the process. If none exist, the row is
                // still appended with zero costs.
                Optional<BomProcessEntity> optional = procBatch.get(procCode);
                if (optional.isPresent()) {
                    BomProcessEntity bomProcessEntity = optional.get();
                    laborCost = bomProcessEntity.getProcUP_();
                    makeCost = bomProcessEntity.getMakeUP_();
                }
            }

            /* 从工序成本中获取了成本 */
            data.append();
            data.setValue("PartCode_", partCode);
            // Process rows carry the costed part's own code. After being copied into a parent,
            // this is how they are recognised as that child's direct rows.
            data.setValue("BomLevel_", this.levelMap.getOrDefault(partCode, 0));
            data.setValue("ProcCode_", procCode);
            data.setValue("LaborUP_", laborCost);
            data.setValue("MakeUP_", makeCost);
            data.setValue("OtherUP_", otherCost);
            data.setValue("Num_", 1);
            data.setValue("Grade_", 0);
        }

        // Rewinds the BOM lines, whose cursor was already used above for TBNo_, before walking
        // them.
        boml1Data.first();
        while (boml1Data.fetch()) {
            String mPartCode = boml1Data.getString("PartCode_");
            double mAssNum = boml1Data.getDouble("AssNum_");
            double mBaseNum = boml1Data.getDouble("BaseNum_");
            double mLoseRate = boml1Data.getDouble("LoseRate_");
            double mFixedLoss = boml1Data.getDouble("FixedLoss_");
            // Usage per parent, e.g. AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05, FixedLoss_ 0.1 gives 2
            // / 1 * 1.05 + 0.1 = 2.2. A BaseNum_ of 0 gives an infinite or NaN double, not an
            // exception.
            double mNum = Utils.roundTo((mAssNum / mBaseNum) * (1 + mLoseRate) + mFixedLoss, -4);

            // Parts missing from levelMap, including those with Classify_ 1, count as level 0.
            int mBomLevel = this.levelMap.getOrDefault(mPartCode, 0);
            // 材料工序
            String mProcCode = boml1Data.getString("ProcCode_");
            // 备注
            String mRemark = boml1Data.getString("Remark_");

            /* 自制件 */
            if (proMap.containsKey(mPartCode) && mBomLevel == 0) {
                // Only a level-0 material with a stored cost for ym gets a priced row (Grade_ 1).
                // A material with neither a stored cost nor stored detail rows adds nothing.
                Productcost productcost = proMap.get(mPartCode);
                data.append();
                data.setValue("PartCode_", mPartCode);
                data.setValue("MaterialUP_", productcost.getMaterialUP_() * mNum);
                data.setValue("BomLevel_", mBomLevel);
                data.setValue("Grade_", 1);
                data.setValue("Num_", mNum);
                data.setValue("MaterialProcCode_", mProcCode);
                data.setValue("MaterialRemark_", mRemark);
            }

            // Detail rows stored for this material in ym by an earlier lower-level run. Each is
            // scaled by mNum and its Grade_ raised by one, so a child's process row (Grade_ 0)
            // becomes Grade_ 1 here and its material rows (Grade_ 1) become Grade_ 2.
            EntityMany<ProductCostDetailEntity> entityMany = EntityMany.open(handle, ProductCostDetailEntity.class, ym, mPartCode);
            for (ProductCostDetailEntity itemDetail : entityMany) {

                data.append();
                data.setValue("PartCode_", itemDetail.getMaterial_code_());
                data.setValue("BomLevel_", itemDetail.getBom_level_());
                data.setValue("ProcCode_", itemDetail.getProc_code_());
                data.setValue("MaterialUP_", itemDetail.getMaterial_cost_() * mNum);
                data.setValue("LaborUP_", itemDetail.getLabor_cost_() * mNum);
                data.setValue("MakeUP_", itemDetail.getMake_cost_() * mNum);
                data.setValue("OtherUP_", itemDetail.getOther_cost_() * mNum);
                data.setValue("Num_", itemDetail.getNum_() * mNum);
                data.setValue("Grade_", itemDetail.getGrade_() + 1);
                data.setValue("MaterialProcCode_", itemDetail.getMaterial_proc_code_());
                data.setValue("MaterialRemark_", itemDetail.getMaterial_remark_());

                /* 如果是直接子集 */
                if (mPartCode.equals(itemDetail.getMaterial_code_())) {
                    // Rows whose material code is the child itself are the child's own process
                    // rows. They take this BOM line's process code and remark instead of the
                    // stored ones.
                    data.setValue("MaterialProcCode_", mProcCode);
                    data.setValue("MaterialRemark_", mRemark);
                }
            }
        }
    }

    /**
     * Returns the material lines of an effective (Final_ = 1) standard BOM for the part: headers
     * with a blank or null customer code, and lines of type blank or MBOM. If there is none, it
     * falls back to the lines of one customer BOM header, and with neither it returns an empty
     * DataSet.
     */
    private DataSet searchBoml1(String partCode) {
        MysqlQuery ds1 = new MysqlQuery(this.handle);
        ds1.add("select l1.PartCode_,l1.TBNo_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.ProcCode_,l1.FixedLoss_,l1.Remark_");
        ds1.add("from %s h", "BOMH");
        ds1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        ds1.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        SqlWhere where1 = ds1.addWhere();
        where1.eq("h.CorpNo_", this.handle.getCorpNo())
                .eq("b.PartCode_", partCode)
                .eq("h.Final_", 1);
        // 优先标准bom
        where1.AND().eq("h.CusCode_", "").or().isNull("h.CusCode_", true)
                .AND().eq("l1.BomType_", "").or().eq("l1.BomType_", "MBOM");
        where1.build();
        ds1.openReadonly();

        //标准BOM链接BOML1
        if (!ds1.eof()) {
            return ds1;
        }

        // 查询客户BOM工单号
        MysqlQuery ds2 = new MysqlQuery(this.handle);
        ds2.add("select h.TBNo_");
        ds2.add("from %s h", "BOMH");
        ds2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        SqlWhere where2 = ds2.addWhere();
        where2.eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.PartCode_", partCode)
                .eq("h.Final_", 1);    // 仅取已生效的BOM
        // Customer BOM headers have a customer code that is neither empty nor null. setMaximum(1)
        // with no ordering keeps one match, so which header is used is not fixed when several
        // exist.
        where2.neq("h.CusCode_", "").isNull("h.CusCode_", false);
        where2.build();
        ds2.setMaximum(1);
        ds2.openReadonly();

        // 未找到对应的Bom
        if (ds2.eof()) {
            return new DataSet();
        }
        String tbNo = ds2.getString("TBNo_");
        // 客户BOM连接BOML1
        EntityMany<BomL1Entity> entityBOML1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
        return entityBOML1.dataSet();
    }

    /**
     * 获取人工成本
     */
    private double calLaborCost(String procCode, String partCode, DeptEntity.CalTypeEnum calType, BatchCache<SupInfoEntity> supBatch, String supCode, double standardTime) {
        // Never null, because calLaborCost is called only after procMap.containsKey(procCode)
        // succeeded.
        ProduceProcCostEntity procCostEntity = procMap.get(procCode);
        // 委外加工部件获取采购供应商工资单价
        if (calType == DeptEntity.CalTypeEnum.委外 && Utils.isNotEmpty(supCode) && supBatch.get(supCode).isPresent()) {
            // For an outsourced part with a known supplier, the supplier's OriUP_ price is used
            // directly, not scaled by standard time. Without a price row, the later type checks do
            // not match 委外, so the method returns 0.
            DataSet mq = CostTools.getCBPrice(handle, supCode, partCode);
            if (!mq.eof()) {
                return mq.getDouble("OriUP_");
            }
        }
        // 自制件获取人工成本：工序工资单价 * 标准工时
        if (calType == DeptEntity.CalTypeEnum.计时) {
            // E.g. a labor rate of 18 with standardTime 200 gives 18 * 200 / 3600 = 1.0.
            return Utils.roundTo(procCostEntity.getLabor_cost_() * standardTime / 3600, -4);
        }
        // 计件成本从计件资料获取
        if (calType == DeptEntity.CalTypeEnum.计件) {
            // Piece price for this part and process; 0.0 when no row exists.
            DataSet mq = CostTools.getCEPrice(handle, partCode, procCode);
            if (mq.eof()) {
                return 0.0;
            }
            return mq.getDouble("OriUP_");
        }
        return 0;
    }
}
