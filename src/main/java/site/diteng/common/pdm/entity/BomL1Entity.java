/*
 * Maps one row of BOML1: quantities, a loss value and a rate tied to a document number and a part
 * code within a company, reached through getters and setters. The unique IX_key covers only
 * CorpNo_ and TBNo_, so the table holds at most one such row per document in a company.
 */
package site.diteng.common.pdm.entity;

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
@Table(name = BomL1Entity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BomL1Entity extends CustomEntity {
    public static final String TABLE = "BOML1";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    // Like BaseNum_ and LoseRate_, this is a boxed Double declared with precision 18 and scale 4.
    // It is null until set, so unboxing an unset value throws NullPointerException.
    @Column(name = "辅助数量", precision = 18, scale = 4)
    private Double AssNum_;

    @Column(name = "基础数量", precision = 18, scale = 4)
    private Double BaseNum_;

    // Held as text with length 50, unlike LoseRate_, which is numeric.
    @Column(name = "固定损失", length = 50)
    private String FixedLoss_;

    @Column(name = "丢失汇率", precision = 18, scale = 4)
    private Double LoseRate_;

    // Not indexed here, so a lookup by part code alone is not covered by the declared indexes.
    @Column(name = "商品编号", length = 30)
    private String PartCode_;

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

    public Double getAssNum_() {
        return AssNum_;
    }

    public void setAssNum_(Double AssNum_) {
        this.AssNum_ = AssNum_;
    }

    public Double getBaseNum_() {
        return BaseNum_;
    }

    public void setBaseNum_(Double BaseNum_) {
        this.BaseNum_ = BaseNum_;
    }

    public String getFixedLoss_() {
        return FixedLoss_;
    }

    public void setFixedLoss_(String FixedLoss_) {
        this.FixedLoss_ = FixedLoss_;
    }

    public Double getLoseRate_() {
        return LoseRate_;
    }

    public void setLoseRate_(Double LoseRate_) {
        this.LoseRate_ = LoseRate_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }
}
