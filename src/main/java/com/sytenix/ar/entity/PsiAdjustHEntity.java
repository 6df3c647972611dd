/*
 * Maps a head row of t_psi_adjust_h, unique per corp and tb_no_, holding type, status, date,
 * amounts, tax, currency, object and update fields. Its setters return the entity itself, so
 * several fields can be set in one chain, for example new
 * PsiAdjustHEntity().setTb_no_(no).setAmount_(100.0).setFinal_(false). The class stores values
 * only and derives none of them from the others.
 */
package com.sytenix.ar.entity;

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
@Table(name = PsiAdjustHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PsiAdjustHEntity extends CustomEntity {
    // Referenced by @Table, so the mapped table name is changed here alone.
    public static final String TABLE = "t_psi_adjust_h";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Together with corp_no_ it forms IX_key, so a second head with the same number in a corp
    // clashes on insert.
    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // status_ is an Integer wrapper and stays null until it is set; this class gives its numbers
    // no meaning.
    @Column(name = "状态", length = 11)
    private Integer status_;

    @Column(name = "单据类型", length = 50)
    private String tb_;

    // Decimal column of 18 digits with 4 after the point, mapped to a binary Double; tax_,
    // tax_rate_ and ex_rate_ use the same mapping.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    // A Boolean wrapper, so getFinal_ can return null, and unboxing it in a condition would throw.
    @Column(name = "确认否", length = 1)
    private Boolean final_;

    // Declared as a datetime column, so the time part of the Datetime is kept as well as the date.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // Nothing here recomputes tax_ when amount_ or tax_rate_ changes, so the caller has to keep
    // the three in step.
    @Column(name = "税额", precision = 18, scale = 4)
    private Double tax_;

    @Column(name = "转成本", length = 1)
    private Boolean to_cost_;

    // update_time_ and update_user_ are only stored here, so the caller has to set them on every
    // change.
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "更新人员", length = 50)
    private String update_user_;

    @Column(name = "币别", length = 50)
    private String currency_;

    @Column(name = "管理编号", length = 30)
    private String manage_no_;

    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    @Column(name = "税率", precision = 18, scale = 4)
    private Double tax_rate_;

    @Column(name = "业务人员", length = 30)
    private String sales_code_;

    // Stored independently of currency_; the class does no conversion with it.
    @Column(name = "汇率", precision = 18, scale = 4)
    private Double ex_rate_;

    public Integer getUID_() {
        return UID_;
    }

    // Every setter returns this, so a chain can go on after any of them.
    public PsiAdjustHEntity setUID_(Integer UID_) {
        this.UID_ = UID_;
        return this;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public PsiAdjustHEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public PsiAdjustHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public Integer getStatus_() {
        return status_;
    }

    public PsiAdjustHEntity setStatus_(Integer status_) {
        this.status_ = status_;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public PsiAdjustHEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    public PsiAdjustHEntity setAmount_(Double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public PsiAdjustHEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public PsiAdjustHEntity setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public String getRemark_() {
        return remark_;
    }

    public PsiAdjustHEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public Double getTax_() {
        return tax_;
    }

    public PsiAdjustHEntity setTax_(Double tax_) {
        this.tax_ = tax_;
        return this;
    }

    public Boolean getTo_cost_() {
        return to_cost_;
    }

    public PsiAdjustHEntity setTo_cost_(Boolean to_cost_) {
        this.to_cost_ = to_cost_;
        return this;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public PsiAdjustHEntity setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
        return this;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public PsiAdjustHEntity setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
        return this;
    }

    public String getCurrency_() {
        return currency_;
    }

    public PsiAdjustHEntity setCurrency_(String currency_) {
        this.currency_ = currency_;
        return this;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public PsiAdjustHEntity setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
        return this;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public PsiAdjustHEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }

    public Double getTax_rate_() {
        return tax_rate_;
    }

    public PsiAdjustHEntity setTax_rate_(Double tax_rate_) {
        this.tax_rate_ = tax_rate_;
        return this;
    }

    public String getSales_code_() {
        return sales_code_;
    }

    public PsiAdjustHEntity setSales_code_(String sales_code_) {
        this.sales_code_ = sales_code_;
        return this;
    }

    public Double getEx_rate_() {
        return ex_rate_;
    }

    public PsiAdjustHEntity setEx_rate_(Double ex_rate_) {
        this.ex_rate_ = ex_rate_;
        return this;
    }
}
