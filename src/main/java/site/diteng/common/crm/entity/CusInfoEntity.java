/*
 * Maps one row of the cusinfo table on MySQL, unique per company by CorpNo_ plus Code_. Each row
 * carries names, currency, sales and tax settings, contact details, two day counts and two Boolean
 * flags. Every method is a plain getter or setter with no defaults or checks, so unset fields are
 * written as null. A nested SalesMode enum lists two constants, but SalesMode_ itself is an
 * Integer and nothing in the class converts between them.
 */
package site.diteng.common.crm.entity;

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
@Table(name = CusInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CusInfoEntity extends CustomEntity {
    public static final String TABLE = "cusinfo";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "简称", length = 80)
    private String ShortName_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    // SalesMode_ is stored as an Integer, not as the nested enum; any mapping between the two
    // happens outside this class.
    @Column(name = "业务模式", length = 11)
    private Integer SalesMode_;

    @Column(name = "对象类型", length = 50)
    private String ObjType_;

    @Column(name = "业务人员", length = 30)
    private String SalesCode_;

    // TaxRate_ has no default here, unlike the charge header entity whose insert hook turns a null
    // TaxRate_ into 0.0, so readers must handle null.
    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // ArDay_ and MonthDay_ are nullable Integers with no range check; zero, negative or null
    // values are stored as given.
    @Column(name = "应收天数", length = 11)
    private Integer ArDay_;

    @Column(name = "手机", length = 50)
    private String Mobile_;

    @Column(name = "月天数", length = 11)
    private Integer MonthDay_;

    @Column(name = "联系人", length = 50)
    private String Contact_;

    @Column(name = "委托代码", length = 30)
    private String EntrustCode_;

    @Column(name = "业务区域", length = 50)
    private String SalesArea_;

    @Column(name = "税号", length = 30)
    private String TaxNo_;

    @Column(name = "关联公司", length = 10)
    private String VineCorp_;

    // Disable_ and Final_ are nullable Booleans with three states. Unboxing a null one into a
    // boolean throws a NullPointerException, while Boolean.TRUE.equals treats null as false.
    @Column(name = "停用", length = 1)
    private Boolean Disable_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    // Unlike its neighbours, this column label is the field name without its trailing underscore,
    // and it has the same length of 10 as CorpNo_.
    @Column(name = "sub_corp_no", length = 10)
    private String sub_corp_no_;

    // The constants keep their declaration order, so ordinal() gives 0 for 批发模式 and 1 for 零售模式.
    // Reordering them changes those values for any code that relies on ordinals.
    public enum SalesMode {
        批发模式, 零售模式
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Integer getSalesMode_() {
        return SalesMode_;
    }

    public void setSalesMode_(Integer SalesMode_) {
        this.SalesMode_ = SalesMode_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Integer getArDay_() {
        return ArDay_;
    }

    public void setArDay_(Integer ArDay_) {
        this.ArDay_ = ArDay_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public Integer getMonthDay_() {
        return MonthDay_;
    }

    public void setMonthDay_(Integer MonthDay_) {
        this.MonthDay_ = MonthDay_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String Contact_) {
        this.Contact_ = Contact_;
    }

    public String getEntrustCode_() {
        return EntrustCode_;
    }

    public void setEntrustCode_(String EntrustCode_) {
        this.EntrustCode_ = EntrustCode_;
    }

    public String getSalesArea_() {
        return SalesArea_;
    }

    public void setSalesArea_(String SalesArea_) {
        this.SalesArea_ = SalesArea_;
    }

    public String getTaxNo_() {
        return TaxNo_;
    }

    public void setTaxNo_(String TaxNo_) {
        this.TaxNo_ = TaxNo_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getSub_corp_no_() {
        return sub_corp_no_;
    }

    public void setSub_corp_no_(String sub_corp_no_) {
        this.sub_corp_no_ = sub_corp_no_;
    }
}
