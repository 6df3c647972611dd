/*
 * Maps the head of a TranB1H document, one row per CorpNo_ and TBNo_; TranB1B lines with the same
 * pair belong to it. The balance analysis reads only TB_, Status_ and TBDate_ from this table. A
 * head counts there when TB_ equals the BC type name, Status_ is 1 and TBDate_ lies in the period.
 * Fields are exposed through getters and setters, and getRDCode_ is the one getter that wraps its
 * value.
 */
package site.diteng.common.stock.entity;

import java.util.Optional;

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
import site.diteng.common.ar.entity.ToBillTypeEnum;

/**
 * CorpNo_+TBNo_ is unique and serves as the entity key, so a document number can exist once per
 * company. UID_ has its own unique index.
 */
@Component
@Entity
@Table(name = Tranb1hEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Tranb1hEntity extends CustomEntity {
    public static final String TABLE = "TranB1H";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "收发代码", length = 30)
    private String RDCode_;

    @Column(name = "转凭证否", length = 11)
    private Integer ToAcc_;

    @Column(name = "客户代码", length = 30)
    private String CusCode_;

    @Column(name = "汇率", precision = 18, scale = 4)
    private Double ExRate_;

    @Column(name = "业务人员", length = 30)
    private String SalesCode_;

    // TBDate_ is a datetime, so a period filter that ends on a bare date would drop that day's
    // documents timed after midnight. The balance analysis appends 23:59:59 to its end date for
    // this reason.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // TB_ holds the document type as text; queries compare it with the name() of a TBType constant
    // such as BC.
    @Column(name = "单据类型", length = 50)
    private String TB_;

    @Column(name = "凭证编号", length = 30)
    private String ToAccNo_;

    @Column(name = "抛转状态", length = 11)
    private ToBillTypeEnum ToBill_;

    // Status_ is a plain Integer, and the balance analysis counts a document only when it equals
    // 1.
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

    // Returns Optional.empty() when RDCode_ is null, so callers must unwrap the value. The setter
    // still takes a plain String, and the getter for the same field in Tranc2hEntity returns the
    // String directly.
    public Optional<String> getRDCode_() {
        return Optional.ofNullable(RDCode_);
    }

    public void setRDCode_(String RDCode_) {
        this.RDCode_ = RDCode_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer ToAcc_) {
        this.ToAcc_ = ToAcc_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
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

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String ToAccNo_) {
        this.ToAccNo_ = ToAccNo_;
    }

    public ToBillTypeEnum getToBill_() {
        return ToBill_;
    }

    public void setToBill_(ToBillTypeEnum ToBill_) {
        this.ToBill_ = ToBill_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }
}
