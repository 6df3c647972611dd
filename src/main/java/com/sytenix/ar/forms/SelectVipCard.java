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
 * Member card picker: the caller's SelectVipCard buffer gives selectTitle, proirPage, selectTarget and
 * cusCode, whose cards are listed; each row links to selectTarget?cardNo=.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectVipCard extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择会员"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectVipCard")) {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            header.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectVipCard").dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = DataRow.of("SearchText_", search.dataRow().getString("SearchText_"),
                    "CusCode_", buff.getString("cusCode"));
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            String selectTarget = buff.getString("selectTarget");
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> html.print("<a href=\"%s?cardNo=%s\">%s</a>", selectTarget,
                    record.getString("Code_"), Lang.as("选择")));
            AbstractField name = new StringField(grid, Lang.as("会员姓名"), "Name_", 8);
            new StringField(grid, Lang.as("会员卡号"), "Code_", 5);
            new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
            new StringField(grid, Lang.as("客户简称"), "CusName_", 8);
            if (getClient().isPhone())
                grid.addLine().addItem(it, opera, name);
        }
        return jspPage;
    }

    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
