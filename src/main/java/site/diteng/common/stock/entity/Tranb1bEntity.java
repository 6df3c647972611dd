/*
 * Maps one line of a TranB1B document: each row belongs to the TranB1H head with the same CorpNo_
 * and TBNo_, and It_ numbers the lines within it. TAppInOutBalanceAnalysis joins the two tables on
 * exactly that pair. It sums Num_ per PartCode_ into OutNum_, counting only heads of type BC with
 * Status_ 1. The class holds the TABLE constant and column fields with plain getters and setters;
 * any further behaviour comes from CustomEntity and the annotations.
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
import site.diteng.common.ar.entity.BillStatusEnum;

/**
 * There are two unique indexes: one on UID_ alone and one on CorpNo_+TBNo_+It_, which is also the
 * entity key. A line number can therefore occur only once per document per company, so adding a
 * line needs an It_ not yet used in that document.
 */
@Component
@Entity
@Table(name = Tranb1bEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Tranb1bEntity extends CustomEntity {
    // The @Table annotation reads this constant. The balance analysis writes the literal TranB1B
    // into its SQL instead, so renaming the table means changing both.
    public static final String TABLE = "TranB1B";

    // UID_ is a generated surrogate key with its own unique index. Lookups by business meaning go
    // through CorpNo_, TBNo_ and It_ instead.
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

    @Column(name = "品名", length = 255)
    private String Desc_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    // The balance analysis sums this quantity as OutNum_. It is held as a Double, while the column
    // is declared with 18 digits, 4 of them after the point.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "原币单价", precision = 18, scale = 4)
    private Double OriUP_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    @Column(name = "规格", length = 80)
    private String Spec_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "对账状态", length = 11)
    private BillStatusEnum BillStatus_;

    @Column(name = "仓别", length = 30)
    private String CWCode_;

    // SpareNum_ is kept apart from Num_. The balance analysis sums only Num_, so spare quantities
    // do not enter its stock figures.
    @Column(name = "备品数量", precision = 18, scale = 4)
    private Double SpareNum_;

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

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public BillStatusEnum getBillStatus_() {
        return BillStatus_;
    }

    public void setBillStatus_(BillStatusEnum BillStatus_) {
        this.BillStatus_ = BillStatus_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }
}
