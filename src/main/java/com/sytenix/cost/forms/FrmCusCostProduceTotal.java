/*
 * Builds a monthly report page of each customer's sales, cost and gross profit. Optional request
 * parameters (cusCode, salesCode, ym, url) are first written into a per-user memory buffer. A
 * second buffer on the same key then backs the search form, whose row is sent to the searchCus
 * finance service. The result is rendered as stacked chunks on phones or as a summed grid on
 * desktops, with links to customer info, salesperson totals and per-customer detail. exportList
 * serves the Excel link built from that same service call.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIA;

import java.text.DecimalFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McProduceCost", name = "客户销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmCusCostProduceTotal extends CustomForm {

    /**
     * Resolves a salesperson code to a display name when salesCode arrives as a parameter.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the template-config icon that is injected into every grid template.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Seeds the search buffer from the request, builds the search form, and calls the service. It
     * returns early with only a message when the call fails; otherwise it renders rows, adds
     * totals and attaches the export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 创建页面工具按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("按月查看客户的销售成本汇总及毛利"));
        
        // Writes incoming filters under the same keys the search fields below bind to (YM_,
        // cusCode_, SalesCode_), plus "__name" companions shown beside the codes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostProduceTotal")) {
            // 设置上级跳转
            String srcUrl = getRequest().getParameter("url");
            // Arriving with a url parameter means another page linked here, so the saved search is
            // wiped first. The filter values set just after the wipe are the only ones that
            // remain.
            if(Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
                buff.clear();
            }
            // 传给下层查询客户用
            String cusCode = getRequest().getParameter("cusCode");
            if(Utils.isNotEmpty(cusCode)) {
                buff.setValue("cusCode_", cusCode);
                // The display name is stored only when the customer record is found; an unknown
                // code is still saved, but without a name.
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                        .ifPresent(t -> buff.setValue("cusCode__name", t.getShortName_()));
            }
            // 传给下层查询业务人员用
            String salesCode = getRequest().getParameter("salesCode");
            if(Utils.isNotEmpty(salesCode)) {
                buff.setValue("SalesCode_", salesCode);
                buff.setValue("SalesCode__name", userList.getName(salesCode));
            }
            // 成本日期
            String ym = getRequest().getParameter("ym");
            if(Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }
        // Reopens the buffer under the same user and form key, so the values written above are
        // what this search form sees.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostProduceTotal")) {
            DataRow dataIn = new DataRow();
            // The default period is the month before the current one; the year rolls back when the
            // current month is January.
            dataIn.setValue("YM_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());

            // 设置一次最大查询数据量
            dataIn.setValue("maxRecord", 500);
            // 查询搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmCusCostProduceTotal.class.getSimpleName());
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Desktop clients switch to the "_pc" template; phones keep the base template id set
            // just above.
            if (!this.isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            {
                // Combines the required year-month picker and the search button into one block
                // that carries maxRecord.
                SsrBlock block = new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDate(Lang.as("成本年月"), "YM_")
                                .setKind(DatetimeKindEnum.YearMonth).required(true), "maxRecord");
                search.addBlock(block);
            }
            {
                SsrBlock block = formStyle.getCodeName(Lang.as("客户搜索"), "cusCode_" , //
                        new String[] { DialogConfig.showCusDialog() })
                        .readonly(true);
                // The customer filter is always displayed. The salesperson filter below is only
                // shown when chosen, and both are filled through their dialogs because the inputs
                // are read-only.
                search.addBlock(block).display(ViewDisplay.强制显示.ordinal());
            }
            {
                SsrBlock block = formStyle.getCodeName(Lang.as("业务人员"), "SalesCode_" , //
                        new String[] { DialogConfig.showsalesmanDialog() })
                        .readonly(true);
                search.addBlock(block).display(ViewDisplay.选择显示.ordinal());
            }
            search.loadConfig(this);
            // After this, search.dataRow() holds the defaults, buffered values and submitted
            // values, and that row is what the service receives.
            search.readAll(getRequest(), "submit");

            // 调用服务
            ServiceSign svr = FinanceServices.SvrProSalesStatistics.searchCus.callLocal(this, search.dataRow());
            // On failure the page carries only the service message, with no rows and no export
            // link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 保存常用变量
            String ym = search.dataRow().getString("YM_");
            // 表格
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 blockCus = new VuiBlock310101(chunk);
                    blockCus.slot0(blockStyle.getIt());
                    blockCus.slot1(chunkStyle.getCustomRowString(Lang.as("客户简称"), "CusName", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        // The link lambdas run while each row renders, so dataOut's current record
                        // supplies that row's obj_code_.
                        url.putParam("code", dataOut.getString("obj_code_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                dataOut.getString("CusName"));
                    }));
                    // The url parameter names this form as the return target, matching how this
                    // page itself handles an incoming url parameter.
                    blockCus.slot2(blockStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmSaleCostProduceDetail");
                        url.putParam("cusCode", dataOut.getString("obj_code_"));
                        url.putParam("ym", dataIn.getString("YM_"));
                        url.putParam("url", FrmCusCostProduceTotal.class.getSimpleName());
                        return url.getUrl();
                    }).text(Lang.as("明细")));
                }
                {
                    VuiBlock1101 blockSales = new VuiBlock1101(chunk);
                    // Links to the salesperson summary for the same month, so drilling across
                    // keeps the period the user searched.
                    blockSales.slot0(blockStyle.getRowString(Lang.as("业务人员"), "sales_name_").url(() -> {
                        return UrlRecord.builder("FrmBusinessCostProduceTotal")
                                .put("salesCode", dataOut.getString("sales_code_"))
                                .put("url", FrmCusCostProduceTotal.class.getSimpleName())
                                .put("ym", ym).build().getUrl();
                    }));
                }
                {
                    VuiBlock2101 blockNumbers = new VuiBlock2101(chunk);
                    blockNumbers.slot0(blockStyle.getRowString(Lang.as("销售数量"), "num_"));
                    blockNumbers.slot1(blockStyle.getRowString(Lang.as("销售金额"), "BCAmount"));
                }
                {
                    VuiBlock2101 blockAmounts = new VuiBlock2101(chunk);
                    blockAmounts.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                    blockAmounts.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));
                }
                {
                    VuiBlock1101 blockRate = new VuiBlock1101(chunk);
                    blockRate.slot0(chunkStyle.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> {
                        // On phones the rate is printed unformatted, e.g. 12.5 becomes "12.5%".
                        return dataOut.getDouble("profitRate") + "%";
                    }));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                // 传入数据库数据
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                // 合计栏
                grid.addBlock(FinanceTools2.getIt().sum());
                // 名称
                {
                    SsrBlock block = gridStyle.getString(Lang.as("客户简称"), "CusName", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("obj_code_"));
                        url.setTarget("_blank");
                        return url.getUrl();
                    });
                    grid.addBlock(block);
                }
                {
                    SsrBlock block = gridStyle.getString(Lang.as("业务人员"), "sales_name_", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmBusinessCostProduceTotal")
                                .putParam("salesCode", dataOut.getString("sales_code_"))
                                .putParam("url", this.getClass().getSimpleName())
                                .putParam("ym", ym);
                        return url.getUrl();
                    });
                    grid.addBlock(block);
                }
                // Four summed numeric columns of width 3. profitRate is not summed, since a total
                // of percentages would be meaningless.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("毛利率"), "profitRate", () -> {
                    // Rounds the rate to two decimals, e.g. 12.3456 becomes "12.35%".
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("查看"), "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("ym", dataIn.getString("YM_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    // An anchor with no parent component is rendered straight to HTML text for the
                    // cell.
                    return new UIA(null).setHref(url.getUrl()).setText(Lang.as("明细")).toString();
                }, 2));
                // Each grid template gets the config icon under the key templateConfigImg.
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }
            // Phones have no grid total bar, so a totals row is appended to the data. append()
            // moves the cursor to the new row, so each setValue in the loop writes a sum into that
            // row. profitRate is left out of the totals.
            if (this.isPhone()) {
                // 追加合计
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                dataOut.append().setValue("CusName", Lang.as("合计"));
                sum.getFieldsMap().forEach((k, v) -> {
                    dataOut.setValue(k, v);
                });
            }

            // The export link carries the service id and export key from this search, so the
            // export reproduces the same query results.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmCusCostProduceTotal.exportList")
                .setName(Lang.as("导出到Excel"))
                .putParam("service", svr.id())
                .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, routed back to this method.
     */
    public IPage exportList() throws WorkingException {
        ExportExcelQueue exportExcel = new ExportExcelQueue(this);
        return exportExcel.export("FrmCusCostProduceTotal", "FrmCusCostProduceTotal.exportList");
    }
    
    /**
     * Function codes not handled here go to the default dispatch in the parent form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
