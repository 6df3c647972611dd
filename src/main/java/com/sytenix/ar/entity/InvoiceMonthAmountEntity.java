/*
 * Maps one row of t_invoice_month_amount per corp, ym_ and obj_code_, the key that the unique
 * IX_key index and EntityKey share; UID_ is the generated primary key. Apart from getters and
 * setters, the class holds only the two fixed lists of bill type codes for the CP and CR sides.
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

import java.util.List;

import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = InvoiceMonthAmountEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,ym_,obj_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "ym_", "obj_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class InvoiceMonthAmountEntity extends CustomEntity {
    // Referenced by @Table, so the mapped table name is changed here alone.
    public static final String TABLE = "t_invoice_month_amount";
    // Source bill types of payables/receivables lines that take part in invoice registration.
    public static final List<String> listCP = List.of("AB", "AD", "AF", "BG");
    public static final List<String> listCR = List.of("BC", "AG", "AI", "BE");

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // obj_code_, not ObjCode_, is the field named in the key and the index.
    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    // tb_ is not part of the key, so one object in one month has a single row whatever its bill
    // types.
    @Column(name = "单据类型", length = 50)
    private String tb_;

    // Together with corp_no_ and obj_code_ it decides uniqueness, so a second row for the same
    // object and ym_ clashes on IX_key.
    @Column(name = "年月", length = 50)
    private String ym_;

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

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }
}
