/*
 * Maps ware_bfh rows, one per company and document number, as the unique IX_key index and the
 * EntityKey on CorpNo_ and TBNo_ require, with UID_ as the generated primary key. Besides date,
 * status, confirmation and voucher fields, each row records a disposal mode from the nested
 * DisposalModeEnum, a customer code, a tax rate and tax amount, and totals for cleanup cost,
 * cleanup increase, net value and amount. The class only stores these values through getter and
 * setter pairs. WareBFBEntity uses the same CorpNo_ and TBNo_ with It_ added as its key.
 */
package com.sytenix.pa.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import com.sytenix.pa.entity.WareBFHEntity.DisposalModeEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * IX_key has no It_ here, so each company can hold each TBNo_ only once, while ware_bfb may hold
 * many rows under it.
 */
@Component
@Entity
@Table(name = WareBFHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareBFHEntity extends CustomEntity {
    public static final String TABLE = "ware_bfh";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "状态", length = 11)
    private Integer Status_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // An enum-typed column, so a non-null value can only be one of the two DisposalModeEnum
    // constants. How they are written to the column is left to the persistence layer.
    @Column(name = "DisposalMode", length = 11)
    private DisposalModeEnum DisposalMode_;

    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "T清理成本", precision = 18, scale = 4)
    private Double TCleanCost_;

    @Column(name = "T清理增加", precision = 18, scale = 4)
    private Double TCleanInc_;

    @Column(name = "人员代码", length = 30)
    private String UserCode_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    // Labelled as the net value total. This class does not compute it from TCleanCost_, TCleanInc_
    // or TOriAmount_.
    @Column(name = "T净值", precision = 18, scale = 4)
    private Double TNetValue_;

    @Column(name = "T原币金额", precision = 18, scale = 4)
    private Double TOriAmount_;

    // Stored with precision 18 and scale 4. No method here applies the rate to TOriAmount_ or
    // checks Tax_ against it.
    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    @Column(name = "税额", precision = 18, scale = 4)
    private Double Tax_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

    @Column(name = "客户代码", length = 30)
    private String CusCode_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    @Column(name = "类型", length = 11)
    private Integer Type_;

    // Declares two constants in this order, so 报废 has ordinal() 0 and 出售 has ordinal() 1.
    // Reordering them changes ordinal(), and renaming them changes name(), for any code that
    // depends on either.
    public enum DisposalModeEnum {
        报废, 出售
    }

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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    // Returns null for a row without a mode, so a switch statement over the result throws
    // NullPointerException.
    public DisposalModeEnum getDisposalMode_() {
        return DisposalMode_;
    }

    public void setDisposalMode_(DisposalModeEnum DisposalMode_) {
        this.DisposalMode_ = DisposalMode_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    // A null Final_ throws NullPointerException when unboxed in a direct if test, as with the
    // other boxed getters here.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getTCleanCost_() {
        return TCleanCost_;
    }

    public void setTCleanCost_(Double TCleanCost_) {
        this.TCleanCost_ = TCleanCost_;
    }

    public Double getTCleanInc_() {
        return TCleanInc_;
    }

    public void setTCleanInc_(Double TCleanInc_) {
        this.TCleanInc_ = TCleanInc_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Double getTNetValue_() {
        return TNetValue_;
    }

    public void setTNetValue_(Double TNetValue_) {
        this.TNetValue_ = TNetValue_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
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

    // Stores the argument as given. Like every setter in this class, it performs no validation.
    public void setType_(Integer Type_) {
        this.Type_ = Type_;
    }
}
