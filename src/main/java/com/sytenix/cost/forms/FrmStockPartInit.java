/*
 * Serves a page that lists opening in-process product cost rows returned by the SvrStockPartInit
 * search service, and lets the user filter, edit amounts, save, re-import and export them. execute
 * builds the page: a search form bound to a per-user buffer, then cards on phones or a grid on
 * other clients, plus totals and an export link. saveData takes the edited rows posted as JSON and
 * forwards the key columns and init_amount_ to the modify service. importInit runs the import
 * service, stores its outcome text under "msg" in the same buffer, and redirects to execute, which
 * shows that text once and clears it.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McProduceCost", name = "在制产品成本期初表", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockPartInit extends CustomForm {

    /**
     * If the search service fails, the method returns early with that service's message, so no
     * grid, totals or export link are added.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 创建footer
        UIFooter footer = jspPage.getFooter();
        // 创建按钮，重新导入
        footer.addButton(Lang.as("重新导入"), "FrmStockPartInit.importInit");
        // The Save button hands the saveData route to the client-side updateData function;
        // saveData then reads the edited rows from the "data" request parameter.
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmStockPartInit.saveData')");

        // 获取到创建的一个toolbar
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 添加帮助段
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看和维护在制产品期初数据"));
        section1.addLine(Lang.as("将所有未完成的订单做为期初数据"));

        // The buffer is keyed by user code plus form name, the same key importInit opens, which is
        // how its message reaches this page; try-with-resources closes it when rendering ends.
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmStockPartInit" })) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            DataRow current = new DataRow();
            // maxRecord starts at 500 in the search row; the custom search button binds that
            // field, so a submitted value can replace the default when readAll runs.
            current.setValue("maxRecord", 500);
            // 查询表
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmStockPartInit");
            search.dataRow(current);
            search.buffer(buff);
            search.templateId(FrmStockPartInit.class.getSimpleName() + "_execute");
            search.strict(false);

            // 标准表单
            SsrFormStyleDefault style = search.defaultStyle();
            // 根据选择的条件进行查询
            // 自定义查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("订单单号"), "tb_no_"),
                    "maxRecord"));
            search.addBlock(style.getString(Lang.as("生产商品"), "part_code_"));
            search.addBlock(style.getString(Lang.as("领料商品"), "ba_code_"));
            // Saved form configuration is applied before request values are read, so the values a
            // user submits are read last.
            search.loadConfig(this);
            search.strict(false);
            // Submitted filter values land in current, which is passed unchanged as the search
            // condition to the service call below.
            search.readAll(getRequest(), "submit");

            // 获取业务查询服务，fail()则显示错误信息
            ServiceSign svr = FinanceServices.SvrStockPartInit.search.callLocal(this, current);
            // A failed search shows only the service's message; the buffered "msg" is not checked
            // on this path.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get stacked blocks of the same columns that other clients see as a grid; the
            // phone layout has no editable field.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                block3.slot1(chunkStyle.getDescSpecField(dataOut, "part_code_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString(Lang.as("订单单号"), "tb_no_"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("期初年月"), "ym_"));
                block11.slot1(blockStyle.getRowString(Lang.as("单序"), "it_"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                block21.slot1(blockStyle.getRowNumber(Lang.as("预计生产数量"), "make_num_"));

                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                // The material's name and spec are read from BADesc_ and BASpec_ rather than from
                // columns tied to ba_code_ itself.
                block31.slot0(chunkStyle.getDescSpecField(dataOut, Lang.as("材料"), "descSpec", "ba_code_")
                        .descField("BADesc_").specField("BASpec_"));
                block31.slot1(blockStyle.getRowString(Lang.as("材料单位"), "BAUnit_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber(Lang.as("期初材料数量"), "init_num_"));
                block5.slot1(blockStyle.getRowNumber(Lang.as("期初材料金额"), "init_amount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(blockStyle.getRowNumber(Lang.as("期初入库数量"), "total_num_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itfield = new ItField(grid);
                StringField field = new StringField(grid, Lang.as("材料商品编号"), "ba_code_", 4);

                StringField field2 = new StringField(grid, Lang.as("期初年月"), "ym_", 3);
                field2.setAlign("center");

                TBLinkField field4 = new TBLinkField(grid, Lang.as("订单单号"), "tb_no_");
                StringField stringField3 = new StringField(grid, Lang.as("单序"), "it_", 3);
                DescSpecField descSpecField1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                StringField stringField4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                stringField4.setAlign("center");
                DoubleField doubleField5 = new DoubleField(grid, Lang.as("预计生产数量"), "make_num_", 4);

                DescSpecField descSpecField2 = new DescSpecField(grid, Lang.as("材料"), "ba_code_");
                descSpecField2.setDescField("BADesc_");
                descSpecField2.setSpecField("BASpec_");
                StringField stringField5 = new StringField(grid, Lang.as("材料单位"), "BAUnit_", 4);
                stringField5.setAlign("center");

                DoubleField doubleField6 = new DoubleField(grid, Lang.as("期初材料数量"), "init_num_", 5);
                DoubleField doubleField7 = new DoubleField(grid, Lang.as("期初材料金额"), "init_amount_", 5);
                // Only init_amount_ is editable, which matches saveData: it sends back just that
                // value with the keys tb_no_, it_ and ba_code_.
                doubleField7.setReadonly(false);
                DoubleField doubleField8 = new DoubleField(grid, Lang.as("期初入库数量"), "total_num_");
            }

            // 合计展示
            SumRecord sr = new SumRecord(dataOut);
            // Totals cover every row returned; for example, two rows with init_amount_ 10 and 5
            // show a total amount of 15.
            sr.addField("init_num_", "init_amount_").run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("期初总数量")).setValue(sr.getDouble("init_num_"));
            new StrongItem(section3).setName(Lang.as("期初总金额")).setValue(sr.getDouble("init_amount_"));
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The export link passes the search service id and its export key as parameters to the
            // exportList route.
            section4.addUrl().setSite("FrmStockPartInit.exportList").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            // An empty value means no pending message; after showing one it is reset to "", so the
            // same notice is not shown again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Export goes through ExportExcelQueue, given the form name and the exportList route.
        return new ExportExcelQueue(this).export("FrmStockPartInit", "FrmStockPartInit.exportList");
    }

    // 保存
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        // The request body is expected to be a DataSet in JSON form under the "data" parameter.
        dataSet.setJson(getRequest().getParameter("data"));
        // With no posted rows, the reply carries only a message and the modify service is never
        // called.
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("没有需要保存的数据"));
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet ds = new DataSet();
        // Each posted row is copied into a fresh set holding only the key columns and the amount;
        // any other posted columns are dropped before the service call.
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("tb_no_", dataSet.getString("tb_no_"));
            ds.setValue("it_", dataSet.getString("it_"));
            ds.setValue("ba_code_", dataSet.getString("ba_code_"));
            ds.setValue("init_amount_", dataSet.getDouble("init_amount_"));
        }
        ServiceSign svr = FinanceServices.SvrStockPartInit.modify.callLocal(this, ds);
        // On failure the reply carries the service's message and its result is not set to true.
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else
            rm.setMessage(svr.dataOut().message());
        getResponse().getWriter().print(rm);
    }

    // 重新导入
    public IPage importInit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmStockPartInit" })) {
            // The import service is called with no input; on success the user is only told the
            // import runs in the background and that a notice will follow.
            ServiceSign svr = FinanceServices.SvrStockPartInit.importInit.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else
                buff.setValue("msg",
                    Lang.as("后台正在导入数据，完成后将会发送消息提醒您导入完成！"));
            // The redirect reloads execute, which picks up and clears the "msg" stored above.
            return new RedirectPage(this, "FrmStockPartInit");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function calls are passed straight to the base form's default dispatch.
        return super.callDefault(funcId);
    }

}
