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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * Lists the receipts of one customer for a date range. It reads from our own ledger or from a
     * child corp's, and shows a chunk list on phones or a grid elsewhere, with a total amount in
     * the toolbar.
     */
    public IPage showARDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("收款明细"));

        // This one key names both the memory buffer and the search form's submit action.
        final String permissions = "FrmTranCRBill.showARDetail";
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的收款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), permissions)) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code the page stops here with only a message, and no service is
            // called.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            // 若无日期范围默认本月
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 获取下游企业编号
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            // 查询条件输入区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(permissions).buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_showARDetail_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));

            // The stored year-months are widened to whole months. With both left blank, the range
            // runs from the first to the last day of the current month. These values are placed in
            // dataIn before readAll reads the request.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 显示客户简称，客户代码以隐藏字段传递
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            search.addBlock(formStyle.getString(Lang.as("客户简称"), "ObjCode__name").readonly(true));
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "ObjCode_"));
            dataIn.setValue("ObjCode_", cusCode);
            // Written to the search buffer as well as to the row, so the customer code and name
            // sit in the user's form buffer under the showARDetail key.
            search.buffer().setValue("ObjCode_", cusCode);
            dataIn.setValue("ObjCode__name", cusName);
            search.buffer().setValue("ObjCode__name", cusName);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // 获取服务接口查询的数据
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // Blank childCorpNo or our own corp number queries our own ledger through callLocal.
            // Any other corp goes through searchChildData, which reports failure by throwing
            // WorkingException rather than returning a failed sign.
            if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                svr = FinanceServices.SvrTranCRBill.getARDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            } else {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr,
                            FinanceServices.SvrTranCRBill.getARDetail, "ObjCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            }

            // 以下表单展示数据
            DataSet dataOut = dataSet;
            // 数据合计
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            // Rewind the cursor so the total covers every row. An empty result gives a total of 0.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // This repeats the query's branch test, so the layout matches the data source. Our
                // own rows get a linked bill number. Child rows show a plain bill number plus
                // ChildName.
                if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString(Lang.as("收款单号"), "TBNo_").hideTitle(true));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));
                }
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("收款日期"), "TBDate_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "Amount_",
                        () -> "" + dataOut.getDouble("Amount_", -2)));
                block2.slot2(chunkStyle.getString(Lang.as("对账单号"), "BillNo_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "_showARDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                    grid.addBlock(style2.getCustomString(Lang.as("收款单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
                } else {
                    grid.addBlock(style.getString(Lang.as("所属企业"), "ChildName", 4));
                    grid.addBlock(style.getString(Lang.as("收款单号"), "TBNo_", 6));
                }
                grid.addBlock(style.getString(Lang.as("收款日期"), "TBDate_", 5));
                grid.addBlock(style.getString(Lang.as("金额"), "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getString(Lang.as("对账单号"), "BillNo_", 5));
                grid.addBlock(style.getString(Lang.as("备注"), "Remark_", 6));
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    public IPage uploadFile() throws Exception {
        // Attachments are handled by FrmUploadAnnex. The upload, upload-page and delete handlers
        // all use form id FrmTranCRBill, so they address the same attachment set.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmTranCRBill", Lang.as("应收对账单"));
        build.addMenuPath("FrmTranCRBill.modify", Lang.as("修改应收对账单"));
        build.setFormId("FrmTranCRBill");//指定FormId
        build.isNewStatusEnum();//检查单据状态
        build.setPhotograph(false);
        return build.execute();// 执行
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCRBill");//指定FormId
        build.isNewStatusEnum();//检查单据状态
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCRBill");//指定FormId
        build.isNewStatusEnum();//检查单据状态
        return build.deleteFile();
    }

    /**
     * Column settings page for the bill grid. It submits back to this handler and returns to the
     * modify page.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCRBill", Lang.as("应收对账单"));
        page.addMenuPath("FrmTranCRBill.modify", Lang.as("修改"));
        page.setOwnerPage("FrmTranCRBill.modify");//设置返回的页面
        page.setAction("FrmTranCRBill.setExecuteCustomGrid");//设置提交的页面
        page.call();
        return page;
    }

    public IPage applyForInvoicing() throws WorkingException {
        // The result message goes into the user form buffer under the FrmTranCRBill key, the same
        // page both redirects lead to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            String cusCode = getRequest().getParameter("CusCode_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode);
            // getParameterValues returns null when no bill is ticked. The message is left in the
            // buffer and the user is sent back to the list.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要申请开票的对账单！"));
                return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
            }
            // One detail row per selected bill, with the customer code carried in the head.
            for (String tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("tbNo_", tbNo);
            }
            ServiceSign svr = FinanceServices.SvrTranCRBill.applyForInvoicing.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // TBNo_ holds the new invoice numbers separated by commas. Each becomes a link to
                // FrmTranCRInvoice.modify, so "A,B" yields two links, each followed by " ，".
                String url = svr.dataOut().head().getString("TBNo_");
                String msg = "";
                for (String item : url.split(",")) {
                    msg += String.format("<a href='%s'>%s</a> ，", UrlRecord.builder("FrmTranCRInvoice.modify")
                            .put("tbNo", item).build().getUrl(), item);
                }
                // The substring drops the final "，" after the last link.
                buff.setValue("msg", Lang.as("开票成功！点击发票单号跳转到明细页面") + msg.substring(0, msg.length() - 1));
            }
        }
        return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
    }

}
