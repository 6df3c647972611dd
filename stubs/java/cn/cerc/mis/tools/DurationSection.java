package cn.cerc.mis.tools;

import cn.cerc.db.core.Datetime;

/**
 * A span of time within one month.
 */
public class DurationSection {
    private final Datetime dateFrom;
    private final Datetime dateTo;

    public DurationSection(Datetime dateFrom, Datetime dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Datetime getDateFrom() {
        return dateFrom;
    }

    public Datetime getDateTo() {
        return dateTo;
    }

}
