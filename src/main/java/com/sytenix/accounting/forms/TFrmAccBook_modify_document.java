/*
 * Builds the edit page for one accounting voucher by filling in the callbacks of
 * CustomModifyDocument: head fields, the body grid, page scripts, footer and toolbar items, debit
 * and credit totals, a link to the source document, and print and copy/paste links. The voucher's
 * Status_ ordinal drives editing. Only while it equals TBStatusEnum.未生效 are amount, summary and
 * remark cells writable, the row operation column shown, and the add button offered; the paste
 * link also needs a stored ticket. Most callbacks read the head or rows of the DataSet they
 * receive.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;

public class TFrmAccBook_modify_document extends CustomModifyDocument {

    /**
     * The same page passed to the parent constructor, kept as a UIPage so initScript can register
     * a script file and inline code on it.
     */
    private UIPage jspPage;

    public TFrmAccBook_modify_document(AbstractForm page, UICustomPage jspPage,
            UIComponent document) {
        super(page, jspPage);
        this.jspPage = jspPage;
    }

    @Override
    public void initHeadFields(UIFormHorizontal searchPart) {
        // The voucher number is read-only here; the date field accepts only a yyyy-MM-dd shaped
        // string and opens a date picker.
        new StringField(searchPart, Lang.as("凭证单号"), "TBNo_").setReadonly(true);
        new StringField(searchPart, Lang.as("序"), "It_");
        new DateField(searchPart, Lang.as("凭证日期"), "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        // AccType_ holds the code strings 0 to 3, each shown as a localized voucher kind.
        OptionField options = new OptionField(searchPart, Lang.as("会计类别"), "AccType_");
        options.put("0", Lang.as("收款凭证"));
        options.put("1", Lang.as("付款凭证"));
        options.put("2", Lang.as("记账凭证"));
        options.put("3", Lang.as("损益结转凭证"));
        new StringField(searchPart, Lang.as("摘要"), "Desc_");
        new StringField(searchPart, Lang.as("备注"), "Remark_");
        new UserField(searchPart, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(searchPart, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
    }

    @Override
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fieldOpe) {
        AbstractField fdIt_ = new StringField(grid, Lang.as("序"), "It_", 2);
        AbstractField fdAccCode_ = new StringField(grid, Lang.as("会计科目"), "AccCode_", 4);
        AbstractField fdName_ = new StringField(grid, Lang.as("科目名称"), "Name_", 8);
        BooleanField fdDrCr_ = new BooleanField(grid, Lang.as("借贷属性"), "DrCr_", 4);
        fdDrCr_.setBooleanText(Lang.as("贷"), Lang.as("借"));
        DoubleField fdAmount = new DoubleField(grid, Lang.as("发生额"), "Amount_", 3);
        // Each amount edit calls the page function onGridEdit().
        fdAmount.getEditor().setOnUpdate("onGridEdit()");
        // Amount, summary and remark are writable only for a 未生效 voucher; any other status ordinal
        // locks them, and the operation column fieldOpe is attached only in that same state.
        fdAmount.setReadonly(status != TBStatusEnum.未生效.ordinal());
        StringField fdDesc_ = new StringField(grid, Lang.as("摘要"), "Desc_", 10);
        fdDesc_.setReadonly(status != TBStatusEnum.未生效.ordinal());
        StringField fdRemark = new StringField(grid, Lang.as("备注"), "Remark_", 10);
        fdRemark.setReadonly(status != TBStatusEnum.未生效.ordinal());
        if (status == TBStatusEnum.未生效.ordinal()) {
            grid.addComponent(fieldOpe);
        }

        // On a phone the fields are regrouped into stacked lines: sequence and name first, with
        // the operation column for drafts, then account code with debit/credit, amount, summary
        // and remark, each on a table-styled line.
        if (form.getClient().isPhone()) {
            PhoneLine line1 = grid.addLine();
            PhoneLine lineItem = line1.addItem(fdIt_, fdName_);
            if (status == TBStatusEnum.未生效.ordinal()) {
                lineItem.addItem(fieldOpe);
            }
            grid.addLine().addItem(fdAccCode_, fdDrCr_).setTable(true);
            grid.addLine().addItem(fdAmount).setTable(true);
            grid.addLine().addItem(fdDesc_).setTable(true);
            grid.addLine().addItem(fdRemark).setTable(true);
        }

        // Always returns null, so the caller gets no operation field back.
        return null;
    }

    @Override
    public void initScript(UIFormHorizontal searchPart) {
        // Status_ comes from the head row bound to the form and is passed to page_main, so the
        // page script knows the voucher state.
        int status = searchPart.current().getInt("Status_");

        jspPage.addScriptFile("js/ledger/ac/TFrmAccBook_modify.js");
        jspPage.addScriptCode(html -> {
            // 初始化函数
            html.println("page_main(%s);", status);

            // After page_main, the script runs trCheck and trPosition, then initTran with the
            // value TranAutoSave.getSecond returns for this form.
            html.println("trCheck();");
            html.println("trPosition();");

            // 导入Tran保存数据
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });
    }

    @Override
    public void initBottom(UIFooter footer, Integer status, DataSet dataIn) {
        // The add button, which posts to TFrmAccBook.appendBody, appears only for 未生效 vouchers.
        if (status == TBStatusEnum.未生效.ordinal()) {
            footer.addButton(Lang.as("增加"), "TFrmAccBook.appendBody");
        }
    }

    @Override
    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
        PageHelp.get(toolbar, "TFrmAccBook.modify");
    }

    @Override
    public void initDataTotal(UISheetLine line, DataSet dataOut) {
        double drSum = 0.00;
        double crSum = 0.00;
        // Rows with DrCr_ true add to drSum and the others to crSum; rows (true, 100), (false, 60)
        // and (true, 40) give drSum 140 and crSum 60.
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("DrCr_")) {
                drSum = drSum + dataOut.getDouble("Amount_");
            } else {
                crSum = crSum + dataOut.getDouble("Amount_");
            }
        }
        // crSum is shown under the 借方 label with id totalCR, and drSum under the 贷方 label with id
        // totalDR.
        new StrongItem(line).setName(Lang.as("借方汇总")).setValue(crSum).setId("totalCR");
        new StrongItem(line).setName(Lang.as("贷方汇总")).setValue(drSum).setId("totalDR");
    }

    @Override
    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
        var tbNo = dataOut.head().getString("TBNo_");
        // tb is the two characters Utils.copy takes from the voucher number starting at position
        // 1, and it picks the source document page.
        var tb = Utils.copy(tbNo, 1, 2);
        // Vouchers whose prefix is AC get no source link; other prefixes are mapped through
        // TBType.
        if (!TBType.AC.name().equals(tb)) {
            String site = null;
            switch (TBType.of(tb)) {
            case BC:
            case BE:
            case AG:
            case AI:
            case BG:
            case AE:
            case AL:
            case AB: {
                // For example, prefix BC gives TFrmTranBC.modify with the full voucher number as
                // tbNo.
                site = String.format("TFrmTran%s.modify?tbNo=%s", tb, tbNo);
                break;
            }
            case AA: {
                // AA documents open on the AB page, not on a page named after AA.
                site = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
                break;
            }
            case AR:
            case AP:
            case PA:
            case PB:
            case RA:
            case RB:
            case FY:
            case BM: {
                // These types open the TFrmPaid page named with the prefix, such as
                // TFrmPaidAR.modify.
                site = String.format("TFrmPaid%s.modify?tbNo=%s", tb, tbNo);
                break;
            }
            // For any other type, site stays null and no link is added.
            default:
                break;
            }
            if (site != null) {
                var linkRecord = new UISheetUrl(toolbar);
                var link = linkRecord.addUrl();
                // The source document link opens in a new browser tab.
                link.setName(Lang.as("查看单据明细")).setSite(site).setTarget("_blank");
            }

        }

    }

    @Override
    public void initExportFile(UISheetExportUrl sheetUrl, DataRow master, String sheetId,
            ExportFile export) {
    }

    @Override
    public void initPrintReport(UISheetUrl sheetUrl, DataRow master, String sheetId,
            ExportFile export) {

        UrlRecord aclk = sheetUrl.addUrl();
        aclk.setName(Lang.as("打印会计凭证"));
        aclk.setSite("TFrmAccBook.sendPrint");
        aclk.putParam("service", export.getService());
        aclk.putParam("key", export.getKey());
        // The tbNo sent to the print page joins voucher number and sequence with a hyphen: number
        // X with It_ 2 gives X-2; It_ is also sent on its own.
        aclk.putParam("tbNo", master.getString("TBNo_") + "-" + master.getString("It_"));
        aclk.putParam("it", master.getString("It_"));
        aclk.putParam("tb", master.getString("TB_"));
        aclk.putParam("final", master.getString("Final_"));
        aclk.putParam("class", "TExportAccBook");
        aclk.putParam("printClassName", "TRptAccBooks");

        // 复制票据
        CredentialTicket ticket = TicketFactory.create(TBType.AC.name());
        // ticket names this voucher under type AC; tickLocal is whatever ticket was stored earlier
        // for this form.
        CredentialTicket tickLocal = TicketFactory.load(this);
        ticket.setTBNo(sheetId);
        // When the stored ticket equals this voucher's ticket, neither copy nor paste is offered;
        // a null tickLocal is unequal under the equals contract, so copy still appears.
        if (!ticket.equals(tickLocal)) {
            UrlRecord memoryTicketCopy = sheetUrl.addUrl();
            memoryTicketCopy.setName(Lang.as("复制"));
            memoryTicketCopy
                    .setSite(String.format("javascript:saveTicket('%s','%s')", ticket.getTB(), sheetId));
            if (master.getInt("Status_") == TBStatusEnum.未生效.ordinal() && tickLocal != null) {
                // 当前凭证未生效且已有复制的票据时，才展示粘贴功能
                UrlRecord memoryTicketPaste = sheetUrl.addUrl();
                memoryTicketPaste.setName(Lang.as("粘贴"));
                // The paste URL comes from the stored ticket and targets TFrmAccBook.modify for
                // the current sheetId.
                memoryTicketPaste.setSite(tickLocal.getPasteUrl("TFrmAccBook.modify", sheetId));
            }
        }
    }

    @Override
    public void updateBuffer(MemoryBuffer buffer, DataSet dataOut) {

    }
}
