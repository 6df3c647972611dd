/*
 * Maps one row of the MySQL table t_cost_total onto a Spring-managed CustomEntity. The row holds a
 * cost amount, a cost stock quantity and a cost unit price for one item of one company. The unique
 * index and the entity key both use corp_no_ plus part_code_, so there is at most one row per item
 * per company. Access is through plain getters and setters.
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
 * Inserting a second row for the same company and item code fails on IX_key, so callers update the
 * existing row instead.
 */
@Component
@Entity
@Table(name = CostTotalEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,part_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "part_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CostTotalEntity extends CustomEntity {
    public static final String TABLE = "t_cost_total";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    // This field, cost_stock_ and costup_ each keep four decimals under scale 4. Nothing here
    // recomputes one from the others.
    @Column(name = "成本金额", precision = 18, scale = 4)
    private Double cost_amount_;

    @Column(name = "成本库存", precision = 18, scale = 4)
    private Double cost_stock_;

    @Column(name = "成本单价", precision = 18, scale = 4)
    private Double costup_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getCost_amount_() {
        return cost_amount_;
    }

    public void setCost_amount_(Double cost_amount_) {
        this.cost_amount_ = cost_amount_;
    }

    public Double getCost_stock_() {
        return cost_stock_;
    }

    public void setCost_stock_(Double cost_stock_) {
        this.cost_stock_ = cost_stock_;
    }

    public Double getCostup_() {
        return costup_;
    }

    public void setCostup_(Double costup_) {
        this.costup_ = costup_;
    }
}
