/*
 * Wraps one BatchManager built from the handle and forwards to it the sources, books, date range
 * and opening month. addSource and addBook return this so calls can be chained. Configure
 * everything first, then call execute, which runs the manager and passes on its DataException.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBook;
import cn.cerc.mis.book.IBookSource;

/**
 * Rebuilds books month by month from the documents of their sources over a date range.
 */
public class ResetManager {
    private final BatchManager manager;

    public ResetManager(IHandle handle) {
        this.manager = new BatchManager(handle);
    }

    public ResetManager addSource(IBookSource source) {
        manager.addSource(source);
        return this;
    }

    public ResetManager addBook(IBook book) {
        manager.addBook(book);
        return this;
    }

    public void setDateRange(Datetime dateFrom, Datetime dateTo, boolean batchMode) {
        manager.setDateRange(dateFrom, dateTo, batchMode);
    }

    public void setInitMonth(String initMonth) {
        manager.setInitMonth(initMonth);
    }

    public void execute() throws DataException {
        manager.execute();
    }
}
