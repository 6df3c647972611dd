/*
 * Maps table ware_check, a wide MySQL record keyed by company and Code_ that holds descriptive,
 * accounting and valuation data for one item: names and specs, supplier and producer, account
 * codes, three dates and a set of amounts. Many of its text and code fields repeat those in
 * WareClassEntity with the same names and lengths, so values can be carried across field by field.
 * Every field is a wrapper or object type, so any of them can be null, and the accessors neither
 * default nor validate anything; amounts such as OriginalValue_ and NetSalvage_ are stored as
 * given and never computed here.
 */
package com.sytenix.pa.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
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
 * IX_key and EntityKey both list CorpNo_ then Code_, so Code_ need only be unique inside one
 * company; the same Code_ may appear under two CorpNo_ values.
 */
@Component
@Entity
@Table(name = WareCheckEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareCheckEntity extends CustomEntity {
    public static final String TABLE = "ware_check";

    // UID_ is assigned under @GeneratedValue and is the only column in this table marked not
    // nullable.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "附属设备", length = 50)
    private String AccessEquip_;

    // ActionTime_, CheckDate_ and InDate_ all use columnDefinition datetime, which declares the
    // column type directly instead of leaving it to be inferred from the Datetime class.
    @Column(name = "动作时间", columnDefinition = "datetime")
    private Datetime ActionTime_;

    // Action_, AssetType_, DeprecationMethod_ and UseStatus_ are Integer codes with no range or
    // enum check in this class; any int or null is accepted.
    @Column(name = "动作", length = 11)
    private Integer Action_;

    @Column(name = "资产编号", length = 30)
    private String AssetNo_;

    @Column(name = "资产类型", length = 11)
    private Integer AssetType_;

    // Between_ is held as text of up to 50 characters, so any bounds it carries are neither typed
    // nor checked here.
    @Column(name = "Between", length = 50)
    private String Between_;

    // Each Double column declares precision 18 and scale 4: up to 14 digits before the point and 4
    // after, so the largest magnitude is 99999999999999.9999.
    @Column(name = "BuyDeprecationTotal", precision = 18, scale = 4)
    private Double BuyDeprecationTotal_;

    @Column(name = "检查日期", columnDefinition = "datetime")
    private Datetime CheckDate_;

    @Column(name = "类别名称", length = 80)
    private String ClassName_;

    // CrAccCode_, DrAccCode_ and FAAccCode_ match WareClassEntity in name and 30-character length;
    // there FAAccCode_ is read through an Optional, here as a plain String that may be null.
    @Column(name = "应收单科目代码", length = 30)
    private String CrAccCode_;

    @Column(name = "折旧变更", precision = 18, scale = 4)
    private Double DeprecationChange_;

    @Column(name = "折旧方式", length = 11)
    private Integer DeprecationMethod_;

    @Column(name = "折旧月", precision = 18, scale = 4)
    private Double DeprecationMonth_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "文档人员", length = 50)
    private String DocumentStaff_;

    @Column(name = "借方科目代码", length = 30)
    private String DrAccCode_;

    @Column(name = "经济使用", length = 50)
    private String EconomicUse_;

    @Column(name = "资产科目科目代码", length = 30)
    private String FAAccCode_;

    @Column(name = "入日期", columnDefinition = "datetime")
    private Datetime InDate_;

    @Column(name = "位置", length = 50)
    private String Location_;

    @Column(name = "净残值", precision = 18, scale = 4)
    private Double NetSalvage_;

    // Num_, Price_ and Rate_ are stored side by side; this class computes no product or total from
    // them, so every amount field reflects only what was set.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "原值变更", precision = 18, scale = 4)
    private Double OriginalChange_;

    @Column(name = "原值折旧金额", precision = 18, scale = 4)
    private Double OriginalDeprecationAmount_;

    // OriginalValue_, OriginalChange_ and OriginalDeprecationAmount_ are three separate Doubles;
    // none is derived from the others here.
    @Column(name = "原值值", precision = 18, scale = 4)
    private Double OriginalValue_;

    @Column(name = "单价", precision = 18, scale = 4)
    private Double Price_;

    @Column(name = "生产厂商区域", length = 50)
    private String ProducerArea_;

    @Column(name = "生产厂商", length = 50)
    private String Producer_;

    @Column(name = "汇率", precision = 18, scale = 4)
    private Double Rate_;

    @Column(name = "就绪减少变更", precision = 18, scale = 4)
    private Double ReadyDecChange_;

    @Column(name = "就绪减少", precision = 18, scale = 4)
    private Double ReadyDec_;

    // Remark_ allows 255 characters, the longest text column in this table; names and specs allow
    // 80, codes 30 and the other text fields 50.
    @Column(name = "备注", length = 255)
    private String Remark_;

    // SupCode_ and Supplier_ are stored independently, a 30-character code and a 50-character
    // text, with no lookup between them here.
    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    @Column(name = "供应商", length = 50)
    private String Supplier_;

    // TotalDeprecationMonth_ is a Double like DeprecationMonth_, so month counts may carry up to
    // four decimal places in the column.
    @Column(name = "合计折旧月", precision = 18, scale = 4)
    private Double TotalDeprecationMonth_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "使用状态", length = 11)
    private Integer UseStatus_;

    @Column(name = "验收", length = 50)
    private String Verify_;

    @Column(name = "器具名称", length = 80)
    private String WareName_;

    @Column(name = "器具规格", length = 80)
    private String WareSpec_;

    @Column(name = "工作单位", length = 50)
    private String WorkUnit_;

    // Year_ is a String of up to 50 characters, so comparisons on it are text comparisons: "10"
    // sorts before "9".
    @Column(name = "年", length = 50)
    private String Year_;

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getAccessEquip_() {
        return AccessEquip_;
    }

    public void setAccessEquip_(String AccessEquip_) {
        this.AccessEquip_ = AccessEquip_;
    }

    // Datetime getters return null when no value was set, so format or compare only after a null
    // check.
    public Datetime getActionTime_() {
        return ActionTime_;
    }

    public void setActionTime_(Datetime ActionTime_) {
        this.ActionTime_ = ActionTime_;
    }

    public Integer getAction_() {
        return Action_;
    }

    public void setAction_(Integer Action_) {
        this.Action_ = Action_;
    }

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String AssetNo_) {
        this.AssetNo_ = AssetNo_;
    }

    public Integer getAssetType_() {
        return AssetType_;
    }

    public void setAssetType_(Integer AssetType_) {
        this.AssetType_ = AssetType_;
    }

    public String getBetween_() {
        return Between_;
    }

    public void setBetween_(String Between_) {
        this.Between_ = Between_;
    }

    // Double getters return null rather than 0 when no value is set, so unboxing into a double
    // needs a null check first.
    public Double getBuyDeprecationTotal_() {
        return BuyDeprecationTotal_;
    }

    public void setBuyDeprecationTotal_(Double BuyDeprecationTotal_) {
        this.BuyDeprecationTotal_ = BuyDeprecationTotal_;
    }

    public Datetime getCheckDate_() {
        return CheckDate_;
    }

    public void setCheckDate_(Datetime CheckDate_) {
        this.CheckDate_ = CheckDate_;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public void setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public void setCrAccCode_(String CrAccCode_) {
        this.CrAccCode_ = CrAccCode_;
    }

    public Double getDeprecationChange_() {
        return DeprecationChange_;
    }

    public void setDeprecationChange_(Double DeprecationChange_) {
        this.DeprecationChange_ = DeprecationChange_;
    }

    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
    }

    public void setDeprecationMethod_(Integer DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
    }

    public Double getDeprecationMonth_() {
        return DeprecationMonth_;
    }

    public void setDeprecationMonth_(Double DeprecationMonth_) {
        this.DeprecationMonth_ = DeprecationMonth_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getDocumentStaff_() {
        return DocumentStaff_;
    }

    public void setDocumentStaff_(String DocumentStaff_) {
        this.DocumentStaff_ = DocumentStaff_;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public void setDrAccCode_(String DrAccCode_) {
        this.DrAccCode_ = DrAccCode_;
    }

    public String getEconomicUse_() {
        return EconomicUse_;
    }

    public void setEconomicUse_(String EconomicUse_) {
        this.EconomicUse_ = EconomicUse_;
    }

    public String getFAAccCode_() {
        return FAAccCode_;
    }

    public void setFAAccCode_(String FAAccCode_) {
        this.FAAccCode_ = FAAccCode_;
    }

    public Datetime getInDate_() {
        return InDate_;
    }

    public void setInDate_(Datetime InDate_) {
        this.InDate_ = InDate_;
    }

    public String getLocation_() {
        return Location_;
    }

    public void setLocation_(String Location_) {
        this.Location_ = Location_;
    }

    public Double getNetSalvage_() {
        return NetSalvage_;
    }

    public void setNetSalvage_(Double NetSalvage_) {
        this.NetSalvage_ = NetSalvage_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriginalChange_() {
        return OriginalChange_;
    }

    public void setOriginalChange_(Double OriginalChange_) {
        this.OriginalChange_ = OriginalChange_;
    }

    public Double getOriginalDeprecationAmount_() {
        return OriginalDeprecationAmount_;
    }

    public void setOriginalDeprecationAmount_(Double OriginalDeprecationAmount_) {
        this.OriginalDeprecationAmount_ = OriginalDeprecationAmount_;
    }

    public Double getOriginalValue_() {
        return OriginalValue_;
    }

    public void setOriginalValue_(Double OriginalValue_) {
        this.OriginalValue_ = OriginalValue_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double Price_) {
        this.Price_ = Price_;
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

    public Double getReadyDecChange_() {
        return ReadyDecChange_;
    }

    public void setReadyDecChange_(Double ReadyDecChange_) {
        this.ReadyDecChange_ = ReadyDecChange_;
    }

    public Double getReadyDec_() {
        return ReadyDec_;
    }

    public void setReadyDec_(Double ReadyDec_) {
        this.ReadyDec_ = ReadyDec_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public String getSupplier_() {
        return Supplier_;
    }

    public void setSupplier_(String Supplier_) {
        this.Supplier_ = Supplier_;
    }

    public Double getTotalDeprecationMonth_() {
        return TotalDeprecationMonth_;
    }

    public void setTotalDeprecationMonth_(Double TotalDeprecationMonth_) {
        this.TotalDeprecationMonth_ = TotalDeprecationMonth_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    // getUseStatus_ returns an Integer; compare with equals or unbox after a null check, since ==
    // on two Integer objects compares references outside the small cached range.
    public Integer getUseStatus_() {
        return UseStatus_;
    }

    public void setUseStatus_(Integer UseStatus_) {
        this.UseStatus_ = UseStatus_;
    }

    public String getVerify_() {
        return Verify_;
    }

    public void setVerify_(String Verify_) {
        this.Verify_ = Verify_;
    }

    public String getWareName_() {
        return WareName_;
    }

    public void setWareName_(String WareName_) {
        this.WareName_ = WareName_;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public void setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
    }

    public String getWorkUnit_() {
        return WorkUnit_;
    }

    public void setWorkUnit_(String WorkUnit_) {
        this.WorkUnit_ = WorkUnit_;
    }

    // getYear_ returns the raw text; parse it before any numeric use and expect null for rows
    // without a year.
    public String getYear_() {
        return Year_;
    }

    public void setYear_(String Year_) {
        this.Year_ = Year_;
    }
}
