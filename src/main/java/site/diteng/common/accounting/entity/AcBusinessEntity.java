/*
 * Maps one row of ac_business, which records for a corp whether a business module is enabled, from
 * which year-month, and its name and order. BusinessModuleImpl defines the modules by code, name
 * and position, and the rows here are keyed by that code within the corp. The getters and setters
 * only move the boxed field values, so every column that was never set reads as null.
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
 * The unique IX_key on corp_no_ and module_code_ matches the EntityKey, so a corp holds at most
 * one row per module and a second insert of the same code fails on the index; UID_ is only the
 * generated surrogate.
 */
@Component
@Entity
@Table(name = AcBusinessEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,module_code_", unique = true) })
@EntityKey(fields = { "corp_no_", "module_code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcBusinessEntity extends CustomEntity {
    public static final String TABLE = "ac_business";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "模块代码", length = 30)
    private String module_code_;

    @Column(name = "启用", length = 1)
    private Boolean enable_;

    // enable_ym_ is an Integer, unlike the string YM_ columns of the init tables, so comparisons
    // on it are numeric.
    @Column(name = "启用年月", length = 11)
    private Integer enable_ym_;

    @Column(name = "模块名称", length = 80)
    private String module_name_;

    @Column(name = "订单", length = 11)
    private Integer order_;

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

    public String getModule_code_() {
        return module_code_;
    }

    public void setModule_code_(String module_code_) {
        this.module_code_ = module_code_;
    }

    public Boolean getEnable_() {
        return enable_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }

    public Integer getEnable_ym_() {
        return enable_ym_;
    }

    public void setEnable_ym_(Integer enable_ym_) {
        this.enable_ym_ = enable_ym_;
    }

    public String getModule_name_() {
        return module_name_;
    }

    public void setModule_name_(String module_name_) {
        this.module_name_ = module_name_;
    }

    public Integer getOrder_() {
        return order_;
    }

    public void setOrder_(Integer order_) {
        this.order_ = order_;
    }
}
