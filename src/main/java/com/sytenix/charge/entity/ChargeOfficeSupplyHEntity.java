/*
 * Maps one MySQL row per document header, keyed within a company by TBNo_. Each row holds the
 * document's status, confirmation flag, total amount, department, supplier, dates, payment type
 * and posting details. CorpNo_ and TBNo_ are the fields that, together with It_, key
 * ChargeOfficeSupplyBEntity, so one header number can be shared by many line rows there. ToBill_
 * is typed with ToBillTypeEnum; the other fields are strings, numbers, Booleans and cerc Datetime
 * values. The class only carries fields and accessors and relies on CustomEntity for reads and
 * writes.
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
import site.diteng.common.ar.entity.ToBillTypeEnum;

/**
 * Both the unique IX_key and the EntityKey list CorpNo_ then TBNo_. A second header with the same
 * document number in the same company is therefore rejected by the database.
 */
@Component
@Entity
@Table(name = ChargeOfficeSupplyHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyHEntity extends CustomEntity {
    public static final String TABLE = "t_office_supply_h";

    // Generated surrogate key and the only non-nullable column. It identifies the row in PRIMARY
    // but plays no part in the business key.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Status_, Type_, PayType_ and ToAcc_ are plain Integer codes, and this class places no limit
    // on which values are allowed. Each may also be null, since none is declared non-nullable.
    @Column(name = "状态", length = 11)
    private Integer Status_;

    // Nullable Boolean, so unboxing a null result from getFinal_ into a boolean throws a
    // NullPointerException.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    // Header total with precision 18 and scale 4. Nothing here sums line amounts into it, so it
    // holds only what a caller sets.
    @Column(name = "T原币金额", precision = 18, scale = 4)
    private Double TOriAmount_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "单头代码", length = 30)
    private String HCode_;

    // TBDate_ and UpdateDate_ use the datetime column definition with the cerc Datetime type, so
    // both the date and the time of day are stored.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "类型", length = 11)
    private Integer Type_;

    @Column(name = "转移代码", length = 30)
    private String TransferCode_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    @Column(name = "供应商名称", length = 80)
    private String SupName_;

    @Column(name = "付款类型", length = 11)
    private Integer PayType_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    // The enum field is declared on an 11-length column, like the Integer codes. Converting it to
    // a column value is left to the persistence layer and ToBillTypeEnum.
    @Column(name = "抛转状态", length = 11)
    private ToBillTypeEnum ToBill_;

    // Paired with UpdateUser_ below. Both are nullable, both have setters, and this class sets
    // neither of them itself.
    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "更新人员", length = 50)
    private String UpdateUser_;

    @Column(name = "对账单号", length = 30)
    private String BillNo_;

    // ToAcc_ is an Integer code and ToAccNo_ below is a separate 30-character text; the class does
    // not link the two.
    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    // TransferDept_ allows 50 characters, while TransferCode_ and DeptCode_ allow 30.
    @Column(name = "转移部门", length = 50)
    private String TransferDept_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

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

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer Type_) {
        this.Type_ = Type_;
    }

    public String getTransferCode_() {
        return TransferCode_;
    }

    public void setTransferCode_(String TransferCode_) {
        this.TransferCode_ = TransferCode_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getSupName_() {
        return SupName_;
    }

    public void setSupName_(String SupName_) {
        this.SupName_ = SupName_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public ToBillTypeEnum getToBill_() {
        return ToBill_;
    }

    public void setToBill_(ToBillTypeEnum ToBill_) {
        this.ToBill_ = ToBill_;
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

    public String getBillNo_() {
        return BillNo_;
    }

    public void setBillNo_(String BillNo_) {
        this.BillNo_ = BillNo_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    public String getTransferDept_() {
        return TransferDept_;
    }

    public void setTransferDept_(String TransferDept_) {
        this.TransferDept_ = TransferDept_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }
}
