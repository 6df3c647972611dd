package cn.cerc.ui.ssr.form;

/** What a date editor asks for: a day, a month (yyyyMM) or a day with its time. */
public enum DatetimeKindEnum {
    Date,
    YearMonth,
    Datetime;
}
