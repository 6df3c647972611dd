/*
 * Handles the opening cost records (t_init_cost) of products: listing and exporting them joined
 * with product data, editing imported unit prices, adding a record for a single product,
 * rebuilding records from stock and purchase prices, and queuing a bulk import. Each record holds
 * a stock quantity and four unit prices (material, processing, labour, other), and its amount is
 * always recomputed as stock times their sum, rounded to the company's price precision from
 * CostCalMethod.getPoint. Every write first calls TAppACLockedSet.checkBusinessColse for the
 * affected year-month.
 */
package com.sytenix.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.trade.queue.QueueInitCost;
import com.sytenix.trade.queue.data.StockPartCostData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.StockCostYearMonth;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.entity.Stocknum;
import site.diteng.common.trade.entity.InitCostEntity;
import site.diteng.common.trade.other.CostTools;

@Component
@LastModified(name = "张三", date = "2023-12-11")
public class SvrInitCost implements IService {

    /**
     * Receives the bulk import job queued by importStock.
     */
    @Autowired
    private QueueInitCost queueInitCost;

    /**
     * @param handle 上下文
     * @param headIn head:{part_code_: 产品编号, partClass: 产品分类, Brand_: 品牌,amount_: 0} 没有筛选条件时 headIn = 空DataRow
     * @return records:{part_code_: 产品编号, Desc_: 产品名称, Spec_: 规格, Unit_: 单位,
     * part_oriup_: 材料原币单价, stock_: 库存数量, tb_date_: 期初日期, amount_: 金额,
     * Brand_: 品牌,Class1_: 一级分类,Class2_: 二级分类,Class3_: 三级分类,work_oriup_: 加工原币单价,charge_oriup_: 人工原币单价,other_oriup_: 其它原币单价}
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.part_oriup_,t.stock_,t.tb_date_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.work_oriup_,t.charge_oriup_,t.other_oriup_");
        ds.add("from %s t", "t_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        // Opens a separate AND group, so the three fuzzy matches on code, name and spec are ORed
        // with each other but ANDed with the company filter.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // A class path such as "A->B->C" filters by level one, two and three; "A->B" fixes
            // only the first two levels.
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
        // Any value in amount_ only switches the filter on; the rows kept are always those with a
        // zero amount.
        if (headIn.hasValue("amount_")) {
            where.eq("t.amount_", 0);
        }
        // maxRecord caps the number of returned rows; without it the query has no limit.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.openReadonly();
        // Returns the opened query itself as the result, with state 1.
        return ds.setState(1);
    }

    /**
     * 导出商品的期初成本
     *
     * @param handle  上下文
     * @param headIn: {code:商品编号}
     * @return records: {part_code_: 产品编号, Desc_: 产品名称, Spec_: 规格, Unit_: 单位,
     * part_oriup_: 材料原币单价, stock_: 库存数量, tb_date_: 期初日期, amount_: 金额,
     * Brand_: 品牌,Class1_: 一级分类,Class2_: 二级分类,Class3_: 三级分类,work_oriup_: 加工原币单价,charge_oriup_: 人工原币单价,other_oriup_: 其它原币单价}
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        // Uses the same columns and join as search but keeps only the product given in the head's
        // code field.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.part_oriup_,t.stock_,t.tb_date_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.work_oriup_,t.charge_oriup_,t.other_oriup_");
        ds.add("from %s t", "t_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.part_code_", headIn.getString("code"));
        where.build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 编辑导入的成本
     *
     * @param handle 上下文
     * @param dataIn DataSet:{part_code_:商品编号, part_oriup_: 原材料单价, work_oriup_: 加工单价,
     *               charge_oriup_:人工单价, other_oriup_:其它单价}
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Number of decimal places for unit prices and amounts, applied to every value written
        // below.
        int pointUP = CostCalMethod.getPoint(handle);
        // Ends up holding the UID of the last row processed, or 0 when dataIn has no rows.
        int uid = 0;
        while (dataIn.fetch()) {
            // Prices are rounded before use, so the stored amount is built from the rounded
            // values.
            double partOriup = Utils.roundTo(dataIn.getDouble("part_oriup_"), pointUP);
            double workOriup = Utils.roundTo(dataIn.getDouble("work_oriup_"), pointUP);
            double chargeOriup = Utils.roundTo(dataIn.getDouble("charge_oriup_"), pointUP);
            double otherOriup = Utils.roundTo(dataIn.getDouble("other_oriup_"), pointUP);
            String partCode = dataIn.getString("part_code_");
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
            //商品编号是否存在处理，导入的期初也需要锁定这个年月
            var entity = EntityOne.open(handle, InitCostEntity.class, partCode)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("商品编号 %s 不存在"), partCode)));
            // The lock check uses the year-month of the record's own opening date, not a month
            // supplied by the caller.
            String ym = entity.get().getTb_date_().getYearMonth();
            TAppACLockedSet.checkBusinessColse(handle, ym);
            entity.update(item -> {
                item.setPart_oriup_(partOriup);
                item.setWork_oriup_(workOriup);
                item.setCharge_oriup_(chargeOriup);
                item.setOther_oriup_(otherOriup);
                // Example: stock 10 with prices 1.2, 0.3, 0.5 and 0 gives 10 × 2.0 = 20. Stock
                // itself is never changed here.
                double amount = Utils.roundTo(item.getStock_() * (partOriup + workOriup + chargeOriup + otherOriup), pointUP);
                item.setAmount_(amount);
            });
            uid = entity.get().getUID_();
        }
        return new DataSet().append().setValue("UID_", uid).setState(1);
    }

    /**
     * 开启异步队列导入库存成本
     *
     * @param handle 上下文
     * @param dataIn 输入数据
     */
    public DataSet importStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The year-month comes from the company settings, not from dataIn.
        String ym = StockCostYearMonth.getYearMonth(handle);
        if (Utils.isEmpty(ym)) {
            throw new DataValidateException(Lang.as("成本期初年月为空，请在系统参数设置中设置成本年月"));
        }
        TAppACLockedSet.checkBusinessColse(handle, ym);
        // Only queues the job; the import runs later in the queue, so the state 1 returned here
        // does not mean the import has finished.
        queueInitCost.appendToLocal(handle, new StockPartCostData(ym));
        return new DataSet().setState(1);
    }

    /**
     * 对部分产品补充期初记录数据
     *
     * @param handle 上下文
     * @param headIn head: {part_code_: 商品代码, inup_: 原料单价}
     */
    public DataSet appendInitRecord(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("part_code_");
        double inup = headIn.getDouble("inup_");
        int pointUP = CostCalMethod.getPoint(handle);

        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));

        // The product must exist in the product master before anything else is checked.
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("商品编号 %s 不存在！"), partCode)));

        //确认 t_init_cost 已经导入过期初数据
        var entityInit = EntityOne.open(handle, InitCostEntity.class, (SqlWhere where) -> {
                    where.sqlText().setMaximum(1);
                })
                .isEmptyThrow(() -> new DataValidateException(Lang.as("还未导入期初数据，请先导入期初数据后在增加！")));

        //拿到期初日期的上一个年月
        String ym = entityInit.get().getTb_date_().inc(Datetime.DateType.Month, -1).getYearMonth();

        //取出产品的成本库存
        var stock = EntityMany.open(handle, Stocknum.class, ym, partCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("商品编号 %s 的库存不存在！"), partCode)));
        // Sums the stock of every Stocknum row found for that month and product.
        double stockNum = stock.stream().mapToDouble(Stocknum::getStock_).sum();

        //判断是否需要增加这条数据
        var entity = EntityOne.open(handle, InitCostEntity.class, partCode)
                .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("商品编号 %s 已存在期初记录，不允许添加！"), partCode)));

        // Work, charge and other unit prices come from CostTools.getProjectOriUP; any key it does
        // not return counts as 0.
        Map<String, Double> map = CostTools.getProjectOriUP(handle, inup, ym, pointUP);
        //进行增加
        entity.orElseInsert(item -> {
            item.setPart_code_(partCode);
            item.setTb_date_(entityInit.get().getTb_date_());
            item.setStock_(stockNum);
            item.setPart_oriup_(inup);
            item.setWork_oriup_(map.getOrDefault("workOriUP", 0.0));
            item.setCharge_oriup_(map.getOrDefault("chargeOriUP", 0.0));
            item.setOther_oriup_(map.getOrDefault("otherOriUP", 0.0));
            double amount = Utils.roundTo(stockNum * (inup + item.getWork_oriup_() + item.getCharge_oriup_() + item.getOther_oriup_()), pointUP);
            item.setAmount_(amount);
        });

        return new DataSet().setState(1);
    }

    /**
     * 重新拉取采购单价
     *
     * @param handle 上下文
     * @throws DataValidateException 年月为空或当前账期已经结账
     */
    public DataSet refetchPrice(IHandle handle, DataSet dataSet) throws DataValidateException {
        String ym = dataSet.head().getString("ym_");
        int pointUP = CostCalMethod.getPoint(handle);
        DataValidateException.stopRun(Lang.as("年月为空，无法重新单价！"), Utils.isEmpty(ym));
        // The opening date is the first day of the given month, and stock is read from the month
        // before it.
        Datetime date = new Datetime(ym);
        FastDate time = date.toMonthBof().toFastDate();
        String initYm = time.inc(Datetime.DateType.Month, -1).getYearMonth();
        //判断账期是否结账
        TAppACLockedSet.checkBusinessColse(handle, ym);
        //取出所有商品编号
        List<String> partCodeList = dataSet.records().stream().map(item -> item.getString("part_code_")).collect(Collectors.toList());
        // The delete and the inserts below are committed together, only after every stock row has
        // been processed.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            // One row per product: total non-zero stock of the previous month together with its
            // default supplier and purchase price.
            ds.add("select p.Code_,sum(st.Stock_) as Stock_,p.SupCode_,p.InUP_");
            ds.add("from %s st", "StockNum");
            ds.add("inner join %s p on p.CorpNo_=st.CorpNo_ and p.Code_=st.PartCode_", "PartInfo");
            SqlWhere dsWhere = ds.addWhere();
            dsWhere.eq("st.CorpNo_", handle.getCorpNo())
                    .eq("st.YM_", initYm)
                    .in("st.PartCode_", partCodeList)
                    .neq("st.Stock_", 0);
            dsWhere.neq("p.Classify_", 1).build();//排除 Classify_ 为 1 的商品
            ds.add("group by st.PartCode_");
            ds.openReadonly();
            //拿到所有成本期初记录
            var entityInit = EntityMany.open(handle, InitCostEntity.class, (SqlWhere where2) -> {
                where2.in("part_code_", partCodeList);
            });
            // Deletes the existing records of all requested products, so a product with no
            // non-zero stock in the previous month ends up with no record.
            entityInit.deleteAll();
            var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
            while (ds.fetch()) {
                String partCode = ds.getString("Code_");
                // Starts from the product's purchase price and keeps it unchanged when there is no
                // supplier code or the supplier is not found.
                double inup = Utils.roundTo(ds.getDouble("InUP_"), pointUP);
                String supCode = ds.getString("SupCode_");
                //拿对应供应商的原采购单价
                if (Utils.isNotEmpty(supCode)) {
                    var supOptional = supBatch.get(supCode);
                    if (supOptional.isPresent()) {
                        MysqlQuery mq = new MysqlQuery(handle);
                        mq.add("select h.TaxRate_,b.OriUP_ from %s h", "PartSupplyH");
                        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyB");
                        SqlWhere mqWhere = mq.addWhere();
                        mqWhere.eq("h.CorpNo_", handle.getCorpNo())
                                .eq("h.SupCode_", supCode);
                        //加上生效条件
                        mqWhere.eq("h.Status_", 1)
                                .eq("b.PartCode_", partCode)
                                .build();
                        // One supply row is enough; several matching rows would otherwise each be
                        // read.
                        mq.setMaximum(1);//预防多条数据导致表连接结果多倍
                        mq.openReadonly();
                        if (mq.eof()) {
                            //无生效的供应价格，按商品进价和供应商税率换算为不含税单价
                            inup = Utils.roundTo(inup / (1 + supOptional.get().getTaxRate_()), pointUP);
                        } else {
                            //按供应价格和其税率换算为不含税单价
                            inup = Utils.roundTo(mq.getDouble("OriUP_") / (1 + mq.getDouble("TaxRate_")), pointUP);
                        }
                    }
                }
                // Unlike appendInitRecord, the project unit prices are looked up for the requested
                // month itself.
                Map<String, Double> map = CostTools.getProjectOriUP(handle, inup, ym, pointUP);
                // Copied into a final local so the insert lambda can use it.
                double partOriup = inup;
                // Skips a product that is already in the entity's data, so each product gets at
                // most one new record.
                if (!entityInit.dataSet().locate("part_code_", partCode)) {
                    entityInit.insert(item -> {
                        item.setPart_code_(partCode);
                        item.setStock_(ds.getDouble("Stock_"));
                        item.setTb_date_(time);
                        item.setPart_oriup_(partOriup);
                        item.setWork_oriup_(map.getOrDefault("workOriUP", 0.0));
                        item.setCharge_oriup_(map.getOrDefault("chargeOriUP", 0.0));
                        item.setOther_oriup_(map.getOrDefault("otherOriUP", 0.0));
                        double amount = Utils.roundTo(ds.getDouble("Stock_") * (partOriup + item.getWork_oriup_() + item.getCharge_oriup_() + item.getOther_oriup_()), pointUP);
                        item.setAmount_(amount);
                    });
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

}
