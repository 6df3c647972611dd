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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import com.itextpdf.text.DocumentException;
import com.sytenix.ar.reports.HeaderFooterAR;
import com.sytenix.ar.reports.TranARArrearsVoucher;
import com.sytenix.ar.reports.TranARTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.write.WriteException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelFile;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    @Autowired
    private UserList userList;

    public void saveTBDetailRemark() throws IOException {
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();
        while (dataSet.fetch()) {
            String TBNo = dataSet.getString("TBNo_");
            String tb = Utils.copy(TBNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String payRemark = dataSet.getString("PayRemark_");

            msg.append(TBNo).append("、");
            ServiceSign svr = FinanceServices.TAppTranA1H.Update_PayRemark.callLocal(this, DataRow.of("Remark_", remark, "PayRemark_", payRemark, "TBNo_", TBNo, "TB_", tb));

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + Lang.as("备注保存成功！"));
            } else {
                rm.setMessage(msg + Lang.as("备注保存失败：") + svr.message());
            }
        }
        getResponse().getWriter().print(rm);
    }

    public IPage appendAR() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            String cusCode = getRequest().getParameter("cusCode");
            if (cusCode == null || "".equals(cusCode)) {
                buff1.setValue("msg", Lang.as("调用错误，客户代码不允许为空！"));
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }

            ServiceSign svr2 = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr2.isFail()) {
                buff1.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.size() != 1) {
                buff1.setValue("msg", String.format(Lang.as("找不到客户【%s】的资料，请确认是否存在！"), cusCode));
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            return new RedirectPage(this, "TFrmPaidAR.append").put("code", cusCode);
        }
    }

    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportExcel");
    }

    public IPage batchExportARDetailed() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.batchExportARDetailed");
    }

    public IPage exportExcelDataOut() throws WriteException, AccreditException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            String json = buff.getString("exportDataOut");

            DataSet dataOut = new DataSet().setJson(json);
            if (dataOut.eof()) {
                buff.setValue("msg", Lang.as("导出结果缓存已失效，请重新查询后再导出！"));
                return new RedirectPage(this, "TFrmCheckAR");
            }

            var export = new ExportExcelFile(this, "TFrmCheckAR.exportExcel");
            export.getTemplate().setDataSet(dataOut);
            String object = export.write();

            String ossUrl = ExportExcelFile.buildUrl(object, new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());

            return new RedirectPage(this, ossUrl);
        }
    }

    public IPage exportCheckAR() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR");
    }

    public IPage exportCheckAR_new() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR_new");
    }

    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        var export = new ExportPdf(this, getResponse());

        String[] cusCodes = getRequest().getParameterValues("cusCodes");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.checkARNew")) {
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要打印的应收明细！"));
                return new RedirectPage(this, "TFrmCheckAR.checkARNew?submit=true");
            }
        }
        List<DataSet> list = new ArrayList<>();
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions options = new ReportOptions(this);
        for (String cusCode : cusCodes) {
            DataSet dataSet = new DataSet();
            String[] arr = cusCode.split("`");

            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("CusCode_", arr[0]);
            headIn.setValue("TBDate_From", arr[1]);
            headIn.setValue("TBDate_To", arr[2]);
            headIn.setValue("TB_", TBType.AR.name());
            headIn.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
            }
            // 添加客户资料
            dataSet.head().setValue("CusCode_", arr[0]);
            dataSet.head().setValue("ShortName_", cusList.getOrDefault(CusInfoEntity::getShortName_, arr[0]));
            dataSet.head().setValue("Date_From", arr[1]);
            dataSet.head().setValue("Date_To", arr[2]);
            dataSet.head().setValue("CorpName_", options.getCorpName());
            dataSet.head().setValue("PrintUser_", userList.getName(getUserCode()));
            dataSet.appendDataSet(svr.dataOut());
            list.add(dataSet);
        }
        export.setTemplateId("TFrmCheckAR.printPDF");
        var template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
        return null;
    }

    public void batchPrintCusDetailPDF() throws DocumentException, IOException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        String type = getRequest().getParameter("type");
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }

        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        var svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        var dataOut = svr.dataOut();
        var export = new ExportPdf(this, getResponse());
        List<DataSet> list = new ArrayList<>();
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        var app = new ReportOptions(this);

        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");

            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec())
                export.export(svr2.message());

            var data = new DataSet();
            data.head().setValue("CusCode_", cusCode);
            data.head().setValue("ShortName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            data.head().setValue("Date_From", beginDate);
            data.head().setValue("Date_To", endDate);
            data.head().setValue("CorpName_", app.getCorpName());
            data.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            data.head().setValue("PrintUser_", userList.getName(getUserCode()));
            data.appendDataSet(svr2.dataOut());
            list.add(data);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        var template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType(type);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    public void batchPrintCusArrearsVoucher() throws DocumentException, IOException, CusNotFindException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }

        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        var svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        var dataOut = svr.dataOut();
        List<DataSet> list = new ArrayList<>();
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");

            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr2.message());
            }

            DataSet data = svr2.dataOut();
            data.last();
            var total = data.getDouble("Amount3");

            var dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            dataSet.head().setValue("ShortName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataSet.head().setValue("Date_From", beginDate);
            dataSet.head().setValue("Date_To", endDate);
            dataSet.head().setValue("CorpName_", cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getContact_());
            dataSet.head().setValue("Mobile_", cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getMobile_());
            dataSet.head().setValue("Total", total);
            dataSet.head().setValue("ChineseTotal", MoneyConvertToChinese.convert(total));
            dataSet.appendDataSet(data);
            list.add(dataSet);
        }
        var export = new TranARArrearsVoucher(getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    public void printDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ExportPdf export = new ExportPdf(this, getResponse());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        List<DataSet> list = new ArrayList<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateFrom", dateFrom);
                buff.setValue("dateTo", dateTo);
            }

            DataSet dataOut = new DataSet();
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
            }

            // 添加客户资料
            dataOut.head().setValue("CusCode_", cusCode);
            dataOut.head().setValue("ShortName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.head().setValue("Date_From", dateFrom);
            dataOut.head().setValue("Date_To", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            dataOut.head().setValue("PrintUser_", userList.getName(getUserCode()));
            dataOut.appendDataSet(svr.dataOut());
            list.add(dataOut);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        var template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType("Detail");
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }
}
