/*
 * Serves the payment-application pages for payables: a searchable list, a create flow, an
 * edit-and-approve page, and the JSON and redirect endpoints that page scripts call. Creating a
 * document runs append, then appendSave. When an amount is entered, it continues through selectCP
 * and appendFromCP. Between those requests the draft head travels as JSON under "formData", with
 * the new number under "tbNo", in the per-user "FrmAPCashApply.append" memory buffer. Once a
 * number exists, modify and the actions it posts to (saveData, appendBody, deleteBody, check,
 * sourceToAP) read it from the "FrmAPCashApply.modify" buffer. Outcome text is parked under "msg"
 * in a buffer, and the page a redirect lands on shows it once and then clears it.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.ar.entity.PaidProjectEntity;
import com.sytenix.ar.plugins.Plugin_FrmThreeMergeWay_Execute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.custom.plugin.Plugin_FrmAPCashApply_modify;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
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
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

/**
 * The form is registered under the FrmCashManage module and needs the acc.ap.manage permission.
 * Prototype scope makes each bean lookup create a fresh instance; the injected currency service is
 * the only field.
 */
@Webform(module = "FrmCashManage", name = "付款申请单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-25")
public class FrmAPCashApply extends CustomForm {

    /**
     * Gives appendSave the default currency when the request carries no Currency_, and gives
     * modify that currency's decimal places.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page. Search criteria are read into a form row and sent to the search
     * service. Results are shown as a scrolling card list on phones and as a grid elsewhere,
     * followed by a toolbar total, an add button and any message another action left in this
     * page's buffer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The script file must be registered before the inline trCheck and trPosition calls below,
        // because those functions are defined in it.
        jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
            html.print("trPosition();");
        });
        // The buffer is keyed by the current user and "FrmAPCashApply". modify writes its download
        // failure here under "msg", and the end of this method shows that text and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // These defaults become the form's initial row: a date range of today to today, the 企业
            // pay type as its ordinal, and status -2. The value -2 matches the "valid documents"
            // option mapped on the status field further down.
            DataRow dataRow = new DataRow();
            dataRow.setValue("dateFrom", new FastDate());
            dataRow.setValue("dateTo", new FastDate());
            dataRow.setValue("PayType_", APCashApplyHEntity.PayTypeEnum.企业.ordinal());
            dataRow.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmAPCashApply");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);

            // Phones start with the optional criteria hidden and use the "_execute_search"
            // template. Other clients switch to ViewDisplay.选择显示 and the "_pc" template. Every
            // optional block below takes this same display value.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().title(Lang.as("查询单号,银行,摘要,备注,付款单"))
                    .field("SearchText_")
                    .autofocus(true)
            );
            // The document-number field and every optional field after it use the display mode
            // chosen above, so on phones they start hidden.
            form.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(display);

            // The date range is required, must look like yyyy-MM-dd, and is fixed on the form, so
            // it stays visible whatever display mode the other fields use.
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true))
                    .fixed(form);
            // Options are keyed by each enum constant's ordinal as a string, so the first constant
            // is "0", the second "1", and so on. The search service therefore receives PayType_ as
            // an ordinal string.
            FormStringField fdPayType = style.getString(Lang.as("付款类型"), "PayType_");
            for (APCashApplyHEntity.PayTypeEnum item : APCashApplyHEntity.PayTypeEnum.values()) {
                fdPayType.toMap(String.valueOf(item.ordinal()), item.name());
            }

            form.addBlock(fdPayType).display(display);
            form.addBlock(style.getCodeName(Lang.as("付款对象"), "ObjCode_", "showAPObjDialog"))
                    .display(display);
            form.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);

            // The empty key means no status filter and "-2" means valid documents. Each
            // TBStatusEnum constant is then keyed by its ordinal, so the service sees "", "-2" or
            // an ordinal.
            FormStringField fdStatus = style.getString(Lang.as("单据状态"), "Status_")
                    .toMap("", Lang.as("所有单据")).toMap("-2", Lang.as("有效单据"));
            for (TBStatusEnum status : TBStatusEnum.values()) {
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            }
            form.addBlock(fdStatus)
                    .display(display);
            // Payment status works the same way: the empty key means all statuses, and each
            // APApplyStatusEnum constant is keyed by its ordinal.
            FormStringField fdAPStatus = style.getString(Lang.as("付款状态"), "APStatus_").toMap("", Lang.as("所有状态"));
            for (APCashApplyBEntity.APApplyStatusEnum status : APCashApplyBEntity.APApplyStatusEnum.values()) {
                fdAPStatus.toMap(String.valueOf(status.ordinal()), status.name());
            }
            form.addBlock(fdAPStatus)
                    .display(display);
            // Amount range is a single text field, and the placeholder asks for a start and end
            // amount separated by a tilde. Parsing that text is left to the search service.
            form.addBlock(style.getString(Lang.as("金额范围"), "Amount_").placeholder(Lang.as("起始金额 ~ 截止金额")))
                    .display(display);

            // The saved form configuration is loaded before readAll. readAll then overlays the
            // submitted values on the defaults, and the resulting row is what the search service
            // receives.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            DataRow headIn = form.dataRow();
            var svr = FinanceServices.SvrAPCashApply.search.callLocal(this, headIn);
            // On failure the page returns with only the service message, without a result list,
            // toolbar or footer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // On phones, Status_ is given a text getter when there are rows. The getter returns an
            // image tag rather than a number, and the card title below prefixes that text to the
            // document number.
            if (isPhone()) {
                // 处理成工作流单据状态
                if (!dataOut.eof()) {
                    dataOut.fields().get("Status_").onGetText(data -> {
                        DataRow source = data.source();
                        // The status icon is built from Status_ and FlowUser_. For RA, RB, PA and
                        // PB rows it also gets the flow list, description and reply, which
                        // TBStatus can use to choose the icon and its name.
                        var status = new TBNoFieldNew.TBStatus(source.getInt("Status_"));
                        status.setFlowUser(source.getString("FlowUser_"));
                        if (TBType.RA.name().equals(source.getString("TB_")) || TBType.RB.name().equals(source.getString("TB_"))
                                || TBType.PA.name().equals(source.getString("TB_")) || TBType.PB.name().equals(source.getString("TB_"))) {
                            status.setFlowList(source.getString("FlowList_"));
                            status.setDescription(source.getString("Description_"));
                            status.setReply(source.getString("Reply_"));
                        }
                        UIImage img = new UIImage();
                        img.setAlt(status.getName()).setSrc(status.getImage()).setCssProperty("title", status.getName());
                        return img.toString();
                    });
                }

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // Results load 50 at a time through a scrolling pager instead of numbered pages.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var chunkStyle = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getIt());
                // The lambda runs while each card renders and reads dataOut's current record. The
                // link therefore points to modify with that row's number, and its text is the
                // status image followed by the number.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAPCashApply.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null).setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_")).setHref(url.getUrl()).toString();
                }));

                var line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("经手人"), "SalesName").url(() -> String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"))));
                line2.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));
                line2.slot2(chunkStyle.getString(Lang.as("申请日期"), "TBDate_"));

                var line3 = new VuiBlock3201(chunk);
                line3.slot0(chunkStyle.getString(Lang.as("付款对象"), "ObjName_").url(() -> {
                    // PayType_ "0" links the payee to the supplier page by code. Any other value
                    // links to the staff page, matching the supplier and employee split in modify.
                    if ("0".equals(dataOut.getString("PayType_"))) {
                        return "SupInfo?code=" + dataOut.getString("ObjCode_");
                    } else {
                        return "FrmStaffMan.modify?code=" + dataOut.getString("ObjCode_");
                    }
                }));
                line3.slot1(chunkStyle.getString(Lang.as("更新时间"), "UpdateDate_"));
                line3.slot2(chunkStyle.getString(Lang.as("备注"), "Remark_"));
            } else {
                // Grid layout for non-phone clients. Its first line holds the main columns, and a
                // second line per row holds sign-off progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The number column shows Status_ alongside the number and links to modify with
                // the row's number as tbNo.
                var col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                col1.setShortName("")
                        .createUrl((record, url) -> {
                            url.setSite("FrmAPCashApply.modify");
                            url.putParam("tbNo", record.getString("TBNo_"));
                        });

                new DateField(grid, Lang.as("申请日期"), "TBDate_", 4);

                // Code and name are passed through escapeHtml because they go into both an href
                // and link text. PayType_ 0 links to the supplier page and other values to the
                // staff page.
                var col3 = new StringField(grid, Lang.as("付款对象"), "ObjName_", 4)
                        .createText((record, html) -> {
                            var objName = escapeHtml(record.getString("ObjName_"));
                            var objCode = escapeHtml(record.getString("ObjCode_"));
                            if (record.getInt("PayType_") == 0) {
                                html.println("<a href=\"SupInfo?code=%s\">%s</a>", objCode, objName);
                            } else {
                                html.println("<a href=\"FrmStaffMan.modify?code=%s\">%s</a>", objCode, objName);
                            }
                        });

                new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
                new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                new StringField(grid, Lang.as("付款状态"), "APStatus_", 4);
                new StringField(grid, Lang.as("备注"), "Remark_", 8);

                // 第二行
                var line = grid.getLine(1);
                // The second line has a blank spacer cell and then CheckRecord. The before-output
                // hook hides that line for rows whose CheckRecord is empty, so only rows with
                // sign-off progress show it.
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                grid.setBeforeOutput(line1 -> line1.setVisible(!"".equals(line1.dataSet().getString("CheckRecord"))));
                // The first cell is the blank spacer, so the check-progress cell spans the
                // remaining columns.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 创建工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("用于登记付款给供应商的金额、原由等"));
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName(Lang.as("付款单")).setSite("TFrmPaidAP");

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // The total sums Amount_ over every returned record, not just the visible page. For
            // example, rows of 100.5 and 200 give 300.5.
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            new StrongItem(sumSheet)
                    .setName(Lang.as("总金额"))
                    .setValue(totalAmount);

            // 底部工具栏区
            UIFooter footer = jspPage.getFooter();
            // The footer button opens the append page to start a new application.
            footer.addButton(Lang.as("增加单据"), "FrmAPCashApply.append");

            // The message is shown once and then cleared, so a reload of the list does not repeat
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Builds the entry form for a new application. The Next button runs the client check
     * verifyFiled on the form with id "append", which posts to appendSave. appendSave reports
     * errors back here through the shared append buffer.
     */
    public IPage append() throws SupNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        // 标题
        header.setPageTitle(Lang.as("付款申请单建立"));
        // 侧边栏帮助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The help text says account, supplier and subject must not be empty. It also says an
        // entered amount leads to a detail-selection step, where the final amount is the total of
        // the chosen lines.
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine(Lang.as("账户名称、供应商名称、付款摘要不允许为空！"));
        section0.addLine(Lang.as("若输入申请金额，则点击下一步时将跳转应付明细页面选择明细，具体金额则以选择的明细合计！"));
        // 侧边栏链接说明
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl()
                .setName(Lang.as("摘要管理"))
                .setSite("TWebPaidProject.select")
                .putParam("type", TBType.AP.name())
                .setTarget("_blank");

        // 是否启动账套
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        // 自动记录到缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {
            jspPage.addScriptFile("js/arap/ap/FrmAPCashApply_append.js");
            jspPage.addScriptFunction(html -> {
                // The keyboard helper is attached to the oriAmount input created below.
                html.println("var keyBoard = new KeyBoard('oriAmount');");
            });

            // A supplier code in the request preselects that supplier. The download's elseThrow
            // throws when the supplier cannot be read, so an unknown code does not render the
            // form.
            String code = getRequest().getParameter("code");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("FrmAPCashApply.appendSave");
            footer.addButton(Lang.as("下一步"), String.format("javascript:verifyFiled('%s','save')", search.getId()));

            DataRow init = search.current();
            // 供应商
            var fdCode = new CodeNameField(search, Lang.as("供应商名称"), "objCode");
            fdCode.setNameField("objName").setDialog("clickShowSupDialog");
            fdCode.setShowStar(true).setPlaceholder(Lang.as("请选择供应商"));
            fdCode.setRequired(true).setReadonly(true);
            if (!Utils.isEmpty(code)) {
                var supReader = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow
                        .of("Code_", code)).elseThrow();
                var name = supReader.getString("Name_");
                search.current().setValue("objCode", code);
                search.current().setValue("objName", name);
            }
            var fdsubject = new StringField(search, Lang.as("付款摘要"), "subject");
            fdsubject.setShowStar(true)
                    .setPlaceholder(Lang.as("请输入付款摘要"));
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
            // The subject is prefilled with the name of the payment project that is both
            // AP-enabled and marked default. When no such project exists, the field stays empty.
            var open = EntityOne.open(this, PaidProjectEntity.class, where -> where.eq("EnableAP_", true).eq("IsDefault_", true));
            if (open.isPresent()) {
                search.current().setValue("subject", open.get().getName_());
            }
            // 申请金额
            AbstractField fdOriAmount = new StringField(search, Lang.as("申请金额"), "oriAmount").setAutofocus(true);
            // payAmountModify runs on every keystroke in the amount field.
            fdOriAmount.setOninput("payAmountModify(this)");
            // 申请日期
            var fdTbDate = new DateField(search, Lang.as("申请日期"), "tbDate");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The application date defaults to today as a string. The due date below is set the
            // same way.
            init.setValue(fdTbDate.getField(), new FastDate().toString());

            // 应付账款
            new DoubleField(search, Lang.as("应付账款"), "APAmount_").setReadonly(true);
            // The payable balance starts at 0 and is read-only, so the user cannot type it.
            // getAppendData returns the value for a chosen supplier.
            search.current().setValue("APAmount_", 0);

            // 应付日期
            var fdDueDate = new DateField(search, Lang.as("应付日期"), "dueDate");
            fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdDueDate.getField(), new FastDate().toString());

            // 币别与汇率
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                fdCurrency.setReadonly(true);
                DoubleField fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                fdExRate.setReadonly(true);
                search.current().setValue(fdExRate.getField(), 0);
            }

            // 经手人
            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            // The handler defaults to the logged-in user's code and name and is read-only, so it
            // is submitted as the current user unless a dialog changes it.
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
            fdSalesCode.setReadonly(true);

            // 未启用账套时不展示会计科目字段
            if (isEnableAccBook) {
                // 会计科目
                var fdAccCode = new CodeNameField(search, Lang.as("会计科目"), "accCode");
                fdAccCode.setNameField("accountName");
                fdAccCode.setDialog("showAccountEditDialog");
                fdAccCode.setReadonly(true);
            }

            // 备注
            new TextAreaField(search, Lang.as("备注"), "remark");
            // 读入页面缓存
            search.readAll();

            // 是否有错误消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                // 显示错误讯息
                jspPage.setMessage(msg);
                // 清空错误讯息
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Turns the posted append form into a one-row DataSet. A non-zero amount parks the draft in
     * the buffer for detail selection. A zero amount saves the document at once and opens modify.
     */
    public IPage appendSave() throws SupNotFindException, WorkingException, DataValidateException {
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        // Missing or empty dates become today. With these defaults the later checks on tbDate and
        // dueDate always pass.
        if (tbDate == null || "".equals(tbDate)) {
            tbDate = new FastDate().getDate();
        }
        if (dueDate == null || "".equals(dueDate)) {
            dueDate = new FastDate().getDate();
        }
        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String oriAmount = getRequest().getParameter("oriAmount");
        // An empty amount becomes "0", which later takes the direct-save branch.
        if (Utils.isEmpty(oriAmount)) {
            oriAmount = "0";
        }
        String salesCode = getRequest().getParameter("salesCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {

            // The head carries the document fields. The single appended row carries the line's
            // Amount_ and Subject_, so the subject ends up on both the head and the line.
            DataSet ds = new DataSet();
            ds.append();
            if (objCode != null && !"".equals(objCode)) {
                ds.head().setValue("ObjCode_", objCode);
            }
            if (objName != null && !"".equals(objName)) {
                ds.head().setValue("ObjName_", objName);
            }
            if (tbDate != null && !"".equals(tbDate)) {
                ds.head().setValue("TBDate_", tbDate);
            }
            if (dueDate != null && !"".equals(dueDate)) {
                ds.head().setValue("DueDate_", dueDate);
            }
            if (oriAmount != null && !"".equals(oriAmount)) {
                ds.head().setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
            }
            // Without a posted handler, the current user becomes SalesCode_.
            if (salesCode != null && !"".equals(salesCode)) {
                ds.head().setValue("SalesCode_", salesCode);
            } else {
                ds.head().setValue("SalesCode_", getUserCode());
            }
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                ds.head().setValue("Subject_", subject);
            }
            if (remark != null && !"".equals(remark)) {
                ds.head().setValue("Remark_", remark);
            }

            // 币别与汇率
            if (currency != null && !"".equals(currency)) {
                ds.head().setValue("Currency_", currency);
            } else {
                ds.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate)) {
                ds.head().setValue("ExRate_", exRate);
            } else {
                ds.head().setValue("ExRate_", 1);
            }

            // 以下属无屏显内容
            ds.head().setValue("Final_", 0);
            // 取得供应商银行信息
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElseThrow(() -> new SupNotFindException(objCode));

            ds.head().setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            ds.head().setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            ds.head().setValue("SupPayeeName_", supInfo.getName_());


            // 金额为0的明细不录入
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0) {
                        ds.delete();
                    }
                }
            }

            // This check must come before Double.valueOf below, which would throw on text such as
            // "12a". Here the user is instead sent back to append with a message.
            if (Utils.isNotNumeric(oriAmount)) {
                buff.setValue("msg", Lang.as("申请金额必须填写数字！"));
                return new RedirectPage(this, "FrmAPCashApply.append");
            }
            // 不为0，跳转选择明细页面；为0，直接保存，跳转modify
            if (Double.valueOf(oriAmount) != 0) {
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                return new RedirectPage(this, "FrmAPCashApply.selectCP");
            }

            // 保存
            var svr = FinanceServices.SvrAPCashApply.save.callLocal(this, ds);
            if (svr.isFail()) {
                // 回退页面时，显示错误讯息
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmAPCashApply.append");
            }
            var tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
        }
    }

    /**
     * JSON helper for the append page script. It needs supCode. When a currency is given and the
     * rate menu is ordered, it also returns that currency's newest rate, or 1 when the currency is
     * not found.
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);
        String supCode = getRequest().getParameter("supCode");
        String currency = getRequest().getParameter("currency");
        if (Utils.isEmpty(supCode)) {
            return jspPage.setResultMessage(false, Lang.as("供应商代码不允许为空！"));
        }
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1D));
        }

        // A failed balance lookup returns a false result with the service message instead of
        // amounts.
        var svr = ScmServices.TAppSupInfo.getSupAPAmount
                .callLocal(this, DataRow.of("SupCode_", supCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }

        // 应付账款数字取负
        jspPage.put("APAmount_", -(svr.dataOut().head().getDouble("APAmount_")));
        return jspPage.setResultMessage(true, Lang.as("调用成功！"));
    }


    /**
     * Lists payable lines that can be attached to an application. The draft head comes from the
     * buffer or from an existing document. Checked lines post to appendFromCP through form2, and
     * the footer shows the total of lines the service pre-checks.
     */
    public IPage selectCP() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // 标题
        header.setPageTitle(Lang.as("选择应付对账明细"));
        jspPage.addScriptFile("js/FrmPaidAP.js");
        // 侧边栏帮助说明
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应付对账明细"));
        section.addLine(Lang.as("查询条件中可以按收款户名、备注查询"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        // 自动记录到缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {
            // The inline handler treats rows whose TB_ text contains "TC" as a group. Checking or
            // unchecking one of them sets every row with the same SrcNo_ to the same state and
            // adds or removes the trColor highlight.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                // 当选中冲账单，意味选中了同一冲账单下的所有行。
                // 当取消选中冲账单时，意味着取消了同一冲账单下的所有行。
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
            // The number is empty on the new-application path, where appendSave cleared it. It is
            // non-empty when modify's import link opens this page with a tbNo parameter.
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAPCashApply.selectCP");

            // The draft JSON from appendSave supplies the supplier code, name and amount. Each
            // value is written to the current row and to the search buffer, so later searches on
            // this page keep them.
            DataSet data = new DataSet().setJson(buff.getString("formData"));
            // 供应商代码
            new StringField(search, Lang.as("供应商代码"), "SupCode_").setHidden(true);
            search.current().setValue("SupCode_", data.head().getString("ObjCode_"));
            search.getBuffer().setValue("SupCode_", data.head().getString("ObjCode_"));

            // 付款供应商
            new StringField(search, Lang.as("付款供应商"), "objName").setReadonly(true);
            search.current().setValue("objName", data.head().getString("ObjName_"));
            search.getBuffer().setValue("objName", data.head().getString("ObjName_"));

            // 付款金额
            new StringField(search, Lang.as("付款金额"), "Amount_").setReadonly(true);
            search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
            search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

            // For an existing document the downloaded head replaces the draft values.
            // getHeadOutElseThrow throws if the download fails. The submit button is labelled save
            // instead of next, but both submit form2.
            if (!Utils.isEmpty(tbNo)) {
                header.addLeftMenu("FrmAPCashApply", Lang.as("付款申请单"));
                header.addLeftMenu("FrmAPCashApply.modify", Lang.as("修改"));

                var headIn = new DataRow().setValue("TBNo_", tbNo);
                var headOut = FinanceServices.SvrAPCashApply.download.callLocal(this, headIn).getHeadOutElseThrow();

                search.current().setValue("SupCode_", headOut.getString("ObjCode_"));
                search.getBuffer().setValue("SupCode_", headOut.getString("ObjCode_"));

                search.current().setValue("objName", headOut.getString("ObjName_"));
                search.getBuffer().setValue("objName", headOut.getString("ObjName_"));

                search.current().setValue("Amount_", headOut.getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", headOut.getDouble("OriAmount_"));

                footer.addButton(Lang.as("保存"), "javascript:submitForm('form2')");
            } else {
                footer.addButton(Lang.as("下一步"), "javascript:submitForm('form2')");
            }

            // 起始日期
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The search window defaults to the last month, from one month before today through
            // today. Both ends are required.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            // 截止日期
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());


            // 收款户名
            new StringField(search, Lang.as("收款户名"), "SearchPayee_");

            new StringField(search, Lang.as("应付单号"), "TBNo_");

            new StringField(search, Lang.as("冲账单号"), "SrcNo_");

            // 查询
            new StringField(search, Lang.as("查询条件"), "SearchText_");

            // 载入笔数
            new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // Up to 500 records load by default, matching the grid page size set below, so a
            // default load fits on one page.
            search.current().setValue("MaxRecord_", 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // 读取查询条件
            search.readAll();
            // 标识来自付款申请单
            search.current().setValue("isAPApply", true);

            // 服务调用
            DataSet dataOut = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current()).elseThrow();

            // The sum covers only rows the service marks Check_, matching the boxes pre-checked
            // below. For example, checked rows of 120 and 80 give 200 in the footer summary.
            double checkAmout = dataOut.records().stream()
                    .filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_")).sum();

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmAPCashApply.appendFromCP");
            form.setId("form2");
            // The number also goes into form2 as a hidden field. appendFromCP itself reads the
            // number from the append buffer.
            form.addHidden("tbNo", tbNo);
            // 明细
            DataGrid grid = jspPage.createGrid(form, dataOut);

            // 设置一页放多少笔
            grid.getPages().setPageSize(500);
            ItField it = new ItField(grid);

            // 勾选
            var select = new StringField(grid, Lang.as("选择"), "checkbox", 2)
                    .setAlign("center").setShortName("");
            // Each checkbox value joins the number, line and amount with backquotes. For example,
            // TBNo_ "N1", It_ 3 and Amount_ 250.5 give "N1`3`250.5", which appendFromCP splits
            // back into those three fields.
            select.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        record.getString("TBNo_"),
                        record.getString("It_"),
                        record.getString("Amount_")
                );

                if (record.getBoolean("Check_")) {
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
            // The amount is wrapped in an element with role "amount" so page scripts can locate
            // each row's amount.
            col4.createText((record, html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
            });
            // 收款户名
            var col6 = new StringField(grid, Lang.as("收款户名"), "BankAccount_", 4);
            // 备注
            var col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            // 隐藏列，标识单据类别
            new StringField(grid, Lang.as("单据类型"), "TB_", 0);


            // 页面显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7);
            }

            // 是否有错误消息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                // 显示错误讯息
                jspPage.setMessage(msg);
                // 清空错误讯息
                buff.setValue("msg", "");
            }

            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // The summary element with id "summary" starts at the pre-checked total.
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils
                    .formatFloat("#.##", checkAmout));

        }

        return jspPage;
    }

    /**
     * Finishes the selection step. On the first pass it saves the draft head as a new document. It
     * then imports the checked payable lines into that document and opens modify. A service
     * failure returns to selectCP with its message in the append buffer.
     */
    public IPage appendFromCP() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);


            // A missing parameter gives null, so the null and length check leaves dataCP empty
            // when nothing was checked.
            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCP = new DataSet();
            // 明细数据
            if (items != null && items.length > 0) {
                for (String item : items) {
                    dataCP.append();
                    dataCP.setValue("TBNo_", item.split("`")[0]);
                    dataCP.setValue("It_", item.split("`")[1]);
                    dataCP.setValue("Amount_", item.split("`")[2]);
                }
            }

            // 单号
            String tbNo = buff.getString("tbNo");

            // 首次处理主单data
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = new DataSet();
                dataSet.head().copyValues(data.head());
                // 未选择明细时，以缓存金额生成一行明细
                if (dataCP.eof()) {
                    dataSet.append().setValue("Subject_", dataSet.head().getString("Subject_"));
                    dataSet.setValue("Amount_", buff.getDouble("Amount_"));
                }
                var svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dataSet);
                if (svr.isFail()) {
                    // 回退页面时，显示错误讯息
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAPCashApply.selectCP");
                }
                tbNo = svr.dataOut().head().getString("TBNo_");
                buff.setValue("tbNo", tbNo);
                buff.setValue("done", "true");
            }

            // The target number goes on the import head. formData is cleared only after a
            // successful import.
            if (!dataCP.eof()) {
                dataCP.head().setValue("TBNo_", tbNo);
                var svr = FinanceServices.SvrAPCashApply.importCP.callLocal(this, dataCP);
                if (svr.isFail()) {
                    // 回退页面时，显示错误讯息
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAPCashApply.selectCP");
                }
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Renders one application for viewing, editing and approval. It downloads the document,
     * applies a status change if a status button was pressed, then downloads again to build the
     * page from the current state. Which buttons, editable columns and footer actions appear
     * depends on that status and on whether the payee is a supplier.
     */
    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("付款申请单"));

        // 自动记录到缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            // buff2 is the list page's buffer, used only to send a download failure back to the
            // list. It is closed in the finally block, so it is released on every return path too.
            MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply");

            try {
                // The number comes through jspPage.getValue and the modify buffer. The actions
                // this page posts to later read "tbNo" from that same buffer.
                String tbNo = jspPage.getValue(buff, "tbNo");

                // 取得单头资料
                ServiceSign sign = FinanceServices.SvrAPCashApply.download.callLocal(this, new DataRow().setValue("TBNo_", tbNo));
                if (sign.isFail()) {
                    buff2.setValue("msg", sign.message());
                    return new RedirectPage(this, "FrmAPCashApply");
                }
                DataRow headIn = sign.dataOut().head();
                // PayType_ 0 means supplier. Suppliers get a supplier dialog, bank selection, line
                // deletion and cash-clearing import, while any other value is handled as an
                // employee with read-only name and bank.
                int isSup = headIn.getInt("PayType_");
                String objCode = headIn.getString("ObjCode_");
                // 检查权限
                PassportRecord ps = new PassportRecord(this, "acc.ap.manage");

                // 控制面板
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());

                // 单别
                new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.PF.name()).setHidden(true);
                // 单据状态
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                // 单号
                new StringField(search, Lang.as("单号"), "TBNo_").setReadonly(true);
                // 供应商/员工代码
                if (isSup == 0) {
                    new CodeNameField(search, Lang.as("供应商简称"), "ObjCode_").setNameField("ObjName_").setDialog(DialogConfig.showSupDialog());
                } else {
                    new StringField(search, Lang.as("员工简称"), "ObjName_").setReadonly(true);
                }

                // 摘要
                var fdsubject = new StringField(search, Lang.as("摘要"), "Subject_");
                fdsubject.setShowStar(true)
                        .setPlaceholder(Lang.as("请输入摘要"));
                fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
                // 日期
                new DateField(search, Lang.as("日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // 应付日期
                new DateField(search, Lang.as("应付日期"), "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // 金额
                new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                // 启用汇率模块时，显示原币与汇率
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                }
                // 经手人
                new CodeNameField(search, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
                // 备注
                new StringField(search, Lang.as("备注"), "Remark_");
                // 供应商银行
                if (isSup == 0) {
                    StringField col = new StringField(search, Lang.as("供应商银行"), "SupAccountBank_");
                    col.setReadonly(true);
                    col.setDialog("selectSupBank", objCode);
                    col.getDialog().setInputId("SupAccountBank_,SupAccountNo_");
                } else {
                    // 员工银行
                    StringField col = new StringField(search, Lang.as("员工银行"), "SupAccountBank_");
                    col.setReadonly(true);
                }
                // 银行帐号
                new StringField(search, Lang.as("银行帐号"), "SupAccountNo_").setReadonly(true);
                // 户名
                new StringField(search, Lang.as("户名"), "SupPayeeName_").setReadonly(true);
                // 更新人员
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                // 建档人员
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

                // 按钮
                var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmAPCashApply.saveData',this)");

                var bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
                bt1.setOnclick("updateStatus()");


                var bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
                bt2.setType("button").setOnclick("cancelAlter(this)");

                // 已送签的单据，撤销按钮提交已送签状态
                ButtonField bt3;
                // When the document is 已送签, revoke submits 已送签 so the branch below routes it to
                // updateFlowH_B. Otherwise revoke submits 未生效 and goes through updateStatus.
                if (headIn.getInt("Status_") == TBStatusEnum.已送签.ordinal()) {
                    bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
                } else {
                    bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                }
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");
                // 读取提交的按钮
                ButtonField submit = search.readAll();
                // 按按纽更新状态，如果存在工作流则需要走工作流发送
                if (submit != null) {
                    int updateStatus = Integer.parseInt(submit.getData());
                    // Submitting 已送签 withdraws the document from its flow through updateFlowH_B.
                    // Any other status goes to updateStatus.
                    if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                        ServiceSign svr = FinanceServices.SvrAPCashApply.updateFlowH_B.callLocal(this, new DataRow().setValue("TBNo_", tbNo));
                        if (svr.isFail()) {
                            jspPage.setMessage(String.format(Lang.as("单据%s失败，原因%s"), submit.getName(), svr.message()));
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功"), submit.getName()));
                        }
                    } else {
                        ServiceSign svr = FinanceServices.SvrAPCashApply.updateStatus.callLocal(this, new DataRow().setValue("Status_", updateStatus).setValue("TBNo_", tbNo));
                        if (svr.isFail()) {
                            jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.dataOut().message()));
                        } else {
                            DataRow headOut = svr.dataOut().head();
                            // 存在工作流时已送签
                            if (headOut.hasValue("WorkFlow_")) {
                                buff.setValue("msg", Lang.as("单据送签成功！"));
                                return new RedirectPage(this, "FrmAPCashApply.modify").put("tbNo", tbNo);
                            }

                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // 显示服务返回的提示信息
                            if (headOut.hasValue("msg_")) {
                                jspPage.showInfo(jspPage.getMessage().concat("<br/>").concat(headOut.getString("msg_")));
                            }
                            // Keeps the first head in step with the change. The second download
                            // below reflects it as well, because it happens afterwards.
                            headIn.setValue("Status_", updateStatus);
                        }
                    }
                }

                // 取得单身资料
                DataSet dataOut = FinanceServices.SvrAPCashApply.download.callLocal(this,
                        new DataRow().setValue("TBNo_", tbNo)).elseThrow();

                // 启用汇率模块时，处理原币小数位
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                // 调整按纽
                int status = dataOut.head().getInt("Status_");
                // 未生效 is editable and keeps save, effective and void, but not revoke. Other
                // statuses drop those three; 已作废 also drops revoke. For example, 已生效 shows only
                // revoke.
                if (status == TBStatusEnum.未生效.ordinal()) {
                    header.setPageTitle(Lang.as("修改"));
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle(Lang.as("内容"));
                    search.getButtons().remove(bt0);
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    if (status == TBStatusEnum.已作废.ordinal()) {
                        search.getButtons().remove(bt3);
                    }
                }

                // 加载默认银行账户
                String bankName = "";
                // A failed default-bank lookup leaves the name empty, so the bank dialog opens
                // blank.
                ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (svr.isOk()) {
                    bankName = svr.dataOut().head().getString("Name_");
                }

                jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
                // bankName is reassigned above, so it is not effectively final and a lambda cannot
                // capture it. This copy can be captured.
                String bName = bankName;
                jspPage.addScriptCode(html -> {
                    // 单据状态
                    html.println("page_main(%s);", status);

                    html.println("trPosition();");
                    // 自动保存
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));

                    // 选择银行账户的弹窗内容，确认后生成付款单
                    String remark = String.format("<p style='padding: 0 1rem 1rem 1rem;'>%s</p>",
                            Lang.as("注：此处选择银行, 点击确认之后将生成付款单"));
                    var input = new StringField(null, Lang.as("账户名称"), "bankName").setPlaceholder(Lang.as("请点击选择银行"))
                            .setReadonly(true).setValue(bName).setDialog("showsaBankNameDialog");
                    String finish = "<div style='margin: 0.5em;'><p style='color:red;' id='checkMsg'></p>" +
                            "<button onclick=\"submitFinish('FrmAPCashApply.sourceToAP');\">" + Lang.as("确认") + "</button></div>";

                    html.println(String.format("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish));
                });

                // 签核备注弹窗
                jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                    html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                    html.println("</div>");

                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"FrmAPCashApply.check\")'>%s</button>", Lang.as("确认"));
                    html.println("</div>");
                    html.println("</div>");
                });

                // 签核退回流程时弹窗
                UICustomPage page = DitengCommon.workFlowAltert(jspPage, buff);
                if (page != null) {
                    return page;
                }
                // Filling the panel from the head after the fields are created gives the final
                // display values for the panel fields.
                search.current().copyValues(dataOut.head());

                // 取得附档列表，有附档时明细放入分组框
                MyOss myOss = new MyOss(this);
                // When the document has attachments, the line grid sits inside a "tbList" group
                // box; otherwise it is placed directly in the content.
                DataSet partFile = myOss.getFileLinkList(tbNo, true);
                UIForm acForm;
                if (!partFile.eof()) {
                    var box = new UIGroupBox(jspPage.getContent());
                    box.setCssClass("tbList");
                    acForm = new UIForm(box);
                } else {
                    acForm = new UIForm(jspPage.getContent());
                }

                acForm.setId("deleteBody");
                acForm.setAction("FrmAPCashApply.deleteBody");

                // While the document is 已送签, the form carries the hidden fields whose names check
                // reads: isAgree, flowRemark, flowIt and flowTBNo.
                if (status == TBStatusEnum.已送签.ordinal()) {
                    acForm.addHidden("isAgree", "");
                    acForm.addHidden("flowRemark", "");
                    acForm.addHidden("flowIt", "");
                    acForm.addHidden("flowTBNo", "");
                }

                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");

                // 明细
                grid.getPages().setPageSize(10000);

                var it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center");
                it.setShortName("");

                // 摘要
                var col1 = new StringField(grid, Lang.as("摘要"), "Subject_", 12);
                // Subject, amount and remark can be edited only in 未生效. Amount edits call
                // onGridEdit.
                col1.setReadonly(status != TBStatusEnum.未生效.ordinal());

                // 金额
                var col2 = new DoubleField(grid, Lang.as("金额"), "Amount_", 5);
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(status != TBStatusEnum.未生效.ordinal());
                AbstractField col3;
                // QF accounting shows the business number as plain text instead of a document
                // link.
                if (StdCommon.isQFAccounting(this)) {
                    col3 = new StringField(grid, Lang.as("业务单号"), "SrcNo_", 6);
                } else {
                    col3 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                }
                col3.setAlign("center");

                // 对账单号
                var col4 = new TBLinkField(grid, Lang.as("对账单号"), "CPNo_", "CPIt_");

                // 付款单号
                var col8 = new TBLinkField(grid, Lang.as("付款单号"), "APNo_");
                col8.setAlign("center");

                // 付款状态
                var col9 = new RadioField(grid, Lang.as("付款状态"), "APStatus_", 4);
                col9.setAlign("center");
                col9.add(APCashApplyBEntity.APApplyStatusEnum.values());

                // 户名
                var col5 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
                // 银行帐号
                var col6 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
                // 银行名称
                var col7 = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);

                // Plugins can add grid columns here. On phones they can also add lines through
                // modify_addIsPhoneColumn.
                List<Plugin_FrmAPCashApply_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmAPCashApply_modify.class);
                pluginsList.forEach(plugins -> plugins.modify_addColumn(grid));
                // 删除
                OperaField fdDelete = null;
                // The delete link appears only on 未生效 supplier documents. Each link passes its
                // line number It_ to deleteAlter, which targets deleteBody.
                if (status == TBStatusEnum.未生效.ordinal() && isSup == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmAPCashApply.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.createUrl((record, url) -> {
                    // The remark link toggles the element tr<recNo>_1, the second grid line of
                    // that record, which holds the remark.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 第二行
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                var col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != TBStatusEnum.未生效.ordinal());
                // The second line has a blank spacer, so the remark cell spans the rest of the
                // master line's columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The file list uploads to "FrmAPCashApply.upload" and links to uploadFile. The
                // number and status travel as hidden fields and URL parameters.
                UIFilesList filesList = new UIFilesList(jspPage.getContent(), "FrmAPCashApply.upload",
                        new UrlRecord().setSite("FrmAPCashApply.uploadFile").putParam("tbNo", tbNo)
                                .putParam("status", String.valueOf(status)).getUrl());
                filesList.setFormId("FrmAPCashApply");
                filesList.addHidden("tbNo", tbNo);
                filesList.addHidden("status", String.valueOf(status));
                filesList.setDataSet(partFile);
                filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status", String.valueOf(status));

                //页面展示
                if (getClient().isPhone()) {
                    if (fdDelete != null) {
                        grid.addLine().addItem(it, col4, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col4);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    pluginsList.forEach(plugins -> plugins.modify_addIsPhoneColumn(grid));
                    grid.addLine().addItem(col1).setTable(true);
                } else {
                    // 表格自定义
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col5);
                    items.add(col6);
                    items.add(col7);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmAPCashApply.modify", items, true);

                    // 若备注不为空则显示
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

                boolean existWorkFlow = dataOut.head().getBoolean("ExistWorkFlow_");
                var urlSheet = new UISheetUrl(toolbar);
                if (!getClient().isPhone()) {
                    urlSheet.addUrl().setName(Lang.as("表格自定义")).setSite("FrmAPCashApply.setModifyCustomGrid");
                }
                if (existWorkFlow) {
                    urlSheet.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecordPF('%s')", tbNo));
                }

                // 创建工具栏
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // The total comes from the head's OriAmount_ rather than a sum of the lines, and
                // carries the id "totalAmount".
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section2)
                        .setName(Lang.as("总金额"))
                        .setValue(totalAmount)
                        .setId("totalAmount");

                // 显示应付账款
                String supCode = dataOut.head().getString("ObjCode_");
                // The supplier balance is negated the same way getAppendData does it, so a service
                // value of 3000 shows as -3000. A failed lookup throws.
                double apAmount = -ScmServices.TAppSupInfo.getSupAPAmount
                        .callLocal(this, DataRow.of("SupCode_", supCode))
                        .getHeadOutElseThrow().getDouble("APAmount_");

                new StrongItem(section2)
                        .setName(Lang.as("应付账款"))
                        .setValue(apAmount)
                        .setId("apAmount");

                // 底部工具栏区
                UIFooter footer = jspPage.getFooter();
                // Only 未生效 documents get the add-line button and, for suppliers, the import link.
                // That link opens selectCP with supCode and tbNo, so selectCP treats the selection
                // as an import into this document.
                if (status == TBStatusEnum.未生效.ordinal()) {
                    footer.addButton(Lang.as("增加"), String.format("javascript:appendPF('%s')", fdsubject.getField()));
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAPCashApply.selectCP")
                            .putParam("supCode", dataOut.head().getString("SupCode_"))
                            .putParam("tbNo", dataOut.head().getString("TBNo_"));
                    if (isSup == 0) {
                        // 供应商模式下才能导入冲账明细
                        footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
                    }
                }
                // Only 已生效 documents get the button that opens the bank dialog for creating a
                // payment.
                if (status == TBStatusEnum.已生效.ordinal()) {
                    // 已生效时可生成付款单
                    footer.addButton(Lang.as("生成付款单"), "javascript:selectBank()");
                }
                String flowIt = getRequest().getParameter("flowIt");

                // 构建底部功能按钮
                if (status == TBStatusEnum.已送签.ordinal()) {
                    jspPage.addCssFile("css/FrmMyWorkFlow.css");
                    jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                    if (!existWorkFlow) {
                        section1.addLine(Lang.as("没有启用单据多级签核，需拥有签核权限的人在此页面进行签核"));
                    }
                    // 管理员可绕过工作流直接签核
                    OperatorData data = new OperatorData("admin", true);
                    boolean adminFinish = SecurityPolice.check(this, data.setVersion(getSession().getVersion()).add("finish"));

                    // Because && binds before ||, direct approve and reject appear when the
                    // passport grants finish and no workflow exists, or whenever the admin finish
                    // check passes. Their "-1" line number sends check down its direct path;
                    // otherwise the workflow buttons are added.
                    if (ps.isFinish() && !existWorkFlow || adminFinish) {
                        footer.addButton(Lang.as("核准"), String.format("javascript:agree('%s', '%s', '%s', %s, '%s', '%s')",
                                "-1", tbNo, "", false, "FrmAPCashApply.check", ""));

                        footer.addButton(Lang.as("拒签"), String.format("javascript:disAgree('%s', '%s')",
                                "-1", tbNo));
                    } else {
                        WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmAPCashApply.check");
                    }
                }

                // 夹带附档
                if (status != TBStatusEnum.已作废.ordinal()) {
                    urlSheet.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"), "FrmAPCashApply.uploadFile", tbNo))
                            .putParam("status", String.valueOf(status));
                }

                // These plugins can add menu links based on the payee code.
                List<Plugin_FrmThreeMergeWay_Execute> threePlugins = PluginFactory.getPlugins(this,
                        Plugin_FrmThreeMergeWay_Execute.class);
                threePlugins.forEach((item) -> item.execute_attachMenu(this, urlSheet,
                        dataOut.head().getString("ObjCode_"), null));

                // 是否有错误消息
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    // 显示错误讯息
                    jspPage.setMessage(msg);
                    // 清空错误讯息
                    buff.setValue("msg", "");
                }
            } finally {
                buff2.close();
            }
            return jspPage;
        }
    }

    /**
     * Opens the column-customization page for modify's grid, with modify as its owner. The result
     * is what GridColumnsManager loads in modify.
     */
    public IPage setModifyCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPCashApply", Lang.as("付款申请单"));
        page.addMenuPath("FrmAPCashApply.modify", Lang.as("修改"));
        page.setOwnerPage("FrmAPCashApply.modify");
        page.setAction("FrmAPCashApply.setModifyCustomGrid");
        page.call();
        return page;
    }

    /**
     * Adds one line to the open document from the dialog's subject and amount. The whole
     * downloaded document is saved with the new row at the end, and modify opens with the result
     * in its buffer.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffered number is empty, so no service call happens without
            // a document.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            // 取得单身资料
            var svr = FinanceServices.SvrAPCashApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s", tbNo));
            }

            // append adds a row after the downloaded lines. An amount that is missing or cannot be
            // parsed falls back to 0.
            DataSet dataOut = svr.dataOut().append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));
            svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("新增成功！"));
            }
            return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * JSON endpoint for the delete link. It deletes line "it" of the buffered document and returns
     * a result flag and message; the result starts unset and becomes true only on success.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款申请单号！"), "".equals(tbNo));

            String it = getRequest().getParameter("it");

            // 删除单身
            var svr = FinanceServices.SvrAPCashApply.deleteBody.callLocal(this,
                    DataRow.of("It_", it, "TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            return jsonPage;
        }
    }

    /**
     * JSON endpoint for saveTran. The posted head fields overwrite the downloaded head, and each
     * posted row is merged into the matching existing line. Any invalid row returns its message
     * before anything is saved.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }

            // 取得付款申请单
            var svr1 = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow
                    .of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded ones, and head fields not posted keep
            // their stored values.
            dataOut.head().copyValues(dataSet.head());

            // 针对Grid中修改的明细进行更新
            String[] defs = {"It_", "Subject_", "Amount_", "CPNo_", "CPIt_", "BankAccount_", "BankNo_", "BankName_", "SrcNo_",
                    "Remark_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // 验证金额为数字
                if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                    rm.setMessage(String.format(Lang.as("序%s【付款申请金额】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                    return jsonPage;
                }

                // 确定存在原始dataOut项次
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    return jsonPage;
                }
                // 拆解对账单号
                DataCell cpNo = dataSet.current().bind("CPNo_");
                if (cpNo.hasValue()) {
                    String[] split = cpNo.getString().split("-");
                    dataSet.current().setValue(cpNo.key(), split[0]);
                    dataSet.current().setValue("CPIt_", split[1]);
                }

                dataOut.copyRecord(dataSet.current(), defs);
            }

            svr1 = FinanceServices.SvrAPCashApply.save.callLocal(this, dataOut);
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            return jsonPage;
        }
    }

    // 付款申请单生成付款单
    public IPage sourceToAP() {
        // Generates a payment from the buffered application and a chosen bank. Failures return to
        // modify with a message. On success the confirmation is written to the "TFrmPaidAP.modify"
        // buffer, so the payment page opened next shows it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，请重新进入单据！"));
                return new RedirectPage(this, "FrmAPCashApply.modify");
            }
            String bankName = getRequest().getParameter("bankName");
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", Lang.as("请选择银行！"));
                return new RedirectPage(this, "FrmAPCashApply.modify");
            }

            ServiceSign svr = FinanceServices.SvrAPCashApply.sourcePFToAP.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "BankName_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmAPCashApply.modify");
            }

            // The new payment number from the service head is shown in the message and passed to
            // the payment page as tbNo.
            String arNo = svr.dataOut().head().getString("TBNo_");
            buff2.setValue("msg", String.format(Lang.as("生成付款单：[%s]"), arNo));
            return new RedirectPage(this, "TFrmPaidAP.modify").put("tbNo", arNo);
        }
    }

    /**
     * Handles approve and reject from modify's hidden fields. Rejecting ("0") requires a remark. A
     * line number of "-1" updates the document status directly; any other value goes through the
     * workflow check.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 未走工作流签核时，直接更新单据状态
            if ("-1".equals(it)) {
                // Direct path: anything other than "0" approves. The status becomes 已生效 on
                // approval and 未生效 on rejection, with HasAgree_ and the remark passed along.
                boolean agree = !"0".equals(isAgree);
                var svr = FinanceServices.SvrAPCashApply.updateStatus.callLocal(this,
                        DataRow.of(
                                "Status_", agree ? TBStatusEnum.已生效 : TBStatusEnum.未生效,
                                "HasAgree_", true,
                                "TBNo_", tbNo,
                                "Remark_", remark
                        ));
                if (svr.isFail()) {
                    // 回退页面时，显示错误讯息
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                buff.setValue("msg", Lang.as("签核处理完成！"));
                return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
            }

            var dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // IsAgree_ is false only for "0", so a missing value counts as agreement. TB_ takes
            // the number's first two characters.
            DataRow headIn = dataIn.head().setValue("IsAgree_", ("0".equals(isAgree) ? false : true))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // With workflow signatures on, reuse needs an expiry, and an explicit "1" needs a
            // signature. The four values are then added to the check input.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                // 回退页面时，显示错误讯息
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The work_flow_ flag is left in the modify buffer after a successful workflow check.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Pop-up page with a document's sign-off record. It needs a TBNo parameter, reads the status
     * from the document download, and shows the launch and check text from the flow send list,
     * followed by a copy-recipient block.
     */
    public IPage showFlowRecord() {
        var jspPage = new UICustomPage(this);

        // 弹窗用：隐藏页头
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        var tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入付款申请单号！"));
            return jspPage;
        }
        var svr = FinanceServices.SvrAPCashApply.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        int status = svr.dataOut().head().getInt("Status_");
        // 取出签核进度与起草、发送人记录
        svr = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        var section = new UISheetLine(jspPage.getContent());
        section.setCaption("");
        // 签核记录
        var line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("<b>%s</b>", Lang.as("签核流程：")));
        var line2 = new UIComponent(section);
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");

        // 签核状态
        var line3 = new UIComponent(section);
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        // While 已送签, the pending icon shows with the copy-recipient notice. Otherwise the block
        // appears only when the notice is non-empty and is not the "未设置" text, and it uses the
        // audited icon with a count.
        if (status == TBStatusEnum.已送签.ordinal()) {
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            var titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", imageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");
            var titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            var rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText("<b>%s</b>(%s)", Lang.as("抄送人"), Lang.as("签核结束后消息通知"));
            var rightNotice = new UIDiv(titleRight);
            // 提示框的内容
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        } else {
            if (!Utils.isEmpty(dataOut.getString("notice")) && !Lang.as("未设置").equals(dataOut.getString("notice"))) {
                // The number of people is the count of parts separated by &emsp;, e.g.
                // A&emsp;B&emsp;C gives 3.
                int size = dataOut.getString("notice").split("&emsp;").length;
                UIDiv title = new UIDiv(line3);
                title.setCssStyle("display: flex;justify-content: space-between;");
                var titleLeft = new UIDiv(title);
                titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", imageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");
                var titleRight = new UIDiv(title);
                titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
                var rightText = new UIDiv(titleRight);
                new UISpan(rightText).setText(String.format(Lang.as("抄送人员：(已抄送%s人)"), size)).setCssStyle("display: flex;align-items: center;");
                var rightNotice = new UIDiv(titleRight);
                new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
            }
        }

        return jspPage;
    }

    /**
     * 显示附档
     */
    public IPage uploadFile() throws Exception {
        // The shared attachment page is scoped to this form's id, with photographing turned off,
        // and gets two menu entries pointing back to the list and modify.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmAPCashApply", Lang.as("付款申请单"));
        build.addMenuPath("FrmAPCashApply.modify", Lang.as("修改付款申请单"));
        build.setFormId("FrmAPCashApply");
        build.setPhotograph(false);
        return build.execute();
    }

    /**
     * 上传附档
     */
    public IPage upload() throws IOException, FileUploadException {
        // Upload is delegated to the shared attachment form under this form's id. modify's file
        // list posts to it.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmAPCashApply");
        return build.upload();
    }

    /**
     * 删除附件
     */
    public IPage deleteFile() {
        // Attachment deletion is delegated the same way, under this form's id.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmAPCashApply");
        return build.deleteFile();
    }

    /**
     * 手机拍照上传图片
     */
    public void photographUpload() {
        // Phone photo upload is delegated the same way. It returns nothing, so the shared form
        // produces the response itself.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmAPCashApply");
        build.photographUpload();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch by function id is handed to the default handling in the base class.
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for use inside HTML content and double-quoted attributes; null gives "". The
     * ampersand must be replaced first, or the entities added by the later replacements would be
     * escaped again. For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
