/*
 * Maps one row of the MySQL table ware_pzb. Rows are keyed by corp_no_, tb_no_ and the sequence
 * it_, so one tb_no_ can hold several rows. Each row pairs an asset_no_ with before_value_ and
 * after_value_, both plain strings of up to 50 characters. Fields use snake_case names and the
 * accessors follow them, as in getCorp_no_(); UID_ keeps its own spelling.
 */
package com.sytenix.pa.entity;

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
@Table(name = WarePzbEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WarePzbEntity extends CustomEntity {
    public static final String TABLE = "ware_pzb";

    // UID_ is generated, so new rows are created without setting it.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // it_ is a boxed Integer. MySQL unique indexes allow several NULLs, so rows with a null it_
    // are not kept apart by the key.
    @Column(name = "单序", length = 11)
    private Integer it_;

    // before_value_ and after_value_ are plain text. A number recorded here keeps whatever
    // formatting the caller used, and values over 50 characters fail or are cut on write,
    // depending on the MySQL mode.
    @Column(name = "变更后值", length = 50)
    private String after_value_;

    // asset_no_ has the same length as AssetNo_ in WareInfoEntity. No code here checks that a
    // matching asset row exists.
    @Column(name = "资产编号", length = 30)
    private String asset_no_;

    @Column(name = "变更前值", length = 50)
    private String before_value_;

    // final_ is a boxed Boolean that may be null, so unboxing getFinal_() without a check can
    // throw NullPointerException.
    @Column(name = "确认否", length = 1)
    private Boolean final_;

    @Column(name = "类别代码", length = 30)
    private String class_code_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "单位", length = 50)
    private String unit_;

    @Column(name = "器具代码", length = 30)
    private String ware_code_;

    @Column(name = "器具规格", length = 80)
    private String ware_spec_;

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

    public String getAfter_value_() {
        return after_value_;
    }

    public void setAfter_value_(String after_value_) {
        this.after_value_ = after_value_;
    }

    public String getAsset_no_() {
        return asset_no_;
    }

    public void setAsset_no_(String asset_no_) {
        this.asset_no_ = asset_no_;
    }

    public String getBefore_value_() {
        return before_value_;
    }

    public void setBefore_value_(String before_value_) {
        this.before_value_ = before_value_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getClass_code_() {
        return class_code_;
    }

    public void setClass_code_(String class_code_) {
        this.class_code_ = class_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public String getWare_code_() {
        return ware_code_;
    }

    public void setWare_code_(String ware_code_) {
        this.ware_code_ = ware_code_;
    }

    public String getWare_spec_() {
        return ware_spec_;
    }

    public void setWare_spec_(String ware_spec_) {
        this.ware_spec_ = ware_spec_;
    }
}
