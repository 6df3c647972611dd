/*
 * Web form for switching each business module's link to the general ledger on or off. execute
 * reads search filters, calls SvrAcBusiness.search and renders the modules as phone cards or a PC
 * grid, each row linking to modify with its module code. modify loads that one module into an edit
 * form; on save it calls SvrAcBusiness.modify, stores the result text in the per-user buffer and
 * redirects to the list. execute then shows that text once and clears it. Both pages open the
 * buffer with the same key, user code plus "FrmAcBusiness", which is how the message passes
 * between them.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "分类账授控设置", group = MenuGroupEnum.基本设置)
@Submenu(order = 12, subname = "分类账授控", parent = "FrmTAccBase")
@Description("分类账授控设置")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
public class FrmAcBusiness extends CustomForm {

    public IPage execute() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 显示帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("开启业务模组管控：业务单据数据进入总账系统"));

        // The key must stay identical to the one in modify, or save messages would never reach the
        // list. Try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmAcBusiness"})) {
            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmAcBusiness").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // On phones the status filter starts hidden; on PC it can be shown. The two template
            // ids keep the phone and PC search layouts apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) { // 只有PC显示
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // An empty value means all modules, "1" open and "0" closed; the choice travels to the
            // service in the search row.
            search.addBlock(
                    style.getString(Lang.as("状态"), "enable_"
                    ).toMap("", Lang.as("所有")
                    ).toMap("1", Lang.as("开")
                    ).toMap("0", Lang.as("关"))
            ).display(display);
            search.loadConfig(this);
            // Fills search.dataRow() from the request, and that row is the filter sent to the
            // service below.
            search.readAll(getRequest(), "submit", "search");

            // On failure the page shows only the service message and no list.
            ServiceSign svr = FinanceServices.SvrAcBusiness.search.callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 显示数据表格或清单
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt()
                );
                // The link is built from dataOut's current record when the lambda runs, giving a
                // URL such as FrmAcBusiness.modify?module_code_=<that code>.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcBusiness.modify");
                    url.putParam("module_code_", dataOut.getString("module_code_"));
                    return url.getUrl();
                }));
                
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("模组代码"), "module_code_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("模组名称"), "module_name_"));
                
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The labels are matched by position, so enable_ 0 shows 关 and 1 shows 开.
                block3.slot0(chunkStyle.getRowNumber(Lang.as("总账"), "enable_"
                ).toList(new String[]{Lang.as("关"), Lang.as("开")}));
                block3.slot1(chunkStyle.getRowString(Lang.as("启用年月"), "enable_ym_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, Lang.as("序"), "order_", 4); // 序号
                new StringField(grid, Lang.as("模组代码"), "module_code_", 4);
                new StringField(grid, Lang.as("模组名称"), "module_name_", 4);

                RadioField enable = new RadioField(grid, Lang.as("总账"), "enable_", 1);
                // Same position mapping as the phone view: 0 is 关 and 1 is 开.
                enable.add(new String[]{Lang.as("关"), Lang.as("开")});

                new StringField(grid, Lang.as("启用年月"), "enable_ym_", 4);
                OperaField operation = new OperaField(grid, Lang.as("操作"), 2);
                operation.setShortName("");
                // Each grid row links to the edit page and passes its own module code.
                operation.createUrl((ds, url) -> {
                    url.setSite("FrmAcBusiness.modify");
                    url.putParam("module_code_", ds.getString("module_code_"));
                });
            }
            // 显示信息提示
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared once shown, so a reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The same handler both shows the edit form and processes its save; the presence of the opera
     * request parameter decides which.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 读取并设置表头内容
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 显示帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改业务模组是否与总账连接"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmAcBusiness"})) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAcBusiness.modify");
            search.setId("FrmAcBusiness");
            String code = getRequest().getParameter("module_code_");

            // Reuses the list search service, filtered by the module code taken from the request.
            // The form is bound to the current record of the result.
            ServiceSign svr = FinanceServices.SvrAcBusiness.search.callLocal(header, DataRow.of("module_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            search.setRecord(svr.dataOut().current());
            
            StringField s1 = new StringField(search, Lang.as("模组代码"), "module_code_");
            // The module code identifies the record sent to the modify service, so users cannot
            // edit it.
            s1.setReadonly(true);
            new StringField(search, Lang.as("模组名称"), "module_name_");
            OptionField optionField= new OptionField(search, Lang.as("状态"), "enable_", 5);

            // In this form the option values are the strings "true" and "false", not the 0/1 used
            // by the list views.
            optionField.put("true",Lang.as("开"));
            optionField.put("false",Lang.as("关"));
            // Overlays posted values on the loaded record, so on save current() holds the user's
            // edits.
            search.readAll();
            // 底部按钮生成，点保存时再更新资料回数据库
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'modify')", search.getId()));

            // 保存数据，重定向回列表页面
            String submit = getRequest().getParameter("opera");
            // On save the outcome text goes into the buffer and the browser is redirected to the
            // list, which shows it. The form is not redrawn here.
            if (submit != null && !"".equals(submit)) {
                DataRow current = search.current();
                
                ServiceSign modify = FinanceServices.SvrAcBusiness.modify.callLocal(this, current);
                if (modify.isFail()) {
                    buff.setValue("msg", modify.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }
                return new RedirectPage(this, "FrmAcBusiness");
            }
            // 显示信息提示
            String msg = jspPage.getValue(buff, "msg");
            // Shows any message still left in the buffer when the form is merely displayed, then
            // clears it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes every function code to the parent's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
