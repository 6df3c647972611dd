/*
 * Computes weighted average unit prices for one BOM level in one period and writes the stock cost
 * detail, part detail and total rows. The class keeps loaded data in fields, so the loader methods
 * must run before the calculations that read them. bottomStepMaterialCostPriceCal must come before
 * upperLevelCostPriceCal, insertStockDetail and insertStockTotal, because only it creates
 * inWAPMap. A part's price is (opening + receipts + work-order output amount) / (matching
 * quantities), with work orders costed per line by ProcCostsCal. The resulting prices are then
 * stamped on the rows returned by each ITotalCostCal.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockCostDetailEntity;
import com.sytenix.cost.entity.StockPartDetailEntity;
import com.sytenix.cost.entity.StockProcessDetailEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import site.diteng.common.make.entity.WorkTypeEnum;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 *  生产成本物料计算
 */
public class ProductionCostsCal {
    private IHandle handle;
    private String ym;
    private int level;

    /**
     * Weighted average unit price per part code. It is seeded from stored totals, overwritten for
     * this level's parts by both price calculations, and read by the insert methods.
     */
    private Map<String, Double> inWAPMap;
    /**
     * Work-in-process cost carried over from the previous month. Its key set also restricts which
     * work order lines upperLevelCostPriceCal costs.
     */
    private Map<String, StockPartDetailEntity> initProduceMap;
    private Map<String, DataRow> initStockMap;
    private Map<String, DataRow> currentInMap;
    private Map<String, Productcost> productCostMap;
    private Map<String, Integer> partLevel;
    private CostCalUtils costCalUtils;

    public ProductionCostsCal(IHandle handle, String ym, int level) {
        this.handle = handle;
        this.ym = ym;
        this.level = level;

        costCalUtils = new CostCalUtils();
    }

    // 清除当前月份的所有相关数据
    public void deleteCostData() {
        // Removes this month's stock cost and part detail and total rows before they are
        // recomputed and inserted again.
        costCalUtils.deleteStockCostDetail(handle, ym);
        costCalUtils.deleteStockCostTotal(handle, ym);

        costCalUtils.deleteStockPartDetail(handle, ym);
        costCalUtils.deleteStockPartTotal(handle, ym);
    }

    // 获取系统物料级别数据
    public void getPartLevel() {
        partLevel = costCalUtils.getPartLevel(handle);
    }

    // 获取期初结存数据
    public void getInitStockMap() {
        initStockMap = costCalUtils.getCostInit(handle, ym);
    }

    // 当前月份自制件成本
    public void getProductCostMap() {
        productCostMap = costCalUtils.getProductCost(handle, ym);
    }

    // 当期入库
    public void getCurrentInMap() {
        currentInMap = costCalUtils.getCurrentMonth(handle, ym);
    }

    // 获取上月结转的在制成本
    public void getForwardLastMonthCost() {
        this.initProduceMap = costCalUtils.getInitProduce(handle, ym);
    }

    // 获取原材与委外的加权平均单价
    public void bottomStepMaterialCostPriceCal() {
        Map<String, Double> inWAPMap = new HashMap<>();
        // 已有的加权平均单价
        inWAPMap.putAll(costCalUtils.getStockCostTotalWAP(handle, ym));

        Map<String, DataRow> initStockMap = this.initStockMap;
        Map<String, DataRow> currentInMap = this.currentInMap;

        List<PartinfoEntity> bottomPartList = costCalUtils.getBottomPartInfoList(handle, level);
        bottomPartList.forEach(item -> {
            String key = item.getCode_();
            // 当前入库
            DataRow currentData = Optional.ofNullable(currentInMap.get(key)).orElse(new DataRow());
            // 初始结存
            DataRow initData = Optional.ofNullable(initStockMap.get(key)).orElse(new DataRow());

            double initAmount = initData.getDouble("initAmount");
            double initNum = initData.getDouble("initNum");
            double currentAmount = currentData.getDouble("currentAmount");
            double currentNum = currentData.getDouble("currentNum");

            // Amounts round to two decimals, quantities to four.
            double amount = Utils.roundTo(initAmount + currentAmount, -2);
            double num = Utils.roundTo(initNum + currentNum, -4);

            double inWAP = 0;
            // E.g. an opening 100 for 10 units plus receipts 50 for 5 units gives 150 / 15 = 10.0.
            // A zero amount or zero quantity gives 0, which still replaces any stored price.
            if (amount != 0 && num != 0) {
                inWAP = Utils.roundTo(amount / num, -4);
            }
            inWAPMap.put(key, inWAP);
        });

        this.inWAPMap = inWAPMap;
    }

    // 上层物料成本加权计算
    public void upperLevelCostPriceCal() {
        DataSet queryC2 = costCalUtils.queryC2(handle, ym);
        DataSet queryProday = costCalUtils.queryProday(handle, ym);
        // Uses initProduceMap, so getForwardLastMonthCost must have run first.
        DataSet ordData = costCalUtils.getOrdbList(handle, queryC2, queryProday, initProduceMap.keySet());

        List<DataRow> ordbList = ordData.records();
        List<PartinfoEntity> partInfoList = costCalUtils.getPartInfoList(handle,
                ordbList.stream().map(item -> item.getString("PartCode_")).collect(Collectors.toList()), level);

        // 工单转换为物料分组
        Map<String, List<DataRow>> ordbMap = ordbList.stream().collect(Collectors.groupingBy(item -> item.getString("PartCode_")));
        Map<String, Productcost> productCostMap = this.productCostMap;

        Map<String, List<StockProcessDetailEntity>> processDetailMap = costCalUtils.getProcessDetail(handle, ym);
        // Rows are grouped by order number and line joined with a backtick, e.g. "WO1`2". The
        // production-day rows keep only the 最终制程 work type.
        Map<String, List<DataRow>> c2Map = queryC2.records().stream().collect(Collectors.groupingBy(k -> k.getString("OrdNo_") + "`" + k.getString("OrdIt_")));
        Map<String, List<DataRow>> prodayMap = queryProday.records().stream().filter(f -> {
            WorkTypeEnum workType = f.getEnum("WorkType_", WorkTypeEnum.class);
            // 只取最终制程
            return workType == WorkTypeEnum.最终制程;
        }).collect(Collectors.groupingBy(k -> k.getString("OrdNo_") + "`" + k.getString("OrdIt_")));

        Map<String, DataRow> initStockMap = this.initStockMap;
        Map<String, DataRow> currentInMap = this.currentInMap;

        List<StockPartDetailEntity> detailList = new ArrayList<>();
        for (PartinfoEntity partItem : partInfoList) {
            String key = partItem.getCode_();
            List<DataRow> list = ordbMap.get(key);

            Productcost productcost = productCostMap.get(key);
            // 没有自制件成本的物料不计算
            if (productcost == null) {
                // Parts without a standard cost for ym are skipped entirely: they get no detail
                // rows and no new price.
                continue;
            }

            // 当前入库
            DataRow currentData = Optional.ofNullable(currentInMap.get(key)).orElse(new DataRow());
            // 初始结存
            DataRow initData = Optional.ofNullable(initStockMap.get(key)).orElse(new DataRow());

            double initAmount = initData.getDouble("initAmount");
            double initNum = initData.getDouble("initNum");
            double currentAmount = currentData.getDouble("currentAmount");
            double currentNum = currentData.getDouble("currentNum");

            Double outAmount = 0d;
            Double outNum = 0d;
            // Each work order line is costed by ProcCostsCal from the shared prices, the
            // carried-over cost, the part's standard cost and the grouped rows. Its output amount
            // and quantity add to the part's totals, and its detail row is collected.
            for (DataRow ordbItem : list) {
                CostCalData data = new CostCalData();
                data.setDeptCode(ordbItem.getString("DeptCode_"));
                data.setYm(ym);
                data.setOrdNo(ordbItem.getString("TBNo_"));
                data.setOrdIt(ordbItem.getInt("It_"));
                data.setPartCode(key);
                data.setMkFinish(ordbItem.getEnum("MKFinish_", OrdBodyEntity.MKFinishEnum.class));
                data.setMakeNum(ordbItem.getDouble("MakeNum_"));

                ProcCostsCal procCostsCal = new ProcCostsCal(data);
                // 构建初始值
                procCostsCal
                        .addInWAP(inWAPMap)
                        .addInit(initProduceMap)
                        .addProductcost(productcost)
                        .addC2(c2Map)
                        .addProday(prodayMap)
                        .addProcessDetail(processDetailMap);

                ProcCostCalReturnResult result = procCostsCal.handle();

                // 累加工单金额
                outAmount = Utils.roundTo(outAmount + result.getOutAmount(), -2);
                // 累加工单数量
                outNum = Utils.roundTo(outNum + result.getOutNum(), -4);
                // 得到明细表
                detailList.add(result.getDetailItem());
            }

            // 总金额 = 期初金额 + 当期入库金额 + 工单金额
            double amount = Utils.roundTo(initAmount + currentAmount + outAmount, -2);
            // 总数量 = 期初数量 + 当期入库数量 + 工单数量
            double num = Utils.roundTo(initNum + currentNum + outNum, -4);

            // E.g. an opening 200 for 20 units, no receipts and work orders worth 300 for 30 units
            // give 500 / 50 = 10.0. A zero amount or zero quantity leaves the price at 0.
            double inWAP = 0;
            if (amount != 0 && num != 0) {
                // 加权单价
                inWAP = Utils.roundTo(amount / num, -4);
            }

            // 将加权平均单价存进map
            inWAPMap.put(key, inWAP);
        }
        // 写入物料明细
        costCalUtils.insertStockPartDetail(handle, ym, detailList);
    }

    // 计算生产成本物料
    public void insertStockDetail() {
        // Every ITotalCostCal bean returns rows for this period and level. Each row is priced with
        // its part's weighted average, or 0 when unknown. A null bean list still leads to an
        // insert of an empty batch.
        List<StockCostDetailEntity> detailList = new ArrayList<>();
        // 按各成本计算类型汇总物料
        Optional.ofNullable(ITotalCostCal.getBeanList())
                .ifPresent(totalCostCalList -> {
                    totalCostCalList.forEach(totalCostCal -> {

                        DataSet totalCostData = totalCostCal.queryTotalCost(handle, ym, partLevel, level);

                        totalCostData.forEach(data -> {
                            String partCode = data.getString("PartCode_");
                            Double inWAP = Optional.ofNullable(inWAPMap.get(partCode)).orElse(0d);
                            // 添加单据的数据
                            StockCostDetailEntity detailItem = totalCostCal.addStockCostDetail(data, ym, inWAP);
                            detailList.add(detailItem);
                        });
                    });
                });
        costCalUtils.insertStockCostDetail(handle, ym, detailList);
    }

    // 写入物料成本汇总
    public void insertPartTotal() {
        costCalUtils.insertStockPartTotal(handle, ym);
    }

    public void insertStockTotal() {
        // Needs initStockMap, inWAPMap and productCostMap loaded by the earlier steps.
        costCalUtils.insertStockCostTotal(handle, ym, initStockMap, inWAPMap, productCostMap);
    }


}
