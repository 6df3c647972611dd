/*
 * Maps wf_flowb, which holds one row for each step of a document's sign-off. A step is keyed
 * within a corp by the document number TBNo_ and the step number It_. HUID_ points back to the
 * head row, and WorkflowConfig joins on b.HUID_=h.UID_. A step's state uses the head entity's
 * status enum, so both tables share one set of states.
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
@Table(name = WorkflowBodyEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class WorkflowBodyEntity extends CustomEntity {
    public static final String TABLE = "wf_flowb";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "单据编号", length = 30)
    private String TBNo_;

    @Column(name = "单序", length = 11)
    private Integer It_;

    // This field is typed with the head's enum. WorkflowConfig and FrmMyWorkFlow still compare the
    // column with the int constants of CustomWorkflow.
    @Column(name = "状态", length = 11)
    private WorkflowHeadEntity.WorkFlowStatusEnum Status_;

    // When a document is taken back, WorkflowConfig writes a fixed withdrawal note here.
    @Column(name = "检查备注", length = 255)
    private String CheckRemark_;

    // Holds the UID_ of the owning wf_flowh row. The withdrawal loop and the to-do query find a
    // document's steps through this value rather than through TBNo_.
    @Column(name = "HUID", length = 20)
    private Long HUID_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public WorkflowHeadEntity.WorkFlowStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(WorkflowHeadEntity.WorkFlowStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public String getCheckRemark_() {
        return CheckRemark_;
    }

    public void setCheckRemark_(String CheckRemark_) {
        this.CheckRemark_ = CheckRemark_;
    }

    public Long getHUID_() {
        return HUID_;
    }

    public void setHUID_(Long HUID_) {
        this.HUID_ = HUID_;
    }
}
