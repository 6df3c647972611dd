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
 * Customer complaint picker: the caller's SelectTranKS buffer gives selectTitle, proirPage, tb and cusCode,
 * whose complaints not yet handled are listed; each pick is sent to TFrmPaid<tb>.ksAppendBody?tbNo=, which adds
 * it to the document being edited and answers a message.
 */
@Permission("users")
@Component
@Scope("prototype")
public class SelectTranKS extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择要导入的客诉单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectTranKS")) {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            header.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectTranKS").dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = DataRow.of("SearchText_", search.dataRow().getString("SearchText_"),
                    "cus_code_", buff.getString("cusCode"));
            ServiceSign svr = CrmServices.SvrTranKS.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // the pick is added by ksAppendBody of the caller's document type, which answers its message as JSON
            String selectTarget = String.format("TFrmPaid%s.ksAppendBody", buff.getString("tb"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> html.print(
                    "<a href=\"javascript:postData('%s?tbNo=%s', {}, function (data) { showResult({message: data.msg}); })\">%s</a>",
                    selectTarget, record.getString("tb_no_"), Lang.as("选择")));
            AbstractField name = new StringField(grid, Lang.as("客诉单号"), "tb_no_", 6);
            new StringField(grid, Lang.as("销售单号"), "src_no_", 6);
            new StringField(grid, Lang.as("商品编号"), "part_code_", 6);
            new StringField(grid, Lang.as("原因"), "cause_", 6);
            new StringField(grid, Lang.as("备注"), "remark_", 10);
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
