package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A card line of 3 slot(s). */
public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent chunk) {
        super(chunk, 3);
    }

    public VuiBlock310101 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock310101 slot1(SsrBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock310101 slot2(SsrBlock block) {
        setSlot(2, block);
        return this;
    }
}
