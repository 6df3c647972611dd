/*
 * Holds the head row of an APDeptH document, at most one per company and document number. Besides
 * amount, exchange rate, bank name, department and date, it carries state fields: Status_ and
 * ToBill_ as enums, ToAcc_ as an Integer with ToAccNo_ beside it, a Boolean offset flag, and the
 * document type TB_ as text. APDeptB rows use the same CorpNo_ and TBNo_ pair, with It_ added to
 * tell lines apart.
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
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ar.entity.ToBillTypeEnum;

@Component
@Entity
@Table(name = Apdepth.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Apdepth extends CustomEntity {
    public static final String TABLE = "APDeptH";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // ExRate_ and OriAmount_ have scale 4 in the database but are Double in Java, so they are
    // binary floating point until saved.
    @Column(name = "汇率", precision = 18, scale = 4)
    private Double ExRate_;

    // A plain Integer, unlike ToBill_ and Status_, which are enums. This class places no limit on
    // the values it accepts.
    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    @Column(name = "银行名称", length = 80)
    private String BankName_;

    // Declared with the datetime column type through the framework's Datetime, so a time of day is
    // kept together with the date.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    // Enum-typed like Status_. How ToBillTypeEnum values are written to the column is handled by
    // the framework.
    @Column(name = "抛转状态", length = 11)
    private ToBillTypeEnum ToBill_;

    @Column(name = "原币金额", precision = 18, scale = 4)
    private Double OriAmount_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "是否应收应付冲账", length = 1)
    private Boolean IsArAPOffset_;

    @Column(name = "状态", length = 11)
    private TBStatusEnum Status_;

    // The document type is free text of up to 50 characters, not an enum, so this class accepts
    // any value.
    @Column(name = "单据类型", length = 50)
    private String TB_;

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

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    public String getBankName_() {
        return BankName_;
    }

    public void setBankName_(String BankName_) {
        this.BankName_ = BankName_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public ToBillTypeEnum getToBill_() {
        return ToBill_;
    }

    public void setToBill_(ToBillTypeEnum ToBill_) {
        this.ToBill_ = ToBill_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public Boolean getIsArAPOffset_() {
        return IsArAPOffset_;
    }

    public void setIsArAPOffset_(Boolean IsArAPOffset_) {
        this.IsArAPOffset_ = IsArAPOffset_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }
}
