/*
 * Maps the head rows of t_ecn_change_h. Each row records one change document for a product: who
 * created and last updated it, whether the change covers the bill of materials (change_bom_) and
 * change_need_, and a numeric status_. Rows are keyed by a generated UID_ and, within a corp, by
 * the document number tb_no_.
 */
package site.diteng.common.make.entity;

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
@Table(name = ECNChangeHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ECNChangeHEntity extends CustomEntity {
    // The other annotations refer to this constant instead of repeating the table name.
    public static final String TABLE = "t_ecn_change_h";

    // The database generates UID_ on insert; the unique PRIMARY index keeps it distinct across
    // rows.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Together with corp_no_, unique through IX_key, so a second head with the same number in one
    // corp is rejected.
    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    @Column(name = "建档人员", length = 50)
    private String app_user_;

    // Both flags are length-1 columns mapped to Boolean, so each can be null as well as true or
    // false.
    @Column(name = "变更配方", length = 1)
    private Boolean change_bom_;

    @Column(name = "change_need", length = 1)
    private Boolean change_need_;

    // No meaning for the status values is defined in this class.
    @Column(name = "状态", length = 11)
    private Integer status_;

    @Column(name = "更新人员", length = 50)
    private String update_user_;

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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getApp_user_() {
        return app_user_;
    }

    public void setApp_user_(String app_user_) {
        this.app_user_ = app_user_;
    }

    public Boolean getChange_bom_() {
        return change_bom_;
    }

    public void setChange_bom_(Boolean change_bom_) {
        this.change_bom_ = change_bom_;
    }

    public Boolean getChange_need_() {
        return change_need_;
    }

    public void setChange_need_(Boolean change_need_) {
        this.change_need_ = change_need_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    // Like the other accessors, this setter stores its value without checks; the @Column lengths
    // are not enforced in Java.
    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }
}
