package cn.cerc.ui.ssr.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

/** A data card: the page of another form ({@code Form.method}) shown in a frame on this page. */
public class VuiDataCardRuntime {
    private final IForm form;
    private final IPage page;
    private String pageCode;
    private final UIComponent canvas = new UIComponent() {
        @Override
        public void output(HtmlWriter html) {
            if (pageCode == null || pageCode.isEmpty())
                return;
            html.print("<div class=\"dataCard\"><iframe");
            writeProperty(html, "src", pageCode);
            html.print(" style=\"border:0;width:100%\"></iframe></div>");
        }
    };

    public VuiDataCardRuntime(IForm form, IPage page) {
        this.form = form;
        this.page = page;
    }

    public IForm getForm() {
        return form;
    }

    public IPage getPage() {
        return page;
    }

    public String getPageCode() {
        return pageCode;
    }

    public VuiDataCardRuntime setPageCode(String pageCode) {
        this.pageCode = pageCode;
        return this;
    }

    public UIComponent getCanvas() {
        return canvas;
    }
}
