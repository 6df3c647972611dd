/*
 * Maps t_qf_conversion_detail, one row per corp and tb_no_ with a generated UID_, and declares two
 * nested enums for execute types and states. None of the class's fields holds a value of either
 * enum.
 */
package com.sytenix.ar.entity;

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
@Table(name = QFConversionDetailEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,tb_no_", unique = true) })
@EntityKey(fields = { "CorpNo_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class QFConversionDetailEntity extends CustomEntity {
    // Referenced by @Table, so the mapped table name is changed here alone.
    public static final String TABLE = "t_qf_conversion_detail";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // Three values whose ordinals 0, 1 and 2 follow the order of declaration, so reordering them
    // changes each ordinal.
    public enum ExecuteType {
        应收对账单, 应付对账单, 收款单
    }

    // Ordinals are 0 for 待执行, 1 for 执行成功 and 2 for 执行失败, in order of declaration.
    public enum StateEnum {
        待执行, 执行成功, 执行失败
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }
}
