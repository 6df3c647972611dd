package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.ar.forms.ARAPSearchCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnablePFControlAP;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new HashMap<>();

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private SqlmqContainer sqlmqContainer;
    @Autowired
    private QueueGroupPage groupPage;
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws ServiceExecuteException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        header.setPageTitle(Lang.as("付款单"));
        boolean enablePFControlAP = EnablePFControlAP.isOn(this);

        // When EnablePFControlAP is on, manual entry and Excel import are not offered. The newer
        // import link below follows the same rule.
        if (!enablePFControlAP) {
            jspPage.getFooter().addButton(Lang.as("增加单据"), "TFrmPaidAP.append");
            jspPage.getFooter().addButton(Lang.as("导入付款单"), "TFrmPaidAP.importExcel");
        }
        // Kanban devices get an explicit back button in the footer.
        if ("kanban".equals(this.getClient().getDevice())) {
            jspPage.getFooter().addButton(Lang.as("返回"), "javascript:history.go(-1)");
        }

        // The buffer is keyed by user code and page name, so the search values are kept per user.
        // Try-with-resources closes it after the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // These are the defaults before any request values are read: both date bounds are
            // today, and the status is "-2".
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidAP");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // On phones the extra filters start hidden and use one template id. Other devices get
            // selectable display and a "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(display);
            // The date range is required and must match yyyy-mm-dd, for example "2024-01-05".
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getString(Lang.as("付款对象"), "SuperSearchText_").placeholder(Lang.as("查询付款对象"))).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString(Lang.as("账户名称"), "BankName_").dialog(new String[]{"showsaBankNameDialog"})).display(display);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            search.addBlock(style.getString(Lang.as("金额范围"), "OriAmount").placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);

            // Extra search conditions are added only when an ARAPSearchCondition bean is
            // registered.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = (ARAPSearchCondition) Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }

            search.loadConfig(this);

            // All blocks, including any added by ARAPSearchCondition, must already be on the form
            // here so that every field is read from the request.
            search.readAll(getRequest(), "submit");

            // The search is sent as a copy, so the OriAmount_From and OriAmount_To keys added
            // below never reach the form's own data row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // The range is split on "~", so "100 ~ 500" sets OriAmount_From "100" and OriAmount_To
            // "500". Text without "~" yields one element and sets neither bound. "100~" also
            // yields one element, because split drops trailing empty strings, while "~500" sets an
            // empty From and a To of "500".
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }

            var svr = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);
            // On failure only the message is shown, and no list, toolbar or export links are
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var commonStyle = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(commonStyle.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("付款对象"), "ObjName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // PayType_ 0 links to the supplier page. Any other value links to the staff
                    // page, with the object code passed as "code" in both cases.
                    if (dataOut.getInt("PayType_") == 0) {
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    } else {
                        url.setSite("FrmStaffMan.modify");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    }

                    return url.getUrl();
                }));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(commonStyle.getCustomString(Lang.as("付款日期"), "TBDate_", () -> {
                    return String.valueOf(dataOut.getFastDate("TBDate_"));
                }));
                block3.slot1(chunkStyle.getString(Lang.as("经手人"), "SalesName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                block3.slot2(chunkStyle.getString(Lang.as("账户名称"), "BankName_"));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));
                block4.slot1(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));
                block4.slot2(chunkStyle.getBoolean(Lang.as("冲账"), "Offset_"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("付款单号"), "TBNo_", "Status_");
                col1.setShortName("");
                col1.createText((data, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", data.getString("TBNo_"));
                    html.print("<a href=\"%s\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(data.getString("TBNo_")));

                    // A bill still being transferred gets a second link to the same modify page
                    // with its ToBill_ value added. A failed transfer links to the failed-task
                    // list, which opens in a window named FrmTaskFailedList.
                    if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        url.putParam("toBill", data.getInt("ToBill_") + "");
                        html.print("<a href=\"%s\">(抛转中)</a>", escapeHtml(url.getUrl()));
                    } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", data.getString("TBNo_"));
                        html.print("<a href=\"%s\" target=\"%s\">(抛转失败)</a>", escapeHtml(url.getUrl()), "FrmTaskFailedList");
                    }
                });

                new DateField(grid, Lang.as("付款日期"), "TBDate_");

                // 付款对象：按付款类型链接到供应商或员工
                StringField col3 = new StringField(grid, Lang.as("付款对象"), "ObjName_", 4);
                col3.createText((record, html) -> {
                    // The name is escaped here, and the URL is escaped where it is printed, so
                    // both reach the HTML escaped exactly once.
                    String objName = escapeHtml(record.getString("ObjName_"));
                    UrlRecord objUrl = new UrlRecord();
                    objUrl.putParam("code", record.getString("ObjCode_"));
                    // This is the same routing as on phones: 0 goes to the supplier page, anything
                    // else to the staff page.
                    if (record.getInt("PayType_") == 0) {
                        objUrl.setSite("SupInfo");
                        html.println("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(objUrl.getUrl()), objName);
                    } else {
                        objUrl.setSite("FrmStaffMan.modify");
                        html.println("<a href=\"%s\"" + "target=\"_blank\">%s</a>", escapeHtml(objUrl.getUrl()), objName);
                    }
                });

                new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new BooleanField(grid, Lang.as("冲账"), "Offset_", 3);

                DateTimeField col11 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                new StringField(grid, Lang.as("备注"), "Remark_", 8);

                // 获取一个新的line
                AbstractGridLine line1 = grid.getLine(1);

                // 设置第一列内容
                new StringField(line1, "", "blank");
                // 设置签核进度
                new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                // Passes the update-time column to the custom-grid manager along with the grid.
                List<AbstractField> items = new ArrayList<>();
                items.add(col11);
                // 自定义表格
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The third argument is true only when the search returned at least one row.
                gcm.loadFromMongo("TFrmPaidAP", items, (grid.dataSet().size() > 0));

                // The second grid line holds only the sign-off progress, so it is shown only for
                // rows whose CheckRecord is non-empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));
                // The progress cell spans as many columns as the master line has fields, so it
                // runs across the full row width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 显示工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmPaidAP");
            // 显示总金额
            double totalAmount = 0;
            // The cursor is reset to the first record before the fetch loop, so the total covers
            // every returned row and not just those after the current position.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            // 显示合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalAmount);

            // Grid customization, purchase-order reconciliation, the newer import and summary
            // management are offered only outside the phone layout.
            if (!this.getClient().isPhone()) {
                var section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPaidAP.setExecuteCustomGrid");
                // Reconciliation by purchase order appears only when the FrmCheckOrderBill menu is
                // ordered.
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section.addUrl().setName(Lang.as("按采购订单对账")).setSite("TFrmPaidAP.checkDAToAPBill");
                }
                if (!enablePFControlAP) {
                    section.addUrl().setName(Lang.as("导入付款单(新)")).setSite("TFrmPaidAP.importExcel2");
                }
                section.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                        .setTarget("_blank");
            }
            // 报表菜单
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("导出文件(旧)"));
            url1.setSite("TFrmPaidAP.export");
            // Both export links carry the search service id and its export key.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            UrlRecord url2 = section3.addUrl();
            url2.setName(Lang.as("导出文件(新)"));
            url2.setSite("TFrmPaidAP.exportTranDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // The message kept in the user buffer is shown once and then cleared, so it does not
            // reappear on the next load of this page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.export");
    }

    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportTranDetail");
    }

    /**
     * Escapes the five HTML-sensitive characters so that data and URLs can be embedded in markup
     * and attributes. For example, a<b&"c' becomes a&lt;b&amp;&quot;c&#39;, and null becomes an
     * empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The output is at least as long as the input, so the input length serves as the starting
        // capacity.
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
