/*
 * Maps ACLockedSet, which has one row per company and year-month through the unique IX_key on
 * CorpNo_ and YM_. Each row carries a Boolean lock flag and a GaccLocked_ text of up to 50
 * characters.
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
@Table(name = Aclockedset.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Aclockedset extends CustomEntity {
    public static final String TABLE = "ACLockedSet";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Year-month as text. Together with CorpNo_ it forms the unique key, so each month of a
    // company has at most one lock row.
    @Column(name = "年月", length = 50)
    private String YM_;

    // A Boolean wrapper, so it may be null as well as true or false. A caller that tests it as a
    // condition must check for null before unboxing.
    @Column(name = "锁定", length = 1)
    private Boolean Locked_;

    @Column(name = "GaccLocked", length = 50)
    private String GaccLocked_;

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

    public String getYM_() {
        return YM_;
    }

    public void setYM_(String YM_) {
        this.YM_ = YM_;
    }

    public Boolean getLocked_() {
        return Locked_;
    }

    public void setLocked_(Boolean Locked_) {
        this.Locked_ = Locked_;
    }

    public String getGaccLocked_() {
        return GaccLocked_;
    }

    public void setGaccLocked_(String GaccLocked_) {
        this.GaccLocked_ = GaccLocked_;
    }
}
