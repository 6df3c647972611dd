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
    public static final String TABLE = "t_psi_adjust_h";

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

    @Column(name = "单据类型", length = 50)
    private String tb_;

    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "确认否", length = 1)
    private Boolean final_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "税额", precision = 18, scale = 4)
    private Double tax_;

    @Column(name = "转成本", length = 1)
    private Boolean to_cost_;

    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "更新人员", length = 50)
    private String update_user_;

    @Column(name = "币别", length = 50)
    private String currency_;

    @Column(name = "管理编号", length = 30)
    private String manage_no_;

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

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Double getTax_() {
        return tax_;
    }

    public void setTax_(Double tax_) {
        this.tax_ = tax_;
    }

    public Boolean getTo_cost_() {
        return to_cost_;
    }

    public void setTo_cost_(Boolean to_cost_) {
        this.to_cost_ = to_cost_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public String getCurrency_() {
        return currency_;
    }

    public void setCurrency_(String currency_) {
        this.currency_ = currency_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }
}
