/*
 * Works out product standard costs for one year-month. search lists the month's ProductCost rows
 * joined to part info and compares each total to last month's actual unit cost. calStandardCost
 * walks the parts level by level and uses checkLevel and searchBom to make sure every product sits
 * above all its BOM materials. On any inconsistency it replaces the month's Productcost rows with
 * error records and stops. Otherwise it queues one StandardCostCalData message per level into a
 * MessageGroup. expandBOM and download add part and process names to stored detail rows, and
 * modify changes only the calculation flags of one record.
 */
package com.sytenix.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueInitException;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cost.entity.ProductCostDetailEntity;
import com.sytenix.cost.entity.Productcost;
import com.sytenix.cost.queue.QueueStandardCostCal;
import com.sytenix.trade.queue.data.StandardCostCalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.cost.entity.StockCostTotalEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * 产品标准成本
 * 标准成本计算
 * ProductCost
 */
@Component
public class SvrProductCost implements IService {
    /**
     * 标准成本查询
     * YM_：成本年月
     * partClass：货品类别
     * ErrorLevel_：是否阶次异常
     * SearchText_：商品条件查询
     * BomLevel_：阶次
     * IsCal_：是否计算标准成本
     * CalType_：计算类型
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        final String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("成本年月不能为空！"), Utils.isEmpty(ym));

        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select pc.YM_,pc.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pc.BomLevel_,pc.MaterialUP_,pc.MakeUP_,");
        mq.add("pc.LaborUP_,pc.OtherUP_,pc.TotalUP_,pc.IsCal_,pc.CalType_,pc.ErrorLevel_,pi.PartSource_");
        mq.add("from %s pc", "ProductCost");
        mq.add("inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_", "PartInfo");

        SqlWhere where = mq.addWhere();
        where.eq("pc.CorpNo_", handle.getCorpNo()).eq("pc.YM_", ym);
        if (headIn.hasValue("partClass")) {
            // The class path uses "->" between levels, so "A->B" filters Class1_=A and Class2_=B,
            // and any part after the third is ignored.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                where.eq("pi.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("pi.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("pi.Class3_", partClass[2]);
            }
        }
        //是否为阶次异常的记录
        if (headIn.hasValue("ErrorLevel_")) {
            where.eq("pc.ErrorLevel_", headIn.getBoolean("ErrorLevel_"));
        }
        // One search text is matched anywhere in the part code, description or specification, and
        // these three tests are joined by OR inside one AND group.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pc.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("BomLevel_")) {
            where.eq("pc.BomLevel_", headIn.getInt("BomLevel_"));
        }
        if (headIn.hasValue("CalType_")) {
            where.eq("pc.CalType_", headIn.getInt("CalType_"));
        }
        if (headIn.hasValue("IsCal_")) {
            where.eq("pc.IsCal_", headIn.getInt("IsCal_"));
        }

        where.build();

        // Without MaxRecord the result is capped at 500 rows.
        if (headIn.hasValue("MaxRecord")) {
            mq.setMaximum(headIn.getInt("MaxRecord"));
        } else {
            mq.setMaximum(500);
        }

        mq.add("order by pc.BomLevel_");
        mq.openReadonly();

        // Steps back one calendar month, so January compares against December of the previous
        // year.
        String lastYm = new Datetime(ym).inc(Datetime.DateType.Month, -1).getYearMonth();
        //取上月实际成本
        EntityMany<StockCostTotalEntity> entity = EntityMany.open(handle, StockCostTotalEntity.class, new String[]{lastYm});
        // Collectors.toMap throws IllegalStateException if two of last month's rows share a part
        // code.
        Map<String, Double> map = entity.stream().collect(Collectors.toMap(k -> k.getPart_code_(), v -> v.getInup_()));
        while (mq.fetch()) {
            // A part with no actual cost last month is compared against 0.
            double lastCost = map.getOrDefault(mq.getString("PartCode_"), 0D);
            double totalUP = mq.getDouble("TotalUP_");
            // A zero standard total gives 100 so that there is no division by zero. Otherwise, for
            // lastCost 110 and totalUP 100 the rate is (10/100)*100 = 10, and lastCost 90 also
            // gives 10 because of abs. A part with no cost last month (0) gives 100.
            double costRate = totalUP == 0 ? 100 : Math.abs(Utils.roundTo(((lastCost - totalUP) / totalUP) * 100, -2));
            mq.setValue("LastCost_", lastCost);
            mq.setValue("CostRate_", costRate);
        }
        return mq.setOk();
    }


    /**
     * 计算标准成本
     * ym_：计算年月
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws QueueInitException
     */
    public DataSet calStandardCost(IHandle handle, DataRow headIn) throws DataValidateException, QueueInitException {
        final String ym = headIn.getString("ym_");
        DataValidateException.stopRun(Lang.as("计算年月不允许为空！"), Utils.isEmpty(ym));
        //取所有BomLevel_>0且Classify_<>1的商品
        EntityMany<PartinfoEntity> entityPart = EntityMany.open(handle, PartinfoEntity.class, where -> {
            where.gt("BomLevel_", 0).neq("Classify_", 1);
        });

        //商品的阶次
        Map<String, Integer> partLevel = entityPart.stream().collect(Collectors.toMap(k -> k.getCode_(), v -> v.getBomLevel_()));
        // bomDataMap is only read below and nothing is put into it here, so every part's BOM comes
        // from searchBom.
        Map<String, DataSet> bomDataMap = new HashMap<>();
        //标准成本计算总表
        EntityMany<Productcost> entityPro = EntityMany.open(handle, Productcost.class, ym);

        //最大阶次
        int maxLevel = partLevel.values().stream().mapToInt(i -> i).max().orElse(0);
        DataSet dataSet = new DataSet();
        List<Productcost> proList = new ArrayList<>();
        List<String> partList = new ArrayList<>();
        // maxLevel is reassigned at the end of each pass, so levels raised by checkLevel lengthen
        // the loop. A part whose level was raised is visited again in the pass that equals its new
        // level.
        for (int i = 1; i <= maxLevel; i++) {
            for (PartinfoEntity entity : entityPart) {
                //当前商品编号
                final String code = entity.getCode_();
                //阶次不等则跳过
                if (partLevel.getOrDefault(code, 0) != i) {
                    // partLevel is shared with checkLevel and changed by it, so this test uses
                    // each part's current level, not the one loaded from PartinfoEntity.
                    continue;
                }
                DataSet data = new DataSet();
                if (bomDataMap.containsKey(code)) {
                    data = bomDataMap.get(code);
                } else {
                    //取bom材料清单
                    data = searchBom(handle, entity.getCode_());
                }
                //查阶次问题
                checkLevel(data, partLevel, code, proList, partList, ym, dataSet);
            }
            //阶次可能已调整，重新取最大阶次
            maxLevel = partLevel.values().stream().mapToInt(d -> d).max().orElse(0);
            // Stops after 100 passes even if levels keep being raised.
            if (i == 100) {
                break;
            }
        }
        // Only checkLevel sets ErrorLevel_ in this head, so a run with no raised level goes on to
        // queueing.
        if (dataSet.head().getBoolean("ErrorLevel_")) {
            //存在阶次异常：清空表保存异常记录，中断计算
            entityPro.deleteAll();
            entityPro.insert(proList);
            dataSet.setMessage(Lang.as("存在阶次异常的产品，无法计算！"));
            return dataSet.setError();
        }
        //不存在阶次异常：按阶次从小到大逐层加入计算队列
        String project = String.format("%s%s(%s)", Lang.as("标准成本计算"), ym, handle.getCorpNo());
        // The project label joins the title, the year-month and the corporation number.
        MessageGroup group = new MessageGroup(handle, project).init();
        QueueStandardCostCal queue = SpringBean.get(QueueStandardCostCal.class);
        // Starts at level 0 and includes maxLevel, and next() follows each item, so each level's
        // message is its own step. start() runs only after every level has been added.
        for (int i = 0; i <= maxLevel; i++) {
            group.addItem(queue.getToLocal(handle, new StandardCostCalData(ym, i)));
            group.next();
        }
        group.start();
        // Records in the operation log which user started the calculation.
        String log = String.format(Lang.as("%s 点击了 %s"), handle.getSession().getUserName(), Lang.as("标准成本计算"));
        HistoryLevel.General.append(handle, HistoryType.操作日志, log);
        return new DataSet().setOk();
    }

    /*
     * 校验阶次
     * */
    private void checkLevel(DataSet data, Map<String, Integer> partLevel, String code, List<Productcost> proList, List<String> partList, String ym, DataSet dataSet) {
        //当前商品阶次
        int level1 = partLevel.getOrDefault(code, 0);
        // The label only names the loop; continue fetch just moves to the next material.
        fetch:
        while (data.fetch()) {
            //材料阶次
            int level2 = partLevel.getOrDefault(data.getString("PartCode_"), 0);
            // Rule: a product's level must be above every material's level. It compares the map's
            // current value, so a raise made by an earlier material counts. Example: product at 1
            // with a material at 2 becomes 3; a later material at 2 then passes.
            if (partLevel.getOrDefault(code, 0) <= level2) {
                partLevel.put(code, level2 + 1);
                //当前商品已记录过则跳过
                if (partList.contains(code)) {
                    continue fetch;
                }
                Productcost productcost = new Productcost();
                // The year-month is stored as an integer, so a value that is not all digits throws
                // NumberFormatException here.
                productcost.setYM_(Integer.valueOf(ym));
                productcost.setPartCode_(code);
                // The record keeps level1, the level the product had before this call, not the
                // raised value.
                productcost.setBomLevel_(level1);
                productcost.setErrorLevel_(true);
                proList.add(productcost);
                partList.add(code);
                dataSet.head().setValue("ErrorLevel_", true);
            }
        }
    }

    /**
     * Fetches one product's BOM materials for checkLevel, and returns an empty DataSet when the
     * product has no final BOM.
     */
    private DataSet searchBom(IHandle handle, String partCode) {
        MysqlQuery ds1 = new MysqlQuery(handle);
        ds1.add("select l1.PartCode_");
        ds1.add("from %s h", "BOMH");
        ds1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        ds1.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");

        SqlWhere where1 = ds1.addWhere();
        // Only final BOM headers (Final_ = 1) in which the product appears in the body are
        // considered.
        where1.eq("h.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.Final_", 1);
        // Limits the first query to headers with an empty or null customer code and to level-1
        // lines whose BomType_ is empty or MBOM.
        where1.AND().eq("h.CusCode_", "").or().isNull("h.CusCode_", true)
                .AND().eq("l1.BomType_", "").or().eq("l1.BomType_", "MBOM");
        where1.build();
        ds1.openReadonly();

        // A general BOM is preferred; the customer-specific lookup below runs only when that query
        // returns nothing.
        if (!ds1.eof()) {
            return ds1;
        }

        MysqlQuery ds2 = new MysqlQuery(handle);
        ds2.add("select h.TBNo_");
        ds2.add("from %s h", "BOMH");
        ds2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");

        SqlWhere where2 = ds2.addWhere();
        where2.eq("h.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.Final_", 1);
        // Here the header must have a customer code that is neither empty nor null.
        where2.neq("h.CusCode_", "").isNull("h.CusCode_", false);
        where2.build();
        // Only one header is read, and the query sets no ordering, so when several customer BOMs
        // match, which one is used is not fixed.
        ds2.setMaximum(1);
        ds2.openReadonly();

        if (ds2.eof()) {
            //找不到记录则此产品没有bom
            return new DataSet();
        }

        String tbNo = ds2.getString("TBNo_");
        // All level-1 lines of that header are returned, without the BomType_ filter used in the
        // first query.
        EntityMany<BomL1Entity> entityBOML1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
        return entityBOML1.dataSet();
    }
    /**
     * 展开成本组成
     * YM_：成本年月
     * PartCode_：产品代码
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     */
    public DataSet expandBOM(IHandle handle, DataRow headIn) throws DataValidateException {
        final String ym = headIn.getString("YM_");
        final String partCode = headIn.getString("PartCode_");
        // Both keys are required; the empty message means the error carries no text.
        DataValidateException.stopRun("", Utils.isEmpty(ym));
        DataValidateException.stopRun("", Utils.isEmpty(partCode));

        // Detail rows are opened by the pair (ym, partCode), in that order.
        EntityMany<ProductCostDetailEntity> entity = EntityMany.open(handle, ProductCostDetailEntity.class, new String[]{ym, partCode});
        DataSet data = entity.dataSet().disableStorage();

        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        //制程
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // A material code missing from the part cache leaves Desc_, Spec_ and Unit_ unset on that
        // row.
        while (data.fetch()) {
            //商品
            partBatch.get(data.getString("material_code_")).ifPresent(item -> {
                //按层级缩进品名
                data.setValue("Desc_", FinanceTools.copyBlankSpace(data.getInt("grade_")) + item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Unit_", item.getUnit_());
            });
            //制程
            data.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, data.getString("proc_code_")));
            // Both the product's process and the material's process are resolved through the same
            // cache.
            data.setValue("material_proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, data.getString("material_proc_code_")));
        }
        return data.setOk();
    }
    /**
     * 明细下载
     * YM_：成本年月
     * PartCode_：商品编号
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = headIn.getString("YM_");
        final String partCode = headIn.getString("PartCode_");

        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));

        EntityOne<Productcost> entity = EntityOne.open(handle, Productcost.class, new String[]{ym, partCode});
        // A download needs an existing standard cost record for the pair.
        entity.isEmptyThrow(() -> new DataQueryException(Lang.as("标准成本记录不存在！")));

        DataSet data = entity.dataSet().disableStorage();
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        partBatch.get(data.getString("PartCode_")).ifPresent(item -> {
            data.setValue("DescSpec_", item.getDesc_());
            // The specification is appended after a comma only when it is not empty, e.g. "Bolt"
            // and "M6" give "Bolt,M6".
            if (Utils.isNotEmpty(item.getSpec_())) {
                data.setValue("DescSpec_", item.getDesc_() + "," + item.getSpec_());
            }
            data.setValue("Unit_", item.getUnit_());
        });

        return entity.dataSet().setOk();
    }

    /**
     * 明细修改
     * YM_：成本年月
     * PartCode_:商品编号
     * IsCal_:是否计算
     * CalType_:计算类型
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = headIn.getString("YM_");
        final String partCode = headIn.getString("PartCode_");

        DataValidateException.stopRun(Lang.as("成本年月不允许为空！"), Utils.isEmpty(ym));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));

        EntityOne<Productcost> entity = EntityOne.open(handle, Productcost.class, new String[]{ym, partCode});
        entity.isEmptyThrow(() -> new DataQueryException(Lang.as("标准成本记录不存在，无法修改！")));

        // Only IsCal_ and CalType_ change; getEnum turns each input value into its enum type
        // before it is stored.
        entity.update(item -> {
            item.setIsCal_(headIn.getEnum("IsCal_", Productcost.IsCalEnum.class));
            item.setCalType_(headIn.getEnum("CalType_", DeptEntity.CalTypeEnum.class));
        });

        return new DataSet().setOk();
    }
}
