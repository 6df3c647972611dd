/*
 * Shows a searchable list of assets with their class, name, model, unit and stock counts, and
 * offers an Excel export. execute() reads the search text into a form backed by a per-user memory
 * buffer. It passes the form's row to the SvrWareBasic search service and renders the rows as a
 * scrolling card list on phones or as a paged two-line grid elsewhere. It then adds an export link
 * that carries the service id and export key, and shows any message left in the buffer once before
 * clearing it. export() is the target of that link and queues the Excel job. If the service call
 * fails, the page shows only the service message.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "pa", group = MenuGroupEnum.管理报表, name = "资产基本档查询")
@Description("查看资产相关信息及库存使用情况")
@Submenu(parent = "FrmWareShareList", order = 3, subname = "基本档查询")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareBasic extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产基本档查询"));

        UIToolbar right = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("资产基本档查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        // The buffer is keyed by user code and form name, so each user's last search survives
        // between requests. It is closed when the try block ends, so it must not be used after
        // this block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareBasic")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 首先定义一个搜索表单
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareBasic");
            // Linking the form to the buffer lets the search text be read back on later visits.
            form.buffer(buff);
            form.dataRow(new DataRow());
            // Non-strict mode lets the form bind to an empty DataRow that has no fields declared
            // up front.
            form.strict(false); // 默认设置为非严格模式
            form.templateId(FrmWareBasic.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();

            form.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("资产搜索"), "SearchText_").autofocus(true)));

            // 加载表单配置
            form.loadConfig(this);

            // 装载用户提交的数据
            form.readAll(getRequest(), "submit");

            // 获取需要的数据，并反应到页面上
            ServiceSign svr = FinanceServices.SvrWareBasic.search.callLocal(this, form.dataRow());
            // Returning here skips the list, the export link and the buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // On phones the list loads 50 records per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("资产类别"), "ClassName_").hideTitle(true));

                VuiBlock1101 block1x = new VuiBlock1101(chunk);
                block1x.slot0(chunkStyle.getRowString(Lang.as("资产名称"), "WareName_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("库存"), "Total_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("已作废"), "VoidNum_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("未使用"), "Stock_"));
                block4.slot1(chunkStyle.getRowNumber(Lang.as("使用中"), "UseNum_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);
                StringField col0 = new StringField(grid, Lang.as("资产类别"), "ClassName_", 4);
                // 优化显示
                col0.setShortName("");
                new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("库存"), "Total_");
                new DoubleField(grid, Lang.as("未使用"), "Stock_");
                new DoubleField(grid, Lang.as("使用中"), "UseNum_");
                new DoubleField(grid, Lang.as("已作废"), "VoidNum_");

                // 第二行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // The remark cell spans every master-line column except the first. With the
                // ItField plus eight data fields there are 9 columns, so it spans 8, and the blank
                // cell sits under the row-number column.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 只在备注不为空时显示第二行
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // The export link passes the service id and export key so export() can rebuild the
            // same result set without the search form.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl()
                    .setSite("FrmWareBasic.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Another action can leave a message under "msg" in the same buffer. It is shown once
            // and then blanked so it does not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The export is queued under this form's name, with FrmWareBasic.export as the site that
        // serves it, rather than built inside this request.
        return new ExportExcelQueue(this).export("FrmWareBasic", "FrmWareBasic.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids such as export are dispatched by the parent's default handling.
        return super.callDefault(funcId);
    }
}
