/*
 * Builds a report of items that employees have taken out. A search form keeps its values in a
 * per-user memory buffer. Once the form is submitted, its row goes to the local
 * SvrChargeInfo.searchReport service. The result set is shown as scrolling cards on phones and as
 * a paged grid on other clients. Until a query is submitted, only the search form is returned. A
 * failed service call puts its message on the page and skips the result view.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Component
@Scope("prototype")
@Webform(module = "FrmChargeManage", name = "个人领用报表", group = MenuGroupEnum.管理报表)
@Description("查询物品领用明细")
@Permission(value = "acc.report.office")
public class FrmChargeBUReport extends CustomForm {

    /**
     * Builds the page in a fixed order: header and help text, then the search form, then the
     * results only if a query was submitted.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("个人领用报表"));
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("查询物品领用明细"));
        // The buffer is keyed by user code and this form name, so each user's last search values
        // come back through search.buffer. try-with-resources closes the buffer after the page is
        // built on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeBUReport")) {
            /*
             * 查询栏位
             */
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmChargeBUReport");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));
            // Secondary search fields start hidden. On non-phone clients they become optional to
            // show, and the PC template id replaces the default one.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search"); {
                if (!isPhone()) {
                    // PC端可选择显示
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
            }
            //查询栏位
            search.addBlock(style.getCodeName(Lang.as("员工工号"), "HCode_", "showWorker").placeholder(Lang.as("请点击获取员工")).readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("物品查询"), "WareName_")).display(display);
            search.addBlock(style.getString(Lang.as("仓别"), "CWCode_").dialog(DialogConfig.showPartStockDialog()).placeholder(Lang.as("请点击选择仓别"))).display(display);
            // 定制查询条件
            search.loadConfig(this);
            // 查询开始标志
            boolean submit = search.readAll(getRequest(), "submit", "search");
            if (!submit)
                return jspPage;
            DataRow headIn = search.dataRow();
            // 查询报表数据
            ServiceSign svr = FinanceServices.SvrChargeInfo.searchReport.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone and PC views read the same dataOut but use different controls, so a column
            // added to one view must be added to the other by hand.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone results load 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkStyle.getString(Lang.as("姓名"), "Name_").hideTitle(true));
                    var block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getString(Lang.as("职位"), "Position_"));
                    block2.slot1(chunkStyle.getString(Lang.as("部门"), "DeptName_"));
                    var block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("手机"), "Mobile_"));
                    block3.slot1(chunkStyle.getRowString(Lang.as("入职日期"), "EntryDate_"));
                    // This slot formats EntryDate_ as a date only. It reads dataOut's current row
                    // when the cell is rendered.
                    block3.slot1(chunkCommonStyle.getCustomRowString(Lang.as("入职日期"), "EntryDate_", () -> dataOut.getDatetime("EntryDate_").getDate()));
                    var block4 = new VuiBlock2101(chunk);
                    // The labels are listed in the same order as the grid's work-status
                    // RadioField, so both lists must change together.
                    block4.slot0(chunkStyle.getRowNumber(Lang.as("在职状态"), "WorkStatus_").toList(Lang.as("未入职"), Lang.as("在职中"), Lang.as("已离职")));
                    block4.slot1(chunkStyle.getRowString(Lang.as("名称"), "WareName_"));
                    var block5 = new VuiBlock2101(chunk);
                    block5.slot0(chunkStyle.getRowString(Lang.as("规格"), "WareSpec_"));
                    block5.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                    var block6 = new VuiBlock1101(chunk);
                    // IsSerialNumber_ maps to a blank or a check mark, in the same order as the
                    // grid's return-required column.
                    block6.slot0(chunkStyle.getRowNumber(Lang.as("需要归还"), "IsSerialNumber_").toList("", "√"));
                    var block7 = new VuiBlock2101(chunk);
                    block7.slot0(chunkStyle.getRowNumber(Lang.as("数量"), "Stock_"));
                    block7.slot1(chunkStyle.getRowString(Lang.as("领用时间"), "OutDate_"));
                    var block8 = new VuiBlock1101(chunk);{
                        block8.slot0(chunkStyle.getRowString(Lang.as("仓别"),"CWCode_"));
                    }
                }
                return jspPage;
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                // The PC grid pages by flipping instead of scrolling.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                // 员工资料
                StringField col1 = new StringField(grid, Lang.as("姓名"), "Name_", 2);
                col1.setShortName("");
                new StringField(grid, Lang.as("职位"), "Position_", 4);
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                new StringField(grid, Lang.as("手机"), "Mobile_", 4);
                new DateField(grid, Lang.as("入职日期"), "EntryDate_", 3);
                RadioField col7 = new RadioField(grid, Lang.as("在职状态"), "WorkStatus_", 2);
                col7.add(Lang.as("未入职"), Lang.as("在职中"), Lang.as("已离职"));
                // 物品资料
                new StringField(grid, Lang.as("名称"), "WareName_", 4);
                new StringField(grid, Lang.as("规格"), "WareSpec_", 2);
                new DoubleField(grid, Lang.as("数量"), "Stock_", 2);
                StringField col11 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col11.setAlign("center");
                new StringField(grid, Lang.as("仓别"), "CWCode_", 4);

                RadioField col12 = new RadioField(grid, Lang.as("需要归还"), "IsSerialNumber_", 2);
                col12.setAlign("center");
                col12.add("", "√");
                new StringField(grid, Lang.as("领用时间"), "OutDate_", 3);
                AbstractGridLine line1 = grid.getLine(1);
                StringField col15 = new StringField(line1, "", "blank");
                StringField col16 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Runs before each record is output and hides the remark row when Remark_ is an
                // empty string, so only records with a remark take two rows.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }
        }
        return jspPage;
    }

    /**
     * Delegates function dispatch to the default handler of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
