/*
 * Maintains opening stock cost rows per part and warehouse for the current company, each holding
 * four unit cost components, a stock quantity and an amount. search and download read these rows
 * joined with PartInfo. save edits the cost components of rows that already exist. importInit
 * hands the cost year-month to a queue after a period-close check. refetchPrice rebuilds the rows
 * for the given parts in one transaction, using the previous month's stock and the month's product
 * costs. In both save and refetchPrice, amount is the sum of the four unit costs times stock,
 * rounded to the company's amount precision.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.entity.StockInitCostEntity;
import com.sytenix.cost.queue.QueueStockCostTotal;
import com.sytenix.cost.queue.QueueStockInitCost;
import com.sytenix.trade.queue.data.StockPartCostData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.StockCostYearMonth;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.stock.entity.Stocknum;

@Component
@LastModified(name = "王明", date = "2024-01-31")
public class SvrStockInitCost implements IService {

    /**
     * Lists cost rows for the current company, filtered by the optional fields present in headIn;
     * each filter is applied only when its field has a value.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.stock_,t.ym_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.cw_code_");
        ds.add(",t.material_cost_,t.labor_cost_,t.make_cost_,t.other_cost_");
        ds.add("from %s t", "t_stock_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        // The keyword conditions go into their own AND-joined group, so the ORs among code,
        // description and spec stay grouped apart from the company filter.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // The class path is split on "->" into up to three levels; for example "A->B" filters
            // Class1_ = A and Class2_ = B and leaves Class3_ unfiltered.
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
        if (headIn.hasValue("cw_code_")) {
            where.eq("t.cw_code_", headIn.getString("cw_code_"));
        }
        // Any value in amount_ restricts the result to rows whose amount is zero; the value itself
        // is not compared.
        if (headIn.hasValue("amount_")) {
            where.eq("t.amount_", 0);
        }

        // maxRecord caps the number of rows returned.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }

        where.build();
        ds.openReadonly();

        return ds.setState(1);
    }

    /**
     * Updates existing rows only, keyed by part code and warehouse; a missing row raises
     * DataQueryException for that part. Stock and month are left unchanged.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataQueryException, DataValidateException {
        // Only the UID_ of the last processed row is returned; it stays 0 when dataIn has no rows.
        int uid = 0;
        while (dataIn.fetch()) {
            // 金额处理精度
            int pointUP = CostCalMethod.getPoint(handle);
            String partCode = dataIn.getString("part_code_");
            String cwCode = dataIn.getString("cw_code_");

            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
            DataValidateException.stopRun(Lang.as("仓别不允许为空！"), Utils.isEmpty(cwCode));

            // The key values are passed in the order part code, then warehouse code.
            EntityOne<StockInitCostEntity> entity = EntityOne
                    .open(handle, StockInitCostEntity.class, new String[]{partCode, cwCode})
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("商品编号 %s 不存在"), partCode));
            entity.update(item -> {
                // Each incoming cost is read rounded to four decimals before it is stored.
                item.setMaterial_cost_(dataIn.getDouble("material_cost_", -4));
                item.setLabor_cost_(dataIn.getDouble("labor_cost_", -4));
                item.setMake_cost_(dataIn.getDouble("make_cost_", -4));
                item.setOther_cost_(dataIn.getDouble("other_cost_", -4));
                // Example: costs 1.5 + 0.5 + 0.25 + 0.75 = 3.0 and stock 10 give an amount of 30,
                // rounded to pointUP.
                item.setAmount_(Utils.roundTo((item.getMaterial_cost_() + item.getLabor_cost_()
                        + item.getMake_cost_() + item.getOther_cost_()) * item.getStock_(), pointUP));
            });
            uid = entity.get().getUID_();
        }
        return new DataSet().append().setValue("UID_", uid).setState(1);
    }

    /**
     * Only validates and enqueues work. The initial costs are built later by the queue consumer,
     * so this call returns before any rows change.
     */
    public DataSet importInit(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = StockCostYearMonth.getYearMonth(handle);
        if (Utils.isEmpty(ym)) {
            throw new DataValidateException(Lang.as("存货成本年月为空，请在系统参数设置中设置成本年月"));
        }

        // 结账检查
        TAppACLockedSet.checkBusinessColse(handle, ym);
        QueueStockInitCost queue = SpringBean.get(QueueStockInitCost.class);
        queue.appendToLocal(handle, new StockPartCostData(ym));
        return new DataSet().setState(1);
    }

    /**
     * Returns the same columns as search for one exact part code taken from headIn "code", with no
     * other filters.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.stock_,t.ym_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.cw_code_");
        ds.add(",t.material_cost_,t.labor_cost_,t.make_cost_,t.other_cost_");
        ds.add("from %s t", "t_stock_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.part_code_", headIn.getString("code"));
        where.build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * Rebuilds the opening cost rows for the part codes listed in dataIn's records, for the month
     * given in the head field ym_.
     */
    public DataSet refetchPrice(IHandle handle, DataSet dataIn) throws DataValidateException {
        String ym = dataIn.head().getString("ym_");
        DataValidateException.stopRun(Lang.as("年月为空，无法重新单价！"), Utils.isEmpty(ym));

        // 查询期初年月
        String initYm = new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth();

        // 结账检查
        TAppACLockedSet.checkBusinessColse(handle, ym);

        // 获取金额精度
        int pointUP = CostCalMethod.getPoint(handle);
        // The part codes drive every query below: the delete, the previous-month stock and the
        // product costs.
        List<String> partCodeList = dataIn.records().stream().map(item -> item.getString("part_code_"))
                .collect(Collectors.toList());
        // The delete and the later insert are committed together at tx.commit; an exception before
        // that point leaves neither one committed.
        try (Transaction tx = new Transaction(handle)) {
            // 期初成本
            EntityMany<StockInitCostEntity> entityInit = EntityMany
                    .open(handle, StockInitCostEntity.class, (Consumer<SqlWhere>) where -> {
                        where.in("part_code_", partCodeList);
                    });
            // 期初删除
            entityInit.deleteAll();

            // 上月库存
            EntityMany<Stocknum> entityStock = EntityMany.open(handle, Stocknum.class, (Consumer<SqlWhere>) where -> {
                where.eq("YM_", initYm);
                where.in("PartCode_", partCodeList);
                where.neq("Stock_", 0);
            });

            // 按商品汇总各仓库存
            DataSet ds = new DataSet();
            DataSet dataStock = entityStock.dataSet();
            // Sums stock across warehouses into one row per part; for example, 5 in one warehouse
            // and 3 in another give a single row with 8. The first row seen for a part supplies
            // the remaining copied fields.
            while (dataStock.fetch()) {
                if (ds.locate("PartCode_", dataStock.getString("PartCode_"))) {
                    ds.setValue("Stock_",
                            Utils.roundTo(ds.getDouble("Stock_") + dataStock.getDouble("Stock_"), -4));
                } else {
                    ds.append();
                    ds.copyRecord(dataStock.current());
                }
            }

            // Part info is fetched through a batch cache and read per part in the loop below.
            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);

            // 商品成本
            Map<String, Productcost> map = EntityMany
                    .open(handle, Productcost.class,
                            (Consumer<SqlWhere>) where -> where.eq("YM_", ym).in("PartCode_", partCodeList))
                    .stream().collect(Collectors.toMap(Productcost::getPartCode_, Function.identity()));

            List<StockInitCostEntity> initList = new ArrayList<>();
            // Resets iteration over the summed rows that were just appended.
            ds.first();
            // 成本汇总所用仓别
            String cwCode = SpringBean.get(QueueStockCostTotal.class).cwCode();
            while (ds.fetch()) {
                String partCode = ds.getString("PartCode_");
                double stock = ds.getDouble("Stock_");
                Optional<PartinfoEntity> partOption = partBatch.get(partCode);
                // Parts with no PartInfo record, or with Classify_ equal to 1, get no opening row.
                if (partOption.isEmpty()) {
                    continue;
                }
                PartinfoEntity part = partOption.get();
                // 跳过分类为 1 的商品
                if (part.getClassify_() == 1) {
                    continue;
                }

                if (entityInit.dataSet().locate("part_code_;cw_code_", partCode, cwCode)) {
                    continue;
                }

                // 插入一条期初数据
                StockInitCostEntity item = new StockInitCostEntity();
                item.setYm_(ym);
                item.setPart_code_(partCode);
                item.setCw_code_(cwCode);
                item.setStock_(stock);
                // 成本
                Productcost productcost = map.get(partCode);
                // When the part has no product cost for the month, all four costs are zero, so the
                // amount is zero as well.
                if (productcost != null) {
                    item.setMaterial_cost_(productcost.getMaterialUP_());
                    item.setLabor_cost_(productcost.getLaborUP_());
                    item.setMake_cost_(productcost.getMakeUP_());
                    item.setOther_cost_(productcost.getOtherUP_());
                } else {
                    item.setMaterial_cost_(0D);
                    item.setLabor_cost_(0D);
                    item.setMake_cost_(0D);
                    item.setOther_cost_(0D);
                }
                // 金额
                item.setAmount_(Utils
                        .roundTo((item.getMaterial_cost_() + item.getLabor_cost_() + item.getMake_cost_()
                                + item.getOther_cost_()) * item.getStock_(), pointUP));
                initList.add(item);
            }

            // All new rows are inserted in one call after the loop, inside the same transaction as
            // the delete.
            entityInit.insert(initList);

            tx.commit();
        }
        return new DataSet().setOk();
    }
}
