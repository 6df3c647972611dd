package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

/** A box grouping its children ({@code <div>}). */
public class UIGroupBox extends UIComponent {

    public UIGroupBox() {
        this(null);
    }

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }
}
