/*
 * Maps one row of the MySQL table ware_dch onto a Java object, and the getters and setters only
 * store and return values. Each private field is one column. A row is identified twice: by the
 * generated UID_ and by the unique pair CorpNo_ plus TBNo_, which @EntityKey also names as the
 * entity key. All fields use wrapper types, so any column that is not loaded or set reads as null.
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
@Table(name = WareDCHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareDCHEntity extends CustomEntity {
    // The @Table annotation above uses this constant, so the table name is changed in one place.
    public static final String TABLE = "ware_dch";

    // @GeneratedValue makes this a generated key, so code that creates a row does not supply it.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // DECIMAL(18,4) keeps four decimal places and at most fourteen integer digits, so 10.12345 is
    // stored as 10.1235.
    @Column(name = "T原币金额", precision = 18, scale = 4)
    private Double TOriAmount_;

    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    // This is a boxed Boolean without nullable=false, so it can be null. Unboxing getFinal_()
    // straight into a boolean then throws NullPointerException.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "状态", length = 11)
    private Integer Status_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    @Column(name = "类型", length = 11)
    private Integer Type_;

    @Column(name = "人员代码", length = 30)
    private String UserCode_;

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

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer Type_) {
        this.Type_ = Type_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }
}
