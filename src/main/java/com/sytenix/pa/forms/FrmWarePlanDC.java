/*
 * Serves a page for querying asset purchase progress and for closing or reopening selected
 * purchase lines. execute() reads the search form and passes it to the SvrPlanTranDC.search
 * service. It then lists the results as phone blocks or as a PC grid, with a checkbox per line
 * whose value is "TBNo`It". A hidden remark form posts to update_finish(), which sends the
 * selected lines and the new status to SvrPlanTranDC.update_finish. It stores a result message in
 * a per-user MemoryBuffer and redirects back. execute() then shows that message once and clears
 * it.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.pa.entity.WareFinish;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * 对资产入库单待采购记录进行查询及结案或反结案操作
 *
 */
@Webform(module = "pa", name = "采购进度查询", group = MenuGroupEnum.管理报表)
@Description("对资产采购进度进行查询及结案或反结案操作")
@Submenu(subname = "进度查询", order = 2, parent = "FrmWareTranDC")
@Permission("ware.tran.af")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-09-06")
public class FrmWarePlanDC extends CustomForm {

    /**
     * Builds the whole page on each request. The header, toolbar and footer come first. The search
     * form, the service call and the result view then follow inside a MemoryBuffer scope.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(Lang.as("采购进度查询"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("资产采购进度维护"));

            UIFooter footer = jspPage.getFooter();
            // The check-all control targets the element id "checkboxName". The row checkboxes
            // below are also named "checkboxName", which ties the selection to this control.
            footer.setCheckAllTargetId("checkboxName");
            // The arguments 2 and 0 match the only newStatus values that update_finish answers
            // with a success message: 2 is close and 0 is reopen.
            footer.addButton(Lang.as("已结案"), "javascript:updateFinish(2)");
            footer.addButton(Lang.as("反结案"), "javascript:updateFinish(0)");
        }
        // The buffer key is the user code plus "FrmWarePlanDC", the same key update_finish uses. A
        // message written there before the redirect is therefore found here on the next load.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanDC")) {
            jspPage.addScriptFile("js/ware/FrmWarePlanDC.js");
            // These script calls are added as page code that runs alongside
            // js/ware/FrmWarePlanDC.js.
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // 输入结案备注页面
            jspPage.appendContent((html) -> {
                // The hidden remark form posts to FrmWarePlanDC.update_finish. Its input names
                // (tbNo, newStatus, checkboxName, finishRemark) are the request parameters that
                // method reads.
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"FrmWarePlanDC.update_finish\">");
                {
                    html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                    html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                    html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                    html.println("  <br/>");
                    html.println("  <div>" + Lang.as("备注："));
                    // The required attribute stops the browser from submitting an empty remark.
                    // update_finish still rejects an empty remark on its own.
                    html.println(
                            "  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" autocomplete=\"off\" required />",
                            Lang.as("备注不允许为空"));
                    html.println("  </div>");
                    html.println("  <div style=\"margin: 0.5em;\">");
                    {
                        html.println("      <button name=\"submit\">%s</button>", Lang.as("确认"));
                        html.println("      <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                    }
                    html.println("  </div>");
                }
                html.println("  </form>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWarePlanDC").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the department filter is hidden by default and the template id has no
            // suffix. On other clients the filter uses 选择显示 and the template id ends in "_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            {
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
                search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));
                // The order-number pattern defaults to "DC*". These defaults are set before
                // readAll, so submitted values can take their place.
                search.dataRow().setValue("TBNo_", "DC*");
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The date range defaults to a 30-day window that ends today: the start is today's
                // date minus 30 days.
                search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30))
                        .setValue("TBDate_To", new FastDate());
                // An empty key is mapped to "all statuses", so the blank choice adds no
                // finish-status filter. The WareFinish items are the other choices.
                search.addBlock(formStyle.getString(Lang.as("结案状态"), "Finish_")
                        .toMap("", Lang.as("全部状态")).toMap(WareFinish.getItems()));
                search.addBlock(formStyle
                        .getCodeName(Lang.as("部门查询"), "DeptCode_", DialogConfig.showDepartmentDialog())
                        .placeholder(Lang.as("请点击获取部门"))).display(display);
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Every value of the search row, including SearchText_ and DeptCode_, is copied into
            // the service head as the query conditions.
            LocalService svr = new LocalService(this, FinanceServices.SvrPlanTranDC.search.id());
            svr.dataIn().head().copyValues(search.dataRow());
            // If the search fails, the page is returned with only the service message and no
            // result list.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The message comes from update_finish. It is reset to "" once shown, so it appears
            // only on the first page load after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (this.getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    {
                        block1.slot0(style.getCheckboxIt("checkboxName",
                                () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                        block1.slot1(style.getString("", "WareName_"));
                    }

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    {
                        block2.slot0(style.getRowString(Lang.as("单号"), "TBNo_")
                                .url(() -> new UrlRecord().setSite("FrmWareTranDC.modify")
                                        .putParam("tbNo", dataOut.getString("TBNo_")).getUrl()));
                        block2.slot1(style.getRowString(Lang.as("日期"), "TBDate_"));
                    }

                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    {
                        block3.slot0(style.getString(Lang.as("单序"), "It_"));
                        block3.slot1(style.getString(Lang.as("使用状态"), "Finish_").toMap(WareFinish.getItems()));
                        block3.slot2(style.getString(Lang.as("单位"), "Unit_"));
                    }

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    {
                        // AssetType_ 0 shows as expense asset; any other value shows as fixed
                        // asset. The PC grid uses the same rule.
                        block4.slot0(commonStyle.getCustomString(Lang.as("折旧类别"), "AssetType_", () -> {
                            int assetType = dataOut.getInt("AssetType_");
                            return assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产");
                        }));
                        block4.slot1(style.getString(Lang.as("部门"), "DeptName_"));
                        block4.slot2(style.getString(Lang.as("采购人"), "UserName_"));
                    }

                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    {
                        block5.slot0(style.getRowString(Lang.as("采购量"), "Num_"));
                        block5.slot1(style.getRowString(Lang.as("已进货"), "AFNum_"));
                        block5.slot2(style.getRowString(Lang.as("金额"), "OriAmount_"));
                    }

                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    {
                        block6.slot0(style.getRowString(Lang.as("供应商"), "SupName_"));
                    }

                    VuiBlock1101 block7 = new VuiBlock1101(chunk);
                    {
                        block7.slot0(style.getRowString(Lang.as("单身备注"), "Remark_"));
                    }

                    VuiBlock1101 block8 = new VuiBlock1101(chunk);
                    {
                        block8.slot0(style.getRowString(Lang.as("结案备注"), "FinishRemark_"));
                    }

                }
            } else {
                // PC版
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // The PC checkbox uses the same name and "TBNo`It" value format as the phone view,
                // so update_finish handles both layouts the same way.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.createText((ds, html) -> html.print(
                        "<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s\"/>",
                        ds.getString("TBNo_"), ds.getString("It_")));
                new ItField(grid);
                new DateField(grid, Lang.as("日期"), "TBDate_");
                StringField lin2 = new StringField(grid, Lang.as("单号"), "TBNo_", 5);
                // The order number links to FrmWareTranDC.modify, with the row's TBNo_ as the tbNo
                // parameter.
                lin2.setAlign("center").createUrl((ds, url) -> {
                    url.setSite("FrmWareTranDC.modify");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });
                StringField lin3 = new StringField(grid, Lang.as("单序"), "It_", 2);
                lin3.setAlign("center");
                // The finish status is shown with WareFinish.getNames(), while the phone view maps
                // it with WareFinish.getItems().
                new RadioField(grid, Lang.as("使用状态"), "Finish_", 3).add(WareFinish.getNames());
                StringField lin5 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                lin5.setShortName("");
                StringField lin6 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                lin6.setShortName("");
                StringField lin7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                lin7.setAlign("center");
                StringField lin8 = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3);
                lin8.setAlign("center").createText((ds, html) -> {
                    int assetType = ds.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
                });
                new StringField(grid, Lang.as("供应商"), "SupName_", 6);
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                new StringField(grid, Lang.as("采购人"), "UserName_", 4);
                new DoubleField(grid, Lang.as("采购量"), "Num_");
                new DoubleField(grid, Lang.as("已进货"), "AFNum_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_");

                // Each record gets a second grid line. The blank1 field fills the first cell. The
                // line remark spans 7 columns and the finish remark spans 8; they are cells 1 and
                // 2, counting blank1 as cell 0.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank1");
                new StringField(line1, Lang.as("单身备注"), "Remark_");
                line1.getCell(1).setColSpan(7);
                new StringField(line1, Lang.as("结案备注"), "FinishRemark_");
                line1.getCell(2).setColSpan(8);
            }
        }
        return jspPage;
    }

    /**
     * 计划单执行完成、取消完成
     */
    public IPage update_finish() {
        // checkboxName is used only to check that something was selected. The line keys themselves
        // are read from tbNo.
        String chk = this.getRequest().getParameter("checkboxName");
        // tbNo holds comma-separated "TBNo`It" items; for example, "DC001`3,DC002`1" gives two
        // entries.
        String[] tbNos = this.getRequest().getParameter("tbNo").split(",");
        String newStatus = this.getRequest().getParameter("newStatus");
        String finishRemark = this.getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWarePlanDC")) {
            // A null or empty selection stores a warning in the buffer and redirects back without
            // calling the service.
            if ((chk == null) || ("".equals(chk))) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "FrmWarePlanDC");
            }
            // Only an empty-string remark is turned away here.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "FrmWarePlanDC");
            }

            // Each entry becomes one row holding the order number, the line number, the new status
            // as Value, and the shared remark. For example, the two entries above with status 2
            // give two rows that both have Value "2".
            DataSet dataIn = new DataSet();
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }
            // The service is called locally with the built rows. On failure, its message is stored
            // for execute() to show after the redirect.
            ServiceSign svr = FinanceServices.SvrPlanTranDC.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWarePlanDC");
            }
            // Only statuses "2" and "0" write a success message. Any other status leaves the
            // buffer's msg unchanged.
            if ("2".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }
            if ("0".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
            }
        }
        // Every path ends with a redirect to FrmWarePlanDC, so execute() reruns the search and
        // shows the latest line statuses and any stored message.
        return new RedirectPage(this, "FrmWarePlanDC");
    }

    /**
     * Dispatch by function code is handed to callDefault, which is how the posted
     * FrmWarePlanDC.update_finish action reaches its handler.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
