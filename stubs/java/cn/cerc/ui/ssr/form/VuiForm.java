package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.ServiceServlet;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;
import jakarta.servlet.http.HttpServletRequest;

/**
 * A search or edit form made of blocks. Its record ({@link #dataRow()}) is filled by {@link #readAll}: from
 * the posted fields when the form was submitted (and then kept in the user's buffer), else from request
 * parameters or from the buffer of the last search. The form posts back to its action.
 */
public class VuiForm extends UIComponent {
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private String action;
    private String templateId;
    private boolean strict = true;
    private final SsrFormStyleDefault style = new SsrFormStyleDefault();
    private final List<SsrBlock> blocks = new ArrayList<>();
    private String submitName = "submit";
    private String submitValue;
    private IForm form;

    public VuiForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setCssClass("vuiForm");
    }

    public SsrBlock addBlock(SsrBlock block) {
        blocks.add(block);
        return block;
    }

    public List<SsrBlock> blocks() {
        return blocks;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public String action() {
        return action;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** The key of the user's saved layout; without one, the default layout (the blocks as added) applies. */
    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    /** A form that is not strict also reads the request parameters that no block declares (not the
     * {@link ServiceServlet#PROGRAM_FLAGS}). */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends SsrFormStyleDefault> T defaultStyle() {
        return (T) style;
    }

    /** Takes the form the layout is drawn for; no saved layout is kept, so the default layout applies. */
    public VuiForm loadConfig(IForm form) {
        this.form = form;
        if (getOrigin() == null)
            setOrigin(form);
        return this;
    }

    public IForm getForm() {
        return form;
    }

    @Override
    public VuiForm setId(String id) {
        super.setId(id);
        return this;
    }

    public boolean readAll(HttpServletRequest request, String submitName) {
        return readAll(request, submitName, null);
    }

    /**
     * Fills the record. Submitted (the parameter submitName present, and equal to submitValue when given):
     * every field from the post, saved into the buffer. Otherwise a field takes the request parameter of its
     * name if there is one, else the buffer's non-empty value. Read-only fields without a picker keep the
     * record's value.
     */
    public boolean readAll(HttpServletRequest request, String submitName, String submitValue) {
        this.submitName = submitName;
        this.submitValue = submitValue;
        String posted = request == null ? null : request.getParameter(submitName);
        boolean submitted = posted != null && (submitValue == null || submitValue.equals(posted));
        for (SsrBlock block : blocks) {
            if (block.isReadonly() && (block.dialog() == null || block.dialog().length == 0)
                    && block.kind() != SsrBlock.Kind.HIDDEN)
                continue;
            if (submitted) {
                block.readForm(dataRow, request::getParameter);
                if (buffer != null) {
                    for (String code : block.fields())
                        buffer.setValue(code, dataRow.getString(code));
                }
                continue;
            }
            for (String code : block.fields()) {
                String value = request == null ? null : request.getParameter(code);
                if (value != null) {
                    dataRow.setValue(code, value.trim());
                    if (buffer != null)
                        buffer.setValue(code, value.trim());
                } else if (buffer != null) {
                    String saved = buffer.getString(code);
                    if (saved != null && !saved.isEmpty())
                        dataRow.setValue(code, saved);
                }
            }
        }
        if (!strict && request != null) {
            // a form that is not strict also takes the request's parameters that no block declares, but not
            // the flags meant for the program's own calls to a service
            Set<String> declared = new HashSet<>();
            for (SsrBlock block : blocks)
                declared.addAll(block.fields());
            for (String name : request.getParameterMap().keySet()) {
                if (!declared.contains(name) && !name.equals(submitName)
                        && !ServiceServlet.PROGRAM_FLAGS.contains(name))
                    dataRow.setValue(name, request.getParameter(name));
            }
        }
        return submitted;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "method", "post");
        if (action != null)
            writeProperty(html, "action", action);
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        String value = submitValue != null ? submitValue : "search";
        boolean hasSubmit = false;
        List<SsrBlock> hidden = new ArrayList<>();
        for (SsrBlock block : blocks) {
            if (block.kind() == SsrBlock.Kind.SUBMIT || block.kind() == SsrBlock.Kind.SEARCH_TEXT
                    || "1".equals(block.option("_isShowSearchButton")))
                hasSubmit = true;
            if (block.isHidden() && block.kind() != SsrBlock.Kind.HIDDEN) {
                hidden.add(block);
                continue;
            }
            outputBlock(html, block, value);
        }
        if (!hidden.isEmpty()) {
            html.print("<details class=\"moreFields\"><summary>" + htmlEncode(Lang.as("更多条件")) + "</summary>");
            for (SsrBlock block : hidden)
                outputBlock(html, block, value);
            html.print("</details>");
        }
        if (!hasSubmit && !blocks.isEmpty()) {
            html.print("<div class=\"formField\"><button type=\"submit\"");
            writeProperty(html, "name", submitName);
            writeProperty(html, "value", value);
            html.print(">" + htmlEncode(Lang.as("查询")) + "</button></div>");
        }
        super.outputChildren(html);
    }

    private void outputBlock(HtmlWriter html, SsrBlock block, String value) {
        if (block.submitValue() == null
                && (block.kind() == SsrBlock.Kind.SUBMIT || block.kind() == SsrBlock.Kind.SEARCH_TEXT
                        || block.option("_isShowSearchButton") != null))
            block.submitValue(value);
        block.outputForm(html, dataRow, submitName);
    }
}
