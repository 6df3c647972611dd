/*
 * Maps table t_cpbill_type, which holds the accounts-payable types defined per corporation, each
 * identified by a type code. A row carries the type name, three boolean flags for default,
 * opening-balance and built-in types, a remark, audit fields and a version number. The insert hook
 * stamps the corporation and both the created and updated user and time from the handle. The
 * update hook refreshes only the updated pair. A nested enum lists two payable kinds, 期初应付 and
 * 本期应付.
 */
package com.sytenix.ap.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The unique index ix_corp_code matches the EntityKey fields, so each type code may occur once per
 * corporation; the Description annotation labels the table as the payable type maintenance table.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "type_code_" }, corpNo = true)
@Table(name = CpbillTypeEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "ix_corp_code", columnList = "corp_no_,type_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("应付类型维护表")
@LastModified(main = "王明", name = "王明", date = "2024-04-10")
public class CpbillTypeEntity extends CustomEntity {
    public static final String TABLE = "t_cpbill_type";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    // Business key within a corporation, up to 10 characters; type_name_ below allows 30.
    @Column(name = "类型代码", length = 10, nullable = false)
    private String type_code_;

    @Column(name = "类型名称", length = 30, nullable = false)
    private String type_name_;

    // Each of the three flags declares a default of 0 through Describe, so rows start with the
    // flag off unless set.
    @Column(name = "默认类型", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean default_;

    // Marks the type as an opening-balance type.
    @Column(name = "是否为期初类型", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean enable_init_;

    // Marks a type as built into the system.
    @Column(name = "系统内置", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean system_;

    // Optional remark of up to 100 characters; its setter stores the value without trimming.
    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String created_user_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime created_time_;

    // Marked with @Version as the row version, a non-null integer.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Overwrites corp_no_ with the handle's corporation and records the same user as creator and
    // updater, each with its own current timestamp.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        this.setCreated_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Leaves the creation fields and corporation untouched and only moves the update user and time
    // forward.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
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

    public String getType_name_() {
        return type_name_;
    }

    public void setType_name_(String type_name_) {
        this.type_name_ = type_name_;
    }

    public Boolean getDefault_() {
        return default_;
    }

    public void setDefault_(Boolean default_) {
        this.default_ = default_;
    }

    public Boolean getEnable_init_() {
        return enable_init_;
    }

    public void setEnable_init_(Boolean enable_init_) {
        this.enable_init_ = enable_init_;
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

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreated_user_() {
        return created_user_;
    }

    public void setCreated_user_(String created_user_) {
        this.created_user_ = created_user_;
    }

    public Datetime getCreated_time_() {
        return created_time_;
    }

    public void setCreated_time_(Datetime created_time_) {
        this.created_time_ = created_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Ordinals follow declaration order, 期初应付 at 0 and 本期应付 at 1, so reordering or inserting
    // constants changes any mapping that relies on ordinals.
    public enum SystemTypeCpEnum {
        期初应付, 本期应付
    }
}
