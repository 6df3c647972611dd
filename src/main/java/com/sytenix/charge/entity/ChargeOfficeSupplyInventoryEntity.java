/*
 * Maps one MySQL row per inventory record. Each row holds a quantity and a separate BU quantity, a
 * unit price, a warehouse, ware and class names, and a supplier code and name. It also holds two
 * references, AU and BU, each with a number, date and header code. Unlike the other entities here,
 * the business key is CorpNo_ plus the generated UID_, so rows carry no natural unique key and
 * several may describe the same ware and warehouse. The visibility and serial-number flags match
 * those in ChargeOfficeSupplyClassEntity by name and type, and CustomEntity supplies persistence.
 */
package com.sytenix.charge.entity;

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
 * IX_key on CorpNo_ and UID_ is unique already, because UID_ alone is unique under PRIMARY. The
 * EntityKey lists the same two fields, so a row's key is complete only once UID_ holds a value.
 */
@Component
@Entity
@Table(name = ChargeOfficeSupplyInventoryEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,UID_", unique = true) })
@EntityKey(fields = { "CorpNo_", "UID_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyInventoryEntity extends CustomEntity {
    public static final String TABLE = "t_office_supply_inventory";

    // Generated on insert. Among these entities, only here is it part of the EntityKey as well as
    // the primary index.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Num_ and BUNum_ are independent quantities with scale 4, and the class computes neither from
    // the other. For example, Num_ 3 and BUNum_ 2 are stored exactly as set.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "BU数量", precision = 18, scale = 4)
    private Double BUNum_;

    @Column(name = "单价", precision = 18, scale = 4)
    private Double Price_;

    @Column(name = "仓别", length = 30)
    private String CWCode_;

    // Nullable Boolean, like IsVisible_ below, so each flag can read back as true, false or null.
    @Column(name = "是否序列号码", length = 1)
    private Boolean IsSerialNumber_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    // AUHCode_ goes with AUNo_ and AUDate_, and BUHCode_ with BUNo_ and BUDate_. Each reference
    // thus has a 30-character code, a 30-character number and a datetime.
    @Column(name = "AUHCode", length = 30)
    private String AUHCode_;

    @Column(name = "BUHCode", length = 30)
    private String BUHCode_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "器具规格", length = 80)
    private String WareSpec_;

    @Column(name = "AU日期", columnDefinition = "datetime")
    private Datetime AUDate_;

    @Column(name = "AU编号", length = 30)
    private String AUNo_;

    @Column(name = "BU日期", columnDefinition = "datetime")
    private Datetime BUDate_;

    @Column(name = "BU编号", length = 30)
    private String BUNo_;

    @Column(name = "类别名称", length = 80)
    private String ClassName_;

    // SupCode_ and SupName_ are stored side by side, so the supplier name is kept on the row
    // rather than looked up from SupCode_ by this class.
    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    @Column(name = "供应商名称", length = 80)
    private String SupName_;

    // WareName_ and ClassName_ are stored as 80-character text on each row. This entity has no
    // ware or class code field to join by.
    @Column(name = "器具名称", length = 80)
    private String WareName_;

    @Column(name = "是否可见", length = 1)
    private Boolean IsVisible_;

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

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getBUNum_() {
        return BUNum_;
    }

    public void setBUNum_(Double BUNum_) {
        this.BUNum_ = BUNum_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double Price_) {
        this.Price_ = Price_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Boolean getIsSerialNumber_() {
        return IsSerialNumber_;
    }

    public void setIsSerialNumber_(Boolean IsSerialNumber_) {
        this.IsSerialNumber_ = IsSerialNumber_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getAUHCode_() {
        return AUHCode_;
    }

    public void setAUHCode_(String AUHCode_) {
        this.AUHCode_ = AUHCode_;
    }

    public String getBUHCode_() {
        return BUHCode_;
    }

    public void setBUHCode_(String BUHCode_) {
        this.BUHCode_ = BUHCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public void setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
    }

    public Datetime getAUDate_() {
        return AUDate_;
    }

    public void setAUDate_(Datetime AUDate_) {
        this.AUDate_ = AUDate_;
    }

    public String getAUNo_() {
        return AUNo_;
    }

    public void setAUNo_(String AUNo_) {
        this.AUNo_ = AUNo_;
    }

    public Datetime getBUDate_() {
        return BUDate_;
    }

    public void setBUDate_(Datetime BUDate_) {
        this.BUDate_ = BUDate_;
    }

    public String getBUNo_() {
        return BUNo_;
    }

    public void setBUNo_(String BUNo_) {
        this.BUNo_ = BUNo_;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public void setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public String getSupName_() {
        return SupName_;
    }

    public void setSupName_(String SupName_) {
        this.SupName_ = SupName_;
    }

    public String getWareName_() {
        return WareName_;
    }

    public void setWareName_(String WareName_) {
        this.WareName_ = WareName_;
    }

    public Boolean getIsVisible_() {
        return IsVisible_;
    }

    public void setIsVisible_(Boolean IsVisible_) {
        this.IsVisible_ = IsVisible_;
    }
}
