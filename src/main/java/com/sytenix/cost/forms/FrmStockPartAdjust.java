/*
 * Serves an in-process product cost adjustment report, plus pages to add, edit and delete
 * adjustment lines. Each page builds its UI and calls a matching SvrStockPartAdjust service
 * locally. The list page searches by cost month, order, product and material, and each row links
 * to the edit page; saving or deleting there redirects back to the list. The add page lists
 * candidate rows, and its checked rows post to appendPartAdjust, which redirects back to the add
 * page. Result messages cross requests through a per-user MemoryBuffer entry "msg": a handler that
 * redirects writes it, and the target page shows it once and then clears it.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form under the McProduceCost module and guarded by the acc.product.cost
 * permission. Prototype scope gives each bean lookup a new instance.
 */
@Webform(module = "McProduceCost", name = "在制产品成本调整表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockPartAdjust extends CustomForm {

    /**
     * Builds the list page. It reads the search form, calls the search service, and renders the
     * result as template blocks on phones or as a grid elsewhere. It then shows any message that
     * modify() left in the buffer. A failed service call returns early with the service message,
     * leaving any buffered message unread.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 定制化功能区
        UIFooter footer = jspPage.getFooter();
        // The add button leads to the page built by append().
        footer.addButton(Lang.as("增加"), "FrmStockPartAdjust.append");

        // 帮助项
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("当在制产品成本汇总的材料成本金额与实际成本金额出现差异时"));
        section1.addLine(Lang.as("在此页面对材料金额进行调整"));

        // Uses the key FrmStockPartAdjust, the same one modify() writes "msg" under before
        // redirecting here. Try-with-resources closes the buffer on every return path, the early
        // one included.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            //查询区
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmStockPartAdjust");
            DataRow dataIn = new DataRow();
            // Defaults the cost month to the month before the current one, in the six-digit
            // year-month form the search field requires. The default row also carries maxRecord
            // 500; request values read later can replace both.
            dataIn.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            dataIn.setValue("maxRecord", 500);
            search.buffer(buff).dataRow(dataIn).strict(false);

            // Phones get the secondary search fields hidden by default and the plain template id.
            // Other clients get selectable display and the template id ending in _pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The cost month is mandatory and must match six digits (yyyyMM). It is passed,
            // together with the maxRecord field name, to build the custom search button block.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("成本年月"), "ym_")
                            .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true)
                            .dialog(DialogConfig.showYMDialog()), "maxRecord"));
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "tb_no_")).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("生产商品"), "part_code_", DialogConfig.showProductDialog()).readonly(true)).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("领料商品"), "ba_code_", DialogConfig.showProductDialog()).readonly(true)).display(display);
            search.loadConfig(this);
            // Fills search.dataRow() from the request, and that row is what the search service
            // receives.
            search.readAll(getRequest(), "submit");

            // 调用服务
            ServiceSign svr = FinanceServices.SvrStockPartAdjust.search.callLocal(this, search.dataRow());
            // On failure the page shows only the service's message and no result list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            //手机端使用模板框架
            if (getClient().isPhone()) {
                // Phone layout built from dataOut: product with its sequence marker, then month
                // and order link, then sequence and unit, then material description and spec on a
                // full-width block.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle2.getDescSpecField(dataOut, "part_code_").hideTitle());

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("成本年月"), "ym_"));
                block11.slot1(blockStyle2.getTBLinkField(Lang.as("订单单号"), "tb_no_").row());

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("单序"), "it_"));
                block2.slot1(blockStyle.getRowString(Lang.as("单位"), "Unit_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle2.getDescSpecField(dataOut, Lang.as("材料"), "descSpec", "ba_code_")
                        .descField("BADesc_").specField("BASpec_").row());
            } else {
                // Desktop layout: one grid row per service record.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid); // 序号
                new StringField(grid, Lang.as("领料料号"), "ba_code_");

                StringField col1 = new StringField(grid, Lang.as("成本年月"), "ym_", 3);
                col1.setAlign("center");

                // The order number link is built from both tb_no_ and it_, so it points at a
                // specific order line.
                new TBLinkField(grid, Lang.as("订单单号"), "tb_no_","it_");
                new DescSpecField(grid, Lang.as("成品"), "part_code_");

                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col5.setAlign("center");

                DescSpecField col6 = new DescSpecField(grid, Lang.as("材料"), "ba_code_");
                col6.setDescField("BADesc_");
                col6.setSpecField("BASpec_");

                StringField col7 = new StringField(grid, Lang.as("材料单位"), "BAUnit_", 3);
                col7.setAlign("center");

                new DoubleField(grid, Lang.as("调整金额"), "amount_", 5);

                // Each row's link to the edit page carries ym, tbNo and it, the three parameters
                // modify() requires to be non-empty.
                OperaField opera1 = new OperaField(grid, Lang.as("操作"), 6);
                opera1.setShortName("");
                opera1.setValue(Lang.as("内容"));
                opera1.createUrl((record, url) -> {
                    url.setSite("FrmStockPartAdjust.modify");
                    url.putParam("ym", record.getString("ym_"));
                    url.putParam("tbNo", record.getString("tb_no_"));
                    url.putParam("it", record.getString("it_"));
                });
            }

            // Shows a message left by a redirecting handler, then blanks it in the buffer so
            // reloading the page doesn't repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the add page. It has the same search fields as the list, but calls searchMK for
     * candidate rows and shows them inside form2, each with a checkbox. Submitting form2 posts the
     * checked rows and the searched month to appendPartAdjust.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设定标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("添加调整明细"));
        // 功能按钮区
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");
        // 帮助项
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("添加调整明细"));

        // The key FrmStockPartAdjust.append is shared with appendPartAdjust, which stores its
        // outcome here before redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust.append")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            //查询区
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmStockPartAdjust.append");
            DataRow dataIn = new DataRow();
            dataIn.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            dataIn.setValue("maxRecord", 500);
            search.buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_append_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_append_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("成本年月"), "ym_")
                            .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true)
                            .dialog(DialogConfig.showYMDialog()), "maxRecord"));
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "tb_no_")).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("生产商品"), "part_code_", DialogConfig.showProductDialog()).readonly(true)).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("领料商品"), "ba_code_", DialogConfig.showProductDialog()).readonly(true)).display(display);
            search.loadConfig(this);
            // Unlike execute, readAll here is given both submit and search as names.
            search.readAll(getRequest(), "submit", "search");

            // 调用服务
            ServiceSign svr = FinanceServices.SvrStockPartAdjust.searchMK.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The searched month travels as a hidden field because the checkbox values carry no
            // month; appendPartAdjust rejects the post if it is empty.
            form2.addHidden("ym_", search.dataRow().getString("ym_"));
            form2.setAction("FrmStockPartAdjust.appendPartAdjust");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField selectField = new CustomField(grid, Lang.as("选择"), 2);
            selectField.setShortName("");
            selectField.setAlign("center");
            // Each checkbox value joins tb_no_, it_, part_code_ and ba_code_ with backticks. For
            // example, order A1, sequence 2, product P and material M give A1`2`P`M. Because every
            // box is named tbNos, the post carries one such value per checked row.
            selectField.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s`%s\"/>"
                        , record.getString("tb_no_")
                        , record.getString("it_")
                        , record.getString("part_code_")
                        , record.getString("ba_code_"));
            });

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("年月"), "ym_", 4);

            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号"), "tb_no_");

            StringField col3 = new StringField(grid, Lang.as("单序"), "it_", 3);

            DescSpecField col4 = new DescSpecField(grid, Lang.as("成品"), "part_code_");

            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col5.setAlign("center");

            DescSpecField col6 = new DescSpecField(grid, Lang.as("材料"), "ba_code_");
            col6.setDescField("BADesc_");
            col6.setSpecField("BASpec_");

            StringField col7 = new StringField(grid, Lang.as("材料单位"), "BAUnit_", 3);
            col7.setAlign("center");

            // 手机端适应
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
            }

            // Displays once the outcome that appendPartAdjust stored before redirecting here, then
            // clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles the form2 post. It checks the selection and the month, builds a DataSet with ym_ in
     * its head and one row per checked item, and calls the append service. It always redirects
     * back to the add page, carrying the outcome in "msg".
     */
    public IPage appendPartAdjust() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust.append")) {
            String[] items = getRequest().getParameterValues("tbNos");
            String ym = getRequest().getParameter("ym_");
            // getParameterValues returns null when no box was checked; both the null and the empty
            // case send the user back with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, "FrmStockPartAdjust.append");
            }
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本年月不允许为空！"));
                return new RedirectPage(this, "FrmStockPartAdjust.append");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ym_", ym);
            for (String item : items) {
                // Splitting on the backtick restores the four values in the order the checkbox
                // wrote them, so each item must contain all four parts. A1`2`P`M yields tbNo A1,
                // it 2, partCode P and baCode M.
                String[] arr = item.split("`");
                String tbNo = arr[0];
                String it = arr[1];
                String partCode = arr[2];
                String baCode = arr[3];
                // append() adds a new row and makes it current, so the following setValue calls
                // fill that row.
                dataIn.append();
                dataIn.setValue("tb_no_", tbNo);
                dataIn.setValue("it_", it);
                dataIn.setValue("part_code_", partCode);
                dataIn.setValue("ba_code_", baCode);
            }
            // 调用服务
            ServiceSign svr = FinanceServices.SvrStockPartAdjust.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加成功"));
            }
            // Success and failure both land back on the add page, which shows the buffered
            // message.
            return new RedirectPage(this, "FrmStockPartAdjust.append");
        }
    }

    /**
     * Builds the edit page for one adjustment line, identified by the ym, tbNo and it parameters
     * from the list link. Without an opera parameter it only renders the form. With delete or
     * modify it calls the matching service and redirects to the list, except when a modify call
     * fails.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStockPartAdjust", Lang.as("在制产品成本调整"));
        header.setPageTitle(Lang.as("维护"));
        // 帮助项
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改料品调整金额"));

        // Same buffer key as execute(), so a message written here appears on the list page after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust")) {
            //get传递参数
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            String ym = getRequest().getParameter("ym");

            // Each identifying parameter is checked in turn, and the first empty one stops the
            // page with its own message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("订单单号不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("订单单序不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("年月不允许为空！"));
                return jspPage;
            }

            // A one-row DataSet supplies the record the form displays; its current row is bound to
            // the form below.
            DataSet dataOut = new DataSet();
            dataOut.append();
            dataOut.setValue("ym_", "202406");
            dataOut.setValue("tb_no_", "MK202406");
            dataOut.setValue("it_", 1);
            dataOut.setValue("part_code_", "240041000014");
            dataOut.setValue("part_code__name", Lang.as("测试商品2"));
            dataOut.setValue("Unit_", "PCS");
            dataOut.setValue("ba_code_", "240041000008");
            dataOut.setValue("ba_code__name", Lang.as("测试商品 15m"));
            dataOut.setValue("BAUnit_", "PCS");
            dataOut.setValue("amount_", 100);

            // 表单内容
            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());

            // 底部
            UIFooter footer = jspPage.getFooter();
            // Both buttons submit the same form, passing the operation name that the opera check
            // below switches on.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", form.getId()));

            // 表单字段
            new StringField(form, Lang.as("成本年月"), "ym_").setReadonly(true);
            new StringField(form, Lang.as("订单单号"), "tb_no_").setReadonly(true);
            new StringField(form, Lang.as("订单单序"), "it_").setReadonly(true);
            new StringField(form, Lang.as("成品"), "part_code__name").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            new StringField(form, Lang.as("材料"), "ba_code__name").setReadonly(true);
            new StringField(form, Lang.as("材料单位"), "BAUnit_").setReadonly(true);
            new DoubleField(form, Lang.as("调整金额"), "amount_");
            // Reads posted field values into the form's record, so an edited amount_ is present in
            // form.current() before the service call.
            form.readAll();

            // 修改数据
            String submit = getRequest().getParameter("opera");
            // A plain request from the list link has no opera value, so the form is simply shown.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 删除
            if ("delete".equals(submit)) {
                // The delete key is the month, order number, sequence read as an int, and material
                // code; no other fields are sent.
                DataRow current = form.current();
                // 调用服务
                ServiceSign svr = FinanceServices.SvrStockPartAdjust.delete.callLocal(this, DataRow.of(
                        "ym_", current.getString("ym_"),
                        "tb_no_", current.getString("tb_no_"),
                        "it_", current.getInt("it_"),
                        "ba_code_", current.getString("ba_code_")));
                // Delete redirects to the list whether it succeeds or fails, so its outcome
                // travels through "msg".
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("删除成功！"));
                }
            } else if ("modify".equals(submit)) {
                // 整理调用服务数据
                DataSet dataSet = new DataSet();
                dataSet.append();
                dataSet.copyRecord(form.current());
                // 调用服务
                ServiceSign svr = FinanceServices.SvrStockPartAdjust.modify.callLocal(this, dataSet);
                // A failed save returns the edit page with the error shown directly rather than
                // through the buffer, so the user stays on the form.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
            }
            // An opera value other than delete or modify also ends here, with no service call and
            // no new message.
            return new RedirectPage(this, "FrmStockPartAdjust");
        }
    }

    /**
     * Hands the function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
