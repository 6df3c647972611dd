/*
 * Maps a TranD2H document head keyed by CorpNo_ and TBNo_, the pair that Trand2b lines also carry.
 * Besides the date, type, department, posting and status columns, it stores two warehouse codes,
 * WHCode0_ and WHCode1_. One document thus refers to a pair of warehouses, while its lines hold
 * only parts, quantities, prices and a type flag.
 */
package site.diteng.common.stock.entity;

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
 * CorpNo_+TBNo_ is unique and is the entity key, so each company has at most one head per document
 * number.
 */
@Component
@Entity
@Table(name = Trand2h.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Trand2h extends CustomEntity {
    public static final String TABLE = "TranD2H";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    // TBDate_ is stored as a datetime through the library Datetime type, keeping the time of day.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    // WHCode0_ and WHCode1_ are separate columns, and nothing here requires them to be filled or
    // to differ.
    @Column(name = "仓库代码0", length = 30)
    private String WHCode0_;

    @Column(name = "仓库代码1", length = 30)
    private String WHCode1_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

    @Column(name = "状态", length = 11)
    private Integer Status_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    public String getWHCode0_() {
        return WHCode0_;
    }

    public void setWHCode0_(String WHCode0_) {
        this.WHCode0_ = WHCode0_;
    }

    public String getWHCode1_() {
        return WHCode1_;
    }

    public void setWHCode1_(String WHCode1_) {
        this.WHCode1_ = WHCode1_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }
}
