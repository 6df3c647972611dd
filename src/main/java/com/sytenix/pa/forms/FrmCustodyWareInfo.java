/*
 * Serves the asset custody query pages. execute runs a search through the SvrWareInfo service and
 * renders the rows as scrolling cards on phones or as a paged grid with an extra detail line on
 * PC. The grid and cards link out to history and modifyNetSalvage, and the toolbar links to
 * setCustomGrid and export. modifyNetSalvage loads one asset and shows it with only the net
 * salvage (unless scrapped) and remark left editable; on save it calls the service and redirects
 * back to execute. The two pages share per-user MemoryBuffer entries keyed by form name:
 * modifyNetSalvage writes a success message under the "FrmCustodyWareInfo" key, and execute shows
 * it once and then clears it.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.pa.entity.AssetStatus;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

/***
 * 资产保管信息查询
 */
@Webform(module = "pa", name = "资产保管查询", group = MenuGroupEnum.管理报表)
@Description("查看资产相关信息,历史使用情况,导出Excel")
@Submenu(subname = "保管查询", order = 1, parent = "FrmWareShareList")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmCustodyWareInfo extends CustomForm {
    /**
     * Builds the search page in order: it reads the search conditions, calls SvrWareInfo.search,
     * lays out the result for phone or PC, then adds the custom-grid and export links and any
     * pending message. A failed search returns early with only the service message, so neither the
     * list nor those toolbar links are added.
     */
    public IPage execute() throws Exception {

        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        header.setPageTitle(Lang.as("资产保管查询"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看资产相关信息,历史使用情况,导出Excel"));

        // The buffer key matches the one modifyNetSalvage writes its success message to, so the
        // message read at the end of this method can come from a save made on that page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustodyWareInfo")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            var form = new VuiForm(jspPage.getContent());
            form.action("FrmCustodyWareInfo");
            form.buffer(buff);
            form.dataRow(new DataRow());
            form.strict(false);

            // 手机模式:标签默认隐藏、PC模式:选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            // On PC the department and worker conditions switch from hidden by default to
            // selectable display, and the template id becomes the _pc variant, here
            // "FrmCustodyWareInfo_execute_search_pc".
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 查询条件部分
            var style = form.defaultStyle();
            // The search text box is wrapped in the custom search button block and takes focus on
            // load; its value reaches the data row as SearchText_.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("资产搜索"), "SearchText_")
                    .autofocus(true)));
            form.addBlock(
                            style.getCodeName(Lang.as("保管部门"), "CustodyDeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(display);
            form.addBlock(style.getCodeName(Lang.as("保管人"), "UserCode_", DialogConfig.showWorker()))
                    .display(display);
            // 资产类别
            form.addBlock(style.getNumber(Lang.as("资产类别"), "AssetType_").toList(AssetTypeEnum.values()))
                    .option("_addAll", "true");
            // Configuration is loaded before the request is read; readAll then fills
            // form.dataRow() with the submitted conditions that are copied into the search below.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");

            // The status filter is a comma-joined string of two AssetStatus ordinals, 可领用 then
            // 已报废; if those ordinals were 1 and 3, the value would be "1,3".
            var statuses = new StringJoiner(",");
            statuses.add(String.valueOf(AssetStatus.可领用.ordinal()));
            statuses.add(String.valueOf(AssetStatus.已报废.ordinal()));
            var headIn = DataRow.of("UseStatus_", statuses.toString());

            // headIn already holds UseStatus_, so after this copy the service receives the status
            // filter and the user's conditions in a single row.
            headIn.copyValues(form.dataRow());
            // callLocal runs the search in this process; its id and export key are reused later
            // for the export link.
            var svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // PDA模式
            if (getClient().isPhone()) {
                // Phone layout: each result row renders as a card built from the blocks below,
                // loaded 50 rows at a time as the user scrolls.
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // 列表模板
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                // 1、资产名称、历史
                var block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_").hideTitle(true));
                // The lambda reads AssetNo_ from dataOut rather than from a passed record, so it
                // relies on dataOut's current row being the one the chunk is rendering.
                block11.slot2(chunkStyle.getOpera(() -> {
                            var url = new UrlRecord();
                            url.setSite("FrmCustodyWareInfo.history");
                            url.putParam("assetNo", dataOut.getString("AssetNo_"));
                            return url.getUrl();
                        }).text(Lang.as("历史"))
                );
                // 2、型号、使用状态
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                // toList is given AssetStatus.values(), so the numeric UseStatus_ is shown as a
                // choice from that enum.
                block2.slot1(
                        chunkStyle.getRowNumber(Lang.as("使用状态"), "UseStatus_")
                                .toList(AssetStatus.values())
                );
                // 3、单位、保管部门
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("保管部门"), "DeptName_"));
                // 4、领用日期、领用单号
                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("领用时间"), "OutDate_"));
                // The link field pairs the bill number OutTBNo_ with its line field OutTBIt_; the
                // return and disposal blocks below follow the same pattern.
                block4.slot1(
                        chunkCommonStyle.getTBLinkField(Lang.as("领用单号："), "OutTBNo_", "OutTBIt_")
                );
                // 5、归还日期、归还单号
                var block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("还库时间"), "RePayDate_"));
                block5.slot1(
                        chunkCommonStyle.getTBLinkField(Lang.as("还库单号："), "RePayTBNo_", "RePayTBIt_")
                );
                // 6、处置日期、处置单号
                var block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowString(Lang.as("处置时间"), "ScrapDate_"));
                block6.slot1(
                        chunkCommonStyle.getTBLinkField(Lang.as("处置单号："), "ScrapTBNo_", "ScrapTBIt_")
                );
                // 7、原值本币、预计净残值
                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("原值本币"), "OriginalValue_").formatStyle("0.00"));
                block7.slot1(
                        chunkCommonStyle.getCustomRowString(
                                Lang.as("预计净残值"), "NetSalvage_", () -> {
                                    // A link to modifyNetSalvage appears only for a fixed asset
                                    // with zero depreciated months; any other asset gets plain
                                    // text. With the "0.##" pattern, a NetSalvage_ of 12.50 shows
                                    // as "12.5" and 100.00 shows as "100".
                                    double assetType = dataOut.getDouble("AssetType_");
                                    // 当【已折旧月数】为0时： 才允许设定【预计净残值】
                                    if (0 == dataOut.getDouble("DeprecationMonth_") && AssetTypeEnum.固定资产.getKey() == assetType) {
                                        // The asset number is URL-encoded, so a value containing a
                                        // space or & still arrives as a single assetNo parameter.
                                        var assetNo = URLEncoder.encode(dataOut.getString("AssetNo_"), StandardCharsets.UTF_8);
                                        return String.format("<a href=\"FrmCustodyWareInfo.modifyNetSalvage?assetNo=%s\">%s</a>", assetNo,
                                                Utils.formatFloat("0.##", dataOut.getDouble("NetSalvage_")));
                                    } else {
                                        return String.format(Utils.formatFloat("0.##", dataOut.getDouble("NetSalvage_")));
                                    }
                                }
                        )
                );
                // 8、已使用寿命（已折旧月数）、已折旧金额
                var block8 = new VuiBlock2101(chunk);
                // DeprecationMonth_ is shown under the label for used life, counted in months.
                block8.slot0(chunkStyle.getRowNumber(Lang.as("已使用寿命"), "DeprecationMonth_"));
                block8.slot1(chunkStyle.getRowNumber(Lang.as("已折旧金额"), "DeprecationAmount_").formatStyle("0.00"));
                // 9、当前残值
                var block9 = new VuiBlock1101(chunk);
                block9.slot0(chunkStyle.getRowNumber(Lang.as("当前残值"), "SalvageValue_").formatStyle("0.00"));
                // 10、保管人、购进原值
                var block10 = new VuiBlock2101(chunk);
                block10.slot0(chunkStyle.getRowString(Lang.as("保管人"), "UserName_"));
                block10.slot1(chunkStyle.getRowNumber(Lang.as("购进原值"), "Price_"));
                // 11、进库日期、进库单号
                var block12 = new VuiBlock2101(chunk);
                block12.slot0(chunkStyle.getRowString(Lang.as("进库日期"), "InDate_"));
                block12.slot1(chunkStyle.getRowString(Lang.as("进库单号"), "InTBNo_"));
            }
            // 非PDA模式
            else {
                // PC layout: a paged DataGrid whose columns appear in the order their fields are
                // constructed on it.
                var grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);
                var col0 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 5);
                // The asset number links to FrmWareCardManage.modify for that row's asset.
                col0.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_"));
                });
                var col1 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                col1.setShortName("");
                new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                var col3 = new StringField(grid, Lang.as("使用状态"), "UseStatus_", 4);
                col3.setAlign("center");
                // The stored status is an int; AssetStatus.getName turns it into its display name.
                col3.createText((record, html) -> {
                    int status = record.getInt("UseStatus_");
                    html.print(AssetStatus.getName(status));
                });
                new StringField(grid, Lang.as("单位"), "Unit_", 2);
                new StringField(grid, Lang.as("保管部门"), "DeptName_", 4);
                new DateField(grid, Lang.as("领用时间"), "OutDate_");
                new TBLinkField(grid, Lang.as("领用单号"), "OutTBNo_", "OutTBIt_");
                // col12, col13 and col16 are kept in variables because they are handed to the
                // column manager further down.
                var col12 = new DateField(grid, Lang.as("还库时间"), "RePayDate_");
                var col13 = new TBLinkField(grid, Lang.as("还库单号"), "RePayTBNo_", "RePayTBIt_");
                new DateField(grid, Lang.as("处置时间"), "ScrapDate_");
                new TBLinkField(grid, Lang.as("处置单号"), "ScrapTBNo_", "ScrapTBIt_");
                var col16 = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 4);
                // The depreciation method lookup is fetched once, outside the per-row lambda, and
                // is keyed by the method code as a string, so code 2 is looked up as "2".
                var deprecationMethod = TypeSet.getDeprecationMethod();
                col16.createText((record, html) -> {
                    double assetType = record.getDouble("AssetType_");
                    // Only fixed assets show a depreciation method; for any other asset type the
                    // cell stays empty.
                    if (AssetTypeEnum.固定资产.getKey() == assetType) {
                        html.print(deprecationMethod.get(String.valueOf(record.getInt("DeprecationMethod_"))));
                    }
                });
                new DoubleField(grid, Lang.as("原值本币"), "OriginalValue_", 4).setFormat("0.00");
                AbstractField col18 = new DoubleField(grid, Lang.as("预计净残值"), "NetSalvage_", 4).setFormat("0.00");
                // Replaces the plain number with the same rule as the phone card: the value links
                // to modifyNetSalvage only when DeprecationMonth_ is 0 and the asset is a fixed
                // asset.
                col18.createText((record, html) -> {
                    double assetType = record.getDouble("AssetType_");
                    // 当【已折旧月数】为0时： 才允许设定【预计净残值】
                    if (0 == record.getDouble("DeprecationMonth_") && AssetTypeEnum.固定资产.getKey() == assetType) {
                        var assetNo = URLEncoder.encode(record.getString("AssetNo_"), StandardCharsets.UTF_8);
                        html.print("<a href=\"FrmCustodyWareInfo.modifyNetSalvage?assetNo=%s\">%s</a>", assetNo,
                                Utils.formatFloat("0.##", record.getDouble("NetSalvage_")));
                    } else {
                        html.print(Utils.formatFloat("0.##", record.getDouble("NetSalvage_")));
                    }
                });
                DoubleField col19 = new DoubleField(grid, Lang.as("使用寿命"), "TotalDeprecationMonth_", 4);
                // Total life links to FrmWareShareTotal, passing the asset number as its search
                // text.
                col19.createUrl((record, url) -> {
                    url.setSite("FrmWareShareTotal");
                    url.putParam("searchText", record.getString("AssetNo_"));
                });
                new DoubleField(grid, Lang.as("已使用寿命"), "DeprecationMonth_", 4);
                new DoubleField(grid, Lang.as("已折旧金额"), "DeprecationAmount_", 4).setFormat("0.00");
                new DoubleField(grid, Lang.as("当前残值"), "SalvageValue_", 4).setFormat("0.00");
                // The 历史 operation opens history for the row's asset number.
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("历史"));
                opera.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmCustodyWareInfo.history");
                    url.putParam("assetNo", record.getString("AssetNo_"));
                });
                var expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");
                expender.createText((record, html) -> {
                    // grid.dataSet().recNo() is read while the grid outputs each row, so every 展开
                    // link passes that row's own number to displaySwitch.
                    var url = String.format("<a href=\"javascript:displaySwitch('%d')\">%s</a>", grid.dataSet().recNo(), Lang.as("展开"));
                    html.print(url);
                });
                // These fields are added to the grid's expender rather than as columns, so they
                // appear on the extra line under each row.
                new StringField(grid.getExpender(), Lang.as("保管人"), "UserName_", 4);
                new DoubleField(grid.getExpender(), Lang.as("购进原值"), "Price_", 4);
                new DateField(grid.getExpender(), Lang.as("进库日期"), "InDate_");
                new StringField(grid.getExpender(), Lang.as("进库单号"), "InTBNo_", 5);
                new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");

                // 加载自定义字段设置
                List<AbstractField> items = new ArrayList<>();
                // Only these three columns are passed to the column manager as the adjustable set.
                items.add(col12);
                items.add(col13);
                items.add(col16);
                // 应用、表单字段、是否隐藏
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column settings load under the form name, the same owner that setCustomGrid
                // passes to CustomGridPage. The last argument is true only when the search
                // returned at least one row.
                gcm.loadFromMongo("FrmCustodyWareInfo", items, grid.dataSet().size() > 0);

                // Runs before each line is output and hides it when Remark_ is exactly the empty
                // string; a remark made only of spaces is still shown.
                grid.setBeforeOutput((line) -> {
                    var remark = line.dataSet().getString("Remark_");

                    // 备注无信息则不显示
                    line.setVisible(!"".equals(remark));
                });
            }

            // The custom-grid link is added for both layouts, but only the PC grid loads the
            // column settings.
            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("表格自定义")).setSite("FrmCustodyWareInfo.setCustomGrid");

            // 增加导出excel
            var section3 = new UISheetExportUrl(toolbar);
            // The export link carries this search's service id and export key as request
            // parameters for the export action.
            section3.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmCustodyWareInfo.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Shows any message left in the buffer, such as the success message from
            // modifyNetSalvage, then blanks it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 设定预计净残值
     */
    public IPage modifyNetSalvage() {
        // Loads one asset by its number and shows its card with the fixed values read-only. On
        // save it sends the form row to SvrWareInfo.modifyNetSalvage and redirects back to the
        // list.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        header.addLeftMenu("FrmCustodyWareInfo", Lang.as("资产保管查询"));
        header.setPageTitle(Lang.as("修改设定残值"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改设定残值"));
        section.addLine(Lang.as("修改成功后会重新计算进行分摊的计算"));
        section.addLine(Lang.as("已经开始分摊的资产不允许修改设定残值"));

        // This page has its own buffer key, so the assetNo kept here is separate from the list
        // page's state.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustodyWareInfo.modifyNetSalvage")) {
            // The number is read through this page's buffer, because the save request goes to an
            // action URL that carries no assetNo. An empty value stops the page with a message.
            var assetNo = jspPage.getValue(buff, "assetNo");
            if ("".equals(assetNo)) {
                jspPage.setMessage(Lang.as("资产编号为空， 请重新进入该页面！"));
                return jspPage;
            }

            // download returns the asset as the head row of its output, which becomes the form's
            // record.
            var svr = FinanceServices.SvrWareInfo.download.callLocal(this, DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var record = svr.dataOut().head();
            var form = jspPage.createForm();
            form.setAction("FrmCustodyWareInfo.modifyNetSalvage");
            form.setRecord(record);

            var footer = jspPage.getFooter();
            // The save button submits this form with 'modify'; the handler below treats any
            // non-null opera request parameter as a save and anything else as a first view.
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            new StringField(form, Lang.as("编号"), "AssetNo_").setReadonly(true);
            new StringField(form, Lang.as("名称"), "WareName_").setReadonly(true);
            new StringField(form, Lang.as("型号"), "WareSpec_").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            StringField col3 = new StringField(form, Lang.as("使用状态"), "UseStatus_", 4);
            col3.setAlign("center");
            col3.setReadonly(true);
            col3.createText((r, html) -> {
                int status = r.getInt("UseStatus_");
                html.print(AssetStatus.getName(status));
            });

            //资产类别
            var wareType = TypeSet.getAssetType();
            var assetTypeField = new OptionField(form, Lang.as("资产类别"), "AssetType_");
            assetTypeField.copyValues(wareType);
            assetTypeField.setReadonly(true);

            //折旧方法
            var deprecationMethod = TypeSet.getDeprecationMethod();
            var deprecationMethodField = new OptionField(form, Lang.as("折旧方法"), "DeprecationMethod_");
            // The empty code is mapped to 无 before the lookup values are copied in, so an asset
            // without a depreciation method shows 无.
            deprecationMethodField.put("", Lang.as("无"));
            deprecationMethodField.copyValues(deprecationMethod);
            deprecationMethodField.setReadonly(true);

            //原值本币
            StringField col17 = new StringField(form, Lang.as("原值本币"), "OriginalValue_", 4);
            col17.setReadonly(true);

            //预计净残值
            StringField col18 = new StringField(form, Lang.as("预计净残值"), "NetSalvage_", 4);
            // The net salvage stays editable unless the asset's status is 已报废.
            col18.setReadonly(
                    record.getInt("UseStatus_") == AssetStatus.已报废.ordinal());

            //使用寿命
            new DoubleField(form, Lang.as("使用寿命"), "TotalDeprecationMonth_").setReadonly(true);

            new StringField(form, Lang.as("备注"), "Remark_");

            // readAll fills the form's current row from the posted fields, which the save below
            // copies into the service input.
            form.readAll();

            // 读取POST传过来的数据
            var submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                // AssetNo_ is set from the buffered value first, and the posted form row is copied
                // in after it.
                var svr2 = new LocalService(this, FinanceServices.SvrWareInfo.modifyNetSalvage.id());
                svr2.dataIn().head().setValue("AssetNo_", assetNo);
                svr2.dataIn().head().copyValues(form.current());
                // On failure the page is returned with the service message and the entered values,
                // and no redirect happens.
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                // The success message goes into the list page's buffer, which try-with-resources
                // closes before the redirect, so execute shows the message after arriving.
                try (var WareInfoBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustodyWareInfo")) {
                    WareInfoBuff.setValue("msg", Lang.as("保存成功！"));
                }
                return new RedirectPage(this, "FrmCustodyWareInfo");
            }

            // Messages stored in this page's own buffer are shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage setCustomGrid() {
        // Opens the shared column settings page for this form's grid. The owner is
        // FrmCustodyWareInfo, so saved settings match the ones execute loads.
        var page = new CustomGridPage(this);
        page.addMenuPath("pa", Lang.as("资产管理"));
        page.addMenuPath("FrmCustodyWareInfo", Lang.as("资产保管查询"));
        page.setOwnerPage("FrmCustodyWareInfo");
        page.setAction("FrmCustodyWareInfo.setCustomGrid");
        page.call();
        return page;
    }

    public IPage export() throws WorkingException {
        // The export is queued through ExportExcelQueue under this form's name and its export
        // action.
        return new ExportExcelQueue(this).export("FrmCustodyWareInfo", "FrmCustodyWareInfo.export");
    }

    public IPage history() {
        // Lists the change history of one asset from SvrWareInfo.history, using the assetNo kept
        // in this page's buffer. Results appear as cards on phones and as a paged grid elsewhere.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        header.addLeftMenu("FrmCustodyWareInfo", Lang.as("资产保管查询"));
        header.setPageTitle(Lang.as("变动历史"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看资产资料历史使用情况"));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustodyWareInfo.history")) {
            var assetNo = jspPage.getValue(buff, "assetNo");
            var svr = FinanceServices.SvrWareInfo.history.callLocal(this, DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // PDA模式
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // 列表模板
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                // 1、资产详细
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getCustomHideTitle(
                        Lang.as("资产名称"), "Desc_", () -> {
                    // Name and spec are joined with a comma and escaped; name A<1> and spec S give
                    // "A&lt;1&gt;,S".
                    return escapeHtml(dataOut.getString("WareName_") + "," + dataOut.getString("WareSpec_"));
                }));

                // 2、单号
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkCommonStyle.getCustomRowString(Lang.as("单号"), "TBNo_", () -> {
                    var tbNo = dataOut.getString("TBNo_");
                    if (!Utils.isEmpty(tbNo)) {
                        // The first two characters of the bill number choose the target form:
                        // "AB123" links to FrmWareTranAB.modify?tbNo=AB123. The prefix and the
                        // label are HTML-escaped and the query value is URL-encoded.
                        var tb = tbNo.substring(0, 2);
                        return String.format("<a href=\"FrmWareTran%s.modify?tbNo=%s\">%s</a>", escapeHtml(tb),
                                URLEncoder.encode(tbNo, StandardCharsets.UTF_8), escapeHtml(tbNo));
                    }
                    return "";
                }));

                // 3、经手人、时间
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("经手人"), "UserName_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("时间"), "ActionTime_"));

                // 4、备注
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                var grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);

                new StringField(grid, Lang.as("经手人"), "UserName_", 4);
                new StringField(grid, Lang.as("时间"), "ActionTime_", 6);
                StringField col3 = new StringField(grid, Lang.as("单号"), "TBNo_", 6);
                // Same link rule as the phone card; an empty bill number leaves the cell blank.
                col3.createText((record, html) -> {
                    var tbNo = record.getString("TBNo_");
                    if (!Utils.isEmpty(tbNo)) {
                        var tb = tbNo.substring(0, 2);
                        html.println("<a href=\"FrmWareTran%s.modify?tbNo=%s\">%s</a>", escapeHtml(tb),
                                URLEncoder.encode(tbNo, StandardCharsets.UTF_8), escapeHtml(tbNo));
                    }
                });
                new StringField(grid, Lang.as("单序"), "It_", 3);
                StringField col4 = new StringField(grid, Lang.as("资产名称"), "Desc_", 8);
                col4.setShortName("").createText((record, html) -> {
                    html.println(escapeHtml(record.getString("WareName_") + "," + record.getString("WareSpec_")));
                });
                new StringField(grid, Lang.as("备注"), "Remark_", 3);
            }
        }

        return jspPage;
    }

    /**
     * Replaces & first, so the & inside entities added by the later replacements is not escaped
     * again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null text yields the empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id goes to the base form's default dispatch.
        return super.callDefault(funcId);
    }
}
