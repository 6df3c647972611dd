package com.sytenix.ap.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import com.sytenix.ap.services.SvrTranCPBill;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "陈明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    /**
     * 指定供应商的进货明细
     */
    public IPage showABDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("进货明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的进货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCPBill.showABDetail"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showABDetail");

            // 供应商代码
            String supCode = jspPage.getValue(buff, "supCode");

            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // 供应商简称
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            // 年月
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }

            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new BooleanField(search, Lang.as("检查金额差异数据"), "IsShowDiff");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getABDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            double totalTax = 0;
            double totalCPAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
                totalCPAmount += dataOut.getDouble("CPAmount");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("税额")).setValue(totalTax);
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(totalCPAmount);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(
                        style2.getCustomString("", "TBNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("单据日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));
                block2.slot1(style1.getRowNumber(Lang.as("金额"), "Amount_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber(Lang.as("税额"), "Tax_"));
                block3.slot1(style2.getCustomRowString(Lang.as("对账单号"), "BillNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowNumber(Lang.as("对账金额"), "CPAmount"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                col1.setShortName("");

                new DateField(grid, Lang.as("单据日期"), "TBDate_");

                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("税额"), "Tax_", 4).setFormat("#,##0.00");

                TBLinkField col5 = new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                col5.setAlign("center");

                new DoubleField(grid, Lang.as("对账金额"), "CPAmount").setFormat("#,##0.00");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * 指定供应商的退货明细
     */
    public IPage showBGDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("退货明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的退货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCPBill.showBGDetail"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showBGDetail");

            // 供应商代码
            String supCode = jspPage.getValue(buff, "supCode");

            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // 供应商简称
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            // 年月
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }

            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getBGDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            double totalTax = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("进项税")).setValue(totalTax);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(
                        style2.getCustomString("", "TBNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("退货日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));
                block2.slot1(style1.getRowNumber(Lang.as("金额"), "Amount_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber(Lang.as("进项税"), "Tax_"));
                block3.slot1(style1.getRowString(Lang.as("对账单号"), "BillNo_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                col1.setShortName("");

                new DateField(grid, Lang.as("退货日期"), "TBDate_");

                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("进项税"), "Tax_", 3).setFormat("#,##0.00");

                StringField col5 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 5);
                col5.setAlign("center");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }

        return jspPage;
    }
}
