/*
 * Writes a container div holding one block per added client application, with each application's
 * data stored as encoded JSON in a data-props attribute. For each block it writes a tag loading
 * js/aui/<name>.js and a ready handler that parses the attribute and passes the element and the
 * data to aui_<name>.
 */
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Holder of client applications: each is a block whose data (JSON) the script js/aui/&lt;name&gt;.js
 * draws, by the function aui_&lt;name&gt;(element, data).
 */
public class UIVersionReact extends UIComponent {
    private final String elementId;
    private final List<String[]> apps = new ArrayList<>();

    public UIVersionReact(UIComponent owner, String elementId) {
        super(owner);
        this.elementId = elementId;
    }

    public UIVersionReact addReact(String appName, DataRow data) {
        // The row is turned into JSON when addReact is called, so later changes to the row do not
        // appear in the output.
        apps.add(new String[] { appName, data.json() });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div id=\"%s\">", elementId);
        for (String[] app : apps) {
            // Block ids join the container id and the app name, so elementId "main" with app "X"
            // gives "main_X". Adding the same app twice gives two elements with the same id.
            String id = elementId + "_" + app[0];
            // The JSON is HTML-encoded so its quotes cannot end the attribute early; the browser
            // decodes it before the script reads the attribute and calls JSON.parse.
            html.println("<div id=\"%s\" class=\"aui\" data-props=\"%s\"></div>", id, htmlEncode(app[1]));
            html.println("<script src=\"js/aui/%s.js\"></script>", app[0]);
            html.println("<script>$(function() { aui_%s(document.getElementById('%s'), JSON.parse($('#%s').attr('data-props'))); });</script>",
                    app[0], id, id);
        }
        html.println("</div>");
    }
}
