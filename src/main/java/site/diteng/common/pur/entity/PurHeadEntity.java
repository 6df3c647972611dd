/*
 * Maps the PurH table for the entity layer: one row per TBNo_ within a corp, holding amount,
 * currency, manage number, print time, remark, supplier code and bill date. Its unique pair
 * CorpNo_ and TBNo_ is also the leading part of PurBodyEntity's key. Accessors pass fields through
 * unchanged.
 */
package site.diteng.common.pur.entity;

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

@Component
@Entity
@Table(name = PurHeadEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PurHeadEntity extends CustomEntity {
    public static final String TABLE = "PurH";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // A Double over a column declared with 18 digits, 4 of them after the point; the Double itself
    // carries no scale.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    // Unlike the other columns, its @Column name is the English word PrintTimes rather than a
    // caption; the Datetime value maps to a datetime column.
    @Column(name = "PrintTimes", columnDefinition = "datetime")
    private Datetime PrintTimes_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // Supplier code of up to 30 characters; no foreign key is declared on it.
    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    // A Datetime over a datetime column, so the bill date keeps a time of day.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // Boxed types throughout, so any unset field reads as null.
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

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public Datetime getPrintTimes_() {
        return PrintTimes_;
    }

    public void setPrintTimes_(Datetime PrintTimes_) {
        this.PrintTimes_ = PrintTimes_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }
}
