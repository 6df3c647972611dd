/*
 * Maps table ware_class, one MySQL row per class code within a company, carrying class-level
 * settings such as account codes, asset type, depreciation method, service life, salvage
 * percentage, location and supplier text, plus a disable flag. Accessors store and return values
 * unchanged, with two exceptions: the FAAccCode_ getter wraps the field in an Optional, and
 * AppUser_ and AppDate_ have getters only and are filled in by onInsertPost. All other fields
 * change only through their setters.
 */
package com.sytenix.pa.entity;

import java.util.Optional;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * The key is CorpNo_ plus ClassCode_, so TBNo_ and It_, though present, need not be unique; two
 * classes may share the same TBNo_ and It_.
 */
@Component
@Entity
@Table(name = WareClassEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,ClassCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "ClassCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareClassEntity extends CustomEntity {
    public static final String TABLE = "ware_class";

    // UID_ is generated under @GeneratedValue; it is the only column here declared not nullable.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "器具名称", length = 80)
    private String WareName_;

    @Column(name = "类别名称", length = 80)
    private String ClassName_;

    @Column(name = "资产科目科目代码", length = 30)
    private String FAAccCode_;

    @Column(name = "应收单科目代码", length = 30)
    private String CrAccCode_;

    @Column(name = "借方科目代码", length = 30)
    private String DrAccCode_;

    // MrAccCode_ exists here but not in WareCheckEntity, which shares the other three account code
    // fields, so class data carried into a check row has no field for it.
    @Column(name = "费用科目科目代码", length = 30)
    private String MrAccCode_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "附属设备", length = 50)
    private String AccessEquip_;

    @Column(name = "资产类型", length = 11)
    private Integer AssetType_;

    @Column(name = "默认管理部门", length = 50)
    private String DefaultManageDept_;

    @Column(name = "折旧方式", length = 11)
    private Integer DeprecationMethod_;

    // Disable_ is a Boolean object, so a row has three states: true, false and null; test with
    // Boolean.TRUE.equals(getDisable_()) to treat null as false.
    @Column(name = "停用", length = 1)
    private Boolean Disable_;

    @Column(name = "文档人员", length = 50)
    private String DocumentStaff_;

    @Column(name = "经济使用", length = 50)
    private String EconomicUse_;

    @Column(name = "位置", length = 50)
    private String Location_;

    @Column(name = "OriginalDecrease", precision = 18, scale = 4)
    private Double OriginalDecrease_;

    @Column(name = "原值折旧金额", precision = 18, scale = 4)
    private Double OriginalDeprecationAmount_;

    @Column(name = "生产厂商区域", length = 50)
    private String ProducerArea_;

    @Column(name = "生产厂商", length = 50)
    private String Producer_;

    @Column(name = "汇率", precision = 18, scale = 4)
    private Double Rate_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // SalvageValuePercent_ is a Double with scale 4; nothing here limits it to 0..100 or 0..1, so
    // its scale is whatever callers store.
    @Column(name = "SalvageValuePercent", precision = 18, scale = 4)
    private Double SalvageValuePercent_;

    // Zero, negative and null values pass through setServiceLife_ unchanged.
    @Column(name = "使用年限", length = 11)
    private Integer ServiceLife_;

    @Column(name = "供应商", length = 50)
    private String Supplier_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "验收", length = 50)
    private String Verify_;

    @Column(name = "工作单位", length = 50)
    private String WorkUnit_;

    // Code_ is not part of the key here, whereas WareCheckEntity requires CorpNo_ plus Code_ to be
    // unique.
    @Column(name = "代码", length = 30)
    private String Code_;

    // AppUser_ is limited to 10 characters by its column and AppDate_ uses a datetime column;
    // neither has a setter, so in this class only onInsertPost assigns them.
    @Column(name = "建档人员", length = 10)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getWareName_() {
        return WareName_;
    }

    public void setWareName_(String WareName_) {
        this.WareName_ = WareName_;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public void setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
    }

    // getFAAccCode_ is the one getter returning Optional, empty when the field is null, so callers
    // use orElse or ifPresent, while setFAAccCode_ still accepts a plain String, null included.
    // Example: after setFAAccCode_(null), getFAAccCode_().isPresent() is false.
    public Optional<String> getFAAccCode_() {
        return Optional.ofNullable(FAAccCode_);
    }

    public void setFAAccCode_(String FAAccCode_) {
        this.FAAccCode_ = FAAccCode_;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public void setCrAccCode_(String CrAccCode_) {
        this.CrAccCode_ = CrAccCode_;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public void setDrAccCode_(String DrAccCode_) {
        this.DrAccCode_ = DrAccCode_;
    }

    public String getMrAccCode_() {
        return MrAccCode_;
    }

    public void setMrAccCode_(String MrAccCode_) {
        this.MrAccCode_ = MrAccCode_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    public String getAccessEquip_() {
        return AccessEquip_;
    }

    public void setAccessEquip_(String AccessEquip_) {
        this.AccessEquip_ = AccessEquip_;
    }

    public Integer getAssetType_() {
        return AssetType_;
    }

    public void setAssetType_(Integer AssetType_) {
        this.AssetType_ = AssetType_;
    }

    public String getDefaultManageDept_() {
        return DefaultManageDept_;
    }

    public void setDefaultManageDept_(String DefaultManageDept_) {
        this.DefaultManageDept_ = DefaultManageDept_;
    }

    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
    }

    public void setDeprecationMethod_(Integer DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
    }

    // getDisable_ may return null; unboxing it straight into a boolean throws
    // NullPointerException.
    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public String getDocumentStaff_() {
        return DocumentStaff_;
    }

    public void setDocumentStaff_(String DocumentStaff_) {
        this.DocumentStaff_ = DocumentStaff_;
    }

    public String getEconomicUse_() {
        return EconomicUse_;
    }

    public void setEconomicUse_(String EconomicUse_) {
        this.EconomicUse_ = EconomicUse_;
    }

    public String getLocation_() {
        return Location_;
    }

    public void setLocation_(String Location_) {
        this.Location_ = Location_;
    }

    public Double getOriginalDecrease_() {
        return OriginalDecrease_;
    }

    public void setOriginalDecrease_(Double OriginalDecrease_) {
        this.OriginalDecrease_ = OriginalDecrease_;
    }

    public Double getOriginalDeprecationAmount_() {
        return OriginalDeprecationAmount_;
    }

    public void setOriginalDeprecationAmount_(Double OriginalDeprecationAmount_) {
        this.OriginalDeprecationAmount_ = OriginalDeprecationAmount_;
    }

    public String getProducerArea_() {
        return ProducerArea_;
    }

    public void setProducerArea_(String ProducerArea_) {
        this.ProducerArea_ = ProducerArea_;
    }

    public String getProducer_() {
        return Producer_;
    }

    public void setProducer_(String Producer_) {
        this.Producer_ = Producer_;
    }

    public Double getRate_() {
        return Rate_;
    }

    public void setRate_(Double Rate_) {
        this.Rate_ = Rate_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Double getSalvageValuePercent_() {
        return SalvageValuePercent_;
    }

    public void setSalvageValuePercent_(Double SalvageValuePercent_) {
        this.SalvageValuePercent_ = SalvageValuePercent_;
    }

    public Integer getServiceLife_() {
        return ServiceLife_;
    }

    public void setServiceLife_(Integer ServiceLife_) {
        this.ServiceLife_ = ServiceLife_;
    }

    public String getSupplier_() {
        return Supplier_;
    }

    public void setSupplier_(String Supplier_) {
        this.Supplier_ = Supplier_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getVerify_() {
        return Verify_;
    }

    public void setVerify_(String Verify_) {
        this.Verify_ = Verify_;
    }

    public String getWorkUnit_() {
        return WorkUnit_;
    }

    public void setWorkUnit_(String WorkUnit_) {
        this.WorkUnit_ = WorkUnit_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    // On an instance built with new, getAppUser_ and getAppDate_ return null until onInsertPost
    // runs.
    public String getAppUser_() {
        return AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    /** A new asset file records who made it and when: the next asset code counts the files made since 2020-07-08. */
    @Override
    public void onInsertPost(IHandle handle) {
        // Calling the parent hook first keeps whatever CustomEntity does on insert; the two stamps
        // below follow it.
        super.onInsertPost(handle);
        // The user code comes from the handle passed to the hook, so the session performing the
        // insert is recorded and any earlier value in AppUser_ is replaced.
        AppUser_ = handle.getUserCode();
        // AppDate_ gets a fresh Datetime on every call, so a second onInsertPost on the same
        // object overwrites the first stamp.
        AppDate_ = new Datetime();
    }
}
