/*
 * Maps table ware_dcb, one MySQL row per TBNo_ and Integer It_ pair within a company, which
 * together form the unique key. Each row carries a ware code with unit and spec, a quantity, price
 * and amount, class and asset settings, a second number and sequence pair FBNo_ and FBIt_, and the
 * Finish_, FinishRemark_ and Final_ fields. The accessors store and return values unchanged and
 * compute nothing, so totals and status fields hold only what callers set.
 */
package com.sytenix.pa.entity;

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
 * IX_key and EntityKey list the same three fields in the same order; keep both lists in step if
 * the key changes, since the index is what enforces uniqueness.
 */
@Component
@Entity
@Table(name = WareDCBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareDCBEntity extends CustomEntity {
    public static final String TABLE = "ware_dcb";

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

    // AFNum_ and Num_ are separate quantities; nothing here keeps AFNum_ at or below Num_ or
    // derives one from the other.
    @Column(name = "AF数量", precision = 18, scale = 4)
    private Double AFNum_;

    // Finish_ is an Integer code while Final_ is a Boolean, so the two are read differently:
    // compare Finish_ by value after a null check, and test Final_ with Boolean.TRUE.equals.
    @Column(name = "结案", length = 11)
    private Integer Finish_;

    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "单价", precision = 18, scale = 4)
    private Double Price_;

    // OriAmount_ is stored, not computed: with Num_ 3 and Price_ 2.5 it stays whatever was last
    // set, not 7.5, until a caller sets it.
    @Column(name = "原币金额", precision = 18, scale = 4)
    private Double OriAmount_;

    // FBIt_ and FBNo_ form a number and sequence pair typed like It_ and TBNo_; no check ties them
    // together.
    @Column(name = "FB单序", length = 11)
    private Integer FBIt_;

    @Column(name = "FB编号", length = 30)
    private String FBNo_;

    @Column(name = "资产类型", length = 11)
    private Integer AssetType_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "折旧方式", length = 11)
    private Integer DeprecationMethod_;

    @Column(name = "结案备注", length = 255)
    private String FinishRemark_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    // WareCode_ has the same 30-character length as WareCode_ in WareBasicEntity, whose key is
    // CorpNo_ plus WareCode_.
    @Column(name = "器具代码", length = 30)
    private String WareCode_;

    @Column(name = "器具规格", length = 80)
    private String WareSpec_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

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

    public Double getAFNum_() {
        return AFNum_;
    }

    public void setAFNum_(Double AFNum_) {
        this.AFNum_ = AFNum_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer Finish_) {
        this.Finish_ = Finish_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double Price_) {
        this.Price_ = Price_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public Integer getFBIt_() {
        return FBIt_;
    }

    public void setFBIt_(Integer FBIt_) {
        this.FBIt_ = FBIt_;
    }

    public String getFBNo_() {
        return FBNo_;
    }

    public void setFBNo_(String FBNo_) {
        this.FBNo_ = FBNo_;
    }

    public Integer getAssetType_() {
        return AssetType_;
    }

    public void setAssetType_(Integer AssetType_) {
        this.AssetType_ = AssetType_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
    }

    public void setDeprecationMethod_(Integer DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
    }

    public String getFinishRemark_() {
        return FinishRemark_;
    }

    public void setFinishRemark_(String FinishRemark_) {
        this.FinishRemark_ = FinishRemark_;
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

    // getFinal_ returns null for rows where no value was set; unboxing it into a boolean then
    // throws NullPointerException.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
