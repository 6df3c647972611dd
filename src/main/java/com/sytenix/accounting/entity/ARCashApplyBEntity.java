/*
 * Maps one detail row of the arcash_applyb table on MySQL, through the CustomEntity base: a
 * generated UID_ primary key plus a business key of CorpNo_, TBNo_ and It_, unique through IX_key
 * and declared as the entity key with corpNo = true. Each row carries an amount, bank fields,
 * references to other documents (ARNo_, CRNo_ with CRIt_, SrcNo_ with SrcTB_) and a status from
 * the nested ARApplyStatusEnum. Every field is a boxed type and can be null until set, and the
 * accessors only read or assign.
 */
package com.sytenix.accounting.entity;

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
@Table(name = ARCashApplyBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ARCashApplyBEntity extends CustomEntity {
    // The table name is kept in one constant that @Table reads, so other code can use the same
    // string.
    public static final String TABLE = "arcash_applyb";

    // Generated on insert, so a new row leaves UID_ null; the unique business key is the separate
    // CorpNo_, TBNo_, It_ triple.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // It_ completes the unique key: two rows of the same CorpNo_ and TBNo_ cannot share one It_
    // value.
    @Column(name = "单序", length = 11)
    private Integer It_;

    // The column is declared with precision 18 and scale 4, while the Java side is a boxed Double
    // that may be null.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "应收编号", length = 30)
    private String ARNo_;

    @Column(name = "银行账户", length = 50)
    private String BankAccount_;

    @Column(name = "银行名称", length = 80)
    private String BankName_;

    @Column(name = "银行编号", length = 30)
    private String BankNo_;

    // CRIt_ pairs with CRNo_ below in the same number-plus-sequence shape as TBNo_ with It_.
    @Column(name = "应收单单序", length = 11)
    private Integer CRIt_;

    @Column(name = "应收单编号", length = 30)
    private String CRNo_;

    @Column(name = "来源单号", length = 30)
    private String SrcNo_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    // Holds one of the two ARApplyStatusEnum constants, or null before it is set.
    @Column(name = "应收状态", length = 11)
    private ARApplyStatusEnum ARStatus_;

    @Column(name = "来源单别", length = 50)
    private String SrcTB_;

    // A boxed Boolean, so it has three states: true, false and null.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    // Ordinals follow declaration order, 待收款 as 0 and 已收款 as 1; adding or reordering constants
    // changes ordinal().
    public enum ARApplyStatusEnum {
        待收款, 已收款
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

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getARNo_() {
        return ARNo_;
    }

    public void setARNo_(String ARNo_) {
        this.ARNo_ = ARNo_;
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

    public Integer getCRIt_() {
        return CRIt_;
    }

    public void setCRIt_(Integer CRIt_) {
        this.CRIt_ = CRIt_;
    }

    public String getCRNo_() {
        return CRNo_;
    }

    public void setCRNo_(String CRNo_) {
        this.CRNo_ = CRNo_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public ARApplyStatusEnum getARStatus_() {
        return ARStatus_;
    }

    public void setARStatus_(ARApplyStatusEnum ARStatus_) {
        this.ARStatus_ = ARStatus_;
    }

    public String getSrcTB_() {
        return SrcTB_;
    }

    public void setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
