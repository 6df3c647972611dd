/*
 * Maps one row of AccType2 for each company and Code_. Besides a name, a parent code and name,
 * level, child count, page format and attribute, it holds an object type and code and the Boolean
 * flags BankCalculate_ through SupCalculate_. The unique IX_key on CorpNo_ and Code_ backs the
 * EntityKey, so a key lookup finds at most one row. objTypeMap builds the choices for ObjType_
 * from AccountingObjEntity.ObjTypeEnum, adding two fixed entries.
 */
package site.diteng.common.accounting.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = Acctype2Entity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Acctype2Entity extends CustomEntity {
    public static final String TABLE = "AccType2";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Unique only within a company, through IX_key together with CorpNo_.
    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "借方应收单", length = 1)
    private Boolean DrCr_;

    @Column(name = "AssistControl", length = 1)
    private Boolean AssistControl_;

    // objTypeMap offers its choices as string keys such as "-1", so a chosen key has to be parsed
    // to an Integer before it is stored here.
    @Column(name = "对象类型", length = 11)
    private Integer ObjType_;

    @Column(name = "下级", length = 11)
    private Integer Children_;

    @Column(name = "上级名称", length = 80)
    private String PName_;

    @Column(name = "类型", length = 11)
    private Integer Type_;

    @Column(name = "上级代码", length = 30)
    private String PCode_;

    // A plain String of up to 50 characters, not typed with AccPageFormatEnum.
    @Column(name = "AccPageFormat", length = 50)
    private String AccPageFormat_;

    @Column(name = "银行核算", length = 1)
    private Boolean BankCalculate_;

    @Column(name = "客户核算", length = 1)
    private Boolean CusCalculate_;

    @Column(name = "部门核算", length = 1)
    private Boolean DeptCalculate_;

    @Column(name = "人事核算", length = 1)
    private Boolean HrCalculate_;

    @Column(name = "项目核算", length = 1)
    private Boolean ItemCalculate_;

    @Column(name = "级别", length = 11)
    private Integer Level_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    @Column(name = "供应商核算", length = 1)
    private Boolean SupCalculate_;

    @Column(name = "AccAttribute", length = 50)
    private String AccAttribute_;

    // Three page formats. Nothing in this class converts between these constants and
    // AccPageFormat_.
    public enum AccPageFormatEnum {
        三栏式, 数量金额式, 多栏式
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

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public Boolean getDrCr_() {
        return DrCr_;
    }

    public void setDrCr_(Boolean DrCr_) {
        this.DrCr_ = DrCr_;
    }

    public Boolean getAssistControl_() {
        return AssistControl_;
    }

    public void setAssistControl_(Boolean AssistControl_) {
        this.AssistControl_ = AssistControl_;
    }

    public Integer getObjType_() {
        return ObjType_;
    }

    public void setObjType_(Integer ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public Integer getChildren_() {
        return Children_;
    }

    public void setChildren_(Integer Children_) {
        this.Children_ = Children_;
    }

    public String getPName_() {
        return PName_;
    }

    public void setPName_(String PName_) {
        this.PName_ = PName_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer Type_) {
        this.Type_ = Type_;
    }

    public String getPCode_() {
        return PCode_;
    }

    public void setPCode_(String PCode_) {
        this.PCode_ = PCode_;
    }

    public String getAccPageFormat_() {
        return AccPageFormat_;
    }

    public void setAccPageFormat_(String AccPageFormat_) {
        this.AccPageFormat_ = AccPageFormat_;
    }

    public Boolean getBankCalculate_() {
        return BankCalculate_;
    }

    public void setBankCalculate_(Boolean BankCalculate_) {
        this.BankCalculate_ = BankCalculate_;
    }

    public Boolean getCusCalculate_() {
        return CusCalculate_;
    }

    public void setCusCalculate_(Boolean CusCalculate_) {
        this.CusCalculate_ = CusCalculate_;
    }

    public Boolean getDeptCalculate_() {
        return DeptCalculate_;
    }

    public void setDeptCalculate_(Boolean DeptCalculate_) {
        this.DeptCalculate_ = DeptCalculate_;
    }

    public Boolean getHrCalculate_() {
        return HrCalculate_;
    }

    public void setHrCalculate_(Boolean HrCalculate_) {
        this.HrCalculate_ = HrCalculate_;
    }

    public Boolean getItemCalculate_() {
        return ItemCalculate_;
    }

    public void setItemCalculate_(Boolean ItemCalculate_) {
        this.ItemCalculate_ = ItemCalculate_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public void setLevel_(Integer Level_) {
        this.Level_ = Level_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Boolean getSupCalculate_() {
        return SupCalculate_;
    }

    public void setSupCalculate_(Boolean SupCalculate_) {
        this.SupCalculate_ = SupCalculate_;
    }

    public String getAccAttribute_() {
        return AccAttribute_;
    }

    public void setAccAttribute_(String AccAttribute_) {
        this.AccAttribute_ = AccAttribute_;
    }

    /**
     * Auxiliary types an account can carry (ObjType_): -1 全部, -2 项目, and the object types by ordinal.
     */
    public Map<String, String> objTypeMap() {
        // LinkedHashMap keeps insertion order, so the list reads "-1" first, then one key per
        // ObjTypeEnum constant from "0" upward, and "-2" last. With three constants, for example,
        // the keys would run -1, 0, 1, 2, -2.
        Map<String, String> items = new LinkedHashMap<>();
        // Only the two fixed entries go through Lang.as. The enum entries use the constant names
        // as written.
        items.put("-1", Lang.as("全部"));
        for (AccountingObjEntity.ObjTypeEnum item : AccountingObjEntity.ObjTypeEnum.values())
            items.put(String.valueOf(item.ordinal()), item.name());
        // Put last, and it cannot clash with an ordinal because ordinals start at 0.
        items.put("-2", Lang.as("项目"));
        // A new map is built on every call, so a caller that changes it does not affect later
        // calls.
        return items;
    }
}
