/*
 * Maps the cpbillh table, which holds AP statement rows keyed by company, statement number and
 * It_. Each row carries the supplier, currency, date, status, creation type, amounts and item
 * columns. ApBook.verifyCP reads TBNo_, Status_ and CreateType_ from this table as integers. That
 * ties the stored numbers to the order of TBStatusEnum and CreateBillEnum.
 */
package site.diteng.common.ap.entity;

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
@Table(name = CPBillHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CPBillHEntity extends CustomEntity {
    public static final String TABLE = "cpbillh";

    // The value is generated on insert, so new rows leave it null.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // ApBook.verifyCP finds a statement by CorpNo_ plus this number.
    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    // Mapped to the SQL datetime type through columnDefinition.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "应付单对账类型", length = 50)
    private String CpBillType_;

    // ApBook reads this as an int and compares it with TBStatusEnum.已作废.ordinal(). The stored
    // value is therefore the constant's position, and a voided statement counts there as if no
    // statement existed.
    @Column(name = "状态", length = 11)
    private TBStatusEnum Status_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    // Each amount field has 18 digits with 4 decimals and is a wrapper Double. An unset value
    // reads as null, and unboxing it throws NullPointerException.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "对账金额", precision = 18, scale = 4)
    private Double BillAmount_;

    @Column(name = "未金额", precision = 18, scale = 4)
    private Double NotAmount_;

    // ApBook maps the stored int back with CreateBillEnum.values()[n], so reordering that enum
    // changes the meaning of saved rows. A number past the last constant throws
    // ArrayIndexOutOfBoundsException. A value of 手动建立 stops a non-async cancel of the source
    // document.
    @Column(name = "创建类型", length = 11)
    private CreateBillEnum CreateType_;

    // Desc_, Num_, OriUP_, PartCode_, Spec_ and Unit_ hold item details on the statement row
    // itself.
    @Column(name = "品名", length = 255)
    private String Desc_;

    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "原币单价", precision = 18, scale = 4)
    private Double OriUP_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    @Column(name = "规格", length = 80)
    private String Spec_;

    @Column(name = "单位", length = 50)
    private String Unit_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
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

    public String getCpBillType_() {
        return CpBillType_;
    }

    public void setCpBillType_(String CpBillType_) {
        this.CpBillType_ = CpBillType_;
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

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }
}
