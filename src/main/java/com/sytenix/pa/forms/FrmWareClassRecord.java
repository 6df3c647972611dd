/*
 * Runs the web page that maintains asset categories, each linked to a fixed-asset, an
 * accumulated-depreciation, a depreciation-expense and an impairment account. execute lists
 * categories through the search service and lays them out as blocks on phones or as a grid
 * elsewhere. append pre-fills a new-category form with the company's default account codes and
 * their names, and sends it to the append service once the opera parameter is present. modify
 * loads one category by its code, sends edits to the modify service and then redirects back to
 * itself. execute and modify open the same per-user memory buffer for this form, and a message
 * modify stores there under "msg" is shown once by the next page and then cleared.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.sytenix.accounting.entity.WareClassRecordEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.other.AccCodeNotFindException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.WareClassDefaultCRAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultDRAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultFAAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultMRAcc;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance of this form for each lookup instead of
 * sharing one singleton across requests.
 */
@Webform(module = "pa", name = "资产类别维护", group = MenuGroupEnum.基本设置)
@Description("维护资产类别及对应的固定资产科目、累计折旧科目、减值准备科目")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-04")
public class FrmWareClassRecord extends CustomForm {

    /**
     * Supplies the template-configuration icon that execute puts into each grid template.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the search form, calls the search service with its values and renders the result set,
     * then shows any pending message left in the shared buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产类别维护"));
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // The footer button opens the append page.
        footer.addButton(Lang.as("增加"), "FrmWareClassRecord.append");
        // The buffer is closed when this block ends, including on the early return after a failed
        // search, so everything that touches it happens inside the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareClassRecord")) {
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareClassRecord");
            form.buffer(buff);
            // Seeds Used_ with 1 as the initial status filter; values read from the request
            // afterwards can replace it.
            form.dataRow(DataRow.of("Used_", 1));
            form.strict(false);
            form.templateId(FrmWareClassRecord.class.getSimpleName() + "_execute_search");
            // 添加搜索字段
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("名称"), "ClassName_")
                    .autofocus(true)));
            // The status choices come from the entity's usage enum, and _addAll adds an extra
            // entry that does not filter by status.
            form.addBlock(style.getNumber(Lang.as("使用状态"), "Used_")
                    .toList(WareClassRecordEntity.WareClassRecordUsedEnum.values())).option("_addAll", "true");
            form.loadConfig(this);
            // 读取请求参数
            form.readAll(this.getRequest(), "submit");
            // On failure the page returns with only the service message and no list, and a pending
            // buffer message is left for a later visit.
            ServiceSign svr = FinanceServices.SvrWareClassRecord.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                DataSet ds = svr.dataOut();
                // Phones get stacked blocks per record; other clients get a configurable grid with
                // the same four account-name columns.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(ds).strict(false);
                    // 显示字段
                    SsrBlockStyleDefault defaultStyle = chunk.defaultStyle();
                    {
                        // 序号、类别名称、操作
                        VuiBlock310101 block11 = new VuiBlock310101(chunk);
                        block11.slot0(defaultStyle.getIt());
                        block11.slot1(defaultStyle.getString("", "ClassName_"));
                        // The supplier runs while each record is rendered, so ds.getString reads
                        // the Code_ of the row being drawn and each link points at that row's
                        // modify page.
                        block11.slot2(defaultStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmWareClassRecord.modify");
                            url.putParam("code", ds.getString("Code_"));
                            return url.getUrl();
                        }));
                        // 两列等分
                        VuiBlock2201 block2 = new VuiBlock2201(chunk);
                        block2.slot0(defaultStyle.getString(Lang.as("固定资产科目"), "FAAccName"));
                        block2.slot1(defaultStyle.getString(Lang.as("累计折旧科目"), "CrAccName"));
                        // 两列等分
                        VuiBlock2201 block3 = new VuiBlock2201(chunk);
                        block3.slot0(defaultStyle.getString(Lang.as("折旧费用科目"), "DrAccName"));
                        block3.slot1(defaultStyle.getString(Lang.as("减值准备科目"), "MrAccName"));
                    }
                } else {
                    VuiGrid grid = new VuiGrid(jspPage.getContent());
                    // The template id comes from the class name, here giving
                    // "FrmWareClassRecord_execute_grid", and keys the saved column layout that
                    // loadConfig applies below.
                    grid.dataSet(ds).templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                    // grid 展示
                    SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                    grid.addBlock(defaultStyle.getIt());
                    grid.addBlock(defaultStyle.getString(Lang.as("资产类别"), "ClassName_", 4));
                    grid.addBlock(defaultStyle.getString(Lang.as("固定资产科目"), "FAAccName", 4));
                    grid.addBlock(defaultStyle.getString(Lang.as("累计折旧科目"), "CrAccName", 4));
                    grid.addBlock(defaultStyle.getString(Lang.as("折旧费用科目"), "DrAccName", 4));
                    grid.addBlock(defaultStyle.getString(Lang.as("减值准备科目"), "MrAccName", 4));
                    // Builds each row's modify link from that row's Code_, the same way as the
                    // phone layout.
                    grid.addBlock(defaultStyle.getOpera(2)).onCallback("url", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmWareClassRecord.modify");
                        url.putParam("code", ds.getString("Code_"));
                        return url.getUrl();
                    });
                    //加载配置
                    grid.template().forEach(t -> {
                        // Each grid template gets the icon under "templateConfigImg" before the
                        // saved configuration is loaded.
                        t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig());
                    });
                    grid.loadConfig(this);
                }
            }
            // A non-empty message is shown once and then blanked in the buffer, so a refresh does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows a blank category form pre-filled with default accounts and, when the request carries
     * opera, sends it to the append service.
     */
    public IPage append() throws AccCodeNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareClassRecord", Lang.as("资产类别维护"));
        header.setPageTitle(Lang.as("新增资产类别"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增资产类别，类别及名称不允许为空！"));
        // The four defaults are company-level options; any of them may be empty when the company
        // has not set it.
        String drAccCode = WareClassDefaultDRAcc.getAccCode(this);
        String crAccCode = WareClassDefaultCRAcc.getAccCode(this);
        String faAccCode = WareClassDefaultFAAcc.getAccCode(this);
        String mrAccCode = WareClassDefaultMRAcc.getAccCode(this);
        String drName = "";
        String crName = "";
        String faName = "";
        String mrName = "";
        // The warning checks only the depreciation-expense, accumulated-depreciation and
        // fixed-asset defaults; an empty impairment default alone does not raise it.
        if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode) || Utils.isEmpty(faAccCode)) {
            section.addLine("<span style='color: red;'>%s</span>", Lang.as("您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！"));
        }
        // Each non-empty default code must exist as an Acctype2 account. If one does not,
        // AccCodeNotFindException leaves append and the page is not built. An empty code keeps its
        // name as "".
        if (!Utils.isEmpty(drAccCode)) {
            Acctype2Entity drAcc = EntityQuery.findOne(this, Acctype2Entity.class, drAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(drAccCode));
            drName = drAcc.getName_();
        }
        if (!Utils.isEmpty(crAccCode)) {
            Acctype2Entity crAcc = EntityQuery.findOne(this, Acctype2Entity.class, crAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(crAccCode));
            crName = crAcc.getName_();
        }
        if (!Utils.isEmpty(faAccCode)) {
            Acctype2Entity faAcc = EntityQuery.findOne(this, Acctype2Entity.class, faAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(faAccCode));
            faName = faAcc.getName_();
        }
        if (!Utils.isEmpty(mrAccCode)) {
            Acctype2Entity mrAcc = EntityQuery.findOne(this, Acctype2Entity.class, mrAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(mrAccCode));
            mrName = mrAcc.getName_();
        }
        //创建表单
        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmWareClassRecord.append");
        // The defaults go into the current record before the fields are created and read, so the
        // form starts out showing them.
        DataRow record = form1.current();
        record.setValue("DrAccCode_", drAccCode);
        record.setValue("DrAccName", drName);
        record.setValue("CrAccCode_", crAccCode);
        record.setValue("CrAccName", crName);
        record.setValue("FAAccCode_", faAccCode);
        record.setValue("FAAccName", faName);
        record.setValue("MrAccCode_", mrAccCode);
        record.setValue("MrAccName", mrName);
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // The save button calls the page script submitForm with this form's id and 'append'; the
        // opera check below is what tells a submission apart from a first visit.
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','append')", form1.getId()));
        StringField col1 = new StringField(form1, Lang.as("资产类别"), "ClassName_");
        // Only the category name is marked required here; the account fields can still be empty
        // when the defaults are empty.
        col1.setRequired(true).setPlaceholder(Lang.as("不允许为空！")).setShowStar(true);
        CodeNameField fdFAAccCode = new CodeNameField(form1, Lang.as("固定资产科目"), "FAAccCode_");
        // The account code can't be typed and is picked through the account dialog; the matching
        // name field shows its name.
        fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog").setReadonly(true);
        CodeNameField fdCrAccCode = new CodeNameField(form1, Lang.as("累计折旧科目"), "CrAccCode_");
        fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        CodeNameField fdDrAccCode = new CodeNameField(form1, Lang.as("折旧费用科目"), "DrAccCode_");
        fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        CodeNameField fdMrAccCode = new CodeNameField(form1, Lang.as("减值准备科目"), "MrAccCode_");
        fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        new StringField(form1, Lang.as("备注"), "Remark_");
        form1.readAll();
        // A null opera means a first visit, so no service call is made; any non-null value, even
        // an empty one, triggers the append.
        String submit = this.getRequest().getParameter("opera");
        // 判断是否提交数据
        if (submit != null) {
            ServiceSign svr = FinanceServices.SvrWareClassRecord.append.callLocal(this, form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                // After a successful append the page stays where it is with the entered values and
                // a success message, without redirecting.
                jspPage.setMessage(Lang.as("添加成功！"));
            }
        }
        return jspPage;
    }

    /**
     * Loads a category by the code request parameter, edits it, and after a successful save
     * redirects to itself so the success message shows once.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareClassRecord", Lang.as("资产类别维护"));
        header.setPageTitle(Lang.as("修改"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        //介绍
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改当前分类"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareClassRecord")) {
            String code = this.getRequest().getParameter("code");
            // Only an empty string is rejected here; a missing parameter is null and goes on to
            // the download service unchanged.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("资产类别代码不允许为空！"));
                return jspPage;
            }
            ServiceSign svr = FinanceServices.SvrWareClassRecord.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            //创建表单
            UIFormVertical form = jspPage.createForm();
            // The form is bound to the downloaded record first, so readAll below lays any
            // submitted values over the stored ones.
            form.setRecord(ds.current());
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));
            StringField col1 = new StringField(form, Lang.as("资产类别"), "ClassName_");
            col1.setRequired(true).setPlaceholder(Lang.as("不允许为空")).setShowStar(true);
            CodeNameField fdFAAccCode = new CodeNameField(form, Lang.as("固定资产科目"), "FAAccCode_");
            fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog").setReadonly(true);
            CodeNameField fdCrAccCode = new CodeNameField(form, Lang.as("累计折旧科目"), "CrAccCode_");
            fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            CodeNameField fdDrAccCode = new CodeNameField(form, Lang.as("折旧费用科目"), "DrAccCode_");
            fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            CodeNameField fdMrAccCode = new CodeNameField(form, Lang.as("减值准备科目"), "MrAccCode_");
            fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_");
            // Unlike append, modify lets the usage status be changed, with choices taken from the
            // same enum the list filter uses.
            new OptionField(form, Lang.as("使用状态"), "Used_")
                    .copyValues(WareClassRecordEntity.WareClassRecordUsedEnum.values()).setReadonly(false);
            form.readAll();
            // 判断是否提交数据
            String submit = this.getRequest().getParameter("opera");
            // Here an empty opera counts as no submission, unlike append, which only checks for
            // null.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr2 = FinanceServices.SvrWareClassRecord.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                // The message must be written before the redirect returns, while the buffer is
                // still open. The reloaded modify page, or a later visit to the list, reads it and
                // clears it.
                buff.setValue("msg", Lang.as("资产大类修改成功"));
                // Redirecting with the same code reloads the saved record through a plain request,
                // so a browser refresh does not post the edit again.
                return new RedirectPage(this, "FrmWareClassRecord.modify").put("code", code);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes every function id on to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
