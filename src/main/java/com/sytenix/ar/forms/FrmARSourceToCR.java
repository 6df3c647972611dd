/*
 * Builds the receivables reconciliation page. A search form (customer, date range, status tab and,
 * when the detail option is on, an order management number) calls the selectSourceToCR service,
 * and the unreconciled source documents it returns are shown as a grid on PC or as chunks on
 * phone. Each row has a checkbox whose value joins key fields with backticks. That value is posted
 * with a hidden JSON copy of the whole result to importTB, which creates a reconciliation bill, or
 * to convertTreatThrowChange on the exception tab. The handlers share one per-user memory buffer
 * named after this form and use it to pass a one-shot message back to execute. The
 * EnableDetailCreateCRCP option switches each step between document level and line level, so
 * rendering and submitting must see the same setting.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.ar.services.ConvertTreatThrowChange;
import com.sytenix.ar.services.ConvertTreatThrowRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账作业", group = MenuGroupEnum.日常操作)
@Component
@Permission("acc.ar.manage")
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-25")
public class FrmARSourceToCR extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Extension point for plugins. PluginFactory collects the implementations in execute, and each
     * one may add its own columns to the PC grid.
     */
    public interface Plugin_FrmARSourceToCR_execute extends Plugin {

        /**
         * Called only on the PC path, after the built-in columns are added and before the grid
         * gets its data set, so added columns appear to the right of the built-in ones.
         */
        void execute_attachField(DataGrid grid);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询对账日期之前未对账的原始单据明细进行对账"));

        jspPage.addScriptFile("js/FrmPaidAP.js");

        List<Plugin_FrmARSourceToCR_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmARSourceToCR_execute.class);
        // The buffer is keyed by user and form name, so the saved search values and the pending
        // message survive redirects from importTB and convertTreatThrowChange back to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARSourceToCR")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow current = new DataRow();
            // Selects the status tab; an empty buffer value falls back to "0", the first
            // ToBillTypeEnum constant by ordinal.
            current.setValue("ToBill_", Utils.isEmpty(jspPage.getValue(buff, "ToBill_")) ? "0" : jspPage.getValue(buff, "ToBill_"));
            search.dataRow(current);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // Tab keys are ordinal strings and labels are enum names, matching the ordinal stored
            // in ToBill_ and read back through getEnum for the footer.
            for (ToBillTypeEnum toBillType : ToBillTypeEnum.values()) {
                tabMaps.put(String.valueOf(toBillType.ordinal()), toBillType.name());
            }
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("ToBill_", "SearchText_")).toMap(tabMaps);
            //条件过滤
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", new String[]{DialogConfig.showCusDialog(), "true"})
                    .placeholder(Lang.as("请点击获取客户"))).display(display);
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(display);
            // Default range is from one month ago to today; these values are set before readAll
            // reads the request.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -1));

            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(display);
            search.dataRow().setValue("TBDate_To", new FastDate());
            // 条件增加管理编号
                boolean detailCRCP = EnableDetailCreateCRCP.isOn(this);
                if (detailCRCP) {
                search.addBlock(style.getString(Lang.as("订单管理编号"), "ManageNoB_"));
                }
            search.loadConfig(this);
            // The query runs only when readAll reports a submit; otherwise dataOut stays empty and
            // an empty grid is drawn.
            boolean submit = search.readAll(this.getRequest(), "submit", "search");

            // 查询数据
            DataSet dataOut = new DataSet();
            if (submit) {
                ServiceSign svr = FinanceServices.SvrTranCRBill.selectSourceToCR.callLocal(this, search.dataRow());
                // On failure the page returns early with the service message, so no grid, hidden
                // data or footer is built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataOut = svr.dataOut();

                UISheetExportUrl exportSection = new UISheetExportUrl(toolBar);
                // The export link carries the service id and export key of this query, so export
                // can rerun the same search.
                exportSection.addUrl()
                        .setSite("FrmARSourceToCR.export")
                        .setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmARSourceToCR.importTB");
            // Phone gets a chunk layout and PC a DataGrid; in both, the detail option picks a
            // line-level layout whose checkbox value also holds It_.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                if (detailCRCP) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                if (detailCRCP) {
                    detailGrid(grid);
                } else {
                    defaultGrid(grid);
                }

                pluginsList.forEach(item -> item.execute_attachField(grid));

                grid.setDataSet(dataOut);
            }
            // Footer total of pre-checked rows. For example, checked rows of 100 and 50.5 plus an
            // unchecked row of 30 give 150.5, shown as "150.5" with "#.##".
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_")).mapToDouble(row -> row.getDouble("Amount_")).sum();

            BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Fills CusName_ from the customer cache using objCode, falling back to the code
            // itself. This loop runs before json() below, so the hidden copy includes the names.
            while (dataOut.fetch()) {
                dataOut.setValue("CusName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("objCode")));
            }

            // importTB rebuilds the selected rows from this JSON, not from a new query, so it
            // finds only rows present in this rendering.
            form.addHidden("selectSource", dataOut.json());

            // 提示讯息
            String msg = jspPage.getValue(buff, "msg");
            // One-shot message written by the submit handlers; clearing it stops it from showing
            // again on the next load.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 尾部栏
            UIFooter footer = jspPage.getFooter();
            // Footer buttons depend on the tab: 待抛转 gets select-all, smart select, submit to
            // importTB and the running total; 异常单据 gets a button posting the same form to
            // convertTreatThrowChange.
            if (current.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.待抛转) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
                footer.addButton(Lang.as("对账完成"), "javascript:submitForm('form2');");
                if (getClient().isPhone()) {
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", checkAmout));
            } else if (current.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                footer.addButton(Lang.as("转待抛转"), String.format("javascript:submitForm('%s', '', 'FrmARSourceToCR.convertTreatThrowChange')", form.getId()));
            }
        }
        return jspPage;
    }

    /**
     * Line-level phone layout. The checkbox value is TBNo`CusCode`It`TB, the same four-part order
     * as detailGrid, which importTB and convertTreatThrowChange split by position.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
        VuiBlock2101 block = new VuiBlock2101(chunk);
        // The lambda reads dataOut's current row when each chunk is rendered, so every row gets
        // its own value.
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("CusCode_") + "`" + dataOut.getInt("It_") + "`" + dataOut.getString("TB_")));
        block.slot1(chunkStyleCommon.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot1(chunkStyle.getString(Lang.as("客户简称"), "ShortName_"));
        block2.slot2(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));

        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyleCommon.getCustomString(Lang.as("订单单号"), "OrdNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));
        block3.slot1(chunkStyle.getString(Lang.as("币别"), "Currency_"));
        block3.slot2(chunkStyleCommon.getCustomString(Lang.as("金额"), "Amount_", () -> new UISpan().setRole("amount").setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_"))).toString()));

        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
        block4.slot1(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
        block4.slot2(chunkStyle.getNumber(Lang.as("数量"), "Num_"));

        VuiBlock1201 block5 = new VuiBlock1201(chunk);
        block5.slot0(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));

        new VuiBlock1101(chunk).slot0(chunkStyleCommon.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNoB"));
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
    }

    /**
     * Document-level phone layout whose checkbox value has three parts, TBNo`CusCode`TB, with no
     * line number.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("CusCode_") + "`" + dataOut.getString("TB_")));
        block.slot1(chunkStyleCommon.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString(Lang.as("客户简称"), "ShortName_"));
        block2.slot1(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        block2.slot2(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));

        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
        block3.slot1(chunkStyle.getString(Lang.as("摘要"), "Subject_"));
        block3.slot2(chunkStyleCommon.getCustomString(Lang.as("金额"), "Amount_", () -> new UISpan().setRole("amount").setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_"))).toString()));
    }

    /**
     * Document-level PC columns. The checkbox value matches defaultPhoneGrid, so submit handlers
     * parse phone and PC posts the same way.
     */
    private void defaultGrid(DataGrid grid) {
        new ItField(grid);

        AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
        select.createText((record, html) -> {
            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                    record.getString("TBNo_"),
                    record.getString("CusCode_"),
                    record.getString("TB_")
            );
        });

        TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "TBNo_");
        col1.setShortName("");
        new StringField(grid, Lang.as("客户简称"), "ShortName_", 5);
        new DateField(grid, Lang.as("单据日期"), "TBDate_");
        new StringField(grid, Lang.as("单据类型"), "TBName_", 5);
        new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
        new StringField(grid, Lang.as("摘要"), "Subject_", 7);
        DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");
        // The amount is wrapped in an element with role 'amount', the same role used in the phone
        // layouts.
        col5.createText((record, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
        });
    }

    /**
     * Line-level PC columns, one row per document line, with the link and checkbox keyed by both
     * TBNo_ and It_.
     */
    private void detailGrid(DataGrid grid) {

        new ItField(grid);

        AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
        select.createText((record, html) -> {
            // Order matters: importTB reads parts[0] as the document, parts[1] as the customer and
            // parts[2] as It_; convertTreatThrowChange reads parts[3] as the type.
            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />",
                    record.getString("TBNo_"),
                    record.getString("CusCode_"),
                    record.getInt("It_"),
                    record.getString("TB_")
            );
        });

        TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "TBNo_", "It_");
        col1.setShortName("");
        new DateField(grid, Lang.as("单据日期"), "TBDate_");
        new StringField(grid, Lang.as("客户简称"), "ShortName_", 7);
        new StringField(grid, Lang.as("单据类型"), "TBName_", 5);
        new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
        new StringField(grid, Lang.as("币别"), "Currency_", 3);
        new DescSpecField(grid, Lang.as("品名规格"), "descSpec");
        new StringField(grid, Lang.as("单位"), "Unit_", 3);
        new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
        new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

        DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");
        col5.createText((record, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
        });

        new StringField(grid, Lang.as("管理编号"), "ManageNoB", 6);
        new StringField(grid, Lang.as("备注"), "Remark_", 7);
    }

    /**
     * 导出Excel
     */
    public IPage export() throws WorkingException {
        // Chooses the detail or plain export target by the same option that chose the grid layout,
        // so the exported columns follow the rows shown.
        if (EnableDetailCreateCRCP.isOn(this)) {
            return new ExportExcelQueue(this).export("FrmARSourceToCR", "FrmARSourceToCR.exportDetail");
        } else {
            return new ExportExcelQueue(this).export("FrmARSourceToCR", "FrmARSourceToCR.export");
        }
    }

    /**
     * 将选择的数据生成对账单，并进入维护页面
     */
    public IPage importTB() {
        // The second buffer belongs to the bill edit page and only carries the success message
        // shown there after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARSourceToCR");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCRBill.modify")
        ) {
            // A customer picked in the search limits every selection to that customer; if none was
            // picked, the first checked row sets it.
            String cusCode = buff.getString("CusCode_");
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty or missing hidden JSON means there was no query result on the page, so the
            // user is sent back to search again.
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmARSourceToCR");
            }
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmARSourceToCR");
            }

            DataSet newData = new DataSet();
            for (String item : items) {
                String[] parts = item.split("`");
                // Example: with no searched customer, items A`C1`x then B`C2`y set cusCode to C1
                // on the first pass and fail on the second, which redirects with the
                // mixed-customer message.
                if (Utils.isEmpty(cusCode) || cusCode.equals(parts[1])) {
                    if (EnableDetailCreateCRCP.isOn(this)) {
                        // A line number of "0" is looked up as null so that it matches rows whose
                        // It_ is null. A checked item not found in the JSON is skipped.
                        if (ds.locate("TBNo_;It_", new Object[]{parts[0], "0".equals(String.valueOf(parts[2])) ? null : parts[2]})) {
                            newData.append();
                            newData.copyRecord(ds.current());
                        }
                    } else {
                        if (ds.locate("TBNo_", new Object[]{parts[0]})) {
                            newData.append();
                            newData.copyRecord(ds.current());
                        }
                    }

                    cusCode = parts[1];
                } else {
                    buff.setValue("msg", Lang.as("请选择相同的客户进行对账作业！"));
                    return new RedirectPage(this, "FrmARSourceToCR");
                }
            }

            // Catches a selection whose customer part is empty, since cusCode then stays empty.
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, "FrmARSourceToCR");
            }

            ServiceSign svr = FinanceServices.SvrTranCRBill.reconciliationCompleted.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "SelectSource", newData.json())
            );
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmARSourceToCR");
            }
            // The new bill number is passed both as the redirect parameter and inside the message
            // placed in the edit page's buffer.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            buff2.setValue("msg", String.format(Lang.as("生成应收对账单：%s"), tbNo));
            return new RedirectPage(this, "FrmTranCRBill.modify")
                    .put("tbNo", tbNo);
        }
    }

    /**
     * 转待抛转
     */
    public IPage convertTreatThrowChange() throws WorkingException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARSourceToCR");) {
            String[] checkBoxName = this.getRequest().getParameterValues("checkBoxName");
            if (checkBoxName == null || checkBoxName.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmARSourceToCR");
            }
            List<ConvertTreatThrowRecord> recordList = new ArrayList<>();
            for (String checkBoxItem : checkBoxName) {
                // The customer part is not used here; only the document number and type go to the
                // service.
                String[] parts = checkBoxItem.split("`");// 单号，客户，单据类别（明细模式为单号，客户，单序，单据类别）
                ConvertTreatThrowRecord item = new ConvertTreatThrowRecord();
                item.setTbNo(parts[0]);
                // The type sits at index 3 in the four-part line-level value and at index 2 in the
                // three-part value, as written by the grid layouts.
                item.setTb(parts[EnableDetailCreateCRCP.isOn(this) ? 3 : 2]);
                recordList.add(item);
            }

            // 调用服务转待抛状态
            var cs = SpringBean.get(ConvertTreatThrowChange.class);
            // Converts the checked documents back to the pending status for AR bills. Success or
            // the service's message is put in the buffer and shown on the redirect.
            DataSet dataSet = cs.convertTreatThrowChange(this, recordList, BillSource.BillType.AR);
            if (dataSet.isOk()) {
                buff.setValue("msg", Lang.as("操作成功！"));
            } else {
                buff.setValue("msg", dataSet.message());
            }
        }
        return new RedirectPage(this, "FrmARSourceToCR");
    }

    /**
     * Routes the function id to the form's default dispatch, which resolves it to one of the
     * public page methods such as importTB or export.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
