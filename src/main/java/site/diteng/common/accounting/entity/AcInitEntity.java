/*
 * Maps one row of AC_Init, an amount kept per corp, year-month and account, with a confirmation
 * flag and a remark. It has the same key columns as ac_general_init but no object codes and no
 * debit or credit side, so each account has a single amount per month with no breakdown.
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

/**
 * IX_key and the EntityKey both cover CorpNo_, YM_ and AccCode_, so saving a second row for the
 * same account and month breaks the unique index rather than adding to the amount.
 */
@Component
@Entity
@Table(name = AcInitEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_,AccCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_", "AccCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcInitEntity extends CustomEntity {
    // Unlike the other tables in this package, this name is upper-case, and on a MySQL server with
    // case-sensitive table names the string must match exactly.
    public static final String TABLE = "AC_Init";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "年月", length = 50)
    private String YM_;

    @Column(name = "科目代码", length = 30)
    private String AccCode_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    // Uses the same four-decimal scale as the amount in ac_general_init.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getYM_() {
        return YM_;
    }

    public void setYM_(String YM_) {
        this.YM_ = YM_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public void setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
