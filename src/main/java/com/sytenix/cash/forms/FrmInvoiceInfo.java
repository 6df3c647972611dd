/*
 * Maintains invoice records of two kinds, TB_ "VP" (input invoices, whose seller is a supplier)
 * and "VR" (output invoices, whose buyer is a customer), by building pages over the finance
 * services. execute lists and totals invoices. appendInvoice creates an invoice header and then
 * either opens a line picker, selectDetail or selectBody, whose checked rows go to
 * importDetailCRCP or importCRCP, or adds one line itself and opens modify. modify shows one
 * invoice and drives its status changes; saveData, appendBody and deleteBody change its lines,
 * check records a workflow decision, and the upload methods hand attachments to FrmUploadAnnex.
 * Most methods share a per-user MemoryBuffer keyed "FrmInvoiceInfo.modify". That buffer carries
 * tbNo, a one-shot msg and the cached selectSource between requests, so a picker page must run
 * before its import method.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIBottom;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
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
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype-scoped Spring bean, so each lookup from the container yields a fresh form instance and
 * per-request state never leaks between users; opening it needs the acc.base.manage permission.
 */
@LastModified(name = "张三", date = "2024-01-23")
@Webform(module = "FrmCashManage", name = "发票资料维护", group = MenuGroupEnum.选购菜单)
@Permission("acc.base.manage")
@Component
@Scope("prototype")
public class FrmInvoiceInfo extends CustomForm {

    /**
     * Injected cache used to look up the short name of the current corporation; every page shows
     * that name as "our" side of an invoice, the buyer on VP and the seller on VR.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Search and list page: reads the criteria, calls SvrInvoiceInfo.search, renders the rows as a
     * scrolling card list on phones or a data grid elsewhere, then adds the Amount_ and Tax_
     * totals and buttons that start a new VP or VR invoice.
     */
    @Override
    public IPage execute() throws Exception {
        final UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助区域
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("发票资料维护"));

        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        // Runs once the document is ready and removes the readonly attribute from any input named
        // ObjName_ on this page.
        jspPage.addScriptCode(html -> {
            String func = "$(\"input[name='ObjName_']\").attr(\"readonly\", false);";
            html.println("$(document).ready(function(){%s});", func);
        });

        String target = "FrmInvoiceInfo";
        // Buffer keyed by user code and "FrmInvoiceInfo", so the search form can keep this user's
        // criteria between visits to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // 构建默认日期
            DataRow headIn = new DataRow();
            // The date range defaults to the first day of the current month through today.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");
            // 查询主表
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(target);
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Phones get the "_execute_search" template, with the optional criteria hidden by
            // default. Other clients get the "_pc" template, where the user chooses which criteria
            // to show.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getString(Lang.as("发票批号"), "TBNo_")).display(display);
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("销售方"), "SaleCode_", DialogConfig.showSupDialog()))
                    .display(display);
            form.addBlock(style.getCodeName(Lang.as("购买方"), "BuyCode_", DialogConfig.showCusDialog())).display(display);
            form.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // Invoice type filter: the empty key means all types, otherwise only VP or only VR
            // rows.
            form.addBlock(style.getString(Lang.as("发票类型"), "TB_").toMap("", Lang.as("全部"))
                    .toMap(TBType.VP.name(), Lang.as("进项"))
                    .toMap(TBType.VR.name(), Lang.as("销项"))).display(display);
            form.addBlock(style.getString(Lang.as("发票编号"), "InvoiceNo_")).display(display);
            //
            form.loadConfig(this);
            // Fills form.dataRow() from the request; the row is then passed unchanged as the
            // search criteria.
            form.readAll(getRequest(), "submit");

            // Fetched once per request and captured by every renderer below, which prints it
            // whenever our corporation is the party in that column.
            String corpName = ourInfoList.getShortName(getCorpNo());
            // elseThrow turns a failed service call into an exception, so the page is never built
            // from a partial result.
            DataSet dataOut = FinanceServices.SvrInvoiceInfo.search
                    .callLocal(this, form.dataRow())
                    .elseThrow();

            // 手机版输出
            if (getClient().isPhone()) {
                // The extra display fields are added only when the search returned rows.
                if (!dataOut.eof()) {
                    // Status_ text becomes the status markup built from the row; the card link
                    // below puts it in front of the invoice number.
                    dataOut.fields().get("Status_").onGetText(d -> SsrTemplateUtils.getTBNoFieldStatusNew(d.source()));
                    // Derived seller text. Any type other than VP gives our short name. A VP row
                    // with no ObjCode_ gives the typed ObjName_. A VP row with a supplier code
                    // gives the marker "0", which the seller slot turns into a supplier link.
                    // Example: TB_="VP", ObjCode_ set → "0" → SupInfo link labelled ObjName_.
                    dataOut.fields().add("Sup").onGetText(d -> {
                        String tb = d.source().getString("TB_");

                        // 如果不是进项,则返回公司简称
                        if (!tb.equals(TBType.VP.name())) {
                            return corpName;
                        }
                        // 如果为进项无供应商
                        if (!d.source().hasValue("ObjCode_")) {
                            return d.source().getString("ObjName_");
                        }
                        return "0";
                    });
                    // Mirror of Sup for the buyer: non-VR rows show our short name, VR rows
                    // without ObjCode_ show ObjName_, and VR rows with a customer code return the
                    // marker "0" so the buyer slot renders a CusInfo link.
                    dataOut.fields().add("Cus").onGetText(d -> {
                        String tb = d.source().getString("TB_");

                        // 如果不是销项,则返回公司简称
                        if (!tb.equals(TBType.VR.name())) {
                            return corpName;
                        }
                        // 如果为销项无客户
                        if (!d.source().hasValue("ObjCode_")) {
                            return d.source().getString("ObjName_");
                        }
                        return "0";
                    });
                }
                // 输出
                VuiChunk chunk1 = new VuiChunk(jspPage.getContent());
                chunk1.dataSet(dataOut);
                chunk1.strict(false);
                // Phone results load 50 rows at a time through scroll paging.
                ScrollMutiPage page = new ScrollMutiPage();
                page.setPageSize(50);
                chunk1.setPage(page);
                //
                SsrBlockStyleDefault s1 = chunk1.defaultStyle();
                SsrChunkStyleCommon s2 = new SsrChunkStyleCommon();
                //
                VuiBlock2101 block11 = new VuiBlock2101(chunk1);
                block11.slot0(s1.getIt());
                // The card title links to FrmInvoiceInfo.modify with tbNo, and the link text is
                // the status markup followed by the invoice number.
                block11.slot1(s2.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("FrmInvoiceInfo.modify");
                    url1.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null)
                            .setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_"))
                            .setHref(url1.getUrl())
                            .toString();
                }));

                //
                VuiBlock3201 block21 = new VuiBlock3201(chunk1);
                block21.slot0(s1.getString(Lang.as("发票日期"), "TBDate_"));
                block21.slot1(s1.getString(Lang.as("发票编号"), "InvoiceNo_"));
                // Only the "0" marker becomes a link; any other Sup text, our name or a free-typed
                // name, is printed as it is.
                block21.slot2(new SsrChunkStyleCommon().getCustomString(Lang.as("销售方"), "SupName_", () -> {
                    if ("0".equals(dataOut.current().getText("Sup"))) {
                        // 有供应商时,查看供应商详情
                        UIUrl url = new UIUrl(null);
                        url.setSite("SupInfo").putParam("code", dataOut.getString("ObjCode_"));
                        url.setText(dataOut.getString("ObjName_"));
                        return url.toString();
                    } else
                        return dataOut.current().getText("Sup");
                }));
                //
                VuiBlock3201 block31 = new VuiBlock3201(chunk1);
                // Same marker test on the derived Cus field, linking to the customer page when the
                // VR invoice has a customer code.
                block31.slot0(new SsrChunkStyleCommon().getCustomString(Lang.as("购买方"), "SupName_", () -> {
                    if ("0".equals(dataOut.current().getText("Cus"))) {
                        // 有客户时,查看客户详情
                        UIUrl url = new UIUrl(null);
                        url.setSite("CusInfo").putParam("code", dataOut.getString("ObjCode_"));
                        url.setText(dataOut.getString("ObjName_"));
                        return url.toString();
                    } else
                        return dataOut.current().getText("Cus");
                }));
                block31.slot1(s1.getNumber(Lang.as("发票总额"), "Amount_"));
                block31.slot2(s1.getString(Lang.as("税金"), "Tax_"));
                //
                VuiBlock1101 block41 = new VuiBlock1101(chunk1);
                block41.slot0(s1.getRowString(Lang.as("管理编号"), "ManageNo_"));
                //
                VuiBlock1101 block42 = new VuiBlock1101(chunk1);
                block42.slot0(s1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Non-phone branch: one grid row per invoice, plus two extra lines under each row
                // for the remark and the signing progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The invoice number column shows the status from Status_ and links to modify with
                // the row's tbNo.
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("发票批号"), "TBNo_", "Status_");
                col1.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmInvoiceInfo.modify").putParam("tbNo", record.getString("TBNo_"));
                });

                new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 5);
                new DateField(grid, Lang.as("发票日期"), "TBDate_");

                StringField col10 = new StringField(grid, Lang.as("发票类型"), "TB_", 2);
                // Any TB_ other than "VP" is labelled as an output invoice here; no third type is
                // shown separately.
                col10.createText((dataRow, html) -> {
                    html.print("VP".equals(dataRow.getString("TB_")) ? Lang.as("进项") : Lang.as("销项"));
                });
                col10.setAlign("center");

                // 如果是进项,则销售方显示供应商
                StringField col4 = new StringField(grid, Lang.as("销售方"), "ObjName_", 4);
                // Same three cases as the phone Sup field, but the supplier case prints the link
                // directly and opens SupInfo in a new tab.
                col4.createText((dataRow, html) -> {
                    String tb = dataRow.getString("TB_");

                    // 如果不是进项,则返回公司简称
                    if (!tb.equals(TBType.VP.name())) {
                        html.print(corpName);
                    }
                    // 如果为进项无供应商
                    else if (!dataRow.hasValue("ObjCode_")) {
                        html.print(dataRow.getString("ObjName_"));
                    }
                    // 为进项有供应商
                    else {
                        UIUrl url = new UIUrl();
                        url.setSite("SupInfo").putParam("code", dataRow.getString("ObjCode_"));
                        url.setText(dataRow.getString("ObjName_")).setTarget("_blank");
                        html.print(url.toString());
                    }
                }).setAlign("center");

                // 如果是销项,则购买方显示客户
                StringField col5 = new StringField(grid, Lang.as("购买方"), "ObjName_", 4);
                // Buyer column: our short name unless the row is VR, the typed ObjName_ for a VR
                // row without a customer code, otherwise a CusInfo link opening in a new tab.
                col5.createText((dataRow, html) -> {
                    String tb = dataRow.getString("TB_");

                    // 如果不是销项,则返回公司简称
                    if (!tb.equals(TBType.VR.name())) {
                        html.print(corpName);
                    }
                    // 如果为销项无客户
                    else if (!dataRow.hasValue("ObjCode_")) {
                        html.print(dataRow.getString("ObjName_"));
                    }
                    // 为销项有客户
                    else {
                        UIUrl url = new UIUrl();
                        url.setSite("CusInfo").putParam("code", dataRow.getString("ObjCode_"));
                        url.setText(dataRow.getString("ObjName_")).setTarget("_blank");
                        html.print(url.toString());
                    }
                }).setAlign("center");

                new DoubleField(grid, Lang.as("发票总额"), "Amount_");
                new DoubleField(grid, Lang.as("税金"), "Tax_");
                //
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                //
                AbstractGridLine line1 = grid.getLine(1);
                // The empty "blank" cell fills the first column so the remark starts under the
                // second column.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 4);
                //
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                StringField col2 = new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2);
                col2.setReadonly(true);
                // Decides per line before output: a line whose fields include Remark_ is shown
                // only when Remark_ is non-empty; any other line is shown only when CheckRecord is
                // non-empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The second cell of each extra line spans as many columns as the master line has
                // fields, so the text uses the full row width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // One-shot message: another request may leave it in the buffer; it is shown once here
            // and then cleared so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Totals cover every row that came back from the search, not only the rows shown on
            // the current page.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();
            // 尾部合计栏
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section3).setName(Lang.as("总税金")).setValue(sum.getDouble("Tax_"));
            // 页尾按钮
            UIFooter footer = jspPage.getFooter();

            // The URL string for each button is built right after its tb parameter is set, so one
            // button opens appendInvoice as VP and the other as VR.
            UrlRecord url = new UrlRecord("FrmInvoiceInfo.appendInvoice", "");
            footer.addButton(Lang.as("登记进项发票"), url.putParam("tb", TBType.VP.name()).getUrl());
            footer.addButton(Lang.as("登记销项发票"), url.putParam("tb", TBType.VR.name()).getUrl());

            return jspPage;
        }
    }

    /**
     * 登记发票时,首先录入开票方即发票类型,然后录入开票方、发票编号、发票金额、发票描述;
     */
    public IPage appendInvoice() throws DataException {
        // Step one of creating an invoice. The type comes from tb. The user enters the
        // counterpart, number, amount, tax rate, subject and remark; submitting creates the header
        // and redirects to the next step.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("发票资料建立"));

        String target = "FrmInvoiceInfo.appendInvoice";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            // tb may come from the request or this form's buffer; with neither, the page stops
            // with a WorkingException, because every label and lookup below depends on the type.
            String tb = jspPage.getValue(buff, "tb");
            if (Utils.isEmpty(tb)) {
                throw new WorkingException(Lang.as("发票类型不允许为空!"));
            }
            UIFooter footer = jspPage.getFooter();
            // The footer button submits the form with id "append"; a processing request is
            // recognised further down by a non-empty opera parameter.
            footer.addButton(Lang.as("下一步"), String.format("javascript:submitForm('append', '1')", tb));

            boolean isCP = tb.equals(TBType.VP.name());

            // 帮助区域
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("新增%s发票"), (isCP ? Lang.as("进项") : Lang.as("销项"))));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction(target);
            search.setId("append");

            // 默认当前用户的公司名称
            String shorName = ourInfoList.getShortName(getCorpNo());
            // One code/name field serves both types: for VP it is relabelled as the seller and
            // picks suppliers, for VR it stays the buyer and picks customers; the opposite side is
            // a readonly field holding our short name.
            CodeNameField fdObjCode = new CodeNameField(search, Lang.as("购买方"), "ObjCode_");
            fdObjCode.setNameField("ObjName_");
            // 选择展示
            if (isCP) {
                StringField fdBuyName = new StringField(search, Lang.as("购买方"), "BuyName_");
                fdObjCode.setName(Lang.as("销售方"));
                fdBuyName.setReadonly(true);
            } else {
                StringField fdSaleName = new StringField(search, Lang.as("销售方"), "SaleName_");
                fdSaleName.setReadonly(true);
            }
            // Our short name goes into whichever side the code/name field does not cover.
            search.current().setValue(isCP ? "BuyName_" : "SaleName_", shorName);
            // 选择对话框
            fdObjCode.setDialog(isCP ? DialogConfig.showSupDialog() : DialogConfig.showCusDialog());
            new StringField(search, Lang.as("发票编号"), "InvoiceNo_");
            new DoubleField(search, Lang.as("发票金额"), "Amount_");
            new DoubleField(search, Lang.as("税率"), "TaxRate_");
            new StringField(search, Lang.as("摘要"), "Subject_");
            new StringField(search, Lang.as("备注"), "Remark_");
            // readAll loads the submitted values into search.current(), which becomes the row sent
            // to the service.
            search.readAll();

            // Only a request with a non-empty opera parameter creates the invoice; otherwise the
            // blank or refilled form is shown again.
            String opera = getRequest().getParameter("opera");
            if (!Utils.isEmpty(opera)) {
                DataRow row = search.current();
                // TB_ is not a form field, so the type is added to the row before any service
                // call.
                row.setValue("TB_", tb);
                // Must run before append: it may clear ObjCode_ and fill TaxRate_ in this same
                // row, and its result picks the next page.
                boolean isAppendBody = verifyObjCode(row, isCP);

                // On failure the message is shown on this page, which still holds the values the
                // user entered.
                ServiceSign svr = FinanceServices.SvrInvoiceInfo.append.callLocal(this, row);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // The number the service gave the new header; both redirects below need it.
                String tbNo = svr.dataOut().head().getString("TBNo_");

                // 业务客户与发票客户一致时，跳转至选择明细
                if (isAppendBody) {
                    // Counterpart matches the master record: go on to choose statement lines,
                    // passing amount so the picker can pre-check lines up to the invoice total.
                    return new RedirectPage(this, "FrmInvoiceInfo.selectDetail")
                            .put("tbNo", tbNo)
                            .put("objCode", row.getString("ObjCode_"))
                            .put("amount", row.getString("Amount_"))
                            .put("tb", tb);
                }

                // 业务客户与发票客户不一致时，跳转至发票调整
                row.setValue("TBNo_", tbNo);
                svr = FinanceServices.SvrInvoiceInfo.appendBody.callLocal(this, row);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                return new RedirectPage(this, "FrmInvoiceInfo.modify")
                        .put("tbNo", tbNo);
            }
        }
        return jspPage;
    }

    // 对象名称与查得的简称一致时返回 true，否则清空对象代码
    private boolean verifyObjCode(DataRow row, boolean isCP) {
        // Returns true only when ObjCode_ is set and the typed ObjName_ equals the short name of
        // the master record: the supplier table for VP, the customer table otherwise. A missing
        // record leaves objName equal to the code. Example: ObjCode_="S1", short name "Acme",
        // ObjName_="Acme" gives true; ObjName_="Acme Co" clears ObjCode_ and gives false. An empty
        // ObjCode_ gives false with the row unchanged.
        boolean isAppenBody = false;
        if (row.hasValue("ObjCode_")) {
            String objCode = row.getString("ObjCode_");
            String objName = objCode;

            // 查询简称与税率
            if (isCP) {
                Optional<SupInfoEntity> optional = EntityQuery.findBatch(this, SupInfoEntity.class).get(objCode);
                if (optional.isPresent()) {
                    objName = optional.get().getShortName_();
                    // A tax rate the user typed is kept; the master record's rate fills it only
                    // when it is empty.
                    if (!row.hasValue("TaxRate_")) {
                        row.setValue("TaxRate_", optional.get().getTaxRate_());
                    }
                }
            } else {
                Optional<CusInfoEntity> optional = EntityQuery.findBatch(this, CusInfoEntity.class).get(objCode);
                if (optional.isPresent()) {
                    objName = optional.get().getShortName_();
                    if (!row.hasValue("TaxRate_")) {
                        row.setValue("TaxRate_", optional.get().getTaxRate_());
                    }
                }
            }

            if (objName.equals(row.getString("ObjName_"))) {
                isAppenBody = true;
            } else {
                row.setValue("ObjCode_", "");
            }
        }
        return isAppenBody;
    }

    /**
     * Picker of unbilled statement lines for an invoice, chosen at statement-line level (TBNo_
     * plus It_); checked rows are posted to importCRCP.
     */
    public IPage selectBody() throws ServiceExecuteException {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        // 帮助区域
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询没有开立发票的对账单明细"));

        // 页尾按钮区域
        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the id "checkBoxName", which every row checkbox below
        // carries.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('form2');"));

        // Uses the modify buffer, so tbNo, objCode and tb set by the redirect to this page, and
        // msg set by importCRCP on failure, are read from and written to the same place.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/FrmPaidAP.js");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmInvoiceInfo.selectBody");

            // 单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // All three keys are required; if any is missing the page shows a message and stops
            // before querying.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }

            // 对象代码
            String objCode = jspPage.getValue(buff, "objCode");
            if (Utils.isEmpty(objCode)) {
                jspPage.setMessage(Lang.as("对象代码为空，请重新进入此页面"));
                return jspPage;
            }

            // 单别
            String tb = jspPage.getValue(buff, "tb");
            if (Utils.isEmpty(tb)) {
                jspPage.setMessage(Lang.as("单别为空，请重新进入此页面"));
                return jspPage;
            }
            boolean isCP = tb.equals(TBType.VP.name());

            String objName = "";
            // Confirms the counterpart exists and takes its short name; a VP code must be a
            // supplier, anything else is looked up as a customer.
            if (tb.equals(TBType.VP.name())) {
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElse(null);
                if (supInfo == null) {
                    jspPage.setMessage(Lang.as("供应商代码不存在！"));
                    return jspPage;
                }

                objName = supInfo.getShortName_();
            } else {
                CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, objCode).orElse(null);
                if (cusInfo == null) {
                    jspPage.setMessage(Lang.as("客户代码不存在！"));
                    return jspPage;
                }

                objName = cusInfo.getShortName_();
            }

            CodeNameField fd1 = new CodeNameField(search, isCP ? Lang.as("销售方") : Lang.as("购买方"), "ObjCode_");
            fd1.setNameField("ObjName_");
            // The counterpart is written to both the form row and the buffer, so later searches on
            // this page keep the same object.
            search.current().setValue("ObjCode_", objCode);
            search.getBuffer().setValue("ObjCode_", objCode);
            search.current().setValue("ObjName_", objName);
            search.getBuffer().setValue("ObjName_", objName);

            DateField fd5 = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fd5.setPlaceholder("yyyy-MM-dd");
            fd5.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fd5.setRequired(true);
            // The end date defaults to today.
            search.current().setValue(fd5.getField(), new FastDate());

            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            DataRow in = search.current();
            // The invoice number travels with the criteria as IVNo_.
            in.setValue("IVNo_", tbNo);

            DataSet dataOut = null;
            if (tb.equals(TBType.VP.name())) {
                // VP reads through the input-invoice service, anything else through the
                // output-invoice service; a failure throws.
                dataOut = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(this, in).elseThrow();
            } else {
                dataOut = FinanceServices.SvrTranCRInvoice.selectCR.callLocal(this, in).elseThrow();
            }

            // 生成 form
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmInvoiceInfo.importCRCP");
            // The whole result is cached as JSON, and the import step takes row values from this
            // cache instead of from the posted checkboxes.
            buff.setValue("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);
            form1.addHidden("tb", tb);

            // 智能选择
            String amountStr = getRequest().getParameter("amount");
            double checkAmount = 0;
            if (!Utils.isEmpty(amountStr)) {
                double amount = Double.valueOf(amountStr);

                dataOut.first();
                while (dataOut.fetch()) {
                    if (amount >= dataOut.getDouble("Amount_")) {
                        dataOut.setValue("Check_", true);
                        amount = Utils.roundTo(amount - dataOut.getDouble("Amount_"), -2);
                        checkAmount += dataOut.getDouble("Amount_");
                    }
                }
            }

            // 表格
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 选择
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) -> {
                // Checkbox value "TBNo`It", which importCRCP splits on the backtick to find the
                // row again in the cached result.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"", dataRow.getString("TBNo_"), dataRow.getInt("It_"));
                if (dataRow.getBoolean("Check_")) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });
            // 单号
            TBLinkField col0 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col0.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
            StringField col6 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            StringField col4 = new StringField(grid, Lang.as("摘要"), "Subject_", 7);
            DoubleField col5 = new DoubleField(grid, Lang.as("发票金额"), "Amount_");
            // The amount is wrapped in an element with role='amount', which gives the page script
            // a fixed hook for each row's amount.
            col5.createText((dataRow, html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataRow.getDouble("Amount_")));
            });
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 7);

            // Phone layout stacks the columns into five lines per row; other clients keep the
            // plain column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col0);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4);
                grid.addLine().addItem(col7);
            }

            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // Shows the total of the pre-checked rows in the element with id 'summary'; it is 0
            // when no amount was passed.
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                    Utils.formatFloat("#.##", checkAmount));
        }
        return jspPage;
    }

    /**
     * Receives the lines checked in selectBody and imports them into invoice tbNo through the
     * input or output service chosen by tb.
     */
    public IPage importCRCP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmInvoiceInfo.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            boolean isCP = TBType.VP.name().equals(getRequest().getParameter("tb"));
            // 回传的数据（明细）；
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Nothing checked: nothing to import, back to the invoice.
            if (items == null || items.length == 0) {
                return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
            }

            // 提交时的缓存的数据；
            String selectSource = buff.getString("selectSource");
            // An empty cache means no search ran in this buffer, so the user is asked to search
            // again.
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmInvoiceInfo.selectBody");
            }

            // 合并后的数据；
            DataSet newData = new DataSet();
            // Example: "ST01`3" locates TBNo_="ST01", It_=3 in the cache and copies that whole
            // row. A value that matches no cached row is skipped without error.
            for (String item : items) {
                String[] arr = item.split("`");
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            ServiceSign svr = null;
            if (isCP) {
                svr = FinanceServices.SvrTranCPInvoice.importCP;
            } else {
                svr = FinanceServices.SvrTranCRInvoice.importCR;
            }
            // The selection goes to the service as a JSON string in SelectSource, together with
            // the target invoice number.
            svr = svr.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "SelectSource", newData.json()));
            // On failure the service message is stored for the picker page, which shows it after
            // the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmInvoiceInfo.selectBody");
            }

            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Edit and detail page of one invoice. It first applies any status button that was submitted,
     * then downloads the invoice, builds the header form and line grid, and adds workflow,
     * attachment and footer controls; what is editable depends on Status_.
     */
    public IPage modify() throws ServiceExecuteException {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            // tbNo comes from the request or the modify buffer; an empty value stops the page.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("发票批号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单别"), "TB_").setHidden(true);

            // Seller and buyer both bind ObjCode_/ObjName_; after the download, the side that
            // belongs to our corporation is switched to CorpName_.
            CodeNameField fd0 = new CodeNameField(search, Lang.as("销售方"), "ObjCode_");
            fd0.setNameField("ObjName_");
            CodeNameField fd1 = new CodeNameField(search, Lang.as("购买方"), "ObjCode_");
            fd1.setNameField("ObjName_");
            new DateField(search, Lang.as("单据日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, Lang.as("发票编号"), "InvoiceNo_");
            new DoubleField(search, Lang.as("发票金额"), "Amount_").setReadonly(true);
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setOninput("onThEdit(this)");
            new DoubleField(search, Lang.as("税金"), "Tax_").setReadonly(true);
            StringField IFNo = new StringField(search, Lang.as("申请单号"), "IFNo_");
            IFNo.setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, "", "TB_").setHidden(true);

            UserField fd2 = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
            fd2.setReadonly(true);
            UserField fd3 = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
            fd3.setReadonly(true);

            // Save is a plain button that posts through saveTran to saveData; the other three
            // submit "status" with a TBStatusEnum ordinal as their data.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmInvoiceInfo.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"),
                    "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                    String.valueOf(TBStatusEnum.未生效.ordinal()));
            // When the request's status equals the sent-for-signing ordinal, the revoke button
            // carries that value, so readAll can resolve the submission to it and the
            // sent-for-signing branch below runs.
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr) && String.valueOf(TBStatusEnum.已送签.ordinal()).equals(statusStr)) {
                bt3.setData(statusStr);
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Returns the button that caused this submission, or null when the page is simply
            // opened.
            ButtonField submit = search.readAll();
            if (submit != null) {
                boolean isCP = jspPage.getValue(buff, "TB_").equals(TBType.VP.name());
                // The clicked button's data is the target status ordinal.
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = null;
                // Sent for signing: the workflow service runs instead of a plain status update,
                // and either outcome is shown as a message on this page.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    // 送签；
                    svr = FinanceServices.SvrInvoiceInfo.updateFlowH_B;
                    svr = svr.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    // 更新状态；
                    if (isCP) {
                        // Status changes go through the input or output invoice service, chosen
                        // from the buffered TB_.
                        svr = FinanceServices.SvrTranCPInvoice.updateStatus;
                    } else {
                        svr = FinanceServices.SvrTranCRInvoice.updateStatus;
                    }

                    svr = svr.callLocal(this, DataRow.of(
                            "Status_", updateStatus,
                            "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else if (svr.dataOut().head().hasValue("WorkFlow_")) {
                        buff.setValue("msg", Lang.as("单据送签成功！"));
                        return new RedirectPage(this, "FrmInvoiceInfo.modify")
                                .put("tbNo", tbNo);
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                }
            }

            // Loaded after any status change so the page shows the stored state.
            DataSet dataOut = FinanceServices.SvrInvoiceInfo.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo))
                    .elseThrow();
            search.setRecord(dataOut.head());
            String tb = search.current().getString("TB_");
            boolean isCP = tb.equals(TBType.VP.name());

            // For VP our corporation is the buyer, for VR the seller; that field then shows
            // CorpName_ from the head.
            if (isCP) {
                fd1.setNameField("CorpName_");
            } else {
                fd0.setNameField("CorpName_");
            }

            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // Once the invoice has been sent for signing, the revoke button carries that status
            // ordinal, so clicking it enters the sent-for-signing branch above.
            if (status == TBStatusEnum.已送签) {
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));
            }

            // 无申请单号时隐藏申请单号
            boolean hasIFNo = dataOut.head().hasValue("IFNo_");
            // The application number field appears only when the invoice has one.
            if (!hasIFNo) {
                IFNo.setHidden(true);
            }

            boolean hasObjCode = dataOut.head().hasValue("ObjCode_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");

            jspPage.addScriptCode(html -> {
                // 页面初始化
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                // 初始化自动保存时间
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                // 无对象代码且未生效时允许编辑对象名称
                if (!hasObjCode && status == TBStatusEnum.未生效) {
                    html.println("$(document).ready(function(){" +
                            "$(\"input[name='ObjName_']\").attr(\"readonly\", false);" +
                            "});");
                }
            });

            // Defines append(), which opens the hidden #append block below in a message dialog and
            // focuses the subject input.
            jspPage.addScriptFunction(html -> {
                // 添加表体请求
                html.println("function append() {var box = new MessageDialog(\"%s\");",
                        Lang.as("添加单身："));
                html.println("var box = new MessageDialog(\"%s\");box.content = $(\"#append\").html();",
                        Lang.as("添加单身："));
                html.println("box.height = $(\"#append\").height() + 70;box.showButton = false;");
                html.println("box.showButton = false;box.show();box.focus(\"subject\");}");
            });

            jspPage.appendContent(html -> {
                // 添加表体对话框
                html.println("<div id='append' style='display: none;'>");
                // Posts subject, oriUP, num and remark to appendBody; appendBody reads tbNo from
                // the buffer, since the form sends none.
                html.println("<form method='post' action='FrmInvoiceInfo.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject'></div>", Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='oriUP' required='required'></div>", Lang.as("单价："));
                html.println("<div>%s<input type='text' name='num' required='required'></div>", Lang.as("数量："));
                html.println("<div>%s<input type='text' name='remark'></div>", Lang.as("备注："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                // 签核备注对话框
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                // Confirm button hands the sign-off remark to submitCheck with
                // FrmInvoiceInfo.check as the target.
                html.println("<button onclick='submitCheck(\"FrmInvoiceInfo.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流相关
            final UICustomPage diastoryPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (diastoryPage != null) {
                return diastoryPage;
            }

            // A draft keeps save, make-effective and void and drops revoke. Any other status drops
            // those three and keeps only revoke, except a voided invoice, which drops revoke as
            // well.
            if (status == TBStatusEnum.未生效) {
                // 显示不同的标题
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("详请"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            // When the invoice has attachments, the line grid is placed inside a group box so it
            // sits beside the file list.
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            // 表格
            UIForm acForm;
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else {
                acForm = new UIForm(jspPage.getContent());
            }
            // The grid form also carries the hidden workflow fields isAgree, flowRemark, flowIt
            // and flowTBNo, which page script fills before posting to check.
            acForm.setId("deleteBody");
            acForm.setAction("FrmInvoiceInfo.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of an invoice on one page, so saveData receives
            // every row.
            grid.getPages().setPageSize(10000);
            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
            it.setAlign("center");

            // 单号
            TBLinkField col7 = new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("摘要"), "Subject_", 8);
            col3.setReadonly(status != TBStatusEnum.未生效);

            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col9.getEditor().setOnUpdate("onGridEdit()");
            // Quantity and amount are locked outside draft status and also whenever an application
            // number exists.
            col9.setReadonly(status != TBStatusEnum.未生效 || hasIFNo);
            DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "Amount_");
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != TBStatusEnum.未生效 || hasIFNo);

            DoubleField col5 = new DoubleField(grid, Lang.as("税金"), "Tax_");
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != TBStatusEnum.未生效);

            StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            col12.setReadonly(status != TBStatusEnum.未生效);

            OperaField fdDelete = null;
            boolean canDel;
            // 进项不管什么状态都可以删除明细；
            // 销项，有申请单号时，不可删除
            // 销项，无申请单号时，可以删除
            if (dataOut.head().hasValue("IFNo_")) {
                canDel = isCP;
            } else {
                canDel = true;
            }

            // The delete column exists only for drafts whose lines may be deleted, and each link
            // calls deleteAlter with the row's It_.
            if (status == TBStatusEnum.未生效 && canDel) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((dataSet, urlRecord) -> {
                    urlRecord.setSite(String.format(
                            "javascript:deleteAlter('FrmInvoiceInfo.deleteBody',%s)",
                            dataSet.getInt("It_")));
                });
            }

            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(getClient().isPhone(), partFile);

            // 表格手机版移动端排版；
            if (getClient().isPhone()) {
                // Phone layout; fdDelete is placed in the first line.
                grid.addLine().addItem(it, col2, fdDelete);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);

                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col12);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 页尾按钮区域
            UIFooter footer = jspPage.getFooter();
            // 帮助区域
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护发票资料，点击增加按钮添加发票明细，点击导入则导入对账明细生成发票明细"));
            section1.addLine(Lang.as("发票编号不允许为空"));

            // 列表
            UISheetUrl section = new UISheetUrl(toolbar);
            // The attachment link passes the invoice number, current status ordinal and type to
            // uploadFile.
            section.addUrl().setSite("FrmInvoiceInfo.uploadFile").setName(Lang.as("夹带附档"))
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal()))
                    .putParam("tb", tb)
                    .setTarget("_blank");
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            if (status == TBStatusEnum.未生效) {
                // Draft-only footer: add a line through the dialog, or import statement lines
                // through selectDetail.
                footer.addButton(Lang.as("增加"), "javascript:append()");

                UrlRecord url = new UrlRecord();
                url.putParam("tbNo", tbNo);
                url.putParam("tb", tb);
                url.putParam("objCode", dataOut.head().getString("ObjCode_"));
                url.setSite("FrmInvoiceInfo.selectDetail");
                UIBottom b3 = footer.addButton().setCaption(Lang.as("按明细导入")).setUrl(url.getUrl());
                // Importing by detail needs a linked counterpart, so the button is hidden when
                // ObjCode_ is empty.
                if (!dataOut.head().hasValue("ObjCode_")) {
                    b3.setCssStyle("display: none");
                }
            }

            // 工作流相关
            String flowIt = getRequest().getParameter("flowIt");
            // Workflow approval buttons appear only while the invoice is sent for signing, and
            // flowIt from the request tells them which step to act on.
            if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmInvoiceInfo.check");
            }

            // 显示返回的提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * 添加表身
     */
    public IPage appendBody() throws DataValidateException, ServiceExecuteException {
        // Adds one line to the invoice held in the modify buffer, then redirects back to modify.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmInvoiceInfo.modify")) {
            // 单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffered number is empty, so nothing is sent without a
            // target invoice.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), Utils.isEmpty(tbNo));

            // 表身数据
            DataRow in = new DataRow();
            in.setValue("TBNo_", tbNo);
            in.setValue("Subject_", getRequest().getParameter("subject"));
            // Numbers that are missing or cannot be parsed become 0; the add dialog has no amount
            // input, so Amount_ is 0 from that dialog.
            in.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            in.setValue("OriUP_", Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0));
            in.setValue("Num_", Utils.strToDoubleDef(getRequest().getParameter("num"), 0));
            in.setValue("Remark_", getRequest().getParameter("remark"));
            // A failed service call throws here instead of redirecting.
            FinanceServices.SvrInvoiceInfo.appendBody.callLocal(this, in).isOkElseThrow();

            return new RedirectPage(this, "FrmInvoiceInfo.modify")
                    .put("tbNo", tbNo);
        }
    }

    /**
     * Deletes the lines whose It_ values are posted as "it" and writes the outcome as a
     * ResultMessage to the response; any exception is caught and written as a failed result with
     * its message.
     */
    public void deleteBody() throws IOException {
        // The page object is used only to read tbNo through the buffer.
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmInvoiceInfo.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet ds = FinanceServices.SvrInvoiceInfo.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo))
                    .elseThrow();

            // Lines are removed from the downloaded copy; an It_ that is not found is ignored, and
            // with no "it" values nothing is removed.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            boolean isCP = ds.head().getString("TB_").equals(TBType.VP.name());
            ServiceSign svr = null;
            if (isCP) {
                svr = FinanceServices.SvrTranCPInvoice.modify;
            } else {
                svr = FinanceServices.SvrTranCRInvoice.modify;
            }
            // The whole remaining set goes to the type's modify service, which stores the invoice
            // without the deleted lines.
            svr.callLocal(this, ds).isOkElseThrow();

            rm.setMessage(Lang.as("删除成功！"));
            rm.setResult(true);

            getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(false);

            getResponse().getWriter().print(rm);
        }
    }

    /**
     * 保存表头与明细
     */
    public Object saveData() throws IOException {
        // Saves the header and line edits posted as JSON in "data" and returns the outcome as a
        // JSON page.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted JSON carries the invoice number in its head, which is why the buffer is not
        // consulted for it.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmInvoiceInfo.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty number writes the message straight to the response and returns null,
            // without the JSON page used on the other paths.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // Edits are applied on top of the stored invoice, so stored values the client did not
            // send stay as they are.
            DataSet dataOut = FinanceServices.SvrInvoiceInfo.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo))
                    .elseThrow();
            dataOut.head().copyValues(dataSet.head());

            //赋值明细表
            String[] fields = new String[]{"Remark_", "Subject_", "Amount_", "Tax_", "Num_"};
            // For each posted line, only Remark_, Subject_, Amount_, Tax_ and Num_ are copied onto
            // the stored line with the same It_; a posted It_ with no stored line aborts the whole
            // save.
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    throw new WorkingException(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                }

                dataOut.copyRecord(dataSet.current(), fields);
            }

            // Nothing is stored unless every posted line matched; a failure here lands in the
            // catch below.
            FinanceServices.SvrInvoiceInfo.modify.callLocal(this, dataOut).isOkElseThrow();

            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
        }

        // The result starts as failed unless the save completed; the message carries either the
        // success text or the exception text.
        return new JsonPage(this).setData(rm);
    }

    /**
     * Opens the shared attachment form for this invoice, with menu breadcrumbs back to the list
     * and to modify, and with the photograph option turned off.
     */
    public IPage uploadFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.addMenuPath("FrmInvoiceInfo", Lang.as("发票资料维护"));
        annex.addMenuPath("FrmInvoiceInfo.modify", Lang.as("修改发票资料"));
        annex.setFormId("FrmInvoiceInfo");
        annex.isNewStatusEnum();
        annex.setPhotograph(false);
        return annex.execute();
    }

    /**
     * Receives an uploaded attachment through the same annex form, using the same form id as
     * uploadFile.
     */
    public IPage upload() throws FileUploadException, IOException {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmInvoiceInfo");
        annex.isNewStatusEnum();
        return annex.upload();
    }

    /**
     * Deletes an attachment through the annex form, under the same form id.
     */
    public IPage deleteFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmInvoiceInfo");
        annex.isNewStatusEnum();
        return annex.deleteFile();
    }

    /**
     * Records an approval or rejection for one workflow step and returns to modify; validation
     * errors and service failures go to the buffer message, and the redirect keeps flowIt so the
     * same step opens again.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmInvoiceInfo.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 不同意但不输入备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // A rejection needs a remark, so the request is sent back before any service call.
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Only "0" counts as a rejection; any other value, including a missing parameter, is
            // sent as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The type is the first two characters of the invoice number, so a number shorter than
            // two characters makes substring throw.
            headIn.setValue("TB_", tbNo.substring(0, 2));
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // With workflow signatures turned on, reuse needs an expiration time, and approval
            // needs a signature.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // The header holds the decision and remark, and one detail row names the invoice and
            // step.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // Success sets work_flow_ in the modify buffer before the redirect, which drops
            // flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmInvoiceInfo.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Popup page that shows the signing header and history of the invoice passed in TBNo; the
     * script hides the page header.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入发票单号！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head means the invoice has no signing record yet.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("发票单号：%s"), tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", UIComponent.htmlEncode(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), UIComponent.htmlEncode(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    /**
     * Picker of unbilled statement lines at source-document level (statement TBNo_/It_ plus source
     * SrcNo_/SrcIt_). It defaults to the last month of dates and posts checked rows to
     * importDetailCRCP.
     */
    public IPage selectDetail() throws ServiceExecuteException {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmInvoiceInfo.modify",Lang.as("修改"));
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        // 帮助区域
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询没有开立发票的对账单明细"));

        // 页尾按钮区域
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('form2');"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/FrmPaidAP.js");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmInvoiceInfo.selectDetail");

            // 单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // All three keys come from the modify buffer or the request; each missing one stops
            // the page with its own message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }

            // 对象代码
            String objCode = jspPage.getValue(buff, "objCode");
            if (Utils.isEmpty(objCode)) {
                jspPage.setMessage(Lang.as("对象代码为空，请重新进入此页面"));
                return jspPage;
            }

            // 单别
            String tb = jspPage.getValue(buff, "tb");
            if (Utils.isEmpty(tb)) {
                jspPage.setMessage(Lang.as("单别为空，请重新进入此页面"));
                return jspPage;
            }
            boolean isCP = tb.equals(TBType.VP.name());

            String objName = "";
            if (tb.equals(TBType.VP.name())) {
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElse(null);
                if (supInfo == null) {
                    jspPage.setMessage(Lang.as("供应商代码不存在！"));
                    return jspPage;
                }

                objName = supInfo.getShortName_();
            } else {
                CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, objCode).orElse(null);
                if (cusInfo == null) {
                    jspPage.setMessage(Lang.as("客户代码不存在！"));
                    return jspPage;
                }

                objName = cusInfo.getShortName_();
            }

            CodeNameField fd1 = new CodeNameField(search, isCP ? Lang.as("销售方") : Lang.as("购买方"), "ObjCode_");
            fd1.setNameField("ObjName_");
            search.current().setValue("ObjCode_", objCode);
            search.getBuffer().setValue("ObjCode_", objCode);
            search.current().setValue("ObjName_", objName);
            search.getBuffer().setValue("ObjName_", objName);

            DateField fd3 = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fd3.setPlaceholder("yyyy-MM-dd");
            fd3.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fd3.setRequired(true);
            // The start date defaults to one month before today, and the end date to today.
            search.current().setValue(fd3.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            DateField fd5 = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fd5.setPlaceholder("yyyy-MM-dd");
            fd5.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fd5.setRequired(true);
            search.current().setValue(fd5.getField(), new FastDate());

            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            DataRow in = search.current();
            in.setValue("IVNo_", tbNo);

            DataSet dataOut = null;
            if (tb.equals(TBType.VP.name())) {
                // VP lines come from the input-invoice detail query, anything else from the output
                // one; a failure throws.
                dataOut = FinanceServices.SvrTranCPInvoice.selectDetailCP.callLocal(this, in).elseThrow();
            } else {
                dataOut = FinanceServices.SvrTranCRInvoice.selectDetailCR.callLocal(this, in).elseThrow();
            }

            // 生成 form
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmInvoiceInfo.importDetailCRCP");
            // Cached for importDetailCRCP, which takes row values from this cache and not from the
            // posted checkboxes.
            buff.setValue("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);
            form1.addHidden("tb", tb);

            // 智能选择
            String amountStr = getRequest().getParameter("amount");
            double checkAmount = 0;
            // Same greedy pre-check as in selectBody. Example: amount 50 with rows 20, 40, 30
            // checks 20 (30 left), skips 40, checks 30 (0 left), and shows 50.
            if (!Utils.isEmpty(amountStr)) {
                double amount = Double.valueOf(amountStr);

                dataOut.first();
                while (dataOut.fetch()) {
                    if (amount >= dataOut.getDouble("Amount_")) {
                        dataOut.setValue("Check_", true);
                        amount = Utils.roundTo(amount - dataOut.getDouble("Amount_"), -2);
                        checkAmount += dataOut.getDouble("Amount_");
                    }
                }
            }

            // 表格
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 选择
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) -> {
                // Checkbox value "TBNo`It`SrcNo`SrcIt"; all four parts are needed because one
                // statement line can hold several source lines.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"",
                        dataRow.getString("TBNo_"), dataRow.getInt("It_"), dataRow.getString("SrcNo_"), dataRow.getInt("SrcIt_"));
                if (dataRow.getBoolean("Check_")) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });
            // 单号
            TBLinkField col0 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col0.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("对账日期"), "TBDate_");
            DateField col3;
            // Output invoices show the receipt date column ARDate_; any other type shows the
            // payment date column APDate_.
            if (TBType.VR.name().equals(tb)) {
                col3 = new DateField(grid, Lang.as("收款日期"), "ARDate_");
            } else {
                col3 = new DateField(grid, Lang.as("付款日期"), "APDate_");
            }
            TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
            StringField col6 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            StringField col4 = new StringField(grid, Lang.as("摘要"), "Subject_", 7);
            DescSpecField col9 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col12 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            DoubleField col13 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col14 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");
            col5.createText((dataRow, html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataRow.getDouble("Amount_")));
            });
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 7);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col0);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col9).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col5).setTable(true);
                grid.addLine().addItem(col7);
            }

            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                    Utils.formatFloat("#.##", checkAmount));
        }
        return jspPage;
    }

    /**
     * Imports the source-level lines checked in selectDetail into invoice tbNo through the input
     * or output detail import service.
     */
    public IPage importDetailCRCP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmInvoiceInfo.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            boolean isCP = TBType.VP.name().equals(getRequest().getParameter("tb"));
            // 回传的数据（明细）；
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked, returns straight to the invoice without calling a service.
            if (items == null || items.length == 0) {
                return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
            }

            // 提交时的缓存的数据；
            String selectSource = buff.getString("selectSource");
            // No cached result means the picker was not searched in this buffer, so the user must
            // search again.
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmInvoiceInfo.selectDetail");
            }

            // 合并后的数据；
            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // Example: "ST01`2`SO9`1" matches TBNo_="ST01", It_=2, SrcNo_="SO9", SrcIt_=1. A
                // value with fewer than four parts fails on the array index, and one that matches
                // nothing is skipped.
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            ServiceSign svr = null;
            if (isCP) {
                svr = FinanceServices.SvrTranCPInvoice.importDetailCP;
            } else {
                svr = FinanceServices.SvrTranCRInvoice.importDetailCR;
            }
            svr = svr.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "SelectSource", newData.json()));
            // On failure the message waits in the buffer and the user goes back to the picker; on
            // success to modify with a completion message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmInvoiceInfo.selectDetail");
            }

            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
        }
    }


    /**
     * Routes a requested function id to the method of the same name through the base class's
     * default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
