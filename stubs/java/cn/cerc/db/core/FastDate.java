package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** A date without time of day. */
public class FastDate extends Datetime {
    private static final long serialVersionUID = 1L;

    public FastDate() {
        super(LocalDate.now().atStartOfDay());
    }

    @JsonCreator
    public FastDate(String text) {
        super(dateOf(parse(text)));
    }

    public FastDate(LocalDate date) {
        super(date == null ? null : date.atStartOfDay());
    }

    public FastDate(Date date) {
        this(new Datetime(date).isEmpty() ? null : new Datetime(date).asLocalDateTime().toLocalDate());
    }

    public FastDate(Datetime other) {
        super(other == null || other.isEmpty() ? null : dateOf(other.asLocalDateTime()));
    }

    private static LocalDateTime dateOf(LocalDateTime value) {
        return value == null ? null : value.toLocalDate().atStartOfDay();
    }

    @Override
    protected Datetime create(LocalDateTime value) {
        return new FastDate(value.toLocalDate());
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return (FastDate) super.inc(type, offset);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toMonthEof() {
        return (FastDate) super.toMonthEof();
    }

    @Override
    public FastDate cut(DateType type) {
        return (FastDate) super.cut(type);
    }

    @Override
    public FastDate toFastDate() {
        return this;
    }

    public LocalDate asLocalDate() {
        return asLocalDateTime().toLocalDate();
    }

    @JsonValue
    @Override
    public String toString() {
        return getDate();
    }
}
