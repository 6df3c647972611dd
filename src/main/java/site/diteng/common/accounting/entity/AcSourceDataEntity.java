/*
 * Maps one row of the ac_source_data table. Each row carries a company, a source class, a document
 * number, data_, a document type tb_, acc_no_, a state, a summary, a document date and a
 * document-state value. The unique IX_key index and the EntityKey list name the same three fields:
 * corp_no_, source_class_ and tb_no_. So at most one row exists per company, class and number, and
 * changing one list without the other leaves the index and the key in disagreement. Plain getters
 * and setters carry the values, and no method checks or converts them.
 */
package site.diteng.common.accounting.entity;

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
import site.diteng.common.accounting.entity.AcSourceDataEntity.StateEnum;

@Component
@Entity
@Table(name = AcSourceDataEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,source_class_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "source_class_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcSourceDataEntity extends CustomEntity {
    // The Table annotation reads its name from this constant, so renaming the table here renames
    // it for the mapping as well.
    public static final String TABLE = "ac_source_data";

    // UID_ is generated on insert and backed by the PRIMARY unique index. It is not one of the
    // EntityKey fields, so the three business fields, not UID_, identify a row to that key.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "来源类别", length = 50)
    private String source_class_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    @Column(name = "数据", length = 50)
    private String data_;

    @Column(name = "单据类型", length = 50)
    private String tb_;

    // acc_no_ is a plain string with no relation declared to any other table, and it stays null
    // until a caller sets it.
    @Column(name = "凭证编号", length = 30)
    private String acc_no_;

    // state_ takes a StateEnum value and has no default, so a freshly built row reads back null
    // rather than any of the four states.
    @Column(name = "状态", length = 11)
    private StateEnum state_;

    @Column(name = "摘要", length = 255)
    private String subject_;

    // tb_date_ uses the framework Datetime type on a datetime column, so the time of day is kept
    // along with the date.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    // tb_state_ is set independently of state_; neither setter touches the other field.
    @Column(name = "单别状态", length = 50)
    private TbStateEnum tb_state_;

    public enum RuleEnum {
        按单生成凭证, 按单据类型生成汇总凭证
    }

    // The constant names are what code compares against. Renaming or reordering them can change
    // how stored values read back, depending on whether they are persisted by name or by position.
    public enum StateEnum {
        待抛转, 已抛转, 抛转失败, 不需要抛转
    }

    // Three document states, used in this class only by tb_state_.
    public enum TbStateEnum {
        草稿, 生效, 作废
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

    public String getSource_class_() {
        return source_class_;
    }

    public void setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getData_() {
        return data_;
    }

    public void setData_(String data_) {
        this.data_ = data_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getAcc_no_() {
        return acc_no_;
    }

    public void setAcc_no_(String acc_no_) {
        this.acc_no_ = acc_no_;
    }

    public StateEnum getState_() {
        return state_;
    }

    public void setState_(StateEnum state_) {
        this.state_ = state_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public TbStateEnum getTb_state_() {
        return tb_state_;
    }

    public void setTb_state_(TbStateEnum tb_state_) {
        this.tb_state_ = tb_state_;
    }
}
