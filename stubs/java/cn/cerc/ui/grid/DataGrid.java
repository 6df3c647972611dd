package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ExpenderGridLine;
import cn.cerc.ui.grid.lines.MasterGridLine;
import cn.cerc.ui.grid.lines.OtherGridLine;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A table of the rows of a DataSet: the master line's fields are the columns (header plus one cell per
 * row), further lines add rows under each record, the expander line a hidden row. When phone lines were
 * added (addLine), each record is written as a card of those lines instead. Rows are split into pages.
 */
public class DataGrid extends UIComponent {
    private DataSet dataSet;
    private final MasterGridLine masterLine;
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private ExpenderGridLine expender;
    private MutiPage pages = new MutiPage();
    private Consumer<AbstractGridLine> beforeOutput;
    private String primaryKey;
    private String gridTitle;
    private SsrBlock block;

    public DataGrid(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("dbgrid");
        // the id the page scripts find the grid by (gridRows('grid')) unless the page gives another
        setId("grid");
        masterLine = new MasterGridLine(this);
        lines.add(masterLine);
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public AbstractGridLine getMasterLine() {
        return masterLine;
    }

    /** The line of that index (0 is the master line); missing lines up to it are added. */
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new OtherGridLine(this));
        return lines.get(index);
    }

    /** Adds a line of the phone layout. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(this);
        lines.add(line);
        return line;
    }

    public List<AbstractGridLine> getLines() {
        return lines;
    }

    public AbstractGridLine getExpender() {
        if (expender == null)
            expender = new ExpenderGridLine(this);
        return expender;
    }

    public MutiPage getPages() {
        return pages;
    }

    public DataGrid setPage(MutiPage pages) {
        if (pages != null)
            this.pages = pages;
        return this;
    }

    /** Called for every line of every record before it is written (a line may hide itself). */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public DataGrid setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public String getGridTitle() {
        return gridTitle;
    }

    public DataGrid setGridTitle(String gridTitle) {
        this.gridTitle = gridTitle;
        return this;
    }

    public SsrBlock getBlock() {
        return block;
    }

    /** A row template used instead of the lines (when it has a template). */
    public DataGrid setBlock(SsrBlock block) {
        this.block = block;
        return this;
    }

    public DataGrid setCSSClass(String cssClass) {
        setCssClass(cssClass);
        return this;
    }

    @Override
    public DataGrid setId(String id) {
        super.setId(id);
        return this;
    }

    /** A field added here becomes a column. */
    @Override
    public UIComponent addComponent(UIComponent child) {
        if (child instanceof AbstractField field) {
            masterLine.addField(field);
            return this;
        }
        return super.addComponent(child);
    }

    private boolean isPhoneLayout() {
        for (AbstractGridLine line : lines) {
            if (line instanceof PhoneLine)
                return true;
        }
        return false;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (gridTitle != null)
            html.print("<div class=\"gridTitle\">" + htmlEncode(gridTitle) + "</div>");
        if (dataSet == null) {
            super.outputChildren(html);
            return;
        }
        pages.readRequest(this);
        pages.setRecordCount(dataSet.size());
        int saveRecNo = dataSet.recNo();
        try {
            if (block != null && block.hasTemplate())
                outputBlock(html);
            else if (isPhoneLayout())
                outputPhone(html);
            else
                outputTable(html);
        } finally {
            if (saveRecNo > 0 && saveRecNo <= dataSet.size())
                dataSet.setRecNo(saveRecNo);
        }
        pages.output(html);
        super.outputChildren(html);
    }

    private boolean moveTo(int recNo) {
        dataSet.setRecNo(recNo);
        return !dataSet.eof();
    }

    private void outputTable(HtmlWriter html) {
        html.print("<table class=\"dbgrid\">");
        masterLine.outputHead(html);
        for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
            if (!moveTo(recNo))
                break;
            // a line the callback hides is still written, hidden (a remark line its link opens)
            for (int i = 0; i < lines.size(); i++) {
                AbstractGridLine line = lines.get(i);
                prepare(line);
                line.outputLine(html, i);
            }
            if (expender != null && prepare(expender))
                expender.outputLine(html, lines.size());
        }
        html.print("</table>");
    }

    private void outputPhone(HtmlWriter html) {
        html.print("<ul class=\"phoneGrid\">");
        for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
            if (!moveTo(recNo))
                break;
            html.print("<li");
            writeProperty(html, "id", "tr" + recNo + "_0");
            html.print(">");
            for (int i = 0; i < lines.size(); i++) {
                AbstractGridLine line = lines.get(i);
                if (line instanceof PhoneLine && prepare(line))
                    line.outputLine(html, i);
            }
            html.print("</li>");
        }
        html.print("</ul>");
    }

    private void outputBlock(HtmlWriter html) {
        html.print("<ul class=\"phoneGrid\">");
        for (int recNo = pages.getBegin(); recNo <= pages.getEnd(); recNo++) {
            if (!moveTo(recNo))
                break;
            html.print(block.render(dataSet.current()));
        }
        html.print("</ul>");
    }

    private boolean prepare(AbstractGridLine line) {
        line.setVisible(true);
        // the callback decides on the extra lines (remarks and the like); the master line always shows
        if (beforeOutput != null && line != masterLine)
            beforeOutput.accept(line);
        return line.isVisible();
    }
}
