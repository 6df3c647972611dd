package cn.cerc.mis.book;

import cn.cerc.db.core.Datetime;

/**
 * One movement to post into the books, dated.
 */
public interface IBookData {

    Datetime getDate();

    /** Whether the item is complete enough to be posted; items that fail are skipped. */
    boolean check();

}
