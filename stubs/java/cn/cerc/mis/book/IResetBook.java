package cn.cerc.mis.book;

/**
 * A book rebuilt from its sources month by month ({@link #reset} after all movements are enrolled).
 */
public interface IResetBook extends IBook {

    void reset() throws Exception;

}
