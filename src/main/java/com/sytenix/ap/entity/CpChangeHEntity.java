/*
 * Maps the header of a change document to table cp_change_h, one row per bill number within a
 * corporation. Its corp_no_ and tb_no_ key fields match the first two key fields of
 * CpChangeBEntity. The header links back to a source bill through type, number and an optional
 * line number, and carries the change date, status, confirmation flag and remark. The insert and
 * update hooks fill the corporation and the created and updated user and time from the session
 * handle. The version column is marked with @Version.
 */
package com.sytenix.ap.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * EntityKey and the unique index uk_corp_tb_no_ both use corp_no_ plus tb_no_, so a bill number
 * can appear once per corporation.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = CpChangeHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb_no_", columnList = "corp_no_,tb_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class CpChangeHEntity extends CustomEntity {
    public static final String TABLE = "cp_change_h";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    // System bill type code, at most 4 characters; src_tb_ below uses the same width for the
    // source bill's type.
    @Column(name = "系统单别", length = 4, nullable = false)
    private String tb_;

    @Column(name = "单号", length = 20, nullable = false)
    private String tb_no_;

    // Stored as a datetime column even though it holds the change date.
    @Column(name = "变更日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;

    // Integer code distinguishing a header change from a body change; the codes themselves are not
    // defined in this class.
    @Column(name = "变更头/身", length = 11, nullable = false)
    private Integer type_;

    @Column(name = "来源单别", length = 4, nullable = false)
    private String src_tb_;

    @Column(name = "来源编号", length = 20, nullable = false)
    private String src_no_;

    // The only nullable source field, so a change can refer to a whole source bill without a line;
    // the getter exposes it as Optional.
    @Column(name = "来源单序", length = 11, nullable = true)
    private Integer src_it_;

    // Integer document status; no values are checked here.
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer status_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;

    // Nullable, unlike the other text columns; the setter truncates it to the 100-character width.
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

    // Marked with @Version as the row version column, kept as a non-null integer.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Both created and updated fields get the current user and time, so a new row starts with
    // matching audit values; the two new Datetime() calls are separate and may differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setCreated_user_(handle.getUserCode());
    }

    // Refreshes only the update user and time; the corporation and creation fields keep their
    // insert values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        // A 150-character remark keeps only its first 100 characters; null or empty remarks are
        // stored as given.
        if (!Utils.isEmpty(remark_) && remark_.length() > 100) {
            remark_ = remark_.substring(0, 100);
        }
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

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public Integer getType_() {
        return type_;
    }

    public void setType_(Integer type_) {
        this.type_ = type_;
    }

    // Wraps the nullable line number so callers must handle the missing case explicitly instead of
    // unboxing a null Integer.
    public Optional<Integer> getSrc_it_() {
        return Optional.ofNullable(src_it_);
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public String getSrc_tb_() {
        return src_tb_;
    }

    public void setSrc_tb_(String src_tb_) {
        this.src_tb_ = src_tb_;
    }
}
