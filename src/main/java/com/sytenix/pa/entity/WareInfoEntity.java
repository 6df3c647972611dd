/*
 * Maps one row of the MySQL table ware_info. A row is identified by the generated UID_ and by the
 * unique pair CorpNo_ plus AssetNo_, so each AssetNo_ appears at most once per CorpNo_. Most
 * fields are plain columns with trivial accessors. The value, salvage and depreciation figures are
 * Double fields over DECIMAL(18,4) columns. Some references are held as a string number paired
 * with an Integer sequence: OutTBNo_ with OutTBIt_, ScrapTBNo_ with ScrapTBIt_, and RePayTBNo_
 * with RePayTBIt_; InTBNo_ has no sequence partner. The nested IncMethod enum turns the stored
 * IncMethod_ text into a constant, while the field itself stays a free String.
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

@Component
@Entity
@Table(name = WareInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,AssetNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "AssetNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareInfoEntity extends CustomEntity {
    public static final String TABLE = "ware_info";

    // UID_ is generated, so code that creates an asset row leaves it unset.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // AssetNo_ has length 30, the same as asset_no_ in WarePzbEntity. No code here checks that the
    // two agree.
    @Column(name = "资产编号", length = 30)
    private String AssetNo_;

    // Every DECIMAL(18,4) column in this class stores four decimals, so an OriginalValue_ of
    // 1500.123456 is stored as 1500.1235. Integers beyond fourteen digits do not fit.
    @Column(name = "原值值", precision = 18, scale = 4)
    private Double OriginalValue_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    // UseStatus_ is an Integer code with no range check, and it is null until set.
    @Column(name = "使用状态", length = 11)
    private Integer UseStatus_;

    @Column(name = "保管部门代码", length = 30)
    private String CustodyDeptCode_;

    @Column(name = "净残值", precision = 18, scale = 4)
    private Double NetSalvage_;

    @Column(name = "人员代码", length = 30)
    private String UserCode_;

    @Column(name = "残值值", precision = 18, scale = 4)
    private Double SalvageValue_;

    @Column(name = "折旧金额", precision = 18, scale = 4)
    private Double DeprecationAmount_;

    // IncMethod_ stores text of up to 50 characters. IncMethod.get accepts either the ordinal as
    // text or the constant name, so a column holding "0" and one holding the name both resolve to
    // the same constant.
    @Column(name = "增加方式", length = 50)
    private String IncMethod_;

    // OutTBNo_ pairs with OutTBIt_ further down. Together they have the same string-plus-integer
    // shape as the TBNo_ and It_ key of WareFBBEntity, but nothing here checks that such a row
    // exists.
    @Column(name = "出单别编号", length = 30)
    private String OutTBNo_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

    @Column(name = "附属设备", length = 50)
    private String AccessEquip_;

    @Column(name = "变更日期", columnDefinition = "datetime")
    private Datetime ChangeDate_;

    @Column(name = "文档人员", length = 50)
    private String DocumentStaff_;

    @Column(name = "经济使用", length = 50)
    private String EconomicUse_;

    @Column(name = "位置", length = 50)
    private String Location_;

    @Column(name = "生产厂商区域", length = 50)
    private String ProducerArea_;

    @Column(name = "生产厂商", length = 50)
    private String Producer_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // ScrapDate_, ScrapTBIt_ and ScrapTBNo_ are independent nullable columns, and setting one
    // leaves the others unchanged.
    @Column(name = "报废日期", columnDefinition = "datetime")
    private Datetime ScrapDate_;

    @Column(name = "报废单别单序", length = 11)
    private Integer ScrapTBIt_;

    @Column(name = "报废单别编号", length = 30)
    private String ScrapTBNo_;

    @Column(name = "供应商", length = 50)
    private String Supplier_;

    // TotalDeprecationMonth_ and DeprecationMonth_ are separate Integer columns. This class never
    // computes one from the other and bounds neither.
    @Column(name = "合计折旧月", length = 11)
    private Integer TotalDeprecationMonth_;

    @Column(name = "验收", length = 50)
    private String Verify_;

    @Column(name = "工作单位", length = 50)
    private String WorkUnit_;

    @Column(name = "资产类型", length = 11)
    private Integer AssetType_;

    @Column(name = "折旧月", length = 11)
    private Integer DeprecationMonth_;

    @Column(name = "入日期", columnDefinition = "datetime")
    private Datetime InDate_;

    @Column(name = "入单别编号", length = 30)
    private String InTBNo_;

    // OriginalDec_ and OriginalInc_ are stored apart from OriginalValue_. No accessor applies them
    // to it, so getOriginalValue_() returns exactly the stored column.
    @Column(name = "原值减少", precision = 18, scale = 4)
    private Double OriginalDec_;

    @Column(name = "原值增加", precision = 18, scale = 4)
    private Double OriginalInc_;

    @Column(name = "出单别单序", length = 11)
    private Integer OutTBIt_;

    @Column(name = "重新付款单别编号", length = 30)
    private String RePayTBNo_;

    @Column(name = "值增加月", precision = 18, scale = 4)
    private Double ValueIncMonth_;

    @Column(name = "检查日期", columnDefinition = "datetime")
    private Datetime CheckDate_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "折旧方式", length = 11)
    private Integer DeprecationMethod_;

    // Num_, Price_ and OriginalValue_ are stored independently, and the class never multiplies
    // Num_ by Price_.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "原值折旧金额", precision = 18, scale = 4)
    private Double OriginalDeprecationAmount_;

    @Column(name = "单价", precision = 18, scale = 4)
    private Double Price_;

    // Rate_ also keeps four decimals, so a rate of 0.123456 is stored as 0.1235.
    @Column(name = "汇率", precision = 18, scale = 4)
    private Double Rate_;

    // RePayDate_, RePayTBIt_ and RePayTBNo_ form another group of independent nullable columns.
    // Setting the number does not fill the sequence or the date.
    @Column(name = "重新付款日期", columnDefinition = "datetime")
    private Datetime RePayDate_;

    @Column(name = "重新付款单别单序", length = 11)
    private Integer RePayTBIt_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "器具代码", length = 30)
    private String WareCode_;

    // The setter accepts a string of any length. Text longer than 80 characters is only rejected
    // or cut when written to the column, depending on the MySQL mode.
    @Column(name = "器具规格", length = 80)
    private String WareSpec_;

    // The enum has one constant, with ordinal 0, and its title is its name. Appending constants
    // keeps the existing ordinals. Inserting or reordering constants changes which constant the
    // text "0" resolves to.
    public enum IncMethod {
        直接购入;

        /**
         * title() returns name(), so renaming a constant also changes the text that get matches
         * against.
         */
        public String title() {
            return this.name();
        }

        /** Accepts the stored ordinal or the title; null when neither matches. */
        public static IncMethod get(String value) {
            // A null input returns null, the same result as an unmatched value, so callers test
            // for null only once.
            if (value == null)
                return null;
            for (IncMethod item : values()) {
                // For each constant, the ordinal text is checked before the title. get("0") and
                // get("直接购入") both return 直接购入. get("1"), get(" 0") and the empty string return
                // null, because matching is exact and does not trim.
                if (String.valueOf(item.ordinal()).equals(value) || item.title().equals(value))
                    return item;
            }
            return null;
        }
    }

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

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String AssetNo_) {
        this.AssetNo_ = AssetNo_;
    }

    public Double getOriginalValue_() {
        return OriginalValue_;
    }

    public void setOriginalValue_(Double OriginalValue_) {
        this.OriginalValue_ = OriginalValue_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Integer getUseStatus_() {
        return UseStatus_;
    }

    public void setUseStatus_(Integer UseStatus_) {
        this.UseStatus_ = UseStatus_;
    }

    public String getCustodyDeptCode_() {
        return CustodyDeptCode_;
    }

    public void setCustodyDeptCode_(String CustodyDeptCode_) {
        this.CustodyDeptCode_ = CustodyDeptCode_;
    }

    public Double getNetSalvage_() {
        return NetSalvage_;
    }

    public void setNetSalvage_(Double NetSalvage_) {
        this.NetSalvage_ = NetSalvage_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public Double getSalvageValue_() {
        return SalvageValue_;
    }

    public void setSalvageValue_(Double SalvageValue_) {
        this.SalvageValue_ = SalvageValue_;
    }

    public Double getDeprecationAmount_() {
        return DeprecationAmount_;
    }

    public void setDeprecationAmount_(Double DeprecationAmount_) {
        this.DeprecationAmount_ = DeprecationAmount_;
    }

    // Returns the raw stored text. Pass it to IncMethod.get to obtain a constant, and expect null
    // for text that get does not recognise.
    public String getIncMethod_() {
        return IncMethod_;
    }

    public void setIncMethod_(String IncMethod_) {
        this.IncMethod_ = IncMethod_;
    }

    public String getOutTBNo_() {
        return OutTBNo_;
    }

    public void setOutTBNo_(String OutTBNo_) {
        this.OutTBNo_ = OutTBNo_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }

    public String getAccessEquip_() {
        return AccessEquip_;
    }

    public void setAccessEquip_(String AccessEquip_) {
        this.AccessEquip_ = AccessEquip_;
    }

    public Datetime getChangeDate_() {
        return ChangeDate_;
    }

    public void setChangeDate_(Datetime ChangeDate_) {
        this.ChangeDate_ = ChangeDate_;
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

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Datetime getScrapDate_() {
        return ScrapDate_;
    }

    public void setScrapDate_(Datetime ScrapDate_) {
        this.ScrapDate_ = ScrapDate_;
    }

    public Integer getScrapTBIt_() {
        return ScrapTBIt_;
    }

    public void setScrapTBIt_(Integer ScrapTBIt_) {
        this.ScrapTBIt_ = ScrapTBIt_;
    }

    public String getScrapTBNo_() {
        return ScrapTBNo_;
    }

    public void setScrapTBNo_(String ScrapTBNo_) {
        this.ScrapTBNo_ = ScrapTBNo_;
    }

    public String getSupplier_() {
        return Supplier_;
    }

    public void setSupplier_(String Supplier_) {
        this.Supplier_ = Supplier_;
    }

    public Integer getTotalDeprecationMonth_() {
        return TotalDeprecationMonth_;
    }

    public void setTotalDeprecationMonth_(Integer TotalDeprecationMonth_) {
        this.TotalDeprecationMonth_ = TotalDeprecationMonth_;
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

    // AssetType_ is a bare Integer code, and nothing in this class ties it to a constant or a
    // range.
    public Integer getAssetType_() {
        return AssetType_;
    }

    public void setAssetType_(Integer AssetType_) {
        this.AssetType_ = AssetType_;
    }

    public Integer getDeprecationMonth_() {
        return DeprecationMonth_;
    }

    public void setDeprecationMonth_(Integer DeprecationMonth_) {
        this.DeprecationMonth_ = DeprecationMonth_;
    }

    public Datetime getInDate_() {
        return InDate_;
    }

    public void setInDate_(Datetime InDate_) {
        this.InDate_ = InDate_;
    }

    public String getInTBNo_() {
        return InTBNo_;
    }

    public void setInTBNo_(String InTBNo_) {
        this.InTBNo_ = InTBNo_;
    }

    public Double getOriginalDec_() {
        return OriginalDec_;
    }

    public void setOriginalDec_(Double OriginalDec_) {
        this.OriginalDec_ = OriginalDec_;
    }

    public Double getOriginalInc_() {
        return OriginalInc_;
    }

    public void setOriginalInc_(Double OriginalInc_) {
        this.OriginalInc_ = OriginalInc_;
    }

    public Integer getOutTBIt_() {
        return OutTBIt_;
    }

    public void setOutTBIt_(Integer OutTBIt_) {
        this.OutTBIt_ = OutTBIt_;
    }

    public String getRePayTBNo_() {
        return RePayTBNo_;
    }

    public void setRePayTBNo_(String RePayTBNo_) {
        this.RePayTBNo_ = RePayTBNo_;
    }

    public Double getValueIncMonth_() {
        return ValueIncMonth_;
    }

    public void setValueIncMonth_(Double ValueIncMonth_) {
        this.ValueIncMonth_ = ValueIncMonth_;
    }

    public Datetime getCheckDate_() {
        return CheckDate_;
    }

    public void setCheckDate_(Datetime CheckDate_) {
        this.CheckDate_ = CheckDate_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    // DeprecationMethod_ is also a plain Integer, so a null or unknown code passes through the
    // accessors unchanged.
    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
    }

    public void setDeprecationMethod_(Integer DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriginalDeprecationAmount_() {
        return OriginalDeprecationAmount_;
    }

    public void setOriginalDeprecationAmount_(Double OriginalDeprecationAmount_) {
        this.OriginalDeprecationAmount_ = OriginalDeprecationAmount_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double Price_) {
        this.Price_ = Price_;
    }

    public Double getRate_() {
        return Rate_;
    }

    public void setRate_(Double Rate_) {
        this.Rate_ = Rate_;
    }

    public Datetime getRePayDate_() {
        return RePayDate_;
    }

    public void setRePayDate_(Datetime RePayDate_) {
        this.RePayDate_ = RePayDate_;
    }

    public Integer getRePayTBIt_() {
        return RePayTBIt_;
    }

    public void setRePayTBIt_(Integer RePayTBIt_) {
        this.RePayTBIt_ = RePayTBIt_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getWareCode_() {
        return WareCode_;
    }

    public void setWareCode_(String WareCode_) {
        this.WareCode_ = WareCode_;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public void setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
    }
}
