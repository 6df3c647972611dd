/*
 * Holds one row of t_office_cost_collect: for a company, an item identified by desc_ and spec_,
 * with a quantity, a unit cost and an amount. The unique IX_key index and @EntityKey both use
 * corp_no_, desc_ and spec_, so each pair of item text and spec appears at most once per company.
 * UID_ is the generated surrogate key.
 */
package com.sytenix.charge.entity;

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
 * desc_ can be up to 255 characters long and is part of the unique key, so two rows clash only
 * when the whole desc_ text and the spec_ both match within a company.
 */
@Component
@Entity
@Table(name = ChargeOfficeCostCollectEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,desc_,spec_", unique = true) })
@EntityKey(fields = { "corp_no_", "desc_", "spec_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeCostCollectEntity extends CustomEntity {
    public static final String TABLE = "t_office_cost_collect";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "品名", length = 255)
    private String desc_;

    @Column(name = "规格", length = 80)
    private String spec_;

    // amount_, cost_up_ and num_ are each stored as given. The class does not derive or check one
    // from the others; for example, it does not enforce 3 × 2.5 = 7.5 between num_, cost_up_ and
    // amount_.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "成本单价", precision = 18, scale = 4)
    private Double cost_up_;

    @Column(name = "数量", precision = 18, scale = 4)
    private Double num_;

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

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Double getCost_up_() {
        return cost_up_;
    }

    public void setCost_up_(Double cost_up_) {
        this.cost_up_ = cost_up_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }
}
