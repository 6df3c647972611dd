/*
 * Maintains asset class records in ware_class for the current company: listing them with readable
 * names, creating, reading one, updating, and building a barcode list of a class's unscrapped
 * assets from ware_info. Each class row links through Code_ to a category in ware_class_record,
 * whose ClassName_ is copied in on create and shown on read. Creation holds a process-wide lock
 * while it computes the next hexadecimal ClassCode_ from the company's current maximum and inserts
 * the row. Reads turn stored account codes, department codes and numeric type values into display
 * names before returning.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.entity.WareClassRecordEntity;
import com.sytenix.pa.entity.WareClassEntity;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.other.AccCodeNotFindException;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pa.entity.AssetTypeEnum;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈静", date = "2024-03-04")
public class SvrWareClass extends CustomService {

    /**
     * Static so every prototype instance created in this JVM shares one lock; it does not
     * coordinate separate processes. append holds it and getNewClassCode takes it again, which a
     * ReentrantLock allows by counting holds on the same thread.
     */
    private static final ReentrantLock CLASS_CODE_LOCK = new ReentrantLock();

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareClass.class);
    }

    /**
     * Builds one filtered query over ware_class joined to ware_class_record; each optional head
     * field adds a condition only when present, so an empty head returns every class of the
     * company ordered by It_ then ClassCode_.
     */
    public boolean search() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("wc.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("ClassCode_")) {
            f.byField("wc.ClassCode_", headIn.getString("ClassCode_"));
        }
        if (headIn.hasValue("ClassName_")) {
            f.byField("wr.ClassName_", headIn.getString("ClassName_"));
        }
        if (headIn.hasValue("Disable_")) {
            f.byField("wc.Disable_", headIn.getBoolean("Disable_"));
        }
        if (headIn.hasValue("WareName_")) {
            f.byLink(new String[]{"wc.WareName_"}, headIn.getString("WareName_"));
        }
        if (headIn.hasValue("Code_")) {
            f.byField("wc.Code_", headIn.getString("Code_"));
        }
        f.add("select * from %s wc", new Object[]{"ware_class"});
        f.add("inner join %s wr on wr.CorpNo_=wc.CorpNo_ and wr.Code_=wc.Code_", new Object[]{"ware_class_record"});
        f.setOrderText("order by wc.It_,wc.ClassCode_");
        f.open();
        // 加载部门集合列表
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);
        // Rows are copied into dataOut before the loop, so the setValue calls below change the
        // returned rows in place, not the query result.
        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        //通过循环DataOut的数据，将科目编号转换为科目名称
        while (dataOut.fetch()) {
            // Each of the four account columns is looked up separately per row and only when it
            // holds a value, so a row with no credit account gets no CrAccName.
            if (dataOut.current().hasValue("CrAccCode_")) {
                dataOut.setValue("CrAccName", FinanceTools.GetAccName(this, dataOut.getString("CrAccCode_")));
            }
            if (dataOut.current().hasValue("DrAccCode_")) {
                dataOut.setValue("DrAccName", FinanceTools.GetAccName(this, dataOut.getString("DrAccCode_")));
            }
            if (dataOut.current().hasValue("FAAccCode_")) {
                dataOut.setValue("FAAccName", FinanceTools.GetAccName(this, dataOut.getString("FAAccCode_")));
            }
            if (dataOut.current().hasValue("MrAccCode_")) {
                dataOut.setValue("MrAccName", FinanceTools.GetAccName(this, dataOut.getString("MrAccCode_")));
            }
            // AssetType_ and DeprecationMethod_ are overwritten in place: the stored integer
            // becomes a string key, e.g. 1 becomes "1", and is replaced by the text the TypeSet
            // map gives for that key.
            dataOut.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dataOut.getInt("AssetType_"))));
            dataOut.setValue("DeprecationMethod_",TypeSet.getDeprecationMethod().get(String.valueOf(dataOut.getInt("DeprecationMethod_"))));
            // 处理部门代码
            String deptName = dept.getOrDefault(DeptEntity::getName_, dataOut.getString("DefaultManageDept_"));
            dataOut.setValue("DefaultManageDeptName_", deptName);
        }
        return true;
    }

    /**
     * Validates the input head, then under CLASS_CODE_LOCK generates the next ClassCode_, rejects
     * a duplicate code or asset name among the company's classes, resolves the category named by
     * Code_, inserts the new row and returns it in the output head.
     */
    public boolean append() throws DataValidateException, WorkingException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        // 判断预计使用期间数需要为数值类型
        DataValidateException.stopRun(Lang.as("预计使用期间数只能是数值类型"), headIn.hasValue("ServiceLife_") && Utils.isNotNumeric(headIn.getString("ServiceLife_")));
        String wareName = headIn.getString("WareName_");
        DataValidateException.stopRun(Lang.as("资产名称不允许为空！"), "".equals(wareName));
        //判断预计净残值率需要为0.0000-1.0000之间的四位小数
        double salvageValuePercent = headIn.getDouble("SalvageValuePercent_");
        // Accepted range is 0 inclusive to 1 exclusive: 0 and 0.9999 pass, 1 and -0.01 are
        // rejected.
        DataValidateException.stopRun(Lang.as("预计净残值率请输入0-1之间的四位小数！"), salvageValuePercent >= 1 || salvageValuePercent < 0);
        //判断资产类型
        int assetType = headIn.getInt("AssetType_");
        boolean isFixedAssets = assetType == AssetTypeEnum.固定资产.getKey();
        //判断折旧方法不允许为空 默认为0
        int deprecationMethod = headIn.getInt("DeprecationMethod_");
        //判断预计使用期间数为正整数
        int serviceLife = headIn.getInt("ServiceLife_");
        // Depreciation method and service life are required only for fixed assets; for any other
        // asset type a 0 method or non-positive life is stored as given.
        DataValidateException.stopRun(Lang.as("折旧方法不允许为空！"), isFixedAssets && deprecationMethod == 0);
        DataValidateException.stopRun(Lang.as("预计使用期间数不允许为空！"), isFixedAssets && serviceLife <= 0);
        // The lock spans code generation, both duplicate checks and the insert, so another append
        // in this JVM cannot read the same maximum before this row is posted.
        CLASS_CODE_LOCK.lock();
        try {
            // Loads the company's class rows once; both duplicate checks stream over this
            // in-memory set.
            EntityMany<WareClassEntity> loadMany = EntityMany.open(this, WareClassEntity.class);
            //调用方法获取新的ClassCode_，并查找是否存在重复
            String classCode = getNewClassCode();
            if (loadMany.stream().anyMatch(item -> item.getClassCode_().equals(classCode))) {
                throw new WorkingException(String.format(Lang.as("代码重复，请重新添加"), classCode));
            }
            // Asset names must be unique within the company's classes; an exact match raises
            // DataValidateException rather than WorkingException.
            if (loadMany.stream().anyMatch(item -> item.getWareName_().equals(wareName))) {
                throw new DataValidateException(String.format(Lang.as("资产名称 %s 已存在"), wareName));
            }
            // 查找资产类别
            EntityOne<WareClassRecordEntity> one = EntityOne.open(loadMany, WareClassRecordEntity.class, headIn.getString("Code_")).isEmptyThrow(() -> new DataQueryException(Lang.as("资产类别不存在")));

            // 插入资产信息
            WareClassEntity item = new WareClassEntity();
            item.setCorpNo_(this.getCorpNo());
            item.setCode_(headIn.getString("Code_"));
            // Without an explicit It_ the row is placed after the company's current highest It_,
            // so it sorts last in search.
            item.setIt_(headIn.hasValue("It_") ? headIn.getInt("It_") : this.getMaxIt());
            item.setClassCode_(classCode);
            item.setClassName_(one.get().getClassName_());
            item.setWareName_(wareName);
            item.setUnit_(headIn.getString("Unit_"));
            // New classes always start enabled; within this class only modify can disable one.
            item.setDisable_(false);
            // The default department comes from the input field DeptCode_, not DefaultManageDept_.
            item.setDefaultManageDept_(headIn.getString("DeptCode_"));
            item.setAssetType_(assetType);
            item.setDeprecationMethod_(deprecationMethod);
            item.setServiceLife_(serviceLife);
            // Rounded to four decimals before storing, e.g. 0.05678 becomes 0.0568.
            item.setSalvageValuePercent_(Utils.roundTo(salvageValuePercent, -4));
            item.setRemark_(headIn.getString("Remark_"));
            item.setCrAccCode_(headIn.getString("CrAccCode_"));
            item.setDrAccCode_(headIn.getString("DrAccCode_"));
            item.setFAAccCode_(headIn.getString("FAAccCode_"));
            item.setMrAccCode_(headIn.getString("MrAccCode_"));
            item.setWorkUnit_(headIn.getString("WorkUnit_"));
            item.setEconomicUse_(headIn.getString("EconomicUse_"));
            item.setLocation_(headIn.getString("Location_"));
            item.setRate_(headIn.getDouble("Rate_"));
            item.setProducer_(headIn.getString("Producer_"));
            item.setProducerArea_(headIn.getString("ProducerArea_"));
            item.setSupplier_(headIn.getString("Supplier_"));
            item.setDocumentStaff_(headIn.getString("DocumentStaff_"));
            item.setVerify_(headIn.getString("Verify_"));
            item.setAccessEquip_(headIn.getString("AccessEquip_"));
            item.setOriginalDecrease_(headIn.getDouble("OriginalDecrease_"));
            item.setOriginalDeprecationAmount_(headIn.getDouble("OriginalDeprecationAmount_"));
            // post writes the new entity; the output head is then filled from the same item, so
            // the caller sees the generated ClassCode_ and copied ClassName_.
            loadMany.post(item);
            // 返回数据对象
            dataOut().head().loadFromEntity(item);
        } finally {
            CLASS_CODE_LOCK.unlock();
        }
        return true;
    }


    /**
     * Returns one class in the output head: all stored columns, the category name from
     * ware_class_record, the four account names and the department name under DeptName_. A missing
     * class or category raises DataQueryException.
     */
    public boolean download() throws DataValidateException, AccCodeNotFindException, DataQueryException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String classCode = headIn.getString("ClassCode_");
        DataValidateException.stopRun(Lang.as("代码不允许为空！"), "".equals(classCode));

        EntityOne<WareClassEntity> cdsTmp = EntityOne.open(this, WareClassEntity.class, classCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("代码 %s 不存在！"), classCode)));
        DataRow head = dataOut().head();
        head.copyValues(cdsTmp.current());
        String className = EntityQuery.findOne(this, WareClassRecordEntity.class, head.getString("Code_")).orElseThrow(
                () -> new DataQueryException(String.format(Lang.as("当前资产类别代码%s不存在"), head.getString("Code_")))
        ).getClassName_();

        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 加载各科目代码对应的科目名称
        if (!Utils.isEmpty(head.getString("CrAccCode_"))) {
            head.setValue("CrAccName", FinanceTools.GetAccName(this, head.getString("CrAccCode_")));
        }
        if (!Utils.isEmpty(head.getString("DrAccCode_"))) {
            head.setValue("DrAccName", FinanceTools.GetAccName(this, head.getString("DrAccCode_")));
        }
        if (!Utils.isEmpty(head.getString("FAAccCode_"))) {
            head.setValue("FAAccName", FinanceTools.GetAccName(this, head.getString("FAAccCode_")));
        }
        if (!Utils.isEmpty(head.getString("MrAccCode_"))) {
            head.setValue("MrAccName", FinanceTools.GetAccName(this, head.getString("MrAccCode_")));
        }
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, head.getString("DefaultManageDept_"));
        head.setValue("DeptName_", deptName);
        // ClassName_ is set last, so the current name of the linked category overrides the copy
        // stored on the class row.
        head.setValue("ClassName_", className);
        return true;
    }

    /**
     * Validates like append, then either refuses to disable a class still used by ware_basic rows
     * or overwrites the class's editable fields; Code_, ClassCode_ and ClassName_ are left
     * unchanged. A refused disable returns false with a message instead of throwing.
     */
    public boolean modify() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        var classCode = headIn.getString("ClassCode_");
        DataValidateException.stopRun(Lang.as("代码不允许为空！"), "".equals(classCode));
        DataValidateException.stopRun(Lang.as("资产名称不允许为空！"), !headIn.hasValue("WareName_"));
        double salvageValuePercent = headIn.getDouble("SalvageValuePercent_");
        // Same range as append: 0 inclusive to 1 exclusive.
        DataValidateException.stopRun(Lang.as("预计净残值率请输入0-1之间的四位小数！"), salvageValuePercent >= 1 || salvageValuePercent < 0);
        int assetType = headIn.getInt("AssetType_");
        boolean isFixedAssets = assetType == AssetTypeEnum.固定资产.getKey();
        int deprecationMethod = headIn.getInt("DeprecationMethod_");
        int serviceLife = headIn.getInt("ServiceLife_");
        DataValidateException.stopRun(Lang.as("折旧方法不允许为空！"), isFixedAssets && deprecationMethod == 0);
        DataValidateException.stopRun(Lang.as("预计使用期间数不允许为空！"), isFixedAssets && serviceLife <= 0);
        boolean disable = headIn.getBoolean("Disable_");
        // existWareBasic is queried only when disabling, so enabling or editing a class that is in
        // use still goes through.
        if (disable && existWareBasic(classCode)) {
            this.setMessage(Lang.as("当前类别下已经创建过了资产，不允许作废"));
            return false;
        } else {

            EntityOne.open(this, WareClassEntity.class, classCode).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("代码 %s 不存在！"), classCode))).update(item -> {
                // 更新数据
                if (headIn.hasValue("DeptCode_")) {
                    item.setDefaultManageDept_(headIn.getString("DeptCode_"));
                }
                item.setAssetType_(assetType);
                item.setDeprecationMethod_(deprecationMethod);
                item.setServiceLife_(serviceLife);
                item.setSalvageValuePercent_(Utils.roundTo(salvageValuePercent, -4));
                item.setWareName_(headIn.getString("WareName_"));
                item.setUnit_(headIn.getString("Unit_"));
                item.setRemark_(headIn.getString("Remark_"));
                item.setCrAccCode_(headIn.getString("CrAccCode_"));
                item.setDrAccCode_(headIn.getString("DrAccCode_"));
                item.setFAAccCode_(headIn.getString("FAAccCode_"));
                item.setMrAccCode_(headIn.getString("MrAccCode_"));
                item.setDisable_(disable);
                item.setIt_(headIn.getInt("It_"));
                item.setWorkUnit_(headIn.getString("WorkUnit_"));
                item.setEconomicUse_(headIn.getString("EconomicUse_"));
                item.setLocation_(headIn.getString("Location_"));
                item.setRate_(headIn.getDouble("Rate_"));
                item.setProducer_(headIn.getString("Producer_"));
                item.setProducerArea_(headIn.getString("ProducerArea_"));
                item.setSupplier_(headIn.getString("Supplier_"));
                item.setDocumentStaff_(headIn.getString("DocumentStaff_"));
                item.setVerify_(headIn.getString("Verify_"));
                item.setAccessEquip_(headIn.getString("AccessEquip_"));
                item.setOriginalDecrease_(headIn.getDouble("OriginalDecrease_"));
                item.setOriginalDeprecationAmount_(headIn.getDouble("OriginalDeprecationAmount_"));
            });
            return true;
        }
    }

    /**
     * 判断该资产类别是否已在ware_basic中使用
     */
    private boolean existWareBasic(String classCode) {
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "ware_basic");
        ds.add("where CorpNo_='%s'", getCorpNo());
        // 转义单引号与反斜杠，防止SQL注入
        ds.add("and ClassCode_='%s'", classCode.replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        // Any returned row means the class is in use; eof is true only when no ware_basic row
        // matched.
        return !ds.eof();
    }

    /**
     * Returns each distinct category name and code pair of the company from ware_class_record,
     * with no filter taken from the input.
     */
    public boolean getClassName() {
        var ds = new MysqlQuery(this);
        ds.add("select distinct ClassName_,Code_ from %s", "ware_class_record");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Lists the assets of one class that have no scrap date, as Code_/Name_ pairs for barcode
     * output.
     */
    public boolean getBarCodeData() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String classCode = headIn.getString("ClassCode_");
        DataValidateException.stopRun(Lang.as("器具代码不允许为空！"), "".equals(classCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select wi.*,wc.WareName_ from %s wi", "ware_info");
        ds.add("inner join %s wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_", new Object[]{"ware_class"});
        // 转义单引号与反斜杠，防止SQL注入
        ds.add("where wi.CorpNo_='%s' and wi.ClassCode_='%s' and ifnull(wi.ScrapDate_,'')=''", new Object[]{this.getCorpNo(), classCode.replace("\\", "\\\\").replace("'", "''")});
        ds.open();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", ds.getString("AssetNo_"));
            // Name_ joins the class's asset name and the asset's own spec with a comma, e.g. Drill
            // and D12 give "Drill,D12".
            this.dataOut().setValue("Name_", ds.getString("WareName_") + "," + ds.getString("WareSpec_"));
        }
        return true;
    }

    /**
     * Returns one above the company's highest It_; append uses it when the input gives no It_.
     */
    private int getMaxIt() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Max(It_) as It_ from %s", new Object[]{"ware_class"});
        ds.add("where CorpNo_='%s'", new Object[]{this.getCorpNo()});
        ds.open();
        return ds.getInt("It_") + 1;
    }


    /**
     * Reads the company's highest ClassCode_ among rows past the AppDate_ cutoff, parses it as
     * hexadecimal and returns the next value in upper-case hex.
     */
    private String getNewClassCode() throws WorkingException {
        ReentrantLock lock = CLASS_CODE_LOCK;
        try {
            lock.lock();
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // When the company has no matching rows the maximum falls back to 100, parsed as hex
            // 256, so the first generated code is "101".
            cdsTmp.add("select ifnull(Max(ClassCode_),100) as MaxCode_ from %s", "ware_class");
            cdsTmp.add("where CorpNo_='%s'", getCorpNo());
            cdsTmp.add("and AppDate_>'2020-07-08'");
            cdsTmp.open();
            // MaxCode_ is parsed in base 16, so a stored "0FF" is 255 and yields "100".
            int lastClassCode = Integer.valueOf(cdsTmp.getString("MaxCode_"), 16);
            // Raises when the new code would be above 0xFFF (4095), so a maximum of "FFF" does
            // not yield "1000".
            if (lastClassCode + 1 > 4095) {
                throw new WorkingException(Lang.as("器具编码太多，生成失败！"));
            }
            // %02x pads to at least two digits, so 0x09 + 1 gives "0A" and 0xA3 + 1 gives "A4".
            return String.format("%02x", ++lastClassCode).toUpperCase();
        } finally {
            lock.unlock();
        }
    }
}
