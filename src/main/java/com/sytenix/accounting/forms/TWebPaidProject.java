/*
 * Serves the pages for maintaining payment and receipt summary entries, where a type value naming
 * TBType.AP or TBType.AR decides whether a page shows and edits the payable or the receivable
 * side. Each action keeps its state in a per-user memory buffer keyed by this form's class name,
 * so values such as type, code, selectTarget and a one-time msg carry across requests and
 * redirects. select lists summaries from the paidDownload service. append and modify build a form
 * that only writes when the request carries an opera parameter, and delete removes a record
 * through paidDelete. Every write action puts a result message into the buffer and redirects, and
 * the next select or modify shows that message once and then clears it.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a menu form under basic settings and created per request through prototype scope;
 * the class holds no fields, so each action gets all of its state from the request, the buffer or
 * the services.
 */
@Webform(module = "my", name = "收付摘要管理", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-29")
public class TWebPaidProject extends CustomForm {

    /**
     * Entry action: it only returns a dialog page titled with the summary caption, while listing,
     * adding, editing and deleting happen in the other actions.
     */
    public IPage execute() {
        JspPageDialog jspPage = new JspPageDialog(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("收付摘要"));

        return jspPage;
    }

    /**
     * 选择页面
     */
    public IPage select() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        var toolbar = jspPage.getToolBar(this);

        // The buffer key is the user code plus this form's name, so every action of this form for
        // the same user reads and writes the same values; try-with-resources closes it once the
        // page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPaidProject")) {
            // A non-empty selectTarget means the list was opened to pick a summary for another
            // page, which adds a choose column whose link sends the record's Code_ to that target.
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            String type = jspPage.getValue(buff, "type");
            header.setPageTitle(jspPage.getValue(buff, "selectTitle"));

            UISheetHelp section = new UISheetHelp(toolbar);
            // type should hold the name of TBType.AP or TBType.AR; any other string leaves the
            // title from selectTitle and adds no left menu or help line.
            if (type.equals(TBType.AP.name())) {
                header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
                header.setPageTitle(Lang.as("应付摘要"));
                section.addLine(Lang.as("新增应付摘要"));
            } else if (type.equals(TBType.AR.name())) {
                header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
                header.setPageTitle(Lang.as("应收摘要"));
                section.addLine(Lang.as("新增应收摘要"));
            }

            UIFooter footer = jspPage.getFooter();
            String caption = "";
            if (type.equals(TBType.AP.name())) {
                caption = Lang.as("+新增应付摘要");
            } else if (type.equals(TBType.AR.name())) {
                caption = Lang.as("+新增应收摘要");
            }
            // For a type other than AP or AR the caption stays empty, but the button is still
            // added and still passes type on to append.
            footer.addButton(caption, "TWebPaidProject.append?type=" + type);

            /*
             * 筛选条件
             */
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebPaidProject.select");
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "searchText");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // Only a non-empty search text is sent, so an empty box lists every summary of the
            // chosen side.
            search.readAll();
            DataRow headIn = new DataRow();
            if (!"".equals(fdSearchText.getString())) {
                headIn.setValue("searchText_", fdSearchText.getString());
            }
            // The side flag restricts the download to summaries enabled for that side; for example
            // type AR sends EnableAR_ true and no EnableAP_, and a type that is neither sends no
            // flag at all.
            if (type.equals(TBType.AR.name())) {
                headIn.setValue("EnableAR_", true);
            }
            if (type.equals(TBType.AP.name())) {
                headIn.setValue("EnableAP_", true);
            }

            /*
             * 调用服务获取 摘要 下载数据
             */
            ServiceSign svr = FinanceServices.TAppTranAP.paidDownload.callLocal(this, headIn);
            // On service failure the page returns with the message and without a grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();

            /*
             * grid
             */
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

            new ItField(grid);

            if (!"".equals(selectTarget)) {
                var opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((record, url) -> {
                    url.setSite(selectTarget);
                    url.putParam("code", record.getString("Code_"));
                });
            }

            // The column title starts empty and is filled in from type, so with an unknown type
            // the name column has no heading.
            StringField col1 = new StringField(grid, "", "Name_", 6);
            if (type.equals(TBType.AP.name())) {
                col1.setName(Lang.as("应付摘要"));
            } else if (type.equals(TBType.AR.name())) {
                col1.setName(Lang.as("应收摘要"));
            }

            BooleanField col10 = new BooleanField(grid, Lang.as("默认摘要"), "IsDefault_", 2);
            BooleanField col11 = new BooleanField(grid, Lang.as("冲抵账款"), "Offset_", 2);
            StringField col2 = new StringField(grid, Lang.as("组别"), "Group_", 6);
            StringField col3 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            /*
             * grid额外定义的信息
             */
            ExpendField expend = new ExpendField(grid);
            expend.setAlign("center");
            expend.setShortName("");
            expend.setName(Lang.as("展开")).setWidth(3);

            BooleanField col4 = new BooleanField(grid.getExpender(), Lang.as("系统内置"), "System_", 5);
            UserField col5 = new UserField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_", "AppUser_");
            DateTimeField col6 = new DateTimeField(grid.getExpender(), Lang.as("建档时间"), "AppDate_");
            col6.setShortName("");

            UserField col7 = new UserField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_", "UpdateUser_");

            DateTimeField col8 = new DateTimeField(grid.getExpender(), Lang.as("更新时间"), "UpdateDate_");
            col8.setShortName("");

            // The modify link passes type along so modify can set its title and send the right
            // side flag when saving.
            var modifyOpera = new OperaField(grid);
            modifyOpera.setShortName("");
            modifyOpera.setValue(Lang.as("修改"));
            modifyOpera.createUrl((record, url) -> {
                url.setSite("TWebPaidProject.modify");
                url.putParam("code", record.getString("Code_"));
                url.putParam("type", type);
            });

            /*
             * 手机端显示
             */
            if (getClient().isPhone()) {
                // When selectTarget is set, a second choose field is created here so the phone's
                // first line can carry it next to the modify action.
                if (!"".equals(selectTarget)) {
                    var opera = new OperaField(grid);
                    opera.setShortName("");
                    opera.setValue(Lang.as("选择"));
                    opera.createUrl((record, url) -> {
                        url.setSite(selectTarget);
                        url.putParam("code", record.getString("Code_"));
                    });
                    grid.addLine().addItem(col1, modifyOpera, opera);
                } else {
                    grid.addLine().addItem(col1, modifyOpera);
                }

                grid.addLine().addItem(col4, col2, expend);
                grid.addLine().addItem(col11);
                grid.addLine().addItem(col3, col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col5, col6).setTable(true).setExpender(expend);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
            }

            /*
             * 弹出消息
             */
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * 新增页面
     */
    public IPage append() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        var toolbar = jspPage.getToolBar(this);
        var footer = jspPage.getFooter();

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增摘要"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPaidProject")) {
            // type comes from getValue with the buffer, as in select, and sets the title, the
            // subject label and which side the saved record is enabled for.
            String type = jspPage.getValue(buff, "type");

            if (!"".equals(type)) {
                if (type.equals(TBType.AP.name())) {
                    header.addLeftMenu("TWebPaidProject.select", Lang.as("选择应付摘要"));
                    header.setPageTitle(Lang.as("新增应付摘要"));
                }
                if (type.equals(TBType.AR.name())) {
                    header.addLeftMenu("TWebPaidProject.select", Lang.as("选择应收摘要"));
                    header.setPageTitle(Lang.as("新增应收摘要"));
                }
            } else {
                header.setPageTitle(Lang.as("新增摘要"));
            }

            // selectTarget decides where a successful save goes: back to select when it is
            // non-empty, otherwise to modify of the saved record.
            String selectTarget = commJunp();

            var form = jspPage.createForm();
            form.setAction("TWebPaidProject.append");
            form.setId("append");

            StringField fdSubject = new StringField(form, "", "subject");
            fdSubject.setShowStar(true);
            if (type.equals(TBType.AP.name())) {
                fdSubject.setName(Lang.as("应付摘要"));
            }
            if (type.equals(TBType.AR.name())) {
                fdSubject.setName(Lang.as("应收摘要"));
            }

            StringField fdIt = new StringField(form, Lang.as("显示排序"), "it");

            BooleanField fdDef = new BooleanField(form, Lang.as("默认摘要"), "IsDefault_");
            BooleanField fdOffset = new BooleanField(form, Lang.as("冲抵账款"), "Offset_");
            StringField fdGroup = new StringField(form, Lang.as("组别"), "group");
            StringField fdRemark = new StringField(form, Lang.as("备注"), "remark");

            // readAll loads the submitted values into the fields before they are checked below.
            form.readAll();

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // A request without a non-empty opera parameter is a plain visit and only shows the
            // empty form; the save path below runs only when opera is present.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 确认摘要名称
            String subject = fdSubject.getString();
            if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("摘要不能为空！"));
                return jspPage;
            }

            /*
             * 前交易验证，取摘要down表
             */
            ServiceSign svr = FinanceServices.TAppTranAP.paidDownload.callLocal(this);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();

            // A name match with a non-system record reuses that record by switching on the flag
            // for this side instead of adding a duplicate; for example a name already enabled for
            // AP, submitted with type AR, goes through paidModify with its copied values plus
            // EnableAR_ true.
            if (ds.locate("Name_", subject)) {
                if (!ds.getBoolean("System_")) {
                    DataRow Head = new DataRow();
                    Head.copyValues(ds.current());
                    if (type.equals(TBType.AR.name())) {
                        Head.setValue("EnableAR_", true);
                    } else {
                        Head.setValue("EnableAP_", true);
                    }
                    ServiceSign svr2 = FinanceServices.TAppTranAP.paidModify.callLocal(this, Head);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    if (selectTarget != null && !"".equals(selectTarget)) {
                        buff.setValue("msg", Lang.as("新增成功！"));
                        return new RedirectPage(this, TWebPaidProject.class.getSimpleName() + ".select");
                    } else {
                        buff.setValue("msg", Lang.as("新增成功！"));
                        RedirectPage page = new RedirectPage(this, TWebPaidProject.class.getSimpleName() + ".modify");
                        // The redirect carries the Code_ of the matched record so modify opens it.
                        return page.put("code", ds.getString("Code_"));
                    }
                } else {
                    // A system record is never changed here; the message names the side it belongs
                    // to, checking AR before AP, and falls back to a plain duplicate message.
                    if (ds.getBoolean("EnableAR_")) {
                        jspPage.setMessage(String.format(Lang.as("摘要 【%s】 为应收登记的系统内置摘要，不允许建立！"), subject));
                        return jspPage;
                    } else if (ds.getBoolean("EnableAP_")) {
                        jspPage.setMessage(String.format(Lang.as("摘要 【%s】 为应付登记的系统内置摘要，不允许建立！"), subject));
                        return jspPage;
                    } else {
                        jspPage.setMessage(String.format(Lang.as("摘要 【%s】 已存在，不允许重复建立！"), subject));
                        return jspPage;
                    }
                }
            } else {

                /*
                 * 保存按钮的提交内容，写入数据库
                 */
                String It = fdIt.getString();
                // 组织Head数据
                DataRow Head = new DataRow();
                Head.setValue("Name_", subject);
                // An empty sort order is stored as 0.
                if ("".equals(It)) {
                    It = "0";
                }
                Head.setValue("It_", It);
                Head.setValue("Group_", fdGroup.getString());
                Head.setValue("Remark_", fdRemark.getString());
                Head.setValue("IsDefault_", fdDef.getBoolean());
                Head.setValue("Offset_", fdOffset.getBoolean());
                // A new record gets AR_ and AP_ straight from type, so a type that is neither AR
                // nor AP leaves both false.
                Head.setValue("AR_", type.equals(TBType.AR.name()));
                Head.setValue("AP_", type.equals(TBType.AP.name()));
                svr = FinanceServices.TAppTranAP.paidAppend.callLocal(this, Head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                if (selectTarget != null && !"".equals(selectTarget)) {
                    buff.setValue("msg", Lang.as("新增成功！"));
                    return new RedirectPage(this, TWebPaidProject.class.getSimpleName() + ".select");
                } else {
                    buff.setValue("msg", Lang.as("新增成功！"));
                    RedirectPage page = new RedirectPage(this, TWebPaidProject.class.getSimpleName() + ".modify");
                    // The Code_ of the new record is read from the head of paidAppend's output.
                    return page.put("code", svr.dataOut().head().getString("Code_"));
                }
            }
        }
    }

    /**
     * 修改页面
     */
    public IPage modify() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        var toolbar = jspPage.getToolBar(this);
        var footer = jspPage.getFooter();

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改摘要"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPaidProject")) {
            String type = jspPage.getValue(buff, "type");
            // code identifies the one summary being edited, and it is used both for the download
            // and for the delete link.
            String code = jspPage.getValue(buff, "code");

            if (TBType.AP.name().equals(type)) {
                header.addLeftMenu("TWebPaidProject.select", Lang.as("选择应付摘要"));
                header.setPageTitle(Lang.as("修改应付摘要"));
            } else if (TBType.AR.name().equals(type)) {
                header.addLeftMenu("TWebPaidProject.select", Lang.as("选择应收摘要"));
                header.setPageTitle(Lang.as("修改应收摘要"));
            } else {
                header.setPageTitle(Lang.as("修改摘要"));
            }

            String selectTarget = commJunp();

            /*
             * 获取摘要数据
             */
            ServiceSign svr = FinanceServices.TAppTranAP.paidDownload.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();

            var form = jspPage.createForm();
            form.setAction("TWebPaidProject.modify");
            form.setId("append");

            StringField fdSubject = new StringField(form, "", "subject");
            fdSubject.setShowStar(true);
            if (type.equals(TBType.AP.name())) {
                fdSubject.setName(Lang.as("应付摘要"));
            }
            if (type.equals(TBType.AR.name())) {
                fdSubject.setName(Lang.as("应收摘要"));
            }
            // Each field is set from the stored record before readAll, so a plain visit shows the
            // stored values.
            form.current().setValue(fdSubject.getField(), ds.getString("Name_"));

            StringField fdIt = new StringField(form, Lang.as("显示排序"), "it");
            form.current().setValue(fdIt.getField(), ds.getInt("It_"));
            BooleanField fdDef = new BooleanField(form, Lang.as("默认摘要"), "IsDefault_");
            form.current().setValue(fdDef.getField(), ds.getBoolean("IsDefault_"));
            BooleanField fdOffset = new BooleanField(form, Lang.as("冲抵账款"), "Offset_");
            form.current().setValue(fdOffset.getField(), ds.getBoolean("Offset_"));

            StringField fdGroup = new StringField(form, Lang.as("组别"), "group");
            form.current().setValue(fdGroup.getField(), ds.getString("Group_"));

            StringField fdRemark = new StringField(form, Lang.as("备注"), "remark");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            // System records keep name, sort order and group read-only, while default, offset and
            // remark stay editable.
            if (ds.getBoolean("System_")) {
                fdSubject.setReadonly(true);
                fdIt.setReadonly(true);
                fdGroup.setReadonly(true);
            }

            // 读取所有字段
            form.readAll();

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // System records get no delete button. The link uses type as a parameter name with the
            // value true; for example type AP gives code plus AP=true, and delete tests that
            // parameter only for presence.
            if (!ds.getBoolean("System_")) {
                footer.addButton(Lang.as("删除"), String.format("TWebPaidProject.delete?code=%s&%s=true", code, type));
            }

            // Without opera this is a plain visit: any pending msg is shown once, then the form.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                /*
                 * 弹出消息
                 */
                if (!"".equals(buff.getString("msg"))) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // 确认摘要名称
            if ("".equals(fdSubject.getString())) {
                jspPage.setMessage(Lang.as("摘要不能为空！"));
                return jspPage;
            }

            // The record is downloaded again at save time to read its current System_ flag.
            boolean system = false;
            ServiceSign svr2 = FinanceServices.TAppTranAP.paidDownload.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            system = svr2.dataOut().getBoolean("System_");

            /*
             * 保存按钮的提交内容，写入数据库/保存Head数据
             */
            DataRow Head = new DataRow();
            Head.setValue("Code_", code);
            Head.setValue("Name_", fdSubject.getString());
            Head.setValue("It_", fdIt.getInt());
            Head.setValue("IsDefault_", fdDef.getBoolean());
            Head.setValue("Group_", fdGroup.getString());
            Head.setValue("Remark_", fdRemark.getString());
            Head.setValue("Offset_", fdOffset.getBoolean());
            // As in append, any type other than AR enables the AP side.
            if (type.equals(TBType.AR.name())) {
                Head.setValue("EnableAR_", true);
            } else {
                Head.setValue("EnableAP_", true);
            }
            // System_ is only sent when it is false, so the Head for a system record carries no
            // System_ value.
            if (!system) {
                Head.setValue("System_", system);
            }
            ServiceSign svr1 = FinanceServices.TAppTranAP.paidModify.callLocal(this, Head);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            if (selectTarget != null && !"".equals(selectTarget)) {
                buff.setValue("msg", Lang.as("保存成功！"));
                return new RedirectPage(this, TWebPaidProject.class.getSimpleName() + ".select");
            } else {
                buff.setValue("msg", Lang.as("保存成功！"));
                // This redirect passes no code, so the reopened page relies on getValue with the
                // buffer to find the code again.
                return new RedirectPage(this, TWebPaidProject.class.getSimpleName() + ".modify");
            }
        }
    }

    /**
     * 删除页面
     */
    public IPage delete() {
        // code is taken straight from the request here, not through the buffer.
        String code = getRequest().getParameter("code");
        // 摘要从选择而来可存在
        String selectTarget = commJunp();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebPaidProject.class.getSimpleName())) {

            // Every failure or refusal is reported through msg and a redirect to select, which
            // shows it once.
            ServiceSign svr1 = FinanceServices.TAppTranAP.paidDownload.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TWebPaidProject.select");
            }
            DataSet ds = svr1.dataOut();

            // Each boolean is true when its parameter is absent. With the link from modify for
            // type AP, AP is present, so isAP is false and isAR is true: the first branch deletes
            // only when the record is not enabled for AR, and the second branch cannot match. Type
            // AR mirrors this with EnableAP_. If neither parameter is present, neither branch
            // runs.
            boolean isAR = getRequest().getParameter(TBType.AR.name()) == null;
            boolean isAP = getRequest().getParameter(TBType.AP.name()) == null;
            ServiceSign svr = null;
            if (!ds.getBoolean("EnableAR_") && !isAP) {
                svr = FinanceServices.TAppTranAP.paidDelete.callLocal(this, DataRow.of("Code_", code));
            } else if (!ds.getBoolean("EnableAP_") && !isAR) {
                svr = FinanceServices.TAppTranAP.paidDelete.callLocal(this, DataRow.of("Code_", code));
            }
            // svr stays null when the record is still enabled on the other side or no side
            // parameter came in, so the delete is refused.
            if (svr == null) {
                buff.setValue("msg", Lang.as("摘要不允许删除！"));
                return new RedirectPage(this, "TWebPaidProject.select");
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TWebPaidProject.select");
            }

            // Only a null selectTarget leads to the main page; any non-null value returns to
            // select.
            if (selectTarget != null) {
                buff.setValue("msg", Lang.as("删除成功！"));
                return new RedirectPage(this, "TWebPaidProject.select");
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
                return new RedirectPage(this, "TWebPaidProject");
            }
        }
    }

    // 有可能是从选择页面进入修改等子页面，需要拿到选择页面的target，最后再回到选择页面
    public String commJunp() {
        // Reads selectTarget through a separate buffer instance on the same user and form key, so
        // it sees what select stored; append and modify call it while their own buffer is still
        // open.
        String selectTarget = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebPaidProject.class.getSimpleName())) {
            selectTarget = buff.getString("selectTarget");
        }
        return selectTarget;
    }

    /**
     * Passes every function id unchanged to the base form's default call handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
