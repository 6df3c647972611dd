/*
 * A web page that shows the account balance summary. execute builds the search form on a per-user
 * buffer, with both months defaulting to the current one and the level to first-level accounts. It
 * reads the request over those defaults, calls the local SvrAccBookAll search and lists opening,
 * period, year-to-date and closing debit and credit amounts. A toolbar link carries the service id
 * and export key to sendPrint, which stores them with the print class in the FrmSendPrint buffer
 * and redirects there.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "科目余额表", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmAccBookAll extends CustomForm {

    /**
     * The account summary of StartYM_..EndYM_ down to the chosen level; its print reads the search
     * kept under the export key.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目余额表"));
        // Keyed by the user code and this form's name, so searches of different users do not share
        // values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccBookAll")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAccBookAll");
            StringField startYM = new StringField(search, Lang.as("起始年月"), "StartYM_");
            startYM.setDialog(DialogConfig.showYMDialog());
            StringField endYM = new StringField(search, Lang.as("结束年月"), "EndYM_");
            endYM.setDialog(DialogConfig.showYMDialog());
            // Set before readAll, so a month from the request or the buffer replaces these
            // defaults; with neither, the report covers the current month only.
            search.current().setValue(startYM.getField(), new FastDate().getYearMonth());
            search.current().setValue(endYM.getField(), new FastDate().getYearMonth());
            CodeNameField startAccCode = new CodeNameField(search, Lang.as("起始科目"), "StartCode_");
            startAccCode.setNameField("accountName");
            startAccCode.setDialog("showAccountWindowDialog");
            CodeNameField endAccCode = new CodeNameField(search, Lang.as("结束科目"), "EndCode_");
            endAccCode.setNameField("endAccountName");
            endAccCode.setDialog("showAccountWindowDialog");
            // The service takes the level as the deepest Level_ shown: 0 for first-level accounts.
            OptionField level = new OptionField(search, Lang.as("科目级次"), "level");
            level.put("0", Lang.as("一级科目")).put("1", Lang.as("二级科目")).put("2", Lang.as("三级科目"))
                    .put("3", Lang.as("四级科目"));
            // Option keys run from 0 to 3, so the deepest choice shows four levels of accounts.
            search.current().setValue(level.getField(), "0");
            // These five flags reach the service as fields of search.current under these names;
            // what each one filters is decided by the service.
            new BooleanField(search, Lang.as("包含未过账凭证"), "IsPosting");
            new BooleanField(search, Lang.as("辅助核算"), "IsObj");
            new BooleanField(search, Lang.as("本期无发生额不显示"), "IsMonth");
            new BooleanField(search, Lang.as("本年无发生额不显示"), "IsYear");
            new BooleanField(search, Lang.as("只显示有余额科目"), "IsAmount");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "submit");
            search.readAll();

            // Runs in-process with the whole search row as input, so every field above is sent,
            // including empty account bounds.
            ServiceSign svr = FinanceServices.SvrAccBookAll.search.callLocal(this, search.current());
            // On failure only the search form and the message are shown; no grid or print link is
            // added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Column widths are relative: names get 8, codes 4 and amounts 5 each; the #,##0.##
            // format shows 1234.5 as 1,234.5 and 1200 as 1,200.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            new StringField(grid, Lang.as("科目代码"), "Code_", 4);
            new StringField(grid, Lang.as("科目名称"), "Name_", 8);
            new DoubleField(grid, Lang.as("期初借方余额"), "InitDrAmount_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("期初贷方余额"), "InitCrAmount_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("本期借方发生"), "DrAmount_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("本期贷方发生"), "CrAmount_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("本年借方累计"), "DrAmount2_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("本年贷方累计"), "CrAmount2_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("期末借方余额"), "EndDrAmount_", 5).setFormat("#,##0.##");
            new DoubleField(grid, Lang.as("期末贷方余额"), "EndCrAmount_", 5).setFormat("#,##0.##");

            // The print link is added only after a successful search, because it needs that call's
            // id and export key.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("打印报表"));
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("打印科目余额表"));
            url.setSite("FrmAccBookAll.sendPrint");
            url.putParam("service", svr.id());
            url.putParam("key", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Hands the print to FrmSendPrint: PrinterTRptAccBookAll runs the search kept under the key again.
     */
    public IPage sendPrint() {
        // Written under this user's FrmSendPrint buffer, which the page redirected to below reads;
        // lastUrl names this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptAccBookAll");
            buff.setValue("lastUrl", "FrmAccBookAll");
            buff.setValue("service", getRequest().getParameter("service"));
            // The key is the one the link got from getExportKey in execute, so the print uses the
            // search the screen showed.
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Requests such as FrmAccBookAll.sendPrint are dispatched by funcId through the default
        // handler.
        return super.callDefault(funcId);
    }
}
