/*
 * Builds the web pages for supplier payable statements. It lists and searches statements and
 * creates a statement for a chosen supplier. It edits the header and detail lines, moves a
 * statement between statuses or into sign-off, and pulls source documents or Excel rows into it.
 * It also shows several per-supplier detail reports. Most actions build a page around one local
 * service call, mainly on FinanceServices.SvrTranCPBill: phone clients get VuiChunk card layouts
 * and desktop clients get DataGrid or VuiGrid tables. The statement being edited passes between
 * actions through the per-user MemoryBuffer named FrmTranCPBill.modify under the key tbNo. A msg
 * key in the target page's buffer carries a result text to the next page, which shows it once and
 * then clears it. Excel import serialises rows that share a management number with a Redis lock,
 * and the items map records which statement each management number has already produced.
 */
package com.sytenix.ap.forms;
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
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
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
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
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
import com.sytenix.ar.forms.ARAPSearchCondition;
import com.sytenix.ar.plugins.Plugin_FrmThreeMergeWay_Execute;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import redis.clients.jedis.Jedis;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under the FrmAPManage module, behind the acc.ap.manage permission, as a
 * prototype-scoped Spring component. Prototype scope gives each bean lookup its own instance, so
 * instance state such as the items map belongs to that one instance. Implementing IimportExcel
 * lets the shared Excel import page call importBefore, importExecute and importAfter on this
 * class, one data row at a time for importExecute.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {
    /**
     * Injected currency helper. In this class it is used only in showCPDetail, where it fills the
     * currency drop-down and supplies the value selected by default.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Default entry page: a search form over statements, a result list (cards on a phone, a grid
     * on a desktop), and a toolbar that totals the payable and offset amounts of the rows
     * returned.
     */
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

        // Holds this user's search values for the list page. It also holds the one-shot msg text
        // that appendHead writes when creating a statement fails, and this page shows that text
        // further down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPBill"})) {
            page.addCssFile("css/FrmMyWorkFlow.css");
            // 设置默认值
            DataRow defaultRow = new DataRow();
            // Seeds the form with today as both ends of the date range and Status_ "-2", so a
            // first visit searches only today's statements with that status value. readAll below
            // overlays whatever the user submitted.
            defaultRow.setValue("TBDate_From", new FastDate());
            defaultRow.setValue("TBDate_To", new FastDate());
            defaultRow.setValue("Status_", "-2");

            // 表单对象
            VuiForm form = new VuiForm(page.getContent());
            form.action("FrmTranCPBill");
            form.buffer(buff);
            form.dataRow(defaultRow);
            form.strict(false);

            // 样式初始化
            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            // 搜索字段显示方式
            int displaySearchField;
            // The phone and desktop templates differ. On a phone the batch-number and supplier
            // fields start hidden; on a desktop the user chooses which fields to show. The same
            // displaySearchField value is applied to both optional blocks.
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
            // The date range is required and must match yyyy-MM-dd. Both ends go to the search
            // service as TBDate_From and TBDate_To.
            form.addBlock(formStyle.getDateRange(Lang.as("日期选择"), "TBDate_From", "TBDate_To")
                .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));

            form.addBlock(formStyle.getCodeName(Lang.as("供应商简称"), "SupCode_",
                new String[]{DialogConfig.showSupDialog()}))
                .display(displaySearchField);
            form.addBlock(formStyle.getString(Lang.as("单据状态"), "Status_")
                .toMap(TBStatusEnum.statusMap));

            // loadConfig must run before readAll so that saved layout settings exist before the
            // submitted values are read into form.dataRow(). That row then becomes the search
            // service input unchanged.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 查询实现
            ServiceSign callLocal = FinanceServices.SvrTranCPBill.search.callLocal(this, form.dataRow());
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
                    // The display hooks are attached only when rows came back. Status_ is rendered
                    // through SsrTemplateUtils, and CreateType_ shows the name of the
                    // CreateBillEnum constant it maps to instead of the stored number.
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
                // Phone results load 50 cards per page through the scrolling pager.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // block 样式实例
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // chunk中某些block用的样式实例
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // 第1行 序号 单号 状态
                VuiBlock2101 it = new VuiBlock2101(chunk);

                it.slot0(blockStyle.getIt());
                // The card title is the rendered status text followed by the batch number, linked
                // to modify with tbNo. modify picks the statement up from that parameter.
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
                // Links the supplier name to the SupInfo page, using the current row's SupCode_ as
                // the code parameter.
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
                block2.ratio(1, 2);

                // 第4～6行
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("对账日期"), "TBDate_"));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("预估付款日"), "DueDate_"));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 电脑 表格展示
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);

                // Desktop batch-number column. Each row links to modify, passing its own TBNo_ as
                // tbNo; Status_ is handed to the field together with the number.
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

                // CreateType_ stores an index into CreateBillEnum.values(), and the radio field
                // shows the matching constant.
                RadioField createType = new RadioField(grid, Lang.as("生成方式"), "CreateType_", 4);
                createType.add(CreateBillEnum.values()).setAlign("center");
                new StringField(grid, Lang.as("备注"), "Remark_", 8);

                // A second grid line per record carries the sign-off progress (CheckRecord) under
                // a blank first cell.
                AbstractGridLine appLine = grid.getLine(1);
                new StringField(appLine, "", "blank");
                new StringField(appLine, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                // Only the line that holds CheckRecord is affected. It is shown only when that
                // record has sign-off progress text, so rows without any progress show a single
                // line.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("CheckRecord")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The progress cell spans as many columns as the master line has fields, so the
                // text runs the full width of the row.
                appLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            UISheetLine lines = new UISheetLine(toolbar);
            lines.setCaption(Lang.as("数据合计"));
            // Totals cover every row the search returned, not just the visible page. Example:
            // Amount_ values 1000 and 500 with BillAmount_ 300 and 0 give 1500 payable, 300
            // offset, and 1200 pending, which is passed through Utils.roundTo with -2.
            double amount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("BillAmount_")).sum();
            new StrongItem(lines).setName(Lang.as("本期应付")).setValue(amount);
            new StrongItem(lines).setName(Lang.as("冲账金额")).setValue(billAmount);
            new StrongItem(lines).setName(Lang.as("待冲金额")).setValue(Utils.roundTo(amount - billAmount, -2));

            // Shows and then clears any message left for this page, for instance by appendHead.
            // Clearing it stops the same text from appearing on the next visit.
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
        // Starts a new statement. The supplier picker's buffer is told to send its choice to
        // FrmTranCPBill.appendHead and to return to this list on cancel, then the user is
        // redirected to that picker.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "SelectSupInfo"})) {
            buff.setValue("selectTarget", "FrmTranCPBill.appendHead");
            buff.setValue("proirPage", "FrmTranCPBill");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates an empty statement for the supplier whose code arrives in the code parameter. On
     * success it redirects to modify with the new batch number. On failure, or when the code is
     * missing, it leaves the reason in the list page's msg and goes back to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPBill"})) {
            String supCode = getRequest().getParameter("code");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "FrmTranCPBill");
            }
            // The append service receives only SupCode_. Every other header value of the new
            // statement comes from that service.
            DataRow dataIn = DataRow.of(new Object[]{"SupCode_", supCode});
            ServiceSign callLocal = FinanceServices.SvrTranCPBill.append.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill");
            } else {
                // The new number is read from the service's header output and passed to modify as
                // tbNo.
                String tbNo = callLocal.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
            }
        }
    }

    /**
     * Maps a management number (ManageNo_) to the header returned when the first Excel row with
     * that number was imported, with SupName_ added. importData reads it to append later rows to
     * the same statement and to reject a second supplier under one management number. Entries are
     * never removed, so the map grows with each distinct management number imported by this
     * instance.
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Edit and view page for one statement. It handles a status button first and reloads the
     * statement afterwards. It then shows the header form, the detail lines, the attachments,
     * totals and action links, all decided by the statement's current status. Unposted statements
     * (未生效) are editable; every other status is read-only.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", Lang.as("应付对账单"));

        // The FrmTranCPBill.modify buffer is shared with saveData, deleteBody, selectSource,
        // selectCP, importTB, createIF, appendBody, sendPrint and check. Its tbNo decides which
        // statement all of them work on, and its msg carries their result text back to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // 如果传入的是单号，则以此单号为准载入资料
            var svrDown = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDown.isFail()) {
                jspPage.setMessage(svrDown.message());
                return jspPage;
            }
            DataSet firstDs = svrDown.dataOut();

            // 搜寻功能的实现
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The hidden TB_ value identifies the document type as CP for the page scripts and
            // shared helpers.
            var TB_ = new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
            search.current().setValue(TB_.getField(), TBType.CP.name());

            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("对账批号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new CodeNameField(search, Lang.as("供应商简称"), "SupCode_").setNameField("SupName_").setReadonly(true);
            new DateField(search, Lang.as("预估付款日"), "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, Lang.as("本期应付"), "Amount_").setReadonly(true);
            new DoubleField(search, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("已开票金额"), "IVAmount_").setReadonly(true);
            new CodeNameField(search, Lang.as("应付类型"), "CpBillType_").setNameField("CpBillTypeName_").setDialog("showCpbillTypeDialog").setReadonly(true);
            new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
            new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
            new StringField(search, Lang.as("发票号"), "InvoiceNo_");
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, Lang.as("变更版本"), "Version_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // Save is a plain script button, not a form submit. saveTran posts the edited lines to
            // saveData as JSON, so no status is parsed for it below.
            ButtonField btSave = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            btSave.setType("button").setOnclick("saveTran('FrmTranCPBill.saveData',this)");

            // The data of each status button is the ordinal of the status it asks for. The submit
            // handling below parses it back to an int and compares it with the TBStatusEnum
            // ordinals.
            var btSubpoenaSucess = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            btSubpoenaSucess.setOnclick("updateStatus()");

            var btVoid = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            btVoid.setType("button").setOnclick("cancelAlter(this)");

            ButtonField btRebate = null;
            ButtonField btChange = null;
            // When the statement is awaiting sign-off (已送签), revoke carries that status's ordinal
            // and is routed to updateFlowH_B to withdraw the sign-off. In any other status revoke
            // asks for 未生效, and a change button is added as well. In the sign-off case btChange
            // stays null.
            if (firstDs.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                btRebate = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                btRebate = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                btChange = new ButtonField(search.getButtons(), Lang.as("变更"), "status", "change");
            }
            btRebate.setOnclick("updateStatus()");
            btRebate.setCSSClass_phone("revoke");


            // readAll returns the button that submitted the form, or null on a plain page load.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // Change leaves this page for the header-change page. It passes the batch number
                // as TBNo_, the key changeCPHead reads from its own buffer.
                if ("change".equals(submit.getData())) {
                    return new RedirectPage(this, "FrmTranCPBill.changeCPHead").put("TBNo_", tbNo);
                }
                // Any other submitted button carries a status ordinal, so the data parses as an
                // int.
                int status = Integer.parseInt(submit.getData());
                if (status == TBStatusEnum.已送签.ordinal()) {
                    // Withdraws the pending sign-off through updateFlowH_B instead of a plain
                    // status update. Success and failure both stay on this page with a message
                    // that names the button.
                    var svrChange = FinanceServices.SvrTranCPBill.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if(svrChange.isFail())
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svrChange.message()));
                    else
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                } else { //撤销、作废、生效
                    // Revoke, void and post all go through updateStatus with the requested status
                    // and the batch number.
                    var svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(this,
                            DataRow.of("Status_", status, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        // If the service reports that the change started a workflow, the result
                        // text is stored in msg and the page redirects to itself. The reload then
                        // shows the statement in its sign-off state.
                        boolean flow = svr.dataOut().head().getBoolean("WorkFlow_");
                        if (flow) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // 数据重新载入
            svrDown = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDown.isFail()) {
                jspPage.setMessage(svrDown.message());
                return jspPage;
            }
            DataSet ds = svrDown.dataOut();

            search.setRecord(ds.head());
            // From here on this status decides which buttons stay, whether Subject_ and Remark_
            // can be edited, whether the delete column and import button appear, and which footer
            // actions are offered.
            TBStatusEnum status = ds.head().getEnum("Status_", TBStatusEnum.class);
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");
            // Starts the client scripts with the status ordinal, positions the rows, and sets the
            // auto-save interval in seconds taken from the user's TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden dialog that the footer's appendCP script can show. It posts subject and
            // amount to appendBody, which saves them as a new detail line.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCPBill.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>",
                        Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // Hidden sign-off remark dialog. Its confirm button submits through submitCheck to the
            // check action.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCPBill.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // The workflow helper may answer with a complete page of its own, for example after
            // check set work_flow_ in this buffer. When it does, that page replaces this one.
            var objects = DitengCommon.workFlowAltert(jspPage, buff);
            if (objects != null) {
                return objects;
            }

            // Unposted statements keep save, post and void and lose revoke and change. Other
            // statuses lose the editing buttons. A voided statement also loses revoke and change,
            // so it has no action buttons left.
            if (status == TBStatusEnum.未生效) {

                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(btRebate);
                search.getButtons().remove(btChange);
            } else {
                header.setPageTitle(Lang.as("查看应付对账单"));
                search.getButtons().remove(btSave);
                search.getButtons().remove(btSubpoenaSucess);
                search.getButtons().remove(btVoid);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(btRebate);
                    search.getButtons().remove(btChange);
                }
            }

            // 查出该单号下的所有相关档案
            MyOss myOss = new MyOss(this);
            DataSet fileDataSet = myOss.getFileLinkList(tbNo, true);

            // 资料显示
            UIForm acForm;
            if (!fileDataSet.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else {
                acForm = new UIForm(jspPage.getContent());
            }
            // The line form posts to deleteBody with the checked "it" values. Its hidden fields
            // isAgree, flowRemark, flowIt and flowTBNo are the parameters check reads when the
            // same form is used for sign-off.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCPBill.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // When any download plugin is registered, the lines show an extra settlement quantity
            // column, unload_pound_list_, on both layouts.
            List<SvrTranCPBill.Plugin_SvrTranCPBill_download> downloadPlugins = PluginFactory.getPlugins(this, SvrTranCPBill.Plugin_SvrTranCPBill_download.class);

            // 资料显示-手机版
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(ds);
                SsrBlockStyleDefault s = chunk.defaultStyle();
                SsrChunkStyleCommon buffer = new SsrChunkStyleCommon();
                VuiBlock310101 block31x01 = new VuiBlock310101(chunk);
                block31x01.slot0(s.getIt());
                block31x01.slot1(buffer.getCustomString("", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(ds.current(), "SrcNo_")));
                // The phone delete link appears only on unposted statements and calls deleteAlter
                // with the line's It_. Other statuses get an empty slot.
                block31x01.slot2(buffer.getCustomString("", "fdDelete", () -> {
                    if (status == TBStatusEnum.未生效) {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)",
                                ds.getInt("It_")));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                    }
                    return "";
                }));

                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(s.getRowString(Lang.as("摘要"), "Subject_"));

                VuiBlock2101 block2101_one = new VuiBlock2101(chunk);

                block2101_one.slot0(s.getRowString(Lang.as("单据类型"), "TBName_"));
                block2101_one.slot1(s.getRowNumber(Lang.as("增加额"), "AddAmount_"));

                VuiBlock2101 block2101_two = new VuiBlock2101(chunk);
                block2101_two.slot0(s.getRowNumber(Lang.as("减少额"), "ReduceAmount_"));
                block2101_two.slot1(s.getRowNumber(Lang.as("本期应付"), "Amount_"));


                VuiBlock2101 block2101_three = new VuiBlock2101(chunk);
                block2101_three.slot0(s.getRowNumber(Lang.as("冲账状态"), "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                block2101_three.slot1(buffer.getCustomRowString(Lang.as("付款单号"), "APNo_",
                        () -> SsrTemplateUtils.getTBlinkField(ds.current(), "APNo_")));

                VuiBlock2101 block2101_four = new VuiBlock2101(chunk);
                block2101_four.slot0(s.getRowNumber(Lang.as("冲账金额"), "BillAmount_"));
                block2101_four.slot1(s.getRowNumber(Lang.as("进项税"), "TaxAmount_"));

                VuiBlock1101 block1101_two = new VuiBlock1101(chunk);
                block1101_two.slot0(s.getRowString(Lang.as("发票金额"), "IVAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (ds.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCPInvoice.showIVDetail");
                        url.putParam("crNo", ds.getString("TBNo_") + "-" + ds.getString("It_"));
                    }
                    return url.getUrl();
                }));

                if (downloadPlugins.size() > 0) {
                    VuiBlock1101 block1101_three = new VuiBlock1101(chunk);
                    block1101_three.slot0(s.getRowNumber(Lang.as("结算数量"), "unload_pound_list_"));
                }

                VuiBlock1101 block1101_four = new VuiBlock1101(chunk);
                block1101_four.slot0(s.getRowString(Lang.as("备注"), "Remark_"));
            }

            // 资料显示-电脑版
            else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(ds);
                grid.setId("grid");
                // A page size of 10000 keeps all lines of one statement on a single page, so the
                // script-based editing and saving see every row.
                grid.getPages().setPageSize(10000);


                // 行号
                StringField It_ = new StringField(grid, Lang.as("序"), "It_", 3);
                It_.setAlign("center");

                // 单据类型
                new StringField(grid, Lang.as("单据类型"), "TBName_", 4);

                // 业务单号
                TBLinkField SrcNo_ = null;
                // With the per-line option on, the business-number link also carries the source
                // line number SrcIt_, so it can point at a single line of the source document.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    SrcNo_ = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                } else {
                    SrcNo_ = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                }
                SrcNo_.setShortName("");
                // 摘要
                StringField subject = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                // Subject_ can be edited only while the statement is unposted. saveData copies it
                // back together with Remark_.
                subject.setReadonly(status != TBStatusEnum.未生效);

                // 插件结算数量
                if (downloadPlugins.size() > 0) {
                    DoubleField result2 = new DoubleField(grid, Lang.as("结算数量"), "unload_pound_list_");
                }

                // 增加额
                DoubleField AddAmount_ = new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                // 减少额
                DoubleField ReduceAmount_ = new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                // 未税金额
                DoubleField NotAmount_ = new DoubleField(grid, Lang.as("未税金额"), "NotAmount_");
                // 本期应付
                DoubleField Amount_ = new DoubleField(grid, Lang.as("本期应付"), "Amount_");
                // 冲账金额
                DoubleField BillAmount_ = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                // 进项税
                DoubleField TaxAmount_ = new DoubleField(grid, Lang.as("进项税"), "TaxAmount_");
                // 冲账状态
                RadioField APStatus_ = new RadioField(grid, Lang.as("冲账状态"), "APStatus_", 4);
                APStatus_.setAlign("center");
                APStatus_.add(CPBillBEntity.APStatusEnum.values());

                //发票金额
                StringField IVAmount_ = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                // As on the phone layout, the invoice link is set only for a non-zero invoice
                // amount. It opens in a target named after the invoice detail page.
                IVAmount_.setAlign("center").createUrl((record, url) -> {
                    if (record.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCPInvoice.showIVDetail");
                        url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                        url.setTarget("FrmTranCPInvoice.showIVDetail");
                    }
                });


                // 付款单号
                TBLinkField fdAPNo = new TBLinkField(grid, Lang.as("付款单号"), "APNo_");

                // 户名
                StringField BankAccount_ = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);

                //银行账号
                StringField BankNo_ = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);

                // 银行名称
                StringField BankName_ = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);

                //管理编号
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    StringField manageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                }

                // 操作1：删除按钮
                OperaField fdDelete = null;
                // The delete column exists only for unposted statements. Each link calls
                // deleteAlter with the row's It_, and the line form then posts those numbers to
                // deleteBody.
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((value, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)",
                                value.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                // The remark link toggles the element with id tr<recNo>_1, the second grid line of
                // that record built just below.
                opera2.createUrl((value, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", value.dataSet().recNo()));
                });

                // 本明细主表下的列
                AbstractGridLine line1 = grid.getLine(1);
                // 创建一个空的 Field，占据该 Line 的第一列位置
                new StringField(line1, "", "blank");
                // 创建 Remark_ Field 并设置跨列
                StringField remark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                remark.setReadonly(status != TBStatusEnum.未生效);
                // The remark cell spans every master column except the one under the blank first
                // cell.
                line1.getCell(1)
                        .setColSpan(grid.getMasterLine().getFields().size() - 1);
                // This local list shadows the items field. It names the bank columns that
                // GridColumnsManager handles in the user's column layout saved under
                // FrmTranCPBill.modify, the same key that setExecuteCustomGrid edits.
                List<AbstractField> items = new ArrayList<>();
                items.add(BankAccount_);
                items.add(BankNo_);
                items.add(BankName_);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCPBill.modify", items, true);

                // The remark line of a record is shown only when that record has a non-empty
                // Remark_.
                grid.setBeforeOutput(handle -> {
                    // 如果有备注则显示第2行
                    handle.setVisible(!"".equals(handle.dataSet().getString("Remark_")));
                });
            }
            // 文件显示
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(getClient().isPhone(), fileDataSet);

            // 底部工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            //工具說明
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("维护对账内容，将供应商付款日期之前未付款的进货单、进货退回单、调整单、付款单等导入进来"));

            //工具網頁
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // The attachment upload opens in a new window. The statement's status goes with it, so
            // the upload page can tell whether files may still change.
            urlSection.addUrl().setSite("FrmTranCPBill.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (!getClient().isPhone()) {
                urlSection.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCPBill.setExecuteCustomGrid");
            }

            //总计
            if (ds.size() > 0) {
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(ds);
                sum.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sum.run();
                new StrongItem(sumSection).setName(Lang.as("增加额")).setValue(sum.getDouble("AddAmount_"));
                new StrongItem(sumSection).setName(Lang.as("减少账")).setValue(sum.getDouble("ReduceAmount_"));
                new StrongItem(sumSection).setName(Lang.as("本期应付")).setValue(sum.getDouble("Amount_"));
                new StrongItem(sumSection).setName(Lang.as("冲账金额")).setValue(sum.getDouble("BillAmount_"));
                new StrongItem(sumSection).setName(Lang.as("待冲金额"))
                        .setValue(Utils.roundTo(sum.getDouble("Amount_") - sum.getDouble("BillAmount_"), -2));
                // Lets plugins add their own totals, computed from the same lines, to this
                // section.
                Plugins.attachDataTotal(this, sumSection, ds, "modify");

                //打印报表
                UISheetUrl printSection = new UISheetUrl(jspPage.getToolBar());
                printSection.setCaption(Lang.as("打印报表"));
                UrlRecord url = printSection.addUrl();
                url.setName(Lang.as("打印对账单"));
                url.setSite("FrmTranCPBill.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status.ordinal()));
                url.putParam("printClassName", "TRptTranCP");
            }

            // 底部栏"导入"按钮
            if (status == TBStatusEnum.未生效) {
                // Unposted statements can pull in source documents. The link passes the batch
                // number and supplier code that selectSource puts on each data-source link.
                footer.addButton(Lang.as("导入"), String.format("FrmTranCPBill.selectSource?tbNo=%s&supCode=%s", tbNo, ds.head().getString("SupCode_")));
            }
            // 该状态下需要有个"申请开票"
            else if (status == TBStatusEnum.已生效 && ds.head().getInt("InvoiceStatus_") == 0) {
                // A posted statement whose InvoiceStatus_ is still 0 gets an invoice-request link
                // that runs createIF.
                urlSection.addUrl().setName(Lang.as("申请开票")).setSite("FrmTranCPBill.createIF");
            }
            List<Plugin_FrmThreeMergeWay_Execute> plugin_list = PluginFactory.getPlugins(this, Plugin_FrmThreeMergeWay_Execute.class);
            // Each registered Plugin_FrmThreeMergeWay_Execute can add its own menu links for this
            // supplier.
            plugin_list.forEach(plugin -> plugin.execute_attachMenu(this, urlSection, ds.head().getString("SupCode_"), null));
            // A manual add button is shown only for unposted statements whose header flag
            // enable_init_ is true.
            if (status == TBStatusEnum.未生效 && ds.head().getBoolean("enable_init_")) {
                footer.addButton(Lang.as("增加"), "javascript:appendCP()");
            }


            //工作流底部按钮
            String flowIt = this.getRequest().getParameter("flowIt");
            // While the statement awaits sign-off, the page offers the sign-off history and the
            // signature scripts. The workflow helper adds approve and reject buttons that submit
            // the line form to check, using the flowIt request parameter.
            if (status == TBStatusEnum.已送签) {
                urlSection.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm,"FrmTranCPBill.check");
            }

            // Shows and clears the one-shot message that saveData, check, importTB, appendBody or
            // a status change left in this buffer.
            String value = jspPage.getValue(buff, "msg");
            if (!"".equals(value)) {
                jspPage.setMessage(value);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Field-change page for a statement's header, reached from modify's buffer. Submitting sends
     * the old and new TBDate_ and Remark_ to the shared change service. Success returns to modify;
     * failure returns here with the reason.
     */
    public IPage change() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("业务单据字段进行变更"));
        // Two buffers: the modify buffer supplies tbNo and receives the success message, and this
        // page's own buffer receives failure messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.change")) {

                // The change reason is typed into a footer text box outside the search form. The
                // script mirrors each keystroke into the hidden ChangeReason_ field so that the
                // reason is submitted with the form.
                page.addScriptCode(html -> {
                    html.print("$('#ChangeReason_input').on('input', function(e){");
                    html.print("    $('#ChangeReason_').val(e.target.value);");
                    html.print("})");
                });
                var tbNo = page.getValue(buff, "tbNo");

                if ("".equals(tbNo)) {
                    return page.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                }
                // 搜索组件
                UIFormHorizontal search = page.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search_");
                new StringField(search, Lang.as("对账单号"), "TBNo_").setReadonly(true);
                new CodeNameField(search, Lang.as("供应商简称"), "SupCode_").setNameField("SupName_").setReadonly(true);
                new DateField(search, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, Lang.as("预估收款日"), "DueDate_").setReadonly(true);
                new DoubleField(search, Lang.as("本期应收"), "Amount_").setReadonly(true);
                new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
                new DoubleField(search, Lang.as("已开票金额"), "IvAmount_").setReadonly(true);
                new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
                new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
                new StringField(search, Lang.as("发票号"), "InvoiceNo_").setReadonly(true);
                new StringField(search, Lang.as("变更原因"), "ChangeReason_").setHidden(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                // Loaded before the submit check, because search.current() must already hold the
                // stored values when oldSet copies them.
                ServiceSign callLocal = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (callLocal.isFail()) {
                    return page.setMessage(callLocal.message());
                }
                DataSet dataOut = callLocal.dataOut();
                search.setRecord(dataOut.head());

                UIFooter footer = page.getFooter();
                UIText text = new UIText(footer).setText(Lang.as("变更原因："));
                UITextBox box = new UITextBox(text);
                box.setId("ChangeReason_input");
                footer.addButton(Lang.as("确认"), String.format("javascript:submitForm('%s','add')", search.getId()));
                // The footer confirm button submits the form through submitForm. The opera
                // parameter is present only on that submit, so a plain visit just shows the page.
                String submit = getRequest().getParameter("opera");
                if (!Utils.isEmpty(submit)) {
                    // Only TBDate_ and Remark_ are sent as new values, the two fields the form
                    // leaves editable. oldSet carries the whole downloaded header.
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", getRequest().getParameter("Remark_"));
                    DataSet oldSet = new DataSet();
                    oldSet.head().copyValues(search.current());
                    DataRow headIn = DataRow.of("TBNo_", getRequest().getParameter("TBNo_"),
                            "ChangeReason_", getRequest().getParameter("ChangeReason_"),
                            "newData", newSet.json(),
                            "oldData", oldSet.json());
                    ServiceSign callLocal1 = FinanceServices.SvrChangeAll.change.callLocal(this, headIn);
                    if (callLocal1.isFail()) {
                        // On failure the message goes to this page's buffer and the user comes
                        // back here. On success it goes to the modify buffer, and modify shows it.
                        buff2.setValue("msg", callLocal1.message());
                        return new RedirectPage(this, "FrmTranCPBill.change");
                    }
                    buff.setValue("msg", Lang.as("变更成功！"));
                    return new RedirectPage(this, "FrmTranCPBill.modify");
                }

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock2101 row1 = new VuiBlock2101(chunk);
                    row1.slot0(style1.getIt());
                    row1.slot1(style1.getRowString(Lang.as("单据类型"), "TBName_"));

                    VuiBlock2201 row2 = new VuiBlock2201(chunk);
                    row2.slot0(style2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }));
                    row2.slot1(style1.getRowString(Lang.as("增加额"), "AddAmount_"));

                    VuiBlock1101 row3 = new VuiBlock1101(chunk);
                    row3.slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));

                    VuiBlock2101 row4 = new VuiBlock2101(chunk);
                    row4.slot0(style1.getRowString(Lang.as("减少额"), "ReduceAmount_"));
                    row4.slot1(style1.getRowString(Lang.as("本期应收"), "Amount_"));

                    VuiBlock2101 row5 = new VuiBlock2101(chunk);
                    row5.slot0(style1.getRowNumber(Lang.as("冲账状态"), "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                    row5.slot1(style1.getRowNumber(Lang.as("冲账金额"), "BillAmount_"));

                    VuiBlock2101 row6 = new VuiBlock2101(chunk);
                    row6.slot0(style1.getRowNumber(Lang.as("进项税"), "TaxAmount_"));
                    row6.slot1(style1.getRowString(Lang.as("发票金额"), "IVAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        if (dataOut.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCPInvoice.showIVDetail");
                            url.putParam("crNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                            url.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                        return url.getUrl();
                    }));
                } else {
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    new StringField(grid, Lang.as("序"), "It_", 2);
                    StringField tbName = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                    tbName.setAlign("center");
                    TBLinkField srcNo = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                    srcNo.setAlign("center");
                    new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                    new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                    new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                    DoubleField doubleField = new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                    // The per-line amount is wrapped in a span with class totalAmount, so page
                    // scripts can find it.
                    doubleField.createText((ds, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", ds.getString("Amount_"));
                    });
                    new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                    new DoubleField(grid, Lang.as("进项税"), "TaxAmount_");
                    RadioField apStatus = new RadioField(grid, Lang.as("冲账状态"), "APStatus_", 4);
                    apStatus.add(CPBillBEntity.APStatusEnum.values()).setAlign("center");
                    StringField ivAmount = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                    ivAmount.setAlign("center").createUrl((ds, url) -> {
                        if (ds.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCPInvoice.showIVDetail");
                            url.putParam("crNo", ds.getString("TBNo_") + "-" + ds.getString("It_"));
                            url.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                    });
                }
                var msg = page.getValue(buff2, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * 发票管理
     *
     * @return {@link IPage}
     * @throws Exception 异常
     */
    public IPage searchOpenInvoice() throws Exception {
        // Invoice view of posted statements. It reuses the list search service, defaulting to this
        // month and to statements with no invoice issued.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("发票管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("发票管理"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmTranCPBill.searchOpenInvoice")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.searchOpenInvoice");
            // Status_ is set on the row directly, with no field for it, and goes to the search
            // service with the submitted values.
            search.current().setValue("Status_", TBStatusEnum.已生效);

            StringField fdTbNo = new StringField(search, Lang.as("对账批号"), "TBNo_");
            fdTbNo.setAutofocus(true);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range defaults to the first day of the current month through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdObjCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取供应商")).setReadonly(true);
            fdObjCode.setDialog(DialogConfig.showSupDialog());

            // The invoice options are an empty value for all, then 0, 1 and 2, the same order that
            // the phone and grid status lists below use. The page defaults to 0.
            new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_")
                    .put("", Lang.as("所有"))
                    .put("0", Lang.as("未开发票"))
                    .put("1", Lang.as("已开发票"))
                    .put("2", Lang.as("不开发票"));
            search.current().setValue("InvoiceStatus_", "0");

            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // 提取参数
            search.readAll();
            // The same search service as execute, so rows carry the same columns here.
            ServiceSign callLocal = FinanceServices.SvrTranCPBill.search.callLocal(this, search.current());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false); // 非标模式
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 row1 = new VuiBlock2101(chunk);
                row1.slot0(style1.getIt());
                row1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 row2 = new VuiBlock2101(chunk);
                row2.slot0(style1.getRowString(Lang.as("对账日期"), "TBDate_"));
                row2.slot1(style1.getRowString(Lang.as("发票号"), "InvoiceNo_"));

                VuiBlock2101 row3 = new VuiBlock2101(chunk);
                row3.slot0(style1.getRowNumber(Lang.as("发票总额"), "Amount_"));
                row3.slot1(style2.getCustomRowString(Lang.as("供应商简称"), "SupCode_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SupName_"));
                }));

                VuiBlock1101 row5 = new VuiBlock1101(chunk);
                // InvoiceStatus_ is used as an index into this three-item list: 0 shows the first
                // label, 2 the last.
                row5.slot0(style1.getRowNumber(Lang.as("发票状态"), "InvoiceStatus_")
                        .toList(new String[]{Lang.as("未开发票"), Lang.as("已开发票"), Lang.as("不开发票")}));

                VuiBlock1101 row6 = new VuiBlock1101(chunk);
                row6.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoFieldNew tbNo = new TBNoFieldNew(grid, Lang.as("对账批号"), "TBNo_", "Status_");
                tbNo.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("对账日期"), "TBDate_");
                new CusField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new DoubleField(grid, Lang.as("发票总额"), "Amount_");
                RadioField invoiceStatus = new RadioField(grid, Lang.as("发票状态"), "InvoiceStatus_", 4);
                invoiceStatus.add(new String[]{Lang.as("未开发票"), Lang.as("已开发票"), Lang.as("不开发票")});
                new StringField(grid, Lang.as("发票号"), "InvoiceNo_", 8);
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_");
                grid.setBeforeOutput(lineB -> {
                    lineB.setVisible(!"".equals(lineB.dataSet().getString("Remark_")));
                });
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 修改保存
    public Object saveData() throws IOException {
        // Saves edits posted by the modify page's saveTran script as a JSON DataSet in the data
        // parameter. Early failures print the ResultMessage straight to the response and return
        // null; the service outcome is returned as a JsonPage.
        final ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            // The batch number is taken from the posted header, not from the buffer, so the JSON
            // must carry TBNo_.
            var tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The stored statement is reloaded, and the posted values are laid over it. Columns
            // the form did not post therefore keep their stored values.
            var svrDownload = new LocalService(this, FinanceServices.SvrTranCPBill.download.id());
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svrDownload.dataOut();
            // 先复制主档信息
            dataOut.head().copyValues(dataSet.head());
            // 再复制表体里面的内容
            var defs = new FieldDefs();
            // For lines only Subject_ and Remark_ are copied. Other columns in the posted JSON are
            // ignored.
            for (String code : Arrays.asList("Remark_", "Subject_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            // 执行修改的服务
            ServiceSign svr = FinanceServices.SvrTranCPBill.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 删除明细
    public IPage deleteBody() throws IOException {
        // Deletes the rows whose It_ values arrive as "it" parameters, then saves what remains
        // through modify. The bill number comes from the user's buffer. When something failed the
        // response carries result false, with the service message.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            var svrDownload = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            var ds = svrDownload.dataOut();
            // Each "it" value names one line to delete. No values means nothing is deleted, but
            // modify still runs on the unchanged statement.
            var its = getRequest().getParameterValues("it");
            if (its != null) {
                var data = new DataSet();
                for (var it : its) {
                    if (ds.locate("It_", it)) {
                        if (TBType.TC.name().equals(ds.getString("SrcTB_"))) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        ds.delete();
                    }
                }
                if (!data.eof()) {
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            var svrMofify = FinanceServices.SvrTranCPBill.modify.callLocal(this, ds);
            if (svrMofify.isFail()) {
                rm.setMessage(svrMofify.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(svrMofify.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 选择要导入明细的类型
    public IPage selectSource() {
        // Lists the kinds of source document that can be imported into the statement currently in
        // the modify buffer. Every ApDataSource bean in the Spring context adds its own link.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("修改应付对单"));
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        var select = new UIDiv(jspPage.getContent()).setCssClass("selectStyle");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            var supCode = jspPage.getValue(buff, "supCode");
            new UISpan(select).setText(Lang.as("请选择您要导入的数据类型："));
            // Beans are looked up by type, so adding an ApDataSource implementation adds a choice
            // without changing this page. A null bean is skipped.
            String[] items = SpringBean.context().getBeanNamesForType(ApDataSource.class);
            for (var beanName : items) {
                var bean = SpringBean.get(beanName, ApDataSource.class);
                if (bean != null) {
                    var url = bean.getForm(select);
                    // Each link carries the statement and supplier that modify placed in the
                    // buffer through its import button.
                    url.putParam("tbNo", tbNo);
                    url.putParam("supCode", supCode);
                }
            }
        }
        return jspPage;
    }

    // 选择来源
    public IPage selectCP() {
        // Source-line picker. It queries documents not yet on a statement within a date range and
        // posts the checked rows to importTB. The checkbox value format and the layout depend on
        // whether per-line creation is on.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("修改应付对账单"));
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // 显示查询条件窗口
            var search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.selectCP");
            // Read straight from the buffer, not through the page, so the statement comes from the
            // last modify, import or selectSource visit.
            var tbNo = buff.getString("tbNo");

            // 起始日期
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range defaults to one month back through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            // 截止日期
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 其它查询条件
            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);

            var detailCRCP = EnableDetailCreateCRCP.isOn(this);
            if (detailCRCP) {
                new StringField(search, Lang.as("订单管理编号"), "ManageNoB_");
            }

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            // TBNo_ is set after readAll, so the buffered statement number always overrides
            // anything submitted under that name.
            search.current().setValue("TBNo_", tbNo);
            ServiceSign svr = FinanceServices.SvrTranCPBill.selectSourceTB.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            // The full query result is posted back as JSON in selectSource. importTB matches the
            // checked values against that copy instead of querying again.
            form1.setAction("FrmTranCPBill.importTB");
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 自定义显示样式
                if (detailCRCP) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                // 实现列表
                var grid = new VuiGrid(form1);
                grid.templateId(this.getClass().getSimpleName() + "_selectCP_grid");
                grid.dataSet(dataOut);
                grid.strict(false);
                if (detailCRCP) {
                    detailGrid(grid, dataOut);
                } else {
                    defaultGrid(grid, dataOut);
                }
            }

            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 自定义显示样式-移动端
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // Phone cards for per-line selection. Each checkbox value joins the document number and
        // line number with a backtick, the format importTB splits in its per-line branch.
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

        // 选择框
        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_") + "`" + dataOut.getInt("It_");
        }));

        // 单号
        block.slot1(chunkStyleCommon.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
        }));

        // 单据日期/单据类型/订单单号
        var block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
        block2.slot2(chunkStyleCommon.getCustomString(Lang.as("订单单号"), "PurNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_");
        }));

        // 币别/金额/单位
        var block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString(Lang.as("币别"), "Currency_"));
        block3.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));

        // 仓别/数量/单价
        var block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
        block4.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
        block4.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));

        // 品名规格
        var block7 = new VuiBlock1101(chunk);
        // Combined product description and specification, looked up from PartCode_.
        block7.slot0(
                chunkStyleCommon.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());

        // 管理编号
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNoB"));

        // 备注
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    // 默认显示样式-移动端
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // Phone cards for whole-document selection. The checkbox value is just the document
        // number, as importTB expects when per-line creation is off.
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

        // 选择框
        var block1 = new VuiBlock2101(chunk);
        block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_");
        }));

        // 单号
        block1.slot1(chunkStyleCommon.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }));

        // TBDate,TBName_
        var block2 = new VuiBlock2101(chunk);
        block2.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getRowString(Lang.as("单据类型"), "TBName_"));

        // BankAccount_,Amount_
        var block3 = new VuiBlock2101(chunk);
        block3.slot0(chunkStyle.getRowString(Lang.as("收款户名"), "BankAccount_"));
        block3.slot1(chunkStyle.getRowNumber(Lang.as("金额"), "Amount_"));

        // 摘要
        var block4 = new VuiBlock1101(chunk);
        block4.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));

        // remark
        var block5 = new VuiBlock1101(chunk);
        block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    // 默认显示样式-桌面端
    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        // Desktop columns for whole-document selection. Each checkbox is rendered as raw HTML
        // whose value is the document number, and all boxes share one name so that the footer's
        // check-all can find them.
        SsrGridStyleDefault gridStyle = grid.defaultStyle();
        SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
        grid.strict(false);

        // 选择框
        grid.addBlock(gridStyleCommon.getCustomString(Lang.as("选择"), "checkBoxName", () -> {
            return String.format(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                    dataOut.getString("TBNo_"));
        }, 2));

        // 序号
        grid.addBlock(gridStyle.getIt());

        // 单号
        grid.addBlock(gridStyleCommon.getCustomString(Lang.as("业务单号"), "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }, 6));

        // 单据日期
        grid.addBlock(gridStyle.getString(Lang.as("单据日期"), "TBDate_", 5));

        // 单据类型
        grid.addBlock(gridStyle.getString(Lang.as("单据类型"), "TBName_", 5));

        // 摘要
        grid.addBlock(gridStyle.getString(Lang.as("摘要"), "Subject_", 7));

        // 金额
        grid.addBlock(gridStyle.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));

        // 收款户名
        grid.addBlock(gridStyle.getString(Lang.as("收款户名"), "BankAccount_", 7));

        // 备注
        grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 8));

        // Applies saved column settings after the defaults above are defined.
        grid.loadConfig(this);
    }

    /**
     * 收付对账单明细数据表格
     */
    private void detailGrid(VuiGrid grid, DataSet dataOut) {
        // Desktop columns for per-line selection. Checkbox values are "TBNo`It", and the
        // business-number link points at the single source line.
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.addBlock(style2.getCustomString(Lang.as("选择"), "checkBoxName", () -> {
            return String.format(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                    dataOut.getString("TBNo_"),
                    dataOut.getInt("It_"));
        }, 2));
        grid.addBlock(style.getIt());
        grid.addBlock(
                style2.getCustomString(Lang.as("业务单号"), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 5));
        grid.addBlock(
                style2.getCustomString(Lang.as("采购单号"), "PurNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_"), 6));
        grid.addBlock(style.getString(Lang.as("币别"), "Currency_", 3));
        grid.addBlock(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_"));
        grid.addBlock(style.getString(Lang.as("单位"), "Unit_", 3));
        grid.addBlock(style.getString(Lang.as("仓别"), "CWCode_", 4));
        grid.addBlock(style.getNumber(Lang.as("数量"), "Num_", 4));
        grid.addBlock(style.getNumber(Lang.as("单价"), "OriUP_", 4));
        grid.addBlock(style.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString(Lang.as("管理编号"), "ManageNoB", 6));
        grid.addBlock(style.getString(Lang.as("备注"), "Remark_", 7));
        // Applies saved column settings over the defaults above.
        grid.loadConfig(this);
    }


    /**
     * Imports the rows checked on selectCP into the statement. Any failure goes back to selectCP
     * with a message; success goes to modify with "导入完成！".
     */
    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // No checked rows means nothing to import; the user is sent back to pick again.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            String selectSource = getRequest().getParameter("selectSource");
            // An empty result copy means the picker has to be queried again before importing.
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            DataSet newData = new DataSet();
            for (String item : items) {
                if (EnableDetailCreateCRCP.isOn(this)) {
                    String[] arr = item.split("`");
                    if (ds.locate("TBNo_;It_", arr[0], "0".equals(String.valueOf(arr[1])) ? null : arr[1])) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    // In document mode the whole value is the document number. A value with no
                    // match in the posted result is skipped without an error.
                    if (ds.locate("TBNo_", item)) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            ServiceSign svr = null;
            // The service follows the same option: per-line imports go to importSrcTBDetail, whole
            // documents to importTB. Both receive the statement number and the matched rows as
            // JSON.
            if (EnableDetailCreateCRCP.isOn(this)) {
                svr = FinanceServices.SvrTranCPBill.importSrcTBDetail.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "SelectSource", newData.json()));
            } else {
                svr = FinanceServices.SvrTranCPBill.importTB.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "SelectSource", newData.json()));
            }

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmTranCPBill.modify");
        }
    }

    // *************应付对账明细*******************
    public IPage showCPDetail() throws WorkingException, DataValidateException {
        // Supplier detail report of statement lines across a month range, with subtotals. Its
        // buffer can carry supCode, currency, ymFrom and ymTo, which fill the search form before
        // readAll applies the user's values.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", Lang.as("应付对账单"));
        header.setPageTitle(Lang.as("应付对账明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询供应商原始业务单据明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showCPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showCPDetail");

            String currency = jspPage.getValue(buff, "currency");
            String supCode = jspPage.getValue(buff, "supCode");
            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setPlaceholder(Lang.as("请点击获取供应商")).setReadonly(true);
            fdSupName.setDialog(DialogConfig.showSupDialog());
            // A supplier code arriving in the buffer is resolved to its short name through the
            // batch cache. Both code and name are written to the form row and to its buffer, so
            // they survive the next submit.
            if (!Utils.isEmpty(supCode)) {
                BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.current().setValue(fdSupName.getField(), supCode);
                search.getBuffer().setValue(fdSupName.getField(), supCode);
                search.current().setValue(fdSupName.getNameField(), supName);
                search.getBuffer().setValue(fdSupName.getNameField(), supName);
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Missing month bounds default to the current year-month. They are then widened to
            // whole months: a May start becomes May 1, and a May end becomes May 31.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            OptionField fdStatus = new OptionField(search, Lang.as("冲账状态"), "APStatus_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待冲账"));
            fdStatus.put("1", Lang.as("已冲账"));
            fdStatus.put("2", Lang.as("自动冲账"));
            // APStatus_ defaults to 0, the first option after the empty value for all.
            search.current().setValue(fdStatus.getField(), "0");

            OptionField fdCurrency = null;
            // The currency selector appears only when the FrmCurrencyRate menu has been ordered.
            // Its default comes from the currency helper and is replaced by a buffered currency
            // when one was given.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(search, Lang.as("币别"), "Currency_");
                search.current().setValue(fdCurrency.getField(), currencyRate.loadTo(this, fdCurrency));
                if (!Utils.isEmpty(currency))
                    search.current().setValue(fdCurrency.getField(), currency);
            }
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // A supplier is required, so a plain visit without one shows a prompt instead of
            // running the query.
            if (!search.current().hasValue("SupCode_")) {
                jspPage.setMessage(Lang.as("请选择供应商进行查询！"));
                return jspPage;
            }

            ServiceSign svr = FinanceServices.SvrTranCPBill.getCPYMDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            //合计
            DataSet dataOut = svr.dataOut();
            // Sums the listed columns with run(true), then labels the row that is current
            // afterwards with Subject_ "小计". The status renderers below leave that row's status
            // blank because of the label.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            sum.run(true);
            dataOut.setValue("Subject_", Lang.as("小计"));
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style2.getCustomString("", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                }
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(style2.getCustomString(Lang.as("对账批号"), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                    block1.slot1(style1.getString(Lang.as("单据类型"), "TBName_"));
                    block1.slot2(style1.getNumber(Lang.as("增加额"), "AddAmount_"));
                }
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(style1.getNumber(Lang.as("减少额"), "ReduceAmount_"));
                    block1.slot1(style1.getNumber(Lang.as("本期应付"), "Amount_"));
                    block1.slot2(style1.getNumber(Lang.as("进项税"), "TaxAmount_"));
                }
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(style2.getCustomRowString(Lang.as("冲账状态"), "APStatus_", () -> {
                        // Maps APStatus_ 0 to 3 to their labels and leaves any other value blank.
                        // The 小计 row is recognised by its Subject_ and gets no status.
                        if (!Lang.as("小计").equals(dataOut.getString("Subject_"))) {
                            String _status = "";
                            switch (dataOut.getInt("APStatus_")) {
                                case 0:
                                    _status = Lang.as("待冲账");
                                    break;
                                case 1:
                                    _status = Lang.as("已冲账");
                                    break;
                                case 2:
                                    _status = Lang.as("自动冲账");
                                    break;
                                case 3:
                                    _status = Lang.as("已请付");
                                    break;
                                default:
                                    _status = "";
                                    break;
                            }
                            return _status;
                        } else {
                            return "";
                        }
                    }));
                    block1.slot1(style1.getNumber(Lang.as("冲账金额"), "BillAmount_"));
                    block1.slot2(style1.getNumber(Lang.as("待冲金额"), "RemainAmount"));
                }
                {
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Up to 2000 rows per page on the desktop grid.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("对账批号"), "TBNo_", "It_");
                StringField col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                col1.setAlign("center");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                col2.setShortName("");
                new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                new DoubleField(grid, Lang.as("本期应付"), "Amount_");
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                new DoubleField(grid, Lang.as("待冲金额"), "RemainAmount");
                new DoubleField(grid, Lang.as("进项税"), "TaxAmount_");
                StringField col8 = new StringField(grid, Lang.as("冲账状态"), "APStatus_", 4);
                col8.createText((record, html) -> {
                    if (!Lang.as("小计").equals(record.getString("Subject_"))) {
                        switch (record.getInt("APStatus_")) {
                            case 0:
                                html.print(Lang.as("待冲账"));
                                break;
                            case 1:
                                html.print(Lang.as("已冲账"));
                                break;
                            case 2:
                                html.print(Lang.as("自动冲账"));
                                break;
                            case 3:
                                html.print(Lang.as("已请付"));
                                break;
                            default:
                                html.print("");
                                break;
                        }
                    } else {
                        html.print("");
                    }
                });
            }
        }
        return jspPage;
    }

    /**
     * 指定供应商的进货明细
     */
    public IPage showABDetail() {
        // Purchase detail for the supplier in the buffer, between the months given by ymFrom and
        // ymTo. It shows totals of amount, tax and reconciled amount, and the IsShowDiff flag goes
        // to the service. A missing supplier code stops the page with a message.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("进货明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的进货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCPBill.showABDetail"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showABDetail");

            // 供应商代码
            String supCode = jspPage.getValue(buff, "supCode");

            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // 供应商简称
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The short name comes from the batch cache of supplier records, keyed by supplier
            // code.
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            // 年月
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // As in showCPDetail, a missing start or end month becomes the current year-month and
            // is widened to the first or last day of that month.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }

            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new BooleanField(search, Lang.as("检查金额差异数据"), "IsShowDiff");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getABDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetLine section1 = new UISheetLine(toolbar);
            // Totals are summed over every returned row before the rows are displayed.
            double totalAmount = 0;
            double totalTax = 0;
            double totalCPAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
                totalCPAmount += dataOut.getDouble("CPAmount");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("税额")).setValue(totalTax);
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(totalCPAmount);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(
                        style2.getCustomString("", "TBNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("单据日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));
                block2.slot1(style1.getRowNumber(Lang.as("金额"), "Amount_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber(Lang.as("税额"), "Tax_"));
                block3.slot1(style2.getCustomRowString(Lang.as("对账单号"), "BillNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowNumber(Lang.as("对账金额"), "CPAmount"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                col1.setShortName("");

                new DateField(grid, Lang.as("单据日期"), "TBDate_");

                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("税额"), "Tax_", 4).setFormat("#,##0.00");

                TBLinkField col5 = new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                col5.setAlign("center");

                new DoubleField(grid, Lang.as("对账金额"), "CPAmount").setFormat("#,##0.00");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Hides a record's remark line when its Remark_ is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * 指定供应商的退货明细
     */
    public IPage showBGDetail() {
        // Purchase-return detail for the supplier in the buffer over a month range, with amount
        // and tax totals. Its flow matches showABDetail without the difference flag.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("退货明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的退货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCPBill.showBGDetail"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showBGDetail");

            // 供应商代码
            String supCode = jspPage.getValue(buff, "supCode");

            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // 供应商简称
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            // 年月
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // A missing month bound defaults to the current year-month and is widened to a whole
            // month.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }

            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getBGDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            double totalTax = 0;
            dataOut.first();
            // Sums Amount_ and Tax_ across all returned rows.
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("进项税")).setValue(totalTax);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(
                        style2.getCustomString("", "TBNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("退货日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));
                block2.slot1(style1.getRowNumber(Lang.as("金额"), "Amount_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber(Lang.as("进项税"), "Tax_"));
                block3.slot1(style1.getRowString(Lang.as("对账单号"), "BillNo_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                col1.setShortName("");

                new DateField(grid, Lang.as("退货日期"), "TBDate_");

                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("进项税"), "Tax_", 3).setFormat("#,##0.00");

                StringField col5 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 5);
                col5.setAlign("center");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }

        return jspPage;
    }

    /**
     * Adjustment detail for the supplier in the buffer over a month range, with an OriAmount_
     * total.
     */
    public IPage showPADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("调整明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的调整明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
        getUserCode(), "FrmTranCPBill.showPADetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showPADetail");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            // The supplier code goes to the service under DeptCode_, the name of this form field.
            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "DeptCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getPADetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
            // Totals OriAmount_ over all returned rows.
            totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var style1 = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString(Lang.as("单据类型"), "TBName_"));
                block2.slot1(style2.getCustomRowString(Lang.as("单据日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("业务人员"), "SalesCode_", () -> {
                    UrlRecord url = new UrlRecord();
                    String userCode = dataOut.getString("SalesCode_");
                    // The salesperson name is linked to UserInfo only when a code exists and does
                    // not end in "0000". Otherwise the anchor is built from an empty UrlRecord.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                    }
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                }));
                block3.slot1(style1.getRowNumber(Lang.as("金额"), "OriAmount_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("对账单号"), "BillNo_"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("对账批号"), "TBNo_");
                col1.setShortName("");
                new StringField(grid, Lang.as("单据类型"), "TBName_", 6);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                DoubleField colAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                colAmount.setFormat("#,##0.00");
                StringField col6 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 5);
                col6.setAlign("center");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField colRemark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                colRemark.setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(grid.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * Payment detail for the supplier in the buffer over a month range, with an OriAmount_ total.
     */
    public IPage showAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("支付明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的支付明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
        getUserCode(), "FrmTranCPBill.showAPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAPDetail");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            // The supplier code goes to the service under ObjCode_, the name of this form field.
            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "ObjCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getAPDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
            // Totals OriAmount_ over all returned rows.
            totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var style1 = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("付款日期"), "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                block2.slot1(style1.getRowString(Lang.as("账户名称"), "BankName_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber(Lang.as("金额"), "OriAmount_"));
                block3.slot1(style1.getRowString(Lang.as("对账单号"), "BillNo_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("付款单号"), "TBNo_");
                col1.setShortName("");
                new DateField(grid, Lang.as("付款日期"), "TBDate_");
                new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                DoubleField colAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                colAmount.setFormat("#,##0.00");
                StringField col6 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 5);
                col6.setAlign("center");
                new StringField(grid, Lang.as("备注"), "Remark_", 6);
            }
        }
        return jspPage;
    }

    public IPage uploadFile() {
        // Attachment page for a statement. It delegates to the shared upload form under the form
        // id FrmTranCPBill, with a path back to the list and the edit page, and with photo capture
        // turned off.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmTranCPBill", Lang.as("应付对账单"));
        build.addMenuPath("FrmTranCPBill.modify", Lang.as("修改应付对账单"));
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        build.setPhotograph(false);
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        // Receives uploaded files through the shared upload form, under the same form id as
        // uploadFile.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        // Deletes an attachment through the shared upload form, under the same form id as
        // uploadFile.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    public IPage setExecuteCustomGrid() {
        // Column customisation for the modify grid. setOwnerPage names FrmTranCPBill.modify, the
        // key under which modify loads its layout.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCPBill", Lang.as("应收对账单"));
        page.addMenuPath("FrmTranCPBill.modify", Lang.as("修改"));
        page.setOwnerPage("FrmTranCPBill.modify");
        page.setAction("FrmTranCPBill.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage createIF() throws IOException {
        // Creates an invoice request from the statement in the modify buffer. The request's own
        // buffer gets the new number in its message, and the user lands on that request. Failures
        // go back to modify with the reason.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
        getUserCode(), "FrmTranCPBill.modify");
        MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = FinanceServices.SvrTranCPBill.download.callLocal(this, 
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            
            DataSet ds = svr.dataOut();
            DataSet dataIn = new DataSet();
            // The request header gets the supplier as ObjCode_ and the statement as CPNo_, and
            // every statement line is appended as request lines.
            dataIn.head().setValue("ObjCode_", ds.head().getString("SupCode_")).setValue("CPNo_", tbNo);
            dataIn.appendDataSet(ds);

            ServiceSign svr2 = FinanceServices.SvrCPInvoiceApply.createByCP.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            String ifNo = svr2.dataOut().head().getString("TBNo_");
            buff2.setValue("msg", String.format(Lang.as("生成发票申请单：[%s]"), ifNo));
            return new RedirectPage(this, "FrmCPInvoiceApply.modify").put("tbNo", ifNo);
        }
    }

    // 向缓存中的对账单追加一条明细，然后返回修改页
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Adds one detail line from the hidden append dialog on modify. stopRun aborts with an
        // error when the buffer has no statement number.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCPBill.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            var dataOut = new DataSet();
            // The save service receives the statement number in the header under the lowercase key
            // tbNo, with one line of Subject_ and Amount_.
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            // An amount that cannot be parsed becomes 0. For example "12.5" saves 12.5, and "abc"
            // or an empty field saves 0.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));
            ServiceSign svr = FinanceServices.SvrTranCPBill.save.callLocal(this, dataOut);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("新增成功！"));
            // Redirects with tbNo in the URL, so modify shows this statement together with the
            // message just stored.
            return new RedirectPage(this, String.format("FrmTranCPBill.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Amount-incurred report for one supplier over a month range, filtered by increase (0) or
     * decrease (1). The page title always says 增加, whatever type is chosen.
     */
    public IPage showAmountIncurred() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as("应付账款汇总表"));
        header.setPageTitle(String.format(Lang.as("本期发生额(%s)"), Lang.as("增加")));
        UIToolbar toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的本期发生额（增加或减少）"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showAmountIncurred")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAmountIncurred");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Missing months default to the current year-month, but unlike the other detail pages
            // they are not written back to the buffer.
            if (Utils.isEmpty(ymFrom))
                ymFrom = new Datetime().getYearMonth();
            if (Utils.isEmpty(ymTo))
                ymTo = new Datetime().getYearMonth();
            String objType = jspPage.getValue(buff, "objType");

            BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            var objTypeMap = new LinkedHashMap<String, String>();
            objTypeMap.put("0", Lang.as("增加"));
            objTypeMap.put("1", Lang.as("减少"));
            OptionField objTypeField = new OptionField(search, Lang.as("类型"), "ObjType_");
            objTypeField.copyValues(objTypeMap);
            // The type starts from the buffered objType, and readAll may then replace it with the
            // submitted choice.
            search.current().setValue(objTypeField.getField(), objType);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            ServiceSign svr = FinanceServices.SvrTranCPBill.showAmountIncurred.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetLine(toolbar);
            double totalAmount = 0D;

            dataOut.first();
            while (dataOut.fetch()) {
                // Totals OriAmount_ over all returned rows.
                totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                // 基础样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 通用样式
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle.getIt());
                VuiBlock2201 dateBlock = new VuiBlock2201(chunk);
                dateBlock.slot0(chunkStyle.getString(Lang.as("对账日期"), "TBDate_"));
                dateBlock.slot1(commonStyle.getCustomRowString(Lang.as("单据编号"), "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                VuiBlock2201 typeBlock = new VuiBlock2201(chunk);
                typeBlock.slot0(chunkStyle.getString(Lang.as("业务类型"), "TBType_"));
                typeBlock.slot1(commonStyle.getCustomRowString(Lang.as("业务单号"), "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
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
     * Dispatches a function id through the base class's default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Import page for statements from Excel. It declares the column codes and headings, and the
     * shared import page calls importExecute for each data row.
     */
    @Override
    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);

        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("SupName_", Lang.as("供应商简称"));
        page.addColumn("TBDate_", Lang.as("对账日期"));
        page.addColumn("DueDate_", Lang.as("预估付款日"));
        page.addColumn("Subject_", Lang.as("对账摘要"));
        page.addColumn("SrcTB_", Lang.as("业务单别"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));
        page.addColumn("Status_", Lang.as("是否生效"));

        return page.show();
    }

    /**
     * No preparation is needed before an import run.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Imports one Excel row. Business-center accounts are refused, ManageNo_ and SupName_ are
     * required, the supplier is resolved, the source document is checked, and the row is saved
     * under a lock. Any exception becomes a failed ImportResult carrying its message; success
     * returns the header UID_.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            if (DitengCommon.isServiceCenter(handle))
                return new ImportResult(false, 0,
                        Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"));

            DataCell manageNo = data.bind("ManageNo_");
            if (!manageNo.hasValue())
                throw new WorkingException(Lang.as("管理编号不能为空！"));
            DataCell supName = data.bind("SupName_");
            if (!supName.hasValue())
                throw new WorkingException(Lang.as("供应商不能为空！"));

            String code = "";
            // The supplier is first looked up by exact short name among records not disabled. If
            // none matches, the full name is tried and the first match wins; if neither matches,
            // the import fails with "supplier does not exist".
            EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, where -> {
                where.eq("ShortName_", supName.getString()).eq("Disable_", false);
            });
            if (sup.isEmpty()) {
                code = EntityMany.open(handle, SupInfoEntity.class, where -> {
                    where.eq("Name_", supName.getString()).eq("Disable_", false);
                }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("供应商 %s 不存在！"), supName.getString()))).get(0).getCode_();
            } else {
                code = sup.get().getCode_();
            }
            verify(handle, data, code);
            // The lock key is company, import file id and management number joined by colons, such
            // as "C1:F9:M001". Rows for the same management number in one file are therefore saved
            // one at a time.
            String lockKey = String.join(":", handle.getCorpNo(), data.getString("file_id_"), data.getString("ManageNo_"));
            DataRow headOut = importData(handle, data, code, supName.getString(), lockKey);
            return new ImportResult(true, headOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    /**
     * Nothing is done after an import run.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {
    }

    /**
     * Saves one Excel row under a Redis lock named key. The row creates a new statement or, when
     * its management number has been seen before, is appended to the statement already made for
     * that number. The returned header is remembered in items for later rows.
     */
    private DataRow importData(IHandle handle, DataRow data, String code, String name, String key) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // setnx returns 0 when another caller holds the key. This call then waits 100 ms and
            // tries again by calling itself, with no limit on the number of attempts.
            Long lock = redis.setnx(key, "lock");
            // 锁已被占用时稍候重试
            if (lock == 0L) {
                TimeUnit.MILLISECONDS.sleep(100);
                return importData(handle, data, code, name, key);
            }
            // The lock expires after 5 seconds, so a holder that never reaches del cannot block
            // the key for longer than that.
            redis.expire(key, 5L);
            try {
                // A management number already seen with a different supplier name is rejected. For
                // example, M001 first imported for supplier A and now arriving with B fails.
                if (items.get(data.getString("ManageNo_")) != null
                        && !items.get(data.getString("ManageNo_")).getString("SupName_").equals(name))
                    throw new WorkingException(Lang.as("同一管理编号下不允许出现不同的供应商！"));
                // Header values come from the first five columns and line values from the six body
                // columns. Each call sends one line.
                String[] fields = {"ManageNo_", "SupName_", "TBDate_", "DueDate_", "Status_"};
                String[] fieldBody = {"Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_"};

                DataSet dataIn = new DataSet();
                dataIn.head().copyValues(data, fields);
                dataIn.head().setValue("SupCode_", code);
                dataIn.append();
                dataIn.current().copyValues(data, fieldBody);

                // 同一管理编号已生成单据时，追加到该单据
                DataRow dr = items.get(data.getString("ManageNo_"));
                if (dr != null)
                    dataIn.head().setValue("TBNo_", dr.getString("TBNo_"));
                // getHeadOutElseThrow turns a service failure into an exception, which
                // importExecute reports as a failed row.
                DataRow headOut = FinanceServices.SvrTranCPBill.importExcel.callLocal(handle, dataIn)
                        .getHeadOutElseThrow();
                headOut.setValue("SupName_", name);
                items.put(data.getString("ManageNo_"), headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                // The lock is released whether the save succeeded or failed.
                redis.del(key);
            }
        }
    }

    /**
     * Checks that a row's source document may still go onto a statement. TC documents go through
     * verifyTC. Any other type passes only if it appears, by number, in the source list for this
     * supplier up to today. Failing either check throws with the document number.
     */
    private void verify(IHandle handle, DataRow data, String supCode) throws DataException {
        String srcNo = data.getString("SrcNo_");
        TBType tb = TBType.of(data.getString("SrcTB_"));
        boolean canImport = switch (tb) {
            case TC -> verifyTC(handle, supCode, srcNo);
            default -> FinanceServices.SvrTranCPBill.selectSourceToCP.callLocal(handle, DataRow.of("TBDate_To", new FastDate(), "SupCode_", supCode))
                    .elseThrow().locate("TBNo_", srcNo);
        };
        if (!canImport)
            throw new WorkingException(String.format(Lang.as("业务单据 %s 已导入或不满足生成对账单的条件，请检查！"), srcNo));
    }

    /**
     * Checks a TC source through its cargo order joined on cargo number and company. The document
     * must exist and have delivery_status_ 4, must already have an AR statement and no AP
     * statement, and its ar_status_ must not be 0 and is_receipt_ must not be 1. The first rule
     * that fails throws with its own message; otherwise it returns true.
     */
    public boolean verifyTC(IHandle handle, String supCode, String srcNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        // 检索条件在物流运单下，而不是物流对账单下
        ds.add("select a.delivery_status_,a.bill_cr_no_,a.bill_cp_no_,a.ar_status_,a.is_receipt_,c.cargo_no_");
        ds.add("from %s a", "p_arrange_car");
        ds.add("inner join %s c on a.cargo_no_=c.cargo_no_ and a.corp_no_=c.corp_no_", "p_cargo_order");
        SqlWhere where = ds.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo()).eq("a.tb_no_", srcNo).build();
        ds.openReadonly();
        // 根据来源单号拿不到数据，报错
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("找不到物流运单 %s 请检查单号是否正确！"), srcNo));
        }

        // 如果物流运单未完成，也不能进行对账单导入
        if (ds.getInt("delivery_status_") != 4) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未完成！无法进行对账操作！"), srcNo));
        }

        // 如果应收对账单未生成，也不能进行应付对账单导入
        if (!ds.current().hasValue("bill_cr_no_")) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未生成应收对账单，不允许导入！"), srcNo));
        }

        // 判断物流运单中的 bill_cp_no_字段，有单据号，就说明已存在应付对账单号，不允许导入
        if (ds.current().hasValue("bill_cp_no_")) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 已导入生成对账单，不允许重复导入！"), srcNo));
        }

        // 若未收款，不能进行应付对账
        if (ds.getInt("ar_status_") == 0) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未收款，不允许进行应付对账！"), srcNo));
        }

        // 若未收单，不能进行应付对账
        if (ds.getInt("is_receipt_") == 1) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未收单，不允许进行应付对账！"), srcNo));
        }

        return true;
    }

    /**
     * 获取应付对账单"单头变更"网页
     */
    public IPage changeCPHead() {
        // Header-change page opened from modify's change button. It shows the stored header with
        // only the remark editable, plus a reason box. Its button sends the form through the
        // changeHead script to changeDataHead.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("修改对账单"));
        header.setPageTitle(Lang.as("变更单头"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更应付对账单单头"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead")) {
            // 引用修改单据资料页面用的js
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");

            // 获取缓存中要变更的对账单单号
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到对账单单号！"));
                return jspPage;
            }

            // 调用服务获取对应数据
            ServiceSign sign = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }

            DataSet ds = sign.dataOut();

            // 构建表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(ds.head());

            // 赋值document相关的字段
            new StringField(form, Lang.as("对账单号"), "TBNo_").setReadonly(true);
            // The date is shown read-only, but changeDataHead still reads whatever TBDate_ the
            // form posts.
            new StringField(form, Lang.as("对账日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, Lang.as("供应商简称"), "SupName_").setReadonly(true);

            // 赋值其它字段
            new StringField(form, Lang.as("预估付款日"), "DueDate_").setReadonly(true);
            new DoubleField(form, Lang.as("本期应付"), "Amount_").setReadonly(true);
            new DoubleField(form, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new StringField(form, Lang.as("应付类型"), "CpBillTypeName_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_");

            UIFooter footer = jspPage.getFooter();
            // 填写变更原因
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            // 变更按钮
            footer.addButton(Lang.as("变更"),
                    String.format("javascript:changeHead('%s', 'FrmTranCPBill.changeDataHead')", form.getId()));

            // 获取缓存中是否有消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 变更单头
     */
    public IPage changeDataHead() throws IOException {
        // Records a header change from changeCPHead as a change document and opens that document.
        // Failures return to changeCPHead with the reason in its buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCpChange.modify")) {
            // 获取页面传过来的值
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");

            // 接收前端发过来的值保存到newSet
            DataSet newSet = new DataSet();
            // The new values are a one-row DataSet holding only TBDate_ and Remark_. The old
            // values are the full downloaded header.
            newSet.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

            // 调用服务获取单据原值
            ServiceSign sign = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of(
                    "TBNo_", tbNo
            ));

            if (sign.isFail()) {
                buff.setValue("msg", sign.message());

                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }

            DataSet oldSet = sign.dataOut();

            // The change service receives the statement number, bank name, reason, old and new
            // JSON, document type CP, original date, and the change type 单据头.
            DataRow head = new DataRow();
            head.setValue("tbNo", oldSet.head().getString("TBNo_"));
            head.setValue("bankName", oldSet.head().getString("BankName_"));
            head.setValue("changeReason", reason);
            head.setValue("newData", newSet.current().json());
            head.setValue("oldData", oldSet.head().json());
            head.setValue("tb", TBType.CP.name());
            head.setValue("tbDate", oldSet.head().getString("TBDate_"));
            head.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

            ServiceSign sign1 = FinanceServices.SvrCpChange.change.callLocal(this, head);

            if (sign1.isFail()) {
                buff.setValue("msg", sign1.message());

                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }

            DataSet ds1 = sign1.dataOut();

            // The success message goes to the change document's buffer, and the redirect opens
            // that document by the tbNo the service returned.
            buff1.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this, String.format("FrmCpChange.modify?tbNo=%s", ds1.head().getString("tbNo")));
        }
    }

    /**
     * 发起打印服务
     */
    public IPage sendPrint() {
        // Checks whether a statement may be printed, then hands its number, the report class and a
        // return URL to FrmSendPrint through that page's buffer. Refusals go back to modify with a
        // message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmTranCPBill.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCPBill.modify?tbNo=%s", tbNo);
            // Only unposted statements are checked. If report security is on they are refused
            // outright; otherwise the company's AllowDraftPrint_ option for CP documents decides.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }

                // 未审核单据是否允许打印
                ServiceSign callLocal = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this, DataRow.of("TB_", TBType.CP.name()));
                if (callLocal.isFail()) {
                    buff1.setValue("msg", callLocal.message());
                    return new RedirectPage(this, url);
                }

                DataSet dataSet = callLocal.dataOut();
                if (!dataSet.head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }

            }
            // The report class must come from the print link; without it nothing is handed over.
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            // FrmSendPrint reads these keys and uses lastUrl to return to this statement.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 签核单据
     */
    public IPage check() {
        // Records one sign-off decision for a statement line. It checks the inputs, calls the
        // workflow check service, and returns to modify with any message in the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            // 获取从前台传输所接收发过来的值
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranCPBill.modify";

            // 判断拒签备注是否填写，未填写返回提示信息
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }


            // 构建需要传输到后台的dataIn
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // TB_ is the first two characters of the statement number; a number starting with CP
            // gives "CP".
            DataRow head = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // With signature sign-off on, reusing a signature needs a number of days, and an
            // approval with isAgree "1" needs a signature. Both are then passed to the service in
            // the header.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                //使用重复签名，签名使用天数不能为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }

                head.setValue("expiration_time_", expirationTime);
                head.setValue("isReuse", isReuse);
                head.setValue("sign_", sign);
                head.setValue("choose", choose);
            }

            // 调用服务进行签核
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }

            // 签核成功，控制页面数据是否进行刷新（页面数据中是否需要拿取work_flow_的值来决定页面展示）
            buff.setValue("work_flow_", true);

            // The work_flow_ flag stored just above tells modify's workflow helper to refresh
            // after the sign-off. The redirect keeps tbNo but drops flowIt.
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    /**
     * 签核记录
     */
    public IPage showFlowRecord() {
        // Pop-up showing a statement's sign-off summary: header subject, remark and the sign-off
        // record text. The page hides its own header bar because it is opened inside another page.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        // 点击之前获取传过来的值
        String tbNo = getRequest().getParameter("TBNo");

        // A missing or empty TBNo parameter shows an error instead of querying.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入对账单号！"));
        } else {
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
            } else {
                DataRow cdsTranH = callLocal.dataOut().head();
                // An empty head row from the workflow service means the statement has no sign-off
                // records.
                if (cdsTranH.size() == 0) {
                    jspPage.setMessage(Lang.as("暂无签核记录"));
                } else {
                    UISheetLine section = new UISheetLine(jspPage.getContent());
                    section.setCaption(Lang.as("签核信息"));

                    UIComponent line = new UIComponent(section);
                    // The batch number, subject and remark are HTML-escaped before they are placed
                    // in the page.
                    new UIText(line).setText(String.format(Lang.as("对账单号：%s"), HtmlUtils.htmlEscape(tbNo)));
                    line = new UIComponent(section);
                    new UIText(line).setText(String.format("%s", UIComponent.htmlEncode(cdsTranH.getString("Subject_"))));
                    line = new UIComponent(section);
                    new UIText(line).setText(String.format(Lang.as("备注：%s"), UIComponent.htmlEncode(cdsTranH.getString("Remark_"))));
                    line = new UIComponent(section);
                    new UIText(line).setText("<hr>" + Lang.as("签核记录："));
                    new UIText(line).setText(cdsTranH.getString("Remark"));
                    new UIText(line).setText("<hr>");

                }
            }
        }

        return jspPage;
    }
}
