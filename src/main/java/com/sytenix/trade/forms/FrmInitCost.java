/*
 * Maintains the opening cost table for products, where each product carries unit prices for
 * material, labour, expense and other costs. The list page searches through SvrInitCost.search and
 * shows the result as cards on phones or as a grid on other clients, with links to edit one
 * product, refetch prices for the checked rows, import stock, and import or export Excel. Each
 * action calls a SvrInitCost service locally. Actions that redirect back to the list put their
 * result text under "msg" in a per-user MemoryBuffer keyed "FrmInitCost", and execute shows that
 * text once and then clears it. Rows imported from Excel go through the same modify service that
 * the edit page uses.
 */
package com.sytenix.trade.forms;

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
import cn.cerc.ui.ssr.block.VuiBlock1201;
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
 * Spring prototype scope gives each request a fresh form instance, so request-bound state is never
 * shared between users.
 */
@Webform(module = "McTradeCost", name = "成本开账明细", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2023-12-11")
public class FrmInitCost extends CustomForm implements IimportExcel {

    /**
     * Supplies the template-config icon that is attached to every grid template on the PC list.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() {
        // The check-all box targets the checkboxes named "items", the same parameter that
        // refetchPrice reads. The refetch button runs the page script batchUpdateStatusAll on
        // form2 with the refetchPrice route.
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("库存导入"), "FrmInitCost.importStock");
        footer.addButton(Lang.as("重取单价"),
                "javascript:batchUpdateStatusAll('form2', '1', 'FrmInitCost.refetchPrice')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 更多帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("将库存不为零的商品导入期初成本开账表，用于贸易业成本明细计算"));
        section.addLine(Lang.as("相关操作中的导入功能，只会修改单价！"));

        // Every action in this form opens the buffer with the same user code and key, which is how
        // a message written before a redirect reaches the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInitCost")) {
            // 引入js文件
            jspPage.addScriptFile("js/TFrmInitCost.js");
            // trCheck is defined in the script file added just above, so the file must be added
            // before this call is printed.
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 构建查询用表单
            String ym = StockCostYearMonth.getYearMonth(this);
            // The year-month comes from the corporation's stock-cost option, not from the user. It
            // seeds the search row, is shown read-only, and is copied into form2 for the batch
            // refetch.
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // A default cap of 500 records goes to the search service, and the custom search
            // button below is tied to this maxRecord field.
            dataIn.setValue("maxRecord", 500);
            dataIn.setValue("ym_", ym);
            search.action("FrmInitCost").buffer(buff).dataRow(dataIn).strict(false);
            // 初始化表单的显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 搜索字段设置
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
            // Forced display plus read-only keeps the period visible but fixed to the option
            // value.
            search.addBlock(formStyle.getString(Lang.as("期初年月"), "ym_").readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .readonly(true))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog("showProductClassDialog")
                    .readonly(true))
                    .display(display);
            // This boolean filter reuses the amount_ field name, so the search service receives
            // amount_ as a flag rather than a number.
            search.addBlock(formStyle.getBoolean(Lang.as("金额为0"), "amount_"))
                    .display(display);
            // The saved configuration is loaded before the request is read, so submitted values
            // are applied to the final set of fields.
            search.loadConfig(this);
            // 读取查询参数
            search.readAll(getRequest(), "submit");

            // 查询数据
            ServiceSign svr = FinanceServices.SvrInitCost.search.callLocal(this, search.dataRow());
            // When the search fails, only the service message is shown and no list, sheet links or
            // totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // refetchPrice refuses to run and redirects with a message when this hidden value
            // arrives empty.
            form2.addHidden("ym", ym); // 提供给批量重取传参

            // 手机端查询显示列表；电脑端查询显示表格
            if (this.getClient().isPhone()) {
                // The phone layout is a card per row, built from blocks whose slot lambdas read
                // dataOut at its current row.
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock3101(chunk);
                // The checkbox value is the part code, the same as in the PC grid column, so
                // refetchPrice receives part codes from either layout.
                block1.slot0(blockStyle.getCheckboxIt("items", () -> dataOut.getString("part_code_")));
                block1.slot1(
                        chunkStyle.getDescSpecField(dataOut, "part_code_")
                                .hideTitle());
                // The edit link passes the row's part code as "code", which modify requires.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmInitCost.modify");
                    url.putParam("code", dataOut.getString("part_code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("品牌"), "Brand_"));
                block2.slot1(
                        chunkStyle
                                .getCustomRowString(Lang.as("类别"), "class", () -> {
                                    // Joins the class levels with dashes and decides by the
                                    // deepest non-empty level. Class1 "A", Class2 "B", Class3 "C"
                                    // gives "A-B-C". Class3 empty gives "A-B". Class2 and Class3
                                    // both empty gives "A". If Class3 is set but Class2 is empty,
                                    // the result is "A--C".
                                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                                        return String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                                dataOut.getString("Class2_"),
                                                dataOut.getString("Class3_"));
                                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                                        return String.format("%s-%s", dataOut.getString("Class1_"),
                                                dataOut.getString("Class2_"));
                                    } else {
                                        return String.format("%s", dataOut.getString("Class1_"));
                                    }
                                })
                );

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                // Stock and amount are the two fields that the phone totals below add up.
                block3.slot1(blockStyle.getRowNumber(Lang.as("库存"), "stock_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("料品成本单价"), "part_oriup_"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("人工成本单价"), "work_oriup_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(blockStyle.getRowNumber(Lang.as("费用成本单价"), "charge_oriup_"));
                block5.slot1(blockStyle.getRowNumber(Lang.as("其他成本单价"), "other_oriup_"));

                VuiBlock1201 block6 = new VuiBlock1201(chunk);
                block6.slot0(blockStyle.getRowNumber(Lang.as("金额"), "amount_"));
            } else {
                // The PC grid is bound to the same dataOut, so the checkbox, class and link
                // lambdas below read the row being rendered.
                var grid = new VuiGrid(form2);
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonStyle = new SsrGridStyleCommon();
                // The checkbox column is editable and supports check-all, and its value is the
                // part code posted as "items".
                grid.addBlock(gridStyle
                        .getBoolean(Lang.as("选择"), "items", 2)
                        .readonly(false).allowCheckedAll(true)
                        .value(() -> dataOut.getString("part_code_")));
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(gridStyle.getString(Lang.as("品牌"), "Brand_", 5));
                // Uses the same deepest-level rule for class text as the phone card, here in a
                // left-aligned column of width 5.
                grid.addBlock(commonStyle.getCustomString(Lang.as("类别"), "partClass", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"),
                                dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }, 5, AlignEnum.Left.name()));
                grid.addBlock(commonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyle.getNumber(Lang.as("库存"), "stock_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("料品成本单价"), "part_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("人工成本单价"), "work_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("费用成本单价"), "charge_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("其他成本单价"), "other_oriup_", 4).align(AlginEnum.right));
                // The amount column comes from FinanceTools2 with sum() enabled, so the grid
                // carries its own total. For that reason the SumRecord totals below are built only
                // for phones.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("金额"), "amount_", 4).sum());
                // The operation column builds the same modify URL as the phone edit link, keyed by
                // part code.
                grid.addBlock(gridStyle.getOpera(2))
                        .onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmInitCost.modify");
                            url.putParam("code", dataOut.getString("part_code_"));
                            return url.getUrl();
                        });
                // 设置表格模板配置图标
                grid.template().forEach((t) -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // 处理sheet页签
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The import sheet opens importExcel, which builds the Excel import page with this
            // form's columns.
            section1.addUrl().setName(Lang.as("从Excel导入")).setSite("FrmInitCost.importExcel");
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link passes the search service id and export key, which tie the export to
            // the query that produced this list.
            section2.addUrl().setSite("FrmInitCost.exportList")
                    .setName(Lang.as("导出到Excel")).putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 数据合计显示
            if (isPhone()) {
                // Adds stock_ and amount_ over every row of dataOut. For example, rows with stock
                // 3 and 5 give a 总库存 of 8.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("stock_", "amount_").run();
                var section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                new StrongItem(section3).setName(Lang.as("总库存")).setValue(sr.getDouble("stock_"));
                new StrongItem(section3).setName(Lang.as("总金额")).setValue(sr.getDouble("amount_"));
            }

            // 获取操作信息
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty message left by a redirecting action is shown once and then cleared, so
            // a later reload does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one product's four unit prices. A first visit only shows the form, and a
     * submit saves and redirects to the list.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The breadcrumb leads back to the list page.
        header.addLeftMenu("FrmInitCost", Lang.as("成本开账明细"));
        header.setPageTitle(Lang.as("维护"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改期初成本单价"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInitCost")) {
            String code = getRequest().getParameter("code");
            // A product code must be given, otherwise only the message is shown and no service is
            // called.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("商品料号代码不允许为空！"));
                return jspPage;
            }

            // Loads the product's current cost record, and the form is bound to its current row so
            // the fields show the stored values.
            ServiceSign svr = FinanceServices.SvrInitCost.download.callLocal(this,
                    DataRow.of("code", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            // Save calls the page script submitForm with this form's id and 'modify'. The
            // non-empty opera parameter on that request is what triggers saving below.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            // 只读的商品信息
            new StringField(form, Lang.as("品牌"), "Brand_").setReadonly(true);
            StringField col5 = new StringField(form, Lang.as("类别"), "class");
            // Class text follows the same deepest-level rule as the list: Class1-Class2-Class3,
            // Class1-Class2, or Class1 alone.
            col5.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                            record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            });
            col5.setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "Desc_").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            // 用于编辑的单价
            new DoubleField(form, Lang.as("料品成本单价"), "part_oriup_");
            new DoubleField(form, Lang.as("人工成本单价"), "work_oriup_");
            new DoubleField(form, Lang.as("费用成本单价"), "charge_oriup_");
            new DoubleField(form, Lang.as("其他成本单价"), "other_oriup_");
            // Submitted values are read into the bound record before the save decision, so on save
            // the form's current row holds the edited prices.
            form.readAll();
            // 保存操作
            String submit = getRequest().getParameter("opera");
            // Without an opera value the request is a plain view, and the page is returned with
            // the loaded values.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            } else {
                // Builds a one-row DataSet for the modify service. The part code is set from the
                // request first, and then the form's current record is copied onto the same row.
                DataSet dataSet = new DataSet();
                dataSet.append();
                dataSet.setValue("part_code_", code);
                dataSet.copyRecord(form.current());
                ServiceSign modifySvr = FinanceServices.SvrInitCost.modify.callLocal(this, dataSet);
                // On failure the user stays on the edit page with the service message. On success
                // the message goes through the buffer and the list page displays it.
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
                return new RedirectPage(this, "FrmInitCost");
            }
        }
    }

    // 重新取价操作
    public IPage refetchPrice() {
        // Reads the part codes checked on either list layout and the year-month posted from
        // form2's hidden field.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInitCost")) {
            String[] items = getRequest().getParameterValues("items");
            String ym = getRequest().getParameter("ym");
            // With nothing checked, no service call is made; the message is stored and the list is
            // shown again.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, "FrmInitCost");
            }
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("年月为空，无法重取单价！"));
                return new RedirectPage(this, "FrmInitCost");
            }
            // The year-month goes in the head and there is one body row per checked part code. For
            // example, items A and B with ym set give a head ym_ plus two rows.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ym_", ym);
            for (int i = 0; i < items.length; i++) {
                dataSet.append();
                dataSet.setValue("part_code_", items[i]);
            }
            // The success text is the default and is replaced by the service message on failure.
            // Either way the result reaches the list through the buffer.
            String msg = Lang.as("重新计算成功！");
            ServiceSign svr = FinanceServices.SvrInitCost.refetchPrice.callLocal(this, dataSet);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmInitCost");
        }
    }

    /**
     * Calls importStock with no input data and reports back through the buffer. The success text
     * tells the user that the import runs in the background and that a message follows when it
     * completes.
     */
    public IPage importStock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInitCost")) {
            ServiceSign svr = FinanceServices.SvrInitCost.importStock.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("后台正在导入数据，完成后将会发送消息提醒您导入完成！"));
            }
            return new RedirectPage(this, "FrmInitCost");
        }
    }

    /**
     * Export goes through ExportExcelQueue with this form's id and the exportList route, the same
     * route the list's export link uses.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmInitCost", "FrmInitCost.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        // Sets up the Excel import page under this form's menu id with function code
        // "importExcel". Each column maps a field key to its heading, and the leading "*" marks
        // part_code_, the one field importExecute requires.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("part_code_", Lang.as("*商品编号"));
        page.addColumn("tb_date_", Lang.as("日期"));
        page.addColumn("Brand_", Lang.as("品牌"));
        page.addColumn("Class1_", Lang.as("商品大类"));
        page.addColumn("Class2_", Lang.as("商品中类"));
        page.addColumn("Class3_", Lang.as("商品系列"));
        page.addColumn("Desc_", Lang.as("品名"));
        page.addColumn("Spec_", Lang.as("规格"));
        page.addColumn("Unit_", Lang.as("单位"));
        page.addColumn("stock_", Lang.as("库存"));
        page.addColumn("part_oriup_", Lang.as("料品成本单价"));
        page.addColumn("work_oriup_", Lang.as("人工成本单价"));
        page.addColumn("charge_oriup_", Lang.as("费用成本单价"));
        page.addColumn("other_oriup_", Lang.as("其他成本单价"));
        page.addColumn("amount_", Lang.as("金额"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Handles one imported row. A row without part_code_ fails without any service call.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        if (!data.hasValue("part_code_")) {
            return ImportResult.fail(Lang.as("商品编号不能为空！"));
        }

        // The row is copied into a one-row DataSet and saved through the same modify service as
        // the edit page.
        DataSet dataSet = new DataSet();
        dataSet.append();
        dataSet.copyRecord(data);
        ServiceSign svr = FinanceServices.SvrInitCost.modify.callLocal(handle, dataSet);
        if (svr.isFail()) {
            // A failed save reports 0 for the id along with the service message. A successful one
            // reports the UID_ returned by the service.
            return new ImportResult(false, 0, svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功"));
    }

    @Override
    public void importAfter(IHandle handle, DataSet importData, ImportFileEntity entity, ResultMessage rm)
            throws Exception {
    }

}
