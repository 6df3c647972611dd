/*
 * Maps one invoice-request header row of table t_invoice_applyh onto a Spring-managed entity,
 * which the cn.cerc CustomEntity base class persists on MySQL. Each row has a generated UID_ as
 * its primary key. The pair CorpNo_ and TBNo_ is its business key, which the IX_key index also
 * keeps unique. Fields are plain nullable properties with matching getters and setters and no
 * checks, and the one piece of behaviour is the insert hook at the end, which gives a missing tax
 * a zero value.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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
import site.diteng.common.admin.entity.TBStatusEnum;

@Component
@Entity
@Table(name = InvoiceApplyHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class InvoiceApplyHEntity extends CustomEntity {
    // Name of the mapped table, read by @Table above, so changing this value moves the entity to
    // another table.
    public static final String TABLE = "t_invoice_applyh";

    // Generated on insert and not part of @EntityKey, so a header is found by CorpNo_ and TBNo_,
    // not by this number.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Precision 18 with scale 4 leaves 14 digits before the point and 4 after, so a value such as
    // 12345.678912 keeps only four decimal places in a column built this way.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // Same 18,4 shape as Amount_, and the only field the insert hook fills in.
    @Column(name = "税额", precision = 18, scale = 4)
    private Double Tax_;

    // A Boolean, so it can be null as well as true or false; nothing here sets a default.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "状态", length = 11)
    private TBStatusEnum Status_;

    // Typed by the nested ApplyStatus enum below, kept apart from the shared TBStatusEnum in
    // Status_.
    @Column(name = "申请状态", length = 11)
    private ApplyStatus ApplyStatus_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    @Column(name = "发票编号", length = 30)
    private String IVNo_;

    @Column(name = "发票编号", length = 30)
    private String InvoiceNo_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "更新人员", length = 50)
    private String UpdateUser_;

    // Five states of a request; the code shown here neither sets nor checks any of them, so their
    // meaning rests with the callers.
    public enum ApplyStatus {
        未接收, 已接收, 审核中, 已开票, 已拒绝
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

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public ApplyStatus getApplyStatus_() {
        return ApplyStatus_;
    }

    public void setApplyStatus_(ApplyStatus ApplyStatus_) {
        this.ApplyStatus_ = ApplyStatus_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public String getIVNo_() {
        return IVNo_;
    }

    public void setIVNo_(String IVNo_) {
        this.IVNo_ = IVNo_;
    }

    public String getInvoiceNo_() {
        return InvoiceNo_;
    }

    public void setInvoiceNo_(String InvoiceNo_) {
        this.InvoiceNo_ = InvoiceNo_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    // A new request starts with no tax: its lines add theirs to it.
    @Override
    public void onInsertPost(IHandle handle) {
        // Base-class insert handling runs first, so the default below is applied on top of
        // whatever it did.
        super.onInsertPost(handle);
        // Only a null is replaced, so a request inserted with a tax of 5.0, or of 0, keeps that
        // value.
        if (Tax_ == null)
            Tax_ = 0d;
    }
}
