/*
 * Maps one row of s_import_file on MySQL. UID_ is a Long generated on insert, and the pair CorpNo_
 * plus FileId_ is the business key, unique by IX_key and named by @EntityKey. The other fields
 * hold a menu code, file name, user code, two counts, a cleared flag and a creation time. Each is
 * an object or boxed value, so any of them can be null until set.
 */
package site.diteng.common.admin.entity;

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

@Component
@Entity
@Table(name = ImportFileEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,FileId_", unique = true) })
@EntityKey(fields = { "CorpNo_", "FileId_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ImportFileEntity extends CustomEntity {
    public static final String TABLE = "s_import_file";

    // A Long rather than Integer here, unlike the Integer keys of DeptEntity or CustomFieldEntity,
    // so code that copies a key between these entities must not narrow it to int.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Part of the unique key with CorpNo_, holding up to 50 characters. A second row with the same
    // corp and FileId_ breaks IX_key.
    @Column(name = "文件标识", length = 50)
    private String FileId_;

    @Column(name = "菜单代码", length = 30)
    private String MenuCode_;

    @Column(name = "文件名称", length = 80)
    private String FileName_;

    @Column(name = "人员代码", length = 30)
    private String UserCode_;

    // Total_ and Succeed_ are separate Integer columns, and nothing here ties one to the other.
    // Both stay null until set.
    @Column(name = "合计", length = 11)
    private Integer Total_;

    @Column(name = "成功", length = 11)
    private Integer Succeed_;

    @Column(name = "已清除", length = 1)
    private Boolean Cleared_;

    // Declared through columnDefinition as a datetime column and held as the framework's Datetime
    // type, not java.util.Date.
    @Column(name = "创建时间", columnDefinition = "datetime")
    private Datetime CreateTime_;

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

    public String getFileId_() {
        return FileId_;
    }

    public void setFileId_(String FileId_) {
        this.FileId_ = FileId_;
    }

    public String getMenuCode_() {
        return MenuCode_;
    }

    public void setMenuCode_(String MenuCode_) {
        this.MenuCode_ = MenuCode_;
    }

    public String getFileName_() {
        return FileName_;
    }

    public void setFileName_(String FileName_) {
        this.FileName_ = FileName_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public Integer getTotal_() {
        return Total_;
    }

    public void setTotal_(Integer Total_) {
        this.Total_ = Total_;
    }

    public Integer getSucceed_() {
        return Succeed_;
    }

    public void setSucceed_(Integer Succeed_) {
        this.Succeed_ = Succeed_;
    }

    public Boolean getCleared_() {
        return Cleared_;
    }

    public void setCleared_(Boolean Cleared_) {
        this.Cleared_ = Cleared_;
    }

    public Datetime getCreateTime_() {
        return CreateTime_;
    }

    public void setCreateTime_(Datetime CreateTime_) {
        this.CreateTime_ = CreateTime_;
    }
}
