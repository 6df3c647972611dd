/*
 * Maps one line of a change document to table cp_change_b. Each row records which field changed,
 * its old and new values, a confirmation flag and a description. Rows are keyed per corporation by
 * bill number plus line sequence. The corporation is stamped from the session handle when the row
 * is inserted, and the description setter caps its length to fit the column.
 */
package com.sytenix.ap.entity;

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

import org.springframework.stereotype.Component;

/**
 * The EntityKey fields and the unique index uk_corp_tb_no_it_ name the same three columns, so a
 * bill number may repeat across lines only with a different it_; corpNo = true scopes keys to the
 * corporation.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = CpChangeBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb_no_it_", columnList = "corp_no_,tb_no_,it_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class CpChangeBEntity extends CustomEntity {
    public static final String TABLE = "cp_change_b";

    // Generated surrogate key backing the PRIMARY index; business lookups use the composite key
    // instead.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "单号", length = 20, nullable = false)
    private String tb_no_;

    // Line sequence within a bill; together with corp_no_ and tb_no_ it must be unique.
    @Column(name = "序", length = 11, nullable = false)
    private Integer it_;

    // Name of the changed field, up to 50 characters; old and new values below are stored as text
    // of up to 100 characters each.
    @Column(name = "变更栏位", length = 50, nullable = false)
    private String change_field_;

    @Column(name = "新值", length = 100, nullable = false)
    private String new_value_;

    @Column(name = "旧值", length = 100, nullable = false)
    private String old_value_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;

    @Column(name = "变更说明", length = 100, nullable = false)
    private String subject_;

    // The corporation number is overwritten from the handle after the parent hook runs, so any
    // value set by the caller before insert is replaced.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
    }

    // Only delegates to the parent; corp_no_ and the other fields are left as they are on update.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getChange_field_() {
        return change_field_;
    }

    public void setChange_field_(String change_field_) {
        this.change_field_ = change_field_;
    }

    public String getNew_value_() {
        return new_value_;
    }

    public void setNew_value_(String new_value_) {
        this.new_value_ = new_value_;
    }

    public String getOld_value_() {
        return old_value_;
    }

    public void setOld_value_(String old_value_) {
        this.old_value_ = old_value_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        // Text longer than 100 characters is cut to its first 100 to fit the column; a
        // 120-character description keeps characters 0 to 99, while null or empty input is stored
        // unchanged.
        if (!Utils.isEmpty(subject_) && subject_.length() > 100) {
            subject_ = subject_.substring(0, 100);
        }
        this.subject_ = subject_;
    }

}
