/*
 * Maps one line of a payment application in apcash_applyb as a Spring component and a persistence
 * entity over MySQL. The line is keyed per company by document number plus line number It_, and
 * CorpNo_ and TBNo_ match the key of apcash_applyh. Each line carries an amount, the payable it
 * belongs to (APNo_, CPNo_ and its line CPIt_), its source document, the bank details and a
 * payment state from APApplyStatusEnum. Unlike the header entity, it has no insert or update
 * hooks, so no user or time is stamped on a line by this class.
 */
package site.diteng.common.cash.entity;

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

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = APCashApplyBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class APCashApplyBEntity extends CustomEntity {
    public static final String TABLE = "apcash_applyb";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Part of the key, so it identifies the line together with CorpNo_ and TBNo_.
    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "来源单号", length = 30)
    private String SrcNo_;

    @Column(name = "应付编号", length = 30)
    private String APNo_;

    // The column is a decimal with scale 4, while this field is a Double. A value with more than
    // four decimals loses its extra digits once stored, and reading it back may not equal what was
    // set.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // Together with CPNo_, this picks one line of the payable document, by the column labels.
    @Column(name = "应付单单序", length = 11)
    private Integer CPIt_;

    @Column(name = "应付单编号", length = 30)
    private String CPNo_;

    @Column(name = "来源单别", length = 50)
    private String SrcTB_;

    @Column(name = "应付状态", length = 11)
    private APApplyStatusEnum APStatus_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    @Column(name = "银行账户", length = 50)
    private String BankAccount_;

    @Column(name = "银行名称", length = 80)
    private String BankName_;

    @Column(name = "银行编号", length = 30)
    private String BankNo_;

    // A Boolean object, so it can be null when the column is empty. Unboxing it without a check
    // throws a NullPointerException.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    public enum APApplyStatusEnum {
        待付款, 已付款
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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public String getAPNo_() {
        return APNo_;
    }

    public void setAPNo_(String APNo_) {
        this.APNo_ = APNo_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Integer getCPIt_() {
        return CPIt_;
    }

    public void setCPIt_(Integer CPIt_) {
        this.CPIt_ = CPIt_;
    }

    public String getCPNo_() {
        return CPNo_;
    }

    public void setCPNo_(String CPNo_) {
        this.CPNo_ = CPNo_;
    }

    // Unlike the other getters, this one wraps the value. A missing source type therefore reaches
    // callers as an empty Optional, never as null, and callers must unwrap it.
    public Optional<String> getSrcTB_() {
        return Optional.ofNullable(SrcTB_);
    }

    public void setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
    }

    public APApplyStatusEnum getAPStatus_() {
        return APStatus_;
    }

    public void setAPStatus_(APApplyStatusEnum APStatus_) {
        this.APStatus_ = APStatus_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public String getBankAccount_() {
        return BankAccount_;
    }

    public void setBankAccount_(String BankAccount_) {
        this.BankAccount_ = BankAccount_;
    }

    public String getBankName_() {
        return BankName_;
    }

    public void setBankName_(String BankName_) {
        this.BankName_ = BankName_;
    }

    public String getBankNo_() {
        return BankNo_;
    }

    public void setBankNo_(String BankNo_) {
        this.BankNo_ = BankNo_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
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
}
