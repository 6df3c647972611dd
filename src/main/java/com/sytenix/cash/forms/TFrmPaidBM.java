/*
 * Registers and maintains bank transfer documents of type BM. It offers a searchable list with an
 * amount total, a two-step bank selection that creates a new document, an edit page for the head
 * and lines with status changes, printing, PDF output, Excel import, and change requests for
 * documents already in effect. Document data moves through the TAppTranFY local services
 * (search_FY, download, modify, append, update_status), and edits send the whole downloaded
 * DataSet rather than single rows. Pages share state through per-user MemoryBuffer entries named
 * after pages: modify, appendBody, deleteBody and saveData all read tbNo from the
 * "TFrmPaidBM.modify" buffer. Creation depends on call order: appendStep1 clears the
 * "TFrmPaidBM.append" buffer, appendStep2 stores the receiving account there, and appendHead reads
 * it together with the paying account.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.cash.report.TranBMReport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BMDefaultDeptCode;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

/**
 * The class is guarded by the acc.data.input permission. Prototype scope gives a fresh instance
 * per lookup, and the injected currencyRate is the only field, so no request state is kept on the
 * instance.
 */
@Webform(module = "FrmCashManage", name = "转帐单登记", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-01")
public class TFrmPaidBM extends CustomForm {

    /**
     * Supplies the default currency in appendHead and appendBM when the FrmCurrencyRate menu is
     * not ordered; otherwise the currency comes from the chosen bank account.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page in four stages. It reads the search form and calls search_FY. It
     * renders the rows as chunk blocks on phones or as a grid on other clients. It then adds
     * export, column-customizing and total entries to the toolbar.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("转账单"));
        UIFooter footer = jspPage.getFooter();
        // Creating and importing are offered only when the passport grants append on
        // acc.data.input; users without it can still search and open documents.
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmPaidBM.appendStep1");
            footer.addButton(Lang.as("导入转账单"), "TFrmPaidBM.importExcel");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于银行的转账登记"));

        // This buffer keeps the search values between visits and may hold a pending "msg" that is
        // shown once at the end and then cleared; try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM");) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Defaults for the search: both dates are today and Status_ starts as "-2". readAll
            // below replaces them with buffered or submitted values, so a first visit searches
            // only today's date.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            var style = search.defaultStyle();
            search.buffer(buff);
            search.dataRow(current);
            search.action(TFrmPaidBM.class.getSimpleName());

            // On phones the optional search blocks start hidden. On other clients they can be
            // picked for display and a separate template id is used, so each kind of client keeps
            // its own search layout configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // The date range gets display 0 instead of the computed value and is required; both
            // ends must match a four-digit year, two-digit month and two-digit day separated by
            // dashes.
            search.addBlock(style.getDateRange(Lang.as("转账日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true))
                    .display(0);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap(TBStatusEnum.statusMap))
                    .display(display);
            // Both account filters open the same bank account dialog; the receiving account filter
            // is keyed as DeptName, which is also the field the results show for it.
            search.addBlock(style.getString(Lang.as("收款账户"), "DeptName")
                    .dialog("showsaBankNameDialog"))
                    .display(display);
            search.addBlock(style.getString(Lang.as("付款账户"), "BankName_")
                    .dialog("showsaBankNameDialog"))
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            // Entered as free text in the form "from ~ to"; the text is split into two bounds
            // further down.
            search.addBlock(style.getString(Lang.as("金额范围"), "OriAmount")
                    .placeholder(Lang.as("起始金额 ~ 截止金额")))
                    .display(display);

            // 配置检索栏
            search.loadConfig(this);
            search.strict(false);
            // readAll fills current from the request before it is copied into the service input,
            // so the search reflects the latest submission.
            search.readAll(getRequest(), "submit");
            // The service input is a copy of the search values with TB_ fixed to BM, so only
            // transfer documents are searched.
            DataRow headIn = new DataRow();
            headIn.copyValues(current);
            headIn.setValue("TB_", TBType.BM.name());
            // Splits the amount text on "~": "100 ~ 500" gives "100 " and " 500", trimmed to
            // OriAmount_From 100 and OriAmount_To 500. A single value such as "100" yields one
            // element and adds no bounds. So does "100~", because String.split drops the empty
            // trailing part. "~500" yields an empty From and a To of 500.
            String[] amount = current.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // On failure the page keeps the search form and shows the service message, but renders
            // no rows, totals or export link.
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());

                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 输出Grid
            if (this.getClient().isPhone()) {
                // Phone layout: each returned record is drawn as three blocks of fields instead of
                // a grid row.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var style1 = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                // 绘制有资料的明细
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    // The document number links to modify with tbNo as a URL parameter, the value
                    // modify then reads through its buffer.
                    block.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        var url = new UrlRecord();
                        url.setSite("TFrmPaidBM.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                // 转账日期、应付日期、收款账户
                {
                    var block = new VuiBlock3201(chunk);
                    // Dates are formatted from FastDate here instead of being bound directly, so
                    // they show as plain date text.
                    block.slot0(style2.getCustomString(Lang.as("转账日期"), "TBDate_", () -> dataOut.getFastDate("TBDate_").toString()));
                    block.slot1(style2.getCustomString(Lang.as("应付日期"), "DueDate_", () -> dataOut.getFastDate("DueDate_").toString()));
                    block.slot2(style1.getString(Lang.as("收款账户"), "DeptName"));
                }
                // 付款账户、会计科目、金额
                {
                    var block = new VuiBlock3201(chunk);
                    block.slot0(style1.getString(Lang.as("付款账户"), "BankName_"));
                    block.slot1(style1.getString(Lang.as("会计科目"), "AccName_"));
                    block.slot2(style1.getNumber(Lang.as("金额"), "OriAmount_"));
                }
            } else {
                // Desktop layout: a grid whose first line holds the columns below and whose second
                // line carries the remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                // Shows the document number together with its status and links it to modify,
                // passing tbNo as the phone layout does.
                var col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmPaidBM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DateField(grid, Lang.as("转账日期"), "TBDate_");
                new DateField(grid, Lang.as("应付日期"), "DueDate_");
                new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName_");
                new StringField(grid, Lang.as("收款账户"), "DeptName", 6);
                new StringField(grid, Lang.as("付款账户"), "BankName_", 6);
                new StringField(grid, Lang.as("会计科目"), "AccName_", 6);
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                var col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // The remark column does not navigate. Its link calls displaySwitchID with the id
                // of the record's second grid line, built from recNo, so record 3 toggles 'tr3_1'.
                var opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setField("opera");
                opera.setValue(Lang.as("备注"));
                opera.setName(Lang.as("备注"));
                opera.setShortName("");
                opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // Second grid line: a blank cell, then the remark. setBeforeOutput hides this line
                // for any record whose Remark_ is empty. The colspan makes the remark cell as wide
                // as the number of master line fields.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2);

                // Only the update-time column is passed to GridColumnsManager. Saved column
                // settings are loaded under the key TFrmPaidBM, the same owner page that
                // setCustomGrid edits.
                List<AbstractField> items = new ArrayList<>();

                items.add(col8);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPaidBM", items, true);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // Grid customization applies only to the desktop grid, so the link is left out on
            // phones.
            if (!this.getClient().isPhone()) {
                var section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPaidBM.setCustomGrid");
            }

            // The export link carries the search service id and its export key as request
            // parameters for the export page.
            var section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到文件"));
            url.setSite("TFrmPaidBM.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // Totals OriAmount_ over every row returned by the search; rows of 100 and 250.5, for
            // example, show 350.5 in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("OriAmount_"));

            // A message found in this buffer is shown once, then cleared so a refresh does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the list export to ExportExcelQueue with this form's name and the export page id.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidBM", "TFrmPaidBM.export");
    }

    // 查看单据明细
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM", Lang.as("转账单"));

        UIFooter footer = jspPage.getFooter();
        // tbNo comes from the "TFrmPaidBM.modify" buffer through getValue. appendBody, deleteBody
        // and saveData read the same buffer key, so the document opened here is the one those
        // requests change. An empty value stops the page with a cache error.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的转账单单号！"));
                return jspPage;
            }

            // The button and link handlers set up below call script functions loaded from these
            // files.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/TFrmPaidBM_modify.js");

            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // This first download is the base that a save overwrites; after any action it is
            // replaced by a fresh download further down.
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            initHeadFields(search);
            // Each button's data value tells the handler below what was pressed: "save", "change",
            // or the ordinal of the target status as text.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmPaidBM.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            ButtonField bt5 = new ButtonField(search.getButtons(), Lang.as("变更"), "status", "change");

            // readAll returns the pressed button, or null when the page is opened without one, in
            // which case no action runs.
            ButtonField submit = search.readAll();
            if (submit != null) {
                if ("change".equals(submit.getData())) {
                    // Change requests go to changeBMHead, which reads TBNo_ from its own buffer.
                    return new RedirectPage(this, "TFrmPaidBM.changeBMHead").put("TBNo_", tbNo);
                } else if ("save".equals(submit.getData())) {
                    // Save copies the form's head values onto the downloaded document and sends it
                    // whole to modify, with the lines unchanged. On success the head returned by
                    // the service is copied back.
                    dataOut.head().copyValues(search.current());
                    ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                    } else {
                        jspPage.setMessage(Lang.as("保存成功!"));
                        dataOut.head().copyValues(svr2.dataOut().head());
                    }
                } else {
                    // Any other button carries a status ordinal; the make-effective button's
                    // value, for example, is TBStatusEnum.已生效.ordinal(). update_status receives it
                    // with TBNo_, and the button's name fills the success or failure message.
                    int updateStatus = Integer.valueOf(submit.getData());
                    var svr3 = new LocalService(this, FinanceServices.TAppTranFY.update_status.id());
                    DataRow headIn3 = svr3.dataIn().head();
                    headIn3.setValue("Status_", updateStatus);
                    headIn3.setValue("TBNo_", tbNo);
                    if (!svr3.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr3.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // Reloads the document after any action so the form, status and lines show what the
            // service stored; a failure here ends the page with its message.
            var svr4 = new LocalService(this, FinanceServices.TAppTranFY.download.id());
            DataRow headIn4 = svr4.dataIn().head();
            headIn4.setValue("TBNo_", tbNo);
            headIn4.setValue("TB_", TBType.BM.name());
            if (!svr4.exec()) {
                jspPage.setMessage(svr4.message());
                return jspPage;
            }

            dataOut = svr4.dataOut();
            search.setRecord(dataOut.head());
            // The status drives everything below: the page_main script argument, which buttons
            // remain, whether line columns are editable, and which operation column appears.
            var status = search.current().getEnum("Status_", TBStatusEnum.class);
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("clearNearHidden();");
                html.println("trPosition();");
                // initTran receives the auto-save interval in seconds from the user's TranAutoSave
                // option.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // The footer's add button is offered only while the document is not yet effective; the
            // hidden form appended at the end posts the amount to appendBody.
            if (status == TBStatusEnum.未生效) {
                footer.addButton(Lang.as("增加"), "javascript:appendFY()");
            }

            // Button sets by status: not yet effective keeps save, make effective and void. Voided
            // keeps none of the five buttons. Any other status keeps only revoke and change.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改转账单"));
                search.getButtons().remove(bt3);
                search.getButtons().remove(bt5);
            } else {
                header.setPageTitle(Lang.as("查看转账单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                    search.getButtons().remove(bt5);
                }
            }

            // The lines grid sits in its own form, bound to the lines of the freshly downloaded
            // document.
            final UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            var col1 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 20);
            // Line fields are editable only while the document is not yet effective; every other
            // status renders them read-only.
            col1.setReadonly(status != TBStatusEnum.未生效);
            var col2 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            col2.setReadonly(status != TBStatusEnum.未生效);
            var col3 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            col3.setReadonly(status != TBStatusEnum.未生效);
            // Ticking bank fee calls onGridEdit; the toolbar help below explains that such amounts
            // become an expense document when the transfer takes effect.
            var col4 = new BooleanField(grid, Lang.as("银行费用"), "BankFee_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != TBStatusEnum.未生效);

            // The delete column exists only in the editable state. Each link passes the line's It_
            // to deleteAlter together with TFrmPaidBM.deleteBody, which looks the line up by its
            // "it" parameter.
            OperaField fdDelete = null;
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('TFrmPaidBM.deleteBody',%s)", record.getInt("It_"))));
            }

            // For effective documents, each line links to changeBMDetail with TBNo_ and It_, the
            // two values that page reads from its buffer.
            OperaField fdOpera = null;
            if (status == TBStatusEnum.已生效) {
                fdOpera = new OperaField(grid);
                fdOpera.setWidth(3);
                fdOpera.setShortName("");
                fdOpera.createUrl((record, url) -> {
                    url.setSite("TFrmPaidBM.changeBMDetail");
                    url.putParam("TBNo_", record.getString("TBNo_"));
                    url.putParam("It_", record.getString("It_"));
                });
            }

            // The phone layout replaces the column editors with raw inputs. Each input carries a
            // role naming its field and a data-amount_ attribute holding the line number as JSON,
            // such as {"It_":"3"}, and reports edits through onGridEdit_phone. Text values go
            // through encodeAttribute because they land inside single-quoted attributes.
            if (this.getClient().isPhone()) {
                col1.createText((record, html) -> {
                    var input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, encodeAttribute(record.getString("Subject_")), JsonTool.toJson(map));
                });

                col2.createText((record, html) -> {
                    var input = "<input type='text' role='OriAmount_' style='width: 8em' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getDouble("OriAmount_"), JsonTool.toJson(map));
                });

                col3.createText((record, html) -> {
                    var input = "<input type='text' role='Remark_' style='width: 8.2em' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, encodeAttribute(record.getString("Remark_")), JsonTool.toJson(map));
                });

                // The checkbox is rendered checked when BankFee_ is true; its value attribute
                // holds true or false as text.
                col4.createText((record, html) -> {
                    var input = "<input type='checkBox' role='BankFee_' style='width: 1em' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)'";
                    if (record.getBoolean("BankFee_"))
                        input += " checked";
                    input += " />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getBoolean("BankFee_"), JsonTool.toJson(map));
                });

                // fdDelete exists only in the editable state, so the other branch leaves it out
                // instead of passing null. Each record then spans three lines: number and summary,
                // amount with bank fee, and remark.
                if (status == TBStatusEnum.未生效) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.addLine(Lang.as("输入收款摘要及金额时，若勾选了银行费用，则单据生效时，会将此金额生成一张费用单"));

            // Shows the department used for bank-fee expenses, looked up in DeptEntity by its
            // code. When the option is empty, a hint to set it in the system parameters is shown
            // instead.
            String deptCode = Application.getBean(BMDefaultDeptCode.class).getValue(this);
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            if ("".equals(deptCode)) {
                section2.addLine(Lang.as("您还未设置银行费用默认部门，若需输入银行费用，请先到【系统参数设置】菜单中进行设置"));
            } else {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                section2.addLine(Lang.as("当前银行费用默认部门：") + deptName);
            }

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // The total is read from the head's OriAmount_, not summed from the lines; the id
            // totalAmount gives page scripts a handle to it.
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(dataOut.head().getDouble("OriAmount_")).setId("totalAmount");
            // Print and voucher links appear only when the document has at least one line. The
            // print link passes tbNo, status and report class names to sendPrint, which uses the
            // status to apply the draft print rules.
            if (dataOut.size() > 0) {
                var section = new UISheetUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("打印报表"));
                url.setSite("TFrmPaidBM.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", dataOut.head().getString("Status_"));
                url.putParam("tb", TBType.BM.name());
                url.putParam("class", "TExportPaidFY");
                url.putParam("printClassName", "TRptPaidFY");

                var ps = new PassportRecord(this, "acc.data.input");
                // The voucher link needs the effective status and the execute right. Without a
                // ToAccNo_ value it links to the source records for this document on its own date.
                // With one, it opens the voucher whose number is that value plus "-1", so "A100"
                // becomes "A100-1".
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url2 = FinanceTools2.FrmSourceRecordsUrl(TBType.BM.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url2);
                    } else {
                        UrlRecord url2 = section.addUrl();
                        url2.setName(Lang.as("查看会计凭证"));
                        url2.setSite("TFrmAccBook.modify");
                        url2.putParam("tbNo", String.format("%s-1", accNo));
                        url2.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            // Messages written to this buffer by other requests, such as sendPrint's refusals, are
            // shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Hidden form for adding a line: it posts a required amount field to appendBody, which
            // appends the line to the document held in the buffer.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='TFrmPaidBM.appendBody'>");
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");

                html.println("</form>");
                html.println("</div>");
            });

            return jspPage;
        }
    }

    /**
     * Writes a PDF of the document named by the tbNo request parameter, calling getDetailData with
     * FTB_ set to BM. On success TranBMReport writes the report; otherwise ExportPdf writes the
     * service message as the output instead.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        var svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        if (svr.exec("TBNo_", tbNo, "FTB_", TBType.BM.name())) {
            var export = new TranBMReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Declares the head fields shown by modify. TB_ is hidden and fixed to BM. Status_ is hidden
     * but still part of the form record. Totals, accounts and the cash flow code are read-only.
     * Currency and exchange rate appear only when the FrmCurrencyRate menu is ordered, and the
     * rate is left editable.
     */
    public void initHeadFields(UIFormHorizontal search) {
        //单别
        new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.BM.name()).setHidden(true);
        //单据状态
        new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
        //转账单号
        new StringField(search, Lang.as("转账单号"), "TBNo_").setReadonly(true);
        //转账日期
        new DateField(search, Lang.as("转账日期"), "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}");
        //收款账户
        new StringField(search, Lang.as("收款账户"), "DeptName")
                .setReadonly(true);
        //付款账户
        new StringField(search, Lang.as("付款账户"), "BankName_")
                .setReadonly(true);
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
            new DoubleField(search, Lang.as("汇率"), "ExRate_");
        }
        //金额
        new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
        //经手人
        new CodeNameField(search, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
        //备注
        new StringField(search, Lang.as("备注"), "Remark_");
        //管理编号
        new StringField(search, Lang.as("管理编号"), "ManageNo_");
        //更新人员
        new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
        //建档人员
        new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
        //现金流量
        CodeNameField fdCashCode = new CodeNameField(search, Lang.as("现金流量"), "CashCode_");
        fdCashCode.setNameField("CashCodeInName_");
        fdCashCode.setDialog("showCashFlowDialog");
        fdCashCode.setReadonly(true);
    }

    /**
     * Adds one line to the document named in the modify buffer. The downloaded set gets a new
     * record whose It_ is its position, so a fourth record after three existing ones gets 4. The
     * amount is parsed from the amount parameter, with 0 for text that is not a number, and Final_
     * is set to false. The whole set goes to modify; a failure throws WorkingException, and
     * success redirects back to modify.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws DataValidateException when the buffer has no tbNo, ending the request
            // before any service call.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到转账单号！"), "".equals(tbNo));
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            dataOut.append();
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("OriAmount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            dataOut.setValue("Final_", false);
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            } else {
                jspPage.setMessage(Lang.as("保存成功!"));
                dataOut.head().copyValues(svr2.dataOut().head());
                return new RedirectPage(this, "TFrmPaidBM.modify");
            }
        }
    }


    /**
     * Answers the deleteAlter script with a ResultMessage printed straight to the response,
     * returning null so no page is rendered. The line whose It_ equals the "it" parameter is
     * removed from the downloaded set, and the set is saved with modify. If no line matches,
     * nothing is removed but modify still runs. A failed download returns the dialog page instead
     * of a message.
     */
    public IPage deleteBody() throws IOException,DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到转账单号！"), "".equals(tbNo));
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if(dataOut.locate("It_",it)){
                dataOut.delete();
            }
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            }else {
                rm.setMessage(Lang.as("删除成功!"));
                rm.setResult(true);
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Handles the save posted by saveTran. The data parameter is a DataSet in JSON whose head
     * values overwrite the downloaded head. Each posted line is matched by It_ and copies only
     * It_, Subject_, OriAmount_, Remark_ and BankFee_, so all other line fields keep their stored
     * values. The outcome is printed as a ResultMessage and null is returned.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        // tbNo is read straight from the modify buffer; an empty value ends the request with a
        // message before any service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }
        ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        dataOut.head().copyValues(dataSet.head());
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Subject_", "OriAmount_", "Remark_", "BankFee_"))
            defs.add(code);

        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));
        // A posted line number absent from the document aborts the whole save with a message, so
        // modify is never called with a partly applied set.
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            } else {
                dataOut.copyRecord(dataSet.current(), defs);
            }
        }
        ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
        if (svr2.isFail()) {
            rm.setMessage(svr2.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Step 1 of creation clears the append buffer so values from an earlier attempt are not
     * reused. It then configures the shared SelectBankInfo page to ask for the receiving account
     * and continue at appendStep2.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            buff.setValue("selectTitle", Lang.as("第1步：选择收款账户"));
            buff.setValue("proirPage", TFrmPaidBM.class.getSimpleName());
            buff.setValue("selectTarget", "TFrmPaidBM.appendStep2");
            buff.setValue("selectMessage", Lang.as("请您选择收款银行"));
        }
        return new RedirectPage(this, "SelectBankInfo");
    }

    /**
     * Step 2: the code chosen in step 1 arrives as "code" and is stored as deptCode in the append
     * buffer. Its bank name, or the code itself when no BankInfoEntity matches, goes into the
     * prompt asking for the paying account. SelectBankInfo then continues at appendHead.
     */
    public IPage appendStep2() {
        UICustomPage jspPage = new UICustomPage(this);
        String message = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.append")) {
            String code = jspPage.getValue(buff, "code");
            var result = EntityQuery.findOne(this, BankInfoEntity.class, code).orElse(null);
            String bankName = result == null ? code : result.getName_();
            buff.setValue("deptCode", code);
            message = String.format(Lang.as("已选收款银行为【%s】,接下来请您选择付款银行"), bankName);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            buff.setValue("selectTitle", Lang.as("第2步：选择付款账户"));
            buff.setValue("proirPage", "TFrmPaidBM.appendStep1");
            buff.setValue("selectTarget", "TFrmPaidBM.appendHead");
            buff.setValue("selectMessage", message);
        }
        return new RedirectPage(this, "SelectBankInfo");
    }

    /**
     * Column customization page for the list grid; it saves under the owner page TFrmPaidBM, the
     * key execute loads through GridColumnsManager.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath(TFrmPaidBM.class.getSimpleName(), Lang.as("转账单"));
        page.setOwnerPage(TFrmPaidBM.class.getSimpleName());
        page.setAction("TFrmPaidBM.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Step 3 creates the document. "code" now holds the paying account chosen in step 2, and
     * deptCode holds the receiving account from step 1. Equal codes put a refusal into the
     * SelectBankInfo buffer and return to step 2. Otherwise a head is sent to append with today's
     * dates, the current user as handler, not-yet-effective status, a zero amount and the default
     * account code, and the returned TBNo_ opens modify.
     */
    public IPage appendHead() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.append")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
                DataRow headIn = new DataRow();
                String bankCode = jspPage.getValue(buff, "code");
                var bankBatch = EntityQuery.findBatch(this, BankInfoEntity.class);
                String bankName = bankBatch.getOrDefault(BankInfoEntity::getName_, bankCode);
                headIn.setValue("BankName_", bankName);
                String deptCode = jspPage.getValue(buff, "deptCode");
                String deptName = bankBatch.getOrDefault(BankInfoEntity::getName_, deptCode);
                headIn.setValue("DeptCode_", deptCode);
                if (bankCode.equals(deptCode)) {
                    buff2.setValue("msg", String.format(Lang.as("付款账户 %s 与收款账户 %s 一致，不允许执行！"), bankName, deptName));
                    return new RedirectPage(this, "TFrmPaidBM.appendStep2");
                }

                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("DueDate_", new FastDate());
                headIn.setValue("SalesCode_", this.getUserCode());

                headIn.setValue("TB_", TBType.BM.name());
                headIn.setValue("Status_", TBStatusEnum.未生效);
                headIn.setValue("Final_", false);
                headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
                // With the currency-rate menu ordered, the currency comes from the paying bank,
                // and a missing bank entity throws WorkingException; otherwise the default
                // currency is used.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    var entity = bankBatch.get(bankCode).orElseThrow(() -> new WorkingException(Lang.as("银行代码不允许为空！")));
                    headIn.setValue("Currency_", entity.getCurrency_());
                } else {
                    headIn.setValue("Currency_", this.currencyRate.getDefaultCurrency(this));
                }
                // The exchange rate is the currency's latest rate, or 1.0 when no
                // CurrencyHeadEntity matches the currency code.
                headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0d));

                headIn.setValue("OriAmount_", 0);
                ServiceSign svr = FinanceServices.TAppTranFY.append.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmPaidBM.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Import page; one form serves both buttons. A template request writes the template to the
     * response and returns null. An import reads every uploaded file and groups the rows into one
     * document per ManageNo_. Each document is then created through appendBM, and the results are
     * listed in the form.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM", Lang.as("转账单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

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
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaidBM.importExcel");
            imp.init(this);
            // exportTemplate and importFile are the button ids; their "true" data value appears in
            // the import's head when that button was pressed.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Grouping example: rows with ManageNo_ A, B, A give two documents, A with two
                    // lines and B with one. Each document's head comes from the first row seen for
                    // its number, and later rows only add lines. BankFee_ is true only when the
                    // cell equals the localized word for yes.
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(),
                                        new String[] {"ManageNo_", "DeptName_", "BankName_", "TBDate_", "DueDate_",
                                                "RemarkH_"});
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("OriAmount_", data.getDouble("OriAmount_"));
                            dataIn.setValue("Remark_", data.getString("RemarkB_"));
                            dataIn.setValue("BankFee_", Lang.as("是").equals(data.getString("BankFee_")));
                            dataIn.setValue("Final_", false);
                            dataIn.post();
                        }
                    }

                    // Documents are created in HashMap order, not file order, and each failure is
                    // reported under its ManageNo_ without stopping the others.
                    for (String key : items.keySet()) {
                        try {
                            appendBM(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format(Lang.as("%s管理编号 %s 导入失败，失败原因：%s%s"), "<p>", key, e.getMessage(),
                                    "</p>"));
                        }
                    }
                }

            }
        } catch (ColumnValidateException err) {
            // The column is shown one-based, so a getCol() of 0 is reported as column 1.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), (err.getCol() + 1),
                    err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Creates one imported document. Both account names are resolved to codes with
     * TAppBankInfo.Download, adding SearchText_ unless the name contains "*". A failed call or an
     * empty result throws. Lines are copied and renumbered from 1, and their amounts are summed
     * into the head's OriAmount_. Success adds a line with the new document number to the form;
     * any exception goes back to importExcel, which reports it under this ManageNo_.
     */
    private void appendBM(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            WorkingException, DataValidateException {
        DataRow head = data.head();
        String bankName = head.getString("BankName_");
        FastDate tbDate = head.getFastDate("TBDate_");
        FastDate dueDate = head.getFastDate("DueDate_");
        String salesCode = head.getString("salesCode");
        String remark = head.getString("RemarkH_");
        String deptName = head.getString("DeptName_");
        // The names are compared before any lookup, so identical names fail at once without a
        // service call.
        if (deptName.equals(bankName))
            throw new DataValidateException(String.format(Lang.as("付款账户 %s 与收款账户 %s 一致，不允许执行！"), bankName, deptName));
        DataRow headIn = DataRow.of("Name_", bankName);
        if (!bankName.contains("*")) {
            headIn.setValue("SearchText_", bankName);
        }
        ServiceSign svr1 = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        if (svr1.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), bankName));
        }
        String bankCode = svr1.dataOut().getString("Code_");
        // 判断银行账户是否存在
        DataRow headIn1 = DataRow.of("Name_", deptName);
        if (!deptName.contains("*")) {
            headIn1.setValue("SearchText_", deptName);
        }
        ServiceSign svr2 = PdmServices.TAppBankInfo.Download.callLocal(this, headIn1);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        if (svr2.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), deptName));
        }
        String deptCode = svr2.dataOut().getString("Code_");

        // 获取单据中的详细数据 数据转换
        DataSet body = new DataSet();
        DataRow headIn2 = body.head();
        headIn2.setValue("DeptCode_", deptCode);
        headIn2.setValue("BankName_", bankName);
        headIn2.setValue("TBDate_", tbDate);
        headIn2.setValue("DueDate_", dueDate);
        if (salesCode != null && !"".equals(salesCode)) {
            headIn2.setValue("SalesCode_", salesCode);
        } else {
            // Without a handler code in the head, the importing user becomes the handler.
            headIn2.setValue("SalesCode_", getUserCode());
        }
        headIn2.setValue("Remark_", remark);
        headIn2.setValue("ManageNo_", data.head().getString("ManageNo_"));

        headIn2.setValue("Final_", false);
        headIn2.setValue("TB_", TBType.BM.name());
        headIn2.setValue("Status_", TBStatusEnum.未生效);
        headIn2.setValue("Final_", false);
        headIn2.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            var result = EntityQuery.findOne(this, BankInfoEntity.class, bankCode)
                    .orElseThrow(() -> new WorkingException(Lang.as("银行代码不允许为空！")));
            headIn2.setValue("Currency_", result.getCurrency_());
        } else {
            headIn2.setValue("Currency_", this.currencyRate.getDefaultCurrency(this));
        }
        headIn2.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn2.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0d));
        // Lines of 100 and 250.5, for example, are numbered 1 and 2, and the head total becomes
        // 350.5. data.first() rewinds the set, which the grouping loop in importExcel left on its
        // last appended record.
        double oriAmount = 0;
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("OriAmount_");
            body.post();
        }
        headIn2.setValue("OriAmount_", oriAmount);

        ServiceSign svr3 = FinanceServices.TAppTranFY.append.callLocal(this, body);
        if (svr3.isFail()) {
            throw new WorkingException(svr3.message());
        } else {
            new UIText(form).setText(
                    String.format("<p>%s:%s</p>", Lang.as("导入成功！单号为"), svr3.dataOut().head().getString("TBNo_")));
        }
    }

    /**
     * Prints through FrmSendPrint by filling its buffer and redirecting. A not-yet-effective
     * document is refused in three cases: report security is on, the draft-print option cannot be
     * read, or the option disallows drafts for BM. A refusal stores the reason in the modify
     * buffer and returns to modify. Documents in any other status skip these checks.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidBM.modify?tbNo=%s", tbNo);

            // 未生效的单据需检查是否允许打印
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidBM.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BM.name());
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

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", getRequest().getParameter("tb"));
            buff.setValue("tableName", "APDeptH");
            buff.setValue("lastUrl", "TFrmPaidBM.modify");

            // params repeats the print values as JSON for FrmSendPrint. The report class name is
            // used as a key with an empty value, so the link built in modify yields "TRptPaidFY":
            // "".
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("tb", getRequest().getParameter("tb"));
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
            return new RedirectPage(this, "FrmSendPrint");
        }
    }

    /**
     * Shows the head of the document being changed, with the remark as the only editable field,
     * plus a reason box. The change button runs changeHead with this form's id, targeting
     * changeDataHead. TBNo_ is read from this page's buffer, which the redirect from modify
     * supplies.
     */
    public IPage changeBMHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM.modify", Lang.as("修改转账单"));
        header.setPageTitle(Lang.as("变更单头"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("变更转账单单头"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.changeBMHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到对账单单号！"));
                return jspPage;
            }

            // 读取转账单
            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 显示转账单单头
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());

            new StringField(form, Lang.as("转账单号"), "TBNo_").setReadonly(true);
            new StringField(form, Lang.as("转账日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            new StringField(form, Lang.as("收款账户"), "DeptName").setReadonly(true);
            new StringField(form, Lang.as("付款账户"), "BankName_").setReadonly(true);
            new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_");

            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            footer.addButton(Lang.as("变更"), String.format("javascript:changeHead('%s', 'TFrmPaidBM.changeDataHead')", form.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Records a head change instead of editing the document. The new TBDate_ and Remark_ come from
     * the request and the old head from download. Both go to SvrBmChange.change as JSON, with the
     * reason from the opera parameter and type 单据头. Failures return to changeBMHead with the
     * message in its buffer; success stores a message for FrmBmChange.modify and opens the change
     * document it returns.
     */
    public IPage changeDataHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.changeBMHead")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBmChange.modify")) {
                String reason = getRequest().getParameter("opera");
                // 转账单号
                String tbNo = getRequest().getParameter("TBNo_");
                String tbDate = getRequest().getParameter("TBDate_");
                String remark = getRequest().getParameter("Remark_");

                DataSet newSet = new DataSet();
                newSet.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

                // 读取旧数据
                ServiceSign svr3 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmPaidBM.changeBMHead");
                }
                DataSet oldSet = svr3.dataOut();

                DataRow headIn = new DataRow();
                headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
                headIn.setValue("changeReason", reason);
                // newSet holds exactly one row, so its current record is the new values.
                headIn.setValue("newData", newSet.current().json());
                headIn.setValue("oldData", oldSet.head().json());
                headIn.setValue("tb", TBType.BM.name());
                headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
                headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

                ServiceSign svr = FinanceServices.SvrBmChange.change.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidBM.changeBMHead");
                } else {
                    DataSet dataOut1 = svr.dataOut();
                    buff1.setValue("msg", Lang.as("变更成功!"));
                    return new RedirectPage(this, String.format("FrmBmChange.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
                }
            }
        }
    }

    /**
     * Shows one line of an effective document for an amount change. TBNo_ and It_ come from this
     * page's buffer, filled from the link in modify, and if either is missing the page stops.
     * Every other line is deleted from the downloaded set before the grid is bound, so the grid
     * shows only the chosen line.
     */
    public IPage changeBMDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM.modify", Lang.as("修改转账单"));
        header.setPageTitle(Lang.as("变更明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("变更转账明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.changeBMDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/TFrmPaidBM_modify.js");

            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到转账单单号！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到转账单单序！"));
                return jspPage;
            }

            // 读取转账单
            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // 显示转账单单头
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());

            new StringField(form, Lang.as("转账单号"), "TBNo_").setReadonly(true);
            new StringField(form, Lang.as("转账日期"), "TBDate_").setReadonly(true);
            new StringField(form, Lang.as("收款账户"), "DeptName").setReadonly(true);
            new StringField(form, Lang.as("付款账户"), "BankName_").setReadonly(true);
            new StringField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_").setReadonly(true);
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("It_").equals(it)) {
                    dataOut.delete();
                }
            }
            // grid
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            // newAmount is the request value changeDataDetail reads; the change button passes this
            // form's id to changeDetail.
            form2.addHidden("newAmount", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            StringField it1 = new StringField(grid, Lang.as("序"), "It_", 2);
            it1.setAlign("center");
            it1.setShortName("");
            var col1 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 20);
            var col2 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            col2.setReadonly(false);
            var col3 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            var col4 = new BooleanField(grid, Lang.as("银行费用"), "BankFee_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it1, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            footer.addButton(Lang.as("变更"), String.format("javascript:changeDetail('TFrmPaidBM.changeDataDetail','%s')", form2.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Records an amount change for one line. Checks run in order: buffer tbNo, buffer It_, reason
     * from opera, a non-empty amount, then a numeric amount. The first failure returns to
     * changeBMDetail with its message. The old amount comes from the matching line; if none
     * matches, oldData is an empty JSON row. Type 单据身 marks a line change, and "it" names the
     * line.
     */
    public IPage changeDataDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.changeBMDetail")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBmChange.modify")) {
                String reason = getRequest().getParameter("opera");
                String amount = getRequest().getParameter("newAmount");
                String tbNo = buff.getString("TBNo_");
                String it = buff.getString("It_");

                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", Lang.as("缓存出错，找不到转账单单号！"));
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                }
                if (Utils.isEmpty(it)) {
                    buff.setValue("msg", Lang.as("缓存出错，找不到转账单单序！"));
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                }
                if (Utils.isEmpty(reason)) {
                    buff.setValue("msg", Lang.as("原因不允许为空！"));
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                }
                if (Utils.isEmpty(amount)) {
                    buff.setValue("msg", Lang.as("金额不允许为空！"));
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                }
                if (Utils.isNotNumeric(amount)) {
                    buff.setValue("msg", Lang.as("金额必须是数字！"));
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                }

                DataSet newSet = new DataSet();
                newSet.append().setValue("OriAmount_", amount);

                // 读取旧数据
                ServiceSign svr3 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                }
                DataSet dataOut = svr3.dataOut();
                DataRow oldSet = new DataRow();
                // The loop stops at the first line whose It_ text equals the buffer value.
                while (dataOut.fetch()) {
                    if (dataOut.getString("It_").equals(it)) {
                        oldSet.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
                        break;
                    }
                }

                DataRow headIn = new DataRow();
                headIn.setValue("tbNo", tbNo);
                headIn.setValue("changeReason", reason);
                headIn.setValue("newData", newSet.current().json());
                headIn.setValue("oldData", oldSet.json());
                headIn.setValue("tb", TBType.BM.name());
                headIn.setValue("it", it);
                headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
                headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

                ServiceSign svr = FinanceServices.SvrBmChange.change.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
                } else {
                    DataSet dataOut1 = svr.dataOut();
                    buff1.setValue("msg", Lang.as("变更成功!"));
                    return new RedirectPage(this, "FrmBmChange.modify").put("tbNo", dataOut1.head().getString("tbNo"));
                }
            }
        }
    }

    /**
     * Delegates handling of a function id to CustomForm's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for an HTML attribute, and null gives an empty string. The ampersand is
     * replaced first so entities produced by the later replacements are not escaped again. "a<b"
     * becomes "a&lt;b"; replacing & last would instead turn it into "a&amp;lt;b".
     */
    private static String encodeAttribute(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
