package cn.cerc.mis.book;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * Posts movements into books, under the owner's session.
 * <ul>
 * <li>Batch (rebuild) mode, {@link #setDateRange}: for each month of the range, every book is prepared, the
 * sources give the month's movements, each is enrolled into every book, then {@link IResetBook#reset} /
 * {@link UpdateBook#update} and save.</li>
 * <li>Update mode, {@link #setBookMonth}: the movements {@link #add}ed are enrolled into the books for that
 * month, and, for books kept by month, as opening balance (virtual) into each later month up to now.</li>
 * </ul>
 */
public class BatchManager implements IHandle {
    private static final Logger log = LoggerFactory.getLogger(BatchManager.class);
    private ISession session;
    private String bookMonth;
    private String initMonth = "";
    private Datetime dateFrom;
    private Datetime dateTo;
    private boolean batchMode;
    private boolean previewUpdate;
    private final List<IBookSource> sources = new ArrayList<>();
    private final List<IBook> books = new ArrayList<>();
    private final BookDataList items = new BookDataList();

    public BatchManager(IHandle owner) {
        this.session = owner.getSession();
        setBookMonth(new Datetime().getYearMonth());
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public String getBookMonth() {
        return bookMonth;
    }

    /** Update mode for the month (yyyyMM). */
    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
        Datetime month = new Datetime(bookMonth);
        this.dateFrom = month.toMonthBof();
        this.dateTo = month.toMonthEof();
        this.batchMode = false;
    }

    /** Batch mode over the months from dateFrom to dateTo. */
    public void setDateRange(Datetime dateFrom, Datetime dateTo, boolean batchMode) {
        this.dateFrom = dateFrom.toMonthBof();
        this.dateTo = dateTo;
        this.bookMonth = dateFrom.getYearMonth();
        this.batchMode = batchMode;
    }

    public String getInitMonth() {
        return initMonth;
    }

    public void setInitMonth(String initMonth) {
        this.initMonth = initMonth == null ? "" : initMonth;
    }

    public Datetime getDateFrom() {
        return dateFrom;
    }

    public Datetime getDateTo() {
        return dateTo;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public boolean isPreviewUpdate() {
        return previewUpdate;
    }

    public void setPreviewUpdate(boolean previewUpdate) {
        this.previewUpdate = previewUpdate;
    }

    public BatchManager addSource(IBookSource source) {
        sources.add(source);
        return this;
    }

    public BatchManager addBook(IBook book) {
        books.add(book);
        return this;
    }

    public List<IBook> getBooks() {
        return books;
    }

    /** A movement to post in update mode; gives it back. */
    public IBookData add(IBookData data) {
        return items.add(data);
    }

    public BookDataList getItems() {
        return items;
    }

    public void execute() throws DataException {
        try {
            if (batchMode)
                executeBatch();
            else
                executeUpdate();
        } catch (DataException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DataException(e.getMessage());
        }
    }

    private void executeBatch() throws Exception {
        Datetime last = dateTo;
        Datetime month = new Datetime(bookMonth).toMonthBof();
        String lastMonth = last.getYearMonth();
        while (month.getYearMonth().compareTo(lastMonth) <= 0) {
            this.bookMonth = month.getYearMonth();
            this.dateFrom = month.toMonthBof();
            this.dateTo = month.getYearMonth().equals(lastMonth) ? last : month.toMonthEof();
            for (IBook book : books) {
                book.init(this);
                book.ready();
            }
            BookDataList list = new BookDataList();
            for (IBookSource source : sources) {
                source.open(this);
                source.output(list);
            }
            for (IBookData data : list)
                enroll(data, false);
            finish();
            month = month.inc(DateType.Month, 1).toMonthBof();
        }
        this.dateTo = last;
    }

    private void executeUpdate() throws Exception {
        String current = new Datetime().getYearMonth();
        String first = bookMonth;
        String month = first;
        while (true) {
            this.bookMonth = month;
            Datetime date = new Datetime(month);
            this.dateFrom = date.toMonthBof();
            this.dateTo = date.toMonthEof();
            boolean later = !month.equals(first);
            boolean any = false;
            for (IBook book : books) {
                if (later && !(book instanceof UpdateBook ub && ub.isKnowMonth()))
                    continue;
                any = true;
                book.init(this);
                book.ready();
            }
            if (!any)
                break;
            for (IBookData data : items) {
                if (!data.check()) {
                    log.warn("book data skipped: {}", data);
                    continue;
                }
                for (IBook book : books) {
                    if (later && !(book instanceof UpdateBook ub && ub.isKnowMonth()))
                        continue;
                    book.enroll(data, later);
                }
            }
            for (IBook book : books) {
                if (later && !(book instanceof UpdateBook ub && ub.isKnowMonth()))
                    continue;
                if (book instanceof UpdateBook ub)
                    ub.update();
                else if (book instanceof IResetBook rb)
                    rb.reset();
                book.save();
            }
            if (month.compareTo(current) >= 0)
                break;
            month = date.toMonthBof().inc(DateType.Month, 1).getYearMonth();
        }
        this.bookMonth = first;
        Datetime date = new Datetime(first);
        this.dateFrom = date.toMonthBof();
        this.dateTo = date.toMonthEof();
    }

    private void enroll(IBookData data, boolean virtual) throws Exception {
        if (!data.check()) {
            log.warn("book data skipped: {}", data);
            return;
        }
        for (IBook book : books)
            book.enroll(data, virtual);
    }

    private void finish() throws Exception {
        for (IBook book : books) {
            if (book instanceof IResetBook rb)
                rb.reset();
            else if (book instanceof UpdateBook ub)
                ub.update();
            book.save();
        }
    }

}
