/*
 * Builds the payables reconciliation page. On submit, `execute` asks the finance service for the
 * unreconciled source bill lines matching the search form. It shows them as a checkbox grid on
 * desktop or as card chunks on phone. The EnableDetailCreateCRCP option picks the bill-level or
 * the line-level layout. Checked rows post either to `importTB`, which builds a reconciliation
 * bill from the hidden JSON snapshot of the result, or to `convertTreatThrowChange`. Each of those
 * actions stores a one-shot "msg" in the per-user buffer named "FrmAPSourceToCP" and redirects
 * back, and `execute` shows that message and clears it.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.ar.services.ConvertTreatThrowChange;
import com.sytenix.ar.services.ConvertTreatThrowRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Page for the payables reconciliation menu, guarded by the acc.ap.manage permission. Prototype
 * scope gives a new instance on each bean lookup, so per-request state is not shared. Checkbox
 * values are backtick-joined keys with 3 parts, or 4 when EnableDetailCreateCRCP is on. The option
 * must therefore read the same at render time and at submit time.
 */
@Webform(module = "FrmAPManage", name = "应付对账作业", group = MenuGroupEnum.日常操作)
@Component
@Permission("acc.ap.manage")
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-26")
public class FrmAPSourceToCP extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Renders the search form and, only when the request carries "submit", the query result. It
     * also renders the export link, any pending message, and footer buttons that depend on the
     * selected tab. A failed query returns early with the service message and no result grid or
     * footer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应付对账作业"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        jspPage.addScriptFile("js/FrmPaidAP.js");
        // Plugins are gathered up front but only used on desktop, to append extra grid columns.
        List<Plugin_FrmAPSourceToCP_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmAPSourceToCP_execute.class);
        // The same buffer name is used by `importTB` and `convertTreatThrowChange`, which is how
        // their messages and the last supplier filter reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPSourceToCP")) {
            jspPage.addScriptCode(x -> x.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmAPSourceToCP");
            // 字段数据行
            DataRow dataRow = new DataRow();
            // Tab keys are enum ordinals as strings, so "0" selects the first ToBillTypeEnum tab
            // when nothing is buffered.
            dataRow.setValue("ToBill_", Utils.isEmpty(jspPage.getValue(buff, "ToBill_")) ? "0" : jspPage.getValue(buff, "ToBill_"));
            search.dataRow(dataRow);
            search.buffer(buff);
            /*
             * 查询条件
             */
            int display;
            // Phone layout hides the filter blocks by default and uses its own template id;
            // desktop shows them with a separate "_pc" template.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 非严格模式
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // Keys are ordinal strings so that `dataRow.getEnum("ToBill_", ...)` further down maps
            // the chosen tab back to the same constant.
            for (ToBillTypeEnum toBillType : ToBillTypeEnum.values()) {
                tabMaps.put(String.valueOf(toBillType.ordinal()), toBillType.name());
            }
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("ToBill_", "SearchText_")).toMap(tabMaps);
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", new String[]{DialogConfig.showSupDialog()})).display(display);
            // 起始日期
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true)).display(display);
            // Both dates default to today and are set before `readAll` reads the request.
            dataRow.setValue("TBDate_From", new FastDate());
            // 截止日期
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true)).display(display);
            dataRow.setValue("TBDate_To", new FastDate());
            // 订单管理编号
            boolean detailCRCP = EnableDetailCreateCRCP.isOn(this);
            if (detailCRCP) {
                search.addBlock(style.getString(Lang.as("订单管理编号"), "ManageNoB_"));
            }
            // 加载自定义查询条件
            search.loadConfig(this);
            // 读取表单字段值
            search.readAll(getRequest(), "submit", "search");
            String submit = getRequest().getParameter("submit");
			DataSet dataOut = new DataSet();
            // Without "submit", `dataOut` stays an empty DataSet, so the grid and the hidden JSON
            // are rendered empty on a first visit.
            if (Utils.isNotEmpty(submit)) {
                //开始查询
                ServiceSign svr = FinanceServices.SvrTranCPBill.selectSourceToCP.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
                // The export link carries the service id and its export key, so `export` can
                // replay the same query.
                UISheetExportUrl exportSection = new UISheetExportUrl(toolBar);
                exportSection.addUrl()
                        .setSite("FrmAPSourceToCP.export").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            UIForm resultForm = new UIForm(jspPage.getContent());
            resultForm.setId("form2");
            resultForm.setAction("FrmAPSourceToCP.importTB");
            // Phone results are card chunks bound to `dataOut`; the detail or default card layout
            // must match the checkbox key format that `importTB` expects.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(resultForm);
                chunk.dataSet(dataOut);
                if (detailCRCP) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                // 创建表格
                DataGrid grid = jspPage.createGrid(resultForm, dataOut);
                if (detailCRCP) {
                    detailGrid(grid);
                } else {
                    defaultGrid(grid);
                }
                // Plugin columns are added after the built-in ones and before the data set is
                // bound.
                pluginsList.forEach(item -> item.execute_attachField(grid));
                grid.setDataSet(dataOut);
                if (detailCRCP) {
                    UISheetUrl customSection = new UISheetUrl(toolBar);
                    UrlRecord url1 = customSection.addUrl();
                    url1.setName(Lang.as("表格自定义"));
                    url1.setSite("FrmAPSourceToCP.setExecuteCustomGrid");
                }
            }
            // Initial total for the footer summary: the sum of Amount_ over rows whose Check_ is
            // true. For example, checked rows of 100 and 50.5 give 150.5, printed as "150.5" by
            // the "#.##" format.
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_")).mapToDouble(row -> row.getDouble("Amount_")).sum();
            // 填充供应商简称
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // This loop runs before `dataOut.json()`, so the hidden snapshot below carries the
            // filled SupName_ values.
            while (dataOut.fetch()) {
                dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("objCode")));
            }
            // The full result is posted back as JSON; `importTB` matches the checked keys against
            // this snapshot instead of re-running the query.
            resultForm.addHidden("selectSource", dataOut.json());
            // The message is one-shot: it is shown once, then blanked in the buffer so a refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // Footer depends on the tab. The pending tab gets select-all, smart selection,
            // complete and the running total. The abnormal tab gets a button that posts form2 to
            // `convertTreatThrowChange`. Other tabs get no buttons.
            if (dataRow.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.待抛转) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
                footer.addButton(Lang.as("对账完成"), "javascript:submitForm('form2');");
                // On phone a line break pushes the total onto its own line under the buttons.
                if (getClient().isPhone()) {
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                // The element id "summary" wraps the total so client script can address it.
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", checkAmout));
            }else if (dataRow.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                footer.addButton(
                        Lang.as("转待抛转"),
                        String.format("javascript:submitForm('%s', '', 'FrmAPSourceToCP.convertTreatThrowChange')",
                        resultForm.getId()));
            }
        }
        return jspPage;
    }

    /**
     * Opens the column customisation page owned by this form's id. `detailGrid` loads the saved
     * column settings under the same id, and the toolbar link to this action is only added in
     * detail mode.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPManage", Lang.as("应付管理"));
        page.addMenuPath(getId(), getName());
        page.setOwnerPage(getId());
        page.setAction("FrmAPSourceToCP.setExecuteCustomGrid");
        page.call();
        return page;
    }

    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" +
                dataOut.getString("SupCode_") + "`" + dataOut.getInt("It_") + "`" + dataOut.getString("TB_")));
        // The bill link is built from TBNo_ and It_ of the current row, so it points at the
        // specific line.
        block.slot1(commonStyle.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
        }));

        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getString(Lang.as("供应商简称"), "ShortName_"));
        block2.slot2(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));

        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(commonStyle.getCustomString(Lang.as("采购单号"), "PurNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_");
        }));
        block3.slot1(chunkStyle.getString(Lang.as("币别"), "Currency_"));
        block3.slot2(commonStyle.getCustomString(Lang.as("金额"), "Amount_", () -> {
            return new UISpan().setRole("amount")
                    .setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_"))).toString();
        }));

        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
        block4.slot1(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
        block4.slot2(chunkStyle.getNumber(Lang.as("数量"), "Num_"));

        VuiBlock3201 block5 = new VuiBlock3201(chunk);
        block5.slot0(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
        block5.slot1(chunkStyle.getNumber(Lang.as("包装量"), "Rate1_"));
        block5.slot2(chunkStyle.getNumber(Lang.as("包装单价"), "BoxOriUP_"));

        new VuiBlock1101(chunk).slot0(chunkStyle.getNumber(Lang.as("件数"), "Num1_"));
        // Description/spec is rendered from PartCode_ of the current row as a full-width row.
        new VuiBlock1101(chunk).slot0(commonStyle.getDescSpecField(dataOut,
                Lang.as("品名规格"), "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNoB"));
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    /**
     * Bill-level phone cards. The checkbox value has 3 parts, TBNo_`SupCode_`TB_, for example
     * "B1`S1`T", so part 2 is the bill type here.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" +
                dataOut.getString("SupCode_") + "`" + dataOut.getString("TB_")));
        block.slot1(commonStyle.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }));

        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("供应商简称"), "ShortName_"));
        block2.slot1(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot2(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));

        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString(Lang.as("摘要"), "Subject_"));
        // The amount is wrapped in a span with role "amount", matching the desktop grid markup,
        // and formatted with "#.##" (for example, 12.345 shows as 12.35).
        block3.slot1(commonStyle.getCustomString(Lang.as("金额"), "Amount_", () -> {
            return new UISpan().setRole("amount")
                    .setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_"))).toString();
        }));
        block3.slot2(chunkStyle.getString(Lang.as("备注"), "Remark_"));
    }

    /**
     * Bill-level desktop columns. The checkbox key has the same 3-part layout as
     * `defaultPhoneGrid`. Every row's input shares the name checkBoxName, which `importTB` and
     * `convertTreatThrowChange` read as a value array.
     */
    private void defaultGrid(DataGrid grid) {
        new ItField(grid);
        AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
        select.createText((dataRow, html) -> {
            html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                    dataRow.getString("TBNo_"), dataRow.getString("SupCode_"), dataRow.getString("TB_"));
        });
        TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "TBNo_");
        col1.setShortName("");
        new StringField(grid, Lang.as("供应商简称"), "ShortName_", 5);
        new DateField(grid, Lang.as("单据日期"), "TBDate_");
        new StringField(grid, Lang.as("单据类型"), "TBName_", 5);
        new StringField(grid, Lang.as("摘要"), "Subject_", 7);
        DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");
        // Amounts are printed inside an `<i role='amount'>` element with the "#.##" format rather
        // than the default double rendering.
        col5.createText((dataRow, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataRow.getDouble("Amount_")));
        });
        new StringField(grid, Lang.as("备注"), "Remark_", 8);
    }

    /**
     * Line-level desktop columns. Checkbox keys add It_ as the third part, and the bill link
     * includes It_ so each row opens its own line.
     */
    private void detailGrid(DataGrid grid) {
        new ItField(grid);
        AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
        select.createText((dataRow, html) -> {
            html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />",
                    dataRow.getString("TBNo_"), dataRow.getString("SupCode_"), dataRow.getInt("It_"), dataRow.getString("TB_"));
        });
        // Passing It_ to the link field makes the link address the bill line rather than only the
        // bill.
        TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "TBNo_", "It_");
        col1.setShortName("");

        new DateField(grid, Lang.as("单据日期"), "TBDate_");
        new StringField(grid, Lang.as("供应商简称"), "ShortName_", 7);

        new StringField(grid, Lang.as("单据类型"), "TBName_", 5);
        new TBLinkField(grid, Lang.as("采购单号"), "PurNo_");
        new StringField(grid, Lang.as("币别"), "Currency_", 3);

        new DescSpecField(grid, Lang.as("品名规格"), "descSpec");
        new StringField(grid, Lang.as("单位"), "Unit_", 3);
        new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
        new StringField(grid, Lang.as("数量"), "Num_", 4);
        new StringField(grid, Lang.as("单价"), "OriUP_", 4);
        DoubleField col2 = new DoubleField(grid, Lang.as("包装量"), "Rate1_");
        DoubleField col3 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_");
        DoubleField col4 = new DoubleField(grid, Lang.as("件数"), "Num1_");
        DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");
        col5.createText((dataRow, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataRow.getDouble("Amount_")));
        });
        new StringField(grid, Lang.as("管理编号"), "ManageNoB", 6);
        new StringField(grid, Lang.as("备注"), "Remark_", 7);

        // Only the packaging quantity, packaging price and piece-count columns are handed to the
        // column manager as hideable.
        List<AbstractField> items = new ArrayList<>();
        items.add(col2);
        items.add(col3);
        items.add(col4);
        // 添加可隐藏的栏位
        GridColumnsManager gcm = new GridColumnsManager(this, grid);
        // Saved column settings are loaded under this form's id; the last argument is true only
        // when the grid has rows.
        gcm.loadFromMongo(this.getId(), items, grid.dataSet().size() > 0);
    }

    /**
     * Queues an Excel export under this form's name, choosing the detail or bill-level export
     * route by the same option that chose the grid layout.
     */
    public IPage export() throws WorkingException {
        if (EnableDetailCreateCRCP.isOn(this))
            return new ExportExcelQueue(this).export("FrmAPSourceToCP", "FrmAPSourceToCP.exportDetail");
        return new ExportExcelQueue(this).export("FrmAPSourceToCP", "FrmAPSourceToCP.export");
    }

    /**
     * Filters the posted snapshot down to the checked rows, enforces a single supplier, and asks
     * the finance service to create a payables reconciliation bill. On success it redirects to the
     * bill's edit page; every failure stores a message and redirects back to the search page.
     */
    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPSourceToCP");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")
        ) {
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty snapshot means no query result was posted, so the user is told to search
            // again.
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmAPSourceToCP");
            }
            // Starts from the supplier filter buffered by the search form; it may be empty when no
            // supplier was chosen.
            String supCode = buff.getString("SupCode_");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmAPSourceToCP");
            }
            // 按勾选项筛选数据
            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // After the first row, `supCode` holds that row's supplier, so every later row
                // must match it. For example, selections from S1, S1 and S2 are rejected at the
                // third row.
                if (!Utils.isEmpty(supCode) && !supCode.equals(arr[1])) {
                    buff.setValue("msg", Lang.as("请选择相同的厂商进行对账作业！"));
                    return new RedirectPage(this, "FrmAPSourceToCP");
                }
                if (EnableDetailCreateCRCP.isOn(this)) {
                    // A missing It_ renders as 0 in the checkbox value, so "0" is turned back into
                    // null to locate rows whose It_ is empty.
                    if (ds.locate("TBNo_;It_", new Object[]{arr[0], "0".equals(String.valueOf(arr[2])) ? null : arr[2]})) {
                        // Only keys found in the snapshot are copied; keys with no matching row
                        // are skipped without an error.
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", new Object[]{arr[0]})) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
                // Records the supplier of the current selection so the next iteration checks
                // against it.
                supCode = arr[1];
            }
            // Reached when every checked row carries an empty supplier code and no supplier filter
            // was buffered.
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "FrmAPSourceToCP");
            }
            // 生成应付对账单
            ServiceSign svr = FinanceServices.SvrTranCPBill.reconciliationCompleted
                    .callLocal(this, DataRow.of("SupCode_", supCode, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAPSourceToCP");
            }
            // The success message goes into the edit page's own buffer, so that page shows it
            // after the redirect with tbNo.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            buff2.setValue("msg", String.format(Lang.as("生成应付对账单：%s"), tbNo));
            return new RedirectPage(this, "FrmTranCPBill.modify")
                    .put("tbNo", tbNo);
        }
    }

    /**
     * 转待抛转作业
     */
    public IPage convertTreatThrowChange() throws WorkingException {
        // Moves the checked abnormal bills back to pending through ConvertTreatThrowChange with
        // the AP bill type, then reports the result as a buffered message on the search page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPSourceToCP")) {
            String[] checkBoxName = getRequest().getParameterValues("checkBoxName");
            if (checkBoxName == null || checkBoxName.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmAPSourceToCP");
            }
            List<ConvertTreatThrowRecord> recordList = new ArrayList<>();
            for (String checkBoxValue : checkBoxName) {
                String[] parts = checkBoxValue.split("`");
                ConvertTreatThrowRecord item = new ConvertTreatThrowRecord();
                item.setTbNo(parts[0]);
                // The bill type is the last key part: index 3 in the 4-part line-level key, index
                // 2 in the 3-part bill-level key.
                item.setTb(parts[EnableDetailCreateCRCP.isOn(this) ? 3 : 2]);
                recordList.add(item);
            }
            DataSet dataSet = SpringBean.get(ConvertTreatThrowChange.class).convertTreatThrowChange(this, recordList, BillSource.BillType.AP);
            // Success and failure both redirect to the search page; only the stored message
            // differs.
            if (dataSet.isOk()) {
                buff.setValue("msg", Lang.as("操作成功！"));
            } else {
                buff.setValue("msg", dataSet.message());
            }
            return new RedirectPage(this, "FrmAPSourceToCP");
        }
    }

    /**
     * Function codes are dispatched through the base class default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Extension point found by PluginFactory in `execute`. Implementations receive the desktop
     * grid after the built-in columns are added and before the data set is bound, and are not
     * called on phone.
     */
    public interface Plugin_FrmAPSourceToCP_execute extends Plugin {
        void execute_attachField(DataGrid grid);
    }
}
