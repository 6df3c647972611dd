/*
 * Maps one row of BOMH: a document head identified within a company by TBNo_. It carries the
 * creating user, a status, a customer code, a management number, a remark, a document date and a
 * Final_ flag, each reached through a getter and setter pair. Nothing here checks values, so any
 * value, including null, is kept as given.
 */
package site.diteng.common.pdm.entity;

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
@Table(name = BomHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BomHEntity extends CustomEntity {
    public static final String TABLE = "BOMH";

    // Filled on insert through @GeneratedValue; a new instance starts with null here.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "状态", length = 11)
    private Integer Status_;

    @Column(name = "客户代码", length = 30)
    private String CusCode_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    // Declared with length 255; the setter does not shorten a longer value.
    @Column(name = "备注", length = 255)
    private String Remark_;

    // Stored in a datetime column through the library's Datetime type.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // A boxed Boolean, so on a new instance it is null rather than false. Code that unboxes it
    // must allow for that case.
    @Column(name = "确认否", length = 1)
    private Boolean Final_;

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

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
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

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
