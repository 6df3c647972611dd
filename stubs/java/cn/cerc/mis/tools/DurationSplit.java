package cn.cerc.mis.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;

/**
 * A span of time cut at month ends: the first section starts at dateFrom, the last ends at dateTo.
 */
public class DurationSplit implements Iterable<DurationSection> {
    private final List<DurationSection> items = new ArrayList<>();

    public DurationSplit(Datetime dateFrom, Datetime dateTo) {
        Datetime start = dateFrom;
        String last = dateTo.getYearMonth();
        while (start.getYearMonth().compareTo(last) < 0) {
            Datetime end = start.toMonthEof();
            items.add(new DurationSection(start, end));
            start = start.toMonthBof().inc(DateType.Month, 1);
        }
        if (start.compareTo(dateTo) <= 0)
            items.add(new DurationSection(start, dateTo));
    }

    @Override
    public Iterator<DurationSection> iterator() {
        return items.iterator();
    }

}
