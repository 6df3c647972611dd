/*
 * Maps one row of ware_share_detail: the amount of one asset for one YearMonth_ within a company.
 * Each row also carries account codes, a department, a name, a voucher number, a Trans_ flag and a
 * Status_. getFAAccCode_ wraps its value in an Optional, so callers test for presence instead of
 * null. Every other getter returns its field as it is.
 */
package site.diteng.common.pa.entity;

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

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = WareShareDetailEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,AssetNo_,YearMonth_", unique = true) })
@EntityKey(fields = { "CorpNo_", "AssetNo_", "YearMonth_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WareShareDetailEntity extends CustomEntity {
    public static final String TABLE = "ware_share_detail";

    // Filled on insert through @GeneratedValue; a new instance starts with null here.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "资产编号", length = 30)
    private String AssetNo_;

    // Held as text, not as a date, so any ordering or range test on this column compares strings.
    @Column(name = "年月", length = 50)
    private String YearMonth_;

    // Declared with precision 18 and scale 4, which allows up to 18 digits with 4 after the
    // decimal point. In Java it is a boxed Double that is null until set.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "应收单科目代码", length = 30)
    private String CrAccCode_;

    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "借方科目代码", length = 30)
    private String DrAccCode_;

    // This is the only field whose getter returns an Optional; the others are plain.
    @Column(name = "资产科目科目代码", length = 30)
    private String FAAccCode_;

    // A boxed Boolean, so it can be null as well as true or false.
    @Column(name = "交易", length = 1)
    private Boolean Trans_;

    @Column(name = "凭证编号", length = 30)
    private String AccNo_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "S临时主键", length = 11)
    private Integer STuid_;

    // Starts at 0 on a new instance rather than null, so getStatus_ returns 0 until it is set.
    @Column(name = "状态", length = 11)
    private Integer Status_ = 0;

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

    public String getYearMonth_() {
        return YearMonth_;
    }

    public void setYearMonth_(String YearMonth_) {
        this.YearMonth_ = YearMonth_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public void setCrAccCode_(String CrAccCode_) {
        this.CrAccCode_ = CrAccCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public void setDrAccCode_(String DrAccCode_) {
        this.DrAccCode_ = DrAccCode_;
    }

    public Optional<String> getFAAccCode_() {
        return Optional.ofNullable(FAAccCode_);
    }

    // Takes a plain value, and null is allowed; getFAAccCode_ then reports null as an empty
    // Optional.
    public void setFAAccCode_(String FAAccCode_) {
        this.FAAccCode_ = FAAccCode_;
    }

    public Boolean getTrans_() {
        return Trans_;
    }

    public void setTrans_(Boolean Trans_) {
        this.Trans_ = Trans_;
    }

    public String getAccNo_() {
        return AccNo_;
    }

    public void setAccNo_(String AccNo_) {
        this.AccNo_ = AccNo_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public Integer getSTuid_() {
        return STuid_;
    }

    public void setSTuid_(Integer STuid_) {
        this.STuid_ = STuid_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }
}
