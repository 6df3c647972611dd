package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {
    @Autowired
    public CurrencyRate currencyRate;

    private Map<String, DataRow> items = new HashMap<>();

    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String
                .format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：是否生效栏位中填入“是”，则导入收款单会自动生效"));
        section.addLine(Lang.as("注：冲抵账款栏位中填入“是”，则导入收款单会冲抵客户应收账款"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 生成js脚本
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaidAR.importExcel");
            imp.init(this);
            // Template download writes the file to the response, so returning null keeps a page
            // from being rendered over it.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 开始导入数据
                DataSet dset = imp.dataSet();
                // An empty upload dataset means no file was chosen.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Rows are grouped by ManageNo_. Header fields come only from the first row of
                    // each number, and later rows with that number add just a Subject_/Amount_
                    // line, so differing header values on those rows are ignored.
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(),
                                        new String[] { "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject_",
                                                "TBDate_", "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_",
                                                "OffsetStatus_" });
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("Amount_", data.getString("Amount_"));
                            dataIn.post();
                        }
                    }
                    // Each manage number is imported on its own. A failure is printed and the loop
                    // goes on, so earlier receipts stay saved. HashMap order means the results are
                    // not listed in file order.
                    for (String key : items.keySet()) {
                        try {
                            appendAR(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("<p>%s</p>",
                                    String.format(Lang.as("管理编号 %s 导入失败，失败原因：%s"), escapeHtml(key),
                                            escapeHtml(e.getMessage()))));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) { // 数据校验:行 ，列
            // getCol() is shifted by one for display, and getRow() is shown as given.
            new UIText(form).setText(
                    String.format(
                            "<p>%s</p>",
                            String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1,
                                    escapeHtml(err.getMessage()))));
        } catch (Exception e) { // 其他原因
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Escapes every character in a single pass, so "&" is never escaped twice. For example, a<b&c
     * becomes a&lt;b&amp;c. A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private void appendAR(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            CusNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject_");
        // Status_ and Offset_ must equal the localized "是" exactly, while OffsetStatus_ below is
        // trimmed first.
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        boolean offset = Lang.as("是").equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String accCode = data.head().getString("accCode");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("Remark_");
        // 是否冲抵账款
        boolean offsetStatus = Lang.as("是").equals(data.head().getString("OffsetStatus_").trim());
        // checkData has already rejected unknown customer codes, which is what keeps cusInfo
        // non-null when it is dereferenced at 229 and 239.
        checkData(data);
        // 获取收款单主表数据
        DataSet body = new DataSet();
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        // CardNo_ is only written when non-empty, matching checkData, which forbids a card number
        // for non-retail customers.
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        // An empty or missing sales code falls back to the importing user.
        if (salesCode == null || "".equals(salesCode)) {
            headIn.setValue("SalesCode_", this.getUserCode());
        } else {
            headIn.setValue("SalesCode_", salesCode);
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // The receipt is always saved with Final_ 0. Activation is a separate call afterwards,
        // which is why TBNo_ must be read from the save result first.
        headIn.setValue("Final_", 0);
        headIn.setValue("OffsetStatus_", offsetStatus);
        CusInfoEntity cusInfo = EntityQuery
                .findOne(this, CusInfoEntity.class, objCode)
                .orElse(null);
        // The customer's own currency is used only when the FrmCurrencyRate menu is ordered.
        // Otherwise every receipt takes the default currency.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }

        // A currency with no CurrencyHeadEntity record falls back to a rate of 1.0.
        double exRate = EntityQuery
                .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_)
                .orElse(1.0);
        headIn.setValue("ExRate_", exRate);
        // Any SalesMode_ other than 0 marks the receipt as IsBE_.
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() == 0 ? false : true);
        double oriAmount = 0;
        // Rewinds the cursor, which the grouping loop left on the last appended line, so every
        // line is copied into the body.
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            // Line numbers follow the order the lines were appended during grouping.
            body.setValue("It_", body.recNo());
            // OriAmount_ is the plain sum of the line amounts, e.g. lines of 100 and 250.5 give
            // 350.5.
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);
        ServiceSign svr1 = FinanceServices.TAppTranAR.save.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // Only runs when Status_ is exactly "是". If it fails, the exception is raised after the
        // draft already exists, and the row is reported as failed.
        if (isStatus) {
            ServiceSign svr2 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        new UIText(form)
                .setText(String.format("<p>%s:%s</p>", Lang.as("导入成功！单号为"), tbNo));
    }

    private void checkData(DataSet data) throws CusNotFindException, WorkingException {
        DataRow head = data.head();
        // 校验客户
        BatchCache<CusInfoEntity> cusList = EntityQuery
                .findBatch(this, CusInfoEntity.class);
        CusInfoEntity cusRecord = cusList.get(head.getString("ObjCode_")).orElse(null);

        if (cusRecord == null) {
            throw new CusNotFindException(String.format(Lang.as("客户代码：%s 不存在请核查！"),
                    head.getString("ObjCode_")));
        }
        // The short name must match the stored one exactly, with no trimming or case folding.
        if (!cusRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(String.format(Lang.as("客户简称：%s 和系统中的客户简称：%s 不一致，不允许导入！"),
                    head.getString("ObjName_"), cusRecord.getShortName_()));
        }
        // Customers with SalesMode_ 1 need a card number that exists under that same customer
        // code, and a card whose Status_ is 2 is rejected.
        if (cusRecord.getSalesMode_() == 1) {
            if (!head.hasValue("CardNo_"))
                throw new WorkingException(String.format(Lang.as("客户 %s 为零售客户，会员卡号不允许为空！"),
                        cusRecord.getShortName_()));
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this,
                    DataRow.of("Code_", head.getString("CardNo_"), "CusCode_", head.getString("ObjCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(String.format(Lang.as("客户 %s 下不存在 %s 会员卡号请核查！"),
                        head.getString("ObjName_"), head.getString("CardNo_")));
            }
            if (svr.dataOut().getInt("Status_") == 2)
                throw new WorkingException(String.format(Lang.as("会员卡 %s 为停用状态！"), head.getString("CardNo_")));
        } else {
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format(Lang.as("客户 %s 为批发客户，不允许存在会员卡号！"), cusRecord.getShortName_()));
            }
        }

        // 校验银行账户
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // 如果存在*符则不过滤
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // An empty lookup result rejects the whole receipt, even when the service call itself
        // succeeded.
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), data.head().getString("BankName_")));
        }
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath("TFrmPaidAR", Lang.as("收款单"));
        page.setOwnerPage("TFrmPaidAR");
        page.setAction("TFrmPaidAR.setCustomGrid");
        page.call();
        return page;
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 获取单据状态
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAR.modify?tbNo=%s", tbNo);
            // 当该状态单据为未生效时，判断是否允许打印
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidAR.modify")) {
                    // With report security on, draft printing is always refused. Otherwise the AR
                    // document-type option decides.
                    if (EnableReportSecurity.isOn(this)) {
                        // The message goes into the buffer keyed "TFrmPaidAR.modify", which is the
                        // page the redirect returns to.
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AR.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // 不允许草稿打印时，提示并返回单据页面
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            //触发打印申请
            buff.setValue("command", "printFile");
            // 单据号
            buff.setValue("tbNo", tbNo);
            // 单据打印使用的类
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AR.name());
            buff.setValue("tableName", "ARCashH");
            // 执行打印申请服务之后的跳转页面Url
            buff.setValue("lastUrl", url);

            // ---------------------------------------------------//
            // --------------------补充打印申请默认字段-------------------//
            // ---------------------------------------------------//

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            // 请求的服务
            params.put("service", getRequest().getParameter("service"));
            // 导出的key
            params.put("exportKey", getRequest().getParameter("key"));
            // 单据打印使用的类
            params.put(getRequest().getParameter("printClassName"), "");
            // 单据号 -- 收款单使用的字段值为tbno
            params.put("tbno", tbNo);
            // 单据是否生效判定 -- 收款单使用的字段值为status
            params.put("status", status);
            // 单据所使用的类 -- 收款单使用的字段值为className
            params.put("className", getRequest().getParameter("class"));
            // Params are stored as a JSON string in the same buffer FrmSendPrint is opened with.
            buff.setValue("params", params.toString());
        }
        // The redirect is built after the try-with-resources block has closed the buffer, and the
        // early returns above also close it on the way out.
        return new RedirectPage(this, "FrmSendPrint");
    }
}
