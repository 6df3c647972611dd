/*
 * Serves a set of web pages for kanban content records: a searchable list, a create page, a header
 * edit page, pages to add or edit body rows, a data-card picker for 配置方案 content, and a JSON save
 * action. Each page builds a UICustomPage, calls a local SvrAdvertContent service, and renders
 * either a grid or chunk blocks on phones. The create, body and save handlers open a per-user
 * MemoryBuffer named "FrmAdvertContent.modify", and modify reads that same buffer. A handler
 * stores a "msg" flash text there before redirecting to modify, and modify shows it once and then
 * clears it. The body pages also read advertNo through that buffer. Several pages only run their
 * save step when the submitted form has any values, so the first visit renders an empty form and
 * the post-back saves it.
 */
package com.sytenix.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.other.VuiDataCardRuntime;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.AdvertContentBEntity;
import site.diteng.common.admin.entity.AdvertContentHEntity.AdvertContentStatus;
import site.diteng.common.admin.entity.AdvertContentHEntity.AdvertContentType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.MenuList;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UISheetModuleMenus;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.config.VenderJSConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.sign.AdminServices;
import site.diteng.csp.api.ApiDataCardSearch;
import site.diteng.csp.api.ApiDataSubjectModule;
import site.diteng.csp.api.CspServer;

/**
 * Because of the prototype scope, Spring builds a new instance on every lookup instead of sharing
 * one singleton.
 */
@Webform(id = 920, module = "it", name = "看板内容管理", group = MenuGroupEnum.基本设置)
@Component
@Permission("users")
@Scope("prototype")
public class FrmAdvertContent extends CustomForm {

    /**
     * Injected helper that dataSubjectConfig uses to turn a module's icon name into an image
     * source for the phone navigation bar.
     */
    @Autowired
    private DitengOss ditengOss;

    /**
     * Lists content headers that match the name and status filter. It uses a card chunk on phones
     * and a grid elsewhere, and every row links to modify and to a type-dependent preview. Any
     * flash message left in this form's own buffer is shown once.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("看板内容管理"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 工具栏说明
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine(Lang.as("看板内容管理"));
        // 工具栏链接
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // Toolbar link to the companion device maintenance form.
        section2.addUrl().setName(Lang.as("看板设备维护")).setSite("FrmAdvertDevice");

        //页脚菜单
        UIFooter footer = jspPage.getFooter();
        // The footer's add button opens append, which creates a header and then redirects to
        // modify.
        footer.addButton(Lang.as("增加"), "FrmAdvertContent.append");


        // This buffer is keyed "FrmAdvertContent", not "FrmAdvertContent.modify". The msg handled
        // at the end of this method is therefore separate from the one written by append,
        // appendBody, modifyBody and savaData.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAdvertContent")) {
            //客户端查询
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            // A fresh, empty DataRow is the search target, and strict(false) loosens field
            // checking on it. Its values later form the whole input of the search service.
            search.action("FrmAdvertContent").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The status filter starts as 默认隐藏 on phones. On other clients it switches to 选择显示,
            // together with the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            //表单脚本
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleExtends formStyleExtends = new SsrFormStyleExtends();
            // The name filter is wrapped by the project's custom search button block, so the text
            // field and the submit control are laid out together.
            search.addBlock(formStyleExtends.getCustomSearchButton(style.getString(Lang.as("名称"), "advert_name_")));
            search.addBlock(style.getNumber(Lang.as("状态"), "status_").toList(AdvertContentStatus.values())).display(display);
            // Sets 生效中 as the default status before loadConfig and readAll run, so those later
            // steps can replace it with saved or submitted values.
            search.dataRow().setValue("status_", AdvertContentStatus.生效中.ordinal());
            search.loadConfig(this);
            // "submit" is passed to readAll as the name of the submit field it reads against.
            search.readAll(getRequest(), "submit");

            //API查询
            {
                UIForm contentForm = new UIForm(jspPage.getContent());
                // The search service gets the same DataRow the filter form filled, so name and
                // status arrive as advert_name_ and status_.
                ServiceSign svr = AdminServices.SvrAdvertContent.search.callLocal(this, search.dataRow());
                // If the search fails, the page keeps its toolbar and filter and shows only the
                // service message in place of results.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                var dataOut = svr.dataOut();

                // Phone rendering: each record becomes a chunk of blocks, with name and actions
                // first, then type and status, then summary, then remark.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(contentForm);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkStyle.getString(Lang.as("名称"), "advert_name_").hideTitle(true));
                    // This supplier reads advert_no_ from the current record of dataOut when it is
                    // invoked. It yields per-row links only if it is called while dataOut sits on
                    // that row.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmAdvertContent.modify");
                        url.putParam("advertNo", dataOut.getString("advert_no_"));
                        return url.getUrl();
                    }));
                    // A second slot2 value builds raw HTML with two links: a preview whose target
                    // depends on type_, and a "内容" link to modify for the same advert_no_.
                    block1.slot2(chunkCommonStyle.getCustomString("", "opera", () -> {
                        //自定义一个div
                        UIDiv div = new UIDiv(null);
                        //第一个预览链接
                        UIUrl url2 = new UIUrl(div);
                        url2.setCssStyle("margin-right: 1rem;");
                        url2.setText(Lang.as("预览"));
                        // Preview routing: 广告 goes to FrmKanbanPlayer.preview and 配置方案 goes to
                        // FrmKanbanPlayer.scheme, both with advertNo. Every other type uses
                        // summary_ itself as the link target.
                        AdvertContentType kanbanType = dataOut.getEnum("type_", AdvertContentType.class);
                        switch (kanbanType) {
                            case 广告:
                                url2.setSite("FrmKanbanPlayer.preview");
                                url2.putParam("advertNo", dataOut.getString("advert_no_"));
                                break;
                            case 配置方案:
                                url2.setSite("FrmKanbanPlayer.scheme");
                                url2.putParam("advertNo", dataOut.getString("advert_no_"));
                                break;
                            default:
                                //看板的摘要是一个url
                                url2.setSite(dataOut.getString("summary_"));
                                break;
                        }
                        //第二个内容链接
                        UIUrl url1 = new UIUrl(div);
                        url1.setText(Lang.as("内容"));
                        url1.setSite("FrmAdvertContent.modify");
                        url1.putParam("advertNo", dataOut.getString("advert_no_"));
                        return div.toString();
                    }));


                    // Type and status are stored as numbers, and toList maps each ordinal to its
                    // enum label for display.
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowNumber(Lang.as("类型"), "type_").toList(AdvertContentType.values()));
                    block2.slot1(chunkStyle.getRowNumber(Lang.as("状态"), "status_").toList(AdvertContentStatus.values()));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("摘要"), "summary_"));

                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));


                } else {
                    //绑定并设置表格
                    DataGrid grid = jspPage.createGrid(contentForm, svr.dataOut());
                    // Grid branch for non-phone clients. The field widths 6, 6, 3, 3, 8, 2 and 2
                    // set the relative column sizes.
                    new ItField(grid);
                    new StringField(grid, Lang.as("名称"), "advert_name_", 6).setShortName("");
                    new StringField(grid, Lang.as("摘要"), "summary_", 6);
                    new RadioField(grid, Lang.as("类型"), "type_", 3).add(AdvertContentType.values()).setAlign("center");
                    // Status is kept as an ordinal in status_, and createText prints the enum
                    // constant's name in its place. For example, the ordinal of 生效中 is shown as
                    // 生效中.
                    new StringField(grid, Lang.as("状态"), "status_", 3).setAlign("center").createText((record, html) -> {
                        AdvertContentStatus status = (record.getEnum("status_", AdvertContentStatus.class));
                        html.print(status.name());
                    });
                    new StringField(grid, Lang.as("备注"), "remark_", 8);
                    // The preview column repeats the phone routing by type: 广告 and 配置方案 open the
                    // player with advertNo, and other types link straight to the summary_ URL.
                    new OperaField(grid, Lang.as("预览"), 2).setValue(Lang.as("预览")).setShortName("").createUrl((ds, url) -> {
                        AdvertContentType kanbanType = ds.getEnum("type_", AdvertContentType.class);
                        switch (kanbanType) {
                            case 广告:
                                url.setSite("FrmKanbanPlayer.preview");
                                url.putParam("advertNo", ds.getString("advert_no_"));
                                break;
                            case 配置方案:
                                url.setSite("FrmKanbanPlayer.scheme");
                                url.putParam("advertNo", ds.getString("advert_no_"));
                                break;
                            default:
                                //看板的摘要是一个url
                                url.setSite(ds.getString("summary_"));
                                break;
                        }
                    });

                    // The operation column opens modify for the row's advert_no_.
                    new OperaField(grid, Lang.as("操作"), 2).setValue(Lang.as("内容")).setShortName("").createUrl((ds, url) -> {
                        url.setSite("FrmAdvertContent.modify");
                        url.putParam("advertNo", ds.getString("advert_no_"));
                    });
                }
            }


            // Flash-message pattern: show the stored msg once, then blank it so a later visit does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Create page for a content header. The first visit renders the form. The post-back calls the
     * append service and redirects to modify for the new advert number, leaving "新增成功" in modify's
     * buffer.
     */
    public IPage append() throws FileUploadException, IOException {
        // The buffer is opened under modify's key so the success message written here appears on
        // the modify page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAdvertContent.modify")) {
            UICustomPage jspPage = new UICustomPage(this);
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmAdvertContent", Lang.as("看板内容管理"));
            header.setPageTitle(Lang.as("增加看板内容"));
            UIToolbar toolbar = jspPage.getToolBar(this);
            //帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("新增看板内容"));
            section.addLine(Lang.as("内容类型为【看板】：摘要需要填写控制台代码"));

            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            // 页脚菜单
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form with id "form" through the submitForm script,
            // passing 'append' as the second argument.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

            new StringField(form, Lang.as("看板名称"), "advert_name_");
            OptionField opStatus = new OptionField(form, Lang.as("内容类型"), "type_");
            opStatus.setRequired(true);
            opStatus.copyValues(AdvertContentType.values());
            TextAreaField summary = new TextAreaField(form, Lang.as("摘要内容"), "summary_");
            new TextAreaField(form, Lang.as("备注"), "remark_");

            // Client script hides the summary field's list item whenever the chosen type equals
            // the ordinal of 配置方案, and shows it for any other type.
            jspPage.addScriptCode(html -> {
                html.println("$('[name=\"%s\"]').on('change', function(){", opStatus.getField());
                // The enum ordinal is written as the comparison value because the option field
                // posts ordinals, so jQuery's val() returns that number as text.
                html.println("$('[name=\"%s\"]').closest(\"li\").toggle($(this).val() != '%s');", summary.getField(), AdvertContentType.配置方案.ordinal());
                html.println("});");
            });
            // readAll returns nothing on a plain GET, so only a post-back with values reaches the
            // service call.
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr = AdminServices.SvrAdvertContent.append.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("新增成功"));
                // The new advert number comes from the service output, not from the form, because
                // the form never carries advert_no_.
                return new RedirectPage(this, String.format("FrmAdvertContent.modify?advertNo=%s", svr.dataOut().getString("advert_no_")));

            }
            return jspPage;
        }
    }

    /**
     * Edit page for one header, found by the advertNo request parameter. It shows the header in an
     * editable search form that is saved through savaData, and then either a grid of body rows or
     * the data cards chosen for a 配置方案 record.
     */
    public IPage modify() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        // The external script supplies trPosition, initTran and saveTran, which the inline code
        // and the save button call.
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptCode(html -> {
            html.println("trPosition();");
            // TranAutoSave.getSecond gives the auto-save interval for this user, which initTran
            // receives as text.
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
            html.println("$(function(){");
            // When type_ changes on the client, the preview link is repointed. A 看板 value links to
            // the current summary text, a 广告 value links to the player preview for advert_no_, and
            // other values leave the link unchanged.
            html.println("  $(document).on('change', '#type_', function() {");
            html.println("      if (%s == $(this).val()) {", AdvertContentType.看板.ordinal());
            html.println("          $('#preview_').attr('href', $('#summary_').val());");
            html.println("      } else if (%s == $(this).val()) {", AdvertContentType.广告.ordinal());
            html.println("      $('#preview_').attr('href', 'FrmKanbanPlayer.preview?advertNo=' + $('#advert_no_').val());");
            html.println("      }");
            html.println("  });");
            html.println("});");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAdvertContent", Lang.as("看板内容管理"));
        header.setPageTitle(Lang.as("看板内容"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改看板内容"));
        section.addLine(Lang.as("播放间隔单位默认：秒；0秒默认为5秒"));
        section.addLine(Lang.as("内容类型为【看板】：摘要需要填写控制台代码"));

        // Shares modify's buffer so flash messages from append, appendBody and modifyBody show
        // here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAdvertContent.modify")) {
            // 上载参数
            String advertNo = getRequest().getParameter("advertNo");
            // advertNo comes only from the request. With no number, the page shows just an error
            // and skips the download.
            if (Utils.isEmpty(advertNo)) {
                jspPage.setMessage(Lang.as("看板编号 不允许为空"));
                return jspPage;
            }
            // download returns the header in head() and the body rows as records. Both are used
            // below.
            ServiceSign svr1 = AdminServices.SvrAdvertContent.download.callLocal(this,
                    DataRow.of("advert_no_", advertNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            var head = svr1.dataOut().head();
            UISheetUrl section1 = new UISheetUrl(toolbar);
            //预览,区分不同类型的预览
            AdvertContentType advertType = head.getEnum("type_", AdvertContentType.class);
            // The preview link gets id "preview_" for 广告 and the default case, so the client
            // script above can update its href. The 配置方案 link has no id, so type changes do not
            // touch it.
            switch (advertType) {
                case 广告:
                    section1.addUrl().setId("preview_").setName(Lang.as("预览")).setSite("FrmKanbanPlayer.preview").putParam("advertNo", advertNo);
                    break;
                case 配置方案:
                    section1.addUrl().setName(Lang.as("预览")).setSite("FrmKanbanPlayer.scheme").putParam("advertNo", advertNo).setTarget("_brank");
                    break;
                default:
                    section1.addUrl().setId("preview_").setName(Lang.as("预览")).setSite(head.getString("summary_")).setTarget("_brank");
                    break;
            }

            // 表单
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The hidden advert_no_ and old_advert_name_ fields ride along with the form data that
            // saveTran posts, so savaData can find the record by its number.
            new StringField(search, Lang.as("看板名称"), "old_advert_name_").setHidden(true);
            new StringField(search, Lang.as("看板编号"), "advert_no_").setHidden(true);
            new StringField(search, Lang.as("看板名称"), "advert_name_");
            new StringField(search, Lang.as("绑定设备"), "device_no_").setReadonly(true);
            new OptionField(search, Lang.as("内容类型"), "type_").copyValues(AdvertContentType.values());
            new OptionField(search, Lang.as("状态"), "status_").copyValues(AdvertContentStatus.values());
            // 配置方案 records get no interval or summary fields because their body is a list of data
            // cards, not timed media.
            if (AdvertContentType.配置方案 != head.getEnum("type_", AdvertContentType.class)) {
                new StringField(search, Lang.as("播放间隔"), "play_interval_");
                new TextAreaField(search, Lang.as("摘要内容"), "summary_");
            }
            new TextAreaField(search, Lang.as("备注"), "remark_");

            //其他内容
            new ExpendField(search, Lang.as("其他内容"), "other");
            new UserField(search.getExpender(), Lang.as("创建人员"), "create_user_", "create_name_").setReadonly(true);
            new UserField(search.getExpender(), Lang.as("创建时间"), "create_time_", "create_time_").setReadonly(true);
            new UserField(search.getExpender(), Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search.getExpender(), Lang.as("更新时间"), "update_time_", "update_time_").setReadonly(true);

            // 查询并显示结果
            search.setRecord(svr1.dataOut().head());

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // A plain button rather than a submit: saveTran posts the form to savaData, which
            // answers with JSON instead of a new page.
            bt0.setType("button").setOnclick("saveTran('FrmAdvertContent.savaData', this)");

            //页脚菜单
            UIFooter footer = jspPage.getFooter();
            var dataOut = svr1.dataOut();
            // Branch on the downloaded type. Ordinary content shows body rows in a grid, and 配置方案
            // renders each chosen data card live.
            if (AdvertContentType.配置方案 != advertType) {
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form");

                // 表格
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // The "序" column shows sort_, the display order. The row key it_ is passed only in
                // the operation link.
                DoubleField it = new DoubleField(grid, Lang.as("序"), "sort_", 3);
                StringField col1 = new StringField(grid, Lang.as("媒体性质"), "media_nature_", 8);
                col1.setShortName("");
                // media_nature_ is stored as a key, and the grid prints the label that
                // MediaNature's map holds for that key.
                Map<String, String> mediaNatureMap = AdvertContentBEntity.MediaNature.getMediaNatureMap();
                col1.createText((record1, html) -> {
                    html.print(mediaNatureMap.get(record1.getString("media_nature_")));
                });
                StringField col2 = new StringField(grid, Lang.as("摘要"), "summary_", 10);

                OperaField opera = new OperaField(grid, Lang.as("操作"), 2);
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                // Each row's link to modifyBody carries both advertNo and it, which downloadBody
                // needs to find one body row.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmAdvertContent.modifyBody");
                    url.putParam("advertNo", ds.getString("advert_no_"));
                    url.putParam("it", ds.getString("it_"));
                });

                // On phones the grid is split into two lines: a compact row with order, nature and
                // action, then a wrapping summary row.
                if (this.getClient().isPhone()) {
                    // 内容（自适宽、内容换行）
                    grid.addLine().addItem(it, col1, opera);
                    // 摘要（自适宽，可换行）
                    grid.addLine().addItem(col2).setTable(true);
                }

                // The footer's add link passes advertNo to appendBody, which reads it through the
                // shared buffer.
                footer.addButton(Lang.as("添加"), String.format("FrmAdvertContent.appendBody?advertNo=%s", advertNo));

            } else {

                // Card mode loads the chart, sorting and drag scripts. initAdvertDataCardDrag
                // receives the advert number escaped by toJsText so it is safe inside the quoted
                // script string.
                jspPage.addScriptFile(VenderJSConfig.getEchartsOnline());
                jspPage.addScriptFile("js/Sortable.js");
                jspPage.addScriptFile("js/dragSort.js");
                jspPage.addScriptFile("js/FrmAdvertContent.js");
                jspPage.addScriptCode(html -> {
                    html.println("initAdvertDataCardDrag('%s');", toJsText(advertNo));
                });
                UIDiv dataCardList = new UIDiv(jspPage.getContent());
                dataCardList.setCssStyle("padding-top: 12px;height: auto;");
                dataCardList.setId("dataCardList");

                // Each body row's content_ is a card code. The card is rendered by running page
                // "<content_>.execute" in its own runtime, and its canvas is attached to
                // dataCardList.
                while (dataOut.fetch()) {
                    VuiDataCardRuntime cardEnv = new VuiDataCardRuntime(this, jspPage);
                    //方法名
                    cardEnv.setPageCode(String.format("%s.execute", dataOut.getString("content_")));
                    cardEnv.getCanvas().setOwner(dataCardList);
                }
                // In card mode the footer leads to dataSubjectConfig, where cards are picked by
                // module.
                footer.addButton(Lang.as("配置"), String.format("FrmAdvertContent.dataSubjectConfig?advertNo=%s", advertNo));
            }


            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            // Shows and clears any message left by the handler that redirected here.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds one body row to an advert. The first visit shows an empty form seeded with advert_no_.
     * The post-back calls appendBody and redirects to modify with a "保存成功" message in the shared
     * buffer.
     */
    public IPage appendBody() throws FileUploadException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAdvertContent.modify")) {
            UICustomPage jspPage = new UICustomPage(this);
            jspPage.addScriptFile("js/FrmAdvertContent.js");
            jspPage.addScriptCode(html -> {
                html.print("initMediaNatureChange();");
            });

            // 上载参数
            String advertNo = jspPage.getValue(buff, "advertNo");
            // advertNo is read through the shared buffer via getValue, not straight from the
            // request. An empty result stops the page before any form is built.
            if (Utils.isEmpty(advertNo)) {
                jspPage.setMessage(Lang.as("看板编号 不允许为空"));
                return jspPage;
            }
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmAdvertContent", Lang.as("看板内容管理"));
            header.addLeftMenu(String.format("FrmAdvertContent.modify?advertNo=%s", advertNo), Lang.as("修改看板内容"));
            header.setPageTitle(Lang.as("添加看板内容身"));
            UIToolbar toolbar = jspPage.getToolBar(this);
            //帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("添加看板内容身"));

            // The first sample is written with HTML entities so the markup shows as literal text.
            // The second line is raw HTML.
            section.addLine("%s&lt;div style=\"font-size: 40px\"&gt;%s&lt;/div&gt;", Lang.as("文字范例："), Lang.as("欢迎来到本公司"));
            section.addLine("<span id = 'pic_span_'>%shttp://www.baidu.com/icon.png</span>", Lang.as("图片范例："));

            // Seeding advert_no_ into the record fills the hidden field, so the post-back carries
            // the parent number to the service.
            DataRow record = new DataRow();
            record.setValue("advert_no_", advertNo);

            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            form.setRecord(record);
            // 页脚菜单
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','appendBody')", form.getId()));

            new StringField(form, Lang.as("看板编号"), "advert_no_").setHidden(true);

            new OptionField(form, Lang.as("媒体性质"), "media_nature_").copyValues(AdvertContentBEntity.MediaNature.getMediaNatureMap());
            new TextAreaField(form, Lang.as("摘要"), "summary_");
            new TextAreaField(form, Lang.as("文字"), "content_");
            new TextAreaField(form, Lang.as("图片"), "pic_");
            new TextAreaField(form, Lang.as("视频"), "video_");
            // The whole current form row, including the hidden advert_no_, is the service input.
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr = AdminServices.SvrAdvertContent.appendBody.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("保存成功"));
                // The redirect adds advertNo as a parameter, which modify requires.
                return new RedirectPage(this, "FrmAdvertContent.modify").put("advertNo", advertNo);
            }
            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Edits one body row, identified by advertNo from the shared buffer and it from the request.
     * The row is loaded with downloadBody, shown in a form, and saved with modifyBody, followed by
     * a redirect back to modify.
     */
    public IPage modifyBody() throws FileUploadException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAdvertContent.modify")) {
            UICustomPage jspPage = new UICustomPage(this);
            jspPage.addScriptFile("js/FrmAdvertContent.js");
            jspPage.addScriptCode(html -> {
                html.print("initMediaNatureChange();");
            });

            // 上载参数
            String advertNo = jspPage.getValue(buff, "advertNo");
            if (Utils.isEmpty(advertNo)) {
                jspPage.setMessage(Lang.as("看板编号 不允许为空"));
                return jspPage;
            }
            // it_ is the body row key. It is taken only from the request, so a missing value stops
            // the page before the download.
            String it = this.getRequest().getParameter("it");
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("序 不允许为空"));
                return jspPage;
            }
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmAdvertContent", Lang.as("看板内容管理"));
            header.addLeftMenu(String.format("FrmAdvertContent.modify?advertNo=%s", advertNo), Lang.as("修改看板内容"));
            header.setPageTitle(Lang.as("修改看板内容身"));
            UIToolbar toolbar = jspPage.getToolBar(this);
            //帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("修改看板内容身"));

            section.addLine("%s&lt;div style=\"font-size: 40px\"&gt;%s&lt;/div&gt;", Lang.as("文字范例："), Lang.as("欢迎来到本公司"));
            section.addLine("<span id = 'pic_span_'>%shttp://www.baidu.com/icon.png</span>", Lang.as("图片范例："));

            // Both keys are sent so the service can locate the single row; its result becomes the
            // form's record.
            ServiceSign svr1 = AdminServices.SvrAdvertContent.downloadBody.callLocal(this,
                    DataRow.of("advert_no_", advertNo, "it_", it));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            // Prefilling from the download makes the hidden advert_no_ and it_ come back on
            // submit, so the modifyBody service receives the row key.
            form.setRecord(svr1.dataOut().current());
            // 页脚菜单
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            new StringField(form, Lang.as("看板编号"), "advert_no_").setHidden(true);
            new StringField(form, Lang.as("序"), "it_").setHidden(true);

            new OptionField(form, Lang.as("媒体性质"), "media_nature_").copyValues(AdvertContentBEntity.MediaNature.getMediaNatureMap());
            new DoubleField(form, Lang.as("排序"), "sort_");
            new TextAreaField(form, Lang.as("摘要"), "summary_");
            new TextAreaField(form, Lang.as("文字"), "content_");
            new TextAreaField(form, Lang.as("图片"), "pic_");
            new TextAreaField(form, Lang.as("视频"), "video_");
            // On a post-back the form row, with both key fields, goes to modifyBody, and success
            // leads back to modify with "修改成功" in the buffer.
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr = AdminServices.SvrAdvertContent.modifyBody.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
                return new RedirectPage(this, "FrmAdvertContent.modify").put("advertNo", advertNo);
            }
            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Card picker for a 配置方案 advert. It lists modules that have in-use cards, renders the cards of
     * the selected module, and marks each one as already chosen or not. Selecting a module reloads
     * this page with a new code parameter.
     */
    public IPage dataSubjectConfig() {
        UICustomPage page = new UICustomPage(this);
        page.disableHelp();
        page.getHeader().setPageTitle(Lang.as("配置方案配置"));
        page.addCssFile("css/WebDefault_dataSubjectConfig.css");
        page.addScriptFile(VenderJSConfig.getEchartsOnline());
        page.addScriptFile("js/FrmAdvertContent.js");

        // Non-phone clients get an extra stylesheet, and phones lose the side panel.
        if (!isPhone()) {
            page.addCssFile("css/WebDefault_dataSubjectConfig-pc.css");
        } else {
            page.disableAside();
        }
        // advertNo is required. Without it the page returns only a message.
        String advertNo = this.getRequest().getParameter("advertNo");
        if (Utils.isEmpty(advertNo)) {
            return page.setMessage(Lang.as("广告编号不能为空！"));
        }

        page.getHeader()
                .addLeftMenu(String.format("FrmAdvertContent.modify?advertNo=%s", advertNo), Lang.as("看板内容"));

        // The download result plays two roles: its head gives the type check, and its records, the
        // chosen cards, feed the counts and chosen states.
        ServiceSign svr = AdminServices.SvrAdvertContent.download.callLocal(this,
                DataRow.of("advert_no_", advertNo));
        if (svr.isFail()) {
            return page.setMessage(svr.message());
        }
        // 下载看板信息
        var dataOut = svr.dataOut();
        AdvertContentType type = dataOut.head().getEnum("type_", AdvertContentType.class);
        // Only 配置方案 content has cards to configure, so any other type is redirected to its modify
        // page.
        if (type != AdvertContentType.配置方案) {
            return new RedirectPage(this, String.format("FrmAdvertContent.modify?advertNo=%s", advertNo));
        }

        // 查询模组资料
        ApiDataSubjectModule api = CspServer.target(ApiDataSubjectModule.class);
        // Both remote queries must succeed. If either fails, its message is returned and no menu
        // is built.
        DataSet moduleData = api.execute(this, new DataSet());
        if (moduleData.isFail()) {
            return page.setMessage(moduleData.message());
        }
        // 查询数据卡片数据
        ApiDataCardSearch searchApi = CspServer.target(ApiDataCardSearch.class);
        // Only cards marked 使用中 are offered.
        DataSet cardData = searchApi.execute(this, DataRow.of("used_", UsedEnum.使用中).toDataSet());
        if (cardData.isFail()) {
            return page.setMessage(cardData.message());
        }

        // 删除无模组数据卡片数据的模组
        while (moduleData.fetch()) {
            // Drops each module that has no in-use card whose module_ equals the module's
            // module_code_. For example, if the cards name only modules A and B, a module C is
            // removed.
            if (!cardData.locate("module_", moduleData.getString("module_code_"))) {
                moduleData.delete();
            }
        }
        // Rewinds both data sets because the filter loop above left moduleData at its end and
        // cardData wherever the last locate stopped.
        cardData.first();
        moduleData.first();
        // 默认选中项
        String code = getRequest().getParameter("code");
        // With no code parameter, the first remaining module is selected by default.
        if (Utils.isEmpty(code) && !moduleData.eof()) {
            code = moduleData.getString("module_code_");
        }
        // 模组组数据
        MenuList menuList = SpringBean.get(MenuList.class);
        // Counts chosen cards per module by looking up each body row's content_ in MenuList and
        // grouping by its module. For example, rows whose menus belong to A, A and B give {A=2,
        // B=1}.
        Map<String, Long> subjectNumMap = dataOut.records().stream()
                .collect(Collectors.groupingBy(row -> {
                    return menuList.get(row.getString("content_")).get().getModule_();
                }, Collectors.counting()));

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        // Phones get a horizontal module list with a drop-down trigger. Other clients get the
        // toolbar module menu.
        if (isPhone()) {
            UIDiv navBar = new UIDiv(form).setCssClass("navBar");
            UIUl moduleList = new UIUl(navBar);
            UIUrl dialog = new UIUrl(navBar).setHref("javascript:showMenuSelect();");
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            new UIImage(dialog).setSrc(imageConfig.twoArrowDown());

            moduleList.setCssClass("moduleList");

            // Each item links back to this page with its module code and the same advertNo, and
            // the current code's item gets the "selected" class.
            while (moduleData.fetch()) {
                String moduleCode = moduleData.getString("module_code_");
                UILi li = moduleList.addItem();
                li.setCssProperty("data-code", moduleData.getString("module_code_"));
                UIA moduleLink = new UIA(li);
                if (code.equals(moduleCode)) {
                    li.setCssClass("selected");
                }
                UrlRecord url = new UrlRecord();
                url.setSite("FrmAdvertContent.dataSubjectConfig");
                url.putParam("code", moduleCode);
                url.putParam("advertNo", advertNo);
                moduleLink.setHref(url.getUrl());
                moduleLink.setCssProperty("title", moduleData.getString("module_name_"));
                new UIImage(moduleLink).setSrc(ditengOss.getCommonFile(moduleData.getString("module_icon_")));
                // Builds the count label. A module with 2 chosen cards gives "(<em
                // class='subjectNum'>2</em>)", and one with none gives just an empty em with no
                // brackets.
                String text = "";
                Long subjectNum = subjectNumMap.get(moduleCode);
                if (subjectNum != null) {
                    text += "(";
                }
                text += String.format("<em class='subjectNum'>%s</em>", subjectNum != null ? subjectNum : "");
                if (subjectNum != null) {
                    text += ")";
                }
                new UISpan(moduleLink).setText(moduleData.getString("module_name_"));
                new UISpan(moduleLink).setText(text);
            }
        } else {
            UISheetModuleMenus moduleMenus = new UISheetModuleMenus(page.getToolBar());
            moduleMenus.setDataSet(moduleData);
            moduleMenus.setCode(code);
            // This supplier reads moduleData's current row when it is called, so the menu gets
            // per-module links only if it calls it while walking moduleData.
            moduleMenus.setUrl(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmAdvertContent.dataSubjectConfig");
                url.putParam("advertNo", advertNo);
                url.putParam("code", moduleData.getString("module_code_"));
                return url.getUrl();
            });
            moduleMenus.setSubjectNumMap(subjectNumMap);
        }

        // Maps each shown card code to 1 when it is already in the advert body and to 2 when it is
        // not. The client receives this map as JSON.
        Map<String, Integer> chose = new HashMap<>();
        UIDiv dataCardList = new UIDiv(form);
        dataCardList.setId("dataCardList");
        // locate first checks that at least one card belongs to the selected module. first() then
        // rewinds, because locate moved the cursor, and the loop walks every card, skipping other
        // modules.
        if (cardData.locate("module_", code)) {
            cardData.first();
            while (cardData.fetch()) {
                String menuCode = cardData.getString("code_");
                if (!code.equals(cardData.getString("module_"))) {
                    continue;
                }
                // YJ003 行业不显示 CardPlanMatter 卡片
                if (!("YJ003".equals(getIndustry()) && "CardPlanMatter".equals(menuCode))) {
                    // Each card is rendered by running page "<code_>.execute" and attaching its
                    // canvas to the list. Under industry YJ003 the CardPlanMatter card is skipped.
                    VuiDataCardRuntime cardEnv = new VuiDataCardRuntime(this, page);
                    cardEnv.setPageCode(String.format("%s.execute", menuCode));
                    cardEnv.getCanvas().setOwner(dataCardList);
                    // dataOut.locate checks whether this card code is already a content_ row of
                    // the advert.
                    chose.put(menuCode, dataOut.locate("content_", menuCode) ? 1 : 2);
                }
            }
        } else {
            new UINoData(dataCardList).setText(Lang.as("当前分类暂无数据元素"));
        }

        // 写出卡片选中状态
        page.addScriptCode((html) -> {
            // JsonTool turns the chose map into a JSON object literal that initCardCheckStatus
            // receives as its argument.
            html.print("initCardCheckStatus(%s);", JsonTool.toJson(chose));
        });

        // 右侧更新显示
        Long subjectNum = subjectNumMap.get(code);
        // Passes the escaped advert number, the total number of chosen cards and the count for the
        // selected module. When that module has none, Java's format writes the text null.
        page.addScriptCode(html -> {
            html.print("initCheckUpdate('%s', %s, %s);", toJsText(advertNo), dataOut.size(), subjectNum);
        });
        return page;
    }

    //保存数据
    public Object savaData() {
        // Saves the header edited on modify. The "data" parameter is JSON for a DataSet whose head
        // holds the fields. The reply is a JsonPage with a ResultMessage giving a true or false
        // result and a message.
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAdvertContent.modify")) {
            // The data parameter is parsed with setJson, and only the head row is used afterwards.
            String val = this.getRequest().getParameter("data");
            DataSet dataSet = new DataSet();
            dataSet.setJson(val);
            String advertNo = dataSet.head().getString("advert_no_");
            // A head without advert_no_ is rejected before the service call.
            if (Utils.isEmpty(advertNo)) {
                rm.setResult(false);
                rm.setMessage(Lang.as("看板编号 不允许为空"));
                return new JsonPage(this).setData(rm);
            }

            // The modify service gets the whole head row, including the hidden old_advert_name_
            // and advert_no_ fields.
            ServiceSign svr = AdminServices.SvrAdvertContent.modify.callLocal(this, dataSet.head());
            if (svr.isFail()) {
                rm.setResult(false);
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功"));
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Routes every function id through the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String toJsText(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            // Works per UTF-16 char, so a character outside the BMP becomes two escapes, one for
            // each surrogate, and JavaScript reads that pair back as the same character.
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-'
                    || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }
}
