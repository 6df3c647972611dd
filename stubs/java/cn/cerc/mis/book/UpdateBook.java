package cn.cerc.mis.book;

/**
 * A book changed by the movements of one document ({@link #update} after they are enrolled).
 */
public interface UpdateBook extends IBook {

    /** Whether the book is kept by month (then later months get the movement as opening balance). */
    boolean isKnowMonth();

    void update() throws Exception;

}
