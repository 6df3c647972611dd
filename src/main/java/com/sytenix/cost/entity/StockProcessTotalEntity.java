/*
 * Defines a monthly cost-summary record for each company and department, mapped to a MySQL table.
 * Each record holds a calculation type, a total point count, three cost amounts and their three
 * rates, plus audit and version columns. Rows are unique on company, year-month and department
 * code, and the company is filled from the caller's handle on insert. The insert and update hooks
 * below keep the audit user and time columns current.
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

import site.diteng.common.admin.entity.DeptEntity;

/**
 * The entity key and the unique index Index1_ list the same three columns, so the database rejects
 * a second row for the same company, month and department.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "dept_code_" }, corpNo = true)
@Table(name = StockProcessTotalEntity.Table, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,ym_,dept_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("制费成本汇总表")
@LastModified(name = "李伟", date = "2023-12-07")
public class StockProcessTotalEntity extends CustomEntity {

    // Physical table name, which the @Table annotation above reads, so the mapping and any code
    // using this constant name the same table.
    public static final String Table = "t_stock_process_total";

    // Generated surrogate key, covered by the unique index named PRIMARY; rows are found by
    // meaning through the three-column key instead.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "年月", length = 11, nullable = false)
    private Integer ym_;

    @Column(name = "部门代码", length = 10, nullable = false)
    private String dept_code_;

    // Typed as the department entity's calculation-type enum, so only values of that enum can be
    // stored here.
    @Column(name = "计算方式", length = 11, nullable = false)
    private DeptEntity.CalTypeEnum cal_type_;

    // All seven amount and rate columns share precision 18 and scale 4 with a declared default of
    // 0.0000, so the database keeps four decimal places even though the Java fields are Double.
    @Column(name = "总成本点数", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double total_num_;

    @Column(name = "工费", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double labor_cost_;

    @Column(name = "制造费用", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double make_cost_;

    @Column(name = "其他费用", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double other_cost_;

    @Column(name = "工费率", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double labor_cost_rate_;

    @Column(name = "制造费用率", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double make_cost_rate_;

    @Column(name = "其他费用率", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double other_cost_rate_;

    // The four audit columns are non-null and are filled by the insert and update hooks rather
    // than by callers.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String created_user_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime created_time_;

    // Marked with JPA's @Version, the annotation that identifies an optimistic-locking counter for
    // this row.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // Insert hook: after the parent hook runs, the company is set from the handle's company. Both
    // the created and the updated user/time pairs get the handle's user and a new timestamp,
    // replacing anything the caller had set.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreated_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Update hook: only the update user and time are refreshed, while the created fields and the
    // company keep their stored values.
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

    public Integer getYm_() {
        return ym_;
    }

    public void setYm_(Integer ym_) {
        this.ym_ = ym_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public DeptEntity.CalTypeEnum getCal_type_() {
        return cal_type_;
    }

    public void setCal_type_(DeptEntity.CalTypeEnum cal_type_) {
        this.cal_type_ = cal_type_;
    }

    public Double getTotal_num_() {
        return total_num_;
    }

    public void setTotal_num_(Double total_num_) {
        this.total_num_ = total_num_;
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

    public Double getLabor_cost_rate_() {
        return labor_cost_rate_;
    }

    public void setLabor_cost_rate_(Double labor_cost_rate_) {
        this.labor_cost_rate_ = labor_cost_rate_;
    }

    public Double getMake_cost_rate_() {
        return make_cost_rate_;
    }

    public void setMake_cost_rate_(Double make_cost_rate_) {
        this.make_cost_rate_ = make_cost_rate_;
    }

    public Double getOther_cost_rate_() {
        return other_cost_rate_;
    }

    public void setOther_cost_rate_(Double other_cost_rate_) {
        this.other_cost_rate_ = other_cost_rate_;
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
