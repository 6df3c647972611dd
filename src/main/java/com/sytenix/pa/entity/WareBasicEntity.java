/*
 * Maps one MySQL row of table ware_basic per ware code within a company, holding three stock
 * quantities plus class, unit, name and spec text. Each getter returns its field as stored and
 * each setter overwrites it with no checks, so nulls pass through both ways. Rows carry a
 * generated UID_ and stay unique on the pair CorpNo_ plus WareCode_.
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

@Component
@Entity
@Table(name = WareBasicEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,WareCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "WareCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareBasicEntity extends CustomEntity {
    public static final String TABLE = "ware_basic";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "器具代码", length = 30)
    private String WareCode_;

    // Stock_, VoidNum_ and UseNum_ are stored independently, and nothing here derives one from the
    // others. Precision 18 with scale 4 allows up to 14 digits before the point and 4 after.
    @Column(name = "库存", precision = 18, scale = 4)
    private Double Stock_;

    @Column(name = "VoidNum", precision = 18, scale = 4)
    private Double VoidNum_;

    @Column(name = "使用数量", precision = 18, scale = 4)
    private Double UseNum_;

    // ClassCode_ has the same 30-character length as ClassCode_ in WareClassEntity, whose key is
    // CorpNo_ plus ClassCode_; no link between the two is enforced in this class.
    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "器具名称", length = 80)
    private String WareName_;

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

    public String getWareCode_() {
        return WareCode_;
    }

    public void setWareCode_(String WareCode_) {
        this.WareCode_ = WareCode_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }

    public Double getVoidNum_() {
        return VoidNum_;
    }

    public void setVoidNum_(Double VoidNum_) {
        this.VoidNum_ = VoidNum_;
    }

    public Double getUseNum_() {
        return UseNum_;
    }

    public void setUseNum_(Double UseNum_) {
        this.UseNum_ = UseNum_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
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
}
