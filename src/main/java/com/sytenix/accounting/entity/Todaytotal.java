/*
 * Maps daily total rows to the MySQL table todaytotal through JPA annotations, one row per
 * company, date, object type and object code. Each row carries a set of amounts stored with
 * precision 18 and scale 4. There are no lifecycle hooks, so every field is set by the caller
 * through plain getters and setters. That includes the audit fields, UpdateKey_ and the non-null
 * amounts.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The unique index IX_TodayTotal_0 enforces one row per CorpNo_, TBDate_, ObjType_ and ObjCode_.
 * Inserting a second row with the same four values is rejected by the database.
 */
@Component
@Entity
@Table(name = "todaytotal", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_TodayTotal_0", columnList = "CorpNo_,TBDate_,ObjType_,ObjCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("营业费用单身登记")
public class Todaytotal extends CustomEntity {
    // Filled by @GeneratedValue when the row is stored, and null on a new instance.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    // Stored as datetime and part of the unique key, so two rows for the same day but with
    // different times count as distinct keys.
    @Column(name = "日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    // Integer code that, together with ObjCode_, identifies the object a row totals. No values are
    // checked here.
    @Column(name = "对象类别", length = 11, nullable = false)
    private Integer ObjType_;

    @Column(name = "对象代码", length = 28, nullable = false)
    private String ObjCode_;

    @Column(name = "摘要", length = 50)
    private String Subject_;

    // This and the other non-null amount columns through ADAmount_ are Double wrappers that start
    // as null, so each needs a value before the row is written.
    @Column(name = "批发出货", precision = 18, scale = 4, nullable = false)
    private Double BCAmount_;

    @Column(name = "零售出货", precision = 18, scale = 4, nullable = false)
    private Double BEAmount_;

    @Column(name = "出货退回", precision = 18, scale = 4, nullable = false)
    private Double AGAmount_;

    @Column(name = "收入登记", precision = 18, scale = 4, nullable = false)
    private Double ARAmount_;

    @Column(name = "直接入库", precision = 18, scale = 4, nullable = false)
    private Double ABAmount_;

    @Column(name = "进货退回", precision = 18, scale = 4, nullable = false)
    private Double BGAmount_;

    @Column(name = "支出登记", precision = 18, scale = 4, nullable = false)
    private Double APAmount_;

    @Column(name = "营业费用", precision = 18, scale = 4, nullable = false)
    private Double FYAmount_;

    @Column(name = "领料成本", precision = 18, scale = 4, nullable = false)
    private Double BAAmount_;

    @Column(name = "入库成本", precision = 18, scale = 4, nullable = false)
    private Double ADAmount_;

    // This and the three columns after it are nullable and may remain null when a row is stored.
    @Column(name = "应收增加", precision = 18, scale = 4)
    private Double RAAmount_;

    @Column(name = "应收减少", precision = 18, scale = 4)
    private Double RBAmount_;

    @Column(name = "应付增加", precision = 18, scale = 4)
    private Double PAAmount_;

    @Column(name = "应付减少", precision = 18, scale = 4)
    private Double PBAmount_;

    // The Describe default of 0.0000 covers the column. The Java field itself still starts as
    // null.
    @Column(name = "借调费用", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BorrowAmount_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    
    // Non-null and up to 38 characters long, and nothing in this class generates it, so the caller
    // must supply it.
    @Column(name = "更新ID", length = 38, nullable = false)
    private String UpdateKey_;
    
    // Declared last but non-null like the other main amounts, so it also needs a value before
    // saving.
    @Column(name="采购进货", precision=18, scale=4, nullable=false)
    private Double AAAmount_;    

    // The accessors below only read and write fields, with no validation, rounding or null
    // handling.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        TBDate_ = tBDate_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public Integer getObjType_() {
        return ObjType_;
    }

    public void setObjType_(Integer objType_) {
        ObjType_ = objType_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String objCode_) {
        ObjCode_ = objCode_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String subject_) {
        Subject_ = subject_;
    }

    public Double getBCAmount_() {
        return BCAmount_;
    }

    public void setBCAmount_(Double bCAmount_) {
        BCAmount_ = bCAmount_;
    }

    public Double getBEAmount_() {
        return BEAmount_;
    }

    public void setBEAmount_(Double bEAmount_) {
        BEAmount_ = bEAmount_;
    }

    public Double getAGAmount_() {
        return AGAmount_;
    }

    public void setAGAmount_(Double aGAmount_) {
        AGAmount_ = aGAmount_;
    }

    public Double getARAmount_() {
        return ARAmount_;
    }

    public void setARAmount_(Double aRAmount_) {
        ARAmount_ = aRAmount_;
    }

    public Double getABAmount_() {
        return ABAmount_;
    }

    public void setABAmount_(Double aBAmount_) {
        ABAmount_ = aBAmount_;
    }

    public Double getBGAmount_() {
        return BGAmount_;
    }

    public void setBGAmount_(Double bGAmount_) {
        BGAmount_ = bGAmount_;
    }

    public Double getAPAmount_() {
        return APAmount_;
    }

    public void setAPAmount_(Double aPAmount_) {
        APAmount_ = aPAmount_;
    }

    public Double getFYAmount_() {
        return FYAmount_;
    }

    public void setFYAmount_(Double fYAmount_) {
        FYAmount_ = fYAmount_;
    }

    public Double getBAAmount_() {
        return BAAmount_;
    }

    public void setBAAmount_(Double bAAmount_) {
        BAAmount_ = bAAmount_;
    }

    public Double getADAmount_() {
        return ADAmount_;
    }

    public void setADAmount_(Double aDAmount_) {
        ADAmount_ = aDAmount_;
    }

    public Double getRAAmount_() {
        return RAAmount_;
    }

    public void setRAAmount_(Double rAAmount_) {
        RAAmount_ = rAAmount_;
    }

    public Double getRBAmount_() {
        return RBAmount_;
    }

    public void setRBAmount_(Double rBAmount_) {
        RBAmount_ = rBAmount_;
    }

    public Double getPAAmount_() {
        return PAAmount_;
    }

    public void setPAAmount_(Double pAAmount_) {
        PAAmount_ = pAAmount_;
    }

    public Double getPBAmount_() {
        return PBAmount_;
    }

    public void setPBAmount_(Double pBAmount_) {
        PBAmount_ = pBAmount_;
    }

    public Double getBorrowAmount_() {
        return BorrowAmount_;
    }

    public void setBorrowAmount_(Double borrowAmount_) {
        BorrowAmount_ = borrowAmount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

	public Double getAAAmount_() {
		return AAAmount_;
	}

	public void setAAAmount_(Double aAAmount_) {
		AAAmount_ = aAAmount_;
	}
    
}
