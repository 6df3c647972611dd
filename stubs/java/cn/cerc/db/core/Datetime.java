/*
 * Holds a LocalDateTime cut to whole seconds, plus an empty flag. Null, blank or unreadable input
 * keeps 0001-01-01 00:00:00 as the value and sets the flag, so the text getters then give "" while
 * get, inc, cut and compareTo still work on that value. parse tries its text patterns in a fixed
 * order, and the first one that matches wins. inc, cut and the month and day bounds build their
 * results through the protected create, so a subclass that overrides it gets back its own type.
 */
package cn.cerc.db.core;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** A date and time (to the second), immutable: every change gives a new object. */
public class Datetime implements Serializable, Comparable<Datetime> {
    private static final long serialVersionUID = 1L;
    private static final LocalDateTime EMPTY = LocalDateTime.of(1, 1, 1, 0, 0, 0);
    protected static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    protected static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second;
    }

    private final LocalDateTime value;
    private final boolean empty;

    public Datetime() {
        this(LocalDateTime.now().withNano(0));
    }

    @JsonCreator
    public Datetime(String text) {
        LocalDateTime parsed = parse(text);
        this.empty = parsed == null;
        this.value = parsed == null ? EMPTY : parsed;
    }

    public Datetime(Date date) {
        this(date == null ? null
                : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).withNano(0));
    }

    public Datetime(long epochMillis) {
        this(new Date(epochMillis));
    }

    public Datetime(LocalDateTime value) {
        this.empty = value == null;
        this.value = value == null ? EMPTY : value.withNano(0);
    }

    public Datetime(Datetime other) {
        this.empty = other == null || other.isEmpty();
        this.value = other == null ? EMPTY : other.value;
    }

    /** Reads yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd, yyyy-MM, yyyyMM (and a T or
     * fractions of seconds); null when empty or not a date. */
    static LocalDateTime parse(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        if (s.isEmpty())
            return null;
        s = s.replace('/', '-').replace('T', ' ');
        int dot = s.indexOf('.');
        if (dot > 0 && s.indexOf(':') > 0)
            s = s.substring(0, dot);
        try {
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}(:\\d{1,2})?")) {
                String[] parts = s.split("[- :]");
                return LocalDateTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                        parts.length > 5 ? Integer.parseInt(parts[5]) : 0);
            }
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                String[] parts = s.split("-");
                return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])).atStartOfDay();
            }
            if (s.matches("\\d{8}"))
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                        Integer.parseInt(s.substring(6, 8))).atStartOfDay();
            if (s.matches("\\d{14}"))
                return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            if (s.matches("\\d{4}-\\d{1,2}")) {
                String[] parts = s.split("-");
                return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 1).atStartOfDay();
            }
            if (s.matches("\\d{6}"))
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)), 1)
                        .atStartOfDay();
            if (s.matches("\\d{4}"))
                return LocalDate.of(Integer.parseInt(s), 1, 1).atStartOfDay();
            if (s.matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?"))
                return LocalDate.now().atTime(LocalTime.parse(s.length() <= 5 ? s + ":00" : s,
                        DateTimeFormatter.ofPattern("H:m:s")));
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /** Makes an object of the same kind (Datetime or FastDate) holding the given value. */
    protected Datetime create(LocalDateTime value) {
        return new Datetime(value);
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public Date asBaseDate() {
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    public long getTimestamp() {
        return asBaseDate().getTime();
    }

    public boolean isEmpty() {
        return empty;
    }

    public String getYearMonth() {
        return empty ? "" : value.format(DateTimeFormatter.ofPattern("yyyyMM"));
    }

    public String getYear() {
        return empty ? "" : String.format("%04d", value.getYear());
    }

    public String getDate() {
        return empty ? "" : value.format(DATE);
    }

    public String getTime() {
        return empty ? "" : value.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    public String getFull() {
        return empty ? "" : value.format(FULL);
    }

    public String format(String pattern) {
        return empty ? "" : value.format(DateTimeFormatter.ofPattern(pattern.replace("YYYY", "yyyy")));
    }

    public int get(DateType type) {
        return switch (type) {
        case Year -> value.getYear();
        case Month -> value.getMonthValue();
        case Day -> value.getDayOfMonth();
        case Hour -> value.getHour();
        case Minute -> value.getMinute();
        case Second -> value.getSecond();
        };
    }

    public Datetime inc(DateType type, int offset) {
        LocalDateTime result = switch (type) {
        case Year -> value.plusYears(offset);
        case Month -> value.plusMonths(offset);
        case Day -> value.plusDays(offset);
        case Hour -> value.plusHours(offset);
        case Minute -> value.plusMinutes(offset);
        case Second -> value.plusSeconds(offset);
        };
        return create(result);
    }

    /**
     * Cuts off the given unit and what is below it, as the callers read it: cut(Month) gives January 1st of the
     * year at 00:00 (the start of a year-to-date range), cut(Day) the first day of the month.
     */
    public Datetime cut(DateType type) {
        LocalDateTime result = switch (type) {
        case Year, Month -> value.toLocalDate().withDayOfYear(1).atStartOfDay();
        case Day -> value.toLocalDate().withDayOfMonth(1).atStartOfDay();
        case Hour -> value.toLocalDate().atStartOfDay();
        case Minute -> value.truncatedTo(ChronoUnit.HOURS);
        case Second -> value.truncatedTo(ChronoUnit.MINUTES);
        };
        return create(result);
    }

    /** How many units this is after the other one (negative when before). */
    public int subtract(DateType type, Datetime other) {
        LocalDateTime from = other.value;
        return switch (type) {
        case Year -> value.getYear() - from.getYear();
        case Month -> (value.getYear() * 12 + value.getMonthValue()) - (from.getYear() * 12 + from.getMonthValue());
        case Day -> (int) ChronoUnit.DAYS.between(from.toLocalDate(), value.toLocalDate());
        case Hour -> (int) ChronoUnit.HOURS.between(from, value);
        case Minute -> (int) ChronoUnit.MINUTES.between(from, value);
        case Second -> (int) ChronoUnit.SECONDS.between(from, value);
        };
    }

    /** The first moment of the month (its first day at 00:00:00). */
    public Datetime toMonthBof() {
        return create(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        LocalDate date = value.toLocalDate();
        return create(date.withDayOfMonth(date.lengthOfMonth()).atTime(value.toLocalTime()));
    }

    public Datetime toDayStart() {
        return create(value.toLocalDate().atStartOfDay());
    }

    public Datetime toDayEnd() {
        return create(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return empty ? new FastDate("") : new FastDate(value.toLocalDate());
    }

    public Datetime toDatetime() {
        return new Datetime(this);
    }

    public boolean before(Datetime other) {
        return compareTo(other) < 0;
    }

    public boolean after(Datetime other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Datetime other) {
        if (other == null)
            return 1;
        return Integer.signum(value.compareTo(other.value));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Datetime other))
            return false;
        return empty == other.empty && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return getFull();
    }
}
