package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The search (or head) form of a page: its fields show and read one record; the posted values are
 * kept in the page's buffer, so the form shows them again on the next visit.
 */
public class UIFormHorizontal extends UIForm implements IRecordOwner {
    private MemoryBuffer buffer;
    private DataRow record = new DataRow();
    private String searchTitle;
    private final UIButtons buttons;
    private final UIComponent expender;
    private final UIComponent bottom;

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
        this.buttons = new UIButtons(this);
        this.expender = new UIComponent(this);
        this.bottom = new UIComponent(this);
        expender.setCssClass("search-expender");
        setCssClass("search");
    }

    /** The request of the form the page is drawn for. */
    public HttpServletRequest getRequest() {
        return getOrigin() instanceof IForm form ? form.getRequest() : null;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public DataRow current() {
        return record;
    }

    public UIFormHorizontal setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /** The buttons of the form, under its fields. */
    public UIButtons getButtons() {
        return buttons;
    }

    /** Fields shown only when the user asks for more conditions. */
    public UIComponent getExpender() {
        return expender;
    }

    /** Area under the buttons. */
    public UIComponent getBottom() {
        return bottom;
    }

    @Override
    public UIFormHorizontal setAction(String action) {
        super.setAction(action);
        return this;
    }

    @Override
    public UIFormHorizontal setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIFormHorizontal setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    /**
     * Reads the posted value of every field into the record (and the buffer); a field not posted takes
     * the buffer's value, else keeps its default. Returns the button pressed, or null.
     */
    public ButtonField readAll() {
        HttpServletRequest request = getRequest();
        Function<String, String> params = name -> {
            String value = request != null ? request.getParameter(name) : null;
            if (value != null) {
                if (buffer != null)
                    buffer.setValue(name, value);
                return value;
            }
            return buffer != null && buffer.getRecord().exists(name) ? buffer.getString(name) : null;
        };
        for (AbstractField field : fields(this)) {
            if (field instanceof ButtonField)
                continue;
            field.updateField(record, params);
            // the buffer keeps the search as shown, defaults too: the pages opened from the list read it there
            if (buffer != null && field.getField() != null && record.exists(field.getField()))
                buffer.setValue(field.getField(), record.getValue(field.getField()));
        }
        if (request == null)
            return null;
        for (AbstractField field : fields(buttons)) {
            if (field instanceof ButtonField button && button.getField() != null) {
                String value = request.getParameter(button.getField());
                if (value != null && value.equals(button.getData()))
                    return button;
            }
        }
        return null;
    }

    static List<AbstractField> fields(UIComponent owner) {
        List<AbstractField> result = new ArrayList<>();
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof AbstractField field)
                result.add(field);
            else
                result.addAll(fields(item));
        }
        return result;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        for (var item : getHiddens().entrySet())
            html.print("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\">", item.getKey(), item.getKey(),
                    htmlEncode(item.getValue()));
        if (searchTitle != null)
            html.println("<div class=\"search-title\">%s</div>", searchTitle);
        html.println("<ul class=\"search-fields\">");
        for (UIComponent item : getComponents()) {
            if (item == buttons || item == expender || item == bottom)
                continue;
            html.print("<li>");
            item.output(html);
            html.println("</li>");
        }
        html.println("</ul>");
        if (!expender.getComponents().isEmpty()) {
            html.println("<a href=\"javascript:displaySwitchID('%s_expender')\">%s</a>", getId(),
                    cn.cerc.db.core.Lang.as("更多条件"));
            html.println("<ul id=\"%s_expender\" class=\"search-fields\" style=\"display:none\">", getId());
            for (UIComponent item : expender.getComponents()) {
                html.print("<li>");
                item.output(html);
                html.println("</li>");
            }
            html.println("</ul>");
        }
        buttons.output(html);
        bottom.output(html);
    }
}
