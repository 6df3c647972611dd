/*
 * Serves the list, edit, create, review, Excel import, export and print screens for a family of
 * adjustment-document forms. Each concrete subclass supplies its two-letter document type through
 * getTB() and its labels through the other abstract getters, and most routes are built as
 * "TFrmPaid" plus that type. Request parameters and per-user MemoryBuffer entries are turned into
 * DataRow or DataSet payloads for local finance, CRM and trade services, whose results become
 * grids, redirects or JSON. Multi-step flows share state through buffers keyed by form name:
 * appendStep1 prepares a selection page, appendStep2 records the customer and sales mode, and
 * appendHead creates the document and redirects to modify. The body-editing, card-selection and
 * complaint-import actions then read tbNo from the buffer keyed by the form name plus ".modify".
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.tool.JsonTool;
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
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.accounting.other.FinalButtonRecord;
import com.sytenix.accounting.other.FlowUserRecord;
import com.sytenix.ap.reports.PaidPAReport;
import com.sytenix.ar.reports.PaidRAReport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.corp.MeetAccSettings;
import site.diteng.common.admin.services.options.corp.ReceivableAccountSettings;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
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
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@LastModified(main = "王明", name = "赵强", date = "2024-03-26")
public abstract class TFrmPaid extends CustomForm implements IFilesUpload {
    private static final Logger log = LoggerFactory.getLogger(TFrmPaid.class);

    /**
     * Resolves user codes to display names when updateFinish renders the sign-off list as
     * "name(code)".
     */
    @Autowired
    private UserList userList;
    /**
     * Queried by modify() for an in-progress queue group of a document's transfer project, so that
     * the progress page can be shown in place of the editor.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Renders the queue-group progress page that modify() returns while a transfer is still
     * running.
     */
    @Autowired
    private QueueGroupPage groupPage;
    /**
     * Supplies the print icon URL used in the per-row print column of the list grid.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Simple class name taken from the fully qualified name, e.g.
     * "com.sytenix.accounting.reports.TFrmPaidRA" gives "TFrmPaidRA".
     */
    String getFormName() {
        String[] name = this.getClass().getName().split("\\.");
        return name[name.length - 1];
    }

    /**
     * 主查询页面
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        // Builds the main list page: it picks permissions and footer buttons from the object
        // label, collects filters, turns the chosen "increase/decrease" category into a TB_
        // filter, calls search_FY and renders the result grid, totals and export links.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.put("menuName", getMenuName());

        UIFooter sbr = jspPage.getFooter();

        PassportRecord ps;
        String paidType;
        // The object label returned by the subclass selects the permission key (acc.ar.manage or
        // acc.ap.manage), the register buttons and the paidType word used in the category options.
        // Any label not matched here falls into the final branch.
        if (Lang.as("收款对象").equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ar.manage");
            if (ps.isAppend()) {
                sbr.addButton(Lang.as("登记应收增加单"), "TFrmPaidRA.appendStep1");
                sbr.addButton(Lang.as("登记应收减少单"), "TFrmPaidRB.appendStep1");
                // Only the RA and PA branches offer Excel import; the tb parameter ("RARB" or
                // "PAPB") is what importExcel later reads to pick the template name and menu.
                sbr.addButton(Lang.as("从Excel导入"), "TFrmPaidRA.importExcel?tb=RARB");
            }
            paidType = Lang.as("应收");
        } else if (Lang.as("预收款对象").equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ar.manage");
            if (ps.isAppend()) {
                sbr.addButton(Lang.as("登记预收增加单"), "TFrmPaidEA.appendStep1");
                sbr.addButton(Lang.as("登记预收减少单"), "TFrmPaidEB.appendStep1");
            }
            paidType = Lang.as("预收");
        } else if (Lang.as("预付款对象").equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ap.manage");
            if (ps.isAppend()) {
                sbr.addButton(Lang.as("登记预付增加单"), "TFrmPaidEC.appendStep1");
                sbr.addButton(Lang.as("登记预付减少单"), "TFrmPaidED.appendStep1");
            }
            paidType = Lang.as("预付");
        } else if (Lang.as("其他应收款对象").equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ar.manage");
            if (ps.isAppend()) {
                sbr.addButton(Lang.as("登记其他应收增加单"), "TFrmPaidOA.appendStep1");
                sbr.addButton(Lang.as("登记其他应收减少单"), "TFrmPaidOB.appendStep1");
            }
            paidType = Lang.as("其他应收");
        } else if (Lang.as("其他应付款对象").equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ap.manage");
            if (ps.isAppend()) {
                sbr.addButton(Lang.as("登记其他应付增加单"), "TFrmPaidOF.appendStep1");
                sbr.addButton(Lang.as("登记其他应付减少单"), "TFrmPaidOG.appendStep1");
            }
            paidType = Lang.as("其他应付");
        } else {
            ps = new PassportRecord(this, "acc.ap.manage");
            if (ps.isAppend()) {
                sbr.addButton(Lang.as("登记应付增加单"), "TFrmPaidPA.appendStep1");
                sbr.addButton(Lang.as("登记应付减少单"), "TFrmPaidPB.appendStep1");
                sbr.addButton(Lang.as("从Excel导入"), "TFrmPaidPA.importExcel?tb=PAPB");
            }
            paidType = Lang.as("应付");
        }
        // The user-form buffer keyed by the form name keeps the search values between visits and
        // carries a one-shot "msg" that is shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTFormName())) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
                html.println("$('table.dbgrid tr td span').css('padding-right','0em');");
            });

            // Default filter values: both ends of the date range are today and Status_ starts at
            // "-2". search.readAll below overwrites them with submitted or buffered values.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            // The VuiForm posts back to this same list route, so submitting the search re-enters
            // execute().
            var search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaid" + getTB());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            // Phones hide the optional filters by default and use the "_execute_search" template.
            // PC shows them selectably and uses the "_pc" template, both named after the concrete
            // subclass.
            var display = 0;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(display);
            // The date range is required and fixed on the form; the pattern accepts only
            // yyyy-MM-dd, for example "2024-01-31".
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true)).fixed(search);

            var tbType = getTB();
            // isRA_RB switches on the retail/agency filters and the TB_ mapping below. isSup picks
            // the supplier dialog and SupField instead of the customer ones for the six
            // supplier-side types.
            var isRA_RB = TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType);
            var isSup = TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType) // 应付调整单
                    || TBType.EC.name().equals(tbType) || TBType.ED.name().equals(tbType) // 预付调整单
                    || TBType.OF.name().equals(tbType) || TBType.OG.name().equals(tbType) // 其他应付调整单
            ;

            // The object filter reuses the subclass label and opens a supplier or customer picker
            // depending on isSup.
            search.addBlock(style.getCodeName(getObjLabel(), "DeptCode_",
                    new String[] { !isSup ? DialogConfig.showCusDialog() : DialogConfig.showSupDialog() }))
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[] { DialogConfig.showUserDialog() }))
                    .display(display);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);

            // Category values "1" and "2" are later translated into the first or second type of
            // the current pair. The empty key means both.
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<String, String>();
            objTypeMap.put("", Lang.as("所有类别"));
            objTypeMap.put("1", paidType + Lang.as("增加"));
            objTypeMap.put("2", paidType + Lang.as("减少"));
            search.addBlock(style.getString(paidType + Lang.as("类别"), "objType").toMap(objTypeMap)).display(display);
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", new String[] {DialogConfig.showsalesmanDialog() })).display(display);
            // Sales-type and agency filters exist only for RA/RB forms; isBE is read back from the
            // form only for those types too.
            if (isRA_RB) {
                LinkedHashMap<String, String> isBEMap = new LinkedHashMap<String, String>();
                isBEMap.put("", Lang.as("请选择销售类别"));
                isBEMap.put("false", Lang.as("批发"));
                isBEMap.put("true", Lang.as("零售"));
                search.addBlock(style.getString(Lang.as("销售类别"), "isBE").toMap(isBEMap)).display(display);

                LinkedHashMap<String, String> leAgencyMap = new LinkedHashMap<String, String>();
                leAgencyMap.put("", Lang.as("请选择是否代收"));
                leAgencyMap.put("true", Lang.as("是"));
                leAgencyMap.put("false", Lang.as("否"));
                search.addBlock(style.getString(Lang.as("是否代收"), "IsAgencyFund_").toMap(leAgencyMap)).display(display);
            }
            // loadConfig applies saved form settings before readAll pulls the submitted values,
            // triggered by the "submit" parameter, into the form's data row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            dataRow = search.dataRow();

            var objType = dataRow.getString("objType");
            var isBE = "";
            if (TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType)) {
                isBE = dataRow.getString("isBE");
            }

            // headIn starts as a copy of every search value; TB_ and IsBE_ are then added on top
            // before it is sent to the search service.
            DataRow headIn = new DataRow();
            headIn.copyValues(dataRow);

            // For each type pair, objType "2" selects the second type, any other non-empty value
            // selects the first, and empty selects both joined by a comma. For example, on an RA
            // form objType "" gives TB_ = "RA,RB" and objType "2" gives "RB".
            if (isRA_RB) {
                header.setPageTitle(Lang.as("应收调整单"));
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType))
                        headIn.setValue("TB_", TBType.RB.name());
                    else
                        headIn.setValue("TB_", TBType.RA.name());
                } else {
                    headIn.setValue("TB_", String.join(",", new String[] { TBType.RA.name(), TBType.RB.name() }));
                }

                // IsBE_ is only sent when a sales type was chosen, so an empty choice leaves the
                // service unfiltered on retail versus wholesale.
                if (!"".equals(isBE))
                    headIn.setValue("IsBE_", isBE);
            }
            if (TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType)) {
                header.setPageTitle(Lang.as("应付调整单"));
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType))
                        headIn.setValue("TB_", TBType.PB.name());
                    else
                        headIn.setValue("TB_", TBType.PA.name());
                } else {
                    headIn.setValue("TB_", String.join(",", new String[] { TBType.PA.name(), TBType.PB.name() }));
                }
            }
            if (TBType.EA.name().equals(tbType) || TBType.EB.name().equals(tbType)) {
                header.setPageTitle(Lang.as("预收调整单"));
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType))
                        headIn.setValue("TB_", TBType.EB.name());
                    else
                        headIn.setValue("TB_", TBType.EA.name());
                } else {
                    headIn.setValue("TB_", String.join(",", new String[] { TBType.EA.name(), TBType.EB.name() }));
                }
            }
            if (TBType.OA.name().equals(tbType) || TBType.OB.name().equals(tbType)) {
                header.setPageTitle(Lang.as("其他应收调整单"));
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType))
                        headIn.setValue("TB_", TBType.OB.name());
                    else
                        headIn.setValue("TB_", TBType.OA.name());
                } else {
                    headIn.setValue("TB_", String.join(",", new String[] { TBType.OA.name(), TBType.OB.name() }));
                }
            }
            if (TBType.OF.name().equals(tbType) || TBType.OG.name().equals(tbType)) {
                header.setPageTitle(Lang.as("其他应付调整单"));
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType))
                        headIn.setValue("TB_", TBType.OG.name());
                    else
                        headIn.setValue("TB_", TBType.OF.name());
                } else {
                    headIn.setValue("TB_", String.join(",", new String[] { TBType.OF.name(), TBType.OG.name() }));
                }
            }
            if (TBType.EC.name().equals(tbType) || TBType.ED.name().equals(tbType)) {
                header.setPageTitle(Lang.as("预付调整单"));
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType))
                        headIn.setValue("TB_", TBType.ED.name());
                    else
                        headIn.setValue("TB_", TBType.EC.name());
                } else {
                    headIn.setValue("TB_", String.join(",", new String[] { TBType.EC.name(), TBType.ED.name() }));
                }
            }
            // When the search service fails, its message is shown on the otherwise empty page and
            // no grid, totals or export links are built.
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);

            // The document number column links to the modify route of the row's own TB_, so one
            // list can open both types of a pair.
            var col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createText((data, html) -> {
                var url = new UrlRecord();
                url.setSite(String.format("TFrmPaid%s.modify", data.getString("TB_")));
                url.putParam("tbNo", data.getString("TBNo_"));
                html.print("<a href=\"%s\">%s</a>", url.getUrl(), data.getString("TBNo_"));
                // 如果抛转中,显示抛转状态
                if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                    // For a row still transferring, a second link reopens modify with toBill set
                    // to the enum's ordinal, which modify() uses to show queue progress instead of
                    // the editor.
                    url.putParam("toBill", data.getInt("ToBill_") + "");
                    html.print("<a href=\"%s\">(抛转中)</a>", url.getUrl());
                } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                    // A fresh UrlRecord is needed because the failed-transfer link goes to the
                    // task-failure list with an "order" parameter, not to the modify route.
                    url = new UrlRecord();
                    url.setSite("FrmTaskFailedList");
                    url.putParam("order", data.getString("TBNo_"));
                    html.print("<a href=\"%s\" target=\"%s\">(抛转失败)</a>", url.getUrl(), "FrmTaskFailedList");
                }
            });

            new DateField(grid, getDateLabel(), "TBDate_");

            // The object column shows suppliers or customers according to isSup. An extra
            // member-card column is added only on RA forms.
            if (isSup)
                new SupField(grid, getObjLabel(), "DeptCode_", "DeptName");
            else
                new CusField(grid, getObjLabel(), "DeptCode_", "DeptName");
            if (TBType.RA.name().equals(tbType)){
                new CusField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
            }
            new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

            // The remark operation cell toggles the hidden detail row whose id is built from the
            // record number, e.g. record 3 toggles 'tr3_1'.
            var opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            var fdRemark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            fdRemark.setReadonly(true);
            var line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            var CheckRecord = new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2);
            CheckRecord.setReadonly(true);

            // col8 and opera3 are kept in variables because the PC branch hands them to
            // GridColumnsManager.
            var col8 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
            var opera3 = new OperaField(grid);
            opera3.setShortName("");
            opera3.createText((record, html) -> {
                // ps is the PassportRecord chosen at the top of execute(). Without print
                // permission the cell stays empty.
                if (ps.isPrint()) {
                    var url = new UrlRecord();
                    // The print link goes through sendPrint with the row's number, type and status
                    // plus fixed export and print class names; service and key are passed empty.
                    url.setSite("TFrmPaid%s.sendPrint", record.getString("TB_"));
                    url.putParam("service", "");
                    url.putParam("key", "");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("tb", record.getString("TB_"));
                    url.putParam("status", record.getString("Status_"));
                    url.putParam("class", "TExportPaidFY");
                    url.putParam("printClassName", "TRptPaidFY");
                    html.print("<a href='%s' target='_blank'>", url.getUrl());
                    html.print("<img src='%s'/>", imageConfig.PRINT());
                    html.print("</a>");
                }

            });

            // The detail cell spans all master columns except one, which leaves room for the blank
            // first cell added to each detail line.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机端使用模板输出
            if (getClient().isPhone()) {
                // On phones the grid is rendered through the "excute_grid" SSR template. The map
                // tells the template which labels to use and whether to show supplier or
                // member-card blocks, as "1"/"0" strings.
                var template = new SsrBlock(TFrmPaid.class, "excute_grid");
                // The status text formatter is attached only when there are rows. An empty result
                // instead adds the no-data placeholder.
                if (!svr.dataOut().eof()) {
                    // 自定义单据状态显示的样式
                    svr.dataOut().fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                } else {
                    new UINoData(jspPage.getContent());
                }
                template.toMap(Map.of(
                        "TBDate_Name", getDateLabel(),
                        "ObjLable", getObjLabel(),
                        "isSup", isSup ? "1" : "0",
                        "hasCard", TBType.RA.name().equals(tbType) ? "1" : "0"
                ));
                grid.setBlock(template);
            } else {
                // pc模式,自定义列
                List<AbstractField> items = new ArrayList<AbstractField>();
                // Print count and the print column are passed to loadFromMongo, together with
                // whether the grid has rows. The layout key "TFrmPaid"+TB is the same page that
                // setExecuteCustomGrid edits.
                items.add(col8);
                items.add(opera3);
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(String.format("TFrmPaid%s", getTB()), items, grid.dataSet().size() > 0);
                // 控制备注和签核进度行显隐
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else if (line.getFields().toString().contains("CheckRecord")) {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
            }

            // The total adds OriAmount_ over every fetched row, e.g. rows of 100 and -20 give 80,
            // shown under the data-total section.
            double toriAmount = 0;
            while (dataOut.fetch()) {
                toriAmount += dataOut.getDouble("OriAmount_");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // RA and PA have their own help pages; every other type shares the generic one.
            if (TBType.RA.name().equals(tbType)) {
                PageHelp.get(toolbar, "TFrmPaidRA");
            } else if (TBType.PA.name().equals(tbType)) {
                PageHelp.get(toolbar, "TFrmPaidPA");
            } else {
                PageHelp.get(toolbar, "TFrmPaid");
            }

            // 数据合计
            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(section).setName(Lang.as("总金额")).setValue(toriAmount);
            // 导出
            var section4 = new UISheetExportUrl(toolbar);
            // Both export links carry the search service id and export key, so the export job can
            // rerun the same query, plus the exact TB_ filter that was searched.
            UrlRecord urlExport = section4.addUrl();
            urlExport.setName(Lang.as("导出文件(旧)"));
            urlExport.setSite("TFrmPaid%s.export", getTB());
            urlExport.putParam("service", svr.id());
            urlExport.putParam("exportKey", svr.getExportKey());
            urlExport.putParam("tb", headIn.getString("TB_"));
            UrlRecord ur2 = section4.addUrl();
            ur2.setName(Lang.as("导出文件(新)"));
            ur2.setSite("TFrmPaid%s.exportTranDetail", getTB());
            ur2.putParam("service", svr.id());
            ur2.putParam("exportKey", svr.getExportKey());
            ur2.putParam("tb", headIn.getString("TB_"));

            // Links to the column customisation page for this form's grid layout.
            var section5 = new UISheetUrl(toolbar);
            section5.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPaid%s.setExecuteCustomGrid", getTB());

            // A message left in this form's buffer by another action is shown once and then
            // blanked, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空msg内容
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the last search. Only PA/PB and RA/RB pairs get a named template;
     * the other types send an empty template id.
     */
    public IPage export() throws WorkingException {
        var tbType = getTB();
        String formId = "TFrmPaid" + tbType;
        String templateId = "";
        if (TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType)) {
            templateId = "TFrmPaid.PA";
        }
        if (TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType)) {
            templateId = "TFrmPaid.RA";
        }
        var build = new ExportExcelQueue(this);
        return build.export(formId, templateId);
    }

    /**
     * Same queued export as export(), but with the detail templates for the PA/PB or RA/RB pairs.
     */
    public IPage exportTranDetail() throws WorkingException {
        var tbType = getTB();
        String formId = "TFrmPaid" + tbType;
        String templateId = "";
        if (TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType)) {
            templateId = "TFrmPaid.exportTranPADetail";
        } else if (TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType)) {
            templateId = "TFrmPaid.exportTranRADetail";
        }
        var build = new ExportExcelQueue(this);
        return build.export(formId, templateId);
    }

    public void exportPdf()
            throws DocumentException, IOException, ServiceExecuteException {
        // Loads the document through getDetailData, keyed by the tbNo parameter and this form's
        // type as FTB_.
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        if (svr.exec("TBNo_", tbNo, "FTB_", getTB())) {
            DataSet dataOut = svr.dataOut();
            // Only PA/PB and RA/RB have a report class here. A null service message is replaced
            // with "" before the error PDF is written.
            if (TBType.PA.name().equals(getTB()) || TBType.PB.name().equals(getTB())) {
                PaidPAReport export = new PaidPAReport(this.getResponse());
                export.export(dataOut);
            } else if (TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB())) {
                PaidRAReport export = new PaidRAReport(this.getResponse());
                export.export(dataOut);
            }
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message() != null ? svr.message() : "");
        }
    }

    /**
     * Variant that always uses the PY02 A4 report layout, whatever the form's type.
     */
    public void exportPdf_PY02_A4()
            throws DocumentException, IOException, ServiceExecuteException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        if (svr.exec("TBNo_", tbNo, "FTB_", getTB())) {
            PaidPAReport_PY02_A4 export = new PaidPAReport_PY02_A4(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 修改状态
     */
    public void updateStatus() throws IOException {
        // Answers with a JSON object holding only "msg". A missing or non-numeric status parameter
        // becomes -3 through strToIntDef.
        String tbNo = this.getRequest().getParameter("tbNo");
        String status = this.getRequest().getParameter("status");
        Map<String, String> map = new HashMap<String, String>();
        try (PaidRecord obj = new PaidRecord(this, getTB())) {
            obj.open(tbNo);
            // updateStatus returning false leaves the record's own message as the reply; success
            // returns the fixed confirmation text.
            if (!obj.updateStatus(Utils.strToIntDef(status, -3)))
                map.put("msg", obj.getMessage());
            else
                map.put("msg", Lang.as("单据生效成功!"));
        }
        getResponse().getWriter().print(JsonTool.toJson(map));
    }

    /*
     * 主修改页
     */
    public IPage modify() throws WorkingException, DataValidateException {
        // Builds the edit page: menu and title from the type pair, two hidden dialogs, a
        // short-circuit to the queue progress page when a transfer is running, and otherwise the
        // shared document editor.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        String menu;
        String title;
        // menu and title are reused below by the queue progress page, so each branch sets both.
        // Types outside the listed pairs fall to the PA entry.
        if (TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB())) {
            menu = "TFrmPaidRA";
            title = Lang.as("应收调整单");
            header.addLeftMenu("TFrmPaidRA", Lang.as("应收调整单"));
        } else if (TBType.EA.name().equals(getTB()) || TBType.EB.name().equals(getTB())) {
            menu = "TFrmPaidEA";
            title = Lang.as("预收调整单");
            header.addLeftMenu("TFrmPaidEA", Lang.as("预收调整单"));
        } else if (TBType.EC.name().equals(getTB()) || TBType.ED.name().equals(getTB())) {
            menu = "TFrmPaidEC";
            title = Lang.as("预付调整单");
            header.addLeftMenu("TFrmPaidEC", Lang.as("预付调整单"));
        } else if (TBType.OA.name().equals(getTB()) || TBType.OB.name().equals(getTB())) {
            menu = "TFrmPaidOA";
            title = Lang.as("其他应收调整单");
            header.addLeftMenu("TFrmPaidOA", Lang.as("其他应收调整单"));
        } else if (TBType.OF.name().equals(getTB()) || TBType.OG.name().equals(getTB())) {
            menu = "TFrmPaidOF";
            title = Lang.as("其他应付调整单");
            header.addLeftMenu("TFrmPaidOF", Lang.as("其他应付调整单"));
        } else {
            menu = "TFrmPaidPA";
            title = Lang.as("应付调整单");
            header.addLeftMenu("TFrmPaidPA", Lang.as("应付调整单"));
        }

        UIComponent main = jspPage.getContent();
        // Hidden add-line dialog: its form posts subject, amount and remark to appendBody, which
        // requires the amount field.
        jspPage.appendContent(html -> {
            html.println("<div id='append' style='display: none;'>");
            html.println("<form method='post' action='%s.appendBody'>", this.getTFormName());
            html.println("<div>%s<input type='text' id='subject' name='subject' ></div>", Lang.as("摘要："));
            html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
            html.println("<div>%s<input type='text' name='remark'></div>", Lang.as("备注："));
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button name='append'>%s</button>", Lang.as("添加"));
            html.println("</div>");
            html.println("</form>");
            html.println("</div>");
        });
        // 审核备注区域
        jspPage.appendContent(html -> {
            // Hidden sign-off remark dialog whose confirm button submits through submitCheck to
            // this type's check route.
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
            html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmPaid%s.check\")'>%s</button>", getTB(), Lang.as("确认"));
            html.println("</div>");
            html.println("</div>");
        });

        // 单据抛转中时显示抛转进度页面
        var toBill = getRequest().getParameter("toBill");
        // The transfer check runs only when both tbNo and toBill are present and toBill is the
        // ordinal of the in-progress state, as written by the list grid's link.
        var tbNo = getRequest().getParameter("tbNo");
        if (!Utils.isEmpty(tbNo) && !Utils.isEmpty(toBill)
                && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
            // The bill source is looked up as the Spring bean named "billSource" plus the type,
            // which gives the queue project of this document.
            BillSource bean = SpringBean.get("billSource" + getTB(), BillSource.class);
            String project = bean.getProject(this, tbNo, TBType.of(getTB()));
            // Only a group still in progress diverts to the progress page; otherwise the normal
            // editor is built below.
            Optional<SqlmqGroupData> group = sqlmqContainer.inProgress(project);
            if (group.isPresent()) {
                // 跳转到抛转提示页面
                UICustomPage page = new UICustomPage(this);
                UIHeader head = page.getHeader();
                head.setPageTitle(Lang.as(String.format("修改%s", title)));
                head.addLeftMenu(menu, title);
                return groupPage.execute(page, group.get());
            }
        }

        // The editor is configured with the TAppTranFY service names for download, modify, status
        // update and workflow status, so saving and approval go through those services.
        var build = new TFrmPaid_modify_document(this, jspPage, main);
        build.setFormId(getTFormName());
        build.setFormName(this.getMenuName());
        build.setServiceDownload("TAppTranFY.download");
        build.setServiceModify("TAppTranFY.modify");
        build.setServiceUpdateStatus("TAppTranFY.update_status");
        build.setServiceWorkFlowStatus("TAppTranFY.updateFlowH_B");
        build.isNewStatusEnum();
        return build.execute();
    }

    /**
     * 单据审核
     */
    public IPage check() {
        // Messages are written to the modify buffer because every exit redirects to the modify
        // page, which shows them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getTFormName() + ".modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // A refusal (isAgree "0") needs a non-empty remark; otherwise the user is sent back to
            // the same flow step with the message.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
            }

            // The workflow check takes the document number and flow step in a body row, and the
            // decision, remark and type in the head.
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is taken as the first two characters of the document number, e.g. a number
            // starting with "RB" sends TB_ = "RB".
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // 若启用了电子签名
            if (EnableWorkFlowSign.isOn(this)) {
                // With electronic signatures on, reuse of a signature needs a day count and an
                // approval needs a signature; both are checked before the service call.
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // 开启重复使用签名，但使用天数为空，不允许签核
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
                }
                // 同意审核，签名为空，不允许签核
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
                }

                // Signature fields are added to the head only in this branch, so without
                // signatures the service never receives them.
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // A failed check returns to the same flow step with the service message; success sets
            // work_flow_ and redirects without flowIt.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
            }

            buff.setValue("work_flow_", true);
            return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s", getTB(), tbNo));
        }
    }

    // 显示单据的签核记录
    public IPage showFlowRecord() {
        // Renders a header-less page with the document's sign-off record, read from the workflow
        // download service.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css"); // 加载css文件
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));

        // The parameter name here is "TBNo", not "tbNo" as used by most other actions in this
        // class.
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入收款单号！"));
            return jspPage;
        }

        // 查询单据内容
        var svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        // An empty head from the download means the document has no sign-off data, which is
        // reported as a message, not as an error.
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head(); // 获取主表
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        var line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("%s单号：%s"), this.getMenuName(), tbNo));
        var line2 = new UIComponent(section);
        // Subject and remark are HTML-encoded before display. The sign-off record text from the
        // "Remark" field is written as it is.
        new UIText(line2).setText(String.format("%s", UIComponent.htmlEncode(cdsTranH.getString("Subject_"))));
        var line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), UIComponent.htmlEncode(cdsTranH.getString("Remark_"))));

        var line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // 输出签核记录
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    // 保存编辑记录
    public Object saveData() throws IOException {
        // Saves edited body lines sent as JSON: the stored document is downloaded, the submitted
        // head and selected line fields are merged in, and the whole set is sent to
        // TAppTranFY.modify.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        // The "data" parameter must be JSON that DataSet.setJson accepts, with a head and body
        // rows carrying It_.
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        // The document number comes from the modify buffer, not from the request, so this action
        // depends on modify having recorded tbNo for this user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getTFormName() + ".modify")) {
            tbNo = buff.getString("tbNo");
            // Error exits print the ResultMessage straight to the response and return null. The
            // success path returns a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 查询单据
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranFY.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // Every submitted head value overwrites the stored head. IsCreateAcc_ is then set again
        // through getBoolean so it is stored as a boolean.
        dataOut.head().copyValues(dataSet.head());
        dataOut.head().setValue("IsCreateAcc_", dataSet.head().getBoolean("IsCreateAcc_"));
        // Only these seven fields are copied from each submitted line; other fields of the stored
        // line keep their downloaded values.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "OriAmount_", "Remark_")) {
            defs.add(code);
        }
        // Lines are matched on It_. A submitted It_ missing from the stored document stops the
        // save with a "record not found" message, before anything is sent to modify.
        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        // The merged set, head and all body lines, goes to modify in one call, so either the whole
        // edit is accepted or the service message is returned.
        ServiceSign svr = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else
            rm.setMessage(svr.message());
        return new JsonPage(this).setData(rm);
    }

    /**
     * 修改单身信息
     */
    public IPage modifyBody() {
        // Edits one body line in a separate form. The first visit shows subject, amount and
        // remark; a submit with "opera" writes them back and saves through PaidRecord.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("修改单身信息"));

        // Uses a fixed buffer key "TFrmPaidRA.modifyBody" for every subclass, and this buffer
        // supplies tbNo and it.
        try (PaidRecord obj = new PaidRecord(this, getTB());
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidRA.modifyBody")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            DataSet ds = obj.open(tbNo);

            UIFormVertical vert = jspPage.createForm();
            vert.setAction(String.format("%s.modifyBody", this.getTFormName()));
            vert.setId("modifyBody");

            // Defaults come from the current row of the opened document. vert.readAll runs after
            // them, so submitted values take priority.
            StringField fdSubject = new StringField(vert, Lang.as("摘要"), "subject");
            vert.current().setValue(fdSubject.getField(), ds.getString("Subject_"));

            DoubleField fdOriAmount = new DoubleField(vert, Lang.as("金额"), "oriAmount");
            vert.current().setValue(fdOriAmount.getField(), ds.getDouble("OriAmount_"));

            StringField fdRemark = new StringField(vert, Lang.as("备注"), "Remark_");
            vert.current().setValue(fdRemark.getField(), ds.getString("Remark_"));
            vert.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", vert.getId()));

            // Without the "opera" parameter the method only displays the form.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            // 修改单身内容
            if (ds.locate("It_", it)) {
                // The line is changed only when It_ matches; modify() is called even when no line
                // matched.
                ds.setValue("Subject_", fdSubject.getString());
                ds.setValue("OriAmount_", fdOriAmount.getDouble());
                ds.setValue("Remark_", fdRemark.getString());
            }
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("保存成功！"));
            // On success the user is redirected to the modify page; the message set just before is
            // on this page object, not in a buffer.
            return new RedirectPage(this, String.format("%s.modify", this.getTFormName()));
        }
    }

    /**
     * 点击"新增单身"后,对提交的内容进行保存
     */
    public IPage appendBody() {
        // Appends one body line from the hidden add dialog, stores the outcome in the modify
        // buffer and redirects back to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), String.format("%s.modify", this.getTFormName()))) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            try (PaidRecord obj = new PaidRecord(this, getTB())) {
                DataSet ds = obj.open(tbNo);
                // The new line comes after the lines loaded by open, and PaidRecord.append is
                // expected to save it under the document.
                ds.append();
                ds.setValue("Subject_", getRequest().getParameter("subject"));
                // A missing or non-numeric amount becomes 0 through strToDoubleDef before
                // formatting with the "#.##" pattern.
                ds.setValue("OriAmount_", Utils.formatFloat("#.##", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0)));
                ds.setValue("Remark_", getRequest().getParameter("remark"));
                ds.setValue("Final_", false);

                // The redirect happens either way; whether the append worked is only visible
                // through the buffered "msg".
                if (obj.append()) {
                    buff.setValue("msg", Lang.as("新增单身明细成功！"));
                } else {
                    buff.setValue("msg", obj.getMessage());
                }
                return new RedirectPage(this, String.format("%s.modify?tbNo=%s", getTFormName(), tbNo));
            }
        }
    }

    /**
     * 删除单身
     */
    public IPage deleteBody() {
        // Deletes the lines listed in the repeated "it" parameter, recomputes the head total and
        // saves, answering with JSON. Any exception becomes the reply message.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getTFormName() + ".modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");

                // 查询单据
                ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                // The stored document is downloaded first so that deletion and the new total work
                // on its full line set.
                if (svr1.isFail()) {
                    rm.setMessage(svr1.message());
                    rm.setResult(false);
                    return new JsonPage(this).setData(rm);
                }

                // 删除单身
                DataSet dataOut = svr1.dataOut();
                // A missing "it" parameter deletes nothing, and the document is still saved with a
                // recomputed total. Unknown It_ values are skipped.
                String[] its = this.getRequest().getParameterValues("it");
                if (its != null) {
                    for (String it : its) {
                        if (dataOut.locate("It_", it)) {
                            dataOut.delete();
                        }
                    }
                }
                // 计算原币金额
                double toriAmount = 0;
                // The head amount is rebuilt from the remaining lines, e.g. lines of 100 and 50
                // with the 50 deleted give OriAmount_ 100.
                dataOut.first();
                while (dataOut.fetch()) {
                    toriAmount += dataOut.getDouble("OriAmount_");
                }
                dataOut.head().setValue("OriAmount_", toriAmount);

                // 保存单身
                ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
                if (svr2.isFail())
                    rm.setMessage(svr2.message());
                else
                    rm.setMessage(Lang.as("删除成功！"));
                // The result flag follows the modify call, whichever message was set.
                rm.setResult(svr2.isOk());
            }
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
        }
        return new JsonPage(this).setData(rm);
    }


    /**
     * 新增调整单,步骤1
     */
    public IPage appendStep1() {
        // Starts the create wizard. The append buffer is cleared first so a code or sales mode
        // from an earlier attempt cannot reach appendHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), String.format("%s.append", this.getTFormName()))) {
            buff.clear();
        }
        // The selection page is configured through the buffer named by getBaseInfo(): its title,
        // the page to return to and the page to call with the chosen code.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getBaseInfo())) {
            buff.setValue("selectTitle", String.format(Lang.as("登记%s单"), getMenuName()));
            buff.setValue("proirPage", this.getTFormName());
            var tb = getTB();
            // RA/RB go through appendStep2 with salesMode "-2". EA/EB and OA/OB also go through
            // appendStep2, with salesMode "0". All other types go straight to appendHead.
            if (TBType.RA.name().equals(tb) || TBType.RB.name().equals(tb)) {
                buff.setValue("selectTarget", String.format("%s.appendStep2", this.getTFormName()));
                buff.setValue("salesMode", "-2");
            }else if (TBType.EA.name().equals(tb) || TBType.EB.name().equals(tb)
                    || TBType.OA.name().equals(tb) || TBType.OB.name().equals(tb)) {
                buff.setValue("selectTarget", String.format("%s.appendStep2", this.getTFormName()));
                buff.setValue("salesMode", "0");
            }else {
                buff.setValue("selectTarget", String.format("%s.appendHead", this.getTFormName()));
            }
        }
        return new RedirectPage(this, this.getBaseInfo());
    }

    /**
     * 新增调整单,步骤2
     *
     * @throws WorkingException
     * @throws DataValidateException
     */
    public IPage appendStep2() throws DataValidateException, WorkingException {
        // Second wizard step: records the chosen customer and its sales mode in the append buffer,
        // then forwards to member-card selection or directly to appendHead.
        JspPageDialog jspPage = new JspPageDialog(this);
        String cusCode = getRequest().getParameter("code");
        // A missing code parameter is treated as a wrong call and raised as a validation error.
        if (cusCode == null || "".equals(cusCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式，客户代码不允许为空！"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                String.format("%s.append", this.getTFormName()))) {
            buff.setValue("code", cusCode);
            // The customer is downloaded to read SalesMode_; anything other than exactly one row
            // is reported as customer not found.
            var svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            if (dataOut.size() != 1) {
                jspPage.setMessage(String.format(Lang.as("找不到客户【%s】的资料，请确认是否存在！"), cusCode));
                return jspPage;
            }
            int salesMode = dataOut.getInt("SalesMode_");
            buff.setValue("salesMode", salesMode);
            // salesMode 1 sends the user to SelectVipCard, whose buffer points back to appendHead.
            // Any other value skips card selection.
            if (salesMode == 1) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectVipCard")) {
                    buff2.setValue("cusCode", cusCode);
                    buff2.setValue("selectTitle", Lang.as("第2步:选择会员"));
                    buff2.setValue("proirPage", "SelectCusInfo");
                    buff2.setValue("selectTarget", String.format("%s.appendHead", this.getTFormName()));
                    return new RedirectPage(this, "SelectVipCard");
                }
            } else {
                return new RedirectPage(this, String.format("%s.appendHead", this.getTFormName()));
            }
        }
    }

    /*
     * 新增会员调整单
     */
    public IPage append2() throws DataValidateException, WorkingException {

        // 校验必送参数
        String cardNo = this.getRequest().getParameter("cardNo");
        // Creates a member adjustment document directly from a card number: default bank, customer
        // from the card, fixed head values and an account chosen by type, then redirects to
        // modify.
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), cardNo == null || "".equals(cardNo));
        var tb = this.getTB();
        DataValidateException.stopRun(Lang.as("调用错误，单别不允许为空！"), tb == null || "".equals(tb));

        // The default bank name comes from the bank service; its failure stops creation with a
        // WorkingException.
        var svrBank = new LocalService(this, PdmServices.TAppBankInfo.getDefBank.id());
        if (!svrBank.exec()) {
            throw new WorkingException(svrBank.message());
        }
        String defBank = svrBank.dataOut().head().getString("Name_");

        // 根据会员卡号找到客户代码
        var svrVip = new LocalService(this, CrmServices.TAppVipCard.Download.id());
        // The card download supplies CusCode_, which becomes DeptCode_ of the new document.
        svrVip.dataIn().head().setValue("Code_", cardNo);
        if (!svrVip.exec()) {
            throw new WorkingException(svrVip.message());
        }
        String cusCode = svrVip.dataOut().head().getString("CusCode_");

        // The head starts unconfirmed in CNY at rate 1 with a zero amount. The document date and
        // due date are today.
        DataRow headIn = new DataRow();
        headIn.setValue("TB_", tb);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("BankName_", defBank);
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("OriAmount_", 0);
        headIn.setValue("Remark_", Lang.as("会员调整单") + tb);
        // RA and RB take account codes from AccBaseFactory. Any other type gets the literal
        // account code with the unclassified expense name.
        if (tb.equals(TBType.RA.name())) {
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
            headIn.setValue("AccName_", Lang.as("营业费用-主营业务外支出"));
        } else if (tb.equals(TBType.RB.name())) {
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
            headIn.setValue("AccName_", Lang.as("营业收入-主营业务外收入"));
        } else {
            headIn.setValue("AccCode_", "41001000");
            headIn.setValue("AccName_", Lang.as("营业费用-未分类"));
        }
        headIn.setValue("Final_", false);

        // The current user is recorded as the main salesperson, and IsBE_ is always true here.
        headIn.setValue("SalesCode_", getUserCode()); // 主责业务员
        headIn.setValue("IsBE_", true); // 零售

        // 生成单据
        ServiceSign svr = FinanceServices.TAppTranFY.append.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        String tbNo = svr.dataOut().head().getString("TBNo_");
        // The redirect uses the type and number just returned by the append service.
        return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s", tb, tbNo));
    }


    /**
     * 新增单头
     */
    public IPage appendHead() throws
            CusNotFindException,
            SupNotFindException,
            WorkingException, ServiceExecuteException {
        // Final wizard step: resolves the chosen object through the subclass's base service, fills
        // a new head with defaults and type-specific account, salesperson and currency, appends it
        // and opens modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("%s.append", getTFormName()))) {
            // code and salesMode come from the append buffer that appendStep2 filled; salesMode
            // may also hold the "-2" or "0" from appendStep1's buffer flow.
            String code = jspPage.getValue(buff, "code");
            var salesMode = jspPage.getValue(buff, "salesMode");

            // 根据代码查询往来对象
            var svr = new ServiceSign(getBaseService()).callLocal(this, DataRow.of( "Code_", code));
            // getBaseService() names the lookup service, so customer and supplier forms resolve
            // their object the same way. DeptCode_ is taken from its reply.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            String deptCode = svr.dataOut().getString("Code_");

            // CardNo_ comes from the buffer; SalesCode_ starts as the current user and is replaced
            // by the customer's salesperson for RA/RB.
            DataRow head = new DataRow();
            head.setValue("CardNo_", jspPage.getValue(buff, "cardNo"));
            head.setValue("DueDate_", new FastDate());
            head.setValue("SalesCode_", getUserCode());

            head.setValue("SellsName_", this.getSession().getUserName());
            head.setValue("DeptCode_", deptCode);
            head.setValue("AppUser_", getUserCode());
            head.setValue("ExRate_", 1);
            head.setValue("Currency_", "CNY");
            head.setValue("TB_", getTB());
            head.setValue("Status_", TBStatusEnum.未生效);
            head.setValue("AppDate_", new Datetime().toString());
            head.setValue("Final_", false);
            // Customer types need the customer entity and supplier types need the supplier entity;
            // a missing entity throws the matching not-found exception, which stops creation.
            switch (TBType.of(this.getTB())) {
                case RA -> {
                    var entity = EntityQuery.findOne(this, CusInfoEntity.class, deptCode)
                            .orElseThrow(() -> new CusNotFindException(deptCode));
                    String salesCode = entity.getSalesCode_();
                    head.setValue("AccCode_", ReceivableAccountSettings.getAccCode(this));
                    // IsBE_ is false only when salesMode is exactly "0"; "1", "-2" or an empty
                    // value all give true.
                    head.setValue("IsBE_", !("0".equals(salesMode) ? true : false));
                    head.setValue("SalesCode_", salesCode);
                    // The currency is copied from the customer or supplier only when the
                    // currency-rate menu is enabled; otherwise it stays CNY.
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", entity.getCurrency_());
                    }
                }
                case RB -> {
                    var entity = EntityQuery.findOne(this, CusInfoEntity.class, deptCode)
                            .orElseThrow(() -> new CusNotFindException(deptCode));
                    head.setValue("AccCode_", ReceivableAccountSettings.getAccCode(this));
                    head.setValue("IsBE_", !("0".equals(salesMode) ? true : false));
                    String salesCode = entity.getSalesCode_();
                    head.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", entity.getCurrency_());
                    }
                }
                case PA -> {
                    var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                            .orElseThrow(() -> new SupNotFindException(deptCode));
                    head.setValue("AccCode_", MeetAccSettings.getAccCode(this));
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", supInfo.getCurrency_());
                    }
                }
                case PB -> {
                    var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                            .orElseThrow(() -> new SupNotFindException(deptCode));
                    head.setValue("AccCode_", MeetAccSettings.getAccCode(this));
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", supInfo.getCurrency_());
                    }
                }
                // Types without a case here keep the default salesperson and get the basic expense
                // account.
                default -> {
                    head.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
                }
            }
            // Every creation gets a fresh update key, and the update user and date are set on the
            // client side.
            head.setValue("UpdateKey_", Utils.newGuid());
            head.setValue("UpdateUser_", getUserCode());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("UpdateDate_", new Datetime().toString());
            head.setValue("TBDate_", new Datetime().getDate());

            head.setValue("OriAmount_", 0);

            var svrAppend = new LocalService(this, FinanceServices.TAppTranFY.append.id());
            svrAppend.dataIn().head().copyValues(head);
            if (!svrAppend.exec()) {
                jspPage.setMessage(svrAppend.message());
                return jspPage;
            }
            // The new document number from the append reply is put into the modify URL.
            return new RedirectPage(this, String.format("%s.modify?tbNo=%s", getTFormName(),
                    svrAppend.dataOut().head().getString("TBNo_")));
        }
    }

    /**
     * 筛选会员
     *
     * @throws WorkingException
     */
    public IPage searchVipInfo() throws WorkingException {
        // Card search page used while editing a document: it filters cards, lists them with a
        // choose link to setCardNo, and offers links to filter by customer group.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The back menu text says "increase" only for RA; every other type shows the "decrease"
        // text.
        header.addLeftMenu("TFrmPaid" + getTB() + ".modify", TBType.RA.name().equals(getTB()) ? Lang.as("修改应收增加") : Lang.as("修改应收减少"));
        header.setPageTitle(Lang.as("选择会员卡号"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");
        // buff1 is the modify buffer holding the document being edited. buff2 keeps this search
        // page's own values and messages.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaid" + getTB() + ".modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaid" + getTB() + ".searchVipInfo")) {
            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的调整单单号！"));
                return jspPage;
            }

            // Clicking anywhere on a row follows the row's "选择" link. Clicks on links themselves
            // are left alone.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
                html.println("$('tr').click(function(e){");
                html.println("if($(e.target).is('a')){");
                html.println("  e.stopPropagation();");
                html.println("  return;");
                html.println("}");
                html.println("$(this).find('a').map(function(){");
                html.println("    if($(this).text() == '选择'){");
                html.println("      location.href = $(this).attr('href');");
                html.println("    }");
                html.println("  });");
                html.println("});");
            });

            UIFormHorizontal search = jspPage.createSearch(buff2);
            search.setAction("TFrmPaid" + getTB() + ".searchVipInfo");

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // A cusCode left in the buffer by a group link is applied once to the form, then the
            // buffer is cleared so later searches start without it.
            String cusCode_buff = jspPage.getValue(buff2, "cusCode");
            StringField fdCusCode = new StringField(search, Lang.as("零售客户"), "CusCode_");
            if (!"".equals(cusCode_buff)) {
                buff2.clear();
                search.current().setValue(fdCusCode.getField(), cusCode_buff);
            }

            // "-2" is the all-valid option and also the default read below when the status is
            // empty.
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

            // 500 is shown as the initial load count; if the field comes back empty, 100 is sent
            // instead.
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            String searchText = fdSearchText.getString();
            String cusCode = fdCusCode.getString();
            // Level -2 stands for "all levels" and leaves Level_ out of the request. SearchText_
            // and CusCode_ are likewise sent only when not empty.
            int level = fdLevel.getInt(-2);

            DataRow dataIn = new DataRow();
            dataIn.setValue("Status_", fdStatus.getInt(-2));
            dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(100));
            if (!"".equals(searchText))
                dataIn.setValue("SearchText_", searchText);
            if (!"".equals(cusCode))
                dataIn.setValue("CusCode_", cusCode);
            if (-2 != level)
                dataIn.setValue("Level_", level);

            var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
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
            // Choosing a card passes its code and its customer to setCardNo, which writes both to
            // the document head.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPaid" + getTB() + ".setCardNo");
                url.putParam("cardNo", record.getString("Code_"));
                url.putParam("cusCode", record.getString("CusCode_"));
            });

            // Phones get a stacked four-line layout; PC keeps the grid's default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");

            // 分组查询
            var section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("客户分组"));
            // Each group link is one retail customer from getCusList and reopens this page
            // filtered to that customer.
            for (var str : getCusList()) {
                UrlRecord url = section2.addUrl();
                url.setName(str.getShortName());
                url.setSite("TFrmPaid" + getTB() + ".searchVipInfo");
                url.putParam("cusCode", str.getCode());
            }

            // Shows and clears any message that setCardNo stored after a failed update.
            String msg = jspPage.getValue(buff2, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空msg内容
                buff2.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /*
     * 选中会员卡中(选择),更新会员信息到调整单中
     */
    public IPage setCardNo() {
        // Writes the chosen card and its customer into the head of the document being edited.
        // Failures return to the card search with a message; success returns to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaid" + getTB() + ".modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaid" + getTB() + ".searchVipInfo")) {
            // Without a document number in the modify buffer nothing is saved, and the user goes
            // back to the search.
            String tbNo = jspPage.getValue(buff1, "tbNo"); // 读取缓存中的单号
            if ("".equals(tbNo)) {
                buff2.setValue("msg", Lang.as("缓存出错，找不到要修改的调整单单号！"));
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".searchVipInfo");
            }

            // 查询单据
            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".searchVipInfo");
            }

            DataSet dataOut = svr1.dataOut();
            String cardNo = getRequest().getParameter("cardNo");
            String cusCode = getRequest().getParameter("cusCode");
            // DeptCode_ is replaced as well, so picking a card of a different customer moves the
            // document to that customer.
            dataOut.head().setValue("CardNo_", cardNo); // 修改会员卡号
            dataOut.head().setValue("DeptCode_", cusCode); // 修改客户代码

            // 保存单据
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".searchVipInfo");
            } else {
                // The success message goes to the modify buffer because the redirect lands on
                // modify.
                buff1.setValue("msg", Lang.as("会员信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".modify");
            }
        }
    }

    /*
     * 单据确认,修改,作废页面
     */
    public IPage updateFinish() {
        // Status page shown without the header: it applies a submitted status change, reloads the
        // document, and lists its sign-off record plus the buttons allowed for its current status.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
            html.print("$('section[role=\"footerButtons\"] a').css('width','auto');");
        });

        String tbNo = this.getRequest().getParameter("tbNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入单号！"));
            return jspPage;
        }

        // The "opera" parameter carries the new status. When it is absent the page only displays
        // the document.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null) {
            // 更新单据状态
            var svr = new LocalService(this, FinanceServices.TAppTranFY.update_status.id());
            // TBNo_ and the new status go to update_status; on success the message describes the
            // change and the top window is reloaded.
            svr.dataIn().head().setValue("TBNo_", tbNo)
                    .setValue("Status_", submit);
            if (svr.exec()) {
                String str = "";
                switch (TBStatusEnum.values()[Integer.parseInt(submit)]) {
                    case 已生效:
                        str = String.format(Lang.as("确认了草稿状态的%s单"), getMenuName());
                        break;
                    case 未生效:
                        str = String.format(Lang.as("撤消了已生效的%s单"), getMenuName());
                        break;
                    case 已作废:
                        str = String.format(Lang.as("作废了草稿状态的%s单"), getMenuName());
                        break;
                    default:
                        break;
                }
                jspPage.setMessage(str);
                jspPage.addScriptCode(html -> html.print("top.location.href = top.location.href;")); // 刷新页面
            } else {
                jspPage.setMessage(svr.message());
            }
        }

        // 查询单据内容
        var svr = new LocalService(this, FinanceServices.TAppTranFY.download.id());
        // The document is loaded after any update so the status and buttons below reflect the new
        // state.
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head(); // 获取主表

        // 读取单据状态，生成需要显示的按钮内容
        List<FinalButtonRecord> buttons = new ArrayList<FinalButtonRecord>();
        // An effective document offers one button (value 0) and an unconfirmed one offers two (1
        // and -1). A voided document gets none, and any other status shows its raw value.
        String curStatus;
        switch (cdsTranH.getEnum("Status_", TBStatusEnum.class)) {
            case 已生效:
                curStatus = Lang.as("确认状态。可撤消为草稿状态。");
                buttons.add(new FinalButtonRecord(0, cdsTranH.getString("FlowUser_")));
                break;
            case 未生效:
                curStatus = Lang.as("草稿状态。可审核生效或作废此单。");
                buttons.add(new FinalButtonRecord(1, cdsTranH.getString("FlowUser_")));
                buttons.add(new FinalButtonRecord(-1, cdsTranH.getString("FlowUser_")));
                break;
            case 已作废:
                curStatus = Lang.as("作废状态。只做历史存档之用。");
                break;
            default:
                curStatus = Lang.as("错误的状态值：") + cdsTranH.getInt("Status_");
                break;
        }

        // 处理flow_list，以记录签核信息
        List<FlowUserRecord> flowList = new ArrayList<FlowUserRecord>();
        // FlowList_ holds the sign-off steps as JSON; each row becomes a FlowUserRecord whose user
        // and proxy are rewritten as "name(code)" when set.
        DataSet dataSet = new DataSet();
        dataSet.setJson(cdsTranH.getString("FlowList_"));
        while (dataSet.fetch()) {
            FlowUserRecord item = new FlowUserRecord(dataSet.current());
            String user = dataSet.getString("user");
            if (user != null && !"".equals(user)) {
                item.setUser(String.format("%s(%s)", userList.getName(user), user));
            }
            user = dataSet.getString("proxy");
            if (user != null && !"".equals(user)) {
                item.setProxy(String.format("%s(%s)", userList.getName(user), user));
            }
            flowList.add(item);
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        var line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("单号：%s，客户简称：%s"), tbNo, cdsTranH.getString("DeptName")));

        var line2 = new UIComponent(section);
        new UIText(line2).setText(String.format(Lang.as("本单金额：%s元"),
                Utils.formatFloat("0.##", cdsTranH.getDouble("OriAmount_"))));

        var line4 = new UIComponent(section);
        new UIText(line4).setText(String.format(Lang.as("当前状态：%s"), curStatus));

        var line5 = new UIComponent(section);
        // Steps with a time are shown as done, naming the proxy when one acted; steps without a
        // time are shown as waiting for that user. Numbering starts at 1.
        if (!flowList.isEmpty()) {
            // 输出签核记录
            int i = 1;
            new UIText(line5).setText(String.format("<hr>%s<br/>", Lang.as("签核记录：")));
            for (FlowUserRecord item : flowList) {
                if (!"".equals(item.getTime())) {
                    String tempStr;
                    if (!"".equals(item.getProxy())) {
                        // 由代理人进行审核
                        tempStr = String.format("%s:由 %s 代理 %s 进行了审核，审核时间为：%s%s", i, item.getProxy(), item.getUser(),
                                item.getTime(), "<br/>");
                    } else {
                        tempStr = String.format("%s:由 %s 进行了审核，审核时间为：%s%s", i, item.getUser(), item.getTime(), "<br/>");
                    }
                    new UIText(line5).setText(tempStr);
                } else {
                    new UIText(line5).setText(String.format("%s:等待 %s 的审核%s", i, item.getUser(), "<br/>"));
                }
                i++;
            }
        }
        new UIText(line5).setText("<hr>");

        // The buttons submit form2 with their value, which posts back here as the new status
        // through the footer's submitForm call.
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setAction(getTFormName() + ".updateFinish");
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);

        UIFooter footer = jspPage.getFooter();
        for (var button : buttons)
            footer.addButton(button.getName(), String.format("javascript:submitForm('form2', '%s')", button.getValue()));
        return jspPage;
    }

    /**
     * 从excel导入
     *
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Excel import page for receivable or payable adjustments. It can hand out the template,
        // or read the uploaded rows, group them into documents and create each through appendPaid,
        // listing per-document results on the page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // Only RA/RB count as receivable for the back menu; every other type goes to the payable
        // menu.
        boolean isAR = TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB());
        header.addLeftMenu(isAR ? "FrmARManage" : "FrmAPManage", isAR ? Lang.as("应收管理") : Lang.as("应付管理"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        // The two hidden target fields are posted along with the file form.
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        // 帮助信息
        var toolbar = jspPage.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("从excel导入应收、应付调整单"));
        help.addLine(Lang.as("注：是否生效栏位中填入“是”，则导入应收、应付调整单会自动生效"));
        // The tb value "RARB" or "PAPB" comes from the import links on the list page and selects
        // the template file name, menu and hint.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPaid.importExcel")) {
            String tb = jspPage.getValue(buff, "tb");

            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPaid.importExcel");
            imp.init(this);
            if ("RARB".equals(tb)) {
                imp.getTemplate().setFileName(Lang.as("导入应收调整单"));
                header.addLeftMenu("TFrmPaidRA", Lang.as("应收调整单"));
                header.setPageTitle(Lang.as("从Excel文件导入"));
                new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：导入应收增加单时，导入模板单别栏位请填写RA，应收减少单请填写RB！")));
            } else {
                imp.getTemplate().setFileName(Lang.as("导入应付调整单"));
                header.addLeftMenu("TFrmPaidPA", Lang.as("应付调整单"));
                header.setPageTitle(Lang.as("从Excel文件导入"));
                new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：导入应付增加单时，导入模板单别栏位请填写PA，应收减少单请填写PB！")));
            }

            UITextBox input = new UITextBox(form);
            input.setType("file");
            input.setId("file1");
            input.setName("file1");

            // Both buttons submit the value "true" under their id, which is how the checks below
            // tell a template download from an import.
            ButtonField btn1 = new ButtonField(null, null, null);
            btn1.setOwner(form);
            btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");// 下载模板
            ButtonField btn2 = new ButtonField(null, null, null);
            btn2.setOwner(form);
            btn2.setData("true").setName(Lang.as("导入")).setId("importFile");// 导入功能

            // The template is written directly to the response, so the method returns null and no
            // page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate(); // 导出excel模板
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                // An empty uploaded data set means no file was chosen.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // 按管理编号与单别合并为一张单据
                    Map<String, DataSet> items = new HashMap<String, DataSet>();
                    // Rows are grouped by management number and type joined with a backtick. For
                    // example, two RA rows with ManageNo_ M1 and one RB row with M1 give the keys
                    // "M1`RA" and "M1`RB", so two documents. The head values come from the first
                    // row of each group.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            String key = data.getString("ManageNo_") + "`" + data.getString("TB_");
                            var dataIn = items.get(key);
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "TB_", "DeptCode_", "DeptName_", "TBDate_", "RemarkH",
                                        "CardNo_", "AccCode_", "Status_");
                                items.put(key, dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("OriAmount_", data.getDouble("OriAmount_"));
                            dataIn.setValue("Remark_", data.getString("RemarkB"));
                            dataIn.post();
                        }
                    }
                    String key;
                    // Groups are created one by one; a failure is printed with its key and the
                    // loop goes on. HashMap iteration means documents are not created in file
                    // order.
                    for (var itor = items.keySet().iterator(); itor.hasNext(); ) {
                        key = itor.next();
                        try {
                            appendPaid(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("%s管理编号 %s 导入失败，失败原因：%s%s", "<p>", key, e.getMessage(), "</p>"));
                            continue;
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column index is shown plus one; the row number is shown as the exception gives
            // it.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other error, including one from reading the upload, is printed as a paragraph on
            // the page, which is still returned.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Creates one document from a grouped import set. It validates the head, builds a head with
     * defaults or the given account, numbers and totals the lines, appends, and can make the
     * document effective at once.
     */
    private void appendPaid(DataSet data, UIForm form)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException, SupNotFindException, CusNotFindException,
            WorkingException, DataValidateException {
        String deptCode = data.head().getString("DeptCode_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("RemarkH");
        String tb = data.head().getString("TB_");
        // The document is made effective only when the status column holds exactly the localized
        // "yes" text.
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        if ("".equals(tb)) {
            throw new DataValidateException(Lang.as("导入单别不允许为空，请填写相应导入单别！"));
        }
        // 数据校验
        checkData(data);
        // checkData runs before any lookup here and throws on a mismatch, so a failing group never
        // reaches the append service.
        boolean isBE = false;
        CusInfoEntity entity = null;
        // entity is loaded only for RA/RB, and the RA and RB branches below read it. isBE is true
        // for any SalesMode_ other than 0.
        if (tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())) {
            entity = EntityQuery.findOne(this, CusInfoEntity.class, deptCode)
                    .orElseThrow(() -> new CusNotFindException(deptCode));
            isBE = entity.getSalesMode_() == 0 ? false : true; // 销售模式(0.批发 1.零售)
        }

        DataSet body = new DataSet();
        DataRow headIn = body.head();
        headIn.setValue("TB_", tb);
        headIn.setValue("DeptCode_", deptCode);
        // An empty card number is left out of the head.
        if(!"".equals(cardNo)){
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", tbDate);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_")); // 管理编号
        headIn.setValue("Final_", false);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("IsBE_", isBE); // 是否零售
        headIn.setValue("SalesCode_", this.getUserCode()); // default

        // If the file has an AccCode_ column value, it must be non-empty and exist as an Acctype2
        // account. Otherwise the account is chosen by type.
        if (data.head().hasValue("AccCode_")) {
            String accCode = data.head().getString("AccCode_");
            if (Utils.isEmpty(accCode)) {
                throw new WorkingException(Lang.as("会计科目代码不允许为空！"));
            } else {
                if (EntityQuery.findOne(this, Acctype2Entity.class, accCode).isEmpty())
                    throw new WorkingException(String.format(Lang.as("会计科目代码 %s 不存在，请确认！"), data.head().getString("AccCode_")));
            }
            headIn.setValue("AccCode_", data.head().getString("AccCode_"));
        } else {
            switch (TBType.of(tb)) {
                case RA -> {
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
                    headIn.setValue("AccName_", Lang.as("营业费用-主营业务外支出"));
                    String salesCode = entity.getSalesCode_();
                    headIn.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        headIn.setValue("Currency_", entity.getCurrency_());
                    }
                }
                case RB -> {
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
                    headIn.setValue("AccName_", Lang.as("营业收入-主营业务外收入"));
                    String salesCode = entity.getSalesCode_();
                    headIn.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        headIn.setValue("Currency_", entity.getCurrency_());
                    }
                }
                // PA takes the account that RB uses and PB the one RA uses; the supplier is looked
                // up only when the currency-rate menu is on.
                case PA -> {
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
                    headIn.setValue("AccName_", Lang.as("营业收入-主营业务外收入"));
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                                .orElseThrow(() -> new SupNotFindException(deptCode));
                        headIn.setValue("Currency_", supInfo.getCurrency_());
                    }
                }
                case PB -> {
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
                    headIn.setValue("AccName_", Lang.as("营业费用-主营业务外支出"));
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                                .orElseThrow(() -> new SupNotFindException(deptCode));
                        headIn.setValue("Currency_", supInfo.getCurrency_());
                    }
                }
                default -> {
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
                    headIn.setValue("AccName_", Lang.as("营业费用-未分类"));
                }
            }
        }
        headIn.setValue("Remark_", remark);
        // Lines are numbered by their position, so It_ runs 1, 2, 3 within each document. The head
        // total is their sum, e.g. 30 and 20 give 50.
        double oriAmount = 0;
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            body.setValue("Final_", false);
            oriAmount += body.getDouble("OriAmount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);
        // The append sends the head and all lines in one call; its failure becomes a
        // WorkingException, which importExcel reports for this group.
        var svr1 = FinanceServices.TAppTranFY.append.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }

        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // 如果导入文件单据状态栏位中填写“是”，则导入的单据直接生效
        if (isStatus) {
            // The status update runs only after a successful append, using the number it returned.
            var svr2 = FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        new UIText(form).setText(String.format("<p>%s:%s</p>", Lang.as("导入成功！单号为"), svr1.dataOut().head().getString("TBNo_")));

    }

    /**
     * 导入数据校验
     * 1.若是零售客户，要判断会员卡号是否属于该客户且可用
     * 2.对象简称会和系统中的简称进行比较，若不一致，不允许导入
     *
     * @param data
     * @throws WorkingException
     */
    private void checkData(DataSet data) throws WorkingException {
        // Checks an import group against master data before creation: customer types need a
        // matching short name and a card rule by sales mode, and supplier types need a matching
        // short name.
        DataRow head = data.head();
        String tb = head.getString("TB_"); // 应收、应付类型
        String deptCode = head.getString("DeptCode_");
        String deptName = head.getString("DeptName_");
        String cardNo = head.getString("CardNo_");

        if (tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())) { // 应收类型
            // The customer is read from a batch lookup of CusInfoEntity by DeptCode_. An unknown
            // code fails with the "does not exist" message.
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cus = cusList.get(deptCode).orElse(null);
            if (cus == null)
                throw new WorkingException(String.format(Lang.as("对象代码：%s 不存在请核查！"), deptCode));
            // The short name in the file must match the stored one exactly, including case and
            // spaces.
            if (!cus.getShortName_().equals(deptName)) {
                throw new WorkingException(String.format(Lang.as("对象简称：%s 和系统中的客户简称：%s 不一致，不允许导入！"), deptName, cus.getShortName_()));
            }
            // 如果客户的销售模式为1代表该客户为零售客户，销售模式 0批发 1零售
            if (cus.getSalesMode_() == 1) {
                // A retail customer (SalesMode_ 1) needs a CardNo_ value, and that card must exist
                // under this customer.
                if (!head.hasValue("CardNo_"))
                    throw new WorkingException(
                            String.format(Lang.as("客户 %s 为零售客户，会员卡号不允许为空！"), cus.getShortName_()));

                var svr = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo, "CusCode_", deptCode));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                if (svr.dataOut().eof()) {
                    throw new WorkingException(String.format(Lang.as("客户 %s 下不存在 %s 会员卡号请核查！"), deptName, cardNo));
                }
                // A card whose Status_ is 2 is rejected, with the message calling it disabled.
                if (svr.dataOut().getInt("Status_") == 2) {
                    throw new WorkingException(String.format(Lang.as("会员卡 %s 为停用状态！"), cardNo));
                }
            } else {
                //如果客户销售模式不是零售客户，则不能填写会员卡号
                if (!"".equals(cardNo))
                    throw new WorkingException(String.format(Lang.as("客户 %s 为批发客户，不允许存在会员卡号！"), cus.getShortName_()));
            }
        } else {// 应付类型
            // 供应商不存在时不能导入
            var sup = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                    .orElseThrow(() -> new WorkingException(String.format(Lang.as("对象代码：%s 不存在请核查！"), deptCode)));
            // Every type other than RA/RB is checked against suppliers; an unknown code throws the
            // same "does not exist" WorkingException.
            if (!sup.getShortName_().equals(deptName)) {
                throw new WorkingException(String.format(Lang.as("对象简称：%s 和系统中的供应商简称：%s 不一致，不允许导入！"), deptName, sup.getShortName_()));
            }
        }
    }

    /**
     * 获取客户分组
     *
     * @throws WorkingException
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        // Builds the customer-group links for searchVipInfo from at most ten active customers with
        // SalesMode_ 1, keeping only code and short name.
        List<CusInfoRecord> items = new ArrayList<CusInfoRecord>();
        var svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of(
                "SalesMode_", 1, // 销售模式
                "Disable_", false, // 是否失效
                "MaxRecord_", 10 // 限定笔数
        ));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();

        // Rows come back in service order, and the link list follows that order.
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Gives the same simple class name as getFormName; routes, buffer keys and form ids in this
     * class use this name.
     */
    String getTFormName() {
        String[] name = this.getClass().getName().split("\\.");
        return name[name.length - 1];
    }

    /**
     * Two-letter type of the concrete form, compared against TBType names and joined into routes
     * such as "TFrmPaid" + getTB() + ".modify".
     */
    public abstract String getTB();

    /**
     * Display name used in titles, messages and upload menu paths.
     */
    public abstract String getMenuName();

    /**
     * Label of the counterparty; execute() compares it with fixed localized texts to pick
     * permissions and buttons.
     */
    public abstract String getObjLabel();

    public abstract String getDateLabel();

    public abstract String getDueDateLabel();

    public abstract String getSaleLabel();

    /**
     * Route of the object selection page; appendStep1 also uses it as the buffer key that
     * configures that page.
     */
    public abstract String getBaseInfo();

    /**
     * Service name that appendHead calls with Code_ to resolve the selected object.
     */
    public abstract String getBaseService();

    public abstract String getFuncDialog();

    public IPage sendPrint() {
        // Passes print settings to FrmSendPrint through its buffer: the command, document keys,
        // the table name and the modify page to return to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", getRequest().getParameter("tb"));
            buff.setValue("tableName", "APDeptH");
            buff.setValue("lastUrl", String.format("TFrmPaid%s.modify", getRequest().getParameter("tb")));
            // The params JSON stores the "key" request parameter under "exportKey", and uses the
            // print class name itself as a key with an empty value.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", getRequest().getParameter("tbNo"));
            params.put("tb", getRequest().getParameter("tb"));
            params.put("status", getRequest().getParameter("status"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage setExecuteCustomGrid() {
        // Opens the grid column customisation for this form; it edits the same "TFrmPaid"+TB
        // layout that execute() loads.
        var page = new CustomGridPage(this);
        // Only the RA/RB and PA/PB pairs get a menu path. Other types open the page without one.
        switch (TBType.of(this.getTB())) {
            case RA, RB -> page.addMenuPath("TFrmPaidRA", Lang.as("应收调整单"));
            case PA, PB -> page.addMenuPath("TFrmPaidPA", Lang.as("应付调整单"));
            default -> {
            }
        }

        var url = String.format("TFrmPaid%s", getTB());
        page.setOwnerPage(url);
        page.setAction(String.format("TFrmPaid%s.setExecuteCustomGrid", getTB()));
        page.call();
        return page;
    }

    public IPage uploadFile() {
        // Attachment page; the status parameter must be numeric, and it decides whether the last
        // menu step reads "modify" or "view".
        var status = getRequest().getParameter("status");
        var isAR = TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB());
        // Attachment handling is taken from the FrmUploadAnnex bean, tied to this form's name and
        // the newer status enum.
        var build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath(isAR ? "FrmARManage" : "FrmAPManage", isAR ? Lang.as("应收管理") : Lang.as("应付管理"));
        build.addMenuPath(this.getTFormName(), isAR ? Lang.as("应收调整单") : Lang.as("应付调整单"));
        build.addMenuPath(this.getTFormName() + ".modify",
                (Integer.parseInt(status) == TBStatusEnum.未生效.ordinal() ? Lang.as("修改") : Lang.as("查看")) + getMenuName());
        build.setFormId(this.getTFormName());

        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        // Stores an uploaded attachment through the same FrmUploadAnnex setup as uploadFile.
        var build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(this.getTFormName());
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        // Removes an attachment through the same FrmUploadAnnex setup.
        var build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(this.getTFormName());
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * 导入客诉
     */
    public IPage importKS() {
        // Starts the complaint import. The SelectTranKS buffer gets the customer, the default
        // discount plan and type RB, and the page returns to TFrmPaidRB.modify.
        var cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectTranKS")) {
            buff.setValue("cusCode", cusCode); // 客户代码
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.折价); // 默认客诉方案
            buff.setValue("tb", TBType.RB.name()); // 默认单别
            buff.setValue("selectTitle", Lang.as("导入客诉单"));
            buff.setValue("proirPage", "TFrmPaidRB.modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    public void ksAppendBody() throws IOException {
        // Adds one line to the RB document from a customer complaint, saves it, marks the
        // complaint as handled, refreshes the cart count and menus, and replies with JSON.
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            try (PaidRecord obj = new PaidRecord(this, getTB())) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidRB.modify")) {
                    String tbNo_KS = getRequest().getParameter("tbNo");
                    // The complaint number comes from the request and the RB document number from
                    // the TFrmPaidRB.modify buffer.
                    String tbNo_RB = buff.getString("tbNo");

                    // 查询客诉单
                    DataSet dsKS = CrmServices.SvrTranKS.download.
                            callLocal(this, DataRow.of("tb_no_", tbNo_KS)).elseThrow();

                    // 查询单据
                    DataSet dsRB = obj.open(tbNo_RB);
                    // The complaint gives the part and its source sales document; that document is
                    // downloaded to find the part's amount.
                    String partCode = dsKS.head().getString("part_code_");
                    String doNo = dsKS.head().getString("src_no_");
                    StringBuilder msg = new StringBuilder();

                    DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this,
                            DataRow.of("TBNo_", doNo)).elseThrow();

                    // A line is appended only when the part is found in the sales document. It
                    // takes that line's OriAmount_ and names both document numbers in subject and
                    // remark.
                    if (dataOut.locate("PartCode_", partCode)) {
                        dsRB.append();
                        dsRB.setValue("Subject_",
                                String.format(Lang.as("销售单：%s，商品：%s 出现问题，折价处理"), doNo, partCode));
                        dsRB.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
                        dsRB.setValue("Remark_", String.format(Lang.as("客诉单：%s 导入"), tbNo_KS));
                        dsRB.setValue("Final_", 0);
                    }

                    // msg is empty at this point, so processing goes on to saving.
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg);
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    // 保存单据
                    if (!obj.modify()) {
                        // The RB document is saved before the complaint status changes, so a
                        // failed save leaves the complaint unhandled.
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // 更新客诉状态
                    var svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of(
                            "tb_no_", tbNo_KS,
                            "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理, // 更新为已处理
                            "do_no_", tbNo_RB
                    ));
                    // A failed status update is reported, while the RB document saved above keeps
                    // its new line.
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // The cart count for the RB number is reset to the document's line count, and
                    // the same count goes back as "num".
                    Application.getBean(this, ShoppingImpl.class)
                            .write(TBType.OD, tbNo_RB, dsRB.size()); // 重置购物车数量
                    map.put("msg", Lang.as("添加成功!"));
                    map.put("num", dsRB.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));// 刷新菜单
                    getResponse().getWriter().print(JsonTool.toJson(map));
                }
                return;
            }
        } catch (Exception e) {
            // Any exception from the service calls, including elseThrow failures, is logged and
            // sent back as the JSON message.
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }
}
