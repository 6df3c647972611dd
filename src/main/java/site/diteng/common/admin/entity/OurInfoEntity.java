/*
 * Maps the OurInfo table on MySQL with CorpNo_ alone as the business key. IX_key is unique on that
 * one column and @EntityKey names only it, so each corp has at most one row. Besides the generated
 * UID_, the row carries Original_, Tel_ and PayShortName_ through plain getters and setters.
 */
package site.diteng.common.admin.entity;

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
import site.diteng.common.admin.other.Original;

@Component
@Entity
@Table(name = OurInfoEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_", unique = true) })
@EntityKey(fields = { "CorpNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class OurInfoEntity extends CustomEntity {
    public static final String TABLE = "OurInfo";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    // The whole business key: inserting a second row for a corp that already has one breaks
    // IX_key.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    // Typed by Original from the admin.other package, with the same column length of 11 as the
    // integer key.
    @Column(name = "原值", length = 11)
    private Original Original_;

    @Column(name = "电话", length = 50)
    private String Tel_;

    // Up to 80 characters, as wide as the Name_ columns of the other entities here.
    @Column(name = "付款简名称", length = 80)
    private String PayShortName_;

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

    public Original getOriginal_() {
        return Original_;
    }

    public void setOriginal_(Original Original_) {
        this.Original_ = Original_;
    }

    public String getTel_() {
        return Tel_;
    }

    public void setTel_(String Tel_) {
        this.Tel_ = Tel_;
    }

    public String getPayShortName_() {
        return PayShortName_;
    }

    public void setPayShortName_(String PayShortName_) {
        this.PayShortName_ = PayShortName_;
    }
}
