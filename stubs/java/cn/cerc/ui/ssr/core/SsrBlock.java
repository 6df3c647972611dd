package cn.cerc.ui.ssr.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;

/**
 * One block of a server-side rendered layout: a field of a search form, a column of a grid, a slot of a
 * card, or a custom HTML template with {@code ${name}} values and {@code ${callback(slot)}} parts.
 * The kind says what it shows; the same block writes itself as a form editor, a grid cell or a card slot.
 */
public class SsrBlock {
    /** What a block shows. */
    public enum Kind {
        STRING, NUMBER, DATE, DATETIME, DATE_RANGE, CODE_NAME, BOOLEAN, HIDDEN, SEARCH_TEXT, SUBMIT, IT, OPERA,
        CHECKBOX_IT, CUSTOM, TEMPLATE
    }

    private static final Pattern VAR = Pattern.compile("\\$\\{\\s*([^}]*?)\\s*}");
    private static final Pattern CALLBACK = Pattern.compile("callback\\((\\w+)\\)");

    private Kind kind = Kind.CUSTOM;
    private String title = "";
    private String field = "";
    private String endField;
    private int width;
    private int display = ViewDisplay.选择显示.ordinal();
    private boolean fixed;
    private AlginEnum align;
    private String template;
    private final Map<String, String> items = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, Supplier<String>> callbacks = new LinkedHashMap<>();
    private Supplier<String> html;
    private Supplier<String> url;
    private boolean readonly;
    private boolean required;
    private boolean autofocus;
    private boolean hideTitle;
    private String placeholder;
    private String pattern;
    private String[] dialog;
    private String formatStyle;
    private List<String> list;
    private String trueText = Lang.as("是");
    private String falseText = Lang.as("否");
    private String submitValue;
    private String caption;
    private DatetimeKindEnum dateKind = DatetimeKindEnum.Date;
    private String maxRecord;
    private boolean allowCheckedAll;
    private Supplier<String> value;

    public SsrBlock() {
    }

    /** A block drawn by the template. */
    public SsrBlock(String template) {
        this.kind = Kind.TEMPLATE;
        this.template = template;
    }

    /**
     * A block drawn by the template kept as the class resource {@code <Class>_<id>.html} next to the class;
     * without it, the block has no template and its user falls back to the default layout.
     */
    public SsrBlock(Class<?> clazz, String id) {
        this.kind = Kind.TEMPLATE;
        try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + "_" + id + ".html")) {
            if (in != null)
                this.template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            this.template = null;
        }
    }

    // ---- settings ----

    public Kind kind() {
        return kind;
    }

    public SsrBlock kind(Kind kind) {
        this.kind = kind;
        return this;
    }

    public String title() {
        return title;
    }

    public SsrBlock title(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public String field() {
        return field;
    }

    public SsrBlock field(String field) {
        this.field = field == null ? "" : field;
        return this;
    }

    public String endField() {
        return endField;
    }

    public SsrBlock endField(String endField) {
        this.endField = endField;
        return this;
    }

    public int width() {
        return width;
    }

    public SsrBlock width(int width) {
        this.width = width;
        return this;
    }

    public int display() {
        return display;
    }

    /** {@link ViewDisplay} ordinal: shown, hidden by default, always shown. */
    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public boolean isHidden() {
        return display == ViewDisplay.默认隐藏.ordinal() && !fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    /** Pins the block to the visible part of the form. */
    public SsrBlock fixed(VuiForm form) {
        this.fixed = true;
        return this;
    }

    public AlginEnum align() {
        return align;
    }

    public SsrBlock align(AlginEnum align) {
        this.align = align;
        return this;
    }

    public String option(String key) {
        return options.get(key);
    }

    public Map<String, String> options() {
        return options;
    }

    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    /** Items of a choice (value to text), also the values a template reads. */
    public Map<String, String> items() {
        return items;
    }

    public SsrBlock toMap(String key, String value) {
        items.put(key, value);
        return this;
    }

    public SsrBlock toMap(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** Items of a numeric choice: the text at each position. */
    public SsrBlock toList(String... values) {
        this.list = new ArrayList<>(List.of(values));
        return this;
    }

    public SsrBlock toList(Enum<?>[] values) {
        this.list = new ArrayList<>();
        for (Enum<?> item : values)
            list.add(item.name());
        return this;
    }

    public SsrBlock toList(List<String> values) {
        this.list = new ArrayList<>(values);
        return this;
    }

    /** The field of the row limit asked next to the search text. */
    public SsrBlock maxRecord(String maxRecord) {
        this.maxRecord = maxRecord;
        return this;
    }

    /** An editable check column gets a box in its header that ticks every row. */
    public SsrBlock allowCheckedAll(boolean allowCheckedAll) {
        this.allowCheckedAll = allowCheckedAll;
        return this;
    }

    /** The value posted by an editable check column, given for each row. */
    public SsrBlock value(Supplier<String> value) {
        this.value = value;
        return this;
    }

    public SsrBlock onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return this;
    }

    /** Custom HTML of the block, evaluated for each row. */
    public SsrBlock html(Supplier<String> html) {
        this.html = html;
        return this;
    }

    /** The link of the block's value, evaluated for each row. */
    public SsrBlock url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public SsrBlock readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public SsrBlock required(boolean required) {
        this.required = required;
        return this;
    }

    public SsrBlock autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public SsrBlock hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    public SsrBlock placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public SsrBlock pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public String[] dialog() {
        return dialog;
    }

    public SsrBlock dialog(String... dialog) {
        this.dialog = dialog;
        return this;
    }

    public SsrBlock formatStyle(String formatStyle) {
        this.formatStyle = formatStyle;
        return this;
    }

    public SsrBlock trueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public SsrBlock falseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    public String submitValue() {
        return submitValue;
    }

    public SsrBlock submitValue(String submitValue) {
        this.submitValue = submitValue;
        return this;
    }

    /** The caption of an operation link or a button. */
    public SsrBlock text(String caption) {
        this.caption = caption;
        return this;
    }

    public SsrBlock setKind(DatetimeKindEnum dateKind) {
        this.dateKind = dateKind;
        return this;
    }

    /** The template's text (null without one). */
    public String template() {
        return template;
    }

    public boolean hasTemplate() {
        return template != null && !template.isEmpty();
    }

    /** The fields a form posts for this block. */
    public List<String> fields() {
        List<String> result = new ArrayList<>();
        switch (kind) {
        case SUBMIT, IT, OPERA, CHECKBOX_IT, TEMPLATE -> {
        }
        case CODE_NAME -> {
            for (String item : field.split(","))
                if (!item.isBlank())
                    result.add(item.trim());
        }
        case DATE_RANGE -> {
            result.add(field);
            if (endField != null)
                result.add(endField);
        }
        default -> {
            if (!field.isEmpty() && html == null)
                result.add(field);
        }
        }
        if (maxRecord != null)
            result.add(maxRecord);
        return result;
    }

    // ---- values ----

    private static String enc(String text) {
        return UIComponent.htmlEncode(text);
    }

    private static String valueOf(DataRow row, String code) {
        if (row == null || code == null || code.isEmpty() || !row.exists(code))
            return "";
        String text = row.getString(code);
        return text == null ? "" : text;
    }

    private String formatNumber(String text) {
        if (text.isEmpty())
            return text;
        if (list != null) {
            try {
                int index = (int) Double.parseDouble(text);
                return index >= 0 && index < list.size() ? list.get(index) : text;
            } catch (NumberFormatException e) {
                return text;
            }
        }
        try {
            String format = formatStyle != null && !formatStyle.isEmpty() ? formatStyle : "#,##0.####";
            return new DecimalFormat(format).format(Double.parseDouble(text));
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The HTML of the block's value for a row (recNo is its position, from 1). */
    public String getHtml(DataRow row, int recNo) {
        String value;
        switch (kind) {
        case IT -> value = String.valueOf(recNo);
        case CHECKBOX_IT -> {
            String checkValue = html != null ? html.get() : valueOf(row, field);
            String name = options.getOrDefault("checkBoxName", title.isEmpty() ? "checkBoxName" : title);
            value = "<input type=\"checkbox\" name=\"" + enc(name) + "\" value=\"" + enc(checkValue) + "\"> "
                    + recNo;
            return value;
        }
        case OPERA -> value = enc(caption != null ? caption : Lang.as("内容"));
        case TEMPLATE -> {
            return render(row, Map.of());
        }
        case NUMBER -> value = enc(html != null ? html.get() : formatNumber(valueOf(row, field)));
        case BOOLEAN -> {
            String text = valueOf(row, field);
            boolean checked = "true".equalsIgnoreCase(text) || "1".equals(text);
            if (!readonly) {
                String name = options.get("checkBoxName");
                if (name == null || name.isEmpty())
                    name = field;
                String posted = this.value != null ? this.value.get() : "1";
                return "<input type=\"checkbox\" name=\"" + enc(name) + "\" value=\"" + enc(posted) + "\""
                        + (checked ? " checked" : "") + ">";
            }
            value = enc(checked ? trueText : falseText);
        }
        case DATE_RANGE -> value = enc(valueOf(row, field) + " ~ " + valueOf(row, endField));
        case CODE_NAME -> {
            String[] codes = field.split(",");
            String name = codes.length > 1 ? valueOf(row, codes[1].trim()) : "";
            value = enc(name.isEmpty() ? valueOf(row, codes[0].trim()) : name);
        }
        default -> {
            if (html != null)
                value = html.get();
            else {
                String text = row != null && !field.isEmpty() && row.exists(field) ? row.getText(field) : "";
                if (text == null)
                    text = "";
                value = enc(items.getOrDefault(text, text));
            }
        }
        }
        String link = null;
        if (url != null)
            link = url.get();
        else if (callbacks.containsKey("url"))
            link = callbacks.get("url").get();
        else if (items.containsKey("site"))
            link = items.get("site");
        if (link != null && !link.isEmpty()) {
            String target = items.get("target");
            return "<a href=\"" + enc(link) + "\"" + (target != null ? " target=\"" + enc(target) + "\"" : "") + ">"
                    + value + "</a>";
        }
        return value;
    }

    private String alignStyle() {
        String value = align != null ? align.name() : options.get("align");
        if (value == null && kind == Kind.NUMBER)
            value = "right";
        return value == null ? "" : " align=\"" + enc(value) + "\"";
    }

    // ---- template ----

    /** The template with its values (toMap items, then the row's fields) and its callbacks filled in. */
    public String render(DataRow row, Map<String, String> slots) {
        if (template == null)
            return "";
        Matcher matcher = VAR.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String expr = matcher.group(1);
            String value;
            Matcher callback = CALLBACK.matcher(expr);
            if (callback.matches()) {
                String name = callback.group(1);
                if (slots.containsKey(name))
                    value = slots.get(name);
                else if (callbacks.containsKey(name))
                    value = callbacks.get(name).get();
                else
                    value = "";
            } else if (items.containsKey(expr))
                value = enc(items.get(expr));
            else
                value = enc(row != null && row.exists(expr) ? row.getText(expr) : "");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public String render(DataRow row) {
        return render(row, Map.of());
    }

    // ---- grid ----

    public void outputHead(HtmlWriter out) {
        out.print("<th");
        if (width > 0)
            out.print(" data-width=\"" + width + "\"");
        out.print(">");
        if (allowCheckedAll && kind == Kind.BOOLEAN && !readonly) {
            String name = options.get("checkBoxName");
            if (name == null || name.isEmpty())
                name = field;
            out.print("<input type=\"checkbox\" onclick=\"var c=this.checked;document.querySelectorAll("
                    + "'input[name=&quot;" + enc(name) + "&quot;]').forEach(function(e){e.checked=c;})\"> ");
        }
        out.print(enc(kind == Kind.IT ? Lang.as("序") : title) + "</th>");
    }

    public void outputCell(HtmlWriter out, DataRow row, int recNo) {
        out.print("<td" + alignStyle() + ">" + getHtml(row, recNo) + "</td>");
    }

    // ---- card slot ----

    public void outputSlot(HtmlWriter out, DataRow row, int recNo) {
        out.print("<div class=\"slot\"" + alignStyle() + ">");
        boolean showTitle = !hideTitle && !title.isEmpty() && kind != Kind.IT && kind != Kind.OPERA
                && kind != Kind.CHECKBOX_IT && kind != Kind.TEMPLATE;
        if (showTitle)
            out.print("<span class=\"title\">" + enc(title) + "：</span>");
        out.print("<span class=\"value\">" + getHtml(row, recNo) + "</span>");
        out.print("</div>");
    }

    // ---- form ----

    /** Stores the posted values of this block's fields (params: request parameter by name, or null). */
    public void readForm(DataRow row, Function<String, String> params) {
        if (readonly && kind != Kind.HIDDEN && (dialog == null || dialog.length == 0))
            return;
        for (String code : fields()) {
            String posted = params.apply(code);
            if (kind == Kind.BOOLEAN) {
                // unticked: empty, so that the record has no value for it
                boolean checked = posted != null && !posted.isEmpty() && !"0".equals(posted) && !"false".equals(posted);
                row.setValue(code, checked ? (Object) true : "");
            }
            else if (posted != null)
                row.setValue(code, posted.trim());
        }
    }

    private void input(HtmlWriter out, String type, String name, String value, boolean editable) {
        out.print("<input type=\"" + type + "\" id=\"" + enc(name) + "\" name=\"" + enc(name) + "\" value=\""
                + enc(value) + "\"");
        if (placeholder != null)
            out.print(" placeholder=\"" + enc(placeholder) + "\"");
        if (pattern != null)
            out.print(" pattern=\"" + enc(pattern) + "\"");
        if (!editable)
            out.print(" readonly");
        if (required)
            out.print(" required");
        if (autofocus)
            out.print(" autofocus");
        out.print(">");
    }

    private void submit(HtmlWriter out, String submitName, String value, String label) {
        out.print("<button type=\"submit\" name=\"" + enc(submitName) + "\" value=\"" + enc(value) + "\">"
                + enc(label) + "</button>");
    }

    private void dialogLink(HtmlWriter out, String inputId) {
        if (dialog == null || dialog.length == 0 || dialog[0] == null)
            return;
        StringBuilder call = new StringBuilder(dialog[0]).append("('").append(inputId).append("'");
        for (int i = 1; i < dialog.length; i++)
            call.append(",'").append(dialog[i] == null ? "" : dialog[i].replace("'", "\\'")).append("'");
        call.append(")");
        out.print("<a class=\"dialog\" href=\"javascript:" + enc(call.toString()) + "\">…</a>");
    }

    /** Writes the block as an editor of a form whose record is row; buttons post under submitName. */
    public void outputForm(HtmlWriter out, DataRow row, String submitName) {
        if (kind == Kind.HIDDEN) {
            out.print("<input type=\"hidden\" id=\"" + enc(field) + "\" name=\"" + enc(field) + "\" value=\""
                    + enc(valueOf(row, field)) + "\">");
            return;
        }
        if (kind == Kind.TEMPLATE) {
            out.print(render(row));
            return;
        }
        out.print("<div class=\"formField\">");
        String label = kind == Kind.SEARCH_TEXT ? options.getOrDefault("_searchTextTitle", title) : title;
        if (kind != Kind.SUBMIT && label != null && !label.isEmpty() && !hideTitle) {
            out.print("<label for=\"" + enc(fields().isEmpty() ? field : fields().get(0)) + "\">");
            if (required)
                out.print("<font color=\"red\">*</font>");
            out.print(enc(label) + "</label>");
        }
        boolean editable = !readonly;
        switch (kind) {
        case SUBMIT -> submit(out, submitName, submitValue != null ? submitValue : "search",
                caption != null ? caption : Lang.as("查询"));
        case SEARCH_TEXT -> {
            input(out, "text", field, valueOf(row, field), editable);
            if (!"0".equals(options.get("_isShowSearchButton")))
                submit(out, submitName, submitValue != null ? submitValue : "search",
                        caption != null ? caption : Lang.as("查询"));
        }
        case CODE_NAME -> {
            String[] codes = field.split(",");
            String code = codes[0].trim();
            input(out, "text", code, valueOf(row, code), editable);
            if (codes.length > 1) {
                String name = codes[1].trim();
                input(out, "text", name, valueOf(row, name), false);
            }
            dialogLink(out, field);
        }
        case DATE_RANGE -> {
            input(out, "text", field, valueOf(row, field), editable);
            out.print("<span>~</span>");
            input(out, "text", endField, valueOf(row, endField), editable);
            dialogLink(out, field + "," + endField);
        }
        case BOOLEAN -> {
            String text = valueOf(row, field);
            out.print("<input type=\"checkbox\" value=\"1\" id=\"" + enc(field) + "\" name=\"" + enc(field) + "\"");
            if ("true".equalsIgnoreCase(text) || "1".equals(text))
                out.print(" checked");
            if (!editable)
                out.print(" disabled");
            out.print(">");
        }
        case CUSTOM -> {
            if (html != null)
                out.print(html.get());
            else
                input(out, "text", field, valueOf(row, field), editable);
        }
        default -> {
            Map<String, String> choices = new LinkedHashMap<>();
            if (list != null) {
                for (int i = 0; i < list.size(); i++)
                    choices.put(String.valueOf(i), list.get(i));
            } else
                choices.putAll(items);
            if (!choices.isEmpty())
                outputSelect(out, choices, valueOf(row, field), editable);
            else {
                String value = valueOf(row, field);
                if (kind == Kind.DATE && placeholder == null)
                    placeholder = dateKind == DatetimeKindEnum.YearMonth ? "yyyyMM" : "yyyy-MM-dd";
                else if (kind == Kind.DATETIME && placeholder == null)
                    placeholder = "yyyy-MM-dd HH:mm:ss";
                input(out, "text", field, value, editable);
                dialogLink(out, field);
            }
        }
        }
        if (maxRecord != null) {
            out.print("<input type=\"number\" min=\"1\" id=\"" + enc(maxRecord) + "\" name=\"" + enc(maxRecord)
                    + "\" value=\"" + enc(valueOf(row, maxRecord)) + "\" title=\"" + enc(Lang.as("最大笔数")) + "\">");
        }
        if ("1".equals(options.get("_isShowSearchButton")) && kind != Kind.SEARCH_TEXT && kind != Kind.SUBMIT)
            submit(out, submitName, submitValue != null ? submitValue : "search", Lang.as("查询"));
        out.print("</div>");
    }

    private void outputSelect(HtmlWriter out, Map<String, String> choices, String current, boolean editable) {
        out.print("<select id=\"" + enc(field) + "\" name=\"" + enc(field) + "\"" + (editable ? "" : " disabled")
                + ">");
        String addAll = options.get("_addAll");
        if (("true".equals(addAll) || "1".equals(addAll)) && !choices.containsKey(""))
            out.print("<option value=\"\"" + (current.isEmpty() ? " selected" : "") + ">" + enc(Lang.as("全部"))
                    + "</option>");
        for (Map.Entry<String, String> item : choices.entrySet()) {
            out.print("<option value=\"" + enc(item.getKey()) + "\"" + (item.getKey().equals(current) ? " selected" : "")
                    + ">" + enc(item.getValue()) + "</option>");
        }
        out.print("</select>");
        if (!editable)
            out.print("<input type=\"hidden\" name=\"" + enc(field) + "\" value=\"" + enc(current) + "\">");
    }
}
