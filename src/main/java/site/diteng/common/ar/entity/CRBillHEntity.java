/*
 * Maps the head of a receivable statement in crbillh, one row per CorpNo_ and TBNo_; the lines in
 * CRBillBEntity carry the same two fields in their key. It records the customer, currency, date,
 * creator and statement type. It also holds the amount with BillAmount_ and NotAmount_, plus a
 * status and a creation type typed by TBStatusEnum and CreateBillEnum. Setters return nothing, so
 * fields are set one statement at a time.
 */
package site.diteng.common.ar.entity;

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
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;

@Component
@Entity
@Table(name = CRBillHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CRBillHEntity extends CustomEntity {
    public static final String TABLE = "crbillh";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "客户代码", length = 30)
    private String CusCode_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    // A Datetime stored in a datetime column.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // Held as TBStatusEnum from the admin entity package rather than as an Integer; the column is
    // declared with length 11.
    @Column(name = "状态", length = 11)
    private TBStatusEnum Status_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    // A free string of up to 50 characters; nothing in this class checks it against a list of
    // types.
    @Column(name = "应收单对账类型", length = 50)
    private String CrBillType_;

    // Amount_, BillAmount_ and NotAmount_ are Doubles with scale 4; this class does not derive one
    // from the others.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "对账金额", precision = 18, scale = 4)
    private Double BillAmount_;

    @Column(name = "未金额", precision = 18, scale = 4)
    private Double NotAmount_;

    // Typed with CreateBillEnum from the accounting entity package, declared with length 11 like
    // the status column.
    @Column(name = "创建类型", length = 11)
    private CreateBillEnum CreateType_;

    public enum InvoiceStatusEnum {
        未开发票, 已开发票
    }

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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public String getCrBillType_() {
        return CrBillType_;
    }

    public void setCrBillType_(String CrBillType_) {
        this.CrBillType_ = CrBillType_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getBillAmount_() {
        return BillAmount_;
    }

    public void setBillAmount_(Double BillAmount_) {
        this.BillAmount_ = BillAmount_;
    }

    public Double getNotAmount_() {
        return NotAmount_;
    }

    public void setNotAmount_(Double NotAmount_) {
        this.NotAmount_ = NotAmount_;
    }

    public CreateBillEnum getCreateType_() {
        return CreateType_;
    }

    public void setCreateType_(CreateBillEnum CreateType_) {
        this.CreateType_ = CreateType_;
    }
}
