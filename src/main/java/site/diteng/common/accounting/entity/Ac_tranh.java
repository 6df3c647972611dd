/*
 * Maps one row of AC_TranH: per company and document number, a BusNo_, a document date, a
 * LeftTBNo_ value and an integer status. IX_key and EntityKey both use CorpNo_ and TBNo_, so each
 * document number appears once per company. Ac_tranb uses these same two fields as the first part
 * of its own key and adds It_. Only getters and setters are present.
 */
package site.diteng.common.accounting.entity;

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
@Table(name = Ac_tranh.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Ac_tranh extends CustomEntity {
    public static final String TABLE = "AC_TranH";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "BusNo", length = 30)
    private String BusNo_;

    // TBDate_ sits on a datetime column, so it keeps the time of day as well as the date.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // LeftTBNo_ has the same length as TBNo_ but belongs to no key or index. Nothing here stops
    // several rows from holding the same value, or a value that matches no row.
    @Column(name = "LeftTBNo", length = 30)
    private String LeftTBNo_;

    // Status_ is a plain Integer rather than an enum, so any number, or null, can be stored. The
    // set of meaningful codes is not defined in this class.
    @Column(name = "状态", length = 11)
    private Integer Status_;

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

    public String getBusNo_() {
        return BusNo_;
    }

    public void setBusNo_(String BusNo_) {
        this.BusNo_ = BusNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getLeftTBNo_() {
        return LeftTBNo_;
    }

    public void setLeftTBNo_(String LeftTBNo_) {
        this.LeftTBNo_ = LeftTBNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }
}
