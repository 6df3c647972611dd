package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A card line of 1 slot(s). */
public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent chunk) {
        super(chunk, 1);
    }

    /** A line holding the block, outside any chunk until given an owner. */
    public VuiBlock1101(SsrBlock slot0) {
        super(null, 1);
        setSlot(0, slot0);
    }

    public VuiBlock1101 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }
}
