/*
 * Maps one row of the MySQL table ware_month_to_acc. Rows are keyed by CorpNo_ and the text
 * YearMonth_, so each CorpNo_ has at most one row per YearMonth_ value. A row holds an Amount_,
 * the account codes DrAccCode_ and CrAccCode_, class and department codes, an Integer ToAcc_, a
 * Source_ code, and creator and updater fields. The accessors store and return these values
 * without any checks.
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
@Table(name = WareMonthToAccEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YearMonth_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YearMonth_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareMonthToAccEntity extends CustomEntity {
    public static final String TABLE = "ware_month_to_acc";

    // UID_ is generated, so a new monthly row is created without it.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // YearMonth_ is free text of up to 50 characters with no format check here. Two different
    // spellings of the same month count as separate keys and do not collide.
    @Column(name = "年月", length = 50)
    private String YearMonth_;

    // ToAcc_ is an Integer rather than a Boolean, so it can hold more than two codes as well as
    // null. Nothing here limits it.
    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    // Amount_ keeps four decimals, so 2500.55555 is stored as 2500.5556.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // Within this class, AppDate_, AppUser_, UpdateDate_ and UpdateUser_ are written only through
    // their setters.
    @Column(name = "建档日期", columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "类别代码", length = 30)
    private String ClassCode_;

    @Column(name = "应收单科目代码", length = 30)
    private String CrAccCode_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "借方科目代码", length = 30)
    private String DrAccCode_;

    // Source_ is an Integer code with no range check, and it is null until set.
    @Column(name = "来源", length = 11)
    private Integer Source_;

    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "更新人员", length = 50)
    private String UpdateUser_;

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

    public String getYearMonth_() {
        return YearMonth_;
    }

    public void setYearMonth_(String YearMonth_) {
        this.YearMonth_ = YearMonth_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public void setCrAccCode_(String CrAccCode_) {
        this.CrAccCode_ = CrAccCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public void setDrAccCode_(String DrAccCode_) {
        this.DrAccCode_ = DrAccCode_;
    }

    public Integer getSource_() {
        return Source_;
    }

    public void setSource_(Integer Source_) {
        this.Source_ = Source_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }
}
