package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ap.reports.TranAPVoucherReport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main="张三", name="张三", date="2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private ImageConfig imageConfig;

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath("TFrmPaidAP", Lang.as("付款单"));
        page.setOwnerPage("TFrmPaidAP");
        page.setAction("TFrmPaidAP.setExecuteCustomGrid");
        page.call();
        return page;
    }


    /**
     * This builds one AP payment document from imported head fields and rows, saves it, and
     * optionally makes it effective. The new number is then written into the form.
     */
    private void appendAP(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            SupNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject");
        // Both flags are true only when the cell equals the localized word for yes. Any other
        // text, including empty or null, reads as false.
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        boolean offset = Lang.as("是").equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String remark = data.head().getString("Remark_");
        // 检查数据的正确性
        checkData(data);
        // 以主表记录创建一笔付款单，明细的 It_ 按行号依次递增
        DataSet body = new DataSet();
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        // An empty or missing salesperson falls back to the user doing the import.
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", this.getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Offset_", offset);
        headIn.setValue("OffsetStatus_", true);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // 查找供应商信息，并为当前的付款单做设置
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode)
                .orElseThrow(() -> new SupNotFindException(objCode));
        // The supplier's own currency is used only when the FrmCurrencyRate menu is enabled;
        // otherwise every import uses the default currency.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        // This has to follow the Currency_ choice above, because it reads Currency_ back from the
        // head. A currency with no CurrencyHeadEntity row falls back to a rate of 1.0.
        headIn.setValue("ExRate_",
                EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        headIn.setValue("Final_", false);
        // 将导入的应付帐款（多笔）记录，转换成需要的付款单格式
        double oriAmount = 0;
        // first() rewinds the import rows before fetching, so each row becomes one detail line and
        // It_ takes body.recNo(), numbering lines 1, 2, 3 in import order. Amounts are summed on
        // the way, so rows of 100.5 and 200 give OriAmount_ 300.5.
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        // OriAmount_ can only be set once the loop has added every Amount_; an empty import gives
        // 0 and a document with no lines.
        headIn.setValue("OriAmount_", oriAmount);
        // 将生成的付款单数据保存到数据库中
        ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // The status change is a second call that runs only after the save has returned TBNo_. If
        // it fails, the exception follows a save that has already succeeded.
        if (isStatus) {
            ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        new UIText(form).setText("<p>%s:%s</p>".formatted(Lang.as("导入成功！单号为"), tbNo));
    }


    /**
     * Rejects the import unless the supplier code exists with the same short name and the bank
     * lookup finds at least one account.
     */
    private void checkData(DataSet data) throws WorkingException {
        DataRow head = data.head();
        // 检查供应商
        SupInfoEntity supRecord = EntityQuery
                .findOne(this, SupInfoEntity.class, head.getString("ObjCode_"))
                .orElseThrow(() -> new WorkingException(
                        Lang.as("供应商代码：%s 不存在请核查！").formatted(head.getString("ObjCode_"))));
        // The short name must match the stored one exactly, including case and spaces.
        if (!supRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(
                    Lang.as("供应商简称：%s 和系统中的供应商简称：%s 不一致，不允许导入！").formatted(head.getString("ObjName_"),
                            supRecord.getShortName_()));
        }
        // 检查银行账户
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // A bank name containing "*" is not sent as search text, so only Name_ filters the lookup.
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // The bank check only needs at least one returned row; it does not compare names.
        if (svr.dataOut().eof()) {
            throw new WorkingException(
                    Lang.as("银行账户：%s 不存在，请核查！").formatted(data.head().getString("BankName_")));
        }
    }

    /**
     * 点击打印，打印单据
     */
    public IPage sendPrint() {
        // GetAllowDraftPrint 服务，是否允许非审核状态的单据打印功能
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint") ) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAP.modify?tbNo=%s", tbNo);
            // Status arrives as the enum ordinal in text form, so reordering TBStatusEnum changes
            // which value counts as a draft. Only drafts go through the checks below; any other
            // status prints directly.
            if(String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)){
                // The message goes into the buffer of TFrmPaidAP.modify because that page is the
                // redirect target and shows it.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify") ) {
                    // With report security on, drafts are always refused. Otherwise the
                    // GetAllowDraftPrint option for AP documents decides, and a failed lookup also
                    // refuses.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AP.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // FrmSendPrint reads these buffer keys to print the document and return to lastUrl.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", site.diteng.common.admin.other.TBType.AP.name());
            buff.setValue("tableName", "APCashH");
            buff.setValue("lastUrl", url);

            // 制作打印参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a key with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 打印会计凭证
     */
    public void printAPVoucher() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        ServiceSign svr = FinanceServices.TAppTranAP.getVoucherData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isOk()) {
            TranAPVoucherReport export = new TranAPVoucherReport(getResponse());
            // A non-empty report heading replaces CorpName_ in the voucher data only for this
            // print.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            // On failure the error text is still returned as a PDF, so the response is always a
            // document.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 签核单据（同意或拒签）
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 拒签时必须填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // Any isAgree value other than "0" is sent as agreement.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // A signature is required only when isAgree is exactly "1".
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The flag tells the modify page that a sign-off just completed. The success redirect
            // drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 查询审核流程签名数据
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> {
            // Hides the page header on this record view.
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        // Without a document number no query runs and only the message is shown.
        if(Utils.isEmpty(tbNo)){
            jspPage.setMessage(Lang.as("调用错误，必须传入付款单号！"));
            return jspPage;
        }
        // 查询业务单据状态
        ServiceSign svr = FinanceServices.TAppTranAP.download.callLocal(this,DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        TBStatusEnum status = svr.dataOut().head().getEnum("Status_", TBStatusEnum.class);
        // 查询签核流程记录
        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();// 获取签名记录
        //线性展示列
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText("<b>%s</b>".formatted(Lang.as("签核流程：")));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");
        //状态展示
        UIComponent line3 = new UIComponent(section);
        // A document still in sign-off always shows the pending icon and the list of people to be
        // notified. Otherwise the block appears only when a notice list exists and is not the "not
        // set" text.
        if (status == TBStatusEnum.已送签) {
            //标题
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            //标题左侧
            UIDiv line4_1 = new UIDiv(title);
            line4_1.setText("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />".formatted(imageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");//状态图标
            //标题右侧
            UIDiv line4_2 = new UIDiv(title);
            line4_2.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv line5_1 = new UIDiv(line4_2);
            new UISpan(line5_1).setText("<b>%s</b>(%s)".formatted(Lang.as("抄送人"), Lang.as("签核结束后消息通知")));
            UIDiv line5_2 = new UIDiv(line4_2);
            new UISpan(line5_2).setText(dataOut.getString("notice")).setCssStyle("color: #999999");


        } else {
            if (!Utils.isEmpty(dataOut.getString("notice")) && !Lang.as("未设置").equals(dataOut.getString("notice"))) {
                //标题
                int size = dataOut.getString("notice").split("&emsp;").length;
                UIDiv title = new UIDiv(line3);
                title.setCssStyle("display: flex;justify-content: space-between;");
                //标题左侧
                UIDiv line4_1 = new UIDiv(title);
                line4_1.setText("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />".formatted(imageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");//状态图标
                //标题右侧
                UIDiv line4_2 = new UIDiv(title);
                line4_2.setCssStyle("display: flex;flex: 1;flex-direction: column;");
                UIDiv line5_1 = new UIDiv(line4_2);
                new UISpan(line5_1).setText(Lang.as("抄送人员：(已抄送%s人)").formatted(size)).setCssStyle("display: flex;align-items: center;");
                UIDiv line5_2 = new UIDiv(line4_2);
                new UISpan(line5_2).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
            }
        }
        return jspPage;
    }

    /**
     * 上传文档
     */
    public IPage uploadFile() throws Exception {
        // All three attachment actions use the form id TFrmPaidAP, which keeps uploads, listing
        // and deletion on the same set of files.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TFrmPaidAP", Lang.as("资金管理"));
        build.addMenuPath("TFrmPaidAP", Lang.as("付款单"));
        build.addMenuPath("TFrmPaidAP.modify", Lang.as("修改付款单"));
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();
        build.setPhotograph(false);
        return build.execute();
    }

    /**
     * 上传文件，服务调用方法
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();
        return build.upload();
    }

    /**
     * 文档删除
     */
    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();
        return build.deleteFile();
    }
}
