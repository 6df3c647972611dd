/*
 * Shows one customer's monthly receivable statement and handles replies to it, using the
 * year-month, customer code and owning corp number kept in a per-user memory buffer named after
 * this form. execute compares that corp number with the logged-in corp. The page becomes either
 * the owner's view or the customer's view, and each SvrCusARBill service is called locally or
 * remotely through RemoteToken to match. replyMessage, sendBill and decisive read the same buffer,
 * call one service each, store a result text under "msg" and redirect. execute then shows that
 * text once and clears it. The attachment and export actions hand off to FrmUploadAnnex and
 * ExportExcelQueue under this form's id.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.ar.entity.CusARBillEntity.ReplyStatusEnum;
import site.diteng.common.ar.entity.CusARBillEntity.ReplyTypeEnum;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance of this form on every bean lookup, so no
 * instance is shared between lookups.
 */
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-27")
public class FrmARCashApplyDetail extends AbstractForm {

    /**
     * Builds the whole page from two service calls: download gives the statement head and summary
     * rows, and downloadBCDetails gives the shipment lines. In between, it picks footer buttons
     * from the reply status and builds the reply form, the read-only header form, both grids, the
     * attachment entry and any pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对账单"));
        this.setName(Lang.as("对账单"));
        // jSignature is the public signature-capture script; only the customer branch below adds
        // the "signature" box and "clear" button that go with it.
        jspPage.addScriptFile("js/arap/ar/FrmARCashApplyDetail.js");
        jspPage.addCssFile("css/FrmARCashApplyDetail.css");
        if (this.getClient().isPhone()) {
            jspPage.addCssFile("css/FrmARCashApplyDetail_phone.css");
        }
        jspPage.addScriptFile("js/jSignature/jSignature.min.js");
        // 创建功能条
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看客户每月的应收账款对账单"));

        // The same user-and-form buffer is reopened by replyMessage, sendBill and decisive, so the
        // keys read here must stay in step with theirs. The finally block closes it on every exit,
        // including the early returns.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApplyDetail");
        try {
            String corpNo = jspPage.getValue(buff, "corpNo");
            String ym = jspPage.getValue(buff, "ym");
            String cusCode = jspPage.getValue(buff, "cusCode");
            // corpNo must be non-null, since equals is called on it. If the buffer holds another
            // corp's number, the viewer is treated as that corp's customer and every later service
            // call goes remote to corpNo. If it holds the current corp, everything runs locally.
            boolean isCus = !corpNo.equals(this.getCorpNo());
            // Hands the view mode to the page script as a literal true or false argument.
            jspPage.addScriptCode(html -> html.println("page_main1(%s);", isCus));
            ServiceSign svr;
            // footer
            UIFooter footer = jspPage.getFooter();
            if (!isCus) {
                header.addLeftMenu("FrmCusARBill", Lang.as("客户应收账款对账单"));
                svr = FinanceServices.SvrCusARBill.download.callLocal(this,
                        DataRow.of("ym_", ym, "cus_code_", cusCode));
            } else {
                svr = FinanceServices.SvrCusARBill.download.callRemote(new RemoteToken(this, corpNo),
                        DataRow.of("ym_", ym, "cus_code_", cusCode));
            }
            // On failure the message is shown on an otherwise empty page; nothing below is built.
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;

            DataSet dataOut = svr.dataOut();
            // The head holds single-value fields such as sign_, reply_status_, TotalAmount and
            // ShortName_. The body rows feed the summary grid, so eof here means no body rows came
            // back.
            DataRow row = dataOut.head();
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("未查询到当前客户的对账记录，请重新进入此页面"));
                return jspPage;
            }
            // Only the owning corp gets a footer button. Send appears only while neither the
            // customer signature nor the business signature is present. Reject appears only when
            // one exists and the status is 业务代签 or 主管审核. Any other status shows no button.
            if (!isCus) {
                if (Utils.isEmpty(row.getString("sign_")) && Utils.isEmpty(row.getString("business_sign_"))) {
                    footer.addButton(Lang.as("寄送"), "FrmARCashApplyDetail.sendBill");
                } else if (row.getEnum("reply_status_", ReplyStatusEnum.class) == ReplyStatusEnum.业务代签
                        || row.getEnum("reply_status_", ReplyStatusEnum.class) == ReplyStatusEnum.主管审核) {
                    // 主管审核过，业务代签过，均可拒绝
                    footer.addButton(Lang.as("拒绝"), "FrmARCashApplyDetail.decisive");
                }
            }

            // This form posts to replyMessage. The three hidden signature fields start empty, and
            // replyMessage reads them back as request parameters. total_amount_ carries the head's
            // TotalAmount so the reply amount can be checked without reloading the statement.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("form2");
            search.setAction("FrmARCashApplyDetail.replyMessage");
            search.addHidden("Signature_", "");
            search.addHidden("Business_sign_", "");
            search.addHidden("Acc_sign_", "");
            search.addHidden("total_amount_", row.getString("TotalAmount"));
            search.setSearchTitle(Lang.as("回复内容"));
            StringField fdType;
            StringField fdDate;
            DoubleField fdAmount;
            StringField fdMsg;
            // Starts read-only and is cleared only when the stored reply type is neither empty nor
            // "0". So an empty type or "0" keeps the amount locked, and "1" unlocks it for the
            // customer.
            boolean isReadonly = true;
            if (isCus) {
                OptionField fdType1 = new OptionField(search, Lang.as("回复类型"), "reply_type_");
                fdType1.put("0", Lang.as("本期账款核对正确"));
                fdType1.put("1", Lang.as("本期账款核对有误"));
                search.current().setValue("reply_type_", row.getString("reply_type_"));
                String type = search.current().getString("reply_type_");
                isReadonly = Utils.isEmpty(type) || "0".equals(type);
            } else {
                // The owning corp gets the editable two-option list while the status is 未回复, 业务代签
                // or 主管审核. For any other status the reply type is shown as plain text.
                if (row.getEnum("reply_status_", ReplyStatusEnum.class) == ReplyStatusEnum.未回复
                        || (!isCus && (row.getEnum("reply_status_", ReplyStatusEnum.class) == ReplyStatusEnum.业务代签
                                || row.getEnum("reply_status_", ReplyStatusEnum.class) == ReplyStatusEnum.主管审核))) {
                    OptionField fdType2 = new OptionField(search, Lang.as("回复类型"), "reply_type_");
                    fdType2.put("0", Lang.as("本期账款核对正确"));
                    fdType2.put("1", Lang.as("本期账款核对有误"));
                    search.current().setValue("reply_type_", row.getString("reply_type_"));
                    String type = search.current().getString("reply_type_");
                    isReadonly = Utils.isEmpty(type) || "0".equals(type);
                } else {
                    fdType = new StringField(search, Lang.as("回复类型"), "reply_type_");
                    // Shows the enum constant's name rather than its stored code.
                    search.current().setValue("reply_type_", row.getEnum("reply_type_", ReplyTypeEnum.class).name());
                    fdType.setReadonly(!isCus);
                }

            }
            // The amount is editable only when the viewer is the customer and isReadonly is false.
            // For the owning corp it is always locked.
            fdAmount = new DoubleField(search, Lang.as("回签金额"), "reply_amount_");
            search.current().setValue("reply_amount_", row.getDouble("reply_amount_"));
            fdAmount.setReadonly(isReadonly || !isCus);
            // The discrepancy note is editable only by the customer, and the reply date is never
            // editable.
            fdMsg = new StringField(search, Lang.as("出入说明"), "reply_msg_");
            search.current().setValue("reply_msg_", row.getString("reply_msg_"));
            fdMsg.setReadonly(!isCus);
            fdDate = new StringField(search, Lang.as("回复日期"), "reply_date_");
            search.current().setValue("reply_date_", row.getString("reply_date_"));
            fdDate.setReadonly(true);

            // The customer view adds a handwritten-signature field and a signature box with a
            // re-sign button. Its reply button is a plain button that calls submitCustomer with
            // this form's id, not a normal submit.
            if (isCus) {
                StringField signature = new StringField(search, Lang.as("手写签名"), "form_signature");

                ButtonField bt = new ButtonField(search.getButtons(), Lang.as("回复"), "update", "save");
                bt.setType("button").setOnclick(String.format("javascript:submitCustomer('%s')", search.getId()));

                UIGroupBox signatureBox = new UIGroupBox(jspPage.getContent());
                signatureBox.setCssClass("input-item box-signature half");
                signatureBox.setId("box-signature");

                UIGroupBox box = new UIGroupBox(signatureBox);
                box.setId("signature");

                UIGroupBox btnBox = new UIGroupBox(signatureBox);
                btnBox.setCssClass("btn_box");
                UIButton btn = new UIButton(btnBox);
                btn.setText(Lang.as("重签")).setId("clear");
            } else {
                // The owning corp sees the customer's stored signature as an image when one
                // exists. Otherwise it gets a read-only placeholder field under a different name.
                if (!Utils.isEmpty(row.getString("sign_"))) {
                    StringField fieldx = new StringField(search, Lang.as("手写签名"), "sign_");
                    UIImage image = new UIImage(jspPage.getContent()).setSrc(row.getString("sign_"), 100);
                    image.setHeight("120px");
                    image.setId("sign_image");
                } else {
                    new StringField(search, Lang.as("手写签名"), "sign1_").setReadonly(true);
                }
                // 说明
                new StringField(search, Lang.as("代签说明"), "remark_");
                search.current().setValue("remark_", row.getString("remark_"));

                // The business proxy signature image is added only when one has been stored.
                if (!Utils.isEmpty(row.getString("business_sign_"))) {
                    new StringField(search, Lang.as("业务代签"), "business_sign_");
                    UIImage image = new UIImage(jspPage.getContent()).setSrc(row.getString("business_sign_"), 100);
                    image.setHeight("120px");
                    image.setId("sign_image2");
                }
            }

            // Reassigning search leaves the reply form on the page; this second form only shows
            // fixed header values.
            search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("对账年月"), "ym").setReadonly(true);
            StringField fdCusCode = new StringField(search, Lang.as("客户代码"), "cusCode");
            fdCusCode.setReadonly(true);
            StringField fdShortName = new StringField(search, Lang.as("客户名称"), "ShortName_");
            fdShortName.setReadonly(true);
            StringField fdSales = new StringField(search, Lang.as("主责业务"), "SalesName_");
            fdSales.setReadonly(true);
            search.current().setValue("ym", ym);
            search.current().setValue("cusCode", cusCode);
            search.current().setValue("ShortName_", row.getString("ShortName_"));
            search.current().setValue("SalesName_", row.getString("SalesName_"));

            search.getButtons();
            search.readAll();

            // The summary grid is bound directly to the download result's body rows.
            UIGroupBox tBox = new UIGroupBox(jspPage.getContent());
            tBox.setCssClass("box1_list");
            DataGrid tGrid = jspPage.createGrid(tBox, dataOut);
            StringField col4 = new StringField(tGrid, Lang.as("发货人"), "CorpName_", 4);
            DoubleField col5 = new DoubleField(tGrid, Lang.as("前期应收未收金额"), "init_amount_", 5);
            col5.setShortName(Lang.as("前期应收未收"));
            DoubleField col6 = new DoubleField(tGrid, Lang.as("本期出货金额"), "out_amount_", 5);
            col6.setShortName(Lang.as("本期出货"));
            DoubleField col7 = new DoubleField(tGrid, Lang.as("本期已收金额"), "in_amount_", 5);
            col7.setShortName(Lang.as("本期已收"));
            DoubleField col14 = new DoubleField(tGrid, Lang.as("合计应收金额"), "total_amount_", 5);
            col14.setShortName(Lang.as("合计应收"));

            // The shipment details follow the same local-or-remote rule as download. A failure
            // here returns a page that already holds the reply form and summary grid.
            ServiceSign svr2 = null;
            if (!isCus) {
                svr2 = FinanceServices.SvrCusARBill.downloadBCDetails.callLocal(this,
                        DataRow.of("ym_", ym, "cus_code_", cusCode));
            } else {
                svr2 = FinanceServices.SvrCusARBill.downloadBCDetails.callRemote(new RemoteToken(this, corpNo),
                        DataRow.of("ym_", ym, "cus_code_", cusCode));
            }
            if (svr2.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;
            UIGroupBox cBox = new UIGroupBox(jspPage.getContent());
            cBox.setCssClass("boml1List");
            UILabel lb1 = new UILabel(cBox);
            lb1.setText(Lang.as("出货明细："));
            DataGrid cGrid = jspPage.createGrid(cBox, svr2.dataOut());
            ItField it = new ItField(cGrid);
            StringField col13 = new StringField(cGrid, Lang.as("发货人"), "CorpName_", 5);
            col13.setShortName("");
            DateField col11 = new DateField(cGrid, Lang.as("出货日期"), "TBDate_");
            StringField col10 = new StringField(cGrid, Lang.as("单据编号"), "SrcNo_", 5);
            col10.setAlign("center");
            DoubleField col12 = new DoubleField(cGrid, Lang.as("金额"), "Amount_", 5);
            // On phones, each grid's columns are regrouped into stacked lines instead of one wide
            // row.
            if (this.getClient().isPhone()) {
                tGrid.addLine().addItem(col4);
                tGrid.addLine().addItem(col5, col6).setTable(true);
                tGrid.addLine().addItem(col7, col14).setTable(true);
                cGrid.addLine().addItem(it, col13);
                cGrid.addLine().addItem(col10, col11).setTable(true);
                cGrid.addLine().addItem(col12).setTable(true);
            }

            // Attachments are keyed by ym and cusCode joined with no separator. The owning corp
            // gets a toolbar link. The customer gets a footer button whose URL also carries
            // corpNo, which tells it which corp the statement belongs to.
            if (!isCus) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord ur = section1.addUrl();
                ur.setSite("FrmARCashApplyDetail.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", ym + cusCode)
                        .putParam("status", "0");
            } else {
                UrlRecord ur = new UrlRecord();
                ur.setSite("FrmARCashApplyDetail.uploadFile");
                ur.putParam("tbNo", ym + cusCode);
                ur.putParam("status", "0");
                ur.putParam("corpNo", corpNo);
                footer.addButton(Lang.as("夹带附档"), ur.getUrl());
            }

            // A message left by one of the action methods is shown once, then blanked so a refresh
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Validates the posted reply, sends it to replyMessage locally or remotely and redirects with
     * a result text. buff1 is the buffer of the FrmCusARBill page, so a proxy-signing result can
     * be shown there instead of here.
     */
    public IPage replyMessage() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApplyDetail");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCusARBill")) {
            String corpNo = buff.getString("corpNo");
            String ym = buff.getString("ym");
            String cusCode = buff.getString("cusCode");
            boolean isCus = !corpNo.equals(this.getCorpNo());
            String type = getRequest().getParameter("reply_type_");
            String amount = getRequest().getParameter("reply_amount_");
            String msg = getRequest().getParameter("reply_msg_");
            String sign = getRequest().getParameter("Signature_");

            // 业务代签，财务代签
            String BusinessSign = getRequest().getParameter("Business_sign_");
            String accSign = getRequest().getParameter("Acc_sign_");

            // Rounded here and later compared by exact equality with the parsed reply amount.
            double totalAmount = Utils.roundTo(Double.parseDouble(getRequest().getParameter("total_amount_")), -2);

            String remark = getRequest().getParameter("remark_");
            String remark2 = getRequest().getParameter("remark2_");
            String remark3 = getRequest().getParameter("remark3_");
            String review_user_ = getRequest().getParameter("review_user_");
            // The checks run in order: type present, amount present, amount numeric, then the
            // type-specific rule. The first failure stores its text and redirects back to execute.
            if (Utils.isEmpty(type)) {
                buff.setValue("msg", Lang.as("回复类别不能为空！"));
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", Lang.as("回签金额不能为空！"));
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            if (!Utils.isNumeric(amount)) {
                buff.setValue("msg", Lang.as("回签金额必须是数字！"));
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            double replyAmount = Double.parseDouble(amount);
            // type is parsed as an integer and matched against enum ordinals, so the option keys
            // "0" and "1" only work if they follow ReplyTypeEnum's declaration order. Example:
            // type "0" with a total of 1500.00 and a reply of 1499.5 is rejected because the two
            // differ.
            if (ReplyTypeEnum.本期账款核对正确.ordinal() == Integer.valueOf(type) && totalAmount != replyAmount) {
                buff.setValue("msg", Lang.as("账款核对正确，回签金额应与合计应收金额需一致！"));
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            // A "discrepancy" reply must carry an explanation; an "agree" reply needs none.
            if (ReplyTypeEnum.本期账款核对有误.ordinal() == Integer.valueOf(type) && Utils.isEmpty(msg)) {
                buff.setValue("msg", Lang.as("账款核对有误，对账出入说明不能为空！"));
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            // The amount goes to the service as the raw posted string, not the parsed double.
            // IsCus tells the service which side is replying.
            DataRow headIn = new DataRow();
            headIn.setValue("ym_", ym);
            headIn.setValue("cus_code_", cusCode);
            headIn.setValue("reply_type_", type);
            headIn.setValue("reply_amount_", amount);
            headIn.setValue("reply_msg_", msg);
            headIn.setValue("Signature_", sign);
            headIn.setValue("Business_sign_", BusinessSign);
            headIn.setValue("Acc_sign_", accSign);
            headIn.setValue("IsCus", isCus);
            headIn.setValue("remark_", remark);
            headIn.setValue("remark2_", remark2);
            headIn.setValue("remark3_", remark3);
            headIn.setValue("review_user_", review_user_);
            ServiceSign svr;
            // A customer's reply is written into the owning corp through the remote call, matching
            // how execute loaded the statement.
            if (isCus) {
                svr = FinanceServices.SvrCusARBill.replyMessage.callRemote(new RemoteToken(this, corpNo), headIn);
            } else {
                svr = FinanceServices.SvrCusARBill.replyMessage.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
            // If either proxy signature was posted, the success text goes to the FrmCusARBill
            // buffer and the user is sent back to that page. A plain reply stays on this form with
            // its own message.
            if (Utils.isEmpty(BusinessSign) && Utils.isEmpty(accSign)) {
                buff.setValue("msg", Lang.as("回复成功！"));
            } else {
                buff1.setValue("msg", Lang.as("保存成功！"));
            }
            if (!Utils.isEmpty(BusinessSign) || !Utils.isEmpty(accSign)) {
                return new RedirectPage(this, "FrmCusARBill");
            } else {
                return new RedirectPage(this, "FrmARCashApplyDetail");
            }
        }
    }

    /**
     * 寄送对账单
     */
    public IPage sendBill() {
        // Uses the ym and cusCode that execute last showed, so it relies on that buffer still
        // holding them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApplyDetail")) {
            String ym = buff.getString("ym");
            String cusCode = buff.getString("cusCode");

            // Always a local call, because execute offers this action only to the owning corp.
            ServiceSign svr = FinanceServices.SvrCusARBill.sendBill.callLocal(this,
                    DataRow.of("YM_", ym, "cus_code_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("应收账款对账单已寄送！"), ym));
            }
        }
        // The redirect adds choose=true as a request parameter on the way back to execute.
        return new RedirectPage(this, "FrmARCashApplyDetail").put("choose", "true");
    }

    /**
     * 拒绝对账单
     */
    public IPage decisive() {
        // Rejects the same statement that execute last showed, again only through a local call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApplyDetail")) {
            String ym = buff.getString("ym");
            String cusCode = buff.getString("cusCode");

            ServiceSign svr = FinanceServices.SvrCusARBill.decisive.callLocal(this,
                    DataRow.of("ym_", ym, "cus_code_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("应收账款对账单已拒绝！"), ym));
            }
        }
        // Returns with the same choose=true parameter as sendBill.
        return new RedirectPage(this, "FrmARCashApplyDetail").put("choose", "true");
    }

    /**
     * 上传文件
     */
    public IPage uploadFile() {
        // Runs the shared attachment page as a bean configured for this form. The menu path leads
        // back here, and the form id ties uploaded files to this form.
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.addMenuPath("FrmARCashApplyDetail", Lang.as("对账单"));
        annex.setFormId("FrmARCashApplyDetail");
        // Turns off the photograph option of the shared attachment page.
        annex.setPhotograph(false);
        return annex.execute();
    }

    /**
     * 文件上传
     */
    public IPage upload() throws FileUploadException, IOException {
        // Uses the same form id as uploadFile, so uploads land in the same attachment set.
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmARCashApplyDetail");
        return annex.upload();
    }

    /**
     * Deletes from the attachment set keyed by this form's id.
     */
    public IPage deleteFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmARCashApplyDetail");
        return annex.deleteFile();
    }

    public IPage export() throws WorkingException {
        // Queues an Excel export under this form's id, with FrmCusARBill.exportExcel named as the
        // export target.
        return new ExportExcelQueue(this).export("FrmARCashApplyDetail", "FrmCusARBill.exportExcel");
    }


    /**
     * Action names used in this form, such as replyMessage, sendBill and decisive, arrive here as
     * func and are handed to the base class's default dispatch.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
