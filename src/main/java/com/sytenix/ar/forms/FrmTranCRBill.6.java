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
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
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
 * Customer statement detail page. It is prototype-scoped, so each request gets its own instance.
 */
@Component
@Scope("prototype")
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@LastModified(main = "王五", name = "赵六", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    //显示对账单明细
    public IPage showBCDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("销售明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的销售明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showBCDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code no query is made. The page returns with only the message.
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

            String childCorpNo = jspPage.getValue(buff, "childCorpNo");  // 子公司编码

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            search.action("FrmTranCRBill.showBCDetail").buffer(buff).dataRow(row).strict(false);

            // On phones the difference check defaults to hidden, and on PCs it is selectable. Each
            // layout has its own template id, so their saved configurations stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_showBCDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_showBCDetail_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)));
            // If either month is missing from the buffer, it defaults to the current year-month.
            // The range then runs from the first to the last day of that month, for example the
            // 1st to the 30th of a 30-day month.
            row.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate());
            row.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            search.addBlock(formStyle.getString(Lang.as("客户简称"), "CusCode__name").readonly(true))
                    .display(0);
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "CusCode_"));

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            row.setValue("CusCode_", cusCode);
            // The customer code and name are written to both the row and the buffer. This keeps
            // the read-only name and the hidden code filled across submits.
            search.buffer().setValue("CusCode_", cusCode);
            row.setValue("CusCode__name", cusName);
            search.buffer().setValue("CusCode__name", cusName);

            search.addBlock(formStyle.getBoolean(Lang.as("检查金额差异数据"), "IsShowDiff"))
                    .display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 这里进行插件判断
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // A child company is queried only when childCorpNo is set and differs from the current
            // company. An empty value or the own company code takes the local branch. svr stays
            // null here; searchChildData uses it only as a scratch variable.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn
                            , dataSet, svr, FinanceServices.SvrTranCRBill.getBCDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                // The local call receives the search row after readAll, so it uses the submitted
                // date range and the IsShowDiff option.
                svr = FinanceServices.SvrTranCRBill.getBCDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    // 异常消息输出
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }

            DataSet dataOut = dataSet;
            // showTotal
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);

            // 金额合计
            double totalAmount = 0, totalTax = 0, totalCRAmount = 0;
            // The cursor is reset first so the totals cover every row, wherever earlier fetch
            // loops left it.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
                totalCRAmount += dataOut.getDouble("CRAmount");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("金额")).setValue(totalAmount);
            new StrongItem(section1).setName(Lang.as("税额")).setValue(totalTax);
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(totalCRAmount);


            if (this.getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // Rows from child companies show the bill number as plain text plus the owning
                // company. Only local rows get a clickable bill link.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_").hideTitle(true));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomRowString(Lang.as("单据日期"), "TBDate_", () -> {
                    if (dataOut.current().hasValue("TBDate_")) {
                        return new FastDate(dataOut.getString("TBDate_")).getDate();
                    }
                    return dataOut.getString("TBDate_");
                }));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // A sales code ending in "0000", or an empty one, shows the name with no user
                    // link.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else {
                        return dataOut.getString("SalesName_");
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("对账金额"), "CRAmount", () -> "" + dataOut.getDouble("CRAmount", -2)));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("税额"), "Tax_", () -> "" + dataOut.getDouble("Tax_", -2)));
                block3.slot1(chunkStyle2.getCustomString(Lang.as("对账单号"), "BillNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));
                block3.ratio(1, 2);

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Up to 2000 rows fit on one grid page.
                grid.getPages().setPageSize(2000);

                new ItField(grid);
                // A child company's document numbers are shown as plain text, with the owning
                // company in the column before them.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("所属企业"), "ChildName", 4);
                    new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                }

                new DateField(grid, Lang.as("单据日期"), "TBDate_", 5);
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, Lang.as("税额"), "Tax_", 4).setFormat("#,##0.00");

                // 如果对账单号是子公司的，那么就无法点击跳转
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, Lang.as("对账单号"), "BillNo_", 6);
                } else {
                    new TBLinkField(grid, Lang.as("对账单号"), "BillNo_");
                }

                DoubleField onceField = new DoubleField(grid, Lang.as("对账金额"), "CRAmount");
                onceField.setFormat("#,##0.00");

                // 备注单独一行显示
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(true);
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden for rows whose Remark_ is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

        }
        return jspPage;
    }

    // 查询指定子公司客户的明细
    private DataSet searchChildData(UICustomPage jspPage, String cusCode, String childCorpNo
            , DataRow headIn, DataSet dataSet, ServiceSign svr, ServiceSign sign, String field) throws WorkingException {

        // 读取插件
        List<TFrmCheckAR.Plugin_TFrmCheckAR_execute> pluginsList = PluginFactory.getPlugins(this, TFrmCheckAR.Plugin_TFrmCheckAR_execute.class);
        Map<String, String> childCorpNos = null;
        // 查询有哪些子公司
        for (TFrmCheckAR.Plugin_TFrmCheckAR_execute plugins : pluginsList) {
            childCorpNos = plugins.getChildCorpNos(this);
            break;
        }
        if (childCorpNos == null) {
            return dataSet;
        }

        // 查询指定的子公司
        if (!"Total".equals(childCorpNo)) {
            // 查询指定子公司的客户信息
            DataSet cusData = null;
            for (TFrmCheckAR.Plugin_TFrmCheckAR_execute plugins : pluginsList) {
                cusData = plugins.getChildCusCode(this, childCorpNo, cusCode);
                break;
            }
            if (cusData == null || cusData.eof()) {
                return dataSet;
            }

            // This overwrites the caller's headIn. After this call it carries the child company's
            // customer code, not the local cusCode.
            headIn.setValue(field, cusData.getString("net_cus_code_"));
            svr = sign.callRemote(new RemoteToken(this, childCorpNo), headIn);
            if (svr.isFail()) {
                // A failed remote call aborts the whole query. The caller shows the message and
                // discards any rows.
                throw new WorkingException(svr.dataOut().message());
            }

            dataSet = svr.dataOut();
            while (dataSet.fetch()) {
                dataSet.setValue("ChildName", childCorpNos.get(childCorpNo));   // 设置所属公司显示字段
            }
        } else {
            // 查询所有子公司的明细
            for (String remoteCorpNo : childCorpNos.keySet()) {
                // The map may contain the current company and a "Total" entry. Both are skipped so
                // that only real child companies are called remotely.
                if (remoteCorpNo.equals(this.getCorpNo()) || "Total".equals(remoteCorpNo)) {
                    continue;
                }

                // 查询指定子公司的客户信息
                DataSet cusData = null;
                for (TFrmCheckAR.Plugin_TFrmCheckAR_execute plugins : pluginsList) {
                    cusData = plugins.getChildCusCode(this, remoteCorpNo, cusCode);
                    break;
                }
                if (cusData == null || cusData.eof()) {
                    continue;
                }

                // The customer code is reset on every pass because headIn is shared across all
                // remote calls.
                headIn.setValue(field, cusData.getString("net_cus_code_"));

                svr = sign.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
                if (svr.isFail()) {
                    // 异常消息输出
                    throw new WorkingException(svr.dataOut().message());
                }
                DataSet data = svr.dataOut();
                while (data.fetch()) {
                    data.setValue("ChildName", childCorpNos.get(remoteCorpNo));   // 设置所属公司显示字段
                }
                // Rows from each child company are appended in the map's key order. ChildName
                // tells them apart.
                dataSet.appendDataSet(data);
            }
        }
        return dataSet;
    }

}
