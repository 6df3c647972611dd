package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import com.itextpdf.text.DocumentException;
import com.sytenix.ap.reports.TranAPReport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableVerifyCodePay;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission(value = "acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new HashMap<>();

    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 作废单据
    public IPage updateStatus3() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = FinanceServices.TAppTranAP.directUpdateStatus.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : Lang.as("单据作废成功！"));
            return new RedirectPage(this, "TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    // 进行付款
    public IPage payAP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("单号为空，请重新进入该页面！"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            if (!ps.isFinish()) {
                buff.setValue("msg", Lang.as("您没有付款权限"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }


            String password = jspPage.getValue(buff, "password");
            if (Utils.isEmpty(password)) {
                buff.setValue("msg", Lang.as("密码不允许为空！"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 读取银行信息
            String bankName = jspPage.getValue(buff, "bankName");
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, new DataRow().setValue("Name_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            String phone = jspPage.getValue(buff, "phone");
            if (EnableVerifyCodePay.isOn(this) && phone.length() != 11) {
                buff.setValue("msg", Lang.as("银行预留手机号为无效手机号，请选择其他付款方式!"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 检查验证码
            String code = jspPage.getValue(buff, "code");
            if (EnableVerifyCodePay.isOn(this) && Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("验证码不允许为空!"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            DataSet dataOut = svr.dataOut();
            boolean needPassword = "1".equals(dataOut.getString("Automatic_")) && dataOut.getInt("DealType_") != 0;
            if (!needPassword) {
                buff.setValue("msg", Lang.as("付款成功"));
                return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            ServiceSign paySvr = null;
            if (EnableVerifyCodePay.isOn(this)) {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "pwd", password, "phone", phone, "code", code));
            } else {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "pwd", password));
            }

            if (paySvr.isFail()) {
                buff.setValue("msg", String.format(Lang.as("%s 付款申请提交失败， %s"), tbNo, paySvr.message()));
            } else {
                buff.setValue("msg", String.format(Lang.as("%s 付款申请提交成功，请等待银行信息返回!"), tbNo));
            }
            return new RedirectPage(this).setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
            header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改"));
            header.setPageTitle(Lang.as("选择订单"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询付款供应商对应采购订单进行冲账"));

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkBoxName");
            footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String arNo = jspPage.getValue(buff, "tbNo");

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                search.setAction("TFrmPaidAP.selectDA");

                // 供应商查询
                BatchCache<SupInfoEntity> cusList = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = cusList.getOrDefault(SupInfoEntity::getShortName_, supCode);
                AbstractField fdSupName = new StringField(search, Lang.as("供应商简称"), "SupName").setReadonly(true);
                search.current().setValue(fdSupName.getField(), supName);
                search.getBuffer().setValue(fdSupName.getField(), supName);

                // 时间查询
                DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

                DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

                // 单号
                new StringField(search, Lang.as("单据编号"), "TBNo_");

                // 管理编码
                new StringField(search, Lang.as("管理编号"), "ManageNo_");

                // 状态
                OptionField fdStatus = new OptionField(search, Lang.as("状态"), "Type_");
                fdStatus.put("", Lang.as("所有"));
                fdStatus.put("0", Lang.as("待付款"));
                fdStatus.put("1", Lang.as("已付款"));
                fdStatus.put("2", Lang.as("未入库"));
                search.current().setValue(fdStatus.getField(), "0");

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
            }

            DataRow headIn = DataRow.of("SupCode_", supCode);
            headIn.copyValues(search.current());
            ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form1 = new UIForm(jspPage.getContent());
            {
                form1.setAction("TFrmPaidAP.appendDAToAP");
                form1.addHidden("apNo", arNo);
                form1.setId("form2");
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                {
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.createText((record2, html) -> {
                        html.print("<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s`%s`%s\"/>", escapeHtml(record2.getString("TBNo_")), record2.getDouble("Amount_"),
                                record2.getDouble("NotPayAmount_"), escapeHtml(record2.getString("ManageNo_")));
                    });
                    ItField it = new ItField(grid);
                    TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                    col1.setShortName("");

                    DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                    StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                    DoubleField col4 = new DoubleField(grid, Lang.as("订单金额"), "Amount_");
                    DoubleField col6 = new DoubleField(grid, Lang.as("入库金额"), "ABAmount_");
                    DoubleField col7 = new DoubleField(grid, Lang.as("付款金额"), "APAmount_");
                    DoubleField col8 = new DoubleField(grid, Lang.as("未付金额"), "NotPayAmount_");
                    StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

                    if (getClient().isPhone()) {
                        grid.addLine().addItem(select, it, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                        grid.addLine().addItem(col5);
                    }
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage appendDAToAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA");
             TranAPRecord obj = new TranAPRecord(this)) {
            String[] items = getRequest().getParameterValues("chkBoxName");
            String apNo = getRequest().getParameter("apNo");
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要导入的订单"));
                return new RedirectPage(this, "TFrmPaidAP.selectDA");
            }

            DataSet ds = obj.open(apNo);
            for (String item : items) {
                String[] arr = item.split("`");
                String odNo = arr[0];
                double notPayAmount = Utils.strToDoubleDef(arr[2], 0);
                double payType = 1;
                if (arr.length > 3) {
                    payType = Utils.strToDoubleDef(arr[3], 0);
                }
                if (payType > 1 || payType <= 0) {
                    payType = 1;
                }
                if (ds.locate("DANo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + notPayAmount);
                } else {
                    ds.append();
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", Lang.as("采购订单冲账") + odNo);
                    ds.setValue("Amount_", notPayAmount);
                    ds.setValue("DANo_", odNo);
                }
            }

            ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("订单导入完成"));
            }
            return new RedirectPage(this, "TFrmPaidAP.selectDA");
        }
    }

    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AP.name())) {
            TranAPReport export = new TranAPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 保存数据
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidAP.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAP.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        boolean changeSup = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));
        dataOut.head().copyValues(dataSet.head());
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));

        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_",
                "CPNo_", "CPIt_", "BankAccount_", "BankNo_", "BankName_", "SrcNo_")) {
            defs.add(code);
        }
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));

        for (dataSet.first(); dataSet.fetch(); ) {
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format(Lang.as("序%s【付款金额】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            if (changeSup) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));

            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", Lang.as("金额不为数字，请重新输入！"));
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
            }

            ServiceSign svr = FinanceServices.TAppTranAP.tranBappend.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "subject", subject, "amount", amount));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
        }
    }
}
