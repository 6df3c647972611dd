package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.IRecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;

/**
 * An edit form, one field a line, in groups; submitForm(id, opera) posts it with the opera value.
 */
public class UIFormVertical extends UIForm implements IRecordOwner {
    private DataRow record = new DataRow();
    private final UIButtons buttons;
    private boolean openTabModel;

    public UIFormVertical(UIComponent owner) {
        super(owner);
        buttons = new UIButtons(this);
        setCssClass("modify");
    }

    @Override
    public DataRow current() {
        return record;
    }

    public UIFormVertical setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    @Override
    public UIFormVertical setAction(String action) {
        super.setAction(action);
        return this;
    }

    @Override
    public UIFormVertical setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIFormVertical setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    public UIFormVertical setCSSClass(String cssClass) {
        return setCssClass(cssClass);
    }

    /** Groups show as tabs (true) or one under the other. */
    public void setOpenTabModel(boolean openTabModel) {
        this.openTabModel = openTabModel;
    }

    /** Starts a group of fields with a caption; the fields made after it belong to it. */
    public UIComponent addGroup(String caption) {
        UIComponent group = new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                html.println("<div class=\"form-group-caption\">%s</div>", caption);
            }
        };
        return group;
    }

    /** A submit button named name under the fields. */
    public UISubmitButton getButton(String caption, String name) {
        UISubmitButton button = new UISubmitButton(buttons);
        button.setText(caption);
        button.setName(name);
        return button;
    }

    /**
     * Reads the posted value of every field into the record; returns the opera value posted by
     * submitForm, empty when the form was not submitted.
     */
    public String readAll() {
        HttpServletRequest request = getOrigin() instanceof IForm form ? form.getRequest() : null;
        if (request == null)
            return "";
        boolean posted = "POST".equalsIgnoreCase(request.getMethod());
        for (AbstractField field : UIFormHorizontal.fields(this)) {
            // an unticked box posts nothing: only a posted form clears it, a page shown keeps the record's value
            if (!(field instanceof ButtonField) && (posted || !(field instanceof BooleanField)))
                field.updateField(record, request::getParameter);
        }
        return request.getParameter("opera");
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        super.outputAttributes(html);
        if (openTabModel)
            html.print(" data-tabs=\"true\"");
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        for (var item : getHiddens().entrySet())
            html.print("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\">", item.getKey(), item.getKey(),
                    htmlEncode(item.getValue()));
        html.println("<ul class=\"form-fields\">");
        for (UIComponent item : getComponents()) {
            if (item == buttons)
                continue;
            html.print("<li>");
            item.output(html);
            html.println("</li>");
        }
        html.println("</ul>");
        buttons.output(html);
    }
}
