/*
 * Lists the invoice requests that downstream customers raise, shows one request with its lines,
 * and lets the user accept it, reject it, edit its remark, attach files and turn it into a draft
 * sales invoice. execute reads search conditions, calls the search service, and renders a phone
 * card list or a desktop grid with an amount total. detail loads one request through the download
 * service and picks its buttons from the document status and the apply status. The buttons and
 * links lead to updateApplyStatus, updateRemark, createVR and the upload actions. These actions
 * share a per-user buffer named after the class plus ".detail": they take tbNo from it and leave a
 * "msg" there, which detail shows once after the redirect.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.accounting.entity.InvoiceApplyHEntity;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

/**
 * Page class for the request list. Each public method that returns IPage serves as one action of
 * the form, and the suffixes such as ".detail" used in URLs below name those actions.
 */
@Webform(module = "FrmARManage", name = "销项发票申请审核", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-03-26")
public class FrmCRInvoiceApply extends CustomForm {

    /**
     * Builds the list page. It seeds the search defaults, lets the buffer and the request override
     * them, queries the service, and renders rows according to the client type.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 帮助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看下游客户发起的发票申请列表"));

        // 右键快捷窗格
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("FrmInvoiceInfo").setName(Lang.as("发票资料维护"));

        // The buffer is keyed by user and the class's simple name, so search conditions and the
        // one-shot "msg" persist across visits to this list for the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCRInvoiceApply.class.getSimpleName())) {

            // 设置默认值
            DataRow current = new DataRow();
            // Defaults cover the first day of the current month through today, and Status_ starts
            // as "-2". These values are set on the row before the buffer and the request are read
            // below.
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmCRInvoiceApply.class.getSimpleName());

            SsrFormStyleDefault style = search.defaultStyle();
            int display;
            // On phones the optional search fields start hidden and a separate template id is
            // used. On PC they are shown as selectable.
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("申请单号"), "TBNo_")).display(display);
            // The date range is the only condition forced visible, and it is required. Input must
            // match four-digit year, two-digit month and two-digit day.
            search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "ObjCode_",
                    new String[]{DialogConfig.showCusDialog(), "true"}).readonly(true)).display(display);
            // The empty key means no apply-status filter. Keys "0" to "4" are sent to the search
            // service as they stand, each labelled with the enum constant's name.
            search.addBlock(style.getString(Lang.as("申请状态"), "ApplyStatus_")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", InvoiceApplyHEntity.ApplyStatus.未接收.name())
                    .toMap("1", InvoiceApplyHEntity.ApplyStatus.已接收.name())
                    .toMap("2", InvoiceApplyHEntity.ApplyStatus.审核中.name())
                    .toMap("3", InvoiceApplyHEntity.ApplyStatus.已开票.name())
                    .toMap("4", InvoiceApplyHEntity.ApplyStatus.已拒绝.name())).display(display);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap(TBStatusEnum.statusMap)).display(display);

            // loadConfig adds any configured extra search fields. Non-strict mode tolerates fields
            // the row lacks, and readAll fills the row from the request when "submit" is present.
            search.loadConfig(this);// 将查询字段添加进来
            search.strict(false);
            search.readAll(this.getRequest(), "submit");
            // On service failure the page shows the service message and returns without a list or
            // totals.
            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The device check here goes through getClient(), while the template choice above used
            // this.isPhone().
            if (this.getClient().isPhone()) {
                if (!dataOut.eof()) {
                    // The status text formatter is attached only when rows exist. Its output
                    // becomes the prefix of the number link in the first card line.
                    dataOut.fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                }

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone cards load 50 records per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // 申请单号
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getIt());
                // The lambda reads dataOut's current record, so it depends on the chunk moving the
                // cursor onto each record as that card is rendered.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCRInvoiceApply.detail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    // The link text is the formatted status followed by the number, and the link
                    // points to the detail action with tbNo set.
                    return new UIUrl(null).setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_")).setHref(url.getUrl()).toString();
                }));

                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                line2.slot1(chunkStyle.getNumber(Lang.as("管理编号"), "ManageNo_"));
                line2.slot2(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("发票编号"), "InvoiceNo_"));
                // The customer name links to the CusInfo page, passing the row's ObjCode_ as code.
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("客户简称"), "ObjName_").url(() -> String.format("CusInfo?code=%s", dataOut.getString("ObjCode_"))));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                // Desktop rendering uses a grid bound to the same dataset, with a row-number
                // column first.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 申请单号
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("申请单号"), "TBNo_", "Status_");
                // An empty short name hides the column's short caption. Each number opens the
                // detail action for its own TBNo_.
                col1.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmCRInvoiceApply.detail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // 发票编号
                new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);
                // 客户
                CusField col5 = new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                col5.setAlign("center");
                // 申请状态
                StringField col10 = new StringField(grid, Lang.as("接收状态"), "ApplyStatus_", 3);
                col10.createText((row, html) -> html.print(row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name()));
                // The voided rule: for a voided document the cell reads 已作废 unless the request was
                // rejected. For example, 已接收 on a voided document prints 已作废, and 已拒绝 on a voided
                // document stays 已拒绝.
                col10.createText((row, html) -> {
                    String text = row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name();
                    text = row.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废 ? (text.equals(InvoiceApplyHEntity.ApplyStatus.已拒绝.name()) ? text : Lang.as("已作废")) : text;
                    html.print(text);
                });
                col10.setAlign("center");
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                // 金额
                DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "Amount_");
                col7.setAlign("center");
                // 发票单号
                StringField col8 = new StringField(grid, Lang.as("发票单号"), "IVNo_", 4);
                // The invoice number opens the invoice maintenance form for that number in a new
                // tab.
                col8.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmInvoiceInfo.modify").putParam("tbNo", record.getString("IVNo_"));
                    url.putParam("tbNo", record.getString("IVNo_")).setTarget("_blank");
                });
                col8.setAlign("center");
                // 管理编号
                StringField col16 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                col16.setAlign("center");
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // The check runs before each line is output. The remark line shows only when the
                // current record's Remark_ is non-empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // Totals are computed over every record in dataOut. Tax_ is summed too, but only the
            // Amount_ total is displayed in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));

            StrongItem item = new StrongItem(section3).setName(Lang.as("总金额"));
            item.setValue(sum.getDouble("Amount_"));

            // The message left by an earlier action is shown once and then blanked, so a refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Shows one request. tbNo comes through getValue with the detail buffer, so the other actions
     * can redirect here without a parameter and still land on the same request.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("详请"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCRInvoiceApply.class.getSimpleName() + ".detail")) {
            // If no number is available, the page shows only a message and does not call the
            // service.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // The download service returns the request header in head() and its lines as records.
            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Both statuses are read once here. They decide the field states and buttons below and
            // are captured by the status lambda.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            InvoiceApplyHEntity.ApplyStatus apStatus = dataOut.head().getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class);

            UIFormHorizontal search = jspPage.createSearch(buff);
            // A voided request gets the "modify" CSS class on the form.
            if (status == TBStatusEnum.已作废)
                search.setCssClass("modify");
            search.setId("search");
            new StringField(search, Lang.as("单据状态"), "Status").setHidden(true);
            new StringField(search, Lang.as("申请单号"), "TBNo_").setReadonly(true);
            StringField fdTB = new StringField(search, Lang.as("接收状态"), "ApplyStatus_");
            // This applies the same voided rule as the list grid, using the captured header values
            // instead of the row.
            fdTB.createText((row, html) -> {
                String text = apStatus.name();
                text = status == TBStatusEnum.已作废 ? (text.equals(InvoiceApplyHEntity.ApplyStatus.已拒绝.name()) ? text : Lang.as("已作废")) : text;
                html.print(text);
            });

            fdTB.setReadonly(true);
            new CodeNameField(search, Lang.as("申请客户"), "ObjCode_").setNameField("ObjName_").setReadonly(true);
            new StringField(search, Lang.as("申请日期"), "TBDate_").setReadonly(true);
            new DoubleField(search, Lang.as("申请金额"), "Amount_").setReadonly(true);
            new StringField(search, Lang.as("发票编号"), "InvoiceNo_").setReadonly(true);
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setReadonly(true);
            new DoubleField(search, Lang.as("税金"), "Tax_").setReadonly(true);
            new StringField(search, Lang.as("发票单号"), "IVNo_").setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
            // The remark can be edited only while the request is still 未接收.
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(apStatus != InvoiceApplyHEntity.ApplyStatus.未接收);

            // A voided request gets no save button. For 未接收, the save is a plain button that calls
            // saveTran with updateRemark, and the script from modifyDocument-7.js handles the
            // post.
            if (status != TBStatusEnum.已作废) {
                if (apStatus != InvoiceApplyHEntity.ApplyStatus.未接收) {
                    new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save").setCSSClass_phone("revoke");
                } else {
                    ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                    bt0.setType("button").setOnclick("saveTran('FrmCRInvoiceApply.updateRemark',this)");
                }
            }
            // The request is read first and the downloaded header is applied after it, so the
            // header's values are what the form displays.
            search.readAll();
            search.setRecord(dataOut.head());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            // 脚本代码
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                // initTran receives the user's auto-save interval from the TranAutoSave option.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // refuse() opens a message dialog whose content is copied from the hidden #refuse
            // block, sized to that block's height plus 70 pixels, with the dialog's own buttons
            // hidden.
            jspPage.addScriptFunction(html -> {
                // 申请拒绝
                html.println("function refuse() {var box = new MessageDialog(\"%s\");", Lang.as("申请拒绝："));
                html.println("var box = new MessageDialog(\"%s\");box.content = $(\"#refuse\").html();", Lang.as("申请拒绝："));
                html.println("box.height = $(\"#refuse\").height() + 70;box.showButton = false;");
                html.println("box.showButton = false;box.show();box.focus(\"subject\");}");
            });

            // The hidden form posts the ordinal of 已拒绝 as status, plus the typed remark, to
            // updateApplyStatus. It sends no tbNo, so the number comes from the detail buffer.
            jspPage.appendContent(html -> {
                html.println("<div id='refuse' style='display: none;'>");
                html.println("<form method='post' action='FrmCRInvoiceApply.updateApplyStatus'>");
                html.println("<input type='hidden' id='status' name='status' value='%s'>", InvoiceApplyHEntity.ApplyStatus.已拒绝.ordinal());
                html.println("<div>%s<input placeholder='%s' type='text' name='remark'></div>", Lang.as("备注："), Lang.as("在此输入拒绝备注"));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='refuse'>%s</button>", Lang.as("确定"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            UIForm acForm = new UIForm(jspPage.getContent());

            // Phone layout renders each request line as a card inside the form. Desktop uses a
            // grid instead.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                // 行号
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                // The source number cell links to the source document and line through SrcNo_ and
                // SrcIt_.
                block1.slot1(style2.getCustomString("", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));

                // 摘要
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));

                // 品名规格
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style2.getDescSpecField(dataOut, Lang.as("品名规格："), "descSpec", "PartCode_"));

                // 数量/单价
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getString(Lang.as("单位"), "Unit_"));
                block5.slot1(style1.getNumber(Lang.as("数量"), "Num_"));
                block5.slot2(style1.getNumber(Lang.as("单价"), "OriUP_"));

                // 申请金额/税金
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style1.getNumber(Lang.as("申请金额"), "Amount_"));
                block4.slot1(style1.getNumber(Lang.as("税金"), "Tax_"));

                // 对账单号/对方结帐单号
                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                // The receivable statement number links to its statement line through CRNo_ and
                // CRIt_.
                block6.slot0(style2.getCustomString(Lang.as("应收对账单号"), "CRNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));
                block6.slot1(style1.getString(Lang.as("对方结账单号"), "CPNo_"));

                // 备注
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The page size of 10000 keeps all request lines on a single grid page.
                grid.getPages().setPageSize(10000);
                new StringField(grid, Lang.as("序"), "It_", 3);
                // 业务单号
                TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                col2.setShortName("");
                new StringField(grid, Lang.as("摘要"), "Subject_", 12);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("数量"), "Num_");
                new DoubleField(grid, Lang.as("单价"), "OriUP_");
                new DoubleField(grid, Lang.as("申请金额"), "Amount_");
                new TBLinkField(grid, Lang.as("应收对账单号"), "CRNo_", "CRIt_");
                new StringField(grid, Lang.as("对方结账单号"), "CPNo_", 4);
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("税金"), "Tax_");
                new StringField(grid, Lang.as("备注"), "Remark_", 12);
            }

            // 帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("查看下游客户发起的发票申请明细，接收状态为开票进度，点击生成发票可生成销项发票草稿"));

            // 右键快捷窗格
            UISheetUrl section = new UISheetUrl(toolbar);
            // The attachment link passes the number and the document status ordinal, and opens in
            // a new tab.
            section.addUrl().setSite("FrmCRInvoiceApply.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");

            if (status != TBStatusEnum.已作废) {
                // 接收申请
                if (apStatus == InvoiceApplyHEntity.ApplyStatus.未接收) {//申请状态为未接收时，才能点击 接收申请 按钮
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCRInvoiceApply.updateApplyStatus");
                    url.putParam("status", "" + InvoiceApplyHEntity.ApplyStatus.已接收.ordinal()).putParam("tbNo", tbNo);
                    footer.addButton(Lang.as("接收申请"), url.getUrl());
                }

                // 拒绝申请
                if (apStatus == InvoiceApplyHEntity.ApplyStatus.未接收) {
                    footer.addButton(Lang.as("拒绝申请"), "javascript:refuse()");
                }

                // 登记销项发票
                if (apStatus != InvoiceApplyHEntity.ApplyStatus.未接收 && apStatus != InvoiceApplyHEntity.ApplyStatus.已拒绝) {//申请状态
                    if (!dataOut.head().hasValue("IVNo_")) {
                        UrlRecord url = new UrlRecord();
                        // createVR gets no tbNo parameter and reads the number from the detail
                        // buffer.
                        url.setSite("FrmCRInvoiceApply.createVR").setTarget("_blank");
                        footer.addButton(Lang.as("登记销项发票"), url.getUrl());
                    } else {
                        section.addUrl().setSite("FrmInvoiceInfo.modify").putParam("tbNo", dataOut.head().getString("IVNo_")).setName(Lang.as("查看发票")).setTarget("_blank");
                    }
                }
            }

            // Messages left by updateApplyStatus or createVR are shown once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage uploadFile() {
        // Attachment handling goes to the shared upload form, with this class as the form id, two
        // menu path entries back to the list and the detail, and photo capture off.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath(FrmCRInvoiceApply.class.getSimpleName(), Lang.as("发票接收"));
        build.addMenuPath(FrmCRInvoiceApply.class.getSimpleName() + ".detail", Lang.as("修改发票接收"));
        build.setFormId(FrmCRInvoiceApply.class.getSimpleName());
        build.isNewStatusEnum();
        build.setPhotograph(false);
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        // It uses the same form id as uploadFile, so uploads land under the same attachment set.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(FrmCRInvoiceApply.class.getSimpleName());
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        // Deletion uses the same form id, so it acts on the attachments listed by uploadFile.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId(FrmCRInvoiceApply.class.getSimpleName());
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * 修改备注
     */
    public IPage updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        // The "data" parameter is JSON from saveTran, and its head carries TBNo_ and Remark_.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCRInvoiceApply.class.getSimpleName() + ".detail")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Without a number, the result message is written straight to the response and null is
            // returned, so no page is rendered.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // Loads the request entity by number and updates only its remark.
            EntityOne<InvoiceApplyHEntity> open = EntityOne.open(this, InvoiceApplyHEntity.class, tbNo);
            open.update(item -> item.setRemark_(dataSet.head().getString("Remark_")));

            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            // Answers the script with a JSON result that flags success.
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * 申请状态修改
     */
    public IPage updateApplyStatus() {
        // Changes the apply status through the service, then redirects back to detail with the
        // outcome left in the buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCRInvoiceApply.class.getSimpleName() + ".detail")) {
            // tbNo and status come through getValue with the detail buffer. The remark comes only
            // from the request, as sent by the refuse form.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String status = jspPage.getValue(buff, "status");
            String remark = getRequest().getParameter("remark");

            // A missing number leaves an error message in the buffer and goes back to detail.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("单号不能为空"));
                return new RedirectPage(this, FrmCRInvoiceApply.class.getSimpleName() + ".detail");
            }
            // Status is passed on as the ordinal string it arrived as. A remark is added only when
            // one was given, so an accept with no remark sends none.
            DataRow in = DataRow.of("ApplyStatus_", status, "TBNo_", tbNo);
            if (!Utils.isEmpty(remark))
                in.setValue("Remark_", remark);

            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.updateApplyStatus.callLocal(this, in);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", InvoiceApplyHEntity.ApplyStatus.values()[Integer.valueOf(status)].name());
            return new RedirectPage(this, FrmCRInvoiceApply.class.getSimpleName() + ".detail");
        }
    }

    /**
     * 生成销项发票
     */
    public IPage createVR() throws IOException {
        // Creates a sales invoice from the request. The detail buffer supplies the number and
        // receives any errors, and the invoice form's buffer receives the success message.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCRInvoiceApply.class.getSimpleName() + ".detail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "FrmInvoiceInfo.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // Reloads the request so that the invoice is built from current data.
            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmCRInvoiceApply.class.getSimpleName() + ".detail");
            }
			DataSet ds = svr.dataOut();

			//根据发票申请主表生成发票主表
            DataSet dataIn = new DataSet();
            // The invoice header takes customer, tax rate and remark from the request, is typed
            // VR, and records the request number in IFNo_.
            dataIn.head().copyValues(ds.head(), "ObjCode_", "ObjName_", "TaxRate_", "Remark_");
            dataIn.head().setValue("TB_", TBType.VR.name()).setValue("IFNo_", tbNo);
            // Every request line is appended as an invoice line.
            dataIn.appendDataSet(ds);//根据发票申请子表生成发票子表

            // On failure the invoice service's message goes back to detail, and the request is not
            // updated.
            ServiceSign svr2 = FinanceServices.SvrInvoiceInfo.createVRVP.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, FrmCRInvoiceApply.class.getSimpleName() + ".detail");
            }
            // The new invoice number is stored in the request's IVNo_. From then on detail shows
            // the view-invoice link instead of the register button.
            String vrNo = svr2.dataOut().head().getString("TBNo_");//获取单号并更新
            EntityOne<InvoiceApplyHEntity> open = EntityOne.open(this, InvoiceApplyHEntity.class, tbNo);
            open.update(item -> item.setIVNo_(vrNo));

            // The message is placed in the invoice form's buffer because the redirect lands there,
            // opened on the new invoice number.
            buff2.setValue("msg", String.format(Lang.as("生成销项发票：[%s]"), vrNo));
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", vrNo);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
