package cn.cerc.ui.ssr.block;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A line of a card: a fixed number of slots side by side (sized by the ratio), or a custom template
 * ({@link #cpu}) whose {@code ${callback(slotN)}} parts take the slots. Written by its VuiChunk per row.
 */
public abstract class VuiBlock extends UIComponent {
    private final SsrBlock[] slots;
    private int[] ratio;
    private SsrBlock template;

    protected VuiBlock(UIComponent chunk, int slotCount) {
        super(chunk);
        this.slots = new SsrBlock[slotCount];
    }

    protected void setSlot(int index, SsrBlock block) {
        slots[index] = block;
    }

    public SsrBlock getSlot(int index) {
        return slots[index];
    }

    /** Puts the block in the first free slot. */
    public VuiBlock addBlock(SsrBlock block) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = block;
                break;
            }
        }
        return this;
    }

    public VuiBlock ratio(int... ratio) {
        this.ratio = ratio;
        return this;
    }

    /** Draws the line by this template instead of the default layout. */
    public VuiBlock cpu(SsrBlock template) {
        this.template = template;
        return this;
    }

    /** Written only by the chunk, once per row. */
    @Override
    public void output(HtmlWriter html) {
    }

    public void outputRow(HtmlWriter html, DataRow row, int recNo) {
        if (template != null && template.hasTemplate()) {
            Map<String, String> parts = new LinkedHashMap<>();
            for (int i = 0; i < slots.length; i++) {
                HtmlWriter part = new HtmlWriter();
                if (slots[i] != null)
                    slots[i].outputSlot(part, row, recNo);
                parts.put("slot" + i, part.toString());
            }
            html.print(template.render(row, parts));
            return;
        }
        html.print("<div class=\"" + getClass().getSimpleName() + "\" style=\"display:flex\">");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null)
                continue;
            int flex = ratio != null && i < ratio.length ? ratio[i] : 1;
            boolean wholeLine = slots[i] instanceof BlockStringField field && field.isRow();
            html.print("<div style=\"flex:" + (wholeLine && slots.length == 1 ? 1 : flex) + "\">");
            slots[i].outputSlot(html, row, recNo);
            html.print("</div>");
        }
        html.print("</div>");
    }
}
