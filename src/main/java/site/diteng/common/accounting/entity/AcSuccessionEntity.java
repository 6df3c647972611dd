/*
 * Maps one row of ac_succession, which pairs, for a company, an account code with three class
 * values. The unique IX_key index and the EntityKey list both name corp_no_, acc_code_, class1_,
 * class2_ and class3_. So one account code may appear many times as long as its class triple
 * differs, and one class triple may appear under several account codes. Only getters and setters
 * are present, with no checks on the values.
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
@Table(name = AcSuccessionEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,acc_code_,class1_,class2_,class3_", unique = true) })
@EntityKey(fields = { "corp_no_", "acc_code_", "class1_", "class2_", "class3_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcSuccessionEntity extends CustomEntity {
    public static final String TABLE = "ac_succession";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "科目代码", length = 30)
    private String acc_code_;

    // class1_ through class3_ are all key fields. Changing one of them on a stored row changes the
    // key the row answers to, and two rows with the same company and account code must differ in
    // at least one of them.
    @Column(name = "类别1", length = 50)
    private String class1_;

    @Column(name = "类别2", length = 50)
    private String class2_;

    @Column(name = "类别3", length = 50)
    private String class3_;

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

    public String getAcc_code_() {
        return acc_code_;
    }

    public void setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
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
}
