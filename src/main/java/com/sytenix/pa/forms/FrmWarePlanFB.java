/*
 * Lists asset purchase-request lines and lets the user mark selected lines as finished or reopen
 * them. execute builds the page: a search form whose values are copied into the input of the
 * SvrPlanTranFB.search service, then a grid on desktop or stacked blocks on phone over the service
 * output, plus a hidden form that posts to update_finish. update_finish turns the posted "TBNo`It"
 * pairs into a dataset, calls SvrPlanTranFB.update_finish, stores a result message and redirects
 * back to execute. The two requests share state only through a per-user MemoryBuffer keyed by the
 * form name, which carries that message across the redirect.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.pa.entity.WareFinish;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form in module pa under the ware.tran.af permission; prototype scope makes
 * Spring create a new instance each time the bean is requested, so request state in the instance
 * is not shared.
 */
@Webform(module = "pa", name = "请购进度查询", group = MenuGroupEnum.管理报表)
@Description("对资产采购进度进行查询及结案或反结案操作")
@Submenu(subname = "进度查询", order = 3, parent = "FrmWareTranFB")
@Permission("ware.tran.af")
@Component
@Scope("prototype")
public class FrmWarePlanFB extends CustomForm {

    /**
     * Injected user cache, used only to look up the current user's department for the default
     * search filter.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the whole query page; if the search service fails it returns early with the service
     * message and no result list.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("请购进度查询"));

        // 菜单栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对资产采购进度进行查询及结案或反结案操作"));
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setName(Lang.as("领用单")).setSite("FrmWareTranBD");

        UIFooter footer = jspPage.getFooter();
        // Points the footer's select-all control at the checkboxName target id, the name used by
        // the per-row checkboxes below.
        footer.setCheckAllTargetId("checkboxName");
        // The numbers passed here match the newStatus values that update_finish checks: 2 closes a
        // line, 0 reopens it.
        footer.addButton(Lang.as("已结案"), "javascript:updateFinish(2)");
        footer.addButton(Lang.as("反结案"), "javascript:updateFinish(0)");

        // The buffer key (user code plus "FrmWarePlanFB") is the same one update_finish writes to,
        // which is how its message reaches this page after the redirect; try-with-resources closes
        // the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanFB")) {
            jspPage.addScriptFile("js/ware/FrmWarePlanFB.js");
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // Hidden dialog form posting to update_finish; tbNo and checkboxName start empty, and
            // update_finish expects tbNo as comma-separated "TBNo`It" pairs, the same format as
            // the row checkbox values.
            jspPage.appendContent((html) -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"FrmWarePlanFB.update_finish\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <br/>");
                html.println("  <div>" + Lang.as("备注："));
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" autocomplete=\"off\" required />", Lang.as("备注不允许为空"));
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("      <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("      <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            // 用于显示查询条件的内容
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search row starts empty and is tied to the user buffer; strict(false) is set on
            // the form along with these.
            search.action("FrmWarePlanFB").buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones get the optional fields hidden by default and their own template; other
            // clients use the selectable display mode and the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            //搜索栏
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("请购单号"), "TBNo_"));
            // Defaults are written before loadConfig and readAll run, so values read from the
            // request can replace them.
            search.dataRow().setValue("TBNo_", "FB*");
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Default range is the last 30 days up to today; on the 31st of a 31-day month, for
            // example, From is the 1st.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30))
                    .setValue("TBDate_To", new FastDate());
            // The empty key lets the user search all statuses; the rest of the options come from
            // WareFinish.getItems().
            search.addBlock(formStyle.getString(Lang.as("结案状态"), "Finish_").toMap("", Lang.as("全部状态")).toMap(WareFinish.getItems())).display(display);
            FormCodeNameField fdDeptCode = formStyle.getCodeName(Lang.as("部门查询"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击获取部门"));
            search.addBlock(fdDeptCode);
            // Pre-fills the department with the current user's own; a user missing from the cache
            // raises UserNotFindException and the page is not built.
            String deptCode = userList.get(getUserCode())
                    .orElseThrow(() -> new UserNotFindException(getUserCode()))
                    .getDeptCode_();
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Name lookup goes through a batch cache and falls back to getOrDefault's default when
            // the code has no entry.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            search.dataRow().setValue(fdDeptCode.codeField(), deptCode);
            search.dataRow().setValue(fdDeptCode.nameField(), deptName);

            // 行数据
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            LocalService svr = new LocalService(this, FinanceServices.SvrPlanTranFB.search.id());
            // The whole search row, including TBNo_, TBDate_From/To, Finish_ and the department
            // fields, is copied into the service head, so these field names act as the service's
            // filter parameters.
            svr.dataIn().head().copyValues(search.dataRow());
            // Returning here skips the buffered-message display at the end, so any pending message
            // stays in the buffer for the next render.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (!getClient().isPhone()) {
                //表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Each checkbox value is "TBNo`It", the exact form update_finish splits on the
                // backtick.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"));
                });
                new ItField(grid);
                new DateField(grid, Lang.as("日期"), "TBDate_");
                // Order number links to the FrmWareTranFB.modify page for that order.
                new StringField(grid, Lang.as("单号"), "TBNo_", 5).setAlign("center")
                        .createUrl(((record, url) -> {
                            url.setSite("FrmWareTranFB.modify");
                            url.putParam("tbNo", record.getString("TBNo_"));
                        }));
                new StringField(grid, Lang.as("单序"), "It_", 2).setAlign("center");
                new RadioField(grid, Lang.as("使用状态"), "Finish_", 3).add(WareFinish.getNames());
                new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");
                // AssetType_ 0 shows as expense asset; every other value shows as fixed asset.
                new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3).setAlign("center")
                        .createText(((record, html) -> {
                            int assetType = record.getInt("AssetType_");
                            html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
                        }));
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                new StringField(grid, Lang.as("请购人"), "UserName_", 4);
                new DoubleField(grid, Lang.as("请购量"), "Num_");
                new DoubleField(grid, Lang.as("已采购"), "BuyNum_");
                new DoubleField(grid, Lang.as("库存量 "), "Stock_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_");

                // Second line under each grid row: blank1 pads the first cell, the line remark
                // spans 6 columns and the finish remark spans 9.
                AbstractGridLine detailLine = grid.getLine(1);
                new StringField(detailLine, "", "blank1");
                new StringField(detailLine, Lang.as("单身备注"), "Remark_");
                detailLine.getCell(1).setColSpan(6);
                new StringField(detailLine, Lang.as("结案备注"), "FinishRemark_");
                detailLine.getCell(2).setColSpan(9);
            } else {
                // Phone layout over the same dataset; the lambdas below read dataOut's current
                // record rather than a record argument.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 blockCheckbox = new VuiBlock2101(chunk);
                // Same "TBNo`It" checkbox value as the desktop grid, so both layouts post
                // identical data.
                blockCheckbox.slot0(blockStyle.getCheckboxIt("checkboxName", () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                blockCheckbox.slot1(blockStyle.getRowString(Lang.as("单号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranFB.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 blockWare = new VuiBlock2101(chunk);
                blockWare.slot0(blockStyle.getRowString(Lang.as("资产名称"), "WareName_"));
                blockWare.slot1(blockStyle.getRowString(Lang.as("型号"), "WareSpec_"));

                VuiBlock3201 blockDateStatus = new VuiBlock3201(chunk);
                blockDateStatus.slot0(blockStyle.getString(Lang.as("日期"), "TBDate_"));
                blockDateStatus.slot1(blockStyle.getString(Lang.as("单序"), "It_"));
                blockDateStatus.slot2(blockStyle.getNumber(Lang.as("使用状态"), "Finish_").toList(WareFinish.getNames()));

                VuiBlock3201 blockUnit = new VuiBlock3201(chunk);
                blockUnit.slot0(blockStyle.getString(Lang.as("单位"), "Unit_"));
                // Same AssetType_ rule as the desktop grid: 0 is expense asset, anything else
                // fixed asset.
                blockUnit.slot1(chunkStyle.getCustomString(Lang.as("折旧类别"), "AssetType_", () -> {
                    return dataOut.getInt("AssetType_") == 0 ? Lang.as("费用资产") : Lang.as("固定资产");
                }));
                blockUnit.slot2(blockStyle.getString(Lang.as("部门"), "DeptName_"));

                VuiBlock3201 blockRequest = new VuiBlock3201(chunk);
                blockRequest.slot0(blockStyle.getString(Lang.as("请购人"), "UserName_"));
                blockRequest.slot1(blockStyle.getNumber(Lang.as("请购量"), "Num_"));
                blockRequest.slot2(blockStyle.getNumber(Lang.as("已采购"), "BuyNum_"));

                VuiBlock2201 blockStock = new VuiBlock2201(chunk);
                blockStock.slot0(blockStyle.getNumber(Lang.as("库存量 "), "Stock_"));
                blockStock.slot1(blockStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                // Stock and amount share the row in a 1:2 width ratio.
                blockStock.ratio(1, 2);

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("单身备注"), "Remark_"));
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("结案备注"), "FinishRemark_"));
            }

            // Shows the message left by update_finish once, then clears it so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 结案
    public IPage update_finish() {
        // checkboxName only decides whether anything was selected; the rows to update are built
        // from tbNo.
        String chk = getRequest().getParameter("checkboxName");
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanFB")) {
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "FrmWarePlanFB");
            }
            // A blank remark stops the update with a message; the dialog input also carries the
            // required attribute.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "FrmWarePlanFB");
            }
            //将多行表格数据放到dataIn中
            DataSet dataIn = new DataSet();
            // Each comma-separated piece gives one row: "A`3" becomes TBNo_ "A" and It_ "3", and
            // every row gets the same new status and remark.
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus).setValue("FinishRemark_", finishRemark);
                }
            }
            // Sends all selected lines to the service in one call; on failure the service message
            // is stored and nothing else is set.
            ServiceSign svr = FinanceServices.SvrPlanTranFB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWarePlanFB");
            }
            // Only status 2 and 0 produce a success message; any other status value redirects with
            // no message set.
            if ("2".equals(newStatus)) { // 结案
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }
            if ("0".equals(newStatus)) { // 反结案
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
            }
        }
        return new RedirectPage(this, "FrmWarePlanFB");
    }

    /**
     * Passes the function id to CustomForm's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
