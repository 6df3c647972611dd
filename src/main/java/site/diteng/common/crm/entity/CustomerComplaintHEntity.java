/*
 * Maps the header rows of customer complaints in the MySQL table t_customer_complaint_h to a bean
 * with one getter and setter per column. UID_ is the generated primary key, and corp_no_ with
 * tb_no_ forms the business key.
 */
package site.diteng.common.crm.entity;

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
 * The IX_key index makes tb_no_ unique only within one corp_no_, so the same complaint number may
 * recur in different companies but never twice in one.
 */
@Component
@Entity
@Table(name = CustomerComplaintHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CustomerComplaintHEntity extends CustomEntity {
    // SvrTranKS queries this table through the literal name rather than through this constant, so
    // a rename has to touch both.
    public static final String TABLE = "t_customer_complaint_h";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    @Column(name = "创建人员", length = 50)
    private String create_user_;

    @Column(name = "状态", length = 11)
    private Integer status_;

    @Column(name = "原因", length = 50)
    private String cause_;

    @Column(name = "批号编号", length = 30)
    private String lot_no_;

    @Column(name = "商品编号", length = 30)
    private String part_code_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // Holds a single plan value, so its only ordinal is 0.
    public enum CustomerComplaintPlanEnum {
        折价
    }

    // Ordinals are 0 for 未处理 and 1 for 已处理. SvrTranKS.modifyHandleStatus stores an enum value of
    // handle_status_ as its ordinal, and SvrTranKS.search lists only complaints whose
    // handle_status_ is 0.
    public enum HandleStatusEnum {
        未处理, 已处理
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getCause_() {
        return cause_;
    }

    public void setCause_(String cause_) {
        this.cause_ = cause_;
    }

    public String getLot_no_() {
        return lot_no_;
    }

    public void setLot_no_(String lot_no_) {
        this.lot_no_ = lot_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
