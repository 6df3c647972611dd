/*
 * Maps one row of ac_receivable_offset, which stores two codes, ag_code_ and bc_code_, for a corp
 * and a three-level class combination. The class columns are the lookup key and the two codes are
 * the only values. Every field is boxed or a string, so each one reads as null until it is set.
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
 * The unique IX_key and the EntityKey both span corp_no_ and all three class columns, so each
 * combination appears once per corp. Rows that differ in any one class, for example only in
 * class3_, are separate entries.
 */
@Component
@Entity
@Table(name = AcReceivableOffsetEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,class1_,class2_,class3_", unique = true) })
@EntityKey(fields = { "corp_no_", "class1_", "class2_", "class3_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcReceivableOffsetEntity extends CustomEntity {
    public static final String TABLE = "ac_receivable_offset";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Each class column holds up to 50 characters, more than the 30 allowed for ag_code_ and
    // bc_code_.
    @Column(name = "类别1", length = 50)
    private String class1_;

    @Column(name = "类别2", length = 50)
    private String class2_;

    @Column(name = "类别3", length = 50)
    private String class3_;

    @Column(name = "AG代码", length = 30)
    private String ag_code_;

    @Column(name = "BC代码", length = 30)
    private String bc_code_;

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

    public String getClass1_() {
        return class1_;
    }

    public void setClass1_(String class1_) {
        this.class1_ = class1_;
    }

    public String getClass2_() {
        return class2_;
    }

    public void setClass2_(String class2_) {
        this.class2_ = class2_;
    }

    public String getClass3_() {
        return class3_;
    }

    public void setClass3_(String class3_) {
        this.class3_ = class3_;
    }

    public String getAg_code_() {
        return ag_code_;
    }

    public void setAg_code_(String ag_code_) {
        this.ag_code_ = ag_code_;
    }

    public String getBc_code_() {
        return bc_code_;
    }

    public void setBc_code_(String bc_code_) {
        this.bc_code_ = bc_code_;
    }
}
