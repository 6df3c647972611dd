/*
 * Walks a user through binding a scanned display device to a kanban content item and to the user
 * account the device will log in as. execute reads the device parameters from the request. For
 * non-admin users or a missing deviceNo, it puts a message in the FrmDefault buffer and redirects
 * there. Otherwise it lists in-effect content of the requested type, each row linking to
 * selectUser. selectUser lists users, each linking to bindToken, with advertNo, deviceNo and
 * deviceName carried along as URL parameters. bindToken registers the device: a failure sends the
 * user back to selectUser with the error, and a success redirects to FrmAdvertDevice.modify with a
 * restart hint.
 */
package com.sytenix.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.AdvertContentHEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.sign.AdminServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Component("kanban")
@Permission
@Scope("prototype")
@Webform(module = "it", name = "扫码设置看板", group = MenuGroupEnum.基本设置)
public class FrmKanbanController extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmKanbanController.class);
    @Autowired
    private ImageConfig imageConfig;

    /**
     * A missing deviceName falls back to a localized unknown-device label, but a blank deviceNo
     * stops the flow because every later step keys on it.
     */
    public IPage execute() {
        String name = getRequest().getParameter("deviceName");
        String deviceNo = getRequest().getParameter("deviceNo");
        String deviceType = getRequest().getParameter("deviceType");
        if (Utils.isEmpty(name)) {
            name = Lang.as("未知设备");
        }
        // Wrapped in an AtomicReference because name is reassigned above, and the row-link lambda
        // below may only capture effectively final variables.
        AtomicReference<String> deviceName = new AtomicReference<>(name);
        // The buffer is keyed by the user code and "FrmDefault", so the message written here is
        // the one FrmDefault can show after the redirect; try-with-resources closes the buffer
        // before the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDefault")) {
            if (!this.isSuperUser()) {
                buff.setValue("msg", Lang.as("仅企业管理员用户才能设置看板"));
                return new RedirectPage(this, "FrmDefault");
            }
            if (Utils.isEmpty(deviceNo)) {
                buff.setValue("msg", Lang.as("二维码解析失败，deviceNo 为空"));
                return new RedirectPage(this, "FrmDefault");
            }
        }
        log.debug("解析二维码 deviceNo 为 {}", deviceNo);
        UICustomPage jspPage = new UICustomPage(this);
        // On phones the script hides the toolbar and turns a tap anywhere on a grid row into
        // following that row's link in span.right, so the whole row acts as the select button.
        if (getClient().isPhone()) {
            jspPage.addScriptCode(html -> {
                html.println("hidePhoneToolBar();");
                html.print("$(\"#grid ol li\").on('click', function() {");
                html.print("location.href = $(this).closest('li').find('span.right a[href]').attr(\"href\");");
                html.print("});");
            });
        }
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择看板项目"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmKanbanController")) {
            // Asks the local content service for items whose type_ is the scanned deviceType and
            // whose status is in effect; a null deviceType is passed through unchanged.
            ServiceSign callLocal = AdminServices.SvrAdvertContent.search.callLocal(this, DataRow.of(//
                    "type_", deviceType//
                    , "status_", AdvertContentHEntity.AdvertContentStatus.生效中//
            ));
            // On failure the service message is shown on the page and no grid is built.
            if (callLocal.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");

            //列表展示
            var grid = jspPage.createGrid(form, callLocal.dataOut());
            ItField it = new ItField(grid);
            AbstractField col1;
            col1 = new StringField(grid, Lang.as("看板名称"), "advert_name_", 6);
            col1.setShortName("");
            OperaField opera2 = new OperaField(grid, Lang.as("操作"), 2);
            opera2.setShortName("");
            opera2.setValue(Lang.as("选择"));
            // Each row links to selectUser with its own advert_no_ plus the device name and
            // number; for example, row A1 scanned from device D7 yields kanban.selectUser with
            // advertNo=A1 and deviceNo=D7.
            opera2.createUrl((ds, url) -> {
                url.setSite("kanban.selectUser").putParam("advertNo", ds.getString("advert_no_")).putParam("deviceName", deviceName.get()).putParam("deviceNo", deviceNo);
            });

            // Phone layout only: one grid line holds the sequence, name and action columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera2);
            }
            // Shows a pending message from this form's buffer once, then blanks it so a reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Second step. Only deviceNo is read up front; advertNo and deviceName are read from the
     * current request inside the row-link lambda below.
     */
    public IPage selectUser() throws ServiceExecuteException {
        String deviceNo = getRequest().getParameter("deviceNo");
        UICustomPage jspPage = new UICustomPage(this);
        if (getClient().isPhone()) {
            jspPage.addScriptCode(html -> {
                html.println("hidePhoneToolBar();");
                html.print("$(\"#grid ol li\").on('click', function() {");
                html.print("location.href = $(this).closest('li').find('span.right a[href]').attr(\"href\");");
                html.print("});");
            });
        }
        var header = jspPage.getHeader();
        // The back link carries only deviceNo, so execute reached this way falls back to its
        // unknown-device name and receives no deviceType.
        header.addLeftMenu(UrlRecord.builder("kanban")
                        .put("deviceNo", deviceNo).build().getUrl(),
                Lang.as("选择看板项目"));
        header.setPageTitle(Lang.as("选择授权用户(将以此用户登录看板)"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmKanbanController.selectUser")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("查询条件"), "SearchText_")
                    .setAutofocus(true);
            new ExpendField(search, Lang.as("其他条件"), "other");
            new StringField(search.getExpender(), Lang.as("载入笔数"), "MaxRecord_")
                    .setRequired(true);
            new ButtonField(search.getButtons(), Lang.as("查询"),
                    "submit", "search");
            // readAll loads the submitted search fields first. The three values set after it
            // override any submitted values for those fields, so the query always goes out with
            // MaxRecord_ 500, Enabled_ set to enabled and SuperUser_ false.
            search.readAll();
            search.current().setValue("MaxRecord_", 500);
            search.current().setValue("Enabled_", UserInfoEntity.EnableEnum.启用);
            search.current().setValue("SuperUser_", false);

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            // The current search row, converted to a DataSet, is the filter passed to listUsers.
            DataSet dataSet = CspServer.target(ApiUserInfo.class).listUsers(this, search.current().toDataSet());

            if (dataSet.isFail()) {
                return jspPage.setMessage(dataSet.message());
            }

            var grid = jspPage.createGrid(form, dataSet);
            ItField it = new ItField(grid);
            var select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            // Each row gets a checkbox named checkBoxName whose value is the user's Code_.
            select.createText((e, html) -> {
                html.print("<input type=\"checkBox\"" + "name=\"checkBoxName\"" + "value=\"%s\"", e.getString("Code_"));
                html.print("/>");
            });
            new StringField(grid, Lang.as("用户帐号"), "Code_", 6).setAlign("center");
            var col1 = new StringField(grid, Lang.as("用户名称"), "Name_", 7);
            // The name is HTML-encoded before printing. Rows whose SuperUser_ is true also get the
            // configured admin icon, titled with a localized administrator label.
            col1.setShortName("").createText((record, html) -> {
                html.print(StringField.htmlEncode(record.getString("Name_")));
                if (record.getBoolean("SuperUser_"))
                    html.print("<img src='%s'" + //
                                    " width=\"23\" height=\"23\"" + //
                                    " title=\"%s\"" + //
                                    " style=\"vertical-align:middle\">", //
                            imageConfig.ADMIN(), Lang.as("系统管理员"));
            });
            var opera = new OperaField(grid);
            opera.setValue(Lang.as("选择")).setShortName("");
            // The bindToken link combines advertNo and deviceName from this request with the row's
            // Code_, so both values must arrive on this request for the binding to receive them.
            opera.createUrl((record, url) -> {
                url.setSite("kanban.bindToken").putParam("advertNo", getRequest().getParameter("advertNo")).putParam("deviceNo", deviceNo)
                        .putParam("deviceName", getRequest().getParameter("deviceName")).putParam("userCode", record.getString("Code_"));

            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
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
     * Third step. It renders no page and returns a redirect on both outcomes.
     */
    public IPage bindToken() {
        String advertNo = getRequest().getParameter("advertNo");
        String userCode = getRequest().getParameter("userCode");
        String deviceNo = getRequest().getParameter("deviceNo");
        String deviceName = getRequest().getParameter("deviceName");
        ServiceSign registerDeviceSvr;
        // One buffer holds the message for the device edit page and the other holds the one
        // selectUser displays; both are closed when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAdvertDevice.modify");
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmKanbanController.selectUser")) {

            // Registers the device with the chosen user, device number, device name and content
            // number; any parameter absent from the request is sent as null.
            registerDeviceSvr = AdminServices.SvrAdvertContent.registerDevice.callLocal(this, DataRow.of(//
                    "user_code_", userCode, //
                    "device_no_", deviceNo, //
                    "device_name_", deviceName, //
                    "advert_no_", advertNo //
            ));
            // A failure message is stored where selectUser reads it. The redirect rebuilds all
            // three parameters so the links on that page stay complete.
            if (registerDeviceSvr.isFail(msg -> selectBuff.setValue("msg", msg))) {
                return new RedirectPage(this, "kanban.selectUser").put("advertNo", advertNo)
                        .put("deviceNo", deviceNo).put("deviceName", deviceName);
            }
            // Success leaves a one-time hint on the device edit page to restart the kanban device.
            buff.setValue("msg", Lang.as("操作成功，请重启看板设备！"));
            return new RedirectPage(this, "FrmAdvertDevice.modify").put("deviceNo", deviceNo);
        }
    }

    /**
     * Routes the requested function id through the inherited default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
