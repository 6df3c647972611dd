/*
 * Lists unpaid payment-application lines and turns the lines a user picks into one payment
 * document. execute draws a search form, queries the SvrAPCashApply.searchPFCanToAP service when
 * the search is submitted, and shows the results as a scrolling chunk on phones or a checkbox grid
 * on PCs. It saves the result set as JSON under "selectSource" in a per-user memory buffer.
 * importTB reads that buffer back together with the checked boxes and the chosen bank, builds the
 * payment head and lines, and hands them to selectSourceToAP. So execute must have run a search
 * before importTB can work. Error text goes back through the buffer's "msg" key and shows on the
 * next execute.
 */
package com.sytenix.ap.forms;

import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype-scoped bean, so a new instance serves each use; access needs the acc.ap.manage
 * permission.
 */
@Webform(module = "FrmCashManage", name = "申请单付款作业", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, subname = "申请单作业", parent = "TFrmPaidAP")
@Component
@Permission("acc.ap.manage")
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-29")
public class FrmPFSourceToAP extends CustomForm {
    /**
     * Supplies the default currency when paying a staff member, and for suppliers when the
     * FrmCurrencyRate menu is not ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the search and selection page; stops early with only a message when no default bank
     * can be found.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
        jspPage.addScriptFile("js/FrmPaidAP.js");
        jspPage.addScriptCode((html) -> {
            html.print("trCheck();");
        });

        // 判断是否有默认账户
        ServiceSign callBankInfo = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
        if (callBankInfo.isFail()) {
            jspPage.setMessage(callBankInfo.message());
            return jspPage;
        }

        String bankName = callBankInfo.dataOut().head().getString("Name_");

        jspPage.addScriptCode((html) -> {
            String remark = "<p style='padding: 0 1rem 1rem 1rem;'>" + Lang.as("注：此处选择银行, 点击确认之后将生成付款单") + "</p>";
            AbstractField input = new StringField(null, Lang.as("账户名称"), "bankName").setPlaceholder(Lang.as("请点击选择银行")).setReadonly(true).setValue(bankName).setDialog("showsaBankNameDialog");
            // The confirm button submits "form2" to importTB; the result form below uses that same
            // id and action, so the two must stay in step.
            String finish = "<div style='margin: 0.5em;'><p style='color:red;' id='checkMsg'></p><button onclick=\"submitFinish('FrmPFSourceToAP.importTB','form2');\">" + Lang.as("确认") + "</button></div>";
            html.println("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish);
        });

        UIFooter footer = jspPage.getFooter();
        // Check-all targets the name "checkBoxName", the same name the grid checkboxes use and
        // importTB reads.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        footer.addButton(Lang.as("完成"), String.format("javascript:selectBank('%s');", Lang.as("请选择同一个付款对象进行操作！")));
        // The buffer is keyed by user code and this form's name; importTB opens the same key to
        // get the saved results and any search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPFSourceToAP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            search.action("FrmPFSourceToAP").buffer(buff).dataRow(row).strict(false);
            // Phones hide the optional search fields by default and use their own template; PCs
            // let the user choose which fields to show.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getNumber(Lang.as("付款类型"), "PayType_").toList(APCashApplyHEntity.PayTypeEnum.values())).display(display);
            // Defaults go into the row before loadConfig and readAll: enterprise pay type, and a
            // date range of today to today.
            row.setValue("PayType_", APCashApplyHEntity.PayTypeEnum.企业.ordinal());
            search.addBlock(formStyle.getCodeName(Lang.as("付款对象"), "ObjCode_", new String[]{"showAPObjDialog"})).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            row.setValue("dateFrom", new FastDate());
            row.setValue("dateTo", new FastDate());
            search.loadConfig(this);
            // Without a submit flag no service call is made, so the page shows an empty data set
            // and a total of 0.
            boolean submit = search.readAll(this.getRequest(), "submit");

            DataRow headIn = search.dataRow();
            DataSet dataOut;
            if (submit) {
                ServiceSign handle = FinanceServices.SvrAPCashApply.searchPFCanToAP.callLocal(this, headIn);
                // On failure the service message is shown and no result form is drawn.
                if (handle.isFail()) {
                    jspPage.setMessage(handle.dataOut().message());
                    return jspPage;
                } else {
                    dataOut = handle.dataOut();
                }
            } else {
                dataOut = new DataSet();
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmPFSourceToAP.importTB");

            // Phones page the results 50 at a time in a scrolling chunk; other clients get a full
            // grid.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 bk11 = new VuiBlock2101(chunk);
                bk11.slot0(chunkStyle.getIt());
                // These URL lambdas read whichever record of dataOut is current while the chunk
                // renders each row.
                bk11.slot1(chunkStyle.getRowString(Lang.as("单号"), "TBNo_").url(() -> {
                    return String.format("FrmAPCashApply.modify?tbNo=%s", dataOut.getString("TBNo_"));
                }).hideTitle(true));

                VuiBlock1101 bk13 = new VuiBlock1101(chunk);
                bk13.slot0(chunkStyle.getRowString("付款对象", "ObjName_").url(() -> {
                    // Pay type "0" is treated as a supplier payee and links to the supplier page;
                    // any other value links to the staff page. importTB makes the same split.
                    if ("0".equals(dataOut.getString("PayType_"))) {
                        return "SupInfo?code=" + dataOut.getString("ObjCode_");
                    } else {
                        return "FrmStaffMan.modify?code=" + dataOut.getString("ObjCode_");
                    }
                }));

                VuiBlock3201 bk31 = new VuiBlock3201(chunk);
                bk31.slot0(chunkStyle.getString(Lang.as("日期"), "TBDate_"));
                bk31.slot1(chunkStyle.getString(Lang.as("经手人"), "SalesName").url(() -> {
                    return String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"));
                }));
                bk31.slot2(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                ItField itField = new ItField(grid);
                AbstractField checkField = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                checkField.createText((ds, html) -> {
                    // The checkbox value packs TBNo_, It_ and ObjCode_ joined by backticks;
                    // importTB splits on "`" and uses the first two parts as the row key.
                    html.print("<input onchange='PFtrChange(this)' type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                            ds.getString("TBNo_"), ds.getString("It_"), ds.getString("ObjCode_"));
                });
                TBLinkField tbNo = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
                tbNo.setShortName("");
                tbNo.createUrl((ds, link) -> {
                    link.setSite("FrmAPCashApply.modify");
                    link.putParam("tbNo", ds.getString("TBNo_"));
                });
                DateField fd7 = new DateField(grid, Lang.as("日期"), "TBDate_");
                StringField fd4 = new StringField(grid, Lang.as("付款对象"), "ObjName_", 4);
                fd4.createText((ds, html) -> {
                    String objName = ds.getString("ObjName_");
                    String objCode = ds.getString("ObjCode_");
                    if (ds.getInt("PayType_") == 0) {
                        html.println("<a href=\"SupInfo?code=%s\">%s</a>", objCode, objName);
                    } else {
                        html.println("<a href=\"FrmStaffMan.modify?code=%s\">%s</a>", objCode, objName);
                    }
                });
                UserField userField = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                DoubleField fd6 = new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("查询未付款的付款申请单进行付款作业"));
            helpSheet.addLine(Lang.as("只允许选择相同的付款对象进行付款作业"));
            helpSheet.addLine(Lang.as("个人付款时需将整单申请单全部勾选！"));

            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName(Lang.as("付款单")).setSite("TFrmPaidAP");

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // The total sums Amount_ over every returned row, not only the checked ones.
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            new StrongItem(sumSheet).setName(Lang.as("总金额")).setValue(totalAmount);

            form.addHidden("selectSource", dataOut.json());
            // importTB reads the buffer copy; a new search overwrites it, which changes what later
            // checkbox values can match.
            buff.setValue("selectSource", dataOut.json());

            // The message works only once: it is shown and then cleared, so a redirect from
            // importTB shows its error a single time.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Each failed check writes a message to the buffer and redirects to execute. A payee that
     * cannot be found raises an exception instead, and so does a failed service call.
     */
    public IPage importTB() throws SupNotFindException, WorkingException, ServiceExecuteException, DataValidateException {

        // Two buffers are used. This form's buffer gives the saved results and takes errors; the
        // TFrmPaidAP buffer carries the success message to the payment page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPFSourceToAP");
             MemoryBuffer tranBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP")) {

            // 获取查询结果数据集
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet();
            if (!Utils.isEmpty(selectSource))
                ds.setJson(selectSource);
            // An empty or missing JSON string leaves ds with no rows, so the user is asked to
            // search again.
            if (ds.eof()) {
                String msg = Lang.as("请重新查询，再执行此操作！");
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmPFSourceToAP");
            }

            String bankName = getRequest().getParameter("bankName");
            if (Utils.isEmpty(bankName)) {
                String msg = Lang.as("请选择银行！");
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmPFSourceToAP");
            }
            // Each entry looks like "TBNo`It`ObjCode", as written by the grid checkbox.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                String msg = Lang.as("请先勾选明细！");
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmPFSourceToAP");
            }

            // 获取付款对象
            String supCode = buff.getString("ObjCode_");
            if (Utils.isEmpty(supCode)) {
                String msg = Lang.as("对象代码不允许为空！");
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmPFSourceToAP");
            }
            String objCode = String.valueOf(supCode);
            String payType = buff.getString("PayType_");

            // 生成付款单
            DataSet dsAP = new DataSet();
            DataRow head = dsAP.head();
            // The new payment starts unfinalized (Final_ 0), with the current user as handler.
            head.setValue("Final_", 0);
            head.setValue("PayType_", payType);
            head.setValue("ObjCode_", supCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("BankName_", bankName);

            // 个人付款
            if (!"0".equals(payType)) {
                PhrEntity phrEntity = EntityQuery.findOne(this, PhrEntity.class, objCode).orElseThrow(() -> new WorkingException(Lang.as("员工不存在！")));
                head.setValue("ObjName_", phrEntity.getName_());
                head.setValue("SupAccountNo_", phrEntity.getAccountNo_());
                head.setValue("SupAccountBank_", phrEntity.getAccountBank_());
                head.setValue("SupPayeeName_", phrEntity.getName_());
                head.setValue("Currency_", this.currencyRate.getDefaultCurrency(this));
                head.setValue("ExRate_", 1);
                // 单号
                String tbNo = "";
                // Every checked line must belong to one application. For example, "A`1" and "A`2"
                // pass, but "A`1" and "B`1" redirect back with a message.
                for (String item : items) {
                    String[] split = item.split("`");
                    // 校验单号
                    if (Utils.isEmpty(tbNo) || tbNo.equals(split[0])) {
                        tbNo = split[0];
                    } else {
                        String msg = Lang.as("付款类型为个人时，只允许选择同一个付款申请单进行付款");
                        buff.setValue("msg", msg);
                        return new RedirectPage(this, "FrmPFSourceToAP");
                    }
                }

                // 校验是否整单勾选
                EntityMany<APCashApplyBEntity> paidRows = EntityMany.open(this, APCashApplyBEntity.class, tbNo);
                int pfSize = paidRows.size();
                if (pfSize != items.length) {
                    String msg = String.format(Lang.as("个人付款时需整单申请单同时付款！当前勾选单数 %d, 应申请单数 %d, 请重新勾选！"), items.length, pfSize);
                    buff.setValue("msg", msg);
                    return new RedirectPage(this, "FrmPFSourceToAP");
                }
            } else {
                // 企业付款
                SupInfoEntity supInfoEntity = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElseThrow(() -> new SupNotFindException(objCode));
                head.setValue("ObjName_", supInfoEntity.getName_());
                head.setValue("SupAccountNo_", supInfoEntity.getSupAccountNo_());
                head.setValue("SupAccountBank_", supInfoEntity.getSupAccountBank_());
                head.setValue("SupPayeeName_", supInfoEntity.getName_());
                // 多币种
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    head.setValue("Currency_", supInfoEntity.getCurrency_());
                } else {
                    head.setValue("Currency_", this.currencyRate.getDefaultCurrency(this));
                }
                // 获取汇率
                Optional<CurrencyHeadEntity> currency = EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"));
                head.setValue("ExRate_", currency.map(e -> e.getNewRate_()).orElse(1.0));
            }

            // 首单申请单号
            head.setValue("FirstPFNo_", items[0].split("`")[0]);

            // 从源 DataSet 中复制指定的部分字段到目标 DataSet 中
            String[] files = new String[]{"Subject_", "CPNo_", "CPIt_", "SrcNo_", "SrcTB_", "BankAccount_", "BankNo_", "BankName_", "BankTradeNo_"};
            // 金额
            double amount = 0;
            // Each item is looked up by TBNo_ and It_. Items with no matching row in the saved
            // results add no line.
            for (String item : items) {
                String[] split = item.split("`");
                // 生成付款单
                if (ds.locate("TBNo_;It_", new Object[]{split[0], split[1]})) {
                    dsAP.append();
                    dsAP.copyRecord(ds.current(), files);
                    // 有来源单号时记入账单金额并累计冲抵金额
                    if (ds.current().hasValue("SrcNo_")) {
                        dsAP.setValue("BillAmount_", ds.getDouble("Amount_"));
                        amount += ds.getDouble("Amount_");
                    } else {
                        dsAP.setValue("Amount_", ds.getDouble("Amount_"));
                    }
                    // 加入申请单号
                    dsAP.setValue("PFNo_", ds.getString("TBNo_")).setValue("PFIt_", ds.getString("It_"));
                }
            }

            // 重新计算金额 四舍五入
            amount = Utils.roundTo(amount, -2);
            head.setValue("Amount_", amount);
            // 金额不为零时在首行插入冲抵记录
            if (amount != 0) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Amount_", amount);
                dataRow.setValue("Subject_", head.getString("Subject_"));
                // Inserted directly at index 0 of the record list, so it comes before every copied
                // line.
                dsAP.records().add(0, dataRow);
                // 冲抵状态
                head.setValue("Offset_", Boolean.TRUE);
            }

            // 执行
            ServiceSign handle = FinanceServices.SvrAPCashApply.selectSourceToAP.callLocal(this, dsAP);
            DataRow headOut = handle.getHeadOutElseThrow();

            String msg = String.format(Lang.as("生成付款单：[%s]"), headOut.getString("TBNo_"));
            tranBuff.setValue("msg", msg);

            return new RedirectPage(this, "TFrmPaidAP");
        }
    }

    /**
     * Hands function dispatch to the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
