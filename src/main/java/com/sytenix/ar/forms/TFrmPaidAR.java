/*
 * Renders and handles the web pages for receipt documents: a searchable list, an edit page,
 * several creation flows, reconciliation against sales orders and settlement lines, member-card
 * changes, workflow approval, post-effect change requests, printing, and two Excel import paths.
 * Data is fetched and saved through the FinanceServices.TAppTranAR services or a TranARRecord
 * opened on a receipt number. Pages pass state to each other through per-user MemoryBuffer entries
 * keyed by page names. For example, "TFrmPaidAR.modify" holds the current tbNo,
 * "TFrmPaidAR.append" holds a pending receipt as JSON in formData, and every page shows and then
 * clears a one-shot "msg". The fields items and count carry progress per manage number across
 * successive importExecute calls on the same instance.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.ap.queue.QueueARCashApply;
import com.sytenix.ar.entity.PaidProjectEntity;
import com.sytenix.ar.reports.TranARReport;
import com.sytenix.cash.entity.Apcashb;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.ARDetailSummary;
import site.diteng.common.admin.services.options.corp.EnableAPCashOffset;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Receipt (cash collection) page form: search panel, phone or desktop result view,
 * totals and export links.
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    /**
     * Maps each manage number of the row-by-row import to a row holding isStatus and, once the
     * first row of that number is saved, the TBNo_ of its receipt. appendAR(IHandle, DataSet)
     * fills it; importExecute and updateStatus read it. As a result, every later row with the same
     * manage number adds settlement lines to that one receipt instead of creating a new one.
     */
    private Map<String, DataRow> items = new HashMap<>();

    /**
     * Supplies the default currency for appendSave and both appendAR methods, and the
     * home-currency decimal places on the edit page, whenever a receipt does not carry its own
     * currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Queried in modify() through inProgress(project) to find out whether a queue group for this
     * receipt is still running; if one is, the queue progress page is shown instead of the editor.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    @Override
    public IPage execute() throws DataException {
        // Builds the list page: a search form at the top, then either phone cards or a desktop
        // grid of results, and finally a toolbar with the amount total, custom links and export
        // links. Any failure of the search service stops the build right after the form and shows
        // its message.
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("收款单"));

        UIFooter footer = page.getFooter();
        // Both footer buttons lead into the creation flows: append opens the single-receipt form
        // and importExcel opens the older spreadsheet import.
        footer.addButton(Lang.as("增加单据"), "TFrmPaidAR.append");
        footer.addButton(Lang.as("导入收款单"), "TFrmPaidAR.importExcel");

        // This buffer is keyed by user and "TFrmPaidAR". It keeps the last search values between
        // visits and carries a one-shot "msg" that other actions leave for this page. The
        // try-with-resources closes it when the page has been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR")) {
            page.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 搜索条件
            DataRow current = new DataRow();
            // Defaults for a first visit: both date bounds are today and Status_ is "-2". Values
            // read later by readAll from the request or buffer take the place of these where
            // present.
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(page.getContent());
            search.action("TFrmPaidAR");
            search.buffer(buff);
            search.dataRow(current);

            // On phones the optional search blocks start hidden; on desktop the user can choose
            // which to show. Each layout gets its own template id ("_execute_search" or
            // "_execute_search_pc"), so the saved configurations of the two stay apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)).display(display);
            // The date range is fixed in place and required. Its pattern only accepts the
            // four-two-two digit form with dashes, which matches how dates are written elsewhere
            // in this class.
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "ObjCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getString(Lang.as("账户名称"), "BankName_").dialog("showsaBankNameDialog")).display(display);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            search.addBlock(style.getString(Lang.as("备注"), "Remark_")).display(display);
            // The three options are sent to the search service as the strings "", "false" and
            // "true", meaning all categories, wholesale and retail. These are the same values
            // IsBE_ holds on the edit page.
            FormStringField isBE = style.getString(Lang.as("销售类别"), "IsBE_");
            isBE.toMap("", Lang.as("所有类别"));
            isBE.toMap("false", Lang.as("批发"));
            isBE.toMap("true", Lang.as("零售"));
            search.addBlock(isBE).display(display);
            // The user types the amount range as free text, lower bound and upper bound separated
            // by a tilde. The text is split apart below before the search service is called.
            search.addBlock(style.getString(Lang.as("金额范围"), "OriAmount")
                    .placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);

            // 插入自定义查询内容
            if (Application.containsBean(ARAPSearchCondition.class)) {
                // An optional bean that adds site-specific search blocks. It is used only when the
                // application context contains it and returns a non-null instance. The same check
                // decides elsewhere whether a ManageNo_ column is added.
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }

            // loadConfig comes first so any saved block layout is applied. readAll then fills the
            // form row from the request (the "submit" flag) and the buffer. Both must run after
            // every block is added, or the missing fields would not be read.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 根据查询条件从服务中心取数据
            DataRow headIn = new DataRow();
            // The search row is copied so the split bounds added below go only into the service
            // input and never back into the form or its buffer.
            headIn.copyValues(search.dataRow());
            // 处理金额
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            // Splits the range at the tilde. "100 ~ 500" gives "100 " and " 500", which are
            // trimmed into OriAmount_From 100 and OriAmount_To 500. A value without a tilde, such
            // as "100", splits into one part, so no bounds are set and only the raw OriAmount text
            // is passed on.
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // A failed search returns the page with just the form and the error message. No grid,
            // totals or export links are built, because they all need dataOut or the service id.
            ServiceSign svr = FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a card layout built with VuiChunk blocks. Desktops get a DataGrid whose
            // optional columns the user can manage.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The URL lambdas read dataOut.getString at the time they are called, not when
                // they are built. Each card's link therefore takes its tbNo from whatever record
                // dataOut is positioned on when that card is rendered.
                block1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmPaidAR.modify");
                    url1.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url1.getUrl();
                }));

                VuiBlock3201 row2 = new VuiBlock3201(chunk);
                row2.slot0(style2.getCustomString(Lang.as("收款日期"), "TBDate_", () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                row2.slot1(style1.getString(Lang.as("客户简称"), "ObjName_").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("CusInfo");
                    url1.putParam("code", dataOut.getString("ObjCode_"));
                    url1.putParam("url", dataOut.getString("simpleName"));
                    return url1.getUrl();
                }));
                row2.slot2(style1.getString(Lang.as("会员简称"), "CardName_").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("VipInfo");
                    url1.putParam("code", dataOut.getString("CardNo_"));
                    return url1.getUrl();
                }));

                VuiBlock3201 row3 = new VuiBlock3201(chunk);
                row3.slot0(style1.getString(Lang.as("主责业务"), "CusSalesName").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("UserInfo");
                    url1.putParam("code", dataOut.getString("CusSalesCode"));
                    return url1.getUrl();
                }));
                row3.slot1(style1.getString(Lang.as("经手人"), "SalesName").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("UserInfo");
                    url1.putParam("code", dataOut.getString("SalesCode_"));
                    return url1.getUrl();
                }));
                row3.slot2(style1.getString(Lang.as("账户名称"), "BankName_"));

                VuiBlock3201 row4 = new VuiBlock3201(chunk);
                row4.slot0(style1.getNumber(Lang.as("金额"), "Amount_"));
                row4.slot1(style1.getNumber(Lang.as("印数"), "PrintTimes_"));
                row4.slot2(style1.getBoolean(Lang.as("冲账"), "Offset_"));

                VuiBlock3201 row5 = new VuiBlock3201(chunk);
                row5.slot0(style1.getBoolean(Lang.as("冲账完成"), "OffsetStatus_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                ItField itField = new ItField(grid);
                TBNoFieldNew tbNo = new TBNoFieldNew(grid, Lang.as("收款单号"), "TBNo_", "Status_");
                tbNo.setShortName("");
                // Prints the receipt number as a link to the edit page, followed by a marker when
                // the record's ToBill_ state calls for one. For "in transfer" a second link reuses
                // the same URL plus a toBill parameter, which modify() checks against the queue.
                // For "abnormal document" the marker links to FrmTaskFailedList for that number
                // and opens in a window named after that page.
                tbNo.createText((record, field) -> {
                    UrlRecord ur1 = new UrlRecord();
                    ur1.setSite("TFrmPaidAR.modify");
                    ur1.putParam("tbNo", record.getString("TBNo_"));
                    field.print("<a href=\"%s\">%s</a>", ur1.getUrl(), record.getString("TBNo_"));
                    if (record.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        // toBill carries ToBill_ as an integer. modify() turns it back into the
                        // enum by indexing ToBillTypeEnum.values() with it, so the two ends depend
                        // on the same ordinal order.
                        ur1.putParam("toBill", "" + record.getInt("ToBill_"));
                        field.print("<a href=\"%s\">(抛转中)</a>", ur1.getUrl());
                    } else if (record.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        ur1 = new UrlRecord();
                        ur1.setSite("FrmTaskFailedList");
                        ur1.putParam("order", record.getString("TBNo_"));
                        field.print("<a href=\"%s\" target=\"%s\">(抛转失败)</a>", ur1.getUrl(), "FrmTaskFailedList");
                    }
                });
                DateField tbDate = new DateField(grid, Lang.as("收款日期"), "TBDate_");
                CusField customer = new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                customer.createUrl((record, ur1) -> {
                    ur1.setSite("CusInfo");
                    ur1.putParam("code", record.getString("ObjCode_"));
                    ur1.putParam("url", this.getClass().getSimpleName());
                });
                VipField vipField = new VipField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
                UserField CusSalesCode = new UserField(grid, Lang.as("主责业务"), "CusSalesCode", "CusSalesName");
                UserField SalesCode = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                StringField BankName = new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                DoubleField amountField = new DoubleField(grid, Lang.as("原币金额"), "Amount_", 4);
                DoubleField oriAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                DoubleField printTimes = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                BooleanField offset = new BooleanField(grid, Lang.as("冲账"), "Offset_", 3);
                BooleanField offsetStatus = new BooleanField(grid, Lang.as("冲账完成"), "OffsetStatus_", 3);
                StringField salesArea = new StringField(grid, Lang.as("销售区域"), "SalesArea_", 6);
                DateTimeField updateDate = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                StringField ManageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                // The remark operation column does not navigate. Its URL is a javascript call that
                // toggles the hidden row tr{recNo}_1, the extra line built below for the same
                // record.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, ur1) -> {
                    ur1.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // The extra line starts with an empty cell under the first column, then shows
                // Remark_ in a cell spanning as many columns as the master line has fields. The
                // before-output hook hides this line for any record whose remark is empty.
                StringField stringField0 = new StringField(grid.getLine(1), "", "blank");
                StringField remark = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                remark.setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput((line) ->
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // Only these six columns can be shown or hidden by the user. GridColumnsManager
                // applies the layout stored under "TFrmPaidAR", which the setCustomGrid page
                // edits.
                List<AbstractField> items = new ArrayList<>();
                items.add(CusSalesCode);
                items.add(SalesCode);
                items.add(salesArea);
                items.add(updateDate);
                items.add(ManageNo);
                items.add(amountField);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPaidAR", items, true);
            }

            // 底部功能区
            UIToolbar toolbar = page.getToolBar(this);
            // 帮助提示
            PageHelp.get(toolbar, "TFrmPaidAR");

            // Totals OriAmount_ over every result row for the summary line. For example, rows of
            // 100 and 250.5 give 350.5. first() resets the cursor so the loop starts at the first
            // record whichever layout was built above.
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            // These links only make sense beside the desktop grid. The order reconciliation link
            // also needs the FrmCheckOrderBill menu to be enabled for the user.
            if (!getClient().isPhone()) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPaidAR.setCustomGrid");
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section2.addUrl().setName(Lang.as("按销售订单对账")).setSite("TFrmPaidAR.checkODToARBill");
                }
                section2.addUrl().setName(Lang.as("导入收款单(新)")).setSite("TFrmPaidAR.importExcel2");
                section2.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select")
                        .putParam("type", TBType.AR.name()).setTarget("_blank");
            }

            // Each export link passes the id of the search service and its export key, so the
            // export action can run the same search again instead of relying on the rows shown
            // here.
            UISheetExportUrl sheet = new UISheetExportUrl(toolbar);
            {
                UrlRecord url2 = sheet.addUrl();
                url2.setName(Lang.as("导出收款单"));
                url2.setSite("TFrmPaidAR.export");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            {
                UrlRecord url2 = sheet.addUrl();
                url2.setName(Lang.as("导出收款明细(旧)")).setSite("TFrmPaidAR.exportDetail");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            {
                UrlRecord url2 = sheet.addUrl();
                url2.setName(Lang.as("导出收款明细(新)")).setSite("TFrmPaidAR.exportTranDetail");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            // Shows a message left in the buffer by another action (for example appendSave or
            // setCardNo) and then clears it, so it appears only once.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 按销售对账
    public IPage checkODToARBill() {
        // Reconciles sales orders against receipts. It lists orders with their order, shipped,
        // received and fee amounts, and links through to shipment and receipt details. Results
        // appear only after the user submits the search or changes page.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.setPageTitle(Lang.as("按销售订单对账"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户销售订单冲账情况"));

        // This page has its own buffer, so its search values and messages are kept apart from the
        // main list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.checkODToARBill")) {
            // 查询条件
            var search = jspPage.createSearch(buff);
            // The form posts back to the same action, and the request-parameter check further down
            // then runs the query.
            search.setAction("TFrmPaidAR.checkODToARBill");
            var fdTbNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            fdTbNo.setAutofocus(true);
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Default window: from the first day of the current month to today. Any submitted or
            // buffered value read by readAll takes its place.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            var fdObjCode = new CodeNameField(search, Lang.as("客户简称"), "CusCode_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdObjCode.setDialog(DialogConfig.showCusDialog());
            var fdOutDateFrom = new DateField(search, Lang.as("起始交期"), "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            var fdOutDateTo = new DateField(search, Lang.as("截止交期"), "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Collection status codes sent to searchODBill as Type_: "" all, "0" awaiting
            // collection, "1" collected, "2" not shipped. The default is "0".
            var fdStatus = new OptionField(search, Lang.as("收款状态"), "Type_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待收款"));
            fdStatus.put("1", Lang.as("已收款"));
            fdStatus.put("2", Lang.as("未发货"));
            search.current().setValue(fdStatus.getField(), "0");
            var fdFinish = new OptionField(search, Lang.as("订单状态"), "Finish_");
            fdFinish.put("", Lang.as("所有"));
            fdFinish.put("0", Lang.as("未完成"));
            fdFinish.put("1", Lang.as("已完成"));
            fdFinish.put("2", Lang.as("已结案"));
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // Both parameters are read straight from the request to tell a real query (submit
            // button or page change) apart from a first visit. A first visit shows only the search
            // form.
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // search.current() is passed as the service input as it is, so every field above
                // reaches searchODBill under its own code.
                var svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var it = new ItField(grid);
                var col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                col1.setShortName("");
                var col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                var col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                var col4 = new DateField(grid, Lang.as("订单交期"), "OutDate_");
                var col10 = new StringField(grid, Lang.as("订单状态"), "FinishName", 4);
                var col9 = new StringField(grid, Lang.as("币别"), "Currency_", 4);
                var col5 = new DoubleField(grid, Lang.as("订单金额"), "Amount_");
                var col6 = new DoubleField(grid, Lang.as("出货金额"), "BCAmount_");
                // Shipped and received amounts link to showBCDetail and showARDetail, each
                // carrying the order number as ordNo.
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showBCDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                var col7 = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showARDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                var col8 = new DoubleField(grid, Lang.as("费用"), "FYAmount_");
                var opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // Remark row: a blank cell under the first column, then the remark spanning every
                // remaining master column (size minus one).
                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");// 放过前面的列
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1); // 后面的列全合併
                // Phones rebuild each record as stacked lines. On desktop the before-output hook
                // hides the remark row for every record, whatever its content.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(false);
                    });
                }
                // 合计
                var sum = new SumRecord(dataOut);
                // Sums the four money columns over the whole result set for the toolbar totals.
                sum.addField("Amount_", "ARAmount_", "BCAmount_", "FYAmount_");
                sum.run();
                var section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("订单")).setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName(Lang.as("出货")).setValue(sum.getDouble("BCAmount_"));
                new StrongItem(section2).setName(Lang.as("收款")).setValue(sum.getDouble("ARAmount_"));
                new StrongItem(section2).setName(Lang.as("费用")).setValue(sum.getDouble("FYAmount_"));
                // 引出excel
                var section3 = new UISheetExportUrl(toolbar);
                // The export link carries this search's service id and export key so exportODBill
                // can reproduce the same rows.
                section3.addUrl().setSite("TFrmPaidAR.exportODBill").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportODBill() throws WorkingException {
        // Queues an Excel export whose source page is checkODToARBill and whose action is this
        // method.
        return new ExportExcelQueue(this).export("TFrmPaidAR.checkODToARBill", "TFrmPaidAR.exportODBill");
    }

    public IPage showBCDetail() {
        // Lists the shipment lines of one sales order, taken from the ordNo request parameter, and
        // totals their OriAmount_.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", Lang.as("按订单对账"));
        header.setPageTitle(Lang.as("出货明细"));
        String ordNo = getRequest().getParameter("ordNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("订单号：%s"), ordNo);
        // The order number is the only input. A failing service returns the page with just the
        // header, help and message.
        ServiceSign svr1 = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
        var col8 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col8.setShortName("");
        var col4 = new DoubleField(grid, Lang.as("订单数量"), "ODNum_");
        var col5 = new DoubleField(grid, Lang.as("出货数量"), "Num_");
        var col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        var col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        var col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
        var line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");// 放过前面的列
        new StringField(line1, Lang.as("备注"), "Remark_");
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1); // 后面的列全合併
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col8);
            grid.addLine().addItem(col1, col4).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col7, col2).setTable(true);
        } else {
            // On desktop the remark row is hidden when Remark_ is empty and shown otherwise.
            grid.setBeforeOutput(line -> {
                line.setVisible("".equals(line.dataSet().getString("Remark_")) ? false : true);
            });
        }
        // 合计
        var sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();
        var section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    public IPage showARDetail() {
        // Lists the receipt lines linked to one sales order (ordNo parameter), with totals of
        // amount and handling fee.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", Lang.as("按订单对账"));
        header.setPageTitle(Lang.as("收款明细"));
        String ordNo = getRequest().getParameter("ordNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("订单号：%s"), ordNo);
        ServiceSign svr = FinanceServices.TAppTranAR.getDetailAR.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("收款单号"), "TBNo_");
        col1.setShortName("");
        var col2 = new DateField(grid, Lang.as("收款日期"), "TBDate_");
        var col3 = new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
        var col4 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 8);
        var col5 = new DoubleField(grid, Lang.as("收款金额"), "Amount_");
        var col6 = new DoubleField(grid, Lang.as("手续费"), "HandlingFee_");
        var col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
        // Only phones get a custom stacked layout; desktop keeps the default column order in which
        // the fields were created.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col7);
        }
        // 合计
        var sum = new SumRecord(dataOut);
        sum.addField("Amount_", "HandlingFee_");
        sum.run();
        var section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
        new StrongItem(section2).setName(Lang.as("手续费")).setValue(sum.getDouble("HandlingFee_"));
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Queues an Excel export of the main list, using the search service id and key carried on
        // the export link built by execute.
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.export");
    }

    public IPage exportDetail() throws WorkingException {
        // The older detail export also names TAppTranAR.download as its download service; the
        // newer one below does not.
        return new ExportExcelQueue(this).setDownloadService(FinanceServices.TAppTranAR.download).export("TFrmPaidAR",
                "TFrmPaidAR.exportDetail");
    }

    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.exportTranDetail");
    }

    /**
     * Counts how many rows of the current import are still unprocessed for each manage number.
     * importExecute fills it on its first call from the whole import dataset and counts it down,
     * so it can tell when a row is the last one of its group.
     */
    private Map<String, Long> count;

    /**
     * Escapes the five HTML-sensitive characters so a value can sit in element text or inside
     * single- or double-quoted attributes. For example O'Neil & Co becomes O&#39;Neil &amp; Co.
     * Null yields an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Opens one receipt for viewing or editing. Most of the page comes from CustomModifyDocument,
     * configured with the service names set after the anonymous class and specialised by its
     * overridden hooks.
     */
    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        String toBill = this.getRequest().getParameter("toBill");
        String tbNo = this.getRequest().getParameter("tbNo");
        // Only when both tbNo and toBill are present and toBill indexes the "in transfer" constant
        // does it check the queue first. A non-numeric toBill throws NumberFormatException, and a
        // number outside the enum's range throws ArrayIndexOutOfBoundsException.
        if (!Utils.isEmpty(tbNo) && !Utils.isEmpty(toBill) && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
            //判断是否处于队列中
            BillSource bean = SpringBean.get("billSource" + TBType.AR.name(), BillSource.class);
            // The BillSource bean is looked up by the name "billSource" followed by the AR type
            // name. It turns the receipt number into the project key under which queue groups are
            // tracked.
            String project = bean.getProject(this, tbNo, TBType.AR);
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            // While a queue group for the receipt is still running, the user is sent to the queue
            // progress page instead of an editor whose data may still change.
            if (groupRecordOpt.isPresent()) {
                UICustomPage page = new UICustomPage(this);
                UIHeader head = page.getHeader();
                head.setPageTitle(Lang.as("修改收款单"));
                head.addLeftMenu("TFrmTranAR", Lang.as("收款单"));

                //跳转到队列展现页面
                return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
            }
        }
        // Read once here and captured by the anonymous class, so the head form adds the accounting
        // subject field only when account books are enabled for the corp.
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        // The anonymous subclass supplies this document's parts through the overridden hooks
        // below. Inside it, this refers to the anonymous object, so the form's own members are
        // reached through TFrmPaidAR.this.
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            // Loads the edit page scripts and starts them with the document's status ordinal and
            // the user's auto-save interval from TranAutoSave.
            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
                this.jspPage.addScriptFile("js/layer/layer.js");
                DataRow headRow = search.current();
                TBStatusEnum status = headRow.getEnum("Status_", TBStatusEnum.class);
                this.jspPage.addScriptCode((html) -> {
                    html.println("page_main(%s);", status.ordinal());
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            // Builds the head fields. Which fields are editable depends on the sales category,
            // enabled menus and corp options.
            @Override
            public void initHeadFields(UIFormHorizontal search) throws WorkingException, DataValidateException {
                new StringField(search, Lang.as("收款单号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.AR.name()).setHidden(true);
                CodeNameField col1 = new CodeNameField(search, Lang.as("客户简称"), "ObjCode_").setNameField("ObjName_");
                VipField col2;
                // Retail receipts (IsBE_ true) label the member field as a link to searchVipInfo
                // for changing the card. Wholesale receipts keep a plain label and instead open
                // the customer dialog on the customer field.
                if (dataOut().head().getBoolean("IsBE_")) {
                    col2 = new VipField(search, String.format("<a href=\"TFrmPaidAR.searchVipInfo\">%s</a>", Lang.as("变更会员")), "CardNo_", "CardName_");
                } else {
                    col2 = new VipField(search, Lang.as("会员简称"), "CardNo_", "CardName_");
                    col1.setDialog(DialogConfig.showCusDialog(), "true");
                }
                col2.setReadonly(true);
                new StringField(search, Lang.as("收款摘要"), "Subject_");
                new DateField(search, Lang.as("收款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new DateField(search, Lang.as("应收日期"), "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                DoubleField fdOriAmount = new DoubleField(search, Lang.as("总金额"), "OriAmount_");
                fdOriAmount.setReadonly(true);
                //判断是否启用币别菜单
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    //外币小数位
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    Optional<CurrencyHeadEntity> fc1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut().head().getString("Currency_"));
                    int point1 = fc1.map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    //本位币小数位
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    // Inside the anonymous class the outer field is reached explicitly as
                    // TFrmPaidAR.this.currencyRate.
                    Optional<CurrencyHeadEntity> fc2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, TFrmPaidAR.this.currencyRate.getDefaultCurrency(this));
                    int point2 = fc2.map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                }

                new StringField(search, Lang.as("账户名称"), "BankName_").setReadonly(true).setDialog("showsaBankNameDialog");
                //「现金流量」、「冲抵账款」
                new CodeNameField(search, Lang.as("现金流量"), "CashCode_").setNameField("CashName_").setDialog("showCashFlowDialog").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("冲抵账款"), "Offset_");
                if (isEnableAccBook) {
                    new CodeNameField(search, Lang.as("会计科目"), "AccCode_").setNameField("AccName_").setDialog("showAccountEditDialog");
                }
                new OptionField(search, Lang.as("销售类别"), "IsBE_")
                        .put("false", Lang.as("批发"))
                        .put("true", Lang.as("零售"))
                        .setReadonly(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new CodeNameField(search, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
                new BooleanField(search, Lang.as("冲账完成"), "OffsetStatus_");
                // The lock flag is offered only when the ARDetailSummary option is on, the same
                // option that sends new receipts through createARPool.
                if (ARDetailSummary.isOn(this)) {
                    new BooleanField(search, Lang.as("锁定不自动冲帐"), "LockOffset_");
                }
                // Settlement number, update user, creator and main salesperson are shown for
                // reference only; none of them can be edited here.
                new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
                new StringField(search, Lang.as("主责业务"), "SalesName_").setReadonly(true);
            }

            // Builds the line grid. Nearly every editable column turns read-only unless the
            // document is still a draft, and the phone layout is assembled by hand at the end.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status1, OperaField fdDelete) {
                // status1 is used as an index into TBStatusEnum.values(), so it must be a valid
                // ordinal.
                TBStatusEnum status = TBStatusEnum.values()[status1];
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 25);
                // Subject, amount, account, auxiliary and fee cells can only be edited while the
                // document is a draft (未生效); any other status shows them read-only.
                col1.setReadonly(status != TBStatusEnum.未生效);
                DoubleField col2 = new DoubleField(grid, Lang.as("收款金额"), "Amount_", 5);
                // Each change to a line amount calls the page script onGridEdit().
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(status != TBStatusEnum.未生效);
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    new StringField(grid, Lang.as("订单编号"), "ODNo_", 5).setReadonly(true);
                }
                StringField col4 = new StringField(grid, Lang.as("冲账单号"), "SrcNo_", 8);
                DoubleField col5 = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_", 5);
                StringField accCode = new StringField(grid, Lang.as("科目代码"), "AccCode_", 0);
                accCode.setReadonly(status != TBStatusEnum.未生效);
                accCode.setShortName("");
                StringField accName = new StringField(grid, Lang.as("科目名称"), "AccName_", 6);
                accName.setReadonly(status != TBStatusEnum.未生效);
                StringField objCode = new StringField(grid, Lang.as("辅助代码"), "ObjCode_", 0);
                objCode.setReadonly(status != TBStatusEnum.未生效);
                objCode.setShortName("");
                StringField objName = new StringField(grid, Lang.as("辅助核算"), "ObjName_", 6);
                objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
                objName.setReadonly(status != TBStatusEnum.未生效);
                // The account dialog receives the code field and the comma-joined names of the
                // auxiliary code and name fields ("ObjCode_,ObjName_"), so the script can clear
                // the auxiliary pair when the account changes.
                String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
                accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
                StringField drCr = new StringField(grid, Lang.as("方向"), "DrCr_", 4);
                // The debit/credit cell shows plain escaped text when the document is not a draft.
                // On a draft it renders an input whose id holds the record number and whose
                // data_code_ holds the line's account code; both values are escaped because they
                // sit inside single-quoted attributes.
                drCr.createText((record, html) -> {
                    if (status != TBStatusEnum.未生效) {
                        html.print("%s", escapeHtml(record.getString("DrCr_")));
                    } else {
                        html.print("<input");
                        html.print(" id='DrCr_%s'", record.dataSet().recNo());
                        html.print(" value='%s' data_code_='%s'", escapeHtml(record.getString("DrCr_")),
                                escapeHtml(record.getString("AccCode_")));
                        html.print(" style='border: 1px solid #dcdcdc;'");
                        html.print(" type='text' name='DrCr_' autocomplete='off'");
                        html.print(">");
                    }
                });
                StringField col9 = new StringField(grid, Lang.as("对账单号"), "CRNo", 8);
                // The settlement cell is filled only when CRNo_ has a value. It shows
                // "CRNo_-CRIt_" as a link to that settlement in a new window, so a line with
                // settlement A1 and item 3 shows A1-3.
                col9.createText((ds, html) -> {
                    if (ds.hasValue("CRNo_")) {
                        html.println("<a href=\"FrmTranCRBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
                                escapeHtml(ds.getString("CRNo_")),
                                escapeHtml(ds.getString("CRNo_")),
                                escapeHtml(ds.getString("CRIt_")));
                    }
                });
                DoubleField col3 = new DoubleField(grid, Lang.as("手续费"), "HandlingFee_", 4);
                col3.setReadonly(status != TBStatusEnum.未生效);
                StringField col6 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
                StringField col7 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
                StringField col8 = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);
                // A manage number column appears only when the optional ARAPSearchCondition bean
                // exists, the same condition used by the list search.
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 8);
                }
                //定义删除按钮
                DataSet dataOut = grid.dataSet();
                // Counts the lines whose Amount_ is non-zero, for the delete rule below.
                long arCount = dataOut.records().stream().filter(ds -> ds.getDouble("Amount_") != 0).count();
                if (status == TBStatusEnum.未生效) {
                    //删除按钮
                    fdDelete.createUrl((record, url) -> {
                        //冲账金额，收款金额不为0
                        if (record.getDouble("BillAmount_") != 0 ||
                                (record.getDouble("Amount_") != 0 && arCount > 1)) {
                            // A delete link is drawn for a line with a non-zero settlement amount,
                            // or with a non-zero receipt amount while more than one such line
                            // exists. For example, with amounts 100, 0 and 50 and no settlement
                            // amounts, arCount is 2, so the two amount lines get links and the
                            // zero line does not. With 100 as the only amount line, it gets none.
                            url.setSite(String.format("javascript:deleteAlter('TFrmPaidAR.deleteBody',%s,'',deleteCall)", record.getInt("It_")));
                        }
                    });
                    // The delete column is added to the grid only for drafts, so effective or
                    // voided documents never show it.
                    grid.addComponent(fdDelete);
                }

                new StringField(grid, Lang.as("结账单号"), "CRNo_");
                new StringField(grid, Lang.as("结账单序"), "CRIt_");
                OperaField fdOpera = null;
                // On effective documents each line without a source number SrcNo_ gets an
                // operation link to changeARDetail, carrying its TBNo_ and It_. Lines with a
                // source number get no link.
                if (status == TBStatusEnum.已生效) {
                    fdOpera = new OperaField(grid);
                    fdOpera.setWidth(3);
                    fdOpera.setShortName("");
                    fdOpera.createUrl((record, url) -> {
                        if (Utils.isEmpty(record.getString("SrcNo_"))) {
                            url.setSite("TFrmPaidAR.changeARDetail");
                            url.putParam("TBNo_", record.getString("TBNo_"));
                            url.putParam("It_", record.getString("It_"));
                        }
                    });
                }

                // Phones replace the subject, amount and fee cells with inputs. Each input carries
                // the line number as JSON in data-amount_ (for example {"It_":"2"}) and calls
                // onGridEdit_phone as the user types.
                if (TFrmPaidAR.this.getClient().isPhone()) {
                    col1.createText((record, html) -> {
                        String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        html.println(input, escapeHtml(record.getString("Subject_")), JsonTool.toJson(map));
                    });
                    col2.createText((record, html) -> {
                        String input = "<input type='text' role='Amount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        html.println(input, record.getDouble("Amount_"), JsonTool.toJson(map));
                    });
                    col3.createText((record, html) -> {
                        String input = "<input type='text' role='HandlingFee_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        html.println(input, record.getDouble("HandlingFee_"), JsonTool.toJson(map));
                    });
                    //设置本体是否table样式
                    if (status == TBStatusEnum.未生效) {
                        // Only drafts put the delete column on the first phone line, matching the
                        // desktop rule above.
                        grid.addLine().addItem(it, col1, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col8).setTable(true);
                    grid.addLine().addItem(col7, col9).setTable(true);
                }
                // Returns null, so no operation field is handed back to the caller; the change
                // link above is already attached to the grid.
                return null;
            }

            // Footer buttons depend on status. Drafts can add a line and, when offsetting, import
            // settlement lines through selectCR. Effective documents can start a new receipt.
            // Documents sent for approval get the workflow buttons, which post to
            // TFrmPaidAR.check.
            @Override
            public void initBottom(UIFooter footer, Integer status1, DataSet dataSet) {
                TBStatusEnum status = TBStatusEnum.values()[status1];
                if (status == TBStatusEnum.未生效) {
                    footer.addButton(Lang.as("增加"), "javascript:appendAR('Subject_')");
                    // The settlement import button passes the customer and receipt number.
                    // selectCR then works in "existing document" mode and offers Save instead of
                    // Next.
                    if (dataOut().head().getBoolean("Offset_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPaidAR.selectCR").putParam("cusCode", dataOut().head().getString("ObjCode_"))
                                .putParam("tbNo", dataOut().head().getString("TBNo_"));
                        footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
                    }
                }

                if (status == TBStatusEnum.已生效) {
                    footer.addButton(Lang.as("增加单据"), "TFrmPaidAR.append");
                }

                // flowIt and tbNo come from the request so the workflow buttons act on the
                // approval step the user opened.
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");
                if (status == TBStatusEnum.已送签) {
                    WorkflowConfig.addWorkflowButton(
                            this, tbNo, flowIt, footer, null, "TFrmPaidAR.check");
                }
            }

            // Left empty, so this document adds nothing of its own to the edit buffer.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
            }

            // Help lines for the edit page: editing and viewing, the department code needed for
            // handling fees, and how the offset-complete flag behaves.
            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                // 描述
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("可修改、查看收款单"));
                help.addLine(Lang.as("若填写手续费，请先在系统参数维护默认银行费用部门代码，当手续费不为0，生效时会将手续费生成费用单"));
                help.addLine(Lang.as("冲账完成：若有导入冲账明细，则自动勾选，生效会自动生成应收对账单，若不勾选，则可以到<收款单冲账作业>中继续进行冲账作业，并标识冲账完成。"));
            }

            // Fills the totals line: the document total, the customer's receivable balance and,
            // when settled, the remaining amount.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 获取状态
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                // cusCode and tbNo are read together because both the receivable service call and
                // the Redis key below need them.
                String cusCode = dataOut.head().getString("ObjCode_");
                String tbNo = dataOut.head().getString("TBNo_");
                //总金额
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section).setName(Lang.as("总金额")).setValue(totalAmount).setId("totalAmount");
                //应收账款
                ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of(
                        "CusCode_", cusCode
                ));
                // If the receivable lookup fails, the message is shown and the rest of the totals
                // line is skipped.
                if (svr.isFail()) {
                    this.jspPage.setMessage(svr.message());
                    return;
                }
                // The service reports the receivable with the opposite sign, so it is negated for
                // display. A returned -1200 is shown as 1200.
                double arAmount = -svr.dataOut().head().getDouble("ARAmount_");//svr接口返回-arAmount,故加-
                // A cached value under "corp-customer-receipt", for example "C-K1-R9", takes the
                // place of the service figure whenever that key holds a non-empty string.
                String redisAmount = Redis.getValue(String.join("-", this.getCorpNo(), cusCode, tbNo));
                if (!Utils.isEmpty(redisAmount)) {
                    arAmount = Double.parseDouble(redisAmount);
                }
                UIComponent line5 = new UIComponent(section);
                // The remaining amount that follows is added only for effective documents whose
                // offset is marked complete.
                new StrongItem(line5).setName(Lang.as("应收账款")).setValue(arAmount).setId("arAmount");
                //未冲金额
                if (status == TBStatusEnum.已生效 && dataOut.head().getBoolean("OffsetStatus_"))
                    new StrongItem(new UIComponent(section)).setName(Lang.as("未冲金额")).setValue(dataOut.head().getDouble("RemainAmount_")).setId("remainAmount");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // 获取状态
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String tbNo = dataOut.head().getString("TBNo_");
                String cusCode = dataOut.head().getString("ObjCode_");
                // 连结操作
                UISheetUrl section = new UISheetUrl(toolbar);
                // The attachment link is offered unless the document is voided and passes the
                // status ordinal so the upload page can respect it. The approval history link
                // appears only while the document is sent for approval.
                if (status != TBStatusEnum.已作废)
                    section.addUrl().setName(Lang.as("夹带附档")).setSite("TFrmPaidAR.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
                if (status == TBStatusEnum.已送签)
                    section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                // The conversion to a receivable reduction document is offered only to one
                // specific corp number, and only for effective receipts. It opens createRB through
                // the page script.
                if ("131033".equals(getCorpNo()) && status == TBStatusEnum.已生效) {
                    section.addUrl().setName(Lang.as("转应收减少单")).setSite("javascript:createRB('%s')", tbNo);
                }
                // Sales-order import appears only for drafts when the FrmCheckOrderBill menu is
                // enabled, matching the order column in the line grid.
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status == TBStatusEnum.未生效) {
                    section.addUrl().setName(Lang.as("导入销售订单")).setSite("TFrmPaidAR.selectOD").putParam("cusCode", cusCode).putParam("tbNo", tbNo);
                }

                // Accounting links need execute rights on acc.data.input as well as an effective
                // document.
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    // Without a voucher number (ToAccNo_) the link opens the source-records page
                    // for this receipt's own date. With one, it opens the voucher; "-1" is
                    // appended to the number before it is passed as tbNo.
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        //查看来源记录
                        UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.AR.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url3);
                    } else {
                        UrlRecord url3 = section.addUrl();
                        url3.setName(Lang.as("查看会计凭证"));
                        url3.setSite("TFrmAccBook.modify");
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // Excel export of the single document is offered for any status except voided.
                if (head.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已作废)
                    section.addUrl().setName(Lang.as("导出到Excel")).setSite("TFrmPaidAR.exportSingleAR");
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // The finance income print link is added only when Status_ reads the string "1".
                // It carries the export service and key plus the report class names that sendPrint
                // forwards.
                if ("1".equals(head.getString("Status_"))) {
                    UrlRecord url2 = section.addUrl();
                    url2.setName(Lang.as("财务收入报表"));
                    url2.setSite("TFrmPaidAR.sendPrint");
                    url2.putParam("service", export.getService());
                    url2.putParam("key", export.getKey());
                    url2.putParam("tbNo", tbNo);
                    url2.putParam("status", head.getString("Status_"));
                    url2.putParam("class", "TExportPaidAR");
                    url2.putParam("printClassName", "TRptPaidAR");
                }
            }
        };
        // 设置表头样式
        build.setFormId("TFrmPaidAR");
        // These names tell CustomModifyDocument which TAppTranAR services to call for loading,
        // saving, changing status and workflow status.
        build.setFormName(Lang.as("收款单"));
        build.setServiceDownload("TAppTranAR.download");
        build.setServiceModify("TAppTranAR.save");
        build.setServiceUpdateStatus("TAppTranAR.update_status");
        build.setServiceWorkFlowStatus("TAppTranAR.updateFlowH_B");
        build.isNewStatusEnum();
        // 签核记录备注
        jspPage.appendContent((html) -> {
            // A hidden block that the approval script shows to collect a remark. Its confirm
            // button submits to TFrmPaidAR.check.
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
            html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmPaidAR.check\")'>%s</button>", Lang.as("确认"));
            html.println("</div>");
            html.println("</div>");
        });
        // execute() builds the page, calling the hooks defined above.
        return build.execute();
    }

    public IPage exportSingleAR() throws WorkingException {
        // The receipt number comes from the edit page's buffer, not the request, so this export
        // reflects the document last opened in modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = buff.getString("tbNo");
            return new ExportExcelQueue(this, FinanceServices.TAppTranAR.download)
                    .setFileName(String.format(Lang.as("收款单-%s"), tbNo))
                    .headIn("TBNo_", tbNo)
                    .export("TFrmPaidAR.modify", "TFrmPaidAR.exportSingleAR");
        }
    }

    /**
     * 选择订单
     *
     * @return 订单列表
     */
    public IPage selectOD() {
        // Lists one customer's sales orders as checkboxes. The chosen orders are posted to
        // appendODToAR, which adds them as lines of an existing receipt.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择订单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询收款客户对应销售订单进行冲账"));

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box targets the checkboxes named chkBoxName that the selection
        // column renders.
        footer.setCheckAllTargetId("chkBoxName");
        footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD")) {

            // The customer code comes through getValue with this page's buffer. Without one the
            // page shows a hint and stops, because every query here is limited to that customer.
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // trCheck() is the script the page uses for its row checkboxes.
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            // arNo is the receipt that chosen orders will be added to; it goes into the hidden
            // arNo field of form2.
            String arNo = jspPage.getValue(buff, "tbNo");
            // 查询字段
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.selectOD");

            // The batch cache looks up the customer's short name. getOrDefault is given the code
            // itself as the key.
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            AbstractField fdCusName = new StringField(search, Lang.as("客户简称"), "CusName").setReadonly(true);
            search.current().setValue(fdCusName.getField(), cusName);
            // The name is written to both the form row and the search buffer so it shows again
            // when the page reloads from the buffer.
            search.getBuffer().setValue(fdCusName.getField(), cusName);
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults the search window to the current calendar month; readAll may replace the
            // values.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            new StringField(search, Lang.as("单据编号"), "TBNo_");
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            OptionField fdStatus = new OptionField(search, Lang.as("状态"), "Type_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待收款"));
            fdStatus.put("1", Lang.as("已收款"));
            fdStatus.put("2", Lang.as("未发货"));
            // Collection status defaults to "0" (awaiting collection), using the same codes as
            // checkODToARBill.
            search.current().setValue(fdStatus.getField(), "0");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // 服务查询
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // The customer code is set first and the form fields are copied over it. The form has
            // no CusCode_ field of its own, so the code set here stays.
            headIn.copyValues(search.current());
            ServiceSign svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 展示查询结果
            DataSet dataOut = svr.dataOut();

            // A second form, apart from the search form, so the chosen checkboxes post to
            // appendODToAR without the search fields.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmPaidAR.appendODToAR");
            form2.addHidden("arNo", arNo);
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each checkbox value joins order number and order amount with a backtick, such as
            // "OD1`1200.0". appendODToAR splits them apart again.
            select.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s\"/>", ds.getString("TBNo_"), ds.getDouble("Amount_")));

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            DoubleField col4 = new DoubleField(grid, Lang.as("订单金额"), "Amount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("出货金额"), "BCAmount_");
            DoubleField col7 = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_");
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // Only phones get a custom stacked layout; the checkbox stays on the first line beside
            // the row number and order link.
            if (getClient().isPhone()) {
                var line = grid.addLine();
                line.addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5);
            }

            // Shows the message appendODToAR left in this page's buffer, such as import complete
            // or a save error, and then clears it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // 页面结束
        return jspPage;
    }

    /**
     * 等同于save,只是分文件展示
     *
     * @return 保存后跳转回选择订单页面
     */
    public IPage appendODToAR() {
        // Shares the selectOD buffer so it can leave its result message there before redirecting
        // back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD");
             TranARRecord obj = new TranARRecord(this)) {
            // form表单选中的 键值对
            String[] items = getRequest().getParameterValues("chkBoxName");
            // form表单收款单号
            String arNo = getRequest().getParameter("arNo");

            // getParameterValues returns null when no checkbox was ticked; the user is sent back
            // with a hint.
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要导入的订单"));
                return new RedirectPage(this, "TFrmPaidAR.selectOD");
            }

            // Opens the existing receipt named by arNo so the orders are added to its current
            // lines.
            DataSet ds = obj.open(arNo);
            for (String item : items) {
                String[] arr = item.split("`");
                var odNo = arr[0];
                // Splits each value at the backtick. A non-numeric amount part counts as 0, and a
                // value without a backtick would fail on arr[1].
                double amount = Utils.strToDoubleDef(arr[1], 0.0);
                // One line is kept per order. If an order already has a line, its amount grows:
                // 500 already on OD1 plus a ticked OD1 of 1200 gives 1700. Otherwise a new line is
                // appended with the order number and a "sales order offset" subject.
                if (ds.locate("ODNo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + amount);
                } else {
                    ds.append();
                    // The new line takes its record position as its line number. For example,
                    // appending to a document of three lines gives It_ 4.
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", Lang.as("销售订单冲账") + odNo);
                    ds.setValue("Amount_", amount);
                    ds.setValue("ODNo_", odNo);
                }
            }
            // 保存收款单 保存明细收款金额按订单编号合并
            ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, ds);
            // The whole receipt, head and lines, goes through the save service. Either outcome is
            // reported through the buffer, and the user always returns to selectOD.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("订单导入完成"));
            }
            return new RedirectPage(this, "TFrmPaidAR.selectOD");
        }
    }

    /**
     * Shows a form for turning an effective receipt into a receivable reduction document. The
     * receipt is loaded first, then the rebate ratio and adjusted amount are edited and sent to
     * confirmCreateRB by script.
     */
    public IPage createRB() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
        jspPage.addScriptFile("js/layer/layer.js");
        jspPage.addScriptCode(html -> html.println("initLabel();"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("生成应收减少单"), "javascript:confirmCreateRB();");

        // 开始制作表单
        String tbNo = getRequest().getParameter("tbNo");
        // Loads the receipt named by tbNo; a failure leaves the page with just its message.
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }

        UIFormVertical form = jspPage.createForm();
        // Copies the whole receipt head into the form first, then adds the hidden tbNo and cusCode
        // that confirmCreateRB expects.
        form.current().copyValues(svr1.dataOut().head());
        new StringField(form, "tbNo", "tbNo").setHidden(true);
        form.current().setValue("tbNo", tbNo);
        new StringField(form, "cusCode", "cusCode").setHidden(true);
        form.current().setValue("cusCode", svr1.dataOut().head().getString("ObjCode_"));

        new DoubleField(form, Lang.as("收款金额"), "OriAmount_").setReadonly(true);
        // Typing a rebate ratio calls computeAmount() in the page script; clicking the adjusted
        // amount selects its text.
        new DoubleField(form, Lang.as("返点比例"), "Scale_").setOninput("computeAmount()");
        new DoubleField(form, Lang.as("调整金额"), "AdjustAmount_").setOnclick("select();");
        new StringField(form, Lang.as("摘要"), "AdjustSubject_");
        new StringField(form, Lang.as("备注"), "AdjustRemark_");


        return jspPage;
    }

    /**
     * Answers the script's request with a ResultMessage written to the response instead of
     * returning a page. On success the message contains a link to the new reduction document.
     */
    public void confirmCreateRB() throws IOException {
        ResultMessage rm = new ResultMessage();

        String cusCode = getRequest().getParameter("cusCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String tbNo = getRequest().getParameter("tbNo");
        // An amount that is missing or not numeric becomes 0.0.
        double amount = Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0);

        DataRow headIn = new DataRow();
        // The customer code goes into DeptCode_ and the source receipt number into ManageNo_ of
        // the createRB input.
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Remark_", remark);
        headIn.setValue("ManageNo_", tbNo);
        ServiceSign svr = FinanceServices.TAppTranAR.createRB.callLocal(this, headIn);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            String rbNo = svr.dataOut().head().getString("TBNo_");
            rm.setResult(true);
            // The new number appears both as the link target and as the link text.
            rm.setMessage(String.format("%s<a href=\"TFrmPaidRB.modify?tbNo=%s\">%s</a>",
                    Lang.as("已生成应收减少单："),
                    rbNo, rbNo));
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * 导出pdf
     */
    public void exportPdf() throws IOException, DocumentException {
        // Writes the receipt as a PDF straight to the response. If the report data service fails,
        // a PDF containing only the error message is written instead.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        // The report data is requested with the receipt number and the AR document type.
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AR.name())
        ) {
            TranARReport export = new TranARReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 新增单据明细
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Adds one line to the receipt currently being edited and returns to its edit page.
        JspPageDialog jspPage = new JspPageDialog(this);
        RedirectPage page;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            // The receipt number is taken from the edit page's buffer. stopRun throws when it is
            // empty, before anything is opened.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到收款单号！"), "".equals(tbNo));
            try (TranARRecord obj = new TranARRecord(this)) {
                DataSet ds = obj.open(tbNo);
                // The new line gets the posted subject and amount. A missing or non-numeric amount
                // becomes 0.0.
                ds.append();
                ds.setValue("Subject_", getRequest().getParameter("subject"));
                ds.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0));
                // A failed append is reported through the edit buffer. The redirect below happens
                // either way.
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                }
                page = new RedirectPage(this,
                        String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
            }
        }
        return page;
    }

    /**
     * 保存收款单数据
     */
    public String saveData() throws IOException {
        // Saves changes posted by the edit page's script as JSON and answers with a ResultMessage.
        // Every check runs before the save service is called, so a rejected request changes
        // nothing.
        ResultMessage rm = new ResultMessage();

        // 读取页面提交的收款单数据
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The "data" parameter holds a JSON DataSet of the head and its lines as edited on the
        // page.
        dataSet.setJson(val);

        // 判断单号存在否
        String tbNo;
        // The receipt number comes from the edit buffer, not from the posted data, so only the
        // document opened in modify can be saved.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 获得原始收款单信息
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        // The stored document is loaded and the submitted values are merged into it, so fields the
        // page does not send keep their stored values.
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // 若修改了客户，则保存后刷新页面
        boolean changeCus = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));
        // 修改指定字段
        dataOut.head().copyValues(dataSet.head());
        // After all head values are copied, the two offset flags are set again as booleans read
        // from the submitted head.
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));
        // Only these thirteen line fields are copied from each submitted line onto the stored line
        // with the same It_; other stored line fields stay as they were.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_", "HandlingFee_", "BankAccount_", "BankNo_", "BankName_", "CRNo_", "CRIt_", "SrcNo_"))
            defs.add(code);
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));
        dataOut.head().setValue("LockOffset_", dataSet.head().getString("LockOffset_"));

        // 修改数据到业务查询
        for (dataSet.first(); dataSet.fetch(); ) {
            // Each submitted line must have numeric amount and fee values and an It_ that already
            // exists. The first failure answers with a message that names that line number.
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format(Lang.as("序%s【收款金额】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isNotNumeric(dataSet.getString("HandlingFee_"))) {
                rm.setMessage(String.format(Lang.as("序%s【手续费】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // locate has positioned dataOut on the stored line with this It_, so copyRecord
            // updates that line in place.
            dataOut.copyRecord(dataSet.current(), defs);
        }
        // The head totals are checked after the merge, so they reflect the values submitted on the
        // page.
        if (Utils.isNotNumeric(dataOut.head().getString("OriAmount_"))) {
            rm.setMessage(Lang.as("总金额不为数字，请重新输入！"));
            getResponse().getWriter().print(rm);
            return null;
        }
        if (Utils.isNotNumeric(dataOut.head().getString("Amount_"))) {
            rm.setMessage(Lang.as("原币金额不为数字，请重新输入！"));
            getResponse().getWriter().print(rm);
            return null;
        }
        // 保存收款单数据
        ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, dataOut);
        // On success the result tells the page to reload when the customer changed, since
        // customer-dependent parts of the page would otherwise be out of date.
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            if (changeCus) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 删除指定序号的单身记录
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        // Deletes one line (the it parameter) of the receipt in the edit buffer and answers with a
        // ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify");
                TranARRecord obj = new TranARRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // Stops with a DataValidateException when the buffer has no receipt number, before the
            // record is opened.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到收款单号！"), "".equals(tbNo));
            DataSet ds = obj.open(tbNo);
            // This row becomes the message queued after a successful delete: receipt number plus a
            // voided status.
            DataRow msg = DataRow.of("ARNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // The line's RFNo_ and RFIt_ are captured before the delete, because the line no
            // longer exists afterwards.
            if (ds.locate("It_", it)) {
                msg.copyValues(ds.current(), "RFNo_", "RFIt_");
            }
            if (!obj.delete(it))
                rm.setMessage(obj.getMessage());
            else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
                // Only when the deleted line referred to another document (RFNo_) is the void
                // message appended to the cash-apply queue.
                if (msg.hasValue("RFNo_")) {
                    // 有关联单号时，将作废消息加入队列
                    SpringBean.get(QueueARCashApply.class)
                            .append(this, msg);
                }
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 新增收款单
     */
    public IPage append() throws CusNotFindException, WorkingException, ServiceExecuteException {
        // Builds the form for a new receipt. The form posts to appendSave, and the code parameter
        // can prefill a customer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle(Lang.as("收款单建立"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine(Lang.as("账户名称、客户名称、收款摘要不允许为空！"));

        // Opens subject maintenance for the AR type in a new window.
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("摘要管理"))
                .setSite("TWebPaidProject.select")
                .putParam("type", TBType.AR.name())
                .setTarget("_blank");

        // This buffer holds the one-shot message that appendSave leaves when validation or saving
        // fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // 引入JavaScript方法文件
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
            // 添加字段类型小键盘方法
            jspPage.addScriptFunction(html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));
            // 执行 page_main 函数
            jspPage.addScriptCode(html -> html.println("page_main();"));

            String code = getRequest().getParameter("code");

            // The form's id "append" is what the footer's verifyFiled call uses to submit it.
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAR.appendSave");
            footer.addButton(Lang.as("下一步"), String.format("javascript:verifyFiled('%s','save')", search.getId()));

            DataRow init = search.current();
            {
                // 账户名称
                StringField fdbankName = new StringField(search, Lang.as("账户名称"),
                        "bankName");
                // The bank account can only be chosen through the dialog; typing is disabled.
                fdbankName.setShowStar(true)
                        .setPlaceholder(Lang.as("请选择银行账户"));
                fdbankName.setDialog("showsaBankNameDialog");
                fdbankName.setReadonly(true);
                // 默认收款账户
                ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                // Prefills the default bank account when the service answers; a failure simply
                // leaves the field blank.
                if (svr.isOk())
                    search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
            }

            {
                // 客户类型
                StringField fdSalesMode = new StringField(search, Lang.as("客户类型"), "salesMode");
                // The customer type is filled from the chosen customer and sent to appendSave as
                // salesMode, where "0" means wholesale.
                fdSalesMode.setReadonly(true);
            }

            {
                // 客户名称
                CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户名称"), "objCode");
                // Customer and member can only be picked through dialogs. The member dialog is
                // limited to the chosen customer once one is known.
                fdCusCode.setNameField("objName").setDialog("clickShowCusDialog");
                fdCusCode.setShowStar(true)
                        .setPlaceholder(Lang.as("请选择客戶"));
                fdCusCode.setRequired(true).setReadonly(true);
            }
            // 客户会员
            CodeNameField fdCardNo = new CodeNameField(search, Lang.as("会员简称"), "cardNo");
            fdCardNo.setNameField("cardName").setDialog("showVipCardDialog");
            fdCardNo.setReadonly(true).setShowStar(true);
            {
                // 收款摘要
                StringField fdsubject = new StringField(search, Lang.as("收款摘要"), "subject");
                fdsubject
                        .setShowStar(true)
                        .setPlaceholder(Lang.as("请输入收款摘要"));
                fdsubject.setDialog("showARAPSubjectDialog", TBType.AR.name());
                // 获取默认收款条目
                EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                        where -> where.eq("EnableAR_", true)
                                .eq("IsDefault_", true));
                // Prefills the subject from the one project that is enabled for AR and marked as
                // default, if such a project exists.
                if (open.isPresent())
                    search.current().setValue("subject", open.get().getName_());
            }

            {
                // 应收账款
                new DoubleField(search, Lang.as("应收账款"), "ARAmount_")
                        .setReadonly(true);
                // The receivable starts at 0 and is filled when a customer is known, either below
                // or through getAppendData.
                search.current().setValue("ARAmount_", 0);
            }

            {
                // 收款金额
                AbstractField fdOriAmount = new StringField(search, Lang.as("收款金额"), "oriAmount")
                        .setAutofocus(true);
                // Each change of the amount calls payAmountModify in the page script.
                fdOriAmount.setOninput("payAmountModify(this)");
            }
            {
                // 收款时间
                DateField fdTbDate = new DateField(search, Lang.as("收款日期"), "tbDate");
                fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Both the receipt date and the due date default to today.
                init.setValue(fdTbDate.getField(), new FastDate());
            }
            {
                // 应收日期
                DateField fdDueDate = new DateField(search, Lang.as("应收日期"), "dueDate");
                fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdDueDate.getField(), new FastDate());
            }

            // Currency and rate appear only when the currency menu is enabled; appendSave falls
            // back to the default currency and a rate of 1 when they are absent.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                {
                    // 币别
                    StringField fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                    fdCurrency.setReadonly(true);
                }
                {
                    // 汇率
                    DoubleField fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                    fdExRate.setReadonly(true);
                    search.current().setValue(fdExRate.getField(), 0);
                }
            }
            {
                // 经手人
                CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "salesCode");
                fdSalesCode.setNameField("salesName");
                fdSalesCode.setDialog(DialogConfig.showUserDialog());
                // The handler defaults to the signed-in user and cannot be changed here.
                init.setValue(fdSalesCode.getField(), getUserCode());
                init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
                fdSalesCode.setReadonly(true);
            }
            {
                // 收款备注
                new StringField(search, Lang.as("备注"), "remark");
            }
            {
                // 冲账
                BooleanField fdOffset = new BooleanField(search, Lang.as("冲抵应收款"), "offset");
                // Offset defaults to on. The offset-complete flag is shown, and set to on, only
                // when APCashOffset is off, because with it on appendSave moves on to settlement
                // selection instead.
                init.setValue(fdOffset.getField(), true);
                if (!EnableAPCashOffset.isOn(this)) {
                    BooleanField fdOffsetStatus = new BooleanField(search, Lang.as("冲账完成"), "OffsetStatus_");
                    init.setValue(fdOffsetStatus.getField(), true);
                }
            }

            // 判断传来的客户代码非空时，写入客户信息
            if (!Utils.isEmpty(code)) {
                // A code that matches no customer stops the page with a message instead of
                // building a form for an unknown customer.
                Optional<CusInfoEntity> findOne = EntityQuery.findOne(this, CusInfoEntity.class, code);
                if (findOne.isEmpty()) {
                    jspPage.setMessage(String.format(Lang.as("客户代码 %s 不存在"), code));
                    return jspPage;
                }
                // The customer's name, type and currency fill the form, and the member dialog is
                // limited to this customer.
                CusInfoEntity cusInfoEntity = findOne.get();
                // 客户代码
                search.current().setValue("objCode", code);
                // 客户名称
                search.current().setValue("objName", cusInfoEntity.getShortName_());
                // 客户类型
                search.current().setValue("salesMode", cusInfoEntity.getSalesMode_());
                // 客户币别
                search.current().setValue("Currency_", cusInfoEntity.getCurrency_());
                // 客户会员卡
                fdCardNo.setDialog(DialogConfig.showVipCardDialog(), code);

                // 汇率
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, cusInfoEntity.getCurrency_());
                // The rate is the currency's latest rate, or 1.0 when that currency has no record.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

                // 应收账款
                ServiceSign svrAR = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                        DataRow.of("CusCode_", code));
                if (svrAR.isOk()) {
                    // The receivable comes back negated from the service, so it is flipped and
                    // formatted with "0.##". For example, a returned -1234.567 becomes "1234.57",
                    // which is shown as the receivable and also proposed as the amount received.
                    double arAMount = -svrAR.dataOut().head().getDouble("ARAmount_");
                    search.current().setValue("ARAmount_", Utils.formatFloat("0.##", arAMount));
                    // 将收款金额默认为应收账款
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", arAMount));
                }
            }

            search.readAll();

            // 判断提示信息是否非空，不为空即在IPage中显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 返回客户的应收账款及汇率等数据
     */
    public IPage getAppendData() {
        // Answers the create page's script with JSON: the customer's receivable, the currency rate
        // and, for some corps, the customer's full name.
        JsonPage jspPage = new JsonPage(this);

        // 获得客户代码
        String cusCode = getRequest().getParameter("cusCode");
        // 获得客户币别
        String currency = getRequest().getParameter("currency");
        // A missing customer code answers with a failure result right away.
        if (Utils.isEmpty(cusCode))
            return jspPage.setResultMessage(false, Lang.as("客户代码不允许为空！"));

        // The customer record is needed only for the full name, so a missing record is accepted
        // here.
        CusInfoEntity entity = EntityQuery
                .findOne(this, CusInfoEntity.class, cusCode)
                .orElse(null);
        // 判断是否为特定帐套
        boolean isCustom = ("164003".equals(getCorpNo())
                || "214009".equals(getCorpNo())
                || "214015".equals(getCorpNo()));
        // 特定帐套返回客户全称
        if (isCustom && entity != null) {
            // Only the three corp numbers listed above receive the customer's full name.
            jspPage.put("cusName", entity.getName_());
        }

        // 汇率
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            // The rate is returned only when a currency was passed and the currency menu is
            // enabled; a currency without a record gives 1.0.
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }

        // 应收账款
        ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                DataRow.of("CusCode_", cusCode));
        if (svr.isFail())
            return jspPage.setResultMessage(false, svr.message());
        // The receivable is negated, as on the create page, so a returned -300 is sent as 300.
        jspPage.put("ARAmount_", -svr.dataOut().head().getDouble("ARAmount_"));
        return jspPage.put("result", true);
    }

    /**
     * Validates the create form, builds a receipt with one line and either saves it right away or
     * hands it to a settlement-selection step.
     */
    public IPage appendSave() throws CusNotFindException, WorkingException, DataValidateException {
        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String cardNo = getRequest().getParameter("cardNo");
        String bankName = getRequest().getParameter("bankName");
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        String oriAmount = getRequest().getParameter("oriAmount");
        String subject = getRequest().getParameter("subject");
        String offset = getRequest().getParameter("offset");
        String salesCode = getRequest().getParameter("salesCode");
        String accCode = getRequest().getParameter("accCode");
        String remark = getRequest().getParameter("remark");
        String salesMode = getRequest().getParameter("salesMode");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");
        String offsetStatus = getRequest().getParameter("OffsetStatus_");
        // TranARRecord and the append buffer are both closed by the try-with-resources on every
        // path.
        try (TranARRecord obj = new TranARRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // An empty receipt date becomes today. The date must then match the four-two-two digit
            // form; a one-digit month or day is rejected with a message.
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format(Lang.as("您的收款日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), tbDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // The due date follows the same rule as the receipt date.
            if (dueDate == null || "".equals(dueDate)) {
                dueDate = new FastDate().toString();
            }
            if (!dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format(Lang.as("您的应收日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), dueDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // An unticked checkbox is not submitted at all, so a missing offset becomes "0".
            if (offset == null) {
                offset = "0";
            }
            // The record's dataset is empty, so appending makes the single line that the amount
            // and subject below fill.
            DataSet ds = obj.dataSet();
            DataRow headIn = ds.head();
            ds.append();
            // Any customer type other than "0" counts as retail, including an empty one.
            headIn.setValue("IsBE_", !"0".equals(salesMode));
            if (objCode != null && !"".equals(objCode)) {
                headIn.setValue("ObjCode_", objCode);
            }
            if (objName != null && !"".equals(objName)) {
                headIn.setValue("ObjName_", objName);
            }
            if (cardNo != null && !"".equals(cardNo)) {
                headIn.setValue("CardNo_", cardNo);
            }
            if (bankName != null && !"".equals(bankName)) {
                headIn.setValue("BankName_", bankName);
            }
            if (accCode != null && !"".equals(accCode)) {
                headIn.setValue("AccCode_", accCode);
            }
            if (tbDate != null && !"".equals(tbDate)) {
                headIn.setValue("TBDate_", tbDate);
            }
            if (dueDate != null && !"".equals(dueDate)) {
                headIn.setValue("DueDate_", dueDate);
            }
            if (oriAmount != null && !"".equals(oriAmount)) {
                headIn.setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
                ds.setValue("It_", 1);
            }
            // With no handler given, the current user becomes the handler.
            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            } else {
                headIn.setValue("SalesCode_", getUserCode());
            }
            // 银行账户已设定有效会计科目时优先使用，否则按银行名称取科目
            String bankName1 = getRequest().getParameter("bankName");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    where -> where.eq("Name_", bankName1));
            // The bank's own account code is used when it exists as an account. Otherwise, and
            // also when the bank has no code, FinanceTools.getBankAccCode derives one from the
            // bank name. In every case this takes the place of any accCode set from the request
            // above.
            if (loadOne.isPresent() && !Utils.isEmpty(loadOne.get().getAccCode_())) {
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class,
                        loadOne.get().getAccCode_());
                if (!accEntityOne.isEmpty()) {
                    headIn.setValue("AccCode_", loadOne.get().getAccCode_());
                } else {
                    headIn.setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName1));
                }
            } else {
                headIn.setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName1));
            }
            if (remark != null && !"".equals(remark)) {
                headIn.setValue("Remark_", remark);
            }
            // The subject goes onto the line and onto the head.
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                headIn.setValue("Subject_", subject);
            }
            if (offset != null && !"".equals(offset)) {
                headIn.setValue("Offset_", offset);
            }
            // Currency falls back to the default currency and the rate to 1 when the form did not
            // send them.
            if (currency != null && !"".equals(currency)) {
                headIn.setValue("Currency_", currency);
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate)) {
                headIn.setValue("ExRate_", exRate);
            } else {
                headIn.setValue("ExRate_", 1);
            }
            // Final_ 0 saves the receipt as a draft.
            headIn.setValue("Final_", 0);
            // An empty offset-complete value becomes false; otherwise the submitted string is
            // stored as it is.
            headIn.setValue("OffsetStatus_", Utils.isEmpty(offsetStatus) ? false : offsetStatus);
            // The isAppend flag goes to the save services with the head.
            headIn.setValue("isAppend", true);
            // With the order menu enabled, lines with a zero amount are removed before saving.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0.0) {
                        ds.delete();
                    }
                }
            }
            // 启用冲账时先选择应收对账明细，暂存表单数据
            if (EnableAPCashOffset.isOn(this)) {
                // With cash offset enabled the receipt is not saved yet. An empty tbNo tells
                // selectCR this is a new document, and the pending receipt is kept as JSON in
                // formData.
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                // With ARDetailSummary on, createARPool picks the settlement lines itself;
                // otherwise the user chooses them on selectCR.
                if (ARDetailSummary.isOn(this)) {
                    return new RedirectPage(this, "TFrmPaidAR.createARPool");
                }
                return new RedirectPage(this, "TFrmPaidAR.selectCR");
            }
            // Without offset the receipt is saved right away. A failure returns to the form with
            // the message, and success opens the new document for editing.
            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            String tbNo = obj.dataSet().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Lets the user tick settlement lines to offset. It is used both for a new receipt, whose data
     * comes from formData, and for an existing receipt opened from its edit page.
     */
    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择应收对账明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应收对账明细"));
        jspPage.addScriptFile("js/FrmPaidAP.js");
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box targets the checkboxes named checkBoxName rendered in the
        // grid.
        footer.setCheckAllTargetId("checkBoxName");
        try (TranARRecord obj = new TranARRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
                // An empty tbNo means the pending receipt in formData; a value means an existing
                // receipt, as passed by the edit page's import button.
                String tbNo = jspPage.getValue(buff, "tbNo");
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAR.selectCR");
                // The pending receipt supplies the customer and amount first. The amount is
                // written into the search buffer as Amount_, where createAR later reads it as the
                // upper limit.
                DataSet data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, Lang.as("客户代码"), "CusCode_").setHidden(true);
                search.current().setValue("CusCode_", data.head().getString("ObjCode_"));
                search.getBuffer().setValue("CusCode_", data.head().getString("ObjCode_"));
                new StringField(search, Lang.as("收款客户"), "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));
                new StringField(search, Lang.as("收款金额"), "Amount_").setReadonly(true);
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));
                // 修改已有收款单时，以单据的数据为准
                if (!Utils.isEmpty(tbNo)) {
                    // For an existing receipt its stored customer and total take the place of the
                    // formData values, and the button reads Save instead of Next.
                    header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
                    header.addLeftMenu("TFrmPaidAR.modify", Lang.as("修改"));
                    DataRow head = obj.open(tbNo).head();
                    search.current().setValue("CusCode_", head.getString("ObjCode_"));
                    search.getBuffer().setValue("CusCode_", head.getString("ObjCode_"));
                    search.current().setValue("objName", head.getString("ObjName_"));
                    search.getBuffer().setValue("objName", head.getString("ObjName_"));
                    search.current().setValue("Amount_", head.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", head.getDouble("OriAmount_"));
                    footer.addButton(Lang.as("保存"), "javascript:appendAR('form2')");
                } else {
                    footer.addButton(Lang.as("下一步"), "javascript:appendAR('form2')");
                }
                // The end date is required and defaults to today; it is sent to the service as
                // TBDate_To.
                DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());
                new StringField(search, Lang.as("对账单号"), "TBNo_");
                new StringField(search, Lang.as("冲账单号"), "SrcNo_");
                new StringField(search, Lang.as("查询条件"), "SearchText_");
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                // readAll has filled the form row before it is used as the service input.
                search.readAll();
                // Retail receipts also pass their category and member card, so the service can
                // limit the lines to that card.
                if (data.head().getBoolean("IsBE_")) {
                    search.current().setValue("IsBE_", data.head().getBoolean("IsBE_"));
                    search.current().setValue("CardNo_", data.head().getString("CardNo_"));
                }
                ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
                // On failure the page shows the message taken from the service output.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Adds up the lines the service pre-ticked (Check_) for the starting total in the
                // footer. For example, pre-ticked lines of 200 and 150 show 350.
                double checkAmount = dataOut.records().stream().filter(row -> row.getBoolean("Check_"))
                        .mapToDouble(row -> row.getDouble("Amount_")).sum();
                UIForm form2 = new UIForm(jspPage.getContent());
                // form2 posts to createAR and carries tbNo, so createAR can tell a new receipt
                // from an existing one.
                form2.setAction("TFrmPaidAR.createAR");
                form2.setId("form2");
                form2.addHidden("tbNo", tbNo);
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it = new ItField(grid);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                        .setShortName("");
                select.createText((record, html) -> {
                    // Each checkbox value joins settlement number, line number and amount with
                    // backticks, such as "S1`2`150". createAR splits them in that order.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                            record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                    if (record.getBoolean("Check_")) {
                        html.print("checked=checked");
                    }
                    html.print("/>");
                });
                TBLinkField col1 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, Lang.as("预估收款日"), "DueDate_");
                StringField col5 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                TBLinkField col3 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
                DoubleField col4 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
                // Amounts are wrapped in an element with role 'amount' and formatted with "#.##",
                // probably for the page script that updates the total.
                col4.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                        Utils.formatFloat("#.##", record.getDouble("Amount_"))));
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                }
                StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
                // Shows up to 500 lines per page, so a long list of open settlement lines can be
                // ticked in one pass.
                grid.getPages().setPageSize(500);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5);
                    grid.addLine().addItem(col7);
                }
                if (getClient().isPhone()) {
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                // The element with id summary starts at the total of the pre-ticked lines.
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                        Utils.formatFloat("#.##", checkAmount));
                UISheetExportUrl section1 = new UISheetExportUrl(toolBar);
                // The export link carries this search's service id and key for exportCrDetail.
                section1.addUrl().setSite("TFrmPaidAR.exportCrDetail").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage exportCrDetail() throws WorkingException {
        // Queues an Excel export of the settlement lines shown on selectCR.
        return new ExportExcelQueue(this).export("TFrmPaidAR.selectCR", "TFrmPaidAR.exportCrDetail");
    }

    /**
     * The automatic counterpart of selectCR. It takes every settlement line the service pre-ticks,
     * creates the receipt when needed, imports those lines into it and opens it for editing.
     */
    public IPage createARPool() {
        try (TranARRecord obj = new TranARRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // The pending receipt stored by appendSave is read back from formData.
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);
            DataSet dataCR = new DataSet();
            // Same query as selectCR but built from the pending receipt, with today as the end
            // date and LockOffset_ set.
            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this,
                    DataRow.of("CusCode_", data.head().getString("ObjCode_"), "objName",
                            data.head().getString("ObjName_"), "Amount_", data.head().getDouble("OriAmount_"),
                            "TBDate_To", new FastDate(), "LockOffset_", true));
            // On failure the message is stored and the user goes back to the create form.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // 收集默认勾选的对账明细
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                // Keeps only the pre-ticked lines, recording their settlement number and line
                // number.
                if (dataOut.getBoolean("Check_")) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", dataOut.getString("TBNo_"));
                    dataCR.setValue("It_", dataOut.getString("It_"));
                }
            }
            String tbNo = getRequest().getParameter("tbNo");
            // Without a tbNo parameter the pending receipt is saved first as a new document with
            // offset and offset-complete both on, and its new number is used below.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                // The lines of the pending receipt are appended, then its head is copied, so the
                // new record matches what appendSave built.
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                dataSet.head().setValue("Offset_", true);
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            // Settlement lines are imported only when at least one was ticked. formData is cleared
            // only after that import succeeds.
            if (!dataCR.eof()) {
                // The settlement import finds its target receipt through ARNo_ on the head.
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr1 = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                buff.setValue("formData", "");
            }
            // Both the automatic and the manual path end on the receipt's edit page.
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Handles the settlement lines ticked on selectCR. It checks their sum against the receipt
     * amount, creates the receipt if it is new, imports the lines and opens the receipt.
     */
    public IPage createAR() {
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {

            // 读取缓存的主档信息
            String formData = buff.getString("formData");
            // The pending receipt from appendSave; for an existing receipt it is not used.
            DataSet data = new DataSet().setJson(formData);

            // 冲账单导入
            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            // Each ticked value "number`line`amount" becomes one settlement line, and the amounts
            // are summed.
            if (items != null && items.length > 0) {
                double total = 0;
                for (var item : items) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    // A non-numeric amount part adds 0 to the total.
                    total += Utils.strToDoubleDef(item.split("`")[2], 0);
                }
                // The sum is rounded to two decimals and may not exceed the Amount_ that selectCR
                // left in the buffer. For example, 300.004 and 200 round to 500.00 and pass
                // against 500, while 300.01 and 200 give 500.01 and are rejected.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", Lang.as("冲账金额不允许大于收款金额"));
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
            }


            // 若没有tbNo，代表是新增
            String tbNo = getRequest().getParameter("tbNo");
            // An empty tbNo means a new receipt, saved the same way as in createARPool before the
            // lines are imported.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                dataSet.head().setValue("Offset_", true);   //应收
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            // 有冲账单时导入到收款单
            if (!dataCR.eof()) {
                // The ticked lines are tied to the receipt through ARNo_ before importCR is
                // called.
                dataCR.head().setValue("ARNo_", tbNo);
                var svr = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                // formData is cleared only after a successful import, so a failure can be retried
                // from selectCR with the same pending data.
                buff.setValue("formData", "");
            }
            // 转到收款单修改页
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    /* =================查询会员卡=================== */
    public IPage searchVipInfo() throws WorkingException {
        // Lets the user pick another member card for the receipt being edited. Choosing a row
        // calls setCardNo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("修改收款单"));
        header.setPageTitle(Lang.as("选择会员卡号"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");

        // Two buffers are used: the edit buffer supplies the receipt number, and this page's own
        // buffer keeps search values and messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.searchVipInfo")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的收款单单号！"));
                    return jspPage;
                }
                // Clicking anywhere on a row follows that row's "Select" link. Clicks on a link
                // itself are left alone.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
                    html.println("  e.stopPropagation();");
                    html.println("  return;");
                    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    html.println("    if($(this).text() == '%s'){", Lang.as("选择"));
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });

                // 查询
                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction("TFrmPaidAR.searchVipInfo");
                StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
                fdSearchText.setAutofocus(true);
                // A customer chosen from the group links below comes in as cusCode. The page's
                // buffer is then cleared and the customer written into the search row, so the
                // previous search does not carry over.
                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                StringField fdCusCode = new StringField(search, Lang.as("零售客户"), "CusCode_");
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    search.current().setValue(fdCusCode.getField(), cusCode_buff);
                }
                OptionField fdStatus = new OptionField(search, Lang.as("使用状态"), "Status_");
                fdStatus.put("-2", Lang.as("全部有效"));
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));

                OptionField fdLevel = new OptionField(search, Lang.as("会员等级"), "Level_");
                fdLevel.put("", Lang.as("所有等级"));
                fdLevel.put("0", Lang.as("普通卡"));
                fdLevel.put("1", Lang.as("银卡"));
                fdLevel.put("2", Lang.as("金卡"));
                fdLevel.put("3", Lang.as("钻石卡"));

                StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                // At most 500 cards are loaded by default.
                search.current().setValue(fdMaxRecord.getField(), 500);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
                String searchText = fdSearchText.getString();

                String cusCode = fdCusCode.getString();
                // -2 stands for all levels here: it is the default of getInt, and no Level_ filter
                // is sent when the value is -2.
                int level = fdLevel.getInt(-2); //-2: 所有等级

                // Status defaults to -2, meaning all valid cards; text, customer and level are
                // sent only when given.
                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", fdStatus.getInt(-2)); //-2: 全部有效
                dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                if (!"".equals(searchText)) {
                    dataIn.setValue("SearchText_", searchText);
                }
                if (!"".equals(cusCode)) {
                    dataIn.setValue("CusCode_", cusCode);
                }
                if (level != -2) {
                    dataIn.setValue("Level_", level);
                }
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 查询完毕
                DataSet dataOut = svr.dataOut();

                // 列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var it = new ItField(grid);
                var col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                col1.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchVipInfo");
                });
                var col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                var col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);
                var col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
                col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));
                var col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                var col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
                var col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);
                var opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                // The select link passes the card code and its customer to setCardNo.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAR.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                });

                // 适应手机版
                if (getClient().isPhone()) {
                    // Phones put the row number, member and select link on the first line.
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");

                // 分组按钮
                var section2 = new UISheetUrl(toolbar);
                // Adds one link per retail customer from getCusList, each re-running this page for
                // that customer.
                section2.setCaption(Lang.as("客户分组"));
                for (var str : getCusList()) {
                    var url = section2.addUrl();
                    url.setName(str.getShortName());
                    url.setSite("TFrmPaidAR.searchVipInfo");
                    url.putParam("cusCode", str.getCode());
                }
                // Shows the error that setCardNo left in this page's buffer and then clears it.
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /* =================修改收款单的会员卡=================== */
    public IPage setCardNo() {
        // Saves the chosen member card, together with its customer, onto the receipt being edited.
        // Errors return to the card search; success returns to the edit page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.searchVipInfo")) {

                // The receipt number comes from the edit buffer. An empty one is reported on the
                // card search page.
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    buff2.setValue("msg", Lang.as("缓存出错，找不到要修改的收款单单号！"));
                    return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
                }
                // 下载收款单
                var svr1 = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    buff2.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
                }
                // 下载完成
                DataSet dataOut = svr1.dataOut();
                // Card and customer come from the select link built in searchVipInfo.
                String cardNo = getRequest().getParameter("cardNo");
                String cusCode = getRequest().getParameter("cusCode");
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // 设置会员卡
                dataOut.head().setValue("CardNo_", cardNo);
                // The customer's short name comes from the batch cache; getOrDefault is given the
                // customer code itself.
                dataOut.head().setValue("ObjCode_", cusCode);
                dataOut.head().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                // 申请保存
                var svr2 = FinanceServices.TAppTranAR.save.callLocal(this, dataOut);
                // A failed save is reported on the card search page so the user can pick again.
                if (svr2.isFail()) {
                    buff2.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
                }
                // 保存成功
                buff1.setValue("msg", Lang.as("会员信息修改成功，请您注意核查！"));
                // Success is reported through the edit buffer, where the edit page shows it once.
                return new RedirectPage(this, "TFrmPaidAR.modify");
            }
        }
    }

    // 获取零售客户集合
    private List<CusInfoRecord> getCusList() throws WorkingException {
        // Collects the customers shown as group links on the card search: retail mode 1, not
        // disabled, at most 10. A failing service throws WorkingException instead of returning an
        // empty list.
        List<CusInfoRecord> items = new ArrayList<>();
        var svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of(
                "SalesMode_", 1, //零售客户
                "Disable_", false, //开启
                "MaxRecord_", 10 //载入笔数10笔
        ));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        // Only code and short name are kept from each customer row.
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

//==========================================================================
//=====================为会员新增应收调整收款单================================
//==========================================================================

    public IPage append2() throws DataValidateException, WorkingException {
        // Creates an empty receivable-adjustment receipt for a member card and opens it for
        // editing. Every failure here throws instead of showing a message.
        String cardNo = getRequest().getParameter("cardNo");
        // A missing card code stops the call with a DataValidateException.
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), cardNo == null || "".equals(cardNo));

        //下载默认银行
        LocalService svrBank = new LocalService(this, PdmServices.TAppBankInfo.getDefBank.id());
        // The default bank account becomes the receipt's bank.
        if (!svrBank.exec())
            throw new WorkingException(svrBank.message());
        String defBank = svrBank.dataOut().head().getString("Name_");

        // 根据会员卡号，下载会员表信息
        LocalService svrVip = new LocalService(this, CrmServices.TAppVipCard.Download.id());
        // The card's customer becomes the receipt's customer.
        svrVip.dataIn().head().setValue("Code_", cardNo);
        if (!svrVip.exec())
            throw new WorkingException(svrVip.message());
        String cusCode = svrVip.dataOut().head().getString("CusCode_");
        String cusName = svrVip.dataOut().head().getString("CusName_");

        // 填写相关数据
        DataRow headIn = new DataRow();
        // Both dates are today, the total is 0, the current user is the handler, and the subject
        // and remark mark it as a member adjustment.
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("BankName_", defBank);
        headIn.setValue("ObjCode_", cusCode);
        headIn.setValue("ObjName_", cusName);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("OriAmount_", 0);
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("SalesCode_", getUserCode());
        headIn.setValue("Remark_", Lang.as("会员应收调整"));
        headIn.setValue("Subject_", Lang.as("应收调整"));
        // Offset is on and the category is retail, because the receipt belongs to a member card.
        headIn.setValue("Offset_", true);     //应收
        headIn.setValue("IsBE_", true);

        //保存收款单
        var svr = FinanceServices.TAppTranAR.save.callLocal(this, headIn);
        // Saves through the service and opens the new receipt by the number it returns.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        String tbNo = svr.dataOut().head().getString("TBNo_");
        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
    }

    /**
     * The older spreadsheet import. It can download a template, or read uploaded files, group
     * their rows by manage number and save one receipt per group.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));
        // A multipart form is needed for the file upload; the two hidden fields carry the value
        // "import template".
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String
                .format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：是否生效栏位中填入“是”，则导入收款单会自动生效"));
        section.addLine(Lang.as("注：冲抵账款栏位中填入“是”，则导入收款单会冲抵客户应收账款"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // Buttons are made without an owner and then attached to the form. setData("true") makes a
        // pressed button submit "true" under its id, which ImportExcel checks below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 生成js脚本
        jspPage.addScriptCode(html -> {
            // While the upload runs, the page shows a "system is importing" note in spanMsg.
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // The template id selects the column layout that ImportExcel uses for this page.
            imp.setTemplateId("TFrmPaidAR.importExcel");
            imp.init(this);
            // The exportTemplate flag writes the template to the response and returns null, so no
            // page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 开始导入数据
                DataSet dset = imp.dataSet();
                // With no file rows the user is asked to choose a file first.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Rows are grouped per manage number in a HashMap, so receipts are created in
                    // no particular order.
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        // Each uploaded file entry is read into its own DataSet of rows.
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                // The first row of a manage number supplies the head fields of its
                                // receipt. Every row, the first included, then adds one line with
                                // its subject and amount.
                                dataIn.head().copyValues(data.current(),
                                        new String[] { "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject_",
                                                "TBDate_", "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_",
                                                "OffsetStatus_" });
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("Amount_", data.getString("Amount_"));
                            dataIn.post();
                        }
                    }
                    // Each manage number is imported on its own. A failure is listed under that
                    // manage number and does not stop the other groups.
                    for (String key : items.keySet()) {
                        try {
                            appendAR(items.get(key), form);
                        } catch (Exception e) {
                            // Both the manage number and the error text are escaped, because they
                            // are placed into the page's HTML.
                            new UIText(form).setText(String.format("<p>%s</p>",
                                    String.format(Lang.as("管理编号 %s 导入失败，失败原因：%s"), escapeHtml(key),
                                            escapeHtml(e.getMessage()))));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) { // 数据校验:行 ，列
            // Column validation errors name the row as given and the column counted from 1, so an
            // error on internal column 0 reads as column 1.
            new UIText(form).setText(
                    String.format(
                            "<p>%s</p>",
                            String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1,
                                    escapeHtml(err.getMessage()))));
        } catch (Exception e) { // 其他原因
            // Any other error shows its escaped message inside the form.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Saves one receipt from one manage-number group of the older import, and makes it effective
     * if its status column says so. Each failure throws, and the caller shows it per group.
     */
    private void appendAR(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            CusNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject_");
        // Status and offset count as yes only when the cell equals the translated word for "yes".
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        boolean offset = Lang.as("是").equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String accCode = data.head().getString("accCode");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("Remark_");
        // 是否冲抵账款
        boolean offsetStatus = Lang.as("是").equals(data.head().getString("OffsetStatus_").trim());
        // checkData throws before anything is saved if the customer, card or bank does not pass.
        checkData(data);
        // 获取收款单主表数据
        DataSet body = new DataSet();
        // The lines are built in body, so head and lines go to the save service together.
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        // The card is set only when a value is present.
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        // With no salesCode in the data, the current user becomes the handler.
        if (salesCode == null || "".equals(salesCode)) {
            headIn.setValue("SalesCode_", this.getUserCode());
        } else {
            headIn.setValue("SalesCode_", salesCode);
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        headIn.setValue("Final_", 0);
        headIn.setValue("OffsetStatus_", offsetStatus);
        // checkData has already thrown for a code missing from the customer cache, so this lookup
        // is expected to find the customer.
        CusInfoEntity cusInfo = EntityQuery
                .findOne(this, CusInfoEntity.class, objCode)
                .orElse(null);
        // With the currency menu on the customer's currency is used, otherwise the default
        // currency. The rate is that currency's latest rate, or 1.0 when it has no record.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }

        double exRate = EntityQuery
                .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_)
                .orElse(1.0);
        headIn.setValue("ExRate_", exRate);
        // Only wholesale customers get IsBE_ false; every other mode counts as retail.
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() == CusInfoEntity.SalesMode.批发模式.ordinal() ? false : true);
        double oriAmount = 0;
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);
        // Saved as a draft (Final_ 0). Making it effective is a separate status update, done only
        // when the status column said yes.
        ServiceSign svr1 = FinanceServices.TAppTranAR.save.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        if (isStatus) {
            ServiceSign svr2 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        // Each imported receipt is listed on the page with its new number.
        new UIText(form)
                .setText(String.format("<p>%s:%s</p>", Lang.as("导入成功！单号为"), tbNo));
    }

    /**
     * Checks one group of the older import before saving. The customer code must exist and its
     * short name must match, retail customers need an active card of their own, wholesale
     * customers must have none, and the bank account must exist.
     */
    private void checkData(DataSet data) throws CusNotFindException, WorkingException {
        DataRow head = data.head();
        // 校验客户
        BatchCache<CusInfoEntity> cusList = EntityQuery
                .findBatch(this, CusInfoEntity.class);
        // The customer comes from the batch cache; a missing code becomes null and is reported
        // below.
        CusInfoEntity cusRecord = cusList.get(head.getString("ObjCode_")).orElse(null);

        if (cusRecord == null) {
            throw new CusNotFindException(String.format(Lang.as("客户代码：%s 不存在请核查！"),
                    head.getString("ObjCode_")));
        }
        // The short name in the file must equal the stored one exactly, so a name with different
        // spaces is rejected.
        if (!cusRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(String.format(Lang.as("客户简称：%s 和系统中的客户简称：%s 不一致，不允许导入！"),
                    head.getString("ObjName_"), cusRecord.getShortName_()));
        }
        // A retail customer needs a card number that the card search finds under that customer. A
        // card with Status_ 2 is rejected as stopped.
        if (cusRecord.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
            if (!head.hasValue("CardNo_"))
                throw new WorkingException(String.format(Lang.as("客户 %s 为零售客户，会员卡号不允许为空！"),
                        cusRecord.getShortName_()));
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this,
                    DataRow.of("Code_", head.getString("CardNo_"), "CusCode_", head.getString("ObjCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(String.format(Lang.as("客户 %s 下不存在 %s 会员卡号请核查！"),
                        head.getString("ObjName_"), head.getString("CardNo_")));
            }
            if (svr.dataOut().getInt("Status_") == 2)
                throw new WorkingException(String.format(Lang.as("会员卡 %s 为停用状态！"), head.getString("CardNo_")));
        } else {
            // A wholesale customer may not carry a card number.
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format(Lang.as("客户 %s 为批发客户，不允许存在会员卡号！"), cusRecord.getShortName_()));
            }
        }

        // 校验银行账户
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // 如果存在*符则不过滤
        if (!data.head().getString("BankName_").contains("*")) {
            // A bank name containing "*" is not sent as search text, so the lookup then runs
            // without that text filter.
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // The bank check passes as soon as the lookup returns at least one row.
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), data.head().getString("BankName_")));
        }
    }

    public IPage setCustomGrid() {
        // Opens the grid customisation page for the main list, which edits the layout that execute
        // loads through GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath("TFrmPaidAR", Lang.as("收款单"));
        page.setOwnerPage("TFrmPaidAR");
        page.setAction("TFrmPaidAR.setCustomGrid");
        page.call();
        return page;
    }

    public IPage sendPrint() {
        // Prepares a print request in the FrmSendPrint buffer and redirects there. Draft receipts
        // may be blocked first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 获取单据状态
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // Every early exit returns to the receipt's edit page, with a message in the edit
            // buffer.
            String url = String.format("TFrmPaidAR.modify?tbNo=%s", tbNo);
            // 当该状态单据为未生效时，判断是否允许打印
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // A draft is blocked when EnableReportSecurity is on. Otherwise draft printing
                // depends on the AllowDraftPrint_ setting for AR documents, and a failed lookup of
                // that setting also blocks.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidAR.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AR.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // 不允许草稿打印时，提示并返回单据页面
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            //触发打印申请
            buff.setValue("command", "printFile");
            // 单据号
            buff.setValue("tbNo", tbNo);
            // 单据打印使用的类
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            // The print service is told the document type and the head table name for this
            // receipt.
            buff.setValue("tb", TBType.AR.name());
            buff.setValue("tableName", "ARCashH");
            // 执行打印申请服务之后的跳转页面Url
            buff.setValue("lastUrl", url);

            // ---------------------------------------------------//
            // --------------------补充打印申请默认字段-------------------//
            // ---------------------------------------------------//

            ObjectMapper mapper = new ObjectMapper();
            // Extra parameters for the print service. The print class name is used as a key with
            // an empty value, and the receipt number and status go in under the lower-case keys
            // tbno and status.
            ObjectNode params = mapper.createObjectNode();
            // 请求的服务
            params.put("service", getRequest().getParameter("service"));
            // 导出的key
            params.put("exportKey", getRequest().getParameter("key"));
            // 单据打印使用的类
            params.put(getRequest().getParameter("printClassName"), "");
            // 单据号 -- 收款单使用的字段值为tbno
            params.put("tbno", tbNo);
            // 单据是否生效判定 -- 收款单使用的字段值为status
            params.put("status", status);
            // 单据所使用的类 -- 收款单使用的字段值为className
            params.put("className", getRequest().getParameter("class"));
            // The parameters are stored as a single JSON string.
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /*
     * 显示收款单的签核记录
     */
    public IPage showFlowRecord() {
        // 建立网页
        UICustomPage jspPage = new UICustomPage(this);
        // Shows the workflow history of one receipt, named by the TBNo parameter, in a page whose
        // header is hidden by script.
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // 没有头标题栏
        jspPage.addScriptCode(html -> {
            // Hides the page header, probably because the page is shown inside another page.
            html.print("$('header').hide();");
        });
        // 获取当前传入的单号
        String tbNo = getRequest().getParameter("TBNo");
        // 如果没有获取到单号
        if (tbNo == null || "".equals(tbNo)) {
            // Without a receipt number only an error message is shown.
            jspPage.setMessage(Lang.as("调用错误，必须传入收款单号！"));
            return jspPage;
        }

        // 没有错误，正常调用服务查到当前值
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        // The workflow head is loaded by receipt number; a failure shows its message.
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // 如果数据为空
        if (cdsTranH.size() == 0) {
            // An empty head row means the receipt has no approval records yet.
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        // 正常显示表单
        UISheetLine section;
        section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line;
        line = new UIComponent(section);
        UIText text = new UIText(line);
        // Receipt number, subject and remark are escaped because they are placed into the page's
        // HTML.
        text.setText(String.format(Lang.as("收款单号：%s"), escapeHtml(tbNo)));

        line = new UIComponent(section);
        text = new UIText(line);
        text.setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        line = new UIComponent(section);
        text = new UIText(line);
        text.setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        line = new UIComponent(section);
        text = new UIText(line);
        text.setText("<hr>" + Lang.as("签核记录："));

        text = new UIText(line);
        text.setText(cdsTranH.getString("Remark"));
        text = new UIText(line);
        text.setText("<hr>");
        return jspPage;
    }

    /**
     * 流程签核
     */
    public IPage check() {
        // Records an approve or reject decision on a workflow step and returns to the receipt.
        // Every error goes back with the same tbNo and flowIt, so the user stays on that step.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.modify")) {
            // Every message from this method goes under the buffer key "msg".
            String msg = "msg";
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // A rejection (isAgree "0") must come with a remark.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue(msg, Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // One line identifies the workflow step by receipt number and step number.
            DataSet dataIn = new DataSet();
            // 服务信息
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            // 构建数据集
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // 电子签名功能
            if (EnableWorkFlowSign.isOn(this)) {
                // 获取签名页面上所填header数据
                String expirationTime = this.getRequest().getParameter("expirationTime");
                // With electronic signatures on, reusing a signature needs a number of days, and
                // approving needs a signature.
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // 如果勾选使用重复签名,但是使用天数为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue(msg, Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                // 如果签核结果为同意,但是签名为空
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue(msg, Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                // The signature fields are added to the head only when signatures are on.
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // The workflow check service receives the step line and the decision head.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue(msg, svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Marks in the edit buffer that a workflow action has just finished.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    public String _call(String funcId) throws Exception {
        // Passes every named call to the base class's default handling.
        return super.callDefault(funcId);
    }

    /**
     * 变更收款单单据头
     *
     * @throws DataValidateException
     * @throws CorpNotFindException
     */
    public IPage changeARHead() throws DataValidateException, CorpNotFindException {
        // Shows a read-only copy of an effective receipt's head in which only the receipt date can
        // be changed, and asks for a reason. The change is submitted to changeDataHead.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("变更付款明细"));

        // This page's buffer supplies the receipt number (TBNo_) and any message left by
        // changeDataHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARHead")) {
            String tbNo;
            DataSet dataOut;

            // Both scripts are needed: changeHead() posts the form to changeDataHead.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

            // An empty receipt number in the buffer stops the page with a message.
            tbNo = jspPage.getValue(buff, "TBNo_");
            // 判断单号是否为空
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到收款单单号！"));
                return jspPage;
            }

            // The receipt is loaded from the service so the form shows its stored values.
            ServiceSign smartOut1 = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));

            if (smartOut1.isFail()) {
                jspPage.setMessage(smartOut1.dataOut().message());
                return jspPage;
            } else {
                dataOut = smartOut1.dataOut();
            }

            // 创建表格
            UIFormVertical vertical = jspPage.createForm();
            vertical.setCssClass("modify");
            vertical.setId("modify");
            // The form is bound directly to the loaded head row.
            vertical.setRecord(dataOut.head());
            new StringField(vertical, Lang.as("收款单号"), "TBNo_").setReadonly(true);
            new StringField(vertical, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(vertical, Lang.as("收款对象"), "ObjName_").setReadonly(true);
            new StringField(vertical, Lang.as("账户名称"), "BankName_").setReadonly(true);
            new StringField(vertical, Lang.as("收款摘要"), "Subject_").setReadonly(true);
            // 收款日期可修改
            new DateField(vertical, Lang.as("收款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(vertical, Lang.as("应付日期"), "DueDate_").setReadonly(true);
            new DoubleField(vertical, Lang.as("收款金额"), "OriAmount_").setReadonly(true);

            UIFooter footer = jspPage.getFooter();
            UIDiv div = new UIDiv(footer);
            UIText text = new UIText(div).setText(Lang.as("变更原因："));
            // The reason input sits in the footer.
            UITextBox textBox = new UITextBox(text);
            textBox.setId("Reason");

            // The button calls changeHead with the form id and the action that receives the
            // change.
            footer.addButton(Lang.as("变更"), String.format("javascript:changeHead('%s', 'TFrmPaidAR.changeDataHead')", vertical.getId()));

            // Shows a failure message left by changeDataHead once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg",""); // 消息显示过后需要清空缓存
            }
        }
        return jspPage;
    }

    /**
     * 变更提交表单
     */
    public IPage changeDataHead() throws IOException {
        // Turns a head change into a bank adjustment request. On success the user goes to the
        // adjustment document, where a success message is waiting in its buffer; on failure the
        // user goes back to changeARHead with the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmBankAdjust.modify")) {
            DataSet dataOut;
            ServiceSign smartOut;

            // 变更原因
            String Reason = getRequest().getParameter("opera");
            // 收款单号
            String tbNo = getRequest().getParameter("TBNo_");
            // 变更后日期
            String tbDate = getRequest().getParameter("TBDate_");

            // 构建新数据DataSet
            DataSet newSet = new DataSet();
            // Only the new receipt date is sent as the changed data.
            newSet.append().setValue("TBDate_", tbDate);

            // The stored receipt is loaded for its current values, which go to the change service
            // as the old data.
            ServiceSign smartOut1 = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));

            if (smartOut1.isFail()) {
                buff.setValue("msg", smartOut1.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARHead");
            }
            // oldSet holds the receipt as stored before the change.
            DataSet oldSet = smartOut1.dataOut();

            // 构建变更的数据方法
            DataRow headIn = new DataRow();
            // 变更单号
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            // 变更帐户
            headIn.setValue("bankName", oldSet.head().getString("BankName_"));
            // 变更原因
            headIn.setValue("changeReason", Reason);
            // 变更更新后的数据
            headIn.setValue("newData", newSet.current().json());
            // 变更更新前的数据
            headIn.setValue("oldData", oldSet.head().json());
            // 单据类型
            headIn.setValue("tb", TBType.AR.name());
            // 变更时间
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            // 变更类型
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

            // The change type "document head" (单据头) tells the service that head fields changed;
            // the receipt date is the only field on the head change page that can be edited.
            smartOut = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (smartOut.isFail()) {
                buff.setValue("msg", smartOut.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARHead");
            } else {
                // 调用成功 跳转到BankAdjust
                dataOut = smartOut.dataOut();
                // The success message goes to the adjustment page's buffer, and the redirect opens
                // the adjustment by the tbNo the service returned.
                buff1.setValue("msg", Lang.as("变更成功!"));
                return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut.head().getString("tbNo")));
            }
        }
    }

    /**
     * 变更明细
     *
     * @throws WorkingException
     * @throws ServiceExecuteException
     * @throws DataValidateException
     * @throws CorpNotFindException
     */
    public IPage changeARDetail() throws WorkingException, ServiceExecuteException, DataValidateException,
            CorpNotFindException {
        // Shows one line of an effective receipt with editable subject and amount, plus a reason
        // box. The change is submitted to changeData.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("变更付款明细"));

        // Receipt number and line number come from this page's buffer, filled from the line's
        // change link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARDetail");) {
            String tbNo;
            String it;
            DataSet dataOut;
            // The adjustment page's buffer is opened here but not written by this method.
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmBankAdjust.modify")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

                // Without a receipt number or a line number the page stops with a message.
                tbNo = jspPage.getValue(buff, "TBNo_");
                it = jspPage.getValue(buff, "It_");
                // 判断单号是否为空
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到收款单单号！"));
                    return jspPage;
                }
                // 判断单序是否为空
                if (Utils.isEmpty(it)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到收款单单序！"));
                    return jspPage;
                }

                // The whole receipt is loaded; the head fills the form and the lines are narrowed
                // to one below.
                ServiceSign smartOut1 = FinanceServices.TAppTranAR.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (smartOut1.isFail()) {
                    jspPage.setMessage(smartOut1.dataOut().message());
                    return jspPage;
                } else {
                    dataOut = smartOut1.dataOut();
                }

                // 创建表格
                UIFormVertical vertical = jspPage.createForm();
                vertical.setCssClass("modify");
                vertical.setId("modify");
                vertical.setRecord(dataOut.head());
                new StringField(vertical, Lang.as("收款单号"), "TBNo_").setReadonly(true);
                new StringField(vertical, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(vertical, Lang.as("收款对象"), "ObjName_").setReadonly(true);
                new StringField(vertical, Lang.as("账户名称"), "BankName_").setReadonly(true);
                new StringField(vertical, Lang.as("收款摘要"), "Subject_").setReadonly(true);
                new StringField(vertical, Lang.as("收款日期"), "TBDate_").setReadonly(true);
                new StringField(vertical, Lang.as("应付日期"), "DueDate_").setReadonly(true);
                new DoubleField(vertical, Lang.as("收款金额"), "OriAmount_").setReadonly(true);

                // 只保留当前单序的明细
                dataOut.first();
                // Deletes every line whose It_ text differs from the chosen one, so the grid shows
                // only that line. The comparison is between strings.
                while (dataOut.fetch()) {
                    if (!dataOut.getString("It_").equals(it)) {
                        dataOut.delete();
                    }
                }

                UIForm uiForm = new UIForm(jspPage.getContent());
                uiForm.setId("form2");
                // Hidden newSubject and newAmount fields are filled by the changeAR script when
                // the form is posted.
                uiForm.addHidden("newSubject", "");
                uiForm.addHidden("newAmount", "");
                DataGrid dataGrid = jspPage.createGrid(uiForm, dataOut);

                StringField It_ = new StringField(dataGrid, Lang.as("序"), "It_", 2);
                It_.setAlign("center");
                It_.setShortName("");
                StringField subject_ = new StringField(dataGrid, Lang.as("收款摘要"), "Subject_", 8);
                subject_.setReadonly(false);
                DoubleField amount_ = new DoubleField(dataGrid, Lang.as("收款金额"), "Amount_", 5);
                amount_.setReadonly(false);
                StringField bankAccount = new StringField(dataGrid, Lang.as("户名"), "BankAccount_", 4);
                StringField bankNo = new StringField(dataGrid, Lang.as("银行账号"), "BankNo_", 10);
                StringField bankName = new StringField(dataGrid, Lang.as("银行名称"), "BankName_", 9);
                // Trade status options come from Apcashb.TradeStatus.
                RadioField tradeStatus = new RadioField(dataGrid, Lang.as("交易状态"), "TradeStatus_", 5).add(Apcashb.TradeStatus.values());
                StringField tradeInfo = new StringField(dataGrid, Lang.as("交易结果"), "TradeInfo_", 6);

                if (getClient().isPhone()) {
                    // 手机版显示布局
                    dataGrid.addLine()
                            .addItem(It_, subject_);
                    dataGrid.addLine()
                            .addItem(amount_, tradeInfo)
                            .setTable(true);
                    dataGrid.addLine()
                            .addItem(bankAccount, bankNo)
                            .setTable(true);
                    dataGrid.addLine()
                            .addItem(bankName, tradeStatus)
                            .setTable(true);
                }

                UIFooter footer = jspPage.getFooter();
                UIDiv div = new UIDiv(footer);
                UIText text = new UIText(div).setText(Lang.as("变更原因："));
                UITextBox textBox = new UITextBox(text);
                textBox.setId("Reason");

                // The button passes the target action and the form id to the changeAR script.
                footer.addButton(Lang.as("变更"), String.format("javascript:changeAR('TFrmPaidAR.changeData','%s')", uiForm.getId()));

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg",""); // 消息显示过后需要清空缓存
                }
            }
        }
        return jspPage;
    }

    //账单数据变更
    public IPage changeData() throws IOException {

        // 初始数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARDetail");
             MemoryBuffer adjustBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
            // Reason, new subject and new amount come from the request; the receipt and line come
            // from the buffer.
            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");

            // Receipt number, line number, reason and amount are required, and the amount must be
            // numeric. Each failure returns to changeARDetail with a message.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到收款单单号！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isEmpty(it)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到收款单单序！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", Lang.as("原因不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", Lang.as("金额不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", Lang.as("金额必须是数字！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            // The new values of the line, sent as the changed data.
            DataSet newSet = new DataSet();
            newSet.append()
                    .setValue("Subject_", subject)
                    .setValue("Amount_", amount);

            // The stored receipt is loaded so the line's current values can be sent as the old
            // data.
            ServiceSign downloadSvr = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet dataOut = downloadSvr.dataOut();

            DataRow oldSet = new DataRow();
            // Finds the chosen line and keeps its current amount and subject. If no line matches,
            // the old data is an empty row.
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }

            // Head, line number and date of the receipt go with the old and new data.
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AR.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            // The type "document line" (单据身) marks this as a line change; changeDataHead sends
            // "document head".
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

            // On success the adjustment page's buffer gets the success message and its document
            // opens by the tbNo the service returned.
            ServiceSign adjustSvr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);

            if (adjustSvr.isFail()) {
                buff.setValue("msg", adjustSvr.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet adjustOut = adjustSvr.dataOut();
            adjustBuff.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", adjustOut.head().getString("tbNo")));
        }
    }

    public IPage importExcel2() throws Exception {
        // The newer import. The page declares the expected columns, and each row is then processed
        // through the import interface methods below.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        // Every column needed by importExecute and appendAR is declared here, including SrcNo_, on
        // which each row's settlement lookup depends.
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("ObjName_", Lang.as("客户简称"));
        page.addColumn("BankName_", Lang.as("银行账户"));
        page.addColumn("TBDate_", Lang.as("收款日期"));
        page.addColumn("DueDate_", Lang.as("应收日期"));
        page.addColumn("Remark_", Lang.as("单据备注"));
        page.addColumn("Offset_", Lang.as("冲抵账款"));
        page.addColumn("CardNo_", Lang.as("会员卡号"));
        page.addColumn("Subject_", Lang.as("收款摘要"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));
        page.addColumn("Status_", Lang.as("是否生效"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        // Processes one row of the newer import. Each row adds its settlement lines to the receipt
        // of its manage number, and the last row of a manage number may make that receipt
        // effective.
        String manageNo = data.getString("ManageNo_");

        // A row without a manage number is rejected right away, because every later step is keyed
        // by it.
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0, Lang.as("管理编号不允许为空！")).fail();
        }

        try {
            // On the first call the rows of the whole import are counted per manage number. For
            // example, three rows with M1 and one with M2 give M1 3 and M2 1.
            if (count == null) {
                count = data.dataSet().records().stream().collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            }

            DataSet dataIn = new DataSet();
            // The row's head fields and its single line (subject, amount, source number) become
            // the input for appendAR.
            dataIn.head().copyValues(data, new String[]{"ManageNo_", "ObjName_", "BankName_", "Subject_", "TBDate_",
                    "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_"});
            dataIn.append().setValue("Subject_", data.getString("Subject_"))
                    .setValue("Amount_", data.getString("Amount_"))
                    .setValue("SrcNo_", data.getString("SrcNo_"));
            // 存储收款单号UID
            int uid = appendAR(handle, dataIn);
            // 本单对照
            DataRow item = items.get(manageNo);

            /**
             * 1. 判断管理编号出现次数是否 -1 <= 0 说明最后一条数据
             * 2. 如果 true 更新状态
             * 3. 如果 false 自减次数
             */
            if (count.get(manageNo) - 1 <= 0) {
                // The last row of a manage number, whose remaining count is 1, triggers
                // updateStatus. Earlier rows only count down: M1 goes 3 to 2 to 1, and the third
                // row makes the receipt effective.
                updateStatus(handle, item);
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            // The result carries the UID_ from the settlement import, or 0 when no line was
            // imported.
            return new ImportResult(true, uid, Lang.as("导入成功"));
        } catch (Exception e) {
            // 最后一条数据且不是生效失败时，仍尝试更新收款单状态；否则自减次数
            if (count.get(manageNo) - 1 <= 0 && !e.getMessage().contains(Lang.as("生效失败"))) {
                // A failed row that is the last of its manage number still tries to make the
                // receipt effective, unless the failure was itself an effect failure. If that
                // attempt fails too, the row's own error is reported.
                try {
                    updateStatus(handle, items.get(manageNo));
                } catch (WorkingException ex) {
                    return new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else {
                // A failed row that is not the last still counts down, so the last row is still
                // recognised.
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    /**
     * 回算收款单金额并使其生效
     *
     * @param handle sess
     * @param dr     AR和状态
     */
    private void updateStatus(IHandle handle, DataRow dr) throws WorkingException {
        // Recomputes the receipt's amount and then makes it effective, but only when the manage
        // number's status column said yes and a receipt number has been recorded.
        if (dr.getBoolean("isStatus") && dr.hasValue("TBNo_")) {
            // 更新金额
            DataRow headIn = DataRow.of("TBNo_", dr.getString("TBNo_"),
                    "Status_", TBStatusEnum.已生效);

            // updateAmount runs before update_status, so the receipt's amount is recomputed before
            // it becomes effective.
            ServiceSign amountSvr = FinanceServices.TAppTranAR.updateAmount.callLocal(handle, headIn);
            if (amountSvr.isFail()) {
                throw new WorkingException(String.format(Lang.as("收款单 %s 回算金额失败，原因："), dr.getString("TBNo_")) + amountSvr.message());
            }
            // 确认生效
            ServiceSign statusSvr = FinanceServices.TAppTranAR.update_status.callLocal(handle, headIn);
            // Both failures are reported with the receipt number and the service's message.
            if (statusSvr.isFail()) {
                throw new WorkingException(String.format(Lang.as("收款单 %s 生效失败，原因："), dr.getString("TBNo_")) + statusSvr.message());
            }
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet ds, ImportFileEntity importFile, ResultMessage message) throws Exception {
    }

    /**
     * @param ds Excel 行数据
     * @return ARUID
     * @throws IllegalArgumentException err
     * @throws SecurityException        err
     * @throws WorkingException         err
     * @throws ServiceExecuteException  err
     * @throws DataValidateException    err
     */
    private int appendAR(IHandle handle, DataSet ds) throws IllegalArgumentException,
            SecurityException, WorkingException, ServiceExecuteException, DataValidateException {
        // Status yes is read from every row, but only the first row of a manage number stores it
        // in items.
        boolean isStatus = Lang.as("是").equals(ds.head().getString("Status_"));
        // The entry for this manage number tells whether a receipt already exists. The first row
        // creates the entry; later rows reuse its TBNo_.
        DataRow dr = items.get(ds.head().getString("ManageNo_"));
        String tbNo = "";
        // 记录当前管理编号是否导入和AR字段
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            items.put(ds.head().getString("ManageNo_"), dr);
        } else {
            tbNo = dr.getString("TBNo_");
        }

        // The customer is found by short name among final, enabled customers. If none matches, the
        // first customer whose full name matches is used, and if neither matches the row fails.
        String objName = ds.head().getString("ObjName_");
        CusInfoEntity cusInfo = null;

        //获取客户信息
        EntityOne<CusInfoEntity> cus = EntityOne.open(handle, CusInfoEntity.class,
                where -> where.eq("ShortName_", objName)
                        .eq("Final_", true)
                        .eq("Disable_", false));
        if (cus.isEmpty()) {
            cusInfo = EntityMany.open(handle, CusInfoEntity.class,
                            where -> where.eq("Name_", objName)
                                    .eq("Final_", true)
                                    .eq("Disable_", false))
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("客户 %s 不存在！"), objName))).get(0);
        } else {
            cusInfo = cus.get();
        }

        //获取表头信息
        String bankName = ds.head().getString("BankName_");
        // Head fields are taken from the row; salesCode and accCode are not among the columns
        // declared by importExcel2.
        FastDate tbDate = ds.head().getFastDate("TBDate_");
        FastDate dueDate = ds.head().getFastDate("DueDate_");
        boolean offset = Lang.as("是").equals(ds.head().getString("Offset_"));
        String salesCode = ds.head().getString("salesCode");
        String accCode = ds.head().getString("accCode");
        String cardNo = ds.head().getString("CardNo_");
        String remark = ds.head().getString("Remark_");

        //校验数据
        checkData(handle, ds, cusInfo);

        //构建应收单信息
        DataSet body = new DataSet();
        // Validation uses the customer found above, then the head is built in body.
        DataRow headIn = body.head();

        // The stored customer code is used, while the name is kept as written in the file.
        headIn.setValue("ObjCode_", cusInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        if (salesCode == null || "".equals(salesCode)) {
            headIn.setValue("SalesCode_", handle.getUserCode());
        } else {
            headIn.setValue("SalesCode_", salesCode);
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", ds.head().getString("ManageNo_"));
        headIn.setValue("Final_", 0);
        //启用汇率菜单时使用客户币别，否则使用默认币别
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            // Currency and rate follow the same rule as in the older import: the customer's
            // currency when the currency menu is on, otherwise the default, and a rate of 1.0
            // without a currency record.
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0D));
        // Any customer that is not wholesale counts as retail.
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() != CusInfoEntity.SalesMode.批发模式.ordinal());

        // ds_ collects the settlement lines to import; amount adds up their stored amounts.
        DataSet ds_ = new DataSet();
        double amount = 0;
        //获取明细数据
        for (ds.first(); ds.fetch(); ) {
            // Every row must carry a source number, which is the key for finding its settlement
            // line.
            if (!ds.current().hasValue("SrcNo_")) {
                throw new WorkingException(Lang.as("业务单号不允许为空！"));
            }
            String srcNo_ = ds.getString("SrcNo_");

            // Looks up final settlement lines of this corp by source number. Both values go
            // through quoteText before being placed into the quoted SQL text.
            MysqlQuery cr = new MysqlQuery(handle);
            cr.add("select TBNo_,It_,Amount_,Subject_,ARStatus_ from %s", "crbillb");
            cr.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1", quoteText(handle.getCorpNo()),
                    quoteText(srcNo_));
            cr.openReadonly();
            // A source number with no final settlement line fails the row, as does one whose first
            // line is not awaiting offset.
            if (cr.eof()) {
                throw new WorkingException(String.format(Lang.as("单据 %s 未生成对账单！"), srcNo_));
            }
            if (cr.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) != CRBillBEntity.ARStatusEnum.待冲账) {
                throw new WorkingException(String.format(Lang.as("单据 %s 已冲账！"), srcNo_));
            }
            // The settlement number and line number are copied into the import set. The subject
            // comes from the file when given, otherwise from the settlement line.
            ds_.append().copyRecord(cr.current(), new String[]{"TBNo_", "It_"});
            if (ds.current().hasValue("Subject_")) {
                ds_.setValue("Subject_", ds.getString("Subject_"));
            } else {
                ds_.setValue("Subject_", cr.getString("Subject_"));
            }
            // The receipt amount comes from the stored settlement amounts, not from the Amount_
            // column of the file.
            amount += cr.getDouble("Amount_");
        }

        //应收明细信息
        amount = Utils.roundTo(amount, -2);
        // The total is rounded to two decimals, so 0.1 plus 0.2 becomes 0.3. It becomes a single
        // "receivable registration" line and the head total, with offset-complete on.
        body.append()
                .setValue("Amount_", amount)
                .setValue("Subject_", Lang.as("应收登记"))
                .setValue("It_", body.recNo());
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", Lang.as("应收登记"));
        headIn.setValue("OffsetStatus_", true);

        //提交应收
        int uid = 0;
        // Only the first row of a manage number saves a new receipt; later rows skip the save and
        // add their settlement lines to the receipt already recorded.
        if (Utils.isEmpty(tbNo)) {
            ServiceSign saveSvr = FinanceServices.TAppTranAR.save.callLocal(handle, body);
            if (saveSvr.isFail()) {
                throw new WorkingException(saveSvr.message());
            } else {
                tbNo = saveSvr.dataOut().head().getString("TBNo_");
            }
        }
        // The receipt number is recorded for later rows and for updateStatus.
        dr.setValue("TBNo_", tbNo);

        if (!ds_.eof()) {
            ds_.head().setValue("ARNo_", tbNo);
            // Imports the settlement lines into the receipt and returns the UID_ from the
            // service's head. getHeadOutElseThrow turns a failed import into an exception.
            uid = FinanceServices.TAppTranAR.importCR.callLocal(handle, ds_).getHeadOutElseThrow().getInt("UID_");
        }
        return uid;
    }

    private static String quoteText(String value) {
        // Prepares a value for a single-quoted SQL literal. null becomes an empty string, each
        // backslash is doubled and each single quote is doubled, so O'Neil becomes O''Neil and a\b
        // becomes a\\b.
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //信息校验方法
    private void checkData(IHandle handle, DataSet ds, CusInfoEntity cusRecord) throws WorkingException {
        // The same card and bank checks as the older checkData. Here the customer is already
        // resolved, so there is no name comparison, and the service calls use the handle passed
        // in.
        DataRow head = ds.head();

        //判断零售客户是否填写会员
        if (cusRecord.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
            // A retail customer needs a card; the card search is limited to this customer's code.
            if (!head.hasValue("CardNo_")) {
                throw new WorkingException(String.format(Lang.as("客户 %s 为零售客户，会员卡号不允许为空！"), cusRecord.getShortName_()));
            }

            //根据会员号获取会员信息
            ServiceSign cardSvr = CrmServices.TAppVipCard.Search.callLocal(handle,
                    DataRow.of("Code_", head.getString("CardNo_"),
                            "CusCode_", cusRecord.getCode_()));
            // The card must exist and must not have Status_ 2, which is reported as stopped.
            if (cardSvr.isFail()) {
                throw new WorkingException(cardSvr.message());
            }
            DataSet cardData = cardSvr.dataOut();
            if (cardData.eof()) {
                throw new WorkingException(String.format(Lang.as("客户 %s 下不存在 %s 会员卡号请核查！"), head.getString("ObjName_"), head.getString("CardNo_")));
            }
            if (cardData.getInt("Status_") == 2) {
                throw new WorkingException(String.format(Lang.as("会员卡 %s 为停用状态！"), head.getString("CardNo_")));
            }
        } else {
            // A wholesale customer may not carry a card number.
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format(Lang.as("客户 %s 为批发客户，不允许存在会员卡号！"), cusRecord.getShortName_()));
            }
        }

        //判断银行账户是否存在
        DataRow headIn = new DataRow();
        // As in the older import, a bank name containing "*" is not sent as search text.
        headIn.setValue("Name_", ds.head().getString("BankName_"));
        if (!ds.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", ds.head().getString("BankName_"));
        }
        // The bank must appear in the lookup results.
        ServiceSign bankSvr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (bankSvr.isFail()) {
            throw new WorkingException(bankSvr.message());
        }
        DataSet bankDs = bankSvr.dataOut();
        // An empty result means the bank account does not exist, and the row fails.
        if (bankDs.eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), ds.head().getString("BankName_")));
        }

    }
}
