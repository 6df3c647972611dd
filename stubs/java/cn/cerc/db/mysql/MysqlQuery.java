/*
 * Each override calls the SqlQuery method and returns this as MysqlQuery, so chained calls keep
 * the subtype.
 */
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;

/** An {@link SqlQuery} on MariaDB/MySQL. */
public class MysqlQuery extends SqlQuery {

    public MysqlQuery(IHandle handle) {
        super(handle);
    }

    @Override
    public MysqlQuery add(String format, Object... args) {
        super.add(format, args);
        return this;
    }

    @Override
    public MysqlQuery add(SqlText text) {
        super.add(text);
        return this;
    }

    @Override
    public MysqlQuery open() {
        super.open();
        return this;
    }

    @Override
    public MysqlQuery openReadonly() {
        super.openReadonly();
        return this;
    }

    @Override
    public MysqlQuery setMaximum(int maximum) {
        super.setMaximum(maximum);
        return this;
    }

    @Override
    public MysqlQuery setBatchSave(boolean batchSave) {
        super.setBatchSave(batchSave);
        return this;
    }

    @Override
    public MysqlQuery setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public MysqlQuery disableStorage() {
        super.disableStorage();
        return this;
    }
}
