/*
 * Serves a company phone contact book as a set of web pages: a filtered contact list (execute),
 * contact add, edit and delete, moving contacts between groups, Excel import and export, and
 * upkeep of the contact groups themselves. Each data read or write builds the head or rows of a
 * LocalService call to a TAppPhoneInfo service, runs exec(), and on failure shows svr.message()
 * instead of continuing. State crosses requests through per-user MemoryBuffer entries named
 * "TFrmCorpContacts", "TFrmCorpContacts.modify", "TFrmCorpContacts.selectGroup" and
 * "TFrmCorpContacts.modifyGroup". Action methods write "msg", and sometimes "uid" or "group", into
 * one of these entries and then redirect. The target page reads the key and, for "msg", clears it
 * after showing it.
 */
package com.sytenix.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Registers the page as a web form under module "it" and guards it with the "other.addressbook"
 * permission. The prototype scope makes Spring create a fresh instance each time the bean is
 * requested, so the form keeps no state between requests.
 */
@Webform(module = "it", name = "企业通讯录", group = MenuGroupEnum.选购菜单)
@Permission("other.addressbook")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-04")
public class TFrmCorpContacts extends CustomForm {

    /**
     * Builds the main list in a fixed order: search form, search service call, then a mobile card
     * list or a PC grid, then toolbar links and any pending message. Everything after the try
     * header runs inside one catch, so a failure anywhere (including getGroupList throwing
     * WorkingException) still returns the partly built page with the exception text as its
     * message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // Sends the user to append, which creates a manually entered contact (Type_ 4).
        footer.addButton(Lang.as("增加"), "TFrmCorpContacts.append");
        // 将勾选的联系人移动到其他组别
        footer.addButton(Lang.as("更改组别"), "javascript:selectGroup('moveContacts')");
        // Ties the footer's check-all control to inputs named "code", the same name used by the
        // row checkboxes on both layouts and read back by moveContacts.
        footer.setCheckAllTargetId("code");
        // Uses the same buffer key that moveContacts, delete and importExcel write "msg" into, so
        // their results appear here after the redirect. The try-with-resources closes the buffer
        // on every exit, including the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts")) {
            jspPage.addScriptFile("js/base/TFrmCorpContacts.js");

            // 筛选窗体
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binds the search form to buff and starts it from an empty DataRow; the action posts
            // back to this same page.
            search.buffer(buff).action("TFrmCorpContacts").dataRow(new DataRow()).strict(false);
            // 强制样式应用
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // On phones the group and source filters start hidden and use the plain template. On
            // other clients they become selectable and the "_pc" template id is used instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 获取组别列表
            List<GroupRecord> groups = getGroupList();

            // 选择分组，0 表示全部
            LinkedHashMap<String, String> groupMap = new LinkedHashMap<>();
            // Key "0" stands for all groups and matches the default of 0 used when "group" is
            // parsed below. Real group codes are added as decimal strings in service order, and
            // LinkedHashMap keeps that order for the drop-down.
            groupMap.put("0", Lang.as("全部"));
            for (GroupRecord item : groups) {
                groupMap.put(String.valueOf(item.getGroup()), item.getName());
            }

            // The search text box also carries the MaxRecord_ limit, which is seeded to 500 on the
            // next line.
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // Defaults are written before loadConfig and readAll so that saved settings or
            // submitted values can replace them.
            search.dataRow().setValue("MaxRecord_", 500);

            // Besides the drop-down map, the group filter opens the "selectGroup" dialog and hands
            // the choice to "setGroup". The page script fills those from Application.groupJson.
            search.addBlock(searchStyle.getString(Lang.as("组别"), "group").toMap(groupMap).dialog("selectGroup", "setGroup")).display(display);
            search.dataRow().setValue("group", "0");

            // 来源类型
            search.addBlock(searchStyle.getString(Lang.as("电话来源"), "type")
                    .toMap("-1", Lang.as("所有电话"))
                    .toMap("0", Lang.as("员工档"))
                    .toMap("1", Lang.as("客户档"))
                    .toMap("2", Lang.as("供应商档"))
                    .toMap("4", Lang.as("手动建立"))).display(display);
            // 默认显示所有电话
            search.dataRow().setValue("type", "-1");
            // 加载设定
            search.loadConfig(this);
            // 载入数据
            search.readAll(getRequest(), "submit");

            // Passes the group list to the page script as JSON inside a single-quoted JavaScript
            // literal. toJsString escapes the JSON so that quotes, backslashes, angle brackets or
            // line breaks in a group name cannot close the literal or the surrounding script
            // element.
            jspPage.addScriptCode(html -> {
                html.print("blockCheck();");
                html.print("Application.groupJson='%s';", toJsString(JsonTool.toJson(groups)));
                html.print("page_main('group');");
            });

            // Each filter falls back to a default when its value is missing or not a number. For
            // example, type "x" becomes -1, group "" becomes 0 (all groups), and MaxRecord_ "abc"
            // becomes 500.
            int group = Utils.strToIntDef(search.dataRow().getString("group"), 0);
            int type = Utils.strToIntDef(search.dataRow().getString("type"), -1);
            int maxRecord = Utils.strToIntDef(search.dataRow().getString("MaxRecord_"), 500);
            String searchText = search.dataRow().getString("SearchText_");
            // Feeds the list, and through its export key the XLS export link further down.
            LocalService svr = new LocalService(this, "TAppPhoneInfo.search_phoneinfo");
            DataRow head = svr.dataIn().head();
            head.setValue("Group_", group);
            head.setValue("SearchText_", searchText);

            // -1 means every source, so no Type_ goes into the head at all. Any value from 0
            // upward is sent as a filter; for example type 2 restricts the result to
            // supplier-sourced numbers.
            if (type > -1) {
                head.setValue("Type_", type);
            }
            head.setValue("MaxRecord_", maxRecord);
            // A failed search returns right away, so the toolbar, the import and export links and
            // any buffered message are left off the page.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The list form is built only when at least one row came back; otherwise the else
            // branch may show a "nothing found" message.
            if (!dataOut.eof()) {
                UIForm listForm = new UIForm(jspPage.getContent());
                // The form id "moveForm" and the action moveContacts are what the footer's
                // selectGroup('moveContacts') button works with. The hidden "moveGroup" field is
                // the target group that moveContacts reads.
                listForm.setId("moveForm");
                listForm.setAction("TFrmCorpContacts.moveContacts");
                // 添加一个隐藏域，记录更改组别的组别id
                listForm.addHidden("moveGroup", "");

                // Phones get a card layout of four VuiBlock rows per contact; other clients get
                // the DataGrid in the else branch.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(listForm);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    // 强制样式应用
                    SsrBlockStyleDefault style = chunk.defaultStyle();

                    // 第一行
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    // Each checkbox carries the phone number (Code_), not the UID, so moving
                    // contacts identifies them by number.
                    block1.slot0(style.getCheckboxIt("code", "Code_"));
                    block1.slot1(style.getString("", "Contact_"));
                    // The link is built from whichever record dataOut is on when the lambda runs,
                    // so it depends on that record being the contact being rendered.
                    block1.slot2(style.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCorpContacts.modify");
                        url.putParam("uid", dataOut.getString("UID_"));
                        return url.getUrl();
                    }));

                    // 第二行
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    // Type_ is used as an index into this label list: 0 staff, 1 customer, 2
                    // supplier, 3 member, 4 manual. For example, Type_ 1 renders 客户档. The source
                    // filter above offers -1, 0, 1, 2 and 4 but not 3, so member entries are
                    // listed only under "all".
                    block2.slot0(style.getRowNumber(Lang.as("来源"), "Type_").toList(new String[]{
                            Lang.as("员工档"), Lang.as("客户档"), Lang.as("供应商档"), Lang.as("会员档"), Lang.as("手动建立")}));
                    block2.slot1(style.getRowString(Lang.as("组别"), "Name_"));

                    // 第三行
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(style.getRowString(Lang.as("手机号"), "Code_"));
                    block3.slot1(style.getRowString(Lang.as("单位"), "CorpName_"));

                    // 第四行
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style.getRowString(Lang.as("性别"), "Sex_"));
                    block4.slot1(style.getRowString(Lang.as("生日"), "BirthDay_"));
                } else {

                    // 这是普通的PC屏幕
                    DataGrid grid = jspPage.createGrid(listForm, dataOut);
                    // 选择
                    AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2)
                            .setAlign("center").setShortName("");
                    // The checkbox is written as raw HTML, so Code_ is HTML-encoded before it goes
                    // into the value attribute.
                    fdSelect.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"code\" value=\"%s\"/>", StringField.htmlEncode(ds.getString("Code_"))));
                    new ItField(grid);

                    // 来源类型
                    RadioField col1 = new RadioField(grid, Lang.as("来源"), "Type_", 4);
                    // Same index-to-label order as the phone layout, so Type_ 4 shows as 手动建立 on
                    // both.
                    col1.add(new String[]{Lang.as("员工档"), Lang.as("客户档"), Lang.as("供应商档"), Lang.as("会员档"), Lang.as("手动建立")});

                    new StringField(grid, Lang.as("组别"), "Name_", 6);
                    new StringField(grid, Lang.as("姓名"), "Contact_", 4).setShortName("");
                    new StringField(grid, Lang.as("手机号"), "Code_", 6);
                    new StringField(grid, Lang.as("单位"), "CorpName_", 12);
                    new StringField(grid, Lang.as("地址"), "Address_", 12);
                    new StringField(grid, Lang.as("性别"), "Sex_", 2);

                    // Each row links to modify, passing the row's UID_ as "uid".
                    AbstractField opera = new OperaField(grid).setShortName("");
                    opera.createUrl((ds, url) -> {
                        url.setSite("TFrmCorpContacts.modify");
                        url.putParam("uid", ds.getString("UID_"));
                    });
                }

            } else {
                // The "nothing found" message is shown only when the request carried "submit", so
                // a first visit with an empty list shows no warning.
                if (getRequest().getParameter("submit") != null) {
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
                }
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCorpContacts");

            UISheetUrl section = new UISheetUrl(toolbar);
            // Group upkeep stays within this form (selectGroup); the other links lead to the
            // customer, supplier and member master-data pages.
            section.addUrl().setSite("TFrmCorpContacts.selectGroup").setName(Lang.as("通讯组别维护"));
            section.addUrl().setSite("TFrmCusInfo").setName(Lang.as("客户资料维护"));
            section.addUrl().setSite("TFrmSupInfo").setName(Lang.as("供应商资料维护"));
            section.addUrl().setSite("TFrmVipCard").setName(Lang.as("会员资料维护"));

            // Import and export appear only when the user holds output rights on
            // "other.addressbook".
            PassportRecord ps = new PassportRecord(this, "other.addressbook");
            if (ps.isOutput()) {
                UISheetUrl importSection = new UISheetUrl(toolbar);
                importSection.setCaption(Lang.as("导入数据"));
                importSection.addUrl().setName(Lang.as("从Excel导入")).setSite("TFrmCorpContacts.importExcel");
                // 导出数据
                UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
                // The export link carries the service name and export key of the search just run,
                // so the export refers to the same query and filters.
                exportSection.addUrl().setName(Lang.as("导出到XLS档")).setSite("TFrmCorpContacts.exportExcel").putParam("service", svr.service()).putParam("exportKey", svr.getExportKey());
            }
            
            // 是否返回消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared in the buffer, so a page refresh does not
            // repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } catch (Exception e) {
            // The page built so far is still returned, with the exception text as its only error
            // report.
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's id, naming this method as the export
     * route.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCorpContacts", "TFrmCorpContacts.exportExcel");
    }

    /**
     * 从Excel导入
     */
    public IPage importExcel() {
        // The same route serves three requests, chosen by flags in the import head:
        // "exportTemplate" returns a template file, "importFile" saves the uploaded rows, and
        // neither shows the blank upload form. The ImportExcel object that reads those flags is
        // created after the page parts, inside the try.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("下载模板填写完成后导入到系统中，数据过多建议分多次导入。"));
        new UISheetHelp(toolbar).addLine(Lang.as("联系类别请填写数字：0.员工档1.客户档2.供应商档3.会员档4.手动建立"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // 传输表单必须加的属性, 不然导入不了文件
        form.setEnctype("multipart/form-data");

        // Both hidden fields carry the same fixed value; they are posted with the form.
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p style=\"margin:1em 0 0 1em;\">%s</p>", Lang.as("编写导入文件时请注意：")));
        new UIText(form).setText(String.format("<p style=\"margin:1em 0 0 1em;\">%s</p>", Lang.as("1.您所填写的组别需要是组别维护中存在的；")));
        new UIText(form).setText(String.format("<p style=\"margin:1em 0 0 1em;\">%s</p>", Lang.as("2.电话号码不可以重复。")));
        // The file input's name "file1" is the field that the multipart upload arrives under.
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // Each button gets the data value "true" and an id ("exportTemplate", "importFile"). These
        // match the head fields that are compared against "true" further down to pick the action.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // On a click of the import button the script writes a "system is importing" notice into
        // #spanMsg, the red span added to box2 below.
        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.println("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            // Reads the multipart request through ImportExcel; the template id ties the column
            // layout to this method.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId(TFrmCorpContacts.class.getSimpleName() + ".importExcel");
            imp.init(this);

            DataRow headIn = imp.dataSet().head();

            // After the template is exported the method returns null rather than the page.
            if ("true".equals(headIn.getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 获取导入文件
            if (!"true".equals(headIn.getString("importFile"))) {
                return jspPage;
            }

            // dataSrc holds one record per uploaded file; an empty set means the user pressed
            // import without choosing a file.
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }

            // Opens the list page's buffer, not the import one, so the "import finished" message
            // shows on the list after the redirect.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts")) {
                // Each file record is turned into a data set of sheet rows, and each row becomes
                // one save_phoneinfo call. For example, two sheet rows lead to two service calls.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    dataSet.first();
                    while (dataSet.fetch()) {
                        LocalService svr = new LocalService(this, "TAppPhoneInfo.save_phoneinfo");
                        // ID_ is set to -1 before copyValues, so a sheet column named ID_ would
                        // replace it.
                        svr.dataIn().head().setValue("ID_", -1);
                        svr.dataIn().head().copyValues(dataSet.current());
                        if (!svr.exec()) {
                            // The first failing row ends the import through the generic catch
                            // below, which shows its message. Rows saved by earlier calls are not
                            // undone here.
                            throw new WorkingException(svr.message());
                        }
                    }
                }
                buff.setValue("msg", Lang.as("企业通讯录导入完成！"));
                return new RedirectPage(this, "TFrmCorpContacts");
            }
        } catch (ColumnValidateException err) {
            // The column index is shown plus one, so getCol() 2 is reported as column 3; the row
            // number is shown unchanged.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * 查看/编辑资料
     *
     * @throws DataValidateException 缓存过期时抛出
     */
    public IPage modify() throws DataValidateException, WorkingException {
        // Edit page for one contact, identified by "uid" in the "TFrmCorpContacts.modify" buffer.
        // It both renders the form and, when the request has opera=modify, saves it and redirects
        // back to itself so the result message shows on a fresh load.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改通讯资料"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("通讯资料请按实际情况认真填写，第1~3项为必填项。"));

        // Both append and jump write into this buffer key, and the list links reach this page with
        // "uid" as a URL parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts.modify")) {
            String uid = jspPage.getValue(buff, "uid");
            // An empty uid ends the request with a DataValidateException, which this method does
            // not catch.
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(uid));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCorpContacts.modify");
            search.setId("modify");

            // Loads the stored contact for UID_. The returned current row becomes the form record
            // and the base for the later save.
            LocalService svr = new LocalService(this, "TAppPhoneInfo.add_phoneinfo");
            svr.dataIn().head().setValue("UID_", uid);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow dataOut = svr.dataOut().current();
            search.setRecord(dataOut);

            // 记录分组id
            String group = dataOut.getString("Group_");
            // 记录组别说明
            String groupName = dataOut.getString("Name_");
            // 记录性别
            String sex = dataOut.getString("Sex_");
            // 记录电话来源
            int type = dataOut.getInt("Type_");

            PassportRecord ps = new PassportRecord(this, "other.addressbook");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Numbers drawn from staff, customer, supplier or member records (Type_ other than 4)
            // get a link to edit the source record, but only for users with modify rights. The
            // link carries SourceID_ as "uid" along with Type_, which jump uses.
            if (type != 4 && ps.isModify()) {
                UrlRecord url1 = section2.addUrl();
                url1.setSite("TFrmCorpContacts.jump").setName(Lang.as("修改资料"));
                url1.putParam("uid", dataOut.getString("SourceID_"));
                url1.putParam("type", dataOut.getString("Type_"));
            }
            section2.addUrl().setSite("TFrmCusInfo").setName(Lang.as("客户资料维护"));
            section2.addUrl().setSite("TFrmSupInfo").setName(Lang.as("供应商资料维护"));
            section2.addUrl().setSite("TFrmVipCard").setName(Lang.as("会员资料维护"));

            // The contact's current group is added first, labelled 未分组 when its code is empty, and
            // then every group returned by the group service.
            DataSet dsGroup = this.getGroupList_old();
            OptionField fdGroup = new OptionField(search, Lang.as("组别"), "Group_");
            fdGroup.put(group, "".equals(group) ? Lang.as("未分组") : groupName);
            // 循环将组别填加进下拉列表
            dsGroup.first();
            while (dsGroup.fetch()) {
                fdGroup.put(dsGroup.getString("Group_"), dsGroup.getString("Name_"));
            }

            // 联系人姓名
            StringField fdContact = new StringField(search, Lang.as("联系姓名"), "Contact_");

            // 联系电话
            StringField fdNewCode = new StringField(search, Lang.as("联系电话"), "Code_");

            // 电话来源：0.员工档1.客户档2.供应商档3.会员档4.手动建立
            RadioField fdType = new RadioField(search, Lang.as("电话来源"), "Type_", 4);
            // The source is always shown read-only, whatever the type or permissions.
            fdType.setReadonly(true);
            fdType.add(new String[]{Lang.as("员工档"), Lang.as("客户档"), Lang.as("供应商档"), Lang.as("会员档"),
                    Lang.as("手动建立")});

            // 出生日期
            StringField fdBirthday = new StringField(search, Lang.as("出生日期"), "BirthDay_");
            // Accepts four digits, a dash, two digits, a dash and two digits, matching the
            // yyyy-MM-dd placeholder.
            fdBirthday.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdBirthday.setPlaceholder("yyyy-MM-dd");

            // 企业代码
            StringField fdContactCorp = new StringField(search, Lang.as("企业代码"), "ContactCorp_");
            // 性别
            OptionField fdSex = new OptionField(search, Lang.as("性别"), "Sex_");
            // The current value comes first in the list, followed by the other sex. When the
            // stored value is anything other than 男, only 男 is added next to it.
            fdSex.put(sex, sex);
            if (Lang.as("男").equals(sex)) {
                fdSex.put(Lang.as("女"), Lang.as("女"));
            } else {
                fdSex.put(Lang.as("男"), Lang.as("男"));
            }
            search.current().setValue(fdSex.getField(), sex);
            // 联系单位
            StringField fdCorpName = new StringField(search, Lang.as("联系单位"), "CorpName_");
            // 联系地址
            StringField fdAddress = new StringField(search, Lang.as("联系地址"), "Address_");
            // 备注
            StringField fdRemark = new StringField(search, Lang.as("备注信息"), "Remark_");

            // Runs after every field exists, so posted values for all of them are read into the
            // form record.
            search.readAll();

            // 判断是否是手动建立类型,不能编辑受客户供应商资料控制的字段
            if (type != 4) {
                fdContact.setReadonly(true);
                fdNewCode.setReadonly(true);
                fdType.setReadonly(true);

                fdContactCorp.setReadonly(true);
                fdCorpName.setReadonly(true);
                fdAddress.setReadonly(true);
            }

            // 判断是否有资料维护权限
            if (!ps.isModify() && !ps.isAppend()) {
                fdContact.setReadonly(true);
                fdNewCode.setReadonly(true);
                fdType.setReadonly(true);

                fdContactCorp.setReadonly(true);
                fdCorpName.setReadonly(true);
                fdAddress.setReadonly(true);

                fdGroup.setReadonly(true);
                fdBirthday.setReadonly(true);
                fdSex.setReadonly(true);
                fdRemark.setReadonly(true);
            }

            UIFooter footer = jspPage.getFooter();
            // The Save button appears only with modify rights and Delete only with delete rights.
            // The form still handles opera=modify whenever the request carries it.
            if (ps.isModify()) {
                footer.addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s', 'modify')", search.getId()));
            }
            if (ps.isDelete()) {
                footer.addButton(Lang.as("删除"), "TFrmCorpContacts.delete");
            }
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                LocalService svr2 = new LocalService(this, "TAppPhoneInfo.modify_carte");
                DataRow headIn = svr2.dataIn().head();
                // The save starts from the loaded record and then overrides fields from the form.
                // For a manual contact (type 4) the free-text fields come from the form. Code_
                // stays the stored number and the edited number goes separately as NewCode.
                headIn.copyValues(dataOut);

                if (type == 4) {
                    headIn.setValue("Contact_", fdContact.getString());
                    headIn.setValue("Code_", dataOut.getString("Code_"));
                    headIn.setValue("CorpName_", fdCorpName.getString());
                    headIn.setValue("Address_", fdAddress.getString());
                    headIn.setValue("ContactCorp_", fdContactCorp.getString());
                }
                headIn.setValue("Group_", fdGroup.getString());
                headIn.setValue("NewCode", fdNewCode.getString("Code_"));
                headIn.setValue("BirthDay_", fdBirthday.getString("BirthDay_"));
                headIn.setValue("Remark_", fdRemark.getString("Remark_"));
                headIn.setValue("Sex_", fdSex.getString());
                // Success and failure both store a message and redirect to this page, whose GET
                // shows and clears it.
                if (!svr2.exec()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmCorpContacts.modify");
                }
                buff.setValue("msg", Lang.as("保存成功！"));
                return new RedirectPage(this, "TFrmCorpContacts.modify");
            }

            // 是否返回消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the contact whose uid sits in the modify buffer. On failure it returns to the edit
     * page with the service message; on success it returns to the list with a success message in
     * the list buffer.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts.modify")) {
            LocalService svr = new LocalService(this, "TAppPhoneInfo.delete_carte");
            // The uid is sent as an appended data row rather than in the head, and it is read as
            // an int from the buffer.
            svr.dataIn().append().setValue("UID_", buffModify.getInt("uid"));
            if (!svr.exec()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCorpContacts.modify");
            }
            buff.setValue("msg", Lang.as("删除成功！"));
            return new RedirectPage(this, "TFrmCorpContacts");
        }
    }

    /**
     * Creates a manual contact. After a successful save it stores the new UID_ and a message in
     * the modify buffer and redirects, so modify opens the new record.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增通讯资料"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("通讯资料请按实际情况认真填写，第1~3项为必填项。"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("客户资料维护")).setSite("TFrmCusInfo");
        section2.addUrl().setName(Lang.as("供应商资料维护")).setSite("TFrmSupInfo");
        section2.addUrl().setName(Lang.as("会员资料维护")).setSite("TFrmVipCard");

        // Shares the modify page's buffer key so that the "uid" and "msg" written below are there
        // when modify loads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCorpContacts.modify")) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCorpContacts.append");
            search.setId("append");

            DataSet dsGroup = this.getGroupList_old();
            OptionField fdGroup = new OptionField(search, Lang.as("组别"), "Group_");
            // 循环将组别填加进下拉列表
            dsGroup.first();
            while (dsGroup.fetch()) {
                fdGroup.put(dsGroup.getString("Group_"), dsGroup.getString("Name_"));
            }

            // 联系人姓名
            new StringField(search, Lang.as("联系姓名"), "Contact_");

            // 联系电话
            new StringField(search, Lang.as("联系电话"), "Code_");

            // 电话来源：新增的固定为手动建立
            StringField fdType = new StringField(search, Lang.as("电话来源"), "Type_");
            // The form shows the manual-entry label as text; the value actually sent is Type_ 4,
            // set after the copy at 607 and so replacing the copied label.
            search.current().setValue(fdType.getField(), Lang.as("手动建立"));
            fdType.setReadonly(true);

            // 出生日期
            StringField fdBirthday = new StringField(search, Lang.as("出生日期"), "BirthDay_");
            fdBirthday.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdBirthday.setPlaceholder("yyyy-MM-dd");

            // 企业代码
            new StringField(search, Lang.as("企业代码"), "ContactCorp_");

            // 性别
            OptionField fdSex = new OptionField(search, Lang.as("性别"), "Sex_");
            fdSex.put(Lang.as("男"), Lang.as("男"));
            fdSex.put(Lang.as("女"), Lang.as("女"));

            // 联系单位
            new StringField(search, Lang.as("联系单位"), "CorpName_");
            // 联系地址
            new StringField(search, Lang.as("联系地址"), "Address_");
            // 备注
            new StringField(search, Lang.as("备注信息"), "Remark_");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'append')", search.getId()));

            String submit = getRequest().getParameter("opera");
            // Only a post whose opera is "append" saves; a plain load just shows the empty form.
            if ("append".equals(submit)) {
                LocalService svr = new LocalService(this, "TAppPhoneInfo.save_carte");
                DataRow headIn = svr.dataIn().head();
                headIn.copyValues(search.current());
                // CorpNo_ comes from the session, not the form.
                headIn.setValue("CorpNo_", this.getCorpNo());
                headIn.setValue("Type_", 4);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // Stores the UID_ returned by save_carte so that the redirect lands on the new
                // contact.
                buff.setValue("uid", svr.dataOut().head().getInt("UID_"));
                buff.setValue("msg", Lang.as("新增联系人成功！"));
                return new RedirectPage(this, "TFrmCorpContacts.modify");
            }
        }
        return jspPage;
    }

    /**
     * Moves the contacts checked on the list into the group in the hidden "moveGroup" field. Each
     * checked value is a phone number (Code_) sent as its own data row, and the target group goes
     * in the head.
     */
    public IPage moveContacts() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts")) {
            String moveGroup = getRequest().getParameter("moveGroup");
            String[] codes = getRequest().getParameterValues("code");
            // When nothing is checked, getParameterValues returns null, and the list is shown
            // again with a prompt instead of calling the service.
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要更改组别的通讯资料！"));
                return new RedirectPage(this, "TFrmCorpContacts");
            }
            LocalService svr = new LocalService(this, "TAppPhoneInfo.move_cartegroup");
            for (String code : codes) {
                svr.dataIn().append().setValue("Code_", code);
            }

            // moveGroup is passed exactly as posted, including when it is empty or missing.
            svr.dataIn().head().setValue("Group_", moveGroup);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("组别更改成功！"));
            }
            return new RedirectPage(this, "TFrmCorpContacts");
        }
    }

    // 通讯组别维护
    public IPage selectGroup() {
        // Lists the contact groups with their record counts. Each count links back to the list
        // filtered by that group, and each row links to modifyGroup.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("通讯组别维护"));
        // 组别列表
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmCorpContacts.appendGroup");

        jspPage.put("ps", new PassportRecord(this, "other.addressbook"));

        LocalService svr = new LocalService(this, "TAppPhoneInfo.search_group");
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        if (!dataOut.eof()) {
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("组别代码"), "Group_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("组别"), "Name_", 6).setShortName("");
            // Total_ is the group's record count. Its link opens the list with that group and type
            // -1, meaning every source.
            AbstractField col3 = new DoubleField(grid, Lang.as("记录数"), "Total_", 3);
            col3.createUrl((ds, url) -> {
                url.setSite("TFrmCorpContacts");
                url.putParam("group", ds.getString("Group_"));
                url.putParam("type", "-1");
            });
            AbstractField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 24);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createUrl((ds, url) -> {
                url.setSite("TFrmCorpContacts.modifyGroup");
                url.putParam("group", ds.getString("Group_"));
            });

            // On phones the grid is rearranged into four lines per group, with the name and edit
            // link on the first line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{col2, opera});
                grid.addLine().addItem(new AbstractField[]{col1}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4}).setTable(true);
            }
        } else {
            if (getRequest().getParameter("submit") != null) {
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }
        }
        // Shows and clears the message that deleteGroup leaves under this key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCorpContacts.selectGroup")) {
            // 是否返回消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("点击内容链接可以对通讯组别进行修改及删除。"));
        return jspPage;
    }

    /**
     * Edit page for one group, identified by "group" read through the
     * "TFrmCorpContacts.modifyGroup" buffer. appendGroup writes that key before it redirects here.
     * A save shows its result on this same response rather than redirecting.
     */
    public IPage modifyGroup() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCorpContacts.selectGroup", Lang.as("通讯组别维护"));
        header.setPageTitle(Lang.as("修改通讯组别"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCorpContacts.modifyGroup")) {
            String group = jspPage.getValue(buff, "group");
            // An empty group code ends the request with a DataValidateException that propagates to
            // the caller.
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作"), "".equals(group));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCorpContacts.modifyGroup");
            search.setId("modify");

            // The same search_group service that lists every group is called with Group_ set, and
            // its current row is used as this group's record.
            LocalService svr = new LocalService(this, "TAppPhoneInfo.search_group");
            svr.dataIn().head().setValue("Group_", group);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow dataOut = svr.dataOut().current();
            search.setRecord(dataOut);

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("通讯组别请按实际情况认真填写，【组别名称】为必填项。"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("基本资料"));

            // The update line shows the updater's code as a link to UserInfo, then the updater's
            // name and the update date.
            String tmpInput = String.format("<div style='color:blank;margin-left:8px'>%s<a href=\"UserInfo?code="
                            + "%s\">%s</a>,%s</div>", Lang.as("更新人员："),
                    dataOut.getString("UpdateUser_"), dataOut.getString("UpdateName"), dataOut.getString("UpdateDate_"));
            section2.addLine(tmpInput);

            StringField fdGroup = new StringField(search, Lang.as("组别代码"), "Group_");
            fdGroup.setReadonly(true);
            // The group code field is read-only and filled from the buffer value, and the save at
            // 762 sets Group_ again from that same value.
            search.current().setValue(fdGroup.getField(), group);

            StringField fdName = new StringField(search, Lang.as("组别名称"), "Name_");
            new StringField(search, Lang.as("备注信息"), "Remark_");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'modify')", search.getId()));
            // Delete passes the group code as a query parameter, which deleteGroup reads with
            // getParameter.
            footer.addButton(Lang.as("删除"), String.format("TFrmCorpContacts.deleteGroup?group=%s", group));

            // The name is read after readAll, so it holds the submitted value on a save post.
            String name = fdName.getString();
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // An empty or missing name blocks the save with a message; otherwise the form
                // record is sent with Group_ forced to the buffered code.
                if (name != null && !"".equals(name)) {
                    LocalService svr2 = new LocalService(this, "TAppPhoneInfo.modify_group");
                    DataRow headIn = svr2.dataIn().head();
                    headIn.copyValues(search.current());
                    headIn.setValue("Group_", group);
                    if (!svr2.exec()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    } else {
                        jspPage.setMessage(Lang.as("保存成功！"));
                        return jspPage;
                    }
                } else {
                    jspPage.setMessage(Lang.as("组别名称不允许为空！"));
                    return jspPage;
                }
            }
        }
        return jspPage;
    }

    /**
     * Adds a group. On success it puts the new Group_ and a message in the modifyGroup buffer and
     * redirects there, so the new group opens for editing.
     */
    public IPage appendGroup() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCorpContacts.selectGroup", Lang.as("通讯组别维护"));
        header.setPageTitle(Lang.as("新增通讯组别"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("通讯组别请按实际情况认真填写，【组别名称】为必填项。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCorpContacts.modifyGroup")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCorpContacts.appendGroup");
            search.setId("append");

            StringField fdName = new StringField(search, Lang.as("组别名称"), "Name_");

            new StringField(search, Lang.as("备注信息"), "Remark_");

            search.readAll();
            UIFooter footer = jspPage.getFooter();
            // The save button submits with opera "modify", which is the value checked below, not
            // "append".
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify');", search.getId()));

            String name = fdName.getString();
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                if (name == null || "".equals(name)) {
                    jspPage.setMessage(Lang.as("请输入组别名称"));
                    return jspPage;
                }
                LocalService svr = new LocalService(this, "TAppPhoneInfo.add_group");
                DataRow headIn = svr.dataIn().head();
                // ParentGroup_ 0 is set before copyValues, so it stays 0 unless the form record
                // has a ParentGroup_ field; this form defines only Name_ and Remark_.
                headIn.setValue("ParentGroup_", 0);
                headIn.copyValues(search.current());
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                buff.setValue("msg", Lang.as("添加成功！"));
                buff.setValue("group", svr.dataOut().head().getInt("Group_"));
                return new RedirectPage(this, "TFrmCorpContacts.modifyGroup");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the group named by the "group" request parameter and returns to selectGroup, with
     * the result message stored under that page's buffer key.
     */
    public IPage deleteGroup() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCorpContacts.selectGroup")) {
            LocalService svr = new LocalService(this, "TAppPhoneInfo.delete_group");
            svr.dataIn().head().setValue("Group_", getRequest().getParameter("group"));
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmCorpContacts.selectGroup");
        }
    }

    // 跳转到员工、客户、供应商、会员的修改资料入口
    public IPage jump() {
        // Opens the edit page of the record a contact was drawn from. The source type picks the
        // target form: 0 staff, 1 customer, 2 supplier, 3 member. Type 4, a missing type (which
        // parses to -1) and any other value go back to modify with a "not supported" message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCorpContacts.modify")) {
            int type = Utils.strToIntDef(getRequest().getParameter("type"), -1);
            String url = "";
            switch (type) {
                case 0: // 员工档
                    url = "TFrmSCMAccount.modifyData?code=%s";
                    break;
                case 1: // 客户档
                    url = "TFrmCusInfo.modify?code=%s";
                    break;
                case 2: // 供应商档
                    url = "TFrmSupInfo.modify?code=%s";
                    break;
                case 3: // 会员档
                    url = "TFrmVipCard.modify?code=%s";
                    break;
                case 4: // 手动建立
                default:
                    buff.setValue("msg", String.format(Lang.as("不支持【%s】类型！"), type));
                    return new RedirectPage(this, "TFrmCorpContacts.modify");
            }
            // uidToCode turns the source record id passed as "uid" into that record's code for the
            // given type. For example, type 1 with code C01 ends at TFrmCusInfo.modify?code=C01.
            LocalService svr = new LocalService(this, "TAppPhoneInfo.uidToCode");
            svr.dataIn().head().setValue("UID_", getRequest().getParameter("uid"));
            svr.dataIn().head().setValue("Type_", type);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCorpContacts.modify");
            }
            return new RedirectPage(this, String.format(url, svr.dataOut().head().getString("Code_")));
        }
    }

    /**
     * Reads all groups into GroupRecord objects holding only name and numeric code, for the search
     * drop-down map and the JSON handed to the page script. A failed call throws WorkingException,
     * which execute's catch turns into a page message.
     */
    private List<GroupRecord> getGroupList() throws WorkingException {
        LocalService svr = new LocalService(this, "TAppPhoneInfo.search_group");
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        List<GroupRecord> groups = new ArrayList<>();
        while (ds.fetch()) {
            GroupRecord item = new GroupRecord();
            item.setName(ds.getString("Name_"));
            item.setGroup(ds.getInt("Group_"));
            groups.add(item);
        }
        return groups;
    }

    /**
     * 获取组别列表的值
     *
     * @return 服务返回数据集
     * @throws WorkingException 服务调用异常
     */
    private DataSet getGroupList_old() throws WorkingException {
        // Same service as getGroupList but returns the raw data set; modify and append call
        // first() on it before their fetch loops.
        LocalService svr = new LocalService(this, "TAppPhoneInfo.search_group");
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    private static String toJsString(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '\\' -> sb.append("\\\\");
            case '\'' -> sb.append("\\'");
            case '"' -> sb.append("\\\"");
            case '<' -> sb.append("\\u003c");
            case '>' -> sb.append("\\u003e");
            case '&' -> sb.append("\\u0026");
            case '\n' -> sb.append("\\n");
            case '\r' -> sb.append("\\r");
            case '\u2028' -> sb.append("\\u2028");
            case '\u2029' -> sb.append("\\u2029");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Forwards any function id straight to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
