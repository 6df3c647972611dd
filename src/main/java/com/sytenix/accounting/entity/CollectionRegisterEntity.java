/*
 * Maps one row of the t_fast_register table on MySQL, through the CustomEntity base, with a
 * generated UID_ primary key and a business key of CorpNo_ and TBNo_, unique through IX_key and
 * declared as the entity key with corpNo = true. Each row holds an amount and a handling fee, a
 * fast customer code beside a customer code, two document numbers, and two statuses from the
 * nested FastRegisterStatusEnum and FastCreateType. All fields are null until set, and the
 * accessors only read or assign.
 */
package com.sytenix.accounting.entity;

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

/**
 * The index and key lists use the Java field names, so renaming CorpNo_ or TBNo_ means changing
 * these strings.
 */
@Component
@Entity
@Table(name = CollectionRegisterEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CollectionRegisterEntity extends CustomEntity {
    // The table name lives in this constant, which @Table reads.
    public static final String TABLE = "t_fast_register";

    // Generated on insert, so a new instance has UID_ null until it is saved.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // FastCusCode_ and CusCode_ are separate columns, and nothing in this class fills one from the
    // other.
    @Column(name = "快速客户代码", length = 30)
    private String FastCusCode_;

    // One of the three FastRegisterStatusEnum constants, or null before it is set.
    @Column(name = "状态", length = 11)
    private FastRegisterStatusEnum Status_;

    // Amount_ and HandlingFee_ are kept apart; no net amount is worked out here.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "卡号", length = 30)
    private String CardNo_;

    // Records through a FastCreateType constant how the row was made, or null when unset.
    @Column(name = "创建类型", length = 11)
    private FastCreateType CreateType_;

    @Column(name = "客户代码", length = 30)
    private String CusCode_;

    // RANo_ and RBNo_ are plain strings of up to 30 characters, with no sequence column beside
    // them.
    @Column(name = "收款编号", length = 30)
    private String RANo_;

    @Column(name = "RB编号", length = 30)
    private String RBNo_;

    @Column(name = "手续费用", precision = 18, scale = 4)
    private Double HandlingFee_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    // Ordinals follow declaration order, 手动 as 0 and 自动 as 1.
    public enum FastCreateType {
        手动, 自动
    }

    // Three constants with ordinals 0, 1 and 2 in the order 待审核, 已审核, 已作废; reordering them changes
    // ordinal().
    public enum FastRegisterStatusEnum {
        待审核, 已审核, 已作废
    }

    // Each accessor keeps the field name with its trailing underscore and only reads or assigns.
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

    public String getFastCusCode_() {
        return FastCusCode_;
    }

    public void setFastCusCode_(String FastCusCode_) {
        this.FastCusCode_ = FastCusCode_;
    }

    public FastRegisterStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(FastRegisterStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getCardNo_() {
        return CardNo_;
    }

    public void setCardNo_(String CardNo_) {
        this.CardNo_ = CardNo_;
    }

    public FastCreateType getCreateType_() {
        return CreateType_;
    }

    public void setCreateType_(FastCreateType CreateType_) {
        this.CreateType_ = CreateType_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getRANo_() {
        return RANo_;
    }

    public void setRANo_(String RANo_) {
        this.RANo_ = RANo_;
    }

    public String getRBNo_() {
        return RBNo_;
    }

    public void setRBNo_(String RBNo_) {
        this.RBNo_ = RBNo_;
    }

    public Double getHandlingFee_() {
        return HandlingFee_;
    }

    public void setHandlingFee_(Double HandlingFee_) {
        this.HandlingFee_ = HandlingFee_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }
}
