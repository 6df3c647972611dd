/*
 * Maps rows of APCashH, keyed by the generated UID_ and by the unique pair CorpNo_ and TBNo_,
 * which is also the entity key. There is one row per TBNo_ within a company, whereas in APCashB
 * and APCashB_Detail It_ allows several rows per TBNo_. Besides the keys it holds a date, bank and
 * currency, several amounts, voucher and transfer markers, and status enums; the class is a plain
 * holder of fields with getters and setters and no logic.
 */
package com.sytenix.cash.entity;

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
@Table(name = Apcashh.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Apcashh extends CustomEntity {
    public static final String TABLE = "APCashH";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Unique together with CorpNo_, so the same TBNo_ may appear once per company.
    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Mapped with columnDefinition datetime and held as the framework's Datetime type rather than
    // a java.time value.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "银行名称", length = 80)
    private String BankName_;

    // Currency_ is free text of up to 50 rather than an enum, so the entity accepts any code
    // string.
    @Column(name = "币别", length = 50)
    private String Currency_;

    // Precision 18, scale 4: up to 14 integer digits and 4 decimals, so a rate like 7.1234 fits
    // exactly while a fifth decimal exceeds the scale.
    @Column(name = "汇率", precision = 18, scale = 4)
    private Double ExRate_;

    @Column(name = "对账单号", length = 30)
    private String BillNo_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // Amount_, OriAmount_ and RemainAmount_ share precision 18 and scale 4; this class does not
    // relate them, so any rule among them is not kept here.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "原币金额", precision = 18, scale = 4)
    private Double OriAmount_;

    @Column(name = "剩余金额", precision = 18, scale = 4)
    private Double RemainAmount_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

    // A Boolean wrapper with length 1, so it has three states: true, false, and null when never
    // set.
    @Column(name = "冲账", length = 1)
    private Boolean Offset_;

    // A plain Integer with no enum attached, unlike Status_ and ToBill_.
    @Column(name = "付款类型", length = 11)
    private Integer PayType_;

    // Enum-typed like ToBill_, so only its constants or null can be set.
    @Column(name = "状态", length = 11)
    private TBStatusEnum Status_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    // ToAcc_ and ToAccNo_ are independent fields; setting one does not touch the other.
    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "抛转状态", length = 11)
    private ToBillTypeEnum ToBill_;

    // The same three-state Boolean as Offset_.
    @Column(name = "承兑", length = 1)
    private Boolean BE_;

    @Column(name = "AB编号", length = 30)
    private String ABNo_;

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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getBankName_() {
        return BankName_;
    }

    public void setBankName_(String BankName_) {
        this.BankName_ = BankName_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public String getBillNo_() {
        return BillNo_;
    }

    public void setBillNo_(String BillNo_) {
        this.BillNo_ = BillNo_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public Double getRemainAmount_() {
        return RemainAmount_;
    }

    public void setRemainAmount_(Double RemainAmount_) {
        this.RemainAmount_ = RemainAmount_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }

    public Boolean getOffset_() {
        return Offset_;
    }

    public void setOffset_(Boolean Offset_) {
        this.Offset_ = Offset_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public ToBillTypeEnum getToBill_() {
        return ToBill_;
    }

    public void setToBill_(ToBillTypeEnum ToBill_) {
        this.ToBill_ = ToBill_;
    }

    public Boolean getBE_() {
        return BE_;
    }

    public void setBE_(Boolean BE_) {
        this.BE_ = BE_;
    }

    public String getABNo_() {
        return ABNo_;
    }

    // Setters only assign; declared lengths, such as 30 for ABNo_, are not checked on the Java
    // side.
    public void setABNo_(String ABNo_) {
        this.ABNo_ = ABNo_;
    }
}
