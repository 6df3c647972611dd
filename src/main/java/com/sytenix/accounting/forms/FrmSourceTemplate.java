/*
 * Backs the web pages for voucher-type and voucher-template maintenance in the accounting module,
 * registered as a submenu of FrmTAccBase. The default page lists voucher types and links each one
 * to typeModify, which edits that type, and to templateExecute, which lists the template lines of
 * one source class. From that list, templateModify edits or deletes a line, appendModify adds one,
 * and refreshVoucher asks the finance service to regenerate draft vouchers in a batch. Every page
 * reads and writes through FinanceServices.SvrSourceTemplate or SvrSourceRecords. Status messages
 * are left in per-user MemoryBuffers under a "msg" key and shown once on the page the user is
 * redirected to.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcTemplateEntity;
import site.diteng.common.accounting.entity.AcTypeEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope gives each request its own form instance. The Permission value gates every page
 * in the class, including the sub-pages reached by their site names.
 */
@Webform(module = "TAcc", name = "凭证类别维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 13, subname = "凭证类别", parent = "FrmTAccBase")
@Description("凭证抛转功能的开启，凭证模板维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-03")
public class FrmSourceTemplate extends CustomForm {

    /**
     * Builds the list of voucher types. A search form posts back to this page, and the
     * SvrSourceTemplate.search service fills a result set that is drawn as a card chunk on phones
     * and as a grid elsewhere. If the service fails, only the message is shown and no list is
     * drawn.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询所有凭证类 点击凭证模板名称进入凭证模板维护"));

        // The buffer is keyed by user code and the page name, so the search text a user entered is
        // kept per user between visits and is released when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSourceTemplate")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the form carry a DataRow with no declared fields, so values read
            // from the request or buffer are added freely.
            search.buffer(buff).action("FrmSourceTemplate").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The template id and loadConfig must be set before readAll, so that any saved layout
            // is applied before the submitted values are read into dataRow.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "submit");

            // The search row, holding SearchText_ and any other read values, goes to the local
            // search service. Its dataOut is both the error carrier and the list of rows to
            // display.
            ServiceSign svr = FinanceServices.SvrSourceTemplate.search.callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 手机
            if (getClient().isPhone()) {
                // 模块
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The chunk renders one card per record of dataOut. strict(false) allows slots
                // bound to fields the set may not declare.
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 模块1
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The supplier is evaluated while each card is rendered and reads source_class_
                // from dataOut's current record, so each card's operate link targets its own
                // voucher type.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSourceTemplate.typeModify");
                    url.putParam("source_class_", dataOut.getString("source_class_"));
                    return url.getUrl();
                }));
                // 模块2
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("凭证分组"), "group_"));
                // The title links to templateExecute for the same source class, in the same way as
                // the grid column on the desktop branch.
                block2.slot1(chunkStyle.getString(Lang.as("凭证模板名称"), "title_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSourceTemplate.templateExecute");
                    url.putParam("source_class_", dataOut.getString("source_class_"));
                    return url.getUrl();
                }));
                // 模块3
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("抛转模式"), "transfer_mode_"));
            } else {
                // grid
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("凭证分组"), "group_", 3);
                StringField title = new StringField(grid, Lang.as("凭证模板名称"), "title_", 3);
                // createUrl receives each row as ds, so the link parameter is the row's own
                // source_class_. The empty short name keeps the column out of short layouts.
                title.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSourceTemplate.templateExecute");
                    url.putParam("source_class_", ds.getString("source_class_"));
                });
                new StringField(grid, Lang.as("抛转模式"), "transfer_mode_", 3);
                // The operate column opens typeModify for the row's class; it is the desktop
                // counterpart of the phone card's opera slot.
                OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
                o1.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSourceTemplate.typeModify");
                    url.putParam("source_class_", ds.getString("source_class_"));
                });
            }
        }
        return jspPage;
    }

    /**
     * Edits one voucher type, chosen by the source_class_ request parameter. The group is
     * read-only; the title and transfer mode can be changed. A save posts back here with
     * opera=save, calls typeModify on the service, stores the outcome in this page's buffer, and
     * redirects so that a reload does not resubmit.
     */
    public IPage typeModify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改凭证类，开启凭证类的抛转功能"));
        // The buffer exists only to carry the "msg" text across the post/redirect/get cycle.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSourceTemplate.typeModify")) {
            UIFormVertical search = jspPage.createForm();
            search.setId("form");
            UIUrl url = new UIUrl();
            url.setSite("FrmSourceTemplate.typeModify");
            // The form action repeats source_class_ so the post returns to the same record.
            url.putParam("source_class_", getRequest().getParameter("source_class_"));
            search.setAction(url.getHref());
            // The entity is looked up by source_class_ alone. records().get(0) needs at least one
            // record to be present.
            DataSet dataSet = EntityOne
                    .open(header, AcTypeEntity.class, getRequest().getParameter("source_class_")).dataSet();
            search.setRecord(dataSet.records().get(0));
            StringField group = new StringField(search, Lang.as("凭证分组"), "group_");
            group.setReadonly(true);
            new StringField(search, Lang.as("凭证模板名称"), "title_");
            // The transfer mode choices come from every constant of AcTypeEntity.TransferModeEnum.
            new OptionField(search, Lang.as("抛转模式"), "transfer_mode_", 5)
                    .copyValues(AcTypeEntity.TransferModeEnum.values());
            // readAll lays submitted request values over the loaded record, so search.current()
            // holds the user's edits when opera is present.
            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", search.getId()));
            String submit = getRequest().getParameter("opera");
            // Both sides are always evaluated, and the branch runs only when opera is present and
            // not empty. A null opera makes the first operand false, so the second one cannot
            // affect the result.
            if (submit != null & !"".equals(submit)) {
                ServiceSign svr = FinanceServices.SvrSourceTemplate.typeModify.callLocal(header, search.current());
                if (svr.isFail())
                    buff.setValue("msg", svr.dataOut().message());
                else
                    buff.setValue("msg", Lang.as("操作成功！"));
                // The redirect carries source_class_ back, and the next GET shows the buffered
                // message.
                return new RedirectPage(this, "FrmSourceTemplate.typeModify")
                        .put("source_class_", getRequest().getParameter("source_class_"));
            }
            // The message is cleared after it is shown, so it appears exactly once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists the template lines of one source class. The help section names the usable fields
     * reported by downloadAcType. A search form filters by template group, and the footer links to
     * appendModify. Other pages set "msg" in this page's buffer before redirecting here:
     * templateModify on delete, appendModify, and refreshVoucher.
     */
    public IPage templateExecute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSourceTemplate", Lang.as("凭证类别维护"));
        header.setPageTitle(Lang.as("凭证模板维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("凭证模板维护"));
        section.addLine(Lang.as("字段描述(用字段需要加{} 例{tbNo}):"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSourceTemplate.templateExecute")) {
            // The class is taken through getValue with this page's buffer rather than straight
            // from the request. If it comes back empty, the page stops and asks the user to
            // re-enter.
            String clas = jspPage.getValue(buff, "source_class_");
            if (Utils.isEmpty(clas)) {
                jspPage.setMessage(Lang.as("请重新进入此页面！"));
                return jspPage;
            }

            // 批量刷凭证 链接
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("批次重新生成凭证草稿"));
            url1.setSite("FrmSourceTemplate.refreshVoucher");
            url1.putParam("source_class_", clas);

            // downloadAcType returns the type's group and title in its head and one record per
            // usable field in its body. A failure ends the page with the service message.
            ServiceSign svr2 = FinanceServices.SvrSourceTemplate.downloadAcType
                    .callLocal(header, DataRow.of("source_class_", clas));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            // Each field_ value becomes one help line, following the "{field}" usage hint added
            // above.
            dataOut.forEach(t -> section.addLine(t.getString("field_")));
            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("form");
            search.setAction("FrmSourceTemplate.templateExecute");
            // The type's head values are copied into the buffer record that backs the search form,
            // so the read-only group_ and title_ fields show them.
            buff.getRecord().copyValues(dataOut.head());
            new StringField(search, Lang.as("凭证分组"), "group_").setReadonly(true);
            new StringField(search, Lang.as("凭证模板名称"), "title_").setReadonly(true);
            OptionField fdTempGroup = new OptionField(search, Lang.as("模板分组"), "tempGroup_");
            // The group options come from the source-class bean. searchTempGroup throws
            // DataValidateException if the class is empty or no bean matches.
            fdTempGroup.copyValues(searchTempGroup(clas));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 页脚按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), new UIUrl().setSite("FrmSourceTemplate.appendModify")
                    .putParam("source_class_", clas).getHref());
            // current holds the submitted tempGroup_ filter, and source_class_ is added so the
            // service knows which class to list.
            DataRow current = search.current();
            current.setValue("source_class_", clas);
            // Unlike the type service above, a failure here only sets a message. The grid is still
            // built on whatever dataOut holds.
            ServiceSign svr = FinanceServices.SvrSourceTemplate.templateSearch.callLocal(header, current);
            if (svr.isFail())
                jspPage.setMessage(svr.dataOut().message());

            // 设置Grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            StringField tempGroup = new StringField(grid, Lang.as("模版分组"), "temp_group_", 4);
            StringField accCode = new StringField(grid, Lang.as("预设科目代码"), "acc_code_", 6);
            StringField accName = new StringField(grid, Lang.as("预设科目名称"), "acc_name_", 4);
            StringField subject = new StringField(grid, Lang.as("摘要"), "subject_", 6);
            StringField drAmount = new StringField(grid, Lang.as("借方"), "dr_amount_", 6);
            StringField crAmount = new StringField(grid, Lang.as("贷方"), "cr_amount_", 6);
            StringField cashCode = new StringField(grid, Lang.as("现金流量代码"), "cash_code_", 6);
            StringField cashName = new StringField(grid, Lang.as("现金流量名称"), "cash_name_", 5);
            StringField objCode = new StringField(grid, Lang.as("对象代码"), "obj_code_", 6);
            StringField objName = new StringField(grid, Lang.as("对象名称"), "obj_name_", 4);
            StringField itemCode = new StringField(grid, Lang.as("项目代码"), "item_code_", 6);
            StringField itemName = new StringField(grid, Lang.as("项目名称"), "item_name_", 4);
            BooleanField fixedDetail = new BooleanField(grid, Lang.as("固定明细"), "fixed_detail_", 3);

            OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
            // Each row's edit link carries both source_class_ and it_, the pair templateModify
            // uses to open that single template row.
            o1.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmSourceTemplate.templateModify");
                url.putParam("source_class_", ds.getString("source_class_"));
                url.putParam("it_", ds.getString("it_"));
            });
            // On phones the grid is regrouped into lines that pair related fields, such as code
            // with name and debit with credit. Each line from the second on is drawn as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, o1);
                grid.addLine().addItem(accCode, accName).setTable(true);
                grid.addLine().addItem(subject).setTable(true);
                grid.addLine().addItem(drAmount, crAmount).setTable(true);
                grid.addLine().addItem(cashCode, cashName).setTable(true);
                grid.addLine().addItem(objCode, objName).setTable(true);
                grid.addLine().addItem(itemCode, itemName).setTable(true);
                grid.addLine().addItem(tempGroup, fixedDetail).setTable(true);
            }

            // This shows and clears any message left by this page or by the pages that redirect
            // here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 修改
    public IPage templateModify() throws Exception {
        // Edits or deletes one template line, identified by source_class_ plus it_. Save writes
        // its message to this page's buffer and redirects back here. Delete writes its message to
        // templateExecute's buffer and redirects there, since the row no longer exists to be
        // shown.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UrlRecord urlRecord = new UrlRecord();
        urlRecord.setSite("FrmSourceTemplate.templateExecute").putParam("source_class_",
                getRequest().getParameter("source_class_"));
        header.addLeftMenu(urlRecord.getUrl(), Lang.as("凭证模板维护"));
        header.setPageTitle(Lang.as("修改"));
        String sourceClass = getRequest().getParameter("source_class_");
        String it = getRequest().getParameter("it_");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("字段描述(用字段需要加{} 例{tbNo}):"));
        // The source class is used as a Spring bean name. The bean's field map is listed as key
        // and description lines that tell the user which placeholders formulas may use.
        QueueAccSource source = SpringBean.get(sourceClass);
        Map<String, String> fields = source.getFields();

        for (String key : fields.keySet()) {
            section.addLine(key + ": " + fields.get(key));
        }

        // Two buffers are open at once. buff holds this page's messages, and buff1 belongs to
        // templateExecute so that a delete can leave its message there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSourceTemplate.templateModify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmSourceTemplate.templateExecute")) {
                jspPage.addScriptCode((html) -> html.println("clearNearHidden();"));
                UrlRecord url = new UrlRecord();
                url.setSite("FrmSourceTemplate.templateModify")
                        .putParam("source_class_", getRequest().getParameter("source_class_"))
                        .putParam("it_", getRequest().getParameter("it_"));

                UIFormVertical search = jspPage.createForm();
                search.setCSSClass("");
                search.setId("form");
                search.setCssClass("modify");
                search.setAction(url.getUrl());
                // The row is opened by the composite key of class and sequence, and the form is
                // bound to the set's current record.
                DataSet dataSet = EntityOne.open(header, AcTemplateEntity.class, sourceClass, it).dataSet();
                search.setRecord(dataSet.current());

                StringField accCode = new StringField(search, Lang.as("预设科目"), "acc_code_");
                accCode.setDialog("showPresetDialog");
                new StringField(search, Lang.as("摘要"), "subject_");
                new TextAreaField(search, Lang.as("借方公式"), "dr_amount_")
                        .setMark(
                                new UIText().setText(Lang.as("例：") + "①={amout1}-{amout2} ②{amout}"));
                new TextAreaField(search, Lang.as("贷方公式"), "cr_amount_")
                        .setMark(
                                new UIText().setText(Lang.as("例：") + "①={amout1}-{amout2} ②{amout}"));
                StringField cashCode = new StringField(search, Lang.as("现金流量代码"), "cash_code_");
                cashCode.setDialog("showCashFlowDialog");
                StringField objCode = new StringField(search, Lang.as("对象代码"), "obj_code_");
                objCode.setDialog("accountingObjDialog");
                StringField itemCode = new StringField(search, Lang.as("项目代码"), "item_code_");
                itemCode.setDialog(DialogConfig.accountingItemDialog());
                OptionField oFDisplay = new OptionField(search, Lang.as("是否抛转明细"), "transfer_detail_");
                oFDisplay.put("false", Lang.as("否"));
                oFDisplay.put("true", Lang.as("是"));
                OptionField fdTempGroup = new OptionField(search, Lang.as("模板分组"), "temp_group_");
                fdTempGroup.copyValues(searchTempGroup(sourceClass));
                new BooleanField(search, Lang.as("固定明细"), "fixed_detail_");
                // Submitted values replace the loaded ones here, so search.current() holds the
                // edits that are sent to the save or delete service.
                search.readAll();

                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", search.getId()));
                footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s', 'delete')", search.getId()));
                String submit = getRequest().getParameter("opera");
                // The branch runs only for a non-empty opera value. Any value other than save or
                // delete skips both services and just redirects back to this page.
                if (submit != null & !"".equals(submit)) {
                    if ("save".equals(submit)) {
                        ServiceSign svr = FinanceServices.SvrSourceTemplate.templateModify.callLocal(header,
                                search.current());
                        if (svr.isFail())
                            buff.setValue("msg", svr.dataOut().message());
                        else
                            buff.setValue("msg", Lang.as("修改成功！"));
                    } else if ("delete".equals(submit)) {
                        // The delete outcome goes to buff1 and not buff, because the user is sent
                        // to templateExecute, which reads and clears its own "msg".
                        ServiceSign svr = FinanceServices.SvrSourceTemplate.templateDelete
                                .callLocal(header, search.current());
                        if (svr.isFail())
                            buff1.setValue("msg", svr.dataOut().message());
                        else
                            buff1.setValue("msg", Lang.as("删除成功！"));
                        // The redirect also passes it_, although the list page is driven by
                        // source_class_ and its search form.
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("FrmSourceTemplate.templateExecute").putParam("source_class_",
                                getRequest().getParameter("source_class_")).putParam("it_",
                                getRequest().getParameter("it_"));
                        return new RedirectPage(this, url2.getUrl());
                    }
                    // Reached after a save, or after any opera value other than delete. The
                    // redirect returns to this same row, where buff's message is shown.
                    return new RedirectPage(this, url.getUrl());
                }
                // Messages are shown only on the plain GET that follows a redirect, and are then
                // cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 增加
    public IPage appendModify() throws DataValidateException {
        // Adds a template line for the class given by source_class_. The form mirrors
        // templateModify without the transfer-detail option. On success the new row's class and
        // group are sent back to the list page. On failure the page is redrawn with the service
        // message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UrlRecord urlRecord = new UrlRecord();
        urlRecord.setSite("FrmSourceTemplate.templateExecute").putParam("source_class_",
                getRequest().getParameter("source_class_"));
        header.addLeftMenu(urlRecord.getUrl(), Lang.as("凭证模板维护"));
        header.setPageTitle(Lang.as("增加"));
        String sourceClass = getRequest().getParameter("source_class_");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("字段描述(用字段需要加{} 例{tbNo}):"));
        // As in templateModify, the placeholder help comes from the source-class bean's field map,
        // looked up by bean name.
        QueueAccSource source = SpringBean.get(sourceClass);
        Map<String, String> fields = source.getFields();

        for (String key : fields.keySet()) {
            section.addLine(key + ": " + fields.get(key));
        }

        // Only templateExecute's buffer is used, so a success message written here is shown after
        // the redirect. A failure message is instead shown and cleared at the end of this same
        // request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSourceTemplate.templateExecute")) {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmSourceTemplate.appendModify").putParam("source_class_",
                    getRequest().getParameter("source_class_"));
            UIFormVertical search = jspPage.createForm();
            search.setId("form");
            search.setAction(url.getUrl());

            StringField accCode = new StringField(search, Lang.as("预设科目"), "acc_code_");
            accCode.setDialog("showPresetDialog");
            new StringField(search, Lang.as("摘要"), "subject_");
            new TextAreaField(search, Lang.as("借方公式"), "dr_amount_")
                    .setMark(new UIText().setText(Lang.as("例：") + "①={amout1}-{amout2} ②{amout}"));
            new TextAreaField(search, Lang.as("贷方公式"), "cr_amount_")
                    .setMark(new UIText().setText(Lang.as("例：") + "①={amout1}-{amout2} ②{amout}"));
            StringField cashCode = new StringField(search, Lang.as("现金流量代码"), "cash_code_");
            cashCode.setDialog("showCashFlowDialog");
            StringField objCode = new StringField(search, Lang.as("对象代码"), "obj_code_");
            objCode.setDialog("accountingObjDialog");
            StringField itemCode = new StringField(search, Lang.as("项目代码"), "item_code_");
            itemCode.setDialog(DialogConfig.accountingItemDialog());
            OptionField fdTempGroup = new OptionField(search, Lang.as("模板分组"), "temp_group_");
            fdTempGroup.copyValues(searchTempGroup(sourceClass));
            new BooleanField(search, Lang.as("固定明细"), "fixed_detail_");
            // With no record bound, the form starts blank and readAll fills it only from submitted
            // values.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'save')", search.getId()));
            String submit = getRequest().getParameter("opera");
            if (submit != null & !"".equals(submit)) {
                DataRow current = search.current();
                // source_class_ is not a form field, so it is copied from the request into the row
                // before the append call.
                current.setValue("source_class_", getRequest().getParameter("source_class_"));
                ServiceSign svr = FinanceServices.SvrSourceTemplate.templateAppend.callLocal(header, current);
                if (!svr.isFail()) {
                    // The redirect passes tempGroup_ with the new row's group, which is the name
                    // of the group filter on the list page's search form.
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("FrmSourceTemplate.templateExecute").putParam("source_class_",
                            getRequest().getParameter("source_class_")).putParam("tempGroup_",
                            current.getString("temp_group_"));
                    buff.setValue("msg", Lang.as("添加成功！"));
                    return new RedirectPage(this, url1.getUrl());
                } else
                    buff.setValue("msg", svr.dataOut().message());
            }
            // On a failed append, the message just written is shown at once here, because no
            // redirect took place.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Regenerates draft vouchers in a batch for one source class, then returns to templateExecute.
     * It has no page of its own: the result message is left in templateExecute's buffer, and that
     * page shows it.
     */
    public IPage refreshVoucher() {
        String clas = getRequest().getParameter("source_class_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSourceTemplate.templateExecute")) {
            // Unlike the other pages, this one passes the form itself rather than a page header as
            // the service handle.
            ServiceSign svr4 = FinanceServices.SvrSourceRecords.refreshBatchVoucher
                    .callLocal(this, DataRow.of("source_class_", clas));
            if (svr4.isFail())
                buff.setValue("msg", svr4.dataOut().message());
            else
                buff.setValue("msg", Lang.as("操作成功！"));
        }
        // The redirect repeats source_class_ so that the list page opens on the same class.
        return new RedirectPage(this,
                new UrlRecord().setSite("FrmSourceTemplate.templateExecute").putParam("source_class_", clas)
                        .getUrl());
    }

    /**
     * Returns the template-group choices for a source class, taken from its QueueAccSource bean.
     * The map feeds OptionField.copyValues on the list, edit and add pages. An empty class or an
     * unknown bean name ends the request with a DataValidateException.
     */
    private Map<String, String> searchTempGroup(String sourceClass) throws DataValidateException {
        if (Utils.isEmpty(sourceClass)) {
            throw new DataValidateException(Lang.as("获取QueueAccSource 异常： 凭证类不允许为空！"));
        } else {
            // Application.getBean looks the bean up by name and QueueAccSource type. A null result
            // is turned into the "bean not found" error that follows.
            QueueAccSource bean = Application.getBean(sourceClass, QueueAccSource.class);
            if (bean == null)
                throw new DataValidateException(
                        String.format(Lang.as("获取QueueAccSource 异常：找不到名称为 %s 的bean"), sourceClass));
            else
                return bean.getTempGroup(this);
        }
    }

    /**
     * Routes each funcId, such as typeModify or templateExecute, through the framework's default
     * dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
