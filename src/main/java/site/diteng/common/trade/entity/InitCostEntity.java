/*
 * Maps the t_init_cost table, one opening cost record for each corp and part, as the unique IX_key
 * and the entity key on corp_no_ and part_code_ require. CostTools reads these rows as a part's
 * starting balance when no shift-cost row precedes a month. It also counts the part among those to
 * rebuild once tb_date_ is on or before the month end.
 */
package site.diteng.common.trade.entity;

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

@Component
@Entity
@Table(name = InitCostEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,part_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "part_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class InitCostEntity extends CustomEntity {
    // Table name shared by the @Table annotation; CostTools names the same table by a literal
    // string, so renaming it here does not change those queries.
    public static final String TABLE = "t_init_cost";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    // CostTools.calPartCostTotal takes the record as the opening balance only when this date is
    // not after the month's last day.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    // One of four unit prices that CostTools.openInitCost adds into costup_; for example part 10,
    // work 2, charge 1 and other 0.5 give 13.5, rounded there to four places.
    @Column(name = "charge_oriup", precision = 18, scale = 4)
    private Double charge_oriup_;

    @Column(name = "other_oriup", precision = 18, scale = 4)
    private Double other_oriup_;

    @Column(name = "work_oriup", precision = 18, scale = 4)
    private Double work_oriup_;

    // Opening amount, used as is for the month's opening and, with no shift rows that month, as
    // its closing amount before adjustment.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "part_oriup", precision = 18, scale = 4)
    private Double part_oriup_;

    // Opening quantity; with no movements in the month it is also the closing stock.
    @Column(name = "库存", precision = 18, scale = 4)
    private Double stock_;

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

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Double getCharge_oriup_() {
        return charge_oriup_;
    }

    public void setCharge_oriup_(Double charge_oriup_) {
        this.charge_oriup_ = charge_oriup_;
    }

    public Double getOther_oriup_() {
        return other_oriup_;
    }

    public void setOther_oriup_(Double other_oriup_) {
        this.other_oriup_ = other_oriup_;
    }

    public Double getWork_oriup_() {
        return work_oriup_;
    }

    public void setWork_oriup_(Double work_oriup_) {
        this.work_oriup_ = work_oriup_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Double getPart_oriup_() {
        return part_oriup_;
    }

    public void setPart_oriup_(Double part_oriup_) {
        this.part_oriup_ = part_oriup_;
    }

    public Double getStock_() {
        return stock_;
    }

    public void setStock_(Double stock_) {
        this.stock_ = stock_;
    }
}
