/*
 * Computes opening work-in-progress quantities and amounts per production-order line and
 * component, stamped with the month before the cost month. Order lines are gathered from two
 * sources. The first is unfinished lines of status-1 orders dated in the six months before the
 * month start. The second is lines referenced by AD or AM documents dated on or after the month
 * start that also have BA picking rows dated before it. Each line's components come from its make
 * list, or else the customer BOM, or else the common BOM. Picked minus returned quantity is
 * compared with what the receipts consumed. The results replace the stored StockPartInitEntity
 * rows inside execute's transaction.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.cost.entity.StockPartInitEntity;
import com.sytenix.trade.queue.data.StockPartCostData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Description("在制成本期初计算队列")
public class QueueStockPartInit extends AbstractObjectQueue<StockPartCostData> {
    private static final Logger log = LoggerFactory.getLogger(QueueStockPartInit.class);

    @Override
    public Class<StockPartCostData> getClazz() {
        return StockPartCostData.class;
    }

    @Override
    public int getSleep() {
        return 1800;
    }

    @Override
    public boolean execute(IHandle handle, StockPartCostData entity, MessageProps props) {
        // Same pattern as the stock queue: one transaction, and errors logged without a commit
        // and returned as false.
        try (Transaction tx = new Transaction(handle)) {
            String ym = entity.getYm();
            if (Utils.isEmpty(ym)) {
                log.warn("公司编号 {} 存货成本年月为空，请在系统参数设置中设置成本年月", handle.getCorpNo());
                return true;
            }
            Datetime startTime = new Datetime(ym);
            // 期初-上月
            String initYm = startTime.inc(Datetime.DateType.Month, -1).getYearMonth();
            // 在制品期初
            Datetime beginDay = startTime.toMonthBof();// 当月第一天
            // The previous month stamps the rows and prices the components; the first day of the
            // cost month is the cut-off date for every document query.
            stockPartInit(handle, initYm, beginDay);
            // 提交事务
            tx.commit();
            // 导入成功后给予消息提示
            new MVDefaultSender(handle.getUserCode(), Lang.as("在制产品成本期初数据导入"),
                    Lang.as("在制产品成本期初数据导入完成，您可以前往查询数据")).send(handle);
        } catch (Exception e) {
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), entity.getYm(), e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 计算在制品期初
     * 
     * @param handle
     * @param initYm    期初年月
     * @param startTime 期初日期-当月第一天
     */
    private void stockPartInit(IHandle handle, String initYm, Datetime startTime) {
        // 6月未完工订单
        Datetime time = startTime.inc(Datetime.DateType.Month, -6);
        // For a month start M, this finds orders with status 1 dated from six months before M
        // through the day before M.
        DataSet dataODH = EntityQuery.findDataSet(handle, OrdHeadEntity.class, where -> {
            where.between("TBDate_", time, startTime.inc(Datetime.DateType.Day, -1));
            where.eq("Status_", 1);
        });
        // If no order numbers are found, the OrdBody query is skipped and ds stays an empty
        // DataSet.
        List<String> odNos = dataODH.records().stream().map(m -> m.getString("TBNo_")).distinct()
                .collect(Collectors.toList());
        DataSet ds = new DataSet();
        if (!Utils.isEmpty(odNos)) {
            // Keeps the lines whose MKFinish_ is 0 and whose MakeNum_ is not 0.
            ds = EntityQuery.findDataSet(handle, OrdBodyEntity.class, where -> {
                where.in("TBNo_", odNos);
                where.eq("MKFinish_", 0);
                where.neq("MakeNum_", 0);
            }).disableStorage();
            // Copies the customer code from the header onto each line, because the BOM fallback
            // later reads CusCode_ from ds.
            while (ds.fetch()) {
                if (dataODH.locate("TBNo_", ds.getString("TBNo_"))) {
                    ds.setValue("CusCode_", dataODH.getString("CusCode_"));
                }
            }
        }
        // 收货单及退料单
        DataSet dataADH = EntityQuery.findDataSet(handle, Tranc2hEntity.class, where -> {
            where.in("TB_", Arrays.asList(TBType.AD.name(), TBType.AM.name()));
            where.gte("TBDate_", startTime);
            where.eq("Status_", 1);
        });
        // These AD and AM numbers are used only to find more order numbers through their detail
        // rows.
        List<String> adNos = dataADH.records().stream().map(m -> m.getString("TBNo_")).distinct()
                .collect(Collectors.toList());
        DataSet dataBA = new DataSet();
        DataSet dataAD = new DataSet();
        DataSet dataAM = new DataSet();
        // The block runs if either list has entries; with no AD/AM numbers, dataADB is empty and
        // only the unfinished orders are searched.
        if (!Utils.isEmpty(adNos) || !Utils.isEmpty(odNos)) {
            DataSet dataADB = Utils.isEmpty(adNos) ? new DataSet()
                    : EntityQuery.findDataSet(handle, Tranc2bEntity.class, where -> {
                        where.in("TBNo_", adNos);
                    });

            List<String> mkNos = dataADB.records().stream().map(m -> m.getString("OrdNo_")).distinct()
                    .collect(Collectors.toList());
            // mkNos joins the orders referenced by the receipt and return rows with the unfinished
            // orders; an order in both lists appears twice.
            mkNos.addAll(odNos);

            if (!Utils.isEmpty(mkNos)) {
                // dataMKB holds final order lines and dataMKH holds status-1 headers; both serve
                // only as lookups below.
                DataSet dataMKB = EntityQuery.findDataSet(handle, OrdBodyEntity.class, where -> {
                    where.in("TBNo_", mkNos);
                    where.eq("Final_", 1);
                });

                DataSet dataMKH = EntityQuery.findDataSet(handle, OrdHeadEntity.class, where -> {
                    where.in("TBNo_", mkNos);
                    where.eq("Status_", 1);
                });

                // 捡货单
                dataBA = searchTB(handle, mkNos, startTime, TBType.BA.name());
                // 收货单
                dataAD = searchTB(handle, mkNos, startTime, TBType.AD.name());
                // 退料单
                dataAM = searchTB(handle, mkNos, startTime, TBType.AM.name());

                // A receipt or return row adds its order line to ds only if BA picking exists for
                // that line, the line is not already in ds, and a final order line and a status-1
                // header exist; MakeNum_ and InNum_ come from the order line.
                while (dataADB.fetch()) {
                    String ordNo = dataADB.getString("OrdNo_");
                    int ordIt = dataADB.getInt("OrdIt_");
                    if (dataBA.locate("OrdNo_;OrdIt_", ordNo, ordIt)) {
                        if (!ds.locate("TBNo_;It_", ordNo, ordIt) && dataMKB.locate("TBNo_;It_", ordNo, ordIt)
                                && dataMKH.locate("TBNo_", ordNo)) {
                            ds.append();
                            ds.setValue("TBNo_", ordNo);
                            ds.setValue("It_", ordIt);
                            ds.setValue("PartCode_", dataMKB.getString("PartCode_"));
                            ds.setValue("MakeNum_", dataMKB.getDouble("MakeNum_"));
                            ds.setValue("CusCode_", dataMKH.getString("CusCode_"));
                            ds.setValue("InNum_", dataMKB.getDouble("InNum_"));
                        }
                    }
                }
            }
        }
        // 生产收货数量按单号行汇总
        Map<String, Double> inNumMap = dataAD.records().stream()
                .collect(Collectors.groupingBy(g -> (g.getString("OrdNo_") + g.getString("OrdIt_")),
                        Collectors.summingDouble(s -> s.getDouble("Num_"))));
        // 退料数量按单号行汇总
        Map<String, Double> backNumMap = dataAM.records().stream()
                .collect(Collectors.groupingBy(g -> (g.getString("OrdNo_") + g.getString("OrdIt_")
                        + "`" + g.getString("PartCode_")), Collectors.summingDouble(s -> s.getDouble("Num_"))));
        // 捡货数量按单号行汇总
        Map<String, Double> outNumMap = dataBA.records().stream()
                .collect(Collectors.groupingBy(g -> (g.getString("OrdNo_") + g.getString("OrdIt_")
                        + "`" + g.getString("PartCode_")), Collectors.summingDouble(s -> s.getDouble("Num_"))));

        int pointUP = CostCalMethod.getPoint(handle);
        // 产品信息批量缓存
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // Rewinds ds, whose cursor the earlier loops moved.
        ds.first();
        String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
        DataSet data = new DataSet();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            // 组成结构表的关键信息
            String ordNo = ds.getString("TBNo_");
            int ordIt = ds.getInt("It_");
            // 订单材料，父级，子级都需要统计
            double totalNum = ds.getDouble("InNum_");
            // inNum is the summed Num_ of AD rows for this line whose headers are dated before the
            // month start, or 0 if there are none.
            double inNum = inNumMap.getOrDefault(ordNo + ordIt, 0.0);
            // 使用成套替代料
            DataSet dataSet = openMakeList(handle, "", ordNo, ordIt);
            // 取不到则使用配件客户
            if (dataSet.eof()) {
                // If the line has no make list, the BOM for the part under the line's customer is
                // tried, and then the BOM with no customer.
                dataSet = openBomListLower(handle, partCode, "", ds.getString("CusCode_"));
                // 再取不到则使用公共
                if (dataSet.eof()) {
                    dataSet = openBomListLower(handle, partCode, "", "");
                }
            }
            // 汇总自制件子级在制
            while (dataSet.fetch()) {
                String baCode = dataSet.getString("part_code_");
                Optional<PartinfoEntity> part = partBatch.get(baCode);
                // A component with no part record passes an inup of 0 and an empty supplier code
                // to the calculation.
                double inup = part.isPresent() ? part.get().getInUP_() : 0d;
                String supCode = part.isPresent() ? part.get().getSupCode_() : "";
                // 根据期初原币单价计算在制金额
                DataRow dataRow = StockCostTotalCal.initAmountAndStock(handle, baCode, cwCode, initYm, initYm, true,
                        inup, supCode);
                // initOriUP is the unit price read from the row returned for the component in
                // initYm.
                double initOriUP = dataRow.getDouble("initOriUP");

                // num is the component quantity consumed by received output. For example, inNum
                // 10, ass 2, base 1, loss rate 0.05 and fixed loss 0.5 give 10*2/1*1.05+0.5 =
                // 21.5. A base_num_ of 0 gives an infinite or NaN double, not an exception.
                double num = Utils.roundTo(
                        inNum * dataSet.getDouble("ass_num_") / dataSet.getDouble("base_num_")
                                * (1 + dataSet.getDouble("lose_rate_")) + dataSet.getDouble("fixed_loss_"),
                        -4);

                // 是否已经汇总过
                if (!data.locate("tb_no_;it_;ba_code_", ordNo, ordIt, baCode)) {
                    // 捡货-收货-退料
                    String key = ordNo + ordIt + "`" + baCode;
                    // Absent keys count as 0 for both returns and picking.
                    double backNum = backNumMap.getOrDefault(key, 0.0);
                    double outNum = outNumMap.getOrDefault(key, 0.0);
                    // Picked 30 minus returned 3 minus 21.5 consumed leaves 5.5; a result of 0 or
                    // below stores a quantity and amount of 0.
                    double surplusNum = Utils.roundTo(outNum - backNum - num, -4);
                    double surplusAmount = surplusNum > 0 ? Utils.roundTo(surplusNum * initOriUP, pointUP) : 0;
                    // 存入 data 对象中
                    data.append();
                    data.setValue("tb_no_", ordNo);
                    data.setValue("it_", ordIt);
                    data.setValue("part_code_", partCode);
                    data.setValue("make_num_", ds.getDouble("MakeNum_"));
                    data.setValue("ba_code_", baCode);
                    data.setValue("init_num_", surplusNum > 0 ? surplusNum : 0);
                    data.setValue("init_amount_", surplusAmount);
                    data.setValue("total_num_", totalNum);
                } else {
                    // A repeated component for the same order line subtracts num and num*initOriUP
                    // from the stored remainder; both fall to 0 once the quantity is no longer
                    // positive.
                    double initNum = Utils.roundTo(data.getDouble("init_num_") - num, -4);
                    double initAmount = Utils.roundTo(data.getDouble("init_amount_") - num * initOriUP, pointUP);
                    data.setValue("init_num_", initNum > 0 ? initNum : 0);
                    data.setValue("init_amount_", initNum > 0 ? initAmount : 0);
                }
            }
        }
        // 清除数据并插入期初
        EntityMany<StockPartInitEntity> entityInit = EntityMany.open(handle, StockPartInitEntity.class);
        // The delete runs only after every read succeeds, and it is committed together with the
        // insert.
        entityInit.deleteAll();
        List<StockPartInitEntity> initList = new ArrayList<>();
        while (data.fetch()) {
            StockPartInitEntity item = new StockPartInitEntity();
            // initYm must be all digits; otherwise Integer.valueOf throws and execute returns
            // false.
            item.setYm_(Integer.valueOf(initYm));
            item.setTb_no_(data.getString("tb_no_"));
            item.setIt_(data.getInt("it_"));
            item.setPart_code_(data.getString("part_code_"));
            item.setMake_num_(data.getDouble("make_num_"));
            item.setBa_code_(data.getString("ba_code_"));
            item.setInit_num_(data.getDouble("init_num_"));
            item.setInit_amount_(data.getDouble("init_amount_"));
            item.setTotal_num_(data.getDouble("total_num_"));
            initList.add(item);
        }
        // 批量插入期初在制品
        entityInit.insert(initList);
    }

    /**
     * Returns the final detail rows of type tb for the given orders, keeping only rows whose
     * header has status 1 and is dated before startTime; when no detail rows match, the empty set
     * is returned.
     */
    private DataSet searchTB(IHandle handle, List<String> mkNos, Datetime startTime, String tb) {
        DataSet dsB = EntityQuery.findDataSet(handle, Tranc2bEntity.class, where -> {
            where.like("TBNo_", tb);
            where.in("OrdNo_", mkNos);
            where.eq("Final_", 1);
        }).disableStorage();

        List<String> baNos = dsB.records().stream().map(m -> m.getString("TBNo_")).distinct()
                .collect(Collectors.toList());

        if (!Utils.isEmpty(baNos)) {
            DataSet dsH = EntityQuery.findDataSet(handle, Tranc2hEntity.class, where -> {
                where.lt("TBDate_", startTime);
                where.eq("Status_", 1);
                where.in("TBNo_", baNos);
            });
            // Deletes detail rows whose header failed the date or status filter.
            while (dsB.fetch()) {
                if (!dsH.locate("TBNo_", dsB.getString("TBNo_"))) {
                    dsB.delete();
                }
            }
        }
        return dsB;
    }

    /**
     * Returns the make-list rows of one order line; an empty baCode leaves the component
     * unfiltered.
     */
    private DataSet openMakeList(IHandle handle, String baCode, String ordNo, int it) {
        EntityMany<MakeListBSecondaryEntity> entityMake = EntityMany.open(handle, MakeListBSecondaryEntity.class,
                where -> {
                    where.eq("tb_no_", ordNo);
                    where.eq("it_", it);
                    if (!Utils.isEmpty(baCode)) {
                        where.eq("part_code_", baCode);
                    }
                });
        return entityMake.dataSet();
    }

    /**
     * Finds the BOMs that contain partCode through Bomb and takes the first final header matching
     * cusCode, or the first with an empty or null customer when cusCode is empty. Its level-1
     * lines are copied into a DataSet; when nothing matches, the set is empty, which sends the
     * caller to its next fallback.
     */
    private DataSet openBomListLower(IHandle handle, String partCode, String baCode, String cusCode) {
        EntityMany<Bomb> entityBomb = EntityMany.open(handle, Bomb.class, partCode);
        List<String> tbNos = entityBomb.stream().map(m -> m.getTBNo_()).distinct().collect(Collectors.toList());
        String tbNo = "";
        if (!Utils.isEmpty(tbNos)) {
            EntityMany<BomHEntity> entityBomh = EntityMany.open(handle, BomHEntity.class, where -> {
                where.in("TBNo_", tbNos);
                where.eq("Final_", true);
                if (Utils.isEmpty(cusCode)) {
                    where.AND().eq("CusCode_", "").or().isNull("CusCode_", true);
                } else {
                    where.eq("CusCode_", cusCode);
                }
            });
            if (entityBomh.isPresent()) {
                // Only the first matching header is used, in whatever order the query returns
                // them.
                tbNo = entityBomh.get(0).getTBNo_();
            }
        }

        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(tbNo)) {
            String bomNo = tbNo;
            EntityMany<BomL1Entity> entityBoml1 = EntityMany.open(handle, BomL1Entity.class, where -> {
                where.eq("TBNo_", bomNo);
                if (!Utils.isEmpty(baCode)) {
                    where.eq("PartCode_", baCode);
                }
            });
            // 部件子项部分的信息
            for (BomL1Entity item : entityBoml1) {
                // The column names match those of the make-list rows, so the caller's loop reads
                // either source the same way.
                dataSet.append();
                dataSet.setValue("part_code_", item.getPartCode_());
                dataSet.setValue("ass_num_", item.getAssNum_());
                dataSet.setValue("base_num_", item.getBaseNum_());
                dataSet.setValue("lose_rate_", item.getLoseRate_());
                dataSet.setValue("fixed_loss_", item.getFixedLoss_());
            }
        }
        return dataSet;
    }

}
