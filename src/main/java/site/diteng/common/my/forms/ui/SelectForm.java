package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Base of a picker page: the caller fills this user's buffer named after the picker (its simple class name,
 * also the search box's action) with selectTitle (the page title), proirPage (the 返回 link) and, for most
 * pickers, selectTarget, then redirects to the picker. The page lists what its service finds for the search
 * text, each row with a 选择 link to the target; on a phone a row is one line: number, link and first column.
 */
public abstract class SelectForm extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        String formId = this.getClass().getSimpleName();
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(prompt());

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            header.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(formId).dataRow(new DataRow());
            search.strict(false);
            search.templateId(formId + "_execute_search");
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = DataRow.of("SearchText_", search.dataRow().getString("SearchText_"));
            ServiceSign svr = search(buff, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // the links are written when the page is, after the buffer is closed
            String selectTarget = selectTarget(buff);
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> html.print("<a href=\"%s\">%s</a>", selectHref(selectTarget, record),
                    Lang.as("选择")));
            AbstractField name = addColumns(grid);
            if (getClient().isPhone())
                grid.addLine().addItem(it, opera, name);
        }
        afterList(jspPage);
        return jspPage;
    }

    /** The line of the help sheet, e.g. 请选择供应商. */
    protected abstract String prompt();

    /** Calls the picker's service with headIn (SearchText_ and what the picker adds from its buffer). */
    protected abstract ServiceSign search(MemoryBuffer buff, DataRow headIn);

    /** Adds the grid's columns after the number and the link, and answers the first, which a phone's line shows. */
    protected abstract AbstractField addColumns(DataGrid grid);

    /** Where a row's 选择 leads: by default the buffer's selectTarget. */
    protected String selectTarget(MemoryBuffer buff) {
        return buff.getString("selectTarget");
    }

    /** The parameter that carries a row's Code_ to the target: by default code. */
    protected String selectParam() {
        return "code";
    }

    /** The href of a row's 选择: by default selectTarget?param=Code_. */
    protected String selectHref(String selectTarget, DataRow record) {
        return String.format("%s?%s=%s", selectTarget, selectParam(), record.getString("Code_"));
    }

    /** Runs when the list has been made (not when the search failed), after the buffer is closed. */
    protected void afterList(UICustomPage jspPage) {
    }

    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
