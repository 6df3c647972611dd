/*
 * Maps the MySQL table supinfo of suppliers, one row per corp and Code_, enforced by the unique
 * IX_key and the entity key. TAppSupInfo reads this table and adds rows to it. On a new row it
 * sets CorpNo_, Code_, ShortName_, Name_, TaxRate_, and Disable_ as false. The other fields hold
 * the supplier's currency, bank account, related corp, object, salesperson, day counts and mobile
 * number.
 */
package site.diteng.common.scm.entity;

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

/**
 * The table has two unique indexes: the generated UID_ and the pair CorpNo_ and Code_.
 */
@Component
@Entity
@Table(name = SupInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class SupInfoEntity extends CustomEntity {
    // @Table uses this constant. TAppSupInfo names the same table in its SQL directly.
    public static final String TABLE = "supinfo";

    // This generated surrogate id is separate from the corp and code key.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Codes made by TAppSupInfo.Append are S followed by digits, such as S00001. Other codes fit
    // as long as they stay within 30 characters and are unique per corp.
    @Column(name = "代码", length = 30)
    private String Code_;

    // Required by TAppSupInfo.Append. Name_ takes this value when no name is given.
    @Column(name = "简称", length = 80)
    private String ShortName_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "币别", length = 50)
    private String Currency_;

    @Column(name = "供应商账户银行", length = 50)
    private String SupAccountBank_;

    @Column(name = "供应商账户编号", length = 30)
    private String SupAccountNo_;

    // Stored with 4 places after the point. TAppSupInfo.Append writes whatever TaxRate_ it
    // receives.
    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    // Up to 10 characters, the same length as CorpNo_.
    @Column(name = "关联公司", length = 10)
    private String VineCorp_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    @Column(name = "业务人员", length = 30)
    private String SalesCode_;

    // ApDay_ and PayDays_ are separate integer day counts with no default here.
    @Column(name = "应付天数", length = 11)
    private Integer ApDay_;

    @Column(name = "对象类型", length = 11)
    private Integer ObjType_;

    @Column(name = "付款天数", length = 11)
    private Integer PayDays_;

    @Column(name = "手机", length = 50)
    private String Mobile_;

    // A Boolean flag. TAppSupInfo.Append writes false for new suppliers.
    @Column(name = "停用", length = 1)
    private Boolean Disable_;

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

    public String getSupAccountBank_() {
        return SupAccountBank_;
    }

    public void setSupAccountBank_(String SupAccountBank_) {
        this.SupAccountBank_ = SupAccountBank_;
    }

    public String getSupAccountNo_() {
        return SupAccountNo_;
    }

    public void setSupAccountNo_(String SupAccountNo_) {
        this.SupAccountNo_ = SupAccountNo_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public Integer getApDay_() {
        return ApDay_;
    }

    public void setApDay_(Integer ApDay_) {
        this.ApDay_ = ApDay_;
    }

    public Integer getObjType_() {
        return ObjType_;
    }

    public void setObjType_(Integer ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public Integer getPayDays_() {
        return PayDays_;
    }

    public void setPayDays_(Integer PayDays_) {
        this.PayDays_ = PayDays_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
