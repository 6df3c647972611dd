/*
 * Serves the fixed-asset card pages. execute lists cards for one year-month, drawn as stacked
 * blocks on phones or as a grid on desktops. append and modify build the entry and edit forms and
 * send them to the finance services. sendPrint, export, createAccBook and changeRecord handle
 * batch printing, Excel export, voucher creation and the change history. The pages pass data
 * through per-user MemoryBuffers keyed by page name. The "FrmWareCardManage.modify" buffer carries
 * "assetNo" and a one-shot "msg" between append, modify, createAccBook and changeRecord. A handler
 * stores the outcome in "msg" and redirects, and the page it lands on shows that message and then
 * blanks it.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareInfoEntity;
import com.sytenix.pa.entity.WarePzhEntity;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.WareClassDefaultCRAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultDRAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultFAAcc;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.pa.entity.DeprecationMethodEnum;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the page in module "pa" under the management-report menu group and declares the
 * permission code "ware.base.manage". Prototype scope makes Spring build a new instance each time
 * the bean is looked up, so per-request page state is not shared.
 */
@Webform(module = "pa", name = "固定资产卡片管理", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的详细信息")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-04")
public class FrmWareCardManage extends CustomForm {

    /**
     * Builds the card list. It assembles the search form, runs the report service with the
     * resulting filter row and lays out the rows inside a print form so that checked rows can be
     * posted to sendPrint. It then adds the print, export and reconcile links and shows any
     * pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("固定资产卡片管理"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以在此查看固定资产的详细信息"));

        // 按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加固定资产卡片"), "FrmWareCardManage.append");

        // This buffer is keyed by user and "FrmWareCardManage". It remembers the search values
        // between visits, and sendPrint writes its "nothing selected" message here. The try block
        // closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage")) {
            // 脚本
            jspPage.addScriptFile("js/ware/FrmWareCardManage.js");
            // These calls are emitted after the page script file is added above, and that file is
            // where the two functions are expected to come from.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // An empty YearMonth, from neither the request nor the buffer, falls back to the
            // previous calendar month in yyyyMM form. A visit in January therefore defaults to
            // December of the year before.
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            if (Utils.isEmpty(yearMonth))
                yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();

            // Default filter row. OnDetai_ starts checked, which is the "allocation detail exists
            // this month" box, and MaxRecord_ is sent as a 500-row limit. Values the user submits
            // replace these defaults when readAll runs below.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            headIn.setValue("OnDetai_", true);
            headIn.setValue("MaxRecord_", 500);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareCardManage");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // The template id combines the class name and a suffix, so this search layout is
            // stored apart from other forms.
            form.templateId(FrmWareCardManage.class.getSimpleName() + "_execute_search");
            // 搜索按钮样式
            SsrFormStyleDefault style = form.defaultStyle();
            // The custom search button pairs the free-text SearchText_ box with the MaxRecord_
            // limit field.
            var customBtn = new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("资产搜索"), "SearchText_"), "MaxRecord_");
            form.addBlock(customBtn);
            // The year-month box only accepts six digits (four for the year, then two for the
            // month). Its dialog picks a month, and fixed(form) pins the block in the form layout.
            form.addBlock(style.getString(Lang.as("年月"), "YearMonth")
                            .dialog(DialogConfig.showYMDialog())
                            .placeholder("yyyyMM")
                            .pattern("\\d{4}\\d{2}"))
                    .fixed(form);
            form.addBlock(style.getBoolean(Lang.as("本月存在分摊明细"), "OnDetai_"));
            form.loadConfig(this);
            // readAll copies the submitted request values into form.dataRow(). It must run after
            // every block is added and before the service call, or the service would see only the
            // defaults.
            form.readAll(getRequest(), "submit");

            // A failure only sets a message. dataOut is still rendered below, so the list may come
            // out empty instead of the page aborting.
            var svr = FinanceServices.SvrWareInfo.downloadCardManageReport.callLocal(this, form.dataRow());
            if (svr.isFail())
                jspPage.setMessage(svr.message());
            var dataOut = svr.dataOut();

            // The grid or chunk goes inside this form ("form2"), so the checkboxes named "items"
            // post to sendPrint. The hidden "url" tells sendPrint which page buffer gets its error
            // message and where to redirect back.
            var printForm = new UIForm(jspPage.getContent());
            printForm.setId("form2");
            printForm.setAction("FrmWareCardManage.sendPrint");
            printForm.addHidden("assetNos", "");
            printForm.addHidden("url", "FrmWareCardManage");

            // Phones get a stacked block layout and desktops get a grid. Both show the same
            // fields, and both emit an "items" checkbox per row so sendPrint works the same way.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(printForm);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                var block11 = new VuiBlock2101(chunk);
                // The searched month: the card printer reads it after the backtick.
                String date = form.dataRow().getString("YearMonth");
                // The supplier lambda runs once per row while dataOut points at that row. Asset
                // A01 in month 202402 yields "A01`202402".
                block11.slot0(chunkStyle.getCheckboxIt("items", () ->
                        String.format("%s`%s", dataOut.getString("AssetNo_"), date)));
                block11.slot1(chunkStyle.getString(Lang.as("年度"), "Year").hideTitle(true));

                var block21 = new VuiBlock2201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("期间"), "Between"));
                block21.slot1(chunkStyle.getString(Lang.as("变动日期"), "ActionTime_"));

                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("备注"), "Remark_"));
                // The asset number becomes a link to the modify page, carrying that row's AssetNo_
                // as the assetNo parameter.
                block3.slot1(chunkStyle.getString(Lang.as("资产编号"), "AssetNo_")
                        .url(() -> {
                            var url = new UrlRecord();
                            url.setSite("FrmWareCardManage.modify")
                                    .putParam("assetNo", dataOut.getString("AssetNo_"));
                            return url.getUrl();
                        }));

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("资产名称"), "WareName_"));
                block4.slot1(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));

                var block5 = new VuiBlock2101(chunk);
                // Only AssetType_ 0 shows as the expense-asset label. Every other value, including
                // missing ones that read as 0, falls to the other branch; 0 itself reads as
                // expense.
                block5.slot0(chunkCommonStyle.getCustomRowString(Lang.as("折旧类别"), "AssetType_",
                        () -> dataOut.getInt("AssetType_") == 0 ? Lang.as("费用资产") : Lang.as("固定资产")));
                // Action_ 0 is purchase and 1 is sale, and any other number shows as "other
                // reduction". For example, 2 and 7 both display as other reduction.
                block5.slot1(chunkCommonStyle.getCustomRowString(Lang.as("变动方式"), "Action_", () -> {
                    int action = dataOut.getInt("Action_");
                    return action == 0 ? Lang.as("购入") : (action == 1 ? Lang.as("出售") : Lang.as("其他减少"));
                }));

                var block6 = new VuiBlock2101(chunk);
                // UseStatus_ holds a number, which toList turns into a display name through the
                // AssetStatus constants.
                block6.slot0(chunkStyle.getRowNumber(Lang.as("使用状态"), "UseStatus_")
                        .toList(AssetStatus.values()));
                block6.slot1(chunkStyle.getRowString(Lang.as("部门"), "DeptName"));

                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));

                var block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowNumber(Lang.as("单价"), "Price_"));
                block8.slot1(chunkStyle.getRowNumber(Lang.as("原值"), "OriginalValue_"));

                var block9 = new VuiBlock2101(chunk);
                block9.slot0(chunkStyle.getRowNumber(Lang.as("原值调整"), "OriginalChange_"));
                block9.slot1(chunkStyle.getRowNumber(Lang.as("原值增加"), "OriginalInc_"));

                var block10 = new VuiBlock2101(chunk);
                block10.slot0(chunkStyle.getRowNumber(Lang.as("减值损失"), "OriginalDec_"));
                block10.slot1(chunkStyle.getRowNumber(Lang.as("预计净残值"), "NetSalvage_"));

                // Both depreciation quantities cover either periods or workload, depending on the
                // method, which is why one label names both.
                var blockDeprecation = new VuiBlock2201(chunk);
                blockDeprecation.slot0(chunkStyle.getNumber(Lang.as("预计使用期间数或预计工作总量"), "TotalDeprecationMonth_"));
                blockDeprecation.slot1(chunkStyle.getNumber(Lang.as("已使用期间数或已使用工作量"), "DeprecationMonth_"));


                var block12 = new VuiBlock2101(chunk);
                block12.slot0(chunkStyle.getRowNumber(Lang.as("减值准备"), "ReadyDec_"));
                block12.slot1(chunkStyle.getRowNumber(Lang.as("减值准备调整"), "ReadyDecChange_"));

                var block13 = new VuiBlock2101(chunk);
                block13.slot0(chunkStyle.getRowNumber(Lang.as("可抵扣税额"), "Rate_"));
                block13.slot1(chunkStyle.getRowString(Lang.as("折旧方法"), "DeprecationMethod_"));

                var block14 = new VuiBlock2101(chunk);
                block14.slot0(chunkStyle.getRowNumber(Lang.as("购进累计折旧"), "BuyDeprecationTotal_"));
                block14.slot1(chunkStyle.getRowNumber(Lang.as("期初累计折旧"), "OriginalDeprecationAmount_"));

                var block15 = new VuiBlock2101(chunk);
                block15.slot0(chunkStyle.getRowNumber(Lang.as("累计折旧调整"), "DeprecationChange_"));
                block15.slot1(chunkStyle.getRowString(Lang.as("折旧费用项目"), "DrAccName"));

                var block16 = new VuiBlock2101(chunk);
                block16.slot0(chunkStyle.getRowString(Lang.as("工作量单位"), "WorkUnit_"));
                block16.slot1(chunkStyle.getRowString(Lang.as("经济用途"), "EconomicUse_"));

                var block17 = new VuiBlock2201(chunk);
                block17.slot0(chunkStyle.getString(Lang.as("存放地点"), "Location_"));
                block17.slot1(chunkStyle.getString(Lang.as("开始使用日期"), "InDate_"));

                var block18 = new VuiBlock2101(chunk);
                block18.slot0(chunkStyle.getRowString(Lang.as("制造商"), "Producer_"));
                block18.slot1(chunkStyle.getRowString(Lang.as("产地"), "ProducerArea_"));

                var block19 = new VuiBlock2201(chunk);
                block19.slot0(chunkStyle.getString(Lang.as("供应商"), "Supplier_"));
                block19.slot1(chunkStyle.getString(Lang.as("制单"), "DocumentStaff_"));

                var block20 = new VuiBlock2101(chunk);
                block20.slot0(chunkStyle.getRowString(Lang.as("审核"), "Verify_"));
                block20.slot1(chunkStyle.getRowString(Lang.as("附属设备"), "AccessEquip_"));

                var block21_22 = new VuiBlock1101(chunk);
                // The stored IncMethod_ code is looked up in the WareInfoEntity.IncMethod map and
                // wrapped in span markup for display.
                block21_22.slot0(chunkCommonStyle.getCustomRowString(Lang.as("增加方式"), "IncMethod_", () -> String.format("<span>%s<span>",
                        WareInfoEntity.IncMethod.get(dataOut.getString("IncMethod_")))));
            } else {
                // The grid is created inside printForm, so the checkbox column below is posted
                // with that form.
                DataGrid grid = jspPage.createGrid(printForm, dataOut);
                grid.setId("grid");
                // The selection column has width 4 and a blank short name, so its header stays
                // empty in compact views.
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 4).setAlign("center").setShortName("");
                String date = form.dataRow().getString("YearMonth");
                // The checkbox value uses the same "asset`month" format as the phone layout,
                // because sendPrint joins these strings without looking at which layout produced
                // them.
                fdSelect.createText(((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                        record.getString("AssetNo_"), date)));

                var it = new ItField(grid);
                it.setName(Lang.as("流水号")).setWidth(5);
                new DoubleField(grid, Lang.as("年度"), "Year", 5);
                new DoubleField(grid, Lang.as("期间"), "Between", 5);
                new DateField(grid, Lang.as("变动日期"), "ActionTime_", 8);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
                var col5 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 10);
                col5.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify")
                        .putParam("assetNo", record.getString("AssetNo_")));
                new StringField(grid, Lang.as("资产名称"), "WareName_", 8);
                new StringField(grid, Lang.as("型号"), "WareSpec_", 10);


                // The grid text mappings here repeat the phone lambdas. Change both layouts
                // together, or the phone and desktop will show different labels for the same code.
                var col8 = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 5);
                col8.createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
                });

                var col9 = new StringField(grid, Lang.as("变动方式"), "Action_", 8);
                col9.createText((record, html) -> {
                    int action = record.getInt("Action_");
                    html.print(action == 0 ? Lang.as("购入") : (action == 1 ? Lang.as("出售") : Lang.as("其他减少")));
                });

                var col10 = new StringField(grid, Lang.as("使用状态"), "UseStatus_", 8);
                col10.setAlign("center");
                col10.createText((record, html) -> {
                    int status = record.getInt("UseStatus_");
                    // The desktop grid gets the status label from AssetStatus.getName, while the
                    // phone layout uses toList on the enum values.
                    html.print(AssetStatus.getName(status));
                });
                new StringField(grid, Lang.as("部门"), "DeptName", 5);
                new StringField(grid, Lang.as("单位"), "Unit_", 5);
                new DoubleField(grid, Lang.as("数量"), "Num_", 5);
                new DoubleField(grid, Lang.as("单价"), "Price_", 6);
                new DoubleField(grid, Lang.as("原值"), "OriginalValue_", 6);
                new DoubleField(grid, Lang.as("原值调整"), "OriginalChange_", 6);
                new DoubleField(grid, Lang.as("原值增加"), "OriginalInc_", 6);
                new DoubleField(grid, Lang.as("减值损失"), "OriginalDec_", 6);
                new DoubleField(grid, Lang.as("预计净残值"), "NetSalvage_", 9);
                new DoubleField(grid, Lang.as("预计使用期间数或预计工作总量"), "TotalDeprecationMonth_", 9);
                new DoubleField(grid, Lang.as("已使用期间数或已使用工作量"), "DeprecationMonth_", 9);
                new DoubleField(grid, Lang.as("减值准备"), "ReadyDec_", 6);
                new DoubleField(grid, Lang.as("减值准备调整"), "ReadyDecChange_", 7);
                new DoubleField(grid, Lang.as("可抵扣税额"), "Rate_", 6);
                new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 6);
                new DoubleField(grid, Lang.as("购进累计折旧"), "BuyDeprecationTotal_", 7);
                new DoubleField(grid, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_", 7);
                new DoubleField(grid, Lang.as("累计折旧调整"), "DeprecationChange_", 7);
                new StringField(grid, Lang.as("折旧费用项目"), "DrAccName", 9);
                new StringField(grid, Lang.as("工作量单位"), "WorkUnit_", 9);
                new StringField(grid, Lang.as("经济用途"), "EconomicUse_", 8);
                new StringField(grid, Lang.as("存放地点"), "Location_", 8);
                new DateField(grid, Lang.as("开始使用日期"), "InDate_", 9);
                new StringField(grid, Lang.as("制造商"), "Producer_", 9);
                new StringField(grid, Lang.as("产地"), "ProducerArea_", 9);
                new StringField(grid, Lang.as("供应商"), "Supplier_", 9);
                new StringField(grid, Lang.as("制单"), "DocumentStaff_", 9);
                new StringField(grid, Lang.as("审核"), "Verify_", 9);
                new StringField(grid, Lang.as("附属设备"), "AccessEquip_", 8);

                var col43 = new StringField(grid, Lang.as("增加方式"), "IncMethod_", 8);
                col43.createText(((record, html) -> html.println(String.format("<span>%s<span>",
                        WareInfoEntity.IncMethod.get(record.getString("IncMethod_"))))));
            }

            var printSection = new UISheetUrl(toolbar);
            printSection.setCaption(Lang.as("打印报表"));
            var addUrl = printSection.addUrl();
            addUrl.setName(Lang.as("批次打印"));
            // The batch-print link runs the page script's batchPrint, passing the sendPrint route
            // and the report class name, which the script presumably uses to submit the checked
            // rows.
            addUrl.setSite("javascript:batchPrint('FrmWareCardManage.sendPrint','TRptWareCardManage')");

            var exportSection = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the report call above, so export()
            // can queue the same query instead of rebuilding the filters.
            exportSection.addUrl().setName(Lang.as("导出到Excel"))
                    .setSite("FrmWareCardManage.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // This link opens the reconciliation between the asset ledger and the general ledger.
            var reconcileSection = new UISheetUrl(toolbar);
            UrlRecord reconcileUrl = reconcileSection.addUrl();
            reconcileUrl.setName(Lang.as("固定资产与总账对账"));
            reconcileUrl.setSite("FrmAccDiffPA");

            // The one-shot message is shown once and then blanked in the buffer, so a later reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the new-card form. A plain visit shows an empty form with defaults. A request that
     * carries "opera" is treated as a save: it calls the append service and, on success, redirects
     * to modify for the new card.
     */
    public IPage append() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareCardManage", Lang.as("固定资产卡片管理"));
        header.setPageTitle(Lang.as("增加资产卡片"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("填写资产资料添加资产卡片"));
        section.addLine(Lang.as("注：带 %s 号的栏位是必填项"), "<span style='color: red;'>*</span>");
        section.addLine(Lang.as("注：预计净残值率，请输入0-1之间的小数;"));

        IPage page;
        // This buffer shares its key with modify. A success message stored here is therefore shown
        // by modify after the redirect. It is opened without try-with-resources and closed in the
        // finally block.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage.modify");
        try {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareCardManage.js");
            // 获取资产管理默认会计科目
            String faAccCode = WareClassDefaultFAAcc.getAccCode(this);
            String crAccCode_ = WareClassDefaultCRAcc.getAccCode(this);
            String drAccCode = WareClassDefaultDRAcc.getAccCode(this);
            if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode_) || Utils.isEmpty(faAccCode)) {
                section.addLine("<span style='color: red;'>%s</span>", Lang.as("您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！"));
            }
            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setAction("FrmWareCardManage.append");
            form.setId("append");
            form.addGroup(Lang.as("基本信息"));
            var nameField = new CodeNameField(form, Lang.as("资产名称"), "WareCode_");
            nameField.setNameField("WareName_");
            nameField.setRequired(true).setShowStar(true);
            nameField.setDialog("showWareClassDialog", "true");

            // The class field is read-only and required, so its value has to come from somewhere
            // other than typing, for example the asset-name dialog or the page script.
            var fdClass = new CodeNameField(form, Lang.as("资产类别"), "Code_");
            fdClass.setNameField("ClassName_");
            fdClass.setReadonly(true);
            fdClass.setRequired(true).setShowStar(true);

            StringField wareSpec = new StringField(form, Lang.as("规格型号"), "WareSpec_");
            wareSpec.setPlaceholder(Lang.as("双击获取型号"));
            new StringField(form, Lang.as("单位"), "Unit_");
            var dept = new CodeNameField(form, Lang.as("使用部门"), "DeptCode_");
            dept.setNameField("DeptName_");
            dept.setDialog("showDepartmentDialog");
            dept.setPlaceholder(Lang.as("请点击获取部门"));
            dept.setReadonly(true);
            dept.setRequired(true).setShowStar(true);
            // 开始使用日期
            DateField date = new DateField(form, Lang.as("开始使用日期"), "InDate_");
            date.setPlaceholder("yyyy-MM-dd");
            date.setPattern("\\d{4}-\\d{2}-\\d{2}");
            date.setRequired(true).setShowStar(true);
            // Today's date is the default for InDate_. form.readAll later replaces it with any
            // submitted date.
            form.current().setValue(date.getField(), new FastDate());
            // 增加方式来源
            OptionField incMethod = new OptionField(form, Lang.as("增加方式"), "IncMethod_");
            // The leading blank option, together with setRequired, makes the user pick an addition
            // method on purpose.
            incMethod.put("", "");
            incMethod.copyValues(WareInfoEntity.IncMethod.values());
            incMethod.setRequired(true).setShowStar(true);
            // 使用状况
            var col9 = new OptionField(form, Lang.as("使用状况"), "UseStatus_", 4);
            // New cards only offer status codes "0" and "3". The other AssetStatus values are
            // reached through the transfer documents linked from modify.
            col9.put("0", Lang.as("可领用")).put("3", Lang.as("停用中"));

            // 折旧类别
            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField assetTypeField = new OptionField(form, Lang.as("折旧类别"), "AssetType_");
            assetTypeField.copyValues(wareType);
            assetTypeField.setRequired(true).setShowStar(true);
            // The depreciation category defaults to the fixed-asset constant, which is the same
            // constant modify compares against to decide whether to show voucher accounts.
            form.current().setValue(assetTypeField.getField(), AssetTypeEnum.固定资产);
            new StringField(form, Lang.as("备注"), "Remark_");

            // 折旧方法
            form.addGroup(Lang.as("折旧方法"));
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField deprecationMethodField = new OptionField(form, Lang.as("折旧方法"), "DeprecationMethod_");
            deprecationMethodField.copyValues(deprecationMethod);
            deprecationMethodField.setRequired(true).setShowStar(true);

            DoubleField serviceLife = new DoubleField(form, Lang.as("使用年限（月）"), "ServiceLife_");
            serviceLife.setRequired(true).setShowStar(true);

            form.addGroup(Lang.as("凭证科目"));
            var fa = new CodeNameField(form, Lang.as("固定资产科目"), "FAAccCode_");
            fa.setNameField("FAAccName");
            fa.setRequired(true).setShowStar(true);
            fa.setDialog("showAccountEditDialog");
            fa.setPlaceholder(Lang.as("点击选择固定资产科目"));

            var dr = new CodeNameField(form, Lang.as("折旧费用科目"), "DrAccCode_");
            dr.setNameField("DrAccName");
            dr.setRequired(true).setShowStar(true);
            dr.setDialog("showAccountEditDialog");
            dr.setPlaceholder(Lang.as("点击选择折旧费用科目"));

            var cr = new CodeNameField(form, Lang.as("累计折旧科目"), "CrAccCode_");
            cr.setNameField("CrAccName");
            cr.setDialog("showAccountEditDialog");
            cr.setPlaceholder(Lang.as("点击选择累计折旧科目"));
            cr.setRequired(true).setShowStar(true);

            form.addGroup(Lang.as("原值、净值、累计折旧"));
            DoubleField value = new DoubleField(form, Lang.as("原值"), "OriginalValue_");
            value.setRequired(true).setShowStar(true);
            DoubleField num = new DoubleField(form, Lang.as("数量"), "Num_");
            num.setRequired(true).setShowStar(true);
            new DoubleField(form, Lang.as("税额"), "Rate_");
            // The help text and placeholder ask for a rate between 0 and 1, such as 0.05. This
            // method does not check the value; it is passed to the service as entered.
            DoubleField salvageValuePercent = new DoubleField(form, Lang.as("预计净残值率"), "SalvageValuePercent_");
            salvageValuePercent.setPlaceholder(Lang.as("0~1的两位小数"));
            new DoubleField(form, Lang.as("减值准备"), "OriginalDecrease_");
            salvageValuePercent.setRequired(true).setShowStar(true);
            new DoubleField(form, Lang.as("累计折旧"), "OriginalDeprecationAmount_");
            var obj = new CodeNameField(form, Lang.as("项目"), "ObjCode_");
            obj.setNameField("ObjName_");
            // The project dialog is configured with "false" and the CrAccCode_ field name, which
            // ties the project lookup to the accumulated-depreciation account entered above it.
            obj.setDialog(DialogConfig.accountingItemDialog(), "false", "CrAccCode_");
            obj.setPlaceholder(Lang.as("请点击获取项目"));
            obj.setReadonly(true);

            form.addGroup(Lang.as("其他信息"));
            new StringField(form, Lang.as("附属设备"), "AccessEquip_");
            new StringField(form, Lang.as("工作量单位"), "WorkUnit_");
            new StringField(form, Lang.as("经济用途"), "EconomicUse_");
            new StringField(form, Lang.as("存放地点"), "Location_");
            new StringField(form, Lang.as("制造商"), "Producer_");
            new StringField(form, Lang.as("产地"), "ProducerArea_");
            new StringField(form, Lang.as("供应商"), "Supplier_");
            new StringField(form, Lang.as("制单"), "DocumentStaff_");
            new StringField(form, Lang.as("审核"), "Verify_");
            // 按钮栏
            UIFooter footer = jspPage.getFooter();
            // The save button's script submits the form with id "append". The "opera" check below
            // is what decides whether a request counts as a save.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

            // readAll has to come after every field is declared so that each submitted value lands
            // in form.current() before the service reads it.
            form.readAll();
            String submit = getRequest().getParameter("opera");
            // On failure the message is stored and the same form is rendered again with the values
            // the user entered. On success the new AssetNo_ from the head of the service output
            // becomes the assetNo of the redirect.
            if (submit != null) {
                ServiceSign svr = FinanceServices.SvrWareInfo.append.callLocal(this, form.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("增加资产卡片成功！"));
                    page = new RedirectPage(this, "FrmWareCardManage.modify")
                            .put("assetNo", svr.dataOut().head().getString("AssetNo_"));
                    // Returning from inside the try still runs the finally block, so the buffer is
                    // closed on the redirect path too.
                    return page;
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Turns the posted checkbox values into a print job. The job details are written to the
     * "FrmSendPrint" buffer and the browser is sent to that page. The "url" parameter names the
     * calling page, and the empty-selection message is written to that page's buffer.
     */
    public IPage sendPrint() {
        String url = this.getRequest().getParameter("url");
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)
        ) {
            // With no box checked the browser sends no "items" values. The null and zero-length
            // checks both lead back to the caller with a message.
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff3.setValue("msg", Lang.as("请选择再进行打印"));
                return new RedirectPage(this, url);
            }
            // The values are joined with commas and no trailing comma. The loop stops one short
            // and the last item is appended separately, so ["A1`202402","A2`202402"] becomes
            // "A1`202402,A2`202402". The earlier check guarantees at least one element.
            StringBuffer str = new StringBuffer();
            for (int i = 0; i < items.length - 1; i++) {
                str.append(items[i]).append(",");
            }
            String assetNos = str.append(items[items.length - 1]).toString();
            // This catches the case where exactly one item was sent and it is an empty string.
            if (Utils.isEmpty(assetNos)) {
                buff3.setValue("msg", Lang.as("请选择再进行打印"));
                return new RedirectPage(this, url);
            }
            // These keys describe the job to FrmSendPrint: the print command, the report class,
            // the comma-joined numbers and the page to return to.
            buff.setValue("tb", "");
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptWareCardManage");
            buff.setValue("tbNos", assetNos);
            buff.setValue("tableName", "ware_info");
            buff.setValue("lastUrl", url);
            // The params JSON names the report service, the export class, the print type and the
            // same joined numbers. exportKey is left blank, unlike the export link built in
            // execute.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", "SvrWareInfo.downloadCardManageReport");
            params.put("exportKey", "");
            params.put("className", "TExportWareCardManage");
            params.put("printType", "batchPrintWareInfo");
            params.put("assetNos", assetNos);
            buff.setValue("params", params.toString());
        }
        // The redirect is built after the try block, so both buffers are already closed when
        // FrmSendPrint reads them.
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage export() throws WorkingException {
        // The export is handed to ExportExcelQueue, with this page as the return page and this
        // method's route as the export entry point. The service and exportKey come from the link
        // built in execute.
        return new ExportExcelQueue(this).export("FrmWareCardManage", "FrmWareCardManage.export");
    }

    /**
     * Shows one card, picked by the buffered assetNo, and saves edits when "opera" is present. It
     * also adds links that depend on voucher state and use status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助说明
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以在此查看固定资产的详细信息"));

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareCardManage", Lang.as("资产卡片"));

        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage.modify")
        ) {
            // assetNo is read through the buffer, so the assetNo put on redirects from append,
            // createAccBook and this method's own save all arrive here.
            String assetNo = jspPage.getValue(buff, "assetNo");
            if (Utils.isEmpty(assetNo))
                jspPage.setMessage(Lang.as("缓存出错啦！请重新进入该页面！"));

            // 请求服务
            var svr = FinanceServices.SvrWareInfo.downloadDetail.callLocal(
                    this,
                    DataRow.of("AssetNo_", assetNo)
            );
            if (svr.isFail())
                jspPage.setMessage(svr.message());

            // Only the head row is used. If the lookup failed, the page still renders from
            // whatever head the service returned, with the error message set above.
            DataRow record = svr.dataOut().head();
            int finish = record.getInt("Finish_");
            // isReadonly is true exactly when Finish_ is 0. In this method that is the case that
            // gets the "modify" title, the save button and the account pickers. Finish_ 1 gets the
            // "content" title and none of these.
            boolean isReadonly = finish == 0;

            header.setPageTitle(isReadonly ? Lang.as("修改") : Lang.as("内容"));
            jspPage.addScriptFile("js/ware/FrmWareCardManage.js");
            // The page script gets the raw Finish_ value, 0 or 1, so its behaviour follows the
            // same flag.
            jspPage.addScriptCode(html -> html.println("page_main(%s)", finish));

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setAction("FrmWareCardManage.modify");
            form.setId("form2");
            // The record is attached before the fields are declared, so each field displays the
            // loaded value unless the request overrides it.
            form.setRecord(record);
            form.addGroup(Lang.as("基本信息"));
            var col1 = new StringField(form, Lang.as("资产编号"), "AssetNo_");
            col1.setReadonly(true);
            new StringField(form, Lang.as("资产名称"), "WareName_").setReadonly(true);
            new RadioField(form, Lang.as("资产类型"), "AssetType_", 4)
                    .add(AssetTypeEnum.values()).setReadonly(true);
            new StringField(form, Lang.as("类别名称"), "ClassName_").setReadonly(true);
            new StringField(form, Lang.as("规格"), "WareSpec_").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            var col6 = new CodeNameField(form, Lang.as("使用部门"), "DeptCode_");
            col6.setNameField("DeptName_");
            col6.setReadonly(true);

            var col7 = new CodeNameField(form, Lang.as("保管部门"), "CustodyDeptCode_");
            col7.setNameField("CustodyDeptName_");
            col7.setReadonly(true);

            new StringField(form, Lang.as("开始使用日期"), "InDate_").setReadonly(true);
            var col8 = new OptionField(form, Lang.as("增加方式"), "IncMethod_");
            col8.copyValues(WareInfoEntity.IncMethod.values());
            // The addition method can be edited only while ToAccNo_ is empty. Once a voucher
            // number is linked, it is locked.
            col8.setReadonly(record.hasValue("ToAccNo_"));

            var col9 = new RadioField(form, Lang.as("使用状况"), "UseStatus_", 4);
            col9.add(AssetStatus.values());
            col9.setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_");

            form.addGroup(Lang.as("折旧方法"));
            var col11 = new RadioField(form, Lang.as("折旧方法"), "DeprecationMethod_", 4);
            // Only one choice is offered: the empty code, labelled with the 平均折旧 constant's name.
            col11.add("", DeprecationMethodEnum.平均折旧.name());
            col11.setReadonly(true);
            new StringField(form, Lang.as("使用年限（月）"), "TotalDeprecationMonth_").setReadonly(true);

            form.addGroup(Lang.as("原值、净值、累计折旧"));
            new DoubleField(form, Lang.as("原值"), "OriginalValue_").setReadonly(true);
            new DoubleField(form, Lang.as("数量"), "Num_").setReadonly(true);
            new DoubleField(form, Lang.as("税额"), "Rate_").setReadonly(true);
            new DoubleField(form, Lang.as("净残值"), "NetSalvage_").setReadonly(true);
            new DoubleField(form, Lang.as("已计提月数"), "DeprecationMonth_").setReadonly(true);
            new DoubleField(form, Lang.as("累计折旧"), "DeprecationAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("净值"), "SalvageValue_").setReadonly(true);
            new DoubleField(form, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("月折旧额"), "AvgAmount_").setReadonly(true);

            // The stored AssetType_ integer is compared with the enum constant's ordinal.
            // Reordering the AssetTypeEnum constants would change which cards count as fixed
            // assets.
            boolean isFA = record.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal();
            boolean hasAccNo = record.getBoolean("HasAccNo_"); // 是否已生成过凭证
            if (isFA) {
                form.addGroup(Lang.as("凭证科目"));
                var fdEr = new CodeNameField(form, Lang.as("固定资产科目"), "FAAccCode_");
                fdEr.setNameField("FAAccName_");
                // The account pickers appear only when Finish_ is 0 and no voucher has been
                // generated (HasAccNo_ false). Otherwise the codes are shown without a dialog.
                if (isReadonly && !hasAccNo)
                    fdEr.setDialog("showAccountEditDialog");

                var fdDr = new CodeNameField(form, Lang.as("折旧费用科目"), "DrAccCode_");
                fdDr.setNameField("DrAccName_");
                if (isReadonly && !hasAccNo)
                    fdDr.setDialog("showAccountEditDialog");

                var fdCr = new CodeNameField(form, Lang.as("累计折旧科目"), "CrAccCode_");
                fdCr.setNameField("CrAccName_");
                if (isReadonly && !hasAccNo)
                    fdCr.setDialog("showAccountEditDialog");
            }

            form.addGroup(Lang.as("其他信息"));
            new StringField(form, Lang.as("附属设备"), "AccessEquip_");
            new StringField(form, Lang.as("工作量单位"), "WorkUnit_");
            new StringField(form, Lang.as("经济用途"), "EconomicUse_");
            new StringField(form, Lang.as("存放地点"), "Location_");
            new StringField(form, Lang.as("制造商"), "Producer_");
            new StringField(form, Lang.as("产地"), "ProducerArea_");
            new StringField(form, Lang.as("供应商"), "Supplier_");
            new StringField(form, Lang.as("制单"), "DocumentStaff_");
            new StringField(form, Lang.as("审核"), "Verify_");

            // 按钮栏
            UIFooter footer = jspPage.getFooter();
            int iFinish = record.getInt("Finish_");
            if (iFinish == 0)
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));

            // readAll runs after setRecord, so submitted values replace the loaded ones in
            // form.current() before the service call.
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // Once a voucher exists, the three account codes are removed from the row, so the
                // modify service never receives changed accounts for that card.
                if (hasAccNo) {
                    // 拔掉科目
                    DataRow current = form.current();
                    current.remove("FAAccCode_");
                    current.remove("DrAccCode_");
                    current.remove("CrAccCode_");
                }

                // The method redirects back to itself whether the save failed or succeeded. The
                // outcome travels in the buffered "msg", and assetNo is put on the redirect so the
                // same card reloads.
                var modifySvr = FinanceServices.SvrWareInfo.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    buff.setValue("msg", modifySvr.message());
                } else {
                    buff.setValue("msg", Lang.as("保存成功！"));
                }
                return new RedirectPage(this, "FrmWareCardManage.modify")
                        .put("assetNo", assetNo);
            }

            if (isFA) {
                var deprecationSection = new UISheetHelp(toolbar);
                deprecationSection.setCaption(Lang.as("折旧明细信息"));
                // Finish_ 1 shows as closed; any other value shows as not closed.
                deprecationSection.addLine(Lang.as("是否结案：%s"), record.getInt("Finish_") == 1 ? Lang.as("是") : Lang.as("否"));
                deprecationSection.addLine(Lang.as("开始折旧年月：%s"), record.getString("StartShare_"));
                deprecationSection.addLine(Lang.as("当前折旧年月：%s"), record.getString("ShareDate_"));
            }

            var urlSection = new UISheetUrl(toolbar);
            if (isFA) {
                // With no voucher number the link creates one in a new tab. Otherwise it opens the
                // existing voucher, whose id is the number plus "-1", so "V100" opens "V100-1".
                String accNo = record.getString("ToAccNo_");
                UrlRecord accBookUrl = urlSection.addUrl();
                if (Utils.isEmpty(accNo)) {
                    accBookUrl.setName(Lang.as("生成凭证"));
                    accBookUrl.setSite("FrmWareCardManage.createAccBook")
                            .putParam("assetNo", assetNo)
                            .setTarget("_blank");
                } else {
                    accBookUrl.setName(Lang.as("查看凭证"));
                    accBookUrl.setSite("TFrmAccBook.modify")
                            .putParam("tbNo", String.format("%s-1", accNo))
                            .setTarget("_blank");
                }
            }
            var changeUrl = urlSection.addUrl();
            changeUrl.setName(Lang.as("变动记录"))
                    .setSite("FrmWareCardManage.changeRecord")
                    .putParam("assetNo", assetNo);

            var statusSection = new UISheetUrl(toolbar);
            // Scrapped or sold cards get only the link to their disposal document. Status 可领用 adds
            // the requisition form, and 被领用 adds the requisition view and the return form. Every
            // other status also gets the change and disposal forms.
            AssetStatus useStatus = record.getEnum("UseStatus_", AssetStatus.class);
            if (useStatus == AssetStatus.已报废 || useStatus == AssetStatus.已出售) {
                urlSection.addUrl().setName(Lang.as("查看资产处置单"))
                        .setSite("FrmWareTranBF.modify")
                        .putParam("tbNo", record.getString("ScrapTBNo_"));
            } else {
                if (useStatus == AssetStatus.可领用) {
                    statusSection.addUrl()
                            .setName(Lang.as("资产领用单"))
                            .setSite("FrmWareTranBD");
                } else if (useStatus == AssetStatus.被领用) {
                    urlSection.addUrl().setName(Lang.as("查看资产领用单"))
                            .setSite("FrmWareTranBD.modify")
                            .putParam("tbNo", record.getString("OutTBNo_"));
                    statusSection.addUrl()
                            .setName(Lang.as("资产还库单"))
                            .setSite("FrmWareTranAJ");
                }
                statusSection.addUrl()
                        .setName(Lang.as("资产变动单"))
                        .setSite("FrmWareTranPZ");
                statusSection.addUrl()
                        .setName(Lang.as("资产处置单"))
                        .setSite("FrmWareTranBF");
            }
            String msg = jspPage.getValue(buff, "msg");
            // This page uses Utils.isEmpty for the one-shot message check, so a missing value is
            // treated the same as an empty one.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    // 资产生成凭证
    public IPage createAccBook() {
        // Creates the voucher for one asset. Each failure stores a message in the modify buffer
        // and redirects back to the card. On success it renders a page that immediately posts the
        // voucher data to the voucher editor.
        UICustomPage jspPage = new UICustomPage(this);
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage.modify");
        ) {
            String assetNo = getRequest().getParameter("assetNo");
            if (Utils.isEmpty(assetNo)) {
                buff.setValue("msg", Lang.as("资产编号不允许为空！"));
                return new RedirectPage(this, "FrmWareCardManage.modify")
                        .put("assetNo", assetNo);
            }
            // Voucher creation is refused unless the asset module is linked to the general ledger
            // in the system settings.
            if (!FinanceTools.isEnable(this, BusinessModuleImpl.PA)) {
                buff.setValue("msg", Lang.as("资产模组还未开启与总账连接，请先去系统参数设置！"));
                return new RedirectPage(this, "FrmWareCardManage.modify")
                        .put("assetNo", assetNo);
            }

            var svr = FinanceServices.SvrWareInfo.createAccBook.callLocal(
                    this,
                    DataRow.of("AssetNo_", assetNo)
            );

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareCardManage.modify")
                        .put("assetNo", assetNo);
            }

            // The service output is posted as JSON in the hidden "AppendData" field, with isAppend
            // set to "true". The inline script submits "form2" to TFrmAccBook.modify as soon as
            // the page loads, so the voucher editor opens pre-filled.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("isAppend", "true");
            form2.addHidden("AppendData", svr.dataOut().json());
            jspPage.addScriptCode(html -> html.println("submitForm('form2','','TFrmAccBook.modify')"));
            return jspPage;
        }
    }

    /**
     * Lists the transfer-document changes recorded for the asset number given in the request. The
     * head row fills a read-only header, and the detail rows are shown as chunks on phones or as a
     * paged grid on desktops.
     */
    public IPage changeRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareCardManage.modify", Lang.as("资产卡片"));
        header.setPageTitle(Lang.as("变动记录"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage.modify")) {
            String assetNo = getRequest().getParameter("assetNo");
            // A missing assetNo stores a message in the modify buffer and redirects to modify
            // without an assetNo, so modify relies on what its buffer already holds.
            if (Utils.isEmpty(assetNo)) {
                buff.setValue("msg", Lang.as("缓存出错啦！请重新进入该页面！"));
                return new RedirectPage(this, "FrmWareCardManage.modify");
            }
            var svr = FinanceServices.SvrWareTranPZ.changeRecord.callLocal(
                    this,
                    DataRow.of("AssetNo_", assetNo)
            );
            if (svr.isFail())
                jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            // The header fields use the service's snake_case names and are all read-only.
            // setRecord fills them from dataOut's head after they are declared.
            UIFormHorizontal search = jspPage.createSearch(buff);
            var asset_no_ = new StringField(search, Lang.as("资产编号"), "asset_no_");
            asset_no_.setReadonly(true);

            var class_name_ = new StringField(search, Lang.as("类别名称"), "class_name_");
            class_name_.setReadonly(true);

            var ware_name_ = new StringField(search, Lang.as("资产名称"), "ware_name_");
            ware_name_.setReadonly(true);

            var ware_spec_ = new StringField(search, Lang.as("型号"), "ware_spec_");
            ware_spec_.setReadonly(true);

            var unit_ = new StringField(search, Lang.as("单位"), "unit_");
            unit_.setReadonly(true);

            search.setRecord(dataOut.head());

            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                // Phones scroll through the rows in pages of 50. The desktop grid pages them with
                // FlipMutiPage instead.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("日期"), "tb_date_").hideTitle(true));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkCommonStyle.getTBLinkField(Lang.as("单号："), "tb_no_", "it_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("经手人"), "user_code_"));

                var block3 = new VuiBlock2101(chunk);
                // change_method_ is stored as a number and shown through the
                // WarePzhEntity.ChangeMethodEnum constants, the same mapping the desktop
                // RadioField uses.
                block3.slot0(chunkStyle.getRowNumber(Lang.as("变动方式"), "change_method_").toList(WarePzhEntity.ChangeMethodEnum.values()));
                block3.slot1(chunkStyle.getRowString(Lang.as("变动前的值"), "before_value_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("变动后的值"), "after_value_"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                // The document-number column is built from tb_no_ together with it_, the same pair
                // the phone layout passes to its link field.
                var col2 = new TBLinkField(grid, Lang.as("单号"), "tb_no_", "it_");
                new DateField(grid, Lang.as("日期"), "tb_date_");
                new StringField(grid, Lang.as("经手人"), "user_code_", 4);
                var col3 = new RadioField(grid, Lang.as("变动方式"), "change_method_", 4);
                col3.add(WarePzhEntity.ChangeMethodEnum.values());
                new StringField(grid, Lang.as("变动前的值"), "before_value_", 4);
                new StringField(grid, Lang.as("变动后的值"), "after_value_", 4);
                new StringField(grid, Lang.as("备注"), "remark_", 8);
            }
            // As on the other pages, the pending message is shown once and then blanked in the
            // buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Function codes are dispatched through the parent class's default routing, which is how the
     * routes used above ("append", "modify", "sendPrint" and so on) reach the methods of this
     * class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
