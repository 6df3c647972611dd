/*
 * Renders the footer's operation span: an optional check-all checkbox followed by the child
 * components. The nested CheckAll holds the caption, target name and an optional onclick script,
 * and output reads its fields directly.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;

/**
 * The operation area on the left of the footer: an optional check-all box and the items added to it.
 */
public class UIFooterOperation extends UIComponent {
    private final CheckAll checkAll = new CheckAll();

    public UIFooterOperation(UIComponent owner) {
        super(owner);
    }

    public CheckAll getCheckAll() {
        return checkAll;
    }

    @Override
    public void output(HtmlWriter html) {
        // Writes nothing when no target is set and there are no children, so an unused operation
        // area leaves no empty span.
        if (Utils.isEmpty(checkAll.targetName) && this.getComponents().isEmpty())
            return;
        html.print("<span class=\"footer-operation\">");
        // With target "items" and no onclick, the click handler becomes checkAll(this, 'items'); a
        // set onclick replaces that call entirely.
        if (!Utils.isEmpty(checkAll.targetName))
            html.print("<label><input type=\"checkbox\" id=\"checkAll\" onclick=\"%s\">%s</label>",
                    Utils.isEmpty(checkAll.onclick) ? String.format("checkAll(this, '%s')", checkAll.targetName)
                            : checkAll.onclick,
                    checkAll.caption);
        for (UIComponent item : this.getComponents())
            item.output(html);
        html.println("</span>");
    }

    public static class CheckAll {
        private String caption = Lang.as("全选");
        /**
         * Null or empty means no check-all box is drawn, though the span may still appear for
         * children.
         */
        private String targetName;
        private String onclick;

        public CheckAll setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public CheckAll setTargetName(String targetName) {
            this.targetName = targetName;
            return this;
        }

        /** Script run on click instead of checking all boxes of the target. */
        public CheckAll setOnclick(String onclick) {
            this.onclick = onclick;
            return this;
        }
    }
}
