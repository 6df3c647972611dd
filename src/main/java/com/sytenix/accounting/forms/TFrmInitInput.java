/*
 * Serves a web page for entering and maintaining opening balances of accounting subjects for the
 * opening year-month that AccInitYearMonth returns. execute builds a search form and lists
 * balances from the download_AC_Init service: cards on phones, a grid elsewhere, with asset and
 * liability totals in the toolbar. takeEffect, delete and importDatas each call one finance
 * service, store the outcome text under "msg" in a per-user memory buffer, and redirect to
 * execute, which shows that text once and clears it. append renders an entry form, checks it, and
 * posts it through append_AC_Init. On failure it redirects to itself so the same buffered message
 * appears there; on success it returns to execute.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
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
 * Prototype scope makes Spring create a new instance of this form on each lookup, so no instance
 * state carries over between requests.
 */
@Webform(module = "TAcc", name = "财务期初录入", group = MenuGroupEnum.基本设置)
@Description("期初数据录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
public class TFrmInitInput extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("财务期初录入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmInitInput");

        // 功能菜单
        UISheetUrl section = new UISheetUrl(toolbar);
        // All three import links go to importDatas. Only the resource parameter differs (Sup, Cus
        // or Bank), and it matches the cases of the switch in that method.
        section.addUrl().setSite("TFrmInitInput.importDatas").setName(Lang.as("导入供应商期初余额")).putParam("resource", "Sup");
        section.addUrl().setSite("TFrmInitInput.importDatas").setName(Lang.as("导入客户期初余额")).putParam("resource", "Cus");
        section.addUrl().setSite("TFrmInitInput.importDatas").setName(Lang.as("导入银行期初余额")).putParam("resource", "Bank");
        section.addUrl().setSite("TFrmInitInput.append").setName(Lang.as("期初录入"));
        section.addUrl().setSite("TFrmInitInput.takeEffect").setName(Lang.as("生效"));

        // Every method opens the buffer with the same key: form buffer type, current user code and
        // "TFrmInitInput". That shared key is how a message written by an action method reaches
        // this page after the redirect. Try-with-resources closes the buffer when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            String ym = AccInitYearMonth.getYearMonth(this);
            // The year-month is written both to the buffer the search form is bound to and to
            // dataIn, so the read-only 期初年月 field displays the value decided on the server.
            buff.setValue("ym", ym);

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("ym", ym);
            search.action("TFrmInitInput").buffer(buff).dataRow(dataIn).strict(false);
            // Phones get the subject filter hidden by default and the TFrmInitInput_execute_search
            // template. Other clients get the selectable display and the
            // TFrmInitInput_execute_search_pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString(Lang.as("期初年月"), "ym").readonly(true));
            search.addBlock(formStyle.getString(Lang.as("会计科目"), "AccCode_")).display(display);
            search.loadConfig(this);
            // Fills the form's data row from the request, using "submit" as the submit parameter
            // name. AccCode_ and SearchText_ are then read from that row.
            search.readAll(getRequest(), "submit");

            String accCode = search.dataRow().getString("AccCode_");
            String searchText = search.dataRow().getString("SearchText_");

            LocalService svr = new LocalService(this, FinanceServices.TAppAccBook.download_AC_Init.id());
            DataRow head = svr.dataIn().head();
            head.setValue("YM_", ym);
            // Filters that are blank or only whitespace are left out of the service head, so they
            // add no condition. YM_ is always sent.
            if (!accCode.trim().isEmpty()) {
                head.setValue("AccCode_", accCode);
            }
            if (!searchText.trim().isEmpty()) {
                head.setValue("SearchText_", searchText);
            }
            // If the service call fails, no list is built and the service's own message is shown
            // instead (see the else branch at the end).
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();
                // An empty result shows the "no data" notice only when the request carries submit.
                // A first visit with no balances therefore shows a plain empty page.
                if (!dataOut.eof()) {
                    if (getClient().isPhone()) {
                        VuiChunk chunk = new VuiChunk(jspPage.getContent());
                        chunk.dataSet(dataOut).strict(false);
                        SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                        SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                        // 会计科目及删除操作
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(blockStyle.getIt());
                        block.slot1(blockStyle.getRowString(Lang.as("会计科目"), "AccCode_").hideTitle(true));
                        // The lambda captures the whole dataOut, not one row. The delete URL
                        // therefore uses the AccCode_ of whichever record dataOut is positioned on
                        // when the chunk calls it while drawing.
                        block.slot2(blockStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmInitInput.delete");
                            url.putParam("accCodeDelete", dataOut.getString("AccCode_"));
                            return url.getUrl();
                        }).text(Lang.as("删除")));

                        // 第1行
                        VuiBlock2101 block11 = new VuiBlock2101(chunk);
                        // The three type labels are listed in the same order as the desktop
                        // RadioField options, so both layouts label Type_ the same way.
                        block11.slot0(blockStyle.getRowNumber(Lang.as("科目性质"), "Type_")
                                .toList(new String[]{Lang.as("资产类"), Lang.as("负债类"), Lang.as("权益类")}));
                        block11.slot1(blockStyle.getRowString(Lang.as("科目名称"), "Name"));

                        // 第2行
                        VuiBlock2101 block21 = new VuiBlock2101(chunk);
                        block21.slot0(blockStyle.getRowNumber(Lang.as("期初余额"), "Amount_"));
                        // Final_ true is shown as 已生效 and false as 未生效. The desktop BooleanField
                        // calls below pass their texts in that same true-then-false order.
                        block21.slot1(blockStyle.getRowBoolean(Lang.as("生效状态"), "Final_")
                                .trueText(Lang.as("已生效")).falseText(Lang.as("未生效")));

                        // 第3行
                        VuiBlock2101 block3 = new VuiBlock2101(chunk);
                        block3.slot0(chunkStyle.getUserField(Lang.as("更新人员："), "UpdateUser_", "UpdateName"));
                        block3.slot1(blockStyle.getRowString(Lang.as("更新时间"), "UpdateDate_").hideTitle(true));

                        // 第4行
                        VuiBlock2101 block4 = new VuiBlock2101(chunk);
                        block4.slot0(chunkStyle.getUserField(Lang.as("建档人员："), "AppUser_", "AppName"));
                        block4.slot1(blockStyle.getRowString(Lang.as("建档时间"), "AppDate_").hideTitle(true));

                        // 第5行
                        VuiBlock1101 block41 = new VuiBlock1101(chunk);
                        block41.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
                    } else {
                        // 电脑端表格
                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                        new ItField(grid);
                        RadioField col0 = new RadioField(grid, Lang.as("科目性质"), "Type_", 4);
                        col0.add(Lang.as("资产类"), Lang.as("负债类"), Lang.as("权益类")).setAlign("center");
                        // Following that true-then-false order, a true DrCr_ reads 贷方科目 and a
                        // false one reads 借方科目.
                        BooleanField col10 = new BooleanField(grid, Lang.as("科目属性"), "DrCr_", 4);
                        col10.setBooleanText(Lang.as("贷方科目"), Lang.as("借方科目"));
                        new StringField(grid, Lang.as("会计科目"), "AccCode_", 4).setShortName("");
                        new StringField(grid, Lang.as("科目名称"), "Name", 9);
                        new DoubleField(grid, Lang.as("期初余额"), "Amount_", 4);
                        BooleanField col4 = new BooleanField(grid, Lang.as("生效状态"), "Final_", 4);
                        col4.setBooleanText(Lang.as("已生效"), Lang.as("未生效"));
                        new StringField(grid, Lang.as("备注"), "Remark_", 14);

                        // 点击【更多】多出的字段
                        ExpendField opera1 = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                        opera1.setShortName("");
                        OperaField opera2 = new OperaField(grid);
                        opera2.setValue(Lang.as("删除")).setShortName("");
                        // The link carries the row's AccCode_ as accCodeDelete, the parameter that
                        // delete() reads and requires.
                        opera2.createUrl((record, url) -> {
                            url.setSite("TFrmInitInput.delete");
                            url.putParam("accCodeDelete", record.getString("AccCode_"));
                        });
                        new UserField(grid.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                        // The date field has an empty title so it sits beside the preceding user
                        // field as that person's timestamp. The same pairing is used for 建档.
                        new DateTimeField(grid.getExpender(), "", "UpdateDate_");
                        new UserField(grid.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName");
                        new DateTimeField(grid.getExpender(), "", "AppDate_");
                    }

                    // 数据合计
                    UISheetLine section1 = new UISheetLine(toolbar);
                    section1.setCaption(Lang.as("数据合计"));
                    new StrongItem(section1).setName(Lang.as("资产")).setValue(dataOut.head().getDouble("TotalAssets"));
                    new StrongItem(section1).setName(Lang.as("负债及权益")).setValue(dataOut.head().getDouble("TotalDept"));
                } else {
                    if (getRequest().getParameter("submit") != null) {
                        jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
                    }
                }
                // Shows the message left by takeEffect, delete, importDatas or a successful
                // append, then empties it so a page refresh does not repeat it.
                if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            } else {
                jspPage.setMessage(svr.message());
            }
        }
        return jspPage;
    }

    /** 期初金额生效 */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            String ym = AccInitYearMonth.getYearMonth(this);
            // Effecting balances sends only the opening year-month. Success and failure both end
            // up as text in msg for execute to display.
            ServiceSign svr = FinanceServices.TAppInitAccInput.save.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? Lang.as("期初金额生效成功！") : svr.message());
        }
        return new RedirectPage(this, "TFrmInitInput");
    }

    /** 删除期初金额 */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            // Without a subject code the service is not called. The user is sent back with an
            // error message in the buffer.
            String accCode = this.getRequest().getParameter("accCodeDelete");
            if (accCode == null || accCode.trim().isEmpty()) {
                buff.setValue("msg", Lang.as("会计科目不允许为空！"));
                return new RedirectPage(this, "TFrmInitInput");
            }

            String ym = AccInitYearMonth.getYearMonth(this);
            // Deletion is scoped by both the opening year-month and the subject code. The success
            // message echoes the code, e.g. 会计科目【1001】删除成功！ for accCodeDelete=1001.
            ServiceSign svr = FinanceServices.TAppInitAccInput.delete_AC_Init.callLocal(this,
                    DataRow.of("YM_", ym, "AccCode_", accCode));
            buff.setValue("msg", svr.isOk()
                    ? String.format(Lang.as("会计科目【%s】删除成功！"), accCode)
                    : svr.message());
        }
        return new RedirectPage(this, "TFrmInitInput");
    }

    /** 导入期初金额 */
    public IPage importDatas() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            String resource = this.getRequest().getParameter("resource");
            if (resource == null || resource.trim().isEmpty()) {
                buff.setValue("msg", Lang.as("导入类型不允许为空！"));
                return new RedirectPage(this, "TFrmInitInput");
            }

            String resource_name;
            // The switch only picks the display name for the success message. Any other resource
            // value still reaches import_AC_Init unchanged; only the label differs.
            switch (resource) {
                case "Sup":
                    resource_name = Lang.as("供应商");
                    break;
                case "Cus":
                    resource_name = Lang.as("客户");
                    break;
                case "Bank":
                    resource_name = Lang.as("银行");
                    break;
                default:
                    resource_name = Lang.as("不不支持类型");
                    break;
            }

            String ym = AccInitYearMonth.getYearMonth(this);
            // The import is scoped to the opening year-month and sends the raw resource code. The
            // service's message is used when the call fails.
            ServiceSign svr = FinanceServices.TAppAccBook.import_AC_Init.callLocal(this,
                    DataRow.of("YM_", ym, "Resource", resource));
            buff.setValue("msg", svr.isOk()
                    ? String.format(Lang.as("成功导入【%s】期初金额！"), resource_name)
                    : svr.message());
        }
        return new RedirectPage(this, "TFrmInitInput");
    }

    /** 期初录入 */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初数据录入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目期初余额请依照实际运营状态填写，该项将影响您的资产负债表运营状况！"));
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setSite("TSchAccBookAll");
        url.setName(Lang.as("科目余额查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmInitInput.append");
            form.setId("append");

            // The code field is read-only and is filled through the showAccountEditDialog picker.
            // Name_ receives the subject name alongside AccCode_.
            CodeNameField fdAccCode = new CodeNameField(form, Lang.as("会计名称"), "AccCode_");
            fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
            // The amount is entered as text but read with getDouble for the zero check and for the
            // service call.
            StringField fdAmount = new StringField(form, Lang.as("期初金额"), "Amount_");
            fdAmount.setPlaceholder(Lang.as("期初金额不允许为零"));
            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            // Loads any posted values into the fields. This must happen before the checks below
            // read fdAccCode and fdAmount.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            // The Save button submits the form by its id, so the id set above ("append") must
            // match this argument.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // The presence of the opera parameter is treated as a submission; without it the page
            // is a plain display. Validation failures return this page directly, keeping the
            // entered values.
            if (this.getRequest().getParameter("opera") != null) {
                if ("".equals(fdAccCode.getString())) {
                    jspPage.setMessage(Lang.as("请选择正确的会计科目"));
                    return jspPage;
                } else if (fdAmount.getDouble() == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的期初金额！"));
                    return jspPage;
                }

                String ym = AccInitYearMonth.getYearMonth(this);
                ServiceSign svr = FinanceServices.TAppAccBook.append_AC_Init.callLocal(this, DataRow.of("YM_", ym, "AccCode_", fdAccCode.getString(), "Remark_", fdRemark.getString(), "Amount_", fdAmount.getDouble()));
                // A service failure redirects back to append, whose display branch below shows the
                // message. Success redirects to the list, which shows the confirmation naming the
                // subject code.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmInitInput.append");
                } else {
                    buff.setValue("msg", String.format(Lang.as("【%s】期初录入成功！"), fdAccCode.getString()));
                    return new RedirectPage(this, "TFrmInitInput");
                }
            } else {
                // Same show-once handling as in execute, for messages set by a failed save.
                if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Every function code is handed to the parent's callDefault; this form adds no dispatch of its
     * own.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
