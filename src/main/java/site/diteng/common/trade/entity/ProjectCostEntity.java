/*
 * Maps t_project_cost, the planned cost shares of one month for a corp, with one row for each
 * corp_no_ and ym_ under the unique IX_key. CostTools.getProjectOriUP opens a row by ym_ and
 * multiplies its work, charge and other ratios by a part's unit price to split off those cost
 * elements. A month with no row yields an empty map.
 */
package site.diteng.common.trade.entity;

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
@Table(name = ProjectCostEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ProjectCostEntity extends CustomEntity {
    public static final String TABLE = "t_project_cost";

    // Generated surrogate key under the PRIMARY index; lookups go by corp and month instead.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Month key, the only value getProjectOriUP passes to EntityOne.open; it must be stored in the
    // same text form that callers pass.
    @Column(name = "年月", length = 50)
    private String ym_;

    // Stored with four decimal places, like every amount and ratio column of this entity.
    @Column(name = "费用成本", precision = 18, scale = 4)
    private Double charge_cost_;

    // Multiplier on a part unit price: a ratio of 0.05 on an inup of 200 gives a chargeOriUP of
    // 10, rounded to the caller's pointUP places.
    @Column(name = "费用比率", precision = 18, scale = 4)
    private Double charge_ratio_;

    @Column(name = "成本金额", precision = 18, scale = 4)
    private Double cost_amount_;

    @Column(name = "其他成本", precision = 18, scale = 4)
    private Double other_cost_;

    // Multiplier for otherOriUP, applied the same way as the charge ratio.
    @Column(name = "其他比率", precision = 18, scale = 4)
    private Double other_ratio_;

    @Column(name = "料号成本", precision = 18, scale = 4)
    private Double part_cost_;

    @Column(name = "料号比率", precision = 18, scale = 4)
    private Double part_ratio_;

    @Column(name = "工作成本", precision = 18, scale = 4)
    private Double work_cost_;

    // Multiplier for workOriUP; with a ratio of 0.125 and an inup of 80 the result is 10.
    @Column(name = "工作比率", precision = 18, scale = 4)
    private Double work_ratio_;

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

    public Double getCharge_ratio_() {
        return charge_ratio_;
    }

    public void setCharge_ratio_(Double charge_ratio_) {
        this.charge_ratio_ = charge_ratio_;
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

    public Double getOther_ratio_() {
        return other_ratio_;
    }

    public void setOther_ratio_(Double other_ratio_) {
        this.other_ratio_ = other_ratio_;
    }

    public Double getPart_cost_() {
        return part_cost_;
    }

    public void setPart_cost_(Double part_cost_) {
        this.part_cost_ = part_cost_;
    }

    public Double getPart_ratio_() {
        return part_ratio_;
    }

    public void setPart_ratio_(Double part_ratio_) {
        this.part_ratio_ = part_ratio_;
    }

    public Double getWork_cost_() {
        return work_cost_;
    }

    public void setWork_cost_(Double work_cost_) {
        this.work_cost_ = work_cost_;
    }

    public Double getWork_ratio_() {
        return work_ratio_;
    }

    public void setWork_ratio_(Double work_ratio_) {
        this.work_ratio_ = work_ratio_;
    }
}
