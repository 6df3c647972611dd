/*
 * Renders a footer element holding an operation area and a buttons container, both made as
 * children in the constructor. Buttons added through addButton go into the inner container, and
 * the check-all target is passed down to the operation area's CheckAll, which decides whether the
 * box is shown.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.ext.UIBottom;

/**
 * Page footer: the operation area (a check-all box and what is added to it), then the buttons.
 */
public class UIFooter extends UIComponent {
    private final UIFooterOperation operation;
    private final UIComponent buttons;

    public UIFooter(UIComponent owner) {
        super(owner);
        // Made before the buttons container, so the operation area comes first among the children
        // and is output first.
        operation = new UIFooterOperation(this);
        buttons = new UIComponent(this);
    }

    public UIFooterOperation getOperation() {
        return operation;
    }

    /** Shows the check-all box, which checks the boxes named checkBoxName. */
    public void setCheckAllTargetId(String checkBoxName) {
        operation.getCheckAll().setTargetName(checkBoxName);
    }

    public UIBottom addButton() {
        return new UIBottom(buttons);
    }

    public UIBottom addButton(String caption, String url) {
        UIBottom button = addButton();
        button.setCaption(caption);
        button.setUrl(url);
        return button;
    }

    public UIBottom addButton(String caption, String url, String id) {
        UIBottom button = addButton(caption, url);
        button.setId(id);
        return button;
    }

    @Override
    public UIFooter setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // With no CSS class this writes class="page-footer"; with class "wide" it writes
        // class="page-footer wide", the space added only when a class is set.
        html.println("<footer class=\"page-footer%s\">", Utils.isEmpty(getCssClass()) ? "" : " " + getCssClass());
        // Children are output in creation order: the operation area, the buttons container, then
        // anything else made with this footer as owner.
        for (UIComponent item : this.getComponents())
            item.output(html);
        html.println("</footer>");
    }
}
