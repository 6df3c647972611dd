/*
 * Maps one MySQL row per ware code and warehouse code within a company. Each row holds stock,
 * price, specification, unit, class code, department and header codes, plus in, out and scrap
 * dates. IX_key and EntityKey both list CorpNo_, WareCode_, CWCode_, so a ware may have one row
 * per warehouse but never two in the same warehouse for the same company. WareCode_, CWCode_,
 * ClassCode_, WareSpec_ and Unit_ use the same names and lengths as in ChargeOfficeSupplyBEntity.
 * Persistence comes from CustomEntity; the class holds only state and accessors.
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
 * The unique index enforces the warehouse-level key at the database. Under MySQL, rows with a NULL
 * CWCode_ do not clash, so the rule holds only where all three key columns are set.
 */
@Component
@Entity
@Table(name = ChargeOfficeSupplyInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,WareCode_,CWCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "WareCode_", "CWCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyInfoEntity extends CustomEntity {
    public static final String TABLE = "t_office_supply_info";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // WareCode_ and CWCode_ are key columns. Changing CWCode_ to move a ware changes which row the
    // record identifies, and the new key can clash with an existing row for that warehouse.
    @Column(name = "器具代码", length = 30)
    private String WareCode_;

    @Column(name = "仓别", length = 30)
    private String CWCode_;

    // Stock is kept as a Double with scale 4; this class does not derive it from any other field.
    @Column(name = "库存", precision = 18, scale = 4)
    private Double Stock_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "单头代码", length = 30)
    private String HCode_;

    // OutDate_, InDate_ and ScrapDate_ are separate nullable datetime columns. The class checks no
    // order among them, so any combination of dates is accepted as set.
    @Column(name = "出日期", columnDefinition = "datetime")
    private Datetime OutDate_;

    // Precision 18 and scale 4 mean 12.5 is held as 12.5000, with up to 14 digits allowed before
    // the point.
    @Column(name = "单价", precision = 18, scale = 4)
    private Double Price_;

    @Column(name = "器具规格", length = 80)
    private String WareSpec_;

    @Column(name = "入日期", columnDefinition = "datetime")
    private Datetime InDate_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "报废日期", columnDefinition = "datetime")
    private Datetime ScrapDate_;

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

    public String getWareCode_() {
        return WareCode_;
    }

    public void setWareCode_(String WareCode_) {
        this.WareCode_ = WareCode_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getHCode_() {
        return HCode_;
    }

    public void setHCode_(String HCode_) {
        this.HCode_ = HCode_;
    }

    public Datetime getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(Datetime OutDate_) {
        this.OutDate_ = OutDate_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double Price_) {
        this.Price_ = Price_;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public void setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
    }

    public Datetime getInDate_() {
        return InDate_;
    }

    public void setInDate_(Datetime InDate_) {
        this.InDate_ = InDate_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    public Datetime getScrapDate_() {
        return ScrapDate_;
    }

    public void setScrapDate_(Datetime ScrapDate_) {
        this.ScrapDate_ = ScrapDate_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }
}
