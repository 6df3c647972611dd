/*
 * Maps the cpbillb table, which holds the lines of an AP statement: one row per company, statement
 * number and line number. Each line carries its source document, amounts by kind, an AP status and
 * a confirmation flag. The getters and setters only hold the values. Lines are found by CorpNo_,
 * TBNo_ and It_, the same three columns that key the cpbillh table.
 */
package site.diteng.common.ap.entity;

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

@Component
@Entity
@Table(name = CPBillBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CPBillBEntity extends CustomEntity {
    public static final String TABLE = "cpbillb";

    // The value is generated on insert, so new rows leave it null.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // The statement number, at most 30 characters. cpbillh rows carry a column of the same name
    // and length.
    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // The line number, the last part of the key. It is a wrapper Integer, so an unsaved line may
    // hold null until it is set.
    @Column(name = "单序", length = 11)
    private Integer It_;

    // Each amount field here has 18 digits with 4 decimals and is a wrapper Double. An unset
    // amount reads as null, not 0, and unboxing it throws NullPointerException.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // SrcNo_ and SrcTB_ together name the document the line came from. SrcTB_ holds a type name of
    // up to 50 characters.
    @Column(name = "来源单号", length = 30)
    private String SrcNo_;

    @Column(name = "来源单别", length = 50)
    private String SrcTB_;

    @Column(name = "增加金额", precision = 18, scale = 4)
    private Double AddAmount_;

    @Column(name = "减少金额", precision = 18, scale = 4)
    private Double ReduceAmount_;

    // The AP status is typed as the nested enum below and sits in a column sized like an integer.
    @Column(name = "应付状态", length = 11)
    private APStatusEnum APStatus_;

    @Column(name = "税额金额", precision = 18, scale = 4)
    private Double TaxAmount_;

    @Column(name = "对账金额", precision = 18, scale = 4)
    private Double BillAmount_;

    @Column(name = "未金额", precision = 18, scale = 4)
    private Double NotAmount_;

    @Column(name = "原值金额", precision = 18, scale = 4)
    private Double OriginalAmount_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "摘要", length = 255)
    private String Subject_;

    // A Boolean in a one-character column. It can be null when never set.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    // The status values a line can carry. Code that reads the column as a number depends on the
    // order of these constants.
    public enum APStatusEnum {
        待冲账, 已冲账, 自动冲账, 已请付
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

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public String getSrcTB_() {
        return SrcTB_;
    }

    public void setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
    }

    public Double getAddAmount_() {
        return AddAmount_;
    }

    public void setAddAmount_(Double AddAmount_) {
        this.AddAmount_ = AddAmount_;
    }

    public Double getReduceAmount_() {
        return ReduceAmount_;
    }

    public void setReduceAmount_(Double ReduceAmount_) {
        this.ReduceAmount_ = ReduceAmount_;
    }

    public APStatusEnum getAPStatus_() {
        return APStatus_;
    }

    public void setAPStatus_(APStatusEnum APStatus_) {
        this.APStatus_ = APStatus_;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public void setTaxAmount_(Double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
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

    public Double getOriginalAmount_() {
        return OriginalAmount_;
    }

    public void setOriginalAmount_(Double OriginalAmount_) {
        this.OriginalAmount_ = OriginalAmount_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
