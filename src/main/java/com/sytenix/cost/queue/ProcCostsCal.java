/*
 * Computes one order line's monthly process cost ledger in four categories (material, labor, make,
 * other): opening balances, this month's inbound, outbound at standard unit costs, and ending
 * balances. An instance is built from CostCalData and is then given the unit costs and five lookup
 * maps through the chained add methods; handle reads all of them, so each must be set before it is
 * called. The maps are keyed by order number and item joined with a backtick. A static helper then
 * rolls the resulting detail rows up into one total per department.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockPartDetailEntity;
import com.sytenix.cost.entity.StockPartTotalEntity;
import com.sytenix.cost.entity.StockProcessDetailEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import site.diteng.common.ord.entity.OrdBodyEntity;

public class ProcCostsCal {

    /**
     * Supplies the order number and item that form the key, plus month, department, part code,
     * make quantity and finish state.
     */
    private CostCalData data;

    /**
     * Maps part code to this month's inbound unit price; a part missing here prices its C2 rows at
     * zero.
     */
    private Map<String, Double> inWAPMap;
    private Productcost productcost;
    /**
     * These maps group rows by the order key built in handle; a missing key is treated as an empty
     * list.
     */
    private Map<String, List<DataRow>> c2Map;
    private Map<String, List<DataRow>> prodayMap;
    private Map<String, List<StockProcessDetailEntity>> processDetailMap;
    /**
     * Holds the prior detail per order key; its ending amounts become this run's opening amounts.
     */
    private Map<String, StockPartDetailEntity> initProduceMap;

    public ProcCostsCal(CostCalData data) {
        super();
        this.data = data;
    }

    // 计算工单的工序成本明细、出库金额与出库数量
    public ProcCostCalReturnResult handle() {
        // Builds a fresh result on each call and writes nothing back to the fields or maps.
        ProcCostCalReturnResult result = new ProcCostCalReturnResult();
        CostCalData data = this.data;

        // 订单+序号
        String key = data.getOrdNo() + "`" + data.getOrdIt();
        // The four separate unit costs price only the outbound quantities; totalUP is stored as
        // the standard cost and plays no part in the amounts.
        double materialUP = productcost.getMaterialUP_();
        double laborUP = productcost.getLaborUP_();
        double makeUP = productcost.getMakeUP_();
        double otherUP = productcost.getOtherUP_();
        double totalUP = productcost.getTotalUP_();

        // 上月期末成本
        double initMateriaAmount = 0.00;
        double initLaborAmount = 0.00;
        double initMakeAmount = 0.00;
        double initOtherAmount = 0.00;
        // With no prior detail for the key, all four opening amounts stay zero.
        if (initProduceMap.containsKey(key)) {
            StockPartDetailEntity entity = initProduceMap.get(key);
            initMateriaAmount = entity.getEnd_material_cost_();
            initLaborAmount = entity.getEnd_labor_cost_();
            initMakeAmount = entity.getEnd_make_cost_();
            initOtherAmount = entity.getEnd_other_cost_();
        }

        // 本月入库成本
        double inMaterialAmountSum = 0.00;
        double inLaborAmountSum = 0.00;
        double inMakeAmountSum = 0.00;
        double inOtherAmountSum = 0.00;

        // 本月入库材料成本计算
        List<DataRow> c2List = Optional.ofNullable(c2Map.get(key)).orElse(new ArrayList<>());
        // Each row's material cost is rounded to two decimals before being added, and the running
        // sum is rounded again; e.g. Num_ 4 at price 1.25 adds 5.00.
        for (DataRow c2Data : c2List) {
            double inWAP = inWAPMap.getOrDefault(c2Data.getString("PartCode_"), 0.00);
            double num = c2Data.getDouble("Num_");
            double inMaterialAmount = Utils.roundTo(num * inWAP, -2);
            inMaterialAmountSum = Utils.roundTo(inMaterialAmountSum + inMaterialAmount, -2);
        }

        // 本月入库工序成本计算
        List<StockProcessDetailEntity> detailList = Optional.ofNullable(processDetailMap.get(key))
                .orElse(new ArrayList<>());
        // Only labor, make and other come from the process details; inbound material comes solely
        // from the C2 rows above.
        for (StockProcessDetailEntity detailEntity : detailList) {
            // 直接使用导入的工时计算的工序成本
            double laborCostAmount = detailEntity.getLabor_cost_();
            inLaborAmountSum = Utils.roundTo(inLaborAmountSum + laborCostAmount, -2);

            // 直接使用导入的制造成本计算的工序成本
            double makeCostAmount = detailEntity.getMake_cost_();
            inMakeAmountSum = Utils.roundTo(inMakeAmountSum + makeCostAmount, -2);

            // 直接使用导入的其他成本计算的工序成本
            double otherCostAmount = detailEntity.getOther_cost_();
            inOtherAmountSum = Utils.roundTo(inOtherAmountSum + otherCostAmount, -2);
        }

        // 本月出库的成本
        double outLaborAmountSum = 0.00;
        double outMaterialAmountSum = 0.00;
        double outMakeAmountSum = 0.00;
        double outOtherAmountSum = 0.00;
        double outNumSum = 0.00;

        // 计算发货数量的总值和出库成本
        List<DataRow> prodayList = Optional.ofNullable(prodayMap.get(key)).orElse(new ArrayList<>());
        // Quantities are summed to four decimals and amounts to two; e.g. OutNum_ 10 with
        // materialUP 2.5 adds 25.00 to material out, and the other three categories use their own
        // unit costs in the same way.
        for (DataRow prodayData : prodayList) {
            double outNum = prodayData.getDouble("OutNum_");
            outNumSum = Utils.roundTo(outNumSum + outNum, -4);

            // 材料出库金额
            double outMaterialAmount = Utils.roundTo(outNum * materialUP, -2);
            outMaterialAmountSum = Utils.roundTo(outMaterialAmountSum + outMaterialAmount, -2);

            // 人工
            double outLaborAmount = Utils.roundTo(outNum * laborUP, -2);
            outLaborAmountSum = Utils.roundTo(outLaborAmountSum + outLaborAmount, -2);

            // 制费
            double outMakeAmount = Utils.roundTo(outNum * makeUP, -2);
            outMakeAmountSum = Utils.roundTo(outMakeAmountSum + outMakeAmount, -2);

            // 其他
            double outOtherAmount = Utils.roundTo(outNum * otherUP, -2);
            outOtherAmountSum = Utils.roundTo(outOtherAmountSum + outOtherAmount, -2);
        }

        // 期末库存的成本
        double endMateriaAmount = 0.00;
        double endLaborAmount = 0.00;
        double endMakeAmount = 0.00;
        double endOtherAmount = 0.00;
        double outAmount = 0.00;

        // For a closed order the whole opening plus inbound balance goes out and the ending
        // amounts stay zero, replacing the standard-cost outbound sums computed above; outAmount
        // here adds only the inbound sums, without the opening amounts.
        if (data.getMkFinish() == OrdBodyEntity.MKFinishEnum.已结案) {
            outMaterialAmountSum = Utils.roundTo(initMateriaAmount + inMaterialAmountSum, -2);
            outLaborAmountSum = Utils.roundTo(initLaborAmount + inLaborAmountSum, -2);
            outMakeAmountSum = Utils.roundTo(initMakeAmount + inMakeAmountSum, -2);
            outOtherAmountSum = Utils.roundTo(initOtherAmount + inOtherAmountSum, -2);
            outAmount = Utils.roundTo(inMaterialAmountSum + inLaborAmountSum + inMakeAmountSum + inOtherAmountSum, -2);
        } else {
            // 期末库存 = 期初库存 + 入库 - 出库
            endMateriaAmount = Utils.roundTo(initMateriaAmount + inMaterialAmountSum - outMaterialAmountSum, -2);
            endLaborAmount = Utils.roundTo(initLaborAmount + inLaborAmountSum - outLaborAmountSum, -2);
            endMakeAmount = Utils.roundTo(initMakeAmount + inMakeAmountSum - outMakeAmountSum, -2);
            endOtherAmount = Utils.roundTo(initOtherAmount + inOtherAmountSum - outOtherAmountSum, -2);

            // 判断期末金额是否产生负数
            // 存在负数则期末归零，出库金额取期初加入库
            if (endMateriaAmount < 0) {
                endMateriaAmount = 0.00;
                outMaterialAmountSum = Utils.roundTo(initMateriaAmount + inMaterialAmountSum, -2);
            }

            if (endLaborAmount < 0) {
                endLaborAmount = 0.00;
                outLaborAmountSum = Utils.roundTo(initLaborAmount + inLaborAmountSum, -2);
            }

            if (endMakeAmount < 0) {
                endMakeAmount = 0.00;
                outMakeAmountSum = Utils.roundTo(initMakeAmount + inMakeAmountSum, -2);
            }

            if (endOtherAmount < 0) {
                endOtherAmount = 0.00;
                outOtherAmountSum = Utils.roundTo(initOtherAmount + inOtherAmountSum, -2);
            }

            // 这儿计算出库的总写法要区分于完工结案的
            outAmount = Utils
                    .roundTo(outMaterialAmountSum + outLaborAmountSum + outMakeAmountSum + outOtherAmountSum, -2);
        }

        // 工序成本主表单
        StockPartDetailEntity detailItem = new StockPartDetailEntity();

        detailItem = new StockPartDetailEntity();
        detailItem.setYm_(data.getYm());
        detailItem.setDept_code_(data.getDeptCode()); // 转入资料
        detailItem.setTb_no_(data.getOrdNo()); // 转入资料
        detailItem.setIt_(data.getOrdIt());// 转入资料
        detailItem.setMake_num_(data.getMakeNum()); // 转入资料
        // The summed outbound quantity is stored here and is also returned as outNum.
        detailItem.setIn_num_(outNumSum);// 年月内出货总数
        detailItem.setStandard_cost_(totalUP); // 转入资料
        detailItem.setPart_code_(data.getPartCode()); // 转入资料

        // 期初金额
        detailItem.setInit_material_cost_(initMateriaAmount);
        detailItem.setInit_labor_cost_(initLaborAmount);
        detailItem.setInit_make_cost_(initMakeAmount);
        detailItem.setInit_other_cost_(initOtherAmount);

        // 本期产生的入库金额
        detailItem.setIn_material_cost_(inMaterialAmountSum);
        detailItem.setIn_labor_cost_(inLaborAmountSum);
        detailItem.setIn_make_cost_(inMakeAmountSum);
        detailItem.setIn_other_cost_(inOtherAmountSum);

        // 累计出库金额总计
        detailItem.setOut_material_cost_(outMaterialAmountSum);
        detailItem.setOut_labor_cost_(outLaborAmountSum);
        detailItem.setOut_make_cost_(outMakeAmountSum);
        detailItem.setOut_other_cost_(outOtherAmountSum);

        // 期末库存
        detailItem.setEnd_material_cost_(endMateriaAmount);
        detailItem.setEnd_labor_cost_(endLaborAmount);
        detailItem.setEnd_make_cost_(endMakeAmount);
        detailItem.setEnd_other_cost_(endOtherAmount);
        // Finish_ stores the enum's ordinal, so reordering the MKFinishEnum constants would change
        // what is saved.
        detailItem.setFinish_(data.getMkFinish().ordinal());

        result.setDetailItem(detailItem);
        // In the closed case this differs from the sum of the detail's out fields whenever the
        // opening amounts are non-zero.
        result.setOutAmount(outAmount);
        result.setOutNum(outNumSum);

        return result;
    }

    // 用于提供计算的本月的入库单价
    public ProcCostsCal addInWAP(Map<String, Double> inWAPMap) {
        // Stores the given map reference; like the other add methods it returns this so calls can
        // be chained before handle.
        this.inWAPMap = inWAPMap;
        return this;
    }

    /**
     * handle reads its material, labor, make, other and total unit costs; the first four price
     * every outbound row.
     */
    public ProcCostsCal addProductcost(Productcost productcost) {
        this.productcost = productcost;
        return this;
    }

    /**
     * Rows must carry PartCode_ and Num_.
     */
    public ProcCostsCal addC2(Map<String, List<DataRow>> c2Map) {
        this.c2Map = c2Map;
        return this;
    }

    /**
     * Rows must carry OutNum_.
     */
    public ProcCostsCal addProday(Map<String, List<DataRow>> prodayMap) {
        this.prodayMap = prodayMap;
        return this;
    }

    /**
     * Each entity adds its labor, make and other cost to the inbound sums.
     */
    public ProcCostsCal addProcessDetail(Map<String, List<StockProcessDetailEntity>> processDetailMap) {
        this.processDetailMap = processDetailMap;
        return this;
    }

    /**
     * Only containsKey and the four ending amounts of each value are read.
     */
    public ProcCostsCal addInit(Map<String, StockPartDetailEntity> initProduceMap) {
        this.initProduceMap = initProduceMap;
        return this;
    }

    // 按部门汇总工序成本明细
    protected static List<StockPartTotalEntity> addUpStockPartTotal(EntityMany<StockPartDetailEntity> detailMany,
            String ym) {
        List<StockPartTotalEntity> totalList = new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException if any detail has a null department
        // code, and the resulting map has no defined order, so totals come out in no particular
        // department order.
        Map<String, List<StockPartDetailEntity>> deptMap = detailMany.stream()
                .collect(Collectors.groupingBy(StockPartDetailEntity::getDept_code_));

        // 组识一个里面的所有字段为累加状态
        deptMap.forEach((key, value) -> {
            // All sixteen amount fields are accumulated with CostCalUtils.addAmount, starting from
            // the new entity's initial values.
            StockPartTotalEntity totalItem = new StockPartTotalEntity();
            totalItem.setDept_code_(key);
            totalItem.setYm_(ym);
            value.forEach(item -> {
                totalItem.setInit_labor_cost_(
                        CostCalUtils.addAmount(totalItem.getInit_labor_cost_(), item.getInit_labor_cost_()));
                totalItem.setInit_make_cost_(
                        CostCalUtils.addAmount(totalItem.getInit_make_cost_(), item.getInit_make_cost_()));
                totalItem.setInit_material_cost_(
                        CostCalUtils.addAmount(totalItem.getInit_material_cost_(), item.getInit_material_cost_()));
                totalItem.setInit_other_cost_(
                        CostCalUtils.addAmount(totalItem.getInit_other_cost_(), item.getInit_other_cost_()));
                totalItem.setIn_labor_cost_(
                        CostCalUtils.addAmount(totalItem.getIn_labor_cost_(), item.getIn_labor_cost_()));
                totalItem.setIn_make_cost_(
                        CostCalUtils.addAmount(totalItem.getIn_make_cost_(), item.getIn_make_cost_()));
                totalItem.setIn_material_cost_(
                        CostCalUtils.addAmount(totalItem.getIn_material_cost_(), item.getIn_material_cost_()));
                totalItem.setIn_other_cost_(
                        CostCalUtils.addAmount(totalItem.getIn_other_cost_(), item.getIn_other_cost_()));
                totalItem.setOut_labor_cost_(
                        CostCalUtils.addAmount(totalItem.getOut_labor_cost_(), item.getOut_labor_cost_()));
                totalItem.setOut_make_cost_(
                        CostCalUtils.addAmount(totalItem.getOut_make_cost_(), item.getOut_make_cost_()));
                totalItem.setOut_material_cost_(
                        CostCalUtils.addAmount(totalItem.getOut_material_cost_(), item.getOut_material_cost_()));
                totalItem.setOut_other_cost_(
                        CostCalUtils.addAmount(totalItem.getOut_other_cost_(), item.getOut_other_cost_()));
                totalItem.setEnd_labor_cost_(
                        CostCalUtils.addAmount(totalItem.getEnd_labor_cost_(), item.getEnd_labor_cost_()));
                totalItem.setEnd_make_cost_(
                        CostCalUtils.addAmount(totalItem.getEnd_make_cost_(), item.getEnd_make_cost_()));
                totalItem.setEnd_material_cost_(
                        CostCalUtils.addAmount(totalItem.getEnd_material_cost_(), item.getEnd_material_cost_()));
                totalItem.setEnd_other_cost_(
                        CostCalUtils.addAmount(totalItem.getEnd_other_cost_(), item.getEnd_other_cost_()));
            });
            // Adds one total per department; the list is empty when detailMany has no rows.
            totalList.add(totalItem);
        });

        return totalList;
    }
}
