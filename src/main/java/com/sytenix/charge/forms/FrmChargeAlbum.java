/*
 * Serves a photo album of expense receipts in desktop and phone layouts, backed by the
 * SvrChargeCamera finance services. The entry pages list expense categories with a thumbnail and
 * counts of handled and unhandled photos, and each category links to chargeAlcategory. That page
 * lists the photos of one category, filtered by processing state, with a delete link per photo.
 * Deleting posts a result message into a per-user MemoryBuffer keyed
 * "FrmChargeAlbum.chargeAlcategory" and redirects back; the category page then shows that message
 * once and blanks it, so all three entries must use the same buffer key.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.charge.services.SvrChargeCamera;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form under module "my" in the daily operations menu group; prototype scope
 * makes Spring build a fresh instance for each lookup, so the per-request fields of the base form
 * are not shared.
 */
@Component
@Webform(module = "my", name = "费用相册", group = MenuGroupEnum.日常操作)
@Scope("prototype")
@Permission("users")
public class FrmChargeAlbum extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("费用相册"));
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        // Attaches the jQuery viewer plugin to every image with class imgGridClass, the class the
        // picture column sets below; the viewer takes the full-size address from each image's
        // data-original attribute, so the grid can show small thumbnails.
        page.addScriptCode(html -> {
            html.println("    $('.imgGridClass').viewer({\n"
                    + "        url: 'data-original',\n"
                    + "        rotatable: true,\n"
                    + "        scalable: false,\n"
                    + "        fullscreen: false,\n"
                    + "        title: false\n" + "    });\n");
        });
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("费用相册列表"));
        VuiForm search = new VuiForm(page.getContent());
        search.action("FrmChargeAlbum");
        // Starts empty; readAll later fills it from the request, and the same row is then sent as
        // the search service's input, so readAll must run before the service call.
        DataRow current = new DataRow();
        search.dataRow(current);
        search.strict(false);
        SsrFormStyleDefault defaultStyle = search.defaultStyle();
        // The category picker is read-only and fills both expenseCode and ExpenseName_ from the
        // charge dialog, so the user can only choose an existing category, not type one.
        search.addBlock(new SsrFormStyleExtends()
                .getCustomSearchButton(
                        defaultStyle
                                .getCodeName(Lang.as("费用类别"), "expenseCode", new String[]{"showChargeDialog"})
                                .field("expenseCode,ExpenseName_")
                                .readonly(true)
                )
        );
        search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");
        search.loadConfig(this);     // 设置绑定的配置文件
        search.readAll(this.getRequest(), "submit"); // 通用查询服务及处理方法【submit】

        // The service receives the form row, so a category picked in the search box narrows the
        // list; with nothing picked the row carries no expenseCode.
        ServiceSign callLocal = FinanceServices.SvrChargeCamera.search.callLocal(this, current);
        if (callLocal.isFail()) {
            return page.setMessage(callLocal.dataOut().message());
        }
        DataSet dataOut = callLocal.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);
        new ItField(grid);
        new StringField(grid, Lang.as("报销代码"), "category_", 0);
        new StringField(grid, Lang.as("费用类型"), "name_", 4);
        // Built once and shared by every row's image, asking the OSS for images resized to width
        // 200 at quality 80 rather than loading the full original into the grid.
        AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
        StringField col17 = new StringField(grid, Lang.as("图片"), "origin_path_", 5);
        col17.setAlign("center");
        col17.createText((ds, html) -> {
            String url = ds.getString("origin_path_");
            // Rows with an empty origin_path_ get an empty cell instead of an image tag with no
            // source.
            if (!"".equals(url)) {
                UIImage image = new UIImage();
                image.setProcess(process);
                image.setCssClass("imgGridClass");
                image.setSrc(url, 100).setHeight("25");
                image.output(html);
            } else {
                html.print("");
            }
        });
        new StringField(grid, Lang.as("未处理"), "untreated_", 4).setAlign("right");
        new StringField(grid, Lang.as("已处理"), "processed_", 4).setAlign("right");
        OperaField opera1 = new OperaField(grid, Lang.as("操作"), 2);
        // The link passes both code and name so the category page can show the chosen category
        // without a second lookup.
        opera1.setShortName("").setValue(Lang.as("内容"))
                .createUrl((ds, html) -> html.setSite("FrmChargeAlbum.chargeAlcategory")
                        .putParam("expenseCode", ds.getString("category_"))
                        .putParam("expenseName", ds.getString("name_")));
        return page;
    }

    public IPage execute_phone() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmChargeAlbum.css");
        page.getHeader().setPageTitle(Lang.as("费用相册"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("费用相册列表"));

        // An empty input row means the phone list is not filtered by category.
        ServiceSign callLocal = FinanceServices.SvrChargeCamera.search.callLocal(this, DataRow.of());
        if (callLocal.isFail()) {
            return page.setMessage(callLocal.dataOut().message());
        }
        DataSet dataOut = callLocal.dataOut();
        
        UIDiv contain = new UIDiv(page.getContent()).setCssClass("container");
        UIDiv albumContainer = new UIDiv(contain).setCssClass("album-container");
        // Resets the cursor before the fetch loop walks the records.
        dataOut.first();
        while (dataOut.fetch()) {
            UIDiv albumContent = new UIDiv(albumContainer).setCssClass("album-content");
            UIDiv imgBox = new UIDiv(albumContent);
            UIImage image = new UIImage(imgBox);
            image.setSrc(dataOut.getString("origin_path_"));
            new UIUrl(imgBox)
                    .setSite("FrmChargeAlbum.chargeAlcategory")
                    .putParam("expenseCode", dataOut.getString("category_"))
                    .putParam("expenseName", dataOut.getString("name_"));

            new UIDiv(albumContent).setCssClass("album-title").setText(dataOut.getString("name_"));
            // Shows the total photo count of the category, e.g. 3 untreated plus 2 processed gives
            // "5".
            new UIDiv(albumContent).setCssClass("album-remark").setText(String.valueOf(dataOut.getInt("untreated_") + dataOut.getInt("processed_")));
        }
        return page;
    }

    //费用分类相册
    public IPage chargeAlcategory() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("费用分类相册"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("费用相册列表"));

        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");
        page.addScriptCode(html -> {
            html.println("    $('.imgGridClass').viewer({\n"
                    + "        url: 'data-original',\n"
                    + "        rotatable: true,\n"
                    + "        scalable: false,\n"
                    + "        fullscreen: false,\n"
                    + "        title: false\n" + "    });\n");
        });

        // The buffer is shared with chargeAlcategory_phone and delete through the same key, and
        // try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeAlbum.chargeAlcategory")) {
            DataRow data = new DataRow();
            // Default filter state is the unhandled value, so a first visit with no request values
            // shows only unhandled photos; readAll can override it.
            data.setValue("result_", SvrChargeCamera.ResultEnum.未处理);

            // 分类查询框
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmChargeAlbum.chargeAlcategory");

            search.dataRow(data);
            search.strict(false);

            {
                // 处理状态-分类
                Map<String, String> tabMaps = new LinkedHashMap<>();
                // A LinkedHashMap keeps insertion order, so the "全部" tab with an empty key comes
                // first, followed by one tab per enum value keyed by its ordinal as text, e.g. the
                // first constant gets key "0".
                tabMaps.put("", Lang.as("全部"));
                for (SvrChargeCamera.ResultEnum result : SvrChargeCamera.ResultEnum.values()) {
                    tabMaps.put(String.valueOf(result.ordinal()), result.name());
                }
                search.addBlock(new SsrFormStyleExtends().getSearchTabs("result_", "search_text_")).toMap(tabMaps);
            }

            // On phones the category picker is hidden by default and the form uses the plain
            // template id; on other devices it switches to selectable display and the "_pc"
            // template, so each layout keeps its own saved configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_" + "chargeAlcategory");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "chargeAlcategory_pc");
            }
            SsrFormStyleDefault defaultStyle = search.defaultStyle();

            search.addBlock(defaultStyle.getCodeName(
                            Lang.as("费用类别"), "expenseCode",
                            new String[]{DialogConfig.showChargeDialog()}).
                    field("expenseCode,expenseName").
                    readonly(true)).
                    display(display);
            // Config and request values are applied after all blocks are added, then the filled
            // row is sent to the service below.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit"); // 通用查询服务及处理方法【submit】

            // data now holds result_, expenseCode and expenseName as set by the defaults, the
            // buffer and the request.
            ServiceSign callLocal = FinanceServices.SvrChargeCamera.chargeAlcategory.callLocal(this, data);
            if (callLocal.isFail()) {
                return page.setMessage(callLocal.dataOut().message());
            }
            DataSet dataOut = callLocal.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("费用类型"), "name_", 4);

            StringField col17 = new StringField(grid, Lang.as("图片"), "origin_path_", 3);
            col17.setAlign("center");
            AliyunOssProcess process = new AliyunOssProcess()
                    .setWidth(200)
                    .setQuality(80);
            // Same thumbnail rule as the entry page: an empty path yields an empty cell.
            col17.createText((ds, html) -> {
                String url = ds.getString("origin_path_");
                if (!"".equals(url)) {
                    UIImage image = new UIImage();
                    image.setProcess(process);
                    image.setCssClass("imgGridClass");
                    image.setSrc(url, 100).setHeight("25");
                    image.output(html);
                } else {
                    html.print("");
                }
            });

            new DateTimeField(grid, Lang.as("上传时间"), "time_", 5);
            new StringField(grid, Lang.as("上传用户"), "user_name_", 4);
            new StringField(grid, Lang.as("处理状态"), "result_", 2).setAlign("center");
            new TBLinkField(grid, Lang.as("报销单号"), "ERNo_");
            new StringField(grid, Lang.as("备注"), "remark_", 4);

            OperaField opera1 = new OperaField(grid, Lang.as("操作"), 2);
            // The lambda captures the search row, so every delete link carries the current filter
            // (category and state) rather than values of its own row; delete sends them back so
            // the redirect reopens the same filtered view.
            opera1.setShortName("").setValue(Lang.as("删除"))
                    .createUrl((ds, html) -> html.setSite("FrmChargeAlbum.delete")
                            .putParam("code", ds.getString("code_"))
                            .putParam("expenseCode", data.getString("expenseCode"))
                            .putParam("expenseName", data.getString("expenseName"))
                            .putParam("result", data.getString("result_"))
                    );

            // Flash message written by delete: shown once, then blanked in the buffer so a reload
            // does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage chargeAlcategory_phone() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("费用分类相册"));
        page.addCssFile("css/FrmChargeAlbum.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addScriptCode(html -> {
            // Same viewer setup over the detail container, but the filter leaves out the delete
            // icons so only receipt photos enter the gallery.
            html.println("    $('.album-detail-container').viewer({\n" +
                    "        url: 'data-original',\n" +
                    "        rotatable: true,\n" +
                    "        scalable: false,\n" +
                    "        fullscreen: false,\n" +
                    "        title: false,\n" +
                    "        filter: function(img) {\n" +
                    "            return !$(img).hasClass(\"deleteImg\");\n" +
                    "        }\n" +
                    "    });\n");
        });
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("费用相册列表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeAlbum.chargeAlcategory")) {
            DataRow data = new DataRow();
            // The phone detail view takes its category only from the buffer bound to the category
            // search form, not from the request.
            data.setValue("expenseCode", page.getValue(buff, "expenseCode"));
            data.setValue("expenseName", page.getValue(buff, "expenseName"));

            ServiceSign callLocal = FinanceServices.SvrChargeCamera.chargeAlcategory.callLocal(this, data);
            if (callLocal.isFail()) {
                return page.setMessage(callLocal.dataOut().message());
            }
            DataSet dataOut = callLocal.dataOut();
            // Fetched once before the loop to supply the delete icon image.
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            UIDiv albumDetailContainer = new UIDiv(page.getContent()).setCssClass("album-detail-container");
            dataOut.first();
            while (dataOut.fetch()) {
                UIDiv albumDetailContent = new UIDiv(albumDetailContainer).setCssClass("album-detail-content");
                UIDiv imgBox = new UIDiv(albumDetailContent).setCssClass("imgBox");
                UIImage image = new UIImage(imgBox);
                image.setSrc(dataOut.getString("origin_path_"));
                //单据描述
                UIDiv describeBox = new UIDiv(albumDetailContent).setCssClass("describeBox");
                UIDiv itemBox = new UIDiv(describeBox);
                new UISpan(itemBox).setText(Lang.as("费用类型"));
                new UISpan(itemBox).setText(dataOut.getString("name_"));
                UIDiv itemBox2 = new UIDiv(describeBox);
                new UISpan(itemBox2).setText(Lang.as("上传用户"));
                new UISpan(itemBox2).setText(dataOut.getString("user_name_"));
                UIDiv itemBox3 = new UIDiv(describeBox);
                new UISpan(itemBox3).setText(Lang.as("上传时间"));
                new UISpan(itemBox3).setText(dataOut.getString("time_"));
                UIDiv itemBox4 = new UIDiv(describeBox);
                new UISpan(itemBox4).setText(Lang.as("处理状态"));
                // Built without a parent so it is not added to the page tree; its rendered text is
                // placed into the span instead.
                UIUrl url = new UIUrl(null);
                url.setHref(TBLinkField.getUrl(dataOut.current(), "ERNo_"));
                url.setText(dataOut.getString("ERNo_"));
                new UISpan(itemBox4).setText(url.toString());
                UIDiv itemBox5 = new UIDiv(describeBox);
                new UISpan(itemBox5).setText(Lang.as("备注"));
                new UISpan(itemBox5).setText(dataOut.getString("remark_"));

                // 删除按钮
                UIUrl delete = new UIUrl(albumDetailContent);
                delete.setCssClass("deleteUrl");
                // Unlike the desktop grid, the state passed back here is the photo's own result_
                // field, read from the current record.
                delete.setSite("FrmChargeAlbum.delete")
                        .putParam("code", dataOut.getString("code_"))
                        .putParam("expenseCode", data.getString("expenseCode"))
                        .putParam("expenseName", data.getString("expenseName"))
                        .putParam("result", dataOut.getString("result_"));
                new UIImage(delete).setSrc(imageConfig.CANCLE_STATUS()).setCssClass("deleteImg");

                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    // 删除照片
    public IPage delete() {
        // 接受请求的参数
        String code = getRequest().getParameter("code");
        String expenseCode = getRequest().getParameter("expenseCode");
        String expenseName = getRequest().getParameter("expenseName");
        String result = getRequest().getParameter("result");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeAlbum.chargeAlcategory")) {
            // Only code and expenseCode go to the service; expenseName and result are kept just to
            // build the redirect.
            ServiceSign callLocal = FinanceServices.SvrChargeCamera.delete.callLocal(this,
                    DataRow.of("code", code, "expenseCode", expenseCode));

            // Success or failure, the outcome is left in the buffer for the category page to show
            // after the redirect.
            if (callLocal.isFail())
                buff.setValue("msg", callLocal.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }

        UrlRecord url = new UrlRecord();
        url.setSite("FrmChargeAlbum.chargeAlcategory")
                .putParam("expenseCode", expenseCode)
                .putParam("expenseName", expenseName)
                .putParam("result", result);
        // Redirecting instead of rendering means a browser reload repeats the category page, not
        // the delete request.
        return new RedirectPage(this, url.getUrl());
    }

    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the base form's default handling.
        return super.callDefault(funcId);
    }

}
