package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A card line of 3 slot(s). */
public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent chunk) {
        super(chunk, 3);
    }

    public VuiBlock3201 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock3201 slot1(SsrBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock3201 slot2(SsrBlock block) {
        setSlot(2, block);
        return this;
    }
}
