/*
 * Builds the department asset query page, prints QR asset labels and marks single expense assets
 * as consumed. execute fills a search form from the current user's department, runs the
 * SvrWareDept search service and shows the rows as cards on phones or as a paged grid otherwise.
 * It stores the listed asset numbers in a per-user MemoryBuffer for sendPrint. sendPrint and scrap
 * redirect back with a "msg" value in that same buffer, and execute shows and clears it on the
 * next load. export hands the Excel download to ExportExcelQueue.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.report.TranWDReport_QRCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring's prototype scope gives each lookup a fresh form instance; access requires the
 * ware.tran.inout permission.
 */
@Description("查看部门资料,打印资产标签,单项结案操作")
@Component
@Scope("prototype")
@Permission("ware.tran.inout")
@Webform(module = "pa", name = "部门资产查询", group = MenuGroupEnum.管理报表)
@Submenu(subname = "部门资产查询", order = 4, parent = "FrmWareShareList")
public class FrmWareDept extends CustomForm {
    /**
     * Supplies the current user's record, whose department code becomes the default search filter.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("部门资产查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看部门资料,打印资产标签,单项结案操作"));
        // The buffer is keyed by user code and "FrmWareDept", the same key used by sendPrint and
        // scrap, so "assetNos" and "msg" pass between these requests through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDept")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 填充缺省的表单字段值
            String deptCode = userList.get(getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()))
                    .getDeptCode_();
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Resolves the department's display name for the code/name field, so the default
            // filter shows a readable department.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            DataRow dataRow = new DataRow();
            dataRow.setValue("DeptCode_", deptCode);
            dataRow.setValue("DeptCode__name", deptName);
            // Defaults the filter to "1" (shown as 可用 in the status block below), so a first visit
            // lists usable assets of the user's own department; readAll below can replace these
            // defaults.
            dataRow.setValue("UseStatus_", 1);
            // 显示查询界面
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareDept");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            // Phones keep the extra filters hidden by default and use the mobile template; other
            // clients use the PC template with optional filter display.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_",
                    new String[] { DialogConfig.showDepartmentDialog() })).display(0);
            form.addBlock(
                    style.getString(Lang.as("固定资产"), "AssetType_").toMap("", Lang.as("所有资产"))
                            .toMap("0", Lang.as("费用资产")).toMap("1", Lang.as("固定资产")))
                    .display(display);
            form.addBlock(
                    style.getString(Lang.as("使用状态"), "UseStatus_").toMap("", Lang.as("所有使用状态"))
                            .toMap("0", Lang.as("报废/消耗")).toMap("1", Lang.as("可用")))
                    .display(display);
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // 执行查询服务,并显示结果表
            LocalService svr = new LocalService(this, FinanceServices.SvrWareDept.search.id());
            // The whole form row, defaults plus values read from the request, becomes the search
            // service's head parameters.
            svr.dataIn().head().copyValues(form.dataRow());
            // On failure the page returns with only the message, so no summary, print or export
            // links are added and the stored "assetNos" keeps its earlier value.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 手机端按卡片显示，电脑端按表格显示
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone cards scroll in pages of 50 rows; the grid branch below uses flip paging
                // instead.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // 部门
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("部门"), "DeptName_").hideTitle(true));
                // Reads dataOut's current record, so the link reflects the row being rendered. A
                // link appears only for an expense asset (AssetType_ 0) not already scrapped, e.g.
                // type 0 with a usable status gives a 已消耗 link to scrap carrying that row's asset
                // number and department code.
                block1.slot2(chunkStyle.getOpera(() -> {
                    int assetType = dataOut.getInt("AssetType_");
                    int status = dataOut.getInt("UseStatus_");
                    if (assetType == 0 && status != AssetStatus.已报废.ordinal()) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmWareDept.scrap");
                        url.putParam("assetNo", dataOut.getString("AssetNo_"));
                        url.putParam("deptCode", dataOut.getString("DeptCode_"));
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("已消耗"));
                    }
                    return "";
                }));
                // 折旧类别
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // toList maps the stored number by position: 0 shows 费用资产 and 1 shows 固定资产.
                block2.slot0(chunkStyle.getRowNumber(Lang.as("折旧类别"), "AssetType_")
                        .toList(Lang.as("费用资产"), Lang.as("固定资产")));
                // 编号
                block2.slot1(chunkStyle.getRowString(Lang.as("编号"), "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify");
                    url.putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));
                // 资产名称
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("资产名称"), "WareName_"));
                // 型号
                block3.slot1(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                // 单位
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                // 使用状态
                block4.slot1(chunkCommonStyle.getCustomRowString(Lang.as("使用状态"), "UseStatus_", () -> {
                    int assetType = dataOut.getInt("AssetType_");
                    int status = dataOut.getInt("UseStatus_");
                    if (status == AssetStatus.已报废.ordinal()) {
                        return assetType == 0 ? Lang.as("已消耗") : Lang.as("报废");
                    } else {
                        return Lang.as("可用");
                    }
                }));
                // 当月预计分摊 资产价值
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("当月预计分摊"), "Amount_").formatStyle("0.00"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("资产价值"), "SalvageValue_").formatStyle("0.00"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                // Any AssetType_ other than 0 is labelled 固定资产 here.
                new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3).createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
                }).setAlign("center");
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                StringField col0 = new StringField(grid, Lang.as("编号"), "AssetNo_", 5);
                col0.setAlign("center");
                col0.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify").putParam("assetNo",
                        record.getString("AssetNo_")));
                new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");
                new StringField(grid, Lang.as("使用状态"), "UseStatus_", 3).createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    int status = record.getInt("UseStatus_");
                    if (status == AssetStatus.已报废.ordinal()) {
                        html.println(assetType == 0 ? Lang.as("已消耗") : Lang.as("报废"));
                    } else {
                        html.println(Lang.as("可用"));
                    }
                }).setAlign("center");
                new DoubleField(grid, Lang.as("当月预计分摊"), "Amount_").setFormat("0.00");
                new DoubleField(grid, Lang.as("资产价值"), "SalvageValue_").setFormat("0.00");
                OperaField operaField = new OperaField(grid);
                // Same rule as the phone card: only unscrapped expense assets get the consume link
                // to FrmWareDept.scrap.
                operaField.createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    int status = record.getInt("UseStatus_");
                    if (assetType == 0 && status != AssetStatus.已报废.ordinal()) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmWareDept.scrap");
                        url.putParam("assetNo", record.getString("AssetNo_"));
                        url.putParam("deptCode", record.getString("DeptCode_"));
                        html.print("<a href='%s'>%s</a>", url.getUrl(), Lang.as("已消耗"));
                    }
                });
            }
            // 数据汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.run();
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("数据汇总"));
            section2.addLine(Lang.as("当月预计分摊：%s"), Utils.roundTo(sum.getDouble("Amount_"), -2));
            section2.addLine(Lang.as("总资产：%s"), dataOut.head().getDouble("totalAssets"));
            section2.addLine(Lang.as("可用总资产：%s"), dataOut.head().getDouble("usableTotalAssets"));
            section2.addLine(Lang.as("报废/消耗总资产：%s"), dataOut.head().getDouble("scrapTotalAssets"));
            // 打印按钮
            UISheetUrl printSection = new UISheetUrl(toolbar);
            StringBuffer assetNos = new StringBuffer();
            // Joins every returned asset number with a trailing comma, e.g. rows A1 and A2 give
            // "A1,A2,". String.split in sendPrint drops the trailing empty piece, so this yields
            // ["A1","A2"].
            while (svr.dataOut().fetch()) {
                assetNos.append(svr.dataOut().getString("AssetNo_") + ",");
            }
            // The print link carries no parameters; sendPrint takes the asset list from the buffer
            // written below.
            printSection.addUrl().setName(Lang.as("打印资产标签")).setSite("FrmWareDept.sendPrint");
            // 导出excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link passes the search service and its export key, which the export
            // handler uses to regenerate the data.
            section3.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmWareDept.export").putParam("service", svr.service())
                    .putParam("exportKey", svr.getExportKey());
            // 提醒消息
            buff.setValue("assetNos", assetNos.toString());
            // A message left by scrap or sendPrint is shown once and then cleared, so a later
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Produces one label data set per stored asset number and streams them all as a single QR-code
     * PDF. It returns null because the response is written directly.
     */
    public IPage sendPrint() throws DocumentException, IOException, ServiceExecuteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDept")) {
            String assetNos = buff.getString("assetNos");
            // A missing or empty list, e.g. before any search has run, redirects back with a
            // message instead of printing.
            if (null == assetNos || "".equals(assetNos)) {
                buff.setValue("msg", Lang.as("当前没有内容可打印"));
                return new RedirectPage(this, "FrmWareDept");
            }
            String[] assetNoArr = assetNos.split(",");
            List<DataSet> list = new ArrayList<>();
            MyConfig myConfig = SpringBean.get(MyConfig.class);
            String host = myConfig.external();
            // Each asset is fetched separately by getWareDeptReport using a head that carries the
            // host, company code, company name and asset number.
            for (String assetNo : assetNoArr) {
                DataSet dataSet = new DataSet();

                DataRow head = dataSet.head();
                head.setValue("Host_", host);
                head.setValue("CorpNo_", getCorpNo());
                ReportOptions app = new ReportOptions(this);
                head.setValue("CorpName_", app.getCorpName());
                head.setValue("AssetNo_", assetNo);
                ServiceSign reportSvr = FinanceServices.SvrWareDept.getWareDeptReport.callLocal(this, head);
                if (!reportSvr.isFail()) {
                    // On success the head takes the report's current row and the body takes all of
                    // its rows, so each label set is self-contained.
                    dataSet.head().copyValues(reportSvr.dataOut().current());
                    dataSet.appendDataSet(reportSvr.dataOut());
                    list.add(dataSet);
                } else {
                    // A failed asset writes its message through ExportPdf and ends the request, so
                    // no label PDF follows it.
                    ExportPdf export = new ExportPdf(this, getResponse());
                    export.export(reportSvr.message());
                    return null;
                }
            }
            // 导出pdf
            TranWDReport_QRCode export = new TranWDReport_QRCode(getResponse());
            export.setList(list);
            export.export(list.get(0));
        }
        return null;
    }

    /**
     * 单项结案，消耗操作，列表上的扩展列
     */
    public IPage scrap() {
        // Both parameters come from the consume link built in execute. Either one being empty
        // stops the action with a buffered message and a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDept")) {
            String assetNo = getRequest().getParameter("assetNo");
            if (Utils.isEmpty(assetNo)) {
                buff.setValue("msg", Lang.as("要消耗的资产编号不允许为空"));
                return new RedirectPage(this, "FrmWareDept");
            }
            String deptCode = getRequest().getParameter("deptCode");
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as(" 部门编号不允许为空不允许为空"));
                return new RedirectPage(this, "FrmWareDept");
            }
            // 消耗一件资产
            ServiceSign svr = FinanceServices.SvrWareDept.scrap.callLocal(this,
                    DataRow.of("AssetNo_", assetNo, "DeptCode_", deptCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }
        }
        return new RedirectPage(this, "FrmWareDept");
    }

    /**
     * Queues the Excel export under this form's name and the export URL, using the parameters set
     * on the link in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareDept", "FrmWareDept.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
