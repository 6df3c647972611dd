/*
 * Maps ARAPamount rows, one per corp, year-month and object code as the unique IX_key and
 * EntityKey require. Each row names a document kind in TB_. The field names here are mixed case
 * (CorpNo_, YM_, ObjCode_), and the index and key column lists must match them letter for letter.
 */
package site.diteng.common.ar.entity;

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
@Table(name = Arapamount.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,YM_,ObjCode_", unique = true) })
@EntityKey(fields = { "CorpNo_", "YM_", "ObjCode_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class Arapamount extends CustomEntity {
    // The table name is mixed case; on MySQL servers that compare table names case-sensitively, it
    // must match the real table exactly.
    public static final String TABLE = "ARAPamount";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "年月", length = 50)
    private String YM_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // A document-kind string of up to 50 characters; it is not part of the key.
    @Column(name = "单据类型", length = 50)
    private String TB_;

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

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }
}
