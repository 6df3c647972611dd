/*
 * Maps one invoice line row of table t_invoice_b onto a Spring-managed entity, which the cn.cerc
 * CustomEntity base class persists on MySQL. A line is identified by company, document number and
 * line sequence together, while UID_ is only a generated row number. Besides quantity, unit,
 * price, amount and tax, each line can point to lines of other documents through
 * number-and-sequence pairs: SrcNo_ with SrcIt_ and SrcTB_, CRNo_ with CRIt_, and IVNo_ with
 * IVIt_. There are no hooks or checks, so every field stays null until a caller sets it.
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
 * The key adds It_ to CorpNo_ and TBNo_, so one document number can hold many lines but never two
 * with the same It_, and the IX_key index enforces the same triple.
 */
@Component
@Entity
@Table(name = InvoiceEntityB.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class InvoiceEntityB extends CustomEntity {
    // Name of the mapped table, read by @Table above.
    public static final String TABLE = "t_invoice_b";

    // Generated on insert and outside @EntityKey, so code that finds a line goes by the three key
    // fields, not by this number.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Line sequence within one TBNo_; as the third key field it must differ between lines of the
    // same document.
    @Column(name = "单序", length = 11)
    private Integer It_;

    // Quantity, with 14 integer and 4 decimal digits like the other 18,4 numbers in this class.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // Unit price, also 18,4. Nothing in this class derives Amount_ from Num_ and OriUP_, or Tax_
    // from either, so a caller that changes one sets the others itself.
    @Column(name = "原币单价", precision = 18, scale = 4)
    private Double OriUP_;

    @Column(name = "税额", precision = 18, scale = 4)
    private Double Tax_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    // Pairs with CRNo_ below to name a line of another document, the way It_ pairs with TBNo_
    // here.
    @Column(name = "应收单单序", length = 11)
    private Integer CRIt_;

    @Column(name = "应收单编号", length = 30)
    private String CRNo_;

    @Column(name = "品名", length = 255)
    private String Desc_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "规格", length = 80)
    private String Spec_;

    // SrcNo_, SrcIt_ and SrcTB_ together point to the source line this one came from; no foreign
    // key is declared for them.
    @Column(name = "来源单号", length = 30)
    private String SrcNo_;

    // Typed by the nested two-value enum, which marks a goods line or a service line.
    @Column(name = "类型", length = 11)
    private InvoiceBTypeEnum Type_;

    @Column(name = "来源单序", length = 11)
    private Integer SrcIt_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "来源单别", length = 50)
    private String SrcTB_;

    // Three free 50-character tag columns whose meaning this class does not fix.
    @Column(name = "标记1", length = 50)
    private String Tag1_;

    @Column(name = "标记2", length = 50)
    private String Tag2_;

    @Column(name = "标记3", length = 50)
    private String Tag3_;

    // With IVNo_ this names a line of an invoice; both stay null until a caller links the line.
    @Column(name = "发票单序", length = 11)
    private Integer IVIt_;

    @Column(name = "发票编号", length = 30)
    private String IVNo_;

    public enum InvoiceBTypeEnum {
        商品型, 服务型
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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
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

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public InvoiceBTypeEnum getType_() {
        return Type_;
    }

    public void setType_(InvoiceBTypeEnum Type_) {
        this.Type_ = Type_;
    }

    public Integer getSrcIt_() {
        return SrcIt_;
    }

    public void setSrcIt_(Integer SrcIt_) {
        this.SrcIt_ = SrcIt_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getSrcTB_() {
        return SrcTB_;
    }

    public void setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
    }

    public String getTag1_() {
        return Tag1_;
    }

    public void setTag1_(String Tag1_) {
        this.Tag1_ = Tag1_;
    }

    public String getTag2_() {
        return Tag2_;
    }

    public void setTag2_(String Tag2_) {
        this.Tag2_ = Tag2_;
    }

    public String getTag3_() {
        return Tag3_;
    }

    public void setTag3_(String Tag3_) {
        this.Tag3_ = Tag3_;
    }

    public Integer getIVIt_() {
        return IVIt_;
    }

    public void setIVIt_(Integer IVIt_) {
        this.IVIt_ = IVIt_;
    }

    public String getIVNo_() {
        return IVNo_;
    }

    public void setIVNo_(String IVNo_) {
        this.IVNo_ = IVNo_;
    }
}
