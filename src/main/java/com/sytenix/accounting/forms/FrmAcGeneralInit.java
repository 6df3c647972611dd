/*
 * Serves the web page for entering general-ledger opening balances for the company's configured
 * opening year-month. `execute` reads the search filters and fetches the balance rows through the
 * finance service. It then renders them as stacked blocks on phones or as a grid elsewhere, with
 * toolbar links, footer buttons and asset/liability totals. The action methods (`append`,
 * `stockImport`, `takeEffect`, `delete`, `deleteAll`) each call one finance service, write the
 * outcome message into a per-user memory buffer named "FrmAcGeneralInit", and redirect to
 * `execute`, which shows that message once and clears it. Excel import goes through the
 * `IimportExcel` callbacks, and the two export actions hand off to an export queue.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccConfigFactory;
import site.diteng.common.accounting.entity.AcGeneralInitEntity;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * The form is registered as a Spring prototype bean, so each lookup yields a new instance and no
 * request state is kept in fields.
 */
@Webform(module = "TAcc", name = "总帐期初录入", group = MenuGroupEnum.基本设置)
@Description("总帐数据录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-15")
public class FrmAcGeneralInit extends CustomForm implements IimportExcel {

    /**
     * Builds the list page in a fixed order: search form first, because its values drive the
     * service query. Then the data download, which must succeed before toolbar links, detail area
     * and totals are added. Then the one-time message taken from the buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/accounting/FrmAccountingVoucher.js");
        // 页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("总帐期初录入"));
        // 功能条
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmInitInput");

        // Every action method opens a buffer with this same type, user code and key. That shared
        // buffer is how their result messages reach this page after the redirect;
        // try-with-resources closes it when rendering ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            // 期初年月
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            // The year-month is written to the buffer as well as the form row, because the search
            // form below is bound to this buffer.
            buff.setValue("ym", ym);
            // 配置查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmAcGeneralInit").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            // 搜索
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // On phones the account-code filter starts hidden. Other clients switch it to
            // selectable display and use a separate template id, so the two layouts use distinct
            // search configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // PC端默认显示筛选条件
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 期初年月
            search.addBlock(style.getString(Lang.as("期初年月"), "ym").readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("ym", ym);
            // 会计科目
            search.addBlock(style.getString(Lang.as("会计科目"), "AccCode_")).display(display);
            // Configuration and request values are loaded only after all blocks exist, so every
            // field is present when they are read.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 获取表单值
            String accCode = search.dataRow().getString("AccCode_");
            String searchText = search.dataRow().getString("SearchText_");

            // `YM_` is always sent; account code and search text are added only when non-blank, so
            // an empty filter is omitted rather than sent as an empty value.
            DataRow head = new DataRow();
            head.setValue("YM_", ym);
            if (!accCode.trim().isEmpty()) {
                head.setValue("AccCode_", accCode);
            }
            if (!searchText.trim().isEmpty()) {
                head.setValue("SearchText_", searchText);
            }
            // 下载DataSet
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.downloadAcGeneralInit.callLocal(this, head);
            // On failure the page is returned with only the header, help link and search form. The
            // message is left in the buffer rather than set on the page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 批量删除
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName(Lang.as("批量删除"))
                        .setSite("FrmAcGeneralInit.deleteAll");
            // 总帐期初导入
            urlSection.addUrl().setName(Lang.as("总帐期初导入"))
                        .setSite("FrmAcGeneralInit.importExcel");
            // 存货期初导入
            UrlRecord url = new UrlRecord();
            // `UrlRecord` is used here only so that the `YM_` parameter is encoded into the site
            // string of the import link.
            url.setSite("FrmAcGeneralInit.stockImport");
            url.putParam("YM_", ym);
            urlSection.addUrl().setName(Lang.as("存货期初导入")).setSite(url.getUrl());

            // 导出
            ServiceSign exportTemplateSvr = FinanceServices.SvrAcGeneralInit.exportDownload.callLocal(this);
            ServiceSign exportDataSvr = FinanceServices.SvrAcGeneralInit.exportData.callLocal(this);
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmAcGeneralInit.export").setName(Lang.as("总帐期初导出模板"))
                                   .putParam("service", exportTemplateSvr.id()).putParam("exportKey", exportTemplateSvr.getExportKey());
            exportSection.addUrl().setSite("FrmAcGeneralInit.exportData").setName(Lang.as("总帐期初数据导出"))
                                   .putParam("service", exportDataSvr.id()).putParam("exportKey", exportDataSvr.getExportKey());
            // 页脚
            UIFooter footer = jspPage.getFooter();
            // Footer buttons route to `append`, which opens the entry form, and to `takeEffect`,
            // which makes the opening amounts effective.
            footer.addButton(Lang.as("期初录入"), "FrmAcGeneralInit.append");
            footer.addButton(Lang.as("生效"), "FrmAcGeneralInit.takeEffect");

            if (this.getClient().isPhone()) {
                // 设置明细区域
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();


                // 第一行、序号 + 会计科目 + 操作
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("会计科目"), "AccCode_").hideTitle(true));
                // The lambda reads `dataOut` directly, so it relies on the chunk moving
                // `dataOut`'s current record to the row being rendered. `UID_` travels as
                // `accDelete`, the parameter `delete()` requires; `accCode` is only used there for
                // the service row and the success message.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord rowUrl = new UrlRecord();
                    rowUrl.setSite("FrmAcGeneralInit.delete");
                    rowUrl.putParam("accCode", dataOut.getString("AccCode_"));
                    rowUrl.putParam("accDelete", dataOut.getString("UID_"));
                    return rowUrl.getUrl();
                }));

                // 第二行 科目性质 + 科目名称
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // The numeric `Type_` is shown through the configured type list. The grid's radio
                // column uses the same source, so both layouts show the same labels.
                List<String> typeList = new ArrayList<>();
                AccConfigFactory.get(this).getTypes().forEach(item -> typeList.add(item));
                block2.slot0(chunkStyle.getNumber(Lang.as("科目性质"), "Type_").toList(typeList));
                block2.slot1(chunkStyle.getString(Lang.as("科目名称"), "Name"));

                // 第三行 借方余额 + 贷方余额
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("借方余额"), "CrAmount_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("贷方余额"), "DrAmount_"));

                // 第四行 生效状态
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowBoolean(Lang.as("生效状态"), "Final_").trueText(Lang.as("已生效")).falseText(Lang.as("未生效")));

                // 第五行 备注
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));

                // 第六行 更新人员 + 更新时间
                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                // Renders the updater as a link to the UserInfo page, opened in a new window, with
                // the name as text and the code as parameter. An empty user code yields an empty
                // cell instead of a dead link.
                block6.slot0(chunkCommonStyle.getCustomString(Lang.as("更新人员"), "UpdateUser_", () -> {
                    String userCode = dataOut.getString("UpdateUser_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    } else {
                        UIUrl userUrl = new UIUrl(null);
                        userUrl.setText(dataOut.getString("UpdateName"));
                        userUrl.setSite("UserInfo");
                        userUrl.putParam("code", userCode);
                        userUrl.setTarget("_blank");
                        return userUrl.toString();
                    }
                }));
                block6.slot1(chunkStyle.getString(Lang.as("更新时间"), "UpdateDate_"));

                // 第七行 建档人员 + 建档时间
                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                // Same link logic as the updater cell, applied to the creating user's code and
                // name.
                block7.slot0(chunkCommonStyle.getCustomString(Lang.as("建档人员"), "AppUser_", () -> {
                    String userCode = dataOut.getString("AppUser_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    } else {
                        UIUrl userUrl = new UIUrl(null);
                        userUrl.setText(dataOut.getString("AppName"));
                        userUrl.setSite("UserInfo");
                        userUrl.putParam("code", userCode);
                        userUrl.setTarget("_blank");
                        return userUrl.toString();
                    }
                }));
                block7.slot1(chunkStyle.getString(Lang.as("建档时间"), "AppDate_"));
            } else {
                // 设置明细区域
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField((grid));
                // 科目性质
                RadioField typeCol = new RadioField(grid, Lang.as("科目性质"), "Type_", 4);
                // Radio options are added in the order the configuration returns them.
                AccConfigFactory.get(this).getTypes().forEach(item -> typeCol.add(item));
                // 科目属性
                BooleanField accAttrCol = new BooleanField(grid, Lang.as("科目属性"), "DrCr1_", 4);
                // The first text is shown for true and the second for false, matching the status
                // column below, where true reads as effective.
                accAttrCol.setBooleanText(Lang.as("贷方科目"), Lang.as("借方科目"));
                // 会计科目
                new StringField(grid, Lang.as("会计科目"), "AccCode_", 6).setShortName("");
                // 科目名称
                new StringField(grid, Lang.as("科目名称"), "Name", 12);
                // 借方余额
                new DoubleField(grid, Lang.as("借方余额"), "CrAmount_", 4);
                // 贷方余额
                new DoubleField(grid, Lang.as("贷方余额"), "DrAmount_", 4);
                // 生效状态
                BooleanField statusCol = new BooleanField(grid, Lang.as("生效状态"), "Final_", 4);
                statusCol.setBooleanText(Lang.as("已生效"), Lang.as("未生效"));
                // 备注
                new StringField(grid, Lang.as("备注"), "Remark_", 9);
                // 更多
                ExpendField opera1 = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                opera1.setShortName("");
                // 操作
                OperaField opera2 = new OperaField(grid);
                opera2.setValue(Lang.as("删除")).setShortName("");
                // Each row's delete link carries the row's `UID_` as `accDelete` and its account
                // code for the confirmation message.
                opera2.createUrl((record, rowUrl) -> {
                    rowUrl.setSite("FrmAcGeneralInit.delete");
                    rowUrl.putParam("accCode", record.getString("AccCode_"));
                    rowUrl.putParam("accDelete", record.getString("UID_"));
                });

                // 更新人员
                new UserField(grid.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                // 更新时间
                new DateTimeField(grid.getExpender(), "", "UpdateDate_");
                // 建档人员
                new UserField(grid.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName");
                // 建档时间
                new DateTimeField(grid.getExpender(), "", "AppDate_");
            }

            // 显示脚统计
            UISheetLine summarySection = new UISheetLine(toolbar);
            // Totals come from the dataset head, not from summing rows, so they reflect whatever
            // the download service computed for the current filter.
            summarySection.setCaption(Lang.as("数据合计"));

            // 资产
            new StrongItem(summarySection).setName(Lang.as("资产"))
                                          .setValue(dataOut.head().getDouble("TotalAssets"));
            // 负债及权益
            new StrongItem(summarySection).setName(Lang.as("负债及权益"))
                                          .setValue(dataOut.head().getDouble("TotalDept"));
            // 提示的消息
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Serves both the empty entry form and its submission: the presence of the `opera` request
     * parameter marks a submit. Failed validation re-renders the page with a message. A service
     * failure redirects back here with the message buffered, and success redirects to the list
     * with a confirmation.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初数据录入"));

        jspPage.addScriptFile("js/FrmAcGeneralInit.js");
        jspPage.addScriptCode(html -> {
            html.print("initObjDailog();");
        });

        // 功能条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("科目期初余额请依照实际运营状态填写，该项将影响您的资产负债表运营状况！"));
        // 快速操作
        UISheetUrl balanceSection = new UISheetUrl(toolbar);
        UrlRecord url = balanceSection.addUrl();
        url.setSite("FrmAccBookAll");
        url.setName(Lang.as("科目余额表"));

        // 主体
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcGeneralInit.append");
            form.setId("append");
            // 会计科目选择
            CodeNameField fdAccCode = new CodeNameField(form, Lang.as("会计名称"), "Code_");
            // The account is chosen only through the account dialog, since the field is read-only;
            // its name fills `Name_`.
            fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
            // 设置客户核算
            CodeNameField fdCusObjCodeEnter = new CodeNameField(form, Lang.as("客户核算"), "CusObjCode_");
            fdCusObjCodeEnter.setNameField("CusObjName_");
            // Each auxiliary-accounting picker opens the same dialog, passing `Code_` plus its own
            // second argument. The combined picker further down passes `Code_` alone.
            fdCusObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "0"});
            fdCusObjCodeEnter.setReadonly(true);
            // 设置供应商核算
            CodeNameField fdSupObjCodeEnter = new CodeNameField(form, Lang.as("供应商核算"), "SupObjCode_");
            fdSupObjCodeEnter.setNameField("SupObjName_");
            fdSupObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "2"});
            fdSupObjCodeEnter.setReadonly(true);
            // 设置银行核算
            CodeNameField fdBankObjCodeEnter = new CodeNameField(form, Lang.as("银行核算"), "BankObjCode_");
            fdBankObjCodeEnter.setNameField("BankObjName_");
            fdBankObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "1"});
            fdBankObjCodeEnter.setReadonly(true);
            // 部门核算
            CodeNameField fdDeptObjCodeEnter = new CodeNameField(form, Lang.as("部门核算"), "DeptObjCode_");
            fdDeptObjCodeEnter.setNameField("DeptObjName_");
            fdDeptObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "4"});
            fdDeptObjCodeEnter.setReadonly(true);
            // 员工核算
            CodeNameField fdHrObjCodeEnter = new CodeNameField(form, Lang.as("员工核算"), "HrObjCode_");
            fdHrObjCodeEnter.setNameField("HrObjName_");
            fdHrObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "3"});
            fdHrObjCodeEnter.setReadonly(true);
            // 项目核算
            CodeNameField fdItemObjCodeEnter = new CodeNameField(form, Lang.as("项目核算"), "ItemObjCode_");
            fdItemObjCodeEnter.setNameField("ItemObjName_");
            fdItemObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "-2"});
            fdItemObjCodeEnter.setReadonly(true);
            // 全部核算
            CodeNameField fdAllCodeEnter = new CodeNameField(form, Lang.as("辅助核算"), "ObjCode_");
            fdAllCodeEnter.setNameField("ObjName_");
            fdAllCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_"});
            fdAllCodeEnter.setReadonly(true);

            // 借贷属性
            OptionField drCrType = new OptionField(form, Lang.as("借贷属性"), "DrCr_");
            // Debit/credit choices are copied from the entity's `DrCrType` enum, so the options
            // follow that enum's values.
            drCrType.copyValues(AcGeneralInitEntity.DrCrType.values());

            // 期初金额
            StringField fdAmount = new StringField(form, Lang.as("期初金额"), "Amount_");
            fdAmount.setPlaceholder(Lang.as("期初金额不允许为零"));

            // 备注
            new StringField(form, Lang.as("备注"), "Remark_");

            // 将表单数据放进表单
            form.readAll();

            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // Validation and saving run only on a submit; a plain visit just renders the form.
            if (this.getRequest().getParameter("opera") != null) {
                // 检查用户输入
                if ("".equals(fdAccCode.getString())) {
                    jspPage.setMessage(Lang.as("请选择正确的会计科目"));
                    return jspPage;
                }
                // Only an exact zero is rejected, for example "0" or "0.00"; negative amounts pass
                // this check.
                if (fdAmount.getDouble() == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的期初金额！"));
                    return jspPage;
                }

                // 期初年月
                String ym = AccGeneralInitYearMonth.getYearMonth(this);
                // `YM_` is written onto the form's current row, and that row is sent as the
                // service input.
                ServiceSign svr = FinanceServices.SvrAcGeneralInit.appendAcGeneralInit.callLocal(this,
                        form.current().setValue("YM_", ym));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmAcGeneralInit.append");
                }

                // The success message names the saved account code and is shown by `execute` after
                // the redirect.
                buff.setValue("msg", String.format(Lang.as("【%s】期初录入成功！"), fdAccCode.getString()));
                return new RedirectPage(this, "FrmAcGeneralInit");
            }

            // 提示的消息
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Uses no request parameter; the service receives only the configured year-month. Its result
     * or a fixed success text is buffered for the list page.
     */
    public IPage stockImport() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            // 期初年月
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.stockImport.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? Lang.as("导入成功！") : svr.message());
        }
        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    /**
     * Makes the period's opening amounts effective through `generalSave`. Like the other actions,
     * it reports only through the buffered message and a redirect.
     */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            // 期初年月
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.generalSave.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? Lang.as("期初金额生效成功！") : svr.message());
        }
        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    /**
     * Needs the row `UID_` as `accDelete`; a missing or blank value buffers a failure message and
     * skips the service. `accCode` is not checked and is passed through to the service and the
     * message as received.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAcGeneralInit")) {
            // 获取参数
            String accDelete = this.getRequest().getParameter("accDelete");
            String accCode = this.getRequest().getParameter("accCode");
            if ((accDelete == null) || accDelete.trim().isEmpty()) {
                buff.setValue("msg", Lang.as("刪除失败！"));
                return new RedirectPage(this, "FrmAcGeneralInit");
            }
            // 期初年月
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.deleteAcGeneralInit.callLocal(this,
                    DataRow.of("UID_", accDelete, "YM_", ym, "AccCode_", accCode));
            // On success the message names the deleted account code; otherwise the service's own
            // message is shown.
            buff.setValue("msg", svr.isOk()
                    ? String.format(Lang.as("会计科目【%s】删除成功！"), accCode) : svr.message());
        }
        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    /**
     * Deletes every opening entry for the configured year-month in one service call.
     */
    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAcGeneralInit")) {
            // 期初年月
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.deleteAllAcGeneralInit.callLocal(this, DataRow.of("YM_", ym));
            // `String.format` with no arguments here just returns the translated text unchanged.
            buff.setValue("msg", svr.isOk() ? String.format(Lang.as("批量删除成功！")) : svr.message());
        }
        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    /**
     * Both exports queue through `ExportExcelQueue` under this form's name, differing only in the
     * action string. The service id and export key come from the link built in `execute`.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmAcGeneralInit", "FrmAcGeneralInit.export");
    }

    public IPage exportData() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmAcGeneralInit", "FrmAcGeneralInit.exportData");
    }

    /**
     * Declares the expected spreadsheet columns, mapping each field key that `importExecute`
     * receives to its column heading. The menu code is this form's id and the function code names
     * this method.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("Code_", Lang.as("科目代码"));
        page.addColumn("Name_", Lang.as("科目名称"));
        page.addColumn("CusObjName_", Lang.as("客户核算"));
        page.addColumn("SupObjName_", Lang.as("供应商核算"));
        page.addColumn("BankObjName_", Lang.as("银行核算"));
        page.addColumn("HrObjName_", Lang.as("员工核算"));
        page.addColumn("DeptObjName_", Lang.as("部门核算"));
        page.addColumn("ItemObjName_", Lang.as("项目核算"));
        page.addColumn("Children_", Lang.as("科目明细"));
        page.addColumn("DrCr_", Lang.as("借贷"));
        page.addColumn("Amount_", Lang.as("期初金额"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Called once per imported row; the row goes unchanged to the `exportAppend` service. A failed
     * call is turned into a `WorkingException`, caught below and returned as a failed result with
     * the service message, so one bad row does not stop the import. Success returns the new
     * `UID_`.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.exportAppend.callLocal(handle, current);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            return ImportResult.succeed( svr.dataOut().getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        } finally {
            // Runs after the service call in every outcome. The corp number is therefore on the
            // row afterwards but was not part of what the service received.
            current.setValue("corp_no_", handle.getCorpNo());
        }
    }


    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {

    }

    /**
     * Dispatches action names to the default handler of the base form.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func); }
}
