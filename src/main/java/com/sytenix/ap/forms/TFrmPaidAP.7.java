package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.ar.forms.ARAPSearchCondition;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnablePFControlAP;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission(value = "acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * Selection page for AP reconciliation details of the supplier in formData. It is blocked when
     * payment control is on, because details may not be added by hand.
     */
    public IPage selectCP() {
        // 已开启付款单管控时，不允许手动增加明细
        if (EnablePFControlAP.isOn(this)) {
            // The message is written to the modify page's buffer because that is where the
            // redirect goes.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
                buff2.setValue("msg", String.format(
                        Lang.as("已开启【%s】，不允许手动增加付款单明细"),
                        SpringBean.get(EnablePFControlAP.class).getTitle()
                ));
                return new RedirectPage(this, "TFrmPaidAP.modify");
            }
        }

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择应付对账明细"));
        jspPage.addScriptFile("js/FrmPaidAP.js");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应付对账明细"));
        section.addLine(Lang.as("查询条件中可以按收款户名、备注查询"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");

        try (TranAPRecord obj = new TranAPRecord(this)) {
            // This buffer is shared with appendFromCP: formData, tbNo, Amount_ and msg pass
            // between the two pages through it.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                jspPage.addScriptCode((html) -> {
                    html.println("trCheck();");
                    // Ticking a row whose TB_ column contains "TC" sets every other row with the
                    // same SrcNo_ to the same checked state and highlight, so these rows are
                    // always selected or cleared together.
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

                // 单据号
                String tbNo = jspPage.getValue(buff, "tbNo");

                // form
                var search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAP.selectCP");

                // 供应商代码作为隐藏的查询条件
                var data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, Lang.as("供应商代码"), "SupCode_").setHidden(true);
                search.current().setValue("SupCode_", data.head().getString("ObjCode_"));
                // Each value is set on both the form row and its buffer, so the value shown and
                // the value stored agree.
                search.getBuffer().setValue("SupCode_", data.head().getString("ObjCode_"));

                // 付款供应商、金额
                new StringField(search, Lang.as("付款供应商"), "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));

                new DoubleField(search, Lang.as("付款金额"), "Amount_").setReadonly(true);
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

                // 修改时缓冲区塞值
                if (!Utils.isEmpty(tbNo)) {
                    header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
                    header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改"));
                    // 塞值
                    var row = obj.open(tbNo).head();

                    search.current().setValue("SupCode_", row.getString("ObjCode_"));
                    search.getBuffer().setValue("SupCode_", row.getString("ObjCode_"));

                    search.current().setValue("objName", row.getString("ObjName_"));
                    search.getBuffer().setValue("objName", row.getString("ObjName_"));

                    search.current().setValue("Amount_", row.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", row.getDouble("OriAmount_"));

                    footer.addButton(Lang.as("保存"), "javascript:submitForm('form2')");
                } else {
                    footer.addButton(Lang.as("下一步"), "javascript:submitForm('form2')");
                }

                // 日期起始值
                DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The default start is one month back, for example the 15th of one month gives the
                // 15th of the previous month. The end defaults to today.
                search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
                // 结束日期
                DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());
                // 收款户名
                new StringField(search, Lang.as("收款户名"), "SearchPayee_");
                // 应付单号
                new StringField(search, Lang.as("应付单号"), "TBNo_");
                // 冲账单号
                new StringField(search, Lang.as("冲账单号"), "SrcNo_");
                // 其他查询条件
                new StringField(search, Lang.as("查询条件"), "SearchText_");
                // 载入笔数
                new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                // The default of 500 matches the grid page size set at 194.
                search.current().setValue("MaxRecord_", 500);
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                // Read after every field and default is defined, so submitted values replace the
                // defaults.
                search.readAll();
                // 查询应付对账明细
                var svr = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // This is the starting total of the rows the service already marks Check_, for
                // example 100 and 50.5 give 150.5. It is shown in the #summary element of the
                // footer.
                double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_")).mapToDouble(t -> t.getDouble("Amount_")).sum();

                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setAction("TFrmPaidAP.appendFromCP");
                form1.setId("form2");
                form1.addHidden("tbNo", tbNo);

                var grid = jspPage.createGrid(form1, dataOut);
                var pages = grid.getPages();
                pages.setPageSize(500);
                // 序号
                ItField it = new ItField(grid);
                // 勾选行
                var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((cell, html) -> {
                    // Each checkbox value is "TBNo_`It_`Amount_", for example "AP001`3`120.5";
                    // appendFromCP splits on the backtick and reads the parts by position, so the
                    // order must stay the same in both places.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                            cell.getString("TBNo_"), cell.getString("It_"), cell.getString("Amount_"));
                    if (cell.getBoolean("Check_")) {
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
                col4.createText((cell, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", cell.getDouble("Amount_")));
                });
                // 收款户名
                var col6 = new StringField(grid, Lang.as("收款户名"), "BankAccount_", 4);
                // 管理编号
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                }
                // 单据类型
                new StringField(grid, Lang.as("单据类型"), "TB_", 0);
                // 备注
                var col7 = new StringField(grid, Lang.as("备注"), "HRemark_", 8);

                // 手机显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2, col6).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5);
                    grid.addLine().addItem(col7);
                }

                // 提示
                var msg = jspPage.getValue(buff, "msg");
                // The message is shown once and then cleared, so it does not come back on the next
                // load.
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                if (getClient().isPhone()) {
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", checkAmout));
            }
            return jspPage;
        }
    }

    /**
     * Creates the payment header first when no tbNo is buffered, then imports the ticked details
     * into it and opens the modify page.
     */
    public IPage appendFromCP() throws WorkingException {
        try (TranAPRecord obj = new TranAPRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                // 先把主单的值获取出来
                var formData = buff.getString("formData");
                var data = new DataSet().setJson(formData);
                String[] items = getRequest().getParameterValues("checkBoxName");
                // A missing or non-numeric payAmount parameter becomes 0.
                double payAmount = Utils.strToDoubleDef(getRequest().getParameter("payAmount"), 0d);

                // The localized "是" is compared after trimming, so any other text means no offset.
                boolean offsetStatus = Lang.as("是").equals(data.head().getString("OffsetStatus_").trim());

                DataSet dataCP = new DataSet();
                // With no ticked rows, dataCP stays empty and the import step below is skipped.
                if (items != null && items.length > 0) {
                    double total = 0;
                    for (String item : items) {
                        dataCP.append();
                        dataCP.setValue("TBNo_", item.split("`")[0]);
                        dataCP.setValue("It_", item.split("`")[1]);
                        total += Utils.strToDoubleDef(item.split("`")[2], 0d);
                    }
                    // The selected total is rounded to two decimals before it is compared, but
                    // payAmount takes the unrounded total. With Amount_ 100 and rows of 60 and
                    // 50.004, 110.00 > 100, so payAmount becomes 110.004.
                    if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                        payAmount = total;
                    }
                }
                // 判断是否新建还是修改
                var tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    // 正式进行数据库插入操作
                    var dataSet = obj.getDataSet2();
                    dataSet.appendDataSet(data);
                    if (dataSet.eof()) {
                        dataSet.append();
                        dataSet.setValue("Amount_", payAmount);
                        dataSet.setValue("Subject_", dataSet.head().getString("Subject_"));
                    }
                    // Header values from formData are copied after the optional detail line is
                    // added, so Subject_ at 291 reads the head before this copy.
                    dataSet.head().copyValues(data.head());
                    // Offset_ and OffsetStatus_ are always set true here. The user's choice only
                    // reaches the import call at 309.
                    dataSet.head().setValue("Offset_", true);
                    dataSet.head().setValue("OffsetStatus_", true);
                    dataSet.head().setValue("isAppend", true);

                    // On failure the message goes to the buffer and the user returns to the
                    // selection page with formData intact.
                    if (!obj.append()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    tbNo = obj.getDataSet2().head().getString("TBNo_");
                    // The new document number is kept in the buffer, so if the import below fails
                    // and the user comes back, the same document is reused instead of a second one
                    // being created.
                    buff.setValue("tbNo", tbNo);
                }

                // 引入所选的应付对账明细
                if (!dataCP.eof()) {
                    dataCP.head().setValue("APNo_", tbNo);
                    dataCP.head().setValue("OffsetStatus_", offsetStatus);
                    // ChangeAmount and PayAmount_ are sent only when payAmount exceeds the stored
                    // Amount_, either from the request or from an over-total selection.
                    if (payAmount > buff.getDouble("Amount_")) {
                        dataCP.head().setValue("ChangeAmount", true);
                        dataCP.head().setValue("PayAmount_", payAmount);
                    }
                    var svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    // 引入成功，清除buff中的表单数据
                    buff.setValue("formData", "");
                }
                // 弹跳到修改页面
                return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
            }
        }
    }

    @Override
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // 已开启付款单管控时，不允许导入
        if (EnablePFControlAP.isOn(this)) {
            // Written to the list page's buffer because the redirect goes to TFrmPaidAP.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
                buff.setValue("msg", String.format(
                        Lang.as("已开启【%s】，不允许导入付款单"),
                        SpringBean.get(EnablePFControlAP.class).getTitle()
                ));
                return new RedirectPage(this, "TFrmPaidAP");
            }
        }

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("注：是否生效栏位中填入“是”，则导入付款单会自动生效"));
        section.addLine(Lang.as("注：冲抵账款栏位中填入“是”，则导入付款单会冲抵供应商应付账款"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPaidAP.importExcel");
            imp.init(this);

            // One request serves both buttons. The submitted button flag decides between
            // downloading the template and importing.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // The template has been written to the response, so no page is returned.
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var dset = imp.dataSet();

                if (dset.eof())
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                else {
                    // 按管理编号进行归纳
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_");
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            // 明细
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("Amount_", data.getString("Amount_"));
                            dataIn.post();
                        }
                    }
                    // 将值放入付款单
                    for (var key : items.keySet()) {
                        // Each group is imported on its own. A failure is reported under its
                        // ManageNo_ and does not stop the remaining groups.
                        try {
                            appendAP(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("管理编号 %s 导入失败，失败原因：%s"), escapeHtml(key), escapeHtml(e.getMessage()))));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shifted by one for display. The row is shown as reported.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML special characters before messages are put into page markup, for
     * example "<a>" becomes "&lt;a&gt;". Null returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    private Map<String, DataRow> items = new HashMap<>();

}
