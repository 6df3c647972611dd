/*
 * Lists the imported opening-balance item records and lets a user load more of them from Excel,
 * one row at a time, through a local finance service. execute builds a search form, fills its row
 * from the request, and sends it to the service's search call. It shows the result as stacked
 * blocks on phones and as a grid on other clients. A second search with no filters decides whether
 * the instructions and the import link appear. importExcel declares the spreadsheet columns, and
 * importExecute passes each row to the service's append call and turns the reply into an
 * ImportResult.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmChargeManage", name = "导入物品开账资料", group = MenuGroupEnum.其它工具)
@Description("通过excel导入数据。审核将会自动生成请购单、进库单、领用单")
@Permission(value = "acc.data.type")
@Component
@Scope(value = "prototype")
public class FrmChargeInventory extends CustomForm implements IimportExcel {

    /**
     * Maps each date-filter choice to the dataset field it filters on. The code is the value the
     * search form sends as DateRangeType, and the constant name is shown as its label.
     */
    public enum DateRangeType {
        // 日期类型
        领用日期("BUDate_"), 进库日期("AUDate_");

        private String code;

        DateRangeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("导入物品开账资料"));
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp helpSection = new UISheetHelp(toolBar);
        // The buffer is keyed by user code and this form's name, so each user keeps separate
        // search values and a separate pending message. Try-with-resources closes it on every
        // path, including the early returns below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmChargeInventory"})) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            {
                // Default search row: from the first day of the current month to today, with at
                // most 500 records. search.readAll later fills it from the submitted request.
                DataRow current = new DataRow();
                current.setValue("DateFrom_", new FastDate().toMonthBof());
                current.setValue("DateTo_", new FastDate());
                current.setValue("MaxRecord_", 500);
                {
                    // 搜索表单
                    VuiForm search = new VuiForm(jspPage.getContent());
                    search.action("FrmChargeInventory");
                    search.dataRow(current);
                    search.buffer(buff);
                    search.strict(false);
                    // On phones the extra filters start hidden and the plain template id is used.
                    // On other clients they become selectable and the _search_pc template id
                    // replaces it.
                    int display = ViewDisplay.默认隐藏.ordinal();
                    search.templateId(FrmChargeInventory.class.getSimpleName() + "_execute");
                    if (!this.isPhone()) {
                        display = ViewDisplay.选择显示.ordinal();
                        search.templateId(FrmChargeInventory.class.getSimpleName() + "_execute_search_pc");
                    }
                    {
                        // 样式专区
                        SsrFormStyleDefault style = search.defaultStyle();
                        // 第一行
                        search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true).maxRecord("MaxRecord_"));
                        search.addBlock(style.getString(Lang.as("物品名称"), "WareName_")).display(display);
                        // An empty value means all dates, labelled 全部. Otherwise the value is the
                        // field code of the chosen constant, so picking 进库日期 sends AUDate_ and
                        // picking 领用日期 sends BUDate_.
                        search.addBlock(style.getString(Lang.as("日期范围"), "DateRangeType")
                                .toMap("", Lang.as("全部"))
                                .toMap(DateRangeType.进库日期.getCode(), DateRangeType.进库日期.name())
                                .toMap(DateRangeType.领用日期.getCode(), DateRangeType.领用日期.name())
                        ).display(display);
                        // The range is required, and each end must match four, two and two digits
                        // separated by dashes, as the yyyy-MM-dd placeholder shows.
                        search.addBlock(style.getDateRange(Lang.as("日期"), "DateFrom_", "DateTo_").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
                        // 展开样式
                        search.addBlock(style.getCodeName(Lang.as("进库人"), "AUHCode_", "showWorker")).display(display);
                        search.addBlock(style.getCodeName(Lang.as("领用人"), "BUHCode_", "showWorker")).display(display);
                    }
                    search.loadConfig(this);
                    search.readAll(this.getRequest(), "submit");
                    // 取得后端资料
                    ServiceSign svr = FinanceServices.SvrChargeInventory.search.callLocal(this, search.dataRow());
                    // On failure the page returns with only the service message. The list, the
                    // instructions, the import link and any buffered message are all skipped.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    DataSet dataOut = svr.dataOut();
                    {
                        UIForm form = new UIForm(jspPage.getContent());
                        form.setId("form");
                        // Phones get a block layout with the same fields as the grid below, paired
                        // two per row except stock, visibility and remark. Other clients get a
                        // DataGrid bound to the same dataset.
                        if (getClient().isPhone()) {
                            // 手机版样式
                            VuiChunk chunk = new VuiChunk(jspPage.getContent());
                            chunk.dataSet(dataOut);
                            chunk.strict(false);
                            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                            {
                                // 第一行
                                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                                block1.slot0(chunkStyle.getIt());
                                block1.slot1(chunkStyle.getString(Lang.as("物品名称"), "WareName_").hideTitle(true));
                                // 第二行
                                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                                block2.slot0(chunkStyle.getRowString(Lang.as("物品类别"), "ClassName_"));
                                block2.slot1(chunkStyle.getRowString(Lang.as("物品规格"), "WareSpec_"));
                                // 第三行
                                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                                block3.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                                // IsSerialNumber_ is shown as 需要 or 不需要 instead of a raw boolean,
                                // as in the grid.
                                block3.slot1(chunkStyle.getRowBoolean(Lang.as("需要管控归还"), "IsSerialNumber_").trueText(Lang.as("需要")).falseText(Lang.as("不需要")));
                                // 第四行
                                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                                block4.slot0(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));
                                block4.slot1(chunkStyle.getRowNumber(Lang.as("单价"), "Price_"));
                                // 第五行
                                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                                block5.slot0(chunkStyle.getRowBoolean(Lang.as("是否所有人可见"), "IsVisible_"));
                                // 第六行
                                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                                block6.slot0(chunkStyle.getRowString(Lang.as("进库供应商简称"), "SupName_"));
                                block6.slot1(chunkStyle.getRowString(Lang.as("进库人"), "AUName_"));
                                // 第七行
                                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                                block7.slot0(chunkStyle.getRowString(Lang.as("进库日期"), "AUDate_"));
                                block7.slot1(chunkStyle.getRowString(Lang.as("领用人"), "BUName_"));
                                // 第八行
                                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                                block8.slot0(chunkStyle.getRowString(Lang.as("领用日期"), "BUDate_"));
                                block8.slot1(chunkStyle.getRowString(Lang.as("领用数量"), "BUNum_"));
                                // 第九行
                                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                                block9.slot0(chunkStyle.getRowString(Lang.as("仓别"), "CWCode_"));
                                // 第十行
                                VuiBlock1101 block10 = new VuiBlock1101(chunk);
                                block10.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                            }
                        } else {
                            // The grid is created inside the form with id "form", so its rows
                            // render within that form element.
                            DataGrid grid = jspPage.createGrid(form, dataOut);
                            new ItField(grid);
                            new StringField(grid, Lang.as("物品类别"), "ClassName_", 4);
                            StringField colWareName = new StringField(grid, Lang.as("物品名称"), "WareName_", 4);
                            colWareName.setShortName("");
                            new StringField(grid, Lang.as("物品规格"), "WareSpec_", 8);
                            StringField colUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                            colUnit.setAlign("center");
                            new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                            new DoubleField(grid, Lang.as("单价"), "Price_", 3);
                            BooleanField colSerial = new BooleanField(grid, Lang.as("需要管控归还"), "IsSerialNumber_", 4);
                            // Same true and false texts as the phone layout, so both views read
                            // alike.
                            colSerial.setBooleanText(Lang.as("需要"), Lang.as("不需要"));
                            new BooleanField(grid, Lang.as("是否所有人可见"), "IsVisible_", 5);
                            new StringField(grid, Lang.as("进库供应商简称"), "SupName_", 6);
                            new StringField(grid, Lang.as("进库人"), "AUName_", 3);
                            new DateField(grid, Lang.as("进库日期"), "AUDate_", 4);
                            new StringField(grid, Lang.as("领用人"), "BUName_", 3);
                            new DateField(grid, Lang.as("领用日期"), "BUDate_", 4);
                            new DoubleField(grid, Lang.as("领用数量"), "BUNum_", 3);
                            new StringField(grid, Lang.as("仓别"), "CWCode_", 3);
                            new StringField(grid, Lang.as("备注"), "Remark_", 4);
                        }
                    }
                }
            }
            {
                UISheetUrl urlSection = new UISheetUrl(toolBar);
                // A second search with a row that has no filter values tells whether any opening
                // data exists at all. Its failure also ends the page with the service message.
                ServiceSign svrAll = FinanceServices.SvrChargeInventory.search.callLocal(this, new DataRow());
                if (svrAll.isFail()) {
                    jspPage.setMessage(svrAll.dataOut().message());
                    return jspPage;
                }
                // The account's opening year-month, compared below with today's year-month from
                // FastDate.
                String initYM = AccInitYearMonth.getYearMonth(this);
                DataSet dataOutAll = svrAll.dataOut();
                // Import is refused only when data already exists and the current month is not the
                // opening month. If the result is empty, or the opening month is this month, the
                // instructions and the import link are shown.
                if ((!dataOutAll.eof()) && !initYM.equals(new FastDate().getYearMonth())) {
                    // Here the text is formatted before addLine, while the lines below pass a
                    // pattern and an argument to addLine.
                    helpSection.addLine(String.format("<font color=\"red\">%s</font>", Lang.as("您已开账,不允许再次开账")));
                } else {
                    helpSection.addLine("<font color=\"red\">%s</font>", Lang.as("仅限开账年月或无数据时导入,请谨慎操作"));
                    helpSection.addLine("<font color=\"red\">%s</font>", Lang.as("如果仅需要生成物品类别"));
                    helpSection.addLine("<b>%s</b>%s", Lang.as("必填:"), Lang.as("物品类别、物品名称、单位"));
                    helpSection.addLine("<font color=\"red\">%s</font>", Lang.as("如果需要生成进库单："));
                    helpSection.addLine("<b>%s</b>%s", Lang.as("必填:"), Lang.as("物品类别、物品名称、单位、数量、单价、进库供应商、进库人手机号。"));
                    helpSection.addLine("<b>%s</b>", Lang.as("选填："));
                    helpSection.addLine(Lang.as("一：需要管控归还，默认为需要归还。0-不需要，1-需要"));
                    helpSection.addLine(Lang.as("二：是否所有人可见，默认所有人不可见。0-否，1-是"));
                    helpSection.addLine(Lang.as("三：进库日期，默认为当前日期"));
                    helpSection.addLine(Lang.as("四：物品规格可以为空"));
                    helpSection.addLine("<font color=\"red\">%s</font>", Lang.as("如果需要生成领用单："));
                    helpSection.addLine("<b>%s</b>%s", Lang.as("必填:"), Lang.as("领用员工手机号、及生成进库单必填项"));
                    helpSection.addLine("<b>%s</b>", Lang.as("选填："));
                    helpSection.addLine(Lang.as("一：领用日期，默认当前日期"));
                    helpSection.addLine(Lang.as("二：领用数量，默认导入数量"));
                    helpSection.addLine("<b>%s</b>", Lang.as("注意："));
                    helpSection.addLine(Lang.as("一：:进库供应商简称和进库/领用人手机号均需为系统存在数据。如不存在，请在供应商资料维护、员工档案管理新增后再填写。"));
                    helpSection.addLine(Lang.as("二：进库/领用人根据手机号获取，如果存在相同手机号，取第一个符合条件的人员"));
                    // The link's site names this form and its importExcel method, and appears only
                    // in the branch that allows import.
                    urlSection.addUrl().setName(Lang.as("从Excel导入")).setSite("FrmChargeInventory.importExcel");
                }
            }
            {
                // Shows a message left in the buffer by an earlier request, then clears it so the
                // next load does not show it again.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code goes to the base class's default dispatch.
        return super.callDefault(funcCode);
    }

    /**
     * Declares the spreadsheet columns by key and title. The keys are the same field names that
     * execute displays, and titles ending in * mark the columns the instructions call required in
     * every case.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ClassName_", Lang.as("物品类别*"));
        page.addColumn("WareName_", Lang.as("物品名称*"));
        page.addColumn("WareSpec_", Lang.as("物品规格"));
        page.addColumn("Unit_", Lang.as("单位*"));
        page.addColumn("Num_", Lang.as("数量"));
        page.addColumn("Price_", Lang.as("单价"));
        page.addColumn("IsSerialNumber_", Lang.as("需要管控归还"));
        page.addColumn("IsVisible_", Lang.as("是否所有人可见"));
        page.addColumn("SupName_", Lang.as("进库供应商简称"));
        // AUHCode_ and BUHCode_ take phone numbers here, as the instructions tell users, even
        // though the search form uses the same keys for picking workers.
        page.addColumn("AUHCode_", Lang.as("进库人手机号"));
        page.addColumn("AUDate_", Lang.as("进库日期"));
        page.addColumn("BUHCode_", Lang.as("领用人手机号"));
        page.addColumn("BUDate_", Lang.as("领用日期"));
        page.addColumn("BUNum_", Lang.as("领用数量"));
        page.addColumn("CWCode_", Lang.as("仓别"));
        page.addColumn("Remark_", Lang.as("物品备注"));
        return page.show();
    }

    /**
     * No preparation is done before rows are imported.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow row) {
        // Each spreadsheet row is sent to the append service on its own. A failure gives a failed
        // result carrying the service message and a UID of 0.
        ServiceSign svr = FinanceServices.SvrChargeInventory.append.callLocal(handle, row);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        // On success the UID_ of the output's current record is returned with a fixed, translated
        // success message.
        return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功"));
    }

    /**
     * Nothing is done after the import finishes.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
    }
}
