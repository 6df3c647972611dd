package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A card line of 1 slot(s). */
public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(UIComponent chunk) {
        super(chunk, 1);
    }

    public VuiBlock1201 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }
}
