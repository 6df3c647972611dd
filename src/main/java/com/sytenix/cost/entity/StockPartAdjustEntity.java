/*
 * Maps one row of t_stock_part_adjust, which holds an adjustment amount and a remark for an order
 * line and a picked material code in a given month. The insert hook stamps company, creator and
 * updater from the session handle; the update hook refreshes only the updater and update time.
 * Unlike the other two entities, its key declares no cache level, its month is an int, and a
 * version_ field carries the JPA @Version marker.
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

@Component
@Entity
@Table(name = StockPartAdjustEntity.Table, //
        indexes = { //
                @Index(columnList = "UID_", name = "PRIMARY", unique = true), //
                @Index(columnList = "corp_no_,ym_,tb_no_,it_,ba_code_", name = "Index1_", unique = true), //
        })
@EntityKey(fields = { "corp_no_", "ym_", "tb_no_", "it_", "ba_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
@Description("在制产品成本调整表")
@LastModified(name = "张三", date = "2023-09-14")
public class StockPartAdjustEntity extends CustomEntity {
    public static final String Table = "t_stock_part_adjust";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    // Assigned from the handle on insert, replacing any value the caller set.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Primitive int, so an object that was never given a month holds 0 rather than null, and that
    // 0 would take part in the unique key.
    @Column(name = "年月", length = 11, nullable = false)
    private int ym_;

    @Column(name = "订单单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "订单单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;

    // Last field of the unique key, so one adjustment row is allowed per picked material for each
    // order line and month.
    @Column(name = "领料料号", length = 18, nullable = false)
    private String ba_code_;

    // A single amount per row; no quantity or unit cost is stored with it.
    @Column(name = "调整金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double amount_;

    @Column(name = "备注", length = 200)
    private String remark_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String created_user_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime created_time_;

    // Marked with JPA's @Version, the annotation that designates an optimistic-lock counter; no
    // code in this class changes it.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // Runs after the base hook, so company, creator and updater replace any earlier values. Both
    // user and time pairs are set here, so the non-null update columns are already filled on a new
    // row.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreated_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());

    }

    // Refreshes only the updater and update time; company, the created pair and version_ are not
    // assigned here.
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

    public int getYm_() {
        return ym_;
    }

    public void setYm_(int ym_) {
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

    public String getBa_code_() {
        return ba_code_;
    }

    public void setBa_code_(String ba_code_) {
        this.ba_code_ = ba_code_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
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

}
