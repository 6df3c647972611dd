/*
 * Serves the web pages and form actions for payable payment documents (付款单): a searchable list, a
 * detail page that drives status changes, electronic payment and sign-off, several ways to create
 * a document, two Excel imports, printing and change requests. A typical action reads request
 * parameters, calls a finance, supplier or bank service through callLocal, and then either renders
 * a page or stores a one-time msg in a per-user MemoryBuffer and redirects, so the next page shows
 * and clears it. The buffer keyed TFrmPaidAP.modify carries the current tbNo between modify,
 * saveData, appendBody, deleteBody, payAP, check and updateStatus3. The buffer keyed
 * TFrmPaidAP.append carries formData, tbNo and Amount_ along the path append, appendSave,
 * selectCP, appendFromCP and then modify. The newer Excel import keeps state across importExecute
 * calls in the instance fields items and count, so each management number yields one document that
 * is put into effect after its last row.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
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
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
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
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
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
import com.sytenix.accounting.config.BankConfig;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.ap.queue.QueueAPCashApply;
import com.sytenix.ap.reports.TranAPReport;
import com.sytenix.ap.reports.TranAPVoucherReport;
import com.sytenix.ar.entity.PaidProjectEntity;
import com.sytenix.ar.forms.ARAPSearchCondition;
import com.sytenix.ar.plugins.Plugin_FrmThreeMergeWay_Execute;
import com.sytenix.cash.entity.Apcashb;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableAPCashOffset;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.admin.services.options.corp.EnableElectronicPayment;
import site.diteng.common.admin.services.options.corp.EnablePFControlAP;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableVerifyCodePay;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.BankConfigInfoEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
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
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in the FrmCashManage module behind the acc.ap.manage permission;
 * prototype scope gives a new instance each time the bean is fetched from Spring, which matters
 * because the import state in items and count lives on the instance.
 */
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * Import state keyed by ManageNo_: appendAP1 stores a row holding isStatus, taken from the
     * first row of that number, and once saved the TBNo_, so later rows with the same number add
     * to the same payment document; importExecute and updateStatus read it back. The local maps
     * named items in execute and importExcel are separate variables that hide this field.
     */
    private Map<String, DataRow> items = new HashMap<>();

    /**
     * Supplies the company's default currency wherever a document has no currency of its own: the
     * Point2_ decimals in modify, and the header currency in appendSave, appendAP and appendAP1.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Looked up by corp number in modify; a missing entry aborts the page with
     * CorpNotFindException, and its Original_ value decides whether the electronic payment buttons
     * are offered.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Asked in modify whether a queue group for this document's project is still running, when the
     * list link arrives with a toBill value.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Renders the queue progress page that modify returns instead of the document while such a
     * group is running.
     */
    @Autowired
    private QueueGroupPage groupPage;

    /**
     * Source of the pending and audited status icons drawn by showFlowRecord.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page: a search form whose values persist in the user's TFrmPaidAP buffer, a
     * call to the TAppTranAP.Search service, then either phone cards or a PC grid, a toolbar with
     * the amount total and links, and export links tied to the search result. When the search
     * fails only the service message is shown.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        header.setPageTitle(Lang.as("付款单"));
        // When payment documents are controlled by EnablePFControlAP, the manual add and import
        // buttons are not offered; append, importExcel and selectCP check the same option again
        // because their URLs can still be opened directly.
        boolean enablePFControlAP = EnablePFControlAP.isOn(this);

        if (!enablePFControlAP) {
            jspPage.getFooter().addButton(Lang.as("增加单据"), "TFrmPaidAP.append");
            jspPage.getFooter().addButton(Lang.as("导入付款单"), "TFrmPaidAP.importExcel");
        }
        // Kanban devices get a back button that uses browser history.
        if ("kanban".equals(this.getClient().getDevice())) {
            jspPage.getFooter().addButton(Lang.as("返回"), "javascript:history.go(-1)");
        }

        // The buffer shares its key with append and importExcel, which write msg here before
        // redirecting back; the message is shown and cleared near the end of this method, and
        // try-with-resources closes the buffer once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Starting values for the search row: both date bounds set to today and Status_ set to
            // "-2"; readAll below reads submitted values into this row.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");

            // The search form posts back to this same action and keeps its values in buff.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidAP");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // Optional search blocks start hidden on phones and are user-selectable on PC; the two
            // platforms also use different template ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The free-text search box gets focus when the page loads.
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(display);
            // The date range is the only block marked fixed and required, and both bounds must
            // match yyyy-MM-dd.
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getString(Lang.as("付款对象"), "SuperSearchText_").placeholder(Lang.as("查询付款对象"))).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString(Lang.as("账户名称"), "BankName_").dialog(new String[]{"showsaBankNameDialog"})).display(display);
            // Status choices come from TBStatusEnum.statusMap.
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // The amount range is typed as free text in one field and split further down into
            // OriAmount_From and OriAmount_To.
            search.addBlock(style.getString(Lang.as("金额范围"), "OriAmount").placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);

            // Extra search blocks are added only when an ARAPSearchCondition bean is registered;
            // the null check covers a lookup that finds nothing.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }

            // Configuration is loaded only after every block exists, and readAll then takes the
            // submitted values, with submit as the button parameter.
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // The service input is a copy so the split amount bounds can be added without touching
            // the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // Splits the text on "~": "100 ~ 500" gives OriAmount_From "100" and OriAmount_To
            // "500"; "100" alone or "100~" gives a single part, because Java drops trailing empty
            // parts, so no bounds are sent; "~500" sends an empty lower bound and "500".
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }

            // On failure only the message is shown; the grid, toolbar and export links are
            // skipped.
            var svr = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // Phones get one card per record built from blocks; every other client gets a grid
            // over the same result.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var commonStyle = new SsrChunkStyleCommon();

                // First card line: item number and document number, the number linked to the
                // modify page.
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The link suppliers read dataOut's current record when they are called, so each
                // card links its own TBNo_ to the modify page.
                block1.slot1(commonStyle.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("付款对象"), "ObjName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // PayType_ 0 means the payee is a supplier and links to SupInfo; any other
                    // value links to the staff page, matching the grid column below.
                    if (dataOut.getInt("PayType_") == 0) {
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    } else {
                        url.setSite("FrmStaffMan.modify");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    }

                    return url.getUrl();
                }));

                var block3 = new VuiBlock3201(chunk);
                // The payment date is shown through FastDate's string form.
                block3.slot0(commonStyle.getCustomString(Lang.as("付款日期"), "TBDate_", () -> {
                    return String.valueOf(dataOut.getFastDate("TBDate_"));
                }));
                block3.slot1(chunkStyle.getString(Lang.as("经手人"), "SalesName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                block3.slot2(chunkStyle.getString(Lang.as("账户名称"), "BankName_"));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));
                block4.slot1(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));
                block4.slot2(chunkStyle.getBoolean(Lang.as("冲账"), "Offset_"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // PC grid; the columns below are the default set before the saved layout is
                // loaded.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("付款单号"), "TBNo_", "Status_");
                col1.setShortName("");
                // Writes the number as a link to modify, then a second link when ToBill_ marks the
                // document as still being transferred or as failed; every value goes through
                // escapeHtml since it ends up inside markup or an href attribute.
                col1.createText((data, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", data.getString("TBNo_"));
                    html.print("<a href=\"%s\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(data.getString("TBNo_")));

                    // For the in-transfer state the same modify URL also gets toBill as the enum's
                    // ordinal; modify turns it back with values()[ordinal] and, if the document's
                    // queue group is running, shows the queue page instead of the document.
                    if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        url.putParam("toBill", data.getInt("ToBill_") + "");
                        html.print("<a href=\"%s\">(抛转中)</a>", escapeHtml(url.getUrl()));
                    } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        // A fresh UrlRecord is needed here so the failed-task link does not carry
                        // the tbNo parameter of the modify link built above.
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", data.getString("TBNo_"));
                        html.print("<a href=\"%s\" target=\"%s\">(抛转失败)</a>", escapeHtml(url.getUrl()), "FrmTaskFailedList");
                    }
                });

                new DateField(grid, Lang.as("付款日期"), "TBDate_");

                // 付款对象：按付款类型链接到供应商或员工
                StringField col3 = new StringField(grid, Lang.as("付款对象"), "ObjName_", 4);
                col3.createText((record, html) -> {
                    // The name is escaped once and reused in both branches.
                    String objName = escapeHtml(record.getString("ObjName_"));
                    UrlRecord objUrl = new UrlRecord();
                    objUrl.putParam("code", record.getString("ObjCode_"));
                    if (record.getInt("PayType_") == 0) {
                        objUrl.setSite("SupInfo");
                        html.println("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(objUrl.getUrl()), objName);
                    } else {
                        objUrl.setSite("FrmStaffMan.modify");
                        html.println("<a href=\"%s\"" + "target=\"_blank\">%s</a>", escapeHtml(objUrl.getUrl()), objName);
                    }
                });

                new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new BooleanField(grid, Lang.as("冲账"), "Offset_", 3);

                // Kept in a variable because it is the column handed to the grid-layout manager
                // below.
                DateTimeField col11 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                new StringField(grid, Lang.as("备注"), "Remark_", 8);

                // 获取一个新的line
                AbstractGridLine line1 = grid.getLine(1);

                // 设置第一列内容
                new StringField(line1, "", "blank");
                // 设置签核进度
                new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                // This local list hides the field of the same name; it holds only the update-time
                // column.
                List<AbstractField> items = new ArrayList<>();
                items.add(col11);
                // 自定义表格
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Loads the saved column layout for TFrmPaidAP; the last argument tells the
                // manager whether the search returned any rows.
                gcm.loadFromMongo("TFrmPaidAP", items, (grid.dataSet().size() > 0));

                // Runs before each extra line is written and hides the sign-off progress line for
                // records whose CheckRecord is an empty string.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));
                // The progress cell spans as many columns as the master line has fields, so it
                // fills the row under each record.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 显示工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Adds the help entry registered for TFrmPaidAP to the toolbar.
            PageHelp.get(toolbar, "TFrmPaidAP");
            // 显示总金额
            double totalAmount = 0;
            // Totals OriAmount_ over every returned row after first() rewinds the cursor: rows of
            // 100 and 250.5 show 350.5 in the toolbar.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            // 显示合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalAmount);

            // PC-only links: grid customization, reconciliation against purchase orders when
            // CusMenus reports FrmCheckOrderBill, the newer import when imports are allowed, and
            // summary (摘要) management for type AP in a new tab.
            if (!this.getClient().isPhone()) {
                var section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPaidAP.setExecuteCustomGrid");
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section.addUrl().setName(Lang.as("按采购订单对账")).setSite("TFrmPaidAP.checkDAToAPBill");
                }
                if (!enablePFControlAP) {
                    section.addUrl().setName(Lang.as("导入付款单(新)")).setSite("TFrmPaidAP.importExcel2");
                }
                section.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                        .setTarget("_blank");
            }
            // 报表菜单
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Both export links carry the search service id and its export key so the export
            // actions can refer back to this search; they differ only in the function name given
            // to ExportExcelQueue.
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("导出文件(旧)"));
            url1.setSite("TFrmPaidAP.export");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            UrlRecord url2 = section3.addUrl();
            url2.setName(Lang.as("导出文件(新)"));
            url2.setSite("TFrmPaidAP.exportTranDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Shows a message left in the buffer by another action once, then blanks it so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the older export under function name TFrmPaidAP.export; the service and exportKey
     * parameters come from the list page's link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.export");
    }

    /**
     * Same queue export as export, registered under TFrmPaidAP.exportTranDetail.
     */
    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportTranDetail");
    }

    /**
     * Escapes the five HTML-sensitive characters so that data and URLs can be embedded in markup
     * and attributes. For example, a<b&"c' becomes a&lt;b&amp;&quot;c&#39;, and null becomes an
     * empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The builder starts at the input length and grows as replacements lengthen the text.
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
     * Reconciliation page comparing purchase orders with their receipts and payments. The search
     * row defaults to this month's first day through today and to payment type 0 (待付款); the
     * searchDABill service runs only once the request carries submit or pageno, so the first visit
     * shows just the form. Results sit in form2, which posts to createAP, and the toolbar shows
     * totals and an export link.
     */
    public IPage checkDAToAPBill() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部栏目
        UIHeader header = jspPage.getHeader();
        // Breadcrumb back to the list page.
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        // 自定义标题
        header.setPageTitle(Lang.as("按采购订单对账"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询供应商采购订单冲账情况"));
        }

        // This buffer key is also used by createAP, which leaves its result message here before
        // redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.checkDAToAPBill")) {
            // 顶部操作条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAP.checkDAToAPBill");

            // 单据编号
            StringField fdTbNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            fdTbNo.setAutofocus(true);
            // 起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to the first day of the current month.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            // 截至日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 供应商简称
            CodeNameField fdObjCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取供应商"));
            fdObjCode.setDialog(DialogConfig.showSupDialog());
            // 交期起于止
            DateField fdOutDateFrom = new DateField(search, Lang.as("起始交期"), "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            DateField fdOutDateTo = new DateField(search, Lang.as("截止交期"), "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 付款状态
            OptionField fdStatus = new OptionField(search, Lang.as("付款状态"), "Type_");
            // An empty value means no filter on payment type; codes 0, 1 and 2 carry the labels
            // 待付款, 已付款 and 未入库.
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待付款"));
            fdStatus.put("1", Lang.as("已付款"));
            fdStatus.put("2", Lang.as("未入库"));
            // The payment-type filter defaults to 0, the 待付款 option.
            search.current().setValue(fdStatus.getField(), "0");
            // 订单状态
            OptionField fdFinish = new OptionField(search, Lang.as("订单状态"), "Finish_");
            fdFinish.put("", Lang.as("所有"));
            fdFinish.put("0", Lang.as("未完成"));
            fdFinish.put("1", Lang.as("已完成"));
            fdFinish.put("2", Lang.as("已结案"));
            // 管理编号
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll runs after every default is set and fills the row from the request and
            // buffer.
            search.readAll();

            // 创建表单
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // Runs the query unless both submit and pageno are empty: a search click sends submit,
            // and a request carrying only pageno, such as a page change, still runs it.
            if (!(Utils.isEmpty(submit) && Utils.isEmpty(pageNo))) {
                // The whole search row, defaults included, is the service input.
                ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // form2 posts to createAP.
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("TFrmPaidAP.createAP");

                // 基本框架
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // 暂时不用
                AbstractField operate = null;

                // 项次
                ItField it = new ItField(grid);
                //供应商简称
                SupField col8 = new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                // 采购单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                col1.setShortName("");
                // 日期
                DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                // 管理编号
                StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                // 交期
                DateField col4 = new DateField(grid, Lang.as("订单交期"), "ReceiveDate_");
                // 订单状态
                StringField col10 = new StringField(grid, Lang.as("订单状态"), "FinishName", 4);
                // 币别
                StringField col9 = new StringField(grid, Lang.as("币别"), "Currency_", 4);
                // 采购金额
                DoubleField col5 = new DoubleField(grid, Lang.as("采购金额"), "Amount_");
                // 进货金额
                DoubleField col6 = new DoubleField(grid, Lang.as("进货金额"), "ABAmount_");
                // 点击进入进货明细
                col6.createUrl((ds, url) -> {
                    // The receipt amount links to showABDetail and, below, the payment amount to
                    // showAPDetail, both keyed by the order number as purNo.
                    url.setSite("TFrmPaidAP.showABDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });
                // 付款金额
                DoubleField col7 = new DoubleField(grid, Lang.as("付款金额"), "APAmount_");
                // 点击进入付款明细
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showAPDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });
                // 未付金额
                DoubleField col11 = new DoubleField(grid, Lang.as("未付金额"), "NotPayAmount_");

                // 备注
                OperaField opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                // The remark link toggles the element tr<recNo>_1, the extra line of the current
                // record, in the browser.
                opera2.createUrl((record, url) -> url
                        .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                // 明细按钮
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                opera.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showDADetail");
                    // The detail link opens showDADetail with the order number as tbNo.
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });

                // 异动栏目
                AbstractGridLine line1 = grid.getLine(1);
                // The extra line under each order holds a blank cell followed by the remark.
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // The remark cell spans all master columns except the one taken by the blank first
                // cell; on PC this line starts hidden for every record and appears only through
                // the remark link.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 针对手机版优化
                if (getClient().isPhone()) {
                    // Phones regroup the columns into six lines; operate is null and is handed to
                    // addItem along with the other columns.
                    grid.addLine().addItem(operate, it, col1, opera);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3, col9).setTable(true);
                    grid.addLine().addItem(col8, col10).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col11).setTable(true);
                } else {
                    // 隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(false));
                }

                // SumRecord runs over all returned orders and adds the four amount fields for the
                // toolbar totals.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "APAmount_", "ABAmount_", "NotPayAmount_");
                sum.run();

                // 统计栏目
                UISheetLine section2 = new UISheetLine(toolbar);
                // Totals of purchase, receipt, payment and unpaid amounts over all returned
                // orders.
                new StrongItem(section2).setName(Lang.as("采购")).setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName(Lang.as("进货")).setValue(sum.getDouble("ABAmount_"));
                new StrongItem(section2).setName(Lang.as("付款")).setValue(sum.getDouble("APAmount_"));
                new StrongItem(section2).setName(Lang.as("未付")).setValue(sum.getDouble("NotPayAmount_"));
                // 导出栏目
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // 导出Excel
                section3.addUrl().setSite("TFrmPaidAP.exportDABill").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }

            String msg = jspPage.getValue(buff, "msg");
            // Shows createAP's result once and clears it.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates one payment document from the orders ticked on the reconciliation page. Each
     * checkBoxName value must hold five backtick-separated parts: supplier code, order number,
     * Amount_, PayType_ and DAAmount_, e.g. S1`D1`500`1`800. All ticked rows must share one
     * supplier; at the first different code the method stops with a message before any service
     * call. Every outcome is reported through the reconciliation page's buffer and a redirect back
     * to it.
     */
    public IPage createAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.checkDAToAPBill")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Nothing ticked: leaves a prompt and returns without calling the service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成的记录！"));
                return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
            }
            String oldSupCode = "";
            DataSet dataIn = new DataSet();
            for (String item : items) {
                String[] args = item.split("`");
                String supCode = args[0];
                // oldSupCode is empty only on the first pass, so the comparison starts from the
                // second value.
                if (!Utils.isEmpty(oldSupCode)
                        && !oldSupCode.equals(supCode)) {
                    buff.setValue("msg", Lang.as("请勾选相同供应商明细生成付款单"));
                    return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", args[1]);
                dataIn.setValue("Amount_", args[2]);
                dataIn.setValue("PayType_", args[3]);
                dataIn.setValue("DAAmount_", args[4]);
                // The header supplier is rewritten on each pass; since all codes must match it
                // ends as the shared code.
                dataIn.head().setValue("SupCode_", supCode);
                oldSupCode = supCode;
            }
            // createAP receives one row per order, with the supplier in the header.
            ServiceSign svr = FinanceServices.TAppTranAP.createAP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String apNo = svr.dataOut().head().getString("TBNo_");
                // The success message embeds a link to the new document's modify page, built from
                // the TBNo_ the service returned.
                buff.setValue("msg", String.format("%s<a href=\"TFrmPaidAP.modify?tbNo=%s\" target=\"_blank\">%s</a>", Lang.as("生成付款单成功，单号："), apNo, apNo));
            }
            return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
        }
    }

    /**
     * Queues the reconciliation export under TFrmPaidAP.exportDABill, using the service id and
     * export key from the reconciliation page's link.
     */
    public IPage exportDABill() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportDABill");
    }


    /**
     * Lists the lines of one purchase order, taken from the tbNo parameter, through getDetailDA;
     * the toolbar totals TOriAmount_, PayAmount_ and NotPayAmount_ are read from the first
     * returned row rather than summed.
     */
    public IPage showDADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部栏目
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", Lang.as("按订单对账"));
        // 自定义标题
        header.setPageTitle(Lang.as("采购明细"));
        // 采购单号
        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询采购订单明细"));
            // The order number is also shown in the help text.
            section.addLine(Lang.as("采购单号：%s"), tbNo);
        }

        // getDetailDA receives the order number as TBNo_.
        ServiceSign svr = FinanceServices.TAppTranAP.getDetailDA.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        // 基本框架
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 项次
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        // 品名规格
        DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col2.setShortName("");
        // 采购数量
        DoubleField col3 = new DoubleField(grid, Lang.as("采购数量"), "Num_");
        //采购单价
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        //采购金额
        DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        // 入库数量
        DoubleField col4 = new DoubleField(grid, Lang.as("入库数量"), "InNum_");
        // 欠交数量
        DoubleField col7 = new DoubleField(grid, Lang.as("欠交数量"), "NotFNum");

        // Phones regroup the seven columns into four lines.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col5).setTable(true);
            grid.addLine().addItem(col6, col4).setTable(true);
            grid.addLine().addItem(col7).setTable(true);
        }
        // Moves to the first row, where the three totals below are read.
        dataOut.first();
        // 统计栏目
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("采购金额")).setValue(dataOut.getDouble("TOriAmount_"));
        new StrongItem(section2).setName(Lang.as("付款金额")).setValue(dataOut.getDouble("PayAmount_"));
        new StrongItem(section2).setName(Lang.as("未付金额")).setValue(dataOut.getDouble("NotPayAmount_"));
        return jspPage;
    }

    /**
     * Lists the receipt (进货) lines recorded against the purchase order in purNo, with a remark
     * line and an amount total.
     */
    public IPage showABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", Lang.as("按订单对账"));
        // 自定义标题
        header.setPageTitle(Lang.as("进货明细"));
        // 采购订单号
        String purNo = getRequest().getParameter("purNo");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("采购订单号：%s"), purNo);
        }

        // The order number is passed to getDetailIn as PurNo_.
        ServiceSign svr = FinanceServices.TAppTranAP.getDetailIn.callLocal(this, DataRow.of("PurNo_", purNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        // 基本框架
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 项次
        ItField it = new ItField(grid);
        // 进货单号
        TBLinkField col1 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_", "It_");
        // 品名规格
        DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col2.setShortName("");
        // 采购数量
        DoubleField col3 = new DoubleField(grid, Lang.as("采购数量"), "DANum_");
        // 进货数量
        DoubleField col4 = new DoubleField(grid, Lang.as("进货数量"), "Num_");
        //采购单价
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        //采购金额
        DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        // 管理编号
        StringField col7 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
        // 异动栏目
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, Lang.as("备注"), "Remark_");
        // The remark cell spans all master columns but the one taken by the blank cell.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        } else {
            // 隐藏备注行
            grid.setBeforeOutput((line) -> {
                // On PC the remark line is shown only for records whose Remark_ is not empty.
                line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
            });
        }
        // Totals OriAmount_ over all returned receipt lines.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();
        // 统计栏目
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    /**
     * Lists the payment documents recorded against the purchase order in purNo, through
     * getDetailAP, with a total of Amount_.
     */
    public IPage showAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", Lang.as("按订单对账"));
        header.setPageTitle(Lang.as("付款明细"));

        // 获取采购单号
        String purNo = getRequest().getParameter("purNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("采购订单号：%s"), purNo);

        // The order number is passed as PurNo_.
        ServiceSign svr = FinanceServices.TAppTranAP.getDetailAP.callLocal(this,
                DataRow.of("PurNo_", purNo));

        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("付款单号"), "TBNo_");
        col1.setShortName("");
        DateField col2 = new DateField(grid, Lang.as("付款日期"), "TBDate_");
        StringField col3 = new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
        StringField col4 = new StringField(grid, Lang.as("付款摘要"), "Subject_", 8);
        DoubleField col5 = new DoubleField(grid, Lang.as("付款金额"), "Amount_");
        StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5).setTable(true);
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col7);
        }
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Amount_");
        sum.run();
        // 加一个合计
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));

        return jspPage;
    }

	
	/**
	 * Optional plugin hook looked up through PluginFactory; modify and checkoutPwd both work when
	 * no implementation exists.
	 */
	public interface Plugin_TFrmPaidAP_ModifyXiaoxiang extends Plugin {
		/**
		 * Called at the end of modify with a row holding tbNo, supCode and status, so the plugin
		 * can add its own controls to the page.
		 */
		public void addButton(IHandle handle, UICustomPage page, DataRow headIn);
        /**
         * Supplies the password that checkoutPwd compares against; an empty result means no
         * comparison is made.
         */
        public String getPassword(IHandle handle);
    }

	/**
	 * Detail page of one payment document and also the handler for its status buttons. It finds
	 * the number through the modify buffer, may divert to a running queue page, downloads the
	 * document and builds the header form and status buttons, then handles any status submission
	 * with a redirect; otherwise it downloads again and renders the lines grid, attachments,
	 * payment and sign-off dialogs, toolbar links and footer buttons chosen by status, permissions
	 * and company options.
	 */
	public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException, CorpNotFindException {
		UICustomPage jspPage = new UICustomPage(this);
		jspPage.addCssFile("css/TFrmPaidAP.css");
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));

		boolean isEnableAccBook = EnableAccBook.isOn(this);
		// Resolved up front so a missing company fails before any buffer work.
		OurInfoEntity ourinfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
		// Read once and used for every control decision on the page.
		boolean enablePFControlAP = EnablePFControlAP.isOn(this);

		// The modify buffer holds tbNo and msg; payAP, saveData, appendBody, deleteBody, check and
		// updateStatus3 use the same key, so redirects back here that carry no tbNo still reach
		// the same document.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
			// Looked up once; used only at the very end to add plugin buttons.
			Optional<Plugin_TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginFactory.getPlugin(this,
					Plugin_TFrmPaidAP_ModifyXiaoxiang.class);
			// An empty number stops the page with a cache error message.
			String tbNo = jspPage.getValue(buff, "tbNo");
			if ("".equals(tbNo)) {
				jspPage.setMessage(Lang.as("缓存出错，找不到要修改的付款单单号！"));
				return jspPage;
			}

			String toBill = getRequest().getParameter("toBill");
			// toBill arrives as a ToBillTypeEnum ordinal from the list link; only the in-transfer
			// value triggers the queue check.
			if (!Utils.isEmpty(toBill) && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
				// 扫描ERP通道中此付款单的数据是否处于在队列中
				BillSource bean = SpringBean.get("billSource" + TBType.AP.name(), BillSource.class);
				// The BillSource bean is looked up by name, billSource followed by AP, and maps
				// the document to its queue project.
				String project = bean.getProject(this, tbNo, TBType.AP);
				Optional<SqlmqGroupData> group = sqlmqContainer.inProgress(project);
				// While the group is running the queue page is shown instead of the document,
				// under its own header.
				if (group.isPresent()) {
					UICustomPage headPage = new UICustomPage(this);
					UIHeader head = headPage.getHeader();
					head.setPageTitle(Lang.as("修改付款单"));
					head.addLeftMenu("TFrmTranAP", Lang.as("付款单"));
					return groupPage.execute(headPage, group.get());
				}
			}

			// First download: it feeds the header form and the button set, and its id and export
			// key are reused by the print link further down.
			ServiceSign tranResult = FinanceServices.TAppTranAP.download
					.callLocal(this, DataRow.of("TBNo_", tbNo));
			if (tranResult.isFail()) {
				// The failure message is taken from the service's output.
				jspPage.setMessage(tranResult.dataOut().message());
				return jspPage;
			}

			DataSet dataOut = tranResult.dataOut();

			UIFormVertical form = jspPage.createForm();
			form.setOpenTabModel(true);
			form.setCssClass("modify");
			// The form edits the header row and posts back to this method.
			form.setRecord(dataOut.head());
			form.setAction("TFrmPaidAP.modify");
			// 基本信息
			form.addGroup(Lang.as("基本信息"));
			// The number itself is never editable.
			StringField fdtbNo = new StringField(form, Lang.as("付款单号"), "TBNo_");
			fdtbNo.setReadonly(true);
			// Hidden header fields keep PayType_, Status_ and the document type TB_ (AP) in the
			// form for the page scripts and submissions.
			new StringField(form, "PayType_", "PayType_").setHidden(true);
			new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);
			new StringField(form, Lang.as("单别"), "TB_").setValue(TBType.AP.name()).setHidden(true);
			// Supplier payees (PayType_ 0) get a code/name field with the supplier dialog,
			// read-only and without the dialog when control is on; staff payees only see a
			// read-only name.
			if (dataOut.head().getInt("PayType_") == 0) {
				CodeNameField objCodeField = new CodeNameField(form, Lang.as("付款对象"), "ObjCode_").setNameField("ObjName_");
				objCodeField.setReadonly(enablePFControlAP);
				if (!enablePFControlAP) {
					objCodeField.setDialog(DialogConfig.showSupDialog());
				}
			} else {
				StringField objNameField = new StringField(form, Lang.as("付款对象"), "ObjName_");
				objNameField.setReadonly(true);
			}

			StringField saBankName = new StringField(form, Lang.as("账户名称"), "BankName_");
			saBankName.setReadonly(true);
			saBankName.setDialog("showsaBankNameDialog");
			StringField fdsubject = new StringField(form, Lang.as("付款摘要"), "Subject_");
			fdsubject.setShowStar(true).setPlaceholder(Lang.as("请输入付款摘要"));
			// The summary dialog is filtered to type AP.
			fdsubject.setDialog("showARAPSubjectDialog", new String[] { TBType.AP.name() });
			// Both dates use the date dialog and the yyyy-MM-dd pattern.
			new DateField(form, Lang.as("付款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
					.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
			new DateField(form, Lang.as("应付日期"), "DueDate_").setDialog(DialogConfig.showDateDialog())
					.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
			DoubleField fdOriAmount = new DoubleField(form, Lang.as("付款金额"), "OriAmount_");
			// Currency fields appear only when CusMenus reports FrmCurrencyRate. Point1_ holds the
			// decimals of the document's currency and Point2_ those of the default currency, each
			// 0 when no CurrencyHeadEntity is found, for the page scripts.
			if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
				new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
				new DoubleField(form, Lang.as("汇率"), "ExRate_").setReadonly(true);
				new DoubleField(form, Lang.as("原币金额"), "Amount_").setReadonly(true);
				new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
				int point1 = EntityQuery
						.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
						.map(CurrencyHeadEntity::getPoint_).orElse(0);
				form.current().setValue("Point1_", point1);
				new DoubleField(form, Lang.as("母币小数位"), "Point2_").setHidden(true);
				int point2 = EntityQuery
						.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
						.map(CurrencyHeadEntity::getPoint_).orElse(0);
				form.current().setValue("Point2_", point2);
			}
			// Supplier payees can pick a supplier bank through selectSupBank, filtered by
			// ObjCode_, which fills both SupAccountBank_ and SupAccountNo_; the field itself stays
			// read-only and the dialog is dropped when control is on.
			if (dataOut.head().getInt("PayType_") == 0) {
				StringField supBankField = new StringField(form, Lang.as("供应商银行"),
						"SupAccountBank_");
				if (!enablePFControlAP) {
					supBankField.setDialog("selectSupBank",
							new String[] { dataOut.head().getString("ObjCode_") });
					supBankField.getDialog().setInputId("SupAccountBank_,SupAccountNo_");
				}
				supBankField.setReadonly(true);
			} else {
				StringField staffBankField = new StringField(form, Lang.as("员工银行"),
						"SupAccountBank_");
				staffBankField.setReadonly(true);
			}

			StringField supAccountNoField = new StringField(form, Lang.as("银行帐号"), "SupAccountNo_");
			supAccountNoField.setReadonly(true);
			StringField supPayeeNameField = new StringField(form, Lang.as("户名"), "SupPayeeName_");
			supPayeeNameField.setReadonly(true);
			// Reads the reserved phone number for the verification-code dialog: the bank
			// configuration whose Name_ equals the document's account is loaded, the type of its
			// ConfigClass_ bean is used to parse ConfigContent_ as JSON, and the result is cast to
			// BankConfig.
			String bankName = dataOut.head().getString("BankName_");
			try {
				EntityOne<BankConfigInfoEntity> bankEntityOne = EntityOne.open(this, BankConfigInfoEntity.class,
						(Consumer<SqlWhere>) head -> head.eq("Name_", bankName));
				BankConfigInfoEntity config = bankEntityOne.get();
				Class<? extends Object> configClass = Application.getBean(config.getConfigClass_(), Object.class)
						.getClass();
				BankConfig bankConfig = (BankConfig) JsonTool.fromJson(config.getConfigContent_(), configClass);
				form.current().setValue("phone", bankConfig.getPhoneNum());
			} catch (Exception e) {
				// Any failure on the way, such as no configuration, an unknown class, or content
				// that does not parse or cast, leaves phone empty so the page still renders.
				form.current().setValue("phone", "");
			}
			fdOriAmount.setReadonly(true);
			new CodeNameField(form, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_")
					.setDialog(DialogConfig.showUserDialog());
			new StringField(form, Lang.as("备注"), "Remark_");
			new BooleanField(form, Lang.as("冲抵账款"), "Offset_");
			new BooleanField(form, Lang.as("冲账完成"), "OffsetStatus_");
			// 其他信息
			form.addGroup(Lang.as("其他信息"));
			// Shows PayType_ as text: 0 as 企业, any other value as 个人.
			new StringField(form, Lang.as("付款类型"), "PayType").setReadonly(true).createText((field, html) -> {
				html.print(field.getInt("PayType_") == 0 ? Lang.as("企业") : Lang.as("个人"));
			});
			CodeNameField fdAccCode = new CodeNameField(form, Lang.as("现金流量"), "CashCode_");
			fdAccCode.setNameField("CashName_");
			fdAccCode.setDialog("showCashFlowDialog");
			fdAccCode.setReadonly(true); // 现金流量不能修改
			// The accounting account field is offered only when EnableAccBook is on.
			if (isEnableAccBook) {
				new CodeNameField(form, Lang.as("会计科目"), "AccCode_").setNameField("AccName_")
						.setDialog("showAccountEditDialog");
			}
			new StringField(form, Lang.as("管理编号"), "ManageNo_");
			new StringField(form, Lang.as("对账单号"), "BillNo_").setReadonly(true);
			// Audit fields are display-only.
			new UserField(form, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
			new StringField(form, Lang.as("更新时间"), "UpdateDate_").setReadonly(true);
			new UserField(form, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
			new StringField(form, Lang.as("建档时间"), "AppDate_").setReadonly(true);

			// Buttons depend on the current status: an effective document can be revoked,
			// submitting the 未生效 ordinal, or changed; one sent for sign-off can be revoked,
			// submitting the 已送签 ordinal, which the handler below treats as revoking the sign-off;
			// a draft can be saved through saveData, put into effect or voided.
			TBStatusEnum statusEnum = dataOut.head().getEnum("Status_", TBStatusEnum.class);
			if (statusEnum == TBStatusEnum.已生效) {
				form.getButton(Lang.as("撤销"), "status").setValue(String.valueOf(TBStatusEnum.未生效.ordinal()))
						.setOnclick("updateStatus()").setCssClass("revoke");
				// The change value is handled below by redirecting to changeAPHead.
				form.getButton(Lang.as("变更"), "status").setValue("change");
			} else if (statusEnum == TBStatusEnum.已送签) {
				form.getButton(Lang.as("撤销"), "status").setValue(String.valueOf(TBStatusEnum.已送签.ordinal()))
						.setOnclick("updateStatus()").setCssClass("revoke");
			} else if (statusEnum == TBStatusEnum.未生效) {
				// 开启保存按钮
				form.getButton(Lang.as("保存"), "status").setValue("save")
						.setOnclick("saveTran('TFrmPaidAP.saveData',this)")
						.setCssProperty("type", "button");
				// 生效 submits the 已生效 ordinal, and 作废 goes through cancelAlter in the page script
				// with the 已作废 ordinal.
				form.getButton(Lang.as("生效"), "status")
						.setValue(String.valueOf(TBStatusEnum.已生效.ordinal()))
						.setOnclick("updateStatus()");
				// 作废按钮
				form.getButton(Lang.as("作废"), "status")
						.setValue(String.valueOf(TBStatusEnum.已作废.ordinal()))
						.setType("button")
						.setOnclick("cancelAlter(this)");
			}
			// 处理状态变更的提交
			String submit = getRequest().getParameter("status");
			// The status buttons post back to this method with a status parameter; updateStatus
			// starts as 未生效 and is replaced by the submitted value.
			TBStatusEnum updateStatus = TBStatusEnum.未生效;
			if (!Utils.isEmpty(submit)) {
				// change leads to the header change page, with the number passed as TBNo_.
				if ("change".equals(submit)) {
					return new RedirectPage(this, "TFrmPaidAP.changeAPHead").put("TBNo_", tbNo);
				} else {
					// Any other value must be a TBStatusEnum ordinal; a non-numeric or
					// out-of-range value throws here.
					updateStatus = TBStatusEnum.values()[Integer.parseInt(submit)];
					// 撤销签核
					if (updateStatus == TBStatusEnum.已送签) {
						// 服务入参
						DataRow headIn = new DataRow().setValue("TBNo_", tbNo);
						// Submitting the 已送签 value revokes the sign-off through updateFlowH_B
						// instead of setting a status.
						ServiceSign flowResult = FinanceServices.TAppTranAP.updateFlowH_B.callLocal(this, headIn);
						if (flowResult.isFail()) {
							updateStatus = dataOut.head().getEnum("Status_", TBStatusEnum.class);
							// A failed revoke reports the service's message and returns to modify.
							buff.setValue("msg", String.format(Lang.as("单据签核失败，原因：%s"), flowResult.dataOut().message()));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						} else {
							buff.setValue("msg", Lang.as("单据撤销成功！"));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						}
					} else {
						// 服务入参
						DataRow headIn = new DataRow().setValue("Status_", updateStatus).setValue("TBNo_", tbNo);
						// Other values go to update_status with the new status; the verb in the
						// message is 作废 unless the target is 未生效 (撤销) or 已生效 (生效).
						ServiceSign callLocal = FinanceServices.TAppTranAP.update_status.callLocal(this, headIn);
						String name = Lang.as("作废");
						if (updateStatus == TBStatusEnum.未生效) {
							name = Lang.as("撤销");
						} else if (updateStatus == TBStatusEnum.已生效) {
							name = Lang.as("生效");
						}
						if (callLocal.isFail()) {
							updateStatus = dataOut.head().getEnum("Status_", TBStatusEnum.class);
							// Failures report the verb and the service message.
							buff.setValue("msg",
									String.format(Lang.as("单据%s失败，原因：%s"), name, callLocal.dataOut().message()));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						} else {
							// A WorkFlow_ value in the result means the document was sent for
							// sign-off rather than put into effect, so the message reports sending
							// instead.
							if (callLocal.dataOut().head().hasValue("WorkFlow_")) {
								jspPage.addScriptCode(html -> {
									html.println("$('button').val('%s');", TBStatusEnum.已送签.ordinal());
								});
								buff.setValue("msg", Lang.as("单据送签成功！"));
								return new RedirectPage(this, "TFrmPaidAP.modify");
							}
							buff.setValue("msg", String.format(Lang.as("单据%s成功！"), name));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						}
					}
				}
			}

			// Reached only when no status was submitted; the document is downloaded again before
			// the rest of the page is built.
			ServiceSign reloadResult = FinanceServices.TAppTranAP.download.callLocal(this,
					DataRow.of("TBNo_", tbNo));
			if (reloadResult.isFail()) {
				jspPage.setMessage(reloadResult.dataOut().message());
				return jspPage;
			}
			dataOut = reloadResult.dataOut();

			// Replacing the record makes the form show the reloaded header instead of the one
			// downloaded before the status handling.
			form.setRecord(dataOut.head());
			// This status, from the reloaded header, drives the rest of the page.
			TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

			jspPage.addScriptFile("js/modifyDocument-7.js");
			jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
			jspPage.addScriptCode(html -> {
				html.println("initTabModel();");
				// page_main receives the status as an integer, and initTran gets the user's
				// auto-save interval from TranAutoSave.
				html.println("page_main(%s);", form.current().getInt("Status_"));
				html.println("clearNearHidden();");
				html.println("trPosition();");
				html.println("initTran('%s');", TranAutoSave.getSecond(this));
			});

			// Hidden payment dialog posting to payAP: bank name, password and, when
			// EnableVerifyCodePay is on, the phone and a verification code field.
			jspPage.appendContent(html -> {
				html.println("<div id='payAP' style='display: none;'>");
				html.println("<p style='padding: 0 1rem 1rem 1rem;'>%s</p>",
						Lang.as("注：此处请输入密码, 点击确认之后将进行付款"));
				html.println("<form method='post' action='TFrmPaidAP.payAP' class='sendVerifyCodeForm'>");
				html.println("<div><label>%s</label><input type='text' id='bankName' name='bankName' value='%s'></div>",
						Lang.as("银行："), escapeHtml(form.current().getString("BankName_")));
				html.println(
						"<div><label>%s</label><input autocomplete='off' name='password' id='password' type='password'></div>",
						Lang.as("密码："));

				if (EnableVerifyCodePay.isOn(this)) {
					// The real phone number travels in a hidden field; the visible phone_view
					// field is masked with Utils.confused(phone, 3, 4) only when the number has
					// exactly 11 characters and is shown as is otherwise.
					html.print("<input type='hidden' name='phone' value='%s' />",
							escapeHtml(form.current().getString("phone")));
					if (form.current().getString("phone").length() != 11) {
						html.println(
								"<div class='phoneDiv'><label>%s</label><input name='phone_view' id='phone' type='text' value='%s' ></div>",
								Lang.as("手机号："), escapeHtml(form.current().getString("phone")));
					} else {
						html.println(
								"<div class='phoneDiv'><label>%s</label><input name='phone_view' id='phone' type='text' value='%s' ></div>",
								Lang.as("手机号："), escapeHtml(Utils.confused(form.current().getString("phone"), 3, 4)));
					}

					String phoneArg = form.current().getString("phone");
					// The phone goes into a single-quoted JavaScript argument inside an HTML
					// attribute, so backslashes and quotes are escaped for JavaScript first and
					// the result is HTML-escaped: 12'3 becomes 12\'3 and then 12\&#39;3, which the
					// browser decodes back to 12\'3 before running the script.
					phoneArg = phoneArg == null ? "" : phoneArg.replace("\\", "\\\\").replace("'", "\\'");
					html.println(
							"<div class='sendVerifyCodeDiv'><label>%s</label><input name='code' id='code' type='text' ><button type='button' onclick=\"getSendVerifyCode('%s')\">%s</button></div>",
							Lang.as("验证码："), escapeHtml(phoneArg), Lang.as("获取验证码"));
				}

				html.println("<div style='margin: 0.5em;'><button name='payAP'>%s</button></div>",
						Lang.as("确认"));
				html.println("</form>");
				html.println("</div>");
			});

			// Hidden sign-off dialog whose confirm button calls submitCheck with TFrmPaidAP.check.
			jspPage.appendContent(html -> {
				// 提交签核表单
				html.println("<div id='checkRemarkHtml' style='display: none;'>");
				html.println("<div style='margin-top: 2em;'>");
				html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
				html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
				html.println("</div>");

				html.println("<div style='margin: 1.5em;'>");
				html.println("<p style='color:red;' id='checkMsg'></p>");
				html.println("<button onclick='submitCheck(\"TFrmPaidAP.check\")'>%s</button>", Lang.as("确认"));
				html.println("</div>");
				html.println("</div>");
			});

			// When workFlowAltert returns a page, that page is returned in place of the document.
			UICustomPage alertPage = DitengCommon.workFlowAltert(jspPage, buff);
			if (alertPage != null) {
				return alertPage;
			}

			// 附加文件列表显示
			MyOss myOss = new MyOss(this);
			// Attachment links for this number; when any exist the lines form is wrapped in a
			// group box with the tbList class.
			DataSet partFile = myOss.getFileLinkList(tbNo, true);

			// eof() straight away means the document has no attachment.
			boolean hasPartFile = !partFile.eof();
			UIForm acform;
			if (hasPartFile) {
				// 显示正文
				UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
				box2.setCssClass("tbList");
				acform = new UIForm(box2);
			} else {
				acform = new UIForm(jspPage.getContent());
			}

			// The lines grid sits in a form posting to deleteBody; for documents awaiting sign-off
			// it also carries isAgree, flowRemark, flowIt and flowTBNo, the fields check reads.
			acform.setId("deleteBody");
			acform.setAction("TFrmPaidAP.deleteBody");
			if (status == TBStatusEnum.已送签) {
				acform.addHidden("isAgree", "");
				acform.addHidden("flowRemark", "");
				acform.addHidden("flowIt", "");
				acform.addHidden("flowTBNo", "");
			}

			DataGrid grid = new DataGrid(acform);
			grid.setDataSet(dataOut);
			grid.setId("grid");
			// A page size of 10,000 keeps all lines on one page.
			grid.getPages().setPageSize(10_000);// 不分页

			// Built without an owner so it enters the grid only when added explicitly below, in
			// the same branch that replaces this generic URL.
			OperaField fdDelete = new OperaField(null);
			fdDelete.setWidth(3);
			fdDelete.setField("fdDelete");
			fdDelete.setValue(Lang.as("删除"));
			fdDelete.setShortName("");
			// Generic delete call with the line's It_, replaced when the column is added.
			fdDelete.createUrl((field, url) -> {
				url.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s)", field.getInt("It_")));
			});
			// readonly is true when control is on or the document is not a draft; it locks the
			// amount column and decides whether the phone layout shows the delete link.
			boolean readonly = enablePFControlAP || status != TBStatusEnum.未生效;
			// 明细列表字段
			StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
			it.setAlign("center");
			it.setShortName("");
			StringField subjectField = new StringField(grid, Lang.as("付款摘要"), "Subject_", 8);
			// Subject, account and auxiliary fields are editable only on drafts.
			subjectField.setReadonly(status != TBStatusEnum.未生效);
			DoubleField amountField = new DoubleField(grid, Lang.as("付款金额"), "Amount_", 5);
			// Edits to an amount call onGridEdit in the page script.
			amountField.getEditor().setOnUpdate("onGridEdit()");
			amountField.setReadonly(readonly);
			if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
				StringField fdDANo = new StringField(grid, Lang.as("采购单号"), "DANo_", 5);
				fdDANo.setReadonly(true);
			}
			TBLinkField srcNoField = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
			DoubleField billAmountField = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_", 5);
			StringField accCode = new StringField(grid, Lang.as("科目代码"), "AccCode_", 0);
			accCode.setReadonly(status != TBStatusEnum.未生效);
			accCode.setShortName("");
			StringField accName = new StringField(grid, Lang.as("科目名称"), "AccName_", 6);
			accName.setReadonly(status != TBStatusEnum.未生效);
			StringField objCode = new StringField(grid, Lang.as("辅助代码"), "ObjCode_", 0);
			objCode.setReadonly(status != TBStatusEnum.未生效);
			objCode.setShortName("");
			StringField objName = new StringField(grid, Lang.as("辅助核算"), "ObjName_", 6);
			// clearCode is "ObjCode_,ObjName_"; it is passed to selectAccDialog together with
			// AccCode_ as the list of auxiliary fields.
			String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
			accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
			StringField drCr = new StringField(grid, Lang.as("方向"), "DrCr_", 4);
			// Drafts get a plain text input per row with id DrCr_<recNo> and the row's AccCode_ in
			// data_code_; every other status shows the escaped value.
			drCr.createText((ds, html) -> {
				if (status != TBStatusEnum.未生效) {
					html.print("%s", escapeHtml(ds.getString("DrCr_")));
				} else {
					html.print("<input");
					html.print(" id='DrCr_%s'", ds.dataSet().recNo());
					html.print(" value='%s' data_code_='%s'", escapeHtml(ds.getString("DrCr_")),
							escapeHtml(ds.getString("AccCode_")));
					html.print(" style='border: 1px solid #dcdcdc;'");
					html.print(" type='text' name='DrCr_' autocomplete='off'");
					html.print(">");
				}
			});
			// Choosing an auxiliary item goes through selectObjDialog with ObjCode_ as the target
			// field.
			objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
			objName.setReadonly(status != TBStatusEnum.未生效);
			// 对账相关字段
			StringField cpNoField = new StringField(grid, Lang.as("对账单号"), "CPNo", 6);
			// Shows CPNo_-CPIt_ as a link to the reconciliation bill, e.g. CP001-2, and nothing
			// when CPNo_ is empty.
			cpNoField.createText((ds, html) -> {
				if (!ds.hasValue("CPNo_")) {
					return;
				}
				html.println("<a href=\"FrmTranCPBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
						escapeHtml(ds.getString("CPNo_")), escapeHtml(ds.getString("CPNo_")),
						escapeHtml(ds.getString("CPIt_")));
			});
			StringField bankAccountField = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
			StringField bankNoField = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
			StringField bankNameField = new StringField(grid, Lang.as("银行名称"), "BankName_", 9);
			// TradeStatus_ values are shown with the Apcashb.TradeStatus options.
			RadioField tradeStatusField = new RadioField(grid, Lang.as("交易状态"), "TradeStatus_", 5)
					.add(Apcashb.TradeStatus.values());
			StringField tradeInfoField = new StringField(grid, Lang.as("交易结果"), "TradeInfo_", 6);
			// 管理编号
			if (Application.containsBean(ARAPSearchCondition.class)) {
				// The management number column is shown when an ARAPSearchCondition bean exists,
				// as in the list search.
				ARAPSearchCondition conn = Application.getBean(ARAPSearchCondition.class);
				if (conn != null) {
					new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
				}
			}
			// The delete column is added only to draft supplier documents when control is off;
			// count is the number of lines whose Amount_ is not 0.
			if (status == TBStatusEnum.未生效 && dataOut.head().getInt("PayType_") == 0 && !enablePFControlAP) {
				long count = dataOut.records().stream().filter(rs -> rs.getDouble("Amount_") != 0).count();
				// 状态为未生效时可删除该明细
				if (status == TBStatusEnum.未生效) {
					fdDelete.createUrl((ds, url) -> {
						// && binds tighter than ||, so a line gets the link when it has a nonzero
						// BillAmount_, or a nonzero Amount_ while more than one such line exists,
						// and in either case has no BillNumber_. With one line of Amount_ 500 and
						// BillAmount_ 0, count is 1 and no link appears; with two such lines both
						// get one.
						if ((ds.getDouble("BillAmount_") != 0 || ds.getDouble("Amount_") != 0 && count > 1)
								&& !ds.hasValue("BillNumber_"))
							url.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s,'',deleteCall)",
									ds.getInt("It_")));
					});
					grid.addComponent(fdDelete);
				}
				grid.addComponent(fdDelete);
			}
			new StringField(grid, Lang.as("对账单号"), "CPNo_");
			new StringField(grid, Lang.as("对账单序"), "CPIt_");
			OperaField fdOpera = null;
			// Effective documents get a change link per line, except lines with a SrcNo_; it opens
			// changeAPDetail with TBNo_ and It_, which that page keeps in its buffer.
			if (status == TBStatusEnum.已生效) {
				// 生效后才可以操作生成明细
				fdOpera = new OperaField(grid);
				fdOpera.setWidth(3);
				fdOpera.setShortName("");
				// Lines that carry a SrcNo_ get no change link.
				fdOpera.createUrl((ds, url) -> {
					if (!Utils.isEmpty(ds.getString("SrcNo_"))) {
						return;
					}
					url.setSite("TFrmPaidAP.changeAPDetail");
					url.putParam("TBNo_", ds.getString("TBNo_"));
					url.putParam("It_", ds.getString("It_"));
				});
			}

			// Phone layout: the delete link is placed on the first line only when the grid is
			// editable.
			if (getClient().isPhone()) {
				// 手机版列表调整
				if (readonly) {
					grid.addLine().addItem(it, subjectField);
				} else {
					grid.addLine().addItem(it, subjectField, fdDelete);
				}
				grid.addLine().addItem(amountField, cpNoField).setTable(true);
				grid.addLine().addItem(srcNoField, billAmountField).setTable(true);
				grid.addLine().addItem(bankAccountField, bankNoField).setTable(true);
				grid.addLine().addItem(bankNameField, tradeStatusField).setTable(true);
				grid.addLine().addItem(tradeInfoField).setTable(true);
			}
			// Upload and download links carry the number and the status ordinal, the same values
			// used by the 夹带附档 link below.
			UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmPaidAP.upload",
					new UrlRecord().setSite("TFrmPaidAP.uploadFile").putParam("tbNo", tbNo)
							.putParam("status", String.valueOf(status.ordinal())).getUrl());
			filesList.setFormId("TFrmPaidAP");
			filesList.addHidden("tbNo", tbNo);
			filesList.addHidden("status", String.valueOf(status.ordinal()));
			// Lists the attachments found above.
			filesList.setDataSet(partFile);
			filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status",
					String.valueOf(status.ordinal()));

			// 底部对象分配
			UIFooter footer = jspPage.getFooter();
			// 工具条
			UIToolbar toolbar = jspPage.getToolBar();

			PageHelp.get(toolbar, "TFrmPaidAP.modify");

			// 数据合计
			if (dataOut.size() > 0) {
				// Totals section, built only when the document has at least one line.
				UISheetLine section3 = new UISheetLine(toolbar);
				section3.setCaption(Lang.as("数据合计"));
				// 取得总金额
				String supCode = dataOut.head().getString("ObjCode_");
				// The document total is the header OriAmount_, shown in the element with id
				// totalAmount.
				double totalAmount = dataOut.head().getDouble("OriAmount_");
				new StrongItem(section3).setName(Lang.as("总金额")).setValue(totalAmount).setId("totalAmount");
				// 应付账款合计
				ServiceSign supApResult = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this,
						DataRow.of("SupCode_", supCode));
				// A failed balance lookup stops the page with the service message, after the grid
				// has been built.
				if (supApResult.isFail()) {
					jspPage.setMessage(supApResult.message());
					return jspPage;
				}

				// The supplier balance comes back with the opposite sign and is negated for
				// display, so -1200 is shown as 1200. A value stored in Redis under
				// corp-supplier-number, e.g. C01-S001-AP001, replaces it when present.
				double apAmount = -supApResult.dataOut().head().getDouble("APAmount_");
				String redisAmount = Redis.getValue(String.join("-", getCorpNo(), supCode, tbNo));
				if (!Utils.isEmpty(redisAmount)) {
					apAmount = Double.parseDouble(redisAmount);
				}
				UIComponent line5 = new UIComponent(section3);
				new StrongItem(line5).setName(Lang.as("应付账款")).setValue(apAmount).setId("apAmount");
			}

			TBStatusEnum status2 = dataOut.head().getEnum("Status_", TBStatusEnum.class);
			String supCode = dataOut.head().getString("ObjCode_");
			UISheetUrl section = new UISheetUrl(toolbar);
			// Importing purchase orders is offered only for drafts when CusMenus reports
			// FrmCheckOrderBill.
			if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status2 == TBStatusEnum.未生效) {
				section.addUrl().setName(Lang.as("导入采购订单")).setSite("TFrmPaidAP.selectDA").putParam("supCode", supCode)
						.putParam("tbNo", tbNo);
			}
			if (status2 == TBStatusEnum.已生效) {
				section.addUrl().setSite("TFrmPaidAP.updateStatus3").setName(Lang.as("直接作废"))
						.putParam("tbNo", tbNo);
				// Users with execute rights on acc.data.input get a voucher link: without ToAccNo_
				// it opens the source records for the document's date; with one it opens the
				// accounting book entry.
				PassportRecord ps = new PassportRecord(this, "acc.data.input");
				if (ps.isExecute()) {
					String accNo = dataOut.head().getString("ToAccNo_");
					if (Utils.isEmpty(accNo)) {
						FastDate tbDate = dataOut.head().getFastDate("TBDate_");
						UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.AP.name(), tbNo, tbDate, tbDate);
						section.addUrl(url);
					} else {
						UrlRecord url = section.addUrl();
						url.setName(Lang.as("查看会计凭证"));
						url.setSite("TFrmAccBook.modify");
						// The entry number is ToAccNo_ with -1 appended, e.g. V001-1.
						url.putParam("tbNo", String.format("%s-1", accNo));
						url.setTarget("TFrmAccBook.modify");
					}
				}
			}
			if (status2 == TBStatusEnum.已送签) {
				// The sign-off record link appears only when the header says a workflow exists.
				if (dataOut.head().getBoolean("ExistWorkFlow_")) {
					section.addUrl().setName(Lang.as("查看签核记录"))
							.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
				}
			}
			// The attachment link is offered for every status except voided.
			if (status2 != TBStatusEnum.已作废) {
				// 夹带附档
				section.addUrl().setName(Lang.as("夹带附档")).setSite("TFrmPaidAP.uploadFile").putParam("tbNo", tbNo)
						.putParam("status", String.valueOf(status2.ordinal())).setTarget("_blank");
			}

			// The freight-balance line is created for plugins; each
			// Plugin_FrmThreeMergeWay_Execute can add links and values using the payee code from
			// the reloaded header.
			UISheetLine sheetLine = new UISheetLine(toolbar);
			sheetLine.setCaption(Lang.as("运费余额"));
			List<Plugin_FrmThreeMergeWay_Execute> threePlugins = PluginFactory.getPlugins(this,
					Plugin_FrmThreeMergeWay_Execute.class);
			threePlugins.forEach(p -> {
				p.execute_attachMenu(this, section, reloadResult.dataOut().head().getString("ObjCode_"), sheetLine);
			});

			// 打印
			if (dataOut.size() > 0) {
				// The print link sends the first download's service id and export key, the stored
				// status and the report class names, which sendPrint uses for its draft check and
				// print parameters.
				UISheetUrl section3 = new UISheetUrl(toolbar);
				section3.setCaption(Lang.as("打印报表"));

				UrlRecord url = section3.addUrl();
				url.setName(Lang.as("财务支出报表"));
				url.setSite("TFrmPaidAP.sendPrint");
				url.putParam("service", tranResult.id());
				url.putParam("key", tranResult.getExportKey());
				url.putParam("tbNo", tbNo);
				url.putParam("status", dataOut.head().getString("Status_"));
				url.putParam("class", "TExportPaidAP");
				url.putParam("printClassName", "TRptPaidAP");
			}

			// Permissions on acc.ap.manage decide the payment (finish) and add (append) buttons
			// below.
			PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
			// 操作按钮
			String flowIt = getRequest().getParameter("flowIt");
			// Draft without control: an add-line button that passes the subject field name to
			// appendAP in the page script and, for supplier documents with Offset_ set, a link to
			// selectCP for importing reconciliation lines.
			if (status == TBStatusEnum.未生效 && !enablePFControlAP) {
				// 未生效，显示操作菜单
				footer.addButton(Lang.as("增加"), "javascript:appendAP('%s')".formatted(fdsubject.getField()));
				// 启用冲账接口
				if (dataOut.head().getBoolean("Offset_") && dataOut.head().getInt("PayType_") == 0) {
					UrlRecord url = new UrlRecord();
					url.setSite("TFrmPaidAP.selectCP").putParam("supCode", dataOut.head().getString("SupCode_"))
							.putParam("tbNo", tbNo);
					footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
				}
			} else if (status == TBStatusEnum.已生效 && ps.isFinish()) {
				// 电子支付
				if (ourinfo.getOriginal_() == Original.FPL) {
					// Electronic payment is only for companies whose Original_ is FPL and
					// effective documents the user may finish. needPwd is true when the bank
					// record has Automatic_ "1" and a nonzero DealType_, the same test payAP
					// applies.
					DataRow headIn = new DataRow().setValue("Name_", bankName);
					ServiceSign bankInfoResult = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
					if (bankInfoResult.isFail()) {
						jspPage.setMessage(bankInfoResult.message());
						return jspPage;
					}
					DataSet dataOut1 = bankInfoResult.dataOut();
					boolean needPwd = "1".equals(dataOut1.getString("Automatic_"))
							&& dataOut1.getInt("DealType_") != 0;
					// The payment button appears only when EnableElectronicPayment is on and
					// passes needPwd to payAP in the page script.
					if (EnableElectronicPayment.isOn(this))
						footer.addButton(Lang.as("付款"), String.format("javascript:payAP(%s)", needPwd));
					// 有来源单号的明细均为TC单时，显示支付宝付款按钮
	        		boolean match = dataOut.records().stream().filter(x -> x.hasValue("SrcNo_")).allMatch(x -> x.getString("SrcNo_").startsWith(TBType.TC.name()));
	        		// match is true when every line with a SrcNo_ has a number starting with TC;
	        		// allMatch on an empty stream is true, so a document with no SrcNo_ lines also
	        		// qualifies. The button opens FrmFplAlipayPage for this number.
	        		if(match && EnableElectronicPayment.isOn(this)) {
	            		String url = UrlRecord.builder("FrmFplAlipayPage").put("tbNo", tbNo).build().getUrl();
	            		footer.addButton(Lang.as("支付宝付款"), url);
	            	} 
				}
			} else if (status == TBStatusEnum.已送签) {
				// Awaiting sign-off: workflow styles, the signature library and the sign-off
				// buttons, which submit through acform to TFrmPaidAP.check.
				jspPage.addCssFile("css/FrmMyWorkFlow.css");
				jspPage.addScriptFile("js/jSignature/jSignature.min.js");
				WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmPaidAP.check");
			}
			// 判断当前操作人是否有此单据的增加权限
			if (status == TBStatusEnum.已生效 && ps.isAppend() && !enablePFControlAP){
				// Effective documents also offer a new document to users with add rights, unless
				// control is on.
				footer.addButton(Lang.as("增加单据"),"TFrmPaidAP.append");
			}
			if (pluginsOne.isPresent()) {
				// The plugin receives the number, supplier code and current status.
				pluginsOne.get().addButton(this, jspPage,
						DataRow.of("tbNo", tbNo, "supCode", supCode, "status", status));
			}
			// Shows and clears the message left by the status handlers, payAP or other actions.
			String msg = jspPage.getValue(buff, "msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
			return jspPage;
		}
	}

    // 作废单据
    public IPage updateStatus3() {
        // Voids an effective document directly through directUpdateStatus; the result message goes
        // to the modify buffer and the redirect carries tbNo back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = FinanceServices.TAppTranAP.directUpdateStatus.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // On failure the message comes from the service's output.
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : Lang.as("单据作废成功！"));
            return new RedirectPage(this, "TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    // 进行付款
    public IPage payAP() throws DataValidateException {
        // Submitted from the hidden payment dialog on modify. Checks run in this order, each
        // stopping with a message and a redirect to modify: document number, finish permission on
        // acc.ap.manage, a non-empty password, the bank record lookup, then an 11-character phone
        // and a non-empty code when EnableVerifyCodePay is on.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("单号为空，请重新进入该页面！"));
                // tbNo is empty at this point, so the redirect carries an empty number.
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            if (!ps.isFinish()) {
                buff.setValue("msg", Lang.as("您没有付款权限"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }


            String password = jspPage.getValue(buff, "password");
            if (Utils.isEmpty(password)) {
                buff.setValue("msg", Lang.as("密码不允许为空！"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 读取银行信息
            String bankName = jspPage.getValue(buff, "bankName");
            // The bank record named in the dialog decides below whether the payment service is
            // called.
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, new DataRow().setValue("Name_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            String phone = jspPage.getValue(buff, "phone");
            if (EnableVerifyCodePay.isOn(this) && phone.length() != 11) {
                buff.setValue("msg", Lang.as("银行预留手机号为无效手机号，请选择其他付款方式!"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 检查验证码
            String code = jspPage.getValue(buff, "code");
            if (EnableVerifyCodePay.isOn(this) && Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("验证码不允许为空!"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            DataSet dataOut = svr.dataOut();
            // The payAP service is called only when the bank has Automatic_ "1" and a nonzero
            // DealType_; for any other bank the method stops here with the 付款成功 message and no
            // service call.
            boolean needPassword = "1".equals(dataOut.getString("Automatic_")) && dataOut.getInt("DealType_") != 0;
            if (!needPassword) {
                buff.setValue("msg", Lang.as("付款成功"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            ServiceSign paySvr = null;
            // With verification-code payment on, the phone and code are sent with the password;
            // otherwise only the number and password.
            if (EnableVerifyCodePay.isOn(this)) {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "pwd", password, "phone", phone, "code", code));
            } else {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "pwd", password));
            }

            // Either way the user lands on modify; success means the request was submitted and the
            // bank's answer arrives later, as the message says.
            if (paySvr.isFail()) {
                buff.setValue("msg", String.format(Lang.as("%s 付款申请提交失败， %s"), tbNo, paySvr.message()));
            } else {
                buff.setValue("msg", String.format(Lang.as("%s 付款申请提交成功，请等待银行信息返回!"), tbNo));
            }
            return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Lets the user pick purchase orders of the document's supplier and add them as lines. supCode
     * and tbNo come through the selectDA buffer, set by the link on modify; the search defaults to
     * this month and type 0, and the results form posts the ticked rows to appendDAToAP.
     */
    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
            header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改"));
            header.setPageTitle(Lang.as("选择订单"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询付款供应商对应采购订单进行冲账"));

            UIFooter footer = jspPage.getFooter();
            // The footer's check-all targets the chkBoxName boxes, and 加入 submits form2.
            footer.setCheckAllTargetId("chkBoxName");
            footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // arNo is the payment document number and goes to appendDAToAP as the hidden apNo.
            String arNo = jspPage.getValue(buff, "tbNo");

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                search.setAction("TFrmPaidAP.selectDA");

                // 供应商查询
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                // Short name from a batch cache of suppliers; it is written to both the row and
                // the buffer so it survives resubmitting the search.
                String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
                AbstractField fdSupName = new StringField(search, Lang.as("供应商简称"), "SupName").setReadonly(true);
                search.current().setValue(fdSupName.getField(), supName);
                search.getBuffer().setValue(fdSupName.getField(), supName);

                // 时间查询
                DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Default range is the first through the last day of the current month.
                search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

                DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

                // 单号
                new StringField(search, Lang.as("单据编号"), "TBNo_");

                // 管理编码
                new StringField(search, Lang.as("管理编号"), "ManageNo_");

                // 状态
                OptionField fdStatus = new OptionField(search, Lang.as("状态"), "Type_");
                fdStatus.put("", Lang.as("所有"));
                fdStatus.put("0", Lang.as("待付款"));
                fdStatus.put("1", Lang.as("已付款"));
                fdStatus.put("2", Lang.as("未入库"));
                // The type filter defaults to 待付款.
                search.current().setValue(fdStatus.getField(), "0");

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
            }

            // The service input starts with the supplier code and then takes every search value.
            DataRow headIn = DataRow.of("SupCode_", supCode);
            headIn.copyValues(search.current());
            ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form1 = new UIForm(jspPage.getContent());
            {
                // The results form posts to appendDAToAP with the document number as apNo.
                form1.setAction("TFrmPaidAP.appendDAToAP");
                form1.addHidden("apNo", arNo);
                form1.setId("form2");
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                {
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.createText((record2, html) -> {
                        // Each checkbox value is TBNo_`Amount_`NotPayAmount_`ManageNo_, e.g.
                        // D1`800.0`300.0`M1; appendDAToAP builds the line from the first and third
                        // parts.
                        html.print("<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s`%s`%s\"/>", escapeHtml(record2.getString("TBNo_")), record2.getDouble("Amount_"),
                                record2.getDouble("NotPayAmount_"), escapeHtml(record2.getString("ManageNo_")));
                    });
                    ItField it = new ItField(grid);
                    TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                    col1.setShortName("");

                    DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                    StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                    DoubleField col4 = new DoubleField(grid, Lang.as("订单金额"), "Amount_");
                    DoubleField col6 = new DoubleField(grid, Lang.as("入库金额"), "ABAmount_");
                    DoubleField col7 = new DoubleField(grid, Lang.as("付款金额"), "APAmount_");
                    DoubleField col8 = new DoubleField(grid, Lang.as("未付金额"), "NotPayAmount_");
                    StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

                    if (getClient().isPhone()) {
                        grid.addLine().addItem(select, it, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                        grid.addLine().addItem(col5);
                    }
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
     * Adds the ticked purchase orders to an existing payment document and saves it. Each order
     * either raises the Amount_ of the line that already carries that DANo_ or becomes a new line
     * with the subject 采购订单冲账 followed by the order number; the whole document is then saved
     * through the save service and the result reported on selectDA.
     */
    public IPage appendDAToAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA");
             TranAPRecord obj = new TranAPRecord(this)) {
            String[] items = getRequest().getParameterValues("chkBoxName");
            String apNo = getRequest().getParameter("apNo");
            // getParameterValues returns null when nothing is ticked.
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要导入的订单"));
                return new RedirectPage(this, "TFrmPaidAP.selectDA");
            }

            // Opens the stored document so existing lines can be matched by DANo_.
            DataSet ds = obj.open(apNo);
            for (String item : items) {
                String[] arr = item.split("`");
                String odNo = arr[0];
                // NotPayAmount_ is the third part of the value; text that does not parse counts as
                // 0.
                double notPayAmount = Utils.strToDoubleDef(arr[2], 0);
                double payType = 1;
                if (arr.length > 3) {
                    payType = Utils.strToDoubleDef(arr[3], 0);
                }
                if (payType > 1 || payType <= 0) {
                    payType = 1;
                }
                // Example: a line for D1 with Amount_ 300 and a ticked D1 with 200 unpaid gives
                // 500; a new order D2 with 150 unpaid becomes a new line of 150.
                if (ds.locate("DANo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + notPayAmount);
                } else {
                    ds.append();
                    // The new line takes its row number as It_, e.g. 4 after three rows.
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", Lang.as("采购订单冲账") + odNo);
                    ds.setValue("Amount_", notPayAmount);
                    ds.setValue("DANo_", odNo);
                }
            }

            // The whole dataset, existing and new lines, is saved in one call.
            ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("订单导入完成"));
            }
            return new RedirectPage(this, "TFrmPaidAP.selectDA");
        }
    }

    /**
     * Streams a PDF of the document: report data comes from the TAppTranAR.GetReportData1 service
     * with TB_ set to AP; on failure ExportPdf writes the service message instead.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AP.name())) {
            TranAPReport export = new TranAPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 保存数据
    public String saveData() throws IOException {
        // AJAX save from the modify page. The data parameter is a DataSet in JSON and tbNo comes
        // from the modify buffer. The stored document is downloaded, its header overwritten with
        // the submitted header, only the listed fields of each submitted line copied onto the
        // stored line with the same It_, and the whole document saved. The answer is a
        // ResultMessage written to the response; null is returned so no page is rendered.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        // The buffer is closed right after reading tbNo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidAP.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // The stored document is the base, so fields and lines not sent keep their values.
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAP.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // Compared before copying: a different ObjCode_ makes the answer carry the data value
        // reload for the page script.
        boolean changeSup = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));
        dataOut.head().copyValues(dataSet.head());
        // Offset_ and OffsetStatus_ are set again through getBoolean so the header holds boolean
        // values rather than the submitted text.
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));

        // Only these fields are copied from a submitted line; the stored line keeps all its other
        // fields.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_",
                "CPNo_", "CPIt_", "BankAccount_", "BankNo_", "BankName_", "SrcNo_")) {
            defs.add(code);
        }
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));

        for (dataSet.first(); dataSet.fetch(); ) {
            // Every submitted line must have a numeric Amount_ and an It_ that exists in the
            // stored document; the first line that fails ends the request without saving anything.
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format(Lang.as("序%s【付款金额】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The stored line found by It_ becomes the current record that copyRecord writes into.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            if (changeSup) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Adds one line to the document in the modify buffer through tranBappend, with the subject and
     * amount from the request. A missing number throws DataValidateException, a non-numeric amount
     * returns to modify with a message, and a service failure throws WorkingException.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when its condition is true, here an empty number.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));

            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", Lang.as("金额不为数字，请重新输入！"));
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
            }

            ServiceSign svr = FinanceServices.TAppTranAP.tranBappend.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "subject", subject, "amount", amount));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 付款单删除
     *
     * @return 操作结果
     * @throws IOException 输出响应报错
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        // Deletes the line whose It_ is given in the it parameter from the document in the modify
        // buffer and answers with a ResultMessage written to the response.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidAP.modify"); TranAPRecord obj = new TranAPRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));
            String it = getRequest().getParameter("it");
            // 获取付款单信息
            DataSet ds = obj.open(tbNo);
            // 定义项目数据变量
            var msg = DataRow.of("APNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // PFNo_ and PFIt_ are copied before the delete because the line is gone afterwards.
            if (ds.locate("It_", it)) {
                // 备份项目数据
                msg.copyValues(ds.current(), new String[]{"PFNo_", "PFIt_"});
            }
            // obj.delete reports failure by returning false, with the reason in getMessage.
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);

                // 推送至项目队列
                if (msg.hasValue("PFNo_")) {
                    // Only lines that referenced a PFNo_ are pushed to QueueAPCashApply, with
                    // APNo_, the 已作废 status and the copied references.
                    QueueAPCashApply queue = SpringBean.get(QueueAPCashApply.class);
                    queue.append(this, msg);
                }
            }
        }
        // The response is written after the buffer and record are closed.
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 付款单录入
     *
     * @return 回传结果
     * @throws SupNotFindException 当供应商未被找到时，抛出该异常
     * @throws WorkingException 当操作过程中发生错误时，抛出该异常
     */
    public IPage append() throws SupNotFindException, WorkingException, ServiceExecuteException {
        // 设置控件主体参数
        var jspPage = new UICustomPage(this);
        // Entry page for a new payment document, submitted to appendSave. Defaults: the company's
        // default bank account, the default AP summary, today's dates, the current user as
        // handler, offset on and, when EnableAPCashOffset is off, OffsetStatus_ on. A code
        // parameter preloads that supplier with its currency, latest rate and payable balance.
        var header = jspPage.getHeader();
        var footer = jspPage.getFooter();
        header.setPageTitle(Lang.as("付款单建立"));

        // 工具
        var toolbar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("账户名称、供应商名称、付款摘要不允许为空！"));
            section.addLine(Lang.as("本单付款金额若不填则默认取值供应商应付账款！"));
        }
        {
            var section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                    .setTarget("_blank");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidAP.append")) {
            // 判断是否允许手动建立付款单
            if (EnablePFControlAP.isOn(this)) {
                // With control on, the message goes to the list page's buffer and the user is sent
                // back there.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmPaidAP")) {
                    // 返回提示
                    buff2.setValue("msg", String.format(Lang.as("已开启【%s】，不允许手动建立付款单"),
                            SpringBean.get(EnablePFControlAP.class).getTitle()));
                    return new RedirectPage(this, "TFrmPaidAP");
                }
            }

            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_append.js");
            jspPage.addScriptFunction(html -> {
                // 键盘计算器
                html.println("var keyBoard = new KeyBoard('oriAmount');");

            });
            // 实例参数
            var code = getRequest().getParameter("code");
            // form
            var search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAP.appendSave");
            // The button calls verifyFiled with the form id append before submitting to
            // appendSave.
            footer.addButton(Lang.as("下一步"), String.format("javascript:verifyFiled('%s','save')", search.getId()));

            // 仅提供一个数据行用来读取各字段预设值
            var init = search.current();

            {  // 付款账户
                var fdbankName = new StringField(search, Lang.as("账户名称"), "bankName");
                fdbankName.setShowStar(true).setPlaceholder(Lang.as("请选择银行账户"));
                fdbankName.setDialog("showsaBankNameDialog");
                fdbankName.setReadonly(true);

                // 读取默认银行账户（公司）
                var svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                // If the default-bank lookup fails the field simply stays empty.
                if (svr.isOk()) {
                    search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
                }
            }

            { // 供应商
                // The supplier is required and chosen only through the dialog.
                var fdCode = new CodeNameField(search, Lang.as("供应商名称"), "objCode");
                fdCode.setNameField("objName").setDialog("clickShowSupDialog");
                fdCode.setShowStar(true).setPlaceholder(Lang.as("请选择供应商"));
                fdCode.setRequired(true).setReadonly(true);
            }

            { // 付款摘要
                var fdsubject = new StringField(search, Lang.as("付款摘要"), "subject");
                fdsubject.setShowStar(true).setPlaceholder(Lang.as("请输入付款摘要"));
                fdsubject.setDialog("showARAPSubjectDialog", new String[]{TBType.AP.name()});

                // 读取默认摘要管理的信息
                EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("EnableAP_", true)
                                .eq("IsDefault_", true));
                // Preselects the summary marked as default and enabled for AP, when one exists.
                if (open.isPresent()) {
                    search.current().setValue("subject", open.get().getName_());
                }
            }

            new DoubleField(search, Lang.as("应付账款"), "APAmount_")
                    .setReadonly(true);
            // The payable balance starts at 0 and is filled only when a supplier is known, here or
            // through getAppendData.
            search.current().setValue("APAmount_", 0);

            {  // 付款金额
                var fdOriAmount = new StringField(search, Lang.as("付款金额"), "oriAmount");
                fdOriAmount.setAutofocus(true);
                // Typing an amount calls payAmountModify in the page script; the keyboard
                // calculator set up above is bound to this oriAmount field.
                fdOriAmount.setOninput("payAmountModify(this)");
            }

            // 付款日期
            {
                var fdTbDate = new DateField(search, Lang.as("付款日期"), "tbDate");
                fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Both dates default to today's date as text.
                init.setValue(fdTbDate.getField(), new FastDate().toString());

            }
            // 应付日期
            {
                var fdDueDate = new DateField(search, Lang.as("应付日期"), "dueDate");
                fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdDueDate.getField(), new FastDate().toString());
            }

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                { // 币别
                    var fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                    fdCurrency.setReadonly(true);
                }
                {  // 汇率
                    var fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                    fdExRate.setReadonly(true);
                    // The rate starts at 0 until a supplier with a currency is known.
                    search.current().setValue(fdExRate.getField(), 0);
                }
            }

            // 经手人
            var fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            // The handler defaults to the current user and cannot be typed over.
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), this.getSession().getUserName());
            fdSalesCode.setReadonly(true);

            // 冲抵应付款
            var fdOffset = new BooleanField(search, Lang.as("冲抵应付款"), "offset");
            // Offsetting defaults to on; appendSave then diverts to selectCP when the amount is
            // not zero.
            init.setValue(fdOffset.getField(), true);

            // 不开启管控，冲账完成默认为是
            if (!EnableAPCashOffset.isOn(this)) {
                // Without EnableAPCashOffset the OffsetStatus_ field exists and starts checked;
                // otherwise it is left out and appendSave stores false.
                var fdOffsetStatus = new BooleanField(search, Lang.as("冲账完成"), "OffsetStatus_");
                init.setValue(fdOffsetStatus.getField(), true);
            }

            // 备注
            new TextAreaField(search, Lang.as("备注"), "remark");

            // The supplier download uses elseThrow, so an unknown code fails the page.
            if (!Utils.isEmpty(code)) {
                // 读取供应商信息
                var supDs = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", code)).elseThrow();
                search.current().setValue("objCode", code);
                search.current().setValue("objName", supDs.getString("Name_"));
                search.current().setValue("Currency_", supDs.getString("Currency_"));
                // 读取汇率
                var ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, supDs.getString("Currency_"));
                // The rate is the currency's latest rate, or 1.0 when the currency is not found.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                // 查询应付账款
                var svrAP = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", code));
                if (svrAP.isOk()) {
                    // The balance is negated and formatted with 0.##: -1234.5 becomes 1234.5 and
                    // -100 becomes 100; the same value also fills the payment amount.
                    double apAMount = -svrAP.dataOut().head().getDouble("APAmount_");
                    search.current().setValue("APAmount_", Utils.formatFloat("0.##", apAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", apAMount));
                }
            }

            // readAll runs after every default is set.
            search.readAll();

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 选择供应商时 获取应付账款
     *
     * @return 结果
     */
    public IPage getAppendData() {
        // JSON helper for the append page when a supplier is picked: returns the negated payable
        // balance as APAmount_ and, when a currency is given and CusMenus reports FrmCurrencyRate,
        // that currency's latest rate or 1.0. An empty supCode or a failed balance call returns
        // false with a message.
        var jspPage = new JsonPage(this);

        String supCode = getRequest().getParameter("supCode");
        String currency = getRequest().getParameter("currency");
        if (Utils.isEmpty(supCode)) {
            return jspPage.setResultMessage(false, Lang.as("供应商代码不允许为空！"));
        }

        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            var ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }
        var svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", supCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        jspPage.put("APAmount_", -svr.dataOut().head().getDouble("APAmount_"));
        return jspPage.setResultMessage(true, Lang.as("调用成功！"));
    }

    /**
     * 付款单保存
     *
     * @return 回传结果
     * @throws SupNotFindException 当供应商没有被找到时抛出异常
     * @throws WorkingException    当操作过程中发生错误时抛出异常
     */
    public IPage appendSave() throws SupNotFindException, WorkingException, DataValidateException {
        // 取得表单数据
        var tbDate = getRequest().getParameter("tbDate");
        // The saving path depends on amount and offset: a nonzero amount with offset on stores the
        // prepared document as formData in the append buffer and continues in selectCP; otherwise
        // the document is saved here, any reconciliation lines picked for a zero amount are
        // imported, and the user goes to modify.
        var dueDate = getRequest().getParameter("dueDate");
        var offset = getRequest().getParameter("offset");

        var OffsetStatus_ = getRequest().getParameter("OffsetStatus_");

        if (tbDate == null || "".equals(tbDate)) {
            tbDate = new FastDate().getDate();
        }
        if (dueDate == null || "".equals(dueDate)) {
            dueDate = new FastDate().getDate();
        }

        // 付款单主体
        var objCode = getRequest().getParameter("objCode");
        var objName = getRequest().getParameter("objName");
        var bank = getRequest().getParameter("bankName");
        String oriAmount = getRequest().getParameter("oriAmount");
        // A blank amount counts as 0, which switches to the payable balance below; other input is
        // trimmed before the numeric check.
        if (Utils.isEmpty(oriAmount))
            oriAmount = "0";
        else
            oriAmount = oriAmount.trim();
        String salesCode = getRequest().getParameter("salesCode");
        var subject = getRequest().getParameter("subject");
        var remark = getRequest().getParameter("remark");
        String accCode = getRequest().getParameter("accCode");// 会计科目
        String currency = getRequest().getParameter("Currency_");// 币别
        var exRate = getRequest().getParameter("ExRate_");// 汇率

        var apAmount = getRequest().getParameter("APAmount_");

        // 创建付款单
        try (TranAPRecord obj = new TranAPRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
            // 主单信息
            var ds = obj.getDataSet2();
            // The single detail line that Amount_ and Subject_ are written to.
            ds.append();
            if (objCode != null && !"".equals(objCode)) {
                ds.head().setValue("ObjCode_", objCode);
            }
            if (objName != null && !"".equals(objName)) {
                ds.head().setValue("ObjName_", objName);
            }
            if (bank != null && !"".equals(bank)) {
                ds.head().setValue("BankName_", bank);
            }
            if (accCode != null && !"".equals(accCode)) {
                ds.head().setValue("AccCode_", accCode);
            }
            if (tbDate != null && !"".equals(tbDate)) {
                ds.head().setValue("TBDate_", tbDate);
            }
            if (dueDate != null && !"".equals(dueDate)) {
                ds.head().setValue("DueDate_", dueDate);
            }

            DataSet dataCP = new DataSet();

            // Checked before anything is saved, so a non-numeric amount only costs a redirect.
            if (Utils.isNotNumeric(oriAmount)) {
                buff.setValue("msg", Lang.as("金额不为数字，请重新输入！"));
                return new RedirectPage(this, "TFrmPaidAP.append");
            }
            // 手动创建明细
            if (Double.valueOf(oriAmount) != 0) {
                // A nonzero amount becomes both the header total and the one line's amount.
                ds.head().setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
            } else {
                // 付款金额为零时按应付账款取值
                ds.head().setValue("OriAmount_", apAmount);
                // For zero the APAmount_ parameter is used as is, e.g. 1234.5 from the append
                // form, and selectCP is asked which reconciliation lines it would pick for that
                // amount.
                ds.setValue("Amount_", apAmount);
                // 查询可对冲的预付款
                ServiceSign svr = FinanceServices.TAppTranAP.selectCP
                        .callLocal(this, DataRow.of("SupCode_", objCode, "Amount_", apAmount));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());// 返回提示
                    return new RedirectPage(this, "TFrmPaidAP.append");
                } else {
                    // 对冲预付款
                    DataSet dataOut = svr.dataOut();
                    while (dataOut.fetch()) {
                        // Rows the service marks with Check_ are kept as TBNo_ and It_ pairs and
                        // imported after the document exists.
                        if (dataOut.getBoolean("Check_")) {
                            dataCP.append().setValue("TBNo_", dataOut.getString("TBNo_"))
                                    .setValue("It_", dataOut.getInt("It_"));
                        }
                    }
                }
            }

            // The handler falls back to the current user.
            if (salesCode != null && !"".equals(salesCode)) {
                ds.head().setValue("SalesCode_", salesCode);
            } else {
                ds.head().setValue("SalesCode_", this.getUserCode());
            }
            if (subject != null && !"".equals(subject)) {
                // The subject goes on both the line and the header.
                ds.setValue("Subject_", subject);
                ds.head().setValue("Subject_", subject);
            }
            if (remark != null && !"".equals(remark)) {
                ds.head().setValue("Remark_", remark);
            }
            if (offset != null && !"".equals(offset)) {
                ds.head().setValue("Offset_", offset);
            }
            if (currency != null && !"".equals(currency)) {
                ds.head().setValue("Currency_", currency);
            } else {
                // The currency falls back to the company default and, below, the rate to 1.
                ds.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate)) {
                ds.head().setValue("ExRate_", exRate);
            } else {
                ds.head().setValue("ExRate_", 1);
            }

            // OffsetStatus_ is false when absent, otherwise the submitted text.
            ds.head().setValue("OffsetStatus_", Utils.isEmpty(OffsetStatus_) ? false : OffsetStatus_);

            // 标记为手动追加
            ds.head().setValue("isAppend", true);

            // The account code follows the chosen bank: its AccCode_ when set and present in
            // Acctype2Entity, otherwise whatever FinanceTools.getBankAccCode gives for the bank
            // name. Any accCode sent by the form is replaced here.
            var bankName = getRequest().getParameter("bankName");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("Name_", bankName));
            // get() can yield null when no bank matches; that case takes the fallback.
            BankInfoEntity bankInfo = loadOne.get();
            //设置付款单的默认会计科目为付款账户配置的科目
            if (bankInfo == null || Utils.isBlank(bankInfo.getAccCode_())) {
                ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
            } else {
                String AccCode_ = bankInfo.getAccCode_();
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class, AccCode_);
                if (accEntityOne.isEmpty()) {
                    ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
                } else {
                    ds.head().setValue("AccCode_", bankInfo.getAccCode_());
                }
            }
            //手动创建付款 状态为未审核
            ds.head().setValue("Final_", 0);

            // 将供应商的银行信息赋值给付款单
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElseThrow(() -> new SupNotFindException(objCode));
            // Supplier bank details and the payee name are copied from the supplier record; an
            // unknown objCode throws SupNotFindException.
            ds.head().setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            ds.head().setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            ds.head().setValue("SupPayeeName_", supInfo.getName_());

            // With FrmCheckOrderBill present, lines with Amount_ 0 are removed before saving.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // 检查每一行付款单的付款金额，对于为 0 的行进行过滤
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0) {
                        ds.delete();// 删除金额为 0 的行
                    }
                }
            }

            // Offset on with a nonzero amount: nothing is saved yet. tbNo is cleared so selectCP
            // and appendFromCP treat this as a new document, and the prepared document goes into
            // formData.
            if (ds.head().getBoolean("Offset_") && Double.valueOf(oriAmount) != 0) {
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                return new RedirectPage(this, "TFrmPaidAP.selectCP");
            } else {
                // obj.append saves header and lines; afterwards getDataSet2 holds the assigned
                // TBNo_.
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());// 返回提示
                    return new RedirectPage(this, "TFrmPaidAP.append");
                }
                // 采购付款 对冲预付款
                var tbNo = obj.getDataSet2().head().getString("TBNo_");
                // Reconciliation lines picked for a zero amount are imported with APNo_ set to the
                // new number.
                if (!dataCP.eof()) {
                    dataCP.head().setValue("APNo_", tbNo);
                    var svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());// 返回提示
                        return new RedirectPage(this, "TFrmPaidAP.append");
                    }
                }
                // 转到修改页面
                return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Picks reconciliation (CP) lines to offset a payment. For a new document the header comes
     * from formData in the append buffer; when the buffer holds tbNo the values come from that
     * stored document and the button saves instead of continuing. Checked rows post to
     * appendFromCP. With control on, the user is sent back to modify with a message.
     */
    public IPage selectCP() {
        // 已开启付款单管控时，不允许手动增加明细
        if (EnablePFControlAP.isOn(this)) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
                buff2.setValue("msg", String.format(
                        Lang.as("已开启【%s】，不允许手动增加付款单明细"),
                        SpringBean.get(EnablePFControlAP.class).getTitle()
                ));
                return new RedirectPage(this, "TFrmPaidAP.modify");
            }
        }

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择应付对账明细"));
        jspPage.addScriptFile("js/FrmPaidAP.js");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应付对账明细"));
        section.addLine(Lang.as("查询条件中可以按收款户名、备注查询"));

        UIFooter footer = jspPage.getFooter();
        // Check-all targets the checkBoxName boxes, and 智能选择 calls showSummary.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");

        try (TranAPRecord obj = new TranAPRecord(this)) {
            // The append buffer is shared with appendSave and appendFromCP: formData, tbNo, msg
            // and the search values, including Amount_, live here.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                jspPage.addScriptCode((html) -> {
                    html.println("trCheck();");
                    // When a checkbox changes on a row whose TB_ text contains TC, every row with
                    // the same SrcNo_ text is checked or unchecked with it and its highlight
                    // toggled, so lines of one source document move together.
                    html.print("""
                            $("input[type='checkbox']").on("change", function(e){
                                let TBValue = $(e.target).closest("tr").find("td[role='TB_'] span").text();
                                if(TBValue.indexOf("TC") > -1) {
                                    let checked = e.target.checked;
                                    let tbNo = $(e.target).closest("tr").find("td[role='SrcNo_'] span").text();
                                    $("tr").each((index, tr)=>{
                                        if($(tr).find("input[type='checkbox']").length > 0 && ($(tr).find("td[role='SrcNo_'] span").text() == tbNo) ){
                                            $(tr).find("input[type='checkbox']").prop("checked", checked);
                                            if(checked){
                                                $(tr).addClass("trColor");
                                            } else {
                                                $(tr).removeClass("trColor");
                                            }
                                        }
                                    })
                                }
                            });
                            """);
                });

                // 单据号
                String tbNo = jspPage.getValue(buff, "tbNo");

                // form
                var search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAP.selectCP");

                // 供应商代码作为隐藏的查询条件
                var data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, Lang.as("供应商代码"), "SupCode_").setHidden(true);
                // SupCode_ is a hidden search condition taken from the prepared document's
                // ObjCode_ and written to the buffer so it stays across searches.
                search.current().setValue("SupCode_", data.head().getString("ObjCode_"));
                search.getBuffer().setValue("SupCode_", data.head().getString("ObjCode_"));

                // 付款供应商、金额
                new StringField(search, Lang.as("付款供应商"), "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));

                new DoubleField(search, Lang.as("付款金额"), "Amount_").setReadonly(true);
                // The Amount_ kept in the buffer is what appendFromCP compares the selected total
                // against.
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

                // 修改时缓冲区塞值
                if (!Utils.isEmpty(tbNo)) {
                    header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
                    header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改"));
                    // 塞值
                    var row = obj.open(tbNo).head();

                    // Existing document: supplier, name and total come from the stored header and
                    // replace the formData values.
                    search.current().setValue("SupCode_", row.getString("ObjCode_"));
                    search.getBuffer().setValue("SupCode_", row.getString("ObjCode_"));

                    search.current().setValue("objName", row.getString("ObjName_"));
                    search.getBuffer().setValue("objName", row.getString("ObjName_"));

                    search.current().setValue("Amount_", row.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", row.getDouble("OriAmount_"));

                    // An existing document saves directly; a new one continues to appendFromCP as
                    // the next step.
                    footer.addButton(Lang.as("保存"), "javascript:submitForm('form2')");
                } else {
                    footer.addButton(Lang.as("下一步"), "javascript:submitForm('form2')");
                }

                // 日期起始值
                DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The default range runs from one month back to today.
                search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
                // 结束日期
                DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());
                // 收款户名
                new StringField(search, Lang.as("收款户名"), "SearchPayee_");
                // 应付单号
                new StringField(search, Lang.as("应付单号"), "TBNo_");
                // 冲账单号
                new StringField(search, Lang.as("冲账单号"), "SrcNo_");
                // 其他查询条件
                new StringField(search, Lang.as("查询条件"), "SearchText_");
                // 载入笔数
                new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                // Loads at most 500 rows by default.
                search.current().setValue("MaxRecord_", 500);
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
                // 查询应付对账明细
                var svr = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current());
                // Failure shows the message from the service's output.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // Sum of Amount_ over rows the service pre-checked: 100 and 50.25 give 150.25,
                // shown in the footer element summary.
                double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_")).mapToDouble(t -> t.getDouble("Amount_")).sum();

                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setAction("TFrmPaidAP.appendFromCP");
                form1.setId("form2");
                form1.addHidden("tbNo", tbNo);

                var grid = jspPage.createGrid(form1, dataOut);
                var pages = grid.getPages();
                // 500 rows per page, the same as the default load count.
                pages.setPageSize(500);
                // 序号
                ItField it = new ItField(grid);
                // 勾选行
                var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                // The checkbox value is TBNo_`It_`Amount_, which appendFromCP splits; rows with
                // Check_ start checked.
                select.createText((cell, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                            cell.getString("TBNo_"), cell.getString("It_"), cell.getString("Amount_"));
                    if (cell.getBoolean("Check_")) {
                        html.print("checked=checked");
                    }
                    html.print("/>");
                });
                // 应付单号
                var col1 = new TBLinkField(grid, Lang.as("应付单号"), "TBNo_", "It_");
                col1.setShortName("");
                // 预估付款日
                var col2 = new DateField(grid, Lang.as("预估付款日"), "DueDate_");
                // 摘要
                var col5 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                // 冲账单号
                var col3 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
                // 冲账金额
                var col4 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
                col4.createText((cell, html) -> {
                    // The amount sits in an element marked role='amount', formatted with #.##.
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", cell.getDouble("Amount_")));
                });
                // 收款户名
                var col6 = new StringField(grid, Lang.as("收款户名"), "BankAccount_", 4);
                // 管理编号
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                }
                // 单据类型
                new StringField(grid, Lang.as("单据类型"), "TB_", 0);
                // 备注
                var col7 = new StringField(grid, Lang.as("备注"), "HRemark_", 8);

                // 手机显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2, col6).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5);
                    grid.addLine().addItem(col7);
                }

                // 提示
                var msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                if (getClient().isPhone()) {
                    // On phones the total starts on a new line.
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                // Footer total of the pre-checked rows, in the element with id summary.
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", checkAmout));
            }
            return jspPage;
        }
    }

    /**
     * Finishes the offset path. The ticked CP lines are collected with their total; if
     * roundTo(total, -2) exceeds the buffered Amount_, the total becomes the pay amount, e.g. 600
     * and 500 against 1000 gives 1100. Without a tbNo in the buffer the formData document is saved
     * first, with one line of the pay amount if it has none. The lines are then imported through
     * importCP and the user goes to modify.
     */
    public IPage appendFromCP() throws WorkingException {
        try (TranAPRecord obj = new TranAPRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                // 先把主单的值获取出来
                var formData = buff.getString("formData");
                var data = new DataSet().setJson(formData);
                String[] items = getRequest().getParameterValues("checkBoxName");
                // payAmount defaults to 0 when the parameter is missing or not a number.
                double payAmount = Utils.strToDoubleDef(getRequest().getParameter("payAmount"), 0d);

                // OffsetStatus_ in formData counts as true only when it equals the localized 是
                // after trimming.
                boolean offsetStatus = Lang.as("是").equals(data.head().getString("OffsetStatus_").trim());

                DataSet dataCP = new DataSet();
                if (items != null && items.length > 0) {
                    double total = 0;
                    for (String item : items) {
                        dataCP.append();
                        // Each value is TBNo_`It_`Amount_; the amount adds to total, with text
                        // that does not parse counting as 0.
                        dataCP.setValue("TBNo_", item.split("`")[0]);
                        dataCP.setValue("It_", item.split("`")[1]);
                        total += Utils.strToDoubleDef(item.split("`")[2], 0d);
                    }
                    if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                        payAmount = total;
                    }
                }
                // 判断是否新建还是修改
                var tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    // 正式进行数据库插入操作
                    var dataSet = obj.getDataSet2();
                    // The lines from formData are appended to the record's dataset; eof()
                    // afterwards means formData had no lines.
                    dataSet.appendDataSet(data);
                    if (dataSet.eof()) {
                        dataSet.append();
                        // Fallback line: the pay amount with the header's subject.
                        dataSet.setValue("Amount_", payAmount);
                        dataSet.setValue("Subject_", data.head().getString("Subject_"));
                    }
                    // Header values from formData are copied after the optional detail line is
                    // added, so that line takes Subject_ from formData directly.
                    dataSet.head().copyValues(data.head());
                    // The new document is always saved with Offset_ and OffsetStatus_ true,
                    // whatever formData held.
                    dataSet.head().setValue("Offset_", true);
                    dataSet.head().setValue("OffsetStatus_", true);
                    dataSet.head().setValue("isAppend", true);

                    if (!obj.append()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    tbNo = obj.getDataSet2().head().getString("TBNo_");
                    // Storing the new number means a second submit after a failed import adds to
                    // this document instead of creating another.
                    buff.setValue("tbNo", tbNo);
                }

                // 引入所选的应付对账明细
                if (!dataCP.eof()) {
                    dataCP.head().setValue("APNo_", tbNo);
                    // The offset-complete flag read from formData goes along with the import.
                    dataCP.head().setValue("OffsetStatus_", offsetStatus);
                    // When the pay amount exceeds the buffered amount, the import is told to
                    // change the document total to it.
                    if (payAmount > buff.getDouble("Amount_")) {
                        dataCP.head().setValue("ChangeAmount", true);
                        dataCP.head().setValue("PayAmount_", payAmount);
                    }
                    var svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                    if (svr.isFail()) {
                        // On failure the user returns to selectCP with the message and formData is
                        // kept.
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    // 引入成功，清除buff中的表单数据
                    buff.setValue("formData", "");
                }
                // 弹跳到修改页面
                return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Older Excel import. The form either downloads the template or reads uploaded files; rows are
     * grouped by ManageNo_ and each group becomes one document through appendAP. A failing group
     * adds its own error line and the other groups still run; column errors report the row and a
     * 1-based column.
     */
    @Override
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // 已开启付款单管控时，不允许导入
        if (EnablePFControlAP.isOn(this)) {
            // With control on, the message goes to the list buffer and the user returns there.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
                buff.setValue("msg", String.format(
                        Lang.as("已开启【%s】，不允许导入付款单"),
                        SpringBean.get(EnablePFControlAP.class).getTitle()
                ));
                return new RedirectPage(this, "TFrmPaidAP");
            }
        }

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("注：是否生效栏位中填入“是”，则导入付款单会自动生效"));
        section.addLine(Lang.as("注：冲抵账款栏位中填入“是”，则导入付款单会冲抵供应商应付账款"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // Buttons built without an owner and then attached to the form; their ids exportTemplate
        // and importFile match the head values checked below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPaidAP.importExcel");
            imp.init(this);

            // exportTemplate writes the template to the response itself, so null is returned and
            // no page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var dset = imp.dataSet();

                // No file chosen: only a prompt is shown and nothing is imported.
                if (dset.eof())
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                else {
                    // 按管理编号进行归纳
                    Map<String, DataSet> items = new HashMap<>();
                    // Each uploaded file entry is read in turn; readFileData returns its rows.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            // The first row of a management number supplies the header fields,
                            // including Subject and Status_; every row, the first included, adds a
                            // line with Subject_ and Amount_. Rows with the same ManageNo_ value
                            // share one group.
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_");
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            // 明细
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("Amount_", data.getString("Amount_"));
                            dataIn.post();
                        }
                    }
                    // 将值放入付款单
                    for (var key : items.keySet()) {
                        try {
                            appendAP(items.get(key), form);
                        } catch (Exception e) {
                            // The key and exception text are HTML-escaped before going into the
                            // page.
                            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("管理编号 %s 导入失败，失败原因：%s"), escapeHtml(key), escapeHtml(e.getMessage()))));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // getCol is zero-based, hence the +1 in the message.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Grid customization page for the list, stored against TFrmPaidAP and posting back to this
     * action.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath("TFrmPaidAP", Lang.as("付款单"));
        page.setOwnerPage("TFrmPaidAP");
        page.setAction("TFrmPaidAP.setExecuteCustomGrid");
        page.call();
        return page;
    }


    /**
     * Saves one imported group as a document. checkData runs first, so a group with an unknown
     * supplier, a mismatched short name or an unknown bank creates nothing. Lines are copied with
     * It_ equal to their row number and OriAmount_ is their sum: lines of 200 and 300.5 become
     * items 1 and 2 with a total of 500.5. When the group's Status_ is 是 the saved document is put
     * into effect; each service failure throws WorkingException for importExcel to report.
     */
    private void appendAP(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            SupNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject");
        // Yes/no columns count as true only for the localized text 是.
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        boolean offset = Lang.as("是").equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String remark = data.head().getString("Remark_");
        // 检查数据的正确性
        checkData(data);
        // 以主表记录创建一笔付款单，明细的 It_ 按行号依次递增
        DataSet body = new DataSet();
        // The header row of body is the header input of the save service.
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        // salesCode is read from the group's header; empty means the current user.
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", this.getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Offset_", offset);
        // Imported documents are always saved with OffsetStatus_ true.
        headIn.setValue("OffsetStatus_", true);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // 查找供应商信息，并为当前的付款单做设置
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode)
                .orElseThrow(() -> new SupNotFindException(objCode));
        // The currency is the supplier's when CusMenus reports FrmCurrencyRate, otherwise the
        // company default; ExRate_ is that currency's latest rate or 1.0.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        headIn.setValue("ExRate_",
                EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        headIn.setValue("Final_", false);
        // 将导入的应付帐款（多笔）记录，转换成需要的付款单格式
        double oriAmount = 0;
        // first() rewinds the group before its rows are copied.
        data.first();
        while (data.fetch()) {
            // Each imported row becomes a line with every field copied.
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);
        // 将生成的付款单数据保存到数据库中
        ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(this, body);
        // A save failure throws, and importExcel reports it for this management number.
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        if (isStatus) {
            // Putting into effect is a second call; if it fails the document stays saved but not
            // in effect and the error is reported.
            ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        // Reports the new number in the form.
        new UIText(form).setText("<p>%s:%s</p>".formatted(Lang.as("导入成功！单号为"), tbNo));
    }


    /**
     * Validates one import group before saving: the supplier code must exist, its ShortName_ must
     * equal ObjName_ exactly, and the bank account must be found.
     */
    private void checkData(DataSet data) throws WorkingException {
        DataRow head = data.head();
        // 检查供应商
        SupInfoEntity supRecord = EntityQuery
                .findOne(this, SupInfoEntity.class, head.getString("ObjCode_"))
                .orElseThrow(() -> new WorkingException(
                        Lang.as("供应商代码：%s 不存在请核查！").formatted(head.getString("ObjCode_"))));
        if (!supRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(
                    Lang.as("供应商简称：%s 和系统中的供应商简称：%s 不一致，不允许导入！").formatted(head.getString("ObjName_"),
                            supRecord.getShortName_()));
        }
        // 检查银行账户
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // The name is always sent as Name_; only a name without * is also sent as SearchText_. An
        // empty result counts as an unknown account.
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        if (svr.dataOut().eof()) {
            throw new WorkingException(
                    Lang.as("银行账户：%s 不存在，请核查！").formatted(data.head().getString("BankName_")));
        }
    }

    /**
     * 点击打印，打印单据
     */
    public IPage sendPrint() {
        // GetAllowDraftPrint 服务，是否允许非审核状态的单据打印功能
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint") ) {
            // Checks whether a draft may be printed and hands off to FrmSendPrint. For drafts,
            // EnableReportSecurity refuses outright; otherwise GetAllowDraftPrint for type AP must
            // return AllowDraftPrint_ true. Refusals leave a message in the modify buffer and
            // return to the document.
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAP.modify?tbNo=%s", tbNo);
            // status is compared as text with the ordinal of 未生效, matching the Status_ value
            // modify put on the link.
            if(String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)){
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify") ) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AP.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // FrmSendPrint reads these buffer values; lastUrl brings the user back to the
            // document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", site.diteng.common.admin.other.TBType.AP.name());
            buff.setValue("tableName", "APCashH");
            buff.setValue("lastUrl", url);

            // 制作打印参数
            ObjectMapper mapper = new ObjectMapper();
            // Print parameters go as a JSON object: service and exportKey from the link's key, the
            // print class name as an empty-valued key, the number, status and class.
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 打印会计凭证
     */
    public void printAPVoucher() throws DocumentException, IOException {
        // Streams the accounting voucher PDF from getVoucherData; a non-empty reportRptHead
        // replaces CorpName_ in the data, and failures are written as a PDF message.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        ServiceSign svr = FinanceServices.TAppTranAP.getVoucherData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isOk()) {
            TranAPVoucherReport export = new TranAPVoucherReport(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 签核单据（同意或拒签）
     */
    public IPage check() {
        // Records an agree or reject decision on the document's sign-off step, using the hidden
        // flow fields of the modify page. A reject (isAgree 0) needs a remark; with
        // EnableWorkFlowSign on, reuse needs a number of days and an agree (1) needs a signature.
        // Each error returns to modify with tbNo and flowIt.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 拒签时必须填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // IsAgree_ is true for anything but 0, so a value other than 0 and 1 counts as
            // agreement but skips the signature check. TB_ is the first two characters of the
            // number, e.g. AP from AP0001.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // The decision goes to SvrMyWorkFlow.check as one line with TBNo_ and It_ plus the
            // header fields above.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ is set in the modify buffer after a sign-off is submitted; the redirect
            // drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 查询审核流程签名数据
     */
    public IPage showFlowRecord() {
        // Shows the sign-off route of the document given in TBNo, with the page header hidden.
        // Launch and check text come from getSendList ready to insert. For a document awaiting
        // sign-off the copy recipients appear under a pending icon; otherwise they appear under an
        // audited icon only when notice is neither empty nor 未设置.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if(Utils.isEmpty(tbNo)){
            jspPage.setMessage(Lang.as("调用错误，必须传入付款单号！"));
            return jspPage;
        }
        // 查询业务单据状态
        ServiceSign svr = FinanceServices.TAppTranAP.download.callLocal(this,DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        TBStatusEnum status = svr.dataOut().head().getEnum("Status_", TBStatusEnum.class);
        // 查询签核流程记录
        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();// 获取签名记录
        //线性展示列
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText("<b>%s</b>".formatted(Lang.as("签核流程：")));
        UIComponent line2 = new UIComponent(section);
        // launch and check are inserted as ready text.
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");
        //状态展示
        UIComponent line3 = new UIComponent(section);
        if (status == TBStatusEnum.已送签) {
            //标题
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            //标题左侧
            UIDiv line4_1 = new UIDiv(title);
            line4_1.setText("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />".formatted(imageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");//状态图标
            //标题右侧
            UIDiv line4_2 = new UIDiv(title);
            line4_2.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv line5_1 = new UIDiv(line4_2);
            new UISpan(line5_1).setText("<b>%s</b>(%s)".formatted(Lang.as("抄送人"), Lang.as("签核结束后消息通知")));
            UIDiv line5_2 = new UIDiv(line4_2);
            new UISpan(line5_2).setText(dataOut.getString("notice")).setCssStyle("color: #999999");


        } else {
            // The recipient count is the number of parts of notice split on &emsp;:
            // A&emsp;B&emsp;C gives 3.
            if (!Utils.isEmpty(dataOut.getString("notice")) && !Lang.as("未设置").equals(dataOut.getString("notice"))) {
                //标题
                int size = dataOut.getString("notice").split("&emsp;").length;
                UIDiv title = new UIDiv(line3);
                title.setCssStyle("display: flex;justify-content: space-between;");
                //标题左侧
                UIDiv line4_1 = new UIDiv(title);
                line4_1.setText("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />".formatted(imageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");//状态图标
                //标题右侧
                UIDiv line4_2 = new UIDiv(title);
                line4_2.setCssStyle("display: flex;flex: 1;flex-direction: column;");
                UIDiv line5_1 = new UIDiv(line4_2);
                new UISpan(line5_1).setText(Lang.as("抄送人员：(已抄送%s人)").formatted(size)).setCssStyle("display: flex;align-items: center;");
                UIDiv line5_2 = new UIDiv(line4_2);
                new UISpan(line5_2).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
            }
        }
        return jspPage;
    }

    /**
     * 上传文档
     */
    public IPage uploadFile() throws Exception {
        // All three attachment actions delegate to FrmUploadAnnex with form id TFrmPaidAP; this
        // one builds the page with the menu path and photographing turned off.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TFrmPaidAP", Lang.as("资金管理"));
        build.addMenuPath("TFrmPaidAP", Lang.as("付款单"));
        build.addMenuPath("TFrmPaidAP.modify", Lang.as("修改付款单"));
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();
        build.setPhotograph(false);
        return build.execute();
    }

    /**
     * 上传文件，服务调用方法
     */
    public IPage upload() throws IOException, FileUploadException {
        // Receives an uploaded file for this form through the same helper.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();
        return build.upload();
    }

    /**
     * 文档删除
     */
    public IPage deleteFile() {
        // Deletes an attachment through the same helper.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * JSON check before third-party payment: an empty password is refused; when the plugin
     * supplies a password the input must equal it exactly; without a plugin, or with an empty
     * plugin password, any non-empty input goes on to payThirdParty with tbNo.
     */
    public IPage checkoutPwd() throws UserNotFindException {
        JsonPage page = new JsonPage(this);
        String pwd = getRequest().getParameter("password");
        String tbNo = getRequest().getParameter("tbNo");

        Optional<Plugin_TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmPaidAP_ModifyXiaoxiang.class);
        String password = "";
        if (pluginsOne.isPresent()) {
            password = pluginsOne.get().getPassword(this);
        }

        // The emptiness check follows the plugin lookup, so the plugin is asked for its password
        // on every call.
        if (Utils.isEmpty(pwd)) {
            return page.setResultMessage(false, Lang.as("支付密码不能为空！"));
        }

        if (!Utils.isEmpty(password)) {
            if (!pwd.equals(password)) {
                return page.setResultMessage(false, Lang.as("输入的密码错误，请重新输入！"));
            }
        }

        //支付接口
        ServiceSign svr = FinanceServices.TAppTranAP.payThirdParty
                .callLocal(this, DataRow.of("tbNo", tbNo, "password", pwd));
        if (svr.isFail()) {
            return page.setResultMessage(false, svr.message());
        }
        return page.setResultMessage(true, Lang.as("正在支付中，稍后查看交易结果！"));

    }

    /**
     * Shows the payee, vehicle and driver rows of one payment line from the apDetail service,
     * keyed by tb_no_ and it_: cards on phones, a grid of up to 500 rows per page elsewhere.
     */
    public IPage apDetail() throws UserNotFindException {
        UICustomPage page = new UICustomPage(this);

        //标题栏
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", Lang.as("付款单"));
        header.setPageTitle(Lang.as("付款明细"));
        //操作栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("付款明细"));

        //数据获取
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        ServiceSign svr = FinanceServices.TAppTranAP.apDetail
                .callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        if (getClient().isPhone()) {
            // Phone-only style changes so the card list fills the screen.
            page.addScriptCode(html -> {
                html.print("$('content').css({'display': 'flex', 'flex-direction': 'column'});");
                html.print("$('header.page-header').css({'border-bottom': 'none'});");
                html.print("$('ul[role=\"chunkBoxItem\"]:first-of-type').css({'margin-top': '0.625rem'});");
                html.print("$('form[role=\"search\"]').css({'margin-bottom': '0'});");
                html.print("$('div[role=\"chunkBox\"]').css({'padding': '0 0.625rem'})");
            });

            form.setCssStyle("overflow: auto; flex: 1;");
            //生成一个块
            VuiChunk chunk = new VuiChunk(form);
            //设置当前模板使用的数据集
            chunk.dataSet(dataOut);
            //一种默认的样式模板
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 block0 = new VuiBlock2101(chunk);
            block0.slot0(style.getIt());
            VuiBlock3201 block1 = new VuiBlock3201(chunk);
            block1.slot0(style.getRowString(Lang.as("车队长"), "payee_name_"));
            block1.slot1(style.getRowString(Lang.as("车辆"), "car_num_"));
            block1.slot2(style.getRowString(Lang.as("司机"), "driver_name_"));
        } else {
            DataGrid grid = page.createGrid(form, dataOut);
            grid.getPages().setPageSize(500);

            new ItField(grid);
            new StringField(grid, Lang.as("车队长"), "payee_name_", 4);
            new StringField(grid, Lang.as("车辆"), "car_num_", 4);
            new StringField(grid, Lang.as("司机"), "driver_name_", 4);
        }

        return page;
    }

    /**
     * Submits a change request for one line of an effective document. Number and line come from
     * the changeAPDetail buffer; reason, amount presence and a numeric amount are checked in that
     * order, each failure returning to changeAPDetail with a message. Old and new subject and
     * amount go as JSON to SvrBankAdjust.change with type 单据身, and on success the user is sent to
     * the adjustment document with a message in its buffer.
     */
    public IPage changeData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP.changeAPDetail");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBankAdjust.modify")) {
            //获取页面数据
            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");
            //判断
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到付款单单号！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到付款单单序！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", Lang.as("原因不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", Lang.as("金额不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", Lang.as("金额必须是数字！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            //拼接新值
            DataSet newSet = new DataSet();
            // The amount is kept as the submitted text.
            newSet.append().setValue("Subject_", subject).setValue("Amount_", amount);

            //获取旧值
            ServiceSign svr3 = FinanceServices.TAppTranAP.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            DataSet dataOut = svr3.dataOut();
            DataRow oldSet = new DataRow();
            // Finds the stored line by comparing It_ as text; when none matches, oldData is an
            // empty row.
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }

            //提交变更
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            // newData and oldData are JSON of one row each; bankName and tbDate come from the
            // stored header.
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AP.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

            ServiceSign svr = FinanceServices.SvrBankAdjust.change
                    .callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }

            DataSet dataOut1 = svr.dataOut();

            buff1.setValue("msg", Lang.as("变更成功!"));
            // The adjustment number comes back in the tbNo field of the change result.
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    /**
     * Change page for one line: a read-only header, a grid reduced to the line given by It_, a
     * reason box, and a button that calls changeAP with TFrmPaidAP.changeData. TBNo_ and It_
     * arrive from the modify link and are kept in this buffer for changeData.
     */
    public IPage changeAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        //标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改付款单"));
        header.setPageTitle(Lang.as("变更明细"));
        //操作栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更付款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP.changeAPDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            //获取页面信息
            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");

            //判断
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到付款单单号！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到付款单单序！"));
                return jspPage;
            }

            //服务调用
            ServiceSign svr1 = FinanceServices.TAppTranAP.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            //form表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            StringField field_ = new StringField(form, Lang.as("付款单号"), "TBNo_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("单据状态"), "Status_");
            field_.setHidden(true);
            field_ = new StringField(form, Lang.as("付款对象"), "ObjName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("账户名称"), "BankName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款摘要"), "Subject_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款日期"), "TBDate_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("应付日期"), "DueDate_");
            field_.setReadonly(true);
            DoubleField field4_ = new DoubleField(form, Lang.as("付款金额"), "OriAmount_");
            field4_.setReadonly(true);

            // 只保留当前单序的明细
            dataOut.first();
            // Deletes every other line so only the chosen one is shown.
            while (dataOut.fetch()) {
                if (!dataOut.getString("It_").equals(it)) {
                    dataOut.delete();
                }
            }
            //表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // newSubject and newAmount are posted with form2 as the new values and start empty.
            form2.addHidden("newSubject", "");
            form2.addHidden("newAmount", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            StringField it_ = new StringField(grid, Lang.as("序"), "It_", 2);
            it_.setAlign("center");
            it_.setShortName("");

            StringField subject = new StringField(grid, Lang.as("付款摘要"), "Subject_", 8);
            subject.setReadonly(false);
            DoubleField amount = new DoubleField(grid, Lang.as("付款金额"), "Amount_", 5);
            amount.setReadonly(false);
            StringField bankAccount = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
            StringField bankNo = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
            StringField bankName = new StringField(grid, Lang.as("银行名称"), "BankName_", 9);
            RadioField tradeStatus = new RadioField(grid, Lang.as("交易状态"), "TradeStatus_", 5).add(
                    Apcashb.TradeStatus.values()
            );
            StringField tradeInfo = new StringField(grid, Lang.as("交易结果"), "TradeInfo_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it_, subject);
                grid.addLine().addItem(amount, tradeInfo).setTable(true);
                grid.addLine().addItem(bankAccount, bankNo).setTable(true);
                grid.addLine().addItem(bankName, tradeStatus).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();

            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            footer.addButton(Lang.as("变更"), String.format("javascript:changeAP('TFrmPaidAP.changeData','%s')", form2.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Change page for the header: all fields read-only, a reason box and a button calling
     * changeHead with TFrmPaidAP.changeDataHead. modify reaches it through the change button,
     * passing TBNo_.
     */
    public IPage changeAPHead() {
        UICustomPage jspPage = new UICustomPage(this);

        //标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改付款单"));
        header.setPageTitle(Lang.as("变更单头"));

        //操作栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更付款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP.changeAPHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            //获取tbNo
            String tbNo = jspPage.getValue(buff, "TBNo_");

            //判断
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到付款单单号！"));
                return jspPage;
            }

            //服务调用
            ServiceSign svr1 = FinanceServices.TAppTranAP.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            //form表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            StringField field_ = new StringField(form, Lang.as("付款单号"), "TBNo_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("单据状态"), "Status_");
            field_.setHidden(true);
            field_ = new StringField(form, Lang.as("付款对象"), "ObjName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("账户名称"), "BankName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款摘要"), "Subject_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款日期"), "TBDate_");
            // The payment date keeps its date dialog and pattern although it is read-only here.
            field_.setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            field_ = new StringField(form, Lang.as("应付日期"), "DueDate_");
            field_.setReadonly(true);
            DoubleField field4_ = new DoubleField(form, Lang.as("付款金额"), "OriAmount_");
            field4_.setReadonly(true);

            UIFooter footer = jspPage.getFooter();

            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            footer.addButton(Lang.as("变更"), String.format("javascript:changeHead('%s', 'TFrmPaidAP.changeDataHead')", form.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 付款单头修改
    public IPage changeDataHead() throws IOException {
        // Sends a header change request carrying the new TBDate_ and the whole stored header as
        // old data, with type 单据头, and on success goes to the adjustment document. The number is
        // read from the TBNo_ parameter rather than the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAP.changeAPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmBankAdjust.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");

            // 准备新值
            DataSet newSet = new DataSet();
            newSet.append().setValue("TBDate_", tbDate);
            // 准备旧值
            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }

            DataSet oldSet = svr3.dataOut();
            // 创建请求
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_")); // 付款单号
            headIn.setValue("bankName", oldSet.head().getString("BankName_")); // 银行账户
            headIn.setValue("changeReason", reason);// 变更原因
            headIn.setValue("newData", newSet.current().json());// 新值
            // Old data is the whole stored header, not just the date.
            headIn.setValue("oldData", oldSet.head().json());// 旧值
            headIn.setValue("tb", TBType.AP.name());// 单据类型为 付款单
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));// 单据日期
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }

            DataSet dataOut1 = svr.dataOut();
            buff1.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    /**
     * Built on the first importExecute call from all rows of the import, grouped by ManageNo_;
     * each processed row lowers its number's count until the last, where 1 - 1 <= 0 triggers
     * updateStatus. For three rows of M1 the counts go 3, 2, 1 and the third row puts the document
     * into effect. It is built once per instance.
     */
    private Map<String, Long> count;   //用于存放每个管理编号剩余导入行数的map

    /**
     * Newer import page; importExecute below handles its rows one at a time. Each row's SrcNo_
     * must point to a reconciliation line waiting to be offset, and rows sharing a ManageNo_ end
     * up in one document.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("ObjName_", Lang.as("供应商简称"));
        page.addColumn("BankName_", Lang.as("银行账户"));
        page.addColumn("TBDate_", Lang.as("付款日期"));
        page.addColumn("DueDate_", Lang.as("应付日期"));
        page.addColumn("Remark_", Lang.as("单据备注"));
        page.addColumn("Offset_", Lang.as("冲抵账款"));
        page.addColumn("Subject_", Lang.as("付款摘要"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));

        page.addColumn("Status_", Lang.as("是否生效"));
        return page.show();
    }

    /**
     * Does nothing; the per-import state is set up lazily in importExecute.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Imports one row: refuses when control is on or ManageNo_ is empty, builds a one-line
     * DataSet, lets appendAP1 create or extend the document for that number and import the row's
     * reconciliation line, then updates count. Failed rows also count down, so the document is
     * still put into effect after the last row even when some rows failed.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        if (EnablePFControlAP.isOn(handle)) {
            return new ImportResult(false, 0, String.format(Lang.as("已开启【%s】，不允许导入付款单"),
                    SpringBean.get(EnablePFControlAP.class).getTitle())).fail();
        }

        String manageNo = data.getString("ManageNo_");
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0, Lang.as("管理编号不允许为空！")).fail();
        }

        try {
            if (this.count == null) {
                // groupingBy over the rows of the whole import: rows M1, M1, M2 give M1=2 and
                // M2=1.
                this.count = data.dataSet().records().stream()
                        .collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            }
            // 参数解析
            DataSet dataIn = new DataSet();
            // Header fields are copied from the row; Subject_, Amount_ and SrcNo_ go on the single
            // line.
            dataIn.head().copyValues(data, "ManageNo_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_");

            dataIn.append();
            dataIn.setValue("Subject_", data.getString("Subject_"));
            dataIn.setValue("Amount_", data.getString("Amount_"));
            dataIn.setValue("SrcNo_", data.getString("SrcNo_"));
            // 追加付款单
            int uid = this.appendAP1(handle, dataIn);
            // ds is the items entry appendAP1 just filled for this number.
            var ds = this.items.get(manageNo);
            if (this.count.get(manageNo) - 1 <= 0) {
                this.updateStatus(handle, ds);
            } else {
                // Otherwise one row fewer remains for this number.
                this.count.put(manageNo, this.count.get(manageNo) - 1);
            }
            // uid is the UID_ returned by importCP, or 0 when no reconciliation line was imported.
            return new ImportResult(true, uid, Lang.as("导入成功"));
        } catch (Exception e) {
            // If the final step fails as well, both messages are returned together.
            if (this.count.get(manageNo) - 1 <= 0) {
                try {
                    this.updateStatus(handle, this.items.get(manageNo));
                } catch (WorkingException ex) {
                    return new ImportResult(false, 0, e.getMessage() + " " + ex.getMessage()).fail();
                }
            } else {
                this.count.put(manageNo, this.count.get(manageNo) - 1);
            }
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    /**
     * Nothing to do after the import.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {
    }

    /**
     * Puts an imported document into effect once its rows are done, only when the first row of its
     * number asked for it (isStatus) and a document was actually saved. The amount is recalculated
     * through updateAmount before update_status, and either failure throws with the number.
     */
    private void updateStatus(IHandle handle, DataRow dr) throws WorkingException {
        if (!dr.getBoolean("isStatus") || !dr.hasValue("TBNo_")) {
            return;
        }
        var headIn = DataRow.of("TBNo_", dr.getString("TBNo_"), "Status_", TBStatusEnum.已生效);

        // 先金额回算
        ServiceSign svr1 = FinanceServices.TAppTranAP.updateAmount.callLocal(handle, headIn);
        if (svr1.isFail()) {
            throw new WorkingException(String.format(Lang.as("付款单 %s 回算金额失败，原因："), dr.getString("TBNo_"))
                    + svr1.message());
        }

        // 再使付款单生效
        ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(handle, headIn);
        if (svr2.isFail()) {
            throw new WorkingException(String.format(Lang.as("付款单 %s 生效失败，原因："), dr.getString("TBNo_"))
                    + svr2.message());
        }
    }

    /**
     * Handles one import row. The first row of a management number registers it in items and saves
     * a new document whose single line, 应付登记, carries the rounded amount of the reconciliation
     * line found for that row's SrcNo_; later rows find TBNo_ in items and skip the save. Every
     * row then imports its reconciliation line through importCP. Example: M1 with S1 at 100 and S2
     * at 50 saves a document of 100 with S1's line, and the second row only adds S2's line.
     */
    private int appendAP1(IHandle handle, DataSet data) throws IllegalArgumentException, SecurityException, WorkingException, ServiceExecuteException, DataValidateException {

        // isStatus is taken from the row that first registers the number; the Status_ of later
        // rows is ignored.
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        var dr = this.items.get(data.head().getString("ManageNo_"));
        String tbNo = "";
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            this.items.put(data.head().getString("ManageNo_"), dr);
        } else {
            tbNo = dr.getString("TBNo_");
        }

        // 根据供应商简称查询供应商编号
        String objName = data.head().getString("ObjName_");
        SupInfoEntity supInfo = null;
        // The supplier is matched on short name among enabled suppliers, then on full name taking
        // the first match; when neither finds one the row fails with a not-found error.
        var sup = EntityOne.open(handle, SupInfoEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("ShortName_", objName)
                                .eq("Disable_", false));

        if (sup.isEmpty()) {
            // 如果为空则查询供应商名称
            supInfo = EntityMany.open(handle, SupInfoEntity.class,
                            (Consumer<SqlWhere>) where -> where.eq("Name_", objName)
                                    .eq("Disable_", false))
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("供应商 %s 不存在！"), objName))).get(0);
        } else {
            supInfo = sup.get();
        }

        // 银行账户按照名称查询是否存在
        String bankName = data.head().getString("BankName_");
        // 付款日期
        FastDate tbDate = data.head().getFastDate("TBDate_");
        // 应付日期
        FastDate dueDate = data.head().getFastDate("DueDate_");
        // 冲抵账款
        boolean Offset = Lang.as("是").equals(data.head().getString("Offset_"));
        // 经办人
        String salesCode = data.head().getString("salesCode");
        // 单据备注
        String Remark = data.head().getString("Remark_");

        // 基础数据检查
        this.checkData1(handle, data);

        DataSet body = new DataSet();
        DataRow headIn = body.head();
        // An existing number is put on the header, though the save below runs only when there is
        // none.
        if (!Utils.isEmpty(tbNo)) {
            headIn.setValue("TBNo_", tbNo);
        }
        // The header uses the found supplier's code but the name as given in the row.
        headIn.setValue("ObjCode_", supInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", handle.getUserCode());
        }
        headIn.setValue("Remark_", Remark);
        headIn.setValue("Offset_", Offset);
        // 管理编号
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // Currency and rate follow the same rule as appendAP.
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        headIn.setValue("Final_", false);

        // ds collects the reconciliation lines to import, one per processed row.
        DataSet ds = new DataSet();
        double amount = 0.0;
        data.first();
        while (data.fetch()) {
            //业务单号
            if (!data.current().hasValue("SrcNo_")) {
                // Every row needs a SrcNo_.
                throw new WorkingException(Lang.as("业务单号不允许为空！"));
            }
            String srcNo = data.getString("SrcNo_");
            // 根据业务单号判断是否存在
            MysqlQuery cp = new MysqlQuery(handle);
            // Looks for effective (Final_=1) reconciliation lines of this company with the given
            // SrcNo_; the value is escaped for a SQL string literal.
            cp.add("select TBNo_,It_,Amount_,Subject_,APStatus_ from %s", "cpbillb");
            cp.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1",
                    handle.getCorpNo(), escapeSqlLiteral(srcNo));
            cp.openReadonly();
            if (cp.eof()) {
                throw new WorkingException(String.format(Lang.as("单据 %s 未生成对账单！"), srcNo));
            }
            // Only the APStatus_ of the first matching line is checked; anything but 待冲账 stops the
            // row.
            if (cp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) != CPBillBEntity.APStatusEnum.待冲账) {
                throw new WorkingException(String.format(Lang.as("单据 %s 已冲账！"), srcNo));
            }

            // 记录待冲账的对账单明细
            ds.append().copyRecord(cp.current(), new String[]{"TBNo_", "It_"});
            // The row's own subject wins over the reconciliation line's.
            if (data.current().hasValue("Subject_")) {
                ds.setValue("Subject_", data.getString("Subject_"));
            } else {
                ds.setValue("Subject_", cp.getString("Subject_"));
            }

            // Adds the Amount_ of the first matching line only.
            amount += cp.getDouble("Amount_");
        }

        // Rounded with roundTo(amount, -2) before it becomes the line amount and header total.
        amount = Utils.roundTo(amount, -2);
        // body's single line: the rounded amount, the subject 应付登记 and It_ 1.
        body.append()
                .setValue("Amount_", amount)
                .setValue("Subject_", Lang.as("应付登记"))
                .setValue("It_", body.recNo());
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", Lang.as("应付登记"));
        headIn.setValue("OffsetStatus_", true);

        ServiceSign svr1;
        int uid = 0;
        if (Utils.isEmpty(tbNo)){
            svr1 = FinanceServices.TAppTranAP.save.callLocal(handle, body);
            if (svr1.isFail()) {
                throw new WorkingException(svr1.message());
            }
            tbNo = svr1.dataOut().head().getString("TBNo_");
        }
        // Stores the number so later rows of this management number, and updateStatus, find the
        // document.
        dr.setValue("TBNo_", tbNo);

        // ds is empty only when data had no rows.
        if (!ds.eof()) {
            ds.head().setValue("APNo_", tbNo);
            // getHeadOutElseThrow turns a failed import into an exception, which importExecute
            // reports for the row.
            uid = FinanceServices.TAppTranAP.importCP.callLocal(handle, ds).getHeadOutElseThrow().getInt("UID_");
        }

        return uid;
    }

    /**
     * Prepares text for a single-quoted SQL literal: backslashes are doubled, then quotes doubled,
     * so a'b\c becomes a''b\\c; null becomes an empty string.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Same bank-account check as checkData, run with the import's handle.
     */
    private void checkData1(IHandle handle, DataSet data) throws WorkingException {
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), data.head().getString("BankName_")));
        }
    }

    /**
     * Hands every function id to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
