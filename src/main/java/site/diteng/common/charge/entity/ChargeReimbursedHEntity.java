/*
 * Maps one header row of the t_charge_reimbursed_h table on MySQL, unique per company by CorpNo_
 * plus TBNo_. It fills defaults and audit fields through the two hooks it overrides from
 * CustomEntity. Callers set values through the plain getters and setters. When onInsertPost runs,
 * it replaces nulls in the money, flag, status and date fields. Both onInsertPost and onUpdatePost
 * overwrite UpdateUser_ and UpdateDate_ from the handle, so those two fields are the state the
 * hooks share and any caller value in them is lost.
 */
package site.diteng.common.charge.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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
@Table(name = ChargeReimbursedHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeReimbursedHEntity extends CustomEntity {
    // The @Table annotation above reads this constant, so renaming the table means changing only
    // this string.
    public static final String TABLE = "t_charge_reimbursed_h";

    // Per @GeneratedValue the value is produced on insert rather than set by callers, and the
    // PRIMARY index keeps it unique.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // This is the second half of the company key, so two rows of one company with equal TBNo_
    // would break IX_key.
    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // The column is declared with precision 18 and scale 4, but the value is held as a nullable
    // Double here; the insert hook turns a null into 0.0.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "税额金额", precision = 18, scale = 4)
    private Double TaxAmount_;

    @Column(name = "收货部门", length = 50)
    private String ReceiveDept_;

    @Column(name = "收货单头代码", length = 30)
    private String ReceiveHCode_;

    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "单头代码", length = 30)
    private String HCode_;

    // PayType_ is a plain Integer code with no default and no range check, so it stays null unless
    // the caller sets it.
    @Column(name = "付款类型", length = 11)
    private Integer PayType_;

    // Status_ becomes 0 on insert when left null; updates never reset it.
    @Column(name = "状态", length = 11)
    private Integer Status_;

    // This is a nullable Boolean: insert turns null into false, but a null set after insert stays
    // null because the update hook does not reapply defaults.
    @Column(name = "自动生成", length = 1)
    private Boolean AutoGenerate_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "供应商名称", length = 80)
    private String SupName_;

    // TBDate_ is filled with a new Datetime on insert only when it is still null, so a date the
    // caller set beforehand is kept.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // UpdateDate_ and UpdateUser_ are written by both hooks every time they run, so values given
    // through their setters do not survive a hook call.
    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "更新人员", length = 50)
    private String UpdateUser_;

    @Column(name = "付款日期", columnDefinition = "datetime")
    private Datetime PayDate_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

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

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public void setTaxAmount_(Double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
    }

    public String getReceiveDept_() {
        return ReceiveDept_;
    }

    public void setReceiveDept_(String ReceiveDept_) {
        this.ReceiveDept_ = ReceiveDept_;
    }

    public String getReceiveHCode_() {
        return ReceiveHCode_;
    }

    public void setReceiveHCode_(String ReceiveHCode_) {
        this.ReceiveHCode_ = ReceiveHCode_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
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

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getAutoGenerate_() {
        return AutoGenerate_;
    }

    public void setAutoGenerate_(Boolean AutoGenerate_) {
        this.AutoGenerate_ = AutoGenerate_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSupName_() {
        return SupName_;
    }

    public void setSupName_(String SupName_) {
        this.SupName_ = SupName_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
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

    public Datetime getPayDate_() {
        return PayDate_;
    }

    public void setPayDate_(Datetime PayDate_) {
        this.PayDate_ = PayDate_;
    }

    /** A new record starts with zero amounts and tax rate and not final, as the services read them. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first. After that, only fields that are still null are filled, so a
        // caller's TaxRate_ of 0.13 stays 0.13 while a null one becomes 0.0.
        super.onInsertPost(handle);
        if (TaxRate_ == null)
            TaxRate_ = 0d;
        if (TaxAmount_ == null)
            TaxAmount_ = 0d;
        if (Amount_ == null)
            Amount_ = 0d;
        // Both Boolean flags default to false rather than staying null, so readers can unbox them
        // without a NullPointerException on freshly inserted rows.
        if (AutoGenerate_ == null)
            AutoGenerate_ = false;
        if (Final_ == null)
            Final_ = false;
        if (Status_ == null)
            Status_ = 0;
        // A date the caller supplied is kept; only a missing one is replaced.
        if (TBDate_ == null)
            TBDate_ = new Datetime();
        // Unlike the null checks above, the audit pair is overwritten unconditionally: whatever
        // user code the caller set is replaced by handle.getUserCode().
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the audit pair changes on update. The insert defaults are not reapplied, so a field
        // set back to null after insert stays null when written.
        super.onUpdatePost(handle);
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }
}
