/*
 * Maps one row of s_custom_field as a Spring component and JPA entity on the MySQL server. UID_ is
 * a surrogate key generated on insert. CorpNo_ plus Code_ is the business key: the unique IX_key
 * index and @EntityKey both name it, so each code appears once per corp. Enable_ and TCode_ are
 * plain values read and written through the getters and setters.
 */
package site.diteng.common.admin.entity;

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
@Table(name = CustomFieldEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CustomFieldEntity extends CustomEntity {
    public static final String TABLE = "s_custom_field";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    // Boxed Boolean with a one-character column, so a row where it was never set reads back as
    // null, not false. Unboxing it without a check throws NullPointerException.
    @Column(name = "启用", length = 1)
    private Boolean Enable_;

    @Column(name = "T代码", length = 30)
    private String TCode_;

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public Boolean getEnable_() {
        return Enable_;
    }

    public void setEnable_(Boolean Enable_) {
        this.Enable_ = Enable_;
    }

    public String getTCode_() {
        return TCode_;
    }

    public void setTCode_(String TCode_) {
        this.TCode_ = TCode_;
    }
}
