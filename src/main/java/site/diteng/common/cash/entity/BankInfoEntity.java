/*
 * Maps table scmbank, the bank and cash accounts of a corp, to an entity. Each account has a code,
 * a name, a ledger account code, an account name and number, a currency and a default flag. Rows
 * are keyed by CorpNo_ and Code_, both in the unique IX_key index and in the EntityKey. The nested
 * BankInfo_Index_Name subclass inherits every column but declares CorpNo_ and Name_ as its key.
 * The BankType and DealType enums list fixed values, but no field of this class holds them.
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

import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = BankInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BankInfoEntity extends CustomEntity {
    // The Table annotation reads the table name from this constant, so code building SQL against
    // the same table can refer to it.
    public static final String TABLE = "scmbank";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Account code, unique within a corp through IX_key; a duplicate code in the same corp is
    // refused.
    @Column(name = "代码", length = 30)
    private String Code_;

    // BankInfo_Index_Name keys on this field, yet IX_key does not cover it, so the table itself
    // does not stop two accounts of one corp sharing a name.
    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "科目代码", length = 30)
    private String AccCode_;

    @Column(name = "账户名称", length = 80)
    private String AccountName_;

    @Column(name = "账户编号", length = 30)
    private String AccountNo_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // Boxed Boolean: null means the flag was never set, which callers must tell apart from false.
    @Column(name = "是否默认", length = 1)
    private Boolean IsDefault_;

    // Account kinds: bank and cash. As with any persisted enum, new constants belong at the end.
    public enum BankType {
        银行, 现金
    }

    // The first constant means not configured; the others name payment channels. Keeping new
    // channels at the end leaves the existing constants in their positions.
    public enum DealType {
        未配置, 小象电子钱包, 海峡银行, 中国银行
    }

    /** The same rows, looked up by Name_. */
    @EntityKey(fields = { "CorpNo_", "Name_" }, corpNo = true)
    public static class BankInfo_Index_Name extends BankInfoEntity {
    }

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public void setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
    }

    public String getAccountName_() {
        return AccountName_;
    }

    public void setAccountName_(String AccountName_) {
        this.AccountName_ = AccountName_;
    }

    public String getAccountNo_() {
        return AccountNo_;
    }

    public void setAccountNo_(String AccountNo_) {
        this.AccountNo_ = AccountNo_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Boolean getIsDefault_() {
        return IsDefault_;
    }

    public void setIsDefault_(Boolean IsDefault_) {
        this.IsDefault_ = IsDefault_;
    }
}
