/*
 * Builds a consignment reconciliation report page and a per-item detail page for one month. The
 * form is created as a new Spring bean per lookup. In execute, a search form collects the month,
 * brand, summary type and a supplier or customer code. On submit, or when a pageno parameter is
 * present, those values go to a finance service, and the result fills a totals toolbar and a grid.
 * Each grid row links to detail, which reads its criteria through a MemoryBuffer with the same
 * user and form key, calls a second service and lists the matching document lines.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "寄卖对账作业", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TSchConsignCheck extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("寄卖对账单"));
        // The buffer is opened with the user's code and the form name, so detail can open the
        // identical key and read these search values; try-with-resources closes it when the page
        // is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchConsignCheck")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These defaults are the current year-month and a brand of "*"; they seed the search
            // row before any request values are read.
            dataIn.setValue("YM", new FastDate().getYearMonth());
            dataIn.setValue("brand", "*");
            search.action("TSchConsignCheck").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the brand field is hidden by default and uses a separate template; on
            // other clients it becomes optionally shown and the template gets a "_pc" suffix.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDatetime(Lang.as("统计年月"), "YM")
                    .setKind(DatetimeKindEnum.YearMonth)));
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand").dialog(new String[]{DialogConfig.showBrandDialog()})).display(display);

            search.addBlock(formStyle.getString(Lang.as("统计类别"), "SelectType").toMap("1", Lang.as("公司代售商品汇总")).toMap("2", Lang.as("商品寄卖汇总")));
            search.addBlock(formStyle.getCodeName(Lang.as("选择供应商"), "SupCode_", new String[]{DialogConfig.showSupDialog()}));
            search.addBlock(formStyle.getCodeName(Lang.as("选择客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()}));

            search.loadConfig(this);
            // Reads the request into the search row, and button records whether the submit control
            // was sent; the fields below are then read from that row rather than from defaults.
            boolean button = search.readAll(getRequest(), "submit");
            String ym = search.dataRow().getString("YM");
            String brand = search.dataRow().getString("brand");
            String cusCode = search.dataRow().getString("CusCode_");
            String supCode = search.dataRow().getString("SupCode_");
            String selectType = search.dataRow().getString("SelectType");

            //js
            jspPage.addScriptCode(html -> {
                // Both code fields start visible, so one toggle hides the one that does not apply:
                // type "1" hides the customer field, and any other value (including empty) hides
                // the supplier field. The change handler toggles both, which swaps them correctly
                // only because there are exactly two types.
                html.println("$('#%s').closest('li').toggle();", "1".equals(selectType) ? "CusCode_" : "SupCode_");
                html.println("$('#SelectType').on('change',function(){");
                html.println("\t$('#SupCode_').closest('li').toggle();");
                html.println("\t$('#CusCode_').closest('li').toggle();");
                html.println("});");
            });

            DataSet dataOut = new DataSet();
            try {
                String pageno = this.getRequest().getParameter("pageno");

                // Querying happens on an explicit submit, or when a pageno value arrives, which is
                // how detail's back link ("TSchConsignCheck?pageno=1") redisplays the last results
                // without a new submit.
                if (button || null != pageno && !"".equals(pageno)) {
                    // 查询
                    DataRow headIn = new DataRow();
                    // The chosen year-month is turned into its first and last day, bounding the
                    // document date range sent to the service.
                    headIn.setValue("TBDate_From", new Datetime(ym).toMonthBof().toString());
                    headIn.setValue("TBDate_To", new Datetime(ym).toMonthEof().toString());
                    headIn.setValue("Brand_", brand);
                    headIn.setValue("YearMonth_", ym);
                    // Type "1" is treated as the supplier side and requires a supplier code; any
                    // other type is the customer side.
                    if ("1".equals(selectType)) {// 供应商
                        if ("".equals(supCode)) {
                            throw new DataValidateException(Lang.as("请选择需要查询的供应商！"));
                        }
                        headIn.setValue("SupCode_", supCode);
                    } else { // 客户
                        // The customer view is refused unless the ShowAllCus option is on for this
                        // user; the exception text becomes the page message through the catch
                        // below.
                        boolean showAllCus = ShowAllCus.isOn(this);
                        if (!showAllCus) { // 没有操作其它作业人员建立的客户、订货单、销货单的权限！
                            throw new WorkingException(Lang.as("您没有操作其它作业人员建立的客户、订货单、销货单的权限！"));
                        }
                        if ("".equals(cusCode)) {
                            throw new DataValidateException(Lang.as("请选择需要查询的客户！"));
                        }
                        headIn.setValue("CusCode_", cusCode);
                    }

                    // A failed service result is rethrown as an exception so that it reaches the
                    // same message handling as the validation errors.
                    ServiceSign svr = FinanceServices.TAppConsignment.getSendSaleAmount.callLocal(this, headIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    dataOut = svr.dataOut();
                }

            } catch (Exception e) {
                // Any failure leaves dataOut as the empty DataSet created above, so the page still
                // renders, with an empty grid and the error message.
                jspPage.setMessage(e.getMessage());
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("寄卖对账单"));

            // The service returns a totals row whose PartCode_ equals the localized "合计：" text.
            // locate moves the cursor onto it, its values feed the toolbar, and delete then
            // removes that current row so it is not listed as an item. Reading must happen before
            // the delete.
            if (dataOut.locate("PartCode_", Lang.as("合计："))) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                StrongItem line1 = new StrongItem(section);
                line1.setName(Lang.as("期初库存合计")).setValue(dataOut.getDouble("Init_"));
                // Captions switch between purchase/payable wording for type "1" and
                // sales/receivable wording otherwise; the grid columns below use the same rule.
                new StrongItem(section).setName("1".equals(selectType) ? Lang.as("本期进货合计") : Lang.as("本期销售合计")).setValue(
                        dataOut.getDouble("OutNum_"));
                new StrongItem(section).setName(Lang.as("期末库存合计")).setValue(dataOut.getDouble("Stock_"));
                new StrongItem(section).setName("1".equals(selectType) ? Lang.as("应付数量合计") : Lang.as("应收数量合计")).setValue(
                        dataOut.getDouble("Num_"));
                new StrongItem(section).setName("1".equals(selectType) ? Lang.as("应付金额合计") : Lang.as("应收金额合计")).setValue(
                        dataOut.getDouble("Amount_"));
                dataOut.delete();
            }

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("对照料号"), "CusPart_", 4);
            // The description column is bound to PartCode_ as well, so it is derived from the part
            // code rather than from a separate name field.
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            AbstractField col4 = new DoubleField(grid, Lang.as("期初库存"), "Init_", 4);
            AbstractField col5 = new DoubleField(grid, "1".equals(selectType) ? Lang.as("本期进货") : Lang.as("本期销售"), "OutNum_", 4);
            AbstractField col6 = new DoubleField(grid, Lang.as("期末库存"), "Stock_", 4);
            AbstractField col7 = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 4);
            AbstractField col8 = new DoubleField(grid, "1".equals(selectType) ? Lang.as("应付数量") : Lang.as("应收数量"), "Num_", 4);
            AbstractField col9 = new DoubleField(grid, "1".equals(selectType) ? Lang.as("应付金额") : Lang.as("应收金额"), "Amount_", 4);

            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看"));
            opera.setWidth(3);
            opera.setField("opera1");
            opera.setShortName("");
            opera.setValue(Lang.as("明细"));
            // Each row's link carries only the part code; every other criterion for detail comes
            // from the shared buffer.
            opera.createUrl((record, url) -> {
                url.setSite("TSchConsignCheck.detail");
                url.putParam("partCode", record.getString("PartCode_"));
            });

            // Phones get a stacked layout of five lines, with the key columns on top and pairs of
            // figures in table rows; other clients keep the default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            jspPage.add("grid", grid);

        }
        return jspPage;
    }

    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu link passes pageno=1 so that returning to the summary reruns the query
        // with the buffered criteria.
        header.addLeftMenu("TSchConsignCheck?pageno=1", Lang.as("寄卖对账单"));
        header.setPageTitle(Lang.as("对账明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchConsignCheck")) {
            // partCode comes from the detail link; the other criteria are the values the search
            // form in execute left under the same buffer key.
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCode = jspPage.getValue(buff, "CusCode_");
            String supCode = jspPage.getValue(buff, "SupCode_");
            String selectType = jspPage.getValue(buff, "SelectType");

            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            // The same month is read twice to build the range, giving the same first-day and
            // last-day bounds that execute sends.
            headIn.setValue("TBDate_From", new Datetime(jspPage.getValue(buff, "YM")).toMonthBof().toString());
            headIn.setValue("TBDate_To", new Datetime(jspPage.getValue(buff, "YM")).toMonthEof().toString());
            headIn.setValue("Brand_", jspPage.getValue(buff, "brand"));
            headIn.setValue("YearMonth_", jspPage.getValue(buff, "YM"));// 统计月份
            // Mirrors execute's choice: type "1" sends the supplier code, and anything else sends
            // the customer code.
            if (!"1".equals(selectType)) { // 不是供应商就是客户
                headIn.setValue("CusCode_", cusCode);
            } else {
                headIn.setValue("SupCode_", supCode);
            }
            ServiceSign svr = FinanceServices.TAppConsignment.getConsignmentDetail.callLocal(this, headIn);
            // On failure the page is returned at once with only the message, without a grid or
            // toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The ShowOutUP option value is placed on the page for its template to use.
            int showOutUP = ShowOutUP.val(this);
            jspPage.put("showOutUP", showOutUP);
            DataSet dataOut = svr.dataOut();

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col1.setShortName("");
            AbstractField col2 = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName_").setShortName("");
            AbstractField col3 = new StringField(grid, Lang.as("单序"), "It_", 2).setShortName("");
            AbstractField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            AbstractField col5 = new DoubleField(grid, Lang.as("标准"), "GoodUP_", 3);
            AbstractField col6 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            AbstractField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            AbstractField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
            // The second grid line starts with an unlabeled blank cell and then holds the remark.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "Remark_", 2);
            // The remark cell spans every master column except the one taken by the blank cell.
            // With the ten master fields created above (row number plus nine columns), the span is
            // 9.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                // On phones the remark is also added as its own field, so it can be placed in the
                // last stacked line below.
                AbstractField col10 = new StringField(line1, Lang.as("备注"), "Remark_", 2);

                grid.addLine().addItem(it, col1, col3, col2);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            } else {
                // On other clients the remark line is output only for rows whose Remark_ is not
                // empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("寄卖对账单明细"));
        }

        return jspPage;
    }

    /**
     * Routing of funcId is handed to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
