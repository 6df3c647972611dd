package cn.cerc.mis.book;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The movements a source gives for the month being rebuilt.
 */
public class BookDataList implements Iterable<IBookData> {
    private final List<IBookData> items = new ArrayList<>();

    public IBookData add(IBookData data) {
        items.add(data);
        return data;
    }

    public int size() {
        return items.size();
    }

    public List<IBookData> items() {
        return items;
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<IBookData> iterator() {
        return items.iterator();
    }

}
