/*
 * Maps a row of table PartInfo, the product record of a corp: its code, text fields, a
 * classification, unit price and formula figures, and three free category columns. A product is
 * identified by CorpNo_ and Code_, which form both the unique index IX_key and the entity key,
 * next to the generated UID_. The names Desc_ and Spec_ match the fields that DescSpecField reads
 * by default, so rows loaded from here can be shown by it unchanged.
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
@Table(name = PartinfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PartinfoEntity extends CustomEntity {
    public static final String TABLE = "PartInfo";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Within a corp this is the product's identity, limited to 30 characters.
    @Column(name = "代码", length = 30)
    private String Code_;

    // At 255 characters this is the widest text column of the table, while Spec_ allows only 80.
    @Column(name = "品名", length = 255)
    private String Desc_;

    @Column(name = "规格", length = 80)
    private String Spec_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    @Column(name = "供应商代码", length = 30)
    private String SupCode_;

    // An Integer, so unlike the Class1_ to Class3_ text columns it holds a number.
    @Column(name = "分类", length = 11)
    private Integer Classify_;

    // Java keeps the value as a binary Double, while the column is declared with precision 18 and
    // scale 4, so at most four decimals are stored, for example 12.3456.
    @Column(name = "入单价", precision = 18, scale = 4)
    private Double InUP_;

    @Column(name = "配方级别", length = 11)
    private Integer BomLevel_;

    // Declared with the same precision 18 and scale 4 as InUP_.
    @Column(name = "超出比例", precision = 18, scale = 4)
    private Double OverScale_;

    // Class1_, Class2_ and Class3_ are free text of up to 50 characters each.
    @Column(name = "类别1", length = 50)
    private String Class1_;

    @Column(name = "类别2", length = 50)
    private String Class2_;

    @Column(name = "类别3", length = 50)
    private String Class3_;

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

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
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

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public Integer getClassify_() {
        return Classify_;
    }

    public void setClassify_(Integer Classify_) {
        this.Classify_ = Classify_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    public void setInUP_(Double InUP_) {
        this.InUP_ = InUP_;
    }

    public Integer getBomLevel_() {
        return BomLevel_;
    }

    public void setBomLevel_(Integer BomLevel_) {
        this.BomLevel_ = BomLevel_;
    }

    public Double getOverScale_() {
        return OverScale_;
    }

    public void setOverScale_(Double OverScale_) {
        this.OverScale_ = OverScale_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String Class1_) {
        this.Class1_ = Class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String Class2_) {
        this.Class2_ = Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String Class3_) {
        this.Class3_ = Class3_;
    }
}
