/*
 * Shows a page of items with their opening date, stock, unit price and amount, lets the user edit
 * price and amount in the grid, and saves or imports opening costs through the finance charge
 * services. A per-user memory buffer, keyed by user code and form name, holds both the search
 * values and a one-shot "msg". export stores its outcome message there and redirects back to this
 * form, and execute shows that message once and then clears it. saveData is not a page: it replies
 * to a script call with a ResultMessage written straight to the response.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope gives each request its own form instance, so per-request state is never shared.
 */
@Webform(module = "FrmChargeManage", name = "物品期初成本表", group = MenuGroupEnum.管理报表)
@Permission("acc.report.office")
@Component
@Scope("prototype")
public class FrmChargeInitCost extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("物品期初成本表"));

        UIFooter footer = jspPage.getFooter();
        // "导入" points to the export method below; "保存" runs the page script's updateData with
        // saveData as the target.
        footer.addButton(Lang.as("导入"), "FrmChargeInitCost.export");
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmChargeInitCost.saveData')");

        // The same key is opened in export, which is how export's message reaches this page after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmChargeInitCost" })) {
            // 綁定JS文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/FrmChargeInitCost.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmChargeInitCost");
            new StringField(search, Lang.as("商品搜索"), "DescSpec");
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "maxRecord");
            // Sets a default load limit of 500 before the search values are read.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new BooleanField(search, Lang.as("单价不为0"), "inup_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 读取查询条件
            search.readAll();
            // 调用获取数据
            ServiceSign svr = FinanceServices.SvrChargeInfo.searchInitCost.callLocal(this, search.current());
            // On failure the page holds only the error and no grid, and any pending "msg" stays in
            // the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 输出结果集
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, Lang.as("期初日期"), "tb_date_");

            StringField col2 = new StringField(grid, Lang.as("名称"), "desc_", 5);
            StringField col3 = new StringField(grid, Lang.as("规格"), "spec_", 5);
            DoubleField col5 = new DoubleField(grid, Lang.as("期初库存"), "stock_", 5);

            DoubleField col6 = new DoubleField(grid, Lang.as("期初单价"), "inup_", 5);
            // Unit price and amount are the only editable columns, and each edit calls the page
            // script's onGridEdit().
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);

            DoubleField col7 = new DoubleField(grid, Lang.as("期初金额"), "amount_", 5);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(false);

            // The multi-line card layout is built only for phones; other clients get the plain
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] { it, col2 });
                grid.addLine().addItem(new AbstractField[] { col1, col3 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col5, col6 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col7 }).setTable(true);
            }
            // Shows the message left by export once, then blanks it so a later reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        // An empty or missing data set gets an immediate reply whose result is not set to true.
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("没有需要保存的数据"));
            getResponse().getWriter().print(rm);
            return;
        }

        DataSet ds = new DataSet();
        // Copies only name, spec and unit price into a new data set, so no other column from the
        // posted rows reaches saveInitCost.
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("desc_", dataSet.getString("desc_"));
            ds.setValue("spec_", dataSet.getString("spec_"));
            ds.setValue("inup_", dataSet.getDouble("inup_"));
        }

        ServiceSign svr = FinanceServices.SvrChargeInfo.saveInitCost.callLocal(this, ds);
        // On success result is true with a fixed text; on failure the service's own message is
        // returned.
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.dataOut().message());
        }

        getResponse().getWriter().print(rm);
    }

    public IPage export() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmChargeInitCost" })) {
            // Runs with no input data set; the import works entirely on the service side.
            ServiceSign svr = FinanceServices.SvrChargeInfo.exportInitCost.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("导入成功"));
            }
            // Redirects whether or not the import failed, because the outcome travels through the
            // buffer rather than this response.
            return new RedirectPage(this, "FrmChargeInitCost");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands function dispatch to the base class default.
        return super.callDefault(funcId);
    }
}
