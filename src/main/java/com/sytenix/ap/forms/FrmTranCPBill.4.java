package com.sytenix.ap.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.ap.services.SvrTranCPBill;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    // 修改保存
    public Object saveData() throws IOException {
        // Merges the posted edits into a freshly downloaded copy of the bill and sends that copy
        // to the modify service, so fields the page did not post keep their stored values. Early
        // failures print the message directly and return null; the modify result is returned as a
        // JSON page.
        final ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = dataSet.head().getString("TBNo_");
            // Only an empty bill number is rejected here; the number then drives the download
            // below.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            var svrDownload = new LocalService(this, FinanceServices.SvrTranCPBill.download.id());
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svrDownload.dataOut();
            // 先复制主档信息
            dataOut.head().copyValues(dataSet.head());
            // 再复制表体里面的内容
            var defs = new FieldDefs();
            // Only these two body columns are taken from the page; amounts, quantities and the
            // other row fields always keep the values of the downloaded bill.
            for (String code : Arrays.asList("Remark_", "Subject_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are matched by It_. One unknown row stops the whole save before modify
                // runs, so no part of the edit is stored.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            // 执行修改的服务
            ServiceSign svr = FinanceServices.SvrTranCPBill.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            IPage page = new JsonPage(this).setData(rm);
            return page;
        }
    }

    // 删除明细
    public IPage deleteBody() throws IOException {
        // Deletes the rows whose It_ values arrive as "it" parameters, then saves what remains
        // through modify. The bill number comes from the user's buffer. The response always
        // carries result true, with the service message when something failed.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            var svrDownload = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            var ds = svrDownload.dataOut();
            var its = getRequest().getParameterValues("it");
            // With no "it" parameter nothing is deleted and the bill is saved unchanged.
            if (its != null) {
                var data = new DataSet();
                for (var it : its) {
                    if (ds.locate("It_", it)) {
                        // Rows from TC source documents have their source number remembered, so
                        // the second pass also removes every other row of the same source
                        // document.
                        if (TBType.TC.name().equals(ds.getString("SrcTB_"))) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        ds.delete();
                    }
                }
                // data holds records only when a TC row was deleted; otherwise the second pass is
                // skipped.
                if (!data.eof()) {
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            var svrMofify = FinanceServices.SvrTranCPBill.modify.callLocal(this, ds);
            if (svrMofify.isFail()) {
                rm.setMessage(svrMofify.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 选择要导入明细的类型
    public IPage selectSource() {
        // Shows one link per ApDataSource bean found in the Spring context. Each bean adds its own
        // link, and the bill number and supplier code from the buffer are passed on so the chosen
        // source page knows which bill to import into.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("修改应付对单"));
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        var select = new UIDiv(jspPage.getContent()).setCssClass("selectStyle");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            var supCode = jspPage.getValue(buff, "supCode");
            new UISpan(select).setText(Lang.as("请选择您要导入的数据类型："));
            String[] items = SpringBean.context().getBeanNamesForType(ApDataSource.class);
            for (var beanName : items) {
                var bean = SpringBean.get(beanName, ApDataSource.class);
                if (bean != null) {
                    var url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                    url.putParam("supCode", supCode);
                }
            }
        }
        return jspPage;
    }

    // 选择来源
    public IPage selectCP() {
        // Search page for source document rows that can be imported into the bill; checked rows
        // are posted to importTB together with the full result set.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("修改应付对账单"));
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // 显示查询条件窗口
            var search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.selectCP");
            var tbNo = buff.getString("tbNo");

            // 起始日期
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range runs from one month ago up to today; readAll below loads any
            // values the user submitted.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            // 截止日期
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 其它查询条件
            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);

            // With this option on, the search also filters by order management number and the list
            // shows single rows instead of whole documents.
            var detailCRCP = EnableDetailCreateCRCP.isOn(this);
            if (detailCRCP) {
                new StringField(search, Lang.as("订单管理编号"), "ManageNoB_");
            }

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            // Set after readAll so the bill number always comes from the buffer and never from the
            // submitted search values.
            search.current().setValue("TBNo_", tbNo);
            ServiceSign svr = FinanceServices.SvrTranCPBill.selectSourceTB.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCPBill.importTB");
            // The whole query result is posted back as JSON in a hidden field, so importTB
            // receives the rows exactly as they were listed.
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 自定义显示样式
                if (detailCRCP) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                // 实现列表
                var grid = new VuiGrid(form1);
                // The template id is built from the class name, so renaming the class changes the
                // id.
                grid.templateId(this.getClass().getSimpleName() + "_selectCP_grid");
                grid.dataSet(dataOut);
                grid.strict(false);
                if (detailCRCP) {
                    detailGrid(grid, dataOut);
                } else {
                    defaultGrid(grid, dataOut);
                }
            }

            // A message left in the buffer is shown once and then cleared, so it does not appear
            // again on the next load.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 自定义显示样式-移动端
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // Detail mode: each checkbox value is "TBNo_`It_", so single rows of a source document are
        // picked.
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

        // 选择框
        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_") + "`" + dataOut.getInt("It_");
        }));

        // 单号
        block.slot1(chunkStyleCommon.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
        }));

        // 单据日期/单据类型/订单单号
        var block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
        block2.slot2(chunkStyleCommon.getCustomString(Lang.as("订单单号"), "PurNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_");
        }));

        // 币别/金额/单位
        var block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString(Lang.as("币别"), "Currency_"));
        block3.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));

        // 仓别/数量/单价
        var block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
        block4.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
        block4.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));

        // 品名规格
        var block7 = new VuiBlock1101(chunk);
        block7.slot0(
                chunkStyleCommon.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());

        // 管理编号
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNoB"));

        // 备注
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    // 默认显示样式-移动端
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // Default mode: the checkbox value is only TBNo_, so a whole source document is picked
        // rather than one of its rows.
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

        // 选择框
        var block1 = new VuiBlock2101(chunk);
        block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_");
        }));

        // 单号
        block1.slot1(chunkStyleCommon.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }));

        // TBDate,TBName_
        var block2 = new VuiBlock2101(chunk);
        block2.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getRowString(Lang.as("单据类型"), "TBName_"));

        // BankAccount_,Amount_
        var block3 = new VuiBlock2101(chunk);
        block3.slot0(chunkStyle.getRowString(Lang.as("收款户名"), "BankAccount_"));
        block3.slot1(chunkStyle.getRowNumber(Lang.as("金额"), "Amount_"));

        // 摘要
        var block4 = new VuiBlock1101(chunk);
        block4.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));

        // remark
        var block5 = new VuiBlock1101(chunk);
        block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    // 默认显示样式-桌面端
    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        // Desktop counterpart of defaultPhoneGrid; the checkbox value is likewise only TBNo_, so
        // whole source documents are picked.
        SsrGridStyleDefault gridStyle = grid.defaultStyle();
        SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
        grid.strict(false);

        // 选择框
        grid.addBlock(gridStyleCommon.getCustomString(Lang.as("选择"), "checkBoxName", () -> {
            return String.format(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                    dataOut.getString("TBNo_"));
        }, 2));

        // 序号
        grid.addBlock(gridStyle.getIt());

        // 单号
        grid.addBlock(gridStyleCommon.getCustomString(Lang.as("业务单号"), "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }, 6));

        // 单据日期
        grid.addBlock(gridStyle.getString(Lang.as("单据日期"), "TBDate_", 5));

        // 单据类型
        grid.addBlock(gridStyle.getString(Lang.as("单据类型"), "TBName_", 5));

        // 摘要
        grid.addBlock(gridStyle.getString(Lang.as("摘要"), "Subject_", 7));

        // 金额
        grid.addBlock(gridStyle.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));

        // 收款户名
        grid.addBlock(gridStyle.getString(Lang.as("收款户名"), "BankAccount_", 7));

        // 备注
        grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 8));

        grid.loadConfig(this);
    }
}
