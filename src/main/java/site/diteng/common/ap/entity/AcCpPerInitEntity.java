/*
 * Maps the ac_cp_per_init table, which holds one amount per company, period and per_code_,
 * together with a confirmation flag, a remark and a supplier code. Rows are found by that business
 * key rather than by the generated UID_, and the getters and setters only hold the values.
 */
package site.diteng.common.ap.entity;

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
@Table(name = AcCpPerInitEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,per_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "per_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcCpPerInitEntity extends CustomEntity {
    public static final String TABLE = "ac_cp_per_init";

    // The value is generated on insert, so new rows leave it null.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // The period is the second part of the key and is stored as free text up to 50 characters.
    @Column(name = "年月", length = 50)
    private String ym_;

    @Column(name = "确认否", length = 1)
    private Boolean final_;

    // This is a wrapper Double, so an unset amount reads as null. Unboxing it to a primitive
    // throws NullPointerException.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    // The third part of the unique key. Changing it on a saved row gives the row another key,
    // which may already exist.
    @Column(name = "每代码", length = 30)
    private String per_code_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // sup_code_ is outside the key, so several rows of one period may carry the same supplier
    // code.
    @Column(name = "供应商代码", length = 30)
    private String sup_code_;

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

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public String getPer_code_() {
        return per_code_;
    }

    public void setPer_code_(String per_code_) {
        this.per_code_ = per_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }
}
