/*
 * Maps rows of APCashB, each identified both by the generated UID_ and by the unique combination
 * of CorpNo_, TBNo_ and It_, which is also the entity key. It holds per-row trade state, amounts
 * and a bill status next to those keys; every field is a wrapper or object type, so an unset
 * column reads back as null.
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
import site.diteng.common.ar.entity.BillStatusEnum;

@Component
@Entity
@Table(name = Apcashb.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Apcashb extends CustomEntity {
    // Used as the table name in @Table, so changing it changes the mapped table.
    public static final String TABLE = "APCashB";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // It_ completes the unique key, so two rows with the same CorpNo_ and TBNo_ must differ in
    // It_.
    @Column(name = "单序", length = 11)
    private Integer It_;

    // Stored as an Integer, not as the TradeStatus enum below; nothing in this class converts
    // between the two.
    @Column(name = "交易状态", length = 11)
    private Integer TradeStatus_;

    @Column(name = "交易信息", length = 50)
    private String TradeInfo_;

    @Column(name = "交易时间", columnDefinition = "datetime")
    private Datetime TradeTime_;

    @Column(name = "银行交易编号", length = 30)
    private String BankTradeNo_;

    // Precision 18 with scale 4 allows 14 digits before the point and 4 after, e.g.
    // 12345678901234.5678; BillAmount_ uses the same bounds.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "对账金额", precision = 18, scale = 4)
    private Double BillAmount_;

    // Unlike TradeStatus_, this column is typed with the BillStatusEnum enum, so only its
    // constants or null can be set.
    @Column(name = "对账状态", length = 11)
    private BillStatusEnum BillStatus_;

    @Column(name = "银行编号", length = 30)
    private String BankNo_;

    // Four constants in declared order; the class declares the enum but does not use it for any
    // field.
    public enum TradeStatus {
        待处理, 受理中, 交易成功, 交易失败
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

    public Integer getTradeStatus_() {
        return TradeStatus_;
    }

    public void setTradeStatus_(Integer TradeStatus_) {
        this.TradeStatus_ = TradeStatus_;
    }

    public String getTradeInfo_() {
        return TradeInfo_;
    }

    public void setTradeInfo_(String TradeInfo_) {
        this.TradeInfo_ = TradeInfo_;
    }

    public Datetime getTradeTime_() {
        return TradeTime_;
    }

    public void setTradeTime_(Datetime TradeTime_) {
        this.TradeTime_ = TradeTime_;
    }

    public String getBankTradeNo_() {
        return BankTradeNo_;
    }

    public void setBankTradeNo_(String BankTradeNo_) {
        this.BankTradeNo_ = BankTradeNo_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getBillAmount_() {
        return BillAmount_;
    }

    public void setBillAmount_(Double BillAmount_) {
        this.BillAmount_ = BillAmount_;
    }

    public BillStatusEnum getBillStatus_() {
        return BillStatus_;
    }

    public void setBillStatus_(BillStatusEnum BillStatus_) {
        this.BillStatus_ = BillStatus_;
    }

    public String getBankNo_() {
        return BankNo_;
    }

    // Like the other setters, this only assigns the field; the length of 30 declared for BankNo_
    // is not checked here.
    public void setBankNo_(String BankNo_) {
        this.BankNo_ = BankNo_;
    }
}
