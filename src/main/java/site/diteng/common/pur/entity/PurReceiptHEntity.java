/*
 * Maps the t_pur_receipt_h table, whose fields use snake_case names such as corp_no_ and tb_no_
 * rather than the CamelCase of the other entities, while UID_ keeps its form. Each row is one
 * tb_no_ within a corp, holding status, the creating and updating user, remark, supplier code and
 * bill date.
 */
package site.diteng.common.pur.entity;

import cn.cerc.db.core.Datetime;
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
 * Index and key lists must spell the snake_case field names; CorpNo_ here would match no field.
 */
@Component
@Entity
@Table(name = PurReceiptHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PurReceiptHEntity extends CustomEntity {
    public static final String TABLE = "t_pur_receipt_h";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    // Boxed Integer, so an unset status reads as null.
    @Column(name = "状态", length = 11)
    private Integer status_;

    // create_user_ and update_user_ are plain strings of up to 50 characters; nothing in this
    // class fills them in.
    @Column(name = "创建人员", length = 50)
    private String create_user_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "供应商代码", length = 30)
    private String sup_code_;

    // Datetime over a datetime column, so the bill date keeps a time of day.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    @Column(name = "更新人员", length = 50)
    private String update_user_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    // Accessor names keep the underscores of the fields, as in getCorp_no_, so callers must use
    // these exact names.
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

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }
}
