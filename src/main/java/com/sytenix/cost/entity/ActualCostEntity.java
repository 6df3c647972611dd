/*
 * Maps t_actual_cost, one row of cost figures per company and year-month, with a generated UID_;
 * the class holds only columns and their accessors. The unique IX_key and the EntityKey both cover
 * corp_no_ and ym_, so a company has at most one row per ym_ value. The five cost amounts are
 * declared with precision 18 and scale 4, so they are stored to four decimal places.
 */
package com.sytenix.cost.entity;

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
 * The key and index use the lowercase field names exactly as declared below.
 */
@Component
@Entity
@Table(name = ActualCostEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ActualCostEntity extends CustomEntity {
    public static final String TABLE = "t_actual_cost";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // ym_ is a free string of up to 50 characters that nothing here checks. Two spellings of the
    // same month would therefore make two rows.
    @Column(name = "年月", length = 50)
    private String ym_;

    // The cost fields are Doubles, so an unset cost stays null rather than 0.
    @Column(name = "费用成本", precision = 18, scale = 4)
    private Double charge_cost_;

    @Column(name = "成本金额", precision = 18, scale = 4)
    private Double cost_amount_;

    @Column(name = "其他成本", precision = 18, scale = 4)
    private Double other_cost_;

    @Column(name = "料号成本", precision = 18, scale = 4)
    private Double part_cost_;

    @Column(name = "工作成本", precision = 18, scale = 4)
    private Double work_cost_;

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

    public Double getCharge_cost_() {
        return charge_cost_;
    }

    public void setCharge_cost_(Double charge_cost_) {
        this.charge_cost_ = charge_cost_;
    }

    public Double getCost_amount_() {
        return cost_amount_;
    }

    public void setCost_amount_(Double cost_amount_) {
        this.cost_amount_ = cost_amount_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

    public Double getPart_cost_() {
        return part_cost_;
    }

    public void setPart_cost_(Double part_cost_) {
        this.part_cost_ = part_cost_;
    }

    public Double getWork_cost_() {
        return work_cost_;
    }

    public void setWork_cost_(Double work_cost_) {
        this.work_cost_ = work_cost_;
    }
}
