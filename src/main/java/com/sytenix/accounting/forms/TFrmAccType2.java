/*
 * Provides the web pages for maintaining accounting subjects. These pages list subjects level by
 * level, create top-level and child subjects, edit them, enable, disable or delete them, and link
 * leaf subjects to product class series. Each public page method builds a page from request
 * parameters and a per-user MemoryBuffer, calls a FinanceServices operation through callLocal, and
 * then either renders the result or returns a RedirectPage. Most methods share a buffer keyed by
 * the class's simple name, which carries "msg", "code" and "PCode" from one page to the next. A
 * second buffer, keyed with ".selectProduct", carries messages between selectProduct,
 * appendSuceesion and deleteProduct. The usual flow runs from execute to append or append1, then
 * to modify, and from modify or delete back to execute.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccConfigFactory;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableObjBook;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * The annotations register the form in the base-settings menu under the parent FrmTAccBase and
 * require the acc.base.manage permission. Because of the prototype scope, Spring builds a new
 * instance for each bean lookup instead of sharing one.
 */
@Webform(module = "TAcc", name = "会计科目维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 11, subname = "会计科目", parent = "FrmTAccBase")
@Description("维护会计科目")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-02")
public class TFrmAccType2 extends CustomForm {

    /**
     * Renders the subject list. A search form supplies the parent code and the enabled filter. The
     * Download service then returns either the top level or the direct children of that code. The
     * rows are shown as phone chunks or as a PC grid, together with a one-shot message, toolbar
     * links and, when there are rows, an export link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Shares the simple-name key with append, modify and delete, so the "msg" values those
        // pages write are picked up here. The buffer is closed when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmAccType2.class.getSimpleName())) {
            // An explicit submit clears the remembered filters, so a new search starts only from
            // the request values.
            if (getRequest().getParameter("submit") != null)
                buff.clear();

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmAccType2")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("科目代码"), "PCode")
                            .placeholder(Lang.as("为空=所有科目"))
                            .autofocus(true)));
            // On phones the enabled filter starts hidden and uses the plain template. On PC it can
            // be shown by choice and uses the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString(Lang.as("启用否"), "Enable_")
                            .toMap("true", Lang.as("未停用"))
                            .toMap("false", Lang.as("已停用")))
                    .display(display);

            // Presets Enable_ to true before loadConfig and readAll run, so that with no other
            // value the list shows enabled subjects only.
            search.dataRow().setValue("Enable_", true);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            String PCode = search.dataRow().getString("PCode");
            UIFooter footer = jspPage.getFooter();
            // Picks the footer action from the current parent code. For example, PCode "1001"
            // (length 4) offers a child-subject button linking to append1?PCode=1001. An empty
            // code, or one like "10", offers the top-level append instead.
            if (!"".equals(PCode) && PCode.length() >= 4) {
                footer.addButton(Lang.as("增加子科目"), String.format("TFrmAccType2.append1?PCode=%s", PCode));
            } else {
                footer.addButton(Lang.as("增加一级科目"), "TFrmAccType2.append");
            }


            //数据查询
            DataRow headIn = new DataRow();
            // With no parent code the service is asked for level 0, the top-level subjects.
            // Otherwise it is asked for the rows whose PCode_ equals the entered code.
            if ("".equals(PCode))
                headIn.setValue("Level_", 0);
            else
                headIn.setValue("PCode_", PCode);
            headIn.setValue("Enable_", search.dataRow().getBoolean("Enable_"));

            // Calls the service locally with the built head row. The same ssrApp supplies the
            // service id and export key for the export link further down.
            ServiceSign ssrApp = FinanceServices.TAppAccType2.Download.callLocal(this, headIn);
            // On failure the page returns at once with the service message. No list, toolbar or
            // buffered message is added.
            if (ssrApp.isFail()) {
                jspPage.setMessage(ssrApp.message());
                return jspPage;
            }
            DataSet dataOut = ssrApp.dataOut();
            if (!dataOut.eof()) {
                // Phones get stacked VuiChunk blocks, while other clients get a DataGrid with the
                // same columns.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                    //科目名称
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // The lambda runs once per rendered row and reads dataOut's current record. A
                    // subject with children becomes a link back to this list, using its code as
                    // PCode, so the user can drill down. Otherwise the name is coloured blue when
                    // AssistControl_ is on and either one of the five calculate flags is set or
                    // ObjType_ holds a value other than -1. All other names are plain.
                    block1.slot1(chunkCommonStyle.getCustomString("", "Name_", () -> {
                        // 启用辅助核算管控的科目以蓝色字体加亮显示
                        boolean isBool = dataOut.getBoolean("CusCalculate_") || dataOut.getBoolean("SupCalculate_") || dataOut.getBoolean("BankCalculate_") || dataOut.getBoolean("DeptCalculate_") || dataOut.getBoolean("HrCalculate_");
                        // The children test comes first, so a parent subject is shown as a link
                        // even when its assist flags would colour it.
                        if (dataOut.getInt("Children_") != 0) {
                            // The UIUrl gets no parent component and is only used to produce link
                            // markup through toString.
                            UIUrl url = new UIUrl(null);
                            url.setText(encodeHtml(dataOut.getString("Name_")));
                            url.setSite("TFrmAccType2");
                            url.putParam("PCode", dataOut.getString("Code_"));
                            url.putParam("Enable_", dataOut.getString("Enable_"));
                            // Passing submit=submit makes the target request clear the buffer, so
                            // the drill-down starts from the link's parameters.
                            url.putParam("submit", "submit");
                            return url.toString();
                        } else if (dataOut.getBoolean("AssistControl_") && isBool) {
                            return String.format("<span style='color:#0283f7'>%s</span>", encodeHtml(dataOut.getString("Name_")));
                        } else if (dataOut.getBoolean("AssistControl_") && dataOut.current().hasValue("ObjType_") && dataOut.getInt("ObjType_") != -1 && dataOut.getInt("Children_") == 0) {
                            return String.format("<span style='color:#0283f7'>%s</span>", encodeHtml(dataOut.getString("Name_")));
                        } else {
                            return String.format("<span>%s</span>", encodeHtml(dataOut.getString("Name_")));
                        }
                    }));
                    // The edit link keeps the list's current PCode, so modify can later redirect
                    // back to the same level.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmAccType2.modify");
                        url.putParam("PCode", PCode);
                        url.putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                    //科目类别 借贷方向
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    // Type names come from the accounting config in its own order. Type_ holds a
                    // position in this list, matching the "0", "1", … keys that append and modify
                    // build.
                    List<String> typeList = new ArrayList<>();
                    AccConfigFactory.get(this).getTypes().forEach(item -> typeList.add(item));
                    block2.slot0(chunkStyle.getRowNumber(Lang.as("科目类别"), "Type_")
                            .toList(typeList));
                    block2.slot1(chunkCommonStyle.getCustomRowString(Lang.as("借贷方向"), "DrCr_", () -> {
                        // A true DrCr_ is shown as a credit subject and false as a debit subject,
                        // the same mapping the edit forms use.
                        return dataOut.getBoolean("DrCr_") ? Lang.as("贷方科目") : Lang.as("借方科目");
                    }));
                    //损益科目 结转科目
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowBoolean(Lang.as("损益科目"), "PLAcc_"));
                    block3.slot1(chunkStyle.getRowBoolean(Lang.as("结转科目"), "COSub_"));
                    //内置科目 科目代码
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowBoolean(Lang.as("内置科目"), "BuiltSub_"));
                    block4.slot1(chunkStyle.getRowString(Lang.as("科目代码"), "Code_"));
                    //科目属性
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle.getRowString(Lang.as("科目属性"), "AccAttribute_"));
                } else {
                    //PC端展示
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    // Shows up to 200 rows per grid page.
                    grid.getPages().setPageSize(200);

                    new ItField(grid);
                    RadioField col1 = new RadioField(grid, Lang.as("科目类别"), "Type_", 4);
                    // Adds one radio entry per configured type, so Type_ is displayed as the type
                    // name.
                    AccConfigFactory.get(this).getTypes().forEach(item -> col1.add(new String[]{item}));

                    new StringField(grid, Lang.as("科目代码"), "Code_", 8);
                    AbstractField col3 = new StringField(grid, Lang.as("科目名称"), "Name_", 8).setShortName("");
                    // Applies the same display rules as the phone slot, using the row passed in by
                    // the grid. The link URL is HTML-encoded because it sits inside a
                    // single-quoted href.
                    col3.createText((row, html) -> {
                        // 启用辅助核算管控的科目以蓝色字体加亮显示
                        boolean isBool = row.getBoolean("CusCalculate_") || row.getBoolean("SupCalculate_") || row.getBoolean("BankCalculate_") || row.getBoolean("DeptCalculate_") || row.getBoolean("HrCalculate_");
                        if (row.getInt("Children_") != 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmAccType2");
                            url.putParam("PCode", row.getString("Code_"));
                            url.putParam("Enable_", row.getString("Enable_"));
                            url.putParam("submit", "submit");
                            html.print(String.format("<a href='%s'>%s</a>", encodeHtml(url.getUrl()), encodeHtml(row.getString("Name_"))));
                        } else if (row.getBoolean("AssistControl_") && isBool) {
                            html.print(String.format("<span style='color:#0283f7'>%s</span>", encodeHtml(row.getString("Name_"))));
                        } else if (row.getBoolean("AssistControl_") && row.hasValue("ObjType_") && row.getInt("ObjType_") != -1 && row.getInt("Children_") == 0) {
                            html.print(String.format("<span style='color:#0283f7'>%s</span>", encodeHtml(row.getString("Name_"))));
                        } else {
                            html.print(String.format("<span>%s</span>", encodeHtml(row.getString("Name_"))));
                        }
                    });
                    OptionField ofObjType = new OptionField(grid, Lang.as("辅助类型"), "ObjType_", 5);
                    // The object-type map is loaded once, before rendering, and reused for every
                    // row.
                    Map<String, String> objTypeMap = SpringBean.get(Acctype2Entity.class).objTypeMap();
                    ofObjType.createText((row, html) -> {
                        // Starts from the label mapped from ObjType_, or "" when there is no
                        // mapping. Each set calculate flag then adds its label, joined with "/",
                        // and a label already in the text is skipped. For example, a mapped
                        // customer label with CusCalculate_ and DeptCalculate_ set gives "客户/部门".
                        // No mapping with only SupCalculate_ set gives "供应商".
                        String text = objTypeMap.getOrDefault(row.getString("ObjType_"), "");
                        // When the type label is the "全部" label, the flags are not appended and
                        // that label is printed alone.
                        if (!text.equals(Lang.as("全部"))) {
                            if (row.getBoolean("CusCalculate_"))
                                text += text.contains(Lang.as("客户")) ? "" : "".equals(text) ? Lang.as("客户") : "/" + Lang.as("客户");
                            if (row.getBoolean("SupCalculate_")) {
                                text += text.contains(Lang.as("供应商")) ? "" : "".equals(text) ? Lang.as("供应商") : "/" + Lang.as("供应商");
                            }
                            if (row.getBoolean("BankCalculate_")) {
                                text += text.contains(Lang.as("银行")) ? "" : "".equals(text) ? Lang.as("银行") : "/" + Lang.as("银行");
                            }
                            if (row.getBoolean("DeptCalculate_")) {
                                text += text.contains(Lang.as("部门")) ? "" : "".equals(text) ? Lang.as("部门") : "/" + Lang.as("部门");
                            }
                            if (row.getBoolean("HrCalculate_")) {
                                text += text.contains(Lang.as("员工")) ? "" : "".equals(text) ? Lang.as("员工") : "/" + Lang.as("员工");
                            }
                            if (row.getBoolean("ItemCalculate_")) {
                                text += text.contains(Lang.as("项目")) ? "" : "".equals(text) ? Lang.as("项目") : "/" + Lang.as("项目");
                            }
                        }
                        html.print(text);
                    });
                    AbstractField col5 = new StringField(grid, Lang.as("借贷方向"), "DrCr_", 4);
                    // Prints the credit label for a true DrCr_ and the debit label otherwise,
                    // instead of the raw value.
                    col5.createText((row, html) -> {
                        if (row.getBoolean("DrCr_")) {
                            html.print(Lang.as("贷方科目"));
                        } else {
                            html.print(Lang.as("借方科目"));
                        }
                    });

                    new StringField(grid, Lang.as("科目属性"), "AccAttribute_", 6);

                    new BooleanField(grid, Lang.as("损益科目"), "PLAcc_", 4);
                    new BooleanField(grid, Lang.as("结转科目"), "COSub_", 4);
                    new BooleanField(grid, Lang.as("内置科目"), "BuiltSub_", 4);
                    AbstractField opera = new OperaField(grid).setShortName("");
                    // The edit link carries the list's PCode together with the row's code, as on
                    // the phone layout.
                    opera.createUrl((row, url) -> {
                        url.setSite("TFrmAccType2.modify");
                        url.putParam("PCode", PCode);
                        url.putParam("code", row.getString("Code_"));
                    });
                }
            } else {
                // The no-data message only appears after an explicit submit, so the first empty
                // visit stays quiet.
                if (getRequest().getParameter("submit") != null)
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }

            // Shows a message left by another page once, then blanks it in the buffer so a reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmAccType2");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmAccBookAll").setName(Lang.as("科目余额查询"));
            // The export link is only added when the query returned rows. It carries this download
            // call's service id and export key.
            if (dataOut.size() > 0) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("导出所有科目明细到Excel")).setSite("TFrmAccType2.exportDetail");
                url.putParam("service", ssrApp.id());
                url.putParam("exportKey", ssrApp.getExportKey());
                Plugins.attachExport(this, section2, ssrApp, "execute");
            }
            jspPage.addScriptFile("js/TFrmAccType2.js");
            jspPage.addScriptCode(html -> {
                // Runs the page's start-up script from TFrmAccType2.js after the page loads.
                html.println("page_main();");
            });
        }
        return jspPage;
    }

    /**
     * Creates a top-level subject. The form renders every time, but the save path runs only when
     * opera is "append". It validates the name, then the attribute (non-empty and at most 30
     * characters), then a 4-digit non-zero code, and calls Append. It then stores the new code and
     * a success message in the shared buffer and redirects to modify, which reads that code.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加会计科目"));

        jspPage.addScriptFile("js/TFrmAccType2.js");
        // initSelect runs from TFrmAccType2.js once the page loads.
        jspPage.addScriptCode(html -> {
            html.println("initSelect();");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        //会计科目帮助提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("会计科目请依实际的管理需要进行建立，会计科目在使用后不允许删除，请认真操作！"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("科目余额查询")).setSite("TSchAccBookAll");

        // Uses the same buffer key as modify, so the code written after a successful save is the
        // one modify opens.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmAccType2.class.getSimpleName())) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmAccType2.append");
            search.setId("append");

            StringField fdAccCode = new StringField(search, Lang.as("科目代码"), "Code_");
            fdAccCode.setPlaceholder(Lang.as("只能是4位数字"));
            Map<String, String> typeMap = new HashMap<>();
            // Each key is the map size before the put, so configured types get "0", "1", "2", … in
            // order, and Type_ stores that position.
            AccConfigFactory.get(this).getTypes().forEach(item -> typeMap.put("" + typeMap.size(), item));
            OptionField fdtype = new OptionField(search, Lang.as("科目类别"), "Type_");
            fdtype.copyValues(typeMap);
            // Defaults the type to position "0", the first configured type, before readAll applies
            // request values.
            search.current().setValue(fdtype.getField(), "0");
            StringField fdName = new StringField(search, Lang.as("科目名称"), "Name_");
            OptionField fdDrCr = new OptionField(search, Lang.as("借贷方向"), "DrCr_");
            fdDrCr.put("false", Lang.as("借方科目"));
            fdDrCr.put("true", Lang.as("贷方科目"));
            search.current().setValue(fdDrCr.getField(), "0");
            OptionField fdPlAcc = new OptionField(search, Lang.as("损益属性"), "PLAcc_");
            fdPlAcc.put("false", Lang.as("非损益类科目"));
            fdPlAcc.put("true", Lang.as("损益类科目"));
            search.current().setValue(fdPlAcc.getField(), "0");
            OptionField fdCosub = new OptionField(search, Lang.as("结转属性"), "COSub_");
            fdCosub.put("false", Lang.as("非结转科目"));
            fdCosub.put("true", Lang.as("结转科目"));
            search.current().setValue(fdCosub.getField(), "0");
            StringField fdAccAttribute = new StringField(search, Lang.as("科目属性"), "AccAttribute_");
            new StringField(search, Lang.as("备注信息"), "Remark_");
            OptionField ofObjType = null;
            // The auxiliary-type option only exists when the corp option is set to object-code
            // accounting. Otherwise no ObjType_ field is read from the form.
            if (EnableObjBook.getVersion(this) == EnableObjBook.EnableObjbookEnum.对象代码核算) {
                ofObjType = new OptionField(search, Lang.as("辅助类型"), "ObjType_", 5);
                ofObjType.copyValues(SpringBean.get(Acctype2Entity.class).objTypeMap());
            }

            // Loads the submitted request values into the form fields before they are read below.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            // The save button submits the form with "append", the value the opera check below
            // expects.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'append')", search.getId()));
            String name = fdName.getString();
            String accCode = fdAccCode.getString();
            String submit = getRequest().getParameter("opera");
            //判断是否已点击过保存按钮
            if (!"append".equals(submit))
                return jspPage;
            if (Utils.isEmpty(name)) {
                jspPage.setMessage(Lang.as("科目名称不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(fdAccAttribute.getString())) {
                jspPage.setMessage(Lang.as("科目属性不允许为空！"));
                return jspPage;
            }
            if (fdAccAttribute.getString().length() > 30) {
                jspPage.setMessage(Lang.as("科目属性不允许超过30个字符！"));
                return jspPage;
            }

            DataRow headIn = new DataRow();
            // Sends every value the form holds to the service.
            headIn.copyValues(search.current());
            // 对象代码默认为空
            headIn.setValue("ObjCode_", "");
            // Non-numeric input parses to 0. The code must parse to a non-zero number and be
            // exactly 4 characters long: "1001" passes, while "0000", "10a1" and "01001" are
            // rejected. This check runs after the name and attribute checks, so an empty name is
            // reported first.
            int accInt = Utils.strToIntDef(accCode, 0);
            if (accInt == 0 || accCode.length() != 4) {
                jspPage.setMessage(Lang.as("请输入正确的一级科目代码！"));
                return jspPage;
            }

            ServiceSign ssrApp = FinanceServices.TAppAccType2.Append.callLocal(this, headIn);
            if (ssrApp.isFail()) {
                jspPage.setMessage(ssrApp.message());
                return jspPage;
            }
            // Reads the new code from the Append result head, not from the form, and passes it to
            // modify through the buffer.
            String code = ssrApp.dataOut().head().getString("Code_");
            buff.setValue("code", code);
            buff.setValue("msg", String.format(Lang.as("新增会计科目【%s】成功！"), name));
            // The success message stays in the buffer until modify shows and blanks it.
            return new RedirectPage(this, "TFrmAccType2.modify");
        }
    }

    /**
     * Creates a child under the parent code that getValue returns from this method's own buffer,
     * and stops with a DataValidateException when that code is empty. The parent's PLAcc_, COSub_
     * and DrCr_ are preset on the form. On save it calls Append with the parent code and then
     * redirects to modify, using the shared buffer as append does.
     */
    public IPage append1() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加会计科目"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        //会计科目帮助提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("会计科目请依实际的管理需要进行建立，会计科目在使用后不允许删除，请认真操作！"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("科目余额查询")).setSite("TSchAccBookAll");

        // Two buffers are used. The ".append1" buffer holds this page's PCode, and the simple-name
        // buffer is shared with modify for the new code and message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmAccType2.class.getSimpleName() + ".append1");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmAccType2.class.getSimpleName())) {
            String pCode = jspPage.getValue(buff, "PCode");
            // stopRun throws when its condition is true, so an empty parent code ends the request
            // here with the given message.
            DataValidateException.stopRun(Lang.as("找不到您要的一级科目代码，请确认是否存在！"), "".equals(pCode));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmAccType2.append1");
            search.setId("append");

            // Loads the parent subject by its code, and its current record supplies the inherited
            // defaults.
            DataSet dataSet = EntityOne.open(this, Acctype2Entity.class, pCode).dataSet();
            // 父级数据默认传递至下级
            DataRow dataRow = new DataRow();
            // Copies only these three fields, so the child starts with the parent's
            // profit-and-loss, carry-over and debit/credit settings while name and remark stay
            // blank.
            dataRow.copyValues(dataSet.current(), "PLAcc_", "COSub_", "DrCr_");
            search.setRecord(dataRow);

            StringField fdName = new StringField(search, Lang.as("科目名称"), "Name_");
            OptionField fdDrCr = new OptionField(search, Lang.as("借贷方向"), "DrCr_");
            fdDrCr.put("false", Lang.as("借方科目"));
            fdDrCr.put("true", Lang.as("贷方科目"));
            OptionField fdPlAcc = new OptionField(search, Lang.as("损益属性"), "PLAcc_");
            fdPlAcc.put("false", Lang.as("非损益类科目"));
            fdPlAcc.put("true", Lang.as("损益类科目"));
            OptionField fdCosub = new OptionField(search, Lang.as("结转属性"), "COSub_");
            fdCosub.put("false", Lang.as("非结转科目"));
            fdCosub.put("true", Lang.as("结转科目"));
            new StringField(search, Lang.as("备注信息"), "Remark_");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'append')", search.getId()));
            String name = fdName.getString();
            String submit = getRequest().getParameter("opera");
            //判断是否已点击过保存按钮
            if ("append".equals(submit)) {
                // Only the name is checked here. Unlike append, there is no code or attribute
                // input on this form.
                if ("".equals(name)) {
                    jspPage.setMessage(Lang.as("科目名称不允许为空！"));
                    return jspPage;
                }
                // The fixed ObjCode_, ObjType_ -1 and PCode_ are set first. Form values are copied
                // afterwards and would win for any matching field.
                DataRow headIn = DataRow.of("ObjCode_", "", "ObjType_", -1, "PCode_", pCode);
                headIn.copyValues(search.current());
                ServiceSign ssrApp = FinanceServices.TAppAccType2.Append.callLocal(this, headIn);
                if (ssrApp.isFail()) {
                    jspPage.setMessage(ssrApp.message());
                    return jspPage;
                }
                String code = ssrApp.dataOut().head().getString("Code_");
                buffModify.setValue("code", code);
                buffModify.setValue("msg", String.format(Lang.as("新增会计科目【%s】成功！"), name));
                return new RedirectPage(this, "TFrmAccType2.modify");
            }
        }
        return jspPage;
    }

    /**
     * Edits one subject, loaded through Download using the code taken from the shared buffer. A
     * non-empty opera either saves the edited fields or switches the enabled flag ("enable_0" or
     * "enable_1"), then redirects to the list at the remembered PCode. Without opera it adds audit
     * lines, shortcut links and any buffered message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改会计科目"));

        jspPage.addScriptFile("js/TFrmAccType2.js");
        jspPage.addScriptCode(html -> {
            html.println("initSelect();");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("系统默认科目、非一级科目无法修改科目性质"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmAccType2.class.getSimpleName())) {
            // An empty code shows a message and stops before any service call.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("科目代码不允许为空！"));
                return jspPage;
            }
            // Remembers the list level the user came from, so the redirect after saving returns
            // there.
            String PCode = jspPage.getValue(buff, "PCode");
            ServiceSign ssrDownload = FinanceServices.TAppAccType2.Download.callLocal(this, DataRow.of("Code_", code));
            if (ssrDownload.isFail()) {
                jspPage.setMessage(ssrDownload.message());
                return jspPage;
            }
            DataSet dataOut = ssrDownload.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmAccType2.modify");
            // Binding the form to the loaded record makes the fields show stored values before
            // readAll applies request input.
            form.setRecord(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            // An enabled subject offers save and disable (opera "enable_0"). A disabled subject
            // only offers enable (opera "enable_1").
            if (dataOut.current().getBoolean("Enable_")) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton(Lang.as("停用"), String.format("javascript:submitForm('%s','enable_0')", form.getId()));
            } else
                footer.addButton(Lang.as("启用"), String.format("javascript:submitForm('%s','enable_1')", form.getId()));

            //科目组件
            AbstractField fdCode = new StringField(form, Lang.as("科目代码"), "Code_");
            fdCode.setReadonly(true);
            AbstractField fdObjectCode = new StringField(form, Lang.as("对象代码"), "ObjCode_");
            fdObjectCode.setReadonly(true);
            AbstractField fdName = new StringField(form, Lang.as("科目名称"), "Name_");
            fdName.setRequired(true).setPlaceholder(Lang.as("科目名称不能为空")).setAutofocus(true);
            Map<String, String> typeMap = new HashMap<>();
            // Builds the same position-keyed type map as append, so Type_ maps back to the
            // configured type name.
            AccConfigFactory.get(this).getTypes().forEach(item -> typeMap.put("" + typeMap.size(), item));
            OptionField fdType = new OptionField(form, Lang.as("科目类别"), "Type_");
            fdType.copyValues(typeMap);

            OptionField fdDrCr = new OptionField(form, Lang.as("借贷方向"), "DrCr_");
            fdDrCr.put("false", Lang.as("借方科目"));
            fdDrCr.put("true", Lang.as("贷方科目"));
            OptionField fdPlacc = new OptionField(form, Lang.as("损益属性"), "PLAcc_");
            fdPlacc.put("false", Lang.as("非损益类科目"));
            fdPlacc.put("true", Lang.as("损益类科目"));
            OptionField fdCOSub = new OptionField(form, Lang.as("结转属性"), "COSub_");
            fdCOSub.put("false", Lang.as("非结转科目"));
            fdCOSub.put("true", Lang.as("结转科目"));
            OptionField ofAccPageFormat = new OptionField(form, Lang.as("账页格式"), "AccPageFormat_", 5);
            ofAccPageFormat.copyValues(Acctype2Entity.AccPageFormatEnum.values());
            OptionField ofObjType = new OptionField(form, Lang.as("辅助类型"), "ObjType_", 5);
            ofObjType.copyValues(SpringBean.get(Acctype2Entity.class).objTypeMap());
            // 有下级科目时，辅助类型为只读
            if (dataOut.current().getInt("Children_") > 0)
                ofObjType.setReadonly(true);
            BooleanField assistControl = new BooleanField(form, Lang.as("辅助核算管控"), "AssistControl_");
            //辅助核算明细
            BooleanField cusCalculate = null;
            BooleanField supCalculate = null;
            BooleanField bankCalculate = null;
            BooleanField deptCalculate = null;
            BooleanField hrCalculate = null;
            BooleanField itemCalculate = null;
            cusCalculate = new BooleanField(form, Lang.as("客户"), "CusCalculate_");
            supCalculate = new BooleanField(form, Lang.as("供应商"), "SupCalculate_");
            bankCalculate = new BooleanField(form, Lang.as("银行"), "BankCalculate_");
            deptCalculate = new BooleanField(form, Lang.as("部门"), "DeptCalculate_");
            hrCalculate = new BooleanField(form, Lang.as("员工"), "HrCalculate_");
            itemCalculate = new BooleanField(form, Lang.as("项目"), "ItemCalculate_");
            //辅助核算明细联动类别
            List<String> hiddenList = new ArrayList<>();
            // Collects the ids of the six calculate checkboxes for initAssistControl. The list is
            // printed in its Java toString form.
            hiddenList.add(cusCalculate.getId());
            hiddenList.add(supCalculate.getId());
            hiddenList.add(bankCalculate.getId());
            hiddenList.add(deptCalculate.getId());
            hiddenList.add(hrCalculate.getId());
            hiddenList.add(itemCalculate.getId());
            jspPage.addScriptCode(html -> {
                html.print(String.format("initAssistControl(%s)", hiddenList));
            });
            StringField fdAccAttribute = new StringField(form, Lang.as("科目属性"), "AccAttribute_");
            // 不是一级科目时 科目属性不允许修改
            fdAccAttribute.setReadonly(Utils.isNotEmpty(dataOut.getString("PCode_")));

            AbstractField col5 = new StringField(form, Lang.as("备注"), "Remark_");
            form.readAll();

            String submit = getRequest().getParameter("opera");
            // Any non-empty opera, including the enable toggles, runs the name and attribute
            // checks first, using the form's current values.
            if (submit != null && !"".equals(submit)) {
                String name = fdName.getString();
                if ("".equals(name)) {
                    jspPage.setMessage(Lang.as("科目名称不允许为空"));
                    return jspPage;
                }
                if (Utils.isEmpty(fdAccAttribute.getString())) {
                    jspPage.setMessage(Lang.as("科目属性不允许为空！"));
                    return jspPage;
                }
                if (fdAccAttribute.getString().length() > 30) {
                    jspPage.setMessage(Lang.as("科目属性不允许超过30个字符！"));
                    return jspPage;
                }
                // For an enable toggle headIn is replaced by the record the form was bound to,
                // which carries its own Code_. Its Enable_ takes the suffix after "_", so
                // "enable_0" gives "0" and "enable_1" gives "1".
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", code);
                if (submit.startsWith("enable_")) {
                    headIn = dataOut.current();
                    headIn.setValue("Enable_", submit.split("_")[1]);
                } else {
                    headIn.setValue("Name_", name);
                    // The save path only sends the fields listed here, and the boolean checkboxes
                    // are passed as their string values.
                    headIn.setValue("DrCr_", fdDrCr.getBoolean());
                    headIn.setValue("PLAcc_", fdPlacc.getBoolean());
                    headIn.setValue("COSub_", fdCOSub.getBoolean());
                    headIn.setValue("Type_", fdType.getInt());
                    if (ofObjType != null)
                        headIn.setValue("ObjType_", ofObjType.getInt());
                    headIn.setValue("Remark_", col5.getString());
                    headIn.setValue("AssistControl_", assistControl.getString());
                    headIn.setValue("AccPageFormat_", ofAccPageFormat.getString());
                    headIn.setValue("CusCalculate_", cusCalculate.getString());
                    headIn.setValue("SupCalculate_", supCalculate.getString());
                    headIn.setValue("BankCalculate_", bankCalculate.getString());
                    headIn.setValue("DeptCalculate_", deptCalculate.getString());
                    headIn.setValue("HrCalculate_", hrCalculate.getString());
                    headIn.setValue("ItemCalculate_", itemCalculate.getString());
                    headIn.setValue("AccAttribute_", fdAccAttribute.getString());
                }
                // Both the save and the toggle paths go through the same Modify operation. On
                // failure the message is shown and the form is kept.
                ServiceSign ssrModify = FinanceServices.TAppAccType2.Modify.callLocal(this, headIn);
                if (ssrModify.isFail()) {
                    jspPage.setMessage(ssrModify.message());
                    return jspPage;
                }
                // Chooses the success text: suffix "1" gives the enabled message, any other suffix
                // the disabled message, and a plain save the saved message.
                if (submit.startsWith("enable_")) {
                    String enable = submit.split("_")[1];
                    if (Integer.parseInt(enable) == 1)
                        buff.setValue("msg", String.format(Lang.as("会计科目【%s】已启用！"), name));
                    else
                        buff.setValue("msg", String.format(Lang.as("会计科目【%s】已停用！"), name));
                } else
                    buff.setValue("msg", String.format(Lang.as("会计科目【%s】保存成功！"), name));
                // The message waits in the shared buffer until execute shows it once.
                return new RedirectPage(this, String.format("TFrmAccType2?PCode=%s", PCode));
            }

            //基本信息
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("基本信息"));
            // Shows who last updated the subject and who created it, with the timestamps read from
            // the loaded record.
            section2.addLine(Lang.as("更新人员：%s %s"), dataOut.getString("UpdateUser_"), dataOut.getDatetime("UpdateDate_"));
            section2.addLine(Lang.as("建档人员：%s %s"), dataOut.getString("AppUser_"), dataOut.getDatetime("AppDate_"));
            //快捷按钮
            ServiceSign ssrMax = FinanceServices.TAppAccType2.getAccMaximum.callLocal(this, DataRow.of("AccCode_", code));
            if (ssrMax.isFail()) {
                jspPage.setMessage(ssrMax.message());
                return jspPage;
            }
            DataSet cdsTmp = ssrMax.dataOut();
            UISheetUrl section3 = new UISheetUrl(toolbar);
            //建立子科目
            if ((dataOut.getInt("Children_") > 0 || cdsTmp.size() == 0) && dataOut.getBoolean("Enable_")) {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("建立子科目"));
                url.setSite(String.format("TFrmAccType2.append1?PCode=%s", code));
            }
            // 末级科目需增加选择商品系列
            if (dataOut.getInt("Children_") == 0) {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("关联商品系列"));
                url.setSite(String.format("TFrmAccType2.selectProduct?AccCode=%s", code));
            }
            // The delete link is always shown. If delete fails it sends the user back here with
            // the failure in "msg".
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("删除此科目"));
            url.setSite(String.format("TFrmAccType2.delete?code=%s", code));
            // Shows and blanks a buffered message, such as a delete failure written before the
            // redirect here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Deletes the subject named by the "code" parameter. On failure the service message goes into
     * the shared buffer and the user returns to modify for that code. On success a message is
     * stored and the user goes back to the list at the buffered PCode. The dialog page is only
     * used to read that PCode.
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmAccType2.class.getSimpleName())) {
            String code = getRequest().getParameter("code");
            ServiceSign ssr = FinanceServices.TAppAccType2.Delete.callLocal(this, DataRow.of("Code_", code));
            if (ssr.isFail()) {
                buff.setValue("msg", ssr.message());
                // 删除失败时返回修改页
                return new RedirectPage(this, String.format("TFrmAccType2.modify?code=%s", code));
            }
            buff.setValue("msg", String.format(Lang.as("会计科目%s删除成功！"), code));
            return new RedirectPage(this, String.format("TFrmAccType2?PCode=%s", jspPage.getValue(buff, "PCode")));
        }
    }

    /**
     * Lists the product class series linked to one subject, with a delete link per row and an add
     * button. The header form shows the subject's code and name, or stays empty when no entity
     * matches AccCode. Its ".selectProduct" buffer receives messages from appendSuceesion and
     * deleteProduct, which are shown once.
     */
    public IPage selectProduct() throws TBNotSupportException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("关联商品系列"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmAccType2.class.getSimpleName() + ".selectProduct")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("会计科目关联商品系列"));
            String accCode = getRequest().getParameter("AccCode");
            EntityOne<Acctype2Entity> entityOne = EntityOne.open(header, Acctype2Entity.class, accCode);
            DataRow dataRow = new DataRow();
            if (!entityOne.isEmpty())
                dataRow = entityOne.dataSet().current();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setRecord(dataRow);
            new StringField(search, Lang.as("科目代码"), "Code_");
            new StringField(search, Lang.as("科目名称"), "Name_");
            // The linked series are read by subject code. A failure shows only the message and no
            // grid.
            ServiceSign ssr = FinanceServices.SvrAcSuceesion.search.callLocal(this, DataRow.of("AccCode_", accCode));
            if (ssr.isFail()) {
                jspPage.setMessage(ssr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ssr.dataOut());
            grid.getPages().setPageSize(200);

            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("科目代码"), "acc_code_", 2);
            AbstractField col2 = new StringField(grid, Lang.as("科目名称"), "acc_name_", 4);
            AbstractField col3 = new StringField(grid, Lang.as("大类"), "class1_", 4);
            AbstractField col4 = new StringField(grid, Lang.as("中类"), "class2_", 4);
            AbstractField col5 = new StringField(grid, Lang.as("系列"), "class3_", 4);

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
            // Each delete link passes the subject code and the row's three class levels, which
            // deleteProduct sends back to the service as its key.
            fdDelete.setShortName("").createUrl((record1, url) -> {
                url.setSite("TFrmAccType2.deleteProduct");
                url.putParam("AccCode", accCode);
                url.putParam("Class1", record1.getString("class1_"));
                url.putParam("Class2", record1.getString("class2_"));
                url.putParam("Class3", record1.getString("class3_"));
            });
            // On phones the grid uses a three-line layout. Other clients keep one row per record.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), String.format("TFrmAccType2.appendSuceesion?AccCode=%s", accCode));
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Lets the user pick product series to link to a subject. A class search narrows the series
     * offered, and each row carries a checkbox. Saving sends every checked series to the append
     * service, leaves a message in the ".selectProduct" buffer and redirects to selectProduct for
     * the same subject.
     */
    public IPage appendSuceesion() throws TBNotSupportException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String accCode = getRequest().getParameter("AccCode");
        header.addLeftMenu("TFrmAccType2.selectProduct?AccCode=" + accCode, Lang.as("修改会计科目"));
        header.setPageTitle(Lang.as("选择系列"));

        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmAccType2.class.getSimpleName() + ".appendSuceesion")) {
            // The batch cache supplies the subject name shown beside the read-only code.
            BatchCache<Acctype2Entity> accBatch = EntityQuery.findBatch(this, Acctype2Entity.class);

            // Starts from the record remembered in this page's buffer, then fixes the subject code
            // and name on it.
            DataRow dataRow = buff.getRecord();
            dataRow.setValue("AccCode_", accCode);
            dataRow.setValue("AccName_", accBatch.getOrDefault(Acctype2Entity::getName_, accCode));
            UIFormHorizontal search = jspPage.createSearch(buff);
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmAccType2.appendSuceesion");
            url.putParam("AccCode", accCode);
            search.setAction(url.getUrl());
            search.setRecord(dataRow);
            StringField fiCode = new StringField(search, Lang.as("科目代码"), "AccCode_");
            fiCode.setReadonly(true);
            StringField fiName = new StringField(search, Lang.as("科目名称"), "AccName_");
            fiName.setReadonly(true);
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("增加系列"));
            //按商品类别查询
            DataRow current = search.current();
            // The chosen category arrives as levels joined by "->". For example, "A->B" sets
            // Class1_ to "A" and Class2_ to "B" and leaves Class3_ unset.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                current.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                current.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                current.setValue("Class3_", partClass[2]);

            // The series offered are downloaded using the search row's class filters.
            ServiceSign ssr = FinanceServices.SvrAcSuceesion.downloadClass.callLocal(this, current);
            if (ssr.isFail()) {
                jspPage.setMessage(ssr.message());
                return jspPage;
            }
            //选择商品系列
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmAccType2.appendSuceesion");
            form.addHidden("AccCode", accCode);

            DataGrid grid = jspPage.createGrid(form, ssr.dataOut());
            grid.getPages().setPageSize(200);

            AbstractField select = null;
            select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((row, html) -> {
                // The checkbox value packs the three class levels as "c1;c2;c3", each HTML-encoded
                // for the attribute.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s;%s;%s\"/>", encodeHtml(row.getString("Class1_")), encodeHtml(row.getString("Class2_")), encodeHtml(row.getString("Class3_")));
            });

            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("大类"), "Class1_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("中类"), "Class2_", 4);
            AbstractField col3 = new StringField(grid, Lang.as("系列"), "Class3_", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
            UIFooter footer = jspPage.getFooter();
            form.setId("toAcc_form");
            footer.setCheckAllTargetId("tbNos");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save');", form.getId()));
            footer.setCheckAllTargetId("checkBoxName");

            String submit = getRequest().getParameter("opera");
            // Without an opera value the page only shows the search result.
            if (submit == null || "".equals(submit))
                return jspPage;
            // No ticked checkbox gives null here, which is reported as a missing selection.
            String[] checkBoxNames = getRequest().getParameterValues("checkBoxName");
            if (checkBoxNames == null) {
                jspPage.setMessage(Lang.as("请选择商品系列！"));
                return jspPage;
            }

            //调用服务
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("AccCode_", accCode);
            // Adds one row per ticked box by splitting its value on ";". String.split drops
            // trailing empty parts, so "A;B;" yields two parts and Class3_ is left unset.
            for (String checkBoxName : checkBoxNames) {
                String[] cls = checkBoxName.split(";");
                dataSet.append();
                if (cls.length > 0)
                    dataSet.setValue("Class1_", cls[0]);
                if (cls.length > 1)
                    dataSet.setValue("Class2_", cls[1]);
                if (cls.length > 2)
                    dataSet.setValue("Class3_", cls[2]);
            }

            ServiceSign ssrAppend = FinanceServices.SvrAcSuceesion.append.callLocal(ssr, dataSet);
            if (ssrAppend.isFail()) {
                jspPage.setMessage(ssrAppend.message());
                return jspPage;
            }
            // Writes the success message into the buffer selectProduct reads, so it appears once
            // after the redirect.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmAccType2.class.getSimpleName() + ".selectProduct")) {
                buff2.setValue("msg", Lang.as("保存成功！"));
            }
            // The redirect keeps AccCode so selectProduct reloads the same subject.
            return new RedirectPage(this, "TFrmAccType2.selectProduct").put("AccCode", accCode);
        }
    }

    /**
     * Removes one series link identified by the subject code and three class levels from the
     * request. Both outcomes put a message in the ".selectProduct" buffer and redirect back to
     * selectProduct for the subject.
     */
    public IPage deleteProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmAccType2.class.getSimpleName() + ".selectProduct")) {
            String accCode = getRequest().getParameter("AccCode");
            String class1 = getRequest().getParameter("Class1");
            String class2 = getRequest().getParameter("Class2");
            String class3 = getRequest().getParameter("Class3");
            //调用服务
            ServiceSign ssr = FinanceServices.SvrAcSuceesion.delete.callLocal(this, DataRow.of("AccCode_", accCode, "Class1_", class1, "Class2_", class2, "Class3_", class3));
            if (ssr.isFail()) {
                buff.setValue("msg", ssr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmAccType2.selectProduct").put("AccCode", accCode);
        }
    }

    /**
     * 导出明细
     */
    public IPage exportDetail() throws WorkingException {
        // Queues the Excel export with isExport set in the head. The two names given identify this
        // form and this export method.
        return new ExportExcelQueue(this).headIn("isExport", true)
                .export("TFrmAccType2", "TFrmAccType2.exportDetail");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes the function id to the inherited default dispatcher.
        return super.callDefault(funcId);
    }

    /**
     * Encodes text for HTML element content and for attributes in either quote style. The
     * ampersand must be replaced first, otherwise the entities from the later replacements would
     * be escaped again: "<" would become "&amp;lt;" instead of "&lt;". A null input returns an
     * empty string, so callers never print "null".
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
