/*
 * Serves a bookkeeping page for recording what customers owe for purchases. When the request has
 * no opera value, execute loads a book (by bookNo through the download service, otherwise through
 * getDraftNo) and renders the entry form; an existing record is handed to the page script through
 * initValue. When opera is present, the posted fields go to the modify service and the user is
 * redirected back here. A per-user MemoryBuffer carries the msg text across that redirect.
 * getVipInfo is a separate JSON endpoint that looks up a member by mobile number on a remote
 * service.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UITextarea;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring prototype scope gives each lookup a new form instance, so the injected imageConfig is the
 * only field and no request state is held between calls.
 */
@Webform(module = "TAcc", name = "简易记账", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSimpleBookKeeping extends CustomForm {

    /**
     * Supplies the image sources for the QR-code scan button and the refresh icon in the
     * mobile-number section.
     */
    @Autowired
    private ImageConfig imageConfig;

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("简易记账"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("用于登记顾客购买商品应收金额"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setSite("FrmSimpleShopManage.dailyCount").setName(Lang.as("每日营业统计"));
        UrlRecord url2 = section2.addUrl();
        url2.setSite("FrmSimpleShopManage.lastSevenDayCount").setName(Lang.as("最近7日营业汇总"));

        // The buffer is keyed by user code and this form's name, so a message stored before a
        // redirect is found by the same user's next request. try-with-resources closes it on every
        // return path, including the early ones.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSimpleBookKeeping")) {
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("bookkeeping");
            form.setAction("FrmSimpleBookKeeping");
            // Nothing on the server fills Amount_; it is posted back with the form and copied into
            // headIn as Amount_ when saving.
            form.addHidden("Amount_", "");
            UIFooter footer = jspPage.getFooter();
            // Both buttons submit the same form. The save branch below compares opera with
            // 'modify' and treats any other non-null value the way it treats createNew.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'modify')", form.getId()));

            footer.addButton(Lang.as("新的账本"), String.format("javascript:submitForm('%s', 'createNew')", form.getId()));


            // 引用css/js
            jspPage.addCssFile("css/FrmSimpleBookKeeping.css");
            jspPage.addScriptFile("js/finance/FrmSimpleBookKeeping.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
            });


            // opera selects the mode: absent or empty means display, non-null means save. bookNo
            // comes from the URL or from the hidden field added below. createNew is set by this
            // method's own redirect after a save that was not modify.
            String submit = this.getRequest().getParameter("opera");
            String bookNo = this.getRequest().getParameter("bookNo");
            String createNew = this.getRequest().getParameter("createNew");
            if (Utils.isEmpty(submit)) {
                ServiceSign svr;
                // An explicit book number loads that book. Without one, the service is asked for a
                // draft number, and CreateNew is passed only when the request carried a createNew
                // value.
                if (!Utils.isEmpty(bookNo)) {
                    svr = FinanceServices.SvrSimpleBookKeeping.download
                            .callLocal(this, DataRow.of("BookNo_", bookNo));
                } else {
                    DataRow headIn = new DataRow();
                    if (!Utils.isEmpty(createNew)) {
                        headIn.setValue("CreateNew", true);
                    }
                    svr = FinanceServices.SvrSimpleBookKeeping.getDraftNo.callLocal(this, headIn);
                }

                // On failure the page returns with the toolbar, footer and scripts built so far,
                // but without any of the input widgets further down.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // A returned record is pushed into the page through initValue. With no records,
                // the head's BookNo_ becomes the number that is displayed and posted.
                if (!dataOut.eof()) {
                    // 转义后再放入脚本中的单引号字符串
                    String rowJson = dataOut.current().toString().replace("\\", "\\\\").replace("'", "\\'")
                            .replace("</", "<\\/");
                    // Backslashes are doubled first so the ones added for quotes are not doubled
                    // again. For example, it's becomes it\'s and </b> becomes <\/b>, which keeps
                    // the JSON inside the single-quoted argument to initValue.
                    jspPage.addScriptCode((html) -> {
                        html.println("initValue('%s');", rowJson);
                    });
                } else {
                    bookNo = dataOut.head().getString("BookNo_");
                }
            }

            // 营业输入
            UIGroupBox boxInput = new UIGroupBox(form);
            boxInput.setCssClass("input-item");

            // Each input event calls the page script's compute(). The span with id total below
            // starts at 0 on every render.
            UITextarea fdContent = new UITextarea(boxInput);
            fdContent.setRows(3);
            fdContent.setName("Content_");
            fdContent.setId("Content_");
            fdContent.setAutofocus(true);
            fdContent.setOnInput("compute();");

            // 总计
            UIGroupBox boxTotal = new UIGroupBox(form);
            boxTotal.setCssClass("total-item");

            UIGroupBox boxTotal1 = new UIGroupBox(boxTotal);
            boxTotal1.setCssClass("total1");
            UILabel uiLabel4 = new UILabel(boxTotal1);
            uiLabel4.setText(Lang.as("合　　计："));
            UISpan span = new UISpan(boxTotal1);
            span.setText("0");
            span.setId("total");


            UIGroupBox boxTotal2 = new UIGroupBox(boxTotal);
            boxTotal2.setCssClass("total2");
            UILabel boxTotal2Label = new UILabel(boxTotal2);
            boxTotal2Label.setText(Lang.as("编　　号："));
            UISpan spanNo = new UISpan(boxTotal2);
            // Only the last three characters of the book number are displayed, so a number ending
            // in 107 shows as 107. The full value goes into the hidden bookNo field so the save
            // branch receives it.
            spanNo.setText(bookNo.substring(bookNo.length() - 3));
            spanNo.setUrl("FrmSimpleShopManage.dailyCount?status=0");
            form.addHidden("bookNo", bookNo);

            // 付款方式
            UIGroupBox boxPay = new UIGroupBox(form);
            boxPay.setCssClass("pay-item");
            UILabel uiLabel0 = new UILabel(boxPay);
            uiLabel0.setText(Lang.as("付款方式："));
            // The three radios share the name PayType_, so exactly one of 0, 1 or 2 is posted.
            // Value 0 is checked on every render.
            UICheckBox payType1 = new UICheckBox(boxPay);
            payType1.setType("radio");
            payType1.setName("PayType_");
            payType1.setValue("0");
            payType1.setId("payType1");
            payType1.setChecked(true);
            UILabel uiLabel1 = new UILabel(boxPay);
            uiLabel1.setText(Lang.as("微信"));
            uiLabel1.setFor(payType1.getId());

            UICheckBox payType2 = new UICheckBox(boxPay);
            payType2.setType("radio");
            payType2.setName("PayType_");
            payType2.setValue("1");
            payType2.setId("payType2");
            UILabel uiLabel2 = new UILabel(boxPay);
            uiLabel2.setText(Lang.as("支付宝"));
            uiLabel2.setFor(payType2.getId());

            UICheckBox payType3 = new UICheckBox(boxPay);
            payType3.setType("radio");
            payType3.setName("PayType_");
            payType3.setValue("2");
            payType3.setId("payType3");
            UILabel uiLabel3 = new UILabel(boxPay);
            uiLabel3.setText(Lang.as("现金"));
            uiLabel3.setFor(payType3.getId());

            // 备注&找零
            UIGroupBox boxRemark = new UIGroupBox(form);
            boxRemark.setCssClass("remark-item");

            // The change amount is read-only on screen but is still posted and saved as
            // GiveAmount_.
            StringField fdGiveAmount_ = new StringField(boxRemark, Lang.as("找零金额"), "GiveAmount_");
            fdGiveAmount_.setReadonly(true);

            StringField fdRemark = new StringField(boxRemark, Lang.as("备　　注"), "Remark_");


            // 会员注册
            UIGroupBox boxMobile = new UIGroupBox(form);
            UILabel uiLabel = new UILabel(boxMobile);
            uiLabel.setText(Lang.as("手机号码："));
            UIGroupBox boxMobile2 = new UIGroupBox(boxMobile);
            boxMobile2.setCssClass("mobile-item");
            UIImage image = new UIImage(boxMobile2);
            // Clicking the QR image calls scanQrCode(this), and typing in Mobile_ calls the
            // script's getVipInfo(). The server method getVipInfo below expects the number under
            // the parameter name mobile.
            image.setSrc(this.imageConfig.QRCode()).setOnclick("scanQrCode(this)");
            UITextBox fdMobile_ = new UITextBox(boxMobile2);
            fdMobile_.setOninput("getVipInfo();").setName("Mobile_").setType("text")
                    .setPlaceholder(Lang.as("请输入手机号")).setId("Mobile_");

            UIGroupBox refresh = new UIGroupBox(boxMobile2);
            refresh.setCssClass("refresh");
            UIImage refreshImage = new UIImage(refresh);
            refreshImage.setSrc(this.imageConfig.REFRESH());

            // 会员消费信息
            UIGroupBox boxVip = new UIGroupBox(form);
            boxVip.setCssClass("vip-item");

            UIGroupBox boxVip1 = new UIGroupBox(boxVip);
            boxVip1.setCssClass("vip-item1");
            // Member name, points and their money value are read-only. Only Integral_, the
            // deduction amount, is editable; all of them are posted with the form.
            StringField fdName_ = new StringField(boxVip1, Lang.as("会员姓名"), "Name_");
            fdName_.setReadonly(true);
            DoubleField fdTotalIntegral = new DoubleField(boxVip1, Lang.as("可用积分"), "TotalIntegral");
            fdTotalIntegral.setReadonly(true);

            UIGroupBox boxVip2 = new UIGroupBox(boxVip);
            boxVip2.setCssClass("vip-item2");
            DoubleField fdIntegralAmount_ = new DoubleField(boxVip2, Lang.as("可用金额"), "IntegralAmount_");
            fdIntegralAmount_.setReadonly(true);
            DoubleField fdIntegral_ = new DoubleField(boxVip2, Lang.as("抵扣金额"), "Integral_");

            UIGroupBox boxVip3 = new UIGroupBox(form);
            boxVip3.setCssClass("vip-msg");
            UISpan msgSpan = new UISpan(boxVip3);
            msgSpan.setText(String.format(Lang.as("该手机号还未注册钓友汇，无法获取会员信息，请扫描店铺二维码完成注册！"),
                    this.getCorpNo()));

            // Every widget built above is discarded here, because this branch always ends in a
            // redirect.
            if (submit != null) {
                // headIn copies the posted fields one to one. BookNo_ is the request value that
                // the hidden bookNo field carries.
                DataRow headIn = new DataRow();
                headIn.setValue("BookNo_", bookNo);
                headIn.setValue("Mobile_", this.getRequest().getParameter("Mobile_"));
                headIn.setValue("Content_", this.getRequest().getParameter("Content_"));
                headIn.setValue("Name_", this.getRequest().getParameter("Name_"));
                headIn.setValue("Amount_", this.getRequest().getParameter("Amount_"));
                headIn.setValue("PayType_", this.getRequest().getParameter("PayType_"));
                headIn.setValue("GiveAmount_", this.getRequest().getParameter("GiveAmount_"));
                headIn.setValue("Integral_", this.getRequest().getParameter("Integral_"));
                headIn.setValue("Remark_", this.getRequest().getParameter("Remark_"));
                headIn.setValue("IntegralAmount_", this.getRequest().getParameter("IntegralAmount_"));

                // Confirm is sent only for modify; a createNew save passes the same fields without
                // it.
                if ("modify".equals(submit)) {
                    headIn.setValue("Confirm", true);
                }

                UrlRecord url = new UrlRecord();
                url.setSite("FrmSimpleBookKeeping");

                // On failure the user goes back to the same book with the service message in the
                // buffer. On success, modify redirects with no parameters, so the next display
                // calls getDraftNo without CreateNew. Any other opera value adds createNew=true so
                // that request passes CreateNew.
                ServiceSign svrModify = FinanceServices.SvrSimpleBookKeeping.modify.callLocal(this, headIn);
                if (svrModify.isFail()) {
                    url.putParam("bookNo", bookNo);
                    buff.setValue("msg", svrModify.message());
                    return new RedirectPage(this, url.getUrl());
                }

                if ("modify".equals(submit)) {
                    buff.setValue("msg", Lang.as("保存成功，已创建新的账本"));
                } else {
                    url.putParam("createNew", "true");
                }
                return new RedirectPage(this, url.getUrl());
            }

            // This line is reached only on display. A message left by an earlier redirect is shown
            // once and then blanked, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 获取会员信息
     */
    public IPage getVipInfo() throws Exception {
        // Replies are JSON. error true means the lookup failed and carries a message. error false
        // with result false means no member data was found. result true adds name, totalIntegral
        // and integralAmount.
        JsonPage jspPage = new JsonPage(this);

        String mobile = this.getRequest().getParameter("mobile");
        if (Utils.isEmpty(mobile)) {
            jspPage.put("error", true);
            return jspPage.setResultMessage(false, Lang.as("手机号码不允许为空"));
        }

        String hostUrl = "";
        try {
            // A WorkingException while resolving the remote URL becomes an error reply instead of
            // propagating.
            hostUrl = SytenixMall.getDiaoyouApiUrl(SytenixMall.CMallUrlEnum.DiaoyouUserInfo);
        } catch (WorkingException e) {
            jspPage.put("error", true);
            return jspPage.setResultMessage(false, e.getMessage());
        }

        // 请求参数
        Curl curl = new Curl();
        // The corporation number and the mobile number are posted to the remote user-info address.
        curl.put("corpNo", this.getCorpNo());
        curl.put("mobile", mobile);

        // 远程请求
        String response = curl.doPost(hostUrl);
        // 解析JSON数据
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(response);
        // A false result passes the remote message on with error true. A true result with no data
        // field, or with empty data, is reported as error false and result false.
        if (!node.get("result").asBoolean()) {
            jspPage.put("error", true);
            jspPage.setResultMessage(false, node.get("message").asText());
            return jspPage;
        } else if (!node.has("data")) {
            jspPage.put("error", false);
            jspPage.put("result", false);
            return jspPage;
        }

        // 获取会员信息
        String data = node.get("data").asText();
        if (Utils.isEmpty(data)) {
            jspPage.put("error", false);
            jspPage.put("result", false);
            return jspPage;
        }

        DataSet dataOut = new DataSet();
        // data is itself a JSON string in DataSet form and is parsed a second time; the member
        // fields come from its head.
        dataOut.setJson(data);

        DataRow headOut = dataOut.head();
        jspPage.put("error", false);
        jspPage.put("result", true);
        jspPage.put("name", headOut.getString("name"));
        // balance is the point total. For example, 1250 points give an integralAmount of 12.5
        // after dividing by 100 and rounding with roundTo at -2.
        double totalIntegral = headOut.getDouble("balance");
        jspPage.put("totalIntegral", totalIntegral);
        // 计算用户积分金额: 额外需要除100
        double integralAmount = Utils.roundTo(totalIntegral / 100, -2);
        jspPage.put("integralAmount", integralAmount);

        return jspPage;
    }

    /**
     * Passes the requested function name to the base class's default dispatch.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
