/*
 * Shows how a product's cost unit price changed across inbound and outbound documents, and lets
 * the user start a recalculation of historical cost prices. execute builds a search form for cost
 * month, part, document number and document type. If a recalculation queue group for today and
 * this corporation is still running, it shows that group's progress instead. Otherwise it calls
 * the shift-cost search service and renders the rows, as scrolling blocks on phones or a paged
 * grid elsewhere, with in/out totals and an Excel export link in the toolbar. calHistoryInup
 * starts the recalculation and leaves its message in the per-user buffer that execute also opens.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.trade.other.CostTools;

/**
 * Menu registration under the management-report group; access additionally requires the
 * acc.product.cost permission.
 */
@Webform(module = "McTradeCost", name = "成本变动明细", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmShiftCost extends CustomForm {

    /**
     * Used only to look up whether a recalculation queue group is currently in progress.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Builds the whole page on each request; every early return still hands back jspPage with
     * header and help already filled.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // Optional caller URL; a back link is added only when one was passed.
        String srcUrl = getRequest().getParameter("url");
        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, Lang.as("返回上级页面"));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看商品入库和出库时，成本单价的变动"));
        section.addLine(Lang.as("成本单价重新计算功能：计算未关账年月到当前时间"));
        
        // The buffer is keyed by user code and the literal "FrmShiftCost", the same key
        // calHistoryInup uses, so both methods share one per-user store; try-with-resources closes
        // it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmShiftCost")) {
            jspPage.addScriptFile("js/TFrmInitCost.js");
            
            String ym = getRequest().getParameter("ym_");
            String partCode = getRequest().getParameter("part_code_");
            DataRow current = new DataRow();
            // Without a ym_ parameter the search defaults to the current year-month, so the first
            // visit always has a month filter.
            current.setValue("ym_", Utils.isEmpty(ym) ? new Datetime().getYearMonth() : ym);
            // part_code_ is set only when non-empty, leaving the field absent rather than blank
            // otherwise.
            if (!Utils.isEmpty(partCode)) {
                current.setValue("part_code_", partCode);
            }
            
            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false); // 关闭 VuiForm 的校验
            search.buffer(buff);
            search.action(FrmShiftCost.class.getSimpleName());
            search.dataRow(current);
          
            // The document-type field starts hidden on phones and selectable on PC; phone and PC
            // also use separate template ids, so their saved field layouts are kept apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
          
            // 企业标准 search
            SsrFormStyleDefault style = search.defaultStyle();
            // The custom search button is bound to part_code_, so the product search box also acts
            // as the submit control.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "part_code_")));
            
            // 以下为具体某些字段
            search.addBlock(style.getString(Lang.as("成本年月"), "ym_").pattern("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog())).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("单据类别"), "TB_").toMap(CostTools.tbMap())).display(display);
            
            // Saved field configuration is loaded before request values are read into the form's
            // row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            
            // The group name combines the label, today's date and the corporation number, so only
            // a run whose name was built the same way today for this corporation is found.
            String project = String.format("%s%s(%s)", Lang.as("成本单价重新计算"), new FastDate(), getCorpNo());
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            if (groupRecordOpt.isPresent()) {
                // Returns before the search service is called, so no result rows or toolbar totals
                // are built while a recalculation is running.
                return SpringBean.get(QueueGroupPage.class).execute(jspPage, groupRecordOpt.get());
            }
            
            ServiceSign svr = FinanceServices.SvrShiftCost.search.callLocal(this, search.dataRow());
            // On failure only the service message is shown; the recalculation link, totals and
            // export link are not added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();
            // Phone clients get stacked blocks with infinite scroll; other clients get a column
            // grid with page flipping.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                
               
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phones load 50 rows per scroll step.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                
                // 获取默认 css 样式
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // The common chunk style supplies the description/spec, document-link and
                // custom-string fields that the default block style lacks.
                SsrChunkStyleCommon blockStyle1 = new SsrChunkStyleCommon();
         
                
                // 序号与品名规格
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle1.getDescSpecField(dataOut, "part_code_").hideTitle());
                }
                
                // 单据编号
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    // The document-number link is built from tb_no_ plus the line number it_.
                    block.slot0(blockStyle1.getTBLinkField(Lang.as("单据编号"), "tb_no_", "it_").row());
                }
                
                // 摘要
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("摘要"), "subject_"));
                }
                
                // 单据日期与单位
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("单据日期"), "tb_date_"));
                    block.slot1(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                }
                // 入库数量、成本、金额
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getNumber(Lang.as("入库数量"), "inNum_"));
                    block.slot1(blockStyle.getNumber(Lang.as("入库成本"), "inCost_"));
                    block.slot2(blockStyle.getNumber(Lang.as("入库金额"), "inAmount_"));
                }
                // 出库数量、成本、金额
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getNumber(Lang.as("出库数量"), "outNum_"));
                    block.slot1(blockStyle.getNumber(Lang.as("出库成本"), "outCost_"));
                    block.slot2(blockStyle.getNumber(Lang.as("出库金额"), "outAmount_"));
                }
                // 库存数量、成本单价、成本金额
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getNumber(Lang.as("库存数量"), "cost_stock_"));
                    // The lambda reads dataOut's current row when each block renders, colouring
                    // costup_ with the row's color field.
                    block.slot1(blockStyle1.getCustomString(Lang.as("成本单价"), "costup_", () -> {
                        return String.format("<span style=\"color:%s;padding:0px\">%s</span>", //
                                dataOut.getString("color"), dataOut.getDouble("costup_"));
                    }));
                    block.slot2(blockStyle.getNumber(Lang.as("成本金额"), "cost_amount_"));
                }
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                // Row-number column.
                new ItField(grid);
                DateField col17 = new DateField(grid, Lang.as("单据日期"), "tb_date_");
                col17.setWidth(10);
                new StringField(grid, Lang.as("摘要"), "subject_", 6);
                // Links each row to its source document using tb_no_ and it_.
                TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "tb_no_", "it_");
                col2.setWidth(10);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                col4.setWidth(22);
                new StringField(grid, Lang.as("单位"), "Unit_", 5);
                new DoubleField(grid, Lang.as("入库数量"), "inNum_", 5);
                new DoubleField(grid, Lang.as("入库成本"), "inCost_", 5);
                new DoubleField(grid, Lang.as("入库金额"), "inAmount_", 5);
                new DoubleField(grid, Lang.as("出库数量"), "outNum_", 5);
                new DoubleField(grid, Lang.as("出库成本"), "outCost_", 5);
                new DoubleField(grid, Lang.as("出库金额"), "outAmount_", 5);
                new DoubleField(grid, Lang.as("库存数量"), "cost_stock_", 5);
                new DoubleField(grid, Lang.as("成本金额"), "cost_amount_", 5);
                DoubleField col5 = new DoubleField(grid, Lang.as("成本单价"), "costup_", 5);
                // Renders the unit price inside a span coloured by the row's color field, the same
                // markup as the phone view.
                col5.createText((record, html) -> {
                    html.println("<span style=\"color:%s;padding:0px\">%s</span>", //
                            record.getString("color"), record.getDouble("costup_"));
                });
            }
            
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The link runs the page script calHistoryInup, which targets this form's
            // calHistoryInup action.
            section1.addUrl().setName(Lang.as("成本单价重新计算")).setSite("javascript:calHistoryInup('FrmShiftCost.calHistoryInup')");
            
            // 计算数据合计
            double sumInNum = 0, sumOutNum = 0, sumInAmount = 0, sumOutAmount = 0;
            dataOut.first();
            while(dataOut.fetch()) {
                // Rows with positive inNum_ count as inbound; every other row, including inNum_ of
                // zero, adds to the outbound sums. Example: a row with inNum_ 10 and inAmount_ 50
                // adds 10 and 50 to the inbound totals; a row with inNum_ 0, outNum_ 4 and
                // outAmount_ 20 adds 4 and 20 to the outbound totals.
                if (dataOut.getDouble("inNum_") > 0) {
                    sumInNum = sumInNum + dataOut.getDouble("inNum_");
                    sumInAmount = sumInAmount + dataOut.getDouble("inAmount_");
                } else {
                    sumOutNum = sumOutNum + dataOut.getDouble("outNum_");
                    sumOutAmount = sumOutAmount + dataOut.getDouble("outAmount_");
                }
            }
            
            // Totals are shown in the toolbar, not as a grid footer, so they cover every row
            // dataOut holds, not just the visible page.
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption(Lang.as("数据合计"));
            new StrongItem(new UIComponent(line)).setName(Lang.as("入库数量")).setValue(sumInNum);
            new StrongItem(new UIComponent(line)).setName(Lang.as("入库金额")).setValue(sumInAmount);
            new StrongItem(new UIComponent(line)).setName(Lang.as("出库数量")).setValue(sumOutNum);
            new StrongItem(new UIComponent(line)).setName(Lang.as("出库金额")).setValue(sumOutAmount);
            
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The service id and export key from this search are passed so exportList can export
            // the same query.
            section2.addUrl().setSite("FrmShiftCost.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service",svr.id())
                    .putParam("exportKey",svr.getExportKey());
        }
        
        return jspPage;
    }

    /**
     * Queues the Excel export under the form name and this action; it depends on the service and
     * exportKey parameters that the link from execute supplies.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmShiftCost", "FrmShiftCost.exportList");
    }

    /**
     * Starts the historical cost-price recalculation and redirects back to the form.
     */
    public IPage calHistoryInup() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmShiftCost")) {
            // Called with no search values, so the recalculation does not depend on the month or
            // part chosen on the page.
            ServiceSign svr = FinanceServices.SvrShiftCost.calHistoryInup.callLocal(this);
            if (svr.isFail()) {
                // Failure and success messages are written under the same msg key in the shared
                // user buffer.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // On success, warns the user not to post documents while the recalculation runs,
                // since that would corrupt the recalculated figures.
                buff.setValue("msg", Lang.as("正在回算历史成本单价，回算期间请不要生效单据，以免回算的数据有误！"));
            }
            // The buffer is closed by the try block before the redirect page leaves the method.
            return new RedirectPage(this, "FrmShiftCost");
        }
    }

    /**
     * Dispatches named actions such as exportList and calHistoryInup through the base class's
     * default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
