/*
 * Maps the head of an offset document in t_arap_offseth, one row per corp_no_ and tb_no_ as both
 * IX_key and EntityKey require. Besides amount, type, date and status, it records whether the
 * document was confirmed and turned into a voucher, the offset direction as an integer, the object
 * and offset codes, a remark, and who updated it last. Setters return this, so a new head can be
 * filled in one chained expression. onInsertPost gives status_ a default of 0 when none was set
 * before insert.
 */
package site.diteng.common.ar.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
@Table(name = ArApOffsetHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ArApOffsetHEntity extends CustomEntity {
    public static final String TABLE = "t_arap_offseth";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "单据类型", length = 50)
    private String tb_;

    // Typed FastDate, unlike update_time_, which is a Datetime; both columns are declared
    // datetime.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private FastDate tb_date_;

    // An Integer rather than an enum; onInsertPost sets it to 0 when it is still null at insert.
    @Column(name = "状态", length = 11)
    private Integer status_;

    @Column(name = "确认否", length = 1)
    private Boolean final_;

    // An Integer column, not a Boolean like final_, so it is not limited to two values.
    @Column(name = "转凭证否", length = 11)
    private Integer to_acc_;

    @Column(name = "凭证编号", length = 30)
    private String to_acc_no_;

    // Stored as a plain Integer; OffsetType lists four directions whose ordinals run 0 to 3 (应收冲应收
    // is 0, 应付冲应收 is 3), and no code in this class converts between the two.
    @Column(name = "冲账类型", length = 11)
    private Integer offset_type_;

    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    @Column(name = "冲账代码", length = 30)
    private String offset_code_;

    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "更新人员", length = 50)
    private String update_user_;

    // Declaration order fixes each constant's ordinal, so reordering or inserting constants
    // changes the number of every later one.
    public enum OffsetType {
        应收冲应收, 应收冲应付, 应付冲应付, 应付冲应收
    }

    public Integer getUID_() {
        return UID_;
    }

    // Like every setter in this class it returns this, for example new
    // ArApOffsetHEntity().setCorp_no_(corp).setTb_no_(no).setAmount_(100.0).
    public ArApOffsetHEntity setUID_(Integer UID_) {
        this.UID_ = UID_;
        return this;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public ArApOffsetHEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public ArApOffsetHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    public ArApOffsetHEntity setAmount_(Double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public ArApOffsetHEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public ArApOffsetHEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public Integer getStatus_() {
        return status_;
    }

    public ArApOffsetHEntity setStatus_(Integer status_) {
        this.status_ = status_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public ArApOffsetHEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public Integer getTo_acc_() {
        return to_acc_;
    }

    public ArApOffsetHEntity setTo_acc_(Integer to_acc_) {
        this.to_acc_ = to_acc_;
        return this;
    }

    public String getTo_acc_no_() {
        return to_acc_no_;
    }

    public ArApOffsetHEntity setTo_acc_no_(String to_acc_no_) {
        this.to_acc_no_ = to_acc_no_;
        return this;
    }

    public Integer getOffset_type_() {
        return offset_type_;
    }

    public ArApOffsetHEntity setOffset_type_(Integer offset_type_) {
        this.offset_type_ = offset_type_;
        return this;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public ArApOffsetHEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }

    public String getOffset_code_() {
        return offset_code_;
    }

    public ArApOffsetHEntity setOffset_code_(String offset_code_) {
        this.offset_code_ = offset_code_;
        return this;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public ArApOffsetHEntity setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
        return this;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public ArApOffsetHEntity setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
        return this;
    }
    // Declared after the accessors but annotated and mapped like every other field.
    @Column(name = "备注", length = 255)
    private String remark_;

    public String getRemark_() {
        return remark_;
    }

    public ArApOffsetHEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    /** A new offset starts as a draft (its confirm reads the status). */
    @Override
    public void onInsertPost(IHandle handle) {
        // Runs the base-class insert hook first, then fills in the default.
        super.onInsertPost(handle);
        // Only a null status is replaced, so a head built with setStatus_(1) keeps 1 while one
        // with no status is written as 0.
        if (status_ == null)
            status_ = 0;
    }

}
