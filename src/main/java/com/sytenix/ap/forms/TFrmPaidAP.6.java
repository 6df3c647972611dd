package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.ap.queue.QueueAPCashApply;
import com.sytenix.ar.entity.PaidProjectEntity;

import java.io.IOException;
import java.util.function.Consumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAPCashOffset;
import site.diteng.common.admin.services.options.corp.EnablePFControlAP;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "陈明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 付款单删除
     *
     * @return 操作结果
     * @throws IOException 输出响应报错
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        // tbNo is read from the buffer written by the modify page, not from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidAP.modify"); TranAPRecord obj = new TranAPRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The record number comes from the modify page's buffer; an empty value stops the
            // request.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));
            String it = getRequest().getParameter("it");
            // 获取付款单信息
            DataSet ds = obj.open(tbNo);
            // 定义项目数据变量
            var msg = DataRow.of("APNo_", tbNo, "Status_", TBStatusEnum.已作废);
            if (ds.locate("It_", it)) {
                // 备份项目数据
                msg.copyValues(ds.current(), new String[]{"PFNo_", "PFIt_"});
            }
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage(Lang.as("删除成功！"));

                // 推送至项目队列
                if (msg.hasValue("PFNo_")) {
                    QueueAPCashApply queue = SpringBean.get(QueueAPCashApply.class);
                    queue.append(this, msg);
                }
            }
        }
        // The result is always true; whether the delete happened is carried only by the message
        // text.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 付款单录入
     *
     * @return 回传结果
     * @throws SupNotFindException 当供应商未被找到时，抛出该异常
     * @throws WorkingException 当操作过程中发生错误时，抛出该异常
     */
    public IPage append() throws SupNotFindException, WorkingException, ServiceExecuteException {
        // 设置控件主体参数
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        var footer = jspPage.getFooter();
        header.setPageTitle(Lang.as("付款单建立"));

        // 工具
        var toolbar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("账户名称、供应商名称、付款摘要不允许为空！"));
            section.addLine(Lang.as("本单付款金额若不填则默认取值供应商应付账款！"));
        }
        {
            var section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                    .setTarget("_blank");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidAP.append")) {
            // 判断是否允许手动建立付款单
            if (EnablePFControlAP.isOn(this)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmPaidAP")) {
                    // 返回提示
                    buff2.setValue("msg", String.format(Lang.as("已开启【%s】，不允许手动建立付款单"),
                            SpringBean.get(EnablePFControlAP.class).getTitle()));
                    return new RedirectPage(this, "TFrmPaidAP");
                }
            }

            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_append.js");
            jspPage.addScriptFunction(html -> {
                // 键盘计算器
                html.println("var keyBoard = new KeyBoard('oriAmount');");

            });
            // 实例参数
            var code = getRequest().getParameter("code");
            // form
            var search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAP.appendSave");
            footer.addButton(Lang.as("下一步"), String.format("javascript:verifyFiled('%s','save')", search.getId()));

            // 仅提供一个数据行用来读取各字段预设值
            var init = search.current();

            {  // 付款账户
                var fdbankName = new StringField(search, Lang.as("账户名称"), "bankName");
                fdbankName.setShowStar(true).setPlaceholder(Lang.as("请选择银行账户"));
                fdbankName.setDialog("showsaBankNameDialog");
                fdbankName.setReadonly(true);

                // 读取默认银行账户（公司）
                var svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (svr.isOk()) {
                    search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
                }
            }

            { // 供应商
                var fdCode = new CodeNameField(search, Lang.as("供应商名称"), "objCode");
                fdCode.setNameField("objName").setDialog("clickShowSupDialog");
                fdCode.setShowStar(true).setPlaceholder(Lang.as("请选择供应商"));
                fdCode.setRequired(true).setReadonly(true);
            }

            { // 付款摘要
                var fdsubject = new StringField(search, Lang.as("付款摘要"), "subject");
                fdsubject.setShowStar(true).setPlaceholder(Lang.as("请输入付款摘要"));
                fdsubject.setDialog("showARAPSubjectDialog", new String[]{TBType.AP.name()});

                // 读取默认摘要管理的信息
                EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("EnableAP_", true)
                                .eq("IsDefault_", true));
                if (open.isPresent()) {
                    search.current().setValue("subject", open.get().getName_());
                }
            }

            new DoubleField(search, Lang.as("应付账款"), "APAmount_")
                    .setReadonly(true);
            // Shows 0 until a supplier is selected and its payable is loaded.
            search.current().setValue("APAmount_", 0);

            {  // 付款金额
                var fdOriAmount = new StringField(search, Lang.as("付款金额"), "oriAmount");
                fdOriAmount.setAutofocus(true);
                fdOriAmount.setOninput("payAmountModify(this)");
            }

            // 付款日期
            {
                var fdTbDate = new DateField(search, Lang.as("付款日期"), "tbDate");
                fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdTbDate.getField(), new FastDate().toString());

            }
            // 应付日期
            {
                var fdDueDate = new DateField(search, Lang.as("应付日期"), "dueDate");
                fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdDueDate.getField(), new FastDate().toString());
            }

            // Currency and rate fields are only added when FrmCurrencyRate is ordered;
            // getAppendData applies the same check.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                { // 币别
                    var fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                    fdCurrency.setReadonly(true);
                }
                {  // 汇率
                    var fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                    fdExRate.setReadonly(true);
                    // Starts at 0 until a supplier is chosen and its currency rate is filled in.
                    search.current().setValue(fdExRate.getField(), 0);
                }
            }

            // 经手人
            var fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), this.getSession().getUserName());
            fdSalesCode.setReadonly(true);

            // 冲抵应付款
            var fdOffset = new BooleanField(search, Lang.as("冲抵应付款"), "offset");
            init.setValue(fdOffset.getField(), true);

            // 不开启管控，冲账完成默认为是
            if (!EnableAPCashOffset.isOn(this)) {
                var fdOffsetStatus = new BooleanField(search, Lang.as("冲账完成"), "OffsetStatus_");
                init.setValue(fdOffsetStatus.getField(), true);
            }

            // 备注
            new TextAreaField(search, Lang.as("备注"), "remark");

            // A supplier code passed in the URL prefills the supplier. A failed supplier download
            // throws instead of showing an empty form.
            if (!Utils.isEmpty(code)) {
                // 读取供应商信息
                var supDs = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", code)).elseThrow();
                search.current().setValue("objCode", code);
                search.current().setValue("objName", supDs.getString("Name_"));
                search.current().setValue("Currency_", supDs.getString("Currency_"));
                // 读取汇率
                var ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, supDs.getString("Currency_"));
                // A currency with no CurrencyHeadEntity row falls back to a rate of 1.0.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                // 查询应付账款
                var svrAP = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", code));
                if (svrAP.isOk()) {
                    // The service returns APAmount_ with the opposite sign, so it is negated for
                    // display; a balance of -1234.5 shows as 1234.5 and is also put in oriAmount,
                    // so the full payable is paid by default.
                    double apAMount = -svrAP.dataOut().head().getDouble("APAmount_");
                    search.current().setValue("APAmount_", Utils.formatFloat("0.##", apAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", apAMount));
                }
            }

            search.readAll();

            // Messages left by failed appendSave redirects are shown once and then cleared.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 选择供应商时 获取应付账款
     *
     * @return 结果
     */
    public IPage getAppendData() {
        var jspPage = new JsonPage(this);

        String supCode = getRequest().getParameter("supCode");
        String currency = getRequest().getParameter("currency");
        if (Utils.isEmpty(supCode)) {
            return jspPage.setResultMessage(false, Lang.as("供应商代码不允许为空！"));
        }

        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            var ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }
        var svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", supCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        // Negated the same way as in append, so the value the script receives matches the
        // prefilled APAmount_.
        jspPage.put("APAmount_", -svr.dataOut().head().getDouble("APAmount_"));
        return jspPage.setResultMessage(true, Lang.as("调用成功！"));
    }

    /**
     * 付款单保存
     *
     * @return 回传结果
     * @throws SupNotFindException 当供应商没有被找到时抛出异常
     * @throws WorkingException    当操作过程中发生错误时抛出异常
     */
    public IPage appendSave() throws SupNotFindException, WorkingException, DataValidateException {
        // 取得表单数据
        var tbDate = getRequest().getParameter("tbDate");
        var dueDate = getRequest().getParameter("dueDate");
        var offset = getRequest().getParameter("offset");

        var OffsetStatus_ = getRequest().getParameter("OffsetStatus_");

        // An empty payment date or due date falls back to today.
        if (tbDate == null || "".equals(tbDate)) {
            tbDate = new FastDate().getDate();
        }
        if (dueDate == null || "".equals(dueDate)) {
            dueDate = new FastDate().getDate();
        }

        // 付款单主体
        var objCode = getRequest().getParameter("objCode");
        var objName = getRequest().getParameter("objName");
        var bank = getRequest().getParameter("bankName");
        String oriAmount = getRequest().getParameter("oriAmount");
        if (Utils.isEmpty(oriAmount))
            oriAmount = "0";
        else
            oriAmount = oriAmount.trim();
        String salesCode = getRequest().getParameter("salesCode");
        var subject = getRequest().getParameter("subject");
        var remark = getRequest().getParameter("remark");
        String accCode = getRequest().getParameter("accCode");// 会计科目
        String currency = getRequest().getParameter("Currency_");// 币别
        var exRate = getRequest().getParameter("ExRate_");// 汇率

        var apAmount = getRequest().getParameter("APAmount_");

        // 创建付款单
        try (TranAPRecord obj = new TranAPRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
            // 主单信息
            var ds = obj.getDataSet2();
            // One body row is added. Head fields and the body row's Amount_ are filled from the
            // form.
            ds.append();
            if (objCode != null && !"".equals(objCode)) {
                ds.head().setValue("ObjCode_", objCode);
            }
            if (objName != null && !"".equals(objName)) {
                ds.head().setValue("ObjName_", objName);
            }
            if (bank != null && !"".equals(bank)) {
                ds.head().setValue("BankName_", bank);
            }
            if (accCode != null && !"".equals(accCode)) {
                ds.head().setValue("AccCode_", accCode);
            }
            if (tbDate != null && !"".equals(tbDate)) {
                ds.head().setValue("TBDate_", tbDate);
            }
            if (dueDate != null && !"".equals(dueDate)) {
                ds.head().setValue("DueDate_", dueDate);
            }

            DataSet dataCP = new DataSet();

            // 手动创建明细
            if (Double.valueOf(oriAmount) != 0) {
                ds.head().setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
            } else {
                // 付款金额为零时按应付账款取值
                ds.head().setValue("OriAmount_", apAmount);
                ds.setValue("Amount_", apAmount);
                // 查询可对冲的预付款
                ServiceSign svr = FinanceServices.TAppTranAP.selectCP
                        .callLocal(this, DataRow.of("SupCode_", objCode, "Amount_", apAmount));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());// 返回提示
                    return new RedirectPage(this, "TFrmPaidAP.append");
                } else {
                    // 对冲预付款
                    DataSet dataOut = svr.dataOut();
                    // Only prepayments flagged Check_ are kept; dataCP stays empty on the non-zero
                    // amount path.
                    while (dataOut.fetch()) {
                        if (dataOut.getBoolean("Check_")) {
                            dataCP.append().setValue("TBNo_", dataOut.getString("TBNo_"))
                                    .setValue("It_", dataOut.getInt("It_"));
                        }
                    }
                }
            }

            if (salesCode != null && !"".equals(salesCode)) {
                // If no handler is posted, the current user is recorded.
                ds.head().setValue("SalesCode_", salesCode);
            } else {
                ds.head().setValue("SalesCode_", this.getUserCode());
            }
            if (subject != null && !"".equals(subject)) {
                // The subject goes to both the body row and the head.
                ds.setValue("Subject_", subject);
                ds.head().setValue("Subject_", subject);
            }
            if (remark != null && !"".equals(remark)) {
                ds.head().setValue("Remark_", remark);
            }
            if (offset != null && !"".equals(offset)) {
                ds.head().setValue("Offset_", offset);
            }
            if (currency != null && !"".equals(currency)) {
                ds.head().setValue("Currency_", currency);
            } else {
                ds.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate)) {
                ds.head().setValue("ExRate_", exRate);
            } else {
                // A missing rate is stored as 1, which pairs with the default currency set above.
                ds.head().setValue("ExRate_", 1);
            }

            // An unchecked box is not posted, so a missing value is stored as false.
            ds.head().setValue("OffsetStatus_", Utils.isEmpty(OffsetStatus_) ? false : OffsetStatus_);

            // 标记为手动追加
            ds.head().setValue("isAppend", true);

            var bankName = getRequest().getParameter("bankName");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("Name_", bankName));
            BankInfoEntity bankInfo = loadOne.get();
            //设置付款单的默认会计科目为付款账户配置的科目
            if (bankInfo == null || Utils.isBlank(bankInfo.getAccCode_())) {
                ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
            } else {
                String AccCode_ = bankInfo.getAccCode_();
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class, AccCode_);
                if (accEntityOne.isEmpty()) {
                    ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
                } else {
                    ds.head().setValue("AccCode_", bankInfo.getAccCode_());
                }
            }
            //手动创建付款 状态为未审核
            ds.head().setValue("Final_", 0);

            // 将供应商的银行信息赋值给付款单
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElseThrow(() -> new SupNotFindException(objCode));
            ds.head().setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            ds.head().setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            ds.head().setValue("SupPayeeName_", supInfo.getName_());

            // Zero-amount rows are removed only when FrmCheckOrderBill is ordered.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // 检查每一行付款单的付款金额，对于为 0 的行进行过滤
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0) {
                        ds.delete();// 删除金额为 0 的行
                    }
                }
            }

            // With offset on and an amount typed in, nothing is saved yet: the unsaved record goes
            // through the buffer as JSON, and the empty tbNo marks it as new for the prepayment
            // selection page.
            if (ds.head().getBoolean("Offset_") && Double.valueOf(oriAmount) != 0) {
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                return new RedirectPage(this, "TFrmPaidAP.selectCP");
            } else {
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());// 返回提示
                    return new RedirectPage(this, "TFrmPaidAP.append");
                }
                // 采购付款 对冲预付款
                var tbNo = obj.getDataSet2().head().getString("TBNo_");
                // The prepayment lines are linked only after append succeeds, because the new
                // TBNo_ is known only then.
                if (!dataCP.eof()) {
                    dataCP.head().setValue("APNo_", tbNo);
                    var svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());// 返回提示
                        return new RedirectPage(this, "TFrmPaidAP.append");
                    }
                }
                // 转到修改页面
                return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
            }
        }
    }

}
