/*
 * Maps one row of table t_stock_part_init, which records, per company and order line (tb_no_ plus
 * it_), one material code (ba_code_) with its opening quantity and amount, the planned production
 * quantity and an accumulated stock-in quantity. Unlike the detail entity, the period ym_ is a
 * plain Integer column that is not part of the key. Two lifecycle hooks keep the audit columns
 * current: onInsertPost stamps company, creator and updater, and onUpdatePost refreshes only the
 * updater fields. All other state moves through plain getters and setters.
 */
package com.sytenix.cost.entity;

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
 * The key combines company, order line and ba_code_, so a given material code can appear only once
 * per order line whatever ym_ holds.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_", "it_", "ba_code_"}, corpNo = true)
@Table(name = StockPartInitEntity.Table, indexes = {
        @Index(name="PRIMARY", columnList="UID_", unique=true),
        @Index(name="Index1_", columnList = "corp_no_,tb_no_,it_,ba_code_", unique=true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("在制产品成本期初表")
@LastModified(name="王五", date="2023-09-12")
public class StockPartInitEntity extends CustomEntity {

    public static final String Table = "t_stock_part_init";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // An Integer here, while StockPartDetailEntity keeps ym_ as a String of up to 10 characters.
    @Column(name = "年月", length = 11, nullable = false)
    private Integer ym_;

    @Column(name = "订单单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "订单单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "生产料号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "预计生产数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double make_num_;

    // The fourth key column; changing it on an existing row moves the row to a different key.
    @Column(name = "领料料号", length = 18, nullable = false)
    private String ba_code_;

    // Neither opening column declares a def, unlike make_num_ and total_num_, so inserts need
    // explicit values for these non-null columns.
    @Column(name = "期初材料数量", precision = 18, scale = 4, nullable = false)
    private Double init_num_;

    @Column(name = "期初材料金额", precision = 18, scale = 4, nullable = false)
    private Double init_amount_;

    @Column(name = "累计入库数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double total_num_;

    // Set by both hooks: on insert it equals the creator, and each later update overwrites it.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String created_user_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime created_time_;

    // The Jakarta Persistence optimistic-lock version column.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Runs the base hook first, then fills the created and updated audit pairs from the same
    // handle user, each time from its own new Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // The handle's company code overrides any caller value and becomes part of the unique key.
        this.setCorp_no_(handle.getCorpNo());
        this.setCreated_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Refreshes only update_user_ and update_time_; the created fields and corp_no_ keep their
    // inserted values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Plain accessors with no validation; the not-null and size rules are left to the database
    // columns.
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

    public Integer getYm_() {
        return ym_;
    }

    public void setYm_(Integer ym_) {
        this.ym_ = ym_;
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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getMake_num_() {
        return make_num_;
    }

    public void setMake_num_(Double make_num_) {
        this.make_num_ = make_num_;
    }

    public String getBa_code_() {
        return ba_code_;
    }

    public void setBa_code_(String ba_code_) {
        this.ba_code_ = ba_code_;
    }

    public Double getInit_num_() {
        return init_num_;
    }

    public void setInit_num_(Double init_num_) {
        this.init_num_ = init_num_;
    }

    public Double getInit_amount_() {
        return init_amount_;
    }

    public void setInit_amount_(Double init_amount_) {
        this.init_amount_ = init_amount_;
    }

    public Double getTotal_num_() {
        return total_num_;
    }

    public void setTotal_num_(Double total_num_) {
        this.total_num_ = total_num_;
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
}
