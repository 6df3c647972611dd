/*
 * Maps one row of the MySQL table t_stock_cost_detail. Each row holds quantity, sales amount, unit
 * cost and cost amount for one document line, tagged with month, part, warehouse, obj_code_ and
 * sales_code_. Persistence runs through the CustomEntity base. The only behaviour here is
 * onInsertPost, which stamps company, creating user and creation time from the session handle.
 * There is no update hook, so those stamps are written once at insert and never refreshed.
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

/**
 * One row per document line and direction. Index1_ makes corp_no_, tb_no_, it_ and type_ unique
 * together, and Index2_ serves lookups by company, month, part and warehouse. Rows are cached in
 * Redis keyed by corp_no_, tb_no_, it_ and type_, scoped to the company through corpNo = true.
 */
@Component
@Entity
@Table(name = StockCostDetailEntity.Table, //
        indexes = { //
                @Index(columnList = "UID_", name = "PRIMARY", unique = true), //
                @Index(columnList = "corp_no_,tb_no_,it_,type_", name = "Index1_", unique = true), //
                @Index(columnList = "corp_no_,ym_,part_code_,cw_code_", name = "Index2_") //
        })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_", "type_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@SqlServer(type = SqlServerType.Mysql)
@Description("存货成本明细表")
@LastModified(name = "张三", date = "2023-09-19")
public class StockCostDetailEntity extends CustomEntity {
    // Feeds the @Table annotation, so changing this string points the entity at another table.
    public static final String Table = "t_stock_cost_detail";

    // Database-generated surrogate key; the entity key and the Redis cache go by the Index1_
    // fields instead.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    // Assigned from the handle on insert, which replaces any value the caller set; it also leads
    // every secondary index.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "年月", length = 10, nullable = false)
    private String ym_;

    // The document type is in neither index, so uniqueness depends on tb_no_, it_ and type_
    // whatever tb_ holds.
    @Column(name = "单据类型", length = 4, nullable = false)
    private String tb_;

    @Column(name = "单据编号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "单序", length = 10, nullable = false)
    private Integer it_;

    @Column(name = "进出类型", length = 1, nullable = false)
    private Boolean type_;

    // This and sales_code_ are the only nullable columns in the table.
    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    @Column(name = "业务人员", length = 10)
    private String sales_code_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "仓别", length = 10, nullable = false)
    private String cw_code_;

    // The four amounts are non-null decimals of precision 18, scale 4 with a declared 0.0000
    // default, but they are held as Double, so in Java they are binary approximations.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double num_;

    @Column(name = "销售金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double out_amount_;

    // Nothing in this class derives cost_amount_ from cost_inup_ and num_; callers keep the three
    // consistent.
    @Column(name = "成本单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double cost_inup_;

    @Column(name = "成本金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double cost_amount_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Calls the base hook first and then assigns company, user and time, so these three win over
    // anything set earlier. Because corp_no_ comes from the handle, the row belongs to the
    // handle's company, which matches the company scoping of the Redis key.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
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

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public Boolean getType_() {
        return type_;
    }

    public void setType_(Boolean type_) {
        this.type_ = type_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getSales_code_() {
        return sales_code_;
    }

    public void setSales_code_(String sales_code_) {
        this.sales_code_ = sales_code_;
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

    public Double getNum_() {
        return num_;
    }

    public Double getOut_amount_() {
        return out_amount_;
    }

    public void setOut_amount_(Double out_amount_) {
        this.out_amount_ = out_amount_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getCost_inup_() {
        return cost_inup_;
    }

    public void setCost_inup_(Double cost_inup_) {
        this.cost_inup_ = cost_inup_;
    }

    public Double getCost_amount_() {
        return cost_amount_;
    }

    public void setCost_amount_(Double cost_amount_) {
        this.cost_amount_ = cost_amount_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    // Public like every setter here, but onInsertPost overwrites this value when the row is
    // inserted.
    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }
}
