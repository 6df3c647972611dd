/*
 * Builds the edit page for one paid or received document: the head form, the body lines, the page
 * script, the footer buttons, the link menu, the total and the print link. The owner supplies the
 * document type (getTB), field labels and the form name that each generated URL is built from. The
 * document status decides what is editable. Only TBStatusEnum.未生效 gets writable body fields, the
 * add and row-action links, and the complaint import for RB. On phones the body is drawn as card
 * blocks under the shared document component instead of as table columns.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnablePaymentAccount;
import site.diteng.common.admin.services.options.corp.EnableReceivableAccount;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;

@LastModified(name="张三",date="2024-03-18")
public class TFrmPaid_modify_document extends CustomModifyDocument {
    /**
     * Gives the document type, labels, form name, menu name and client that every override below
     * reads.
     */
    private TFrmPaid owner;
    /**
     * Parent for the phone card chunk built in initBodyFields; nothing else here uses it.
     */
    private UIComponent document;

    public TFrmPaid_modify_document(TFrmPaid owner, UICustomPage self, UIComponent document) {
        super(owner, self);
        this.owner = owner;
        this.document = document;
    }

    @Override
    public void initHeadFields(UIFormHorizontal form) {
        // TB_ is hidden but given the current row's value, so the type goes back with the form.
        new StringField(form, Lang.as("单别"), "TB_").setValue(form.current().getString("TB_")).setHidden(true);
        // Hidden so Status_ is still in the row that initScript reads through form.current().
        new StringField(form, "Status_", "Status_").setHidden(true);
        new StringField(form, Lang.as("单据编号"), "TBNo_").setReadonly(true);
        // The pattern takes digits in 4-2-2 groups split by hyphens, matching the placeholder.
        new DateField(form, owner.getDateLabel(), "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());

        CodeNameField fdSale = new CodeNameField(form, owner.getSaleLabel(), "SalesCode_");
        fdSale.setNameField("SellsName_").setReadonly(true).setDialog(DialogConfig.showUserDialog());

        // col1 is made before the type test because its dialog depends on TB; the RA/RB branch may
        // also give it no dialog.
        CodeNameField col1 = new CodeNameField(form, owner.getObjLabel(), "DeptCode_").setNameField("DeptName");
        col1.setReadonly(true);
        if (TBType.RA.name().equals(owner.getTB()) || TBType.RB.name().equals(owner.getTB())) {
            VipField col2 = null;
            // When IsBE_ is true, the member label becomes a link to TFrmPaid<TB>.searchVipInfo,
            // such as TFrmPaidRA.searchVipInfo, and DeptCode_ gets no dialog; otherwise DeptCode_
            // uses the customer dialog.
            if (dataOut().head().getBoolean("IsBE_"))
                col2 = new VipField(form, "<a href=\"TFrmPaid" + owner.getTB() + ".searchVipInfo\">" + Lang.as("变更会员") + "</a>", "CardNo_", "CardName_");
            else {
                col2 = new VipField(form, Lang.as("会员简称"), "CardNo_", "CardName_");
                col1.setDialog(DialogConfig.showCusDialog(), "true");
            }
            col2.setReadonly(true);
            // Shows IsBE_ read-only by mapping the strings "false" and "true" to the wholesale and
            // retail labels.
            new OptionField(form, Lang.as("销售类别"), "IsBE_").put("false", Lang.as("批发")).put("true", Lang.as("零售")).setReadonly(true);
        }
        // EA, EB, OA and OB pick DeptCode_ through the customer dialog. Every other type except
        // RA and RB reaches the supplier dialog here.
        else if (TBType.EA.name().equals(owner.getTB()) || TBType.EB.name().equals(owner.getTB()) || TBType.OA.name().equals(owner.getTB()) || TBType.OB.name().equals(owner.getTB()))
            col1.setDialog(DialogConfig.showCusDialog(), "true");
        else
            col1.setDialog(DialogConfig.showSupDialog());
        new StringField(form, Lang.as("备注"), "Remark_");
        new DoubleField(form, Lang.as("总金额"), "OriAmount_").setReadonly(true);
        new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
        // The account code is read-only, but its dialog is still set to showAccountEditDialog.
        new CodeNameField(form, Lang.as("会计科目"), "AccCode_").setNameField("AccName_").setReadonly(true).setDialog("showAccountEditDialog");
        new StringField(form, Lang.as("管理编号"), "ManageNo_");
        new StringField(form, Lang.as("对账单号"), "BillNo_").setReadonly(true);
        new BooleanField(form, Lang.as("是否进入总账"), "IsCreateAcc_");
        new StringField(form, Lang.as("更新人员"), "UpdateName_").setReadonly(true);
        new StringField(form, Lang.as("建档人员"), "AppName_").setReadonly(true);
    }

    /**
     * Builds the body in one of two layouts and always returns null, whatever fdDelete is passed
     * in.
     */
    @Override
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        // The chunk is bound to the grid's current DataSet before the grid gets an empty one
        // below, so only the cards show the rows.
        if (owner.getClient().isPhone()) {
            // 为表格赋值
            DataSet dataOut = grid.dataSet();
            VuiChunk chunk = new VuiChunk(document);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
            VuiBlock310101 block = new VuiBlock310101(chunk);
            block.slot0(chunkStyle.getIt());
            // The amount supplier reads OriAmount_ from dataOut's current record each time it is
            // called, not once here.
            block.slot1(chunkStyle2.getCustomRowString(Lang.as("金额"), "OriAmount_", () -> "" + dataOut.getDouble("OriAmount_", -2)));
            // Only a document in the 未生效 status gets the delete and content links on each card.
            if (status == TBStatusEnum.未生效.ordinal()) {
                block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(owner.getTFormName() + ".modifyBody");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite(String.format("javascript:deleteAlter('%s.deleteBody',%s)", owner.getTFormName(), dataOut.getInt("It_")));
                    // The delete link comes first with a right margin, then the content link to
                    // modifyBody for the same tbNo and line.
                    String html = String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">%s</a><a href=\"%s\">%s</a>",
                            url1.getUrl(),
                            Lang.as("删除"),
                            url.getUrl(), Lang.as("内容"));
                    return html;
                }));
            }
            VuiBlock1101 block1 = new VuiBlock1101(chunk);
            block1.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
            VuiBlock1101 block2 = new VuiBlock1101(chunk);
            block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            // Swapping in an empty DataSet leaves the grid with no rows of its own on phones.
            grid.setDataSet(new DataSet());
        } else {
            // Desktop layout: the last argument of each field is its column width, and width 0 is
            // used for the code columns.
            new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
            AbstractField col1 = new StringField(grid, Lang.as("摘要"), "Subject_", 20);
            col1.setReadonly(status != TBStatusEnum.未生效.ordinal());

            DoubleField col2 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            // Editing an amount calls onGridEdit() in the page script.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效.ordinal());

            // The account code column has width 0 and an empty short name; clicking the account
            // name column fills it through selectAccDialog.
            StringField accCode = new StringField(grid, Lang.as("科目代码"), "AccCode_", 0);
            accCode.setReadonly(status != TBStatusEnum.未生效.ordinal());
            accCode.setShortName("");
            StringField accName = new StringField(grid, Lang.as("科目名称"), "AccName_", 6);
            accName.setReadonly(status != TBStatusEnum.未生效.ordinal());

            StringField objCode = new StringField(grid, Lang.as("辅助代码"), "ObjCode_", 0);
            objCode.setReadonly(status != TBStatusEnum.未生效.ordinal());
            objCode.setShortName("");
            StringField objName = new StringField(grid, Lang.as("辅助核算"), "ObjName_", 6);

            // Clicking the auxiliary name opens selectObjDialog with the field name of the
            // auxiliary code column.
            objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
            objName.setReadonly(status != TBStatusEnum.未生效.ordinal());
            // Gives "ObjCode_,ObjName_" to the account dialog as a comma-joined list of the
            // auxiliary field names.
            String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
            accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
            StringField DrCr = new StringField(grid, Lang.as("方向"), "DrCr_", 4);
            // Outside 未生效 the direction is printed as text. In 未生效 it becomes an input such as id
            // DrCr_2 for record 2, whose data_code_ holds that row's AccCode_.
            DrCr.createText((record, html) -> {
                if (status != TBStatusEnum.未生效.ordinal()) {
                    html.print("%s", record.getString("DrCr_"));
                } else {
                    html.print("<input");
                    html.print(" id='DrCr_%s'", record.dataSet().recNo());
                    html.print(" value='%s' data_code_='%s'", record.getString("DrCr_"), record.getString("AccCode_"));
                    html.print(" style='border: 1px solid #dcdcdc;'");
                    html.print(" type='text' name='DrCr_' autocomplete='off'");
                    html.print(">");
                }
            });

            AbstractField col3 = new StringField(grid, Lang.as("备注"), "Remark_", 5);
            col3.setReadonly(status != TBStatusEnum.未生效.ordinal());
            // Made with no owner and added to the grid only in 未生效, after fdDelete; in other
            // statuses it is never attached.
            OperaField opera = new OperaField(null);
            if (status == TBStatusEnum.未生效.ordinal()) {
                grid.addComponent(fdDelete);
                grid.addComponent(opera);
                opera.setWidth(3);
                opera.setField("fdDelete");
                opera.setValue(Lang.as("内容"));
                opera.setShortName("");
                // Each row's content link goes to <form>.modifyBody with that row's TBNo_ and It_.
                opera.createUrl((record, url) -> {
                    url.setSite(owner.getTFormName() + ".modifyBody");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
            }
        }
        return null;
    }

    @Override
    public void initScript(UIFormHorizontal form) {
        // Status comes from the head row's hidden Status_ field and is passed to page_main.
        int status = form.current().getInt("Status_");
        jspPage.addScriptFile("js/arap/TFrmPaid_modify-2.js");
        jspPage.addScriptCode((HtmlWriter html) -> {
            html.print("page_main(%s);", status);
            html.print("trPosition();");
            // initTran gets the autosave value that TranAutoSave reads for this page.
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
            // In the browser, copies each row's AccCode_ input value into the data_code_ attribute
            // of its AccName_ input when the code is set, as the DrCr_ input already gets on the
            // server.
            html.println("   $('tr').each((i,e)=>{\n" +
                    "      let AccCodeinput = $(e).find('input[name=\"AccCode_\"]');\n" +
                    "      let AccNameinput = $(e).find('input[name=\"AccName_\"]');\n" +
                    "      if(AccCodeinput?.attr('value'))\n" +
                    "      AccNameinput?.attr('data_code_',AccCodeinput?.attr('value'));\n" +
                    "    });\n");
        });
    }

    @Override
    public void initBottom(UIFooter footer, Integer status, DataSet dataOut) {
        // Only a document in 未生效 gets the add button, which calls append() in the page.
        if (status == TBStatusEnum.未生效.ordinal()) {
            footer.addButton(Lang.as("增加"), "javascript:append()");
        }
        // flowIt and tbNo are read from the request on every call but are used only for the
        // signed-off status.
        String flowIt = this.getRequest().getParameter("flowIt");
        String tbNo = this.getRequest().getParameter("tbNo");

        if (status == TBStatusEnum.已送签.ordinal()) {
            // The workflow button checks through TFrmPaid<TB>.check, such as TFrmPaidRB.check.
            WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null,
                    String.format("TFrmPaid%s.check", owner.getTB()));
        }
    }

    @Override
    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
        // Help is looked up under the form name plus ".modify".
        PageHelp.get(toolbar, owner.getTFormName() + ".modify");
    }

    @Override
    public void initDataTotal(UISheetLine section, DataSet dataOut) {
        // Shows the head OriAmount_ under the id totalAmount, not a sum of the lines made here.
        new StrongItem(section).setName(Lang.as("金额汇总")).setValue(dataOut.head().getDouble("OriAmount_")).setId("totalAmount");
    }

    @Override
    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
        UISheetUrl section = new UISheetUrl(toolbar);

        TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
        // A substring test, so RA or RB gets the receipt list and receivable account option; other
        // types get the payment ones.
        if ("RA,RB".contains(owner.getTB())) {
            section.addUrl().setName(Lang.as("收款单")).setSite("TFrmPaidAR");
            section.addUrl().setName(Lang.as("收款科目设置"))
                    .setSite("TFrmVineOptions.modify")
                    .putParam("code", EnableReceivableAccount.class.getSimpleName());
        } else {
            section.addUrl().setName(Lang.as("付款单")).setSite("TFrmPaidAP");
            section.addUrl().setName(Lang.as("付款科目设置"))
                    .setSite("TFrmVineOptions.modify")
                    .putParam("code", EnablePaymentAccount.class.getSimpleName());
        }

        // The sign-off history link is shown only in the 已送签 status and passes the document
        // number, menu name and type.
        if (status == TBStatusEnum.已送签) {
            section.addUrl()
                    .setName(Lang.as("查看签核记录"))
                    .setSite(String.format("javascript:showFlowRecord('%s', '%s', '%s')",
                            dataOut.head().getString("TBNo_"), owner.getMenuName(), owner.getTB()));
        }

        // Every status except 已作废 gets the attachment link, which carries the status as its
        // ordinal.
        if (status != TBStatusEnum.已作废)
            section.addUrl().setName(Lang.as("夹带附档")).setSite(String.format("TFrmPaid%s.uploadFile",
                    owner.getTB())).putParam("tbNo", dataOut.head().getString("TBNo_"))
                    .putParam("status", String.valueOf(status.ordinal()));
        // The voucher links need the effective status and execute rights on acc.data.input.
        var ps = new PassportRecord(owner, "acc.data.input");
        if (status == TBStatusEnum.已生效 && ps.isExecute()) {
            var accNo = dataOut.head().getString("ToAccNo_");
            // With no ToAccNo_, the link is the source-records URL for this document over a range
            // of one day, TBDate_ to TBDate_.
            if (Utils.isEmpty(accNo)) {
                var tbDate = dataOut.head().getFastDate("TBDate_");
                var url = FinanceTools2.FrmSourceRecordsUrl(owner.getTB(),
                        dataOut.head().getString("TBNo_"), tbDate, tbDate);
                section.addUrl(url);
            } else {
                var url = section.addUrl();
                url.setName(Lang.as("查看会计凭证"));
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", String.format("%s-1", accNo));
                url.setTarget("TFrmAccBook.modify");
            }
        }

        // Only an RB document in 未生效 can import from complaints, filtered by its DeptCode_ as
        // cusCode.
        if (status == TBStatusEnum.未生效
                && TBType.RB.name().equals(owner.getTB())) {
            var url = section.addUrl();
            url.setName(Lang.as("从客诉单导入"));
            url.setSite("TFrmPaidRB.importKS");
            url.putParam("cusCode", dataOut.head().getString("DeptCode_"));
        }
    }

    @Override
    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    @Override
    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        UrlRecord url = section.addUrl();
        url.setName(Lang.as("打印报表"));
        // The site takes TB_ from the head, so TB_ RA gives TFrmPaidRA.sendPrint.
        url.setSite("TFrmPaid%s.sendPrint", head.getString("TB_"));
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("tb", head.getString("TB_"));
        url.putParam("status", head.getString("Status_"));
        // The print request names the fixed export class TExportPaidFY and report class TRptPaidFY
        // whatever the type is.
        url.putParam("class", "TExportPaidFY");
        url.putParam("printClassName", "TRptPaidFY");
    }

    @Override
    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }
}
