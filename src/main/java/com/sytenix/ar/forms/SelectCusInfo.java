package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

/**
 * Customer picker: the caller's SelectCusInfo buffer gives selectTitle, proirPage, selectTarget and
 * salesMode (-2: every customer, else only the customers of that sales mode); each row links to
 * selectTarget?code=.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectCusInfo extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择客户"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            header.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectCusInfo").dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = DataRow.of("SearchText_", search.dataRow().getString("SearchText_"));
            String salesMode = buff.getString("salesMode");
            if (!"".equals(salesMode) && !"-2".equals(salesMode))
                headIn.setValue("SalesMode_", Integer.parseInt(salesMode));
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            String selectTarget = buff.getString("selectTarget");
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> html.print("<a href=\"%s?code=%s\">%s</a>", selectTarget,
                    record.getString("Code_"), Lang.as("选择")));
            AbstractField name = new StringField(grid, Lang.as("客户简称"), "ShortName_", 8);
            new StringField(grid, Lang.as("客户代码"), "Code_", 5);
            new StringField(grid, Lang.as("客户全称"), "Name_", 12);
            if (getClient().isPhone())
                grid.addLine().addItem(it, opera, name);
        }
        // The refusal FrmCollectionRegister.append left on returning here is shown once and then blanked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCollectionRegister.selectFast")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
