package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITd extends UIComponent {
    private String text;
    private int colSpan = 1;

    public UITd() {
        this(null);
    }

    public UITd(UIComponent owner) {
        super(owner);
        setRootLabel("td");
    }

    public String getText() {
        return text;
    }

    public UITd setText(String text) {
        this.text = text;
        return this;
    }

    public int getColSpan() {
        return colSpan;
    }

    public UITd setColSpan(int colSpan) {
        this.colSpan = colSpan;
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        if (colSpan > 1)
            writeProperty(html, "colspan", String.valueOf(colSpan));
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
