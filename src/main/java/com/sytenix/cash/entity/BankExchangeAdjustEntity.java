/*
 * Holds one row of t_bank_exchange_adjust: an adjustment amount for one bank in one period of one
 * company, together with an account code, a management number, two text fields and a confirmation
 * flag. The unique IX_key index and @EntityKey both use CorpNo_, YM_ and BankCode_, so there is at
 * most one adjustment row per bank per period. UID_ is the generated surrogate key.
 */
package com.sytenix.cash.entity;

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
 * Bean and entity registration. TABLE is a constant so that other code can name the table without
 * repeating the string.
 */
@Component
@Entity
@Table(name = BankExchangeAdjustEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_,BankCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_", "BankCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BankExchangeAdjustEntity extends CustomEntity {
    public static final String TABLE = "t_bank_exchange_adjust";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Here the period is an Integer, while BankAmount keeps its period as a String of up to 50
    // characters. A period taken from one table therefore has to be turned into the other type
    // before it can be used to look up the other table.
    @Column(name = "年月", length = 11)
    private Integer YM_;

    @Column(name = "银行代码", length = 30)
    private String BankCode_;

    @Column(name = "科目代码", length = 30)
    private String AccCode_;

    // Declared with precision 18 and scale 4, which allows up to 14 digits before the point and 4
    // after. In Java it is held as a Double, so the value is binary floating point until it is
    // written.
    @Column(name = "调整金额", precision = 18, scale = 4)
    private Double AdjustAmount_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    // A Boolean in a one-character column. Until a value is set, the object holds null, which is
    // distinct from both true and false.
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

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer YM_) {
        this.YM_ = YM_;
    }

    public String getBankCode_() {
        return BankCode_;
    }

    public void setBankCode_(String BankCode_) {
        this.BankCode_ = BankCode_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public void setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
    }

    public Double getAdjustAmount_() {
        return AdjustAmount_;
    }

    public void setAdjustAmount_(Double AdjustAmount_) {
        this.AdjustAmount_ = AdjustAmount_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
