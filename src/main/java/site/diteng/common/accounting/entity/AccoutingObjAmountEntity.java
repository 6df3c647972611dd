/*
 * Maps one row of ac_accounting_obj_amount: for a company, a year-month, a code_ and an account
 * code, it holds an opening amount and a closing amount. The unique IX_key index on those four
 * fields allows at most one row per combination, and the EntityKey repeats the same four fields.
 * UID_ is a generated surrogate key with its own unique index.
 */
package site.diteng.common.accounting.entity;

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
@Table(name = AccoutingObjAmountEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,code_,acc_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "code_", "acc_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AccoutingObjAmountEntity extends CustomEntity {
    // The @Table annotation reads this constant, so changing it here changes the mapped table
    // name.
    public static final String TABLE = "ac_accounting_obj_amount";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "代码", length = 30)
    private String code_;

    @Column(name = "科目代码", length = 30)
    private String acc_code_;

    // Declared with precision 18 and scale 4, which allows up to 18 digits with 4 after the point.
    // As a Double wrapper it may also be null when the column holds no value.
    @Column(name = "期末金额", precision = 18, scale = 4)
    private Double end_amount_;

    @Column(name = "期初金额", precision = 18, scale = 4)
    private Double init_amount_;

    // Year-month held as text of up to 50 characters. It is part of the unique key, so the same
    // code and account in another month is a separate row.
    @Column(name = "年月", length = 50)
    private String ym_;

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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    public void setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
    }

    public Double getEnd_amount_() {
        return end_amount_;
    }

    public void setEnd_amount_(Double end_amount_) {
        this.end_amount_ = end_amount_;
    }

    public Double getInit_amount_() {
        return init_amount_;
    }

    public void setInit_amount_(Double init_amount_) {
        this.init_amount_ = init_amount_;
    }

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }
}
