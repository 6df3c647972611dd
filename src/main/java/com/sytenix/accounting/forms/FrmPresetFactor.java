/*
 * Serves the web pages for maintaining preset accounts and the factor values that map each preset
 * to a target account. execute lists preset rows through the SvrPresetFactor.search service.
 * append and modify create, edit or delete one preset row and its factor flags. setUpfactor lists
 * the factor rows of one preset, factorAppend and factorModify edit one such row, and
 * appendSuceesion adds rows in bulk from inventory classes. The boolean factor_*_ flags on the
 * preset row decide which columns and inputs show on every page after it. Results travel between
 * pages as a one-shot "msg" value kept in per-user MemoryBuffer entries: one page writes it before
 * a redirect, and the target page shows it and then blanks it.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form under module TAcc and as a submenu of FrmTAccBase, and guarded by the
 * acc.base.manage permission. Prototype scope gives each request its own instance, so the injected
 * configs are the only state the methods share; everything else is passed through request
 * parameters and MemoryBuffer entries.
 */
@Webform(module = "TAcc", name = "预设科目影响因素", group = MenuGroupEnum.基本设置)
@Submenu(order = 14, subname = "科目影响因素", parent = "FrmTAccBase")
@Description("预设科目影响因素")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-12")
public class FrmPresetFactor extends CustomForm {
    /**
     * Supplies the image URL that the list pages print in place of a true factor flag; a false
     * flag prints nothing, so the cell stays empty.
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Supplies the industry code that MyConfig.getOriginal maps to an Original value. When that
     * value is Original.FPL, execute, append and modify add the factor_car_ and factor_payee_
     * columns or checkboxes; otherwise those two flags never appear on those three pages.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Builds the preset list page. It reads the search form, calls SvrPresetFactor.search and then
     * renders the rows either as phone chunks or as a desktop grid, followed by any pending
     * one-shot message. A failed search returns the page with only the error message and no list
     * or add button.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        final UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("预设科目影响因素"));
        // This buffer entry is keyed by user and "FrmPresetFactor". append and the delete branch
        // of modify write "msg" into the same entry, which is how their success text reaches this
        // list after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the search form to the buffer and to a fresh DataRow makes that row the
            // filter passed to the service below. Fields absent from the request simply stay unset
            // in the row.
            search.buffer(buff).action("FrmPresetFactor").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Adds one code-and-name picker that fills preset_code_ and preset_name_ from the
            // showAccountWindowDialog dialog. It is the only filter this page offers.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName(Lang.as("预设科目"), "preset_code_", "showAccountWindowDialog").field("preset_code_,preset_name_")));
            // The template id is the class simple name plus a suffix, giving
            // "FrmPresetFactor_execute_search". loadConfig then applies any stored layout for that
            // id.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.loadConfig(this);
            // readAll must run before the service call, because it copies the submitted filter
            // values into search.dataRow(), which is the row sent as the query.
            search.readAll(this.getRequest(), "submit", "submit");
            // The page header serves as the calling handle here, while the other methods pass this
            // form. A failure stops rendering at once, so neither the add button nor any rows are
            // built.
            ServiceSign svr = FinanceServices.SvrPresetFactor.search.callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIFooter footer = jspPage.getFooter();
            // The add button links straight to the append page. That page returns here through a
            // redirect carrying the "msg" buffer value.
            footer.addButton(Lang.as("增加"), "FrmPresetFactor.append");

            // Phones get stacked chunk blocks; other clients get a grid with one column per factor
            // flag.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // block1 shows the row counter, block2 the preset code and name, and blocks 3 to 5
                // seven of the factor flags as tick-or-blank cells.
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getIt());
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("预设科目代码"), "preset_code_"));
                block2.slot1(chunkStyle.getString(Lang.as("预设科目名称"), "preset_name_"));

                VuiBlock3101 block3 = new VuiBlock3101(chunk);
                // Each supplier lambda reads the flag from dataOut, that is, from whatever row the
                // DataSet is positioned on when the chunk renders it. A true flag yields an img
                // tag with the configured image; a false flag yields an empty string.
                block3.slot0(chunkCommonStyle.getCustomRowString(Lang.as("单别"), "factor_tb_",
                        () ->
                                dataOut.getBoolean("factor_tb_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));
                block3.slot1(chunkCommonStyle.getCustomRowString(Lang.as("存货分类"), "factor_class_",
                        () ->
                                dataOut.getBoolean("factor_class_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));
                block3.slot2(chunkCommonStyle.getCustomRowString(Lang.as("银行"), "factor_bank_",
                        () ->
                                dataOut.getBoolean("factor_bank_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));

                VuiBlock3101 block4 = new VuiBlock3101(chunk);
                block4.slot0(chunkCommonStyle.getCustomRowString(Lang.as("客户"), "factor_cus_",
                        () ->
                                dataOut.getBoolean("factor_cus_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));
                block4.slot1(chunkCommonStyle.getCustomRowString(Lang.as("部门"), "factor_dept_",
                        () ->
                                dataOut.getBoolean("factor_dept_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));
                block4.slot2(chunkCommonStyle.getCustomRowString(Lang.as("供应商"), "factor_sup_",
                        () ->
                                dataOut.getBoolean("factor_sup_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));

                // The last chunk line holds a single slot, the factor_receive_ flag, because
                // VuiBlock1101 takes only slot0.
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkCommonStyle.getCustomRowString(Lang.as("收发类别"), "factor_receive_",
                        () ->
                                dataOut.getBoolean("factor_receive_") ?
                                        String.format("<img src='%s' style='width:2rem;object-fit: contain;margin-top: -0.25rem;'/>",
                                                imageConfig.DuiGou())
                                        : ""
                ));

            } else {
                // Desktop layout: the grid binds directly to the service result. Every flag column
                // replaces its default text through createText, so false flags render as empty
                // cells.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("预设科目代码"), "preset_code_", 4);
                new StringField(grid, Lang.as("预设科目名称"), "preset_name_", 4);
                // factor_tb_ uses a StringField while the other flags use BooleanField. In both
                // cases createText decides the output, printing the image only when row.getBoolean
                // returns true.
                StringField factorTb = new StringField(grid, Lang.as("单别"), "factor_tb_", 4);
                factorTb.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_tb_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorClass = new BooleanField(grid, Lang.as("存货分类"), "factor_class_", 4);
                factorClass.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_class_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorBank = new BooleanField(grid, Lang.as("银行"), "factor_bank_", 4);
                factorBank.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_bank_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorCus = new BooleanField(grid, Lang.as("客户"), "factor_cus_", 4);
                factorCus.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_cus_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorDept = new BooleanField(grid, Lang.as("部门"), "factor_dept_", 4);
                factorDept.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_dept_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorSup = new BooleanField(grid, Lang.as("供应商"), "factor_sup_", 4);
                factorSup.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_sup_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorReceive = new BooleanField(grid, Lang.as("收发类别"), "factor_receive_", 4);
                factorReceive.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_receive_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField costReceive = new BooleanField(grid, Lang.as("成本要素"), "factor_cost_", 4);
                costReceive.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_cost_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                BooleanField factorSupGroup = new BooleanField(grid, Lang.as("供应商分组"), "factor_sup_group_", 4);
                factorSupGroup.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_sup_group_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });
                // Only for the FPL industry are the factor_car_ and factor_payee_ columns
                // inserted. They sit between factor_sup_group_ and factor_charge_type_, so in that
                // industry the charge-type column moves two places to the right.
                if(MyConfig.getOriginal(this.serverConfig.getIndustry()) == Original.FPL) {
                    BooleanField factorCar = new BooleanField(grid, Lang.as("车辆类型"), "factor_car_", 4);
                    factorCar.setAlign("center").createText((row, html)
                            -> {
                        if (row.getBoolean("factor_car_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                        }
                    });
                    BooleanField factorPayee = new BooleanField(grid, Lang.as("收款人"), "factor_payee_", 4);
                    factorPayee.setAlign("center").createText((row, html)
                            -> {
                        if (row.getBoolean("factor_payee_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                        }
                    });
                }
                BooleanField factorChargeType = new BooleanField(grid, Lang.as("费用类别"), "factor_charge_type_", 4);
                factorChargeType.setAlign("center").createText((row, html)
                        -> {
                    if (row.getBoolean("factor_charge_type_")) {
                        html.print("<img src='%s' style='width:2rem;'/>", imageConfig.DuiGou());
                    }
                });

                // The operation column links each row to FrmPresetFactor.modify, carrying the
                // row's preset_code_ as the only parameter.
                OperaField operation = new OperaField(grid, Lang.as("操作"), 2);
                operation.setShortName("").createUrl((ds, url) ->
                {
                    url.setSite("FrmPresetFactor.modify");
                    url.putParam("preset_code_", ds.getString("preset_code_"));
                });
            }

            // One-shot message: an entry written by append or by the delete branch of modify is
            // shown once and then overwritten with "". A reload therefore does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the form for a new preset row and, when the request carries a non-empty opera
     * parameter, saves it. On success it leaves a message for the list page and redirects there.
     * On failure it re-renders the form with the service's message.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPresetFactor", Lang.as("预设科目影响因素"));
        header.setPageTitle(Lang.as("增加"));
        // Same buffer entry as execute, so the "msg" written below appears on the list page after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmPresetFactor.append");
            search.setId("FrmPresetFactor");
            // The picker fills preset_code_, and its name part goes to acc_name_. The separate
            // preset_name_ text field that follows is what supplies the stored name.
            new CodeNameField(search, Lang.as("预设科目"), "preset_code_").setNameField("acc_name_")
                    .setDialog("showAccountWindowDialog");
            new StringField(search, Lang.as("预设科目名称"), "preset_name_");
            new BooleanField(search, Lang.as("单别"), "factor_tb_");
            new BooleanField(search, Lang.as("存货分类"), "factor_class_");
            new BooleanField(search, Lang.as("银行"), "factor_bank_");
            new BooleanField(search, Lang.as("客户"), "factor_cus_");
            new BooleanField(search, Lang.as("部门"), "factor_dept_");
            new BooleanField(search, Lang.as("供应商"), "factor_sup_");
            new BooleanField(search, Lang.as("收发类别"), "factor_receive_");
            new BooleanField(search, Lang.as("成本要素"), "factor_cost_");
            new BooleanField(search, Lang.as("供应商分组"), "factor_sup_group_");
            // Same industry test as in execute: factor_car_ and factor_payee_ checkboxes appear
            // only for Original.FPL. In other industries those flags are not posted from this
            // form.
            if (MyConfig.getOriginal(this.serverConfig.getIndustry()) == Original.FPL) {
                new BooleanField(search, Lang.as("车辆类型"), "factor_car_");
                new BooleanField(search, Lang.as("收款人"), "factor_payee_");
            }
            new BooleanField(search, Lang.as("费用类别"), "factor_charge_type_");
            // readAll copies the posted values into the form record. search.current() therefore
            // carries the user's entries when the save runs below.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            // A missing or empty opera parameter means a plain visit, so the page returns the
            // blank form without calling any service.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The whole form record goes to SvrPresetFactor.append. Any validation, such as a
            // duplicate preset code, is left to the service, and its failure message is shown on
            // this same page.
            ServiceSign svr = FinanceServices.SvrPresetFactor.append.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            buff.setValue("msg", Lang.as("添加成功！"));
            // The redirect goes to the list, whose execute reads and clears the message just
            // stored.
            return new RedirectPage(this, "FrmPresetFactor");
        }
    }

    /**
     * Edits or deletes one preset row identified by the preset_code_ request parameter. It always
     * reloads the row first, then applies the posted opera action ("modify" or "delete"), and
     * otherwise renders the form with any pending message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPresetFactor", Lang.as("预设科目影响因素"));
        header.setPageTitle(Lang.as("修改"));
        // Two buffer entries are open together. buff belongs to this page and carries the save
        // message across the redirect back here. listBuff is the list page's entry, so the delete
        // message shows up on execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor.modify")) {
            try (MemoryBuffer listBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor")) {
                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setAction("FrmPresetFactor.modify");
                search.setId("FrmPresetFactor");
                String presetCode = this.getRequest().getParameter("preset_code_");
                // The row is loaded before any action runs. A missing or failing lookup returns
                // only the error, so neither save nor delete is reachable in that case.
                ServiceSign svr = FinanceServices.SvrPresetFactor.search.callLocal(this,
                        DataRow.of("preset_code_", presetCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The loaded rows are also kept as JSON under "data" in this page's buffer entry.
                buff.setValue("data", dataOut.json());
                // The record is set before the fields are added, so each field shows the stored
                // value. The readAll below then reads the request into that record, and on a post
                // the submitted edits replace those values.
                search.setRecord(dataOut.current());
                StringField presetCode1 = new StringField(search, Lang.as("预设科目代码"), "preset_code_");
                new StringField(search, Lang.as("预设科目名称"), "preset_name_");
                // The code is read-only because it identifies the row being edited; only the name
                // and the flags change.
                presetCode1.setReadonly(true);
                new BooleanField(search, Lang.as("单别"), "factor_tb_");
                new BooleanField(search, Lang.as("存货分类"), "factor_class_");
                new BooleanField(search, Lang.as("银行"), "factor_bank_");
                new BooleanField(search, Lang.as("客户"), "factor_cus_");
                new BooleanField(search, Lang.as("部门"), "factor_dept_");
                new BooleanField(search, Lang.as("供应商"), "factor_sup_");
                new BooleanField(search, Lang.as("收发类别"), "factor_receive_");
                new BooleanField(search, Lang.as("成本要素"), "factor_cost_");
                new BooleanField(search, Lang.as("供应商分组"), "factor_sup_group_");
                if (MyConfig.getOriginal(this.serverConfig.getIndustry()) == Original.FPL) {
                    new BooleanField(search, Lang.as("车辆类型"), "factor_car_");
                    new BooleanField(search, Lang.as("收款人"), "factor_payee_");
                }
                new BooleanField(search, Lang.as("费用类别"), "factor_charge_type_");
                search.readAll();
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'modify')", search.getId()));
                footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s', 'delete')", search.getId()));
                UIToolbar toolbar = jspPage.getToolBar(this);
                final UISheetUrl section = new UISheetUrl(toolbar);
                // This toolbar link is the entry to setUpfactor. The preset code is appended to
                // the URL unencoded.
                section.addUrl().setName(Lang.as("按因素值设置科目"))
                        .setSite("FrmPresetFactor.setUpfactor?preset_code_=" + presetCode);
                String submit = this.getRequest().getParameter("opera");
                // opera selects the action. "modify" saves and redirects back to this page with
                // the same code. "delete" removes the row and redirects to the list. Any other
                // non-empty value falls through and just renders the page.
                if (submit != null && !"".equals(submit)) {
                    if ("modify".equals(submit)) {
                        // Saving sends the form record, which readAll has filled with the posted
                        // checkbox and name values, to SvrPresetFactor.modify.
                        ServiceSign svr1 = FinanceServices.SvrPresetFactor.modify.callLocal(this, search.current());
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.dataOut().message());
                            return jspPage;
                        }
                        buff.setValue("msg", Lang.as("保存成功！"));
                        return new RedirectPage(this, "FrmPresetFactor.modify?preset_code_=" + presetCode);
                    }
                    if ("delete".equals(submit)) {
                        // Deletion also sends the full record, of which the service receives
                        // preset_code_ among the other fields.
                        ServiceSign svr1 = FinanceServices.SvrPresetFactor.delete.callLocal(this, search.current());
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.dataOut().message());
                            return jspPage;
                        }
                        // The delete message goes into the list page's entry, because this page
                        // cannot be shown again for a row that no longer exists.
                        listBuff.setValue("msg", Lang.as("删除成功！"));
                        return new RedirectPage(this, "FrmPresetFactor");
                    }
                }
                // Shows and clears the save message left by the previous request's redirect.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Lists the factor rows of one preset. The preset row is shown read-only on top, followed by a
     * grid from SvrPresetFactor.factorSearch. The preset's flags decide which factor columns are
     * visible, and each row links to factorModify.
     */
    public IPage setUpfactor() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("按因素值设置科目"));
        // This page's buffer entry receives "msg" from the delete branch of factorModify and from
        // appendSuceesion, and is shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor.setUpfactor")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmPresetFactor.setUpfactor");
            search.setId("FrmPresetFactor");

            String code = this.getRequest().getParameter("preset_code_");
            // The preset row is read first because its factor flags drive the column visibility
            // below. A failure here stops before the factor grid is queried.
            ServiceSign svr = FinanceServices.SvrPresetFactor.search.callLocal(header, DataRow.of("preset_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow current = dataOut.current();
            search.setRecord(current);
            StringField presetCode = new StringField(search, Lang.as("预设科目代码"), "preset_code_");
            presetCode.setReadonly(true);
            StringField accName = new StringField(search, Lang.as("预设科目名称"), "preset_name_");
            accName.setReadonly(true);
            // Both header fields are read-only, so readAll only matters for values the record does
            // not already hold.
            search.readAll();

            // factorSearch is queried by preset_code_. factorModify queries the same service by
            // code_ to fetch a single row.
            ServiceSign svr1 = FinanceServices.SvrPresetFactor.factorSearch.callLocal(header, DataRow.of("preset_code_", code));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr1.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField presetName = new StringField(grid, Lang.as("预设科目"), "preset_name_", 4);
            // The grid shows name columns, such as tb_name_ and cus_name_, rather than the stored
            // value codes. The class and bank columns use class_value_ and bank_value_ as they
            // are.
            StringField factorTb = new StringField(grid, Lang.as("单别"), "tb_name_", 4);
            // A preset whose flag is false still gets the column, with width 0. For example, with
            // factor_bank_ false and factor_cus_ true, the bank_value_ column is zero-width and
            // the cus_name_ column keeps width 4.
            if (!current.getBoolean("factor_tb_")) {
                factorTb.setWidth(0);
            }
            StringField factorClass = new StringField(grid, Lang.as("存货分类"), "class_value_", 4);
            if (!current.getBoolean("factor_class_")) {
                factorClass.setWidth(0);
            }
            StringField factorBank = new StringField(grid, Lang.as("银行"), "bank_value_", 4);
            if (!current.getBoolean("factor_bank_")) {
                factorBank.setWidth(0);
            }
            StringField factorCus = new StringField(grid, Lang.as("客户"), "cus_name_", 4);
            if (!current.getBoolean("factor_cus_")) {
                factorCus.setWidth(0);
            }

            StringField factorDept = new StringField(grid, Lang.as("部门"), "dept_name_", 4);
            if (!current.getBoolean("factor_dept_")) {
                factorDept.setWidth(0);
            }

            StringField factorSup = new StringField(grid, Lang.as("供应商"), "sup_name_", 4);
            if (!current.getBoolean("factor_sup_")) {
                factorSup.setWidth(0);
            }
            StringField factorReceive = new StringField(grid, Lang.as("收发类别"), "receive_name_", 4);
            if (!current.getBoolean("factor_receive_")) {
                factorReceive.setWidth(0);
            }
            StringField factorCost = new StringField(grid, Lang.as("成本要素"), "cost_name_", 4);
            if (!current.getBoolean("factor_cost_")) {
                factorCost.setWidth(0);
            }
            StringField factorSupGroup = new StringField(grid, Lang.as("供应商分组"), "sup_group_name_", 4);
            if (!current.getBoolean("factor_sup_group_")) {
                factorSupGroup.setWidth(0);
            }
            // Unlike execute, the car and payee columns are created in every industry here; only
            // the preset's own factor_car_ and factor_payee_ flags hide them.
            StringField factorCar = new StringField(grid, Lang.as("车辆类型"), "car_name_", 4);
            if (!current.getBoolean("factor_car_")) {
                factorCar.setWidth(0);
            }

            StringField factorPayee = new StringField(grid, Lang.as("收款人"), "payee_name_", 4);
            if (!current.getBoolean("factor_payee_")) {
                factorPayee.setWidth(0);
            }
            StringField factorChargeType = new StringField(grid, Lang.as("费用类别"), "charge_type_name_", 4);
            if (!current.getBoolean("factor_charge_type_")) {
                factorChargeType.setWidth(0);
            }
            // The target account, item and object columns are always visible, whatever flags the
            // preset has.
            StringField accName2 = new StringField(grid, Lang.as("目标科目名称"), "acc_name2_", 4);
            StringField itemName = new StringField(grid, Lang.as("项目名称"), "item_name_", 4);
            StringField objName = new StringField(grid, Lang.as("对象名称"), "obj_name_", 4);

            // Each row links to factorModify with the preset code and the row's UID_, which
            // factorModify reads back as code_.
            OperaField operation = new OperaField(grid, Lang.as("操作"), 2);
            operation.setShortName("").createUrl((ds, url) ->
            {
                url.setSite("FrmPresetFactor.factorModify");
                url.putParam("preset_code_", code);
                url.putParam("code_", ds.getString("UID_"));
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            final UISheetUrl section = new UISheetUrl(toolbar);
            // The bulk inventory-class import link appears only for presets that use the
            // factor_class_ factor.
            if(current.getBoolean("factor_class_")) {
                section.addUrl().setName(Lang.as("存货分类导入"))
                    .setSite("FrmPresetFactor.appendSuceesion?preset_code_="+code);
            }

            UIFooter footer = jspPage.getFooter();
            // New factor rows are added on factorAppend for the same preset code.
            footer.addButton(Lang.as("增加"), "FrmPresetFactor.factorAppend?preset_code_=" + code);
            // On phones each listed field gets its own table line. Dept, cost, supplier group,
            // payee and charge type are not placed on these lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(presetName).setTable(true);
                grid.addLine().addItem(factorTb).setTable(true);
                grid.addLine().addItem(factorClass).setTable(true);
                grid.addLine().addItem(factorBank).setTable(true);
                grid.addLine().addItem(factorCus).setTable(true);
                grid.addLine().addItem(factorSup).setTable(true);
                grid.addLine().addItem(factorReceive).setTable(true);
                grid.addLine().addItem(factorCar).setTable(true);
                grid.addLine().addItem(accName2).setTable(true);
                grid.addLine().addItem(objName).setTable(true);
                grid.addLine().addItem(itemName).setTable(true);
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
     * Shows an input form for one new factor row of a preset and saves it when opera is non-empty.
     * On success it redirects to factorModify for the new row, carrying the success message
     * through that page's buffer entry.
     */
    public IPage factorAppend() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The back link returns to this preset's factor list, using the raw preset_code_
        // parameter.
        header.addLeftMenu("FrmPresetFactor.setUpfactor?preset_code_=" + this.getRequest().getParameter("preset_code_"),
                Lang.as("按因素设置科目"));
        header.setPageTitle(Lang.as("增加"));
        // The buffer key is factorModify's, not this page's, because the success redirect lands on
        // factorModify, which reads and clears "msg" there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor.factorModify")) {
            UIFormVertical search = jspPage.createForm();
            search.setCSSClass("");
            search.setAction("FrmPresetFactor.factorAppend");
            search.setId("FrmPresetFactor");
            search.setCssClass("modify");
            // Adds a call to the page's clearNearHidden() script function, as factorModify also
            // does.
            jspPage.addScriptCode((html)
                    -> {
                // language=JavaScript
                html.println("clearNearHidden();");
            });
            String code = this.getRequest().getParameter("preset_code_");
            // The preset row is loaded for its flags and also becomes the form record, so the
            // read-only code and name show the preset. A failed lookup shows only the error and
            // offers no save.
            ServiceSign svr = FinanceServices.SvrPresetFactor.search.callLocal(this, DataRow.of("preset_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow current = dataOut.current();
            search.setRecord(current);
            StringField presetCode = new StringField(search, Lang.as("预设科目"), "preset_code_");
            presetCode.setReadonly(true);
            StringField accName = new StringField(search, Lang.as("预设科目名称"), "preset_name_");
            accName.setReadonly(true);

            AbstractField factorTb = new CodeNameField(search, Lang.as("单别"), "tb_value_")
                    .setNameField("tb_name_").setDialog("showTBDialog");
            // Inputs for factors the preset does not use are still created but hidden. This keeps
            // the field layout the same for every preset.
            if (!current.getBoolean("factor_tb_")) {
                factorTb.setHidden(true);
            }
            StringField factorClass = new StringField(search, Lang.as("存货分类"), "class_value_");
            factorClass.setDialog("showProductClassDialog");
            // The class input is read-only and fillable through showProductClassDialog. The save
            // step below splits the resulting text on "->".
            factorClass.setReadonly(true);
            if (!current.getBoolean("factor_class_")) {
                factorClass.setHidden(true);
            }
            StringField factorBank = new StringField(search, Lang.as("银行"), "bank_value_");
            factorBank.setDialog("showsaBankNameDialog");
            if (!current.getBoolean("factor_bank_")) {
                factorBank.setHidden(true);
            }
            CodeNameField factorCus = new CodeNameField(search, Lang.as("客户"), "cus_value_");
            factorCus.setNameField("cus_name_").setDialog("showCusDialog2");
            if (!current.getBoolean("factor_cus_")) {
                factorCus.setHidden(true);
            }
            CodeNameField factorDept = new CodeNameField(search, Lang.as("部门"), "dept_value_");
            factorDept.setNameField("dept_name_").setDialog("showDepartmentDialog");
            if (!current.getBoolean("factor_dept_")) {
                factorDept.setHidden(true);
            }
            CodeNameField factorSup = new CodeNameField(search, Lang.as("供应商"), "sup_value_");
            factorSup.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog2());
            if (!current.getBoolean("factor_sup_")) {
                factorSup.setHidden(true);
            }
            CodeNameField factorReceive = new CodeNameField(search, Lang.as("收发类别"), "receive_value_");
            factorReceive.setNameField("receive_name_");
            factorReceive.setDialog("showReceiveDispatchDialog");
            if (!current.getBoolean("factor_receive_")) {
                factorReceive.setHidden(true);
            }
            // Cost and car inputs are created only when their flag is true, rather than being
            // hidden. The options are "-1" for blank and "0", "1", "2" for the three named values.
            if(current.getBoolean("factor_cost_")) {
                OptionField factorCost = new OptionField(search, Lang.as("成本要素"), "cost_value_");
                factorCost.put("-1", "");
                factorCost.put("0", Lang.as("材料费用"));
                factorCost.put("1", Lang.as("人工费用"));
                factorCost.put("2", Lang.as("制造费用"));
            }
            CodeNameField factorSupGroup = new CodeNameField(search, Lang.as("供应商类型"), "sup_group_value_");
            factorSupGroup.setNameField("sup_group_name_");
            factorSupGroup.setDialog("showMoveCategory");
            if (!current.getBoolean("factor_sup_group_")) {
                factorSupGroup.setHidden(true);
            }
            // The car option depends only on the preset's factor_car_ flag, not on the industry
            // test used by the preset pages.
            if(current.getBoolean("factor_car_")) {
                OptionField factorCar = new OptionField(search, Lang.as("车辆类型"), "car_value_");
                factorCar.put("-1", "");
                factorCar.put("0", Lang.as("自营车"));
                factorCar.put("1", Lang.as("借贷车"));
                factorCar.put("2", Lang.as("其他车"));
            }
            CodeNameField factorPayee = new CodeNameField(search, Lang.as("收款人"), "payee_value_");
            factorPayee.setNameField("payee_name_").setDialog("showPayeeDialog");
            if (!current.getBoolean("factor_payee_")) {
                factorPayee.setHidden(true);
            }
            CodeNameField factorChargeType = new CodeNameField(search, Lang.as("费用类别"), "charge_type_value_");
            factorChargeType.setNameField("charge_type_name_").setDialog("showChargeDialog");
            if (!current.getBoolean("factor_charge_type_")) {
                factorChargeType.setHidden(true);
            }
            // Target account, object and item pickers always show. Their values are copied into
            // the saved row unconditionally below.
            new CodeNameField(search, Lang.as("目标科目"), "acc_code_").setNameField("acc_name2_")
                    .setDialog("showAccountWindowDialog");
            CodeNameField fdObjEnter = new CodeNameField(search, Lang.as("对象名称"), "obj_code_");
            fdObjEnter.setNameField("obj_name_");
            fdObjEnter.setDialog("accountingObjDialog", "true");
            CodeNameField fdItemEnter = new CodeNameField(search, Lang.as("项目名称"), "item_code_");
            fdItemEnter.setNameField("item_name_");
            fdItemEnter.setDialog(DialogConfig.accountingItemDialog(), "true");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            String submit = this.getRequest().getParameter("opera");
            // Without a non-empty opera parameter the request is a first visit and only shows the
            // form.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The saved row is built straight from request parameters instead of from the form
            // record. Each factor value is added only when it is non-empty, so an unused factor is
            // absent from the row rather than stored as an empty string. tb_value_ is tested with
            // Utils.isBlank and the others with Utils.isEmpty.
            DataRow data = new DataRow();
            data.setValue("preset_code_", this.getRequest().getParameter("preset_code_"));
            data.setValue("preset_name_", this.getRequest().getParameter("preset_name_"));
            String tbValue_ = this.getRequest().getParameter("tb_value_");
            if (!Utils.isBlank(tbValue_)) {
                data.setValue("tb_value_", tbValue_);
            }
            String classValue_ = this.getRequest().getParameter("class_value_");
            if (!Utils.isEmpty(classValue_)) {
                // The class path is split into up to three levels. For example, "A->B->C" sets
                // class1_value_ A, class2_value_ B and class3_value_ C, while "A->B" sets only the
                // first two. The whole string is also kept in class_value_.
                String[] partClass = classValue_.split("->");
                if (partClass.length > 0) {
                    data.setValue("class1_value_", partClass[0]);
                }
                if (partClass.length > 1) {
                    data.setValue("class2_value_", partClass[1]);
                }
                if (partClass.length > 2) {
                    data.setValue("class3_value_", partClass[2]);
                }
                data.setValue("class_value_", classValue_);
            }
            String bankValue_ = this.getRequest().getParameter("bank_value_");
            if (!Utils.isEmpty(bankValue_)) {
                data.setValue("bank_value_", bankValue_);
            }
            String cusValue_ = this.getRequest().getParameter("cus_value_");
            if (!Utils.isEmpty(cusValue_)) {
                data.setValue("cus_value_", cusValue_);
            }
            String supValue_ = this.getRequest().getParameter("sup_value_");
            if (!Utils.isEmpty(supValue_)) {
                data.setValue("sup_value_", supValue_);
            }
            String carValue_ = this.getRequest().getParameter("car_value_");
            if (!Utils.isEmpty(carValue_)) {
                data.setValue("car_value_", carValue_);
            }
            String receiveValue_ = this.getRequest().getParameter("receive_value_");
            if (!Utils.isEmpty(receiveValue_)) {
                data.setValue("receive_value_", receiveValue_);
            }
            String deptValue_ = this.getRequest().getParameter("dept_value_");
            if (!Utils.isEmpty(deptValue_)) {
                data.setValue("dept_value_", deptValue_);
            }
            String costValue = this.getRequest().getParameter("cost_value_");
            if (!Utils.isEmpty(costValue)) {
                data.setValue("cost_value_", costValue);
            }
            String supGroupValue = this.getRequest().getParameter("sup_group_value_");
            if (!Utils.isEmpty(supGroupValue)) {
                data.setValue("sup_group_value_", supGroupValue);
            }
            String payeeValue_ = this.getRequest().getParameter("payee_value_");
            if (!Utils.isEmpty(payeeValue_)) {
                data.setValue("payee_value_", payeeValue_);
            }
            String chargeTypeValue = this.getRequest().getParameter("charge_type_value_");
            if (!Utils.isEmpty(chargeTypeValue)) {
                data.setValue("charge_type_value_", chargeTypeValue);
            }
            // These three are copied as they arrive, even when the parameter is missing, so the
            // service always receives those keys.
            data.setValue("acc_code_", this.getRequest().getParameter("acc_code_"));
            data.setValue("obj_code_", this.getRequest().getParameter("obj_code_"));
            data.setValue("item_code_", this.getRequest().getParameter("item_code_"));

            // The new row's code_ comes back in the head of the service result. It is used to open
            // the saved row for further edits.
            ServiceSign svr1 = FinanceServices.SvrPresetFactor.factorAppend.callLocal(this, data);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // UIUrl builds the target with both parameters, so the redirect lands on factorModify
            // already bound to the new row.
            UIUrl url = new UIUrl();
            url.setSite("FrmPresetFactor.factorModify");
            url.putParam("preset_code_", code);
            url.putParam("code_", svr1.dataOut().head().getString("code_"));

            buff.setValue("msg", Lang.as("新增成功！"));
            return new RedirectPage(this, url.getHref());
        }
    }

    /**
     * Edits or deletes one factor row, identified by code_ and belonging to preset_code_. Posted
     * actions are handled first and always end in a redirect. Without an action, the page loads
     * the preset flags and the row's values and renders the form with any pending message.
     */
    public IPage factorModify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPresetFactor.setUpfactor?preset_code_=" + this.getRequest().getParameter("preset_code_"),
                Lang.as("按因素设置科目"));
        header.setPageTitle(Lang.as("修改"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor.factorModify")) {
            // Two buffer entries again: buff carries save and error messages back to this page,
            // and setUpBuff carries the delete message to the factor list.
            try (MemoryBuffer setUpBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPresetFactor.setUpfactor")) {
                String code = this.getRequest().getParameter("preset_code_");
                String code1 = this.getRequest().getParameter("code_");
                String submit = this.getRequest().getParameter("opera");
                jspPage.addScriptCode((html)
                        -> {
                    // language=JavaScript
                    html.println("clearNearHidden();");
                });
                UIFormVertical search = jspPage.createForm();
                search.setCSSClass("");
                // The action URL carries both preset_code_ and code_, so each post, and each
                // redirect to url.getHref(), keeps this page bound to the same row.
                UIUrl url = new UIUrl();
                url.setSite("FrmPresetFactor.factorModify");
                url.putParam("preset_code_", code);
                url.putParam("code_", code1);
                search.setAction(url.getHref());
                search.setId("FrmPresetFactor");
                search.setCssClass("modify");
                // The posted row is assembled before the action is known, with the same rules as
                // factorAppend plus code_. Only the "modify" branch uses it.
                if (submit != null && !"".equals(submit)) {
                    DataRow data = new DataRow();
                    data.setValue("code_", this.getRequest().getParameter("code_"));
                    data.setValue("preset_code_", this.getRequest().getParameter("preset_code_"));
                    data.setValue("preset_name_", this.getRequest().getParameter("preset_name_"));

                    String tbValue_ = this.getRequest().getParameter("tb_value_");
                    if (!Utils.isBlank(tbValue_)) {
                        data.setValue("tb_value_", tbValue_);
                    }
                    String classValue_ = this.getRequest().getParameter("class_value_");
                    if (!Utils.isEmpty(classValue_)) {
                        String[] partClass = classValue_.split("->");
                        if (partClass.length > 0) {
                            data.setValue("class1_value_", partClass[0]);
                        }
                        if (partClass.length > 1) {
                            data.setValue("class2_value_", partClass[1]);
                        }
                        if (partClass.length > 2) {
                            data.setValue("class3_value_", partClass[2]);
                        }
                        data.setValue("class_value_", classValue_);
                    }
                    String bankValue_ = this.getRequest().getParameter("bank_value_");
                    if (!Utils.isEmpty(bankValue_)) {
                        data.setValue("bank_value_", bankValue_);
                    }
                    String cusValue_ = this.getRequest().getParameter("cus_value_");
                    if (!Utils.isEmpty(cusValue_)) {
                        data.setValue("cus_value_", cusValue_);
                    }
                    String supValue_ = this.getRequest().getParameter("sup_value_");
                    if (!Utils.isEmpty(supValue_)) {
                        data.setValue("sup_value_", supValue_);
                    }
                    String receiveValue_ = this.getRequest().getParameter("receive_value_");
                    if (!Utils.isEmpty(receiveValue_)) {
                        data.setValue("receive_value_", receiveValue_);
                    }
                    String carValue_ = this.getRequest().getParameter("car_value_");
                    if (!Utils.isEmpty(carValue_)) {
                        data.setValue("car_value_", carValue_);
                    }
                    String payeeValue_ = this.getRequest().getParameter("payee_value_");
                    if (!Utils.isEmpty(payeeValue_)) {
                        data.setValue("payee_value_", payeeValue_);
                    }
                    String supGroupValue = this.getRequest().getParameter("sup_group_value_");
                    if (!Utils.isEmpty(supGroupValue)) {
                        data.setValue("sup_group_value_", supGroupValue);
                    }
                    String chargeTypeValue = this.getRequest().getParameter("charge_type_value_");
                    if (!Utils.isEmpty(chargeTypeValue)) {
                        data.setValue("charge_type_value_", chargeTypeValue);
                    }
                    String costValue = this.getRequest().getParameter("cost_value_");
                    if (!Utils.isEmpty(costValue)) {
                        data.setValue("cost_value_", costValue);
                    }
                    data.setValue("acc_code_", this.getRequest().getParameter("acc_code_"));
                    data.setValue("obj_code_", this.getRequest().getParameter("obj_code_"));
                    data.setValue("item_code_", this.getRequest().getParameter("item_code_"));
                    String deptValue_ = this.getRequest().getParameter("dept_value_");
                    if (!Utils.isEmpty(deptValue_)) {
                        data.setValue("dept_value_", deptValue_);
                    }

                    // Deletion sends only code_. A failure is stored as the buffer message and the
                    // page redirects to itself, so the error appears through the one-shot message
                    // rather than directly on this response.
                    if ("delete".equals(submit)) {
                        ServiceSign svr2 = FinanceServices.SvrPresetFactor.factorDelete
                                .callLocal(this, DataRow.of("code_", code1));
                        if (svr2.isFail()) {
                            buff.setValue("msg", svr2.message());
                            return new RedirectPage(this, url.getHref());
                        }
                        setUpBuff.setValue("msg", Lang.as("删除成功！"));
                        // After a successful delete the page goes back to this preset's factor
                        // list, which shows and clears the message stored in setUpBuff.
                        return new RedirectPage(this,
                                "FrmPresetFactor.setUpfactor?preset_code_=" + code);
                    }
                    // Both the success and the failure paths of a save redirect to this same row,
                    // with the outcome in "msg". A reload after saving therefore does not post
                    // again.
                    if ("modify".equals(submit)) {
                        ServiceSign svr2 = FinanceServices.SvrPresetFactor.factorModify.callLocal(this, data);
                        if (svr2.isFail()) {
                            buff.setValue("msg", svr2.message());
                        } else {
                            buff.setValue("msg", Lang.as("保存成功！"));
                        }
                        return new RedirectPage(this, url.getHref());
                    }
                }

                // Two lookups are needed. The preset row (current) supplies the factor flags that
                // hide inputs, and factorSearch by code_ supplies factorRow, the values being
                // edited.
                ServiceSign svr = FinanceServices.SvrPresetFactor.search.callLocal(this,
                        DataRow.of("preset_code_", code));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataRow current = dataOut.current();

                ServiceSign svr1 = FinanceServices.SvrPresetFactor.factorSearch.callLocal(this,
                        DataRow.of("code_", code1));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                DataSet factorDataOut = svr1.dataOut();
                DataRow factorRow = factorDataOut.current();

                // The form shows the factor row's values while its visibility follows the preset's
                // flags. A value stored for a factor the preset no longer uses is still held by a
                // hidden input.
                search.setRecord(factorRow);
                StringField presetCode = new StringField(search, Lang.as("预设科目"), "preset_code_");
                presetCode.setReadonly(true);
                StringField presetName = new StringField(search, Lang.as("预设科目名称"), "preset_name_");
                presetName.setReadonly(true);

                AbstractField factorTb = new CodeNameField(search, Lang.as("单别"), "tb_value_")
                        .setNameField("tb_name_").setDialog("showTBDialog");
                // Same hide-if-unused rule as in factorAppend, here driven by the preset row's
                // flags rather than the edited row.
                if (!current.getBoolean("factor_tb_")) {
                    factorTb.setHidden(true);
                }
                StringField factorClass = new StringField(search, Lang.as("存货分类"), "class_value_");
                factorClass.setReadonly(true);
                factorClass.setDialog("showProductClassDialog");
                if (!current.getBoolean("factor_class_")) {
                    factorClass.setHidden(true);
                }
                StringField factorBank = new StringField(search, Lang.as("银行"), "bank_value_");
                factorBank.setDialog("showsaBankNameDialog");
                if (!current.getBoolean("factor_bank_")) {
                    factorBank.setHidden(true);
                }
                CodeNameField factorCus = new CodeNameField(search, Lang.as("客户"), "cus_value_");
                factorCus.setNameField("cus_name_").setDialog("showCusDialog2");
                if (!current.getBoolean("factor_cus_")) {
                    factorCus.setHidden(true);
                }
                CodeNameField factorDept = new CodeNameField(search, Lang.as("部门"), "dept_value_");
                factorDept.setNameField("dept_name_").setDialog("showDepartmentDialog");
                if (!current.getBoolean("factor_dept_")) {
                    factorDept.setHidden(true);
                }
                CodeNameField factorSup = new CodeNameField(search, Lang.as("供应商"), "sup_value_");
                factorSup.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog2());
                if (!current.getBoolean("factor_sup_")) {
                    factorSup.setHidden(true);
                }
                CodeNameField factorSupGroup = new CodeNameField(search, Lang.as("供应商分组"), "sup_group_value_");
                factorSupGroup.setNameField("sup_group_name_");
                factorSupGroup.setDialog("showMoveCategory");
                if (!current.getBoolean("factor_sup_group_")) {
                    factorSupGroup.setHidden(true);
                }
                CodeNameField factorReceive = new CodeNameField(search, Lang.as("收发类别"), "receive_value_");
                factorReceive.setNameField("receive_name_");
                factorReceive.setDialog("showReceiveDispatchDialog");
                if (!current.getBoolean("factor_receive_")) {
                    factorReceive.setHidden(true);
                }
                // Cost and car again get option inputs only when their flags are true, with "-1"
                // as the blank choice.
                if(current.getBoolean("factor_cost_")) {
                    OptionField factorCost = new OptionField(search, Lang.as("成本要素"), "cost_value_");
                    factorCost.put("-1", "");
                    factorCost.put("0", Lang.as("材料费用"));
                    factorCost.put("1", Lang.as("人工费用"));
                    factorCost.put("2", Lang.as("制造费用"));
                }
                if(current.getBoolean("factor_car_")) {
                    OptionField factorCar = new OptionField(search, Lang.as("车辆类型"), "car_value_");
                    factorCar.put("-1", "");
                    factorCar.put("0", Lang.as("自营车"));
                    factorCar.put("1", Lang.as("借贷车"));
                    factorCar.put("2", Lang.as("其他车"));
                }
                CodeNameField factorPayee = new CodeNameField(search, Lang.as("收款人"), "payee_value_");
                factorPayee.setNameField("payee_name_").setDialog("showPayeeDialog");
                if (!current.getBoolean("factor_payee_")) {
                    factorPayee.setHidden(true);
                }
                CodeNameField factorChargeType = new CodeNameField(search, Lang.as("费用类别"), "charge_type_value_");
                factorChargeType.setNameField("charge_type_name_").setDialog("showChargeDialog");
                if (!current.getBoolean("factor_charge_type_")) {
                    factorChargeType.setHidden(true);
                }
                new CodeNameField(search, Lang.as("目标科目"), "acc_code_")
                        .setNameField("acc_name2_").setDialog("showAccountWindowDialog");
                CodeNameField fdObjEnter = new CodeNameField(search, Lang.as("对象名称"), "obj_code_");
                fdObjEnter.setNameField("obj_name_");
                fdObjEnter.setDialog("accountingObjDialog", "true");
                CodeNameField fdItemEnter = new CodeNameField(search, Lang.as("项目名称"), "item_code_");
                fdItemEnter.setNameField("item_name_");
                fdItemEnter.setDialog(DialogConfig.accountingItemDialog(), "true");

                UIFooter footer = jspPage.getFooter();
                // The two buttons post the same form with opera "modify" or "delete", which the
                // branch at the top of this method dispatches on.
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'modify')", search.getId()));
                footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s', 'delete')", search.getId()));

                // Shows and clears a message left by the previous redirect, whether a save result,
                // a save error or a failed delete.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Picks inventory-class rows and adds them in bulk as factor rows of a preset. A search form
     * filters classes through SvrAcSuceesion.downloadPresetClass, a checkbox grid lets the user
     * tick rows, and on save each ticked row becomes one row sent to
     * SvrPresetFactor.suceesionAppend.
     */
    public IPage appendSuceesion() throws TBNotSupportException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String presetCode = this.getRequest().getParameter("preset_code_");
        header.addLeftMenu("FrmPresetFactor.setUpfactor?preset_code_="+presetCode, Lang.as("按因素设置科目"));
        header.setPageTitle(Lang.as("选择存货分类"));
        jspPage.addScriptCode((html)
                -> {
            // language=JavaScript
            html.println("trCheck();");
        });
        // The page uses setUpfactor's buffer entry for its search record and for the success
        // message, so the "msg" written here is shown on setUpfactor after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPresetFactor.setUpfactor")) {
            // The search form starts from the record saved in the buffer, so the class last
            // searched for is offered again on the next visit.
            DataRow dataRow = buff.getRecord();
            UIFormHorizontal search = jspPage.createSearch(buff);

            // The search action keeps preset_code_ in its URL, so searching does not lose the
            // preset this page adds to.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmPresetFactor.appendSuceesion");
            url.putParam("preset_code_", presetCode);
            search.setAction(url.getUrl());
            search.setRecord(dataRow);

            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            final UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("增加系列"));
            DataRow current = search.current();
            // The chosen class text is split into up to three levels for the class query. An empty
            // text gives one empty element, since "".split("->") returns [""], so Class1_ is set
            // to "" and the other levels stay unset.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                current.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                current.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                current.setValue("Class3_", partClass[2]);
            // The class list is loaded on every request, including the save post, before the opera
            // check. A failure shows only its message.
            ServiceSign svr = FinanceServices.SvrAcSuceesion.downloadPresetClass.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The grid lives in a separate form, whose hidden preset_code_ lets the save post
            // reach this method with the preset code.
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmPresetFactor.appendSuceesion");
            form.addHidden("preset_code_", presetCode);
            DataGrid grid =jspPage.createGrid(form, svr.dataOut());
            // Up to 200 class rows show per page; rows on other pages cannot be ticked in the same
            // save.
            grid.getPages().setPageSize(200);
            AbstractField select = null;
            select = new StringField(grid, Lang.as("选择"), "checkbox",2).setAlign("center")
                    .setShortName("");
            // Each checkbox value joins the three class levels with ";". For example, a row with
            // classes A, B and C posts "A;B;C".
            select.createText((rs, html)
                    -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s;%s;%s\"/>", 
                    rs.getString("Class1_"),
                    rs.getString("Class2_"),
                    rs.getString("Class3_")));
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("大类"), "Class1_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("中类"), "Class2_", 4);
            AbstractField col3 = new StringField(grid, Lang.as("系列"), "Class3_", 4);
            // On phones the counter, the first two class levels and the third level each get their
            // own line.
            if(this.getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
            UIFooter footer = jspPage.getFooter();
            form.setId("toAcc_form");
            footer.setCheckAllTargetId("tbNos");
            footer.addButton(Lang.as("保存"), 
                String.format("javascript:submitForm('%s', 'save');", 
                form.getId()));
            footer.setCheckAllTargetId("checkBoxName");
            
            // Without a non-empty opera parameter the page is only a search or a first visit, and
            // nothing is saved.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            String[] checkBoxNames = this.getRequest().getParameterValues("checkBoxName");
            DataSet dataSet = new DataSet();
            // The head carries the preset code once, and each ticked box appends one body row.
            dataSet.head().setValue("preset_code_", presetCode);
            // nothing is posted when no row was ticked
            if (checkBoxNames != null) {
                for(String checkBoxName : checkBoxNames) {
                    // String.split drops trailing empty strings. A row with an empty third level
                    // posts "A;B;", which splits into two parts and leaves Class3_ unset, and
                    // "A;;" gives just one part.
                    String[] clss = checkBoxName.split(";");
                    dataSet.append();
                    if(clss.length>0)
                        dataSet.setValue("Class1_", clss[0]);
                    if(clss.length>1)
                        dataSet.setValue("Class2_", clss[1]);
                    if(clss.length>2)
                        dataSet.setValue("Class3_", clss[2]);
                }
            }
            // The dataset is sent even when no box was ticked, in which case it has only the head.
            // The service call takes svr, the class-list result, as its first argument.
            ServiceSign svr2 = FinanceServices.SvrPresetFactor.suceesionAppend.callLocal(svr, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            } else {
                buff.setValue("msg", Lang.as("保存成功！"));
                // On success the message stored under setUpfactor's key is shown on the factor
                // list, which the redirect opens with the preset code as a parameter.
                return new RedirectPage(this, "FrmPresetFactor.setUpfactor").put("preset_code_", presetCode);
            }
        }
    }

    /**
     * Resolves a function id by delegating to the base form's callDefault, which returns its
     * string result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
