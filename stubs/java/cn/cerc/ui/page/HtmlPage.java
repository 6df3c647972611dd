package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

/** A plain HTML page: its body is whatever is written to {@link #getContent()}. */
public class HtmlPage implements IPage {
    private final IForm form;
    private final HtmlWriter content = new HtmlWriter();
    private final Map<String, Object> items = new LinkedHashMap<>();

    public HtmlPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public HtmlWriter getContent() {
        return content;
    }

    @Override
    public IPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public Object get(String key) {
        return items.get(key);
    }

    @Override
    public String execute() throws Exception {
        String title = form != null && form.getName() != null ? form.getName() : "";
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + UIComponent.htmlEncode(title)
                + "</title></head><body>" + content + "</body></html>";
    }
}
