package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Reconciliation bill form with actions for changing the head, saving rows, deleting rows and
 * choosing detail sources. Prototype scope gives each request its own instance.
 */
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    // 变更页面
    public IPage change() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更"));

        // The reason box sits in the footer, apart from the search form, so this script mirrors
        // each keystroke into the hidden ChangeReason_ field, which is the value that gets
        // submitted.
        jspPage.addScriptCode(html -> {
            html.print("$('#ChangeReason_input').on('input', function(e){");
            html.print("    $('#ChangeReason_').val(e.target.value);");
            html.print("})");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务单据字段进行变更"));

        // The "modify" buffer is shared with the modify page: it supplies tbNo and receives the
        // success message shown there after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.change")) {
                var tbNo = jspPage.getValue(buff, "tbNo");
                // Without a bill number from the modify page there is nothing to load, so only the
                // message is shown.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                    return jspPage;
                }
                var search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());
                new StringField(search, Lang.as("对账单号"), "TBNo_").setReadonly(true);
                new CodeNameField(search, Lang.as("客户简称"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new DateField(search, Lang.as("对账日期"), "TBDate_") //
                        .setDialog(DialogConfig.showDateDialog()) //
                        .setPlaceholder("yyyy-MM-dd") //
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, Lang.as("预估收款日"), "DueDate_").setReadonly(true);
                new DoubleField(search, Lang.as("本期应收"), "Amount_").setReadonly(true);
                new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
                new DoubleField(search, Lang.as("已开票金额"), "IVAmount_").setReadonly(true);
                new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
                new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values())
                        .setReadonly(true);
                new StringField(search, Lang.as("发票号"), "InvoiceNo_").setReadonly(true);
                new StringField(search, Lang.as("变更原因"), "ChangeReason_").setHidden(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                DataRow headIn3 = new DataRow();
                headIn3.setValue("TBNo_", tbNo);
                ServiceSign svr3 = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn3);
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                DataSet dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());
                search.readAll();

                var footer = jspPage.getFooter();
                var date_ = new UIText(footer).setText(Lang.as("变更原因："));
                var text = new UITextBox(date_);
                text.setId("ChangeReason_input");
                footer.addButton(Lang.as("确认"), String.format("javascript:submitForm('%s', 'add')", search.getId()));

                String submit = getRequest().getParameter("opera");

                // A non-empty "opera" parameter marks a submitted change. Without it the page only
                // renders the bill.
                if (submit != null && !"".equals(submit)) {
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", getRequest().getParameter("Remark_"));
                    DataSet oldSet = new DataSet();
                    // Old data is the head as loaded from the download above. New data carries
                    // only TBDate_ and Remark_, the two fields this page leaves editable.
                    oldSet.head().copyValues(search.current());
                    DataRow currenr = DataRow.of(//
                            "TBNo_", getRequest().getParameter("TBNo_"), //
                            "ChangeReason_", getRequest().getParameter("ChangeReason_"), //
                            "newData", newSet.json(), //
                            "oldData", oldSet.json());
                    ServiceSign svr = FinanceServices.SvrChangeAll.change.callLocal(this, currenr);
                    // On failure the message goes into the "change" buffer and the user returns to
                    // this page. On success it goes into the "modify" buffer instead.
                    if (svr.isFail()) {
                        buff2.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "FrmTranCRBill.change");
                    }
                    buff.setValue("msg", Lang.as("变更成功！"));
                    return new RedirectPage(this, "FrmTranCRBill.modify");
                }

                if (getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        var block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_",
                                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                    }
                    {
                        var block2 = new VuiBlock1101(chunk);
                        block2.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
                    }
                    {
                        var block3 = new VuiBlock3201(chunk);
                        block3.slot0(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
                        block3.slot1(chunkStyle2.getCustomString(Lang.as("增加额"), "AddAmount_",
                                () -> "" + dataOut.getDouble("AddAmount_", -2)));
                        block3.slot2(chunkStyle2.getCustomString(Lang.as("减少额"), "ReduceAmount_",
                                () -> "" + dataOut.getDouble("ReduceAmount_", -2)));
                    }
                    {
                        var block4 = new VuiBlock3201(chunk);
                        block4.slot0(chunkStyle.getString(Lang.as("本期应收"), "Amount_"));
                        block4.slot1(chunkStyle.getNumber(Lang.as("冲账状态"), "ARStatus_") //
                                .toList(CRBillBEntity.ARStatusEnum.values()));
                        block4.slot2(chunkStyle2.getCustomString(Lang.as("销项税"), "TaxAmount_",
                                () -> "" + dataOut.getDouble("TaxAmount_", -2)));
                    }
                    {
                        var block5 = new VuiBlock1201(chunk);
                        block5.slot0(chunkStyle2.getCustomString(Lang.as("冲账金额"), "BillAmount_",
                                () -> "" + dataOut.getDouble("BillAmount_", -2)));
                    }
                } else {
                    var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    // The large page size keeps every detail row of the bill on one page.
                    grid.getPages().setPageSize(10000);

                    var it = new StringField(grid, Lang.as("序"), "It_", 3);
                    it.setAlign("center");
                    var col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                    col1.setAlign("center");
                    new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                    new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                    new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                    new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                    var col6 = new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                    col6.createText((record, html) -> html.println("<span class='totalAmount'>%s</span>", record.getString("Amount_")));
                    new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                    new DoubleField(grid, Lang.as("销项税"), "TaxAmount_");
                    var col7 = new RadioField(grid, Lang.as("冲账状态"), "ARStatus_", 4);
                    col7.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                    var col13 = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                    col13.setAlign("center").createUrl((record, url) -> {
                        // A link appears only for rows with a non-zero invoice amount. crNo joins
                        // the bill number and row number, e.g. TBNo_ "AB001" and It_ 3 give
                        // "AB001-3".
                        if (record.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCRInvoice.showIVDetail");
                            url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                            url.setTarget("FrmTranCRInvoice.showIVDetail");
                        }
                    });
                }

                // The "change" buffer carries only the failure message set below across the
                // redirect. It is cleared once shown so it appears a single time.
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    //保存数据
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Validation failures are written straight to the response and null is returned. Only
            // the modify outcome is returned as a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, FinanceServices.SvrTranCRBill.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Every head field posted by the client overwrites the downloaded head before the rows
            // are merged.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_")) {
                defs.add(code);
            }
            dataSet.first();
            // Only Remark_ and Subject_ are copied from each posted row, matched by It_. One
            // unknown It_ aborts the whole save before modify is called. A post with no rows still
            // saves the merged head.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Rows posted with other fields changed keep their stored values for those fields.
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrTranCRBill.modify.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            } else
                rm.setMessage(svr.message());

            return new JsonPage(this).setData(rm);
        }
    }

    //删除应收对账单明细
    public IPage deleteBody() throws IOException {
        var jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            // The bill number comes from the modify page's buffer, not from the request.
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                // Result is set to true on every path, so the client always gets the same reply
                // shape. The message alone tells success from failure.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            // With no "it" parameters the downloaded bill is saved back unchanged. Row numbers not
            // found in the bill are skipped without notice.
            if (its != null) {
                DataSet data = new DataSet();
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        // With EnableDetailCreateCRCP on, each deleted row's SrcNo_ is kept. The
                        // pass below then also removes the remaining rows that share it, so a
                        // source document's rows leave the bill together.
                        if (EnableDetailCreateCRCP.isOn(this)) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        ds.delete();
                    }
                }
                // The data set stays empty when the option is off or no "it" matched, so the
                // second pass is skipped.
                if (!data.eof()) {
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            // The whole remaining detail set is sent to modify, so rows deleted above are the ones
            // dropped.
            ServiceSign svr2 = FinanceServices.SvrTranCRBill.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }

            rm.setResult(true);
            //响应结果内容给用户端
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    //选单
    public IPage selectSource() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("修改应收对账单"));
        header.setPageTitle(Lang.as("选择明细"));

        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        UIDiv select = new UIDiv(jspPage.getContent());
        select.setCssClass("selectStyle");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            var tbNo = buff.getString("tbNo");
            new UISpan(select).setText(Lang.as("请选择您要导入的数据类型："));
            // Every Spring bean of type ARDataSourceImpl adds its own entry link. Each link
            // carries tbNo so the chosen source knows which bill to fill.
            String[] items = SpringBean.context().getBeanNamesForType(ARDataSourceImpl.class);
            for (var beanName : items) {
                ARDataSourceImpl bean = SpringBean.get(beanName, ARDataSourceImpl.class);
                if (bean != null) {
                    var url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                }
            }
        }

        return jspPage;
    }
}
