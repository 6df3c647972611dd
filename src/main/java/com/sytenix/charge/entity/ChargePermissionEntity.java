/*
 * Maps one row of t_charge_permission, which links a company, a user code and an expense code; the
 * class holds only these columns and their getters and setters. The unique IX_key index and the
 * EntityKey both cover CorpNo_, UserCode_ and ExpenseCode_, so a user has at most one row per
 * expense code within a company. UID_ is a separate generated key.
 */
package com.sytenix.charge.entity;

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
 * The entity key lists the same three columns as IX_key, so inserting a second row with the same
 * triple breaks that unique index.
 */
@Component
@Entity
@Table(name = ChargePermissionEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,UserCode_,ExpenseCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "UserCode_", "ExpenseCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ChargePermissionEntity extends CustomEntity {
    public static final String TABLE = "t_charge_permission";

    // The value is generated on insert, and the column is declared not nullable.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "人员代码", length = 30)
    private String UserCode_;

    @Column(name = "费用代码", length = 30)
    private String ExpenseCode_;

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

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public String getExpenseCode_() {
        return ExpenseCode_;
    }

    public void setExpenseCode_(String ExpenseCode_) {
        this.ExpenseCode_ = ExpenseCode_;
    }
}
