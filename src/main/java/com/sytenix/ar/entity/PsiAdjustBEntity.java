/*
 * Maps one line of t_psi_adjust_b, keyed per corp by tb_no_ and it_, so each document number has
 * at most one line per it_. src_no_ and src_it_ hold the source document number and line, and
 * amount_ is a decimal column of 18 digits with 4 after the point.
 */
package com.sytenix.ar.entity;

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
@Table(name = PsiAdjustBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PsiAdjustBEntity extends CustomEntity {
    // Referenced by @Table, so the mapped table name is changed here alone.
    public static final String TABLE = "t_psi_adjust_b";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // Together with tb_no_ it forms the line key, so two lines of one document with equal it_
    // clash on IX_key.
    @Column(name = "单序", length = 11)
    private Integer it_;

    @Column(name = "来源单号", length = 30)
    private String src_no_;

    // With precision 18 and scale 4 the column holds up to 14 digits before the point and 4 after,
    // while the Java side is a binary Double.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    // A Boolean wrapper, so getFinal_ can return null, and unboxing it in a condition would throw.
    @Column(name = "确认否", length = 1)
    private Boolean final_;

    // Pairs with src_no_; neither field is in the key, so several lines may name the same source
    // line.
    @Column(name = "来源单序", length = 11)
    private Integer src_it_;

    @Column(name = "摘要", length = 255)
    private String subject_;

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

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Integer getSrc_it_() {
        return src_it_;
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }
}
