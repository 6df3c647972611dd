/*
 * Maps table t_charge_reimbursed_b, the lines of a reimbursement document, to an entity. Each line
 * is identified by corp, document number and line sequence. It holds an amount, an expense code, a
 * tax amount, a final flag, and the numbers of a linked payable, invoice and voucher. The unique
 * IX_key index and the EntityKey both use CorpNo_, TBNo_ and It_, so each line number appears once
 * per document. onInsertPost replaces a null amount, tax amount or final flag with zero or false
 * when an insert is posted.
 */
package site.diteng.common.charge.entity;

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
@Table(name = ChargeReimbursedBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeReimbursedBEntity extends CustomEntity {
    public static final String TABLE = "t_charge_reimbursed_b";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Line sequence within the document. Together with CorpNo_ and TBNo_ it must be unique, so a
    // repeated It_ in one document is refused by IX_key.
    @Column(name = "单序", length = 11)
    private Integer It_;

    // Declared with four decimals; null on a new line becomes 0 in onInsertPost.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "费用代码", length = 30)
    private String ExpenseCode_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    @Column(name = "税额金额", precision = 18, scale = 4)
    private Double TaxAmount_;

    // Boxed Boolean: onInsertPost turns null into false on insert, but the setter still accepts
    // null on a later edit.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // The payable, invoice and voucher links below are plain numbers of up to 30 characters, with
    // no check here that the referenced document exists.
    @Column(name = "应付编号", length = 30)
    private String APNo_;

    @Column(name = "开票编号", length = 30)
    private String KPNo_;

    @Column(name = "凭证编号", length = 30)
    private String VoucherNo_;

    // The accessors only read and write their field, with no check, so nulls pass through.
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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getExpenseCode_() {
        return ExpenseCode_;
    }

    public void setExpenseCode_(String ExpenseCode_) {
        this.ExpenseCode_ = ExpenseCode_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public void setTaxAmount_(Double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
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

    public String getAPNo_() {
        return APNo_;
    }

    public void setAPNo_(String APNo_) {
        this.APNo_ = APNo_;
    }

    public String getKPNo_() {
        return KPNo_;
    }

    public void setKPNo_(String KPNo_) {
        this.KPNo_ = KPNo_;
    }

    public String getVoucherNo_() {
        return VoucherNo_;
    }

    public void setVoucherNo_(String VoucherNo_) {
        this.VoucherNo_ = VoucherNo_;
    }

    /** A new record starts with zero amounts and tax rate and not final, as the services read them. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The parent's hook runs first, then the defaults. Only null is replaced, so a value
        // already set, including 0, is kept. For example, Amount_ null with TaxAmount_ 12.5 ends
        // as 0 and 12.5.
        super.onInsertPost(handle);
        if (Amount_ == null)
            Amount_ = 0d;
        if (TaxAmount_ == null)
            TaxAmount_ = 0d;
        if (Final_ == null)
            Final_ = false;
    }
}
