/*
 * Maps one row of t_cusinfo_wallet_detail on MySQL: an amount_ and a tb_date_ per company, code_,
 * src_no_ and it_, with all four together unique. The class only stores values through getters and
 * setters. It neither totals its rows nor touches t_cusinfo_wallet, whose key also starts with
 * company and code.
 */
package site.diteng.common.crm.entity;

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
 * Uniqueness needs all four parts. One src_no_ can therefore carry several rows for a code as long
 * as it_ differs, for example it_ 1 and 2 under the same src_no_, but repeating all four values
 * breaks IX_key.
 */
@Component
@Entity
@Table(name = CusinfoWalletDetailEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,code_,src_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "code_", "src_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CusinfoWalletDetailEntity extends CustomEntity {
    public static final String TABLE = "t_cusinfo_wallet_detail";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "代码", length = 30)
    private String code_;

    @Column(name = "来源单号", length = 30)
    private String src_no_;

    // Nothing here assigns it_, so callers choose the value that keeps the four-part key distinct.
    @Column(name = "单序", length = 11)
    private Integer it_;

    // The sign of amount_ is not checked; negative, zero and null values are stored as set.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    // tb_date_ has no default, unlike TBDate_ in the charge header entity, so a row saved without
    // it carries null.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }
}
