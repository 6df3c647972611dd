package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈静", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {
    /**
     * Used to show the current user's name when the salesman field is fixed to that user.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the search form and, after a search, the result grid with batch print and export.
     * Search values are kept per user in a memory buffer.
     */
    public IPage checkARNew() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应收对账单（新）"));

        String items = getRequest().getParameter("items");
        if (!Utils.isEmpty(items)) {
            // The items parameter goes into a single-quoted script argument, so it must be escaped
            // before it is printed into the page.
            String itemsJs = escapeJsString(items);
            // Mode 0 prints the requested items once when the page loads. The footer button uses
            // mode 1 with null, which prints the rows ticked in the grid.
            jspPage.addScriptCode(html -> html.print("printPDF('TFrmCheckAR.printPDF', '%s', 0);", itemsJs));
        }
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("cusCodes");
        footer.addButton(Lang.as("批次打印应收明细"), "javascript:printPDF('TFrmCheckAR.printPDF', null, 1);");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("应收对账单（新）"));
        section1.addLine(Lang.as("上月出货、上月入账、上月退货、上月减款栏位是指根据查询条件的起始日期，查询从年初一月份到起始日期上一个月的数据"));
        section1.addLine(Lang.as("本月出货、本月入账、本月退货、本月减款栏位是指根据查询条件的起始至截止日期，查询这个范围内的数据"));

        // 在搜索标签里输入字符点查询时把内容放到缓冲里，方便保持数据清单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.checkARNew")) {
            // 导入自定义js
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            // 页面载入后执行的脚本
            jspPage.addScriptCode(html -> {
                // These functions come from js/TFrmCheckAR.js, added just above, and run after the
                // page has loaded.
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            // 搜索用的表单项
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 搜索的信息填到主题标签对应的功能连结网页
            search.setAction("TFrmCheckAR.checkARNew");

            // 搜索文本框
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // 起始日期栏位
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // These defaults cover the current calendar month, from its first day to its last.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());

            // 截止日期栏位
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            // 是否打开全客户选项
            boolean showAllCus = ShowAllCus.isOn(this);
            // 业务员代码
            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("责任业务"), "SalesCode_");
            if (showAllCus) {
                fdSalesCode.setPlaceholder(Lang.as("请点击获取责任业务"));
                fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            } else {
                // Without the show-all-customers option the salesman is fixed to the current user,
                // and no picker dialog is attached.
                search.getBuffer().setValue(fdSalesCode.getField(), getUserCode());
                search.getBuffer().setValue(fdSalesCode.getNameField(), userList.getName(getUserCode()));
            }
            // 取价设置
            OptionField fdOutUPLevel = new OptionField(search, Lang.as("取价设置"), "OutUPLevel_");
            fdOutUPLevel.put("", Lang.as("所有取价"));
            fdOutUPLevel.put("0", Lang.as("出厂价"));
            fdOutUPLevel.put("1", Lang.as("批发价"));
            fdOutUPLevel.put("2", Lang.as("零售价"));
            fdOutUPLevel.put("3", Lang.as("进货价"));
            // 客户类别
            StringField fdCusType = new StringField(search, Lang.as("客户类别"), "CusType_");

            // 搜索结果栏位数量控制
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 提交查询连结
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // readAll must run after the defaults above are set, so that submitted or buffered
            // values can replace them.
            search.readAll();

            // 获取查询参数
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 列出资料清单
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 调用服务载入资料
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", fdSearchText.getString());
                // Only the year-month of each date is sent, so the day part of both dates is
                // ignored. The service works in whole months.
                headIn.setValue("YMFrom", fdDateFrom.getDate().getYearMonth());
                headIn.setValue("YMTo", fdDateTo.getDate().getYearMonth());
                headIn.setValue("SalesCode_", fdSalesCode.getString());
                headIn.setValue("OutUPLevel_", fdOutUPLevel.getString());
                headIn.setValue("CusType_", fdCusType.getString());
                // A blank or non-numeric entry falls back to 500 rows.
                headIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                ServiceSign svr = FinanceServices.TAppCusYMCheck.getCusYMDetailed_new.callLocal(this, headIn);
                // On failure the page returns early, so it gets no grid and no export link, and
                // any buffered message is left unshown.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 先建立对象，用于呈现后续资料
                DataSet dataOut = svr.dataOut();

                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("ar_form");
                // 创建表格
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                grid.setId("grid");

                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                select.setAlign("center");
                select.setShortName("");
                select.createText((record, html) -> {
                    // Every row's checkbox shares the id and name cusCodes, which is the target of
                    // the footer's check-all. The value packs customer code, start date and end
                    // date with backticks, so none of the three may contain a backtick.
                    html.print("<input type=\"checkbox\" id=\"cusCodes\" name=\"cusCodes\" value=\"%s`%s`%s\"/>",
                            record.getString("Code_"), fdDateFrom.getString(), fdDateTo.getString());
                });

                ItField it = new ItField(grid);

                AbstractField col1 = new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");

                AbstractField col20 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 5);

                DoubleField col2 = new DoubleField(grid, Lang.as("上月欠款"), "InitAmount_", 4);

                DoubleField col3 = new DoubleField(grid, String.format(Lang.as("上月%s出货"), "<br/>"), "LastMonthOutAmount_", 5);
                DoubleField col4 = new DoubleField(grid, String.format(Lang.as("本月%s出货"), "<br/>"), "Amount_", 4);
                DoubleField col5 = new DoubleField(grid, String.format(Lang.as("当年%s出货"), "<br/>"), "YearOutAmount_", 4);

                DoubleField col6 = new DoubleField(grid, String.format(Lang.as("上月%s入账"), "<br/>"), "LastMonthARAmount_", 5);
                DoubleField col7 = new DoubleField(grid, String.format(Lang.as("本月%s入账"), "<br/>"), "ARAmount_", 4);
                DoubleField col8 = new DoubleField(grid, String.format(Lang.as("当年%s入账"), "<br/>"), "YearARAmount_", 4);

                DoubleField col28 = new DoubleField(grid, String.format(Lang.as("上月%s退货"), "<br/>"), "LastMonthAGAmount_", 4);
                DoubleField col29 = new DoubleField(grid, String.format(Lang.as("本月%s退货"), "<br/>"), "AGAmount_", 4);
                DoubleField col30 = new DoubleField(grid, String.format(Lang.as("当年%s退货"), "<br/>"), "YearAGAmount_", 4);

                DoubleField col9 = new DoubleField(grid, String.format(Lang.as("上月%s减款"), "<br/>"), "LastMonthRABAmount_", 5);
                DoubleField col10 = new DoubleField(grid, String.format(Lang.as("本月%s减款"), "<br/>"), "RABAmount_", 4);
                DoubleField col11 = new DoubleField(grid, String.format(Lang.as("当年%s减款"), "<br/>"), "YearRABAmount_", 4);

                DoubleField col12 = new DoubleField(grid, Lang.as("本月总欠款"), "EndAmount_", 5);
                // Clicking the total balance opens the customer's AR detail in a new tab.
                col12.createUrl((record, url) -> {
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", record.getString("Code_"));
                    url.putParam("tb", TBType.AR.name());
                    url.setTarget("_blank");
                });

                AbstractField col25 = new DateField(grid, String.format(Lang.as("最后出%s货日期"), "<br/>"), "LastBCDate_");

                //点开可展开的column
                ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");

                //取价设置
                RadioField col13 = new RadioField(grid.getExpender(), Lang.as("取价设置"), "OutUPLevel_", 4);
                col13.setAlign("center");
                // The labels are taken by position. The first four follow the codes 0 to 3 in the
                // search filter, and the fifth has no search option.
                col13.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));

                //客户类别
                AbstractField col14 = new StringField(grid.getExpender(), Lang.as("客户类别"), "CusType_");

                //主责业务
                AbstractField col15 = new UserField(grid.getExpender(), Lang.as("主责业务"), "SalesCode_", "SalesName_");

                //币别
                AbstractField col16 = new StringField(grid.getExpender(), Lang.as("币别"), "Currency_");

                //电话号码
                AbstractField col17 = new StringField(grid.getExpender(), Lang.as("电话号码"), "Tel1_");

                //传真号码
                AbstractField col18 = new StringField(grid.getExpender(), Lang.as("传真号码"), "Fax_");

                //联系人
                AbstractField col19 = new StringField(grid.getExpender(), Lang.as("联系人"), "Contact_");

                //电子邮箱
                AbstractField col21 = new StringField(grid.getExpender(), Lang.as("电子邮箱"), "Email_");

                //联系地址
                AbstractField col22 = new StringField(grid.getExpender(), Lang.as("联系地址"), "Address_");

                //备注信息
                AbstractField col23 = new StringField(grid.getExpender(), Lang.as("备注信息"), "Remark_");

                //自定义客户代码
                AbstractField col24 = new StringField(grid.getExpender(), Lang.as("自定义客户代码"), "ERPCode_");

                //区域专卖设置
                AbstractField col26 = new StringField(grid.getExpender(), Lang.as("区域专卖设置"), "SalesArea_");

                //客户代码
                AbstractField col27 = new StringField(grid.getExpender(), Lang.as("客户代码"), "Code_");

                //建档时间
                AbstractField col31 = new DateTimeField(grid.getExpender(), Lang.as("建档时间"), "AppDate_");

                // Only the phone layout is arranged row by row here. The lines tied to the
                // expander stay hidden until "more" is opened.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1, col2, expender);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                    grid.addLine().addItem(col28, col29).setTable(true);
                    grid.addLine().addItem(col30).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);

                    // 展开后显示的数据
                    grid.addLine().addItem(col14, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col17, col27).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col19, col16).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col20, col18).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col24, col21).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col22).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col23).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col25, col26).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col31).setTable(true).setExpender(expender);
                }

                // 汇出至 xls 连结
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link carries the service id and export key of the query just run, so
                // the export matches the rows on screen.
                section3.addUrl()
                        .setName(Lang.as("导出到XLS"))
                        .setSite("TFrmCheckAR.exportCheckAR_new")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            // The buffered message is a one-shot notice. It is shown once and then cleared, so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeJsString(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    // 保存备注
    public void saveRemarkB() throws IOException {
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();

        // 一行一行的判断保存
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");   //单号
            // The opening-balance row is not a real document and has no remark to save. It is
            // matched by its translated label, so that text must stay the same as the label the
            // rows are built with.
            if (Lang.as("期初余额").equals(tbNo))
                continue;
            // The document type comes from the start of the document number and is sent along with
            // it.
            String tb = Utils.copy(tbNo, 1, 2); //单别
            String remark = dataSet.getString("Remark_");   //备注
            String it = dataSet.getString("It_");   //项次
            // The list of processed rows grows as the loop goes on, so each message names every
            // row handled so far, not just the current one.
            msg.append(tbNo).append("-").append(it).append("、");
            ServiceSign svr = FinanceServices.TAppCusBook.updateRemarkB.callLocal(this,
                    DataRow.of(
                            "Remark_", remark,
                            "TBNo_", tbNo,
                            "TB_", tb,
                            "It_", it
                    ));
            // Each row overwrites the message, so only the last row's outcome is reported. Once
            // one row succeeds, the result flag stays true. If there are no rows, a default
            // ResultMessage is sent.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + Lang.as("备注保存成功！"));
            } else {
                rm.setMessage(msg + Lang.as("备注保存失败：") + svr.message());
            }
        }
        getResponse().getWriter().print(rm);
    }
}
