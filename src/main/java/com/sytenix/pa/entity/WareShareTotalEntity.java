/*
 * Maps a row of the ware_share_total table, holding per asset an amount, an integer finish flag, a
 * finish year-month kept as text and an integer month value, under a database-generated integer
 * key. The unique IX_key index and @EntityKey both use CorpNo_ plus AssetNo_, so each company has
 * at most one row per asset number. Getters and setters only read and write the fields.
 */
package com.sytenix.pa.entity;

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
@Table(name = WareShareTotalEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,AssetNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "AssetNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareShareTotalEntity extends CustomEntity {
    public static final String TABLE = "ware_share_total";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "资产编号", length = 30)
    private String AssetNo_;

    // Stored with 4 decimal places in an 18-digit column, while the field is a binary Double.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // Kept as text of up to 50 characters rather than a date type, so any ordering on this column
    // follows string order.
    @Column(name = "结案年月", length = 50)
    private String FinishYM_;

    @Column(name = "结案", length = 11)
    private Integer Finish_;

    @Column(name = "月", length = 11)
    private Integer Month_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String AssetNo_) {
        this.AssetNo_ = AssetNo_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getFinishYM_() {
        return FinishYM_;
    }

    public void setFinishYM_(String FinishYM_) {
        this.FinishYM_ = FinishYM_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer Finish_) {
        this.Finish_ = Finish_;
    }

    public Integer getMonth_() {
        return Month_;
    }

    public void setMonth_(Integer Month_) {
        this.Month_ = Month_;
    }
}
