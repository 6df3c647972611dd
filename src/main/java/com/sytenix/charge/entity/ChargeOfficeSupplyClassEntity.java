/*
 * Maps one MySQL row per class code within a company. Each row stores the class name, a ware name
 * and code, a warehouse code, use and stock quantities, a unit and three Boolean flags. The
 * business key is CorpNo_ plus ClassCode_ alone, in both IX_key and EntityKey, so a company holds
 * at most one row per ClassCode_ even though the row also carries Code_ and It_. The same
 * ClassCode_ name and 30-character length appear in ChargeOfficeSupplyBEntity and
 * ChargeOfficeSupplyInfoEntity. Loading and saving come from CustomEntity.
 */
package com.sytenix.charge.entity;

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
 * Under MySQL, rows whose ClassCode_ is NULL do not clash in the unique index, so the
 * one-row-per-class rule holds only for non-null codes.
 */
@Component
@Entity
@Table(name = ChargeOfficeSupplyClassEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,ClassCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "ClassCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyClassEntity extends CustomEntity {
    public static final String TABLE = "t_office_supply_class";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Not part of any declared index, so two classes in one company may share a Code_ value.
    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "器具名称", length = 80)
    private String WareName_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    // UseNum_ and Stock_ are independent stored values with scale 4; the class computes neither
    // from the other.
    @Column(name = "使用数量", precision = 18, scale = 4)
    private Double UseNum_;

    @Column(name = "库存", precision = 18, scale = 4)
    private Double Stock_;

    @Column(name = "仓别", length = 30)
    private String CWCode_;

    @Column(name = "类别名称", length = 80)
    private String ClassName_;

    // Disable_, IsSerialNumber_ and IsVisible_ are nullable Boolean flags in one-character
    // columns. Each can read back as true, false or null, and a null must be checked before use as
    // a primitive boolean.
    @Column(name = "停用", length = 1)
    private Boolean Disable_;

    @Column(name = "是否序列号码", length = 1)
    private Boolean IsSerialNumber_;

    @Column(name = "是否可见", length = 1)
    private Boolean IsVisible_;

    // Integer stored with the row but kept outside the key, so equal values across classes are
    // allowed.
    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "单位", length = 50)
    private String Unit_;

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

    public String getWareName_() {
        return WareName_;
    }

    public void setWareName_(String WareName_) {
        this.WareName_ = WareName_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    public Double getUseNum_() {
        return UseNum_;
    }

    public void setUseNum_(Double UseNum_) {
        this.UseNum_ = UseNum_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public void setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Boolean getIsSerialNumber_() {
        return IsSerialNumber_;
    }

    public void setIsSerialNumber_(Boolean IsSerialNumber_) {
        this.IsSerialNumber_ = IsSerialNumber_;
    }

    public Boolean getIsVisible_() {
        return IsVisible_;
    }

    public void setIsVisible_(Boolean IsVisible_) {
        this.IsVisible_ = IsVisible_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }
}
