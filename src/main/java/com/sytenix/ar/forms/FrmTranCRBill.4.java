package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈一", name = "周二", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("修改应收对账单"));
        header.setPageTitle(Lang.as("选择明细"));
        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // The check-all target must match the "checkBoxName" id and name used by the grid and
        // chunk checkboxes.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        // selectCR, importTB and appendBody all share the per-user buffer keyed
        // "FrmTranCRBill.modify". That is how tbNo, selectSource and msg move between these pages
        // and the modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String tbNo = buff.getString("tbNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            // The default range runs from one month before today up to today. For example, on the
            // 15th it starts on the 15th of the previous month.
            DataRow dataIn = new DataRow()
                    .setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -1))
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmTranCRBill.selectCR").buffer(buff).dataRow(dataIn)
                    .strict(false);
            search.templateId(getClass().getSimpleName() + "_selectCR_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 添加 管理编号/单号 字段
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true)));
            // 添加 起始日期 字段
            search.addBlock(formStyle.getString(Lang.as("起始日期"), "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // 添加 截至日期 字段
            search.addBlock(formStyle.getString(Lang.as("截止日期"), "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // 添加 订单管理编号 字段
            boolean detailCRCP = EnableDetailCreateCRCP.isOn(this);
            // When the option is on, the page lists single lines instead of whole documents. That
            // changes both the search fields and the checkbox value format.
            if (detailCRCP) {
                search.addBlock(formStyle.getString(Lang.as("订单管理编号"), "ManageNoB_"));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // This is set after readAll, so the bill number from the buffer always wins over any
            // TBNo_ sent in the request.
            search.dataRow().setValue("TBNo_", tbNo);
            ServiceSign svr = FinanceServices.SvrTranCRBill.selectSourceTB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The query result is kept so importTB can match the ticked boxes against the same
            // rows that were shown.
            buff.setValue("selectSource", dataOut.json());

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRBill.importTB");
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);

                if (detailCRCP) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                VuiGrid grid = new VuiGrid(form1);
                grid.templateId(getClass().getSimpleName() + "_selectCR_grid");
                grid.dataSet(dataOut);

                if (detailCRCP) {
                    detailGrid(grid, dataOut);
                } else {
                    defaultGrid(grid, dataOut);
                }
            }

            // A message left by importTB or an earlier request is shown once and then cleared, so
            // it does not appear again on reload.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * This is the phone layout for the detail mode. Its checkbox value uses the same "TBNo`It" key
     * as detailGrid so importTB can split it.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName",
                () -> dataOut.getString("TBNo_") + "`" + dataOut.getInt("It_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () ->
                SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
        block2.slot2(chunkStyle2.getCustomString(Lang.as("订单单号"), "OrdNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));

        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString(Lang.as("币别"), "Currency_"));
        block3.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));

        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
        block4.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
        block4.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));

        new VuiBlock1101(chunk).slot0(chunkStyle2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNoB"));
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    /**
     * This is the phone layout for whole-document mode. The checkbox value is the bill number
     * alone, which matches the plain TBNo_ lookup in importTB.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName",
                () -> dataOut.getString("TBNo_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () ->
                SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_").formatStyle("0.00"));
        block2.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("单据类型"), "TBName_"));
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
    }

    /**
     * This is the desktop grid for whole-document mode. There is one row per source document, and
     * the checkbox carries only TBNo_.
     */
    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);

        grid.addBlock(style2.getCustomString(Lang.as("选择"), "checkBoxName",
                () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                        dataOut.getString("TBNo_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString(Lang.as("业务单号"), "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
        grid.addBlock(style.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 5));
        grid.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_", 5));
        grid.addBlock(style.getString(Lang.as("摘要"), "Subject_", 7));
        grid.addBlock(style.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));
        grid.loadConfig(this);
    }

    /**
     * This is the desktop grid for detail mode. There is one row per source line, and the checkbox
     * carries "TBNo`It".
     */
    private void detailGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);

        grid.addBlock(style2.getCustomString(Lang.as("选择"), "checkBoxName",
                () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        dataOut.getString("TBNo_"), dataOut.getInt("It_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString(Lang.as("业务单号"), "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 5));
        grid.addBlock(style2.getCustomString(Lang.as("订单单号"), "OrdNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_"), 6));
        grid.addBlock(style.getString(Lang.as("币别"), "Currency_", 3));
        // 增加品名一列
        grid.addBlock(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_"));
        grid.addBlock(style.getString(Lang.as("单位"), "Unit_", 3));
        grid.addBlock(style.getString(Lang.as("仓别"), "CWCode_", 4));
        grid.addBlock(style.getNumber(Lang.as("数量"), "Num_", 4));
        grid.addBlock(style.getNumber(Lang.as("单价"), "OriUP_", 4));
        grid.addBlock(style.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString(Lang.as("管理编号"), "ManageNoB", 6));
        grid.addBlock(style.getString(Lang.as("备注"), "Remark_", 7));
        grid.loadConfig(this);
    }

    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Submitting with nothing ticked sends the user back to the selection page with a
            // prompt. The service is not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }

            // The rows come from the buffer copy saved by selectCR, not from the request. If the
            // buffer was cleared or expired, the user is sent back to query again.
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }

            // 检查选中的条目
            DataSet newData = new DataSet();
            // Each selected value is matched against the rows stored in the buffer. Values with no
            // matching row are skipped quietly. Only the matched rows are sent to the service.
            for (String item : items) {
                if (EnableDetailCreateCRCP.isOn(this)) {
                    // This split expects the detail format. It only holds if
                    // EnableDetailCreateCRCP was on when the page was rendered as well as now.
                    String[] arr = item.split("`");
                    // 序号为0时按null定位
                    if (ds.locate("TBNo_;It_", new Object[] {arr[0], "0".equals(String.valueOf(arr[1])) ? null : arr[1]})) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", new Object[] { item })) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            ServiceSign svr = null;
            // Detail mode imports through importSrcTBDetail; otherwise it uses importTB. Both
            // receive the target bill number and only the matched rows.
            if (EnableDetailCreateCRCP.isOn(this)) {
                svr = FinanceServices.SvrTranCRBill.importSrcTBDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            } else
                svr = FinanceServices.SvrTranCRBill.importTB.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource",newData.json()));
            // On failure the service message goes into the buffer and the user returns to the
            // selection page. On success they go to the modify page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmTranCRBill.modify");
        }
    }

    /**
     * This adds one free-form line, made of a subject and an amount, to the bill whose number is
     * held in the shared buffer.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // This stops when the bill number read from the buffer or request is an empty string.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append()
                    .setValue("Subject_", getRequest().getParameter("subject"))
                    .setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            ServiceSign svr = FinanceServices.SvrTranCRBill.save.callLocal(this, dataOut);
            // Whether the save succeeds or fails, the outcome is only stored as a message. The
            // user is always sent back to the modify page for the same bill.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("新增成功！"));
            }
            return new RedirectPage(this, String.format("FrmTranCRBill.modify?tbNo=%s", tbNo));
        }
    }

}
