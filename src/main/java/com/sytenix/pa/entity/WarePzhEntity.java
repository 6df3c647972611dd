/*
 * Maps one row of the ware_pzh table to a plain bean: each private field is bound to a column by
 * its @Column annotation and exposed through a getter and setter that only read or write the
 * field. The class annotations declare a generated integer primary key and a unique index over
 * corp_no_ plus tb_no_. @EntityKey names the same two fields as the lookup key, with the company
 * number included, so a document number is unique only within one company. The fields carry a
 * document header: status, date, change method, department, two confirmation flags, an amount,
 * voucher details, person, remark and document type.
 */
package com.sytenix.pa.entity;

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

@Component
@Entity
@Table(name = WarePzhEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WarePzhEntity extends CustomEntity {
    // Read by the @Table annotation above, so the table name is given in one place that other code
    // can also refer to.
    public static final String TABLE = "ware_pzh";

    // The value comes from @GeneratedValue rather than from callers, and the unique PRIMARY index
    // is declared over this field.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    @Column(name = "状态", length = 11)
    private Integer status_;

    // An explicit datetime column definition, so the stored value keeps the time of day as well as
    // the date.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    // Declared with length 11 like the integer columns; apart from null it can hold only the
    // constants of ChangeMethodEnum below.
    @Column(name = "变更方式", length = 11)
    private ChangeMethodEnum change_method_;

    @Column(name = "部门代码", length = 30)
    private String dept_code_;

    // Boolean wrappers, like final_ below, so either flag can be null, and unboxing a null into
    // boolean throws NullPointerException.
    @Column(name = "变更期间确认", length = 1)
    private Boolean change_period_final_;

    @Column(name = "确认否", length = 1)
    private Boolean final_;

    // The column keeps 18 digits with 4 after the point while the field is a binary Double, so
    // digits past the fourth decimal place are not kept by the column.
    @Column(name = "T原币金额", precision = 18, scale = 4)
    private Double t_ori_amount_;

    @Column(name = "转凭证否", length = 11)
    private Integer to_acc_;

    @Column(name = "凭证编号", length = 30)
    private String to_acc_no_;

    @Column(name = "人员代码", length = 30)
    private String user_code_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "单据类型", length = 50)
    private String tb_;

    // Declaration order fixes each constant's ordinal(), so inserting or reordering constants
    // changes the number any ordinal-based code sees for an existing name.
    public enum ChangeMethodEnum {
        原值增加, 原值减少, 部门调整, 使用状况调整, 折旧月份调整, 净残值调整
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public ChangeMethodEnum getChange_method_() {
        return change_method_;
    }

    public void setChange_method_(ChangeMethodEnum change_method_) {
        this.change_method_ = change_method_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public Boolean getChange_period_final_() {
        return change_period_final_;
    }

    public void setChange_period_final_(Boolean change_period_final_) {
        this.change_period_final_ = change_period_final_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getT_ori_amount_() {
        return t_ori_amount_;
    }

    public void setT_ori_amount_(Double t_ori_amount_) {
        this.t_ori_amount_ = t_ori_amount_;
    }

    public Integer getTo_acc_() {
        return to_acc_;
    }

    public void setTo_acc_(Integer to_acc_) {
        this.to_acc_ = to_acc_;
    }

    public String getTo_acc_no_() {
        return to_acc_no_;
    }

    public void setTo_acc_no_(String to_acc_no_) {
        this.to_acc_no_ = to_acc_no_;
    }

    public String getUser_code_() {
        return user_code_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }
}
