/*
 * Lets users import fixed-asset opening-balance records from Excel, browse them in a grid, export
 * them, and clear them again. execute reads the search form and lists matching records through
 * SvrWareCheck.search. A second, unfiltered search decides which hint text and which footer button
 * appear: import while no records exist, and a clear action once they do. importExcel builds the
 * upload page, and importExecute then passes each imported row to SvrWareCheck.append.
 * clearCheckData and execute share a per-user MemoryBuffer under the key "FrmWareCheck".
 * clearCheckData writes a "msg" value there, and the next execute shows it once and resets it.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring create a new form instance each time the bean is requested, so
 * per-request state on the form is not shared between users.
 */
@Description(value = "通过excel导入数据。审核将会自动生成请购单、采购单、进库单、领用单")
@Permission("ware.base.manage")
@Webform(module = "pa", name = "导入资产开账资料", group = MenuGroupEnum.其它工具)
@Component
@Scope(value = "prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-03-04")
public class FrmWareCheck extends CustomForm implements IimportExcel {

    /**
     * Builds the whole page on every request: the search form, hints, grid, toolbar links and
     * footer, plus any pending one-time message left by clearCheckData.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 提示区
        UISheetHelp section = new UISheetHelp(toolbar);
        // 定义弹出确认框后提交表格表单的脚本
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // Defines footerButtonClick(title, msg, url), which shows a confirm Alert; the %s in the
        // template receives the submitForm call, so on confirm the grid form "form2" is posted to
        // url and the alert overlay is removed.
        jspPage.addScriptFunction((html) -> {
            String alert = "function footerButtonClick(title, msg, url) {Alert(title, msg, null, function() {%s;$('.alert-shadow').remove();}, true);}";
            String submit = "submitForm('form2','',url);";
            html.print(alert, submit);
        });
        // Keyed by user code and "FrmWareCheck", the same buffer clearCheckData writes to;
        // try-with-resources closes it when the page is built or on an early return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCheck")) {
            // 弹框后,关闭弹窗
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            //查询表单
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareCheck");
            form.buffer(buff);
            form.dataRow(new DataRow());
            form.strict(false);
            // The template id combines the class name with "_execute_search" so this search layout
            // gets its own saved configuration.
            form.templateId(FrmWareCheck.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The empty key is added before the real class names so that choosing "all classes"
            // sends an empty ClassName_ filter.
            form.addBlock(style.getString(Lang.as("资产类别"), "ClassName_").toMap("", Lang.as("所有类别"))
                    .toMap(WareClassTool.getClassNameMap(this))).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", "showDepartmentDialog"));
            form.addBlock(style.getString(Lang.as("资产名称"), "WareName_").autofocus(true));

            form.loadConfig(this);
            // Fills form.dataRow() from the request; the row is then passed unchanged as the
            // search filter below.
            form.readAll(getRequest(), "submit");
            //数据集
            ServiceSign svr = FinanceServices.SvrWareCheck.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            //检测是否开账
            ServiceSign checkSvr = FinanceServices.SvrWareCheck.search.callLocal(this, new DataRow());
            if (checkSvr.isFail()) {
                jspPage.setMessage(checkSvr.message());
                return jspPage;
            }
            String initYM = AccInitYearMonth.getYearMonth(this);

            // The warning appears only when records exist and the current month differs from the
            // opening year-month. Example: opening month 202401 and today 202403 with records
            // present gives the warning. With no records, or today in 202401, the import
            // instructions are shown instead. The grid is built either way.
            if (!checkSvr.dataOut().eof() && !initYM.equals(new FastDate().getYearMonth())) {
                section.addLine(String.format("<font color=\"red\">%s</font>", Lang.as("您已开账或非开账年月,不允许再次开账")));
            } else {
                //提示信息
                section.addLine("<font color=\"red\">%s</font>", Lang.as("仅限开账年月开账,或无数据时导入,请谨慎操作"));
                section.addLine("<b>%s</b>", Lang.as("如果需要生成进库单(包括请购、采购):"));
                section.addLine(Lang.as("%s必填:%s资产类别、资产名称、数量、价格，部门、供应商"), "<b>", "</b>");
                section.addLine(Lang.as("%s选填:%s进库日期默认为当前日期"), "<b>", "</b>");
                section.addLine(Lang.as("%s选填:%s未填写开账日期时默认为当前日期"), "<b>", "</b>");
            }

            // The grid lists the filtered result, not the unfiltered check result.
            DataSet dataOut = svr.dataOut();
            UIForm gridForm = new UIForm(jspPage.getContent());
            gridForm.setId("form2");
            gridForm.setAction("FrmWareCheck");

            DataGrid grid = jspPage.createGrid(gridForm, dataOut);

            ItField it = new ItField(grid);
            it.setName(Lang.as("流水号")).setWidth(5);
            StringField col1 = new StringField(grid, Lang.as("年度"), "Year_", 5);
            StringField col2 = new StringField(grid, Lang.as("期间"), "Between_", 5);
            DateField col3 = new DateField(grid, Lang.as("变动日期"), "ActionTime_", 8);
            StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 10);

            StringField col5 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 10);
            StringField col6 = new StringField(grid, Lang.as("资产名称"), "WareName_", 8);
            StringField col7 = new StringField(grid, Lang.as("型号"), "WareSpec_", 10);

            StringField col8 = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 5);
            //添加枚举可显示中文
            StringField col9 = new StringField(grid, Lang.as("变动方式"), "Action_", 8);
            // Maps the numeric Action_ to a label: 0 is purchase and 1 is sale. Any other value,
            // for example 2 or -1, shows as "other decrease".
            col9.createText((self, html) -> {
                int action = self.getInt("Action_");
                html.print(action == 0 ? Lang.as("购入") : action == 1 ? Lang.as("出售") : Lang.as("其他减少"));
            });
            StringField col10 = new StringField(grid, Lang.as("使用状态"), "UseStatus_", 8);
            col10.setAlign("center");

            StringField col11 = new StringField(grid, Lang.as("部门"), "DeptName_", 5);
            StringField col12 = new StringField(grid, Lang.as("单位"), "Unit_", 5);
            DoubleField col13 = new DoubleField(grid, Lang.as("数量"), "Num_", 5);
            // Reads the same Num_ field as col13, so both columns display the same value; col20
            // and col18 likewise share OriginalValue_.
            DoubleField col14 = new DoubleField(grid, Lang.as("期初数量"), "Num_", 6);
            DoubleField col18 = new DoubleField(grid, Lang.as("原值本币"), "OriginalValue_", 6);

            DoubleField col19 = new DoubleField(grid, Lang.as("购进原值"), "Price_", 6);
            DoubleField col20 = new DoubleField(grid, Lang.as("期初原值"), "OriginalValue_", 6);
            DoubleField col21 = new DoubleField(grid, Lang.as("原值调整"), "OriginalChange_", 6);
            DoubleField col22 = new DoubleField(grid, Lang.as("预计净残值"), "NetSalvage_", 9);

            DoubleField col23 = new DoubleField(grid, Lang.as("预计使用期间数或预计工作总量"), "TotalDeprecationMonth_", 9);
            DoubleField col24 = new DoubleField(grid, Lang.as("已使用期间数或已使用工作量"), "DeprecationMonth_", 9);
            DoubleField col25 = new DoubleField(grid, Lang.as("减值准备"), "ReadyDec_", 6);

            DoubleField col26 = new DoubleField(grid, Lang.as("减值准备调整"), "ReadyDecChange_", 7);
            DoubleField col27 = new DoubleField(grid, Lang.as("可抵扣税额"), "Rate_", 6);
            StringField col28 = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 6);

            DoubleField col29 = new DoubleField(grid, Lang.as("购进累计折旧"), "BuyDeprecationTotal_", 7);
            DoubleField col30 = new DoubleField(grid, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_", 7);
            DoubleField col31 = new DoubleField(grid, Lang.as("累计折旧调整"), "DeprecationChange_", 7);

            StringField col48 = new StringField(grid, Lang.as("固定资产科目"), "FAAccCode_", 9);
            StringField col32 = new StringField(grid, Lang.as("累计折旧科目"), "CrAccCode_", 9);
            StringField col45 = new StringField(grid, Lang.as("折旧费用科目"), "DrAccCode_", 8);

            StringField col33 = new StringField(grid, Lang.as("工作量单位"), "WorkUnit_", 9);
            StringField col34 = new StringField(grid, Lang.as("经济用途"), "EconomicUse_", 8);
            StringField col35 = new StringField(grid, Lang.as("存放地点"), "Location_", 8);

            DateField col36 = new DateField(grid, Lang.as("开始使用日期"), "InDate_", 9);
            DateField col47 = new DateField(grid, Lang.as("开帐日期"), "CheckDate_", 9);

            StringField col37 = new StringField(grid, Lang.as("制造商"), "Producer_", 9);
            StringField col38 = new StringField(grid, Lang.as("产地"), "ProducerArea_", 9);
            StringField col39 = new StringField(grid, Lang.as("供应商"), "Supplier_", 9);

            StringField col40 = new StringField(grid, Lang.as("制单"), "DocumentStaff_", 9);
            StringField col41 = new StringField(grid, Lang.as("审核"), "Verify_", 9);

            StringField col42 = new StringField(grid, Lang.as("附属设备"), "AccessEquip_", 8);
            AbstractField col43 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
            AbstractField col44 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");


            //插入备注的开关
            OperaField opera = new OperaField(grid);
            opera.setField("opera2");
            opera.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera.setShortName("");
            // Each row's link toggles the element with id "tr<recNo>_1", the remark line added
            // below for that same record number.
            opera.createUrl((self, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", self.dataSet().recNo())));

            //每行数据下新增一行备注的表格
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank").setReadonly(true);
            StringField col46 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col46.setReadonly(true);
            // The remark cell spans every master column except one, leaving room for the blank
            // cell. For example, with 45 master fields it spans 44.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            //表格显示设置
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col18, col19).setTable(true);
                grid.addLine().addItem(col20, col21).setTable(true);
                grid.addLine().addItem(col22, col23).setTable(true);
                grid.addLine().addItem(col24, col25).setTable(true);
                grid.addLine().addItem(col26, col27).setTable(true);
                grid.addLine().addItem(col28, col29).setTable(true);
                grid.addLine().addItem(col30, col31).setTable(true);
                grid.addLine().addItem(col32, col33).setTable(true);
                grid.addLine().addItem(col34, col35).setTable(true);
                grid.addLine().addItem(col36, col37).setTable(true);
                grid.addLine().addItem(col38, col39).setTable(true);
                grid.addLine().addItem(col40, col41).setTable(true);
                grid.addLine().addItem(col42, col43).setTable(true);
                grid.addLine().addItem(col44, col46).setTable(true);
                grid.addLine().addItem(col45, col47).setTable(true);
                grid.addLine().addItem(col48).setTable(true);
            } else {
                // On desktop, the remark line is shown only when Remark_ is non-empty, so records
                // without remarks take a single row.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                // list视图默认隐藏项
                List<AbstractField> fields = new ArrayList<>();
                fields.add(col43);
                fields.add(col44);
                fields.add(col28);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmWareCheck", fields, true);
            }

            // 添加导出按钮
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // 自定义方式导出到excel
            exportSection.addUrl().setSite("FrmWareCheck.export").setName(Lang.as("导出到Excel")).putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 添加自定义表格显示按钮
            if (!getClient().isPhone()) {
                UISheetUrl customSection = new UISheetUrl(toolbar);
                customSection.addUrl().setName(Lang.as("表格自定义")).setSite("FrmWareCheck.setCustomGrid");
            }

            UIFooter footer = jspPage.getFooter();
            // The import button is offered only while the unfiltered search is empty. Otherwise a
            // confirm dialog navigates to clearCheckData, so data cannot be imported twice from
            // this page.
            if (checkSvr.dataOut().eof()) {
                footer.addButton(Lang.as("导入数据"), "FrmWareCheck.importExcel");
            } else {
                //添加清空数据按钮
                footer.addButton(Lang.as("清空开账导入数据"), String.format("javascript: Alert('%s', '%s', null, function() { location.href = 'FrmWareCheck.clearCheckData'}, true);",
                        Lang.as("提示"), Lang.as("确认要清空所有开账生成的记录吗")));
            }

            // One-time message: it is read, shown, and reset to empty so a refresh does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the "FrmWareCheck" key, using the service and exportKey
     * parameters the toolbar link attaches.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue excel = new ExportExcelQueue(this);
        return excel.export("FrmWareCheck", "FrmWareCheck.export");
    }

    /**
     * Opens the column-customisation page with breadcrumbs back to this form; setOwnerPage ties
     * the saved layout to FrmWareCheck, and the action posts back to this same method.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("pa", Lang.as("资产管理"));
        page.addMenuPath("FrmWareCheck", Lang.as("导入资产开账资料"));
        page.setOwnerPage("FrmWareCheck");
        page.setAction("FrmWareCheck.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Clears all opening-balance records through the service and stores the outcome text in the
     * shared buffer. It then redirects, so execute rebuilds the grid and displays the message.
     */
    public IPage clearCheckData() {
        //清空资料
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCheck")) {
            ServiceSign svr = FinanceServices.SvrWareCheck.clearCheckData.callLocal(this);
            // On failure, the service's own message is stored instead of the success text.
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("清空开账导入资料完毕。"));
            return new RedirectPage(this, "FrmWareCheck");
        }

    }

    /**
     * Routes function codes such as "export" or "clearCheckData" through the default dispatch of
     * the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        section:
        {
            page.addColumn("It_", Lang.as("流水号"));
            page.addColumn("Year_", Lang.as("年度"));
            page.addColumn("Between_", Lang.as("期间"));
            page.addColumn("ActionTime_", Lang.as("变动日期"));
            page.addColumn("Remark_", Lang.as("备注"));
            page.addColumn("AssetNo_", Lang.as("资产编号"));
            page.addColumn("WareName_", Lang.as("资产名称"));
            page.addColumn("WareSpec_", Lang.as("型号"));
            page.addColumn("ClassName_", Lang.as("资产类别"));
            page.addColumn("Action_", Lang.as("变动方式"));
            page.addColumn("UseStatus_", Lang.as("使用状态"));
            page.addColumn("DeptName", Lang.as("部门"));
            page.addColumn("Unit_", Lang.as("单位"));
            page.addColumn("Num_", Lang.as("数量"));
            page.addColumn("Num1_", Lang.as("期初数量"));
            page.addColumn("OriginalValue_", Lang.as("原值本币"));
            page.addColumn("Price_", Lang.as("购进原值"));
            page.addColumn("InitOriginalValue_", Lang.as("期初原值"));
            page.addColumn("OriginalChange_", Lang.as("原值调整"));
            page.addColumn("NetSalvage_", Lang.as("预计净残值"));
            page.addColumn("TotalDeprecationMonth_", Lang.as("预计使用期间数或预计工作总量"));
            page.addColumn("DeprecationMonth_", Lang.as("已使用期间数或已使用工作量"));
            page.addColumn("ReadyDec_", Lang.as("减值准备"));
            page.addColumn("ReadyDecChange_", Lang.as("减值准备调整"));
            page.addColumn("Rate_", Lang.as("可抵扣税额"));
            page.addColumn("DeprecationMethod_", Lang.as("折旧方法"));
            page.addColumn("BuyDeprecationTotal_", Lang.as("购进累计折旧"));
            page.addColumn("OriginalDeprecationAmount_", Lang.as("期初累计折旧"));
            page.addColumn("DeprecationChange_", Lang.as("累计折旧调整"));

            page.addColumn("FAAccCode_", Lang.as("固定资产科目"));
            page.addColumn("CrAccCode_", Lang.as("累计折旧科目"));
            page.addColumn("DrAccCode_", Lang.as("折旧费用科目"));

            page.addColumn("WorkUnit_", Lang.as("工作量单位"));
            page.addColumn("EconomicUse_", Lang.as("经济用途"));
            page.addColumn("Location_", Lang.as("存放地点"));
            page.addColumn("InDate_", Lang.as("开始使用日期"));
            page.addColumn("CheckDate_", Lang.as("开帐日期"));
            page.addColumn("Producer_", Lang.as("制造商"));
            page.addColumn("ProducerArea_", Lang.as("产地"));
            page.addColumn("Supplier_", Lang.as("供应商"));
            page.addColumn("DocumentStaff_", Lang.as("制单"));
            page.addColumn("Verify_", Lang.as("审核"));
            page.addColumn("AccessEquip_", Lang.as("附属设备"));
        }
        return page.show();
    }

    /**
     * No preparation is needed before the rows are imported.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow row) {
        ServiceSign svr = FinanceServices.SvrWareCheck.append.callLocal(handle, row);

        // A failed append yields a failure result carrying the service's message and a UID of 0.
        if (svr.isFail())
            return new ImportResult(false, 0, svr.dataOut().message()).fail();
        DataSet dataOut = svr.dataOut();
        // On success, the result records the UID_ returned by the service for the new record.
        return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功!"));
    }

    @Override
    public void importAfter(IHandle handle, DataSet dsExcel, ImportFileEntity imFeil, ResultMessage msg) throws Exception {
    }
}
