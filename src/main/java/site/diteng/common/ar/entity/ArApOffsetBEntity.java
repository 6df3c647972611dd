/*
 * Maps the lines of an offset document in t_arap_offsetb, each carrying one amount. Lines are
 * keyed by corp_no_, tb_no_ and the line number it_, and the first two match the key of
 * ArApOffsetHEntity, so a head and its lines share corp and document number. IX_key makes each
 * (corp_no_, tb_no_, it_) triple unique.
 */
package site.diteng.common.ar.entity;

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
@Table(name = ArApOffsetBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ArApOffsetBEntity extends CustomEntity {
    // The table that @Table on this class reads.
    public static final String TABLE = "t_arap_offsetb";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // Line number inside one document; two lines of the same corp and document may not repeat it.
    @Column(name = "单序", length = 11)
    private Integer it_;

    // Precision 18 and scale 4, so four decimal places are kept in the column.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }
}
