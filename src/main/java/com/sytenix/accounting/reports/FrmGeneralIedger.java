/*
 * Builds the general-ledger report page: a search form bound to a per-user buffer, a call to
 * SvrGeneralIedger.search with the form's row, a grid over the returned DataSet, and toolbar links
 * for Excel export and printing. The export and print links carry the service id and export key of
 * the current query, so the export and sendPrint actions work from that same query rather than
 * from new input. Phone clients get only a message. sendPrint hands its settings to FrmSendPrint
 * through that form's user buffer and then redirects there.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "科目总分类账", group = MenuGroupEnum.管理报表)
@Description("按总分类账户(会计科目)进行分类登记的账簿")
@Submenu(order = 10, parent = "FrmAccBookAll", subname = "总分类账")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明远", date = "2023-11-22")
public class FrmGeneralIedger extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目总分类账"));

        // Phones stop here, so they never see the search form, the service call or the export and
        // print links.
        if (this.getClient().isPhone()) {
            jspPage.setMessage(Lang.as("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！"));
            return jspPage;
        }
        // The buffer is keyed by the user code and this form's name, and the search form is bound
        // to it at the next step, so each user has separate search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmGeneralIedger")) {
            // 创建查询表单
            var search = new VuiForm(jspPage.getContent());
            // 缓存对象及请求的主表对象
            search.buffer(buff).action("FrmGeneralIedger").dataRow(new DataRow()).strict(false);
            // 获取默认样式
            var style = search.defaultStyle();

            // 重新加载指定的查询条件
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // A Code_ parameter on the request makes start and end account the same code, which
            // limits the range to that one account. For example, Code_=1001 and Name_=Cash set
            // StartCode_ and EndCode_ to 1001 and both display names to "1001 Cash"; these are
            // copied into the form row only in this case.
            if (!Utils.isEmpty(getRequest().getParameter("Code_"))) {
                String code = getRequest().getParameter("Code_");
                String name = getRequest().getParameter("Name_");
                buff.setValue("StartCode_", code);
                buff.setValue("accountName", code + " " + name);
                buff.setValue("EndCode_", code);
                buff.setValue("endAccountName", code + " " + name);
                search.dataRow().copyValues(buff.getRecord());
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("查询年月"), "YM_").dialog(DialogConfig.showYMDialog()).required(true)));
            search.addBlock(style.getCodeName(Lang.as("起始科目"), "StartCode_", DialogConfig.showAccountWindowDialog())
                    .field("StartCode_,accountName").readonly(true));
            search.addBlock(style.getCodeName(Lang.as("结束科目"), "EndCode_", DialogConfig.showAccountWindowDialog())
                    .field("EndCode_,endAccountName").readonly(true));
            // YM_ defaults to the current year-month before loadConfig and readAll, so a submitted
            // or saved period can still replace it.
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());
            search.addBlock(style.getBoolean(Lang.as("包含未过账凭证"), "IsPosting"));
            search.loadConfig(this);
            // 请求参数
            search.readAll(getRequest(), "submit");
            DataRow current = search.dataRow();
            // RowNo_ and classState are copied into the service input only when present, after
            // readAll has filled the row.
            String rowNo = getRequest().getParameter("RowNo_");
            if (!Utils.isEmpty(rowNo)) {
                current.setValue("RowNo_", rowNo);
            }
            String classState = getRequest().getParameter("classState");
            if (!Utils.isEmpty(classState)) {
                current.setValue("classState", classState);
            }
            var svr = FinanceServices.SvrGeneralIedger.search.callLocal(this, current);
            // On failure, the service message is stored in the buffer under msg and the page is
            // returned with no grid, export link or print link.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());

                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            var grid = new DataGrid(jspPage.getContent());
            grid.setPage(new ScrollMutiPage());
            grid.setDataSet(dataOut);
            // 添加dataGrid列
            var sfIt = new StringField(grid, Lang.as("序"), "It_", 2);
            sfIt.setAlign("center");
            var sfCode = new StringField(grid, Lang.as("科目代码"), "Code_", 3);
            sfCode.setAlign("center");
            // Each account code links to FrmSubsidiaryLedger with that row's code and name and the
            // period read from the search row.
            sfCode.createUrl((record, url) -> {
                url.setSite("FrmSubsidiaryLedger");
                url.putParam("YM_", search.dataRow().getString("YM_"));
                url.putParam("Code_", record.getString("Code_"));
                url.putParam("Name_", record.getString("Name_"));
                url.setTarget("FrmSubsidiaryLedger");
            });
            var sfName = new StringField(grid, Lang.as("科目名称"), "Name_", 5);
            sfName.setAlign("center");
            var sfYm = new StringField(grid, Lang.as("期间"), "YM_", 2);
            sfYm.setAlign("center");
            var sfDesc = new StringField(grid, Lang.as("摘要"), "Desc_", 5);
            sfDesc.setAlign("center");
            new DoubleField(grid, Lang.as("借方"), "DrAmount_", 4);
            new DoubleField(grid, Lang.as("贷方"), "CrAmount_", 4);
            var dfDrCr = new StringField(grid, Lang.as("属性"), "DrCr_", 2);
            dfDrCr.setAlign("center");
            new DoubleField(grid, Lang.as("余额"), "Amount_", 4);

            // The export link passes svr.id() and the export key so that export() queues this
            // query's result.
            var section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmGeneralIedger.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            var section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印报表"));
            var url3 = section3.addUrl();
            url3.setName(Lang.as("打印总分类账"));
            // The print link sends the export key as "key"; sendPrint stores it under exportKey.
            url3.setSite("FrmGeneralIedger.sendPrint");
            url3.putParam("service", svr.id());
            url3.putParam("key", svr.getExportKey());
        }
        return jspPage;
    }

    //导出excel
    public IPage export() throws WorkingException {
        // Delegates to ExportExcelQueue with this form's name and the export action name.
        return new ExportExcelQueue(this).export("FrmGeneralIedger", "FrmGeneralIedger.export");
    }

    public IPage sendPrint() {
        // The values are written to the buffer named FrmSendPrint for this user;
        // try-with-resources closes it before the redirect page is built.
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buffer.setValue("printClassName", "TRptGeneralIedger");
            buffer.setValue("lastUrl", "FrmGeneralIedger");
            buffer.setValue("service", getRequest().getParameter("service"));
            buffer.setValue("exportKey", getRequest().getParameter("key"));
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String api) throws Exception {
        // Every API call goes to the default dispatch in CustomForm.
        return super.callDefault(api);
    }
}
