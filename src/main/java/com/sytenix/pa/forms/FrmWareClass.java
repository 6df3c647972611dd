/*
 * Backs the asset-record maintenance pages: a filtered list, an add form, an edit form, an Excel
 * export and a barcode PDF. Each page is routed by its method name (for example
 * "FrmWareClass.modify"). Every page reads or writes data only through the SvrWareClass finance
 * services, either with callLocal or with a LocalService. The list and edit pages each keep a
 * per-user MemoryBuffer, keyed by the user code and the page name. That buffer holds search input,
 * the class code and a one-shot "msg" value. The edit page writes "msg", redirects, and then shows
 * and clears it on the next render. The list page's export link passes the search service id and
 * export key to the export page.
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
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.other.AccCodeNotFindException;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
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
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "pa", name = "资产档案维护", group = MenuGroupEnum.基本设置)
@Description("修改资产档案,打印资产条码")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-04")
public class FrmWareClass extends CustomForm {
    /**
     * Supplies the template-configuration icon that the desktop list grid shows.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page: a search form, then the search service's rows. Phones get stacked
     * blocks; other clients get a grid. Each row links to the edit page by its ClassCode_.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产档案维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产档案维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmWareClass.append");

        // The buffer is scoped to this user and the "FrmWareClass" key. It is closed by
        // try-with-resources when the page is built, including on the early return after a failed
        // search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareClass")) {

            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareClass");
            form.buffer(buff);
            // Starts the filter at Disable_ = false, so a first visit lists only records that are
            // not voided until the user picks another status.
            form.dataRow(DataRow.of("Disable_", false));
            // Non-strict mode lets the form row carry values whose fields are not declared on this
            // form.
            form.strict(false);
            // The template id is the class name plus a suffix, giving the search form a stable id
            // for loadConfig.
            form.templateId(FrmWareClass.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("资产名称"), "WareName_").autofocus(true)));
            // The empty key is listed first as "all classes", ahead of the class-name map from
            // WareClassTool. An empty Code_ then stands for no class filter.
            form.addBlock(style.getString(Lang.as("资产类别"), "Code_").toMap("", Lang.as("所有类别"))
                    .toMap(WareClassTool.getClassNameMap(this))).fixed(form);
            // Disable_ is matched as the strings "false" and "true", while the default row set it
            // as a boolean. An empty value means every record.
            form.addBlock(style.getString(Lang.as("使用状态"), "Disable_").toMap("", Lang.as("所有记录"))
                    .toMap("false", Lang.as("未作废"))
                    .toMap("true", Lang.as("已作废")));
            // Loads saved layout first, then reads request values over the defaults, keyed by the
            // "submit" trigger.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // The whole form row, with name, class and status, is passed to the search service as
            // its filter.
            ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this, form.dataRow());
            //　查询出错则显示错误
            if (svr.isFail()) {
                // On failure only the header, toolbar help and message are shown; no list and no
                // export link are built.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get four blocks per row instead of one wide grid row. The account names are
            // the FA, CR, DR and MR name columns returned by the search.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault defaultStyle = chunk.defaultStyle();

                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(defaultStyle.getIt());
                block11.slot1(defaultStyle.getString("", "WareName_"));
                // The link is built while the chunk renders each record. It reads ClassCode_ from
                // dataOut's current position, so it relies on the renderer moving that cursor row
                // by row.
                block11.slot2(defaultStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareClass.modify");
                    url.putParam("classCode", dataOut.getString("ClassCode_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(defaultStyle.getString(Lang.as("资产类别"), "ClassName_"));
                block21.slot1(defaultStyle.getString(Lang.as("单位"), "Unit_"));
                block21.slot2(defaultStyle.getBoolean(Lang.as("是否作废"), "Disable_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(defaultStyle.getString(Lang.as("折旧类别"), "AssetType_"));
                block3.slot1(defaultStyle.getString(Lang.as("折旧方法"), "DeprecationMethod_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(defaultStyle.getString(Lang.as("固定资产科目"), "FAAccName"));
                block4.slot1(defaultStyle.getString(Lang.as("累计折旧科目"), "CrAccName"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(defaultStyle.getString(Lang.as("折旧费用科目"), "DrAccName"));
                block5.slot1(defaultStyle.getString(Lang.as("减值准备科目"), "MrAccName"));
            } else {
                // The desktop grid has its own template id, so its column layout is configured
                // separately from the search form.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut).templateId(getClass().getSimpleName() + "_execute_grid");

                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                // The trailing numbers on the columns are width units passed to the grid style;
                // the first column has none.
                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString(Lang.as("资产类别"), "ClassName_", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("资产名称"), "WareName_", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("单位"), "Unit_", 3));
                grid.addBlock(defaultStyle.getString(Lang.as("折旧类别"), "AssetType_", 3));
                grid.addBlock(defaultStyle.getString(Lang.as("折旧方法"), "DeprecationMethod_", 3));
                grid.addBlock(defaultStyle.getString(Lang.as("固定资产科目"), "FAAccName", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("累计折旧科目"), "CrAccName", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("折旧费用科目"), "DrAccName", 4));
                grid.addBlock(defaultStyle.getString(Lang.as("减值准备科目"), "MrAccName", 4));
                // Disable_ is rendered as the text "voided" or "not voided" rather than a
                // checkbox.
                grid.addBlock(defaultStyle.getBoolean(Lang.as("使用状态"), "Disable_", 3)
                        .trueText(Lang.as("已作废")).falseText(Lang.as("未作废")));
                // Same edit link as the phone view, supplied through the "url" callback so it is
                // evaluated for each rendered row.
                grid.addBlock(defaultStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareClass.modify");
                    url.putParam("classCode", dataOut.getString("ClassCode_"));
                    return url.getUrl();
                });
                // Puts the template-config icon into every grid template map under
                // "templateConfigImg".
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // Grid config is loaded after all columns are added, so saved settings apply to
                // the full column set.
                grid.loadConfig(this);
            }

            // The export link carries the search service id and its export key, letting the export
            // page repeat this exact query.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmWareClass.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());


            // Any pending "msg" in this page's buffer is shown once, then blanked so a refresh
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the Excel export to a queue under the "FrmWareClass" key. The service and exportKey
     * parameters from the list page's link identify what to export.
     */
    public IPage export() throws WorkingException {
        // 使用队列的方式导出Excel
        return new ExportExcelQueue(this).export("FrmWareClass", "FrmWareClass.export");
    }

    /**
     * Builds the add form and, when the request has "opera", saves it through the append service.
     * The four default accounts (FA, CR, DR, MR) are resolved to names so the read-only account
     * fields show both code and name.
     */
    public IPage append() throws AccCodeNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareClass", Lang.as("资产档案维护"));
        header.setPageTitle(Lang.as("新增资产档案"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增资产档案，类别及名称不允许为空！"));

        String drAccCode, crAccCode, faAccCode, mrAccCode;
        String drName = "";
        String crName = "";
        String faName = "";
        String mrName = "";
        drAccCode = WareClassDefaultDRAcc.getAccCode(this);
        crAccCode = WareClassDefaultCRAcc.getAccCode(this);
        faAccCode = WareClassDefaultFAAcc.getAccCode(this);
        mrAccCode = WareClassDefaultMRAcc.getAccCode(this);
        // The warning only covers the DR, CR and FA defaults; an empty MR default adds no warning
        // line.
        if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode) || Utils.isEmpty(faAccCode)) {
            section.addLine("<span style='color: red;'>%s</span>", Lang.as("您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！"));
        }
        // A configured code with no matching account aborts the page with AccCodeNotFindException
        // instead of showing a blank name. An empty code just keeps the name "".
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
        // The vertical form posts back to this same method, which is why the field building below
        // runs again on submit.
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmWareClass.append");
        form.setCssClass("modify");
        // Defaults go into the form's current row before fields and readAll. Posted values can
        // then replace them, while untouched fields keep the defaults.
        DataRow record = form.current();
        record.setValue("DrAccCode_", drAccCode);
        record.setValue("DrAccName", drName);
        record.setValue("CrAccCode_", crAccCode);
        record.setValue("CrAccName", crName);
        record.setValue("FAAccCode_", faAccCode);
        record.setValue("FAAccName", faName);
        record.setValue("MrAccCode_", mrAccCode);
        record.setValue("MrAccName", mrName);

        UIFooter footer = jspPage.getFooter();
        // The save button submits the form with the "append" operation through the page's
        // submitForm script.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        form.addGroup(Lang.as("基本资料"));
        OptionField assetTypeField = new OptionField(form, Lang.as("折旧类别"), "AssetType_");
        assetTypeField.copyValues(TypeSet.getAssetType());
        // AssetType_ starts at option key 1 of TypeSet.getAssetType(); a posted value overrides it
        // at readAll.
        form.current().setValue(assetTypeField.getField(), 1);

        // Asset class is chosen from the same class-name map as the list filter, but without the
        // "all classes" entry.
        new OptionField(form, Lang.as("资产类别"), "Code_").copyValues(WareClassTool.getClassNameMap(this));
        StringField col2 = new StringField(form, Lang.as("资产名称"), "WareName_");
        col2.setRequired(true).setPlaceholder(Lang.as("不允许为空！")).setShowStar(true);
        new StringField(form, Lang.as("单位"), "Unit_");
        new StringField(form, Lang.as("显示次序"), "It_");
        CodeNameField fdDeptCode = new CodeNameField(form, Lang.as("默认管理部门"), "DeptCode_");
        fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
        fdDeptCode.setDialog("showDepartmentDialog");

        form.addGroup(Lang.as("折旧方法"));
        OptionField deprecationMethodField = new OptionField(form, Lang.as("折旧方法"), "DeprecationMethod_");
        deprecationMethodField.copyValues(TypeSet.getDeprecationMethod());
        CodeNameField fdFAAccCode = new CodeNameField(form, Lang.as("固定资产科目"), "FAAccCode_");
        // Account fields are read-only and filled from the account dialog, which sets both the
        // code field and its paired name field.
        fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog").setReadonly(true);
        CodeNameField fdCrAccCode = new CodeNameField(form, Lang.as("累计折旧科目"), "CrAccCode_");
        fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        CodeNameField fdDrAccCode = new CodeNameField(form, Lang.as("折旧费用科目"), "DrAccCode_");
        fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        CodeNameField fdMrAccCode = new CodeNameField(form, Lang.as("减值准备科目"), "MrAccCode_");
        fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        DoubleField serviceLiftField = new DoubleField(form, Lang.as("预计使用期间数"), "ServiceLife_");
        // The expected-life field renders empty text when displayed, though it is marked with a
        // star as required.
        serviceLiftField.createText((record1, html) -> html.print("")).setShowStar(true);
        StringField salvagePercentField = new StringField(form, Lang.as("预计净残值率"), "SalvageValuePercent_");
        salvagePercentField.setPlaceholder(Lang.as("请输入0-1之间的小数"));
        new StringField(form, Lang.as("备注"), "Remark_");
        new DoubleField(form, Lang.as("期初减值准备"), "OriginalDecrease_");
        new DoubleField(form, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_");

        form.addGroup(Lang.as("维保信息"));
        new StringField(form, Lang.as("附属设备"), "AccessEquip_");
        new StringField(form, Lang.as("工作量单位"), "WorkUnit_");
        new StringField(form, Lang.as("经济用途"), "EconomicUse_");
        new StringField(form, Lang.as("存放地点"), "Location_");
        new DoubleField(form, Lang.as("可抵扣税额"), "Rate_");
        new StringField(form, Lang.as("制造商"), "Producer_");
        new StringField(form, Lang.as("产地"), "ProducerArea_");
        new StringField(form, Lang.as("供应商"), "Supplier_");
        new StringField(form, Lang.as("制单"), "DocumentStaff_");
        new StringField(form, Lang.as("审核"), "Verify_");


        // Overlays request values onto the prefilled row, so on submit "record" holds the user's
        // input plus any defaults not posted.
        form.readAll();

        // Only the save submit carries "opera", so a plain visit just renders the form.
        String submit = getRequest().getParameter("opera");
        if (submit != null) {
            // The same row the form displays is sent as the append input, including the account
            // name columns.
            ServiceSign svr = FinanceServices.SvrWareClass.append.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                jspPage.setMessage(Lang.as("添加成功！"));
                // After a successful save the row is emptied, so the form renders without the
                // previous input or the default accounts.
                record.clear();
            }
        }
        return jspPage;
    }

    /**
     * Loads one record by class code, shows it for editing and, on submit, saves through the
     * modify service. A successful save redirects back here with a success message kept in this
     * page's own buffer.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareClass", Lang.as("资产档案维护"));
        header.setPageTitle(Lang.as("修改"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改资产类别！"));
        section.addLine(Lang.as("预计净残值率，请输入0-1之间的两位小数"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareClass.modify")) {
            // The class code comes through the "FrmWareClass.modify" buffer. When it is empty the
            // page stops with a message and calls no service.
            String classCode = jspPage.getValue(buff, "classCode"); //接受传递过来的值
            if ("".equals(classCode)) {
                jspPage.setMessage(Lang.as("类别代码为空， 请重新进入该页面！"));
                return jspPage;
            }

            // The download service returns the stored record; its first row becomes the form's
            // record.
            ServiceSign svr = FinanceServices.SvrWareClass.download.callLocal(this,
                    DataRow.of("ClassCode_", classCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();

            // Only the DR and CR defaults are checked here, and only to show the warning; they are
            // not written into the record.
            String drAccCode, crAccCode;
            drAccCode = WareClassDefaultDRAcc.getAccCode(this);
            crAccCode = WareClassDefaultCRAcc.getAccCode(this);
            if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode)) {
                section.addLine("<span style='color: red;'>%s</span>", Lang.as("您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！"));
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmWareClass.modify");
            // The form is bound to the downloaded row, so fields show stored values and readAll
            // writes posted values into that same row.
            form.setRecord(record);

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            form.setCssClass("modify");

            form.addGroup(Lang.as("基本资料"));
            // Class is shown read-only by name; the ClassCode_ sent on save comes from the
            // buffered value set below.
            new StringField(form, Lang.as("资产类别"), "ClassName_").setReadonly(true);
            new StringField(form, Lang.as("资产名称"), "WareName_");
            new StringField(form, Lang.as("计量单位"), "Unit_");
            new StringField(form, Lang.as("存放地点"), "Location_");
            new StringField(form, Lang.as("经济用途"), "EconomicUse_");
            new StringField(form, Lang.as("产地"), "ProducerArea_");
            new StringField(form, Lang.as("供应商"), "Supplier_");
            new StringField(form, Lang.as("制造商"), "Producer_");
            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField assetTypeField = new OptionField(form, Lang.as("折旧类别"), "AssetType_");
            assetTypeField.copyValues(wareType);
            new StringField(form, Lang.as("显示次序"), "It_");
            CodeNameField fdDeptCode = new CodeNameField(form, Lang.as("默认管理部门"), "DeptCode_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setDialog("showDepartmentDialog");
            new StringField(form, Lang.as("备注"), "Remark_");
            // Shown as a single checkbox labelled "mark as voided" that edits Disable_.
            new BooleanField(form, Lang.as("属性"), "Disable_").setName(Lang.as("标识为作废"));

            form.addGroup(Lang.as("折旧方法"));
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField deprecationMethodField = new OptionField(form, Lang.as("折旧方法"), "DeprecationMethod_");
            deprecationMethodField.copyValues(deprecationMethod);
            CodeNameField fdFAAccCode = new CodeNameField(form, Lang.as("固定资产科目"), "FAAccCode_");
            fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog").setReadonly(true);
            CodeNameField fdCrAccCode = new CodeNameField(form, Lang.as("累计折旧科目"), "CrAccCode_");
            fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            CodeNameField fdDrAccCode = new CodeNameField(form, Lang.as("折旧费用科目"), "DrAccCode_");
            fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            CodeNameField fdMrAccCode = new CodeNameField(form, Lang.as("减值准备科目"), "MrAccCode_");
            fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            new DoubleField(form, Lang.as("预计使用期间数"), "ServiceLife_");
            new DoubleField(form, Lang.as("预计净残值率"), "SalvageValuePercent_");
            new DoubleField(form, Lang.as("减值准备"), "OriginalDecrease_");
            new DoubleField(form, Lang.as("累计折旧"), "OriginalDeprecationAmount_");
            new DoubleField(form, Lang.as("可抵扣税额"), "Rate_");

            form.addGroup(Lang.as("附属设备"));
            new StringField(form, Lang.as("名称"), "AccessEquip_");
            new StringField(form, Lang.as("单位"), "WorkUnit_");

            form.addGroup(Lang.as("其他"));
            new StringField(form, Lang.as("制单"), "DocumentStaff_");
            new StringField(form, Lang.as("审核"), "Verify_");

            // Posted values replace the downloaded ones in the bound row before any save.
            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // ClassCode_ is set first, then every field of the form row is copied into the
                // same head row, so the service receives the code together with the edited values.
                LocalService svr2 = new LocalService(this, FinanceServices.SvrWareClass.modify.id());
                svr2.dataIn().head().setValue("ClassCode_", classCode);
                svr2.dataIn().head().copyValues(form.current());
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // The success text goes into the buffer because the redirect discards this page
                // object; the next render of this page shows it.
                buff.setValue("msg", Lang.as("保存成功！"));
                // Redirecting after a save means a browser refresh re-requests the page instead of
                // posting the form again.
                return new RedirectPage(this, "FrmWareClass.modify?code=" + classCode);
            }

            // The barcode link opens in a new window and passes the current class code to
            // printPDF.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmWareClass.printPDF").setName(Lang.as("打印资产条码"))
                    .putParam("classCode", classCode)
                    .setTarget("_blank");

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            // Shows the buffered message once, such as the one stored before the redirect, then
            // blanks it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Writes the barcode PDF straight to the response, so nothing is returned. The class code is
     * read only from the request parameter. A failed barcode-data call is raised as
     * WorkingException before any PDF output starts.
     */
    public void printPDF() throws IOException, DocumentException, WorkingException {
        String classCode = getRequest().getParameter("classCode");
        ServiceSign svr = FinanceServices.SvrWareClass.getBarCodeData.callLocal(this, DataRow.of("ClassCode_", classCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();

        ExportPdf export = new ExportPdf(this, getResponse());
        // The "WareBarcodeTemplate" template lays out the barcode rows; the service's data set is
        // attached before export writes the document.
        export.setTemplateId("WareBarcodeTemplate");
        export.getTemplate().setDataSet(dataOut);
        export.export();
    }

    /**
     * Routes every function code to the default dispatcher, which maps names such as "append" or
     * "modify" to this form's methods.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
