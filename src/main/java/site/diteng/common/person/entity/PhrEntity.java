/*
 * Maps the phr table for the framework's entity layer: one row per code within a corp, with
 * department, bank account, mobile, accounting object code, position, entry date and work status.
 * The index and key lists name columns by field name, while each @Column name carries a Chinese
 * caption. Rows are found either by UID_ or by the unique pair CorpNo_ and Code_.
 */
package site.diteng.common.person.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
@Table(name = PhrEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PhrEntity extends CustomEntity {
    // Referenced by @Table, so the table name is held only here.
    public static final String TABLE = "phr";

    // Left unset on a new instance, so the boxed value reads null until it is filled.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "名称", length = 80)
    private String Name_;

    // Stored as a plain code of up to 30 characters; no foreign key is declared on it.
    @Column(name = "部门代码", length = 30)
    private String DeptCode_;

    @Column(name = "账户银行", length = 50)
    private String AccountBank_;

    @Column(name = "账户编号", length = 30)
    private String AccountNo_;

    @Column(name = "手机", length = 50)
    private String Mobile_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    @Column(name = "职位", length = 50)
    private String Position_;

    // FastDate over a date column, so only the day is kept, with no time of day.
    @Column(name = "入职日期", columnDefinition = "date")
    private FastDate EntryDate_;

    // Boxed Integer, so an unset status reads as null rather than 0.
    @Column(name = "工作状态", length = 11)
    private Integer WorkStatus_;

    // The getters and setters below pass fields through unchanged, with no conversion or null
    // checks.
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getAccountBank_() {
        return AccountBank_;
    }

    public void setAccountBank_(String AccountBank_) {
        this.AccountBank_ = AccountBank_;
    }

    public String getAccountNo_() {
        return AccountNo_;
    }

    public void setAccountNo_(String AccountNo_) {
        this.AccountNo_ = AccountNo_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getPosition_() {
        return Position_;
    }

    public void setPosition_(String Position_) {
        this.Position_ = Position_;
    }

    public FastDate getEntryDate_() {
        return EntryDate_;
    }

    public void setEntryDate_(FastDate EntryDate_) {
        this.EntryDate_ = EntryDate_;
    }

    public Integer getWorkStatus_() {
        return WorkStatus_;
    }

    public void setWorkStatus_(Integer WorkStatus_) {
        this.WorkStatus_ = WorkStatus_;
    }
}
