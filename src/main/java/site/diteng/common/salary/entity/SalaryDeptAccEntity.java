/*
 * Maps the MySQL table t_salary_dept_acc, which links a code to a debit account code for each
 * corp. The pair corp_no_ and code_ is unique and forms the entity key. The fields use lower-case
 * snake names, and the index and key refer to them by those names.
 */
package site.diteng.common.salary.entity;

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
@Table(name = SalaryDeptAccEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,code_", unique = true) })
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class SalaryDeptAccEntity extends CustomEntity {
    // @Table uses this constant for the table name.
    public static final String TABLE = "t_salary_dept_acc";

    // This generated surrogate id is separate from the corp and code key.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // code_ is unique only within one corp.
    @Column(name = "代码", length = 30)
    private String code_;

    // Any number of codes may share the same debit account code, since this column has no index.
    @Column(name = "借方科目代码", length = 30)
    private String dr_acc_code_;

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

    public String getDr_acc_code_() {
        return dr_acc_code_;
    }

    public void setDr_acc_code_(String dr_acc_code_) {
        this.dr_acc_code_ = dr_acc_code_;
    }
}
