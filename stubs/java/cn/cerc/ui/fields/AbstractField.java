package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/**
 * A data field shown either as a grid column (owner a {@link DataGrid} or one of its lines: one cell per
 * row, with its text and link) or as an editor inside a form (any other owner: label plus input named
 * after the field, its value taken from the nearest {@link IRecordOwner}).
 */
public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private String shortName;
    private int width;
    private Boolean readonly;
    private String align;
    private String value;
    private String placeholder;
    private String oninput;
    private String onclick;
    private boolean hidden;
    private String role;
    private boolean required;
    private boolean showStar;
    private boolean autofocus;
    private String pattern;
    private boolean showEllipsis;
    private String cssClassPhone;
    private DialogField dialog;
    private BuildText buildText;
    private BuildUrl buildUrl;
    private FieldEditor editor;
    private AbstractGridLine line;

    /** Writes the text of the field for a record. */
    public interface BuildText {
        void outputText(DataRow record, HtmlWriter html);
    }

    /** Sets the link of the field for a record. */
    public interface BuildUrl {
        void buildUrl(DataRow record, UrlRecord url);
    }

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(null);
        this.name = name;
        this.field = field;
        this.width = width;
        if (owner != null)
            setOwner(owner);
    }

    /** Grids and grid lines take the field as a column; other owners take it as a child. */
    @Override
    public UIComponent setOwner(UIComponent owner) {
        if (owner instanceof AbstractGridLine gridLine) {
            gridLine.addField(this);
            return this;
        }
        if (owner instanceof DataGrid grid) {
            grid.getMasterLine().addField(this);
            return this;
        }
        if (owner instanceof AbstractField group && group.getLine() != null) {
            // a column group: its fields are columns of the same line
            group.getLine().addField(this);
            return this;
        }
        if (owner != null && !(owner instanceof IRecordOwner) && owner.getOwner() instanceof DataGrid grid) {
            // a column group inside a grid
            grid.getMasterLine().addField(this);
            return this;
        }
        return super.setOwner(owner);
    }

    public AbstractGridLine getLine() {
        return line;
    }

    /** Called by the grid line that takes this field as a column. */
    public void setLine(AbstractGridLine line) {
        this.line = line;
    }

    public boolean isGridColumn() {
        return line != null;
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    @Override
    public String getId() {
        return super.getId() != null ? super.getId() : field;
    }

    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    /** Grid columns are read-only unless set otherwise; form editors are editable. */
    public boolean isReadonly() {
        return readonly != null ? readonly : isGridColumn();
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getOninput() {
        return oninput;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public String getRole() {
        return role;
    }

    public AbstractField setRole(String role) {
        this.role = role;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isShowStar() {
        return showStar;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public boolean isAutofocus() {
        return autofocus;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public String getPattern() {
        return pattern;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public boolean isShowEllipsis() {
        return showEllipsis;
    }

    public AbstractField setShowEllipsis(boolean showEllipsis) {
        this.showEllipsis = showEllipsis;
        return this;
    }

    public String getCSSClass_phone() {
        return cssClassPhone;
    }

    public AbstractField setCSSClass_phone(String cssClassPhone) {
        this.cssClassPhone = cssClassPhone;
        return this;
    }

    public DialogField getDialog() {
        return dialog;
    }

    public AbstractField setDialog(String dialogFunc, String... params) {
        this.dialog = dialogFunc == null ? null : new DialogField(dialogFunc, params);
        return this;
    }

    public AbstractField createText(BuildText buildText) {
        this.buildText = buildText;
        return this;
    }

    public BuildText getBuildText() {
        return buildText;
    }

    public AbstractField createUrl(BuildUrl buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    public BuildUrl getBuildUrl() {
        return buildUrl;
    }

    public FieldEditor getEditor() {
        if (editor == null)
            editor = new FieldEditor();
        return editor;
    }

    // ---- values of the record edited by the owning form ----

    /** The record of the nearest owner that edits one (a form), or null. */
    public DataRow getRecord() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof IRecordOwner recordOwner)
                return recordOwner.current();
            item = item.getOwner();
        }
        return null;
    }

    public String getString() {
        DataRow record = getRecord();
        if (record != null && field != null && record.exists(field))
            return record.getString(field);
        return value != null ? value : "";
    }

    public String getString(String field) {
        DataRow record = getRecord();
        return record != null ? record.getString(field) : "";
    }

    public int getInt() {
        return getInt(0);
    }

    public int getInt(int def) {
        String text = getString().trim();
        if (text.isEmpty())
            return def;
        try {
            return (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble() {
        String text = getString().trim();
        if (text.isEmpty())
            return 0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean() {
        String text = getString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "on".equalsIgnoreCase(text);
    }

    /**
     * Stores the posted value of this field into the record (params gives a request parameter by name, or
     * null when absent); an absent parameter leaves the record as it is.
     */
    public void updateField(DataRow record, Function<String, String> params) {
        if (field == null || field.isEmpty())
            return;
        String posted = params.apply(field);
        if (posted != null)
            record.setValue(field, posted);
    }

    // ---- grid cells ----

    /**
     * The text of the field for a record (before any link is added), as the code gives it: the services
     * put their own markup into values (line breaks and spans of TAppAccBook.searchAccEntry, the &nbsp; of
     * the sign-off records), as the forms put it into titles.
     */
    public String getText(DataRow record) {
        if (buildText != null) {
            HtmlWriter html = new HtmlWriter();
            buildText.outputText(record, html);
            return html.toString();
        }
        return getCellText(record);
    }

    /** The unescaped text of the field's value in a record; subclasses format it. */
    protected String getCellText(DataRow record) {
        if (field == null || field.isEmpty() || !record.exists(field))
            return value != null ? value : "";
        return record.getText(field);
    }

    /** Writes the inside of this field's cell for a record: text, link, or an input when editable. */
    public void outputCell(DataRow record, HtmlWriter html) {
        if (!isReadonly() && field != null && !field.isEmpty() && buildText == null) {
            html.print("<input type=\"text\"");
            writeProperty(html, "name", field);
            writeProperty(html, "value", record.getString(field));
            if (oninput != null)
                writeProperty(html, "oninput", oninput);
            if (onclick != null)
                writeProperty(html, "onclick", onclick);
            if (editor != null && editor.getOnUpdate() != null)
                writeProperty(html, "onchange", editor.getOnUpdate());
            html.print(">");
            return;
        }
        String text = getText(record);
        if (buildUrl != null) {
            UrlRecord url = new UrlRecord();
            buildUrl.buildUrl(record, url);
            if (url.getSite() != null && !url.getSite().isEmpty()) {
                html.print("<a");
                writeProperty(html, "href", url.getUrl());
                if (url.getTarget() != null)
                    writeProperty(html, "target", url.getTarget());
                if (url.getTitle() != null)
                    writeProperty(html, "title", url.getTitle());
                html.print(">");
                html.print(text.isEmpty() && url.getName() != null ? htmlEncode(url.getName()) : text);
                html.print("</a>");
                return;
            }
        }
        html.print(text);
    }

    // ---- form editor ----

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String current = getString();
        if (hidden) {
            html.print("<input type=\"hidden\"");
            writeProperty(html, "id", getId());
            writeProperty(html, "name", field);
            writeProperty(html, "value", current);
            html.print(">");
            return;
        }
        html.print("<div class=\"field\"");
        if (role != null)
            writeProperty(html, "role", role);
        html.print(">");
        outputLabel(html);
        DataRow record = getRecord();
        if (buildText != null && isReadonly() && record != null)
            html.print("<span class=\"text\">" + getText(record) + "</span>");
        else
            outputEditor(html, current);
        if (dialog != null && dialog.isOpen()) {
            html.print("<a class=\"dialog\"");
            writeProperty(html, "href", dialog.getUrl(getId()));
            html.print(">…</a>");
        }
        outputChildren(html);
        html.print("</div>");
    }

    protected void outputLabel(HtmlWriter html) {
        html.print("<label");
        writeProperty(html, "for", getId());
        html.print(">");
        if (showStar || required)
            html.print("<font color=\"red\">*</font>");
        // a caption is the page's own markup (a link, a clickable formula caption, spaces)
        html.print(name == null ? "" : name);
        html.print("</label>");
    }

    /** Writes the input of the editor; subclasses write theirs. */
    protected void outputEditor(HtmlWriter html, String current) {
        html.print("<input type=\"text\"");
        outputInputAttributes(html, current);
        html.print(">");
    }

    protected void outputInputAttributes(HtmlWriter html, String current) {
        writeProperty(html, "id", getId());
        writeProperty(html, "name", field == null ? "" : field);
        writeProperty(html, "value", current);
        if (placeholder != null)
            writeProperty(html, "placeholder", placeholder);
        if (pattern != null)
            writeProperty(html, "pattern", pattern);
        if (oninput != null)
            writeProperty(html, "oninput", oninput);
        if (onclick != null)
            writeProperty(html, "onclick", onclick);
        if (isReadonly())
            html.print(" readonly");
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
    }
}
