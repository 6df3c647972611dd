/*
 * Shows and maintains the opening inventory cost record of each product for the cost year-month.
 * execute builds a search form and a list of the search service's rows (cards on phones, a grid
 * elsewhere), with footer actions that post to importInit and refetchPrice and row links into
 * modify. modify loads one product, lets its four cost parts be edited, and saves through the same
 * save service that importExecute uses for each Excel row. Actions that redirect back to the list
 * leave their outcome in a per-user memory buffer named after the form under "msg", which execute
 * shows once and then clears.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.AlignEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.StockCostYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * The class serves the list, edit, export and refetch pages and also supplies the Excel import
 * callbacks. Prototype scope makes the container create a new instance each time the bean is
 * obtained, so the form's state is not shared between lookups.
 */
@Webform(module = "McProduceCost", name = "存货成本期初表", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-10")
public class FrmStockInitCost extends CustomForm implements IimportExcel {
    /**
     * Supplies the icon that every grid template receives under the "templateConfigImg" key.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page. It reads the filters, calls the search service, and renders either
     * cards or a grid. It adds import and export links and shows any message left in the buffer by
     * an earlier action.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // "items" is the name of the selection checkboxes in both layouts, and refetchPrice reads
        // the checked values under that same name.
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("库存导入"), "FrmStockInitCost.importInit");
        // The script posts the list form "form2" to refetchPrice. That id must stay equal to the
        // one set on dataForm below, or the checked rows and the hidden year-month will not be
        // sent.
        footer.addButton(Lang.as("重取单价"), "javascript:batchUpdateStatusAll('form2', '1', 'FrmStockInitCost.refetchPrice')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("将库存不为零的商品导入期初成本年月表"));

        // The buffer name matches the one used by modify, importInit and refetchPrice, so the
        // messages they store are read here. The try-with-resources closes it on every return,
        // including the early return when the search fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockInitCost")) {
            jspPage.addScriptFile("js/TFrmInitCost.js");
            jspPage.addScriptCode((html) -> html.print("trCheck();"));

            DataRow current = new DataRow();
            // Caps the rows the search returns at 500 by default. The search button block is tied
            // to this same key, so it can be changed from the form.
            current.setValue("maxRecord", 500);

            // The year-month comes from the company's cost option. It is sent to the search as
            // "ym_", shown read-only, and repeated as a hidden field in form2 for refetchPrice.
            String ym = StockCostYearMonth.getYearMonth(this);
            current.setValue("ym_", ym);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmStockInitCost.class.getSimpleName());
            // Phones keep the brand, class and zero-amount filters hidden by default and use the
            // phone template. Other clients switch to optional display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
            search.addBlock(style.getString(Lang.as("期初年月"), "ym_").readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true)).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog").readonly(true)).display(display);
            search.addBlock(style.getBoolean(Lang.as("金额为0"), "amount_")).display(display);

            // 加载配置
            search.loadConfig(this);
            // Non-strict mode lets the form accept fields that are not declared as blocks. readAll
            // then copies the submitted filter values into current, which the search service
            // receives together with maxRecord and ym_.
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // If the search fails, the page shows only the service's message: no list, no export
            // link and no totals are built.
            ServiceSign svr = FinanceServices.SvrStockInitCost.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm dataForm = new UIForm(jspPage.getContent());
            dataForm.setId("form2");
            // Carries the year-month in form2 so that refetchPrice gets it from the same post as
            // the checked rows.
            dataForm.addHidden("ym", ym);

            // Phone clients get stacked card blocks; other clients get a configurable grid with
            // the same columns plus a sum row.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(dataForm);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock3101 block = new VuiBlock3101(chunk);
                // Each checkbox submits the row's part code, so refetchPrice receives part codes,
                // not row numbers.
                block.slot0(blockStyle.getCheckboxIt("items", () -> dataOut.getString("part_code_")));
                block.slot1(chunkStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                // The edit link passes the part code as "code", which modify requires to be
                // non-empty.
                block.slot2(blockStyle.getOpera(() -> UrlRecord.builder("FrmStockInitCost.modify")
                        .put("code", dataOut.getString("part_code_")).build().getUrl()));

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(blockStyle.getRowString(Lang.as("品牌"), "Brand_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // Joins the class levels with dashes, up to the deepest level the row has. For
                // example, Class1_ "A", Class2_ "B" and an empty Class3_ give "A-B". The check
                // looks only at Class3_ first, so "A", an empty Class2_ and "C" give "A--C".
                block2.slot0(chunkStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("单位"), "Unit_"));
                block3.slot1(blockStyle.getNumber(Lang.as("库存"), "stock_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(blockStyle.getNumber(Lang.as("材料成本"), "material_cost_"));
                block4.slot1(blockStyle.getNumber(Lang.as("人工成本"), "labor_cost_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(blockStyle.getNumber(Lang.as("制费成本"), "make_cost_"));
                block5.slot1(blockStyle.getNumber(Lang.as("其他成本"), "other_cost_"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(blockStyle.getNumber(Lang.as("金额"), "amount_"));
            } else {
                VuiGrid grid = new VuiGrid(dataForm);
                // The grid's layout settings are stored under this template id and loaded by
                // loadConfig below.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();
                // Width 2 selection column whose value is the part code. allowCheckedAll works
                // with the footer's check-all control on "items".
                grid.addBlock(gridStyle.getBoolean(Lang.as("选择"), "items", 2)
                        .readonly(false).allowCheckedAll(true)
                        .value(() -> dataOut.getString("part_code_")));
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(gridStyle.getString(Lang.as("品牌"), "Brand_", 5));
                // Builds the same dashed class label as the phone card, left-aligned over five
                // width units.
                grid.addBlock(commonGridStyle.getCustomString(Lang.as("类别"), "partClass", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }, 5, AlignEnum.Left.name()));
                grid.addBlock(commonGridStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyle.getNumber(Lang.as("库存"), "stock_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("材料成本"), "material_cost_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("人工成本"), "labor_cost_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("制费成本"), "make_cost_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("其他成本"), "other_cost_", 4).align(AlginEnum.right));
                // The amount column is marked for summing in the grid's footer row.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("金额"), "amount_", 4).sum());
                // The operation cell links to modify with the row's part code as "code", the same
                // target as the phone card's link.
                grid.addBlock(gridStyle.getOpera(2))
                        .onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmStockInitCost.modify");
                            url.putParam("code", dataOut.getString("part_code_"));
                            return url.getUrl();
                        });
                // Each template gets the icon before loadConfig applies the saved grid settings.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("从Excel导入")).setSite("FrmStockInitCost.importExcel");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of this page's search call as
            // parameters, so exportList works from the same search that filled the list.
            section2.addUrl().setSite("FrmStockInitCost.exportList").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            if (this.getClient().isPhone()) {
                // Phones have no grid sum row, so the totals are computed here over the returned
                // rows only, which is at most maxRecord. For example, stock 3 and 5 give a total
                // stock of 8.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("stock_", "amount_").run();
                UISheetLine sl = new UISheetLine(toolbar);
                sl.setCaption(Lang.as("数据合计"));
                new StrongItem(sl).setName(Lang.as("总库存")).setValue(sr.getDouble("stock_"));
                new StrongItem(sl).setName(Lang.as("总金额")).setValue(sr.getDouble("amount_"));
            }

            // 顯示頁面消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then set back to "", so reloading the list does not
            // repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serves both display and save for one product. Without an "opera" parameter it only renders
     * the form. With one, it saves the posted values and redirects to the list with a success
     * message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmStockInitCost.class.getSimpleName(), Lang.as("存货成本期初表"));
        header.setPageTitle(Lang.as("维护"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改期初成本"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockInitCost.class.getSimpleName())) {
            // The part code arrives as "code" from the list's operation links. An empty value
            // stops here before any service call.
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                jspPage.setMessage(Lang.as("商品料号代码不允许为空！"));
                return jspPage;
            }
            // Loads the product's current cost row, whose current record fills the form.
            ServiceSign svr = FinanceServices.SvrStockInitCost.download.callLocal(this, DataRow.of("code", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());
            UIFooter footer = jspPage.getFooter();
            // The save button posts the form with "modify" as the operation, which brings the
            // request back here with "opera" set.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            new StringField(form, Lang.as("品牌"), "Brand_").setReadonly(true);

            StringField classCol = new StringField(form, Lang.as("类别"), "class");
            classCol.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"), record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            });
            classCol.setReadonly(true);

            new StringField(form, Lang.as("仓别"), "cw_code_").setReadonly(true);
            new StringField(form, Lang.as("品名"), "Desc_").setReadonly(true);
            new StringField(form, Lang.as("规格"), "Spec_").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            new DoubleField(form, Lang.as("库存"), "stock_").setReadonly(true);
            // Only the four cost parts can be edited. Each keystroke runs editInup, which refills
            // the read-only amount in the browser.
            new DoubleField(form, Lang.as("材料成本"), "material_cost_").setOninput("javascript:editInup()");
            new DoubleField(form, Lang.as("人工成本"), "labor_cost_").setOninput("javascript:editInup()");
            new DoubleField(form, Lang.as("制费成本"), "make_cost_").setOninput("javascript:editInup()");
            new DoubleField(form, Lang.as("其他成本"), "other_cost_").setOninput("javascript:editInup()");
            new DoubleField(form, Lang.as("金额"), "amount_").setReadonly(true);
            // Copies any posted values over the loaded record, so form.current() holds the edited
            // costs when saving.
            form.readAll();
            // Amount equals stock times the sum of the four costs, worked with MathUtils. For
            // example, costs 2, 1, 0.5 and 0.5 sum to 4, and with stock 10 the amount is 40.
            jspPage.addScriptFunction((html) -> html.println("" +
                    "function editInup(self){\n" +
                    "    var math = new MathUtils();\n" +
                    "    var price = math.add(math.add($('#material_cost_').val(),$('#labor_cost_').val()),math.add($('#make_cost_').val(),$('#other_cost_').val()));\n" +
                    "    $('#amount_').val(math.mul($('#stock_').val(),price));\n" +
                    "}"));

            String submit = this.getRequest().getParameter("opera");
            // A plain visit ends here and shows the form with the loaded values.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The save service receives one row: the part code from the request, plus every field
            // of the edited record.
            DataSet dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("part_code_", code);
            dataSet.copyRecord(form.current());

            // On failure the user stays on the edit page with the service's message. On success
            // the message goes into the buffer for execute, and the browser returns to the list.
            ServiceSign saveSvr = FinanceServices.SvrStockInitCost.save.callLocal(this, dataSet);
            if (saveSvr.isFail()) {
                jspPage.setMessage(saveSvr.dataOut().message());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("修改成功"));
            return new RedirectPage(this, FrmStockInitCost.class.getSimpleName());
        }
    }

    /**
     * Queues an Excel export under this form's name, with this method as its action. The list's
     * export link supplies the service id and export key as parameters.
     */
    public IPage exportList() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export("FrmStockInitCost", "FrmStockInitCost.exportList");
    }

    /**
     * Starts the server-side import of products with non-zero stock into the opening cost table.
     * No data is sent; the service works out what to import. The stored message tells the user
     * whether the start succeeded or that the import runs in the background.
     */
    public IPage importInit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockInitCost")) {
            ServiceSign svr = FinanceServices.SvrStockInitCost.importInit.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("后台正在导入数据，完成后将会发送消息提醒您导入完成！"));
            }
            return new RedirectPage(this, "FrmStockInitCost");
        }
    }

    // 重取单价
    public IPage refetchPrice() {
        // Reads the checked part codes and the hidden year-month from form2 and checks both before
        // any service call. Either check failing redirects with an explanatory message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockInitCost")) {
            String[] items = this.getRequest().getParameterValues("items");
            String ym = this.getRequest().getParameter("ym");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, "FrmStockInitCost");
            }
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("年月为空，无法重取单价！"));
                return new RedirectPage(this, "FrmStockInitCost");
            }
            // The year-month goes in the head and each part code in its own row. For example,
            // checked "P1" and "P2" with year-month Y give a head of ym_ Y and two rows. A code
            // sent twice becomes two rows.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ym_", ym);
            for (int i = 0; i < items.length; i++) {
                dataSet.append();
                dataSet.setValue("part_code_", items[i]);
            }
            // The success text is the default, and a failed call replaces it with the service's
            // message. Either way the result is shown on the list after the redirect.
            String msg = Lang.as("重新计算成功！");
            ServiceSign svr = FinanceServices.SvrStockInitCost.refetchPrice.callLocal(this, dataSet);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmStockInitCost");
        }
    }

    /**
     * Dispatches the requested function through the default handling of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * 从Excel导入期初成本的页面
     */
    @Override
    public IPage importExcel() throws Exception {
        // The menu code is this form's id, and the function code names this method as the import
        // page's entry.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        // The column keys must match the field names the save service reads. The asterisk marks
        // the part code and the warehouse as required, which importExecute and save enforce.
        page.addColumn("part_code_", Lang.as("*商品编号"));
        page.addColumn("cw_code_", Lang.as("*仓别"));
        page.addColumn("Brand_", Lang.as("品牌"));
        page.addColumn("Class1_", Lang.as("商品大类"));
        page.addColumn("Class2_", Lang.as("商品中类"));
        page.addColumn("Class3_", Lang.as("商品系列"));
        page.addColumn("Desc_", Lang.as("品名"));
        page.addColumn("Spec_", Lang.as("规格"));
        page.addColumn("Unit_", Lang.as("单位"));
        // Stock and amount are imported as given in the sheet. Unlike the edit page, nothing here
        // recomputes the amount from the cost parts.
        page.addColumn("stock_", Lang.as("库存"));
        page.addColumn("material_cost_", Lang.as("材料成本"));
        page.addColumn("labor_cost_", Lang.as("人工成本"));
        page.addColumn("make_cost_", Lang.as("制费成本"));
        page.addColumn("other_cost_", Lang.as("其他成本"));
        page.addColumn("amount_", Lang.as("金额"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Runs once per sheet row. It rejects a row without a part code, then sends a copy of the row
     * as a one-row dataset to the same save service that modify uses. A failure returns the
     * service message with id 0. A success returns the UID_ the service reports for the saved
     * record.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        if (!current.hasValue("part_code_")) {
            return ImportResult.fail(Lang.as("商品编号不能为空！"));
        }
        DataSet data = new DataSet();
        data.append();
        data.copyRecord(current);
        ServiceSign svr = FinanceServices.SvrStockInitCost.save.callLocal(handle, data);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功"));
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
}
