/*
 * Serves the receivable-statement bill pages: a search list, creation through a customer picker,
 * an edit page for the head and lines with status buttons, import of source documents, head
 * changes, moving lines to another customer, per-customer detail queries, attachments, printing,
 * sign-off and Excel import. Each public page method reads request parameters and a per-user
 * MemoryBuffer named after a page. It then calls a FinanceServices function, locally or remotely
 * per child company, and renders either a phone chunk or a desktop grid. The buffer named
 * FrmTranCRBill.modify carries tbNo and a one-shot msg between modify, saveData, deleteBody,
 * selectCR, importTB, appendBody and check. Creation runs appendStep1, appendHead, then modify;
 * line import runs selectSource, selectCR, then importTB.
 */
package com.sytenix.ar.forms;
import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.ap.services.SvrTranCPBill;
import com.sytenix.ar.entity.QFConversionDetailEntity;
import com.sytenix.ar.queue.QueueChangeCRCus;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.ColumnGroup;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form under the AR management module and guarded by the acc.ar.manage
 * permission. Prototype scope gives each lookup of the bean a new instance, so instance state such
 * as the items map belongs to that one instance only.
 */
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈浩", name = "周强", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {
    /**
     * Supplies only the search icon that modify passes to the showCus script for the
     * change-customer button.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Used by showCRDetail to fill the currency choice list and to supply its default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Consulted in two places: isFplOriginal gates the invoicing checkboxes and button in execute,
     * and isServerMaster hides the change-customer button in modify.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Looked up in modify with the current corp number; when that corp's Original_ is FPL, modify
     * adds line checkboxes, the settlement-quantity column with its spans, and a selection footer.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Builds the bill list: footer and toolbar links, a search form seeded with today's date
     * range, a call to the search service, then a phone chunk or a desktop grid, the totals panel
     * and any pending message. When the search fails it returns at once with the service message
     * and no list.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // footer
        UIFooter footer = jspPage.getFooter();
        // 增加单据 starts the create flow through appendStep1, which goes via the customer picker;
        // 导入对账单 opens the Excel import page built by importExcel.
        footer.addButton(Lang.as("增加单据"), "FrmTranCRBill.appendStep1");
        footer.addButton(Lang.as("导入对账单"), "FrmTranCRBill.importExcel");

        // 帮助菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("应收对账单维护"));

        // 连接菜单
        UISheetUrl linkSection = new UISheetUrl(toolbar);
        // An empty childCorpNo is passed so showCRDetail treats the query as the own company and
        // calls the local detail service rather than searchChildData.
        linkSection.addUrl().setSite("FrmTranCRBill.showCRDetail").setName(Lang.as("应收对账明细"))
                .putParam("childCorpNo", "");
        linkSection.addUrl().setSite("FrmTranCRInvoice").setName(Lang.as("销项发票管理"));
        linkSection.addUrl().setSite("FrmARSourceToCR").setName(Lang.as("应收对账作业"));
        linkSection.addUrl().setSite("FrmTranCRBill.importExcel").setName(Lang.as("导入应收对账单"));
        linkSection.addUrl().setSite("FrmCrBillType").setName(Lang.as("应收类型维护"));

        // This buffer is the list page's store; appendHead, applyForInvoicing and QFConversionInfo
        // write their msg into it before redirecting here, and the end of this method shows that
        // msg once and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {

            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // Defaults for the search row: both dates today and Status_ set to "-2". Values that
            // readAll later finds in the request or the buffer replace these defaults.
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", new FastDate());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");
            // header
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCRBill");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // form
            int display;
            // Phone and PC use separate template IDs, so the form configuration loaded by
            // loadConfig is kept apart for each. On phone the optional fields start hidden; on PC
            // they are offered for selection.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // The free-text search button is added first. Both dates are required, match
            // yyyy-MM-dd and are always selectable; the other fields follow the display chosen
            // above.
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("对账单号"), "TBNo_").autofocus(true)).display(display);
            form.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            form.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            form.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap(TBStatusEnum.statusMap)).display(display);
            // Extra search fields come from an optional bean. containsBean is checked first so
            // getBean runs only when one is registered, and the null check covers a lookup that
            // still yields nothing.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(form);
                }
            }

            // All blocks are in place before loadConfig and readAll, so the configuration and the
            // values read on submit apply to every field, including any fields that
            // ARAPSearchCondition added.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 执行数据查询
            ServiceSign svr = FinanceServices.SvrTranCRBill.search.callLocal(this, form.dataRow());
            // The search service was given the form's data row, which after readAll holds the
            // defaults merged with buffer and request values. On failure the page carries only the
            // message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm crForm = new UIForm(jspPage.getContent());
            crForm.setId("crBill");
            // Text hooks are attached only when rows came back. Status_ is rendered through the
            // status helper, and CreateType_ shows the CreateBillEnum constant name for its stored
            // value.
            if (getClient().isPhone()) {
                if (!dataOut.eof()) {
                    dataOut.fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                    dataOut.fields().get("CreateType_").onGetText(data -> data.getEnum(CreateBillEnum.class).name());
                }
                // 移动版本
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // On phone, rows load in scrolled pages of 50.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 phoneLine1 = new VuiBlock2101(chunk);
                phoneLine1.slot0(chunkStyle.getIt());
                // The lambda runs while the chunk renders each row and reads dataOut's current
                // record. The link text is the status text followed by the bill number, and the
                // link opens modify for that number.
                phoneLine1.slot1(styleCommon.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("FrmTranCRBill.modify");
                    urlRecord.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null)
                            .setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_"))
                            .setHref(urlRecord.getUrl()).toString();
                }));

                VuiBlock3201 phoneLine2 = new VuiBlock3201(chunk);
                phoneLine2.slot0(chunkStyle.getString(Lang.as("对账日期"), "TBDate_"));
                phoneLine2.slot1(chunkStyle.getString(Lang.as("预估收款日"), "DueDate_"));
                // The salesperson name links to the user info page for the row's SalesCode_.
                phoneLine2.slot2(chunkStyle.getString(Lang.as("主责业务"), "SalesName_")
                        .url(() -> String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"))));

                VuiBlock3201 phoneLine3 = new VuiBlock3201(chunk);
                phoneLine3.slot0(chunkStyle.getString(Lang.as("币别"), "Currency_"));
                phoneLine3.slot1(chunkStyle.getNumber(Lang.as("本期应收"), "Amount_"));
                phoneLine3.slot2(chunkStyle.getString(Lang.as("发票编号"), "InvoiceNo_"));

                VuiBlock2201 phoneLine4 = new VuiBlock2201(chunk);
                phoneLine4.slot0(chunkStyle.getString(Lang.as("生成方式"), "CreateType_"));
                phoneLine4.slot1(chunkStyle.getNumber(Lang.as("冲账金额"), "BillAmount_"));
                phoneLine4.ratio(1, 2);

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString("客户简称", "CusName_")
                        .url(() -> String.format("CusInfo?code=%s", dataOut.getString("CusCode_"))));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString("备注", "Remark_"));

            } else {
                // The desktop grid is created inside the crBill form, so the tbNos checkboxes post
                // together with that form.
                DataGrid grid = jspPage.createGrid(crForm, dataOut);
                // The invoicing checkbox column and button appear only when the Status_ held in
                // headIn equals the ordinal of 已生效 as text and the server runs the FPL original.
                // Any other status value, including the default "-2", hides both.
                boolean crBill = String.valueOf(TBStatusEnum.已生效.ordinal()).equals(headIn.getString("Status_"))
                        && serverConfig.isFplOriginal();
                if (crBill) {
                    AbstractField selectCol = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    selectCol.createText((ds, html) -> {
                        // Each checkbox posts its bill number under the name tbNos, which
                        // applyForInvoicing reads as a list of values.
                        html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", ds.getString("TBNo_"));
                    });
                }
                // 行号
                new ItField(grid);
                // 单号
                TBNoFieldNew tbNoField = new TBNoFieldNew(grid, Lang.as("对账单号"), "TBNo_", "Status_");
                tbNoField.setShortName("").createUrl((record, recordUrl) -> {
                    recordUrl.setSite("FrmTranCRBill.modify");
                    recordUrl.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("对账日期"), "TBDate_");
                new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                new StringField(grid, Lang.as("币别"), "Currency_", 4);
                new DateField(grid, Lang.as("预估收款日"), "DueDate_");

                // Renders the stored create type as the matching CreateBillEnum caption, centred.
                RadioField createTypeField = new RadioField(grid, Lang.as("生成方式"), "CreateType_", 4);
                createTypeField.add(CreateBillEnum.values()).setAlign("center");

                if (crBill) {
                    // CusCode_ from the search row goes into the query string; submitForm posts
                    // the crBill form, with its checked tbNos, to that URL.
                    String url = "FrmTranCRBill.applyForInvoicing?CusCode_=" + headIn.getString("CusCode_");
                    footer.addButton(Lang.as("申请开票"), "javascript:submitForm('crBill','','" + url + "')");
                }

                AbstractGridLine firstLine = grid.getLine(1);
                new StringField(firstLine, "", "blank");
                new StringField(firstLine, Lang.as("备注"), "Remark_");
                AbstractGridLine secondLine = grid.getLine(2);
                new StringField(secondLine, "", "blank");
                new StringField(secondLine, Lang.as("签核进度"), "CheckRecord", 2)
                        .setReadonly(true);
                // Visibility is decided per sub-line for each record. The line whose field list
                // mentions Remark_ shows only with a non-empty remark; the other shows only with a
                // non-empty CheckRecord. A row with an empty remark and CheckRecord set shows just
                // the sign-off line.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The span is the master column count minus the blank cell: with 12 master
                // columns, the text cell spans 11.
                firstLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                secondLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UISheetLine totalSection = new UISheetLine(toolbar);
            totalSection.setCaption(Lang.as("数据合计"));
            // Totals cover every returned record, not only the rows rendered on the current page.
            double amount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("BillAmount_")).sum();
            new StrongItem(totalSection).setName(Lang.as("本期应收")).setValue(amount);
            new StrongItem(totalSection).setName(Lang.as("冲账金额")).setValue(billAmount);
            // The pending amount is rounded to two decimals: 1000.50 receivable against 400.25
            // written off shows 600.25.
            new StrongItem(totalSection).setName(Lang.as("待冲金额")).setValue(Utils.roundTo(amount - billAmount, -2));

            // One-shot message: it is shown and then cleared in the buffer, so a plain reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Prepares the shared customer picker and redirects to it. The picker's buffer names
     * appendHead as the target that receives the chosen code and this list as the page to go back
     * to. salesMode and isEntrust are passed as given.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "-2");
            buff.setValue("isEntrust", true);
            buff.setValue("selectTarget", "FrmTranCRBill.appendHead");
            buff.setValue("proirPage", "FrmTranCRBill");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Receives the picked customer as the code parameter and asks the append service to create a
     * bill head for it. It then opens modify on the new TBNo_. An empty code or a failed call
     * parks a message in the list buffer and returns to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            String cusCode = getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, "FrmTranCRBill");
            }
            // 调用服务
            ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(this, DataRow.of("CusCode_", cusCode));
            // A failed append leaves no new bill; the service message is shown on the list page
            // after the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill");
            }
            // The new bill number is passed as tbNo, which modify reads on its first load.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Maps a management number to the head row returned when its first line was imported.
     * importData uses it to put later rows with the same ManageNo_ on the same bill and to reject
     * a different customer under that number. A ConcurrentHashMap tolerates access from several
     * threads, and the map lives as long as this instance.
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Extension point for modify: each registered plugin may add items to the totals panel, given
     * the panel and the bill's line data.
     */
    public interface Plugin_FrmTranCRBill_modify extends Plugin {
        void modify_addSheetTotal(UISheetLine sheetLine, DataSet dataSet);
    }

    /**
     * Edit and detail page for one bill. It reads tbNo, downloads the bill to choose its buttons,
     * applies any clicked status button, and downloads again. It then renders the head form,
     * hidden dialogs, lines as a chunk or grid, toolbar links, footer actions and totals. Buttons
     * and editable fields depend on the bill status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill", Lang.as("应收对账单"));

        // isFPL stays false when the corp is not in the cache.
        boolean isFPL = false;
        Optional<OurInfoEntity> findOne = ourInfoList.get(this.getCorpNo());
        if (findOne.isPresent()) {
            isFPL = findOne.get().getOriginal_() == Original.FPL;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.modify")) {
            // The bill number is read through getValue from the request or this page's buffer. An
            // empty value stops the page with a message before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // This first download only supplies the current status, used to choose the revoke and
            // change buttons. The head is downloaded again after any status change.
            ServiceSign downloadSvr = FinanceServices.SvrTranCRBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet headData = downloadSvr.dataOut();

            // 初始化
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // 单别
            AbstractField tbField = new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
            // Hidden TB_ carries the bill type CR with the head form.
            search.current().setValue(tbField.getField(), TBType.CR.name());
            // 状态
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            // 对账单号
            new StringField(search, Lang.as("对账单号"), "TBNo_").setReadonly(true);
            // 客户
            new CodeNameField(search, Lang.as("客户简称"), "CusCode_").setNameField("CusName_").setReadonly(true);
            // 对账日期
            new DateField(search, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 预估收款日
            new DateField(search, Lang.as("预估收款日"), "DueDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 本期应收
            new DoubleField(search, Lang.as("本期应收"), "Amount_").setReadonly(true);
            // 未税金额
            new DoubleField(search, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            // 冲账金额
            new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("已开票金额"), "IVAmount_").setReadonly(true);
            // 应收类型
            new CodeNameField(search, Lang.as("应收类型"), "CrBillType_").setNameField("CrBillTypeName_")
                    .setDialog("showCrbillTypeDialog").setReadonly(true);
            // 生成方式
            new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
            // 开票状态
            new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
            new StringField(search, Lang.as("发票号"), "InvoiceNo_").setReadonly(true);
            // 管理编号、备注
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            // 版本
            new StringField(search, Lang.as("变更版本"), "Version_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            //自定义按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Status buttons carry their target as value: save runs the saveTran script against
            // saveData, while 生效 and 作废 submit the ordinal of that status.
            bt0.setType("button").setOnclick("saveTran('FrmTranCRBill.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            ButtonField bt5 = null;
            // When the bill is with sign-off, revoke carries the 已送签 ordinal, which routes to
            // updateFlowH_B below, and no change button is created. Otherwise revoke carries 未生效
            // and a change button is added.
            if (headData.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        String.valueOf(TBStatusEnum.未生效.ordinal()));
                bt5 = new ButtonField(search.getButtons(), Lang.as("变更"), "status", "change");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the clicked button, or null on a plain page load with no button
            // pressed.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The change button leaves this page for the head-change page of the same bill.
                if ("change".equals(submit.getData())) {
                    return new RedirectPage(this, "FrmTranCRBill.changeCRHead").put("TBNo_", tbNo);
                } else {
                    // Any other button value is a status ordinal, parsed as an int.
                    int updateStatus = Integer.parseInt(submit.getData());
                    // Revoking from sign-off calls updateFlowH_B; every other target status goes
                    // through updateStatus together with the bill number.
                    if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                        ServiceSign flowSvr = FinanceServices.SvrTranCRBill.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                        if (flowSvr.isFail())
                            jspPage.setMessage(
                                    String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), flowSvr.message()));
                        else
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    } else {
                        ServiceSign flowSvr = FinanceServices.SvrTranCRBill.updateStatus.callLocal(this,
                                DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                        if (flowSvr.isFail())
                            jspPage.setMessage(
                                    String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), flowSvr.message()));
                        else {
                            // WorkFlow_ true means the status request was turned into a sign-off.
                            // The message is parked and the page reloads so the new state is
                            // downloaded fresh.
                            if (flowSvr.dataOut().head().getBoolean("WorkFlow_")) {
                                buff.setValue("msg", Lang.as("单据送签成功！"));
                                return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
                            }
                            jspPage.setMessage(
                                    String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // Downloaded again so the form shows the head and lines as they stand after any status
            // change above.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            ServiceSign headSvr = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn);
            if (headSvr.isFail()) {
                jspPage.setMessage(headSvr.message());
                return jspPage;
            }
            DataSet dataOut = headSvr.dataOut();
            search.setRecord(dataOut.head());
            // status decides the page script mode, which buttons stay, which fields are editable
            // and which toolbar links appear.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // 引入脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");

            jspPage.addScriptCode(html -> {
                // page_main receives the status ordinal, and initTran receives the user's
                // auto-save interval in seconds.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("trCheck();");  //选中多选框
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("offCheckboxChange();");   //取消默认多选框
            });
            // 增加档身
            jspPage.appendContent(html -> {
                // Hidden dialog for a manual line: it posts subject and amount to appendBody, and
                // the browser requires both inputs.
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCRBill.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>", Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            // 送签备注
            jspPage.appendContent(html -> {
                // Hidden sign-off remark dialog; its confirm button submits through submitCheck to
                // check.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCRBill.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // ====== 检查工单流程是否需要转审 ======
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            // 再进行其他的操作
            if (workFlowPage != null)
                return workFlowPage;

            // 根据状态动态设置单据表头
            if (status == TBStatusEnum.未生效) {
                // 未生效 keeps save, 生效 and 作废 and drops revoke and change. Every other status drops
                // those three, and 已作废 also drops revoke and change, leaving no status buttons.
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
                search.getButtons().remove(bt5);
            } else {
                header.setPageTitle(Lang.as("详请"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                    search.getButtons().remove(bt5);
                }
            }
            // 明细表单
            UIForm acForm = new UIForm(jspPage.getContent());
            // Line form with id deleteBody. Its hidden fields carry the bill number plus the
            // values that the customer-change and sign-off scripts fill in before posting.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCRBill.deleteBody");
            acForm.addHidden("tbNo", tbNo);
            acForm.addHidden("changeCus", "");
            acForm.addHidden("changeReason", "");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");// 流程待办行号
            acForm.addHidden("flowTBNo", "");// 流程待办单号

            // Any registered download plugin adds a settlement-quantity field, shown on phone as a
            // row and on desktop as a column.
            List<SvrTranCPBill.Plugin_SvrTranCPBill_download> pluginsList = PluginFactory.getPlugins(this,
                    SvrTranCPBill.Plugin_SvrTranCPBill_download.class);

            // Phone layout uses stacked blocks per line in place of the desktop grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                // The delete link appears only while the bill is 未生效; it passes the line's It_ to
                // deleteAlter for deleteBody.
                if (status == TBStatusEnum.未生效)
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCRBill.deleteBody',%s)", dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                    }));
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
                //单据类型
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
                // Amounts are shown through getDouble with -2, the same two-decimal scale used
                // with roundTo elsewhere in this class.
                block2.slot1(chunkStyle2.getCustomString(Lang.as("增加额"), "AddAmount_",
                        () -> dataOut.getDouble("AddAmount_", -2) + ""));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("减少额"), "ReduceAmount_",
                        () -> dataOut.getDouble("ReduceAmount_", -2) + ""));

                //本期金额
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("本期应收"), "Amount_",
                        () -> dataOut.getDouble("Amount_", -2) + ""));
                block3.slot1(chunkStyle.getNumber(Lang.as("冲账状态"), "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()));
                block3.slot2(chunkStyle2.getCustomString(Lang.as("收款单号"), "ARNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "ARNo_")));


                //冲账金额
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("销项税"), "TaxAmount_",
                        () -> dataOut.getDouble("TaxAmount_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("冲账金额"), "BillAmount_",
                        () -> dataOut.getDouble("BillAmount_", -2) + ""));
                block4.slot2(chunkStyle2.getCustomString(Lang.as("发票金额"), "IVAmount_", () -> {
                    if (dataOut.getDouble("IVAmount_") != 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("IVAmount_", -2));
                    } else
                        return dataOut.getDouble("IVAmount_", -2) + "";
                }));

                //插件
                if (pluginsList.size() > 0) {
                    //结算数量
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle2.getCustomRowString(Lang.as("结算数量"), "unload_pound_list_",
                            () -> dataOut.getDouble("unload_pound_list_", -2) + ""));
                }
                //备注
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps all lines of a bill on one page in practice.
                grid.getPages().setPageSize(10000);

                // 增加勾选
                if (isFPL) {
                    // FPL checkboxes post It_ and SrcNo_ joined by a backtick, for example
                    // 3`BC0001. changeCusCode splits on that backtick and locates the line by both
                    // parts.
                    StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                    fdSelect.setAlign("center").setShortName("");
                    fdSelect.createText((record, html) -> {
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s'/>",
                                record.getString("It_"), record.getString("SrcNo_"));
                    });
                }

                //序
                StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
                it.setAlign("center");
                StringField col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                col1.setAlign("center");
                TBLinkField col2 = null;
                // With line-level generation on, the source link also carries the source line
                // number SrcIt_.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                } else
                    col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                // The subject, like the remark below, is editable only while the bill is 未生效.
                col3.setReadonly(status != TBStatusEnum.未生效);
                if (pluginsList.size() > 0) {
                    //结算数量
                    new DoubleField(grid, Lang.as("结算数量"), "unload_pound_list_");
                }
                //结算数量
                if (isFPL) {
                    // For FPL, the settlement quantity is wrapped in a span with class totalNum
                    // and shows 0 when the row has no value; the amount below is wrapped in a
                    // totalAmount span.
                    DoubleField coljs = new DoubleField(grid, Lang.as("结算数量"), "unload_pound_list_");
                    coljs.createText((record, html) -> {
                        String unloadPound = record.hasValue("unload_pound_list_") ? record.getString("unload_pound_list_") : "0";
                        html.println("<span class='totalNum'>%s</span>", unloadPound);
                    });
                }
                //增加额
                new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                //减少额
                new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                // 未税金额
                new DoubleField(grid, Lang.as("未税金额"), "NotAmount_");
                //本期应收
                DoubleField col6 = new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                if (isFPL) {
                    col6.createText((record, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", record.getString("Amount_"));
                    });
                }
                //冲账金额
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                // 销项税
                new DoubleField(grid, Lang.as("销项税"), "TaxAmount_");
                //冲账状态
                RadioField col7 = new RadioField(grid, Lang.as("冲账状态"), "ARStatus_", 4);
                col7.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                //发票金额
                StringField col13 = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                // IVAmount_ becomes a link only when it is nonzero; a zero amount leaves the URL
                // unset and shows plain text.
                col13.setAlign("center").createUrl((record, url) -> {
                    if (record.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                    }
                });
                new TBLinkField(grid, Lang.as("收款单号"), "ARNo_");

                StringField col9 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
                StringField col10 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
                StringField col11 = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);

                // 存在 ARAPSearchCondition 时增加"管理编号"字段
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    // The management-number column appears only when an ARAPSearchCondition bean
                    // is registered, the same condition that adds extra search fields to the list.
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                }

                // 操作：删除
                OperaField fdDelete = null;
                // The delete column exists only for 未生效 bills, so the operation is unavailable
                // once the bill has moved on.
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCRBill.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                // 操作：备注
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.createUrl((record, url) -> {
                    // Toggles the remark sub-line, whose element id is built from the record
                    // number: record 4 targets tr4_1.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != TBStatusEnum.未生效);
                // The remark cell spans all master columns except the blank one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The bank columns are handed to GridColumnsManager under the key
                // FrmTranCRBill.modify, the same page that setExecuteCustomGrid configures.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);

                //表格自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCRBill.modify", items, true);
                // The remark sub-line shows only for rows whose remark is not empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护对账单内容，将客户对账日期之前未对账的销售单、退货单、调整单、收款单等导入进来"));

            // 单头附属功能
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmTranCRInvoice").setName(Lang.as("销项发票管理"));
            // The attachment link passes bill number and status so the upload page can check the
            // bill status.
            section.addUrl().setSite("FrmTranCRBill.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");

            if (!getClient().isPhone()) {
                section.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCRBill.setExecuteCustomGrid");
            }
            // 菜单-导入对账单
            if (status == TBStatusEnum.未生效)
                section.addUrl().setName(Lang.as("导入对账单")).setSite("FrmTranCRBill.selectSource?tbNo=%s", tbNo);

            if (status == TBStatusEnum.已生效)
                section.addUrl().setName(Lang.as("客户变更记录"))
                        .setSite("FrmTranCRBill.QFConversionInfo?tbNo=%s", tbNo);

            // 变更客户按钮
            if (status == TBStatusEnum.已生效 && !dataOut.head().getBoolean("enable_init_")) {
                // Customer change is offered on effective bills not flagged enable_init_, and not
                // on the master server. showCus receives the search icon and the id of the form it
                // fills and posts.
                if (!serverConfig.isServerMaster())
                    footer.addButton(Lang.as("变更客户"), String.format("javascript:showCus('%s','%s')", imageConfig.SEARCH_ICON(), acForm.getId()));

            } else if (status == TBStatusEnum.未生效 && dataOut.head().getBoolean("enable_init_")) {
                // An unsaved bill flagged enable_init_ gets a manual add button that calls
                // appendCR.
                footer.addButton(Lang.as("增加"), "javascript:appendCR()");
            }
            // flowIt identifies the sign-off to-do line and is passed to the workflow buttons.
            String flowIt = getRequest().getParameter("flowIt");
            // 送签按钮
            if (status == TBStatusEnum.已送签) {
                // Bills with sign-off get a record link, the signature script and the workflow
                // buttons bound to check.
                section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecordCR('%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCRBill.check");
            }
            // FPL footer: select-all targets the line checkboxes, and an empty sumInfo span is
            // added for the selection summary.
            if (isFPL) {
                footer.setCssClass("selectFooter");
                footer.setCheckAllTargetId("checkBoxName");
                footer.addComponent((new UISpan()).setId("sumInfo").setCssStyle("margin-right: 0.32rem"));
            }

            // Totals and the print link appear only when the bill has lines. Pending is Amount_
            // minus BillAmount_ rounded to two decimals: 500 and 120.5 give 379.5.
            if (dataOut.size() > 0) {
                // 调用插件合计数据
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sum.run();
                // 增加额
                new StrongItem(section2).setName(Lang.as("增加额")).setValue(sum.getDouble("AddAmount_"));
                // 减少额
                new StrongItem(section2).setName(Lang.as("减少账")).setValue(sum.getDouble("ReduceAmount_"));
                // 本期应收
                new StrongItem(section2).setName(Lang.as("本期应收")).setValue(sum.getDouble("Amount_"));
                // 冲账额
                new StrongItem(section2).setName(Lang.as("冲账金额")).setValue(sum.getDouble("BillAmount_"));
                // 待冲额
                new StrongItem(section2).setName(Lang.as("待冲金额")).setValue(Utils.roundTo(sum.getDouble("Amount_") - sum.getDouble("BillAmount_"), -2));
                // Plugins append their own totals after the built-in ones, using the same panel
                // and line data.
                List<Plugin_FrmTranCRBill_modify> pluginsList2 = PluginFactory.getPlugins(this, Plugin_FrmTranCRBill_modify.class);
                pluginsList2.forEach(plugin -> plugin.modify_addSheetTotal(section2, dataOut));

                // 菜单-打印报表
                UISheetUrl section3 = new UISheetUrl(jspPage.getToolBar());
                // The print link carries status so sendPrint can apply the draft-print rules, and
                // TRptTranCR as the report class.
                section3.setCaption(Lang.as("打印报表"));
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("打印对账单"));
                url.setSite("FrmTranCRBill.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status.ordinal()));
                url.putParam("printClassName", "TRptTranCR");
            }
            // One-shot message left by saveData, deleteBody, appendBody, importTB, change or
            // check; it is cleared after display.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 变更页面
    public IPage change() {
        // Edits TBDate_ and Remark_ of an existing bill through the general change service. The
        // bill number comes from the modify buffer, and this page's own buffer holds its error
        // message. A request carrying opera is a submission; otherwise the page shows the head and
        // lines read-only.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更"));

        // Copies the footer text box into the hidden ChangeReason_ field on every input, so the
        // reason posts with the search form.
        jspPage.addScriptCode(html -> {
            html.print("$('#ChangeReason_input').on('input', function(e){");
            html.print("    $('#ChangeReason_').val(e.target.value);");
            html.print("})");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务单据字段进行变更"));

        // Two buffers: the modify buffer supplies tbNo and receives the success message, and the
        // change buffer holds errors shown on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.change")) {
                var tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                    return jspPage;
                }
                var search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());
                new StringField(search, Lang.as("对账单号"), "TBNo_").setReadonly(true);
                new CodeNameField(search, Lang.as("客户简称"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new DateField(search, Lang.as("对账日期"), "TBDate_") //
                        .setDialog(DialogConfig.showDateDialog()) //
                        .setPlaceholder("yyyy-MM-dd") //
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, Lang.as("预估收款日"), "DueDate_").setReadonly(true);
                new DoubleField(search, Lang.as("本期应收"), "Amount_").setReadonly(true);
                new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
                new DoubleField(search, Lang.as("已开票金额"), "IVAmount_").setReadonly(true);
                new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
                new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values())
                        .setReadonly(true);
                new StringField(search, Lang.as("发票号"), "InvoiceNo_").setReadonly(true);
                new StringField(search, Lang.as("变更原因"), "ChangeReason_").setHidden(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                DataRow headIn3 = new DataRow();
                headIn3.setValue("TBNo_", tbNo);
                ServiceSign svr3 = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn3);
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                DataSet dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());

                var footer = jspPage.getFooter();
                var label = new UIText(footer).setText(Lang.as("变更原因："));
                var text = new UITextBox(label);
                text.setId("ChangeReason_input");
                footer.addButton(Lang.as("确认"), String.format("javascript:submitForm('%s', 'add')", search.getId()));

                // A non-empty opera parameter marks a submission from the confirm button.
                String submit = getRequest().getParameter("opera");

                if (submit != null && !"".equals(submit)) {
                    // The new values come straight from the request, while oldSet copies the
                    // record loaded from download just above. Both go to the change service as
                    // JSON.
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", getRequest().getParameter("Remark_"));
                    DataSet oldSet = new DataSet();
                    // search.current() still holds the downloaded head here, so oldSet is the bill
                    // as stored before the change.
                    oldSet.head().copyValues(search.current());
                    DataRow headIn = DataRow.of(//
                            "TBNo_", getRequest().getParameter("TBNo_"), //
                            "ChangeReason_", getRequest().getParameter("ChangeReason_"), //
                            "newData", newSet.json(), //
                            "oldData", oldSet.json());
                    // On failure the message stays on this page through the change buffer; on
                    // success the user returns to modify with a message.
                    ServiceSign svr = FinanceServices.SvrChangeAll.change.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff2.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "FrmTranCRBill.change");
                    }
                    buff.setValue("msg", Lang.as("变更成功！"));
                    return new RedirectPage(this, "FrmTranCRBill.modify");
                }

                if (getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        var block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                    }
                    {
                        var block2 = new VuiBlock1101(chunk);
                        block2.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
                    }
                    {
                        var block3 = new VuiBlock3201(chunk);
                        block3.slot0(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
                        block3.slot1(chunkStyle2.getCustomString(Lang.as("增加额"), "AddAmount_",
                                () -> "" + dataOut.getDouble("AddAmount_", -2)));
                        block3.slot2(chunkStyle2.getCustomString(Lang.as("减少额"), "ReduceAmount_",
                                () -> "" + dataOut.getDouble("ReduceAmount_", -2)));
                    }
                    {
                        var block4 = new VuiBlock3201(chunk);
                        block4.slot0(chunkStyle.getString(Lang.as("本期应收"), "Amount_"));
                        block4.slot1(chunkStyle.getNumber(Lang.as("冲账状态"), "ARStatus_") //
                                .toList(CRBillBEntity.ARStatusEnum.values()));
                        block4.slot2(chunkStyle2.getCustomString(Lang.as("销项税"), "TaxAmount_",
                                () -> "" + dataOut.getDouble("TaxAmount_", -2)));
                    }
                    {
                        var block5 = new VuiBlock1201(chunk);
                        block5.slot0(chunkStyle2.getCustomString(Lang.as("冲账金额"), "BillAmount_",
                                () -> "" + dataOut.getDouble("BillAmount_", -2)));
                    }
                } else {
                    // The desktop grid is read-only; IVAmount_ links only when nonzero, as in
                    // modify.
                    var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    grid.getPages().setPageSize(10000);

                    var it = new StringField(grid, Lang.as("序"), "It_", 3);
                    it.setAlign("center");
                    var col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                    col1.setAlign("center");
                    new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                    new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                    new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                    new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                    var col6 = new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                    col6.createText((record, html) -> html.println("<span class='totalAmount'>%s</span>", record.getString("Amount_")));
                    new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                    new DoubleField(grid, Lang.as("销项税"), "TaxAmount_");
                    var col7 = new RadioField(grid, Lang.as("冲账状态"), "ARStatus_", 4);
                    col7.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                    var col13 = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                    col13.setAlign("center").createUrl((record, url) -> {
                        if (record.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCRInvoice.showIVDetail");
                            url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                            url.setTarget("FrmTranCRInvoice.showIVDetail");
                        }
                    });
                }

                // One-shot error message from a failed submission, cleared after display.
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    //保存数据
    public Object saveData() throws IOException {
        // Saves edits posted as JSON from the modify page. It downloads the stored bill, copies
        // the posted head over it, and copies only Remark_ and Subject_ onto each line found by
        // It_. It then sends the whole bill to the modify service. Early errors are written
        // straight to the response and null is returned; the final result goes back as a JsonPage.
        ResultMessage rm = new ResultMessage();

        // The data parameter holds the head and lines serialised by the page script.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, FinanceServices.SvrTranCRBill.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values replace the downloaded ones, while the lines keep their stored
            // values except for the two fields below.
            dataOut.head().copyValues(dataSet.head());
            // The field list limits copyRecord to Remark_ and Subject_, so amounts and source
            // links on the lines stay as the server holds them.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_")) {
                defs.add(code);
            }
            // first() rewinds the posted set so fetch visits every row.
            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted line must exist on the stored bill. One unknown It_ aborts the whole
                // save with a message naming that number, before anything is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // The merged bill goes to the modify service in one call.
            ServiceSign svr = FinanceServices.SvrTranCRBill.modify.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            } else
                rm.setMessage(svr.message());

            // On success the data value reload tells the page to refresh.
            return new JsonPage(this).setData(rm);
        }
    }

    //删除应收对账单明细
    public IPage deleteBody() throws IOException {
        // Removes the posted line numbers from the bill and saves what remains through the modify
        // service. The result is printed to the response as a ResultMessage, and null is returned.
        var jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            // Several it values may be posted. Line numbers not found on the bill are skipped, and
            // with none posted the bill is saved unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                DataSet data = new DataSet();
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        // With line-level generation on, the source number of each deleted line is
                        // collected so that its sibling lines can be removed too.
                        if (EnableDetailCreateCRCP.isOn(this)) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        ds.delete();
                    }
                }
                if (!data.eof()) {
                    ds.first();
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            // The bill minus the deleted lines goes to modify, which stores the remaining set.
            ServiceSign svr2 = FinanceServices.SvrTranCRBill.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }

            rm.setResult(svr2.isOk());
            //响应结果内容给用户端
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    //选单
    public IPage selectSource() {
        // Lists the source-document kinds that can be imported into the current bill. Each Spring
        // bean of type ARDataSourceImpl adds its own link to the selection area.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("修改应收对账单"));
        header.setPageTitle(Lang.as("选择明细"));

        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        UIDiv select = new UIDiv(jspPage.getContent());
        select.setCssClass("selectStyle");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            // The bill number comes from the modify buffer and is added to every source link.
            var tbNo = buff.getString("tbNo");
            new UISpan(select).setText(Lang.as("请选择您要导入的数据类型："));
            // Beans are found by type name, so a new source kind appears here once it is
            // registered as such a bean.
            String[] items = SpringBean.context().getBeanNamesForType(ARDataSourceImpl.class);
            for (var beanName : items) {
                ARDataSourceImpl bean = SpringBean.get(beanName, ARDataSourceImpl.class);
                if (bean != null) {
                    // getForm builds the bean's link inside the selection div and returns its
                    // UrlRecord for the extra parameter.
                    var url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                }
            }
        }

        return jspPage;
    }

    /**
     * Lists source documents not yet reconciled for the bill in the modify buffer. Results go into
     * the buffer and into a form that posts checked rows to importTB. With line-level generation
     * on, rows are lines identified by number and line; otherwise they are whole documents.
     */
    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("修改应收对账单"));
        header.setPageTitle(Lang.as("选择明细"));
        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // Select-all targets the checkBoxName inputs that the grid or chunk renders.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String tbNo = buff.getString("tbNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            // The default range runs from one month ago to today until the user changes it.
            DataRow dataIn = new DataRow()
                    .setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -1))
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmTranCRBill.selectCR").buffer(buff).dataRow(dataIn)
                    .strict(false);
            // The template ID keeps this search form's configuration apart from the other pages.
            search.templateId(getClass().getSimpleName() + "_selectCR_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 添加 管理编号/单号 字段
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true)));
            // 添加 起始日期 字段
            search.addBlock(formStyle.getString(Lang.as("起始日期"), "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // 添加 截至日期 字段
            search.addBlock(formStyle.getString(Lang.as("截止日期"), "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // 添加 订单管理编号 字段
            boolean detailCRCP = EnableDetailCreateCRCP.isOn(this);
            // The order management-number filter is offered only in line-level mode.
            if (detailCRCP) {
                search.addBlock(formStyle.getString(Lang.as("订单管理编号"), "ManageNoB_"));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // TBNo_ is set after readAll, so the query always targets the bill from the buffer
            // whatever the request carried.
            search.dataRow().setValue("TBNo_", tbNo);
            ServiceSign svr = FinanceServices.SvrTranCRBill.selectSourceTB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // importTB matches the checked values against this stored JSON, so it must be written
            // before the user can submit.
            buff.setValue("selectSource", dataOut.json());

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRBill.importTB");
            // The same JSON and the bill number also travel as hidden fields in the form.
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);

            // Four layouts: phone or desktop, each in line-level or document-level form.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);

                if (detailCRCP) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                VuiGrid grid = new VuiGrid(form1);
                grid.templateId(getClass().getSimpleName() + "_selectCR_grid");
                grid.dataSet(dataOut);

                if (detailCRCP) {
                    detailGrid(grid, dataOut);
                } else {
                    defaultGrid(grid, dataOut);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone layout for line-level selection: documents are identified by number and line, with
     * item, warehouse, quantity and price details.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

        VuiBlock2101 block = new VuiBlock2101(chunk);
        // The checkbox value is TBNo_ and It_ joined by a backtick, for example BC0001`2, matching
        // the split in importTB.
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName",
                () -> dataOut.getString("TBNo_") + "`" + dataOut.getInt("It_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () ->
                SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
        block2.slot2(chunkStyle2.getCustomString(Lang.as("订单单号"), "OrdNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));

        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString(Lang.as("币别"), "Currency_"));
        block3.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));

        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
        block4.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
        block4.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));

        new VuiBlock1101(chunk).slot0(chunkStyle2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNoB"));
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    /**
     * Phone layout for document-level selection, where the checkbox value is the document number
     * alone.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

        VuiBlock2101 block = new VuiBlock2101(chunk);
        // Only TBNo_ is posted, which importTB locates directly.
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName",
                () -> dataOut.getString("TBNo_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () ->
                SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_").formatStyle("0.00"));
        block2.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("单据类型"), "TBName_"));
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
    }

    /**
     * Desktop grid for document-level selection: the checkbox, a document link, date, type,
     * management number, subject and amount.
     */
    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);

        // The checkbox value is the document number, which importTB locates in the stored source
        // set.
        grid.addBlock(style2.getCustomString(Lang.as("选择"), "checkBoxName",
                () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                        dataOut.getString("TBNo_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString(Lang.as("业务单号"), "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
        grid.addBlock(style.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 5));
        grid.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_", 5));
        grid.addBlock(style.getString(Lang.as("摘要"), "Subject_", 7));
        grid.addBlock(style.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));
        grid.loadConfig(this);
    }

    /**
     * Desktop grid for line-level selection, adding order number, currency, item, unit, warehouse,
     * quantity and price columns.
     */
    private void detailGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);

        // The checkbox value joins TBNo_ and It_ with a backtick, which importTB splits again.
        grid.addBlock(style2.getCustomString(Lang.as("选择"), "checkBoxName",
                () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        dataOut.getString("TBNo_"), dataOut.getInt("It_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString(Lang.as("业务单号"), "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 5));
        grid.addBlock(style2.getCustomString(Lang.as("订单单号"), "OrdNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_"), 6));
        grid.addBlock(style.getString(Lang.as("币别"), "Currency_", 3));
        // 增加品名一列
        grid.addBlock(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_"));
        grid.addBlock(style.getString(Lang.as("单位"), "Unit_", 3));
        grid.addBlock(style.getString(Lang.as("仓别"), "CWCode_", 4));
        grid.addBlock(style.getNumber(Lang.as("数量"), "Num_", 4));
        grid.addBlock(style.getNumber(Lang.as("单价"), "OriUP_", 4));
        grid.addBlock(style.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString(Lang.as("管理编号"), "ManageNoB", 6));
        grid.addBlock(style.getString(Lang.as("备注"), "Remark_", 7));
        grid.loadConfig(this);
    }

    /**
     * Imports the checked source rows into the bill. It rebuilds the selection stored by selectCR,
     * keeps the rows matching the checked values, and calls the line-level or document-level
     * import service. Errors return to selectCR with a message; success returns to modify.
     */
    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            // Without any checked rows there is nothing to import, and the user is sent back to
            // the selection page.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }

            // The rows come from the buffer, not the hidden field, so a missing or empty stored
            // selection asks the user to query again.
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }

            // 检查选中的条目
            DataSet newData = new DataSet();
            for (String item : items) {
                if (EnableDetailCreateCRCP.isOn(this)) {
                    // Line-level values split at the backtick, and a line number of 0 is located
                    // as null: BC0001`0 matches TBNo_ BC0001 with an empty It_.
                    String[] arr = item.split("`");
                    // 序号为0时按null定位
                    if (ds.locate("TBNo_;It_", new Object[] {arr[0], "0".equals(String.valueOf(arr[1])) ? null : arr[1]})) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    // Document-level values are located by TBNo_ alone. Checked values with no
                    // match are skipped without a message.
                    if (ds.locate("TBNo_", new Object[] { item })) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            ServiceSign svr = null;
            // The same setting that chose the layout in selectCR picks the import service.
            if (EnableDetailCreateCRCP.isOn(this)) {
                svr = FinanceServices.SvrTranCRBill.importSrcTBDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            } else
                svr = FinanceServices.SvrTranCRBill.importTB.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource",newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmTranCRBill.modify");
        }
    }

    /**
     * Adds one manual line with subject and amount to the bill in the modify buffer, then
     * redirects to modify with a message either way.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffer has no bill number, so no line is saved without one.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            // The amount falls back to 0 when it is not a number: "abc" saves as 0.
            dataOut.append()
                    .setValue("Subject_", getRequest().getParameter("subject"))
                    .setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            ServiceSign svr = FinanceServices.SvrTranCRBill.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("新增成功！"));
            }
            // The bill number is placed on the URL so modify reloads the same bill.
            return new RedirectPage(this, String.format("FrmTranCRBill.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 查看客户原始业务单据详情
     *
     * @throws WorkingException
     */
    public IPage showCRDetail() throws WorkingException, DataValidateException {
        // Per-customer ledger of receivable lines for a month range, optionally for a child
        // company. The defaults come from the buffer and customer, dates, status and currency can
        // be refined in the form. The result gets a subtotal row and renders as a chunk or grid. A
        // selected customer also gets a footer button to request payment.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询客户原始业务单据明细"));
        // 加载页面传递的预设参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.showCRDetail")) {
            // A url in the buffer replaces the back link to the list with a return to that page.
            String srcUrl = jspPage.getValue(buff, "url");
            if (Utils.isEmpty(srcUrl)) {
                header.addLeftMenu("FrmTranCRBill", Lang.as("应收对账单"));
            } else {
                header.addLeftMenu(srcUrl, Lang.as("返回上级"));
            }
            header.setPageTitle(Lang.as("应收对账明细"));
            // 查询条件处理
            String currency = jspPage.getValue(buff, "currency");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Missing months default to the current month.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            // childCorpNo empty or equal to the own corp means a local query; any other value goes
            // through searchChildData.
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showCRDetail").buffer(buff).dataRow(dataIn).strict(false);
            // 查询框样式
            int display = ViewDisplay.默认隐藏.ordinal();
            // 手机端模板id
            search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search");
            // PC switches to its own template and makes the optional fields selectable.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // PC端模板id
                search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search_pc");
            }
            var formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_",
                                    new String[] {DialogConfig.showCusDialog(), "true"})
                            .placeholder(Lang.as("请点击获取客户"))));
            // A preset customer fills code and short name into both the row and the buffer, so the
            // search opens with the customer chosen.
            if (!Utils.isEmpty(cusCode)) {
                var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataIn.setValue("CusCode_", cusCode);
                search.buffer().setValue("CusCode_", cusCode);
                dataIn.setValue("CusCode__name", cusName);
                search.buffer().setValue("CusCode__name", cusName);
            }
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // ymFrom becomes the first day of its month and ymTo the last day of its month.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate()).setValue("TBDate_To",
                    new FastDate(ymTo).toMonthEof().getDate());
            search.addBlock(formStyle.getNumber(Lang.as("冲账状态"), "ARStatus_")
                            .toList(CRBillBEntity.ARStatusEnum.values())).option("_addAll", "true")
                    .display(display);
            // Status defaults to 待冲账; the block offers an all option as well.
            dataIn.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
            // The currency filter exists only when the currency menu is ordered. loadToMap fills
            // the choices and returns the default, and a currency from the buffer replaces that
            // default.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap)).display(display);
                if (!Utils.isEmpty(currency)) {
                    dataIn.setValue("Currency_", currency);
                }
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // No customer, no query: the form is shown with a prompt.
            if (!search.dataRow().hasValue("CusCode_")) {
                jspPage.setMessage(Lang.as("请选择客户进行查询！"));
                return jspPage;
            }
            // 查询
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // Local service for the own company; otherwise child data, where a WorkingException
            // becomes the page message.
            if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                svr = FinanceServices.SvrTranCRBill.getCRYMDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            } else {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr,
                            FinanceServices.SvrTranCRBill.getCRYMDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            }
            DataSet dataOut = dataSet;
            // 小计
            var vSum = new SumRecord(dataOut);
            // All amount columns including RemainAmount are summed over the rows.
            vSum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            vSum.run(true);
            // The row current after run(true) gets the 小计 subject. The status renderers below test
            // for that text and leave the status blank on it.
            dataOut.setValue("Subject_", Lang.as("小计")); // 摘要
            // Rewinds before rendering so the chunk or grid starts at the first row.
            dataOut.first();

            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 业务单号
                if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                    // Child-company rows show plain numbers and the company name, since their
                    // bills cannot be opened here.
                    var block_ = new VuiBlock2101(chunk);
                    block_.slot0(chunkStyle.getIt());
                    block_.slot1(chunkStyle.getRowString(Lang.as("业务单号"), "SrcNo_").hideTitle(true));
                    var block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));

                } else {
                    var block_ = new VuiBlock2101(chunk);
                    block_.slot0(chunkStyle.getIt());
                    block_.slot1(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }));
                }
                // 对账单号
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle2.getCustomRowString(Lang.as("对账单号"), "TBNo_", () -> {
                    // For child companies the bill and line are shown as text such as CR0001-2;
                    // own rows link to the bill line.
                    if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }

                }));

                var block0 = new VuiBlock2101(chunk);
                block0.slot0(chunkStyle.getRowString(Lang.as("单据类型"), "TBName_"));
                block0.slot1(chunkStyle.getRowNumber(Lang.as("增加额"), "AddAmount_"));
                block0.ratio(2, 1);
                // 定义一个行
                var block_ = new VuiBlock3201(chunk);
                block_.slot0(chunkStyle.getNumber(Lang.as("减少额"), "ReduceAmount_"));
                block_.slot1(chunkStyle.getNumber(Lang.as("本期应收"), "Amount_"));
                block_.slot2(chunkStyle.getNumber(Lang.as("销项税"), "TaxAmount_"));
                // 定义一个行
                block_ = new VuiBlock3201(chunk);
                block_.slot0(chunkStyle2.getCustomString(Lang.as("冲账状态"), "ARStatus_", () -> {
                    // The subtotal row has no status to show, so the enum lookup is skipped for
                    // it.
                    if (!Lang.as("小计").equals(dataOut.getString("Subject_"))) {
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    } else {
                        return "";
                    }
                }));
                block_.slot1(chunkStyle.getNumber(Lang.as("冲账金额"), "BillAmount_"));
                block_.slot2(chunkStyle.getNumber(Lang.as("待冲金额"), "RemainAmount"));

                // 摘要
                block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_showCRDetail_grid");
                grid.dataSet(dataOut);
                var style = grid.defaultStyle();
                var style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                // Desktop adds the company column only for child queries.
                if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                    grid.addBlock(style.getString(Lang.as("所属企业"), "ChildName", 4));
                }
                grid.addBlock(style2.getCustomString(Lang.as("对账单号"), "TBNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {

                        return String.join("-", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }
                }, 4));

                grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 4));
                grid.addBlock(style2.getCustomString(Lang.as("业务单号"), "SrcNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("SrcNo_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }
                }, 4));
                grid.addBlock(style.getString(Lang.as("摘要"), "Subject_", 10));
                grid.addBlock(style.getNumber(Lang.as("增加额"), "AddAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("减少额"), "ReduceAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("本期应收"), "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("冲账金额"), "BillAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("待冲金额"), "RemainAmount", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("销项税"), "TaxAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getCustomString(Lang.as("冲账状态"), "ARStatus_", () -> {
                    if (!Lang.as("小计").equals(dataOut.getString("Subject_"))) {
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    } else {
                        return "";
                    }
                }, 4));
                grid.loadConfig(this);

            }

            // The request-payment button opens cash application creation for this customer and is
            // present only when a customer code was preset.
            if (Utils.isNotEmpty(cusCode)) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("请款"), UrlRecord.builder("FrmARCashApply.createRF").put("cusCode", cusCode).build().getUrl(), "FrmARCashApply.createRF").setTarget("1");
            }
        }
        return jspPage;
    }

    //显示对账单明细
    public IPage showBCDetail() {
        // Sales detail for one customer over a month range, for the own company or child
        // companies. A customer code is required from the buffer. Totals of amount, tax and
        // reconciled amount appear in the toolbar, and rows render as a chunk or grid.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("销售明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的销售明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showBCDetail")) {
            // Without a customer code the page stops with a message.
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // A child-company code other than the own corp routes the query through
            // searchChildData.
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");  // 子公司编码

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            search.action("FrmTranCRBill.showBCDetail").buffer(buff).dataRow(row).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_showBCDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_showBCDetail_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)));
            // The month range becomes the first day of ymFrom to the last day of ymTo.
            row.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate());
            row.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            search.addBlock(formStyle.getString(Lang.as("客户简称"), "CusCode__name").readonly(true))
                    .display(0);
            // The customer code travels as a hidden field while its short name is shown read-only.
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "CusCode_"));

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            row.setValue("CusCode_", cusCode);
            search.buffer().setValue("CusCode_", cusCode);
            row.setValue("CusCode__name", cusName);
            search.buffer().setValue("CusCode__name", cusName);

            // IsShowDiff is passed to the service with the other search values.
            search.addBlock(formStyle.getBoolean(Lang.as("检查金额差异数据"), "IsShowDiff"))
                    .display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 这里进行插件判断
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // Remote failures arrive as a WorkingException and become the page message.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn
                            , dataSet, svr, FinanceServices.SvrTranCRBill.getBCDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getBCDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    // 异常消息输出
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }

            DataSet dataOut = dataSet;
            // showTotal
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);

            // 金额合计
            double totalAmount = 0, totalTax = 0, totalCRAmount = 0;
            // Sums are taken over all returned rows after rewinding the cursor.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
                totalCRAmount += dataOut.getDouble("CRAmount");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("税额")).setValue(totalTax);
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(totalCRAmount);


            if (this.getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_").hideTitle(true));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomRowString(Lang.as("单据日期"), "TBDate_", () -> {
                    // A present date is reparsed so only the date part shows.
                    if (dataOut.current().hasValue("TBDate_")) {
                        return new FastDate(dataOut.getString("TBDate_")).getDate();
                    }
                    return dataOut.getString("TBDate_");
                }));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // The salesperson links to user info unless the code is empty or ends in 0000,
                    // in which case the plain name is shown.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else {
                        return dataOut.getString("SalesName_");
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("对账金额"), "CRAmount", () -> "" + dataOut.getDouble("CRAmount", -2)));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("税额"), "Tax_", () -> "" + dataOut.getDouble("Tax_", -2)));
                block3.slot1(chunkStyle2.getCustomString(Lang.as("对账单号"), "BillNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));
                block3.ratio(1, 2);

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Up to 2000 rows show on one desktop page.
                grid.getPages().setPageSize(2000);

                new ItField(grid);
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("所属企业"), "ChildName", 4);
                    new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                }

                new DateField(grid, Lang.as("单据日期"), "TBDate_", 5);
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("税额"), "Tax_", 4).setFormat("#,##0.00");

                // 如果对账单号是子公司的，那么就无法点击跳转
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    // Child-company bill numbers are plain text, since those bills belong to
                    // another company.
                    new StringField(grid, Lang.as("对账单号"), "BillNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                }

                DoubleField onceField = new DoubleField(grid, Lang.as("对账金额"), "CRAmount");
                onceField.setFormat("#,##0.00");

                // 备注单独一行显示
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark sub-line shows only for rows with a remark.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

        }
        return jspPage;
    }

    // 查询指定子公司客户的明细
    private DataSet searchChildData(UICustomPage jspPage, String cusCode, String childCorpNo
            , DataRow headIn, DataSet dataSet, ServiceSign svr, ServiceSign sign, String field) throws WorkingException {

        // 读取插件
        List<TFrmCheckAR.Plugin_TFrmCheckAR_execute> pluginsList = PluginFactory.getPlugins(this, TFrmCheckAR.Plugin_TFrmCheckAR_execute.class);
        // Gathers detail rows from child companies through the first registered TFrmCheckAR
        // plugin. A specific child code queries that company; Total queries every listed company
        // except the own one and the Total key. For each company the customer code is mapped to
        // that company's own code before calling sign remotely, and each row is tagged with the
        // company name in ChildName.
        Map<String, String> childCorpNos = null;
        // 查询有哪些子公司
        for (TFrmCheckAR.Plugin_TFrmCheckAR_execute plugins : pluginsList) {
            // Only the first plugin is consulted, since the loop breaks after one call.
            childCorpNos = plugins.getChildCorpNos(this);
            break;
        }
        // With no plugin or no company map, the passed dataSet, which callers supply empty, comes
        // back unchanged.
        if (childCorpNos == null) {
            return dataSet;
        }

        // 查询指定的子公司
        if (!"Total".equals(childCorpNo)) {
            // 查询指定子公司的客户信息
            DataSet cusData = null;
            // Translates the customer into the child company's customer code.
            for (TFrmCheckAR.Plugin_TFrmCheckAR_execute plugins : pluginsList) {
                cusData = plugins.getChildCusCode(this, childCorpNo, cusCode);
                break;
            }
            // A child without a matching customer yields the passed data set and no remote call.
            if (cusData == null || cusData.eof()) {
                return dataSet;
            }

            // The caller's field name decides which key gets the mapped code: CusCode_, DeptCode_
            // or ObjCode_ depending on the page.
            headIn.setValue(field, cusData.getString("net_cus_code_"));
            // RemoteToken targets the child corp; a failed call throws so the caller shows the
            // message.
            svr = sign.callRemote(new RemoteToken(this, childCorpNo), headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }

            dataSet = svr.dataOut();
            // Every returned row is labelled with its company's display name.
            while (dataSet.fetch()) {
                dataSet.setValue("ChildName", childCorpNos.get(childCorpNo));   // 设置所属公司显示字段
            }
        } else {
            // 查询所有子公司的明细
            for (String remoteCorpNo : childCorpNos.keySet()) {
                // The own corp and the Total entry are skipped, so only other companies are
                // queried.
                if (remoteCorpNo.equals(this.getCorpNo()) || "Total".equals(remoteCorpNo)) {
                    continue;
                }

                // 查询指定子公司的客户信息
                DataSet cusData = null;
                for (TFrmCheckAR.Plugin_TFrmCheckAR_execute plugins : pluginsList) {
                    cusData = plugins.getChildCusCode(this, remoteCorpNo, cusCode);
                    break;
                }
                if (cusData == null || cusData.eof()) {
                    continue;
                }

                // headIn is reused for every company, and the field is overwritten with each
                // company's customer code before that company's call.
                headIn.setValue(field, cusData.getString("net_cus_code_"));

                // One failing company aborts the whole gathering with its message.
                svr = sign.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
                if (svr.isFail()) {
                    // 异常消息输出
                    throw new WorkingException(svr.dataOut().message());
                }
                DataSet data = svr.dataOut();
                while (data.fetch()) {
                    data.setValue("ChildName", childCorpNos.get(remoteCorpNo));   // 设置所属公司显示字段
                }
                // Each company's rows are appended to the combined set that is returned.
                dataSet.appendDataSet(data);
            }
        }
        return dataSet;
    }

    /**
     * Return detail for one customer over a month range, local or from child companies, with
     * amount and tax totals. The layout mirrors showBCDetail, with the returning customer linked
     * to its info page.
     */
    public IPage showAGDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 表头菜单内容
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("退货明细"));

        // 悬浮菜单
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的退货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(),
                "FrmTranCRBill.showAGDetail")) {
            // 客户编码
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code the page stops with a message.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 子公司编号
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            // 添加查询条件类
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("FrmTranCRBill.showAGDetail").templateId(this.getClass().getSimpleName() + "_showAGDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)
            ));
            // The range runs from the first day of ymFrom to the last day of ymTo.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 客户名称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The short name is looked up for display, while the code goes in a hidden field.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString(Lang.as("客户简称"), "CusCode__name").readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "CusCode_"));
            dataIn.setValue("CusCode_", cusCode);
            search.buffer().setValue("CusCode_", cusCode);
            dataIn.setValue("CusCode__name", cusName);
            search.buffer().setValue("CusCode__name", cusName);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询数据
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();

            ServiceSign svr = null;
            // A child code other than the own corp routes through searchChildData with CusCode_ as
            // the customer field.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn,
                            dataSet, svr, FinanceServices.SvrTranCRBill.getAGDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getAGDetail.callLocal(this, search.dataRow());

                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                dataSet = svr.dataOut();
            }

            // 输出浮动数据
            DataSet dataOut = dataSet;
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0;
            double totalTax = 0.0;
            dataOut.first();
            // Totals cover every returned row after rewinding.
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("销项税")).setValue(totalTax);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString(Lang.as("退货单号"), "TBNo_").hideTitle(true));

                    // 所属企业
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("退货日期"), "TBDate_"));
                // The returning customer name links to customer info by RecCode_.
                block2.slot1(chunkStyle.getString(Lang.as("退货客户"), "RecName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    return url.getUrl();
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // The link is omitted for empty codes or codes ending in 0000.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else {
                        return dataOut.getString("SalesName_");
                    }
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("金额"), "Amount_", () -> "" + dataOut.getDouble("Amount_", -2)));
                block3.slot1(chunkStyle2.getCustomString(Lang.as("销项税"), "Tax_", () -> "" + dataOut.getDouble("Tax_", -2)));

                block3.slot2(chunkStyle.getString(Lang.as("对账单号"), "BillNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("所属企业"), "ChildName", 4);
                    new StringField(grid, Lang.as("退货单号"), "TBNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                }

                new DateField(grid, Lang.as("退货日期"), "TBDate_", 5);
                new CusField(grid, Lang.as("退货客户"), "RecCode_", "RecName");
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("销项税"), "Tax_", 4).setFormat("#,##0.00");

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("对账单号"), "BillNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark sub-line is hidden when the remark is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }

            return jspPage;
        }
    }

    /**
     * Adjustment detail for one customer over a month range, local or from child companies,
     * totalling OriAmount_. The customer is sent under DeptCode_.
     */
    public IPage showRADetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 表头菜单内容
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("调整明细"));

        // 悬浮菜单
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的调整明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(),
                "FrmTranCRBill.showRADetail")) {
            // 客户编码
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 子公司编号
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showRADetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showRADetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("起始日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)
            ));
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 客户名称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            // This service takes the customer under DeptCode_, so both the shown name and the
            // hidden code use that key.
            search.addBlock(formStyle.getString(Lang.as("客户简称"), "DeptCode__name").readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "DeptCode_"));
            // Code and name go into both row and buffer so the form shows them.
            dataIn.setValue("DeptCode_", cusCode);
            search.buffer().setValue("DeptCode_", cusCode);
            dataIn.setValue("DeptCode__name", cusName);
            search.buffer().setValue("DeptCode__name", cusName);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询数据
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();

            ServiceSign svr = null;
            // Child queries map the customer into DeptCode_ for each company.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn,
                            dataSet, svr, FinanceServices.SvrTranCRBill.getRADetail, "DeptCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getRADetail.callLocal(this, search.dataRow());

                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                dataSet = svr.dataOut();
            }

            // 输出浮动数据
            DataSet dataOut = dataSet;
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0;
            dataOut.first();
            // Totals sum OriAmount_ over every returned row.
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getIt());
                    // Child rows show the number as plain text without a link.
                    block2.slot2(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_").hideTitle(true));

                    // 所属企业
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else {
                        return dataOut.getString("SalesName_");
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("金额"), "OriAmount_", () -> "" + dataOut.getDouble("OriAmount_", -2)));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("对账单号"), "BillNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("所属企业"), "ChildName", 4);
                    new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                }

                new DateField(grid, Lang.as("单据日期"), "TBDate_", 5);
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4).setFormat("#,##0.00");

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("对账单号"), "BillNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            return jspPage;
        }
    }

    /**
     * Receipt detail for one customer over a month range, local or from child companies, totalling
     * Amount_. The customer is sent under ObjCode_.
     */
    public IPage showARDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("收款明细"));

        // The same name serves as the buffer key and the form action.
        final String permissions = "FrmTranCRBill.showARDetail";
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的收款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), permissions)) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // 若无日期范围默认本月
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 获取下游企业编号
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            // 查询条件输入区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(permissions).buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_showARDetail_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));

            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 显示客户简称，客户代码以隐藏字段传递
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // The receipt service takes the customer under ObjCode_; the name is shown read-only
            // and the code travels hidden.
            search.addBlock(formStyle.getString(Lang.as("客户简称"), "ObjCode__name").readonly(true));
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "ObjCode_"));
            dataIn.setValue("ObjCode_", cusCode);
            search.buffer().setValue("ObjCode_", cusCode);
            dataIn.setValue("ObjCode__name", cusName);
            search.buffer().setValue("ObjCode__name", cusName);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // 获取服务接口查询的数据
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // Empty or own childCorpNo means the local service; anything else means child data
            // under ObjCode_.
            if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                svr = FinanceServices.SvrTranCRBill.getARDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            } else {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr,
                            FinanceServices.SvrTranCRBill.getARDetail, "ObjCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            }

            // 以下表单展示数据
            DataSet dataOut = dataSet;
            // 数据合计
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // Own rows link their receipt number; child rows show it as text together with the
                // company name.
                if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString(Lang.as("收款单号"), "TBNo_").hideTitle(true));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                }
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("收款日期"), "TBDate_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "Amount_",
                        () -> "" + dataOut.getDouble("Amount_", -2)));
                block2.slot2(chunkStyle.getString(Lang.as("对账单号"), "BillNo_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "_showARDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                    grid.addBlock(style2.getCustomString(Lang.as("收款单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
                } else {
                    grid.addBlock(style.getString(Lang.as("所属企业"), "ChildName", 4));
                    grid.addBlock(style.getString(Lang.as("收款单号"), "TBNo_", 6));
                }
                grid.addBlock(style.getString(Lang.as("收款日期"), "TBDate_", 5));
                // The amount column is right-aligned to line up its figures.
                grid.addBlock(style.getString(Lang.as("金额"), "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getString(Lang.as("对账单号"), "BillNo_", 5));
                grid.addBlock(style.getString(Lang.as("备注"), "Remark_", 6));
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * Opens the shared attachment page for this form with a menu path back to the list and the
     * edit page. Photo capture is turned off here.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmTranCRBill", Lang.as("应收对账单"));
        build.addMenuPath("FrmTranCRBill.modify", Lang.as("修改应收对账单"));
        // The form ID ties attachments to this form; upload and deleteFile use the same ID.
        build.setFormId("FrmTranCRBill");//指定FormId
        build.isNewStatusEnum();//检查单据状态
        build.setPhotograph(false);
        return build.execute();// 执行
    }

    /**
     * Accepts an attachment upload for this form through the shared attachment component.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCRBill");//指定FormId
        build.isNewStatusEnum();//检查单据状态
        return build.upload();
    }

    /**
     * Deletes an attachment of this form through the shared attachment component.
     */
    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCRBill");//指定FormId
        build.isNewStatusEnum();//检查单据状态
        return build.deleteFile();
    }

    /**
     * Column customisation page for the modify grid. It returns to modify, and its key matches the
     * one that GridColumnsManager loads there.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCRBill", Lang.as("应收对账单"));
        page.addMenuPath("FrmTranCRBill.modify", Lang.as("修改"));
        // After saving, the user is sent back to the edit page.
        page.setOwnerPage("FrmTranCRBill.modify");//设置返回的页面
        page.setAction("FrmTranCRBill.setExecuteCustomGrid");//设置提交的页面
        page.call();
        return page;
    }

    /**
     * Requests invoicing for the bills checked on the list. Each bill number becomes one row sent,
     * with the customer in the head, to the invoicing service. The outcome is parked as a list
     * message, either the error or links to the created invoices.
     */
    public IPage applyForInvoicing() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            // tbNos holds every checkbox checked on the list page.
            String[] tbNos = getRequest().getParameterValues("tbNos");
            String cusCode = getRequest().getParameter("CusCode_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode);
            // Without a selection, nothing is sent and the list shows a prompt.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要申请开票的对账单！"));
                return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
            }
            // Each selected bill becomes a row keyed tbNo_.
            for (String tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("tbNo_", tbNo);
            }
            ServiceSign svr = FinanceServices.SvrTranCRBill.applyForInvoicing.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // TBNo_ in the result holds the created invoice numbers separated by commas.
                String url = svr.dataOut().head().getString("TBNo_");
                String msg = "";
                // Each number becomes a link to its invoice followed by " ，": IV1,IV2 yields two
                // links.
                for (String item : url.split(",")) {
                    msg += String.format("<a href='%s'>%s</a> ，", UrlRecord.builder("FrmTranCRInvoice.modify")
                            .put("tbNo", item).build().getUrl(), item);
                }
                // The last character, the trailing comma, is removed before the message is stored.
                buff.setValue("msg", Lang.as("开票成功！点击发票单号跳转到明细页面") + msg.substring(0, msg.length() - 1));
            }
        }
        // Both outcomes return to the list, where the message is shown once.
        return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
    }

    /**
     * Amounts incurred for one customer over a month range, filtered by type: 0 for increase and 1
     * for decrease. The customer travels under DeptCode_, and the rows render as a chunk or grid.
     */
    public IPage showAmountIncurred() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题及返回按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        // The title always reads 增加, whatever type is selected.
        header.setPageTitle(String.format(Lang.as("本期发生额(%s)"), Lang.as("增加")));

        // 页面说明
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的本期发生额（增加或减少）"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.showAmountIncurred")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // The preset type comes from the buffer and seeds the type field.
            String objType = jspPage.getValue(buff, "objType");

            // 条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search form submits back to this method.
            search.action("FrmTranCRBill.showAmountIncurred")
                  .buffer(buff)
                  .dataRow(dataIn)
                  .strict(false);
            // 使用模板
            search.templateId(this.getClass().getSimpleName() + "_showAmountIncurred_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                                                                                     .placeholder("yyyy-MM-dd")
                                                                                     .pattern("\\d{4}-\\d{2}-\\d{2}")
                                                                                     .required(true)));

            // The range covers whole months, from the first day of ymFrom to the last day of ymTo.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate()).setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 查询客户信息
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString(Lang.as("客户简称"), "DeptCode__name")
                                     .readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "DeptCode_"));
            dataIn.setValue("DeptCode_", cusCode);
            search.buffer().setValue("DeptCode_", cusCode);
            dataIn.setValue("DeptCode__name", cusName);
            search.buffer().setValue("DeptCode__name", cusName);

            // A LinkedHashMap keeps the choices in insertion order: 0 before 1.
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("0", Lang.as("增加"));
            objTypeMap.put("1", Lang.as("减少"));

            search.addBlock(formStyle.getString(Lang.as("类型"), "ObjType_").toMap(objTypeMap));
            // An empty preset leaves the type unset until the user picks one.
            dataIn.setValue("ObjType_", objType);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // 查询服务
            ServiceSign svr = FinanceServices.SvrTranCRBill.showAmountIncurred.callLocal(this, headIn);
            // On failure only the message is shown, without totals or rows.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 列表栏
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);

            // This sums OriAmount_ over the returned rows, whatever the selected type, leaving out
            // the 合计 row (no TBNo_) that the service appends last. first() rewinds the cursor so
            // no row is missed.
            double totalAmount = 0.00;
            dataOut.first();
            while (dataOut.fetch()) {
                if (!"".equals(dataOut.getString("TBNo_")))
                    totalAmount += dataOut.getDouble("OriAmount_");
            }

            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            // 检测是否为手机
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // Bill numbers link to the bill line, and source numbers link separately below.
                block3.slot1(chunkStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("对账日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("业务类型"), "TBType_"));
                block11.slot2(chunkStyle.getString(Lang.as("金额"), "OriAmount_"));

                VuiBlock1101 block10 = new VuiBlock1101(chunk);
                block10.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);

                new ItField(grid);
                // The bill link carries the line number as well.
                new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                new DateField(grid, Lang.as("对账日期"), "TBDate_", 5);
                new StringField(grid, Lang.as("摘要"), "Subject_", 6);
                new StringField(grid, Lang.as("业务类型"), "TBType_", 5);
                new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4).setFormat("#,##0.00");
            }
        }

        return jspPage;
    }

    /**
     * Queues a move of checked lines of an effective bill to another customer. It validates the
     * input and the bill, builds one entry per matched line, and appends the job to the local
     * QueueChangeCRCus queue. The outcome is written as a message in the modify buffer and the
     * user returns to modify.
     */
    public IPage changeCusCode() {
        String buffKey = "FrmTranCRBill.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String[] checkBoxNames = this.getRequest().getParameterValues("checkBoxName");
            String changeCus = this.getRequest().getParameter("changeCus");
            String changeReason = this.getRequest().getParameter("changeReason");

            // Without a bill number the redirect goes to modify with no tbNo.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("变更失败：对账单号不允许为空！"));
                return new RedirectPage(this, UrlRecord.builder(buffKey).build().getUrl());
            }

            // The return page is prepared first so every later outcome returns to the same bill.
            RedirectPage page = new RedirectPage(this, UrlRecord.builder(buffKey).put("tbNo", tbNo).build().getUrl());
            try {
                // 校验前提
                DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(changeCus));
                // stopRun throws a DataValidateException when its condition is true; the catch
                // below turns it into the message.
                DataValidateException.stopRun(Lang.as("变更原因不允许为空！"), Utils.isEmpty(changeReason));
                DataValidateException.stopRun(Lang.as("需要变更的对账单明细不允许为空！"), Utils.isEmpty(checkBoxNames));

                ServiceSign svr = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet dataOut = svr.dataOut();
                DataRow head = dataOut.head();
                // Only a 已生效 bill may change customer.
                DataValidateException.stopRun(Lang.as("对账单不是生效状态，不允许执行此操作！"), head.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);
                // 从服务中取出原始客户
                String cusCode = head.getString("CusCode_");
                // Moving to the same customer is refused.
                DataValidateException.stopRun(Lang.as("客户没有发生变化，不允许执行此操作！"), changeCus.equals(cusCode));

                // 构造并发送消息
                List<QueueChangeCRCusData.TcNoEntity> list = new ArrayList<>();
                for (String item : checkBoxNames) {
                    // Values are It_ and SrcNo_ joined by a backtick, from the FPL checkboxes in
                    // modify.
                    String[] values = item.split("`");
                    // A value without a backtick has fewer than two parts and aborts with a format
                    // message.
                    DataValidateException.stopRun(Lang.as("数据格式有误！"), values.length < 2);
                    // Values whose line and source number no longer match the bill are skipped.
                    if (dataOut.locate("It_;SrcNo_", values[0], values[1])) {
                        QueueChangeCRCusData.TcNoEntity entity = new QueueChangeCRCusData.TcNoEntity();
                        entity.setIt(dataOut.getInt("It_"));
                        // The source bill type is read from SrcTB_ on the matched line.
                        entity.setTb(TBType.of(dataOut.getString("SrcTB_")));
                        entity.setTcNo(dataOut.getString("SrcNo_"));
                        list.add(entity);
                    }
                }

                // The job carries the bill, its date, the old and the target customer, the reason
                // and the lines to move.
                QueueChangeCRCusData data = new QueueChangeCRCusData();
                data.setChangeDate(new FastDate());
                data.setCrNo(tbNo);
                data.setCusCode(cusCode);
                data.setCrDate(head.getFastDate("TBDate_"));
                data.setChangeDate(new FastDate());
                data.setReason(changeReason);
                data.setTargetCusCode(changeCus);
                data.setTcNos(list);

                // The change runs from the queue, so success here means only that it was queued.
                SpringBean.get(QueueChangeCRCus.class).appendToLocal(this, data);
                buff.setValue("msg", Lang.as("应收对账单变更客户中，请在客户变更菜单中查看进度！"));
            } catch (Exception e) {
                // Any failure, validation or service, becomes a message prefixed with 失败原因.
                buff.setValue("msg", Lang.as("失败原因：").concat(e.getMessage()));
            }
            return page;
        }
    }

    
    /**
     * Lists the customer-change records of one bill, with a free-text filter. Each record links to
     * its detail and to the target bill. A missing bill number sends the user back to the list
     * with a message.
     */
    public IPage QFConversionInfo() {
        UICustomPage page = new UICustomPage(this);

        // 设置标题（和详情页）
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("应收对账单客户变更记录"));
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("应收对账单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCRBill.QFConversionInfo")) {

            // 对账单号
            String tbNo = page.getValue(buff, "tbNo");
            // The message goes into the list buffer, since that page shows it.
            if (Utils.isEmpty(tbNo)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCRBill")) {
                    buff2.setValue("msg", Lang.as("应收对账单号不允许为空！"));
                    return new RedirectPage(this, "FrmTranCRBill");
                }
            }

            // 搜索单号
            VuiForm search = new VuiForm(page.getContent());
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_QFConversionInfo_search");
            search.buffer(buff);
            // tb_no_ is fixed in the search row, so only the text filter comes from the form.
            search.dataRow(DataRow.of("tb_no_", tbNo));
            search.strict(false);
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrQFConversion.search.callLocal(this, search.dataRow());
            // isFail passes the failure message to the page before returning true.
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            // 若返回信息为空提示
            if (svr.dataOut().eof() && isPhone()) {
                // The empty-data placeholder is added on phone only.
                new UINoData(page.getContent());
            }

            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault gridStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(gridStyle.getIt());
                block1.slot1(gridStyle.getString("", "tb_no_"));
                // The detail link carries bill number and change version, both required by
                // QFConversionDownload.
                block1.slot2(gridStyle.getOpera(() -> UrlRecord.builder("FrmTranCRBill.QFConversionDownload")
                                                               .put("tbNo", dataOut.getString("tb_no_"))
                                                               .put("version", dataOut.getString("change_version_"))
                                                               .build()
                                                               .getUrl())
                                                               .text(Lang.as("内容")));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // The target number opens modify on the bill that received the lines.
                block6.slot0(gridStyle.getRowString(Lang.as("目标单号"), "target_no_")
                                      .url(() -> UrlRecord.builder("FrmTranCRBill.modify")
                                                          .put("tbNo", dataOut.getString("target_no_"))
                                                          .build()
                                                          .getUrl()));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(gridStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
                block2.slot1(gridStyle.getRowString(Lang.as("变更版本"), "change_version_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(gridStyle.getString(Lang.as("原客户"), "cus_name_"));
                block3.slot1(gridStyle.getString(Lang.as("目标客户"), "target_cus_name_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(gridStyle.getRowString(Lang.as("变更原因"), "reason_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(gridStyle.getString(Lang.as("创建人员"), "create_name_"));
                block5.slot1(gridStyle.getString(Lang.as("修改人员"), "update_name_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, Lang.as("对账单号"), "tb_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.QFConversionDownload");
                    url.putParam("tbNo", ds.getString("tb_no_"));
                    url.putParam("version", dataOut.getString("change_version_"));
                });
                // The target column links to modify for the target bill.
                new StringField(grid, Lang.as("目标单号"), "target_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", ds.getString("target_no_"));
                });
                new DateField(grid, Lang.as("变更日期"), "tb_date_", 4);
                new StringField(grid, Lang.as("变更版本"), "change_version_", 3);
                new StringField(grid, Lang.as("原客户"), "cus_name_", 4);
                new StringField(grid, Lang.as("目标客户"), "target_cus_name_", 4);
                new StringField(grid, Lang.as("变更原因"), "reason_", 8);
                new StringField(grid, Lang.as("创建人员"), "create_name_", 4);
                new StringField(grid, Lang.as("修改人员"), "update_name_", 4);
            }

            // One-shot message from QFConversionDownload or other callers, cleared after display.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    /**
     * Shows one customer-change record: the head fields read-only, the affected documents with
     * their source and target linked bills, and the execution log. Bill number and version are
     * required.
     */
    public IPage QFConversionDownload() {
        var page = new UICustomPage(this);
        // 标题和菜单
        var header = page.getHeader();
        header.setPageTitle(Lang.as("客户变更详情"));
        header.addLeftMenu("FrmTranCRBill.QFConversionInfo", Lang.as("客户变更记录"));
        try (var buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCRBill.QFConversionDownload")) {
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            page.addScriptCode(code -> {
                code.println("initTabModel();page_main(%s)", 1);
            });
            // Both come through getValue from the request or this page's buffer.
            var tbNo = page.getValue(buffer, "tbNo");
            var version = page.getValue(buffer, "version");

            try (MemoryBuffer msgBuffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranCRBill")) {
                // Missing values redirect with a message stored in the list buffer.
                if (Utils.isEmpty(tbNo)) {
                    msgBuffer.setValue("msg", Lang.as("应收对账单号不允许为空！"));
                    return new RedirectPage(this, "FrmTranCRBill");
                }
                // A bill number without a version is sent back to the change list.
                if (Utils.isEmpty(version)) {
                    msgBuffer.setValue("msg", Lang.as("应收对账单，变更版本不允许为空！"));
                    return new RedirectPage(this, "FrmTranCRBill.QFConversionInfo");
                }
            }

            // 获取变更单及执行明细
            var svr = FinanceServices.SvrQFConversion.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "change_version_", version));

            if (svr.isFail())
                return page.setMessage(svr.message());
            // The execution log is fetched with the same bill and version keys.
            var svrDetail = FinanceServices.SvrQFConversion.downloadDetail.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "change_version_", version));
            var dataOut = svr.dataOut();
            var head = dataOut.head();
            var dataOutDetail = svrDetail.dataOut();
            // 设置表头
            var form = page.createForm();
            form.setAction("FrmTranCRBill.QFConversionDownload");
            // Tab mode matches the initTabModel call in the page script.
            form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setRecord(head);
            {
                form.addGroup(Lang.as("变更单信息"));
                new StringField(form, Lang.as("对账单号"), "tb_no_").setReadonly(true);
                new DateField(form, Lang.as("变更日期"), "tb_date_").setReadonly(true);
                new StringField(form, Lang.as("目标单号"), "target_no_").setReadonly(true);
                new StringField(form, Lang.as("原客户"), "cus_name_").setReadonly(true);
                new StringField(form, Lang.as("目标客户"), "target_cus_name_").setReadonly(true);
                new StringField(form, Lang.as("变更原因"), "reason_").setReadonly(true);
                // readAll here loads the record values into the read-only fields.
                form.readAll();
            }
            if (this.getClient().isPhone()) {
                {
                    var chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOut);
                    var style = chunk.defaultStyle();
                    {
                        var block0 = new VuiBlock310101(chunk);
                        block0.slot0(style.getIt());
                        block0.slot1(style.getString("", "src_no_"));
                    }
                    {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(style.getRowString(Lang.as("单别"), "src_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_fp_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_fp_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_cp_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_cp_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_pf_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_pf_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_ap_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_ap_tb_"));
                    }
                    {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(style.getRowString(Lang.as("备注"), "remark_"));
                    }
                }
                {
                    // A second chunk shows the execution log with type, state and time.
                    var chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOutDetail);
                    var style = chunk.defaultStyle();
                    final var commonStyle = new SsrChunkStyleCommon();
                    {
                        var block = new VuiBlock310101(chunk);
                        block.slot0(style.getIt());
                        block.slot1(style.getString("", "tb_no_"));
                    }
                    {
                        var block = new VuiBlock2101(chunk);
                        block.slot0(style.getRowNumber(Lang.as("类型"), "execute_type_")
                                .toList(QFConversionDetailEntity.ExecuteType.values()));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getNumber(Lang.as("状态"), "state_")
                                .toList(QFConversionDetailEntity.StateEnum.values()));
                        // The execution time shows the date_ value as a FastDate.
                        block.slot1(commonStyle.getCustomString(Lang.as("执行时间"), "date_",
                                () -> dataOutDetail.getFastDate("date_").toString()));
                    }
                    {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(style.getRowString(Lang.as("备注"), "remark_"));
                    }
                }
            } else {
                {
                    var box = new UIGroupBox(page.getContent());
                    var grid = new DataGrid(box);
                    grid.setDataSet(dataOut);
                    {
                        new ItField(grid);
                        new StringField(grid, Lang.as("单别"), "src_tb_", 3);
                        new StringField(grid, Lang.as("业务单号"), "src_no_", 6);
                        // Column groups pair source and target numbers for each linked bill kind.
                        var group = new ColumnGroup(grid, Lang.as("垫付申请单"), 10);
                        new StringField(group, Lang.as("来源"), "src_fp_no_", 6);
                        new StringField(group, Lang.as("目标"), "tgt_fp_no_", 6);
                        var group2 = new ColumnGroup(grid, Lang.as("应付对账单"), 10);
                        new StringField(group2, Lang.as("来源"), "src_cp_no_", 6);
                        new StringField(group2, Lang.as("目标"), "tgt_cp_no_", 6);
                        var group3 = new ColumnGroup(grid, Lang.as("付款申请单"), 10);
                        new StringField(group3, Lang.as("来源"), "src_pf_no_", 6);
                        new StringField(group3, Lang.as("目标"), "tgt_pf_no_", 6);
                        var group4 = new ColumnGroup(grid, Lang.as("付款单"), 10);
                        new StringField(group4, Lang.as("来源"), "src_ap_no_", 6);
                        new StringField(group4, Lang.as("目标"), "tgt_ap_no_", 6);
                        new StringField(grid, Lang.as("备注"), "remark_", 8);
                    }
                }

                {
                    var box = new UIGroupBox(page.getContent());
                    var grid = new DataGrid(box);
                    // The second grid holds the execution log under its own title.
                    grid.setGridTitle(Lang.as("变更执行记录"));
                    grid.setDataSet(dataOutDetail);
                    {
                        new ItField(grid);
                        new StringField(grid, Lang.as("单号"), "tb_no_", 4);
                        new RadioField(grid, Lang.as("类型"), "execute_type_", 3)
                                .add(QFConversionDetailEntity.ExecuteType.values());
                        new RadioField(grid, Lang.as("状态"), "state_", 4)
                                .add(QFConversionDetailEntity.StateEnum.values());
                        new StringField(grid, Lang.as("执行时间"), "date_", 4);
                        new StringField(grid, Lang.as("备注"), "remark_", 8);
                    }
                }
            }

            var msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Dispatches a function ID through the base form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Sets up the Excel import page: each column maps a sheet heading to a field name. Each row is
     * then handed to importExecute through the IimportExcel contract.
     */
    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);
        // The menu code is this form's ID and the function code is importExcel, which identify the
        // import task.
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        // The column keys are the field names importExecute and importData read from each row.
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("CusName_", Lang.as("客户简称"));
        page.addColumn("TBDate_", Lang.as("对账日期"));
        page.addColumn("DueDate_", Lang.as("预估收款日"));
        page.addColumn("Subject_", Lang.as("对账摘要"));
        page.addColumn("SrcTB_", Lang.as("业务单别"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));
        page.addColumn("Remark_", Lang.as("单据备注"));
        page.addColumn("Status_", Lang.as("是否生效"));
        return page.show();
    }

    /**
     * No preparation is done before rows are processed.
     */
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Imports one sheet row. It refuses service-center accounts, requires a customer name,
     * verifies the row, and imports it under a Redis lock keyed by corp, file and management
     * number. Any exception becomes a failed ImportResult with its message.
     */
    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            // Service-center accounts get a failed result without any further checks.
            if (DitengCommon.isServiceCenter(handle))
                return new ImportResult(false, 0,
                        Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"));
            var cusName = data.bind("CusName_");
            // The customer name is required before verification starts.
            if (!cusName.hasValue())
                throw new WorkingException(Lang.as("客户不能为空！"));
            // verify resolves CusCode_ into the row and throws when the source cannot be imported.
            verify(handle, data);
            // The lock key is corp, file ID and ManageNo_ joined by colons: C1:F9:M01.
            var lockKey = String.join(":", handle.getCorpNo(), data.getString("file_id_"),
                    data.getString("ManageNo_"));
            var headOut = importData(handle, data, cusName.getString(), lockKey);
            // Success reports the UID_ of the bill head written by the service.
            return new ImportResult(true, headOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            // fail() marks the result as failed for the import page.
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    /**
     * Nothing is done after all rows are processed.
     */
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception {
    }

    /**
     * Writes one row through the importExcel service under a Redis lock, reusing the bill already
     * started for the same management number. Example: rows M01/CusA and M01/CusA land on one
     * bill; a later row M01/CusB is rejected.
     */
    private DataRow importData(IHandle handle, DataRow data, String name, String key) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // 同一锁键正在导入时稍候重试
            Long lock = redis.setnx(key, "lock");
            // setnx returns 0 when the key already exists, meaning another row with the same key
            // is importing.
            if (lock == 0L) {
                // Waits 100 milliseconds and tries again.
                TimeUnit.MILLISECONDS.sleep(100L);
                return importData(handle, data, name, key);
            }
            // The lock expires after 5 seconds, so a holder that dies does not block later rows
            // for good.
            redis.expire(key, 5L);
            try {
                // A management number already seen with another customer name is rejected.
                if (items.get(data.getString("ManageNo_")) != null
                        && !items.get(data.getString("ManageNo_")).getString("CusName_").equals(name))
                    throw new WorkingException(Lang.as("同一管理编号下不允许出现不同的客户！"));
                // Head fields go to the data set head and line fields to a single appended line.
                String[] fields = { "ManageNo_", "CusName_", "TBDate_", "DueDate_", "Status_", "CusCode_" };
                String[] fieldBody = { "Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_" };
                var dataIn = new DataSet();
                // CusCode_ was written into the row by verify, so it is among the copied head
                // fields.
                dataIn.head().copyValues(data, fields);
                dataIn.append();
                dataIn.current().copyValues(data, fieldBody);
                // 同一管理编号已生成过单头时，沿用其单号
                var dr = items.get(data.getString("ManageNo_"));
                // A known management number reuses its bill number, so this row is added to that
                // bill.
                if (dr != null)
                    dataIn.head().setValue("TBNo_", dr.getString("TBNo_"));
                // getHeadOutElseThrow throws on failure, which skips the map update below.
                var headOut = FinanceServices.SvrTranCRBill.importExcel.callLocal(handle, dataIn)
                        .getHeadOutElseThrow();
                // The customer name is kept on the stored head for the check on later rows.
                headOut.setValue("CusName_", name);
                // The head is stored under its management number for later rows of the import.
                items.put(data.getString("ManageNo_"), headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                // The lock is released whether the import succeeded or failed.
                redis.del(key);
            }
        }
    }

    /**
     * Checks that a row may be imported and writes the resolved CusCode_ into it. TC sources go
     * through verifyTCStatus. Other sources resolve the customer by short name, then by full name,
     * and must appear in the unreconciled sources for that customer up to today.
     */
    private void verify(IHandle handle, DataRow data) throws DataException {
        var srcNo = data.getString("SrcNo_");
        var manageNo = data.bind("ManageNo_");
        var cusName = data.getString("CusName_");
        // The management number is required.
        if (!manageNo.hasValue())
            throw new WorkingException(Lang.as("管理编号不能为空！"));
        // The source bill type comes from SrcTB_ and picks the branch below.
        var tb = TBType.of(data.getString("SrcTB_"));
        boolean canImport;
        switch (tb) {
        // Logistics sources are checked against the cargo tables and take the customer from there.
        case TC:
            canImport = verifyTCStatus(handle, data, srcNo);
            break;
        default: {
            // 先按简称查找客户，找不到再按全称查找
            String cusCode = "";
            // Short name first, among final and enabled customers.
            EntityOne<CusInfoEntity> cus = EntityOne.open(handle, CusInfoEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("ShortName_", cusName)
                            .eq("Final_", true)
                            .eq("Disable_", false));
            // Falls back to the full name; with several matches the first one is used, and none at
            // all throws.
            if (cus.isEmpty()) {
                cusCode = EntityMany.open(handle, CusInfoEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("Name_", cusName)
                                .eq("Final_", true)
                                .eq("Disable_", false))
                        .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("客户 %s 不存在！"), cusName)))
                        .get(0)
                        .getCode_();
            } else {
                cusCode = cus.get().getCode_();
            }
            // The resolved code is written into the row that importData copies into the head.
            data.setValue("CusCode_", cusCode);
            // The source number must be among the sources still open for this customer up to
            // today.
            canImport = FinanceServices.SvrTranCRBill.selectSourceToCR
                    .callLocal(handle, DataRow.of("TBDate_To", new FastDate(), "CusCode_", cusCode))
                    .elseThrow()
                    .locate("TBNo_", srcNo);
            break;
        }
        }
        // A false result from either branch becomes one message naming the source number.
        if (!canImport)
            throw new WorkingException(
                    String.format(Lang.as("业务单据 %s 已导入或不满足生成对账单的条件，请检查！"), srcNo));
    }

    /**
     * Checks a logistics waybill against its cargo order and car arrangement. It throws with a
     * specific message at the first failed condition, and otherwise writes the order's customer
     * into the record and returns true.
     */
    public boolean verifyTCStatus(IHandle handle, DataRow record, String TBNo_)
            throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        // Reads the statuses and the customer code from the joined rows.
        ds.add("select co.cargo_no_,co.cargo_status_,co.settle_status_,ac.delivery_status_,ac.arrange_car_status_,");
        ds.add("co.cus_code_,ac.review_status_,ac.bill_cr_no_ from %s co", "p_cargo_order");
        // The join is on corp and cargo number, and the filter is this corp and the given waybill
        // number.
        ds.add("inner join %s ac on ac.corp_no_=co.corp_no_ and ac.cargo_no_=co.cargo_no_", "p_arrange_car");
        SqlWhere where = ds.addWhere();
        where.eq("co.corp_no_", handle.getCorpNo()).eq("ac.tb_no_", TBNo_).build();
        // Read-only query; only the first matching row is examined below.
        ds.openReadonly();
        // No row means the waybill number is unknown for this corp.
        if (ds.eof()) // 找不到运单
            throw new WorkingException(String.format(Lang.as("找不到物流运单 %s 请检查单号是否正确！"), TBNo_));
        // cargo_status_ must be 3.
        if (ds.getInt("cargo_status_") != 3)
            throw new WorkingException(String.format(Lang.as("物流订单 %s 未生效！不合理的运单 %s"), ds.getString("cargo_no_"), TBNo_));
        // delivery_status_ must be 4.
        if (ds.getInt("delivery_status_") != 4)
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未完成！无法进行对账操作！"), TBNo_));
        // arrange_car_status_ must be 1 or 4.
        if (ds.getInt("arrange_car_status_") != 1 && ds.getInt("arrange_car_status_") != 4)
            throw new WorkingException(String.format(Lang.as("物流运单 %s 不是生效状态，请检查单据！"), TBNo_));
        // review_status_ must be 1; a value of 2 gets a refused wording, and any other value the
        // unreviewed wording.
        if (ds.getInt("review_status_") != 1)
            throw new WorkingException(String.format(Lang.as("物流运单 %s %s，无法进行对账操作！"), TBNo_,
                    ds.getInt("review_status_") == 2 ? Lang.as("审核拒绝！") : Lang.as("未审核")));
        // A waybill already linked to a bill through bill_cr_no_ cannot be imported twice.
        if (ds.current().hasValue("bill_cr_no_"))
            throw new WorkingException(String.format(Lang.as("物流运单 %s 已导入生成对账单，不允许重复导入！"), TBNo_));
        // The customer comes from the cargo order, replacing anything the row held.
        record.setValue("CusCode_", ds.getString("cus_code_"));
        // Only reached when every check passed.
        return true;
    }

    /**
     * Shows the head of the bill in this page's buffer with only the remark editable, plus a
     * reason box. The change button posts through changeHead to changeDataHead.
     */
    public IPage changeCRHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("修改对账单"));// 左上角自定义新的按钮名称
        header.setPageTitle(Lang.as("变更单头"));// 自定义新的页面标题名称
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更应收对账单单头"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.changeCRHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // The bill number is set by the redirect from modify's change button.
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到对账单单号！"));
                return jspPage;
            }

            // The current head supplies every field shown on the form.
            ServiceSign callRemote = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.dataOut().message());
                return jspPage;
            }
            DataSet dsHead = callRemote.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dsHead.head());
            new StringField(form, Lang.as("对账单号"), "TBNo_").setReadonly(true);
            // The date keeps its dialog and pattern but is read-only here.
            new StringField(form, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            new StringField(form, Lang.as("客户简称"), "CusName_").setReadonly(true);
            new StringField(form, Lang.as("预估付款日"), "DueDate_").setReadonly(true);
            new DoubleField(form, Lang.as("本期应收"), "Amount_").setReadonly(true);
            new DoubleField(form, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new StringField(form, Lang.as("应收类型"), "CrBillTypeName_").setReadonly(true);
            // Remark_ is the only editable field on this form.
            new StringField(form, Lang.as("备注"), "Remark_");

            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            // changeHead receives the form ID and the target action.
            footer.addButton(Lang.as("变更"),
                    String.format("javascript:changeHead('%s', 'FrmTranCRBill.changeDataHead')", form.getId()));
            // One-shot message from a failed changeDataHead, cleared after display.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Submits a head change: the new date and remark come from the request, and the old head from
     * a fresh download. Both go to the change service with type 单据头. Success opens the created
     * change bill with a message; failure returns to changeCRHead.
     */
    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.changeCRHead");
             MemoryBuffer buffZ = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCrChange.modify")) {
            // The change reason is read from the opera parameter.
            String reason = getRequest().getParameter("opera");

            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");
            DataSet dsNewData = new DataSet();
            // The new values sit in one appended row, which is sent as JSON.
            dsNewData.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

            ServiceSign callRemote = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                buff.setValue("msg", callRemote.message());
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet dsOldData = callRemote.dataOut();

            // Besides the old and new data, the service receives the bill number, bank name, bill
            // type CR and the current bill date.
            callRemote = FinanceServices.SvrCrChange.change
                    .callLocal(this, new DataRow().setValue("tbNo", dsOldData.head().getString("TBNo_"))
                            .setValue("bankName", dsOldData.head().getString("BankName_"))
                            .setValue("changeReason", reason)
                            .setValue("newData", dsNewData.current().json())
                            .setValue("oldData", dsOldData.head().json()).setValue("tb", TBType.CR.name())
                            .setValue("tbDate", dsOldData.head().getString("TBDate_"))
                            .setValue("type", ChangeFactory.ChangeTypeEnum.单据头));

            if (callRemote.isFail()) {
                buff.setValue("msg", callRemote.message());
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet dsChange = callRemote.dataOut();
            // The success message goes to the change bill's buffer, which that page shows.
            buffZ.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this,
                    String.format("FrmCrChange.modify?tbNo=%s", dsChange.head().getString("tbNo")));
        }
    }

    /**
     * Checks whether the bill may be printed and hands it to the print page. A draft bill is
     * refused when report security is on, or when the bill type does not allow draft printing.
     * Refusals return to modify with a message; otherwise the print buffer gets bill number,
     * report class and return URL.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmTranCRBill.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCRBill.modify?tbNo=%s", tbNo);
            // 判断是否允许打印
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // Report security blocks draft printing outright.
                if (EnableReportSecurity.isOn(this)) {
                    buffM.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
                // Otherwise the CR type's option decides whether a draft may print.
                ServiceSign sign = AdminServices.TAppTBOptions.GetAllowDraftPrint
                        .callLocal(this, DataRow.of("TB_", TBType.CR.name()));
                if (sign.isFail()) {
                    buffM.setValue("msg", sign.message());
                    return new RedirectPage(this, url);
                }
                // AllowDraftPrint_ false blocks the print in the same way.
                if (!sign.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buffM.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
            }
            // The report class must be present; the modify link supplies TRptTranCR.
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buffM.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }
            // FrmSendPrint reads these three values from its buffer.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Posts a sign-off decision for one bill line to the workflow service, then returns to modify.
     * With signature sign-off on, it also sends signature, reuse and expiry values. Errors return
     * with flowIt so the same to-do stays open.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 返回链接
            String url = "FrmTranCRBill.modify";
            // 若不同意签核但无备注跳出
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // A refusal needs a remark, so isAgree 0 with an empty remark goes back with a
                // prompt.
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            DataSet dsIn = new DataSet();
            dsIn.append();
            dsIn.setValue("TBNo_", tbNo);
            dsIn.setValue("It_", it);
            // Any isAgree other than "0" counts as agreeing. TB_ is the first two characters of
            // the bill number: CR0001 gives CR.
            DataRow head = dsIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // Signature handling applies only when that option is on.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature requires the number of days it stays valid.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                // Agreeing needs a signature.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                head.setValue("expiration_time_", expirationTime);
                head.setValue("isReuse", isReuse);
                head.setValue("sign_", sign);
                head.setValue("choose", choose);
            }
            // The workflow service receives the line row and the decision in the head.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dsIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            // 写签核完标记
            buff.setValue("work_flow_", true);
            // Success leaves the flag work_flow_ in the buffer and reloads modify without flowIt.
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    /**
     * Shows the sign-off record of a bill in a page with its header hidden: bill number, subject,
     * remark and the sign-off log. It stops with a message when no number is given, the download
     * fails or the head is empty.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // The script hides the page header on load.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        // The bill number comes only from the TBNo parameter.
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入对账单号！"));
            return jspPage;
        }
        ServiceSign callRemote = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (callRemote.isFail()) {
            jspPage.setMessage(callRemote.message());
            return jspPage;
        }
        DataSet dsTranH = callRemote.dataOut();
        DataRow cdsTranH = dsTranH.head();
        // An empty head means no sign-off record exists for the bill.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        // The bill number, subject and remark pass through escapeHtml before entering the text.
        new UIText(line1).setText(String.format(Lang.as("对账单号：%s"), escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Replaces the five HTML-significant characters with entities. null yields an empty string,
     * and a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        // null returns an empty string rather than throwing, so missing fields render blank.
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
