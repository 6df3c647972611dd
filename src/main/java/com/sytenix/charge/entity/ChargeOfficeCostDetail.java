/*
 * Maps one MySQL table row per detail line of a costed document, keyed within a company by a
 * document number plus a line sequence. The class holds only persisted fields and their getters
 * and setters. CustomEntity and the cerc annotations supply loading and saving, so callers fill
 * fields through the setters before a save and read them after a query. The unique IX_key index
 * and the EntityKey name the same three fields in the same order: corp_no_, tbno_, it_. A row is
 * therefore addressed by that triple rather than by the generated UID_.
 */
package com.sytenix.charge.entity;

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
 * The Table, EntityKey and SqlServer annotations work together: the table name comes from TABLE,
 * two unique indexes are declared, and the storage type is MySQL. A second row with equal
 * corp_no_, tbno_ and it_ is rejected by IX_key. None of those three fields is declared
 * non-nullable, and MySQL lets rows repeat when a unique-key column holds NULL.
 */
@Component
@Entity
@Table(name = ChargeOfficeCostDetail.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tbno_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tbno_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeCostDetail extends CustomEntity {
    // Referenced by the Table annotation, so changing this value renames the mapped table for
    // every use of this class.
    public static final String TABLE = "t_office_cost_detail";

    // Surrogate key generated on insert and the only column declared non-nullable. It backs the
    // PRIMARY index but not the EntityKey, so lookups by business key go through corp_no_, tbno_
    // and it_.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tbno_;

    @Column(name = "单序", length = 11)
    private Integer it_;

    // Uses the datetime column definition with the cerc Datetime type, so both the date and the
    // time of day are kept.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    // Every money, price and quantity column in this class has precision 18 and scale 4. A column
    // therefore holds at most 14 digits before the decimal point and 4 after, so a value such as
    // 1234.56789 carries more places than the column keeps.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "成本金额", precision = 18, scale = 4)
    private Double cost_amount_;

    @Column(name = "成本库存", precision = 18, scale = 4)
    private Double cost_stock_;

    @Column(name = "成本单价", precision = 18, scale = 4)
    private Double costup_;

    @Column(name = "上次单价", precision = 18, scale = 4)
    private Double lastup_;

    @Column(name = "品名", length = 255)
    private String desc_;

    @Column(name = "规格", length = 80)
    private String spec_;

    @Column(name = "入库单价", precision = 18, scale = 4)
    private Double inup_;

    @Column(name = "数量", precision = 18, scale = 4)
    private Double num_;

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

    public String getTbno_() {
        return tbno_;
    }

    public void setTbno_(String tbno_) {
        this.tbno_ = tbno_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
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

    public Double getLastup_() {
        return lastup_;
    }

    public void setLastup_(Double lastup_) {
        this.lastup_ = lastup_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public Double getInup_() {
        return inup_;
    }

    public void setInup_(Double inup_) {
        this.inup_ = inup_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }
}
