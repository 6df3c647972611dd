/*
 * Maps the table StockNum, whose name differs from the class name Stocknum in the case of one
 * letter, and holds a stock figure for each corp, YM_ and PartCode_. The unique IX_key index and
 * @EntityKey span those three fields, so a part has at most one row per YM_ value within a corp.
 */
package site.diteng.common.stock.entity;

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
@Table(name = Stocknum.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_,PartCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_", "PartCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Stocknum extends CustomEntity {
    public static final String TABLE = "StockNum";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "年月", length = 50)
    private String YM_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    // Declared with precision 18 and scale 4, so a stored value keeps four decimals, as in
    // 12.3456. The Java side is a Double, which cannot hold some decimals such as 0.1 exactly and
    // is null when unset.
    @Column(name = "库存", precision = 18, scale = 4)
    private Double Stock_;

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

    public String getYM_() {
        return YM_;
    }

    public void setYM_(String YM_) {
        this.YM_ = YM_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }
}
