/*
 * Supports a monthly stock-costing run: it reads the month's confirmed receipts, production
 * reports and referenced order lines from MySQL, loads opening stock costs, and writes the month's
 * part and stock cost detail and total entities. Every document query filters on the handle's corp
 * number, Status_ 1 and a TBDate_ range covering the whole month of ym. Order lines are matched on
 * a key that joins order number and item with a backtick. insertStockCostTotal seeds a total row
 * for each opening-stock part, lets an ITotalCostCal bean picked by document type fold in each
 * detail row, and recomputes unit cost. The delete methods clear one month so the inserts can
 * rebuild it.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockCostDetailEntity;
import com.sytenix.cost.entity.StockInitCostEntity;
import com.sytenix.cost.entity.StockPartDetailEntity;
import com.sytenix.cost.entity.StockPartTotalEntity;
import com.sytenix.cost.entity.StockProcessDetailEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.cost.entity.StockCostAdjustEntity;
import site.diteng.common.cost.entity.StockCostTotalEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * Holds no fields; every method works only through the IHandle and ym it is given, so results
 * depend only on the stored data for that corp and month.
 */
public class CostCalUtils {

    // 查询OP入库的记录
    protected DataSet queryC2(IHandle iHandle, String ym) {
        // 查询时间段
        FastDate fastDate = new FastDate(ym);
        // Both bounds come from the same ym, so the between filter spans exactly one calendar
        // month.
        Datetime startDate = fastDate.toMonthBof();
        Datetime endDate = fastDate.toMonthEof();

        MysqlQuery queryC2 = new MysqlQuery(iHandle);
        // Only order references and quantity are read, because getOrdbList needs nothing more than
        // the order keys.
        queryC2.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,b.Num_ from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");

        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", iHandle.getCorpNo())
                .between("h.TBDate_", startDate, endDate);
        // Only BA and AM documents with Status_ 1 count as the OP receipts used here.
        whereC2.in("h.TB_", Arrays.asList(TBType.BA.name(), TBType.AM.name()))
                .eq("h.Status_", 1);
        whereC2.build();

        queryC2.openReadonly();
        return queryC2;
    }

    // 查询OP的生产数量记录
    protected DataSet queryProday(IHandle iHandle, String ym) {
        // 查询时间段
        FastDate fastDate = new FastDate(ym);
        Datetime startDate = fastDate.toMonthBof();
        Datetime endDate = fastDate.toMonthEof();

        // 查询OP生产日报
        MysqlQuery queryProday = new MysqlQuery(iHandle);
        // ProcCode_, OutNum_ and WorkType_ are selected beyond the order keys, so callers can read
        // the process, the output quantity and the work type from each report line.
        queryProday.add("select b.OrdNo_,b.OrdIt_,b.ProcCode_,b.PartCode_,b.OutNum_,h.WorkType_");
        queryProday.add("from %s h", "ProDayH");
        queryProday.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");

        SqlWhere whereProday = queryProday.addWhere();
        whereProday.eq("h.CorpNo_", iHandle.getCorpNo())
                .between("h.TBDate_", startDate, endDate);
        // Only OP daily reports are read, and only those with Status_ 1.
        whereProday.in("h.TB_", Arrays.asList(TBType.OP.name()))
                .eq("h.Status_", 1);
        whereProday.build();

        queryProday.openReadonly();
        return queryProday;
    }

    // 查询销售订单信息
    protected DataSet getOrdbList(IHandle iHandle, DataSet queryC2, DataSet queryProday, Set<String> initTBNoIts) {
        // tbNoSet holds bare order numbers for the SQL IN filter, while tbNoItSet holds
        // "order`item" keys used afterwards to keep only the lines actually referenced.
        Set<String> tbNoSet = new HashSet<>();
        Set<String> tbNoItSet = new HashSet<>();

        queryC2.records().forEach(item -> {
            String ordNo = item.getString("OrdNo_");
            String ordIt = item.getString("OrdIt_");
            tbNoSet.add(ordNo);
            // For example, order OR001 item 2 gives the key "OR001`2".
            tbNoItSet.add(ordNo + "`" + ordIt);
        });
        queryProday.records().forEach(item -> {
            String ordNo = item.getString("OrdNo_");
            String ordIt = item.getString("OrdIt_");
            tbNoSet.add(ordNo);
            tbNoItSet.add(ordNo + "`" + ordIt);
        });
        for (String item : initTBNoIts) {
            // initTBNoIts already holds "order`item" keys, so splitting on the backtick recovers
            // the order number, e.g. "OR001`3" gives "OR001".
            tbNoSet.add(item.split("`")[0]);
        }
        tbNoItSet.addAll(initTBNoIts);

        // Returning early avoids running the order query with an empty IN list when nothing in the
        // month refers to an order.
        if (tbNoSet.size() == 0) {
            return new DataSet();
        }

        // 查询订单信息
        MysqlQuery query = new MysqlQuery(iHandle);
        // Header customer and department are read together with every body column of each matched
        // order.
        query.add("select h.CusCode_,h.DeptCode_,b.* from %s h", "ordh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");

        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", iHandle.getCorpNo());
        where.in("h.TBNo_", tbNoSet);
        where.build();

        query.openReadonly();
        DataSet data = new DataSet();
        // The SQL returns every line of each matched order, so lines are filtered here; an order
        // with five lines of which only item 2 was referenced yields one copied row.
        while (query.fetch()) {
            String tbNoIt = query.getString("TBNo_") + "`" + query.getString("It_");
            if (tbNoItSet.contains(tbNoIt)) {
                data.append();
                data.copyRecord(query.current());
            }
        }
        return data;
    }

    // 查询零件信息列表，默认级次查
    protected List<PartinfoEntity> getPartInfoList(IHandle iHandle, List<String> partCodeList, int level) {
        // An empty code list returns an empty list without querying.
        if (partCodeList.size() == 0) {
            return new ArrayList<>();
        }
        EntityMany<PartinfoEntity> partinfoMany = EntityMany.open(iHandle, PartinfoEntity.class, (Consumer<SqlWhere>) where -> {
            where.in("Code_", partCodeList);
        });

        // The level is filtered in memory after all listed codes are loaded, so codes at other BOM
        // levels are silently dropped.
        return partinfoMany.stream()
                .filter(f -> f.getBomLevel_() == level)
                .toList();
    }

    // 按级次查所有零件信息
    protected List<PartinfoEntity> getBottomPartInfoList(IHandle iHandle, int level) {
        // Unlike getPartInfoList, this filters by level in SQL and loads every part not classified
        // as 1.
        EntityMany<PartinfoEntity> partinfoMany = EntityMany.open(iHandle, PartinfoEntity.class, (Consumer<SqlWhere>) where -> {
            where.neq("Classify_", 1)
                    .eq("BomLevel_", level);
        });
        return partinfoMany.stream().toList();
    }

    // 查询车间核定成本
    protected Map<String, Productcost> getProductCost(IHandle iHandle, String ym) {
        EntityMany<Productcost> entity = EntityMany.open(iHandle, Productcost.class, ym);
        // Keyed by part code; Collectors.toMap throws IllegalStateException if two rows share a
        // part code.
        return entity.stream().collect(Collectors.toMap(Productcost::getPartCode_, item -> item));
    }

    // 查询加工成本明细
    protected Map<String, List<StockProcessDetailEntity>> getProcessDetail(IHandle iHandle, String ym) {
        EntityMany<StockProcessDetailEntity> entity = EntityMany.open(iHandle, StockProcessDetailEntity.class, ym);
        // Rows are grouped under "order`item" keys, the same form used for order lines elsewhere,
        // so one order line can map to several process rows.
        return entity.stream().collect(Collectors.groupingBy(item -> item.getOrd_no_() + "`" + item.getOrd_it_()));
    }

    // 查询上个月的期末库存
    protected Map<String, DataRow> getCostInit(IHandle iHandle, String ym) {
        Map<String, DataRow> initMap = new HashMap<>();

        // Steps back one month, so a March ym reads February's stock cost totals.
        String lastMonth = new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth();
        EntityMany<StockCostTotalEntity> totalMany = EntityMany.open(iHandle, StockCostTotalEntity.class, lastMonth);
        // Last month's closing totals are used only when they exist and ym is not the
        // initial-stock month; otherwise the initial cost table is read instead.
        if (totalMany.isPresent() && !getInitYmBool(iHandle, ym)) {
            totalMany.forEach(item -> {
                DataRow data = new DataRow();
                data.setValue("initAmount", item.getAmount_());
                data.setValue("initNum", item.getStock_());
                data.setValue("initInup", item.getInup_());
                initMap.put(item.getPart_code_(), data);
            });

            return initMap;
        }

        // Opened with an empty key array rather than the month, so the result is not narrowed to
        // ym.
        EntityMany<StockInitCostEntity> initMany = EntityMany.open(iHandle, StockInitCostEntity.class, new String[0]);
        if (initMany.isPresent()) {
            initMany.forEach(item -> {
                DataRow data = new DataRow();
                data.setValue("initAmount", item.getAmount_());
                data.setValue("initNum", item.getStock_());
                // The opening unit cost is the sum of material, make, labor and other cost rounded
                // to four decimals, e.g. 1.2 + 0.3 + 0.25 + 0.05 gives 1.8.
                data.setValue("initInup", Utils.roundTo((item.getMaterial_cost_() + item.getMake_cost_() + item.getLabor_cost_() + item.getOther_cost_()), -4));
                initMap.put(item.getPart_code_(), data);
            });
        }

        // When neither source has rows, the map is empty and callers get no opening stock.
        return initMap;
    }

    // 判断本月是否为期初库存月
    protected boolean getInitYmBool(IHandle iHandle, String ym) {
        // Reads a single initial-cost row; with no ordering given, which row is returned depends
        // on the database.
        EntityOne<StockInitCostEntity> initOne = EntityOne.open(iHandle, StockInitCostEntity.class, (Consumer<SqlWhere>) where -> {
                    where.sqlText()
                            .setMaximum(1);
                }
        );
        // No initial-cost rows at all means no month counts as the initial month.
        if (initOne.isEmpty()) {
            return false;
        }
        Datetime time = new Datetime(ym);
        // A zero month difference between ym and the row's Ym_ means ym is the initial-stock
        // month.
        return time.subtract(Datetime.DateType.Month, new Datetime(initOne.get().getYm_())) == 0;
    }

    // 查询本月进仓
    protected Map<String, DataRow> getCurrentMonth(IHandle iHandle, String ym) {
        // Builds part code to currentAmount and currentNum, summed over purchase, production/other
        // and OEM receipts in that order.
        Map<String, DataRow> currentMap = new HashMap<>();

        // 采购进仓
        DataSet queryA2Data = queryInA2(iHandle, ym);
        while (queryA2Data.fetch()) {
            String partCode = queryA2Data.getString("PartCode_");
            double taxRate = queryA2Data.getDouble("TaxRate_");
            double exRate = queryA2Data.getDouble("ExRate_");
            double num = queryA2Data.getDouble("Num_");
            double oriAmount = queryA2Data.getDouble("OriAmount_");

            DataRow data = currentMap.get(partCode);
            // Purchase amounts are taken net of tax and converted by exchange rate, e.g. 113 at
            // TaxRate_ 0.13 and ExRate_ 1 gives 100.00.
            double amount = Utils.roundTo((oriAmount / (1 + taxRate) * exRate), -2);
            if (data == null) {
                data = new DataRow();
                data.setValue("currentAmount", amount);
                data.setValue("currentNum", num);
                currentMap.put(partCode, data);
            } else {
                // Running sums are rounded after each addition: amounts to two decimals and
                // quantities to four.
                data.setValue("currentAmount", Utils.roundTo(data.getDouble("currentAmount") + amount, -2));
                data.setValue("currentNum", Utils.roundTo(data.getDouble("currentNum") + num, -4));
            }
        }

        // 生产入仓、其他入仓
        DataSet queryC2Data = queryInC2(iHandle, ym);
        while (queryC2Data.fetch()) {
            String partCode = queryC2Data.getString("PartCode_");
            double exRate = queryC2Data.getDouble("ExRate_");
            double num = queryC2Data.getDouble("Num_");
            double oriAmount = queryC2Data.getDouble("OriAmount_");

            DataRow data = currentMap.get(partCode);
            // AE lines with a negative amount are skipped whole, so neither their quantity nor
            // their amount is counted.
            if (queryC2Data.getString("TB_").equals(TBType.AE.name()) && oriAmount < 0) {
                continue;
            }
            // These receipts carry no tax rate, so only the exchange rate is applied.
            double amount = Utils.roundTo((oriAmount * exRate), -2);
            if (data == null) {
                data = new DataRow();
                data.setValue("currentAmount", amount);
                data.setValue("currentNum", num);
                currentMap.put(partCode, data);
            } else {
                data.setValue("currentAmount", Utils.roundTo(data.getDouble("currentAmount") + amount, -2));
                data.setValue("currentNum", Utils.roundTo(data.getDouble("currentNum") + num, -4));
            }
        }

        // OEM补入
        DataSet queryD2Data = queryInD2(iHandle, ym);
        while (queryD2Data.fetch()) {
            // Rows whose Type_ is false are skipped before any total changes.
            if (!queryD2Data.getBoolean("Type_")) { // 补货
                continue;
            }
            String partCode = queryD2Data.getString("PartCode_");
            double num = queryD2Data.getDouble("Num_");
            double oriAmount = queryD2Data.getDouble("OriAmount_");

            DataRow data = currentMap.get(partCode);
            if (data == null) {
                data = new DataRow();
                // OEM amounts are used as stored, with no exchange rate, and the first entry for a
                // part is not rounded.
                data.setValue("currentAmount", oriAmount);
                data.setValue("currentNum", num);
                currentMap.put(partCode, data);
            } else {
                data.setValue("currentAmount", Utils.roundTo(data.getDouble("currentAmount") + oriAmount, -2));
                data.setValue("currentNum", Utils.roundTo(data.getDouble("currentNum") + num, -4));
            }
        }

        return currentMap;
    }

    // 采购进仓
    private DataSet queryInA2(IHandle iHandle, String ym) {
        // Month bounds are taken with Datetime here rather than FastDate, but they span the same
        // whole month.
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryA2 = new MysqlQuery(iHandle);
        queryA2.add("select h.ExRate_,h.TB_, b.TBNo_,b.It_,h.TaxRate_,b.PartCode_,b.Num_,b.OriAmount_ from %s h", "TranA2H");
        queryA2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");

        SqlWhere whereA2 = queryA2.addWhere();
        whereA2.eq("h.CorpNo_", iHandle.getCorpNo()).between("h.TBDate_", start, end);
        // Purchase receipts are AB and BG documents with Status_ 1.
        whereA2.in("h.TB_", Arrays.asList(TBType.AB.name(), TBType.BG.name())).eq("h.Status_", 1);
        whereA2.build();

        queryA2.openReadonly();
        return queryA2;
    }

    // 生产入仓、其他入仓
    private DataSet queryInC2(IHandle iHandle, String ym) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();

        MysqlQuery queryC2 = new MysqlQuery(iHandle);
        // TB_ is selected so getCurrentMonth can tell AE lines apart.
        queryC2.add("select h.TB_,h.ExRate_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.OriAmount_ from %s h", "TranC2H");
        queryC2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");

        SqlWhere whereC2 = queryC2.addWhere();
        whereC2.eq("h.CorpNo_", iHandle.getCorpNo()).between("h.TBDate_", start, end);
        // Only AE and AO documents are read as production and other receipts.
        whereC2.in("h.TB_", Arrays.asList(TBType.AE.name(), TBType.AO.name())).eq("h.Status_", 1);
        whereC2.build();

        queryC2.open();
        return queryC2;
    }

    // OEM补入
    private DataSet queryInD2(IHandle iHandle, String ym) {
        Datetime start = new Datetime(ym).toMonthBof();
        Datetime end = new Datetime(ym).toMonthEof();
        MysqlQuery queryD2 = new MysqlQuery(iHandle);
        // Type_ is selected so getCurrentMonth can drop the rows it does not count.
        queryD2.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.OriAmount_,b.Type_ " +
                "from %s h", "TranD2H");
        queryD2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2B");

        SqlWhere whereD2 = queryD2.addWhere();
        whereD2.eq("h.CorpNo_", iHandle.getCorpNo()).between("h.TBDate_", start, end);
        // 只需要补货了，赠送不需要计算
        whereD2.eq("h.TB_", TBType.AL.name()).eq("h.Status_", 1);
        whereD2.build();

        queryD2.openReadonly();
        return queryD2;
    }

    // 查询上月未结案工单的零件成本明细
    protected Map<String, StockPartDetailEntity> getInitProduce(IHandle iHandle, String ym) {
        // 查询上月结算表
        String lastYm = new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth();
        // Reads last month's part cost details, keeping only lines whose finish_ is not the closed
        // state, so open work orders carry over.
        EntityMany<StockPartDetailEntity> entity = EntityMany.open(iHandle, StockPartDetailEntity.class, (Consumer<SqlWhere>) where -> {
            // 排除已结案的工单
            where.eq("ym_", lastYm)
                    .neq("finish_", OrdBodyEntity.MKFinishEnum.已结案);
        });
        // Keyed by "tb_no`it"; a duplicate key throws IllegalStateException.
        return entity.stream().collect(Collectors.toMap(k -> k.getTb_no_() + "`" + k.getIt_(),
                v -> v));
    }

    /**
     * Maps part code to the month's adjustment amount; a duplicate part throws
     * IllegalStateException, and a null amount makes Collectors.toMap throw NullPointerException.
     */
    protected Map<String, Double> getStockCostAdjust(IHandle iHandle, String ym) {
        EntityMany<StockCostAdjustEntity> entityMany = EntityMany.open(iHandle, StockCostAdjustEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        return entityMany.stream().collect(Collectors.toMap(StockCostAdjustEntity::getPart_code_,
                StockCostAdjustEntity::getAmount_));
    }

    // 新增零件成本明细
    protected void insertStockPartDetail(IHandle iHandle, String ym, List<StockPartDetailEntity> detailList) {
        // An empty list returns without opening the entity.
        if (detailList.size() == 0) {
            return;
        }
        // The insert adds rows and leaves any rows already stored for the month, so
        // deleteStockPartDetail must run first to replace a month.
        EntityMany<StockPartDetailEntity> partMany = EntityMany.open(iHandle, StockPartDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        partMany.insert(detailList);
    }

    // 汇总零件成本表
    protected void insertStockPartTotal(IHandle iHandle, String ym) {
        EntityMany<StockPartDetailEntity> detailMany = EntityMany.open(iHandle, StockPartDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        // Totals are built by ProcCostsCal.addUpStockPartTotal from the month's stored part
        // details, so insertStockPartDetail must have run before this.
        List<StockPartTotalEntity> totalList = ProcCostsCal.addUpStockPartTotal(detailMany, ym);

        // 保存数据
        if (totalList.size() == 0) {
            return;
        }
        EntityMany<StockPartTotalEntity> totalMany = EntityMany.open(iHandle, StockPartTotalEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        totalMany.insert(totalList);
    }

    // 核算成本汇总表
    protected void insertStockCostTotal(IHandle iHandle, String ym, Map<String, DataRow> initStockMap,
                                        Map<String, Double> inWAPMap, Map<String, Productcost> productCostMap) {
        // Detail rows for ym drive the totals, so insertStockCostDetail must already have stored
        // them.
        EntityMany<StockCostDetailEntity> detailMany = EntityMany.open(iHandle, StockCostDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        Map<String, Double> adjustMap = getStockCostAdjust(iHandle, ym);

        // 先额外带入期初库存
        Map<String, StockCostTotalEntity> totalMap = new HashMap<>();
        // The warehouse code comes from the QueueStockCostTotal Spring bean and is the same on
        // every total row.
        String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
        // Every opening-stock part gets a row even with no movement; stock and unit cost start at
        // the opening values and amount is opening amount plus adjustment, e.g. 500.00 + 20.00
        // gives 520.00.
        initStockMap.forEach((key, value) -> {
            Double inWAP = Optional.ofNullable(inWAPMap.get(key)).orElse(0.0);
            StockCostTotalEntity totalItem = new StockCostTotalEntity();
            totalItem.setYm_(ym);
            totalItem.setPart_code_(key);
            totalItem.setCw_code_(cwCode);
            totalItem.setInit_stock_(value.getDouble("initNum"));
            totalItem.setInit_inup_(value.getDouble("initInup"));
            totalItem.setInit_amount_(value.getDouble("initAmount"));
            totalItem.setWAP_(inWAP);
            Double adjustAmount = Optional.ofNullable(adjustMap.get(key)).orElse(0.0);
            totalItem.setAdjust_amount_(adjustAmount);
            totalItem.setStock_(value.getDouble("initNum"));
            totalItem.setInup_(value.getDouble("initInup"));
            totalItem.setAmount_(Utils.roundTo(value.getDouble("initAmount") + adjustAmount, -2));
            totalMap.put(key, totalItem);
        });

        // Detail rows are applied one by one to the running total of their part, so each row sees
        // the amounts left by the rows before it.
        detailMany.forEach(item -> {
            String partCode = item.getPart_code_();
            StockCostTotalEntity totalItem = totalMap.get(partCode);

            Double inWAP = Optional.ofNullable(inWAPMap.get(partCode)).orElse(0.0);
            if (totalItem == null) {
                // 初始化本月库存
                DataRow initData = Optional.ofNullable(initStockMap.get(partCode)).orElseGet(() -> {
                    Productcost productcost = productCostMap.get(partCode);
                    if (productcost == null) {
                        return DataRow.of("initInup", 0);
                    } else {
                        return DataRow.of("initInup", productcost.getTotalUP_());
                    }
                });
                totalItem = new StockCostTotalEntity();
                totalItem.setYm_(ym);
                totalItem.setPart_code_(partCode);
                totalItem.setCw_code_(cwCode);
                totalItem.setInit_stock_(initData.getDouble("initNum"));
                totalItem.setInit_inup_(initData.getDouble("initInup"));
                totalItem.setInit_amount_(initData.getDouble("initAmount"));
                totalItem.setWAP_(inWAP);
                Double adjustAmount = Optional.ofNullable(adjustMap.get(partCode)).orElse(0.0);
                totalItem.setAdjust_amount_(adjustAmount);
                totalItem.setStock_(initData.getDouble("initNum"));
                totalItem.setInup_(initData.getDouble("initInup"));
                totalItem.setAmount_(Utils.roundTo(initData.getDouble("initAmount") + adjustAmount, -2));
                totalMap.put(partCode, totalItem);
            }

            // The bean is chosen by the detail row's document type; when none is found the row
            // leaves the total unchanged apart from the unit cost step.
            ITotalCostCal bean = ITotalCostCal.getBean(item.getTb_());
            if (bean != null) {
                bean.paddingValue(item, totalItem);
            }

            // 计算本月单位成本
            if (totalItem.getAmount_() != 0 && totalItem.getStock_() != 0) {
                double inup = Utils.roundTo(totalItem.getAmount_() / totalItem.getStock_(), -4);
                totalItem.setInup_(inup);
            }
        });

        // 保存数据
        List<StockCostTotalEntity> totalList = totalMap.values().stream().toList();
        if (totalList.size() == 0) {
            return;
        }
        EntityMany<StockCostTotalEntity> totalMany = EntityMany.open(iHandle, StockCostTotalEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        // Unlike the other insert methods, this one replaces the month's stored totals; when the
        // list is empty it returns earlier and old totals stay.
        if (totalMany.isPresent()) {
            totalMany.deleteAll();
        }
        totalMany.insert(totalList);
    }

    // 新增库存成本明细
    protected void insertStockCostDetail(IHandle iHandle, String ym, List<StockCostDetailEntity> detailList) {
        if (detailList.size() == 0) {
            return;
        }
        EntityMany<StockCostDetailEntity> detailMany = EntityMany.open(iHandle, StockCostDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        detailMany.insert(detailList);
    }

    /**
     * Nulls count as zero and the sum is rounded to two decimals, so 10.1 + 2.2 yields 12.3
     * instead of a long binary fraction.
     */
    protected static Double addAmount(Double a, Double b) {
        return Utils.roundTo(Optional.ofNullable(a).orElse(0.0) + Optional.ofNullable(b).orElse(0.0), -2);
    }

    // 查询成品、子件的级次
    protected Map<String, Integer> getPartLevel(IHandle iHandle) {
        // Maps every part not classified as 1 to its BOM level; a duplicate code throws
        // IllegalStateException and a null level throws NullPointerException.
        EntityMany<PartinfoEntity> entity = EntityMany.open(iHandle, PartinfoEntity.class, (Consumer<SqlWhere>) where -> {
            where.neq("Classify_", 1);
        });
        return entity.stream().collect(Collectors.toMap(k -> k.getCode_(), v -> v.getBomLevel_()));
    }

    /**
     * Clears the month's part cost details so insertStockPartDetail can rebuild them without
     * duplicates.
     */
    protected void deleteStockPartDetail(IHandle iHandle, String ym) {
        EntityMany<StockPartDetailEntity> partMany = EntityMany.open(iHandle, StockPartDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        // The delete runs only when rows exist for the month.
        if (partMany.isPresent()) {
            partMany.deleteAll();
        }
    }

    /**
     * Clears the month's part cost totals so insertStockPartTotal does not add to old rows.
     */
    protected void deleteStockPartTotal(IHandle iHandle, String ym) {
        EntityMany<StockPartTotalEntity> partMany = EntityMany.open(iHandle, StockPartTotalEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        if (partMany.isPresent()) {
            partMany.deleteAll();
        }
    }

    /**
     * Clears the month's stock cost totals.
     */
    protected void deleteStockCostTotal(IHandle iHandle, String ym) {
        EntityMany<StockCostTotalEntity> totalMany = EntityMany.open(iHandle, StockCostTotalEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        if (totalMany.isPresent()) {
            totalMany.deleteAll();
        }
    }

    /**
     * Clears the month's stock cost details so insertStockCostDetail can rebuild them.
     */
    protected void deleteStockCostDetail(IHandle iHandle, String ym) {
        EntityMany<StockCostDetailEntity> detailMany = EntityMany.open(iHandle, StockCostDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        if (detailMany.isPresent()) {
            detailMany.deleteAll();
        }
    }

    // 获取核算成本汇总表WAP
    protected Map<String, Double> getStockCostTotalWAP(IHandle iHandle, String ym) {
        EntityMany<StockCostTotalEntity> totalMany = EntityMany.open(iHandle, StockCostTotalEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("ym_", ym);
        });
        // Maps part code to its stored WAP for the month; a null WAP makes Collectors.toMap throw
        // NullPointerException.
        return totalMany.stream()
                .collect(Collectors.toMap(k -> k.getPart_code_(), v -> v.getWAP_()));
    }
}
