/*
 * Maps t_cus_ar_bill, one row per corp_no_, ym_ and cus_code_ as IX_key and EntityKey require. The
 * row holds a customer's figures for one year-month: opening, in and out amounts, and the amount
 * in the reply. It also holds the reply's status, type and message, the send date, three sign
 * fields, three remarks, a review user and child_corp_no_. The reply status is typed by
 * ReplyStatusEnum and the reply type by ReplyTypeEnum, both nested here.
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
import site.diteng.common.ar.entity.CusARBillEntity.ReplyStatusEnum;
import site.diteng.common.ar.entity.CusARBillEntity.ReplyTypeEnum;

@Component
@Entity
@Table(name = CusARBillEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,cus_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "cus_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CusARBillEntity extends CustomEntity {
    public static final String TABLE = "t_cus_ar_bill";

    // Generated by the database; lookups by the business key go through IX_key instead.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Same key shape as AcCrInitEntity: corp, a year-month string of up to 50 characters, then the
    // customer code.
    @Column(name = "年月", length = 50)
    private String ym_;

    @Column(name = "客户代码", length = 30)
    private String cus_code_;

    // Typed with ReplyStatusEnum, declared with length 11 like the integer columns.
    @Column(name = "回复状态", length = 11)
    private ReplyStatusEnum reply_status_;

    // Same length as corp_no_ but not part of the key. Rows for different child corps under one
    // corp_no_, ym_ and cus_code_ therefore cannot both exist.
    @Column(name = "child_corp_no", length = 10)
    private String child_corp_no_;

    // init_amount_, in_amount_, out_amount_ and reply_amount_ are Doubles with scale 4; this class
    // computes none of them from the others.
    @Column(name = "期初金额", precision = 18, scale = 4)
    private Double init_amount_;

    @Column(name = "业务签核", length = 50)
    private String business_sign_;

    @Column(name = "回复金额", precision = 18, scale = 4)
    private Double reply_amount_;

    // Only 50 characters, far shorter than the 255 of each remark field.
    @Column(name = "reply_msg", length = 50)
    private String reply_msg_;

    @Column(name = "回复类型", length = 11)
    private ReplyTypeEnum reply_type_;

    // A Datetime in a datetime column; null until something sets it.
    @Column(name = "send_date", columnDefinition = "datetime")
    private Datetime send_date_;

    // sign_, business_sign_ and acc_sign_ are plain strings of up to 50 characters; nothing in
    // this class checks their content.
    @Column(name = "签核", length = 50)
    private String sign_;

    @Column(name = "入金额", precision = 18, scale = 4)
    private Double in_amount_;

    @Column(name = "出金额", precision = 18, scale = 4)
    private Double out_amount_;

    @Column(name = "科目签核", length = 50)
    private String acc_sign_;

    @Column(name = "备注2", length = 255)
    private String remark2_;

    @Column(name = "备注3", length = 255)
    private String remark3_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "review_user", length = 50)
    private String review_user_;

    // Five states in declaration order, with ordinals 0 (未回复) through 4 (已回复); adding one in the
    // middle shifts every later ordinal.
    public enum ReplyStatusEnum {
        未回复, 业务代签, 主管审核, 财务复核, 已回复
    }

    // Two constants: 本期账款核对正确 has ordinal 0 and 本期账款核对有误 has ordinal 1.
    public enum ReplyTypeEnum {
        本期账款核对正确, 本期账款核对有误
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public String getCus_code_() {
        return cus_code_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public ReplyStatusEnum getReply_status_() {
        return reply_status_;
    }

    public void setReply_status_(ReplyStatusEnum reply_status_) {
        this.reply_status_ = reply_status_;
    }

    public String getChild_corp_no_() {
        return child_corp_no_;
    }

    public void setChild_corp_no_(String child_corp_no_) {
        this.child_corp_no_ = child_corp_no_;
    }

    public Double getInit_amount_() {
        return init_amount_;
    }

    public void setInit_amount_(Double init_amount_) {
        this.init_amount_ = init_amount_;
    }

    public String getBusiness_sign_() {
        return business_sign_;
    }

    public void setBusiness_sign_(String business_sign_) {
        this.business_sign_ = business_sign_;
    }

    public Double getReply_amount_() {
        return reply_amount_;
    }

    public void setReply_amount_(Double reply_amount_) {
        this.reply_amount_ = reply_amount_;
    }

    public String getReply_msg_() {
        return reply_msg_;
    }

    public void setReply_msg_(String reply_msg_) {
        this.reply_msg_ = reply_msg_;
    }

    public ReplyTypeEnum getReply_type_() {
        return reply_type_;
    }

    public void setReply_type_(ReplyTypeEnum reply_type_) {
        this.reply_type_ = reply_type_;
    }

    public Datetime getSend_date_() {
        return send_date_;
    }

    public void setSend_date_(Datetime send_date_) {
        this.send_date_ = send_date_;
    }

    public String getSign_() {
        return sign_;
    }

    public void setSign_(String sign_) {
        this.sign_ = sign_;
    }

    public Double getIn_amount_() {
        return in_amount_;
    }

    public void setIn_amount_(Double in_amount_) {
        this.in_amount_ = in_amount_;
    }

    public Double getOut_amount_() {
        return out_amount_;
    }

    public void setOut_amount_(Double out_amount_) {
        this.out_amount_ = out_amount_;
    }

    public String getAcc_sign_() {
        return acc_sign_;
    }

    public void setAcc_sign_(String acc_sign_) {
        this.acc_sign_ = acc_sign_;
    }

    public String getRemark2_() {
        return remark2_;
    }

    public void setRemark2_(String remark2_) {
        this.remark2_ = remark2_;
    }

    public String getRemark3_() {
        return remark3_;
    }

    public void setRemark3_(String remark3_) {
        this.remark3_ = remark3_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getReview_user_() {
        return review_user_;
    }

    public void setReview_user_(String review_user_) {
        this.review_user_ = review_user_;
    }
}
