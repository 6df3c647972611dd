package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import com.sytenix.ar.reports.TranARReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    private Map<String, DataRow> items = new HashMap<>();

    public IPage exportSingleAR() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = buff.getString("tbNo");
            return new ExportExcelQueue(this, FinanceServices.TAppTranAR.download)
                    .setFileName(String.format(Lang.as("收款单-%s"), tbNo))
                    .headIn("TBNo_", tbNo)
                    .export("TFrmPaidAR.modify", "TFrmPaidAR.exportSingleAR");
        }
    }

    /**
     * 选择订单
     *
     * @return 订单列表
     */
    public IPage selectOD() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择订单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询收款客户对应销售订单进行冲账"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkBoxName");
        footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD")) {

            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }

            jspPage.addScriptCode(html -> html.println("trCheck();"));
            String arNo = jspPage.getValue(buff, "tbNo");
            // 查询字段
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.selectOD");

            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            AbstractField fdCusName = new StringField(search, Lang.as("客户简称"), "CusName").setReadonly(true);
            search.current().setValue(fdCusName.getField(), cusName);
            search.getBuffer().setValue(fdCusName.getField(), cusName);
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            new StringField(search, Lang.as("单据编号"), "TBNo_");
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            OptionField fdStatus = new OptionField(search, Lang.as("状态"), "Type_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待收款"));
            fdStatus.put("1", Lang.as("已收款"));
            fdStatus.put("2", Lang.as("未发货"));
            search.current().setValue(fdStatus.getField(), "0");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // 服务查询
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            headIn.copyValues(search.current());
            ServiceSign svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 展示查询结果
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmPaidAR.appendODToAR");
            form2.addHidden("arNo", arNo);
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s\"/>", ds.getString("TBNo_"), ds.getDouble("Amount_")));

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            DoubleField col4 = new DoubleField(grid, Lang.as("订单金额"), "Amount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("出货金额"), "BCAmount_");
            DoubleField col7 = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_");
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            if (getClient().isPhone()) {
                var line = grid.addLine();
                line.addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5);
            }

            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // 页面结束
        return jspPage;
    }

    /**
     * 等同于save,只是分文件展示
     *
     * @return 保存后跳转回选择订单页面
     */
    public IPage appendODToAR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD");
             TranARRecord obj = new TranARRecord(this)) {
            // form表单选中的 键值对
            String[] items = getRequest().getParameterValues("chkBoxName");
            // form表单收款单号
            String arNo = getRequest().getParameter("arNo");

            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选需要导入的订单"));
                return new RedirectPage(this, "TFrmPaidAR.selectOD");
            }

            DataSet ds = obj.open(arNo);
            for (String item : items) {
                String[] arr = item.split("`");
                var odNo = arr[0];
                double amount = Utils.strToDoubleDef(arr[1], 0.0);
                if (ds.locate("ODNo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + amount);
                } else {
                    ds.append();
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", Lang.as("销售订单冲账") + odNo);
                    ds.setValue("Amount_", amount);
                    ds.setValue("ODNo_", odNo);
                }
            }
            // 保存收款单 保存明细收款金额按订单编号合并
            ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("订单导入完成"));
            }
            return new RedirectPage(this, "TFrmPaidAR.selectOD");
        }
    }

    public IPage createRB() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
        jspPage.addScriptFile("js/layer/layer.js");
        jspPage.addScriptCode(html -> html.println("initLabel();"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("生成应收减少单"), "javascript:confirmCreateRB();");

        // 开始制作表单
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }

        UIFormVertical form = jspPage.createForm();
        form.current().copyValues(svr1.dataOut().head());
        new StringField(form, "tbNo", "tbNo").setHidden(true);
        form.current().setValue("tbNo", tbNo);
        new StringField(form, "cusCode", "cusCode").setHidden(true);
        form.current().setValue("cusCode", svr1.dataOut().head().getString("ObjCode_"));

        new DoubleField(form, Lang.as("收款金额"), "OriAmount_").setReadonly(true);
        new DoubleField(form, Lang.as("返点比例"), "Scale_").setOninput("computeAmount()");
        new DoubleField(form, Lang.as("调整金额"), "AdjustAmount_").setOnclick("select();");
        new StringField(form, Lang.as("摘要"), "AdjustSubject_");
        new StringField(form, Lang.as("备注"), "AdjustRemark_");


        return jspPage;
    }

    public void confirmCreateRB() throws IOException {
        ResultMessage rm = new ResultMessage();

        String cusCode = getRequest().getParameter("cusCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String tbNo = getRequest().getParameter("tbNo");
        double amount = Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0);

        DataRow headIn = new DataRow();
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Remark_", remark);
        headIn.setValue("ManageNo_", tbNo);
        ServiceSign svr = FinanceServices.TAppTranAR.createRB.callLocal(this, headIn);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            String rbNo = svr.dataOut().head().getString("TBNo_");
            rm.setResult(true);
            rm.setMessage(String.format("%s<a href=\"TFrmPaidRB.modify?tbNo=%s\">%s</a>",
                    Lang.as("已生成应收减少单："),
                    rbNo, rbNo));
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * 导出pdf
     */
    public void exportPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AR.name())
        ) {
            TranARReport export = new TranARReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 新增单据明细
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        RedirectPage page;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到收款单号！"), "".equals(tbNo));
            try (TranARRecord obj = new TranARRecord(this)) {
                DataSet ds = obj.open(tbNo);
                ds.append();
                ds.setValue("Subject_", getRequest().getParameter("subject"));
                ds.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0));
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                }
                page = new RedirectPage(this,
                        String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
            }
        }
        return page;
    }

}
