/*
 * Maps the statement types a corp defines in t_crbill_type, one per corp_no_ and type_code_ as the
 * unique IX_key and EntityKey require. Each type has a name, a remark and three Boolean flags:
 * enable_init_, default_ and system_. SystemTypeCrEnum lists two constants beside them.
 */
package site.diteng.common.ar.entity;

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
@Table(name = CrbillTypeEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,type_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "type_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CrbillTypeEntity extends CustomEntity {
    public static final String TABLE = "t_crbill_type";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Part of the key, so two types of one corp cannot share a code; up to 30 characters.
    @Column(name = "类型代码", length = 30)
    private String type_code_;

    @Column(name = "启用期初", length = 1)
    private Boolean enable_init_;

    // One Boolean per row; this class does not stop several rows of one corp from all being true.
    @Column(name = "默认", length = 1)
    private Boolean default_;

    @Column(name = "类型名称", length = 80)
    private String type_name_;

    // Like the other flags, a Boolean wrapper that may be null as well as true or false.
    @Column(name = "系统", length = 1)
    private Boolean system_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // Declaration order gives 期初应收 ordinal 0 and 本期应收 ordinal 1; inserting a constant before
    // either shifts those numbers.
    public enum SystemTypeCrEnum {
        期初应收, 本期应收
    }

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

    public String getType_code_() {
        return type_code_;
    }

    public void setType_code_(String type_code_) {
        this.type_code_ = type_code_;
    }

    public Boolean getEnable_init_() {
        return enable_init_;
    }

    public void setEnable_init_(Boolean enable_init_) {
        this.enable_init_ = enable_init_;
    }

    public Boolean getDefault_() {
        return default_;
    }

    public void setDefault_(Boolean default_) {
        this.default_ = default_;
    }

    public String getType_name_() {
        return type_name_;
    }

    public void setType_name_(String type_name_) {
        this.type_name_ = type_name_;
    }

    public Boolean getSystem_() {
        return system_;
    }

    public void setSystem_(Boolean system_) {
        this.system_ = system_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
