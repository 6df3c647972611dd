/*
 * Lets users work through expense images and turn them into expense detail rows on reimbursement
 * forms. The list page queries image records through the SvrChargeImageManage search service,
 * filtered by processing result and user, and shows them as cards on phones or as a grid on PC,
 * each linking to the per-image editor. The editors (imageManage and imageManage_phone) show the
 * image and its recognised text, and keep the detail rows as JSON in a per-user memory buffer
 * named "FrmChargeImageManage.imageManage", which is rebuilt on each request and saved back after
 * adds or deletes. The save button hands the form to selectER, which stores data, code, userCode
 * and expenseCode in the "FrmChargeImageManage.selectER" buffer and lists open reimbursement
 * forms. createER and appendBodyCamera read those values back, call the reimbursement service and
 * redirect to FrmChargeReimbursed.modify, or write a "msg" into that buffer for selectER to show.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITextarea;
import cn.cerc.ui.vcl.UIUl;

import com.sytenix.charge.services.SvrChargeCamera;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIInfoTableCard;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form under the FrmChargeManage module and open to the users permission; the
 * prototype scope makes Spring create a new instance for each lookup, so no request state carries
 * over through fields.
 */
@Webform(module = "FrmChargeManage", name = "费用图片处理", group = MenuGroupEnum.日常操作)
@Description("处理费用图片，根据图片生成费用单")
@Permission("users")
@Component
@Scope("prototype")
public class FrmChargeImageManage extends CustomForm {

    /**
     * List page: builds the search form, calls the image search service with the resulting
     * criteria, then renders the rows either as a phone chunk or as a two-line PC grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("处理费用图片，根据图片生成费用单"));

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeImageManage")) {
            // 引入图片控件
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            // The viewer plugin binds to every element with class imgGridClass, which both the
            // phone card image and the grid image column set, so clicking a thumbnail opens a
            // rotatable preview.
            jspPage.addScriptCode(html -> {
                html.println("    $('.imgGridClass').viewer({\n" +
                        "        url: 'data-original',\n" +
                        "        rotatable: true,\n" +
                        "        scalable: false,\n" +
                        "        fullscreen: false,\n" +
                        "        title: false\n" +
                        "    });\n");
            });
            //          查询条件
            DataRow current = new DataRow();
            // Seeds the filter with the unprocessed state, so a first visit lists unhandled images
            // unless readAll below replaces the value from the request or buffer.
            current.setValue("result_", SvrChargeCamera.ResultEnum.未处理);

            VuiForm search = new VuiForm(jspPage.getContent());
            // Tying the form to the per-user buffer keeps the chosen tab and user filter between
            // visits.
            search.buffer(buff);
            search.action("FrmChargeImageManage");
            search.dataRow(current);
            search.strict(false);

            // tab 标签
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // The empty key is the "all" tab and leaves result_ with no value, so no result filter
            // is applied.
            tabMaps.put("", Lang.as("全部"));
            for (SvrChargeCamera.ResultEnum result : SvrChargeCamera.ResultEnum.values()) {
                // Tab keys are ordinal strings, for example "0" for the first constant, matching
                // the integer stored in result_ that the grid and cards decode.
                tabMaps.put(String.valueOf(result.ordinal()), result.name());
            }
            // The tab block writes the selected key into result_, which is the same field seeded
            // above.
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("result_", "search_text_")).toMap(tabMaps);

            // 选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The user filter fills user_code_ and user_name_ from the user dialog; readonly stops
            // typing, so only a dialog pick sets it.
            search.addBlock(style.getCodeName(Lang.as("用户查询"), "user_code_", new String[]{DialogConfig.showUserDialog()}).field("user_code_,user_name_").readonly(true)).display(display);

            // Blocks must be added before loadConfig and readAll run, or their request values are
            // never copied into current.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // dataSet
            ServiceSign svr = FinanceServices.SvrChargeImageManage.search.callLocal(this, current);
            // On a service failure the page returns with just the message and no list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet chargeDimension = svr.dataOut();
            if (getClient().isPhone()) {// 多栏
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(chargeDimension);
                chunk.strict(false);

                SsrBlockStyleDefault chunkstyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonstyle = new SsrChunkStyleCommon();

                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(chunkstyle.getIt());
                block1.slot1(chunkstyle.getString("", "user_name_"));
                // The link reads code from the dataset's current record, so it relies on the chunk
                // moving the cursor onto each row while rendering; the target is the image editor
                // for that record.
                block1.slot2(chunkstyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeImageManage.imageManage");
                    url.putParam("code", chargeDimension.getString("code"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // An empty origin_path_ still produces an img tag, with an empty src.
                block2.slot0(chunkCommonstyle.getCustomRowString(Lang.as("图片"), "origin_path_", () -> {

                    String url = chargeDimension.getString("origin_path_");
                    String text = Utils.isNotEmpty(url) ? url : "";
                    return String.format("<img src='%s' height='100' class='imgGridClass'>", text);
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkCommonstyle.getCustomString(Lang.as("是否处理"), "result_", () -> {
                    // Only 0 reads as unprocessed; any other value, for example 1, is shown as
                    // processed.
                    int result = chargeDimension.getInt("result_");
                    if (result == 0) {
                        return Lang.as("未处理");
                    } else {
                        return Lang.as("已处理");
                    }
                }));
                // The reimbursement number cell uses the TBLink style on ERNo_, so each card links
                // to the reimbursement form it points to.
                block3.slot1(chunkCommonstyle.getTBLinkField(Lang.as("报销单号"), "ERNo_"));
                block3.slot2(chunkstyle.getString(Lang.as("备注"), "remark_"));
            } else {//表格
                // The PC grid uses a master line for the main columns and a second line, built
                // further down, for the remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), chargeDimension);

                ItField column0 = new ItField(grid);
                // 用户名
                StringField col1 = new StringField(grid, Lang.as("用户名"), "user_name_", 4);
                col1.setAlign("center");
                col1.setShortName("");
                // One shared OSS process, 200 wide at quality 80, is set on every thumbnail in the
                // image column.
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                // 图片
                StringField col2 = new StringField(grid, Lang.as("图片"), "origin_path_", 10);
                col2.setAlign("center");
                col2.createText((record, html) -> {
                    String url = record.getString("origin_path_");
                    // Rows without a path print nothing, so no broken image appears.
                    if (Utils.isNotEmpty(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setCssClass("imgGridClass");
                        image.setSrc(url, 100).setHeight("25");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
                // 是否处理
                RadioField col3 = new RadioField(grid, Lang.as("是否处理"), "result_", 4);
                col3.setAlign("center");
                col3.add(SvrChargeCamera.ResultEnum.values());
                // 报销单号
                TBLinkField col4 = new TBLinkField(grid, Lang.as("报销单号"), "ERNo_");

                // detail
                AbstractGridLine line1 = grid.getLine(1);
                // A blank first cell on the detail line lines the remark up under the columns
                // after the row number.
                new StringField(line1, "", "blank");
                StringField field17 = new StringField(line1, Lang.as("备注"), "remark_", 2);

                // Only the detail line lists remark_ among its fields, so this test picks it out
                // and hides it when the record has no remark; the master line is always shown.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("remark_")));
                    }
                });

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(2);
                opera2.setField("opera2").setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注")).setShortName("");
                opera2.createUrl((record, url) -> {
                    // The link toggles the element with id tr<recNo>_1, for example tr3_1 for
                    // record 3, which the link assumes is that record's detail line.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                OperaField opera1 = new OperaField(grid, Lang.as("操作"), 2);
                opera1.setShortName("").setValue(Lang.as("内容"));
                // The refresh=true parameter makes imageManage clear the cached detail rows, so
                // opening an image from the list starts with a fresh set.
                opera1.createUrl((record, url) -> {
                    url.setSite("FrmChargeImageManage.imageManage")
                            .putParam("code", record.getString("code"))
                            .putParam("refresh", "true");
                });
                // The remark cell spans all master columns except the first; with 7 master fields
                // it spans 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
        }
        return jspPage;
    }

    /**
     * 图片处理界面
     *
     * @return 界面
     */
    public IPage imageManage() {
        // Editor for one image on PC: takes the image code from the request or buffer, reloads the
        // image record, rebuilds the detail rows and, unless the record is already processed,
        // shows an editable grid with add and save buttons.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("图片处理"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("处理费用图片，根据图片生成费用报销单单"));

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.imageManage")) {

            // 引入图片控件
            jspPage.addScriptFile("js/ui/UIFilesUpload.js");
            // The inline call starts the canvas on .imgTable and then init() from the script files
            // loaded on this page.
            jspPage.addScriptCode(html -> {
                html.print("initCanvas('.imgTable');init();");
            });

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/FrmChargeImageManage.js");

            // Empty here means neither the request nor the buffer supplied a code, and the page
            // stops with a message.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                return jspPage.setMessage(Lang.as("缓存出错，图片代码为空，请重新进入此页面！"));
            }
            // Any value of refresh wipes the cached rows before they are read below, so the
            // seeding step creates a new first row.
            if (Utils.isNotEmpty(getRequest().getParameter("refresh"))) {
                buff.setValue("data", "");
            }
            //        查询条件
            DataRow current = new DataRow();
            current.setValue("code", code);
            // dataSet
            ServiceSign svr = FinanceServices.SvrChargeImageManage.search.callLocal(this, current);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet chargeDimension = svr.dataOut();

            UIDiv infoContain = new UIDiv(jspPage.getContent()).setCssClass("infoContain infoContainCar");
            UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
            UIDiv textInfoList = new UIDiv(infoList);
            UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
            // The search is made with only code set, so the first record of the result is used as
            // this image's record.
            card1.setImage(chargeDimension.getString("origin_path_"));
            String info = chargeDimension.getString("info_");

            // The recognised text in info_ is split on ';' and each part becomes its own line on
            // the card.
            String[] arr = info.split(";");
            card1.openCopy();
            for (String item : arr) {
                // Angle brackets are swapped for entity text before each line is added, so
                // recognised text is shown as text and not read as markup.
                card1.addLine(item.replaceAll("<", "&lt").replaceAll(">", "&gt"));
            }
            jspPage.addCssFile("css/FrmChargeImage-pc.css");
            // 接受记录缓存
            String data = getRequest().getParameter("data");

            if (Utils.isEmpty(data)) {
                data = buff.getString("data");
            }
            DataSet dataSet = new DataSet().setJson(data);

            // An empty set gets one row seeded with the image's expense code and name, so the grid
            // always has at least one editable row.
            if (dataSet.eof()) {
                dataSet.append();
                dataSet.setValue("ExpenseCode_", chargeDimension.getString("ExpenseCode_"));
                dataSet.setValue("ExpenseName_", chargeDimension.getString("ExpenseName_"));

            }
            String submit = getRequest().getParameter("opera");
            // A delete request finds the row whose _it_ matches deleteId and removes it before the
            // set is saved and rendered.
            if (Utils.isNotEmpty(submit) && "delete".equals(submit)) {
                String deleteId = getRequest().getParameter("deleteId");
                dataSet.locate("_it_", deleteId);
                dataSet.delete();
            }
            // Saving after the seed and delete steps lets the next request, including a reload
            // with no data parameter, continue from this state.
            buff.setValue("data", dataSet.json());
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("code", code);
            form2.addHidden("userCode", chargeDimension.getString("user_code_"));
            form2.addHidden("expenseCode", chargeDimension.getString("ExpenseCode_"));
            // The hidden data field carries the current rows back to the client script, and
            // deleteId starts empty for that script to fill.
            form2.addHidden("data", dataSet.json());
            form2.addHidden("deleteId", "");
            String result = chargeDimension.getString("result_");
            // An empty result, or any ordinal other than the processed one, keeps the record
            // editable; for a processed record only the image and text are shown, with no grid or
            // buttons.
            if (Utils.isEmpty(result) || SvrChargeCamera.ResultEnum.values()[Integer.parseInt(result)] != SvrChargeCamera.ResultEnum.已处理) {
                // 费用表
                DataGrid grid = jspPage.createGrid(form2, dataSet);

                ItField col1 = new ItField(grid);
                // 费用类别
                StringField field23 = new StringField(grid, Lang.as("费用类别代码"), "ExpenseCode_");
                field23.setReadonly(false);
                StringField field22 = new StringField(grid, Lang.as("费用类别"), "ExpenseName_", 5);
                // The click handler gets the code column's field name, so the expense picker can
                // fill both the code and the name.
                field22.setOnclick(String.format("selectCharge(this,'%s')", field23.getField()));
                field22.setReadonly(false);

                // 摘要
                StringField field12 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                field12.setReadonly(false);
                // 金额
                DoubleField col3 = new DoubleField(grid, Lang.as("金额"), "Amount_", 5);
                col3.setReadonly(false);
                // 备注
                StringField field13 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
                field13.setReadonly(false);
                // 操作
                OperaField opera = new OperaField(grid, Lang.as("操作"), 2);
                opera.setValue(Lang.as("删除")).createUrl((record, url) -> {
                    // The delete link is set only when there is more than one row, so the last
                    // remaining row cannot be deleted through it.
                    if (dataSet.size() > 1) {
                        url.setSite(String.format("javascript:deleteDetailER('%s', '%s', 'FrmChargeImageManage.imageManage');",
                                form2.getId(), record.dataSet().recNo()));
                    }
                });

                UIFooter footer = jspPage.getFooter();
                // Add posts back to imageManage through the page script; save hands form2 to
                // selectER, which lists reimbursement forms to attach the rows to.
                footer.addButton(Lang.as("增加"), String.format("javascript:appendDetailER('%s', 'FrmChargeImageManage.imageManage');", form2.getId()));
                footer.addButton(Lang.as("保存"), String.format("javascript:selectER('%s', 'FrmChargeImageManage.selectER');", form2.getId()));
            }
        }
        return jspPage;
    }

    /**
     * Phone version of the editor; it uses the same buffer name as imageManage, so both layouts
     * share the cached image code and detail rows, and it renders the rows as input cards instead
     * of a grid.
     */
    public IPage imageManage_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("图片处理"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("处理费用图片，根据图片生成费用报销单单"));

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.imageManage")) {

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/FrmChargeImageManage.js");
            jspPage.addCssFile("css/FrmChargeImage.css");

            // 引入图片控件
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            jspPage.addScriptCode(html -> {
                // The viewer binds to images inside .infoContain, where the record's picture is
                // placed below; init() comes from the loaded script files.
                html.println("    $('.infoContain>div>img').viewer({\n" +
                        "        url: 'data-original',\n" +
                        "        rotatable: true,\n" +
                        "        scalable: false,\n" +
                        "        fullscreen: false,\n" +
                        "        title: false\n" +
                        "    });\n" +
                        "    init();\n");
            });

            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                return jspPage.setMessage(Lang.as("缓存出错，图片代码为空，请重新进入此页面！"));
            }
            if (Utils.isNotEmpty(getRequest().getParameter("refresh"))) {
                buff.setValue("data", "");
            }
            //        查询条件
            DataRow current = new DataRow();
            current.setValue("code", code);
            // dataSet
            ServiceSign svr = FinanceServices.SvrChargeImageManage.search.callLocal(this, current);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet chargeDimension = svr.dataOut();
            // 处理图片
            UIDiv infoContain = new UIDiv(jspPage.getContent()).setCssClass("infoContain");
            new UIImage(new UIDiv(infoContain)).setSrc(chargeDimension.getString("origin_path_"));
            // 处理识别信息
            String info = chargeDimension.getString("info_");
            // Unlike the PC page, the recognised text list is built only when info_ has content.
            if (Utils.isNotEmpty(info)) {
                UIUl infoList = new UIUl(infoContain);
                String[] arr = info.split(";");
                for (String item : arr) {
                    infoList.addItem().setText(item.replaceAll("<", "&lt").replaceAll(">", "&gt"));
                }
            }
            // 接受记录缓存
            String data = getRequest().getParameter("data");
            if (Utils.isEmpty(data)) {
                data = buff.getString("data");
            }
            // The same order as on PC applies: request data first, then the buffer, then one
            // seeded row if the set is empty.
            DataSet dataSet = new DataSet().setJson(data);
            if (dataSet.eof()) {
                dataSet.append();
                dataSet.setValue("ExpenseCode_", chargeDimension.getString("ExpenseCode_"));
                dataSet.setValue("ExpenseName_", chargeDimension.getString("ExpenseName_"));
            }
            // 删除费用明细
            String submit = getRequest().getParameter("opera");
            if (Utils.isNotEmpty(submit) && "delete".equals(submit)) {
                String deleteId = getRequest().getParameter("deleteId");
                dataSet.locate("_it_", deleteId);
                dataSet.delete();
                // The cursor goes back to the first row after a delete so the chunk renders from
                // the start.
                dataSet.first();
            }
            buff.setValue("data", dataSet.json());

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("code", code);
            form2.addHidden("userCode", chargeDimension.getString("user_code_"));
            form2.addHidden("expenseCode", chargeDimension.getString("ExpenseCode_"));
            form2.addHidden("data", dataSet.json());
            form2.addHidden("deleteId", "");
            String result = chargeDimension.getString("result_");
            // Same rule as on PC: inputs and buttons appear only while the record is not marked
            // processed.
            if (Utils.isEmpty(result) || SvrChargeCamera.ResultEnum.values()[Integer.parseInt(result)] != SvrChargeCamera.ResultEnum.已处理) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(blockStyle.getIt());
                // The size test runs once for the whole chunk, so either every card gets a delete
                // link or none does, and never with only one row.
                if (dataSet.size() > 1) {
                    block.slot1(blockStyle.getOpera(() -> {
                        // The recNo is read when each card renders, so each link carries its own
                        // row number.
                        return String.format("javascript:deleteDetailER(\"%s\", \"%s\", \"FrmChargeImageManage.imageManage\");", form2.getId(), dataSet.recNo());
                    }).text(Lang.as("删除")));
                }

                // 费用类别
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString(Lang.as("费用类别"), "ExpenseName_", () -> {
                    // The hidden code input and the visible name input use the column names, so
                    // posted values map back onto ExpenseCode_ and ExpenseName_; tapping the name
                    // opens the phone picker, which fills both.
                    UIInput inputCode = new UIInput(null).setName("ExpenseCode_").setInputType("hidden");
                    inputCode.setValue(dataSet.getString("ExpenseCode_"));
                    UIInput inputName = new UIInput(null).setName("ExpenseName_");
                    inputName.setValue(dataSet.getString("ExpenseName_"));
                    inputName.setCssProperty("onclick", "selectCharge_phone(this, \"ExpenseCode_\", \"ExpenseName_\")");
                    return inputCode.toString() + inputName.toString();
                }));

                // 金额
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString(Lang.as("金额"), "Amount_", () -> {
                    UIInput input = new UIInput(null).setName("Amount_").setInputType("number");
                    // The amount is shown as the text form of the stored double, for example 12.5
                    // becomes "12.5".
                    input.setValue(String.valueOf(dataSet.getDouble("Amount_")));

                    return input.toString();
                }));

                // 摘要
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString(Lang.as("摘要"), "Subject_", () -> {
                    UITextarea textarea = new UITextarea().setName("Subject_");
                    textarea.setText(dataSet.getString("Subject_"));

                    return textarea.toString();
                }));

                // 备注
                new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString(Lang.as("备注"), "Remark_", () -> {
                    UITextarea textarea = new UITextarea().setName("Remark_");
                    textarea.setText(dataSet.getString("Remark_"));

                    return textarea.toString();
                }));

                UIFooter footer = jspPage.getFooter();
                // Same add and save flow as on PC, posting back to imageManage and handing off to
                // selectER.
                footer.addButton(Lang.as("增加"), String.format("javascript: appendDetailER('%s', 'FrmChargeImageManage.imageManage?append=1');", form2.getId()));
                footer.addButton(Lang.as("保存"), String.format("javascript:selectER('%s', 'FrmChargeImageManage.selectER');", form2.getId()));
            }


        }
        return jspPage;
    }


    /**
     * 选择报销单，生成费用单/追加体位
     *
     * @return 界面
     */
    public IPage selectER() {
        // Lists open reimbursement forms for the current month and lets the user either pick one
        // to receive the detail rows or create a new one.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择报销单"));
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("选择报销单，将明细保存到选择的报销单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.selectER")) {
            // The imageManage buffer is opened next to this page's own buffer, under a second
            // name.
            try (MemoryBuffer buffI = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmChargeImageManage.imageManage")) {
                header.addLeftMenu("FrmChargeImageManage.imageManage", Lang.as("图片处理"));
                // 获取数据缓存
                String data = jspPage.getValue(buff, "data");
                String code = jspPage.getValue(buff, "code");
                String userCode = jspPage.getValue(buff, "userCode");
                String expenseCode = jspPage.getValue(buff, "expenseCode");
                jspPage.getValue(buffI, "data");
                // expenseCode is not required here; missing data, code or userCode stops the page.
                if (Utils.isEmpty(data) || Utils.isEmpty(code) || Utils.isEmpty(userCode)) {
                    return jspPage.setMessage(Lang.as("缓存出错，数据为空，请重新进入此页面！"));
                }
                // 查询条件
                DataRow current = new DataRow();
                // The default range runs from the first to the last day of the current month.
                current.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
                current.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.action("FrmChargeImageManage.selectER");
                search.dataRow(current);
                search.strict(false);

                SsrFormStyleDefault style = search.defaultStyle();
                // The search text block also carries the maximum record count field.
                search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

                // 选择显示
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectER");
                // PC shows the extra filters as optional and uses the _pc template; phones hide
                // them by default.
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectER_pc");
                }
                // 报销单号
                search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(display);
                // 报销日期
                search.addBlock(style.getDateRange(Lang.as("报销日期"), "TBDate_From", "TBDate_To")
                        .pattern("\\d{4}-\\d{2}-\\d{2}")
                        .required(true)).fixed(search);

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // Status_ 0 is added after readAll, so it is always part of the query whatever the
                // request sent.
                ServiceSign svr = FinanceServices.SvrChargeReimbursed.search.callLocal(this, current.setValue("Status_", 0));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style4 = chunk.defaultStyle();
                    SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                    VuiBlock310101 block11 = new VuiBlock310101(chunk);
                    block11.slot0(style4.getIt());
                    block11.slot1(style5.getTBLinkField("", "TBNo_"));
                    block11.slot2(style5.getCustomString("", "opera", () -> {
                        // The chosen form number goes in the second argument; appendBodyCamera
                        // reads it from the request parameter opera.
                        String url = String.format("javascript:submitForm('%s', '%s', 'FrmChargeImageManage.appendBodyCamera');", form2.getId(), dataOut.getString("TBNo_"));
                        return String.format("<a href=\"%s\">%s</a>", url, Lang.as("选择"));
                    }));

                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(style4.getString(Lang.as("报销日期"), "TBDate_"));
                    block3.slot1(style4.getString(Lang.as("报销人"), "WorkerName_"));
                    block3.slot2(style4.getString(Lang.as("收款人"), "ReceiveName_"));

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(style4.getString(Lang.as("报销部门"), "DeptCodeName_"));
                    block4.slot1(style4.getString(Lang.as("收款部门"), "ReceiveDeptName_"));
                    block4.slot2(style4.getString(Lang.as("供应商简称"), "SupName_"));

                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    // The amount is shown as the text form of the double from the current card's
                    // row.
                    block5.slot0(style5.getCustomString(Lang.as("报销金额"), "Amount_", () -> String.valueOf(dataOut.getDouble("Amount_"))));
                    block5.slot1(style4.getRowString(Lang.as("管理编号"), "ManageNo_"));
                    block5.slot2(style5.getCustomString(Lang.as("付款类型"), "PayType_", () -> {
                        int result = dataOut.getInt("PayType_");
                        // Only 0 means company payment; any other value is shown as personal.
                        if (result == 0) {
                            return Lang.as("企业");
                        } else {
                            return Lang.as("个人");
                        }
                    }));
                } else {
                    DataGrid grid = jspPage.createGrid(form2, dataOut);
                    // 选择报销单
                    AbstractField opera = new OperaField(grid);
                    opera.setName(Lang.as("选择")).setValue(Lang.as("选择"));
                    opera.createUrl((record, url) -> {
                        // Each grid row's select link passes that row's TBNo_ to appendBodyCamera
                        // in the same way as the phone cards.
                        url.setSite(String.format("javascript:submitForm('%s', '%s', 'FrmChargeImageManage.appendBodyCamera');", form2.getId(),
                                record.getString("TBNo_")));
                    });

                    // 列
                    ItField column0 = new ItField(grid);
                    // 报销单号
                    TBLinkField col1 = new TBLinkField(grid, Lang.as("报销单号"), "TBNo_");
                    // The form number opens the reimbursement form in a new tab, so the list page
                    // stays open.
                    col1.createUrl((record, url) -> {
                        url.setSite("FrmChargeReimbursed.modify");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.setTarget("_blank");
                    });
                    // 报销日期
                    DateField col2 = new DateField(grid, Lang.as("报销日期"), "TBDate_", 5);
                    // 付款类型
                    RadioField col4 = new RadioField(grid, Lang.as("付款类型"), "PayType_", 3);
                    col4.add(APCashApplyHEntity.PayTypeEnum.values());
                    // 供应商简称
                    StringField col5 = new StringField(grid, Lang.as("供应商简称"), "SupName_", 3);
                    // 报销人
                    StringField col6 = new StringField(grid, Lang.as("报销人"), "WorkerName_", 3);
                    // 报销部门
                    StringField col7 = new StringField(grid, Lang.as("报销部门"), "DeptCodeName_", 3);
                    // 收款人
                    StringField col8 = new StringField(grid, Lang.as("收款人"), "ReceiveName_", 3);
                    // 收款部门
                    StringField col9 = new StringField(grid, Lang.as("收款部门"), "ReceiveDeptName_", 3);
                    // 管理编号
                    StringField col10 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 3);
                    // 金额
                    DoubleField col11 = new DoubleField(grid, Lang.as("报销金额"), "Amount_", 3);
                }
                UIFooter footer = jspPage.getFooter();
                // An empty number in the second argument sends the form to createER, which makes a
                // new reimbursement form.
                footer.addButton(Lang.as("增加单据"), String.format("javascript:submitForm('%s', '', 'FrmChargeImageManage.createER');", form2.getId()));
                // 单据保存保存回调错误提示：捕获缓存msg返回提示；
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
     * Builds a new reimbursement form from the cached rows: loads them from the selectER buffer,
     * sets code, userCode and expenseCode in the head, calls the createER service and opens the
     * new form.
     */
    public IPage createER() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.appendBodyCamera")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmChargeImageManage.selectER")) {
                String data = buffS.getString("data");
                String code = buffS.getString("code");
                String userCode = buffS.getString("userCode");
                String expenseCode = buffS.getString("expenseCode");
                // On missing cache values the error is written to the selectER buffer and the user
                // is sent back there, where it is shown.
                if (Utils.isEmpty(data) || Utils.isEmpty(code) || Utils.isEmpty(userCode)) {
                    buffS.setValue("msg", Lang.as("缓存出错，数据为空，请重新进入此页面！"));
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                DataSet ds = new DataSet().setJson(data);
                // The head carries the image code, user and expense code alongside the rows for
                // the service call.
                ds.head().setValue("code", code);
                ds.head().setValue("userCode", userCode);
                ds.head().setValue("expenseCode", expenseCode);
                // The empty test runs after the head values are set; a set with no rows goes back
                // to selectER with a message.
                if (ds.eof()) {
                    buffS.setValue("msg", Lang.as("数据为空，请重新执行此操作！"));
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                ServiceSign svr = FinanceServices.SvrChargeReimbursed.createER.callLocal(this, ds);
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                // The service returns the new form's number in its head, which becomes the tbNo
                // parameter of the modify page.
                String tbNo = svr.dataOut().head().getString("TBNo_");

                return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * 保存明细，追加体位
     */
    public IPage appendBodyCamera() {
        // Appends the cached rows to the reimbursement form chosen in selectER, with the same
        // checks and redirects as createER but with TBNo_ also set in the head.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeImageManage.appendBodyCamera")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmChargeImageManage.selectER")) {
                // The chosen form number arrives in the opera parameter, set by the select link's
                // submitForm call.
                String tbNo = getRequest().getParameter("opera");
                String data = buffS.getString("data");
                String code = buffS.getString("code");
                String userCode = buffS.getString("userCode");
                String expenseCode = buffS.getString("expenseCode");
                // A missing form number is reported before the cache is checked.
                if (Utils.isEmpty(tbNo)) {
                    buffS.setValue("msg", Lang.as("选择的单号为空!"));
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                if (Utils.isEmpty(data) || Utils.isEmpty(code) || Utils.isEmpty(userCode)) {
                    buffS.setValue("msg", Lang.as("缓存出错，数据为空，请重新进入此页面！"));
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                DataSet ds = new DataSet().setJson(data);
                ds.head().setValue("TBNo_", tbNo);
                ds.head().setValue("code", code);
                ds.head().setValue("userCode", userCode);
                ds.head().setValue("expenseCode", expenseCode);
                if (ds.eof()) {
                    buffS.setValue("msg", Lang.as("数据为空，请重新执行此操作！"));
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                ServiceSign svr = FinanceServices.SvrChargeReimbursed.appendBodyCamera.callLocal(this, ds);
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmChargeImageManage.selectER");
                }
                // The redirect uses the number returned by the service rather than the one sent
                // in.
                tbNo = svr.dataOut().head().getString("TBNo_");

                return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo));
            }
        }
    }


    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatches the function code through the base form's default handler.
        return super.callDefault(funcCode);
    }
}
