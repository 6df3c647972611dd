/*
 * Inherits the fields of CpChangeHEntity for receivable change heads but maps them to table
 * cr_change_h, one row per corp_no_ and tb_no_ as the unique IX_key and EntityKey require.
 */
package site.diteng.common.ar.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;

import com.sytenix.ap.entity.CpChangeHEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 应收变更单头: the columns of the AP change head, in its own table.
 */
@Component
@Entity
@Table(name = CrChangeHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CrChangeHEntity extends CpChangeHEntity {
    // The value that @Table on this class reads.
    public static final String TABLE = "cr_change_h";
}
