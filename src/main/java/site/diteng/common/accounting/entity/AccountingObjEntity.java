/*
 * Maps one row of ac_accounting_obj: per company, a code with a name, a remark, a used_ value and
 * an obj_type_. IX_key and EntityKey both use corp_no_ and code_, so a code occurs at most once
 * per company whatever its type. The same code therefore cannot be registered under two object
 * types. Only getters and setters are present.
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
import site.diteng.common.accounting.entity.AccountingObjEntity.ObjTypeEnum;
import site.diteng.common.accounting.entity.AccountingObjEntity.ObjUsedEnum;

@Component
@Entity
@Table(name = AccountingObjEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,code_", unique = true) })
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AccountingObjEntity extends CustomEntity {
    public static final String TABLE = "ac_accounting_obj";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // code_ has the same 30-character limit as the obj_code_ fields of AcTemplateEntity and
    // AcTranDraftEntity. Nothing here enforces a match between them.
    @Column(name = "代码", length = 30)
    private String code_;

    @Column(name = "名称", length = 80)
    private String name_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "使用", length = 11)
    private ObjUsedEnum used_;

    // obj_type_ is outside the key, so changing it keeps the same row identity. It may be null
    // until a caller sets it.
    @Column(name = "对象类型", length = 11)
    private ObjTypeEnum obj_type_;

    // Five object types. Appending any new constant after 部门 keeps the existing constants at their
    // current positions.
    public enum ObjTypeEnum {
        客户, 银行, 供应商, 员工, 部门
    }

    // The constants run 未使用 then 使用中, the reverse of ItemUsedEnum, so the two enums cannot be
    // converted into each other by position.
    public enum ObjUsedEnum {
        未使用, 使用中
    }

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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public ObjUsedEnum getUsed_() {
        return used_;
    }

    public void setUsed_(ObjUsedEnum used_) {
        this.used_ = used_;
    }

    public ObjTypeEnum getObj_type_() {
        return obj_type_;
    }

    public void setObj_type_(ObjTypeEnum obj_type_) {
        this.obj_type_ = obj_type_;
    }
}
