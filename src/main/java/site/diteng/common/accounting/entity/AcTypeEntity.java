/*
 * Maps one row of ac_type, holding per company and source_class_ a code, a group, a title and a
 * transfer mode. The unique IX_key index and EntityKey both use only corp_no_ and source_class_,
 * so each company has at most one row per source class. code_ is not part of the key and may
 * repeat across rows. Only getters and setters are present, with no validation.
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

@Component
@Entity
@Table(name = AcTypeEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,source_class_", unique = true) })
@EntityKey(fields = { "corp_no_", "source_class_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcTypeEntity extends CustomEntity {
    public static final String TABLE = "ac_type";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "代码", length = 30)
    private String code_;

    // source_class_ is the key field here, and the same field name keys AcSourceDataEntity,
    // AcTemplateEntity and AcTranDraftEntity within a company. Nothing in this class enforces that
    // a value used there exists here.
    @Column(name = "凭证类", length = 50)
    private String source_class_;

    @Column(name = "凭证分组", length = 50)
    private String group_;

    @Column(name = "标题", length = 50)
    private String title_;

    // transfer_mode_ has no default, so until a caller sets it the field is null rather than
    // either mode.
    @Column(name = "转移模式", length = 11)
    private TransferModeEnum transfer_mode_;

    // Only two modes exist. Adding or reordering constants can change how stored values read back
    // if they are persisted by position.
    public enum TransferModeEnum {
        手动抛转, 自动抛转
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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getTitle_() {
        return title_;
    }

    public void setTitle_(String title_) {
        this.title_ = title_;
    }

    public TransferModeEnum getTransfer_mode_() {
        return transfer_mode_;
    }

    public void setTransfer_mode_(TransferModeEnum transfer_mode_) {
        this.transfer_mode_ = transfer_mode_;
    }
    public String getSource_class_() {
        return source_class_;
    }

    public void setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
    }

    public String getGroup_() {
        return group_;
    }

    public void setGroup_(String group_) {
        this.group_ = group_;
    }
}
