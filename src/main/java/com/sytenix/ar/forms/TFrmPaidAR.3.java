package com.sytenix.ar.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.ARDetailSummary;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

/**
 * Prototype scope gives each request its own form, so the injected helpers and the count map are
 * not shared between users.
 */
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
@Permission("acc.ar.manage")
@Webform(module = "FrmCashManage", group = MenuGroupEnum.日常操作, name = "收款单")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private SqlmqContainer sqlmqContainer;
    private Map<String, Long> count;

    /**
     * Escapes the five HTML-sensitive characters so a value can sit in element text or inside
     * single- or double-quoted attributes. For example O'Neil & Co becomes O&#39;Neil &amp; Co.
     * Null yields an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        String toBill = this.getRequest().getParameter("toBill");
        String tbNo = this.getRequest().getParameter("tbNo");
        // toBill is read as an ordinal of ToBillTypeEnum, so it must be a whole number inside the
        // enum's range or parsing and indexing throw. The queue check runs only when both tbNo and
        // toBill are given and the bill is still being transferred.
        if (!Utils.isEmpty(tbNo) && !Utils.isEmpty(toBill) && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
            //判断是否处于队列中
            BillSource bean = SpringBean.get("billSource" + TBType.AR.name(), BillSource.class);
            String project = bean.getProject(this, tbNo, TBType.AR);
            // While the bill's queue group is still in progress, the queue status page is returned
            // in place of the edit form, so the document cannot be edited mid-transfer.
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            if (groupRecordOpt.isPresent()) {
                UICustomPage page = new UICustomPage(this);
                UIHeader head = page.getHeader();
                head.setPageTitle(Lang.as("修改收款单"));
                head.addLeftMenu("TFrmTranAR", Lang.as("收款单"));

                //跳转到队列展现页面
                return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
            }
        }
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
                this.jspPage.addScriptFile("js/layer/layer.js");
                DataRow headRow = search.current();
                TBStatusEnum status = headRow.getEnum("Status_", TBStatusEnum.class);
                this.jspPage.addScriptCode((html) -> {
                    // The client script receives the status as its ordinal, so the script's state
                    // numbers follow the order of TBStatusEnum.
                    html.println("page_main(%s);", status.ordinal());
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) throws WorkingException, DataValidateException {
                new StringField(search, Lang.as("收款单号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                // The bill type is fixed to AR and hidden, so saving always writes a receipt
                // document.
                new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.AR.name()).setHidden(true);
                CodeNameField col1 = new CodeNameField(search, Lang.as("客户简称"), "ObjCode_").setNameField("ObjName_");
                VipField col2;
                // For retail bills (IsBE_ true) the member label becomes a link for changing the
                // member. Otherwise the customer picker dialog is attached to the customer field.
                if (dataOut().head().getBoolean("IsBE_")) {
                    col2 = new VipField(search, String.format("<a href=\"TFrmPaidAR.searchVipInfo\">%s</a>", Lang.as("变更会员")), "CardNo_", "CardName_");
                } else {
                    col2 = new VipField(search, Lang.as("会员简称"), "CardNo_", "CardName_");
                    col1.setDialog(DialogConfig.showCusDialog(), "true");
                }
                col2.setReadonly(true);
                new StringField(search, Lang.as("收款摘要"), "Subject_");
                new DateField(search, Lang.as("收款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new DateField(search, Lang.as("应收日期"), "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                DoubleField fdOriAmount = new DoubleField(search, Lang.as("总金额"), "OriAmount_");
                fdOriAmount.setReadonly(true);
                //判断是否启用币别菜单
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    //外币小数位
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    // A currency with no matching record falls back to 0 decimal places. The same
                    // fallback applies to the home currency below.
                    Optional<CurrencyHeadEntity> fc1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut().head().getString("Currency_"));
                    int point1 = fc1.map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    //本位币小数位
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    // TFrmPaidAR.this is needed because the anonymous document class has no direct
                    // access to the outer form's currencyRate field.
                    Optional<CurrencyHeadEntity> fc2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, TFrmPaidAR.this.currencyRate.getDefaultCurrency(this));
                    int point2 = fc2.map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                }

                new StringField(search, Lang.as("账户名称"), "BankName_").setReadonly(true).setDialog("showsaBankNameDialog");
                //「现金流量」、「冲抵账款」
                new CodeNameField(search, Lang.as("现金流量"), "CashCode_").setNameField("CashName_").setDialog("showCashFlowDialog").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("冲抵账款"), "Offset_");
                if (isEnableAccBook) {
                    new CodeNameField(search, Lang.as("会计科目"), "AccCode_").setNameField("AccName_").setDialog("showAccountEditDialog");
                }
                new OptionField(search, Lang.as("销售类别"), "IsBE_")
                        .put("false", Lang.as("批发"))
                        .put("true", Lang.as("零售"))
                        .setReadonly(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new CodeNameField(search, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
                new BooleanField(search, Lang.as("冲账完成"), "OffsetStatus_");
                if (ARDetailSummary.isOn(this)) {
                    new BooleanField(search, Lang.as("锁定不自动冲帐"), "LockOffset_");
                }
                new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
                new StringField(search, Lang.as("主责业务"), "SalesName_").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status1, OperaField fdDelete) {
                // status1 is an ordinal of TBStatusEnum; a value outside the enum's range throws
                // here.
                TBStatusEnum status = TBStatusEnum.values()[status1];
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 25);
                col1.setReadonly(status != TBStatusEnum.未生效);
                DoubleField col2 = new DoubleField(grid, Lang.as("收款金额"), "Amount_", 5);
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(status != TBStatusEnum.未生效);
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    new StringField(grid, Lang.as("订单编号"), "ODNo_", 5).setReadonly(true);
                }
                StringField col4 = new StringField(grid, Lang.as("冲账单号"), "SrcNo_", 8);
                DoubleField col5 = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_", 5);
                StringField accCode = new StringField(grid, Lang.as("科目代码"), "AccCode_", 0);
                accCode.setReadonly(status != TBStatusEnum.未生效);
                accCode.setShortName("");
                StringField accName = new StringField(grid, Lang.as("科目名称"), "AccName_", 6);
                accName.setReadonly(status != TBStatusEnum.未生效);
                StringField objCode = new StringField(grid, Lang.as("辅助代码"), "ObjCode_", 0);
                objCode.setReadonly(status != TBStatusEnum.未生效);
                objCode.setShortName("");
                StringField objName = new StringField(grid, Lang.as("辅助核算"), "ObjName_", 6);
                objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
                objName.setReadonly(status != TBStatusEnum.未生效);
                // The list of auxiliary fields that selectAccDialog receives, here
                // "ObjCode_,ObjName_", so picking an account can act on the auxiliary code and
                // name together.
                String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
                accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
                StringField drCr = new StringField(grid, Lang.as("方向"), "DrCr_", 4);
                drCr.createText((record, html) -> {
                    if (status != TBStatusEnum.未生效) {
                        html.print("%s", escapeHtml(record.getString("DrCr_")));
                    } else {
                        html.print("<input");
                        // The row number makes each direction input's id unique, for example
                        // DrCr_3 for the third row.
                        html.print(" id='DrCr_%s'", record.dataSet().recNo());
                        html.print(" value='%s' data_code_='%s'", escapeHtml(record.getString("DrCr_")),
                                escapeHtml(record.getString("AccCode_")));
                        html.print(" style='border: 1px solid #dcdcdc;'");
                        html.print(" type='text' name='DrCr_' autocomplete='off'");
                        html.print(">");
                    }
                });
                StringField col9 = new StringField(grid, Lang.as("对账单号"), "CRNo", 8);
                col9.createText((ds, html) -> {
                    if (ds.hasValue("CRNo_")) {
                        // The link text joins the statement number and line, for example CR001-2.
                        // The whole cell stays empty when CRNo_ has no value.
                        html.println("<a href=\"FrmTranCRBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
                                escapeHtml(ds.getString("CRNo_")),
                                escapeHtml(ds.getString("CRNo_")),
                                escapeHtml(ds.getString("CRIt_")));
                    }
                });
                DoubleField col3 = new DoubleField(grid, Lang.as("手续费"), "HandlingFee_", 4);
                col3.setReadonly(status != TBStatusEnum.未生效);
                StringField col6 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
                StringField col7 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
                StringField col8 = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 8);
                }
                //定义删除按钮
                DataSet dataOut = grid.dataSet();
                // Counted once while the grid is built. A row gets a delete link if it carries an
                // offset amount, or if it has a nonzero amount and at least one other
                // nonzero-amount row exists. So the last row with a nonzero amount keeps no delete
                // link unless BillAmount_ is nonzero, and rows where both amounts are zero get
                // none at all.
                long arCount = dataOut.records().stream().filter(ds -> ds.getDouble("Amount_") != 0).count();
                if (status == TBStatusEnum.未生效) {
                    //删除按钮
                    fdDelete.createUrl((record, url) -> {
                        //冲账金额，收款金额不为0
                        if (record.getDouble("BillAmount_") != 0 ||
                                (record.getDouble("Amount_") != 0 && arCount > 1)) {
                            url.setSite(String.format("javascript:deleteAlter('TFrmPaidAR.deleteBody',%s,'',deleteCall)", record.getInt("It_")));
                        }
                    });
                    grid.addComponent(fdDelete);
                }

                new StringField(grid, Lang.as("结账单号"), "CRNo_");
                new StringField(grid, Lang.as("结账单序"), "CRIt_");
                OperaField fdOpera = null;
                if (status == TBStatusEnum.已生效) {
                    fdOpera = new OperaField(grid);
                    fdOpera.setWidth(3);
                    fdOpera.setShortName("");
                    fdOpera.createUrl((record, url) -> {
                        // Only lines not created from an offset source (SrcNo_ empty) get a change
                        // link. Lines imported from offset details are left without one.
                        if (Utils.isEmpty(record.getString("SrcNo_"))) {
                            url.setSite("TFrmPaidAR.changeARDetail");
                            url.putParam("TBNo_", record.getString("TBNo_"));
                            url.putParam("It_", record.getString("It_"));
                        }
                    });
                }

                // The phone layout replaces the subject, amount and fee cells with inline inputs
                // that carry the line number as JSON in data-amount_. The grid is then regrouped
                // into stacked lines.
                if (TFrmPaidAR.this.getClient().isPhone()) {
                    col1.createText((record, html) -> {
                        String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        html.println(input, escapeHtml(record.getString("Subject_")), JsonTool.toJson(map));
                    });
                    col2.createText((record, html) -> {
                        String input = "<input type='text' role='Amount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        html.println(input, record.getDouble("Amount_"), JsonTool.toJson(map));
                    });
                    col3.createText((record, html) -> {
                        String input = "<input type='text' role='HandlingFee_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        html.println(input, record.getDouble("HandlingFee_"), JsonTool.toJson(map));
                    });
                    //设置本体是否table样式
                    if (status == TBStatusEnum.未生效) {
                        grid.addLine().addItem(it, col1, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col8).setTable(true);
                    grid.addLine().addItem(col7, col9).setTable(true);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status1, DataSet dataSet) {
                // Same ordinal convention as the body fields; an out-of-range status throws.
                TBStatusEnum status = TBStatusEnum.values()[status1];
                if (status == TBStatusEnum.未生效) {
                    footer.addButton(Lang.as("增加"), "javascript:appendAR('Subject_')");
                    // Importing offset details is offered only on drafts with Offset_ checked. The
                    // customer and bill number are passed so the selection can be limited to that
                    // customer.
                    if (dataOut().head().getBoolean("Offset_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPaidAR.selectCR").putParam("cusCode", dataOut().head().getString("ObjCode_"))
                                .putParam("tbNo", dataOut().head().getString("TBNo_"));
                        footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
                    }
                }

                if (status == TBStatusEnum.已生效) {
                    footer.addButton(Lang.as("增加单据"), "TFrmPaidAR.append");
                }

                // The workflow buttons need the flowIt and tbNo request parameters and appear only
                // while the bill is awaiting sign-off.
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");
                if (status == TBStatusEnum.已送签) {
                    WorkflowConfig.addWorkflowButton(
                            this, tbNo, flowIt, footer, null, "TFrmPaidAR.check");
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                // 描述
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("可修改、查看收款单"));
                help.addLine(Lang.as("若填写手续费，请先在系统参数维护默认银行费用部门代码，当手续费不为0，生效时会将手续费生成费用单"));
                help.addLine(Lang.as("冲账完成：若有导入冲账明细，则自动勾选，生效会自动生成应收对账单，若不勾选，则可以到<收款单冲账作业>中继续进行冲账作业，并标识冲账完成。"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 获取状态
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String cusCode = dataOut.head().getString("ObjCode_");
                String tbNo = dataOut.head().getString("TBNo_");
                //总金额
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section).setName(Lang.as("总金额")).setValue(totalAmount).setId("totalAmount");
                //应收账款
                ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of(
                        "CusCode_", cusCode
                ));
                // If the customer receivable lookup fails, its message is shown and the receivable
                // and remaining amounts are not added. The total amount has already been placed.
                if (svr.isFail()) {
                    this.jspPage.setMessage(svr.message());
                    return;
                }
                double arAmount = -svr.dataOut().head().getDouble("ARAmount_");//svr接口返回-arAmount,故加-
                // A cached figure under the key corpNo-cusCode-tbNo (for example "C1-K01-AR001")
                // replaces the service value whenever it is non-empty. It must be numeric text or
                // parseDouble throws.
                String redisAmount = Redis.getValue(String.join("-", this.getCorpNo(), cusCode, tbNo));
                if (!Utils.isEmpty(redisAmount)) {
                    arAmount = Double.parseDouble(redisAmount);
                }
                UIComponent line5 = new UIComponent(section);
                new StrongItem(line5).setName(Lang.as("应收账款")).setValue(arAmount).setId("arAmount");
                //未冲金额
                if (status == TBStatusEnum.已生效 && dataOut.head().getBoolean("OffsetStatus_"))
                    new StrongItem(new UIComponent(section)).setName(Lang.as("未冲金额")).setValue(dataOut.head().getDouble("RemainAmount_")).setId("remainAmount");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // 获取状态
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String tbNo = dataOut.head().getString("TBNo_");
                String cusCode = dataOut.head().getString("ObjCode_");
                // 连结操作
                UISheetUrl section = new UISheetUrl(toolbar);
                // Attachments stay reachable in every state except voided. The status ordinal is
                // passed so the upload page can tell which state it is in.
                if (status != TBStatusEnum.已作废)
                    section.addUrl().setName(Lang.as("夹带附档")).setSite("TFrmPaidAR.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
                if (status == TBStatusEnum.已送签)
                    section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                if ("131033".equals(getCorpNo()) && status == TBStatusEnum.已生效) {
                    section.addUrl().setName(Lang.as("转应收减少单")).setSite("javascript:createRB('%s')", tbNo);
                }
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status == TBStatusEnum.未生效) {
                    section.addUrl().setName(Lang.as("导入销售订单")).setSite("TFrmPaidAR.selectOD").putParam("cusCode", cusCode).putParam("tbNo", tbNo);
                }

                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    // With no voucher yet, the link goes to the source records for this bill,
                    // using the bill date as both the start and the end of the range.
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        //查看来源记录
                        UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.AR.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url3);
                    } else {
                        UrlRecord url3 = section.addUrl();
                        url3.setName(Lang.as("查看会计凭证"));
                        url3.setSite("TFrmAccBook.modify");
                        // The voucher page is opened on the first line of the voucher: accNo
                        // "V001" becomes tbNo "V001-1".
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // Excel export is offered for every status except voided.
                if (head.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已作废)
                    section.addUrl().setName(Lang.as("导出到Excel")).setSite("TFrmPaidAR.exportSingleAR");
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // Status_ is compared as the raw text "1" here, unlike the enum comparisons
                // elsewhere. The report link appears only when the head holds exactly that value.
                if ("1".equals(head.getString("Status_"))) {
                    UrlRecord url2 = section.addUrl();
                    url2.setName(Lang.as("财务收入报表"));
                    url2.setSite("TFrmPaidAR.sendPrint");
                    url2.putParam("service", export.getService());
                    url2.putParam("key", export.getKey());
                    url2.putParam("tbNo", tbNo);
                    url2.putParam("status", head.getString("Status_"));
                    url2.putParam("class", "TExportPaidAR");
                    url2.putParam("printClassName", "TRptPaidAR");
                }
            }
        };
        // 设置表头样式
        build.setFormId("TFrmPaidAR");
        build.setFormName(Lang.as("收款单"));
        build.setServiceDownload("TAppTranAR.download");
        build.setServiceModify("TAppTranAR.save");
        build.setServiceUpdateStatus("TAppTranAR.update_status");
        build.setServiceWorkFlowStatus("TAppTranAR.updateFlowH_B");
        build.isNewStatusEnum();
        // 签核记录备注
        jspPage.appendContent((html) -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
            html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmPaidAR.check\")'>%s</button>", Lang.as("确认"));
            html.println("</div>");
            html.println("</div>");
        });
        return build.execute();
    }
}
