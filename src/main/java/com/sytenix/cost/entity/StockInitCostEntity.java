/*
 * Maps one row of t_stock_init_cost. For each company, part and warehouse it holds an opening
 * stock quantity, an opening amount and four cost components, with the month recorded alongside.
 * Insert and update hooks keep the audit columns current. An insert stamps company, creator and
 * updater from the session handle, and each later update refreshes only the updater and update
 * time. Rows are cached in Redis and keyed by company, part and warehouse within the company; the
 * remaining members are plain accessors.
 */
package com.sytenix.cost.entity;

import cn.cerc.db.core.CacheLevelEnum;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = StockInitCostEntity.Table, //
        indexes = { //
                @Index(columnList = "UID_", name = "PRIMARY", unique = true), //
                @Index(columnList = "corp_no_,part_code_,cw_code_", name = "Index1_", unique = true), //
        })
@EntityKey(fields = { "corp_no_", "part_code_", "cw_code_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@SqlServer(type = SqlServerType.Mysql)
@Description("期初成本年月表")
@LastModified(name = "张三", date = "2023-09-04")
public class StockInitCostEntity extends CustomEntity {
    // Used by @Table, so changing it re-targets the entity.
    public static final String Table = "t_stock_init_cost";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    // Set from the handle on insert only; updates leave it as loaded.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Not in the unique key: part P in warehouse W can have only one row per company. Recording an
    // opening figure for a later month therefore means updating that row, since a second insert
    // with a different ym_ conflicts with Index1_.
    @Column(name = "年月", length = 10, nullable = false)
    private String ym_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "仓别", length = 10, nullable = false)
    private String cw_code_;

    // Only this quantity declares a 0.0000 default; the four cost components and amount_ are
    // non-null with none.
    @Column(name = "期初库存", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double stock_;

    @Column(name = "材料成本", precision = 18, scale = 4, nullable = false)
    private Double material_cost_;

    @Column(name = "人工成本", precision = 18, scale = 4, nullable = false)
    private Double labor_cost_;

    @Column(name = "制费成本", precision = 18, scale = 4, nullable = false)
    private Double make_cost_;

    @Column(name = "其他费用成本", precision = 18, scale = 4, nullable = false)
    private Double other_cost_;

    // Stored on its own; nothing in this class adds the four components into it.
    @Column(name = "期初金额", precision = 18, scale = 4, nullable = false)
    private Double amount_;

    // Written by onInsertPost and not by onUpdatePost, so it keeps the user who created the row.
    @Column(name = "建档人员", length = 10, nullable = false)
    private String created_user_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime created_time_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // Runs after the base hook, so company, creator and updater replace earlier values. Both user
    // and time pairs are filled at insert, so the non-null update columns also have values on a
    // new row; each time comes from its own new Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreated_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Touches only the updater and update time, leaving company and the created pair as they were.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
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

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Double getStock_() {
        return stock_;
    }

    public void setStock_(Double stock_) {
        this.stock_ = stock_;
    }

    public Double getMaterial_cost_() {
        return material_cost_;
    }

    public void setMaterial_cost_(Double material_cost_) {
        this.material_cost_ = material_cost_;
    }

    public Double getLabor_cost_() {
        return labor_cost_;
    }

    public void setLabor_cost_(Double labor_cost_) {
        this.labor_cost_ = labor_cost_;
    }

    public Double getMake_cost_() {
        return make_cost_;
    }

    public void setMake_cost_(Double make_cost_) {
        this.make_cost_ = make_cost_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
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

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    // Any value set here is replaced by onUpdatePost on the next update.
    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
