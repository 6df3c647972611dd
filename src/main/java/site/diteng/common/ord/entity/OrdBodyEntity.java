/*
 * Maps the lines of an order body (table OrdB) to an entity. A line is identified by corp,
 * document number and line sequence It_, as both the unique IX_key index and the entity key
 * declare, while UID_ is a separate generated primary key. The fields are reached through plain
 * getters and setters.
 */
package site.diteng.common.ord.entity;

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
@Table(name = OrdBodyEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class OrdBodyEntity extends CustomEntity {
    // The @Table annotation refers to this constant, so the table name lives in one place.
    public static final String TABLE = "OrdB";

    // Generated on insert. Within a corp's document, a line is found by the IX_key triple rather
    // than by UID_.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "单序", length = 11)
    private Integer It_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "MK结案", length = 50)
    private String MKFinish_;

    // Stored as a decimal with 4 places after the point and read back as a Double.
    @Column(name = "制造数量", precision = 18, scale = 4)
    private Double MakeNum_;

    // The two states of a line's MK closing: not closed and closed. MKFinish_ itself is kept as
    // text of up to 50 characters.
    public enum MKFinishEnum {
        未结案, 已结案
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

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getMKFinish_() {
        return MKFinish_;
    }

    public void setMKFinish_(String MKFinish_) {
        this.MKFinish_ = MKFinish_;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public void setMakeNum_(Double MakeNum_) {
        this.MakeNum_ = MakeNum_;
    }
}
