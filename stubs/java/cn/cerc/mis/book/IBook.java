package cn.cerc.mis.book;

/**
 * A book kept by the batch manager: prepared for a month, fed with movements, then saved.
 */
public interface IBook {

    void init(BatchManager manage) throws Exception;

    void ready() throws Exception;

    /**
     * Takes the movement when it concerns this book; a virtual one (dated before the month) only counts in
     * the opening balance.
     */
    boolean enroll(IBookData data, boolean virtual) throws Exception;

    void save() throws Exception;

}
