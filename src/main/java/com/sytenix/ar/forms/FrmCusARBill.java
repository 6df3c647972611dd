/*
 * Builds the page of customers' monthly receivable statements. Search values live in a per-user
 * memory buffer. A finance service returns one row per customer, shown as a card list on phones or
 * a grid on desktops, inside form2, whose checkboxes post customer codes to sendBill. createBill
 * queues a background calculation for the buffered month. sendBill calls the send service. Both
 * leave a result under the buffer key "msg" and redirect back to execute, which shows that message
 * once and then clears it. export hands off to an Excel export queue, reached through the toolbar
 * link built in execute.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.ar.entity.CusARBillEntity;
import site.diteng.common.ar.queue.QueueCreateCusARBill;
import site.diteng.common.ar.queue.data.CusARBillData;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * As a prototype-scoped Spring component, a new instance is created on each lookup, so per-request
 * state such as the injected config is not shared between page calls.
 */
@Webform(module = "FrmARManage", name = "客户应收账款对账单", group = MenuGroupEnum.选购菜单)
@LastModified(name = "张三", date = "2024-01-27")
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class FrmCusARBill extends CustomForm {
    /**
     * Used only by the desktop grid, to give every grid template its configuration icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the full page in one pass: header and footer, search form, service call, result
     * layout, export link, totals and pending message, all sharing one buffer opened before the
     * try.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill", Lang.as("应收对账单"));
        header.setPageTitle(Lang.as("客户应收账款对账单"));
        UIFooter footer = jspPage.getFooter();
        // The check-all target matches the checkbox name used in both layouts and read back by
        // sendBill.
        footer.setCheckAllTargetId("checkBoxName");
        // The footer button submits form2, so sending posts the checked rows to sendBill.
        footer.addButton(Lang.as("寄送"), "javascript:submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看客户每月的应收账款对账单"));
        // buff 定义在 try 之外，确保在 finally 中被释放
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusARBill");
        try {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // Defaults are the previous month's year-month and a 500-row cap; readAll below may
            // replace them with submitted or buffered values before the search runs.
            DataRow dataRow = new DataRow();
            dataRow.setValue("ym_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmCusARBill.class.getSimpleName());
            // On phones the optional filters start hidden; on other clients they can be chosen for
            // display and a separate PC template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The statement month is the only required field, and the custom search button carries
            // MaxRecord_ alongside it.
            search.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("对账年月"), "ym_").required(true)
                            , "MaxRecord_"));
            search.addBlock(style.getCodeName(Lang.as("客户搜索"), "cus_code_",
                    DialogConfig.showCusDialog())
                    .readonly(true)).display(display);
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_",
                            DialogConfig.showsalesmanDialog())
                    .readonly(true)).display(display);
            // Options are keyed by the enum ordinal as a string, matching the ordinal comparisons
            // used when rendering signatures, so reordering ReplyStatusEnum changes both the
            // filter values and the display.
            FormStringField isSendField = style.getString(Lang.as("回复状态"), "isReply_")
                    .toMap("", Lang.as("全部"));
            for (CusARBillEntity.ReplyStatusEnum rEnum : CusARBillEntity.ReplyStatusEnum.values()) {
                isSendField.toMap(rEnum.ordinal() + "", rEnum.name());
            }
            search.addBlock(isSendField).display(display);
            // Same ordinal-as-key scheme for reply types, with the empty key meaning no filter.
            FormStringField replyTypeField = style.getString(Lang.as("回复类型"), "reply_type_");
            replyTypeField.toMap("", Lang.as("全部"));
            for (CusARBillEntity.ReplyTypeEnum item : CusARBillEntity.ReplyTypeEnum.values()) {
                replyTypeField.toMap(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(replyTypeField).display(display);
            search.addBlock(style.getString(Lang.as("寄送状态"), "isSend_")
                            .toMap("", Lang.as("全部")).toMap("0", Lang.as("未寄送"))
                            .toMap("1", Lang.as("已寄送")))
                    .display(display);
            // The placeholder suggests entering a comparison expression on the total rather than a
            // plain amount.
            search.addBlock(style.getString(Lang.as("合计应收"), "total_amount_")
                            .placeholder(String.format("|%s|>=xxx", Lang.as("合计应收"))))
                            .display(display);

            // Saved config is loaded before non-strict reading, so readAll fills dataRow from the
            // request (when "submit" is present) on top of the defaults set above.
            search.loadConfig(this);
            search.strict(false);
            // The form is bound to buff, which has the same type, user and key that createBill and
            // sendBill open to look up ym_.
            search.readAll(getRequest(), "submit");

            // On failure the page returns with only the search form and the error; no grid, export
            // link, totals or pending message are added.
            ServiceSign svr = FinanceServices.SvrCusARBill.search.callLocal(this, dataRow);
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }

            // form2 is the form the footer button submits, and its action routes the checked
            // customer codes to sendBill.
            UIForm gridForm = new UIForm(jspPage.getContent());
            gridForm.setId("form2");
            gridForm.setAction("FrmCusARBill.sendBill");
            
            DataSet dataOut = svr.dataOut();
            // Phones get a card layout built from blocks; all other clients get a configurable
            // grid over the same dataOut.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(gridForm);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var commonChunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // The checkbox value is cus_code_, so sendBill receives customer codes, not row
                // numbers.
                block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", "cus_code_"));
                block1.slot1(chunkStyle.getRowString(Lang.as("客户简称"), "ShortName_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("cus_code_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        })
                );
                // The operation link opens the cash-apply detail for this company, the row's month
                // and the row's customer.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmARCashApplyDetail");
                    url.putParam("corpNo", this.getCorpNo());
                    url.putParam("ym", dataOut.getString("ym_"));
                    url.putParam("cusCode", dataOut.getString("cus_code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("主责业务"), "SalesName_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("UserInfo");
                            url.putParam("code", dataOut.getString("SalesCode_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        })
                );

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("寄送时间"), "send_date_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("生成时间"), "create_time_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("回复类型"), "reply_type_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("回签金额"), "reply_amount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // The signature cell depends on reply_status_. 业务代签 shows business_sign_ as an
                // image, 财务复核 shows acc_sign_, 已回复 shows sign_, 主管审核 shows the reviewer's name as
                // text, and any other status shows nothing. The desktop grid repeats this logic,
                // so any change must be made in both places.
                block6.slot0(commonChunkStyle.getCustomRowString(Lang.as("回复签名"), "sign_", () -> {
                    if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.业务代签.ordinal()) {
                        // The image source is escaped because it is placed inside a double-quoted
                        // src attribute.
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"%s\"/>",
                                escapeHtml(dataOut.getString("business_sign_")), Lang.as("回复签名"));
                    } else if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.财务复核.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"%s\"/>",
                                escapeHtml(dataOut.getString("acc_sign_")), Lang.as("回复签名"));
                    } else if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.已回复.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"%s\"/>",
                                escapeHtml(dataOut.getString("sign_")), Lang.as("回复签名"));
                    } else if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.主管审核.ordinal()) {
                        return escapeHtml(dataOut.getString("review_name_"));
                    } else {
                        return "";
                    }
                }));
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle.getRowString(Lang.as("备注信息"), "reply_msg_"));

                VuiBlock1101 block8 = new VuiBlock1101(chunk);
                block8.slot0(chunkStyle.getRowNumber(Lang.as("前期应收未收金额"), "init_amount_"));

                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                block9.slot0(chunkStyle.getRowNumber(Lang.as("本期出货金额"), "out_amount_"));

                VuiBlock1101 block10 = new VuiBlock1101(chunk);
                block10.slot0(chunkStyle.getRowNumber(Lang.as("本期已收金额"), "in_amount_"));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowNumber(Lang.as("合计应收金额"), "total_amount_"));

                VuiBlock1101 block12 = new VuiBlock1101(chunk);
                block12.slot0(chunkStyle.getRowNumber(Lang.as("差异金额"), "diff_amount_"));
            } else {
                // The grid uses its own template id, so desktop column settings load separately
                // from the search form's template.
                VuiGrid grid = new VuiGrid(gridForm);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                var commonGridStyle = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                // The selection column carries cus_code_ as its value, giving the same request
                // parameter as the phone checkbox.
                grid.addBlock(gridStyle.getBoolean(Lang.as("选择"), "checkBoxName", 2)
                                .readonly(false)
                                .value(() -> dataOut.getString("cus_code_")))
                        .option("checkBoxName", "");
                // Both the code in the href and the visible short name are escaped, because the
                // HTML is built by hand.
                grid.addBlock(commonGridStyle.getCustomString(Lang.as("客户简称"), "ShortName_",
                                () -> String.format("<a href=\"CusInfo?code=%s\" target=\"_blank\">%s</a>", escapeHtml(dataOut.getString("cus_code_")), escapeHtml(dataOut.getString("ShortName_"))),9));
                grid.addBlock(commonGridStyle.getCustomString(Lang.as("主责业务"), "SalesName_",
                        () -> String.format("<a href=\"UserInfo?code=%s\" target=\"_blank\">%s</a>", escapeHtml(dataOut.getString("SalesCode_")), escapeHtml(dataOut.getString("SalesName_"))),9));
                grid.addBlock(gridStyle.getDatetime(Lang.as("寄送时间"), "send_date_"));
                grid.addBlock(gridStyle.getDatetime(Lang.as("生成时间"), "create_time_"));
                grid.addBlock(gridStyle.getString(Lang.as("回复类型"), "reply_type_",7));
                grid.addBlock(gridStyle.getString(Lang.as("回签金额"), "reply_amount_",4));
                // Same status-to-signature mapping as the phone layout; keep the two in step.
                grid.addBlock(commonGridStyle.getCustomString(Lang.as("回复签名"), "sign_", () -> {
                    if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.业务代签.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"%s\"/>",
                                escapeHtml(dataOut.getString("business_sign_")), Lang.as("回复签名"));
                    } else if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.财务复核.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"%s\"/>",
                                escapeHtml(dataOut.getString("acc_sign_")), Lang.as("回复签名"));
                    } else if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.已回复.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"%s\"/>",
                                escapeHtml(dataOut.getString("sign_")), Lang.as("回复签名"));
                    } else if (dataOut.getInt("reply_status_") == CusARBillEntity.ReplyStatusEnum.主管审核.ordinal()) {
                        return escapeHtml(dataOut.getString("review_name_"));
                    } else {
                        return "";
                    }
                },9));
                grid.addBlock(gridStyle.getString(Lang.as("备注信息"), "reply_msg_",7));
                grid.addBlock(gridStyle.getDouble(Lang.as("前期应收未收金额"), "init_amount_"));
                grid.addBlock(gridStyle.getDouble(Lang.as("本期出货金额"), "out_amount_"));
                grid.addBlock(gridStyle.getDouble(Lang.as("本期已收金额"), "in_amount_"));
                grid.addBlock(gridStyle.getDouble(Lang.as("合计应收金额"), "total_amount_"));
                grid.addBlock(gridStyle.getDouble(Lang.as("差异金额"), "diff_amount_"));
                // The operation column links to the same cash-apply detail page as the phone
                // layout's operation button.
                grid.addBlock(gridStyle.getOpera(2))
                        .onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmARCashApplyDetail");
                            url.putParam("corpNo", this.getCorpNo());
                            url.putParam("ym", dataOut.getString("ym_"));
                            url.putParam("cusCode", dataOut.getString("cus_code_"));
                            return url.getUrl();
                        }).display(0);
                // Each grid template gets the configuration icon as a mapped value.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));

                // Saved grid configuration is loaded only after all columns exist.
                grid.loadConfig(this);
            }


            // 导出excel
            UISheetExportUrl sheetUrl = new UISheetExportUrl(toolbar);
            // The link carries this search call's service id and export key, so the export works
            // from the same search as the page.
            sheetUrl.addUrl()
                    .setName(Lang.as("导出到excel"))
                    .setSite("FrmCusARBill.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());


            // 添加统计项
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // Each total is summed over the rows the search returned, and rounded to two decimals
            // when shown, e.g. 1234.567 becomes 1234.57.
            double initAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("init_amount_")).sum();
            double outAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("out_amount_")).sum();
            double inAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("in_amount_")).sum();
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("total_amount_")).sum();
            new StrongItem(section3).setName(Lang.as("前期应收未收金额"))//
                    .setValue(Utils.roundTo(initAmount, -2));
            new StrongItem(section3).setName(Lang.as("本期出货金额"))//
                    .setValue(Utils.roundTo(outAmount, -2));
            new StrongItem(section3).setName(Lang.as("本期已收金额"))//
                    .setValue(Utils.roundTo(inAmount, -2));
            new StrongItem(section3).setName(Lang.as("合计应收金额"))//
                    .setValue(Utils.roundTo(totalAmount, -2));
            // The customer count is the number of returned rows, one per customer.
            new StrongItem(section3).setName(Lang.as("客户家数"))//
                    .setValue((double) dataOut.size());
            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            // Closing here covers both the early return after a failed search and the normal
            // return.
            buff.close();
        }
    }

    /**
     * Queues a statement calculation for the month last searched in this user's buffer, falling
     * back to the previous month when none is stored. The buffer is closed before redirecting, so
     * execute can read the notice.
     */
    public IPage createBill() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusARBill")) {
            String ym = buff.getString("ym_");
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
            }

            QueueCreateCusARBill queue = SpringBean.get(QueueCreateCusARBill.class);
            var data = new CusARBillData(this.getCorpNo(), ym);
            // Marks this request as user-triggered rather than an automatic task.
            data.setAutoTask(false);
            // The calculation runs in the background; the page only reports that it was queued,
            // and the results appear on a later search.
            queue.appendToLocal(this, data);
            buff.setValue("msg", Lang.as("后台正在计算客户应收账款对账单，计算完成后会发送系统消息通知您，请稍后再查询"));
        }
        return new RedirectPage(this, "FrmCusARBill");
    }

    /**
     * Sends the checked customers' statements for the buffered month and redirects back with a
     * result message.
     */
    public IPage sendBill() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCusARBill")) {
            // getParameterValues yields null when no box was checked; that case and an empty array
            // both stop before any service call.
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmCusARBill");
            }

            // Same month fallback as createBill: the buffered ym_, or the previous month if it is
            // empty.
            String ym = buff.getString("ym_");
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
            }

            // Checked codes are joined with commas, e.g. C001 and C002 become "C001,C002", and the
            // month is passed under YM_.
            ServiceSign svr = FinanceServices.SvrCusARBill.sendBill.callLocal(this,
                    DataRow.of("YM_", ym, "cus_code_", String.join(",", items)));
            // Either the service's own failure message or a success notice naming the month is
            // stored for execute to show.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("对账年月 %s 的客户应收账款对账单已寄送！"), ym));
            }
        }
        return new RedirectPage(this, "FrmCusARBill");
    }

    /**
     * Delegates to the Excel export queue under this form's key, naming FrmCusARBill.exportExcel
     * as the handler.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCusARBill", "FrmCusARBill.exportExcel");
    }

    /**
     * Passes any function id straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for both HTML body and quoted attributes. Null becomes an empty string, and the
     * five characters & < > " ' become entities, e.g. a"b<c turns into a&quot;b&lt;c. Escaping &
     * first is not needed here, since each character is handled once.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
