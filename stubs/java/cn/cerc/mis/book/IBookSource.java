package cn.cerc.mis.book;

/**
 * Documents that give movements to the books: {@link #open} reads the month of the manager, {@link #output}
 * adds its movements to the list.
 */
public interface IBookSource {

    void open(BatchManager manage) throws Exception;

    void output(BookDataList list) throws Exception;

}
