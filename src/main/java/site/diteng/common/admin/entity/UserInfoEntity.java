/*
 * Maps one row of the UserInfo table on MySQL. UID_ is a generated Integer, and CorpNo_ plus Code_
 * is the business key, unique together by IX_key and named by @EntityKey, so a user code is unique
 * within a corp. DeptCode_, PersonCode_ and Mobile_ are text columns and SuperUser_ is a flag,
 * each set and read through plain accessors.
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
@Table(name = UserInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class UserInfoEntity extends CustomEntity {
    public static final String TABLE = "UserInfo";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    // Up to 30 characters, the same width as DeptEntity.Code_. Nothing in this class checks that
    // the value matches a row there.
    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "人员代码", length = 30)
    private String PersonCode_;

    @Column(name = "手机", length = 50)
    private String Mobile_;

    // Boxed Boolean in a one-character column, so a user never given the flag reads as null rather
    // than false.
    @Column(name = "超级人员", length = 1)
    private Boolean SuperUser_;

    // Nested constants 停用 and 启用 in that order, so 停用 has ordinal 0 and 启用 has ordinal 1.
    public enum EnableEnum {
        停用, 启用
    }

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

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getPersonCode_() {
        return PersonCode_;
    }

    public void setPersonCode_(String PersonCode_) {
        this.PersonCode_ = PersonCode_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public Boolean getSuperUser_() {
        return SuperUser_;
    }

    public void setSuperUser_(Boolean SuperUser_) {
        this.SuperUser_ = SuperUser_;
    }
}
