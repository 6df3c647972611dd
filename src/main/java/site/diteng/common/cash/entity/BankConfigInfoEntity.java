/*
 * Maps table t_bank_config_info, a named configuration entry per corp with a class and a content
 * string, to an entity with plain accessors. The unique IX_key index and the EntityKey both use
 * CorpNo_ and Name_, so a corp holds at most one entry per name.
 */
package site.diteng.common.cash.entity;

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
@Table(name = BankConfigInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Name_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Name_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BankConfigInfoEntity extends CustomEntity {
    public static final String TABLE = "t_bank_config_info";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Unique within a corp; a second entry with the same corp and name is refused by IX_key.
    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "配置类别", length = 50)
    private String ConfigClass_;

    // Declared up to 255 characters, so longer content does not fit the column.
    @Column(name = "配置内容", length = 255)
    private String ConfigContent_;

    // The accessors only copy values in and out, with no check, so nulls pass through.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getConfigClass_() {
        return ConfigClass_;
    }

    public void setConfigClass_(String ConfigClass_) {
        this.ConfigClass_ = ConfigClass_;
    }

    public String getConfigContent_() {
        return ConfigContent_;
    }

    public void setConfigContent_(String ConfigContent_) {
        this.ConfigContent_ = ConfigContent_;
    }
}
