/*
 * A web page that lists the ledger lines of a range of accounts for one accounting item.
 * Subclasses change the title, field prefix, kind field and service through the four protected
 * hooks. execute first copies a drill-down link's values into the page's buffer, so the form opens
 * on the linked account. It then lists lines only when a link, the search button or a page number
 * asks, calling the hooked service with the search row. addVoucherColumns is static so the same
 * voucher columns can be added to other grids.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * 项目科目明细账: the drill-down of FrmItemBookAll. Its link passes the account (Code_, Name_), IsPosting
 * and buffKey, the buffer of FrmItemBookAll, whose item and months the ledger takes over.
 */
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmItemSubsidiaryLedger extends CustomForm {

    /** The ledger's title; the object twin FrmObjSubsidiaryLedger gives its own, its fields and its service. */
    protected String title() {
        return Lang.as("项目科目明细账");
    }

    /** The prefix of the search's code and name fields: Item (ItemCode_, ItemName_). */
    protected String kind() {
        return "Item";
    }

    /**
     * The one search field that differs between kinds; its code and name fields must be kind() +
     * Code_ and kind() + Name_, the same names copied from the balance page's buffer.
     */
    protected void addKindField(UIFormHorizontal search) {
        CodeNameField itemCode = new CodeNameField(search, Lang.as("项目名称"), "ItemCode_");
        itemCode.setNameField("ItemName_");
        itemCode.setDialog(DialogConfig.accountingItemDialog());
    }

    /**
     * Called once per listing, with search.current as the input row.
     */
    protected ServiceSign ledger() {
        return FinanceServices.SvrItemSubsidiaryLedger.search;
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(title());
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(title());
        // Keyed by getId, so the item and object ledgers keep separate searches.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(getId());
            String code = getRequest().getParameter("Code_");
            String buffKey = getRequest().getParameter("buffKey");
            // Only a drill-down link carries Code_; a plain visit or a submit of this form leaves
            // the buffer as it is.
            if (!Utils.isEmpty(code)) {
                // Values written into the buffer record here are what the search fields then show,
                // because the form was created on this buffer.
                DataRow dataBuff = buff.getRecord();
                if (!Utils.isEmpty(buffKey)) {
                    try (MemoryBuffer bookBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
                        for (String field : new String[] { kind() + "Code_", kind() + "Name_", "StartYM_", "EndYM_" }) {
                            // Empty fields of the balance page are skipped, so they do not clear
                            // what this ledger's own buffer holds.
                            if (!Utils.isEmpty(bookBuff.getString(field)))
                                dataBuff.setValue(field, bookBuff.getString(field));
                        }
                    }
                }
                dataBuff.setValue("IsPosting", getRequest().getParameter("IsPosting"));
                // Start and end account are both the link's code, so the ledger covers exactly
                // that account; e.g. Code_ 1002 with Name_ Bank gives 1002 to 1002, shown as "1002
                // Bank".
                dataBuff.setValue("StartCode_", code);
                dataBuff.setValue("EndCode_", code);
                dataBuff.setValue("accountName", code + " " + getRequest().getParameter("Name_"));
                dataBuff.setValue("endAccountName", code + " " + getRequest().getParameter("Name_"));
            }
            addKindField(search);
            StringField startYM = new StringField(search, Lang.as("起始年月"), "StartYM_");
            startYM.setDialog(DialogConfig.showYMDialog());
            StringField endYM = new StringField(search, Lang.as("结束年月"), "EndYM_");
            endYM.setDialog(DialogConfig.showYMDialog());
            // The current month stands until a search (here or on the balance page) keeps another.
            search.current().setValue(startYM.getField(), new FastDate().getYearMonth());
            search.current().setValue(endYM.getField(), new FastDate().getYearMonth());
            CodeNameField startAccCode = new CodeNameField(search, Lang.as("起始科目"), "StartCode_");
            startAccCode.setNameField("accountName");
            startAccCode.setDialog("showAccountWindowDialog");
            CodeNameField endAccCode = new CodeNameField(search, Lang.as("结束科目"), "EndCode_");
            endAccCode.setNameField("endAccountName");
            endAccCode.setDialog("showAccountWindowDialog");
            new BooleanField(search, Lang.as("包含未过账凭证"), "IsPosting");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "submit");
            search.readAll();

            // The ledger is listed when the drill-down link, the search button or a page flip asks.
            if (Utils.isEmpty(code) && Utils.isEmpty(getRequest().getParameter("submit"))
                    && Utils.isEmpty(getRequest().getParameter("pageno")))
                return jspPage;
            // The service's rows are listed as they come; the page does no totalling or balance
            // arithmetic.
            ServiceSign svr = ledger().callLocal(this, search.current());
            // On failure the form stays filled, with the service message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("日期"), "TBDate_", 4);
            new StringField(grid, Lang.as("科目代码"), "Code_", 4);
            new StringField(grid, Lang.as("科目名称"), "CodeName_", 8);
            addVoucherColumns(grid);
        }
        return jspPage;
    }

    /**
     * The columns of a ledger line from its voucher on: the voucher number, linked to the voucher page,
     * summary, debit, credit, direction and balance. TWebAccDocuments lists the same lines of one account.
     */
    static void addVoucherColumns(DataGrid grid) {
        // The voucher link sends tbNo as the number plus "-1", e.g. TBNo_ AB001 opens AB001-1, and
        // reuses one named window for every voucher opened.
        StringField voucherNo = new StringField(grid, Lang.as("凭证单号"), "TBNo_", 4);
        voucherNo.setAlign("center");
        voucherNo.createUrl((record, url) -> {
            url.setSite("TFrmAccBook.modify");
            url.putParam("tbNo", record.getString("TBNo_") + "-1");
            url.setTarget("TFrmAccBook.modify");
        });
        new StringField(grid, Lang.as("摘要"), "Desc_", 8);
        new DoubleField(grid, Lang.as("借方"), "DrAmount_", 4);
        new DoubleField(grid, Lang.as("贷方"), "CrAmount_", 4);
        new StringField(grid, Lang.as("方向"), "DrCr_", 2);
        // The balance and its direction are taken from the service's Amount_ and DrCr_ columns,
        // not computed here.
        new DoubleField(grid, Lang.as("余额"), "Amount_", 4);
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Requests for this form are dispatched by funcId through the default handler.
        return super.callDefault(funcId);
    }
}
