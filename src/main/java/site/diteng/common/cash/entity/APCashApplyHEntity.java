/*
 * Maps the header of a payment application in apcash_applyh as a Spring component and a
 * persistence entity over MySQL. There is one row per company and document number. The row holds
 * an amount and an original-currency amount with its currency and rate, the counterpart and its
 * bank account, the status, the dates and the users involved. The only logic is in the two
 * persistence hooks. An insert stamps the entering user and then runs the update hook, which
 * stamps the updating user and the time. A new row thus starts with AppUser_ equal to UpdateUser_
 * and a fresh UpdateDate_.
 */
package site.diteng.common.cash.entity;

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
@Table(name = APCashApplyHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class APCashApplyHEntity extends CustomEntity {
    public static final String TABLE = "apcash_applyh";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Nothing in this class derives Amount_ from OriAmount_ and ExRate_, so whoever fills the row
    // sets all three.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "原币金额", precision = 18, scale = 4)
    private Double OriAmount_;

    @Column(name = "状态", length = 11)
    private TBStatusEnum Status_;

    @Column(name = "供应商账户编号", length = 30)
    private String SupAccountNo_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "供应商账户银行", length = 50)
    private String SupAccountBank_;

    @Column(name = "供应商收款人名称", length = 80)
    private String SupPayeeName_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    @Column(name = "汇率", precision = 18, scale = 4)
    private Double ExRate_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // Held as a plain Integer rather than PayTypeEnum, so this class accepts any integer and does
    // not check it against that enum's constants.
    @Column(name = "付款类型", length = 11)
    private Integer PayType_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    // DueDate_ and TBDate_ are set only by callers, while UpdateDate_ is filled by onUpdatePost.
    @Column(name = "到期日期", columnDefinition = "datetime")
    private Datetime DueDate_;

    @Column(name = "对象名称", length = 80)
    private String ObjName_;

    @Column(name = "业务人员", length = 30)
    private String SalesCode_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // Replaced in onInsertPost by the handle's user code, so a value set by the caller before
    // insert does not survive.
    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "单据类型", length = 50)
    private String TB_;

    // This field and UpdateUser_ are overwritten on every insert and every update, so setting them
    // by hand has no lasting effect.
    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "更新人员", length = 50)
    private String UpdateUser_;

    public enum PayTypeEnum {
        企业, 个人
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

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public String getSupAccountNo_() {
        return SupAccountNo_;
    }

    public void setSupAccountNo_(String SupAccountNo_) {
        this.SupAccountNo_ = SupAccountNo_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getSupAccountBank_() {
        return SupAccountBank_;
    }

    public void setSupAccountBank_(String SupAccountBank_) {
        this.SupAccountBank_ = SupAccountBank_;
    }

    public String getSupPayeeName_() {
        return SupPayeeName_;
    }

    public void setSupPayeeName_(String SupPayeeName_) {
        this.SupPayeeName_ = SupPayeeName_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Datetime getDueDate_() {
        return DueDate_;
    }

    public void setDueDate_(Datetime DueDate_) {
        this.DueDate_ = DueDate_;
    }

    public String getObjName_() {
        return ObjName_;
    }

    public void setObjName_(String ObjName_) {
        this.ObjName_ = ObjName_;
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

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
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

    /** A new application records who entered it (建档人员) and who last changed it (更新人员). */
    @Override
    public void onInsertPost(IHandle handle) {
        // super runs before the stamps, so anything the base hook writes to these fields is
        // replaced.
        super.onInsertPost(handle);
        AppUser_ = handle.getUserCode();
        // Reuses the update hook so that a new row also gets UpdateUser_ and UpdateDate_; without
        // this call both would stay as the caller left them on insert. The base class's update
        // hook thus runs on inserts as well.
        onUpdatePost(handle);
    }

    // Runs on each update and, through onInsertPost, on each insert. UpdateDate_ gets a new
    // Datetime for the current time on every call.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }
}
