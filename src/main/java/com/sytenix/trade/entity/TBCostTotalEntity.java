/*
 * Maps one row of the MySQL table t_tb_cost_total onto a Spring-managed CustomEntity. The row
 * holds a cost amount and a cost quantity for one company, one year-month string and one document
 * type, along with a voucher flag and a voucher number. The unique index and the entity key both
 * use corp_no_, ym_ and tb_, so each company has at most one row per period and document type.
 */
package com.sytenix.trade.entity;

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
 * IX_key rejects a duplicate of company, year-month and document type, so a total for an existing
 * period and type must update its row.
 */
@Component
@Entity
@Table(name = TBCostTotalEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,tb_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "tb_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class TBCostTotalEntity extends CustomEntity {
    public static final String TABLE = "t_tb_cost_total";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // This is a plain string of up to 50 characters. Its year-month format is not checked here, so
    // different spellings of the same month count as separate keys.
    @Column(name = "年月", length = 50)
    private String ym_;

    @Column(name = "单据类型", length = 50)
    private String tb_;

    @Column(name = "成本金额", precision = 18, scale = 4)
    private Double cost_amount_;

    @Column(name = "成本数量", precision = 18, scale = 4)
    private Double cost_num_;

    // This is an Integer rather than a Boolean, so any number or null can be stored. Nothing here
    // restricts it to two values.
    @Column(name = "转凭证否", length = 11)
    private Integer to_acc_;

    @Column(name = "凭证编号", length = 30)
    private String acc_no_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public Double getCost_amount_() {
        return cost_amount_;
    }

    public void setCost_amount_(Double cost_amount_) {
        this.cost_amount_ = cost_amount_;
    }

    public Double getCost_num_() {
        return cost_num_;
    }

    public void setCost_num_(Double cost_num_) {
        this.cost_num_ = cost_num_;
    }

    public Integer getTo_acc_() {
        return to_acc_;
    }

    public void setTo_acc_(Integer to_acc_) {
        this.to_acc_ = to_acc_;
    }

    public String getAcc_no_() {
        return acc_no_;
    }

    public void setAcc_no_(String acc_no_) {
        this.acc_no_ = acc_no_;
    }
}
