/*
 * Builds the subsidiary ledger report pages for accounting subjects. execute hands query values
 * taken from the request to a UIVersionReact component. execute_phone and execute1 instead render
 * a search form, and after a submit or page request they call the SvrSubsidiaryLedger search
 * service locally and show its rows in a grid with export and print links. All three share a
 * per-user memory buffer keyed "FrmSubsidiaryLedger", and the last two also read YM_ from the
 * "FrmGeneralIedger" buffer. export queues an Excel export, and sendPrint passes the service id
 * and export key to FrmSendPrint through another buffer before redirecting there.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a webform in module TAcc under the FrmAccBookAll submenu and guarded by permission
 * acc.data.report2; prototype scope gives each injection a fresh instance, so request state held
 * by the form is not shared.
 */
@Webform(module = "TAcc", name = "科目明细账", group = MenuGroupEnum.管理报表)
@Description("明细账也称明细分类账,是按明细分类账户开设的、用来分类登记某类经济业务详细情况、提供明细核算资料的账簿")
@Submenu(order = 11, parent = "FrmAccBookAll", subname = "明细帐")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-12-06")
public class FrmSubsidiaryLedger extends CustomForm {
    /**
     * Supplies the FrmSubsidiaryLedger entry that execute passes to addReact together with the
     * query row.
     */
    @Autowired
    private AuiConfig auiConfig;

    /**
     * Builds the default page: toolbar help and an export link, then fills a query row from
     * request parameters and hands it to the React component, which is expected to run the query
     * itself, since no service is called here.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage current = new UICustomPage(this);
        UIToolbar toolbar = current.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目明细账"));

        // The export link's site does nothing by itself; only its id "download" marks it, unlike
        // the other two methods, whose links carry a service id and export key.
        UISheetUrl exportSection = new UISheetUrl(toolbar);
        exportSection.addUrl().setName(Lang.as("导出到XLS")).setSite("javascript: void(0);").setId("download");
        // The buffer is closed when the block ends, including on exception, so it lives only while
        // the query row is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSubsidiaryLedger")) {
            DataRow dataBuff = buff.getRecord();
            // dataIn is a fresh row holding only what this request supplies and is what reaches
            // the React component; dataBuff is the stored per-user record and receives the same
            // values.
            DataRow dataIn = new DataRow();
            String code = getRequest().getParameter("Code_");
            String name = getRequest().getParameter("Name_");
            String tbDate = getRequest().getParameter("TBDate_");
            String isObj = getRequest().getParameter("IsObj");
            String isPosting = getRequest().getParameter("IsPosting");
            // Request values are copied only when Code_ is present; without it, YM_, StartYM_,
            // EndYM_, TBDate_, IsObj and IsPosting are all ignored here.
            if (!Utils.isEmpty(code)) {
                // Later steps override earlier ones: YM_ sets both ends, StartYM_ and EndYM_ then
                // replace one end each, and TBDate_ finally replaces both. For example, YM_ of
                // January with EndYM_ of March gives January to March, and adding a TBDate_ in May
                // makes both ends May.
                if (!Utils.isEmpty(getRequest().getParameter("YM_"))) {
                    dataBuff.setValue("StartYM_", getRequest().getParameter("YM_"));
                    dataBuff.setValue("EndYM_", getRequest().getParameter("YM_"));
                    dataIn.setValue("StartYM_", getRequest().getParameter("YM_"));
                    dataIn.setValue("EndYM_", getRequest().getParameter("YM_"));
                }

                if (!Utils.isEmpty(getRequest().getParameter("StartYM_"))) {
                    dataBuff.setValue("StartYM_", getRequest().getParameter("StartYM_"));
                    dataIn.setValue("StartYM_", getRequest().getParameter("StartYM_"));
                }

                if (!Utils.isEmpty(getRequest().getParameter("EndYM_"))) {
                    dataBuff.setValue("EndYM_", getRequest().getParameter("EndYM_"));
                    dataIn.setValue("EndYM_", getRequest().getParameter("EndYM_"));
                }

                if (!Utils.isEmpty(tbDate)) {
                    dataBuff.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                    dataBuff.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                    dataIn.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                    dataIn.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                }
                // IsObj and IsPosting are stored as the raw strings from the request here, while
                // execute_phone and execute1 parse IsObj to a Boolean.
                if (!Utils.isEmpty(isObj)) {
                    dataBuff.setValue("IsObj", isObj);
                    dataIn.setValue("IsObj", isObj);
                }
                if (!Utils.isEmpty(isPosting)) {
                    dataBuff.setValue("IsPosting", isPosting);
                    dataIn.setValue("IsPosting", isPosting);
                }

                // A single Code_ sets both start and end code, so the range covers exactly one
                // account; the label joins code and name with a space, e.g. 1001 and Cash give
                // "1001 Cash", and a missing Name_ yields "1001 null" by Java string
                // concatenation.
                dataBuff.setValue("StartCode_", code);
                dataBuff.setValue("EndCode_", code);
                dataBuff.setValue("accountName", code + " " + name);
                dataBuff.setValue("endAccountName", code + " " + name);

                dataIn.setValue("StartCode_", code);
                dataIn.setValue("EndCode_", code);
                dataIn.setValue("accountName", code + " " + name);
                dataIn.setValue("endAccountName", code + " " + name);
            }

            // With no code, only dataIn gets the current month as both ends of the range; dataBuff
            // keeps whatever it held before.
            if (Utils.isEmpty(code)) {
                dataIn.setValue("StartYM_", new FastDate().getYearMonth());
                dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            }

            // The component is added to the page content under "fullContent", and dataIn becomes
            // its initial parameter row.
            UIVersionReact react = new UIVersionReact(current.getContent(), "fullContent");
            react.addReact(auiConfig.FrmSubsidiaryLedger, dataIn);
        }
        return current;
    }

    /**
     * Renders the search form as a VuiForm bound to the user buffer and, once submitted or paged,
     * runs the ledger query and shows the rows in a paged grid.
     */
    public IPage execute_phone() throws Exception {
        UICustomPage current = new UICustomPage(this);
        UIToolbar toolbar = current.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目明细账"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSubsidiaryLedger")) {
            // Opened outside the try-with-resources, so the finally block closes it; it is read
            // only for YM_ when the request carries a code but no YM_.
            MemoryBuffer generalBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmGeneralIedger");
            try {
                VuiForm search = new VuiForm(current.getContent());
                // The form starts on an empty row with strict(false); when a code is given, the
                // row is replaced by the buffer record, so the prefilled values show in the form.
                search.action("FrmSubsidiaryLedger").buffer(buff).dataRow(new DataRow()).strict(false);
                String code = getRequest().getParameter("Code_");
                String name = getRequest().getParameter("Name_");
                String tbDate = getRequest().getParameter("TBDate_");
                String isObj = getRequest().getParameter("IsObj");
                if (!Utils.isEmpty(code)) {
                    DataRow dataBuff = buff.getRecord();
                    DataRow generalDataBuff = generalBuff.getRecord();
                    // Month precedence here: the request's YM_ if given, else YM_ from the general
                    // ledger buffer, and TBDate_ overrides both; StartYM_ and EndYM_ are not read
                    // from the request in this branch.
                    if (Utils.isEmpty(getRequest().getParameter("YM_"))) {
                        dataBuff.setValue("StartYM_", generalDataBuff.getString("YM_"));
                        dataBuff.setValue("EndYM_", generalDataBuff.getString("YM_"));
                    } else {
                        dataBuff.setValue("StartYM_", getRequest().getParameter("YM_"));
                        dataBuff.setValue("EndYM_", getRequest().getParameter("YM_"));
                    }

                    if (!Utils.isEmpty(tbDate)) {
                        dataBuff.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                        dataBuff.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                    }
                    if (!Utils.isEmpty(isObj)) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case; any
                        // other non-empty value stores false.
                        dataBuff.setValue("IsObj", Boolean.parseBoolean(isObj));
                    }
                    dataBuff.setValue("StartCode_", code);
                    dataBuff.setValue("EndCode_", code);
                    dataBuff.setValue("accountName", code + " " + name);
                    dataBuff.setValue("endAccountName", code + " " + name);
                    search.dataRow(dataBuff);
                }

                // Most blocks get this ordinal as their display value, while the end year-month
                // block below is given 0 instead.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The start year-month picker is wrapped with the custom search button and, like
                // the end month, is marked required.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getDatetime(Lang.as("起始年月"), "StartYM_").setKind(DatetimeKindEnum.YearMonth)
                                .required(true)));
                search.addBlock(formStyle.getDatetime(Lang.as("结束年月"), "EndYM_").setKind(DatetimeKindEnum.YearMonth)
                        .required(true)).display(0);
                // Runs before loadConfig and readAll, so without a code both months default to the
                // current month on the form's row before request values are read.
                if (Utils.isEmpty(code)) {
                    search.dataRow().setValue("StartYM_", new FastDate().getYearMonth());
                    search.dataRow().setValue("EndYM_", new FastDate().getYearMonth());
                }
                search.addBlock(formStyle.getCodeName(Lang.as("起始科目"), "StartCode_", DialogConfig.showAccountWindowDialog())
                        .field("StartCode_,accountName")
                ).display(display);
                search.addBlock(formStyle.getCodeName(Lang.as("结束科目"), "EndCode_", DialogConfig.showAccountWindowDialog())
                        .field("EndCode_,endAccountName")
                ).display(display);
                search.addBlock(formStyle.getBoolean(Lang.as("包含未过账凭证"), "IsPosting")).display(display);
                search.addBlock(formStyle.getBoolean(Lang.as("辅助核算"), "IsObj")).display(display);
                search.loadConfig(this);
                // Reads the request into the form, naming "submit" as the submit field checked
                // below.
                search.readAll(getRequest(), "submit");

                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");
                // The query runs only after a submit or a paging request; a plain first visit
                // shows just the search form.
                if (Utils.isEmpty(submit) && Utils.isEmpty(pageno)) {
                    return current;
                }
                // The service receives the form's current row as its input; on failure only the
                // service message is shown and no grid is built.
                ServiceSign svr = FinanceServices.SvrSubsidiaryLedger.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    current.setMessage(svr.dataOut().message());
                    return current;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = new DataGrid(current.getContent());
                // The grid pages the service rows in small pages, and paging requests carry
                // pageno, which re-runs the query above.
                grid.setPage(new FlipMutiPage().setPageSize(FlipMutiPage.FlipSizeEnum.small));
                grid.setDataSet(dataOut);
                ItField itField = new ItField(grid);
                StringField dateField = new StringField(grid, Lang.as("日期"), "TBDate_", 4);
                StringField codeField = new StringField(grid, Lang.as("科目代码"), "Code_", 4);
                StringField codeNameField = new StringField(grid, Lang.as("科目名称"), "CodeName_", 8);
                StringField voucherNoField = new StringField(grid, Lang.as("凭证单号"), "TBNo_", 4);
                voucherNoField.setAlign("center");
                // The voucher link appends "-1" to the voucher number, e.g. TBNo_ "AB001" becomes
                // tbNo "AB001-1", and opens in a target of the same name as the site.
                voucherNoField.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", record.getString("TBNo_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });
                StringField descField = new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                DoubleField drAmountField = new DoubleField(grid, Lang.as("借方"), "DrAmount_", 4);
                DoubleField crAmountField = new DoubleField(grid, Lang.as("贷方"), "CrAmount_", 4);
                StringField drCrField = new StringField(grid, Lang.as("方向"), "DrCr_", 2);
                DoubleField amountField = new DoubleField(grid, Lang.as("余额"), "Amount_", 4);

                // The export link passes the service id and its export key as "exportKey", while
                // the print link below passes the same key as "key", which sendPrint reads.
                UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
                exportSection.addUrl().setSite("FrmSubsidiaryLedger.export").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("打印报表"));
                UrlRecord url3 = section3.addUrl();
                url3.setName(Lang.as("打印明细账"));
                url3.setSite("FrmSubsidiaryLedger.sendPrint");
                url3.putParam("service", svr.id());
                url3.putParam("key", svr.getExportKey());
                // Grid lines are laid out only for phone clients; on other clients no lines are
                // added here.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itField, drCrField);
                    grid.addLine().addItem(codeField, codeNameField).setTable(true);
                    grid.addLine().addItem(dateField, voucherNoField).setTable(true);
                    grid.addLine().addItem(descField).setTable(true);
                    grid.addLine().addItem(drAmountField, crAmountField).setTable(true);
                    grid.addLine().addItem(amountField).setTable(true);
                }
            } finally {
                generalBuff.close();
            }
        }

        return current;
    }


    /**
     * Same flow as execute_phone, with UIFormHorizontal and field objects instead of VuiForm
     * blocks, and a grid built through createGrid on the page.
     */
    public IPage execute1() throws Exception {
        UICustomPage current = new UICustomPage(this);
        UIToolbar toolbar = current.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目明细账"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSubsidiaryLedger")) {
            MemoryBuffer generalBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmGeneralIedger");
            try {
                UIFormHorizontal search = current.createSearch(buff);
                search.setAction("FrmSubsidiaryLedger");
                String code = getRequest().getParameter("Code_");
                String name = getRequest().getParameter("Name_");
                String tbDate = getRequest().getParameter("TBDate_");
                String isObj = getRequest().getParameter("IsObj");
                if (!Utils.isEmpty(code)) {
                    DataRow dataBuff = buff.getRecord();
                    DataRow generalDataBuff = generalBuff.getRecord();
                    if (Utils.isEmpty(getRequest().getParameter("YM_"))) {
                        dataBuff.setValue("StartYM_", generalDataBuff.getString("YM_"));
                        dataBuff.setValue("EndYM_", generalDataBuff.getString("YM_"));
                    } else {
                        dataBuff.setValue("StartYM_", getRequest().getParameter("YM_"));
                        dataBuff.setValue("EndYM_", getRequest().getParameter("YM_"));
                    }

                    if (!Utils.isEmpty(tbDate)) {
                        dataBuff.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                        dataBuff.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                    }
                    if (!Utils.isEmpty(isObj)) {
                        dataBuff.setValue("IsObj", Boolean.parseBoolean(isObj));
                    }
                    dataBuff.setValue("StartCode_", code);
                    dataBuff.setValue("EndCode_", code);
                    dataBuff.setValue("accountName", code + " " + name);
                    dataBuff.setValue("endAccountName", code + " " + name);
                    search.setRecord(dataBuff);
                }

                // Both year-month fields use the year-month dialog; without a code they default to
                // the current month on the form's current record.
                StringField startYM = new StringField(search, Lang.as("起始年月"), "StartYM_");
                startYM.setDialog(DialogConfig.showYMDialog());
                StringField endYM = new StringField(search, Lang.as("结束年月"), "EndYM_");
                endYM.setDialog(DialogConfig.showYMDialog());
                if (Utils.isEmpty(code)) {
                    search.current().setValue(startYM.getField(), new FastDate().getYearMonth());
                    search.current().setValue(endYM.getField(), new FastDate().getYearMonth());
                }
                // Account codes are read-only and can only be chosen through the account dialog,
                // whose result fills both the code and its name field.
                CodeNameField startAccCode = new CodeNameField(search, Lang.as("起始科目"), "StartCode_");
                startAccCode.setNameField("accountName");
                startAccCode.setDialog("showAccountWindowDialog");
                startAccCode.setReadonly(true);
                CodeNameField endAccCode = new CodeNameField(search, Lang.as("结束科目"), "EndCode_");
                endAccCode.setNameField("endAccountName");
                endAccCode.setDialog("showAccountWindowDialog");
                endAccCode.setReadonly(true);
                new BooleanField(search, Lang.as("包含未过账凭证"), "IsPosting");
                new BooleanField(search, Lang.as("辅助核算"), "IsObj");
                // The button is named "submit", so clicking it sends the submit parameter that
                // lets the query below run.
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "submit");
                search.readAll();

                // Without submit or pageno the page returns with only the form, as in
                // execute_phone.
                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");
                if (Utils.isEmpty(submit) && Utils.isEmpty(pageno)) {
                    return current;
                }
                // On failure the service message replaces the grid; otherwise its rows feed the
                // grid and the export and print links.
                ServiceSign svr = FinanceServices.SvrSubsidiaryLedger.search.callLocal(this, search.current());
                if (svr.isFail()) {
                    current.setMessage(svr.dataOut().message());
                    return current;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = current.createGrid(current.getContent(), dataOut);

                ItField itField = new ItField(grid);
                StringField dateField = new StringField(grid, Lang.as("日期"), "TBDate_", 4);
                StringField codeField = new StringField(grid, Lang.as("科目代码"), "Code_", 4);
                StringField codeNameField = new StringField(grid, Lang.as("科目名称"), "CodeName_", 8);
                StringField voucherNoField = new StringField(grid, Lang.as("凭证单号"), "TBNo_", 4);
                voucherNoField.setAlign("center");
                voucherNoField.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", record.getString("TBNo_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });
                StringField descField = new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                DoubleField drAmountField = new DoubleField(grid, Lang.as("借方"), "DrAmount_", 4);
                DoubleField crAmountField = new DoubleField(grid, Lang.as("贷方"), "CrAmount_", 4);
                StringField drCrField = new StringField(grid, Lang.as("方向"), "DrCr_", 2);
                DoubleField amountField = new DoubleField(grid, Lang.as("余额"), "Amount_", 4);

                UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
                exportSection.addUrl().setSite("FrmSubsidiaryLedger.export").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("打印报表"));
                UrlRecord url3 = section3.addUrl();
                url3.setName(Lang.as("打印明细账"));
                url3.setSite("FrmSubsidiaryLedger.sendPrint");
                url3.putParam("service", svr.id());
                url3.putParam("key", svr.getExportKey());
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itField, drCrField);
                    grid.addLine().addItem(codeField, codeNameField).setTable(true);
                    grid.addLine().addItem(dateField, voucherNoField).setTable(true);
                    grid.addLine().addItem(descField).setTable(true);
                    grid.addLine().addItem(drAmountField, crAmountField).setTable(true);
                    grid.addLine().addItem(amountField).setTable(true);
                }
            } finally {
                generalBuff.close();
            }
        }

        return current;
    }

    /**
     * Hands the export to ExportExcelQueue with this form's name and the export URL; any
     * WorkingException it raises propagates to the caller.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSubsidiaryLedger", "FrmSubsidiaryLedger.export");
    }

    /**
     * Stores the report class name, the return URL and the service id and key from the request in
     * the user's FrmSendPrint buffer, which is closed before the redirect to FrmSendPrint.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptSubsidiaryLedger");
            buff.setValue("lastUrl", "FrmSubsidiaryLedger");
            buff.setValue("service", getRequest().getParameter("service"));
            // The request parameter "key" is stored under the name "exportKey", matching the name
            // the export link uses.
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Forwards every function id unchanged to the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
