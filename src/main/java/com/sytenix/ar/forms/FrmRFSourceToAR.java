/*
 * Lists receivable payment-request lines that can still be collected for one customer up to a
 * cutoff date, and turns the ticked lines into a receipt. execute builds the search form, queries
 * the finance service for candidate lines and renders them as phone cards or a desktop grid. It
 * also injects a bank-choice dialog whose confirm button posts form2 to importTB. importTB
 * rebuilds the lines itself: it reads the last search conditions back from the per-user buffer the
 * search form is bound to, reruns the same query and matches each ticked checkbox value against
 * the result. It reports errors by storing msg in that buffer and redirecting, and execute shows
 * the message and clears it on the next render.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmCashManage", name = "请款单收款作业", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, subname = "请款单作业", parent = "TFrmPaidAR")
@Component
@Permission("acc.ar.manage")
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-29")
public class FrmRFSourceToAR extends CustomForm {

    /**
     * Provides the default currency for the receipt head when the FrmCurrencyRate menu is not
     * enabled; it is used only by importTB.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Renders the list page; every early return still hands back the partly built page carrying a
     * message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未收款的请款单进行收款作业"));
        jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
        jspPage.addScriptFile("js/FrmPaidAP.js");

        // 获取默认的银行账号
        final var tbBankInfo = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
        // Without a default bank the page stops here with the service message, before the search
        // form or the list is built.
        if (tbBankInfo.isFail()) {
            jspPage.setMessage(tbBankInfo.message());
            return jspPage;
        }
        // Only prefills the read-only bank field in the confirm dialog; the user can pick another
        // bank through the dialog, and importTB uses whatever bankName is posted.
        var bankName = tbBankInfo.dataOut().head().getString("Name_");
        jspPage.addScriptCode((html) -> {
            var remark = "<p style='padding: 0 1rem 1rem 1rem;'>" + Lang.as("注：此处选择银行, 点击确认之后将生成收款单") + "</p>";
            AbstractField input = new StringField(null, Lang.as("账户名称"), "bankName")
                    .setPlaceholder(Lang.as("请点击选择银行"))
                    .setReadonly(true)
                    .setValue(bankName)
                    .setDialog("showsaBankNameDialog");
            var finish = "<div style='margin: 0.5em;'>"
                    + "<p style='color:red;' id='checkMsg'></p>"
                    + "<button onclick=\"submitFinish('FrmRFSourceToAR.importTB','form2');\">" + Lang.as("确认") + "</button>"
                    + "</div>";
            // Emits a JavaScript assignment of the dialog markup to a variable named html; the
            // confirm button calls submitFinish with form2, the id given to form1 below, and
            // importTB expects bankName and the checkBoxName values in that same request.
            html.println(String.format("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish));
        });

        UIFooter footer = jspPage.getFooter();
        // checkBoxName is the name of every row checkbox and also the target of the footer's
        // check-all control.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        footer.addButton(Lang.as("收款完成"), "javascript:selectBank();");
        // The buffer key matches the one importTB opens, so the search fields and the msg entry
        // are shared between the two requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRFSourceToAR")) {
            jspPage.addScriptCode((html) -> html.println("trCheck();"));
            var search = new VuiForm(jspPage.getContent());
            var searchRow = new DataRow();
            search.action("FrmRFSourceToAR")
                    .buffer(buff)
                    .dataRow(searchRow)
                    .strict(false);
            // On phones the optional business and statement number fields start hidden; on desktop
            // the user can choose to show them. Customer and cutoff date are always forced
            // visible, and each client type gets its own template id.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog(), "true")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "TBDate_To").required(true)).display(ViewDisplay.强制显示.ordinal());
            // Defaults the cutoff date to today; readAll below may replace it.
            searchRow.setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("业务单号"), "SrcNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("对账单号"), "CRNo_")).display(display);
            search.loadConfig(this);
            // 执行检索
            boolean submit = search.readAll(this.getRequest(), "submit");
            // 构建数据表
            DataSet dataOut = new DataSet();
            // The id form2 must match the form name passed to submitFinish in the dialog script.
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmRFSourceToAR.importTB");
            // pc
            DataGrid grid = null;
            // 手机
            VuiChunk chunk = null;
            // Phone clients get a card per row; desktop clients get a grid. Both are bound to
            // dataOut while it is still empty and show its rows once they are appended.
            if (this.getClient().isPhone()) {
                chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut).strict(false);
                // 手机端单元块
                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                // 行1
                var tbNoBlock = new VuiBlock2101(chunk);
                // The checkbox value joins TBNo_, It_ and Amount_ with backticks; for TBNo_ X, It_
                // 2 and Amount_ 150.0 it is X`2`150.0. importTB splits on the backtick and uses
                // only the first two parts.
                tbNoBlock.slot0(blockStyle.getCheckboxIt("checkBoxName", () -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getDouble("Amount_"))));
                tbNoBlock.slot1(blockStyle.getRowString(Lang.as("请款单号"), "TBNo_").hideTitle(true).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmARCashApply.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // 行2
                var dateBlock = new VuiBlock2101(chunk);
                dateBlock.slot0(blockStyle.getRowString(Lang.as("日期"), "TBDate_"));
                dateBlock.slot1(chunkStyle.getCustomRowString(Lang.as("金额"), "Amount_", () -> String.format("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataOut.getDouble("Amount_")))));
                // 行3
                new VuiBlock1101(chunk).slot0(chunkStyle.getTBLinkField(Lang.as("对账单号"), "CRNo_", "CRIt_").row());
                // 行4
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("业务单号"), "SrcNo_"));
                // 行5
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("摘要"), "Subject_"));
                // 行6
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Desktop layout: a numbered grid with a checkbox column in the same value format
                // as the phone cards.
                grid = jspPage.createGrid(form1, dataOut);
                // 序号
                new ItField(grid);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                // Keep this value format identical to the phone card checkbox, because importTB
                // parses both the same way.
                select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />", record.getString("TBNo_"), record.getString("It_"), record.getDouble("Amount_")));
                TBLinkField tbNoCol = new TBLinkField(grid, Lang.as("请款单号"), "TBNo_");
                tbNoCol.setShortName("");
                tbNoCol.createUrl((record, url) -> {
                    url.setSite("FrmARCashApply.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, Lang.as("日期"), "TBDate_", 6);
                new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
                new StringField(grid, Lang.as("业务单号"), "SrcNo_", 6);
                new StringField(grid, Lang.as("摘要"), "Subject_", 7);
                DoubleField amountCol = new DoubleField(grid, Lang.as("金额"), "Amount_");
                // Amounts are shown with at most two decimals, using the same pattern as the
                // footer total.
                amountCol.createText((record, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_"))));
                new StringField(grid, Lang.as("备注"), "Remark_", 8);
            }

            // 提交检索但未选择客户时，返回错误信息
            if (submit && !search.dataRow().hasValue("CusCode_")) {
                // The view has already been built, so the page renders with this message and an
                // empty list.
                jspPage.setMessage(Lang.as("请选择客户进行查询！"));
                return jspPage;
            }

            // 查询请款单
            var arSign = FinanceServices.SvrARCashApply.searchRFCanToAR.callLocal(this, search.dataRow());
            // On failure the message is taken from the service's output dataset.
            if (arSign.isFail()) {
                jspPage.setMessage(arSign.dataOut().message());
                return jspPage;
            }
            // Appending fills the same dataset the cards or grid were bound to, so neither needs
            // rebinding.
            dataOut.appendDataSet(arSign.dataOut());

            // 计算总金额
            var checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_")).mapToDouble(row -> row.getDouble("Amount_")).sum();
            // 更新客户信息
            var cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The total above sums only rows the service flagged Check_; flagged amounts 100 and
            // 50 plus an unflagged 30 give 150. This loop then fills CusName_ on each row by
            // looking up its objCode in a batch customer lookup.
            while (dataOut.fetch()) {
                dataOut.setValue("CusName_", cusCache.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("objCode")));
            }
            // 隐藏域，源数据集
            form1.addHidden("selectSource", dataOut.json());
            // 设置错误消息
            String msg = jspPage.getValue(buff, "msg");
            // A message left by importTB is shown once and then cleared, so it does not reappear
            // on the next load.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 更新数据
            if (grid != null) {
                // grid is non-null only on desktop clients.
                grid.setDataSet(dataOut);
            }
            if (this.getClient().isPhone()) {
                // On phones a line break is placed before the total so it sits on its own line in
                // the footer.
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // The element with id summary starts at the Check_ total computed above.
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", checkAmout));
        }

        return jspPage;
    }

    /**
     * Builds and posts a receipt from the ticked lines. Every check before the service call stores
     * a message under msg in the FrmRFSourceToAR buffer and redirects back to the list; on success
     * the message goes to the TFrmPaidAR buffer and the request redirects there.
     */
    public IPage importTB() throws TBNoNotFindException, ServiceExecuteException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRFSourceToAR");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR")) {
            // 按最近一次的查询条件重新读取请款单
            DataRow searchRow = new DataRow();
            // Only non-empty buffered values are copied, so blank criteria are left out of the
            // query instead of being sent as empty strings.
            for (String field : new String[] { "SearchText_", "CusCode_", "TBDate_To", "SrcNo_", "CRNo_" }) {
                String value = buff.getString(field);
                if (!Utils.isEmpty(value)) {
                    searchRow.setValue(field, value);
                }
            }
            // Reruns the query that built the list, so ticked lines are matched against fresh
            // service data rather than the selectSource JSON posted with the form.
            var arSign = FinanceServices.SvrARCashApply.searchRFCanToAR.callLocal(this, searchRow);
            if (arSign.isFail()) {
                buff.setValue("msg", arSign.dataOut().message());
                return new RedirectPage(this, "FrmRFSourceToAR");
            }
            DataSet ds = arSign.dataOut();
            // A query that returns no rows leaves nothing to match the ticked lines against.
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmRFSourceToAR");
            }

            String bankName = this.getRequest().getParameter("bankName");
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", Lang.as("请选择银行！"));
                return new RedirectPage(this, "FrmRFSourceToAR");
            }

            // 获取请求参数
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmRFSourceToAR");
            }

            // 客户代码
            String cusCode = buff.getString("CusCode_");
            // The customer comes from the buffered search, not from the ticked rows, so all
            // receipt lines are posted under that single customer.
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, "FrmRFSourceToAR");
            }

            // 构建数据集
            DataSet dsAR = new DataSet();
            DataRow head = dsAR.head();
            head.setValue("Final_", 0);

            // 设置信息
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            head.setValue("SalesMode_", 0);
            // 是否国际收支
            head.setValue("IsBE_", false);
            // 客户账号
            head.setValue("ObjCode_", cusCode);
            // 客户全称
            head.setValue("ObjName_", cusInfo.getName_());
            // 设置币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // With the FrmCurrencyRate menu enabled, the customer's own currency is used;
                // otherwise the system default currency.
                head.setValue("Currency_", cusInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The rate falls back to 1.0 when no currency head exists for the chosen code.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(e -> e.getNewRate_()).orElse(1.0));
            // 业务员账号
            head.setValue("SalesCode_", getUserCode());
            head.setValue("BankName_", bankName);
            // 立即生效
            head.setValue("Offset_", true);
            // 日期
            head.setValue("TBDate_", new FastDate());

            // 设置到期日期
            head.setValue("DueDate_", new FastDate());
            // 已结算
            head.setValue("OffsetStatus_", true);
            // Field names copied from each matched request line onto its receipt line.
            String[] files = {"Subject_", "CRNo_", "CRIt_", "BankAccount_", "BankNo_", "BankName_", "BankTradeNo_", "SrcNo_"};
            double billAmount = 0.0;
            double totalAmount = 0.0;
            // Each ticked value is located by request number and line number; a value that no
            // longer matches a returned line is skipped without any message.
            for (String item : items) {
                String[] split = item.split("`");
                // It为请款单里面的序号
                if (ds.locate("TBNo_;It_", split[0], split[1])) {
                    dsAR.append();
                    dsAR.copyRecord(ds.current(), files);
                    // 如果有业务单号，使用开票金额，否则使用金额
                    boolean hasSrc = ds.current().hasValue("SrcNo_");
                    // A line with SrcNo_ carries its amount as BillAmount_ and a line without it
                    // as Amount_. For a line of 100 with SrcNo_ and one of 40 without, billAmount
                    // becomes 100 and totalAmount 140.
                    dsAR.setValue(hasSrc ? "BillAmount_" : "Amount_", ds.getDouble("Amount_"));
                    // RFNo_ and RFIt_ tie each receipt line back to the request line it came from.
                    dsAR.setValue("RFNo_", split[0]).setValue("RFIt_", split[1]);
                    billAmount += dsAR.getDouble("BillAmount_");
                    totalAmount += ds.getDouble("Amount_");
                }
            }
            // 金额
            head.setValue("Amount_", totalAmount);
            // 摘要
            head.setValue("Subject_", Lang.as("请款单收款"));
            // 原币金额
            head.setValue("OriAmount_", totalAmount);

            // 如果有业务明细单号
            if (billAmount > 0) {
                // When any line had a business number, a summary line holding the summed
                // BillAmount_ is inserted at index 0. In the example above, the receipt gets a 100
                // summary line followed by the two detail lines.
                DataRow dataRow = new DataRow();
                // 金额
                dataRow.setValue("Amount_", billAmount);
                // 摘要
                dataRow.setValue("Subject_", Lang.as("请款单收款"));
                dsAR.records().add(0, dataRow);
            }

            // 重新编排序号
            dsAR.first();
            // Renumbers It_ after that insertion, so the numbering follows the final record order
            // with the summary line first.
            while (dsAR.fetch()) {
                dsAR.setValue("It_", dsAR.recNo());
            }

            // 发起请求
            DataRow headOut = FinanceServices.SvrARCashApply.selectSourceToAR
                    .callLocal(this, dsAR)
                    .getHeadOutElseThrow();

            // The success message is written to the TFrmPaidAR buffer because the redirect lands
            // on that page, not on this one.
            buff2.setValue("msg", String.format(Lang.as("生成收款单：[%s]"), headOut.getString("TBNo_")));
            // 跳转到收款单主页
            return new RedirectPage(this, "TFrmPaidAR");
        }
    }

    /**
     * funcId dispatch is left to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
