package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Form for the receivable statement area. The two pages list the return details and the adjustment
 * details of one customer.
 */
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "作者甲", name = "作者乙", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * Return details of one customer over a month range, with totals of amount and output tax.
     */
    public IPage showAGDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 表头菜单内容
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("退货明细"));

        // 悬浮菜单
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的退货明细"));

        // The buffer is keyed by user and by this method's name, so parameters set by the calling
        // page persist across later submits of this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(),
                "FrmTranCRBill.showAGDetail")) {
            // 客户编码
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code there is nothing to query. The page returns with only a
            // message, and no search form or grid is built.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty year-month falls back to the current month, so an entry without a range
            // shows this month only.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 子公司编号
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            // 添加查询条件类
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("FrmTranCRBill.showAGDetail").templateId(this.getClass().getSimpleName() + "_showAGDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)
            ));
            // These are only initial values: the from-month is widened to its first day and the
            // to-month to its last day. readAll runs later and may replace them with the submitted
            // range.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 客户名称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            // The customer is shown read-only and also carried in a hidden field. It is written
            // both to dataIn and to the buffer, so it survives resubmission of the search form.
            search.addBlock(formStyle.getString(Lang.as("客户简称"), "CusCode__name").readonly(true)).display(0);
            // This page keys the customer as CusCode_. The same key name is handed to
            // searchChildData, so the two must stay in step.
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "CusCode_"));
            dataIn.setValue("CusCode_", cusCode);
            search.buffer().setValue("CusCode_", cusCode);
            dataIn.setValue("CusCode__name", cusName);
            search.buffer().setValue("CusCode__name", cusName);

            // The saved form configuration is loaded before the request is read, so readAll works
            // on the configured fields.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询数据
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();

            ServiceSign svr = null;
            // The query goes through searchChildData only when a child company is given and it is
            // not the current company. An empty code, or the company's own code, runs the service
            // locally instead. svr is still null on this path, and a WorkingException becomes the
            // page message.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn,
                            dataSet, svr, FinanceServices.SvrTranCRBill.getAGDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getAGDetail.callLocal(this, search.dataRow());

                // On failure, the service message is shown and no totals or grid are built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                dataSet = svr.dataOut();
            }

            // 输出浮动数据
            DataSet dataOut = dataSet;
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0;
            double totalTax = 0.0;
            // Rewinds the data set before summing. The totals cover every returned row, not just
            // one grid page of 2000.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("销项税")).setValue(totalTax);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // For child-company rows, the document number is plain text rather than a link,
                // and a row naming the owning company is added.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString(Lang.as("退货单号"), "TBNo_").hideTitle(true));

                    // 所属企业
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("退货日期"), "TBDate_"));
                block2.slot1(chunkStyle.getString(Lang.as("退货客户"), "RecName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    return url.getUrl();
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // A sales code ending in "0000" is shown as a plain name without a link, as is
                    // an empty code.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else {
                        return dataOut.getString("SalesName_");
                    }
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // Amounts are rendered through getDouble with a second argument of -2. The grid
                // formats the same fields as #,##0.00.
                block3.slot0(chunkStyle2.getCustomString(Lang.as("金额"), "Amount_", () -> "" + dataOut.getDouble("Amount_", -2)));
                block3.slot1(chunkStyle2.getCustomString(Lang.as("销项税"), "Tax_", () -> "" + dataOut.getDouble("Tax_", -2)));

                block3.slot2(chunkStyle.getString(Lang.as("对账单号"), "BillNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // One page holds up to 2000 rows.
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                // In the grid, the child-company case again shows the owning company and plain
                // document numbers. Otherwise the numbers are TBLinkField links.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("所属企业"), "ChildName", 4);
                    new StringField(grid, Lang.as("退货单号"), "TBNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                }

                new DateField(grid, Lang.as("退货日期"), "TBDate_", 5);
                new CusField(grid, Lang.as("退货客户"), "RecCode_", "RecName");
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("销项税"), "Tax_", 4).setFormat("#,##0.00");

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("对账单号"), "BillNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                }

                // Line 1 is a second row under each record for the remark. Its first cell sits
                // under the row-number column, and the remark spans the rest. For example, 9
                // master fields give a colspan of 8.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark row is hidden when the current record's remark is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }

            return jspPage;
        }
    }

    /**
     * Adjustment details of one customer over a month range, with a total of OriAmount_ only.
     */
    public IPage showRADetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 表头菜单内容
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("调整明细"));

        // 悬浮菜单
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的调整明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(),
                "FrmTranCRBill.showRADetail")) {
            // 客户编码
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 子公司编号
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showRADetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showRADetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("起始日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)
            ));
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 客户名称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString(Lang.as("客户简称"), "DeptCode__name").readonly(true)).display(0);
            // This page keys the customer as DeptCode_, not CusCode_. The same name is passed to
            // searchChildData, so renaming one side alone breaks the child-company query.
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "DeptCode_"));
            dataIn.setValue("DeptCode_", cusCode);
            search.buffer().setValue("DeptCode_", cusCode);
            dataIn.setValue("DeptCode__name", cusName);
            search.buffer().setValue("DeptCode__name", cusName);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询数据
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();

            ServiceSign svr = null;
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn,
                            dataSet, svr, FinanceServices.SvrTranCRBill.getRADetail, "DeptCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getRADetail.callLocal(this, search.dataRow());

                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                dataSet = svr.dataOut();
            }

            // 输出浮动数据
            DataSet dataOut = dataSet;
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0;
            dataOut.first();
            while (dataOut.fetch()) {
                // The adjustment total uses OriAmount_, and there is no tax column on this page.
                totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    // The child-company header here uses VuiBlock3201 with slots 0 and 2 filled
                    // and slot 1 left empty.
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot2(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_").hideTitle(true));

                    // 所属企业
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else {
                        return dataOut.getString("SalesName_");
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("金额"), "OriAmount_", () -> "" + dataOut.getDouble("OriAmount_", -2)));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("对账单号"), "BillNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("所属企业"), "ChildName", 4);
                    new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                }

                new DateField(grid, Lang.as("单据日期"), "TBDate_", 5);
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4).setFormat("#,##0.00");

                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("对账单号"), "BillNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                // The remark is read-only in this grid.
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark row is hidden when the current record's remark is empty, read through
                // the line's own data set.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            return jspPage;
        }
    }
}
