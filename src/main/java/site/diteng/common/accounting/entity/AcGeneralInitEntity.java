/*
 * Maps one row of ac_general_init: an amount held per corp, year-month and account, with a debit
 * or credit side, a general object code, separate bank, customer, department, personnel, item and
 * supplier object codes, a confirmation flag and a remark. Apart from the nested DrCrType enum,
 * the class holds only fields and their accessors. Every field is a boxed type, so an unset column
 * reads as null rather than false or zero.
 */
package site.diteng.common.accounting.entity;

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
 * Corp, year-month and account form both the unique IX_key and the EntityKey, so a month has one
 * row per account. ObjCode_ and the other object codes are not part of the key, so two rows for
 * the same account that differ only in object code collide on the index.
 */
@Component
@Entity
@Table(name = AcGeneralInitEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_,AccCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_", "AccCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcGeneralInitEntity extends CustomEntity {
    public static final String TABLE = "ac_general_init";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // YM_ is a string of up to 50 characters rather than a number, so months compare as text.
    @Column(name = "年月", length = 50)
    private String YM_;

    @Column(name = "科目代码", length = 30)
    private String AccCode_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // Amount_ is a Java Double but is declared with precision 18 and scale 4, so the stored value
    // keeps at most four decimals; for example, 12.34567 is stored to four places.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    // AccBaseImpl gives the voucher-line side as accDr false and accCr true. Because DrCr_ is a
    // boxed Boolean, it can also be null, which is neither value.
    @Column(name = "借方应收单", length = 1)
    private Boolean DrCr_;

    @Column(name = "银行对象代码", length = 30)
    private String BankObjCode_;

    @Column(name = "客户对象代码", length = 30)
    private String CusObjCode_;

    @Column(name = "部门对象代码", length = 30)
    private String DeptObjCode_;

    @Column(name = "人事对象代码", length = 30)
    private String HrObjCode_;

    @Column(name = "项目对象代码", length = 30)
    private String ItemObjCode_;

    @Column(name = "供应商对象代码", length = 30)
    private String SupObjCode_;

    @Column(name = "确认否", length = 1)
    private Boolean Final_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // The constants are declared debit then credit, so their ordinals 0 and 1 line up with accDr
    // false and accCr true; nothing in this class converts between the enum and DrCr_.
    public enum DrCrType {
        借, 贷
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

    public String getYM_() {
        return YM_;
    }

    public void setYM_(String YM_) {
        this.YM_ = YM_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public void setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Boolean getDrCr_() {
        return DrCr_;
    }

    public void setDrCr_(Boolean DrCr_) {
        this.DrCr_ = DrCr_;
    }

    public String getBankObjCode_() {
        return BankObjCode_;
    }

    public void setBankObjCode_(String BankObjCode_) {
        this.BankObjCode_ = BankObjCode_;
    }

    public String getCusObjCode_() {
        return CusObjCode_;
    }

    public void setCusObjCode_(String CusObjCode_) {
        this.CusObjCode_ = CusObjCode_;
    }

    public String getDeptObjCode_() {
        return DeptObjCode_;
    }

    public void setDeptObjCode_(String DeptObjCode_) {
        this.DeptObjCode_ = DeptObjCode_;
    }

    public String getHrObjCode_() {
        return HrObjCode_;
    }

    public void setHrObjCode_(String HrObjCode_) {
        this.HrObjCode_ = HrObjCode_;
    }

    public String getItemObjCode_() {
        return ItemObjCode_;
    }

    public void setItemObjCode_(String ItemObjCode_) {
        this.ItemObjCode_ = ItemObjCode_;
    }

    public String getSupObjCode_() {
        return SupObjCode_;
    }

    public void setSupObjCode_(String SupObjCode_) {
        this.SupObjCode_ = SupObjCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
