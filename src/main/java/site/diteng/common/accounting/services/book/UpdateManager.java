package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IBook;
import cn.cerc.mis.book.IBookData;

/**
 * Posts the movements of one document into the books of a month (and, for books kept by month, into
 * the opening balances of the later months up to now).
 */
public class UpdateManager {
    private final BatchManager manager;

    public UpdateManager(IHandle handle) {
        this.manager = new BatchManager(handle);
    }

    public UpdateManager addBook(IBook book) {
        manager.addBook(book);
        return this;
    }

    /** A movement to post; gives it back to be filled in. */
    public <T extends IBookData> T add(T data) {
        manager.add(data);
        return data;
    }

    /** The month (yyyyMM) of the movements. */
    public void setBookMonth(String bookMonth) {
        manager.setBookMonth(bookMonth);
    }

    /** The opening month of the books (yyyyMM). */
    public void setInitMonth(String initMonth) {
        manager.setInitMonth(initMonth);
    }

    public void execute() throws DataException {
        manager.execute();
    }
}
