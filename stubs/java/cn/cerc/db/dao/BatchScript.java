package cn.cerc.db.dao;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQueryException;
import cn.cerc.db.mysql.MysqlServer;

/** Several SQL commands run one after another; {@link #addSemicolon()} ends a command. */
public class BatchScript {
    private final IHandle handle;
    private final StringBuilder current = new StringBuilder();
    private final List<String> items = new ArrayList<>();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public BatchScript add(String format, Object... args) {
        String line = args.length == 0 ? format : String.format(format, args);
        if (current.length() > 0)
            current.append(" ");
        current.append(line);
        return this;
    }

    public BatchScript addSemicolon() {
        if (!current.toString().isBlank())
            items.add(current.toString());
        current.setLength(0);
        return this;
    }

    public int size() {
        return items.size() + (current.toString().isBlank() ? 0 : 1);
    }

    public String getItems() {
        List<String> all = new ArrayList<>(items);
        if (!current.toString().isBlank())
            all.add(current.toString());
        return String.join(";\n", all);
    }

    /** Runs the commands on the session's connection (inside its transaction when one is open). */
    public BatchScript exec() {
        addSemicolon();
        try (Statement st = MysqlServer.get(handle).getConnection().createStatement()) {
            for (String item : items) {
                try {
                    st.execute(item);
                } catch (SQLException e) {
                    throw new SqlQueryException(e.getMessage() + ", sql: " + item, e);
                }
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        items.clear();
        return this;
    }

    public BatchScript clear() {
        items.clear();
        current.setLength(0);
        return this;
    }

    @Override
    public String toString() {
        return getItems();
    }
}
