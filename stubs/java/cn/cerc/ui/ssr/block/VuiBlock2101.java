package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A card line of 2 slot(s). */
public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent chunk) {
        super(chunk, 2);
    }

    public VuiBlock2101 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock2101 slot1(SsrBlock block) {
        setSlot(1, block);
        return this;
    }
}
