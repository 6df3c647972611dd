/*
 * Serves the screens and endpoints for scrap orders (报废单), which take items out of stock. execute
 * lists orders and appendHead creates one. modify edits a single order and changes its status.
 * impFromBU picks lines from requisition orders (BU), and copyBUToBL, saveData and deleteBody post
 * line changes back through the SvrChargeTranBL services. State passes between requests through
 * per-user MemoryBuffers: the list page, the edit page and the import page each use a buffer named
 * after their entry point. Calls that change lines find their order number in the
 * "FrmChargeTranBL.modify" buffer, so they assume modify was opened first.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranBLReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmChargeManage", name = "物品报废单", group = MenuGroupEnum.日常操作)
@Description("通过生成报废单,减少库存,对物品进行报废处理")
@Permission("acc.tran.charge.bl")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-16")
public class FrmChargeTranBL extends CustomForm {

    /**
     * Builds the order list. A search form is filled from defaults and then from the request,
     * SvrChargeTranBL.search runs with that row, and the rows are drawn as chunks on a phone or as
     * a grid on a PC. Afterwards any one-shot message left in the "msg" buffer key by appendHead
     * is shown.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("物品报废单维护"));

        UIFooter bottom = jspPage.getFooter();
        // The footer button points at appendHead, which creates an empty order and jumps straight
        // to its edit page.
        bottom.addButton(Lang.as("增加单据"), "FrmChargeTranBL.appendHead");

        // This buffer has the same name as the one appendHead writes "msg" into, so a failed
        // creation shows up here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Default filters: from the first day of the current month to today, order numbers
            // matching "BL*", and status "-2". The request values read below replace these.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "BL*");
            current.setValue("Status_", "-2");

            var search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranBL");
            search.dataRow(current);
            search.buffer(buff);

            // On a phone the optional filters are hidden by default and use the mobile template;
            // on a PC they use the _pc template and the user can choose to show them.
            int display;
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            var style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("报废单号"), "TBNo_")).display(display);
            // Dates are checked against yyyy-MM-dd and the range is required. It is fixed to the
            // form, so it stays visible whatever display mode the other filters use.
            search.addBlock(style.getDateRange(Lang.as("报废时间"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true)
            ).fixed(search);
            search.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", "showDepartmentDialog")).display(display);
            // Device-operator accounts filter by plate number instead of by the worker who
            // scrapped the items. The grid, the chunk and the edit page make the same switch.
            if (DitengCommon.isQFDeviceOperator(this)) {
                search.addBlock(style.getCodeName(Lang.as("车牌号"), "car_num_", "showNumberPlateHrCodeDialog")).display(display);
            } else {
                search.addBlock(style.getCodeName(Lang.as("报废人"), "HCode_", "showWorker")).display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);

            // The defaults above are only used when the request carries no "submit" values for
            // these fields.
            search.readAll(getRequest(), "submit");

            //查询底部数据单列明细
            var svr = FinanceServices.SvrChargeTranBL.search.callLocal(this, search.dataRow());
            // On failure the page is returned with just the search form and the service message,
            // without any list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // 手机端
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                var blockStyle = chunk.defaultStyle();
                var chunkStyleCommon = new SsrChunkStyleCommon();

                var tbNoBlock = new VuiBlock2101(chunk);
                tbNoBlock.slot0(blockStyle.getIt());
                // The order-number cell links to modify with tbNo set to that row's TBNo_. The
                // lambda runs per row while dataOut is positioned on it.
                tbNoBlock.slot1(chunkStyleCommon.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmChargeTranBL.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var dateBlock = new VuiBlock2101(chunk);
                dateBlock.slot0(blockStyle.getRowString(Lang.as("报废时间"), "TBDate_"));
                if (DitengCommon.isQFDeviceOperator(this)) {
                    dateBlock.slot1(blockStyle.getRowString(Lang.as("车牌号"), "TransferCode_"));
                } else {
                    dateBlock.slot1(blockStyle.getRowString(Lang.as("报废人"), "HrName_"));
                }

                var deptBlock = new VuiBlock2101(chunk);
                deptBlock.slot0(blockStyle.getRowString(Lang.as("部门"), "DeptName_"));
                // The amount is shown as the plain String.valueOf of the double, so it is not
                // formatted.
                deptBlock.slot1(chunkStyleCommon.getCustomRowString(Lang.as("金额"), "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));

                var remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else { // pc端
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                var gridStyle = grid.defaultStyle();
                var gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // Same link as on the phone. The 6 here and the 4s and 10 below are the column
                // widths passed to the grid style.
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, Lang.as("报废单号"), "TBNo_", "Status_", 6, () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmChargeTranBL.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate(Lang.as("报废时间"), "TBDate_"));
                grid.addBlock(gridStyle.getString(Lang.as("部门"), "DeptName_", 4));

                if (DitengCommon.isQFDeviceOperator(this)) {
                    grid.addBlock(gridStyle.getString(Lang.as("车牌号"), "TransferCode_", 4));
                } else {
                    grid.addBlock(gridStyle.getString(Lang.as("报废人"), "HrName_", 4));
                }

                grid.addBlock(gridStyle.getString(Lang.as("金额"), "TOriAmount_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 10));

                // loadConfig runs after all columns are added, so any saved column settings apply
                // to the full set.
                grid.loadConfig(this);
            }

            // The message is cleared once shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Asks SvrChargeTranBL.append to create an order from an empty row and redirects to its edit
     * page using the new TBNo_ from the head. If creation fails, the reason is stored under "msg"
     * in the list buffer and the browser goes back to the list, which shows it.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL")) {
            var svr = FinanceServices.SvrChargeTranBL.append.callLocal(this, new DataRow());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranBL");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmChargeTranBL.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit and view page for one order. It loads the order, applies any status-button submit,
     * reloads so the page shows the stored state, and then sets the editable fields, buttons, grid
     * and side links from the status. Status 0 is editable, 1 is in effect, and -1 is void. The
     * order number comes from this page's buffer, which copyBUToBL, saveData and deleteBody read
     * as well.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBL", Lang.as("报废单"));

        UIToolbar right = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number nothing else can load, so the page stops with a prompt to
            // re-enter.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // 获取表头数据
            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("查询"));
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // Status is kept as a hidden field, so the page script can read it without showing it.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // Device operators pick a plate number with a dialog; the department is read-only and
            // has a department dialog. Other users pick a worker, and the department is read-only
            // with no dialog.
            if (DitengCommon.isQFDeviceOperator(this)) {
                CodeNameField fdcar = new CodeNameField(search, Lang.as("车牌号"), "car_no_");
                fdcar.setShowStar(true);
                fdcar.setReadonly(true);
                fdcar.setNameField("car_num_");
                fdcar.setPlaceholder(Lang.as("请点击获取车牌号"));
                fdcar.setDialog("showNumberPlateHrCodeDialog");
                new CodeNameField(search, Lang.as("报废部门"), "DeptCode_").setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
            } else {
                new CodeNameField(search, Lang.as("报废人员"), "HCode_").setNameField("HrName_").setDialog("showWorker").setPlaceholder(Lang.as("请点击选择获取员工"));
                new CodeNameField(search, Lang.as("报废部门"), "DeptCode_").setNameField("DeptName_").setReadonly(true);
            }
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            // The button values are the target status codes: 1 for effective, -1 for void and 0
            // for revoke. The save button is a plain button whose click calls saveTran on saveData
            // instead of submitting a status.
            ButtonField saveButton = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            saveButton.setType("button");
            saveButton.setOnclick("saveTran('FrmChargeTranBL.saveData',this)");
            ButtonField effectButton = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            effectButton.setOnclick("updateStatus()");
            ButtonField voidButton = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            voidButton.setType("button");
            voidButton.setOnclick("cancelAlter(this)");
            ButtonField revokeButton = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            revokeButton.setOnclick("updateStatus()");
            revokeButton.setCSSClass_phone("revoke");

            //获取报废单头信息
            var downloadSvr = FinanceServices.SvrChargeTranBL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }
            var dataOut = downloadSvr.dataOut();

            var submit = search.readAll();
            if (submit != null) {
                // The value of the submitted status button is parsed as the new status code; for
                // example, clicking 生效 sends "1".
                int updateStatus = Integer.valueOf(submit.getData());

                DataRow headIn = new DataRow();
                headIn.setValue("Status_", updateStatus);
                headIn.setValue("TBNo_", tbNo);
                var statusSvr = FinanceServices.SvrChargeTranBL.update_status.callLocal(this, headIn);
                if (statusSvr.isFail()) {
                    // The message uses the button caption as the action name, so it reads like
                    // "单据生效失败，原因：…".
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), statusSvr.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Reloading after the status update means the form, buttons and grid below show what
            // the service stored, not only the local change made above.
            var reloadSvr = FinanceServices.SvrChargeTranBL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (reloadSvr.isFail()) {
                jspPage.setMessage(reloadSvr.dataOut().message());
                return jspPage;
            }
            dataOut = reloadSvr.dataOut();

            search.setRecord(dataOut.head());
            // Everything from here on branches on this status.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");

            // The current status and the auto-save interval go to the page script, which is loaded
            // from the two files above.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 keeps save, effective and void and drops revoke. Any other status drops
            // those three, and status -1 drops revoke as well, so only an effective order (1) can
            // be revoked.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改物品报废单"));
                search.getButtons().remove(revokeButton);
            } else {
                header.setPageTitle(Lang.as("查看物品报废单"));
                search.getButtons().remove(saveButton);
                search.getButtons().remove(effectButton);
                search.getButtons().remove(voidButton);
                if (status == -1) {
                    search.getButtons().remove(revokeButton);
                }
            }

            // 获取表体数据
            UIForm acform = new UIForm(jspPage.getContent());
            // Row deletions from this grid post to deleteBody.
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranBL.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The large page size keeps every line of the order on one page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");

            StringField col1 = new StringField(grid, Lang.as("名称"), "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
            col2.setReadonly(true);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
            // Quantity is the only line value editable in the grid, and only while status is 0.
            // saveData accepts just quantity and remark for the same reason.
            col4.setReadonly(status != 0);
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);
            StringField col7 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "Price_");
            col5.setReadonly(true);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            col6.setReadonly(true);
            OperaField fdDelete = null;
            // The delete link exists only while editable. It calls the page function deleteAlter
            // with the line's It_ and posts to deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("刪除")).setShortName("");
                fdDelete.createUrl((record, urlBuilder) -> {
                    urlBuilder.setSite(String.format("javascript:deleteAlter('FrmChargeTranBL.deleteBody',%s,'',deleteCall)", record.getInt("It_")));
                });
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // The remark link toggles the hidden remark row of the current record, whose id is
            // built from recNo, for example "tr3_1" for the third row.
            opera2.createUrl((ds, urlBuilder) -> urlBuilder.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));

            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            // The remark cell spans one column less than the master line, so together with the
            // blank cell the second row is as wide as the first. For example, ten master fields
            // give a span of nine.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // The phone layout uses stacked lines; fdDelete is added only when it was created
            // above, since it is null otherwise. On a PC the remark row is hidden for lines with
            // an empty Remark_.
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                grid.setBeforeOutput(gridLine -> gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_"))));
            }

            UIFooter bottom = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(right);
            section1.addLine(Lang.as("维护物品报废单的内容"));

            //实时显示合计项
            if (dataOut.size() > 0) {
                //合计项
                UISheetLine section3 = new UISheetLine(right);
                section3.setCaption(Lang.as("合计"));
                var sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            //更多操作
            // 未过账时，显示“导入领用单”
            if (status == 0) {
                // 导入领用单
                String objCode = DitengCommon.isQFDeviceOperator(this) ? dataOut.head().getString("car_num_") : dataOut.head().getString("HCode_");
                String cosUrl = UrlRecord.builder("FrmChargeTranBL.impFromBU")
                        .put("deptCode", dataOut.head().getString("DeptCode_"))
                        .put("objCode", objCode)
                        .build().getUrl();

                bottom.addButton(Lang.as("导入领用单"), cosUrl);
            }

            //　已经过账后,显示“打印报废单”
            if (status == 1) {
                var section3 = new UISheetUrl(right);
                section3.setCaption(Lang.as("相关操作"));
                var url = section3.addUrl();
                //打印操作
                url.setName(Lang.as("打印报废单"));
                url.setSite("FrmChargeTranBL.printPDF");
                url.putParam("tbNo", tbNo);
            }

            // Shows the message left by copyBUToBL once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The shopping record for this order tracks the line count while it is a draft and is
            // removed once the order leaves status 0.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BL, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BL, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Writes a PDF to the response for the tbNo request parameter. It uses
     * SvrChargeTranAU.getDetailData to get the data. On success TranBLReport renders it; otherwise
     * ExportPdf writes the service message as the PDF, so the caller always gets a PDF back.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        var svr = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (!svr.isFail()) {
            // 如果返回数据在这里的svr的dataOut直接导出
            TranBLReport export = new TranBLReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.dataOut().message());
        }
    }

    /**
     * Lists requisition (BU) lines for the user to tick and add to the current scrap order.
     * Department and person come from the deptCode and objCode values passed by modify. The footer
     * button gathers the ticked values and hands them, with the BU and BL type names and the
     * modify URL, to the page function shop_addTBNo.
     */
    public IPage impFromBU() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBL", Lang.as("报废单"));
        header.addLeftMenu("FrmChargeTranBL.modify", Lang.as("修改报废单"));
        header.setPageTitle(Lang.as("从领用单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranBL.modify')[0])", TBType.BU.name(), TBType.BL.name()));

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("从领用单导入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.impFromBU")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            //查询
            var search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("查询"));
            search.setAction("FrmChargeTranBL.impFromBU");

            String deptCode = jspPage.getValue(buff, "deptCode");
            // Department and worker names are looked up from cached entity batches by code.
            // getOrDefault is called with the lookup code as its second argument.
            var deptList = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = deptList.getOrDefault(DeptEntity::getName_, deptCode);

            String objCode = jspPage.getValue(buff, "objCode");
            String hrName = "";
            // Device operators pass a plate number as objCode, so no worker name is looked up and
            // the plate is shown as it is.
            if (!DitengCommon.isQFDeviceOperator(this)) {
                var hrList = EntityQuery.findBatch(this, PhrEntity.class);
                hrName = hrList.getOrDefault(PhrEntity::getName_, objCode);
            }

            AbstractField fdSupName = new StringField(search, Lang.as("部门"), "DeptName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), deplName);
            // The department name is also stored in the buffer under the field name, along with
            // the search row.
            buff.setValue(fdSupName.getField(), deplName);

            DateField fdDateFrom = new DateField(search, Lang.as("领用起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // 本月月初
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());
            DateField fdDateTo = new DateField(search, Lang.as("领用截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // 本月月末
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());

            StringField fdTBNo_DA = new StringField(search, Lang.as("领用单号"), "TBNo_");
            search.current().setValue(fdTBNo_DA.getField(), "BU*");

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            if (DitengCommon.isQFDeviceOperator(this)) {
                AbstractField hCodeName = new StringField(search, Lang.as("车牌号"), "HCodeName_").setReadonly(true);
                hCodeName.setValue(objCode);
            } else {
                AbstractField hCodeName = new StringField(search, Lang.as("领用人员"), "HCodeName_").setReadonly(true);
                hCodeName.setValue(hrName);
            }

            StringField fdMaxRecord = new StringField(search, Lang.as("显示单数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll then replaces these defaults with any submitted search values.
            search.readAll();

            // 明细数据
            DataRow head = new DataRow();
            head.copyValues(search.current());
            head.setValue("TB_", TBType.BL.name());
            head.setValue("ObjCode_", objCode);
            var svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.setValue("selectField");
            select.createText((ds, html) -> {
                // Each checkbox value is "TBNo`It", for example "BU0001`3". copyBUToBL splits it
                // on the backtick to find the source line.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", ds.getString("TBNo_"), ds.getInt("It_"));
            });

            StringField col1 = new StringField(grid, Lang.as("领用单号"), "TBNo_", 6);
            AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, Lang.as("物品名称"), "Code_", 8);
            // The name column prints the ware name and spec joined by a comma instead of the Code_
            // value.
            col3.setShortName("").createText((record, html) -> {
                html.println(record.getString("WareName_") + "," + record.getString("WareSpec_"));
            });
            AbstractField col6 = new DoubleField(grid, Lang.as("领用数量"), "Num_");
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "Price_");
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            StringField col12 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);

            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "Remark_", 12);
            // Same colspan rule as on the edit page: the remark cell spans the master line minus
            // the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col12).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                grid.setBeforeOutput(gridLine -> gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * Adds ticked requisition lines to the order in the modify buffer and replies with JSON: "msg"
     * set to an error, or "" with "num" set to the new line count. Every check runs before
     * SvrChargeTranBL.modify is called, so any failure leaves the stored order unchanged.
     */
    public IPage copyBUToBL() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            // The order number is read straight from the edit page's buffer, so this acts on
            // whichever order that page last loaded.
            String tbNo = buff.getString("tbNo");
            var downloadSvr = FinanceServices.SvrChargeTranBL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                map.put("msg", downloadSvr.dataOut().message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            DataSet ds = downloadSvr.dataOut();

            String[] products = getRequest().getParameterValues("products");
            // 判断products是否为空
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            //只取出物品档案表内的字段
            for (var item : products) {
                String[] parts = item.split("`");
                String tbNoBU = parts[0];
                String tbNoBU_it = parts[1];
                DataRow head = new DataRow();
                head.setValue("TBNo_", tbNoBU);
                head.setValue("It_", tbNoBU_it);

                // searchBU is called with a source order number and line number, and the current
                // record of its result is the line copied below.
                var svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                var data = svr.dataOut();

                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "Num_", "OriAmount_", "CWCode_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "Num_", "OriAmount_", "CWCode_"};

                String wareCode = data.getString("WareCode_");
                // A ware may appear only once per scrap order. The check runs against ds, which
                // also holds lines already appended in this loop, so ticking two lines of the same
                // ware fails as well.
                boolean result = ds.locate("WareCode_", wareCode);
                if (result) {
                    map.put("msg", String.format(Lang.as("物品【 %s,%s】%s 已存在！"), data.getString("WareName_"), data.getString("WareSpec_"), wareCode));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                // The nine listed fields carry over under the same names. The new line's It_ is
                // its record position, so a third line gets It_ 3. BUNo_ and BUIt_ keep the link
                // to the source requisition line.
                ds.append();
                // 拷贝信息至临时变量中
                ds.copyRecord(data.current(), sourceFields, targetFields);
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", ds.recNo());
                ds.setValue("Final_", Boolean.FALSE);
                ds.setValue("BUNo_", tbNoBU);
                ds.setValue("BUIt_", tbNoBU_it);
            }

            // The service gets a fresh DataSet with the head and every line, both the old and the
            // new ones.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            while (ds.fetch()) {
                dataIn.append();
                dataIn.copyRecord(ds.current());
            }
            var modifySvr = FinanceServices.SvrChargeTranBL.modify.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                map.put("msg", modifySvr.dataOut().message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            } else {
                map.put("msg", "");
                map.put("num", ds.size());
                // The success message goes into the edit page's buffer, and modify shows it on its
                // next load.
                buff.setValue("msg", Lang.as("转入成功"));

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // The shopping count is reset to the new line total.
                shop.write(TBType.BL, tbNo, ds.size());
                getResponse().getWriter().print(JsonTool.toJson(map));
            }

        }
        return null;
    }

    /**
     * 保存维护
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 获取该单号，报废单明细
            var downloadSvr = FinanceServices.SvrChargeTranBL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = downloadSvr.dataOut();

            // 复制提交的表头数据
            dataOut.head().copyValues(dataSet.head());

            FieldDefs defs = new FieldDefs();
            defs.add("Remark_");
            defs.add("Num_");

            // The cursor is set before the first row so that fetch visits every submitted line.
            dataSet.first();
            // Only Remark_ and Num_ are taken from each submitted line. Every submitted It_ must already
            // exist on the stored order, or the whole save is dropped.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                // 单独处理金额
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // The service gets a fresh DataSet with the merged head and all stored lines.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            var svr = FinanceServices.SvrChargeTranBL.modify.callLocal(this, dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Removes the lines whose It_ values are posted as "it" from the order in the modify buffer
     * and saves the rest through SvrChargeTranBL.modify. It writes a ResultMessage to the response
     * and returns null, so no page is rendered.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            var downloadSvr = FinanceServices.SvrChargeTranBL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = downloadSvr.dataOut();

            //复选框勾选的数值
            String[] its = this.getRequest().getParameterValues("it");
            // Without any "it" values nothing is deleted, but the unchanged order is still saved.
            // A value that matches no line is skipped.
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);

            var modifySvr = FinanceServices.SvrChargeTranBL.modify.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                rm.setMessage(modifySvr.dataOut().message());
            } else {
                rm.setMessage(Lang.as("刪除成功！"));
            }

            // The result flag follows the modify service; a failed download above has already
            // returned with the result set to false.
            rm.setResult(modifySvr.isOk());
            getResponse().getWriter().print(rm);
        }

        return null;
    }

    /**
     * Sends function ids to the base dispatcher, which is how requests such as
     * "FrmChargeTranBL.modify" reach the methods here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
