package site.diteng.common.pdm.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/**
 * New product (ware) codes: the code kind, the day (yyMMdd) and a 5-digit serial of the corp, kind and
 * day, counted in s_tbno_counter under the type "#W"+kind on an auto-commit connection of its own.
 */
public class TAppProductBarcode {

    public static String CreateBarcode(IHandle handle, int kind) {
        Datetime day = new Datetime();
        String url = ServerConfig.getProperty("db.url",
                "jdbc:mariadb://127.0.0.1:3306/erp?createDatabaseIfNotExist=true");
        try (Connection conn = DriverManager.getConnection(url, ServerConfig.getProperty("db.user", "root"),
                ServerConfig.getProperty("db.password", ""))) {
            try (PreparedStatement ps = conn.prepareStatement("insert into s_tbno_counter"
                    + " (CorpNo_,TB_,Date_,Value_) values (?,?,?,LAST_INSERT_ID(1))"
                    + " on duplicate key update Value_=LAST_INSERT_ID(Value_+1)")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, "#W" + kind);
                ps.setString(3, day.format("yyyyMMdd"));
                ps.executeUpdate();
            }
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select LAST_INSERT_ID()")) {
                rs.next();
                return String.format("%d%s%05d", kind, day.format("yyMMdd"), rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("create barcode failed: " + e.getMessage(), e);
        }
    }

}
