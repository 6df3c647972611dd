/*
 * Maps wf_flowh, which holds one head row for each document's sign-off within a corp. It carries a
 * generated UID_, which step rows store in HUID_, and the document's sign-off state. The nested
 * enum defines the three states, and the step entity reuses the same enum.
 */
package site.diteng.common.my.entity;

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
@Table(name = WorkflowHeadEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WorkflowHeadEntity extends CustomEntity {
    public static final String TABLE = "wf_flowh";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "状态", length = 11)
    private WorkFlowStatusEnum Status_;

    // The three states are pending, approved and voided; WorkflowBodyEntity also types its Status_
    // column with this enum.
    public enum WorkFlowStatusEnum {
        待签核, 核准, 作废
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public WorkFlowStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(WorkFlowStatusEnum Status_) {
        this.Status_ = Status_;
    }
}
