package cn.cerc.ui.grid;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Splits the rows of a grid into pages: the current page comes from the request parameter
 * {@code pageno} of the form the component is drawn for; the navigation links keep the other parameters.
 */
public class MutiPage {
    public static final String PAGE_PARAM = "pageno";
    private int pageSize = 100;
    private int current = 1;
    private int recordCount;
    private String site = "";
    private final java.util.Map<String, String> params = new java.util.LinkedHashMap<>();

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : 1;
        return this;
    }

    public int getCurrent() {
        return current;
    }

    public MutiPage setCurrent(int current) {
        this.current = current < 1 ? 1 : current;
        return this;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public MutiPage setRecordCount(int recordCount) {
        this.recordCount = recordCount;
        if (current > getCount())
            current = getCount();
        return this;
    }

    public int getCount() {
        return Math.max(1, (recordCount + pageSize - 1) / pageSize);
    }

    /** First row of the current page (1-based). */
    public int getBegin() {
        return (current - 1) * pageSize + 1;
    }

    /** Last row of the current page (1-based). */
    public int getEnd() {
        return Math.min(recordCount, current * pageSize);
    }

    /** Takes the current page (and the parameters to keep) from the request of the component's form. */
    public void readRequest(UIComponent component) {
        if (!(component.getOrigin() instanceof IForm form) || form.getRequest() == null)
            return;
        HttpServletRequest request = form.getRequest();
        String uri = request.getRequestURI();
        site = uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
        params.clear();
        request.getParameterMap().forEach((key, values) -> {
            if (!PAGE_PARAM.equals(key) && values.length > 0 && values[0].length() < 200)
                params.put(key, values[0]);
        });
        try {
            String pageno = request.getParameter(PAGE_PARAM);
            if (pageno != null)
                setCurrent(Integer.parseInt(pageno.trim()));
        } catch (NumberFormatException e) {
            setCurrent(1);
        }
    }

    public String getPageUrl(int pageno) {
        var all = new java.util.LinkedHashMap<>(params);
        all.put(PAGE_PARAM, String.valueOf(pageno));
        return UIUrl.buildUrl(site, all);
    }

    /** The navigation links, written only when there is more than one page. */
    public void output(HtmlWriter html) {
        if (getCount() <= 1)
            return;
        html.print("<div class=\"pager\">");
        if (current > 1) {
            html.print("<a href=\"" + UIComponent.htmlEncode(getPageUrl(1)) + "\">|&lt;</a> ");
            html.print("<a href=\"" + UIComponent.htmlEncode(getPageUrl(current - 1)) + "\">&lt;</a> ");
        }
        html.print("<span>" + current + "/" + getCount() + "</span>");
        if (current < getCount()) {
            html.print(" <a href=\"" + UIComponent.htmlEncode(getPageUrl(current + 1)) + "\">&gt;</a>");
            html.print(" <a href=\"" + UIComponent.htmlEncode(getPageUrl(getCount())) + "\">&gt;|</a>");
        }
        html.print("</div>");
    }
}
