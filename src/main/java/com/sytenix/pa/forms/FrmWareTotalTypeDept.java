/*
 * Shows the monthly summary of asset cost shared out by department, and lets the user run that
 * summary and post it as accounting vouchers. execute builds a year-month and department search,
 * calls the search service, and renders the rows. Phones get a scrolling block list and other
 * clients a paged grid. It then totals Amount_ into the toolbar and shows any pending message.
 * yearMonthTotal and totalCreateAcc each call one service for the requested month. They leave the
 * month and a result message in the per-user buffer, then redirect back to execute, which reads
 * and clears that message.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Permission("ware.base.manage")
@Description("根据每个月部门分摊进行汇总，汇总之后抛转会计凭证")
@Component
@Scope("prototype")
@Webform(module = "pa", name = "资产分摊汇总", group = MenuGroupEnum.管理报表)
public class FrmWareTotalTypeDept extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产分摊汇总"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据每个月部门分摊进行汇总，汇总之后抛转会计凭证"));

        // Footer buttons call total(url), which reads the text box whose id is YearMonth and sends
        // the user to url with ?YearMonth= appended. That id must stay in step with the one set on
        // the footer text box.
        jspPage.addScriptFunction(html -> {
            html.println("function total(url){");
            html.println("    var ym = $('#YearMonth').val();");
            html.println("    location.href=url + '?YearMonth=' + ym;");
            html.println("}");
        });

        // The buffer name here must match the one opened in yearMonthTotal and totalCreateAcc,
        // because that shared buffer carries YearMonth and msg from those actions back to this
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTotalTypeDept")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // When no month has been buffered yet, the page falls back to the month before the
            // current one.
            String ym = jspPage.getValue(buff, "YearMonth");
            if (Utils.isEmpty(ym))
                ym = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();

            // Seeds the search form's Date field with the chosen month, so the first search covers
            // that month unless the request supplies other values.
            DataRow headIn = new DataRow();
            headIn.setValue("Date", ym);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTotalTypeDept");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(FrmWareTotalTypeDept.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            // The pattern accepts exactly four digits followed by two digits, matching the yyyyMM
            // placeholder.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("年月"), "Date")
                    .dialog(DialogConfig.showYMDialog())
                    .placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}")));
            form.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", "showDepartmentDialog"));
            form.loadConfig(this);
            // Request values are read after all blocks and the saved config are in place. The form
            // row that results is what gets copied into the search service head below.
            form.readAll(getRequest(), "submit");

            // 检索数据
            LocalService svr = new LocalService(this, FinanceServices.SvrWareTotalTypeDept.search.id());
            svr.dataIn().head().copyValues(form.dataRow());
            // On a failed search the page returns here with only the service message. No list,
            // total or footer is built, and any buffered msg is neither shown nor cleared.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 移动端
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut)
                        .strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Rows on phones are loaded 50 at a time as the list scrolls.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 数据块-行：
                VuiBlock2101 classBlock = new VuiBlock2101(chunk);
                classBlock.slot0(chunkStyle.getIt());
                classBlock.slot1(chunkStyle.getString(Lang.as("资产类别"), "ClassName_")
                        .hideTitle(true));

                new VuiBlock1101(chunk)
                        .slot0(chunkStyle.getRowString(Lang.as("凭证单号"), "AccNo_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmAccBook.modify");
                            url.putParam("tbNo", String.format("%s-1", dataOut.getString("AccNo_")));
                            return url.getUrl();
                        }));
    
                VuiBlock2101 yearMonthBlock = new VuiBlock2101(chunk);
                yearMonthBlock.slot0(chunkStyle.getRowString(Lang.as("年月"), "YearMonth_"));
                yearMonthBlock.slot1(chunkStyle.getRowNumber(Lang.as("汇总来源"), "Source_")
                        .toList(Lang.as("大类汇总")));

                new VuiBlock1101(chunk)
                        .slot0(chunkStyle.getRowNumber(Lang.as("金额"), "Amount_"));
                
                // 数据块-行：
                VuiBlock2101 accountBlock = new VuiBlock2101(chunk);
                accountBlock.slot0(chunkStyle.getRowString(Lang.as("折旧费用科目"), "DrAccName"));
                accountBlock.slot1(chunkStyle.getRowString(Lang.as("部门"), "DeptName_"));

                // 数据块-行：
                VuiBlock2101 summaryBlock = new VuiBlock2101(chunk);
                summaryBlock.slot0(chunkStyle.getRowString(Lang.as("累计折旧科目"), "CrAccName"));
                // ToAcc_ is shown through the same two labels, not posted and posted, that the
                // grid uses in its RadioField.
                summaryBlock.slot1(chunkStyle.getRowNumber(Lang.as("已转否"), "ToAcc_")
                        .toList(Lang.as("未结转"), Lang.as("已结转")));

            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                // Desktop grid with page-flip paging. The number passed with each field is its
                // display width.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                // 头信息
                new ItField(grid);
                new StringField(grid, Lang.as("年月"), "YearMonth_", 4);
                RadioField sourceField = new RadioField(grid, Lang.as("汇总来源"), "Source_", 4);
                sourceField.add(Lang.as("大类汇总"));
                new StringField(grid, Lang.as("资产类别"), "ClassName_", 6);
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 5);
                new StringField(grid, Lang.as("折旧费用科目"), "DrAccName", 5);
                new StringField(grid, Lang.as("累计折旧科目"), "CrAccName", 5);
                RadioField accField = new RadioField(grid, Lang.as("已转否"), "ToAcc_", 3);
                accField.add(Lang.as("未结转"), Lang.as("已结转"));
                StringField accNoField = new StringField(grid, Lang.as("凭证单号"), "AccNo_", 3);
                // Builds the same tbNo link as the phone list, using each grid record's AccNo_
                // plus "-1".
                accNoField.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", record.getString("AccNo_")));
                });

                // The grid's second line holds the remark under each row. Its first cell is blank,
                // and the remark cell spans the master line's field count minus one. With the ten
                // fields added above, that is a span of 9.
                AbstractGridLine remarkLine = grid.getLine(1);
                new StringField(remarkLine, "", "blank");
                new StringField(remarkLine, Lang.as("备注"), "Remark_", 12);
                remarkLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The callback hides a line whenever the current row's Remark_ is the empty
                // string, so the remark line only takes space when there is text.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }
            // 总览信息
            double totalAmount = 0;
            // The cursor is rewound before the loop. The loop adds up Amount_ for every row in the
            // result, not only the rows on the current page. For example, amounts 100 and 50.5
            // give a total of 150.5.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
            }

            UISheetLine totalLine = new UISheetLine(toolbar);
            totalLine.setCaption(Lang.as("数据合计"));
            new StrongItem(totalLine).setName(Lang.as("分摊总数")).setValue(totalAmount);

            // 页脚
            UIFooter footer = jspPage.getFooter();
            UIText yearText = new UIText(footer.getOperation());
            yearText.setText(Lang.as("年月："));
            // This footer box is the one total() reads. It is prefilled with the displayed month,
            // so both buttons act on that month unless the user picks another.
            UITextBox yearMonth = new UITextBox(footer.getOperation());
            yearMonth.setType("text");
            yearMonth.setId("YearMonth");
            yearMonth.setValue(ym);
            yearMonth.setOnclick(DialogConfig.getDialog(DialogConfig.showYMDialog(), "YearMonth"));

            // The text after the dot names the method of this form to run. Both targets,
            // yearMonthTotal and totalCreateAcc, are defined below.
            footer.addButton(Lang.as("汇总分摊"), "javascript:total('FrmWareTotalTypeDept.yearMonthTotal')");
            footer.addButton(Lang.as("生成会计凭证"), "javascript:total('FrmWareTotalTypeDept.totalCreateAcc')");
            UISheetUrl urlLine = new UISheetUrl(toolbar);
            // Links to the depreciation run in another form, which supplies the per-department
            // amounts this page summarises.
            urlLine.addUrl().setName(Lang.as("计提本月折旧"))
                    .setSite("FrmWareShareTotal.shareProcess");

            // A message left by one of the action methods is shown once and then blanked, so
            // reloading the page does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Stores the requested month in the buffer so execute reopens on it. It runs the year-month
     * summary service and records either its error text or a success message before redirecting
     * back.
     */
    public IPage yearMonthTotal() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTotalTypeDept")) {
            String ym = getRequest().getParameter("YearMonth");
            buff.setValue("YearMonth", ym);

            LocalService svr = new LocalService(this, FinanceServices.SvrWareTotalTypeDept.yearMonthTotal.id());
            if (!svr.exec("YearMonth", ym)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("分摊汇总成功"));
            }
        }
        return new RedirectPage(this, "FrmWareTotalTypeDept");
    }

    /**
     * Voucher generation first requires the asset module to be linked to the general ledger. If it
     * is not, a message is stored and the user goes to FrmWareCardManage, without saving the month
     * or calling the service. Otherwise it follows the same store, run, message and redirect steps
     * as yearMonthTotal.
     */
    public IPage totalCreateAcc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTotalTypeDept")) {
            // 检测是否启用与总账的联接
            if (!FinanceTools.isEnable(this, BusinessModuleImpl.PA)) {
                buff.setValue("msg", Lang.as("资产模组还未开启与总账连接，请先去系统参数设置！"));
                return new RedirectPage(this, "FrmWareCardManage");
            }

            String ym = getRequest().getParameter("YearMonth");
            buff.setValue("YearMonth", ym);

            LocalService svr = new LocalService(this, FinanceServices.SvrWareTotalTypeDept.wareToAccBook.id());
            if (!svr.exec("YearMonth", ym)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("生成会计凭证成功"));
            }
        }
        return new RedirectPage(this, "FrmWareTotalTypeDept");
    }

    /**
     * Function dispatch is left to the default handling in CustomForm.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
