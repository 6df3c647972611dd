/*
 * Serves the web pages that list business documents waiting to be turned into accounting vouchers,
 * and handles the actions taken on them. The three list pages (execute, execute_cus, execute_sup)
 * share one flow: they seed a default filter row, let VuiForm merge the request and buffer into
 * it, query SvrSourceRecords.search, and render the rows. They then add footer buttons that depend
 * on the voucher state filter. When an "opera" parameter arrives, they turn the checked boxes into
 * a DataSet and dispatch it to a SvrTBToACC service. The details page shows the document, its
 * template rows and an editable draft, and its helper actions call a service and redirect back.
 * State between requests lives in per-user MemoryBuffers keyed by page name: an action writes
 * "msg" (and sometimes "state_"), and the next render shows the message once and clears it.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity.RuleEnum;
import site.diteng.common.accounting.entity.AcSourceDataEntity.StateEnum;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMonthAccNo;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a menu form under module TAcc and guarded by the acc.data.report2 permission. The
 * Spring prototype scope makes every lookup of this bean create a new instance. Each public method
 * returning IPage is a page or action addressed as "FrmSourceRecords.<method>". Bare
 * "FrmSourceRecords" addresses execute, the default page.
 */
@Webform(module = "TAcc", name = "待抛转业务凭证", group = MenuGroupEnum.日常操作)
@Description("")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "周明", name = "吴刚", date = "2024-04-17")
public class FrmSourceRecords extends CustomForm {

    // 凭证操作代码
    private static final String 批次抛转 = "0";
    /**
     * These operation codes travel from the footer buttons' javascript (cancelAlter or
     * updateStatus) back as the "opera" request parameter, where the list handlers compare them
     * with equals. Any code that is not 批次抛转, 撤销抛转 or 重新抛转 is treated as a plain state update.
     */
    private static final String 撤销抛转 = "1";
    /**
     * In a state update, only this code maps to StateEnum.不需要抛转. Every other code that reaches
     * that branch, including 待抛转 ("3"), maps to StateEnum.待抛转.
     */
    private static final String 不需要抛转 = "2";
    private static final String 待抛转 = "3";
    /**
     * For this code the handler writes the same value into the head field ToAcc_ a second time,
     * just before calling remodifyToAcc.
     */
    private static final String 重新抛转 = "4";

    /**
     * Injected server settings. Their isFplOriginal and isCspOriginal checks pick the default
     * document category (tbType) that each list page starts with.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Runs when the form is reached by redirect. It copies each filter parameter present in the
     * request into the buffer that execute reads, then sends the browser to execute. A parameter
     * that is absent or empty leaves the earlier buffered value in place, so filters not passed
     * keep their last value.
     */
    @Override
    public IPage redirectPage() {
        // The simple class name is both the buffer key and the redirect target. It must match the
        // key execute opens ("FrmSourceRecords"), or the copied filters would land in a buffer
        // nobody reads.
        String key = FrmSourceRecords.class.getSimpleName();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            String tbType = getRequest().getParameter("tbType");
            if (Utils.isNotEmpty(tbType)) {
                buff.setValue("tbType", tbType);
            }
            String tbNo = getRequest().getParameter("tb_no_");
            if (Utils.isNotEmpty(tbNo)) {
                buff.setValue("tb_no_", tbNo);
            }
            // 单据状态
            String tbState = getRequest().getParameter("tb_state_");
            if (Utils.isNotEmpty(tbState)) {
                buff.setValue("tb_state_", tbState);
            }
            // 抛转状态
            String state = getRequest().getParameter("state_");
            if (Utils.isNotEmpty(state)) {
                buff.setValue("state_", state);
            }
            String tbDateFrom = getRequest().getParameter("tb_date_from");
            if (Utils.isNotEmpty(tbDateFrom)) {
                buff.setValue("tb_date_from", tbDateFrom);
            }
            String tbDateTo = getRequest().getParameter("tb_date_to");
            if (Utils.isNotEmpty(tbDateTo)) {
                buff.setValue("tb_date_to", tbDateTo);
            }
        }
        // The try block has already closed the buffer at this point. Only then is the redirect
        // built, sending the browser to execute, whose search form reads the values stored above.
        return new RedirectPage(this, key);

    }

    /**
     * Main list page. It builds the search form, queries the rows, renders them as mobile chunks
     * or a desktop grid, and adds summary and footer buttons. If the request carries "opera", it
     * applies that action to the checked rows and redirects back to itself. The page object is
     * built first so that an empty selection can return it with a message instead of redirecting.
     */
    @Submenu(order = 0, subname = "查询", parent = "")
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbter = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbter);
        section.addLine(Lang.as("生效单据手动进行抛转生成会计凭证"));
        // 添加查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            // source_page_main and SelectTbTypeDialog come from TWebTossAcc-2.js, so the script
            // file must be added before these calls run in the browser. The tbType block below
            // opens its dialog through the selectTbTypeDialog variable declared here.
            jspPage.addScriptCode(con -> con.println("source_page_main();"));
            jspPage.addScriptFunction(con -> {
                con.println("var tbTypeHTML = '';");
                con.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });

            // Defaults for the first visit: today's date range, documents in state 生效, and
            // vouchers in state 待抛转. search.readAll later lays the submitted or buffered values
            // over this row. Because it is the same row, whatever the search form ends up with is
            // exactly what the service receives.
            DataRow current = new DataRow();
            // The default category depends on the server flavour: "TC" for one, TBType.BY's name
            // for the other, and "BC" otherwise. The checks run in this order, so a server
            // reporting both flags gets "TC".
            if (serverConfig.isFplOriginal()) {
                current.setValue("tbType", "TC");
            } else if (serverConfig.isCspOriginal()) {
                current.setValue("tbType", TBType.BY.name());
            } else {
                current.setValue("tbType", "BC");
            }
            current.setValue("tb_date_from", new FastDate());
            current.setValue("tb_date_to", new FastDate());
            current.setValue("tb_state_", TbStateEnum.生效);
            current.setValue("state_", StateEnum.待抛转);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmSourceRecords.class.getSimpleName());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);

            // Phones use one template and hide the optional filters by default. Other clients
            // switch to the "_pc" template, where those filters are optional to show. The date
            // range and the rule filter are forced visible in both cases, because the search needs
            // them.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmSourceRecords.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmSourceRecords.class.getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            search.addBlock(style.getString(Lang.as("单据类别"), "tbType")
                    .dialog("selectTbTypeDialog.show"));
            search.addBlock(style.getNumber(Lang.as("单据状态"), "tb_state_")
                    .toList(TbStateEnum.values())).display(display);
            search.addBlock(style.getNumber(Lang.as("凭证状态"), "state_")
                    .toList(StateEnum.values())).display(display);
            // Both ends of the range must match four digits, dash, two digits, dash, two digits,
            // and are required, so an empty or malformed date is rejected by the form before the
            // service is called.
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "tb_date_from", "tb_date_to")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getNumber(Lang.as("抛转规则"), "rule_")
                    .toList(RuleEnum.values())).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName(Lang.as("凭证类型"), "source_class_", new String[]{"showSourceClassDialog"})).display(display);
            // The blocks must all be added before loadConfig and readAll. readAll fills the
            // blocks' fields into current, and it only acts when the "submit" parameter is
            // present.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取当前数据
            ServiceSign svr = FinanceServices.SvrSourceRecords.search.callLocal(this, current);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }

            StateEnum toAcc = current.getEnum("state_", StateEnum.class);
            UIForm form4 = new UIForm(jspPage.getContent());
            // 需要提交的表单
            form4.setId("toAcc_form");
            form4.addHidden("source_page_", "FrmSourceRecords");
            var dataOut = svr.dataOut();
            // True only when the rule filter is 按单据类型生成汇总凭证 and the state filter is 已抛转. In that
            // case each row is a summary voucher keyed by acc_no_ and the checkboxes are named
            // accNos. In every other combination, for example the same rule with 待抛转, rows are
            // single documents and the checkboxes are named tbNos.
            boolean type = ((current.getEnum("rule_", RuleEnum.class) == RuleEnum.按单据类型生成汇总凭证) //
                    && toAcc == StateEnum.已抛转);

            // 判断是否显示
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form4);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style1 = chunk.<SsrBlockStyleDefault>defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                if (type) {
                    // The checkbox value is "source_class_`acc_no_". For example, class C1 and
                    // voucher V9 give "C1`V9", which the handler splits on the backquote into
                    // arr[0] = "C1" and arr[1] = "V9".
                    block11.slot0(style1.getCheckboxIt("accNos", () -> {
                        return String.format("%s`%s", dataOut.getString("source_class_"), dataOut.getString("acc_no_"));
                    }));

                    block11.slot1(style1.getRowString(Lang.as("单别"), "tb_").hideTitle(true));
                    // 按钮
                    block11.slot2(style1.getOpera(() -> {
                        var url = new UrlRecord();

                        var uiUrl = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("acc_no_", dataOut.getString("acc_no_"));
                        url.setSite("javascript:submitForm(\"toAcc_form\",\"\",\"%s\")", uiUrl.getHref());
                        return url.getUrl();

                    }));
                } else {
                    // Document rows encode three parts, "source_class_`tb_no_`tb_date_". The
                    // handler relies on this order when it reads arr[0], arr[1] and arr[2].
                    block11.slot0(style1.getCheckboxIt("tbNos", () -> {
                        return String.format("%s`%s`%s", dataOut.getString("source_class_"),
                                dataOut.getString("tb_no_"), dataOut.getFastDate("tb_date_"));
                    }));
                    block11.slot1(style1.getRowString(Lang.as("凭证类型"), "source_title_"));
                    block11.slot2(style1.getOpera(() -> {
                        var url = new UrlRecord();

                        var uiUrl = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("source_class_", dataOut.getString("source_class_"))
                                .putParam("tb_no_", dataOut.getString("tb_no_"));
                        url.setSite("javascript:submitForm(\"toAcc_form\",\"\",\"%s\")", uiUrl.getHref());
                        return url.getUrl();
                    }));
                }

                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkCommonStyle.getCustomRowString(Lang.as("单据编号"), "tb_no_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "tb_no_");
                }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // Summary voucher rows carry their summary in Desc_, while document rows use
                // subject_.
                block3.slot0(style1.getRowString(Lang.as("摘要"), type ? "Desc_" : "subject_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // Summary voucher rows have no single document date, so the date slot is filled
                // only for document rows.
                if (!type) {
                    block4.slot0(style1.getRowString(Lang.as("日期"), "tb_date_"));
                }
                block4.slot1(style1.getRowNumber(Lang.as("抛转否"), "state_")
                        .toList(StateEnum.values()));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowNumber(Lang.as("金额"), "amount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style1.getRowString(Lang.as("备注"), "remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(form4, svr.dataOut());
                // A page size of 3000 keeps up to that many rows on one page, so check-all and the
                // selected-amount total cover the whole result unless it is larger.
                grid.getPages().setPageSize(3000);

                // 抛转规则默认按单生成凭证
                if (!current.hasValue("rule_")) {
                    current.setValue("rule_", RuleEnum.按单生成凭证);
                }
                ItField it = new ItField(grid);
                AbstractField a1 = null;
                RadioField r1 = null;

                OperaField o1 = null;
                if (type) {
                    a1 = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    a1.createText(((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"accNos\" value=\"%s`%s\"/>", //
                                ds.getString("source_class_"), ds.getString("acc_no_"));
                    }));
                    new StringField(grid, Lang.as("单别"), "tb_", 4).setShortName("");
                    var s4 = new StringField(grid, Lang.as("会计凭证单号"), "acc_no_", 6);
                    s4.createUrl((ds, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        // The voucher link opens TFrmAccBook.modify in its own named window,
                        // passing the voucher number with "-1" appended as tbNo.
                        url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });
                    new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                    r1 = new RadioField(grid, Lang.as("抛转否"), "state_", 4);
                    r1.add(StateEnum.values());
                    new DoubleField(grid, Lang.as("金额"), "amount_", 6);
                    new StringField(grid, Lang.as("备注"), "remark_", 8);
                    o1 = new OperaField(grid, Lang.as("操作"), 2);
                    o1.setValue(Lang.as("内容"));
                    o1.setShortName("");
                    // This link posts toAcc_form to details with only acc_no_, so details runs in
                    // voucher mode: the draft is read by acc_no_ and is read-only.
                    o1.createUrl((ds, url) -> {
                        var uiUrl = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("acc_no_", ds.getString("acc_no_"));
                        url.setSite("javascript:submitForm('toAcc_form','','%s')", uiUrl.getHref());
                    });
                } else {
                    a1 = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    a1.createText(((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s`%s\"/>", //
                                ds.getString("source_class_"), ds.getString("tb_no_"), ds.getFastDate("tb_date_"));
                    }));
                    new StringField(grid, Lang.as("凭证类型"), "source_title_", 4);
                    new StringField(grid, Lang.as("日期"), "tb_date_", 6);
                    new TBLinkField(grid, Lang.as("单据编号"), "tb_no_");
                    RadioField field1 = new RadioField(grid, Lang.as("单据状态"), "tb_state_", 4);
                    field1.add(TbStateEnum.values());
                    new StringField(grid, Lang.as("摘要"), "subject_", 8);
                    r1 = new RadioField(grid, Lang.as("抛转否"), "state_", 4);
                    r1.add(StateEnum.values());
                    // The voucher number column appears only when the list shows 已抛转 rows, since
                    // only those rows have a voucher to link to.
                    if (toAcc == StateEnum.已抛转) {
                        var s4 = new StringField(grid, Lang.as("会计凭证单号"), "acc_no_", 6);
                        s4.createUrl((ds, url) -> {
                            url.setSite("TFrmAccBook.modify");
                            url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                            url.setTarget("TFrmAccBook.modify");
                        });
                    }
                    new DoubleField(grid, Lang.as("金额"), "amount_", 6);
                    new StringField(grid, Lang.as("备注"), "remark_", 8);
                    o1 = new OperaField(grid, Lang.as("操作"), 2);
                    o1.setValue(Lang.as("内容"));
                    o1.setShortName("");
                    // The document-mode link passes source_class_ and tb_no_. With tb_no_ present,
                    // details allows the draft to be edited, moved and regenerated.
                    o1.createUrl((ds, url) -> {
                        var uiUrl = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("source_class_", ds.getString("source_class_"))
                                .putParam("tb_no_", ds.getString("tb_no_"));
                        url.setSite("javascript:submitForm('toAcc_form','','%s')", uiUrl.getHref());
                    });
                }
            }

            // 底部工具栏
            UISheetUrl section1 = new UISheetUrl(toolbter);
            UrlRecord bar1 = section1.addUrl();
            bar1.setSite("FrmSourceRecords.execute_cus");
            bar1.setName(Lang.as("待抛转业务凭证(客户)"));
            UrlRecord bar2 = section1.addUrl();
            bar2.setSite("FrmSourceRecords.execute_sup");
            bar2.setName(Lang.as("待抛转业务凭证(供应商)"));

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbter);
            section2.setCaption(Lang.as("数据合计"));
            // SumRecord adds up amount_ over every returned row for the total. The "selected"
            // amount starts at 0.0 and gets the id total_amount, so client script can address it.
            SumRecord sum = new SumRecord(svr.dataOut());
            sum.addField("amount_").run();
            new StrongItem(section2).setName(Lang.as("金额合计")).setValue(sum.getDouble("amount_"));
            new StrongItem(section2).setName(Lang.as("已选金额")).setValue(0.0).setId("total_amount");

            // 底部按钮
            // 有效单据才可抛转
            TbStateEnum tb_state = current.getEnum("tb_state_", TbStateEnum.class);
            if (tb_state == TbStateEnum.生效) {
                UIFooter footer = jspPage.getFooter();
                form4.setId("toAcc_form");
                // 非已抛转时才需要全选
                if (toAcc != StateEnum.已抛转) {
                    if (type) {
                        footer.setCheckAllTargetId("accNos");
                    } else {
                        footer.setCheckAllTargetId("tbNos");
                    }
                }
                // The buttons follow the voucher state filter. 待抛转 offers batch conversion, "no
                // conversion needed" and regenerating drafts. 已抛转 offers undo. 抛转失败 offers retry.
                // Any other state offers resetting to 待抛转.
                if (toAcc == StateEnum.待抛转) {
                    // 批次抛转
                    footer.addButton(Lang.as("批次抛转"),
                            String.format("javascript:cancelAlter('', '%s', '%s')", 批次抛转, current.getEnum("rule_", RuleEnum.class).name()));
                    // 不需要抛转
                    footer.addButton(Lang.as("不需要抛转"),
                            String.format("javascript:updateStatus('', '%s')", 不需要抛转));
                    // This button submits toAcc_form to refreshBatchVoucher, which reads the
                    // checked tbNos values and the hidden source_page_ to know where to redirect.
                    footer.addButton(Lang.as("重新生成凭证草稿"),
                            "javascript:submitForm('toAcc_form','','FrmSourceRecords.refreshBatchVoucher')");
                } else if (toAcc == StateEnum.已抛转) {
                    // 撤销抛转
                    if (!EnableMonthAccNo.isOn(this)) {
                        footer.addButton(Lang.as("撤销抛转"),
                                String.format("javascript:updateStatus('', '%s')", 撤销抛转));
                    }
                } else if (toAcc == StateEnum.抛转失败) {
                    // 重新抛转
                    footer.addButton(Lang.as("重新抛转"),
                            String.format("javascript:updateStatus('', '%s')", 重新抛转));
                } else {
                    // 待抛转
                    footer.addButton(Lang.as("待抛转"),
                            String.format("javascript:updateStatus('', '%s')", 待抛转));
                }
            }

            // 句柄
            String submit = getRequest().getParameter("opera");
            if (Utils.isNotEmpty(submit)) {
                DataSet dataIn = new DataSet();

                // 获取请求
                if (type) {
                    String[] accNos = getRequest().getParameterValues("accNos");
                    // An absent parameter (null) and an empty array both mean nothing was checked,
                    // so the page is shown with a prompt and no service is called.
                    if (accNos == null || accNos.length <= 0) {
                        jspPage.setMessage(Lang.as("请选择要变更的凭证！"));
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String accNo : accNos) {
                        // Splitting on the backquote undoes the checkbox format. A value with
                        // fewer parts than expected would make the arr index fail.
                        String[] arr = accNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("acc_no_", arr[1]);
                    }
                } else {
                    String[] tbNos = getRequest().getParameterValues("tbNos");
                    if (tbNos == null || tbNos.length <= 0) {
                        jspPage.setMessage(Lang.as("请选择要变更会计凭证的单据！"));
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String tbNo : tbNos) {
                        // Three parts are expected here, "class`number`date", matching the tbNos
                        // checkbox value written for document rows.
                        String[] arr = tbNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("tb_no_", arr[1]);
                        dataIn.setValue("tb_date_", arr[2]);
                        dataIn.post();
                    }
                }

                // Dispatch by code. 批次抛转 calls createAcc for the per-document rule or createTBAcc
                // for the summary rule. 撤销抛转 calls deleteAccByAccNo for voucher rows or deleteAcc
                // for document rows. 重新抛转 calls remodifyToAcc. Anything else calls updateAllToAcc
                // with a target state.
                if (批次抛转.equals(submit)) {
                    RuleEnum rule = current.getEnum("rule_", RuleEnum.class);
                    if (rule == RuleEnum.按单生成凭证) {
                        svr = FinanceServices.SvrTBToACC.createAcc.callLocal(this, dataIn);
                    } else if (rule == RuleEnum.按单据类型生成汇总凭证) {
                        svr = FinanceServices.SvrTBToACC.createTBAcc.callLocal(this, dataIn);
                    }
                } else if (撤销抛转.equals(submit)) {
                    // The undo service must match the key the records carry: acc_no_ for voucher
                    // rows, tb_no_ for document rows.
                    if (type) {
                        svr = FinanceServices.SvrTBToACC.deleteAccByAccNo.callLocal(this, dataIn);
                    } else {
                        svr = FinanceServices.SvrTBToACC.deleteAcc.callLocal(this, dataIn);
                    }
                } else if (重新抛转.equals(submit)) {
                    dataIn.head().setValue("ToAcc_", submit);
                    // 重新抛转
                    svr = FinanceServices.SvrTBToACC.remodifyToAcc.callLocal(this, dataIn);
                } else {
                    // Example: opera "2" sets ToAcc_ to StateEnum.不需要抛转, while "3" or any other
                    // unmatched code sets it to StateEnum.待抛转. This replaces the raw code written
                    // into the head earlier.
                    StateEnum toAcc2 = 不需要抛转.equals(submit) ? StateEnum.不需要抛转 : StateEnum.待抛转;
                    dataIn.head().setValue("ToAcc_", toAcc2);
                    svr = FinanceServices.SvrTBToACC.updateAllToAcc.callLocal(this, dataIn);

                }
                // A failure keeps its service message in the buffer and redirects, so the message
                // shows on the redirected list with the filters unchanged.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, FrmSourceRecords.class.getSimpleName());
                }
                // 返回消息给前端
                DataRow head = svr.dataOut().head();
                // A non-empty Result_ in the head is shown in place of the generic success text,
                // and the state filter is not moved.
                if (head.hasValue("Result_")) {
                    buff.setValue("msg", head.getString("Result_"));
                    return new RedirectPage(this, FrmSourceRecords.class.getSimpleName());
                }

                // 刷新修改成功的数据
                if (批次抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.已抛转);
                } else if (撤销抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.待抛转);
                }

                buff.setValue("msg", Lang.as("操作成功！"));
                return new RedirectPage(this, FrmSourceRecords.class.getSimpleName());
            }

            // 消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 应收凭证
    @Submenu(order = 1, subname = "应收", parent = "")
    public IPage execute_cus() throws Exception {
        // Customer variant of the list page. It has its own buffer and action, an is_cus_ search
        // flag, a customer filter and column, and a link to refreshHistory with tbType CR.
        // Check-all is always set, undo is offered whatever EnableMonthAccNo says, and phones get
        // a line layout built on the grid.
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbter = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbter);
        section.addLine(Lang.as("生效单据手动进行抛转生成会计凭证"));
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户"));
        // 添加查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_cus")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            jspPage.addScriptCode(con -> {
                con.println("source_page_main();");
                // The delayed call clears readonly on the customer name input after the page's own
                // setup has run, so the name can be typed into as well as picked by dialog.
                con.println("setTimeout(function(){$('#cus_code__name').prop('readonly',false)});");
            });
            jspPage.addScriptFunction(con -> {
                con.println("var tbTypeHTML = '';");
                con.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });

            DataRow current = new DataRow();
            if (serverConfig.isFplOriginal()) {
                current.setValue("tbType", "TC");
            } else if (serverConfig.isCspOriginal()) {
                current.setValue("tbType", TBType.BY.name());
            } else {
                current.setValue("tbType", "BC");
            }
            current.setValue("tb_date_from", new FastDate());
            current.setValue("tb_date_to", new FastDate());
            current.setValue("tb_state_", TbStateEnum.生效);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmSourceRecords.class.getSimpleName() + ".execute_cus");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);

            search.templateId(FrmSourceRecords.class.getSimpleName() + "execute_cus_search");
            var style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString(Lang.as("单据类别"), "tbType")
                    .dialog("selectTbTypeDialog.show"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(0);
            search.addBlock(style.getNumber(Lang.as("单据状态"), "tb_state_")
                    .toList(TbStateEnum.values()));
            var stateMap = style.getNumber(Lang.as("凭证状态"), "state_");
            stateMap.toList(StateEnum.values());
            search.addBlock(stateMap);
            search.addBlock(style.getDate(Lang.as("单号起始"), "tb_date_from")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "tb_date_to")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getNumber(Lang.as("抛转规则"), "rule_")
                    .toList(RuleEnum.values()));
            search.addBlock(style.getCodeName(Lang.as("客户"), "cus_code_",
                    new String[]{DialogConfig.showCusDialog()}));
            search.addBlock(style.getCodeName(Lang.as("凭证类型"), "source_class_", new String[]{"showSourceClassDialog"}));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 半底部工具栏
            UISheetUrl section1 = new UISheetUrl(toolbter);
            // The history link is built after readAll, so it carries the filters currently in
            // effect: the category as tbs, the date range, and tbType CR. refreshHistory uses CR
            // to choose this page's buffer and redirect target.
            UrlRecord bar1 = section1.addUrl();
            bar1.setName(Lang.as("应收历史单据结转"));
            bar1.setSite("FrmSourceRecords.refreshHistory");
            bar1.putParam("tbs", current.getString("tbType"));
            bar1.putParam("tb_date_from", current.getString("tb_date_from"));
            bar1.putParam("tb_date_to", current.getString("tb_date_to"));
            bar1.putParam("tbType", TBType.CR.name());

            // 获取当前数据
            current.setValue("is_cus_", true);
            ServiceSign svr = FinanceServices.SvrSourceRecords.search.callLocal(this, current);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }

            StateEnum toAcc = current.getEnum("state_", StateEnum.class);
            UIForm form4 = new UIForm(jspPage.getContent());
            // 需要提交的表单
            form4.setId("toAcc_form");
            form4.addHidden("source_page_", "FrmSourceRecords.execute_cus");
            DataGrid grid = jspPage.createGrid(form4, svr.dataOut());
            grid.getPages().setPageSize(3000);

            // 抛转规则默认按单生成凭证
            if (!current.hasValue("rule_")) {
                current.setValue("rule_", RuleEnum.按单生成凭证);
            }
            // Because an empty rule was just defaulted to 按单生成凭证, an unset rule here always yields
            // document rows (type false).
            boolean type = ((current.getEnum("rule_", RuleEnum.class) == RuleEnum.按单据类型生成汇总凭证) //
                    && toAcc == StateEnum.已抛转);

            // The columns are kept in variables for the phone layout at the end. In voucher mode
            // s2 and s3 stay null, and in document mode they hold the number link and the date.
            ItField it = new ItField(grid);
            AbstractField col1 = null;
            AbstractField a1 = null;
            StringField s1 = null;
            TBLinkField s2 = null;
            StringField s3 = null;
            RadioField r1 = null;

            if (type) {
                a1 = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                a1.createText(((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"accNos\" value=\"%s`%s\"/>", //
                            ds.getString("source_class_"), ds.getString("acc_no_"));
                }));
                col1 = new StringField(grid, Lang.as("单别"), "tb_", 4).setShortName("");
                var s4 = new StringField(grid, Lang.as("会计凭证单号"), "acc_no_", 6);
                s4.createUrl((ds, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });
                s1 = new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                r1 = new RadioField(grid, Lang.as("抛转否"), "state_", 4);
                r1.add(StateEnum.values());
            } else {
                a1 = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                a1.createText(((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s`%s\"/>", //
                            ds.getString("source_class_"), ds.getString("tb_no_"), ds.getFastDate("tb_date_"));
                }));
                col1 = new StringField(grid, Lang.as("凭证类型"), "source_title_", 4);
                s3 = new StringField(grid, Lang.as("日期"), "tb_date_", 6);
                s2 = new TBLinkField(grid, Lang.as("单据编号"), "tb_no_");
                RadioField field1 = new RadioField(grid, Lang.as("单据状态"), "tb_state_", 4);
                field1.add(TbStateEnum.values());
                s1 = new StringField(grid, Lang.as("摘要"), "subject_", 8);
                r1 = new RadioField(grid, Lang.as("抛转否"), "state_", 4);
                r1.add(StateEnum.values());
                if (toAcc == StateEnum.已抛转) {
                    var s4 = new StringField(grid, Lang.as("会计凭证单号"), "acc_no_", 6);
                    s4.createUrl((ds, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });
                }
            }
            new StringField(grid, Lang.as("客户"), "cus_value_", 6);
            var d1 = new DoubleField(grid, Lang.as("金额"), "amount_", 6);
            var remarkField = new StringField(grid, Lang.as("备注"), "remark_", 8);
            OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
            o1.setValue(Lang.as("内容"));
            o1.setShortName("");
            // One link serves both modes. The captured type flag decides whether details gets
            // acc_no_ (voucher mode) or source_class_ and tb_no_ (document mode).
            o1.createUrl((ds, url) -> {
                UIUrl uiUrl = new UIUrl();
                uiUrl.setSite("FrmSourceRecords.details");
                if (type) {
                    uiUrl.putParam("acc_no_", ds.getString("acc_no_"));
                } else {
                    uiUrl.putParam("source_class_", ds.getString("source_class_"));
                    uiUrl.putParam("tb_no_", ds.getString("tb_no_"));
                }
                String site = uiUrl.getHref();
                url.setSite("javascript:submitForm('toAcc_form','','%s')", site);
            });

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbter);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(svr.dataOut());
            sum.addField("amount_").run();
            new StrongItem(section2).setName(Lang.as("金额合计")).setValue(sum.getDouble("amount_"));
            new StrongItem(section2).setName(Lang.as("已选金额")).setValue(0.0).setId("total_amount");

            // 底部按钮
            // 有效单据才可抛转
            TbStateEnum tb_state = current.getEnum("tb_state_", TbStateEnum.class);
            if (tb_state == TbStateEnum.生效) {
                UIFooter footer = jspPage.getFooter();
                form4.setId("toAcc_form");
                // Unlike the main page, check-all is attached for every voucher state.
                if (type) {
                    footer.setCheckAllTargetId("accNos");
                } else {
                    footer.setCheckAllTargetId("tbNos");
                }
                if (toAcc == StateEnum.待抛转) {
                    // 批次抛转
                    footer.addButton(Lang.as("批次抛转"),
                            String.format("javascript:cancelAlter('', '%s', '%s')", 批次抛转, current.getEnum("rule_", RuleEnum.class).name()));
                    // 不需要抛转
                    footer.addButton(Lang.as("不需要抛转"),
                            String.format("javascript:updateStatus('', '%s')", 不需要抛转));
                    footer.addButton(Lang.as("重新生成凭证草稿"),
                            "javascript:submitForm('toAcc_form','','FrmSourceRecords.refreshBatchVoucher')");
                } else if (toAcc == StateEnum.已抛转) {
                    // 撤销抛转
                    footer.addButton(Lang.as("撤销抛转"),
                            String.format("javascript:updateStatus('', '%s')", 撤销抛转));
                } else if (toAcc == StateEnum.抛转失败) {
                    // 重新抛转
                    footer.addButton(Lang.as("重新抛转"),
                            String.format("javascript:updateStatus('', '%s')", 重新抛转));
                } else {
                    // 待抛转
                    footer.addButton(Lang.as("待抛转"),
                            String.format("javascript:updateStatus('', '%s')", 待抛转));
                }
            }

            // 句柄
            String submit = getRequest().getParameter("opera");
            if (Utils.isNotEmpty(submit)) {
                DataSet dataIn = new DataSet();

                // 获取请求
                if (type) {
                    String[] accNos = getRequest().getParameterValues("accNos");
                    if (accNos == null || accNos.length <= 0) {
                        jspPage.setMessage(Lang.as("请选择要变更的凭证！"));
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String accNo : accNos) {
                        String[] arr = accNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("acc_no_", arr[1]);
                    }
                } else {
                    String[] tbNos = getRequest().getParameterValues("tbNos");
                    if (tbNos == null || tbNos.length <= 0) {
                        jspPage.setMessage(Lang.as("请选择要变更会计凭证的单据！"));
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String tbNo : tbNos) {
                        String[] arr = tbNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("tb_no_", arr[1]);
                        dataIn.setValue("tb_date_", arr[2]);
                        dataIn.post();
                    }
                }

                if (批次抛转.equals(submit)) {
                    RuleEnum rule = current.getEnum("rule_", RuleEnum.class);
                    if (rule == RuleEnum.按单生成凭证) {
                        svr = FinanceServices.SvrTBToACC.createAcc.callLocal(this, dataIn);
                    } else if (rule == RuleEnum.按单据类型生成汇总凭证) {
                        svr = FinanceServices.SvrTBToACC.createTBAcc.callLocal(this, dataIn);
                    }
                } else if (撤销抛转.equals(submit)) {
                    if (type) {
                        svr = FinanceServices.SvrTBToACC.deleteAccByAccNo.callLocal(this, dataIn);
                    } else {
                        svr = FinanceServices.SvrTBToACC.deleteAcc.callLocal(this, dataIn);
                    }
                } else if (重新抛转.equals(submit)) {
                    dataIn.head().setValue("ToAcc_", submit);
                    // 重新抛转
                    svr = FinanceServices.SvrTBToACC.remodifyToAcc.callLocal(this, dataIn);
                } else {
                    StateEnum toAcc2 = 不需要抛转.equals(submit) ? StateEnum.不需要抛转 : StateEnum.待抛转;
                    dataIn.head().setValue("ToAcc_", toAcc2);
                    svr = FinanceServices.SvrTBToACC.updateAllToAcc.callLocal(this, dataIn);

                }
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    // Every result of the action redirects to this page's own address, so its
                    // buffer, not the main page's, receives the message.
                    return new RedirectPage(this, "FrmSourceRecords.execute_cus");
                }
                // 返回消息给前端
                DataRow head = svr.dataOut().head();
                if (head.hasValue("Result_")) {
                    buff.setValue("msg", head.getString("Result_"));
                    return new RedirectPage(this, "FrmSourceRecords.execute_cus");
                }

                // 刷新修改成功的数据
                if (批次抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.已抛转);
                } else if (撤销抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.待抛转);
                }

                buff.setValue("msg", Lang.as("操作成功！"));
                return new RedirectPage(this, "FrmSourceRecords.execute_cus");
            }

            // 消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the columns are regrouped into lines: row number, category and action
            // first, then number, summary, date with state, amount and remark. This runs after
            // every column exists, and a null slot (s2 or s3 in voucher mode) is passed as is.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, o1);
                grid.addLine().addItem(s2).setTable(true);
                grid.addLine().addItem(s1).setTable(true);
                grid.addLine().addItem(s3, r1).setTable(true);
                grid.addLine().addItem(d1).setTable(true);
                grid.addLine().addItem(remarkField).setTable(true);
            }
        }
        return jspPage;
    }

    // 应付凭证
    @Submenu(order = 2, subname = "应付", parent = "")
    public IPage execute_sup() throws Exception {
        // Supplier variant of the list page. It works like the customer page but with a supplier
        // filter and column, is_cus_ set to false, and a refreshHistory link with tbType CP.
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbter = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbter);
        section.addLine(Lang.as("生效单据手动进行抛转生成会计凭证"));
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("供应商"));
        // 添加查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_sup")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            jspPage.addScriptCode(con -> {
                con.println("source_page_main();");
                con.println("setTimeout(function(){$('#sup_code__name').prop('readonly',false)});");
            });
            jspPage.addScriptFunction(con -> {
                con.println("var tbTypeHTML = '';");
                con.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });

            DataRow current = new DataRow();
            // Only the isFplOriginal check is made here: such servers default to "TC" and all
            // others to "AB".
            if (serverConfig.isFplOriginal()) {
                current.setValue("tbType", "TC");
            } else {
                current.setValue("tbType", "AB");
            }
            current.setValue("tb_date_from", new FastDate());
            current.setValue("tb_date_to", new FastDate());
            current.setValue("tb_state_", TbStateEnum.生效);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmSourceRecords.class.getSimpleName() + ".execute_sup");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);

            search.templateId(FrmSourceRecords.class.getSimpleName() + "execute_sup_search");
            var style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString(Lang.as("单据类别"), "tbType")
                    .dialog("selectTbTypeDialog.show"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(0);
            search.addBlock(style.getNumber(Lang.as("单据状态"), "tb_state_")
                    .toList(TbStateEnum.values()));
            var stateMap = style.getNumber(Lang.as("凭证状态"), "state_");
            stateMap.toList(StateEnum.values());
            search.addBlock(stateMap);
            search.addBlock(style.getDate(Lang.as("单号起始"), "tb_date_from")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "tb_date_to")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getNumber(Lang.as("抛转规则"), "rule_")
                    .toList(RuleEnum.values()));
            search.addBlock(style.getCodeName(Lang.as("供应商"), "sup_code_",
                    new String[]{DialogConfig.showSupDialog()}));
            search.addBlock(style.getCodeName(Lang.as("凭证类型"), "source_class_", new String[]{"showSourceClassDialog"}));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 半底部工具栏
            UISheetUrl section1 = new UISheetUrl(toolbter);
            // The history link carries the current filters and tbType CP. refreshHistory redirects
            // CP requests back to this page.
            UrlRecord bar2 = section1.addUrl();
            bar2.setName(Lang.as("应付历史单据结转"));
            bar2.setSite("FrmSourceRecords.refreshHistory");
            bar2.putParam("tbs", current.getString("tbType"));
            bar2.putParam("tb_date_from", current.getString("tb_date_from"));
            bar2.putParam("tb_date_to", current.getString("tb_date_to"));
            bar2.putParam("tbType", TBType.CP.name());

            // 获取当前数据
            current.setValue("is_cus_", false);
            ServiceSign svr = FinanceServices.SvrSourceRecords.search.callLocal(this, current);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }

            StateEnum toAcc = current.getEnum("state_", StateEnum.class);
            UIForm form4 = new UIForm(jspPage.getContent());
            // 需要提交的表单
            form4.setId("toAcc_form");
            form4.addHidden("source_page_", "FrmSourceRecords.execute_sup");
            DataGrid grid = jspPage.createGrid(form4, svr.dataOut());
            grid.getPages().setPageSize(3000);

            // 抛转规则默认按单生成凭证
            if (!current.hasValue("rule_")) {
                current.setValue("rule_", RuleEnum.按单生成凭证);
            }
            boolean type = ((current.getEnum("rule_", RuleEnum.class) == RuleEnum.按单据类型生成汇总凭证) //
                    && toAcc == StateEnum.已抛转);

            ItField it = new ItField(grid);
            AbstractField col1 = null;
            AbstractField a1 = null;
            StringField s1 = null;
            TBLinkField s2 = null;
            StringField s3 = null;
            RadioField r1 = null;

            if (type) {
                a1 = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                a1.createText(((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"accNos\" value=\"%s`%s\"/>", //
                            ds.getString("source_class_"), ds.getString("acc_no_"));
                }));
                col1 = new StringField(grid, Lang.as("单别"), "tb_", 4).setShortName("");
                var s4 = new StringField(grid, Lang.as("会计凭证单号"), "acc_no_", 6);
                s4.createUrl((ds, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });
                s1 = new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                r1 = new RadioField(grid, Lang.as("抛转否"), "state_", 4);
                r1.add(StateEnum.values());
            } else {
                a1 = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                a1.createText(((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s`%s\"/>", //
                            ds.getString("source_class_"), ds.getString("tb_no_"), ds.getFastDate("tb_date_"));
                }));
                col1 = new StringField(grid, Lang.as("凭证类型"), "source_title_", 4);
                s3 = new StringField(grid, Lang.as("日期"), "tb_date_", 6);
                s2 = new TBLinkField(grid, Lang.as("单据编号"), "tb_no_");
                RadioField field1 = new RadioField(grid, Lang.as("单据状态"), "tb_state_", 4);
                field1.add(TbStateEnum.values());
                s1 = new StringField(grid, Lang.as("摘要"), "subject_", 8);
                r1 = new RadioField(grid, Lang.as("抛转否"), "state_", 4);
                r1.add(StateEnum.values());
                if (toAcc == StateEnum.已抛转) {
                    var s4 = new StringField(grid, Lang.as("会计凭证单号"), "acc_no_", 6);
                    s4.createUrl((ds, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });
                }
            }
            new StringField(grid, Lang.as("供应商"), "sup_value_", 6);
            var d1 = new DoubleField(grid, Lang.as("金额"), "amount_", 6);
            var remarkField = new StringField(grid, Lang.as("备注"), "remark_", 8);
            OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
            o1.setValue(Lang.as("内容"));
            o1.setShortName("");
            o1.createUrl((ds, url) -> {
                UIUrl uiUrl = new UIUrl();
                uiUrl.setSite("FrmSourceRecords.details");
                if (type) {
                    uiUrl.putParam("acc_no_", ds.getString("acc_no_"));
                } else {
                    uiUrl.putParam("source_class_", ds.getString("source_class_"));
                    uiUrl.putParam("tb_no_", ds.getString("tb_no_"));
                }
                String site = uiUrl.getHref();
                url.setSite("javascript:submitForm('toAcc_form','','%s')", site);
            });

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbter);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(svr.dataOut());
            sum.addField("amount_").run();
            new StrongItem(section2).setName(Lang.as("金额合计")).setValue(sum.getDouble("amount_"));
            new StrongItem(section2).setName(Lang.as("已选金额")).setValue(0.0).setId("total_amount");

            // 底部按钮
            // 有效单据才可抛转
            TbStateEnum tb_state = current.getEnum("tb_state_", TbStateEnum.class);
            if (tb_state == TbStateEnum.生效) {
                UIFooter footer = jspPage.getFooter();
                form4.setId("toAcc_form");
                if (type) {
                    footer.setCheckAllTargetId("accNos");
                } else {
                    footer.setCheckAllTargetId("tbNos");
                }
                if (toAcc == StateEnum.待抛转) {
                    // 批次抛转
                    footer.addButton(Lang.as("批次抛转"),
                            String.format("javascript:cancelAlter('', '%s', '%s')", 批次抛转, current.getEnum("rule_", RuleEnum.class).name()));
                    // 不需要抛转
                    footer.addButton(Lang.as("不需要抛转"),
                            String.format("javascript:updateStatus('', '%s')", 不需要抛转));
                    footer.addButton(Lang.as("重新生成凭证草稿"),
                            "javascript:submitForm('toAcc_form','','FrmSourceRecords.refreshBatchVoucher')");
                } else if (toAcc == StateEnum.已抛转) {
                    // 撤销抛转
                    footer.addButton(Lang.as("撤销抛转"),
                            String.format("javascript:updateStatus('', '%s')", 撤销抛转));
                } else if (toAcc == StateEnum.抛转失败) {
                    // 重新抛转
                    footer.addButton(Lang.as("重新抛转"),
                            String.format("javascript:updateStatus('', '%s')", 重新抛转));
                } else {
                    // 待抛转
                    footer.addButton(Lang.as("待抛转"),
                            String.format("javascript:updateStatus('', '%s')", 待抛转));
                }
            }

            // 句柄
            String submit = getRequest().getParameter("opera");
            if (Utils.isNotEmpty(submit)) {
                DataSet dataIn = new DataSet();

                // 获取请求
                if (type) {
                    String[] accNos = getRequest().getParameterValues("accNos");
                    if (accNos == null || accNos.length <= 0) {
                        jspPage.setMessage(Lang.as("请选择要变更的凭证！"));
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String accNo : accNos) {
                        String[] arr = accNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("acc_no_", arr[1]);
                    }
                } else {
                    String[] tbNos = getRequest().getParameterValues("tbNos");
                    if (tbNos == null || tbNos.length <= 0) {
                        jspPage.setMessage(Lang.as("请选择要变更会计凭证的单据！"));
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String tbNo : tbNos) {
                        String[] arr = tbNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("tb_no_", arr[1]);
                        dataIn.setValue("tb_date_", arr[2]);
                        dataIn.post();
                    }
                }

                if (批次抛转.equals(submit)) {
                    RuleEnum rule = current.getEnum("rule_", RuleEnum.class);
                    if (rule == RuleEnum.按单生成凭证) {
                        svr = FinanceServices.SvrTBToACC.createAcc.callLocal(this, dataIn);
                    } else if (rule == RuleEnum.按单据类型生成汇总凭证) {
                        svr = FinanceServices.SvrTBToACC.createTBAcc.callLocal(this, dataIn);
                    }
                } else if (撤销抛转.equals(submit)) {
                    if (type) {
                        svr = FinanceServices.SvrTBToACC.deleteAccByAccNo.callLocal(this, dataIn);
                    } else {
                        svr = FinanceServices.SvrTBToACC.deleteAcc.callLocal(this, dataIn);
                    }
                } else if (重新抛转.equals(submit)) {
                    dataIn.head().setValue("ToAcc_", submit);
                    // 重新抛转
                    svr = FinanceServices.SvrTBToACC.remodifyToAcc.callLocal(this, dataIn);
                } else {
                    StateEnum toAcc2 = 不需要抛转.equals(submit) ? StateEnum.不需要抛转 : StateEnum.待抛转;
                    dataIn.head().setValue("ToAcc_", toAcc2);
                    svr = FinanceServices.SvrTBToACC.updateAllToAcc.callLocal(this, dataIn);

                }
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmSourceRecords.execute_sup");
                }
                // 返回消息给前端
                DataRow head = svr.dataOut().head();
                if (head.hasValue("Result_")) {
                    buff.setValue("msg", head.getString("Result_"));
                    return new RedirectPage(this, "FrmSourceRecords.execute_sup");
                }

                // 刷新修改成功的数据
                if (批次抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.已抛转);
                } else if (撤销抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.待抛转);
                }

                buff.setValue("msg", Lang.as("操作成功！"));
                return new RedirectPage(this, "FrmSourceRecords.execute_sup");
            }

            // 消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, o1);
                grid.addLine().addItem(s2).setTable(true);
                grid.addLine().addItem(s1).setTable(true);
                grid.addLine().addItem(s3, r1).setTable(true);
                grid.addLine().addItem(d1).setTable(true);
                grid.addLine().addItem(remarkField).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows three grids for one document or summary voucher. The first holds document data from
     * detailsData, the second template rows from templateSearch, and the third the draft lines
     * from detailsDetail (by tb_no_) or detailsDetailByAccNo (by acc_no_). Draft lines can be
     * edited, reordered and saved only when tb_no_ is given; with acc_no_ alone the page is
     * read-only. A non-empty opera triggers refreshVoucher.
     */
    public IPage details() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("内容"));
        // appendDetail, deleteDetail and updateIt write their messages into this same buffer key
        // before redirecting here, which is how their results appear on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            jspPage.addCssFile("css/TWebStandardCost.css");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");

            // 只读控制与表格拖动
            jspPage.addScriptCode(con -> {
                // setReadonly('accid') acts on the draft grid, whose CSS class includes "accid".
                // The drag helpers target the template and draft grids through the boml2List and
                // boml3List box classes set below.
                con.println("setReadonly('accid');");
                con.println("frmSourceRecordsDetailsReadonly();");
                con.println("initDataGridDrag(\".boml2List .dbgrid\");");
                con.println("initDataGridDrag(\".boml3List .dbgrid\");");
            });

            UIToolbar toolbter = jspPage.getToolBar(this);
            // 上半部工具栏
            UISheetHelp section = new UISheetHelp(toolbter);
            section.addLine(Lang.as("通过会计凭证模板生成草稿数据 进行核对"));
            // The back menu follows the list page the user came from; any other value, including
            // none, falls back to the main list.
            String sourcePage = jspPage.getValue(buff, "source_page_");
            if (Objects.equals(sourcePage, "FrmSourceRecords.execute_cus")) {
                header.addLeftMenu("FrmSourceRecords.execute_cus", Lang.as("待抛转业务凭证(应收)"));
            } else if (Objects.equals(sourcePage, "FrmSourceRecords.execute_sup")) {
                header.addLeftMenu("FrmSourceRecords.execute_sup", Lang.as("待抛转业务凭证(应付)"));
            } else {
                header.addLeftMenu("FrmSourceRecords", Lang.as("待抛转业务凭证"));
            }
            // 获取参数
            String sourceClass = getRequest().getParameter("source_class_");
            String tbNo = getRequest().getParameter("tb_no_");
            String accNo = getRequest().getParameter("acc_no_");

            // 上半部工具栏
            UISheetUrl section1 = new UISheetUrl(toolbter);
            UrlRecord bar = section1.addUrl();
            bar.setName(Lang.as("凭证模板维护"));
            bar.setSite("FrmSourceTemplate.templateExecute");
            bar.putParam("source_class_", sourceClass);
            bar.setTarget("FrmSourceTemplate.templateExecute");

            // This URL is the page's own address, carrying only source_class_ and tb_no_. It
            // serves as the form action and as the redirect after a successful refresh, so a
            // voucher-mode visit (acc_no_ only) is not reproduced by it.
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmSourceRecords.details");
            urlRecord.putParam("source_class_", sourceClass);
            urlRecord.putParam("tb_no_", tbNo);

            // 查询条件
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction(urlRecord.getUrl());
            search.setId("FrmSourceRecords.details");

            // 查询数据提示
            String msg = "";
            DataSet data;

            // 查询单据数据
            ServiceSign svr;
            // All three keys are sent, even if some are null. The service receives whichever
            // identify the record in this visit.
            svr = FinanceServices.SvrSourceRecords.detailsData.callLocal(this,
                    DataRow.of("source_class_", sourceClass, "tb_no_", tbNo, "acc_no_", accNo));
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }

            // 单据数据展示
            data = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setCssClass("boml1List");
            DataGrid grid = jspPage.createGrid(box, data);
            grid.setGridTitle(Lang.as("单据数据："));
            grid.getPages().setPageSize(1000);

            ItField dit = new ItField(grid);
            StringField dsubject = new StringField(grid, Lang.as("摘要"), "subject", 8);
            TBLinkField dtbNo = new TBLinkField(grid, Lang.as("单据编号"), "tbNo");
            StringField dtbDate = new StringField(grid, Lang.as("单据日期"), "tbDate", 6);
            DoubleField damount = new DoubleField(grid, Lang.as("金额"), "amount", 6);

            // 整合模板数据
            ServiceSign svr2 = FinanceServices.SvrSourceRecords.templateSearch.callLocal(this,
                    DataRow.of("source_class_", sourceClass, "tb_no_", tbNo, "acc_no_", accNo));
            if (svr2.isFail()) {
                msg = svr2.dataOut().message();
            }

            // 模板数据展示
            data = svr2.dataOut();
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            box2.setCssClass("boml2List");
            DataGrid grid2 = jspPage.createGrid(box2, data);
            grid2.setGridTitle(Lang.as("凭证模板："));
            grid2.getPages().setPageSize(1000);

            ItField tit = new ItField(grid2);
            StringField tsubject_ = new StringField(grid2, Lang.as("摘要"), "subject_", 8);
            StringField tacc_code_ = new StringField(grid2, Lang.as("预设科目代码"), "acc_code_", 6);
            StringField tacc_name_ = new StringField(grid2, Lang.as("预设科目名称"), "acc_name_", 6);
            StringField tdr_amount_ = new StringField(grid2, Lang.as("借方金额"), "dr_amount_", 6);
            StringField tcr_amount_ = new StringField(grid2, Lang.as("贷方金额"), "cr_amount_", 6);
            StringField tobj_code_ = new StringField(grid2, Lang.as("对象代码"), "obj_code_", 6);
            StringField tobj_name_ = new StringField(grid2, Lang.as("对象名称"), "obj_name_", 6);
            StringField titem_code_ = new StringField(grid2, Lang.as("项目代码"), "item_code_", 6);
            StringField titem_name_ = new StringField(grid2, Lang.as("项目名称"), "item_name_", 6);
            StringField tcash_code_ = new StringField(grid2, Lang.as("现金流量代码"), "cash_code_", 6);
            StringField tcash_name_ = new StringField(grid2, Lang.as("现金流量名称"), "cash_name_", 6);

            // 会计单明细数据
            ServiceSign svr3;
            // A non-empty tb_no_ selects the document-based draft query. Otherwise the draft lines
            // are looked up by acc_no_.
            if (!Utils.isEmpty(tbNo)) {
                svr3 = FinanceServices.SvrSourceRecords.detailsDetail.callLocal(this,
                        DataRow.of("source_class_", sourceClass, "tb_no_", tbNo));
            } else {
                svr3 = FinanceServices.SvrSourceRecords.detailsDetailByAccNo.callLocal(this,
                        DataRow.of("source_class_", sourceClass, "acc_no_", accNo));
            }
            if (svr3.isFail()) {
                msg = svr3.dataOut().message();
            }

            // 获取最大的排序号
            data = svr3.dataOut();
            int maxIt = data.records().stream().mapToInt(t -> t.getInt("it_")).max().orElse(0);

            // 明细数据展示
            UIGroupBox box3 = new UIGroupBox(jspPage.getContent());
            box3.setCssClass("boml3List");
            DataGrid grid3 = jspPage.createGrid(box3, data);
            grid3.setGridTitle(Lang.as("模板生成草稿单："));
            grid3.setCSSClass("dbgrid accid");
            grid3.getPages().setPageSize(1000);
            ItField cit = new ItField(grid3);
            StringField csubject_ = new StringField(grid3, Lang.as("摘要"), "subject_", 8);
            // Every editable draft column is read-only when tb_no_ is empty, because the row
            // actions and save all need tb_no_ to address the draft.
            csubject_.setReadonly(Utils.isEmpty(tbNo));
            StringField cacc_code_ = new StringField(grid3, Lang.as("科目代码"), "acc_code_", 6);
            cacc_code_.setReadonly(Utils.isEmpty(tbNo));
            StringField cacc_name_ = new StringField(grid3, Lang.as("科目名称"), "acc_name_", 6);
            cacc_name_.setReadonly(Utils.isEmpty(tbNo));
            StringField cdr_amount_ = new StringField(grid3, Lang.as("借方金额"), "dr_amount_", 6);
            cdr_amount_.setAlign("right");
            cdr_amount_.setReadonly(Utils.isEmpty(tbNo));
            StringField ccr_amount_ = new StringField(grid3, Lang.as("贷方金额"), "cr_amount_", 6);
            ccr_amount_.setAlign("right");
            ccr_amount_.setReadonly(Utils.isEmpty(tbNo));
            StringField cobj_code_ = new StringField(grid3, Lang.as("对象代码"), "obj_code_", 6);
            cobj_code_.setReadonly(Utils.isEmpty(tbNo));
            StringField cobj_name_ = new StringField(grid3, Lang.as("对象名称"), "obj_name_", 6);
            // Clicking the object or item name opens a picker that is told the matching code
            // field's name, so the chosen code is written next to the name.
            cobj_name_.setOnclick(String.format("selectObjDialog(this, '%s', '0')", cobj_code_.getField()));
            cobj_name_.setReadonly(Utils.isEmpty(tbNo));
            StringField citem_code_ = new StringField(grid3, Lang.as("项目代码"), "item_code_", 6);
            citem_code_.setReadonly(Utils.isEmpty(tbNo));
            StringField citem_name_ = new StringField(grid3, Lang.as("项目名称"), "item_name_", 6);
            citem_name_.setOnclick(String.format("selectItemDialog(this, '%s')", citem_code_.getField()));
            citem_name_.setReadonly(Utils.isEmpty(tbNo));
            // The comma-joined field names of the object and item columns are passed to the
            // account picker, so picking a new account can clear those dependent values.
            String clearCode = String.format("%s,%s,%s,%s", cobj_code_.getField(), cobj_name_.getField(), //
                    citem_code_.getField(), citem_name_.getField());
            cacc_name_.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", cacc_code_.getField(), clearCode));
            StringField fixed_detail_ = new StringField(grid3, Lang.as("是否只读"), "fixed_detail_", 0);
            fixed_detail_.setReadonly(Utils.isEmpty(tbNo));
            StringField ccash_code_ = new StringField(grid3, Lang.as("现金流量代码"), "cash_code_", 6);
            StringField ccash_name_ = new StringField(grid3, Lang.as("现金流量名称"), "cash_name_", 6);
            StringField remarkField = new StringField(grid3, Lang.as("备注"), "remark_", 0);
            // The remark is rendered as a raw text input named DrCr_, with id "remark_" plus the
            // record number and the account code in data_code_. Both values sit inside
            // single-quoted attributes, so they go through escapeAttr.
            remarkField.createText(((record, html) -> {
                // 单据记录序号
                int recNo = record.dataSet().recNo();
                html.print("<input");
                html.print(" id='remark_%s'", recNo);
                html.print(" value='%s' data_code_='%s'", //
                        escapeAttr(record.getString("remark_")), escapeAttr(record.getString("acc_code_")));
                html.print(" style='border: 1px solid #dcdcdc;'");
                html.print(" type='text' name='DrCr_' autocomplete='off'");
                html.print(">");
            }));
            new StringField(grid3, Lang.as("单序"), "it_");

            if (!Utils.isEmpty(tbNo)) {
                // The row actions are links to deleteDetail and updateIt with source_class_,
                // tb_no_ and the row's it_. Those actions redirect back here with the same keys.
                new OperaField(grid3).setValue(Lang.as("删除")).setWidth(2)
                        .createUrl((ds, url) -> url.setSite("FrmSourceRecords.deleteDetail").putParam("source_class_", sourceClass).putParam("tb_no_", tbNo).putParam("it_", ds.getString("it_")));
                new OperaField(grid3).setValue(Lang.as("上移")).setWidth(2).createUrl((ds, url) -> {
                    if (ds.getInt("it_") != 1) {
                        url.setSite("FrmSourceRecords.updateIt").putParam("source_class_", sourceClass).putParam("tb_no_", tbNo).putParam("it_", ds.getString("it_")).putParam("isUP_", "1");
                    }
                });
                new OperaField(grid3).setValue(Lang.as("下移")).setWidth(2).createUrl((ds, url) -> {
                    if (ds.getInt("it_") != maxIt) {
                        url.setSite("FrmSourceRecords.updateIt").putParam("source_class_", sourceClass).putParam("tb_no_", tbNo).putParam("it_", ds.getString("it_")).putParam("isUP_", "0");
                    }
                });
            }

            // 底部栏
            UIFooter footer = jspPage.getFooter();
            // The footer appears only for a document whose detailsData call succeeded and whose
            // head State_ is 待抛转. "Add line" and "save" further require that the draft query
            // succeeded.
            if (!Utils.isEmpty(tbNo)) {
                if (!svr.isFail()) {
                    // 正常情况下才需要展示底部栏
                    if (svr.dataOut().getEnum("State_", StateEnum.class) == StateEnum.待抛转) {
                        // Regenerating posts the form, whose action is this page's own URL. A
                        // non-empty opera on that request triggers the refreshVoucher call below.
                        footer.addButton(Lang.as("重新生成"), String.format("javascript:submitForm('%s', 'save')", search.getId()));
                        if (!svr3.isFail()) {
                            String addDetailUrl = UrlRecord.builder("FrmSourceRecords.appendDetail").put("source_class_", sourceClass).put("tb_no_", tbNo).build().getUrl();
                            footer.addButton(Lang.as("增加明细"), addDetailUrl);
                            String saveUrl = UrlRecord.builder("FrmSourceRecords.saveSourceDetail").put("source_class_", sourceClass).put("tb_no_", tbNo).build().getUrl();
                            // Saving goes through the updateData script with the saveSourceDetail
                            // URL. That action reads the edited rows from the "data" parameter and
                            // answers with a result message instead of a page.
                            footer.addButton(Lang.as("保存"), String.format("javascript:updateData('%s')", saveUrl));
                        }
                    }
                }
            }

            // 执行动作
            String submit = getRequest().getParameter("opera");
            // A successful refresh stores a success message and redirects to the page's own URL. A
            // failure stores the service message and lets this request finish rendering, so the
            // block below shows the failure at once.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr4 = FinanceServices.SvrSourceRecords.refreshVoucher.callLocal(this, DataRow.of("source_class_", sourceClass, "tb_no_", tbNo));
                if (!svr4.isFail()) {
                    buff.setValue("msg", Lang.as("操作成功！"));
                    return new RedirectPage(this, urlRecord.getUrl());
                } else {
                    buff.setValue("msg", svr4.dataOut().message());
                }
            }
            // Query failures are also written into the buffer here, so the message block below
            // shows them on this render and then clears them.
            if (svr.isFail() || svr2.isFail() || svr3.isFail()) {
                buff.setValue("msg", msg);
            }

            // 消息
            msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the fields of all three grids are grouped into lines, pairing each code
            // column with its name column and each debit column with its credit column.
            if (getClient().isPhone()) {
                grid.addLine().addItem(dit);
                grid.addLine().addItem(dsubject).setTable(true);
                grid.addLine().addItem(dtbNo, dtbDate).setTable(true);
                grid.addLine().addItem(damount, tit).setTable(true);

                grid.addLine().addItem(tsubject_).setTable(true);
                grid.addLine().addItem(tacc_code_, tacc_name_).setTable(true);
                grid.addLine().addItem(tdr_amount_, tcr_amount_).setTable(true);
                grid.addLine().addItem(tobj_code_, tobj_name_).setTable(true);
                grid.addLine().addItem(titem_code_, titem_name_).setTable(true);
                grid.addLine().addItem(tcash_code_, tcash_name_).setTable(true);

                grid.addLine().addItem(cit);
                grid.addLine().addItem(csubject_).setTable(true);
                grid.addLine().addItem(cacc_code_, cacc_name_).setTable(true);
                grid.addLine().addItem(cdr_amount_, ccr_amount_).setTable(true);
                grid.addLine().addItem(cobj_code_, cobj_name_).setTable(true);
                grid.addLine().addItem(citem_code_, citem_name_).setTable(true);
                grid.addLine().addItem(ccash_code_, ccash_name_).setTable(true);
            }
        }
        return jspPage;
    }

    // 转义 HTML 属性值中的特殊字符
    private static String escapeAttr(String value) {
        // A null value becomes an empty string, so a missing remark or account code renders as an
        // empty attribute instead of the text "null".
        if (value == null) {
            return "";
        }
        // & is replaced first, so the & inside the entities added afterwards is not escaped a
        // second time. For example, a'b<c&d becomes a&#39;b&lt;c&amp;d.
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Edits one draft line, addressed by source_class_, tb_no_ and it_. The line is loaded through
     * the download service, a save posts the form back here, and appendBody redirects here after
     * creating a line, leaving its message in this page's buffer.
     */
    public IPage modify() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIFormVertical form;
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmSourceRecords.details", Lang.as("内容"));
        header.setPageTitle(Lang.as("修改草稿单"));
        // 获取参数
        String sourceClass = getRequest().getParameter("source_class_");
        String tbNo = getRequest().getParameter("tb_no_");

        String it = getRequest().getParameter("it_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.modify")) {
            ServiceSign svr;

            svr = FinanceServices.SvrSourceRecords.download.callLocal(this,
                    DataRow.of("source_class_", sourceClass, "tb_no_", tbNo, "it_", it));
            // The isFail overload hands the failure message to the page, so a line that cannot be
            // loaded shows why and no form is built.
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            form = page.createForm();
            form.setRecord(svr.dataOut().current());

            // 编辑科目
            CodeNameField accCode = new CodeNameField(form, Lang.as("科目名称"), "acc_code_");
            accCode.setNameField("acc_name_");
            accCode.setDialog("showAccountEditDialog");
            accCode.setReadonly(true);
            new DoubleField(form, Lang.as("借方金额"), "dr_amount_");
            new DoubleField(form, Lang.as("贷方金额"), "cr_amount_");

            // 辅助数据
            CodeNameField objCode = new CodeNameField(form, Lang.as("对象名称"), "obj_code_");
            objCode.setNameField("obj_name_");
            objCode.setDialog("accountingObjDialog", "true");
            objCode.setReadonly(true);

            CodeNameField itemCode = new CodeNameField(form, Lang.as("项目名称"), "item_code_");
            itemCode.setNameField("item_name_");
            itemCode.setDialog(DialogConfig.accountingItemDialog(), "true");
            itemCode.setReadonly(true);

            CodeNameField cashCode = new CodeNameField(form, Lang.as("现金流量名称"), "cash_code_");
            cashCode.setNameField("cash_name_");
            cashCode.setDialog("showCashFlowDialog");
            cashCode.setReadonly(true);

            // 摘要
            StringField subject_ = new StringField(form, Lang.as("摘要"), "subject_");
            subject_.setReadonly(true);

            form.readAll();
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // A non-empty result from readAll means the form was submitted. An empty one means a
            // plain visit, where only a pending buffered message is shown.
            String opera = form.readAll();
            String message = buff.getString("msg");
            if (!Utils.isEmpty(opera)) {
                DataRow current = form.current();
                // A line may carry a debit or a credit but not both. Example: 100 and 0 passes,
                // while 100 and 50 is rejected before the service is called. Two zeros pass here,
                // unlike in saveSourceDetail.
                if (current.getDouble("dr_amount_") != 0 && current.getDouble("cr_amount_") != 0) {
                    return page.setMessage(Lang.as("借方金额和贷方金额不能同时存在"));
                }
                // The line's keys come from the request, not the form, so they are written onto
                // the submitted row before it is sent to the modify service.
                svr = FinanceServices.SvrSourceRecords.modify.callLocal(
                        this, current.setValue("source_class_", sourceClass)
                                .setValue("tb_no_", tbNo).setValue("it_", it));

                if (svr.isFail(msg -> page.setMessage(msg))) {
                    return page;
                } else {
                    return page.setMessage(Lang.as("修改成功"));
                }
            } else if (!Utils.isEmpty(message)) {
                page.setMessage(message);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Creates a new draft line for one document. Missing source_class_ or tb_no_ throws
     * WorkingException before any form is built. Only a submit whose opera is exactly "append",
     * which the save button sends, reaches the service; any other request just renders the empty
     * form.
     */
    public IPage appendBody() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIFormVertical form;
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmSourceRecords.details", Lang.as("内容"));
        header.setPageTitle(Lang.as("新增草稿单"));
        form = page.createForm();
        UIFooter footer = page.getFooter();
        // 获取参数
        String sourceClass = getRequest().getParameter("source_class_");

        String tbNo = getRequest().getParameter("tb_no_");
        if (Utils.isEmpty(sourceClass)) {
            throw new WorkingException(Lang.as("凭证类不能为空"));
        }
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException(Lang.as("单号不能为空"));
        }
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'append')", form.getId()));

        CodeNameField accCode = new CodeNameField(form, Lang.as("科目名称"), "acc_code_");
        accCode.setNameField("acc_name_");
        accCode.setDialog("showAccountEditDialog");
        accCode.setReadonly(true);
        new DoubleField(form, Lang.as("借方金额"), "dr_amount_");
        new DoubleField(form, Lang.as("贷方金额"), "cr_amount_");

        // 辅助数据
        CodeNameField objCode = new CodeNameField(form, Lang.as("对象名称"), "obj_code_");
        objCode.setNameField("obj_name_");
        objCode.setDialog("accountingObjDialog", "true");
        objCode.setReadonly(true);

        CodeNameField itemCode = new CodeNameField(form, Lang.as("项目名称"), "item_code_");
        itemCode.setNameField("item_name_");
        itemCode.setDialog(DialogConfig.accountingItemDialog(), "true");
        itemCode.setReadonly(true);

        CodeNameField cashCode = new CodeNameField(form, Lang.as("现金流量名称"), "cash_code_");
        cashCode.setNameField("cash_name_");
        cashCode.setDialog("showCashFlowDialog");
        cashCode.setReadonly(true);

        // 摘要
        new StringField(form, Lang.as("摘要"), "subject_");
        String opera = form.readAll();
        if (Utils.isEmpty(opera) || !"append".equals(opera)) {
            return page;
        }

        DataRow current = form.current();

        // Same debit-or-credit rule as in modify: a row with both amounts non-zero never reaches
        // the service.
        if (current.getDouble("dr_amount_") != 0 && current.getDouble("cr_amount_") != 0) {
            return page.setMessage(Lang.as("借方金额和贷方金额不能同时存在"));
        }
        ServiceSign svr = FinanceServices.SvrSourceRecords.appendBody.callLocal(this, current.setValue("source_class_", sourceClass).setValue("tb_no_", tbNo));
        if (svr.isFail(msg -> page.setMessage(msg))) {
            return page;
        }
        // The service returns the new line's it_. The redirect opens modify on that line, so the
        // user lands on the line just created.
        var url = UrlRecord.builder("FrmSourceRecords.modify")
                .put("source_class_", sourceClass)
                .put("tb_no_", tbNo)
                .put("it_", svr.dataOut().getString("it_"))
                .build();
        // The message is written under modify's buffer key so that modify shows it after the
        // redirect and then clears it.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.modify")) {
            buff.setValue("msg", Lang.as("新增成功"));
        }
        return new RedirectPage(this, url.getUrl());
    }

    // 刷新历史单据
    public IPage refreshHistory() {
        // Asks the service to regenerate history documents for the given categories and dates,
        // then returns to the calling list. tbType CR routes the message and redirect to the
        // customer page and CP to the supplier page. For the message, any value other than CR goes
        // to the supplier buffer; for the redirect, values other than CR and CP go to the main
        // list.
        String tbs = getRequest().getParameter("tbs");
        String tb_date_from = getRequest().getParameter("tb_date_from");
        String tb_date_to = getRequest().getParameter("tb_date_to");
        String tbType = getRequest().getParameter("tbType");

        // Both list buffers are opened so that either can take the message. Only one is written,
        // depending on tbType.
        try (MemoryBuffer buffCR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_cus"); MemoryBuffer buffCP = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_sup")) {
            ServiceSign svr4 = FinanceServices.SvrSourceRecords.refreshHistory.callLocal(
                    this, DataRow.of("tbs", tbs, "tb_date_from", tb_date_from, //
                            "tb_date_to", tb_date_to, "tbType", tbType));
            if (svr4.isFail()) {
                if ("CR".equals(tbType)) {
                    buffCR.setValue("msg", svr4.dataOut().message());
                } else {
                    buffCP.setValue("msg", svr4.dataOut().message());
                }
            } else {
                if ("CR".equals(tbType)) {
                    buffCR.setValue("msg", Lang.as("历史单据正在重新生成中，请稍等！"));
                } else {
                    buffCP.setValue("msg", Lang.as("历史单据正在重新生成中，请稍等！"));
                }
            }
        }
        String url = "FrmSourceRecords";
        if ("CR".equals(tbType)) {
            url = "FrmSourceRecords.execute_cus";
        } else if ("CP".equals(tbType)) {
            url = "FrmSourceRecords.execute_sup";
        }
        return new RedirectPage(this, new UrlRecord().setSite(url).getUrl());
    }

    public IPage refreshBatchVoucher() throws ServiceExecuteException, IOException {
        // Regenerates the drafts of the checked documents. The tbNos values are joined with commas
        // and sent as tb_nos_. Example: "A`1`d1" and "B`2`d2" become "A`1`d1,B`2`d2". The message
        // and redirect use the posted source_page_, which equals the calling list's buffer key.
        String[] items = getRequest().getParameterValues("tbNos");
        String sourcePage = getRequest().getParameter("source_page_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), sourcePage)) {
            // This check guarantees at least one item, so the joined string always ends with a
            // comma and the substring below, which drops that last comma, never works on an empty
            // string.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("选择内容不允许为空！"));
                return new RedirectPage(this, sourcePage);
            }
            String tbNos = "";
            for (String item : items) {
                tbNos += item + ",";
            }
            ServiceSign svr = FinanceServices.SvrSourceRecords.refreshBatchVoucher.callLocal(
                    this, DataRow.of("tb_nos_", tbNos.substring(0, tbNos.length() - 1)));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("重新生成，成功！"));
            }
            return new RedirectPage(this, sourcePage);
        }
    }

    /**
     * Called by the details page's save script. It answers with a ResultMessage printed straight
     * into the response, and each edited row is checked before anything is sent. The first bad row
     * returns an error, so a batch with one bad row saves nothing.
     */
    public void saveSourceDetail() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        // An empty or absent "data" payload leaves the set at eof, and the reply explains that
        // there is nothing to save.
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("没有需要保存的数据"));
            getResponse().getWriter().print(rm);
            return;
        }

        String sourceClass = getRequest().getParameter("source_class_");
        String tbNo = getRequest().getParameter("tb_no_");

        DataSet ds = new DataSet();
        ds.head().setValue("source_class_", sourceClass).setValue("tb_no_", tbNo);
        while (dataSet.fetch()) {
            // Amounts arrive as text. Blank means zero, and non-blank text must be numeric.
            // Example: "12.5" and "" give 12.5 and 0 and pass; "abc" is rejected; "" and "" is
            // rejected as all zero.
            String drText = dataSet.getString("dr_amount_").trim();
            String crText = dataSet.getString("cr_amount_").trim();
            if (!Utils.isEmpty(drText) && Utils.isNotNumeric(drText)) {
                rm.setMessage(Lang.as("借方金额必须是数字！"));
                getResponse().getWriter().print(rm);
                return;
            }
            if (!Utils.isEmpty(crText) && Utils.isNotNumeric(crText)) {
                rm.setMessage(Lang.as("贷方金额必须是数字！"));
                getResponse().getWriter().print(rm);
                return;
            }
            double drAmount = Utils.isEmpty(drText) ? 0 : Double.valueOf(drText);
            double crAmount = Utils.isEmpty(crText) ? 0 : Double.valueOf(crText);
            if (drAmount == 0 && crAmount == 0) {
                rm.setMessage(Lang.as("借方和贷方金额不能全为零！"));
                getResponse().getWriter().print(rm);
                return;
            }
            // 不允许借方和贷方都有值
            if (drAmount != 0 && crAmount != 0) {
                rm.setMessage(Lang.as("借方和贷方金额不能全不为零！"));
                getResponse().getWriter().print(rm);
                return;
            }
            // The rows copied here carry it_ as sent by the browser, so the service can match each
            // edited row to its stored line under the head keys.
            ds.append();
            ds.setValue("it_", dataSet.getString("it_"));
            ds.setValue("subject_", dataSet.getString("subject_"));
            ds.setValue("acc_code_", dataSet.getString("acc_code_"));
            ds.setValue("obj_code_", dataSet.getString("obj_code_"));
            ds.setValue("item_code_", dataSet.getString("item_code_"));
            ds.setValue("dr_amount_", drAmount);
            ds.setValue("cr_amount_", crAmount);
        }
        // isOk sets the result flag and a success text. Otherwise the service message is returned,
        // and the script shows it to the user.
        ServiceSign svr = FinanceServices.SvrSourceRecords.saveSourceDetail.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Asks the service to add a blank draft line. The outcome goes into the details buffer, and
     * the redirect carries tb_no_ and source_class_ so details reopens in edit mode.
     */
    public IPage appendDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            String sourceClass = getRequest().getParameter("source_class_");
            String tbNo = getRequest().getParameter("tb_no_");
            ServiceSign svr = FinanceServices.SvrSourceRecords.appendDetail.callLocal(this, DataRow.of("source_class_", sourceClass, "tb_no_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("增加明细成功！"));
            }
            return new RedirectPage(this, "FrmSourceRecords.details").put("tb_no_", tbNo).put("source_class_", sourceClass);
        }
    }

    /**
     * Deletes the draft line named by it_ and returns to details with a message. The link that
     * calls it is rendered only in document mode, so tb_no_ is normally present.
     */
    public IPage deleteDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            String sourceClass = getRequest().getParameter("source_class_");
            String tbNo = getRequest().getParameter("tb_no_");
            String it = getRequest().getParameter("it_");
            ServiceSign svr = FinanceServices.SvrSourceRecords.deleteDetail.callLocal(this, DataRow.of("source_class_", sourceClass, "tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除明细成功！"));
            }
            return new RedirectPage(this, "FrmSourceRecords.details").put("tb_no_", tbNo).put("source_class_", sourceClass);
        }
    }

    public IPage updateIt() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            String sourceClass = getRequest().getParameter("source_class_");
            String tbNo = getRequest().getParameter("tb_no_");
            String it = getRequest().getParameter("it_");
            // Only isUP_ "1" moves the line up. Any other value, including a missing one, is sent
            // as false, which moves it down.
            boolean isUP = "1".equals(getRequest().getParameter("isUP_"));
            ServiceSign svr = FinanceServices.SvrSourceRecords.updateDetailIt.callLocal(this, DataRow.of("source_class_", sourceClass, "tb_no_", tbNo, "it_", it, "isUP_", isUP));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("移动明细成功！"));
            }
            return new RedirectPage(this, "FrmSourceRecords.details").put("tb_no_", tbNo).put("source_class_", sourceClass);
        }
    }

    /**
     * Method dispatch is left entirely to the parent form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
