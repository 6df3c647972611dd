/*
 * Builds a report page of fixed-asset detail ledger rows for a chosen asset category and
 * year-month range. The execute method builds a search form that is given a per-user memory
 * buffer, and passes the form's data row to a local finance service. The returned data set is
 * shown as a scrolling card list on phones and as a paged grid otherwise. It then shows, once, any
 * message left in the same buffer under "msg" and clears it.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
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
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * The annotations place the page in module "pa" under the management reports menu group and
 * require the ware.base.manage permission. Prototype scope gives each request its own instance of
 * this form.
 */
@Webform(module = "pa", name = "固定资产明细账", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的明细账")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareDetailAccount extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("固定资产明细账"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以在此查看当前固定资产的明细账，分摊详情可以在资产分摊汇总处查看"));

        // The buffer is keyed by the current user's code and this form's name, so each user has
        // their own. Try-with-resources closes it when execute returns, after the final step has
        // read and cleared "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDetailAccount")) {
            // Both ends of the range default to the current year-month. This happens before the
            // request is read, so the user gets a one-month range when nothing else is supplied.
            DataRow headIn = new DataRow();
            headIn.setValue("StartDate", new FastDate().getYearMonth());
            headIn.setValue("EndDate", new FastDate().getYearMonth());

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareDetailAccount");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(FrmWareDetailAccount.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("资产类别"), "ClassName_").toMap(WareClassTool.getClassNameMap(this))
            ));
            // The pattern asks for six digits, four for the year and then two for the month. A
            // value with a separator or a one-digit month does not match.
            form.addBlock(style.getString(Lang.as("起始年月"), "StartDate"
                    ).dialog(DialogConfig.showYMDialog()
                    ).placeholder("yyyyMM"
                    ).pattern("\\d{4}\\d{2}")
            ).display(0);
            form.addBlock(style.getString(Lang.as("结束年月"), "EndDate"
                    ).dialog(DialogConfig.showYMDialog()
                    ).placeholder("yyyyMM"
                    ).pattern("\\d{4}\\d{2}")
            ).display(0);
            form.loadConfig(this);
            // The request is read only after loadConfig has run. The data row filled here,
            // including ClassName_, StartDate and EndDate, is exactly what the service call below
            // receives.
            form.readAll(getRequest(), "submit");

            //下载资产明细
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadWareDetailAccount.callLocal(this, form.dataRow());
            // On failure, rendering still goes on with svr.dataOut(), so the page shows the
            // messages together with whatever rows that data set holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                jspPage.setMessage(svr.dataOut().message());
            }
			DataSet dataOut = svr.dataOut();
			// Both layouts bind the same field codes in the same order. A column added to only one
			// of them makes the phone and desktop views differ.
			if (getClient().isPhone()) {
				VuiChunk chunk = new VuiChunk(jspPage.getContent());
				chunk.dataSet(dataOut).strict(false);
				ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
				// Phone users get 50 records per scroll page instead of the grid's flip paging.
				scrollMutiPage.setPageSize(50);
				chunk.setPage(scrollMutiPage);
//				以卡片形式显示
				SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
				
				VuiBlock2101 block1 = new VuiBlock2101(chunk);
				block1.slot0(chunkStyle.getIt());
				block1.slot1(chunkStyle.getString(Lang.as("日期"), "DateScope").hideTitle(true));
				
				VuiBlock2101 block2 = new VuiBlock2101(chunk);
				block2.slot0(chunkStyle.getRowString(Lang.as("凭证字号"), "AccNo_"));
				block2.slot1(chunkStyle.getRowString(Lang.as("摘要"), "Remark_"));

				// Each amount gets its own one-slot block, so every figure sits on a separate line
				// of the card. The two two-slot blocks above pair the row number with the date,
				// and the voucher number with the remark.
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("原值(综合本位币):借方金额"), "OriginalDrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("原值(综合本位币):贷方金额"), "OriginalCrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("原值(综合本位币):余额"), "OriginalAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("累计折旧(综合本位币):借方金额"), "DeprecationDrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("累计折旧(综合本位币):贷方金额"), "DeprecationCrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("累计折旧(综合本位币):余额"), "DeprecationAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("净值(综合本位币):净值"), "EndBalance"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("减值准备(综合本位币):借方金额"), "ReadyDecDrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("减值准备(综合本位币):贷方金额"), "LenderDrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("减值准备(综合本位币):余额"), "ReadyDrAmount_"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("净额(综合本位币)"), "EndNet"));
				new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("数量"), "Num"));
            } else {
				DataGrid grid = new DataGrid(jspPage.getContent());
				// The desktop grid uses flip paging over the same data set. The trailing numbers
				// give the text fields 8, the amount fields 15 and the quantity field 4.
				grid.setPage(new FlipMutiPage());
				grid.setDataSet(dataOut);
			
				new ItField(grid);
				new StringField(grid,Lang.as("日期"), "DateScope",8);
				new StringField(grid,Lang.as("凭证字号"), "AccNo_",8);
				new StringField(grid,Lang.as("摘要"), "Remark_",8);
				new DoubleField(grid,Lang.as("原值(综合本位币):借方金额"), "OriginalDrAmount_",15);
				new DoubleField(grid,Lang.as("原值(综合本位币):贷方金额"), "OriginalCrAmount_",15);
				new DoubleField(grid,Lang.as("原值(综合本位币):余额"), "OriginalAmount_",15);
				new DoubleField(grid,Lang.as("累计折旧(综合本位币):借方金额"), "DeprecationDrAmount_",15);
				new DoubleField(grid,Lang.as("累计折旧(综合本位币):贷方金额"), "DeprecationCrAmount_",15);
				new DoubleField(grid,Lang.as("累计折旧(综合本位币):余额"), "DeprecationAmount_",15);
				new DoubleField(grid,Lang.as("净值(综合本位币):净值"), "EndBalance",15);
				new DoubleField(grid,Lang.as("减值准备(综合本位币):借方金额"), "ReadyDecDrAmount_",15);
				new DoubleField(grid,Lang.as("减值准备(综合本位币):贷方金额"), "LenderDrAmount_",15);
				new DoubleField(grid,Lang.as("减值准备(综合本位币):余额"), "ReadyDrAmount_",15);
				new DoubleField(grid,Lang.as("净额(综合本位币)"), "EndNet",15);
				new DoubleField(grid,Lang.as("数量"), "Num",4);
            }

            // A message stored under "msg" is shown once and then reset to an empty string, so the
            // next page load does not show it again. An empty value is skipped.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Dispatch adds nothing of its own: every funcId is passed straight to the parent's
     * callDefault.
     */
    public String _call(String funcId) throws Exception {

        return super.callDefault(funcId);
    }

}
