/*
 * Sheet of links, each a UrlRecord kept in a list and written as a list item holding an anchor.
 * The public constructor uses the default class and caption; the protected one lets subclasses
 * such as the export sheet choose theirs.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Sheet of links.
 */
public class UISheetUrl extends UISheet {
    private final List<UrlRecord> urls = new ArrayList<>();

    public UISheetUrl(UIComponent owner) {
        this(owner, "sheet-url", Lang.as("相关操作"));
    }

    protected UISheetUrl(UIComponent owner, String cssClass, String caption) {
        super(owner, cssClass, caption);
    }

    public UrlRecord addUrl() {
        // Returns the new record, so the caller fills in its url and name after adding it; output
        // reads them later.
        return addUrl(new UrlRecord());
    }

    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    @Override
    protected boolean isEmpty() {
        return urls.isEmpty() && super.isEmpty();
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        html.println("<ul>");
        for (UrlRecord url : urls) {
            html.print("<li><a href=\"%s\"", url.getUrl());
            // The target attribute is written only when set.
            if (!Utils.isEmpty(url.getTarget()))
                html.print(" target=\"%s\"", url.getTarget());
            html.println(">%s</a></li>", url.getName());
        }
        html.println("</ul>");
        super.outputBody(html);
    }
}
