package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

public class UIImage extends UIComponent {
    private String src;
    private AliyunOssProcess process;

    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    public String getSrc() {
        return src;
    }

    public UIImage setSrc(String src) {
        this.src = process != null ? process.apply(src) : src;
        return this;
    }

    /** The image scaled to the given width by the storage's image process. */
    public UIImage setSrc(String src, int width) {
        AliyunOssProcess scaled = new AliyunOssProcess().setWidth(width);
        if (process != null)
            scaled.setQuality(process.getQuality());
        this.src = scaled.apply(src);
        return this;
    }

    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setAlt(String alt) {
        setCssProperty("alt", alt);
        return this;
    }

    public UIImage setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIImage setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIImage setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        if (src != null)
            writeProperty(html, "src", src);
        super.outputAttributes(html);
    }

    @Override
    public void endOutput(HtmlWriter html) {
        // img has no end tag
    }
}
