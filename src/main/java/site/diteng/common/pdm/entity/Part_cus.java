/*
 * Maps a row of table part_cus, which ties a product code PartCode_ to a customer CusCode_ within
 * a corp and keeps the customer's own corp number and part number with it. The unique index IX_key
 * and the entity key both span CorpNo_, CusCode_ and PartCode_, so each customer has at most one
 * row per product in a corp.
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
@Table(name = Part_cus.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,CusCode_,PartCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "CusCode_", "PartCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Part_cus extends CustomEntity {
    public static final String TABLE = "part_cus";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "客户代码", length = 30)
    private String CusCode_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    // Its length of 10 is the same as CorpNo_.
    @Column(name = "客户公司编号", length = 10)
    private String CusCorpNo_;

    // At 50, this column is longer than the 30 allowed for PartCode_.
    @Column(name = "客户料号", length = 50)
    private String CusPart_;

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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getCusCorpNo_() {
        return CusCorpNo_;
    }

    public void setCusCorpNo_(String CusCorpNo_) {
        this.CusCorpNo_ = CusCorpNo_;
    }

    public String getCusPart_() {
        return CusPart_;
    }

    public void setCusPart_(String CusPart_) {
        this.CusPart_ = CusPart_;
    }
}
