/*
 * Builds a whole HTML page for a form and writes it to the form's response. The constructor makes
 * the header, toolbar, content and footer with the form as their origin and registers the base
 * stylesheet, jQuery and the page script. Callers then add children to those parts, plus files,
 * script code and a message. toString writes the head, the body with the message line, the
 * content, the optional aside toolbar and the footer, then a closing script block. execute sends
 * that text. The file lists drop repeats but keep the order they were added in, so later files
 * load after the defaults.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.page.UIPage;

/**
 * The standard page of a form: header (page path and title), toolbar (help, links, exports, totals),
 * content, footer (buttons), a message line, and the script and style files it loads.
 * {@link #execute()} writes the whole HTML page to the form's response.
 */
public class UICustomPage implements UIPage {
    /** jQuery, served from its webjar under the site root. */
    public static final String JQUERY = "/webjars/jquery/3.7.1/jquery.min.js";
    private final IForm form;
    private final UIHeader header;
    private final UIToolbar toolBar;
    private final UIComponent content;
    private final UIFooter footer;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private String message = "";
    private String searchWaitingId;
    private boolean aside = true;
    private boolean help = true;

    public UICustomPage(IForm form) {
        this.form = form;
        this.header = new UIHeader(form);
        // These parts are created with no owner and are not children of any component; toString
        // writes each of them itself, in its own place on the page.
        this.toolBar = new UIToolbar(null);
        this.content = new UIComponent(null);
        this.footer = new UIFooter(null);
        header.setOrigin(form);
        toolBar.setOrigin(form);
        content.setOrigin(form);
        footer.setOrigin(form);
        addCssFile("css/page.css");
        // jQuery has to be registered before js/page.js, because scripts are written in list order
        // and the closing $(function() {...}) block needs jQuery.
        addScriptFile(JQUERY);
        addScriptFile("js/page.js");
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar() {
        return toolBar;
    }

    /**
     * The form argument is not used; this returns the same toolbar as getToolBar().
     */
    public UIToolbar getToolBar(IForm form) {
        return toolBar;
    }

    @Override
    public UIComponent getContent() {
        return content;
    }

    /** The page itself, as the document holding the content. */
    public UICustomPage getDocument() {
        return this;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public String getMessage() {
        return message;
    }

    public IPage setMessage(String message) {
        // Null is stored as "", so toString's emptiness check and output never meet a null.
        this.message = message == null ? "" : message;
        return this;
    }

    public IPage showInfo(String message) {
        return setMessage(message);
    }

    /** The value of a request parameter, kept in the buffer; without the parameter, the buffer's value. */
    public String getValue(MemoryBuffer buff, String key) {
        // A parameter that is present, even as an empty string, is trimmed and saved into the
        // buffer, replacing the saved value. Only an absent parameter falls back to the buffer, or
        // to "" when the buffer has nothing either.
        String value = form.getRequest().getParameter(key);
        if (value == null) {
            value = buff.getString(key);
            return value == null ? "" : value;
        }
        value = value.trim();
        buff.setValue(key, value);
        return value;
    }

    @Override
    public void addCssFile(String file) {
        // A repeated file keeps its first position, so adding it again cannot change the load
        // order.
        if (!cssFiles.contains(file))
            cssFiles.add(file);
    }

    @Override
    public void addScriptFile(String file) {
        if (!scriptFiles.contains(file))
            scriptFiles.add(file);
    }

    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    /** Code run once the page is loaded. */
    @Override
    public void addScriptCode(Consumer<HtmlWriter> code) {
        // These run inside the ready block, after any showWaiting call, in the order they were
        // added.
        scriptCodes.add(code);
    }

    /** Functions written at the top level of the page script. */
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        // Functions are written before the ready block, so the code inside that block can call
        // them.
        scriptFunctions.add(function);
    }

    /** HTML written at the end of the content. */
    public void appendContent(Consumer<HtmlWriter> writer) {
        // The anonymous component joins the content through its owner constructor and is written
        // in turn with the content's other children, at the point it was created.
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** Shows a waiting sign while the form of that id is submitted. */
    public void setSearchWaitingId(String formId) {
        this.searchWaitingId = formId;
    }

    public UIFormSearch createSearch() {
        UIFormSearch search = new UIFormSearch(content);
        // Both createSearch variants give the form the id "search".
        search.setId("search");
        return search;
    }

    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal search = new UIFormHorizontal(content);
        search.setId("search");
        search.setBuffer(buff);
        return search;
    }

    public UIFormVertical createForm() {
        return new UIFormVertical(content);
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.setId("grid");
        grid.setPage(new FlipMutiPage());
        return grid;
    }

    public void disableAside() {
        this.aside = false;
    }

    public void disableHelp() {
        this.help = false;
    }

    /** Values for a page template; this page writes its HTML itself and uses none. */
    @Override
    public IPage put(String key, Object value) {
        // Values are discarded, and add calls put, so it discards them too; the page is built
        // entirely by toString.
        return this;
    }

    public void add(String key, Object value) {
        put(key, value);
    }

    @Override
    public String execute() throws IOException {
        HttpServletResponse response = form.getResponse();
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.print(toString());
        writer.flush();
        // The page has already been written to the response by this point.
        return null;
    }

    @Override
    public String toString() {
        // With no client object the page counts as a PC page.
        boolean phone = form.getClient() != null && form.getClient().isPhone();
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html>");
        html.println("<head>");
        html.println("<meta charset=\"UTF-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        // The header's title is used when set; otherwise the form's name.
        html.println("<title>%s</title>", Utils.isEmpty(header.getPageTitle()) ? form.getName() : header.getPageTitle());
        for (String file : cssFiles)
            html.println("<link href=\"%s\" rel=\"stylesheet\">", file);
        for (String file : scriptFiles)
            html.println("<script src=\"%s\"></script>", file);
        html.println("</head>");
        html.println("<body class=\"%s\">", phone ? "phone" : "pc");
        header.output(html);
        html.println("<div class=\"page-main\">");
        html.println("<section class=\"page-content\">");
        String message = this.message;
        // The message is read only when none was set on the page and the form has an id. Reading
        // "msg" from the per-user, per-form buffer also blanks it, so a stored message is shown
        // once.
        if (Utils.isEmpty(message) && !Utils.isEmpty(form.getId())) {
            // a message the form left for its page in its buffer (a failed search, an export put in the queue)
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), form.getId())) {
                message = buff.getString("msg");
                if (!Utils.isEmpty(message))
                    buff.setValue("msg", "");
            }
        }
        // The message div is always written, hidden by an inline style when there is no message.
        html.println("<div id=\"message\" class=\"page-message\"%s>%s</div>", Utils.isEmpty(message) ? " style=\"display:none\"" : "",
                message);
        content.output(html);
        html.println("</section>");
        // This removes the help sheets from the toolbar itself, so they stay removed for any later
        // toString call.
        if (!help)
            toolBar.getComponents().removeIf(item -> item instanceof UISheetHelp);
        // After disableAside the toolbar is not written at all.
        if (aside) {
            html.println("<aside class=\"page-toolbar\">");
            toolBar.output(html);
            html.println("</aside>");
        }
        html.println("</div>");
        footer.output(html);
        html.println("<script>");
        for (Consumer<HtmlWriter> function : scriptFunctions)
            function.accept(html);
        html.println("$(function() {");
        if (searchWaitingId != null)
            html.println("showWaiting('%s');", searchWaitingId);
        for (Consumer<HtmlWriter> code : scriptCodes)
            code.accept(html);
        html.println("});");
        html.println("</script>");
        html.println("</body>");
        html.println("</html>");
        return html.toString();
    }
}
