/*
 * Builds a yearly report page for one document type, with a row for each object and a column for
 * each month plus a year total. Each subclass supplies the type, extra search fields, object
 * columns, help lines, footer buttons, the search service and any columns after the total. execute
 * lays out the help, reads the search form, calls the service with the year and type, then fills
 * the grid and a summary bar. The summary bar adds up every month and the total over all rows
 * returned.
 */
package site.diteng.common.pur.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;

/**
 * A year report of a document type: for the year searched, one row per object with its amounts of
 * each month (num1_ .. num12_) and of the year (total_num_), from the search service of the report.
 * Each report gives its type, search fields, object columns, help, buttons and added columns.
 */
public abstract class FrmYearReport extends CustomForm {

    /**
     * Its name() goes into head tb_ for the search service, and its title() goes into the first
     * help line.
     */
    protected abstract TBType getTB();

    /** What the monthly values are ("金额", ...), shown after each month. */
    protected abstract String dataSuffix();

    /**
     * The display argument is the ordinal of ViewDisplay.选择显示. The year block added just before it
     * is forced to show with 强制显示.
     */
    protected abstract void initSearchForm(VuiForm search, DataRow headIn, SsrFormStyleDefault style, int display);

    /** The columns of the object of a row. */
    protected abstract List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut);

    protected abstract void initHelp(UISheetHelp section);

    protected abstract void footerButton(UIFooter footer);

    /** The service searching the report: head year_ and tb_, plus the search fields. */
    protected abstract ServiceSign searchSign();

    /** Adds to the grid after the month columns (colList holds every column, in order). */
    protected abstract void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn,
            DataSet dataOut) throws Exception;

    /**
     * Several steps must stay in order. Defaults go in before readAll so that the request or
     * buffer can replace them. tb_ goes in after readAll so the request cannot change it. The
     * month and total columns go in before afterAttach so that colList is complete when the
     * subclass sees it.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getName());
        UISheetHelp help = new UISheetHelp(page.getToolBar());
        help.addLine(Lang.as("按年度统计每月的%s"), getTB().title());
        initHelp(help);
        // The buffer is keyed by user code and report class name, so each user keeps a separate
        // saved search for each report. It is closed when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getClass().getSimpleName())) {
            DataRow headIn = new DataRow();
            // Defaults to the current year. A value from the request or from the buffer replaces
            // it when readAll runs below.
            headIn.setValue("year_", new Datetime().getYear());
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.dataRow(headIn);
            search.action(getClass().getSimpleName());
            search.templateId(getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            // The year must be exactly four digits and cannot be left empty.
            search.addBlock(style.getString(Lang.as("统计年度"), "year_").pattern("\\d{4}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            initSearchForm(search, headIn, style, ViewDisplay.选择显示.ordinal());
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // Set after readAll, so any tb_ sent in the request is overwritten with the subclass's
            // own type.
            headIn.setValue("tb_", getTB().name());

            ServiceSign svr = searchSign().callLocal(this, headIn);
            // On failure the page shows only the service message, with no grid and no summary bar.
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            DataGrid grid = new DataGrid(page.getContent());
            grid.setDataSet(dataOut);
            grid.setPage(new FlipMutiPage());
            new ItField(grid);
            // Copied into a new list so that adding the month columns never changes the list the
            // subclass returned.
            List<AbstractField> colList = new ArrayList<>(tbCusField(grid, dataOut));
            for (int i = 1; i <= 12; i++) {
                // Builds fields num1_ to num12_ with titles such as "3月" and width 4. For a suffix
                // of 金额, month 3 gets the short name "3月金额".
                DoubleField col = new DoubleField(grid, String.format("%d%s", i, Lang.as("月")), String.format("num%d_", i), 4);
                col.setShortName(i + Lang.as("月") + dataSuffix());
                colList.add(col);
            }
            // The total column is width 5, one wider than the month columns.
            DoubleField total = new DoubleField(grid, Lang.as("合计"), "total_num_", 5);
            total.setShortName(Lang.as("总") + dataSuffix());
            colList.add(total);
            afterAttach(page, grid, colList, headIn, dataOut);

            UISheetLine section = new UISheetLine(page.getToolBar());
            section.setCaption(dataSuffix() + Lang.as("汇总"));
            // Each summary value is the sum over all rows of dataOut, not only the rows on the
            // current grid page.
            for (int i = 1; i <= 12; i++)
                new StrongItem(section).setName(i + Lang.as("月") + dataSuffix())
                        .setValue(sum(dataOut, String.format("num%d_", i)));
            new StrongItem(section).setName(Lang.as("总") + dataSuffix()).setValue(sum(dataOut, "total_num_"));
            footerButton(page.getFooter());
        }
        return page;
    }

    /**
     * Rewinds to the first row and adds the field from every row, leaving the cursor past the end.
     * An empty set gives 0. For example, rows holding num3_ values 10 and 2.5 give 12.5.
     */
    private static double sum(DataSet dataSet, String field) {
        double result = 0;
        dataSet.first();
        while (dataSet.fetch())
            result += dataSet.getDouble(field);
        return result;
    }
}
