package cn.cerc.ui.ssr.core;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;

/** A block whose settings return its own type, so that calls chain on the concrete field class. */
public abstract class SsrField<T extends SsrField<T>> extends SsrBlock {

    public SsrField(Kind kind, String title, String field) {
        super.kind(kind);
        super.title(title);
        super.field(field);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    @Override
    public T title(String title) {
        super.title(title);
        return self();
    }

    @Override
    public T field(String field) {
        super.field(field);
        return self();
    }

    @Override
    public T endField(String endField) {
        super.endField(endField);
        return self();
    }

    @Override
    public T width(int width) {
        super.width(width);
        return self();
    }

    @Override
    public T display(int display) {
        super.display(display);
        return self();
    }

    @Override
    public T fixed(VuiForm form) {
        super.fixed(form);
        return self();
    }

    @Override
    public T align(AlginEnum align) {
        super.align(align);
        return self();
    }

    @Override
    public T option(String key, String value) {
        super.option(key, value);
        return self();
    }

    @Override
    public T toMap(String key, String value) {
        super.toMap(key, value);
        return self();
    }

    @Override
    public T toMap(Map<String, String> values) {
        super.toMap(values);
        return self();
    }

    @Override
    public T toList(String... values) {
        super.toList(values);
        return self();
    }

    @Override
    public T toList(Enum<?>[] values) {
        super.toList(values);
        return self();
    }

    @Override
    public T onCallback(String key, Supplier<String> callback) {
        super.onCallback(key, callback);
        return self();
    }

    @Override
    public T html(Supplier<String> html) {
        super.html(html);
        return self();
    }

    @Override
    public T url(Supplier<String> url) {
        super.url(url);
        return self();
    }

    @Override
    public T readonly(boolean readonly) {
        super.readonly(readonly);
        return self();
    }

    @Override
    public T required(boolean required) {
        super.required(required);
        return self();
    }

    @Override
    public T autofocus(boolean autofocus) {
        super.autofocus(autofocus);
        return self();
    }

    @Override
    public T hideTitle(boolean hideTitle) {
        super.hideTitle(hideTitle);
        return self();
    }

    @Override
    public T placeholder(String placeholder) {
        super.placeholder(placeholder);
        return self();
    }

    @Override
    public T pattern(String pattern) {
        super.pattern(pattern);
        return self();
    }

    @Override
    public T dialog(String... dialog) {
        super.dialog(dialog);
        return self();
    }

    @Override
    public T formatStyle(String formatStyle) {
        super.formatStyle(formatStyle);
        return self();
    }

    @Override
    public T trueText(String trueText) {
        super.trueText(trueText);
        return self();
    }

    @Override
    public T falseText(String falseText) {
        super.falseText(falseText);
        return self();
    }

    @Override
    public T submitValue(String submitValue) {
        super.submitValue(submitValue);
        return self();
    }

    @Override
    public T text(String caption) {
        super.text(caption);
        return self();
    }

    @Override
    public T setKind(DatetimeKindEnum dateKind) {
        super.setKind(dateKind);
        return self();
    }

    @Override
    public T kind(Kind kind) {
        super.kind(kind);
        return self();
    }

    @Override
    public T toList(List<String> values) {
        super.toList(values);
        return self();
    }

    @Override
    public T maxRecord(String maxRecord) {
        super.maxRecord(maxRecord);
        return self();
    }

    @Override
    public T allowCheckedAll(boolean allowCheckedAll) {
        super.allowCheckedAll(allowCheckedAll);
        return self();
    }

    @Override
    public T value(Supplier<String> value) {
        super.value(value);
        return self();
    }
}
