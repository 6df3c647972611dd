/*
 * Maps one row of s_qrcode on MySQL. UID_ is a Long generated on insert, and CorpNo_ with Code_ is
 * the business key, unique together by IX_key and named by @EntityKey. Class_ and Data_ are text
 * of up to 50 characters and Name_ up to 80. IsLong_ is a flag and CreateTime_ a datetime column,
 * all reached through plain getters and setters.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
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
@Table(name = QRCodeEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class QRCodeEntity extends CustomEntity {
    public static final String TABLE = "s_qrcode";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // A code can repeat across corps but not within one, because IX_key is unique on CorpNo_ and
    // Code_ together.
    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "类别", length = 50)
    private String Class_;

    @Column(name = "数据", length = 50)
    private String Data_;

    // Boxed Boolean, so an unset flag reads as null. A caller that tests it with if or ! unboxes
    // it and throws NullPointerException on null.
    @Column(name = "是否长期", length = 1)
    private Boolean IsLong_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "创建时间", columnDefinition = "datetime")
    private Datetime CreateTime_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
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

    // This is a different method from the final Object.getClass(), which returns the runtime
    // class. Calling getClass() here by mistake compiles but gives no column value.
    public String getClass_() {
        return Class_;
    }

    public void setClass_(String Class_) {
        this.Class_ = Class_;
    }

    public String getData_() {
        return Data_;
    }

    public void setData_(String Data_) {
        this.Data_ = Data_;
    }

    public Boolean getIsLong_() {
        return IsLong_;
    }

    public void setIsLong_(Boolean IsLong_) {
        this.IsLong_ = IsLong_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public Datetime getCreateTime_() {
        return CreateTime_;
    }

    public void setCreateTime_(Datetime CreateTime_) {
        this.CreateTime_ = CreateTime_;
    }
}
