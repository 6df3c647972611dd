/*
 * Maps one detail row of the t_invoice_applyb table on MySQL, through the CustomEntity base, with
 * a generated UID_ primary key and a business key of CorpNo_, TBNo_ and It_, unique through IX_key
 * and declared as the entity key with corpNo = true. A row describes one item (part code, name,
 * spec, unit, quantity, unit price, amount, tax) and points back at up to four other lines through
 * number-plus-sequence pairs. The invoice type reuses an enum nested in InvoiceEntityB. All fields
 * are null until set, and the accessors only read or assign.
 */
package com.sytenix.accounting.entity;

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
 * The index and key lists name columns by Java field name, so renaming a key field means editing
 * these strings too.
 */
@Component
@Entity
@Table(name = InvoiceApplyBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class InvoiceApplyBEntity extends CustomEntity {
    // The table name is kept in this constant, which @Table reads.
    public static final String TABLE = "t_invoice_applyb";

    // Generated on insert, so a new instance has UID_ null; rows are also unique by the CorpNo_,
    // TBNo_, It_ triple.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // It_ completes the unique key within one CorpNo_ and TBNo_.
    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    // Tax_ and Amount_ are set separately; no total of the two is kept.
    @Column(name = "税额", precision = 18, scale = 4)
    private Double Tax_;

    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // CPNo_ pairs with CPIt_ below to point at one line, as CRNo_ with CRIt_ and SrcNo_ with
    // SrcIt_ do.
    @Column(name = "应付单编号", length = 30)
    private String CPNo_;

    @Column(name = "来源单号", length = 30)
    private String SrcNo_;

    @Column(name = "应付单单序", length = 11)
    private Integer CPIt_;

    // SupSrcNo_ pairs with SupSrcIt_ further down, a fourth number-plus-sequence reference.
    @Column(name = "供应商来源编号", length = 30)
    private String SupSrcNo_;

    @Column(name = "品名", length = 255)
    private String Desc_;

    // SrcIt_, with SrcNo_ and SrcTB_, gives number, sequence and kind of the source line.
    @Column(name = "来源单序", length = 11)
    private Integer SrcIt_;

    // CRIt_ with CRNo_ forms a reference of its own beside CPNo_ and CPIt_; the class lets both
    // pairs be set at once.
    @Column(name = "应收单单序", length = 11)
    private Integer CRIt_;

    @Column(name = "应收单编号", length = 30)
    private String CRNo_;

    // Num_, OriUP_ and Amount_ are independent: setting Num_ to 3 and OriUP_ to 2.5 leaves Amount_
    // as it was, since nothing here multiplies them.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "原币单价", precision = 18, scale = 4)
    private Double OriUP_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    @Column(name = "规格", length = 80)
    private String Spec_;

    // SrcTB_ is a free string of up to 50 characters that tells which kind of document SrcNo_
    // names.
    @Column(name = "来源单别", length = 50)
    private String SrcTB_;

    @Column(name = "供应商来源单序", length = 11)
    private Integer SupSrcIt_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    // Typed by the enum nested in InvoiceEntityB, so this column takes the same constants as that
    // class; null until set.
    @Column(name = "发票类型", length = 11)
    private InvoiceEntityB.InvoiceBTypeEnum InvoiceType_;

    // Each accessor keeps the field name with its trailing underscore and only reads or assigns.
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

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getCPNo_() {
        return CPNo_;
    }

    public void setCPNo_(String CPNo_) {
        this.CPNo_ = CPNo_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public Integer getCPIt_() {
        return CPIt_;
    }

    public void setCPIt_(Integer CPIt_) {
        this.CPIt_ = CPIt_;
    }

    public String getSupSrcNo_() {
        return SupSrcNo_;
    }

    public void setSupSrcNo_(String SupSrcNo_) {
        this.SupSrcNo_ = SupSrcNo_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public Integer getSrcIt_() {
        return SrcIt_;
    }

    public void setSrcIt_(Integer SrcIt_) {
        this.SrcIt_ = SrcIt_;
    }

    public Integer getCRIt_() {
        return CRIt_;
    }

    public void setCRIt_(Integer CRIt_) {
        this.CRIt_ = CRIt_;
    }

    public String getCRNo_() {
        return CRNo_;
    }

    public void setCRNo_(String CRNo_) {
        this.CRNo_ = CRNo_;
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

    public String getSrcTB_() {
        return SrcTB_;
    }

    public void setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
    }

    public Integer getSupSrcIt_() {
        return SupSrcIt_;
    }

    public void setSupSrcIt_(Integer SupSrcIt_) {
        this.SupSrcIt_ = SupSrcIt_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public InvoiceEntityB.InvoiceBTypeEnum getInvoiceType_() {
        return InvoiceType_;
    }

    public void setInvoiceType_(InvoiceEntityB.InvoiceBTypeEnum InvoiceType_) {
        this.InvoiceType_ = InvoiceType_;
    }
}
