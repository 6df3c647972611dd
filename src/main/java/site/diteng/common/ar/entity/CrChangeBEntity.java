/*
 * Inherits the fields of CpChangeBEntity for receivable change lines but maps them to table
 * cr_change_b, one row per corp_no_, tb_no_ and it_.
 */
package site.diteng.common.ar.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;

import com.sytenix.ap.entity.CpChangeBEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 应收变更单身: the columns of the AP change lines, in its own table.
 */
@Component
@Entity
@Table(name = CrChangeBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CrChangeBEntity extends CpChangeBEntity {
    // The value that @Table on this class reads.
    public static final String TABLE = "cr_change_b";
}
