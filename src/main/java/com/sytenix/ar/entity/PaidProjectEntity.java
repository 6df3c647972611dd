/*
 * Maps the paidproject table, one row per corp and Code_, with a generated UID_ as primary key.
 * The other fields are plain values with getters and setters: name, group, order, remark and a set
 * of flags.
 */
package com.sytenix.ar.entity;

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
@Table(name = PaidProjectEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PaidProjectEntity extends CustomEntity {
    // Referenced by @Table, so the mapped table name is changed here alone.
    public static final String TABLE = "paidproject";

    // A new object holds null here; the value comes from the generator when the row is inserted.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Unique within a corp through IX_key, so inserting a code that already exists in the corp
    // clashes with the index.
    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "名称", length = 80)
    private String Name_;

    // The flags are Boolean wrappers, so any of their getters can return null, and using that
    // result directly in an if would throw a NullPointerException on unboxing; the same holds for
    // It_.
    @Column(name = "是否默认", length = 1)
    private Boolean IsDefault_;

    @Column(name = "冲账", length = 1)
    private Boolean Offset_;

    // EnableAP_ and EnableAR_ are independent, so one row can be on for both sides, for one side,
    // or for neither.
    @Column(name = "启用应付", length = 1)
    private Boolean EnableAP_;

    @Column(name = "启用应收", length = 1)
    private Boolean EnableAR_;

    @Column(name = "分组", length = 50)
    private String Group_;

    // It_ is not part of the key, so several rows may share the same value.
    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "系统", length = 1)
    private Boolean System_;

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

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public Boolean getIsDefault_() {
        return IsDefault_;
    }

    public void setIsDefault_(Boolean IsDefault_) {
        this.IsDefault_ = IsDefault_;
    }

    public Boolean getOffset_() {
        return Offset_;
    }

    public void setOffset_(Boolean Offset_) {
        this.Offset_ = Offset_;
    }

    public Boolean getEnableAP_() {
        return EnableAP_;
    }

    public void setEnableAP_(Boolean EnableAP_) {
        this.EnableAP_ = EnableAP_;
    }

    public Boolean getEnableAR_() {
        return EnableAR_;
    }

    public void setEnableAR_(Boolean EnableAR_) {
        this.EnableAR_ = EnableAR_;
    }

    public String getGroup_() {
        return Group_;
    }

    public void setGroup_(String Group_) {
        this.Group_ = Group_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getSystem_() {
        return System_;
    }

    public void setSystem_(Boolean System_) {
        this.System_ = System_;
    }
}
