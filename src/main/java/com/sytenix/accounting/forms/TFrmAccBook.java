/*
 * Serves the accounting voucher entry screens: a search list, a React-based voucher editor, line
 * append and delete, status changes, printing and links to source documents. State passes between
 * requests through two per-user memory buffers. The "TFrmAccBook" buffer holds the list's cached
 * TBNo_/It_ pairs under "searchData" plus a one-shot "msg". The "TFrmAccBook.modify" buffer holds
 * the voucher being edited under "tbNo" and its own "msg". execute fills "searchData", modify
 * reads it for previous/next links, and appendHead appends to it. saveData, appendBody, deleteBody
 * and sourceRecords all act on the "tbNo" held in the modify buffer.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.itextpdf.text.DocumentException;
import com.sytenix.accounting.reports.TranACReport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.TAccType;
import site.diteng.common.accounting.entity.Aclockedset;
import site.diteng.common.accounting.services.AccBookRecord;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.admin.services.options.corp.EnableMonthAccNo;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableRestaurantDate;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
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
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form for the voucher entry menu behind the acc.data.input permission; prototype
 * scope gives each Spring lookup a fresh instance, so the fields below are never shared between
 * requests.
 */
@Webform(module = "TAcc", name = "录入会计凭证", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈丽", date = "2024-04-03")
public class TFrmAccBook extends CustomForm {

    /**
     * Resolves the current user code to a display name for UpdateName and AppName on a newly built
     * voucher head in modify.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the TFrmAccBookModify component that modify mounts into the React container.
     */
    @Autowired
    private AuiConfig auiConfig;

    /**
     * Two hours in seconds (7200); lifetime of the Redis key that remembers the date of the last
     * voucher appended through appendHead.
     */
    private static final int TIMEOUT_2_HOUR = 60 * 60 * 2;

    /**
     * Builds the list page: default criteria, search form, a call to search_AccBook_Detail, then a
     * phone card list or PC grid with footer buttons and toolbar links. If either the TB_ download
     * or the search service fails, the page is returned at that point carrying only the service
     * message.
     */
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会计凭证录入"));
        UIFooter footer = jspPage.getFooter();

        // The passport is checked only through ps.isAppend below, which decides whether the add,
        // batch status and date controls appear at all.
        PassportRecord ps = new PassportRecord(this, "acc.data.input");

        // This buffer is keyed by user and "TFrmAccBook"; appendHead, sendPrint, sendPrintList and
        // updateStatusAll write "msg" and "searchData" into the same key, which is how their
        // results reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {

            // 脚本控制
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 自定义脚本
            jspPage.addScriptFile("js/ledger/ac/TFrmAccBook_modify.js");

            // Holds the default criteria; search.readAll later overlays request values onto this
            // same row, and the row is then passed unchanged to the search service.
            DataRow current = new DataRow();
            // 默认检索当前月，若启用了餐饮营业日期则以营业日期所在月为准
            FastDate fastDate = new FastDate();
            // When the restaurant business date option is on, that date replaces today, so both
            // the default month range and the footer date box follow it.
            if (EnableRestaurantDate.isOn(this)) {
                fastDate = EnableRestaurantDate.getRestaurantDate(this);
            }
            // 日期
            current.setValue("TBDate_From", fastDate.toMonthBof());
            // The range runs from the first to the last day of the month containing fastDate;
            // MaxRecord_ below caps the result at 500 rows and Status_ "-2" is the default status
            // filter.
            current.setValue("TBDate_To", fastDate.toMonthEof().getDate());
            // 状态
            current.setValue("Status_", "-2");
            // 最大限制笔数
            current.setValue("MaxRecord_", 500);

            // The form posts back to this same execute method, so a search simply re-renders this
            // page with the submitted criteria.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TFrmAccBook.class.getSimpleName());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);

            // Optional filters are hidden by default on phones and selectable on PC; each client
            // type also gets its own template id. The date range ignores this and is always forced
            // visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(TFrmAccBook.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(TFrmAccBook.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // Puts the voucher number box and the MaxRecord_ control together in one custom search
            // block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("凭证单号"), "TBNo_"), "MaxRecord_"));

            search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(ViewDisplay.强制显示.ordinal());

            // The maker filter appears only when the ShowAllCus option is on for the current user.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_",
                                DialogConfig.showUserDialog())).display(display);
            }

            // Option "*" means all types; the loop below adds one option per TB_ returned by
            // download_AccTB, labelled through getTBName.
            FormStringField tbMap = style.getString(Lang.as("单别"), "TB_");
            tbMap.toMap("*", Lang.as("全部单别"));
            ServiceSign svr1 = FinanceServices.TAppAccBook.download_AccTB.callLocal(this);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet tbType = svr1.dataOut();
            // first() rewinds the cursor so the fetch loop starts at the first row.
            tbType.first();
            while (tbType.fetch()) {
                tbMap.toMap(tbType.getString("TB_"), getTBName(buff, tbType.getString("TB_")));
            }
            search.addBlock(tbMap).display(display);

            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap));

            search.addBlock(style.getString(Lang.as("摘要"), "Desc_")).display(display);
            // Loads saved layout settings only after every block has been added.
            search.loadConfig(this);

            // 读取页面传参
            search.readAll(getRequest(), "submit");

            // 检索数据
            ServiceSign svr2 = FinanceServices.TAppAccBook.search_AccBook_Detail.callLocal(this, current);
            // current already carries the request values read by readAll, so the service searches
            // with what the user submitted.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();

            // 缓存搜索数据ID
            DataSet searchData = new DataSet();
            // Only TBNo_ and It_ are copied, in result order; modify locates the open voucher in
            // this list and steps to its neighbours for the previous and next links.
            while (dataOut.fetch()) {
                searchData.append();
                searchData.copyRecord(dataOut.current(), "TBNo_", "It_");
            }
            // The copy loop left the cursor at the end, so it is rewound before the chunk or grid
            // renders the rows.
            dataOut.first();
            buff.setValue("searchData", searchData.json());

            UIForm detailForm = new UIForm(jspPage.getContent());
            detailForm.setId("form2");
            // Check-all acts on the checkboxes named "items" produced by the grid's select column.
            footer.setCheckAllTargetId("items");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(detailForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    // The link passes tbNo as TBNo_ and It_ joined by a hyphen; for TBNo_ "AC001"
                    // and It_ 2 the parameter is "AC001-2".
                    block1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                        return url.getUrl();
                    }));
                }

                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(style1.getRowString(Lang.as("凭证日期"), "TBDate_"));
                    block2.slot1(style1.getRowString(Lang.as("单序"), "It_"));
                }

                { // 摘要行
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(style1.getRowString(Lang.as("摘要"), "Desc_"));
                }

                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(style1.getRowString(Lang.as("借方金额合计"), "DrAmount_"));
                    block2.slot1(style1.getRowString(Lang.as("贷方金额合计"), "CrAmount_"));
                }
                {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style1.getRowString(Lang.as("制单人"), "AppName"));
                }
                { // 备注
                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(detailForm);
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");

                SsrGridStyleDefault style1 = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();

                grid.addBlock(style2.getCustomString(Lang.as("选择"), "select", () -> {
                    // Each checkbox value is TBNo_, It_ and Status_ joined by backticks, e.g.
                    // "AC001`2`0"; sendPrintList reads all three parts and updateStatusAll reads
                    // the first two.
                    return String.format("<span><input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/></span>",
                            dataOut.getString("TBNo_"),
                            dataOut.getString("It_"),
                            dataOut.getString("Status_"));
                }, 2));

                grid.addBlock(style1.getIt());
                grid.addBlock(style1.getDate(Lang.as("凭证日期"), "TBDate_"));
                // Builds the same "TBNo_-It_" link as the phone card.
                grid.addBlock(style2.getTBNoNew(dataOut, Lang.as("凭证单号"), "TBNo_", "Status_", 8, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                    return url.getUrl();
                }));

                grid.addBlock(style1.getString(Lang.as("单序"), "It_", 2));
                grid.addBlock(style1.getString(Lang.as("摘要"), "Desc_", 10));
                grid.addBlock(style1.getString(Lang.as("借方金额合计"), "DrAmount_", 6).align(AlginEnum.right));
                grid.addBlock(style1.getString(Lang.as("贷方金额合计"), "CrAmount_", 6).align(AlginEnum.right));
                grid.addBlock(style1.getString(Lang.as("制单人"), "AppName", 3));
                grid.addBlock(style1.getString(Lang.as("备注"), "Remark_", 10));

                // Loads saved grid settings after all columns have been added.
                grid.loadConfig(this);
            }

            // 页面按鈕
            if (ps.isAppend()) {
                // Both scripts lead to appendHead; the validateAcDate variant is chosen when
                // monthly voucher numbering is enabled.
                footer.addButton(Lang.as("新增凭证"),
                        EnableMonthAccNo.isOn(this)
                                ? "javascript:validateAcDate('TFrmAccBook.appendHead')"
                                : "javascript:appendAC('TFrmAccBook.appendHead')");

                // Batch buttons depend on the status filter in effect. Filtering not-yet-effective
                // vouchers offers a batch activation that posts the effective ordinal; filtering
                // effective ones offers a batch revoke that posts the not-yet-effective ordinal.
                // Any other filter, including the default "-2", shows neither.
                String status = current.getString("Status_");
                if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                    footer.addButton(Lang.as("批量生效"), String.format("javascript:batchUpdateStatusAll('%s', '%d', 'TFrmAccBook.updateStatusAll');", detailForm.getId(), TBStatusEnum.已生效.ordinal()));
                } else if (String.valueOf(TBStatusEnum.已生效.ordinal()).equals(status)) {
                    footer.addButton(Lang.as("批量撤销"), String.format("javascript:batchUpdateStatusAll('%s', '%d', 'TFrmAccBook.updateStatusAll');", detailForm.getId(), TBStatusEnum.未生效.ordinal()));
                }

                // 新增凭证日期
                UIDiv dateDiv = new UIDiv(footer);
                UIText date_ = new UIText(dateDiv).setText(Lang.as("凭证日期："));
                UITextBox text = new UITextBox(date_);
                text.setId("YearMonth");
                text.setValue(fastDate.toString());
                // Same key format that appendHead writes after a successful add, so for two hours
                // the date box is prefilled with the date of the last appended voucher instead of
                // the current date.
                String key = String.format("%s-appendHead-%s", getId(), getCorpNo());
                try (Redis redis = new Redis()) {
                    String value = redis.get(key);
                    if (!Utils.isEmpty(value)) {
                        text.setValue(new FastDate(value).toString());
                    }
                }
                // The date dialog writes into the element with id YearMonth, the same name
                // appendHead reads as a request parameter.
                text.setOnclick(DialogConfig.getDialog(
                        DialogConfig.showDateDialog(), new String[]{"YearMonth"}));
            }

            // 工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmAccBook");

            // The export link carries the search service id and its export key; exportDetail hands
            // the request to ExportExcelQueue.
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            section1.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite("TFrmAccBook.exportDetail")
                    .putParam("service", svr2.id())
                    .putParam("exportKey", svr2.getExportKey());

            // 页面资源 打印
            UISheetUrl section3 = new UISheetUrl(jspPage.getToolBar());
            section3.setCaption(Lang.as("打印报表"));
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("批次打印凭证"));
            // The script call targets sendPrintList, which reads the checked "items" values.
            url.setSite("javascript:batchPrint('TFrmAccBook.sendPrintList')");

            // 提示当前动作信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 导出明细到Excel
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmAccBook", "TFrmAccBook.exportDetail");
    }

    /**
     * Renders the voucher editor. With isAppend=true it builds an unsaved voucher, which may be a
     * red reversal of redCode, and hands it to the React component as JSON. Otherwise it downloads
     * the voucher named by tbNo. Both modes then add toolbar links for subjects, objects,
     * reversal, previous/next, printing, source documents and copy/paste.
     */
    public IPage modify() throws ServiceExecuteException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // ticket=1 copies the voucher into the user's clipboard ticket; any failure becomes a page
        // message and rendering continues.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(),
                        FinanceServices.TAppAccBook.copyTicket.id(),
                        TBType.AC.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        // buff keeps this editor's state (tbNo, msg); buff2 is the list page buffer, read here
        // only for searchData.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            DataSet dataOut = new DataSet();

            String appendStr = getRequest().getParameter("isAppend");
            // Only the exact string "true" turns append mode on; anything else, including null,
            // renders the existing-voucher mode.
            boolean isAppend = !Utils.isEmpty(appendStr) && "true".equals(appendStr);

            String ym = getRequest().getParameter("ym");
            String redCode = getRequest().getParameter("redCode");

            if (isAppend) {
                String appendData = getRequest().getParameter("AppendData");
                // First entry builds a fresh head; later submissions carry the whole voucher as
                // AppendData JSON, which replaces dataOut in the else branch.
                if (Utils.isEmpty(appendData)) { // 第一次点击进来，初始化dataOut将React数据铺上
                    DataRow head = dataOut.head();
                    // The date starts as today; a non-empty ym overrides it.
                    head.setValue("TBDate_", new FastDate());
                    if (!Utils.isEmpty(ym)) {
                        head.setValue("TBDate_", new FastDate(ym));
                    } else {
                        // Without ym, locked months up to the current year-month are loaded. If
                        // none are found the general initial year-month is used; otherwise the
                        // date becomes one month after YM_. Each fetched row overwrites the value,
                        // so the last row in the returned order wins.
                        EntityMany<Aclockedset> aclockedsets = EntityMany.open(this, Aclockedset.class, where -> {
                            where.lte("YM_", new FastDate().getYearMonth()).eq("GaccLocked_", true);
                        });
                        DataSet acSets = aclockedsets.dataSet();
                        if (acSets.eof()) {
                            head.setValue("TBDate_", new Datetime(AccGeneralInitYearMonth.getYearMonth(this)).toFastDate());
                        } else {
                            while (acSets.fetch()) {
                                FastDate TBDate = new Datetime(acSets.getString("YM_")).inc(Datetime.DateType.Month, 1).toFastDate();
                                head.setValue("TBDate_", TBDate);
                            }
                        }
                    }

                    // 验证是否需要初始化冲销数据
                    if (!Utils.isEmpty(redCode)) {
                        // A reversal copies every line of the original voucher with its amounts
                        // negated, so a debit of 100.0 becomes -100.0.
                        ServiceSign svr = FinanceServices.TAppAccBook.download.callLocal(this, DataRow.of(
                                "TBNo_", redCode));
                        if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                            return jspPage;
                        }
                        dataOut.appendDataSet(svr.dataOut()).records().stream().forEach(item -> {
                            item.setValue("DrAmount_", 0 - item.getDouble("DrAmount_"));
                            item.setValue("CrAmount_", 0 - item.getDouble("CrAmount_"));
                        });
                        head.setValue("isRed_", true);
                        // LeftTBNo_ keeps redCode up to its last hyphen, so "AC001-2" gives
                        // "AC001"; redCode is therefore expected in TBNo-It form.
                        head.setValue("LeftTBNo_", redCode.substring(0, redCode.lastIndexOf("-")));
                    }

                    // TBNo_ and TB_ both start as the type name; the head then takes the
                    // not-yet-effective status, empty text fields and the bookkeeping voucher
                    // account type.
                    head.setValue("TBNo_", TBType.AC.name());
                    head.setValue("TB_", TBType.AC.name());
                    head.setValue("It_", 1);
                    head.setValue("Status_", TBStatusEnum.未生效);
                    head.setValue("Desc_", "");
                    head.setValue("Remark_", "");
                    head.setValue("AccType_", TAccType.记账凭证.ordinal());
                    head.setValue("Final_", false);
                    head.setValue("UpdateName", userList.getName(getUserCode()));
                    head.setValue("AppName", userList.getName(getUserCode()));
                } else { // 第二次进来，将json数组覆盖到dataOut中
                    // Replaces the whole voucher, head and lines, with the JSON the client sent
                    // back.
                    dataOut.setJson(appendData);
                }
            }

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmAccBook", Lang.as("会计凭证录入"));

            // 操作说明
            UISheetHelp section1 = new UISheetHelp(jspPage.getToolBar());
            section1.addLine(Lang.as("可修改、查看会计凭证"));

            // The edited voucher number is read through the modify buffer; saveData, appendBody,
            // deleteBody and sourceRecords later read the same "tbNo".
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 渲染VUI
            UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
            // The React payload always carries tbNo and the monthly numbering flag; in append mode
            // it also carries the built voucher with an isAppend head flag.
            DataRow reactIn = DataRow.of("tbNo", tbNo);
            /**
             * 根据条件显示当前页面
             */
            reactIn.setValue("isMonthAccNo", EnableMonthAccNo.isOn(this));
            if (isAppend) {
                dataOut.head().setValue("isAppend", true);
                reactIn.setValue("data", dataOut.json());
            }
            react.addReact(auiConfig.TFrmAccBookModify, reactIn);

            // 查询会计凭证的详细记录
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // In append mode dataOut stays the locally built voucher and nothing is downloaded;
            // the dataIn head is still used for the export key below.
            if (!isAppend) {
                ServiceSign svr = FinanceServices.TAppAccBook.download.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            DataRow head = dataOut.head();
            // The status drives the page title, whether reversal is offered, the print status
            // parameter and whether paste is offered.
            TBStatusEnum status = head.getEnum("Status_", TBStatusEnum.class);
            // 单据已生效时更换页面标题
            if (status == TBStatusEnum.已生效) {
                header.setPageTitle(Lang.as("内容"));
            }

            // The export key from dataIn is handed, with the download service name, to the subject
            // and object pages so they can reach this voucher's data.
            String exportKey = new ServiceExport(this, dataIn).getExportKey();

            // 增加科目与对象代码的链接
            UISheetUrl section5 = new UISheetUrl(jspPage.getToolBar());

            UrlRecord url4 = section5.addUrl();
            url4.setName(Lang.as("增加会计科目"));
            url4.setSite("TFrmAccType2");
            url4.putParam("service", "TAppAccBook.download");
            url4.putParam("key", exportKey);

            UrlRecord url5 = section5.addUrl();
            url5.setName(Lang.as("增加对象代码"));
            url5.setSite("FrmAccountingObj");
            url5.putParam("service", "TAppAccBook.download");
            url5.putParam("key", exportKey);

            // 允許紅字冲销：当前为已生效状态，并且不是冲销凭证
            if (status == TBStatusEnum.已生效 && !dataOut.head().hasValue("LeftTBNo_") && !dataOut.head().getBoolean("isRed_")) {
                UrlRecord url6 = section5.addUrl();
                url6.setName(Lang.as("红字冲销"));
                url6.setSite("TFrmAccBook.modify");
                // ym is forwarded as received and may be null; the reversal then falls back to the
                // locked-month date logic above.
                url6.putParam("ym", ym);
                url6.putParam("isAppend", "true");
                url6.putParam("redCode", tbNo);
            }

            // 上一笔/下一笔
            DataSet seachDataSet = new DataSet();
            // searchData is the TBNo_/It_ list cached by execute and extended by appendHead.
            seachDataSet.setJson(buff2.getString("searchData"));

            UISheetUrl section4 = new UISheetUrl(jspPage.getToolBar());
            // Navigation links appear only when the current voucher is in the cached list.
            if (seachDataSet.locate("TBNo_;It_", head.getString("TBNo_"), head.getInt("It_"))) {
                // 发给prior后可能会变，这里先保存一下
                int recNo = seachDataSet.recNo();
                // 上一笔(不是第一笔文档的情况下才有意义)
                if (recNo != 0 && seachDataSet.prior()) {
                    section4.addUrl()
                            .setName(Lang.as("上一笔"))
                            .setSite("TFrmAccBook.modify")
                            .putParam("tbNo", seachDataSet.getString("TBNo_") + "-" + seachDataSet.getString("It_"));
                }
                // 下一笔(不是最后一笔文档的情况下才有意义)
                seachDataSet.setRecNo(recNo);
                // next alone is not enough at the last row, so eof is checked too and no link is
                // added past the end.
                if (seachDataSet.next() && !seachDataSet.eof()) {
                    section4.addUrl()
                            .setName(Lang.as("下一笔"))
                            .setSite("TFrmAccBook.modify")
                            .putParam("tbNo", seachDataSet.getString("TBNo_") + "-" + seachDataSet.getString("It_"));
                }
            }

            // 页面资源 跳转
            section4.setCaption(Lang.as("页面跳转"));

            // 操作说明下方显示借贷汇总、数量、单价
            UISheetLine section2 = new UISheetLine(jspPage.getToolBar());
            // Totals, quantity and unit price start at 0.0 and carry fixed ids so they can be
            // addressed by id on the page.
            new StrongItem(section2).setName(Lang.as("借方汇总")).setValue(0.0).setId("totalDR");
            new StrongItem(section2).setName(Lang.as("贷方汇总")).setValue(0.0).setId("totalCR");
            new StrongItem(section2).setName(Lang.as("数量")).setValue(0.0).setId("accNumber");
            new StrongItem(section2).setName(Lang.as("单价")).setValue(0.0).setId("accUnitPrice");

            // 页面资源 打印
            UISheetUrl section3 = new UISheetUrl(jspPage.getToolBar());
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("打印会计凭证"));
            url.setSite("TFrmAccBook.sendPrint");
            url.putParam("tbNo", tbNo);
            // The status ordinal goes to sendPrint, which applies its draft-print checks only when
            // it equals "0".
            url.putParam("status", String.valueOf(status.ordinal()));
            // 页面资源 打印
            section3.setCaption(Lang.as("打印报表"));

            // 凭证来源于业务单时，可跳转到业务单
            String tbNo_ = head.getString("TBNo_");
            // With monthly numbering a non-empty BusNo_ marks a voucher from a business document;
            // without it, any TBNo_ not starting with "AC" does.
            if (EnableMonthAccNo.isOn(this)) {
                // 开启按月编号后，以BusNo_判断是否来源于业务单
                String busNo = head.getString("BusNo_");
                if (!Utils.isEmpty(busNo)) {
                    UrlRecord url2 = section3.addUrl();
                    url2.setName(Lang.as("跳转到业务单"));
                    url2.setSite("TFrmAccBook.sourceRecords");
                }
            } else {
                if (!tbNo_.startsWith("AC")) {
                    UrlRecord url2 = section3.addUrl();
                    url2.setName(Lang.as("跳转到业务单"));
                    url2.setSite("TFrmAccBook.sourceRecords");
                }
            }

            // The copy link appears only when the saved ticket differs from this voucher; paste
            // additionally needs a saved ticket and a not-yet-effective voucher.
            CredentialTicket currentTicket = TicketFactory.create(TBType.AC.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);
            currentTicket.setTBNo(tbNo);

            if (!currentTicket.equals(memoryTicket)) {
                UrlRecord url1 = section3.addUrl();
                url1.setName(Lang.as("复制"));
                url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

                if (status == TBStatusEnum.未生效 && memoryTicket != null) {
                    UrlRecord url2 = section3.addUrl();
                    url2.setName(Lang.as("粘贴"));
                    url2.setSite(memoryTicket.getPasteUrl("TFrmAccBook.modify", tbNo));
                }
            }

            // 提示当前动作信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Phone edit page: after the optional ticket copy it delegates rendering to
     * TFrmAccBook_modify_document, configured with the download, modify and update_status service
     * names.
     */
    public IPage modify_phone() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(),
                        FinanceServices.TAppAccBook.copyTicket.id(),
                        TBType.AC.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAccBook", Lang.as("会计凭证录入"));
        jspPage.put("ps", new PassportRecord(this, "acc.data.input"));

        UIComponent document = jspPage.getContent();

        TFrmAccBook_modify_document build = new TFrmAccBook_modify_document(this, jspPage, document);
        build.setFormId("TFrmAccBook");
        build.setFormName(Lang.as("会计凭证"));
        build.setServiceDownload("TAppAccBook.download");
        build.setServiceModify("TAppAccBook.modify");
        build.setServiceUpdateStatus("TAppAccBook.update_status");
        build.isNewStatusEnum();

        return build.execute();
    }

    /**
     * Writes a PDF to the response for TBNo_ and It_: the report data goes to TranACReport on
     * success, otherwise ExportPdf writes the service message as the PDF.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        LocalService svr = new LocalService(this, FinanceServices.TAppAccBook.GetReportDatal.id());
        if (svr.exec("TBNo_", tbNo, "It_", it)) {
            TranACReport export = new TranACReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Saves edits posted as a JSON DataSet. It downloads the voucher in the modify buffer,
     * overlays the posted head, then copies It_, Amount_, Desc_ and Remark_ from each posted line
     * onto the line with the same It_. Early errors are printed straight to the writer and return
     * null; the save result comes back as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        final String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 取得目前子页中正在编辑的单号
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 获取正在编辑的单据信息
        LocalService svr1 = new LocalService(this, FinanceServices.TAppAccBook.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        // 将获取之数据与传回之数据逐笔对照
        DataSet dataOut = svr1.dataOut();
        // Every head value sent by the client overwrites the downloaded head before the lines are
        // merged.
        dataOut.head().copyValues(dataSet.head());
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Amount_", "Desc_", "Remark_")) {
            defs.add(code);
        }
        // An unknown It_ aborts the whole save, so no partial update reaches the modify service.
        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr = FinanceServices.TAppAccBook.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Creates a new voucher head through AccBookRecord and redirects to its editor. The date is
     * today unless YearMonth is given; on failure the record's message is shown on a plain page.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        try (AccBookRecord obj = new AccBookRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            DataRow head = obj.dataSet.head();

            String ym = getRequest().getParameter("YearMonth");
            head.setValue("TBDate_", new FastDate());
            if (!Utils.isEmpty(ym)) {
                head.setValue("TBDate_", new FastDate(ym));
            }

            head.setValue("TB_", TBType.AC.name());
            head.setValue("It_", 1);
            head.setValue("Status_", TBStatusEnum.未生效);
            head.setValue("Desc_", "");
            head.setValue("Remark_", "");
            head.setValue("AccType_", TAccType.记账凭证.ordinal());
            head.setValue("Final_", false);
            if (obj.append()) {
                // 缓存本次新增的凭证日期
                String key = String.format("%s-appendHead-%s", getId(), getCorpNo());
                try (Redis redis = new Redis()) {
                    redis.setex(key, TIMEOUT_2_HOUR, head.getFastDate("TBDate_").toString());
                }

                // 直接跳转到新增的会计凭证上
                String tbNo = head.getString("TBNo_");
                String it = head.getString("It_");

                // 将新单号存入搜索数据
                DataSet seachDataSet = new DataSet();
                seachDataSet.setJson(buff2.getString("searchData"));
                // The new voucher is added at the end of the cached list so the editor can link
                // back to the previous entry.
                seachDataSet.append();
                seachDataSet.setValue("TBNo_", tbNo);
                seachDataSet.setValue("It_", it);
                buff2.setValue("searchData", seachDataSet.json());

                // Redirects with tbNo in "TBNo_-It_" form, e.g. "AC001-1".
                return new RedirectPage(this, String.format("TFrmAccBook.modify?tbNo=%s-%s", tbNo, it));
            } else {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
        }
    }

    /**
     * Shows a one-line entry form; once submitted it downloads the voucher in the modify buffer,
     * appends the line and saves the whole voucher through the modify service.
     */
    public IPage appendBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAccBook", Lang.as("会计凭证录入"));
        header.addLeftMenu("TFrmAccBook.modify", Lang.as("修改会计凭证"));
        header.setPageTitle(Lang.as("添加记录"));

        // 资料表单
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction("TFrmAccBook.appendBody");

        // 会计科目
        CodeNameField fdAccCode = new CodeNameField(search, Lang.as("会计名称"), "AccCode_");
        fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
        // 借贷
        OptionField fdDrCr = new OptionField(search, Lang.as("借贷属性"), "DrCr_");
        fdDrCr.put("0", Lang.as("借"));
        fdDrCr.put("1", Lang.as("贷"));
        // 金额
        new DoubleField(search, Lang.as("金额"), "Amount_").setOnclick("this.select()");
        // 摘要
        new StringField(search, Lang.as("摘要"), "Desc_");
        // 备注
        new StringField(search, Lang.as("备注"), "Remark_");

        // 页面按鈕
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));

        // readAll returns non-null only when the form was submitted, so the first visit just shows
        // the empty form.
        if (search.readAll() != null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify")) {
                // 取得单头单号
                String tbNo = jspPage.getValue(buff, "tbNo");

                // 查询单据详情
                ServiceSign svr1 = FinanceServices.TAppAccBook.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }

                // 将当新增记录拼入dataSet
                DataSet dataOut = svr1.dataOut();
                dataOut.append();
                dataOut.copyRecord(search.current());
                dataOut.setValue("CorpNo_", getCorpNo());
                dataOut.setValue("TBNo_", dataOut.head().getString("TBNo_"));
                // Pit_ links the line to the head's It_, and each new line gets It_ 1 here.
                dataOut.setValue("Pit_", dataOut.head().getInt("It_"));
                dataOut.setValue("It_", 1);
                dataOut.setValue("Final_", false);
                dataOut.setValue("UpdateKey_", Utils.newGuid());
                // Option "0" (debit) is false and "1" (credit) is true; e.g. choosing "1" with
                // Amount_ 50 sets CrAmount_ to 50 and leaves DrAmount_ unset.
                dataOut.setValue("DrCr_", fdDrCr.getBoolean());
                if (dataOut.getBoolean("DrCr_")) {
                    dataOut.setValue("CrAmount_", dataOut.getDouble("Amount_"));
                } else {
                    dataOut.setValue("DrAmount_", dataOut.getDouble("Amount_"));
                }

                // 更新单据详情
                ServiceSign svr2 = FinanceServices.TAppAccBook.modify.callLocal(this, dataOut);
                if (!svr2.isFail()) {
                    buff.setValue("msg", Lang.as("添加成功!"));
                    // The success text is left in the modify buffer and shown once by modify after
                    // the redirect.
                    return new RedirectPage(this, "TFrmAccBook.modify");
                } else {
                    jspPage.setMessage(svr2.message());
                }
            }
        }

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmAccBook.modifyBody");
        return jspPage;
    }

    /**
     * Deletes the lines whose It_ values are posted as repeated "it" parameters, then saves the
     * remaining voucher; values with no match are ignored, and the result is printed as a
     * ResultMessage.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            // 读取要删除的资料
            ServiceSign svr1 = FinanceServices.TAppAccBook.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }

            // 将要删除的资料逐笔删除
            DataSet ds = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            // 更新单据资料
            ServiceSign svr2 = FinanceServices.TAppAccBook.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Changes one voucher's status. tbNo arrives as "TBNo-It", so "AC001-2" becomes TBNo_ "AC001"
     * and It_ "2"; without tbNo both are sent as null and empty. The JSON reply carries a status
     * flag and a text keyed by the voucher number.
     */
    public void updatStatus() throws IOException {
        // 取得要修改的会计凭证号
        String status = getRequest().getParameter("status");
        String tbNo = getRequest().getParameter("tbNo");
        String it = "";
        if (tbNo != null) {
            String[] tbNos = tbNo.split("-");
            tbNo = tbNos[0];
            it = tbNos[1];
        }

        StatusMessage msg = new StatusMessage();
        ServiceSign svr = FinanceServices.TAppAccBook.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "Status_", status));
        if (svr.isFail()) {
            msg.add("status", false);
            msg.add(tbNo, Lang.as("更新失败，原因：") + svr.message());
        } else {
            msg.add("status", true);
            // On success the text is the status label that StatusMessage maps to the posted status
            // value.
            msg.add(tbNo, msg.getStatus().get(status));
        }
        getResponse().getWriter().print(msg.getJSON());
    }

    /**
     * Labels a voucher type for the search filter. The label map is built once per buffer from
     * TAppTBOptions.Search as "TB (Name_)", with fixed labels for AC and AA written last, then
     * cached as JSON under "tbNameMap". If the service fails, only those two labels are cached; an
     * unknown type returns its own code.
     */
    @SuppressWarnings("unchecked")
    private String getTBName(MemoryBuffer buff, String tb) {
        // 从缓存获取单别对应的名称
        Map<String, String> tbNameMap = (Map<String, String>) JsonTool.fromJson(buff.getString("tbNameMap"),
                HashMap.class, String.class, String.class);

        // 构建单别对应名称
        if (tbNameMap == null) {
            tbNameMap = new HashMap<>();
            ServiceSign svr = AdminServices.TAppTBOptions.Search.callLocal(this);
            if (svr.isOk()) {
                DataSet dataOut = svr.dataOut();
                dataOut.first();
                while (dataOut.fetch()) {
                    tbNameMap.put(dataOut.getString("TB_"),
                            String.format("%s (%s)", dataOut.getString("TB_"), dataOut.getString("Name_")));
                }
            }
            tbNameMap.put(TBType.AC.name(), Lang.as("AC (会计凭证)"));
            tbNameMap.put(TBType.AA.name(), Lang.as("AA (进货单)"));
            buff.setValue("tbNameMap", JsonTool.toJson(tbNameMap));
        }

        // 获取名称
        String name = tbNameMap.get(tb);
        return name != null ? name : tb;
    }

    // 前往打印
    public IPage sendPrint() {
        // 记录目前网址
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            // 设置默认返回链接
            String url = "TFrmAccBook";
            // Clears the previous print request first, so a stale tbNo or tbNos from an earlier
            // print cannot be used.
            buff.setValue("tbNo", "");
            buff.setValue("tbNos", "");
            buff.setValue("printClassName", "TRptAccBooks");
            buff.setValue("lastUrl", url);

            // Only "0" (not yet effective) triggers checks; with report security on, or with draft
            // printing disallowed for AC, the user is sent back to the list with a message.
            String status = getRequest().getParameter("status");
            // status值:0  未生效,1 生效,-1 撤销
            if ("0".equals(status)) {
                // 如果开启了防伪屏蔽，则不允许打印未生效单据，确保所有单据打印出来都有防伪编号
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }

                ServiceSign svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this, DataRow.of(
                        "TB_", TBType.AC.name()));
                if (svr.isFail()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
            }
            // The voucher number is stored only after every check passes; FrmSendPrint then prints
            // it with the TRptAccBooks print class.
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 前往多笔打印
    public IPage sendPrintList() {
        // 记录目前网址
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            // 设置默认返回链接
            String url = "TFrmAccBook";
            buff.setValue("tbNo", "");
            buff.setValue("tbNos", "");
            buff.setValue("printClassName", "TRptAccBooks");
            buff.setValue("lastUrl", url);

            // Each item is the backtick value "TBNo_`It_`Status_" from the list checkboxes;
            // nothing checked sends the user back with a message.
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff1.setValue("msg", Lang.as("请选择再进行打印"));
                return new RedirectPage(this, url);
            }
            // 将勾选的资料利用逗号隔开
            StringBuilder tbNos = new StringBuilder();
            for (String item : items) {
                String[] arr = item.split("`");
                String status = arr[2];
                // A single not-yet-effective item that is not allowed to print rejects the whole
                // batch.
                if ("0".equals(status)) {
                    // 如果开启了防伪屏蔽，则不允许打印未生效单据，确保所有单据打印出来都有防伪编号
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("选择的单据存在未确认生效的，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    ServiceSign svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this, DataRow.of(
                            "TB_", TBType.AC.name()));
                    if (svr.isFail()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("选择的单据存在未确认生效的，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
                // Builds "TBNo-It," for each item, e.g. "AC001-2,AC002-1,", trailing comma
                // included.
                tbNos.append(arr[0]);
                tbNos.append("-");
                tbNos.append(arr[1]);
                tbNos.append(",");
            }
            buff.setValue("tbNos", tbNos);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }


    /**
     * Batch activates or revokes the checked vouchers. Each backtick item becomes one TBNo_/It_
     * row and the target status is placed in the head. The outcome message goes to the list buffer
     * before redirecting to the list.
     */
    public IPage updateStatusAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            String[] items = getRequest().getParameterValues("items");
            String status = getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, "TFrmAccBook");
            }

            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                String[] split = items[i].split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", split[0]);
                dataSet.setValue("It_", split[1]);
            }
            dataSet.head().setValue("status", status);
            // 撤销or生效
            String msg = String.valueOf(TBStatusEnum.已生效.ordinal()).equals(status) ? Lang.as("生效成功") : Lang.as("撤销成功");

            ServiceSign svr = FinanceServices.TAppAccBook.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail()) {
                // On failure the service message replaces the success text.
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmAccBook");
        }
    }

    // 业务单据
    public IPage sourceRecords() {
        // Lists the business documents behind the voucher in the modify buffer; with exactly one
        // it redirects straight to that document.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAccBook.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("业务单据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("会计科目不允许为空！"));
                return jspPage;
            } else {
                // Only the part before the first hyphen is sent, so "AC001-2" queries "AC001".
                tbNo = tbNo.split("-")[0];
            }

            ServiceSign svr1 = FinanceServices.SvrSourceRecords.detailsAcc.callLocal(
                    this, DataRow.of("accNo", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // The link page is chosen from the first two characters of tb_no_, which are read as
            // the document type.
            if (dataOut.size() == 1) {
                UIUrl uiUrl = new UIUrl();
                TBLinkField.buildUrl(uiUrl, TBType.of(dataOut.getString("tb_no_").substring(0, 2)));
                UrlRecord url = new UrlRecord();
                url.setSite(uiUrl.getHref());
                url.putParam("tbNo", dataOut.getString("tb_no_"));
                url.setTarget("_blank");

                return new RedirectPage(this, url.getUrl());
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // The hidden buff_key names this page's own buffer key.
            form.addHidden("buff_key", TFrmAccBook.class.getSimpleName() + "sourceRecords");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault defaultStyle = chunk.defaultStyle();
                SsrChunkStyleCommon gridStyle = new SsrChunkStyleCommon();

                {
                    VuiBlock2201 block1 = new VuiBlock2201(chunk);
                    block1.slot0(defaultStyle.getString(Lang.as("日期"), "tb_date_"));
                    block1.slot1(defaultStyle.getString(Lang.as("摘要"), "subject_"));
                }

                {
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(defaultStyle.getString(Lang.as("凭证单号"), "acc_no_"));
                    block2.slot1(gridStyle.getCustomString(Lang.as("业务单号"), "tb_no_", () -> {
                        UIUrl uiUrl1 = new UIUrl();
                        TBLinkField.buildUrl(uiUrl1, TBType.of(dataOut.getString("tb_no_").substring(0, 2)));
                        uiUrl1.putParam("tbNo", dataOut.getString("tb_no_"));
                        uiUrl1.setTarget("_blank");
                        return uiUrl1.setText(dataOut.getString("tb_no_")).toString();
                    }));
                }
            } else {
                VuiGrid grid = new VuiGrid(form);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString(Lang.as("日期"), "tb_date_", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("摘要"), "subject_", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("凭证单号"), "acc_no_", 4));
                grid.addBlock(style3.getCustomString(Lang.as("业务单号"), "tb_no_", () -> {
                    UIUrl uiUrl1 = new UIUrl();
                    TBLinkField.buildUrl(uiUrl1, TBType.of(dataOut.getString("tb_no_").substring(0, 2)));
                    uiUrl1.putParam("tbNo", dataOut.getString("tb_no_"));
                    uiUrl1.setTarget("_blank");
                    return uiUrl1.setText(dataOut.getString("tb_no_")).toString();
                }, 4));

                grid.loadConfig(this);
            }
            return jspPage;
        }
    }

    /**
     * Dispatches a function id through CustomForm's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
