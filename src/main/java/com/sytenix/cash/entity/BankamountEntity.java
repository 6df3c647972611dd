/*
 * Holds one row of BankAmount: for a company, a period and a bank, the opening, incoming, outgoing
 * and closing amounts. Rows are unique per CorpNo_, YM_ and BankCode_ through both @EntityKey and
 * the IX_key index, so each bank has at most one set of figures per period. UID_ is the generated
 * surrogate key.
 */
package com.sytenix.cash.entity;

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
@Table(name = BankamountEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_,BankCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_", "BankCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BankamountEntity extends CustomEntity {
    public static final String TABLE = "BankAmount";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // The period is text of up to 50 characters here, not an Integer, so any ordering or
    // comparison on it is a string comparison unless the caller converts it.
    @Column(name = "年月", length = 50)
    private String YM_;

    @Column(name = "银行代码", length = 30)
    private String BankCode_;

    // All four amounts share precision 18 and scale 4 and are Double in Java. The class stores
    // each one as given and does not compute any of them from the others.
    @Column(name = "期末金额", precision = 18, scale = 4)
    private Double EndAmount_;

    @Column(name = "入金额", precision = 18, scale = 4)
    private Double InAmount_;

    @Column(name = "期初金额", precision = 18, scale = 4)
    private Double InitAmount_;

    @Column(name = "出金额", precision = 18, scale = 4)
    private Double OutAmount_;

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

    public String getYM_() {
        return YM_;
    }

    public void setYM_(String YM_) {
        this.YM_ = YM_;
    }

    public String getBankCode_() {
        return BankCode_;
    }

    public void setBankCode_(String BankCode_) {
        this.BankCode_ = BankCode_;
    }

    public Double getEndAmount_() {
        return EndAmount_;
    }

    public void setEndAmount_(Double EndAmount_) {
        this.EndAmount_ = EndAmount_;
    }

    public Double getInAmount_() {
        return InAmount_;
    }

    public void setInAmount_(Double InAmount_) {
        this.InAmount_ = InAmount_;
    }

    public Double getInitAmount_() {
        return InitAmount_;
    }

    public void setInitAmount_(Double InitAmount_) {
        this.InitAmount_ = InitAmount_;
    }

    public Double getOutAmount_() {
        return OutAmount_;
    }

    public void setOutAmount_(Double OutAmount_) {
        this.OutAmount_ = OutAmount_;
    }
}
