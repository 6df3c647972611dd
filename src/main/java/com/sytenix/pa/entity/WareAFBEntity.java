/*
 * Maps rows of the ware_afb table to objects for the cerc ADO layer, one field per column, each
 * reached through a plain getter and setter pair with no checks and no derived values. A row is
 * identified by CorpNo_, TBNo_ and It_ together, which both the unique IX_key index and the
 * EntityKey name. UID_ is a generated primary key. WareAFHEntity declares the same CorpNo_ and
 * TBNo_ pair as its own key, without It_.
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
@Table(name = WareAFBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareAFBEntity extends CustomEntity {
    // Referenced by @Table above, so changing this string points the entity at a different table.
    public static final String TABLE = "ware_afb";

    // @GeneratedValue means the key is produced on insert rather than supplied. A new object that
    // has not been saved holds null here, because the field is a boxed Integer.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Labelled as the sequence within a document. It is unique only together with CorpNo_ and
    // TBNo_, so the same It_ value may appear under other document numbers.
    @Column(name = "单序", length = 11)
    private Integer It_;

    // The decimal columns here use precision 18 and scale 4: 18 digits in all, 4 of them after the
    // point, so the widest value is 99999999999999.9999. The Double field can carry more
    // fractional digits than the column keeps.
    @Column(name = "单价", precision = 18, scale = 4)
    private Double Price_;

    @Column(name = "原币金额", precision = 18, scale = 4)
    private Double OriAmount_;

    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "资产类型", length = 11)
    private Integer AssetType_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "DC单序", length = 11)
    private Integer DCIt_;

    @Column(name = "DC编号", length = 30)
    private String DCNo_;

    @Column(name = "折旧方式", length = 11)
    private Integer DeprecationMethod_;

    // Declared as a datetime column through columnDefinition and carried as cerc's Datetime type.
    @Column(name = "入日期", columnDefinition = "datetime")
    private Datetime InDate_;

    // A boxed Boolean on a column with JPA's default nullable setting, so it can be null as well
    // as true or false.
    @Column(name = "是否对账", length = 1)
    private Boolean IsBill_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "器具代码", length = 30)
    private String WareCode_;

    @Column(name = "器具规格", length = 80)
    private String WareSpec_;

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

    // Like the other getters, this returns the stored reference, which is null for a column with
    // no value. Unboxing a null Double into a primitive double throws NullPointerException.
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

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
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

    public Integer getDCIt_() {
        return DCIt_;
    }

    public void setDCIt_(Integer DCIt_) {
        this.DCIt_ = DCIt_;
    }

    public String getDCNo_() {
        return DCNo_;
    }

    public void setDCNo_(String DCNo_) {
        this.DCNo_ = DCNo_;
    }

    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
    }

    public void setDeprecationMethod_(Integer DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
    }

    public Datetime getInDate_() {
        return InDate_;
    }

    public void setInDate_(Datetime InDate_) {
        this.InDate_ = InDate_;
    }

    public Boolean getIsBill_() {
        return IsBill_;
    }

    public void setIsBill_(Boolean IsBill_) {
        this.IsBill_ = IsBill_;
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

    // Stores the argument as given, with no trimming and no check against the 80-character column
    // length.
    public void setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
    }
}
