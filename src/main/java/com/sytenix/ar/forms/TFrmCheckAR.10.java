package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import com.itextpdf.text.DocumentException;
import com.sytenix.ar.reports.TranCheckARTBDetailReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "作者甲", name = "作者乙", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {
    @Autowired
    private UserList userList;

    public void printTBDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String cusCode = getRequest().getParameter("cusCode");
        String showManageNo = getRequest().getParameter("showManageNo");
        String customization = getRequest().getParameter("customization");
        DataSet dataIn = new DataSet();
        String dateFrom, dateTo;
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            if (!"true".equals(showManageNo))
                dataIn.head().setValue("Print_", true);
            dateFrom = dataIn.head().getString("TBDate_From");
            dateTo = dataIn.head().getString("TBDate_To");
        }
        dataIn.head().setValue("isExportPrintTBDetail", true);//应收账单导出pdf使用
        dataIn.head().setValue("customerPrint", PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class));
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            // 创建导出页
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        int sum = -1;
        DataSet dataOut = svr.dataOut();
        List<DataRow> records = null;
        Map<String, DataRow> daMap = null;
        if ("true".equals(customization)) {
            records = dataOut.records();
            daMap = new HashMap<>();
        }

        while (dataOut.fetch()) {
            sum++;
            if (TBType.AR.name().equals(dataOut.getString("TB_"))) {
                dataOut.delete();
                continue;
            }
            if ("true".equals(customization)) {
                // 相同管理编号的金额合并到第一行
                DataRow dataRow = records.get(sum);
                String manageNo = dataRow.getString("ManageNo_");
                if (daMap.containsKey(manageNo) && !Utils.isEmpty(manageNo)) {
                    DataRow dataRow2 = daMap.get(manageNo);
                    dataRow2.setValue("OriUP_", dataRow2.getDouble("OriUP_") + dataRow.getDouble("OriUP_"));
                    dataRow2.setValue("OriAmount_", dataRow2.getDouble("OriAmount_") + dataRow.getDouble("OriAmount_"));
                    dataRow.setValue("OriUP_", "");
                    dataRow.setValue("OriAmount_", "");
                    dataRow.setValue("ShowNull", "true");
                } else
                    daMap.put(manageNo, dataRow);
            }
        }
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        // 创建导出页
        TranCheckARTBDetailReport export = new TranCheckARTBDetailReport(getResponse());
        export.setShowManageNo("true".equals(showManageNo));
        // 表头数据设置
        dataOut.head().setValue("PrintName", userList.getName(getUserCode()));
        dataOut.head().setValue("CusCode_", cusCode);
        dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        dataOut.head().setValue("CorpName_", app.getCorpName());
        dataOut.head().setValue("Date_From", dateFrom);
        dataOut.head().setValue("Date_To", dateTo);
        dataOut.head().setValue("CorpNo_", getCorpNo());
        export.export(dataOut);
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAR");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
            buff.setValue("ymFrom", getRequest().getParameter("YMFrom"));
            buff.setValue("ymTo", getRequest().getParameter("YMTo"));
            buff.setValue("tb", "");
            JSONObject params = new JSONObject();
            params.element("service", getRequest().getParameter("service"));
            params.element("exportKey", getRequest().getParameter("key"));
            params.element("YMFrom", getRequest().getParameter("YMFrom"));
            params.element("YMTo", getRequest().getParameter("YMTo"));
            params.element("type", getRequest().getParameter("type"));
            params.element(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.element("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage searchCusCoupon() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("返点剩余查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户返点优惠券剩余金额"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.searchCusCoupon")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.searchCusCoupon");
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户简称"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog(), "true");

            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("主责业务"), "SalesCode_");
            fdSalesCode.setPlaceholder(Lang.as("请点击获取主责业务"));
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 数据查询
            ServiceSign svr = TradeServices.SvrCoupon.searchCusCoupon.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "ShortName_");
            col1.setShortName("");
            UserField col2 = new UserField(grid, Lang.as("责任业务"), "SalesCode_", "SalesName_");
            DoubleField col3 = new DoubleField(grid, Lang.as("返点剩余"), "CouponAmount_");
            col3.createUrl((ds, url) -> {
                url.setSite("TFrmCheckAR.couponDetail");
                url.putParam("cusCode", ds.getString("CusCode_"));
            });
            DoubleField col4 = new DoubleField(grid, Lang.as("应收账款"), "EndAmount_");

            // 对手机版优化
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage couponDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户返点优惠券使用明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.couponDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            section1.addLine(Lang.as("当前客户：%s(%s)"), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode);
            // 数据查询
            ServiceSign svr = TradeServices.SvrCoupon.couponUseDetail.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("标题"), "Subject_", 8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("增加金额"), "AddAmount_");
            DoubleField col5 = new DoubleField(grid, Lang.as("使用金额"), "UseAmount_");
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 10);

            // 合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "UseAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("增加金额")).setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName(Lang.as("使用金额")).setValue(sum.getDouble("UseAmount_"));
            new StrongItem(section2).setName(Lang.as("余额"))
                    .setValue(sum.getDouble("AddAmount_") - sum.getDouble("UseAmount_"));

            // 对手机版优化
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
        }
        return jspPage;
    }
}
