package com.sytenix.ap.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.ap.services.SvrTranCPBill;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Payable statement list page: searches statements, shows them as blocks on phone or as a grid on
 * PC, and starts new statements via supplier selection.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("应付对账单"));

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加单据"), "FrmTranCPBill.appendStep1");
        footer.addButton(Lang.as("导入对账单"), "FrmTranCPBill.importExcel");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp info = new UISheetHelp(toolbar);
        info.addLine(Lang.as("应付对账单维护"));

        UISheetUrl urls = new UISheetUrl(toolbar);
        urls.addUrl().setSite("FrmTranCPBill.showCPDetail").setName(Lang.as("应付对账明细"));
        urls.addUrl().setSite("FrmAPSourceToCP").setName(Lang.as("应付对账作业"));
        urls.addUrl().setSite("FrmTranCPBill.importExcel").setName(Lang.as("导入应付对账单"));
        urls.addUrl().setSite("FrmCpBillType").setName(Lang.as("应付类型维护"));

        // The buffer is closed when this block ends, after all of its reads and writes here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPBill"})) {
            page.addCssFile("css/FrmMyWorkFlow.css");
            // 设置默认值
            DataRow defaultRow = new DataRow();
            // Both ends of the date range default to today, so an unsubmitted search covers the
            // current day only.
            defaultRow.setValue("TBDate_From", new FastDate());
            defaultRow.setValue("TBDate_To", new FastDate());
            defaultRow.setValue("Status_", "-2");

            // 表单对象
            VuiForm form = new VuiForm(page.getContent());
            form.action("FrmTranCPBill");
            form.buffer(buff);
            form.dataRow(defaultRow);
            // Non-strict mode lets the form hold fields it has no block for.
            form.strict(false);

            // 样式初始化
            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            // 搜索字段显示方式
            int displaySearchField;
            // Phone and PC use different templates, and search fields are hidden or selectable
            // accordingly.
            if (isPhone()) {
                // 手机端搜索字段默认隐藏
                displaySearchField = ViewDisplay.默认隐藏.ordinal();
                form.templateId(FrmTranCPBill.class.getSimpleName() + "_execute_search");
            } else {
                // pc端搜索字段选择显示
                displaySearchField = ViewDisplay.选择显示.ordinal();
                form.templateId(FrmTranCPBill.class.getSimpleName() + "_execute_search_pc");
            }
            form.addBlock(formStyle.getString(Lang.as("对账批号"), "TBNo_").autofocus(true))
                .display(displaySearchField);
            form.addBlock(formStyle.getDateRange(Lang.as("日期选择"), "TBDate_From", "TBDate_To")
                .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));

            form.addBlock(formStyle.getCodeName(Lang.as("供应商简称"), "SupCode_",
                new String[]{DialogConfig.showSupDialog()}))
                .display(displaySearchField);
            form.addBlock(formStyle.getString(Lang.as("单据状态"), "Status_")
                .toMap(TBStatusEnum.statusMap));

            form.loadConfig(this);
            // Request values override the buffered and default values only when "submit" is
            // present.
            form.readAll(getRequest(), "submit");

            // 查询实现
            ServiceSign callLocal = FinanceServices.SvrTranCPBill.search.callLocal(this, form.dataRow());
            // On search failure the service message is shown and nothing else is rendered,
            // including the totals.
            if (callLocal.isFail()) {
                page.setMessage(callLocal.dataOut().message());
                return page;
            }

            // 最终展示的数据集
            DataSet dataOut = callLocal.dataOut();

            // 展示
            if (getClient().isPhone()) {
                // 手机 展示方式
                // 数据处理
                if (!callLocal.dataOut().eof()) {
                    callLocal.dataOut().fields().get("Status_")
                            .onGetText((field1) -> {
                                return SsrTemplateUtils.getTBNoFieldStatusNew(field1.source());
                            });
                    callLocal.dataOut().fields().get("CreateType_")
                            .onGetText((field1) -> {
                                return field1.getEnum(CreateBillEnum.class).name();
                            });
                }

                // 分组块容器
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone list loads 50 records per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // block 样式实例
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // chunk中某些block用的样式实例
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // 第1行 序号 单号 状态
                VuiBlock2101 it = new VuiBlock2101(chunk);

                it.slot0(blockStyle.getIt());
                // The link text is the rendered status text followed by the statement number, read
                // from the dataset's current record while each block is output.
                it.slot1(chunkStyle.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null)
                            .setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_"))
                            .setHref(url.getUrl()).toString();
                }));
                // 第二行：供应商简称 本期应付 冲账金额
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("供应商简称"), "SupName_")
                        .url(() -> {
                            return String.format("SupInfo?code=%s", dataOut.getString("SupCode_"));
                        }));
                block3.slot1(blockStyle.getNumber(Lang.as("本期应付"), "Amount_"));
                block3.slot2(blockStyle.getNumber(Lang.as("冲账金额"), "BillAmount_"));

                // 第三行：币别 生成方式
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(blockStyle.getString(Lang.as("币别"), "Currency_"));
                block2.slot1(blockStyle.getString(Lang.as("生成方式"), "CreateType_"));
                // Currency takes one third of the row and creation type two thirds.
                block2.ratio(1, 2);

                // 第4～6行
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("对账日期"), "TBDate_"));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("预估付款日"), "DueDate_"));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 电脑 表格展示
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);

                new TBNoFieldNew(grid, Lang.as("对账批号"), "TBNo_", "Status_").setShortName("")
                        .createUrl((r, url) -> {
                            url.setSite("FrmTranCPBill.modify");
                            url.putParam("tbNo", r.getString("TBNo_"));
                        });
                new DateField(grid, Lang.as("对账日期"), "TBDate_");
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new DoubleField(grid, Lang.as("本期应付"), "Amount_");
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                new StringField(grid, Lang.as("币别"), "Currency_", 4);
                new DateField(grid, Lang.as("预估付款日"), "DueDate_");

                RadioField createType = new RadioField(grid, Lang.as("生成方式"), "CreateType_", 4);
                createType.add(CreateBillEnum.values()).setAlign("center");
                new StringField(grid, Lang.as("备注"), "Remark_", 8);

                AbstractGridLine appLine = grid.getLine(1);
                new StringField(appLine, "", "blank");
                new StringField(appLine, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                grid.setBeforeOutput((line) -> {
                    // Only the second grid line contains the CheckRecord field, so this hides the
                    // sign-off progress row for records whose CheckRecord is empty, while the
                    // master line is always shown.
                    if (line.getFields().toString().contains("CheckRecord")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The progress cell spans as many columns as the master line has fields, so that
                // one cell fills the whole width under the record.
                appLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            UISheetLine lines = new UISheetLine(toolbar);
            lines.setCaption(Lang.as("数据合计"));
            // Totals cover every record returned by the search, not only the rows on the current
            // scroll page; with no records all three totals are 0.
            double amount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("BillAmount_")).sum();
            new StrongItem(lines).setName(Lang.as("本期应付")).setValue(amount);
            new StrongItem(lines).setName(Lang.as("冲账金额")).setValue(billAmount);
            // Outstanding amount is the summed payable minus the summed offset, rounded to two
            // decimals to drop floating-point noise, e.g. 1000.50 - 300.25 = 700.25.
            new StrongItem(lines).setName(Lang.as("待冲金额")).setValue(Utils.roundTo(amount - billAmount, -2));

            // appendHead writes errors under "msg" in this same user/form buffer before
            // redirecting here; the message is shown once and then cleared so it does not reappear
            // on the next visit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return page;
    }

    /**
     * 选择供应商，选定后进入新增对账单
     */
    public IPage appendStep1() {
        // The supplier picker reads its target, return page and title from the buffer keyed
        // "SelectSupInfo"; appendHead then receives the chosen supplier as the "code" parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "SelectSupInfo"})) {
            buff.setValue("selectTarget", "FrmTranCPBill.appendHead");
            buff.setValue("proirPage", "FrmTranCPBill");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates a statement header for the chosen supplier. An empty code or a failed service call
     * goes back to the list with a message; on success it opens the new statement by the TBNo_
     * returned in the head.
     */
    public IPage appendHead() {
        // Must use the same buffer key as execute, or the "msg" set here would never be displayed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPBill"})) {
            String supCode = getRequest().getParameter("code");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "FrmTranCPBill");
            }
            DataRow dataIn = DataRow.of(new Object[]{"SupCode_", supCode});
            ServiceSign callLocal = FinanceServices.SvrTranCPBill.append.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill");
            } else {
                String tbNo = callLocal.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
            }
        }
    }
}
