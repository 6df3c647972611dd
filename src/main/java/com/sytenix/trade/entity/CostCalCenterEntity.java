/*
 * Maps one row of the MySQL table t_cost_cal_center onto a Spring-managed entity built on the cerc
 * CustomEntity base. Each row holds one document line with its warehouse, quantity, unit price,
 * item code, document type and two timestamps. A row is identified by the generated UID_ and, for
 * business lookups, by the unique triple corp_no_, tb_no_, it_, which is also the declared entity
 * key. Fields are wrapper types read and written through matching getters and setters, with no
 * logic between them.
 */
package com.sytenix.trade.entity;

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

/**
 * The IX_key index makes the database reject a second row with the same company, document number
 * and line number. corpNo = true marks corp_no_ as the company field of the entity key.
 */
@Component
@Entity
@Table(name = CostCalCenterEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CostCalCenterEntity extends CustomEntity {
    public static final String TABLE = "t_cost_cal_center";

    // Callers leave this unset on insert, because @GeneratedValue supplies it.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // Together with corp_no_ and tb_no_, this forms the unique key, so line numbers must stay
    // distinct within one document of one company.
    @Column(name = "单序", length = 11)
    private Integer it_;

    @Column(name = "仓别", length = 30)
    private String cw_code_;

    // Boolean is a wrapper, so this field and to_cost_ can be true, false or null. Unboxing a null
    // into a boolean throws a NullPointerException, so check for null first.
    @Column(name = "类型", length = 1)
    private Boolean type_;

    // Uses the cerc Datetime type with an explicit datetime column, as tb_date_ does.
    @Column(name = "confirm_time", columnDefinition = "datetime")
    private Datetime confirm_time_;

    // With scale 4, a column built from these settings keeps four decimals, so 1.23456 is stored
    // as 1.2346. The same holds for ori_up_.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double num_;

    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    @Column(name = "原币单价", precision = 18, scale = 4)
    private Double ori_up_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    @Column(name = "单据类型", length = 50)
    private String tb_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    @Column(name = "转成本", length = 1)
    private Boolean to_cost_;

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

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Boolean getType_() {
        return type_;
    }

    public void setType_(Boolean type_) {
        this.type_ = type_;
    }

    public Datetime getConfirm_time_() {
        return confirm_time_;
    }

    public void setConfirm_time_(Datetime confirm_time_) {
        this.confirm_time_ = confirm_time_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public void setOri_up_(Double ori_up_) {
        this.ori_up_ = ori_up_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Boolean getTo_cost_() {
        return to_cost_;
    }

    public void setTo_cost_(Boolean to_cost_) {
        this.to_cost_ = to_cost_;
    }
}
