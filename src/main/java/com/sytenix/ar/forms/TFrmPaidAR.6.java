package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.ARDetailSummary;
import site.diteng.common.admin.services.options.corp.EnableAPCashOffset;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Receipt form. appendSave, selectCR and createARPool share the per-user buffer
 * "TFrmPaidAR.append": "msg" carries an error back to the page that is shown next, and "formData"
 * carries the unsaved receipt from appendSave to the offset-selection steps.
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {
    /**
     * Supplies the default currency when the request leaves Currency_ empty.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds a new receipt with one detail row from the request. It saves the receipt directly,
     * or, when cash offset is enabled, stores it in the buffer and moves on to choosing statement
     * lines.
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
        try (TranARRecord obj = new TranARRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // An empty or missing date becomes today. Only the yyyy-MM-dd shape is checked, so a
            // value such as 2024-13-45 passes here.
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format(Lang.as("您的收款日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), tbDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            if (dueDate == null || "".equals(dueDate)) {
                dueDate = new FastDate().toString();
            }
            if (!dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format(Lang.as("您的应收日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), dueDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // Only a missing offset becomes "0". An empty string stays empty, and Offset_ is then
            // left unset below.
            if (offset == null) {
                offset = "0";
            }
            DataSet ds = obj.dataSet();
            DataRow headIn = ds.head();
            // Adds the single detail row. It gets Amount_ and It_ = 1 only when oriAmount is
            // given.
            ds.append();
            // A null salesMode also counts as true. Only the exact value "0" gives false.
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
            // The account set here is always replaced by the bank-based lookup further down.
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
                // The head amount and the single detail amount start out equal.
                ds.setValue("Amount_", oriAmount);
                ds.setValue("It_", 1);
            }
            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            } else {
                // Without a salesperson, the current user is recorded as the salesperson.
                headIn.setValue("SalesCode_", getUserCode());
            }
            // 银行账户已设定有效会计科目时优先使用，否则按银行名称取科目
            String bankName1 = getRequest().getParameter("bankName");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    where -> where.eq("Name_", bankName1));
            // The bank's own account code is used only when that code also exists as an
            // Acctype2Entity record. In every other case the account comes from the bank name.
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
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                headIn.setValue("Subject_", subject);
            }
            if (offset != null && !"".equals(offset)) {
                headIn.setValue("Offset_", offset);
            }
            if (currency != null && !"".equals(currency)) {
                headIn.setValue("Currency_", currency);
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate)) {
                headIn.setValue("ExRate_", exRate);
            } else {
                // A missing rate means 1, i.e. the amount is already in the receipt currency.
                headIn.setValue("ExRate_", 1);
            }
            headIn.setValue("Final_", 0);
            // An empty OffsetStatus_ is stored as false. Any other value is passed through as the
            // raw string.
            headIn.setValue("OffsetStatus_", Utils.isEmpty(offsetStatus) ? false : offsetStatus);
            headIn.setValue("isAppend", true);
            // With this menu enabled, zero-amount detail rows are dropped before saving. This
            // includes the row left without an amount when oriAmount was empty.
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
                // Clearing tbNo makes selectCR and createARPool treat this as a new receipt
                // instead of editing a stored one.
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                if (ARDetailSummary.isOn(this)) {
                    return new RedirectPage(this, "TFrmPaidAR.createARPool");
                }
                return new RedirectPage(this, "TFrmPaidAR.selectCR");
            }
            // On failure the message goes to the buffer and the user returns to the entry page,
            // where it is displayed.
            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            String tbNo = obj.dataSet().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Lists the customer's statement lines available for offset against the receipt held in
     * "formData". Lines the service marks with Check_ come pre-ticked.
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
        footer.setCheckAllTargetId("checkBoxName");
        try (TranARRecord obj = new TranARRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
                String tbNo = jspPage.getValue(buff, "tbNo");
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAR.selectCR");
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
                DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                // The cut-off date defaults to today and must be entered in yyyy-MM-dd form.
                search.current().setValue(fdDateTo.getField(), new FastDate());
                new StringField(search, Lang.as("对账单号"), "TBNo_");
                new StringField(search, Lang.as("冲账单号"), "SrcNo_");
                new StringField(search, Lang.as("查询条件"), "SearchText_");
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
                // Card number and IsBE_ are added to the query only for receipts with IsBE_ set.
                if (data.head().getBoolean("IsBE_")) {
                    search.current().setValue("IsBE_", data.head().getBoolean("IsBE_"));
                    search.current().setValue("CardNo_", data.head().getString("CardNo_"));
                }
                ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Total of the pre-ticked lines only. For example, ticked lines of 100 and 50 give
                // a summary of 150.
                double checkAmount = dataOut.records().stream().filter(row -> row.getBoolean("Check_"))
                        .mapToDouble(row -> row.getDouble("Amount_")).sum();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setAction("TFrmPaidAR.createAR");
                form2.setId("form2");
                form2.addHidden("tbNo", tbNo);
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it = new ItField(grid);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                        .setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value is "TBNo`It`Amount", with backtick separators.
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
                col4.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                        Utils.formatFloat("#.##", record.getDouble("Amount_"))));
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                }
                StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
                // Up to 500 lines are shown per page.
                grid.getPages().setPageSize(500);
                // The stacked line layout is used only on phones.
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
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                        Utils.formatFloat("#.##", checkAmount));
                UISheetExportUrl section1 = new UISheetExportUrl(toolBar);
                // The export passes this query's service id and export key to exportCrDetail.
                section1.addUrl().setSite("TFrmPaidAR.exportCrDetail").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                String msg = jspPage.getValue(buff, "msg");
                // The message is shown once and then cleared from the buffer, so it does not
                // reappear on reload.
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export of the statement lines listed by selectCR.
     */
    public IPage exportCrDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR.selectCR", "TFrmPaidAR.exportCrDetail");
    }

    /**
     * Path used when detail summary is on. It saves the receipt from "formData" when no tbNo is
     * given, then links every statement line the service pre-ticks, with no manual choice.
     */
    public IPage createARPool() {
        try (TranARRecord obj = new TranARRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);
            DataSet dataCR = new DataSet();
            // Same query as selectCR, but the cut-off is fixed to today and LockOffset_ is set.
            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this,
                    DataRow.of("CusCode_", data.head().getString("ObjCode_"), "objName",
                            data.head().getString("ObjName_"), "Amount_", data.head().getDouble("OriAmount_"),
                            "TBDate_To", new FastDate(), "LockOffset_", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // 收集默认勾选的对账明细
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("Check_")) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", dataOut.getString("TBNo_"));
                    dataCR.setValue("It_", dataOut.getString("It_"));
                }
            }
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                // A receipt created on this path is always saved with Offset_ and OffsetStatus_
                // set to true.
                dataSet.head().setValue("Offset_", true);
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                // On a save failure the user goes to selectCR, not to the entry page as in
                // appendSave.
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            // With no pre-ticked lines, importCR is not called and "formData" stays in the buffer.
            if (!dataCR.eof()) {
                // ARNo_ on the head ties the imported lines to the receipt.
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr1 = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                // By this point a new receipt has already been appended. A failure here only
                // reports the message and returns to selectCR.
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                // "formData" is cleared only after the lines were imported successfully.
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }
}
