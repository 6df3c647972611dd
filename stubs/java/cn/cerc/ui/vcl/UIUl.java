package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl() {
        this(null);
    }

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    public UILi addItem() {
        return new UILi(this);
    }

    @Override
    public UIUl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }
}
