package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.ap.queue.QueueARCashApply;
import com.sytenix.ar.entity.PaidProjectEntity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAPCashOffset;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

/**
 * Form for receipt (cash collection) documents: saving edited receipt lines, deleting a receipt
 * line, building the new-receipt page with its input fields, and returning customer data as JSON.
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {
    /**
     * 保存收款单数据
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // 读取页面提交的收款单数据
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 判断单号存在否
        String tbNo;
        // The receipt number comes from this user's form buffer under "TFrmPaidAR.modify", the
        // same key deleteBody reads, not from the request; an empty value stops the save before
        // any service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 获得原始收款单信息
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // 若修改了客户，则保存后刷新页面
        boolean changeCus = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));
        // 修改指定字段
        dataOut.head().copyValues(dataSet.head());
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));
        // Only these body fields are copied from a submitted row onto its stored row; every other
        // body column keeps its downloaded value.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_", "HandlingFee_", "BankAccount_", "BankNo_", "BankName_", "CRNo_", "CRIt_", "SrcNo_"))
            defs.add(code);
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));
        dataOut.head().setValue("LockOffset_", dataSet.head().getString("LockOffset_"));

        // 修改数据到业务查询
        for (dataSet.first(); dataSet.fetch(); ) {
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format(Lang.as("序%s【收款金额】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isNotNumeric(dataSet.getString("HandlingFee_"))) {
                rm.setMessage(String.format(Lang.as("序%s【手续费】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // locate also moves the current record of dataOut to the matching line, which is the
            // record copyRecord writes into.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        // The head totals are checked only after all body rows pass, so a bad body row is reported
        // before a bad total.
        if (Utils.isNotNumeric(dataOut.head().getString("OriAmount_"))) {
            rm.setMessage(Lang.as("总金额不为数字，请重新输入！"));
            getResponse().getWriter().print(rm);
            return null;
        }
        if (Utils.isNotNumeric(dataOut.head().getString("Amount_"))) {
            rm.setMessage(Lang.as("原币金额不为数字，请重新输入！"));
            getResponse().getWriter().print(rm);
            return null;
        }
        // 保存收款单数据
        ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            if (changeCus) {
                // "reload" tells the page to refresh because the customer changed and the fields
                // derived from the customer are stale.
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        // The result is already written to the response, so no page is returned.
        return null;
    }

    /**
     * 删除指定序号的单身记录
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify");
                TranARRecord obj = new TranARRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            DataValidateException.stopRun(Lang.as("缓存出错，找不到收款单号！"), "".equals(tbNo));
            DataSet ds = obj.open(tbNo);
            // The void message is built before the delete, because the line and its RFNo_/RFIt_
            // are gone once obj.delete succeeds.
            DataRow msg = DataRow.of("ARNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // Lines are looked up by the raw "it" parameter string; if none matches, msg carries
            // no RFNo_ and nothing is queued.
            if (ds.locate("It_", it)) {
                msg.copyValues(ds.current(), "RFNo_", "RFIt_");
            }
            if (!obj.delete(it))
                rm.setMessage(obj.getMessage());
            else {
                rm.setMessage(Lang.as("删除成功！"));
                // The void notice is queued only after a successful delete and only when the
                // deleted line referred to another document.
                if (msg.hasValue("RFNo_")) {
                    // 有关联单号时，将作废消息加入队列
                    SpringBean.get(QueueARCashApply.class)
                            .append(this, msg);
                }
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 新增收款单
     */
    public IPage append() throws CusNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle(Lang.as("收款单建立"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine(Lang.as("账户名称、客户名称、收款摘要不允许为空！"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("摘要管理"))
                .setSite("TWebPaidProject.select")
                .putParam("type", TBType.AR.name())
                .setTarget("_blank");

        // This buffer ("TFrmPaidAR.append") carries a message left for this page; it is shown once
        // and then cleared below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // 引入JavaScript方法文件
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
            // 添加字段类型小键盘方法
            jspPage.addScriptFunction(html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));
            // 执行 page_main 函数
            jspPage.addScriptCode(html -> html.println("page_main();"));

            String code = getRequest().getParameter("code");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAR.appendSave");
            // The "save" step runs the script check on the form whose id is "append", set just
            // above.
            footer.addButton(Lang.as("下一步"), String.format("javascript:verifyFiled('%s','save')", search.getId()));

            DataRow init = search.current();
            {
                // 账户名称
                StringField fdbankName = new StringField(search, Lang.as("账户名称"),
                        "bankName");
                fdbankName.setShowStar(true)
                        .setPlaceholder(Lang.as("请选择银行账户"));
                fdbankName.setDialog("showsaBankNameDialog");
                fdbankName.setReadonly(true);
                // 默认收款账户
                ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                // The default bank account is filled in only when the lookup succeeds; otherwise
                // the field stays empty for the user to choose.
                if (svr.isOk())
                    search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
            }

            {
                // 客户类型
                StringField fdSalesMode = new StringField(search, Lang.as("客户类型"), "salesMode");
                fdSalesMode.setReadonly(true);
            }

            {
                // 客户名称
                CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户名称"), "objCode");
                fdCusCode.setNameField("objName").setDialog("clickShowCusDialog");
                fdCusCode.setShowStar(true)
                        .setPlaceholder(Lang.as("请选择客戶"));
                fdCusCode.setRequired(true).setReadonly(true);
            }
            // 客户会员
            CodeNameField fdCardNo = new CodeNameField(search, Lang.as("会员简称"), "cardNo");
            fdCardNo.setNameField("cardName").setDialog("showVipCardDialog");
            fdCardNo.setReadonly(true).setShowStar(true);
            {
                // 收款摘要
                StringField fdsubject = new StringField(search, Lang.as("收款摘要"), "subject");
                fdsubject
                        .setShowStar(true)
                        .setPlaceholder(Lang.as("请输入收款摘要"));
                fdsubject.setDialog("showARAPSubjectDialog", TBType.AR.name());
                // 获取默认收款条目
                EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                        where -> where.eq("EnableAR_", true)
                                .eq("IsDefault_", true));
                // The default subject is the paid project that is both enabled for receivables and
                // marked default; with none, the field stays empty.
                if (open.isPresent())
                    search.current().setValue("subject", open.get().getName_());
            }

            {
                // 应收账款
                new DoubleField(search, Lang.as("应收账款"), "ARAmount_")
                        .setReadonly(true);
                // The receivable starts at 0 and is replaced only when a customer code is passed
                // and its balance lookup succeeds.
                search.current().setValue("ARAmount_", 0);
            }

            {
                // 收款金额
                AbstractField fdOriAmount = new StringField(search, Lang.as("收款金额"), "oriAmount")
                        .setAutofocus(true);
                fdOriAmount.setOninput("payAmountModify(this)");
            }
            {
                // 收款时间
                DateField fdTbDate = new DateField(search, Lang.as("收款日期"), "tbDate");
                fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdTbDate.getField(), new FastDate());
            }
            {
                // 应收日期
                DateField fdDueDate = new DateField(search, Lang.as("应收日期"), "dueDate");
                fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdDueDate.getField(), new FastDate());
            }

            // Currency and rate fields appear only when the FrmCurrencyRate menu is ordered, yet a
            // passed customer still sets Currency_ and ExRate_ in the row.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                {
                    // 币别
                    StringField fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                    fdCurrency.setReadonly(true);
                }
                {
                    // 汇率
                    DoubleField fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                    fdExRate.setReadonly(true);
                    search.current().setValue(fdExRate.getField(), 0);
                }
            }
            {
                // 经手人
                CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "salesCode");
                fdSalesCode.setNameField("salesName");
                fdSalesCode.setDialog(DialogConfig.showUserDialog());
                init.setValue(fdSalesCode.getField(), getUserCode());
                init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
                fdSalesCode.setReadonly(true);
            }
            {
                // 收款备注
                new StringField(search, Lang.as("备注"), "remark");
            }
            {
                // 冲账
                BooleanField fdOffset = new BooleanField(search, Lang.as("冲抵应收款"), "offset");
                init.setValue(fdOffset.getField(), true);
                // The offset-completed field is added, default true, only when the cash offset
                // option is off.
                if (!EnableAPCashOffset.isOn(this)) {
                    BooleanField fdOffsetStatus = new BooleanField(search, Lang.as("冲账完成"), "OffsetStatus_");
                    init.setValue(fdOffsetStatus.getField(), true);
                }
            }

            // 判断传来的客户代码非空时，写入客户信息
            if (!Utils.isEmpty(code)) {
                // An unknown customer code returns the page at once with a message, so readAll and
                // the buffered message below are skipped.
                Optional<CusInfoEntity> findOne = EntityQuery.findOne(this, CusInfoEntity.class, code);
                if (findOne.isEmpty()) {
                    jspPage.setMessage(String.format(Lang.as("客户代码 %s 不存在"), code));
                    return jspPage;
                }
                CusInfoEntity cusInfoEntity = findOne.get();
                // 客户代码
                search.current().setValue("objCode", code);
                // 客户名称
                search.current().setValue("objName", cusInfoEntity.getShortName_());
                // 客户类型
                search.current().setValue("salesMode", cusInfoEntity.getSalesMode_());
                // 客户币别
                search.current().setValue("Currency_", cusInfoEntity.getCurrency_());
                // 客户会员卡
                fdCardNo.setDialog(DialogConfig.showVipCardDialog(), code);

                // 汇率
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, cusInfoEntity.getCurrency_());
                // Without a currency record the rate falls back to 1.0.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

                // 应收账款
                ServiceSign svrAR = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                        DataRow.of("CusCode_", code));
                if (svrAR.isOk()) {
                    // The service returns the balance with the opposite sign, so it is negated;
                    // for example -1500.456 becomes 1500.456 and is shown as "1500.46" with
                    // "0.##".
                    double arAMount = -svrAR.dataOut().head().getDouble("ARAmount_");
                    search.current().setValue("ARAmount_", Utils.formatFloat("0.##", arAMount));
                    // 将收款金额默认为应收账款
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", arAMount));
                }
            }

            // readAll runs after all defaults and customer values are placed in the current row,
            // so the fields render them.
            search.readAll();

            // 判断提示信息是否非空，不为空即在IPage中显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 返回客户的应收账款及汇率等数据
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);

        // 获得客户代码
        String cusCode = getRequest().getParameter("cusCode");
        // 获得客户币别
        String currency = getRequest().getParameter("currency");
        // A customer code is required; without it no lookup or balance call is made.
        if (Utils.isEmpty(cusCode))
            return jspPage.setResultMessage(false, Lang.as("客户代码不允许为空！"));

        CusInfoEntity entity = EntityQuery
                .findOne(this, CusInfoEntity.class, cusCode)
                .orElse(null);
        // 判断是否为特定帐套
        boolean isCustom = ("164003".equals(getCorpNo())
                || "214009".equals(getCorpNo())
                || "214015".equals(getCorpNo()));
        // 特定帐套返回客户全称
        if (isCustom && entity != null) {
            // cusName is omitted when the customer record is not found, even for these account
            // sets.
            jspPage.put("cusName", entity.getName_());
        }

        // 汇率
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            // ExRate_ is returned only when a currency is passed and the rate menu is ordered; an
            // unknown currency gives 1.0.
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }

        // 应收账款
        ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                DataRow.of("CusCode_", cusCode));
        if (svr.isFail())
            return jspPage.setResultMessage(false, svr.message());
        // Negated for the same reason as in append, so both paths show the receivable with the
        // same sign.
        jspPage.put("ARAmount_", -svr.dataOut().head().getDouble("ARAmount_"));
        return jspPage.put("result", true);
    }

}
