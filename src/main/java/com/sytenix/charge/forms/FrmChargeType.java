/*
 * Runs the web pages for expense categories: a searchable list, an add form, an edit form, and a
 * per-user permission sheet with a save action. Each action builds a UICustomPage, calls a
 * FinanceServices.SvrChargeType service locally, and on failure shows that service's message
 * instead of the content. Saves that succeed pass a one-shot "msg" through a per-user MemoryBuffer
 * to the page reached by redirect, which shows and then clears it. The edit page links to
 * chargePermission, whose form posts checked user codes to savePermission, which redirects back to
 * chargePermission.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.charge.entity.ChargeTypeEntity;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope gives each request a fresh form instance. Access to every action here requires
 * the base.account.manage permission.
 */
@Webform(module = "FrmChargeManage", name = "费用类别维护", group = MenuGroupEnum.基本设置)
@Description("对费用类别进行新增、修改、切换使用状态以及相应的权限管控")
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-26")
public class FrmChargeType extends CustomForm {

    /**
     * Builds the list page: a search form whose values live in the user's buffer, the search
     * service call, and then either a chunk layout on phones or a grid on PC.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("费用类别维护"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmChargeType.append");

        // Uses the same buffer key as modify, so a "msg" left under this key is shown by whichever
        // of the two pages reads it first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeType")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmChargeType");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            // 文本框搜索参数区
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(searchStyle.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));

            // Phones start with the status filter hidden and use the "_execute_search" template.
            // PC shows it as a selectable item and uses a separate "_pc" template, so each device
            // keeps its own saved layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 使用状态下拉框搜索区
            LinkedHashMap<String, String> usedMap = new LinkedHashMap<>();
            usedMap.put("", Lang.as("所有状态"));
            for (ChargeTypeEntity.ChargeTypeUsedEnum item : ChargeTypeEntity.ChargeTypeUsedEnum.values()) {
                usedMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(searchStyle.getString(Lang.as("使用状态"), "Used_")
                    .toMap(usedMap)).display(display);
            // Used_ defaults to "1" before loadConfig and readAll run; restored or submitted
            // values read afterwards may replace it.
            search.dataRow().setValue("Used_", "1");
            // 保存搜索值以及还原
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // Sends the whole search row, including SearchText_ and Used_, to the search service
            // as its filter.
            ServiceSign svr = FinanceServices.SvrChargeType.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 手机版
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(blockStyle.getIt());
                headBlock.slot1(blockStyle.getString("", "Code_"));
                // The URL is built when the block renders. It reads Code_ from dataOut's current
                // record at that moment, so each card's edit link carries its own category code.
                headBlock.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeType.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                VuiBlock3201 nameBlock = new VuiBlock3201(chunk);
                nameBlock.slot0(blockStyle.getString(Lang.as("类别名称"), "Name_"));
                nameBlock.slot1(blockStyle.getNumber(Lang.as("使用状态"), "Used_")
                        .toList(ChargeTypeEntity.ChargeTypeUsedEnum.values()));
                // True shows a tick and false shows an empty cell. The same mapping is used for
                // IsVisible_ below and in the PC grid.
                nameBlock.slot2(chunkStyleCommon.getCustomString(Lang.as("专有类别"), "IsSpecialType_",
                        () -> dataOut.getBoolean("IsSpecialType_") ? "√" : ""));
                VuiBlock1201 visibleBlock = new VuiBlock1201(chunk);
                visibleBlock.slot0(chunkStyleCommon.getCustomString(Lang.as("是否所有人可见"), "IsVisible_",
                        () -> dataOut.getBoolean("IsVisible_") ? "√" : ""));
                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.addBlock(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 内容区
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // Resolves to "FrmChargeTypeexecute_grid", with no underscore before "execute",
                // unlike the search template ids above.
                grid.templateId(this.getClass().getSimpleName() + "execute" + "_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("类别代码"), "Code_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("类别名称"), "Name_", 4))
                        .display(0);
                grid.addBlock(gridStyle.getOption(Lang.as("使用状态"), "Used_", 4, ChargeTypeEntity.ChargeTypeUsedEnum.values()));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 8));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("专有类别"), "IsSpecialType_",
                        () -> dataOut.getBoolean("IsSpecialType_") ? "√" : "", 4, "center"));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("是否所有人可见"), "IsVisible_",
                        () -> dataOut.getBoolean("IsVisible_") ? "√" : "", 4, "center"));
                // Like the phone edit link, the callback reads Code_ from dataOut's current record
                // for each row it renders.
                grid.addBlock(gridStyle.getOpera(4)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeType.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }).display(0);
                // 模板配置图标
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                // Puts the template-config icon into every grid template before the saved grid
                // configuration is loaded.
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }

            // Shows a message left in the buffer by an earlier save, then blanks it so it appears
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows the add form. When the request carries an opera parameter, it also posts the record to
     * the append service from this same action.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeType", Lang.as("费用类别维护"));
        header.setPageTitle(Lang.as("增加"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增费用报销类别"));

        // 表单
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmChargeType.append");
        // This is the row that readAll fills from the request and that is sent to the append
        // service.
        DataRow record = form.current();

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','append')", form.getId()));

        new StringField(form, Lang.as("类别名称"), "Name_").setRequired(true)
                .setPlaceholder(Lang.as("不允许为空！")).setShowStar(true);
        new StringField(form, Lang.as("备注"), "Remark_");
        BooleanField isVisible = new BooleanField(form, Lang.as("此费用类别是否所有人可见"), "IsVisible_");
        // New categories default to visible to everyone. The value is set before readAll so the
        // request is read over it.
        form.current().setValue(isVisible.getField(), true);
        form.readAll();

        // Any opera parameter, even an empty one, triggers a save here, whereas modify also
        // requires it to be non-empty.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null) {
            ServiceSign svr = FinanceServices.SvrChargeType.append.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功！"));
            // Clearing the row after a successful add makes the page render an empty form for the
            // next entry.
            record.clear();
        }

        return jspPage;
    }

    /**
     * Loads one category by its code, renders it for editing with fields locked by state, and
     * saves on submit. After a save it redirects to itself so a reload does not repeat the save.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeType", Lang.as("费用类别维护"));
        header.setPageTitle(Lang.as("修改分类"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("如果属于专有类别，专有类不允许为空"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeType")) {
            String code = this.getRequest().getParameter("code");
            // An empty code parameter stops here with a message, before any service is called.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("类别代码不允许为空！"));
                return jspPage;
            }

            // 费用类别权限管控页面跳转
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl()
                    .setName(Lang.as("费用类别权限管控登记"))
                    .setSite("FrmChargeType.chargePermission")
                    .putParam("expenseCode", code);

            // The download service returns the category row, including the audit fields shown in
            // the info section below.
            ServiceSign svr = FinanceServices.SvrChargeType.download.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 主窗口
            UIFormVertical form = jspPage.createForm();
            // Binds the form to the loaded record, so readAll later places submitted values over
            // the stored ones before they are sent to modify.
            form.setRecord(dataOut.current());

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            // Used_ equal to 2 locks name and remark. A category whose name equals
            // ChargeTypeEntity's default charge name also locks status and visibility. For
            // example, that default category can only be submitted with its stored values in those
            // fields.
            boolean ifDisable = dataOut.getInt("Used_") == 2;
            boolean isDefault = SpringBean.get(ChargeTypeEntity.class).defaultChargeName().equals(dataOut.getString("Name_"));

            // 追踪记录
            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.setCaption(Lang.as("基本信息"));
            infoSection.addLine(Lang.as("更新人员：%s %s"),
                    dataOut.getString("UpdateName_"),
                    dataOut.getDatetime("UpdateDate_"));
            infoSection.addLine(Lang.as("建档人员：%s %s"),
                    dataOut.getString("AppName_"),
                    dataOut.getDatetime("AppDate_"));

            // The hidden code field carries the request's code inside form.current(), which is the
            // row passed to the modify service.
            new StringField(form, "code", "code").setHidden(true);
            form.current().setValue("code", code);
            new StringField(form, Lang.as("类别代码"), "Code_").setRequired(true).setReadonly(true);
            new StringField(form, Lang.as("类别名称"), "Name_")
                    .setRequired(true).setPlaceholder(Lang.as("不能为空")).setReadonly(ifDisable || isDefault);
            new OptionField(form, Lang.as("使用状态"), "Used_")
                    .copyValues(ChargeTypeEntity.ChargeTypeUsedEnum.values()).setReadonly(isDefault);
            // The special-type flag is always read-only here; it is shown but cannot be edited on
            // this page.
            new BooleanField(form, Lang.as("是否属于专有类别"), "IsSpecialType_").setReadonly(true);
            new BooleanField(form, Lang.as("此费用类别是否所有人可见"), "IsVisible_").setReadonly(isDefault);
            new StringField(form, Lang.as("备注"), "Remark_").setReadonly(ifDisable || isDefault);
            form.readAll();

            String submit = this.getRequest().getParameter("opera");
            // Saves only when opera is present and non-empty. Otherwise the page just renders the
            // loaded record.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr2 = FinanceServices.SvrChargeType.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }

                // Stores the success message under this form's buffer key and redirects with the
                // same code. The redirected GET shows the message and clears it.
                buff.setValue("msg", Lang.as("费用类别修改成功！"));
                return new RedirectPage(this, "FrmChargeType.modify").put("code", code);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 费用类别权限管控
    public IPage chargePermission() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar();
        header.setPageTitle(Lang.as("费用类别权限管控登记"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("费用类别权限管控登记"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeType.chargePermission")) {
            // The redirect from savePermission carries no expenseCode parameter, so on that path
            // the code must come from this buffer under the "FrmChargeType.chargePermission" key.
            String expenseCode = jspPage.getValue(buff, "expenseCode");
            // The back link returns to the edit page of the same category.
            header.addLeftMenu("FrmChargeType.modify?code=" + expenseCode, Lang.as("费用类别维护"));
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // Two calls are made: the permission rows fill the grid, and the category master row
            // fills the read-only name and code fields. A failure in either call ends the page
            // with that call's message.
            ServiceSign svr = FinanceServices.SvrChargeType.downloadPermission
                    .callLocal(this, DataRow.of("ExpenseCode_", expenseCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            ServiceSign svr2 = FinanceServices.SvrChargeType.download
                    .callLocal(this, DataRow.of("Code_", expenseCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut(); //权限登记表明细

            DataSet ds = svr2.dataOut();//费用类别主表数据

            // 主窗口
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmChargeType.savePermission");
            // Posts the category code with the checkboxes, because savePermission reads
            // expenseCode from the request.
            form.addHidden("expenseCode", expenseCode);
            DataGrid grid = jspPage.createGrid(form, dataOut);

            UIFormSearch search = jspPage.createSearch();
            new StringField(search, Lang.as("类别名称"), "Name_", 4).setReadonly(true);
            new StringField(search, Lang.as("类别代码"), "Code_", 4).setReadonly(true);
            search.setRecord(ds.current());

            ItField it = new ItField(grid);

            AbstractField select = new CustomField(grid, Lang.as("授权"), 2)
                    .setAlign("center").setShortName("");
            // Each checkbox posts its row's UserCode_ under checkBoxName, the name that the
            // footer's check-all control and savePermission both use. The box starts checked only
            // when Status_ is exactly the string "true".
            select.createText((e, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"",
                        e.getString("UserCode_"));
                if ("true".equals(e.getString("Status_"))) {
                    html.println("checked='checked'");
                }
                html.print("/>");
            });
            StringField codeCol = new StringField(grid, Lang.as("用户账号"), "Code_", 5);
            UserField userCol = new UserField(grid, Lang.as("用户名称"), "UserCode_", "UserName");
            userCol.setShortName("");
            StringField deptCol = new StringField(grid, Lang.as("当前部门"), "DeptName_", 5);

            // On phones, the columns are regrouped into two lines per user: checkbox, index and
            // user name first, then department and account.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, userCol);
                grid.addLine().addItem(deptCol, codeCol);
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
     * Turns the checked user codes into a DataSet and sends it to savePermission with the category
     * code in its head. Success or failure, it redirects back to the sheet with a message in the
     * shared buffer.
     */
    public IPage savePermission() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeType.chargePermission")) {
            // When no box is checked, getParameterValues returns null. The single empty entry then
            // yields a DataSet with no rows, and the head still carries ExpenseCode_.
            String[] empty = {""};
            String[] items = this.getRequest().getParameterValues("checkBoxName") == null
                    ? empty
                    : this.getRequest().getParameterValues("checkBoxName");

            DataSet dataSet = new DataSet();
            // Blank values are skipped. For example, checked boxes for users A and B give two
            // rows, with UserCode_ A and UserCode_ B.
            for (String userCode : items) {
                if (!Utils.isEmpty(userCode)) {
                    dataSet.append();
                    dataSet.setValue("UserCode_", userCode);
                }
            }
            dataSet.head().setValue("ExpenseCode_", getRequest().getParameter("expenseCode"));

            ServiceSign svr = FinanceServices.SvrChargeType.savePermission
                    .callLocal(this, dataSet);
            if (svr.isFail()) {
                // The failure text comes from svr.message() here, while the other actions read
                // dataOut().message().
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmChargeType.chargePermission");
            }

            buff.setValue("msg", Lang.as("保存成功"));
        }

        return new RedirectPage(this, "FrmChargeType.chargePermission");
    }

    /**
     * Dispatches the requested function code through the base class's default call handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
