/*
 * Maps t_produce_proc_cost, the cost figures of one production process for a company and
 * year-month, with a generated UID_; the class holds only columns and their accessors. Its unique
 * IX_key and EntityKey cover corp_no_, ym_ and proc_code_, so a process has at most one row per
 * ym_ value within a company. It uses the same corp_no_ and ym_ column style as t_actual_cost.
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

@Component
@Entity
@Table(name = ProduceProcCostEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,proc_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "proc_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ProduceProcCostEntity extends CustomEntity {
    public static final String TABLE = "t_produce_proc_cost";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "年月", length = 50)
    private String ym_;

    // Up to 30 characters. Because it is part of the key, a code repeats only across different
    // months or companies.
    @Column(name = "制程代码", length = 30)
    private String proc_code_;

    // The four amounts are Doubles declared with precision 18 and scale 4, and a missing figure
    // stays null rather than 0.
    @Column(name = "人工成本", precision = 18, scale = 4)
    private Double labor_cost_;

    @Column(name = "制造成本", precision = 18, scale = 4)
    private Double make_cost_;

    @Column(name = "其他成本", precision = 18, scale = 4)
    private Double other_cost_;

    // The rate is stored beside labor_cost_ with the same precision; nothing in this class derives
    // one from the other.
    @Column(name = "人工成本汇率", precision = 18, scale = 4)
    private Double labor_cost_rate_;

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

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public Double getLabor_cost_() {
        return labor_cost_;
    }

    public void setLabor_cost_(Double labor_cost_) {
        this.labor_cost_ = labor_cost_;
    }

    public Double getMake_cost_() {
        return make_cost_;
    }

    public void setMake_cost_(Double make_cost_) {
        this.make_cost_ = make_cost_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

    public Double getLabor_cost_rate_() {
        return labor_cost_rate_;
    }

    public void setLabor_cost_rate_(Double labor_cost_rate_) {
        this.labor_cost_rate_ = labor_cost_rate_;
    }
}
