/*
 * Maps one row of t_stock_cost_adjust on MySQL: an amount_ and remark_ per company, ym_,
 * part_code_ and cw_code_, with that four-field combination unique. The class has only plain
 * getters and setters, with no hooks or defaults, so unset fields are written as null.
 */
package site.diteng.common.cost.entity;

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
@Table(name = StockCostAdjustEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,part_code_,cw_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "part_code_", "cw_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class StockCostAdjustEntity extends CustomEntity {
    public static final String TABLE = "t_stock_cost_adjust";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // ym_ is free text of up to 50 characters and nothing here checks its format, so rows match on
    // the key only if callers write it the same way.
    @Column(name = "年月", length = 50)
    private String ym_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    @Column(name = "仓别", length = 30)
    private String cw_code_;

    // amount_ is a nullable Double with no default of 0, unlike the insert hook of the charge
    // entity, so readers must handle null.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "备注", length = 255)
    private String remark_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
