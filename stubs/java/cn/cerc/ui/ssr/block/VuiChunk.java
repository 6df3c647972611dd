package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;

/**
 * The phone list of a DataSet: one card per row, made of the VuiBlock layouts added to it, with the
 * DataSet's cursor on the row being drawn. Rows are split into pages.
 */
public class VuiChunk extends UIComponent {
    private DataSet dataSet;
    private boolean strict = true;
    private MutiPage pages = new MutiPage();
    private final SsrBlockStyleDefault style = new SsrBlockStyleDefault();

    public VuiChunk(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("vuiChunk");
    }

    @SuppressWarnings("unchecked")
    public <T extends SsrBlockStyleDefault> T defaultStyle() {
        return (T) style;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public VuiChunk setPage(MutiPage pages) {
        if (pages != null)
            this.pages = pages;
        return this;
    }

    public MutiPage getPages() {
        return pages;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (dataSet == null)
            return;
        pages.readRequest(this);
        pages.setRecordCount(dataSet.size());
        int saveRecNo = dataSet.recNo();
        html.print("<div class=\"cards\">");
        try {
            for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
                dataSet.setRecNo(recNo);
                if (dataSet.eof())
                    break;
                html.print("<div class=\"card\" id=\"tr" + recNo + "\">");
                for (UIComponent child : getComponents()) {
                    if (child instanceof VuiBlock block)
                        block.outputRow(html, dataSet.current(), recNo);
                    else
                        child.output(html);
                }
                html.print("</div>");
            }
        } finally {
            if (saveRecNo > 0 && saveRecNo <= dataSet.size())
                dataSet.setRecNo(saveRecNo);
        }
        html.print("</div>");
        pages.output(html);
    }
}
