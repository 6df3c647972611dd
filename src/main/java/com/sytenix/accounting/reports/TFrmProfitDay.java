/*
 * Serves a sales and business statistics report with a main summary page, a drill-down page, a
 * separate document-level profit query, an export, a queued recalculation and a print hand-off.
 * execute reads a date range, calls the TAppTodayTotal Download service, and shows one row per
 * summary subject, either as mobile blocks or as a desktop grid. Each amount links to detail with
 * that row's object type, object code and subject, plus the amount field name; detail then queries
 * GetDetail and totals the matching documents. reset queues an asynchronous recalculation and
 * leaves a message in the per-user 'TFrmProfitDay' buffer, which execute shows once and then
 * clears. sendPrint passes the service id and export key from execute's links to FrmSendPrint
 * through a separate buffer.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in the management report menu group, guarded by the acc.data.report
 * permission, and created as a prototype bean so each request gets its own instance. Public
 * methods such as detail, export, searchProfit, reset and sendPrint are reached through action
 * names of the form 'TFrmProfitDay.<method>'.
 */
@Webform(module = "TAcc", name = "营业统计分析", group = MenuGroupEnum.管理报表)
@Description("用于统计某一时间范围内的营业额")
@Permission("acc.data.report")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmProfitDay extends CustomForm {

    /**
     * Builds the main summary page. The footer button runs the page-script function reset(), and
     * the toolbar links lead to the other actions of this form.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("执行统计"), "javascript:reset();");
        // The buffer is keyed by user and 'TFrmProfitDay', the same key that detail and reset
        // open, so the search dates and the one-shot message pass between these actions through
        // it. Try-with-resources closes it on every return path, including the early return when
        // the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProfitDay")) {
            jspPage.addScriptFile("js/arap/TFrmProfitDay.js");
            // These two calls are added to the page script after TFrmProfitDay.js is included;
            // page_main is only called on this page.
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // An empty row becomes the form's data row, so the service below receives whatever
            // fields the form holds after readAll.
            DataRow dataIn = new DataRow();
            
            // 读取当前内容
            search.buffer(buff).dataRow(dataIn).strict(false);

            // 需要使用流模式函数进行表单布局
            search.action("TFrmProfitDay")
                    .templateId(this.getClass().getSimpleName() + "_execute_search");
            // Both branches set a template id; on desktop the second call replaces the first, so
            // the phone template is the fallback.
            if (!this.isPhone())
                // 若是电脑端尝试使用另外一种布局
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 定义默认值
            dataIn.setValue("TBDate_From", new FastDate());
            // Today's date is only a default: readAll below runs later, so a submitted range
            // replaces it.
            dataIn.setValue("TBDate_To", new FastDate());

            // The range block is wrapped with the custom search button, and both ends must be
            // filled in as four, two and two digits separated by hyphens.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
            );
            
            // 载入设置项
            search.loadConfig(this);

            // readAll must come after every block and loadConfig, because only fields that have
            // already been declared are picked up from the request.
            search.readAll(this.getRequest(), "submit");

            // 检索数据
            ServiceSign svr = FinanceServices.TAppTodayTotal.Download.callLocal(this, search.dataRow());
            // On failure only the message is shown. No grid or toolbar links are built, so export
            // and print links never exist without a successful service call to carry its id.
            if (svr.isFail()) {
                // 向用户显示异常消息
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The rows carry Subject_, ObjType_, ObjCode_, the twelve amount fields, SumAmount and
            // Remark_; these names must match the columns and blocks below.
            DataSet dataOut = svr.dataOut();

            // 自动兼容移动端
            if (this.getClient().isPhone()) {
                // 调用新的前端界面方式
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The phone view loads rows as the user scrolls rather than in numbered pages.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);// 每次最多显示50条数据
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                //数据序号+摘要
                var block = new VuiBlock310101(chunk);
                block.slot0(blockStyle.getIt());
                block.slot1(blockStyle.getRowString(Lang.as("摘要"), "Subject_"));

                var block1 = new VuiBlock3201(chunk);
                // The URL supplier takes no record argument and reads dataOut's current record. It
                // therefore links to the right row only when the chunk calls it while positioned
                // on the row being rendered.
                block1.slot0(blockStyle.getString(Lang.as("销售出货"),"BCAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    // fieldCode names the amount column to break down. detail forwards it to
                    // GetDetail as FieldCode and checks it against 'AGAmount_', so it must equal
                    // the field shown in this slot.
                    fieldUrl.putParam("fieldCode","BCAmount_");
                    return fieldUrl.getUrl();
                }));
                block1.slot1(blockStyle.getString(Lang.as("零售出货"),"BEAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","BEAmount_");
                    return fieldUrl.getUrl();
                }));
                block1.slot2(blockStyle.getString(Lang.as("应收增加"),"RAAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","RAAmount_");
                    return fieldUrl.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString(Lang.as("应收减少"),"RBAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","RBAmount_");
                    return fieldUrl.getUrl();
                }));
                // Of all the amounts, only the AGAmount_ drill-down is split by detail into two
                // separate return totals.
                block2.slot1(blockStyle.getString(Lang.as("出货退回"),"AGAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","AGAmount_");
                    return fieldUrl.getUrl();
                }));
                block2.slot2(blockStyle.getString(Lang.as("收入登记"),"ARAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","ARAmount_");
                    return fieldUrl.getUrl();
                }));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("采购入库"),"ABAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","ABAmount_");
                    return fieldUrl.getUrl();
                }));
                block3.slot1(blockStyle.getString(Lang.as("进货退回"),"BGAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","BGAmount_");
                    return fieldUrl.getUrl();
                }));
                block3.slot2(blockStyle.getString(Lang.as("支付登记"),"APAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","APAmount_");
                    return fieldUrl.getUrl();
                }));


                var block4 = new VuiBlock3201(chunk);
                block4.slot0(blockStyle.getString(Lang.as("应付增加"),"PAAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","PAAmount_");
                    return fieldUrl.getUrl();
                }));
                block4.slot1(blockStyle.getString(Lang.as("应付减少"),"PBAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","PBAmount_");
                    return fieldUrl.getUrl();
                }));
                block4.slot2(blockStyle.getString(Lang.as("营业费用"),"FYAmount_").url(()->{
                    UrlRecord fieldUrl = new UrlRecord();
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",dataOut.getString("ObjType_"));
                    fieldUrl.putParam("objCode",dataOut.getString("ObjCode_"));
                    fieldUrl.putParam("subject",dataOut.getString("Subject_"));
                    fieldUrl.putParam("fieldCode","FYAmount_");
                    return fieldUrl.getUrl();
                }));

                // The subtotal is shown without a link, so it cannot be drilled into; the same
                // holds for the desktop grid.
                var block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber(Lang.as("小计"),"SumAmount"));

                var block6 = new VuiBlock1101(chunk);
                block6.slot0(blockStyle.getRowString(Lang.as("备注"),"Remark_"));
            } else {
                // The desktop view uses numbered flip pages. Unlike the phone blocks, createUrl
                // hands each callback the record being rendered, so the links do not depend on
                // dataOut's cursor.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("摘要"), "Subject_", 4);
                // The caption is formatted with <br> so that the two-word header wraps onto two
                // lines in a narrow column of width 3.
                DoubleField col2  = new DoubleField(grid, String.format(Lang.as("销售%s出货"),"<br>") , "BCAmount_", 3);
                col2.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    // col2.getField() returns "BCAmount_", the same value the phone branch passes
                    // as a literal. Renaming the column's field therefore changes the drill-down
                    // code automatically here, but not in the phone branch.
                    fieldUrl.putParam("fieldCode",col2.getField());
                });
                DoubleField col3= new DoubleField(grid, String.format(Lang.as("零售%s出货"),"<br>"), "BEAmount_", 3);
                col3.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col3.getField());
                });
                DoubleField col4= new DoubleField(grid, String.format(Lang.as("应收%s增加"),"<br>"), "RAAmount_", 3);
                col4.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col4.getField());
                });
                DoubleField col5= new DoubleField(grid, String.format(Lang.as("应收%s减少"),"<br>"), "RBAmount_", 3);
                col5.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col5.getField());
                });
                // This is the AGAmount_ column, whose drill-down detail splits into sales returns
                // and retail returns instead of a single total.
                DoubleField col6 = new DoubleField(grid, String.format(Lang.as("出货%s退回"),"<br>"), "AGAmount_", 3);
                col6.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col6.getField());
                });
                DoubleField col7 = new DoubleField(grid, String.format(Lang.as("收入%s登记"),"<br>"), "ARAmount_", 3);
                col7.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col7.getField());
                });
                DoubleField col9 = new DoubleField(grid, String.format(Lang.as("采购%s入库"),"<br>"), "ABAmount_", 3);
                col9.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col9.getField());
                });
                DoubleField col10 = new DoubleField(grid, String.format(Lang.as("进货%s退回"),"<br>"), "BGAmount_", 3);
                col10.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col10.getField());
                });
                DoubleField col11 = new DoubleField(grid, String.format(Lang.as("支付%s登记"),"<br>"), "APAmount_", 3);
                col11.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col11.getField());
                });
                DoubleField col13 = new DoubleField(grid, String.format(Lang.as("应付%s增加"),"<br>"), "PAAmount_", 3);
                col13.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col13.getField());
                });
                DoubleField col14 = new DoubleField(grid, String.format(Lang.as("应付%s减少"),"<br>"), "PBAmount_", 3);
                col14.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col14.getField());
                });
                DoubleField col15=new DoubleField(grid, String.format(Lang.as("营业%s费用"),"<br>"), "FYAmount_", 3);
                col15.createUrl((record, fieldUrl) -> {
                    fieldUrl.setSite("TFrmProfitDay.detail");
                    fieldUrl.putParam("objType",record.getString("ObjType_"));
                    fieldUrl.putParam("objCode",record.getString("ObjCode_"));
                    fieldUrl.putParam("subject",record.getString("Subject_"));
                    fieldUrl.putParam("fieldCode",col15.getField());
                });
                // SumAmount has no URL, so the subtotal column is not a drill-down target.
                new DoubleField(grid, Lang.as("小计"),"SumAmount", 3);
                // The expander column opens a per-row area, and Remark_ is placed inside that area
                // rather than as its own column.
                ExpendField expender = new ExpendField(grid, Lang.as("操作"), "expend", 3);
                expender.setShortName("");
                new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");
            }
            // The toolbar is only reached after a successful service call; on failure the page
            // returns above without it.
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmProfitDay");

            // 查询
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord urlProfit = section2.addUrl();
            urlProfit.setName(Lang.as("营业利润统计分析"));
            // The first link stays within this form (its searchProfit action); the other three
            // open separate statistic forms.
            urlProfit.setSite("TFrmProfitDay.searchProfit");

            UrlRecord urlBc = section2.addUrl();
            urlBc.setName(Lang.as("销售统计"));
            urlBc.setSite("TSchTotalBC");
            UrlRecord urlBe = section2.addUrl();
            urlBe.setName(Lang.as("零售统计"));
            urlBe.setSite("TSchTotalBE");
            UrlRecord urlAb = section2.addUrl();
            urlAb.setName(Lang.as("进货统计"));
            urlAb.setSite("TSchTotalAB");

            // 导出文件
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord urlExport = section4.addUrl();
            urlExport.setName(Lang.as("导出文件"));
            urlExport.setSite("TFrmProfitDay.export");
            // The export link carries this call's service id and export key. The export method
            // below does not read these parameters itself; it passes the form to ExportExcelQueue.
            urlExport.putParam("service", svr.id());
            urlExport.putParam("exportKey", svr.getExportKey());

            // 打印报表
            UISheetUrl section5 = new UISheetUrl(toolbar);
            section5.setCaption(Lang.as("打印报表"));
            UrlRecord urlPrint = section5.addUrl();
            urlPrint.setName(Lang.as("打印每日营业报表"));
            urlPrint.setSite("TFrmProfitDay.sendPrint");
            // The print link carries the same id and key, but under the parameter name "key";
            // sendPrint stores that value as "exportKey".
            urlPrint.putParam("service", svr.id());
            urlPrint.putParam("key", svr.getExportKey());
            // The print class name is forwarded unchanged by sendPrint into the FrmSendPrint
            // buffer.
            urlPrint.putParam("printClassName", "TRptProfitDay");

            // "msg" is written by reset just before it redirects here. It is cleared right after
            // it is shown, so it appears exactly once, and an empty value means there is nothing
            // to show.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name and export action name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProfitDay", "TFrmProfitDay.export");
    }

    /**
     * Drill-down page for one amount cell of execute. It reads the cell's object, subject and
     * amount field, queries the matching documents and totals them.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("营业统计分析明细"));

        // This is the same buffer key as execute, so the date range entered on the main page is
        // visible here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProfitDay")) {

            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
            });

            // 输入条件部分
            VuiForm search = new VuiForm(jspPage.getContent());
            // 读取当前内容
            search.buffer(buff)
                  .action("TFrmProfitDay.detail")
                  .dataRow(new DataRow()).strict(false);

            // 确定表单样式
            var style = search.defaultStyle();
            // The template id is set after the default style is taken; the block definitions below
            // use that style.
            search.templateId(this.getClass().getSimpleName() + "_detail_search");

            // 添加数据来源显示
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("数据来源"), "dataSource").readonly(true)));

            search.addBlock(style.getString(Lang.as("统计对象"), "objCode").readonly(true));
            // The link from execute carries objType, objCode, subject and fieldCode but no dates.
            // The date fields below are looked up through the same shared buffer, so they show the
            // range last used on the main page.
            search.dataRow().setValue("objCode", jspPage.getValue(buff, "objCode"));

            search.addBlock(style.getString(Lang.as("起始日期"), "TBDate_From").readonly(true));
            search.dataRow().setValue("TBDate_From", jspPage.getValue(buff, "TBDate_From"));

            search.addBlock(style.getString(Lang.as("截止日期"), "TBDate_To").readonly(true));
            search.dataRow().setValue("TBDate_To", jspPage.getValue(buff, "TBDate_To"));

            search.addBlock(style.getString(Lang.as("数据摘要"), "subject").readonly(true));
            search.dataRow().setValue("subject", jspPage.getValue(buff, "subject"));

            // 装载设置项
            search.loadConfig(this);

            // 读取新的情况
            search.readAll(this.getRequest(), "submit");

            // fieldCode and objType are not form fields; they are read directly, and fieldCode
            // decides below how the totals are split.
            String fieldCode = jspPage.getValue(buff, "fieldCode");
            String objType = jspPage.getValue(buff, "objType");

            // 检索明细数据
            DataRow head = new DataRow();
            head.setValue("ObjType", objType);
            head.setValue("ObjCode", search.dataRow().getString("objCode"));
            head.setValue("TBDateFrom", search.dataRow().getString("TBDate_From"));
            head.setValue("TBDateTo", search.dataRow().getString("TBDate_To"));
            head.setValue("FieldCode", fieldCode);

            // On failure the page keeps the read-only fields already filled in and shows the
            // message without a grid or totals.
            ServiceSign svr = FinanceServices.TAppTodayTotal.GetDetail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示数据来源
            search.dataRow().setValue("dataSource", dataOut.head().getString("TBName"));
            // TBName is written to both the form row, for display, and the buffer.
            search.buffer().setValue("dataSource", dataOut.head().getString("TBName"));

            // 显示明细列表
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.setDataSet(dataOut);

            ItField it = new ItField(grid);

            // The document number column links to the document itself, and its short name is
            // empty.
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
            col1.setShortName("");

            DateField col7 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

            StringField col2 = new StringField(grid, Lang.as("对象代码"), "ObjCode_", 4);
            StringField col3 = new StringField(grid, Lang.as("对象简称"), "ObjName_", 6);

            DoubleField col4 = new DoubleField(grid, Lang.as("发生额"), "Value_", 4);

            StringField col5 = new StringField(grid, Lang.as("外部备注(在打印报表上显示)"), "Remark_", 10);
            StringField col6 = new StringField(grid, Lang.as("内部备注(不在打印报表上显示)"), "PayRemark_", 10);

            // On phones the columns are grouped into table lines of one or two items; on desktop
            // the grid keeps its default single-row layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // The three running totals cover both cases. The two return totals are only used for
            // the AGAmount_ drill-down, and totalValue is used for every other field.
            double totalAG = 0;
            double totalAI = 0;
            double totalValue = 0;
            // For AGAmount_ the list mixes two document types, and only rows whose TB_ is AG or AI
            // are added, each into its own total. For example, rows AG 100, AI 30 and AG 20 give
            // 120 for sales returns and 30 for retail returns; a row of any other type adds to
            // neither.
            var agAmount = "AGAmount_".equals(fieldCode);

            // The cursor is rewound before this loop walks every row to total Value_; the grid was
            // only given the data set and has not consumed it here.
            dataOut.first();
            while (dataOut.fetch()) {
                if (agAmount) {
                    if (TBType.AG.name().equals(dataOut.getString("TB_"))) {
                        totalAG += dataOut.getDouble("Value_");
                    }

                    if (TBType.AI.name().equals(dataOut.getString("TB_"))) {
                        totalAI += dataOut.getDouble("Value_");
                    }
                } else {
                    totalValue += dataOut.getDouble("Value_");
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // The AGAmount_ case shows two lines, retail returns from AI and sales returns from
            // AG; every other field shows a single total.
            if (agAmount) {
                StrongItem line1 = new StrongItem(section1);
                line1.setName(Lang.as("零售退回"));
                line1.setValue(totalAI);

                StrongItem line2 = new StrongItem(section1);
                line2.setName(Lang.as("销售退回"));
                line2.setValue(totalAG);
            } else {
                StrongItem line1 = new StrongItem(section1);
                line1.setName(Lang.as("合计金额"));
                line1.setValue(totalValue);
            }
        }
        // The return sits outside the try block, so the buffer is already closed when the page is
        // handed back.
        return jspPage;
    }

    /**
     * A separate document-level query. It uses its own buffer key 'TFrmProfitDay.searchProfit', so
     * its dates and checkboxes never mix with the main page's range.
     */
    public IPage searchProfit() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("营业利润统计分析"));
        // The permission is read once and used in two places: whether the gross profit column is
        // added and whether its total line is shown. It is also put on the page as
        // "allowViewProfit".
        var allowViewProfit = AllowViewProfit.isOn(this);
        jspPage.put("allowViewProfit", allowViewProfit);

        // 缓存区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmProfitDay.searchProfit")) {

            jspPage.addScriptCode((html) -> {
                // In the browser, any table cell whose text parses to zero, such as "0" or "0.00",
                // is emptied. Text that does not parse gives NaN, which is not equal to zero, so
                // it is left alone.
                html.print("$(\"td\").each(function () { if (parseFloat($(this).text()) == 0) $(this).text(''); });");
                html.println("trPosition();");
            });

            // 创建单据查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmProfitDay.searchProfit");

            // 添加起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range defaults to the first and last day of the current month. These defaults
            // are set before readAll, so submitted values replace them.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            // 添加截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            // 进货作业
            BooleanField chkIn = new BooleanField(search, Lang.as("进货作业"), "chkIn");
            // All three document-kind checkboxes start ticked. They reach the service unchanged as
            // the chkIn, chkOutBC and chkOutBE flags.
            search.current().setValue(chkIn.getField(), true);

            // 销售作业
            BooleanField chkOutBC = new BooleanField(search, Lang.as("销售作业"), "chkOutBC");
            search.current().setValue(chkOutBC.getField(), true);

            // 零售作业
            BooleanField chkOutBE = new BooleanField(search, Lang.as("零售作业"), "chkOutBE");
            search.current().setValue(chkOutBE.getField(), true);

            // 按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // 读取用户输入的条件
            ButtonField button = search.readAll();

            // 该表单的所有按钮定义
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmProfitDay.searchProfit");

            double inAmount = 0, outAmount = 0, profitAmount = 0, recAmount = 0, payAmount = 0, cashAmount = 0;
            // The query runs only when the search button is pressed or a page number is requested
            // while paging. A plain first visit shows no grid, and every total stays zero.
            if (button != null || this.getRequest().getParameter("pageno") != null) {
                DataRow headIn = new DataRow();
                // These getters return the values after readAll, that is, the submitted range or
                // the month defaults.
                headIn.setValue("TBDate_From", fdDateFrom.getDate());
                headIn.setValue("TBDate_To", fdDateTo.getDate());
                headIn.setValue("chkIn", chkIn.getBoolean());
                headIn.setValue("chkOutBC", chkOutBC.getBoolean());
                headIn.setValue("chkOutBE", chkOutBE.getBoolean());
                // 执行服务请求
                ServiceSign callLocal = TradeServices.TAppTranBC.Search2.callLocal(this, headIn);
                if (callLocal.isFail()) {
                    jspPage.setMessage(callLocal.message());
                    return jspPage;
                }
                DataSet dataOut = callLocal.dataOut();
                // The grid is only built when there are rows; an empty result shows the "no data
                // found" message instead.
                if (dataOut.size() > 0) {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                    ItField it = new ItField(grid);

                    DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

                    StringField col2 = new StringField(grid, Lang.as("单据类型"), "TB_", 6);
                    col2.createText((record, html) -> {
                        // The raw TB_ code is shown as the title of the matching TBType.
                        html.print(TBType.of(record.getString("TB_")).title());
                    });

                    TBLinkField col3 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                    col3.setShortName("");

                    StringField col4 = new StringField(grid, Lang.as("往来单位"), "ObjCode_", 4);
                    StringField col5 = new StringField(grid, Lang.as("单位简称"), "ObjName", 6);

                    DoubleField col6 = new DoubleField(grid, Lang.as("采购额"), "Amount3", 4);
                    DoubleField col7 = new DoubleField(grid, Lang.as("销售额"), "Amount1", 4);
                    
                    // col8 stays null when the user may not view profit, so the grid has no profit
                    // column.
                    DoubleField col8 = null;
                    if (allowViewProfit) {
                        col8 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                    }
                    
                    DoubleField col9 = new DoubleField(grid, Lang.as("收款额"), "Amount2", 4);
                    DoubleField col10 = new DoubleField(grid, Lang.as("付款额"), "Amount4", 4);

                    // The cash column shows the Diff field of each row.
                    DoubleField col11 = new DoubleField(grid, Lang.as("现金额"), "Diff", 4);

                    // The four payment options are listed in this order.
                    RadioField col12 = new RadioField(grid, Lang.as("付款"), "PayType_", 3);
                    col12.add(
                            Lang.as("现金"),
                            Lang.as("月结"),
                            Lang.as("代缴"),
                            Lang.as("其他"));
                    col12.setAlign("center");

                    ExpendField expender = new ExpendField(grid, Lang.as("操作"), "expend", 3);
                    expender.setShortName("");

                    UserField col13 = new UserField(grid.getExpender(), Lang.as("制单人员"), "AppUser_",
                            "AppUserName");
                    UserField col14 = new UserField(grid.getExpender(), Lang.as("更新人员"), "UpdateUser_",
                            "UpdateUserName");

                    // On phones, the lines from profit onwards sit inside the row's expander, so
                    // they only show when the row is expanded.
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col3, expender);
                        grid.addLine().addItem(col2, col1).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8, col9).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col10, col11).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col12).setTable(true).setExpender(expender);
                        grid.addLine().addItem(col13, col14).setTable(true).setExpender(expender);
                    }

                } else
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));

                //统计营业汇总
                while (dataOut.fetch()) {
                    inAmount += dataOut.getDouble("Amount3");
                    outAmount += dataOut.getDouble("Amount1");
                    profitAmount += dataOut.getDouble("Profit_");
                    recAmount += dataOut.getDouble("Amount2");
                    payAmount += dataOut.getDouble("Amount4");
                    cashAmount += dataOut.getDouble("Diff");
                }
            }

            // The totals panel is always added, even when no query ran, in which case every line
            // shows zero.
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            StrongItem line1 = new StrongItem(section1);
            line1.setName(Lang.as("进货总额"));
            line1.setValue(inAmount);

            StrongItem line2 = new StrongItem(section1);
            line2.setName(Lang.as("销售总额"));
            line2.setValue(outAmount);

            if (allowViewProfit) {
                StrongItem line3 = new StrongItem(section1);
                line3.setName(Lang.as("毛利合计"));
                line3.setValue(profitAmount);
            }
            
            
            StrongItem line4 = new StrongItem(section1);
            line4.setName(Lang.as("收款总额"));
            line4.setValue(recAmount);

            StrongItem line5 = new StrongItem(section1);
            line5.setName(Lang.as("付款总额"));
            line5.setValue(payAmount);

            StrongItem line6 = new StrongItem(section1);
            // The cash line totals the Diff field of every fetched row.
            line6.setName(Lang.as("现金(应收-应付)汇总"));
            line6.setValue(cashAmount);

            return jspPage;
        }
    }

    /**
     * Queues a recalculation of the statistics for the date range stored by the main page, then
     * redirects back without waiting for it to finish.
     */
    public IPage reset() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // Opening the shared 'TFrmProfitDay' buffer gives access to the range last used on the
        // main page, and lets this method store the message that execute shows.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProfitDay")) {
            var tbDateFrom = jspPage.getValue(buff,"TBDate_From");
            var tbDateTo = jspPage.getValue(buff,"TBDate_To");

            AsyncServiceData svr = new AsyncServiceData(this);
            // The subject is the title of the queued task; the service is the TAppTaskdayTotal
            // reset entry.
            svr.setSubject(Lang.as("营业统计分析执行统计"));
            svr.setService(FinanceServices.TAppTaskdayTotal.reset);
            // 写入统计日期范围
            svr.dataIn().head().setValue("TBDate_From",tbDateFrom);
            svr.dataIn().head().setValue("TBDate_To",tbDateTo);
            // The task is handed to the QueueCallRequest bean and run later. This request only
            // learns that it was queued, not whether the recalculation succeeds.
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);

            // The message is stored before the redirect, and execute shows it once on the next
            // load of the main page, then clears it.
            buff.setValue("msg", Lang.as("您的执行计算已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            return new RedirectPage(this,"TFrmProfitDay");
        }
    }
    
    /**
     * Forwards a print request to FrmSendPrint through that form's own per-user buffer. It copies
     * printClassName and service from the request, stores "key" as "exportKey", sets lastUrl so
     * the user can return to the main page, and leaves tb empty.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("service", this.getRequest().getParameter("service"));
            buff.setValue("exportKey", this.getRequest().getParameter("key"));
            buff.setValue("lastUrl", "TFrmProfitDay");
            buff.setValue("tb", "");
        }
        // The redirect is built after the try block has closed the buffer holding the print
        // settings.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Passes every function code unchanged to the default dispatch; this form adds no special
     * routing of its own.
     */
    @Override
    public String _call(String funcCode) throws Exception {

        return super.callDefault(funcCode);
    }

}
