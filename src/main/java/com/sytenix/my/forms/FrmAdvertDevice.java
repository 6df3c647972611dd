/*
 * Serves the list, add and detail pages for display board devices. execute searches devices
 * through the SvrAdvertDevice search service and renders them as cards on phones or as a grid
 * otherwise; append creates a device; modify loads a device, then saves edits to it or unbinds it.
 * Each page builds a UICustomPage with a header and a help toolbar, calls a local service and
 * shows the service's message on the page when the call fails. The list and detail pages each open
 * a per-user MemoryBuffer under their own key to carry one-shot messages across requests. modify
 * stores its success message there before redirecting to itself.
 */
package com.sytenix.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.AdminServices;

@Webform(module = "it", name = "看板设备管理", group = MenuGroupEnum.基本设置)
@Component
@Permission("users")
@Scope("prototype")
public class FrmAdvertDevice extends CustomForm {

    /**
     * Builds the device list page: a search form whose conditions are kept in the user's buffer,
     * then the search result rendered either as card blocks or as a grid.
     */
    @SuppressWarnings("resource")
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("看板设备管理"));

        // 菜单设置帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("看板设备管理"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("看板内容维护")).setSite("FrmAdvertContent");

        // Per-user buffer keyed by this form's name; it backs the search form's remembered
        // conditions and the one-shot msg value, and is closed in the finally block on every exit
        // path, including the early return on service failure.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmAdvertDevice");

        try {
            // 记录搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmAdvertDevice").dataRow(new DataRow())
                    .strict(false);

            // 设置搜索条件的设计样式
            SsrFormStyleDefault style = search.defaultStyle();

            // 设置常用字段显示与隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName()
                        + "_execute_search_pc");
            }

            // The location field carries the custom search button, so it stays visible while the
            // other conditions follow the display setting above.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style
                            .getString(Lang.as("所在区域"), "location_")
                            .placeholder(Lang.as("请输入所在区域"))));
            search.addBlock(style
                    .getString(Lang.as("设备名称"), "device_name_")
                    .placeholder(Lang.as("请输入设备名称")))
                    .display(display);

            search.addBlock(style
                    .getNumber(Lang.as("状态"), "status_")
                    .toList(UsedEnum.values()))
                    .display(display);

            // The in-use default is set before loadConfig and readAll, so those later steps can
            // overwrite it; if neither supplies a status, the search is limited to in-use devices.
            search.dataRow().setValue("status_", UsedEnum.使用中.ordinal());

            search.loadConfig(this);
            // Request values are read only after the blocks and defaults exist, because readAll
            // fills the fields that have already been added.
            search.readAll(this.getRequest(), "submit");

            // 查询结果
            ServiceSign svr = AdminServices.SvrAdvertDevice.search.callLocal(this, search.dataRow());

            // On failure the service message replaces the result; the finally block still closes
            // the buffer.
            if (svr.isFail()) {

                return jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            // This branch tests the client through getClient(), while the search layout above uses
            // isPhone() on the form itself.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle
                        .getString(Lang.as("所在区域"), "location_").hideTitle(true));
                // The lambda reads dataOut instead of a row argument, so the link uses whichever
                // record is current in dataOut when the lambda is invoked.
                block1.slot2(chunkStyle
                        .getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmAdvertDevice.modify");
                            url.putParam("deviceNo", dataOut.getString("device_no_"));
                            return url.getUrl();
                        }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkCommonStyle.getCustomRowString(Lang.as("设备名称"), "device_name_", () -> {
                    String deviceNo = dataOut.getString("device_no_");
                    // Only the last six characters of a long device number are shown, e.g.
                    // "ABCDEFGH12" (length 10) gives substring(4, 10) = "EFGH12", displayed as
                    // "name (EFGH12)"; numbers of six characters or fewer are shown whole.
                    if (deviceNo.length() > 6) {
                        deviceNo = deviceNo.substring(
                                deviceNo.length() - 6, deviceNo.length());
                    }
                    return String.format("%s (%s)", dataOut.getString("device_name_"), deviceNo);
                }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // The content name links to that content's edit page, opened in the
                // FrmAdvertContent target.
                block3.slot0(chunkStyle.getRowString(Lang.as("看板内容"), "advert_name_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmAdvertContent.modify")
                                    .putParam("advertNo", dataOut.getString("advert_no_"))
                                    .setTarget("FrmAdvertContent");
                            return url.getUrl();
                        }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("缩放比例"), "scale_"));
                block4.slot1(chunkStyle.getRowNumber(Lang.as("状态"), "status_")
                        .toList(UsedEnum.values()));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("最近启动"), "last_boot_time_"));

            } else {

                // The desktop grid repeats the card fields as columns, plus an operation column
                // that links to the detail page.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("所在区域"),
                        "location_", 6);
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("设备名称"),
                        "device_name_", 6);
                col2.createText((ds, html) -> {
                    String deviceNo = ds.getString("device_no_");
                    // Same six-character trimming as the phone card, applied to the row passed in
                    // as ds.
                    if (deviceNo.length() > 6) {
                        deviceNo = deviceNo.substring(
                                deviceNo.length() - 6, deviceNo.length());
                    }
                    html.print("%s (%s)", ds.getString("device_name_"), deviceNo);
                });
                StringField col3 = new StringField(grid, Lang.as("看板内容"),
                        "advert_name_", 6);
                col3.createUrl((ds, url) -> {
                    url.setTitle(ds.getString("advert_name_"))
                            .setSite("FrmAdvertContent.modify")
                            .putParam("advertNo", ds.getString("advert_no_"))
                            .setTarget("FrmAdvertContent");
                });
                new DoubleField(grid, Lang.as("缩放比例"), "scale_", 3);
                RadioField col5 = new RadioField(grid, Lang.as("状态"), "status_", 4);
                col5.add(UsedEnum.values());
                col5.setAlign("center");
                new DateTimeField(grid, Lang.as("最近启动"), "last_boot_time_", 6);

                OperaField opera2 = new OperaField(grid, Lang.as("操作"), 2);
                opera2.setShortName("");
                opera2.createUrl((ds, url) -> {
                    url.setSite("FrmAdvertDevice.modify");
                    url.putParam("deviceNo", ds.getString("device_no_"));
                });

                // The per-record line given to this callback is made visible only when that
                // record's remark_ is not an empty string.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }
            // The message is cleared right after it is shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }

        return jspPage;
    }

    /**
     * Shows an empty device form; when the request carries submitted values, it calls the append
     * service with them and reports the result on the same page.
     */
    public IPage append() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAdvertDevice", Lang.as("看板设备管理"));
        header.setPageTitle(Lang.as("新增看板设备"));

        // 菜单设置帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增看板设备"));

        UIFormVertical form = jspPage.createForm();
        form.setId("form");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        new StringField(form, Lang.as("设备编号"), "device_no_");
        new StringField(form, Lang.as("设备名称"), "device_name_");
        new StringField(form, Lang.as("所在区域"), "location_");
        new OptionField(form, Lang.as("状态"), "status_").copyValues(UsedEnum.values());
        // Default status is in-use, set before readAll so a submitted status can replace it.
        form.current().setValue("status_", UsedEnum.使用中.ordinal());
        // The board content code is required but read-only, so it can only be filled by the
        // showAdvertContentDialog picker.
        CodeNameField fdCarType = new CodeNameField(form, Lang.as("看板内容"), "advert_no_");
        fdCarType.setRequired(true);
        fdCarType.setReadonly(true);
        fdCarType.setPlaceholder(Lang.as("请点击获取看板内容"));
        fdCarType.setDialog("showAdvertContentDialog");
        new TextAreaField(form, Lang.as("备注"), "remark_");

        // A non-empty result from readAll is treated as a submission; on first display nothing is
        // saved.
        if (!Utils.isEmpty(form.readAll())) {
            ServiceSign svr = AdminServices.SvrAdvertDevice.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // On success the form stays on this page with a message, with no redirect.
            jspPage.setMessage(Lang.as("新增成功"));
        }

        return jspPage;
    }

    /**
     * Loads one device by the deviceNo request parameter and shows it for editing; a submission
     * either saves the edits or, for the unbind action, clears the binding and then saves.
     */
    public IPage modify() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAdvertDevice", Lang.as("看板设备管理"));
        header.setPageTitle(Lang.as("看板设备详情"));

        // 菜单设置帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        // The help text states the allowed scale range 0 < x <= 1; this page does not check the
        // value itself.
        section.addLine(Lang.as("缩放比例的区间是 0 < x <= 1"));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmAdvertDevice.modify");
        try {
            // 获取设备编号
            String deviceNo = getRequest().getParameter("deviceNo");
            // Without a device number nothing can be loaded, so the page returns with only a
            // message.
            if (Utils.isEmpty(deviceNo)) {
                jspPage.setMessage(Lang.as("设备编号 不允许为空"));
                return jspPage;
            }

            // 获取详情
            ServiceSign svr = AdminServices.SvrAdvertDevice.download.callLocal(this,
                    DataRow.of("device_no_", deviceNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            // The stored record is set before the fields are added, so the fields show the saved
            // values and a submission overlays them.
            form.setRecord(svr.dataOut().current());

            UIFooter footer = jspPage.getFooter();
            // Both buttons submit the same form, passing either 'modify' or 'unbind' as the
            // action.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("解绑"), String.format("javascript:submitForm('%s','unbind')", form.getId()));

            new StringField(form, Lang.as("设备编号"), "device_no_").setReadonly(true);
            new StringField(form, Lang.as("设备名称"), "device_name_");
            // The authorization token can be edited except on phones.
            new StringField(form, Lang.as("授权Token"), "bind_token_").setReadonly(isPhone());
            new DoubleField(form, Lang.as("缩放比例"), "scale_")
                    .setPlaceholder(Lang.as("缩放比例的区间是 0 < x <= 1"));
            new StringField(form, Lang.as("所在区域"), "location_");
            new OptionField(form, Lang.as("状态"), "status_").copyValues(UsedEnum.values());
            CodeNameField fdCarType = new CodeNameField(form, Lang.as("看板内容"), "advert_no_");
            fdCarType.setRequired(true);
            fdCarType.setReadonly(true);
            fdCarType.setPlaceholder(Lang.as("请点击获取看板内容"));
            fdCarType.setDialog("showAdvertContentDialog");
            new StringField(form, Lang.as("最近启动"), "last_boot_time_").setReadonly(true);
            new TextAreaField(form, Lang.as("备注"), "remark_");

            if (!Utils.isEmpty(form.readAll())) {
                DataRow headIn = form.current();

                String opera = getRequest().getParameter("opera");
                // Unbinding empties the token and the board content, then goes through the same
                // modify service as a normal save.
                if ("unbind".equals(opera)) {
                    headIn.setValue("bind_token_", "");
                    headIn.setValue("advert_no_", "");
                }

                // 保存修改
                svr = AdminServices.SvrAdvertDevice.modify.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // The success message goes into this page's buffer, and the redirect reloads the
                // same device; the reloaded page shows the message and clears it.
                buff.setValue("msg", Lang.as("操作成功"));
                return new RedirectPage(this, "FrmAdvertDevice.modify")
                        .put("deviceNo", headIn.getString("device_no_"));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }

        return jspPage;
    }

    /**
     * Delegates dispatch of the requested function id to the default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
