/*
 * Builds document numbers from the type name, a six-digit day and a per-day sequence. build
 * settles the day and prefix, then next bumps a counter row keyed on company, type and eight-digit
 * day, and the padded value is appended to the prefix. The instance holds only the three
 * constructor values. The counter itself lives only in the database table, reached through its own
 * JDBC connection and not through the handle.
 */
package site.diteng.common.admin.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import site.diteng.common.admin.other.TBType;

/**
 * 生成单号：单别 + 日期（yyMMdd）+ 当日流水号（4 位，超出时自然加长），按帐套、单别与日期计数。
 * <p>
 * 计数存于 s_tbno_counter，以一条原子的 insert ... on duplicate key update 取号，并使用独立的自动提交连接，
 * 因此并发取号不会重复，外层事务回滚也不会让号码被再次发出。
 */
public class BuildTBNo {
    private static final String TABLE = "s_tbno_counter";
    private final IHandle handle;
    private final TBType tb;
    private final Datetime date;

    public BuildTBNo(IHandle handle, TBType tb, Datetime date) {
        this.handle = handle;
        this.tb = tb;
        this.date = date;
    }

    /**
     * @return 以今天为单据日期的新单号
     */
    public static String CreateOfTB(IHandle handle, TBType tb) {
        return new BuildTBNo(handle, tb, new Datetime()).build();
    }

    /**
     * @return 新单号，每次调用都不同
     */
    public String build() {
        // A null or empty date falls back to the current moment, so the number is dated today.
        Datetime day = date == null || date.isEmpty() ? new Datetime() : date;
        String prefix = tb.name() + day.format("yyMMdd");
        // The counter key uses the full yyyyMMdd day, so each company, type and day starts again
        // from 1.
        long value = next(handle.getCorpNo(), tb.name(), day.format("yyyyMMdd"));
        // Pads to at least four digits: 7 becomes 0007, while 12345 stays 12345 and the number
        // simply grows longer.
        return prefix + String.format("%04d", value);
    }

    private static long next(String corpNo, String tb, String day) {
        String url = ServerConfig.getProperty("db.url",
                "jdbc:mariadb://127.0.0.1:3306/erp?createDatabaseIfNotExist=true");
        // This is a fresh connection, not the handle's, so under JDBC's default auto-commit the
        // increment is committed at once. The connection is closed when the block ends.
        try (Connection conn = DriverManager.getConnection(url, ServerConfig.getProperty("db.user", "root"),
                ServerConfig.getProperty("db.password", ""))) {
            // The first call for a key inserts 1. Later calls hit the duplicate key and add 1, so
            // 6 becomes 7. LAST_INSERT_ID(expr) records that value for this connection. The
            // duplicate branch only fires if CorpNo_, TB_ and Date_ form a unique or primary key.
            try (PreparedStatement ps = conn.prepareStatement("insert into " + TABLE
                    + " (CorpNo_,TB_,Date_,Value_) values (?,?,?,LAST_INSERT_ID(1))"
                    + " on duplicate key update Value_=LAST_INSERT_ID(Value_+1)")) {
                ps.setString(1, corpNo);
                ps.setString(2, tb);
                ps.setString(3, day);
                ps.executeUpdate();
            }
            // LAST_INSERT_ID() is kept per connection, so it must be read on this same connection
            // after the update.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select LAST_INSERT_ID()")) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            // Any SQL failure becomes an unchecked exception, so no number is returned.
            throw new IllegalStateException("build tbNo failed: " + e.getMessage(), e);
        }
    }

}
