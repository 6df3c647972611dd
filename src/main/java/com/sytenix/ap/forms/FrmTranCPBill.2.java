package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.sytenix.ap.services.SvrTranCPBill;
import com.sytenix.ar.forms.ARAPSearchCondition;
import com.sytenix.ar.plugins.Plugin_FrmThreeMergeWay_Execute;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

/**
 * Accounts-payable statement form. The modify page shows the header search fields,
 * status buttons, the detail list or mobile block layout, attachments, totals and
 * the footer actions.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张明远", name = "张明远", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", Lang.as("应付对账单"));

        // The buffer is per user and per this page, and try-with-resources closes it on every
        // return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            // An empty bill number stops here, before any service call.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // 如果传入的是单号，则以此单号为准载入资料
            var svrDown = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDown.isFail()) {
                jspPage.setMessage(svrDown.message());
                return jspPage;
            }
            DataSet firstDs = svrDown.dataOut();

            // 搜寻功能的实现
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            var TB_ = new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
            search.current().setValue(TB_.getField(), TBType.CP.name());

            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("对账批号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new CodeNameField(search, Lang.as("供应商简称"), "SupCode_").setNameField("SupName_").setReadonly(true);
            new DateField(search, Lang.as("预估付款日"), "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, Lang.as("本期应付"), "Amount_").setReadonly(true);
            new DoubleField(search, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("已开票金额"), "IVAmount_").setReadonly(true);
            new CodeNameField(search, Lang.as("应付类型"), "CpBillType_").setNameField("CpBillTypeName_").setDialog("showCpbillTypeDialog").setReadonly(true);
            new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
            new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
            new StringField(search, Lang.as("发票号"), "InvoiceNo_");
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, Lang.as("变更版本"), "Version_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            ButtonField btSave = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            btSave.setType("button").setOnclick("saveTran('FrmTranCPBill.saveData',this)");

            // Status buttons submit enum ordinals, and the same ordinals go to page_main and the
            // upload and print links. Reordering TBStatusEnum constants changes every one of these
            // values.
            var btSubpoenaSucess = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            btSubpoenaSucess.setOnclick("updateStatus()");

            var btVoid = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            btVoid.setType("button").setOnclick("cancelAlter(this)");

            ButtonField btRebate = null;
            ButtonField btChange = null;
            // When the bill is awaiting sign-off, revoke carries the 已送签 ordinal, which routes to
            // updateFlowH_B instead of updateStatus. Otherwise revoke carries the 未生效 ordinal and
            // a change button is added, so btChange stays null in the sign-off case.
            if (firstDs.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                btRebate = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                btRebate = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                btChange = new ButtonField(search.getButtons(), Lang.as("变更"), "status", "change");
            }
            btRebate.setOnclick("updateStatus()");
            btRebate.setCSSClass_phone("revoke");


            // The pressed button's data is either "change" or a status ordinal. The save button is
            // type "button" and posts through saveTran to saveData, so any other value reaching
            // parseInt below throws NumberFormatException.
            ButtonField submit = search.readAll();
            if (submit != null) {
                if ("change".equals(submit.getData())) {
                    return new RedirectPage(this, "FrmTranCPBill.changeCPHead").put("TBNo_", tbNo);
                }
                int status = Integer.parseInt(submit.getData());
                if (status == TBStatusEnum.已送签.ordinal()) {
                    var svrChange = FinanceServices.SvrTranCPBill.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if(svrChange.isFail())
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svrChange.message()));
                    else
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                } else { //撤销、作废、生效
                    var svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(this,
                            DataRow.of("Status_", status, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        // When updateStatus reports WorkFlow_, the success text is parked in the
                        // buffer and the page redirects to itself. The message survives the
                        // redirect and is shown and cleared at the end of the next modify.
                        boolean flow = svr.dataOut().head().getBoolean("WorkFlow_");
                        if (flow) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // 数据重新载入
            svrDown = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDown.isFail()) {
                jspPage.setMessage(svrDown.message());
                return jspPage;
            }
            DataSet ds = svrDown.dataOut();

            // The search form is bound to the reloaded head, so header fields show values after
            // any status change made above.
            search.setRecord(ds.head());
            // The reloaded status drives the page title, buttons, editability of subject and
            // remark, delete links, footer actions and workflow buttons.
            TBStatusEnum status = (TBStatusEnum) ds.head().getEnum("Status_", TBStatusEnum.class);
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");
            jspPage.addScriptCode(html -> {
                // page_main gets the status ordinal and initTran gets the user's auto-save
                // seconds.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden dialog posting subject and amount to appendBody. Both inputs are required by
            // the browser before submit.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCPBill.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>",
                        Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // Hidden sign-off remark dialog that submits to FrmTranCPBill.check.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCPBill.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // A non-null result from workFlowAltert replaces this page entirely. It is checked
            // before the status-based button removal, so nothing after this point applies to it.
            var objects = DitengCommon.workFlowAltert(jspPage, buff);
            if (objects != null) {
                return objects;
            }

            // Button set by reloaded status. 未生效 keeps save, effective and void and drops revoke
            // and change. Other states drop save, effective and void, and 已作废 also drops revoke
            // and change, leaving no status button.
            if (status == TBStatusEnum.未生效) {

                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(btRebate);
                search.getButtons().remove(btChange);
            } else {
                header.setPageTitle(Lang.as("查看应付对账单"));
                search.getButtons().remove(btSave);
                search.getButtons().remove(btSubpoenaSucess);
                search.getButtons().remove(btVoid);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(btRebate);
                    search.getButtons().remove(btChange);
                }
            }

            // 查出该单号下的所有相关档案
            MyOss myOss = new MyOss(this);
            DataSet fileDataSet = myOss.getFileLinkList(tbNo, true);

            // 资料显示
            UIForm acForm;
            // With attachments present, the detail form sits inside a group box styled tbList.
            if (!fileDataSet.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else {
                acForm = new UIForm(jspPage.getContent());
            }
            // The detail form posts row deletes to deleteBody. It also carries the hidden workflow
            // fields and is handed to addWorkflowButton when the bill is awaiting sign-off.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCPBill.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // If any download plugin is registered, both layouts add the settlement-quantity
            // column unload_pound_list_.
            List<SvrTranCPBill.Plugin_SvrTranCPBill_download> downloadPlugins = PluginFactory.getPlugins(this, SvrTranCPBill.Plugin_SvrTranCPBill_download.class);

            // 资料显示-手机版
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(ds);
                SsrBlockStyleDefault s = chunk.defaultStyle();
                SsrChunkStyleCommon buffer = new SsrChunkStyleCommon();
                VuiBlock310101 block31x01 = new VuiBlock310101(chunk);
                block31x01.slot0(s.getIt());
                block31x01.slot1(buffer.getCustomString("", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(ds.current(), "SrcNo_")));
                // The delete link appears only while the bill is ineffective. It passes the row's
                // It_ to deleteAlter.
                block31x01.slot2(buffer.getCustomString("", "fdDelete", () -> {
                    if (status == TBStatusEnum.未生效) {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)",
                                ds.getInt("It_")));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                    }
                    return "";
                }));

                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(s.getRowString(Lang.as("摘要"), "Subject_"));

                VuiBlock2101 block2101_one = new VuiBlock2101(chunk);

                block2101_one.slot0(s.getRowString(Lang.as("单据类型"), "TBName_"));
                block2101_one.slot1(s.getRowNumber(Lang.as("增加额"), "AddAmount_"));

                VuiBlock2101 block2101_two = new VuiBlock2101(chunk);
                block2101_two.slot0(s.getRowNumber(Lang.as("减少额"), "ReduceAmount_"));
                block2101_two.slot1(s.getRowNumber(Lang.as("本期应付"), "Amount_"));


                VuiBlock2101 block2101_three = new VuiBlock2101(chunk);
                block2101_three.slot0(s.getRowNumber(Lang.as("冲账状态"), "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                block2101_three.slot1(buffer.getCustomRowString(Lang.as("付款单号"), "APNo_",
                        () -> SsrTemplateUtils.getTBlinkField(ds.current(), "APNo_")));

                VuiBlock2101 block2101_four = new VuiBlock2101(chunk);
                block2101_four.slot0(s.getRowNumber(Lang.as("冲账金额"), "BillAmount_"));
                block2101_four.slot1(s.getRowNumber(Lang.as("进项税"), "TaxAmount_"));

                VuiBlock1101 block1101_two = new VuiBlock1101(chunk);
                block1101_two.slot0(s.getRowString(Lang.as("发票金额"), "IVAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // The invoice link is built only for a non-zero invoice amount. crNo joins
                    // bill number and row number, so row 3 of bill A gives "A-3".
                    if (ds.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCPInvoice.showIVDetail");
                        url.putParam("crNo", ds.getString("TBNo_") + "-" + ds.getString("It_"));
                    }
                    return url.getUrl();
                }));

                if (downloadPlugins.size() > 0) {
                    VuiBlock1101 block1101_three = new VuiBlock1101(chunk);
                    block1101_three.slot0(s.getRowNumber(Lang.as("结算数量"), "unload_pound_list_"));
                }

                VuiBlock1101 block1101_four = new VuiBlock1101(chunk);
                block1101_four.slot0(s.getRowString(Lang.as("备注"), "Remark_"));
            }

            // 资料显示-电脑版
            else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(ds);
                grid.setId("grid");
                // A page size of 10000 keeps up to that many detail rows on a single page.
                grid.getPages().setPageSize(10000);


                // 行号
                StringField It_ = new StringField(grid, Lang.as("序"), "It_", 3);
                It_.setAlign("center");

                // 单据类型
                new StringField(grid, Lang.as("单据类型"), "TBName_", 4);

                // 业务单号
                TBLinkField SrcNo_ = null;
                // With the corp option on, the business-number link also carries the source line
                // number SrcIt_.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    SrcNo_ = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                } else {
                    SrcNo_ = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                }
                SrcNo_.setShortName("");
                // 摘要
                StringField subject = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                // The subject is editable only while the bill is ineffective. The remark line
                // below follows the same rule.
                subject.setReadonly(status != TBStatusEnum.未生效);

                // 插件结算数量
                if (downloadPlugins.size() > 0) {
                    DoubleField result2 = new DoubleField(grid, Lang.as("结算数量"), "unload_pound_list_");
                }

                // 增加额
                DoubleField AddAmount_ = new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                // 减少额
                DoubleField ReduceAmount_ = new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                // 未税金额
                DoubleField NotAmount_ = new DoubleField(grid, Lang.as("未税金额"), "NotAmount_");
                // 本期应付
                DoubleField Amount_ = new DoubleField(grid, Lang.as("本期应付"), "Amount_");
                // 冲账金额
                DoubleField BillAmount_ = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                // 进项税
                DoubleField TaxAmount_ = new DoubleField(grid, Lang.as("进项税"), "TaxAmount_");
                // 冲账状态
                RadioField APStatus_ = new RadioField(grid, Lang.as("冲账状态"), "APStatus_", 4);
                APStatus_.setAlign("center");
                APStatus_.add(CPBillBEntity.APStatusEnum.values());

                //发票金额
                StringField IVAmount_ = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                IVAmount_.setAlign("center").createUrl((record, url) -> {
                    if (record.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCPInvoice.showIVDetail");
                        url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                        url.setTarget("FrmTranCPInvoice.showIVDetail");
                    }
                });


                // 付款单号
                TBLinkField fdAPNo = new TBLinkField(grid, Lang.as("付款单号"), "APNo_");

                // 户名
                StringField BankAccount_ = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);

                //银行账号
                StringField BankNo_ = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);

                // 银行名称
                StringField BankName_ = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);

                //管理编号
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    StringField manageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                }

                // 操作1：删除按钮
                OperaField fdDelete = null;
                // Desktop delete column, shown only while ineffective; each link passes the row's
                // It_.
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((value, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)",
                                value.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.createUrl((value, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", value.dataSet().recNo()));
                });

                // 本明细主表下的列
                AbstractGridLine line1 = grid.getLine(1);
                // 创建一个空的 Field，占据该 Line 的第一列位置
                new StringField(line1, "", "blank");
                // 创建 Remark_ Field 并设置跨列
                StringField remark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                remark.setReadonly(status != TBStatusEnum.未生效);
                // The remark cell spans every master-line column except the blank first cell. With
                // 20 master columns it spans 19. The count is taken here, so master columns added
                // after this line would not be covered.
                line1.getCell(1)
                        .setColSpan(grid.getMasterLine().getFields().size() - 1);
                // This local list shadows the items field. It names the bank columns handed to the
                // column manager, whose saved layout is keyed by "FrmTranCPBill.modify".
                List<AbstractField> items = new ArrayList<>();
                items.add(BankAccount_);
                items.add(BankNo_);
                items.add(BankName_);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCPBill.modify", items, true);

                // The second line of each record is shown only when Remark_ is non-empty. The
                // opera2 link toggles the same row by its 'tr<recNo>_1' id.
                grid.setBeforeOutput(handle -> {
                    // 如果有备注则显示第2行
                    handle.setVisible(!"".equals(handle.dataSet().getString("Remark_")));
                });
            }
            // 文件显示
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(getClient().isPhone(), fileDataSet);

            // 底部工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            //工具說明
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("维护对账内容，将供应商付款日期之前未付款的进货单、进货退回单、调整单、付款单等导入进来"));

            //工具網頁
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // The attachment link passes the status ordinal along with the bill number.
            urlSection.addUrl().setSite("FrmTranCPBill.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (!getClient().isPhone()) {
                urlSection.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCPBill.setExecuteCustomGrid");
            }

            //总计
            if (ds.size() > 0) {
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(ds);
                sum.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sum.run();
                new StrongItem(sumSection).setName(Lang.as("增加额")).setValue(sum.getDouble("AddAmount_"));
                new StrongItem(sumSection).setName(Lang.as("减少账")).setValue(sum.getDouble("ReduceAmount_"));
                new StrongItem(sumSection).setName(Lang.as("本期应付")).setValue(sum.getDouble("Amount_"));
                new StrongItem(sumSection).setName(Lang.as("冲账金额")).setValue(sum.getDouble("BillAmount_"));
                new StrongItem(sumSection).setName(Lang.as("待冲金额"))
                        .setValue(Utils.roundTo(sum.getDouble("Amount_") - sum.getDouble("BillAmount_"), -2));
                Plugins.attachDataTotal(this, sumSection, ds, "modify");

                //打印报表
                UISheetUrl printSection = new UISheetUrl(jspPage.getToolBar());
                printSection.setCaption(Lang.as("打印报表"));
                UrlRecord url = printSection.addUrl();
                url.setName(Lang.as("打印对账单"));
                url.setSite("FrmTranCPBill.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status.ordinal()));
                url.putParam("printClassName", "TRptTranCP");
            }

            // 底部栏"导入"按钮
            if (status == TBStatusEnum.未生效) {
                // Import is offered only while ineffective and passes the bill number and the
                // head's supplier code to selectSource.
                footer.addButton(Lang.as("导入"), String.format("FrmTranCPBill.selectSource?tbNo=%s&supCode=%s", tbNo, ds.head().getString("SupCode_")));
            }
            // 该状态下需要有个"申请开票"
            else if (status == TBStatusEnum.已生效 && ds.head().getInt("InvoiceStatus_") == 0) {
                urlSection.addUrl().setName(Lang.as("申请开票")).setSite("FrmTranCPBill.createIF");
            }
            List<Plugin_FrmThreeMergeWay_Execute> plugin_list = PluginFactory.getPlugins(this, Plugin_FrmThreeMergeWay_Execute.class);
            plugin_list.forEach(plugin -> plugin.execute_attachMenu(this, urlSection, ds.head().getString("SupCode_"), null));
            // The add-row footer button, which opens the hidden append dialog, needs both an
            // ineffective bill and enable_init_ on the head.
            if (status == TBStatusEnum.未生效 && ds.head().getBoolean("enable_init_")) {
                footer.addButton(Lang.as("增加"), "javascript:appendCP()");
            }


            //工作流底部按钮
            String flowIt = this.getRequest().getParameter("flowIt");
            // Sign-off record, signature script and workflow buttons appear only while the bill
            // awaits sign-off. flowIt comes straight from the request.
            if (status == TBStatusEnum.已送签) {
                urlSection.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm,"FrmTranCPBill.check");
            }

            // Shows once a message parked before a redirect, then blanks it so a later load does
            // not repeat it.
            String value = jspPage.getValue(buff, "msg");
            if (!"".equals(value)) {
                jspPage.setMessage(value);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
