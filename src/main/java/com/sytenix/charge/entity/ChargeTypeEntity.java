/*
 * Maps t_charge_type, the expense categories of each company, keyed by company and category code
 * with a generated UID_. Besides the columns and their accessors, it gives a localized fallback
 * category name. After an insert it sets the usage state to 未使用 when none was set. Used_ holds a
 * ChargeTypeUsedEnum, which the enum's own comment says is stored by ordinal, so the position of
 * each constant carries meaning in stored rows.
 */
package com.sytenix.charge.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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

import org.springframework.stereotype.Component;

/**
 * The key fields match the unique IX_key, so a code is unique within one company but may repeat
 * across companies.
 */
@Component
@Entity
@Table(name = ChargeTypeEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargeTypeEntity extends CustomEntity {
    public static final String TABLE = "t_charge_type";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "是否可见", length = 1)
    private Boolean IsVisible_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    @Column(name = "是否特殊类型", length = 1)
    private Boolean IsSpecialType_;

    // Null on a fresh object until onInsertPost gives it 未使用. A value the caller set before insert
    // is left as it is.
    @Column(name = "使用", length = 11)
    private ChargeTypeUsedEnum Used_;

    // Returns 其他费用 through Lang.as. It reads no field, so every instance gives the same name.
    public String defaultChargeName() {
        return Lang.as("其他费用");
    }

    /** Stored as the ordinal: 0 未使用, 1 使用中 (the list's default filter), 2 已停用 (name locked). */
    public enum ChargeTypeUsedEnum {
        /**
         * Because the ordinal is what gets stored, a new state belongs at the end; moving an
         * existing constant would change the meaning of rows already saved.
         */
        未使用, 使用中, 已停用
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

    public Boolean getIsVisible_() {
        return IsVisible_;
    }

    public void setIsVisible_(Boolean IsVisible_) {
        this.IsVisible_ = IsVisible_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getIsSpecialType_() {
        return IsSpecialType_;
    }

    public void setIsSpecialType_(Boolean IsSpecialType_) {
        this.IsSpecialType_ = IsSpecialType_;
    }

    public ChargeTypeUsedEnum getUsed_() {
        return Used_;
    }

    public void setUsed_(ChargeTypeUsedEnum Used_) {
        this.Used_ = Used_;
    }

    /** A new category is not used yet. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The parent hook runs first. After it, only a null usage state is replaced, so a state
        // chosen before insert survives.
        super.onInsertPost(handle);
        if (Used_ == null)
            Used_ = ChargeTypeUsedEnum.未使用;
    }
}
