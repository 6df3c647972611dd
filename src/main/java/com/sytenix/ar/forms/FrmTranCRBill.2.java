package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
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
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import com.sytenix.ap.services.SvrTranCPBill;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private OurInfoList ourInfoList;

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Lets plugins add lines to the totals section. It is called after the built-in totals, and
     * only when the statement has lines.
     */
    public interface Plugin_FrmTranCRBill_modify extends Plugin {
        void modify_addSheetTotal(UISheetLine sheetLine, DataSet dataSet);
    }

    /**
     * Builds the edit or detail view of one receivable statement, first applying any button that
     * was submitted. It returns a redirect for change or after starting a workflow, a workflow
     * page when one is raised, and this page otherwise.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill", Lang.as("应收对账单"));

        // Stays false when the company is not in OurInfoList. It switches on the checkbox column,
        // the settlement quantity and amount spans, and the footer sum area.
        boolean isFPL = false;
        Optional<OurInfoEntity> findOne = ourInfoList.get(this.getCorpNo());
        if (findOne.isPresent()) {
            isFPL = findOne.get().getOriginal_() == Original.FPL;
        }
        // The buffer is per user and page and is closed with this block; tbNo and msg are read
        // through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a statement number nothing can be loaded, so the page stops with only a
            // message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // This first download is used only to read Status_ for building the buttons below.
            ServiceSign downloadSvr = FinanceServices.SvrTranCRBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet headData = downloadSvr.dataOut();

            // 初始化
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // 单别
            AbstractField tbField = new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
            // Fixes the hidden document type to CR for this page.
            search.current().setValue(tbField.getField(), TBType.CR.name());
            // 状态
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            // 对账单号
            new StringField(search, Lang.as("对账单号"), "TBNo_").setReadonly(true);
            // 客户
            new CodeNameField(search, Lang.as("客户简称"), "CusCode_").setNameField("CusName_").setReadonly(true);
            // 对账日期
            new DateField(search, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 预估收款日
            new DateField(search, Lang.as("预估收款日"), "DueDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 本期应收
            new DoubleField(search, Lang.as("本期应收"), "Amount_").setReadonly(true);
            // 未税金额
            new DoubleField(search, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            // 冲账金额
            new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("已开票金额"), "IVAmount_").setReadonly(true);
            // 应收类型
            new CodeNameField(search, Lang.as("应收类型"), "CrBillType_").setNameField("CrBillTypeName_")
                    .setDialog("showCrbillTypeDialog").setReadonly(true);
            // 生成方式
            new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
            // 开票状态
            new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
            new StringField(search, Lang.as("发票号"), "InvoiceNo_").setReadonly(true);
            // 管理编号、备注
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            // 版本
            new StringField(search, Lang.as("变更版本"), "Version_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            //自定义按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranCRBill.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            ButtonField bt5 = null;
            // The revoke button's value depends on the status read before any action. On a
            // statement already sent for signing it carries the 已送签 ordinal, which routes to
            // updateFlowH_B below instead of updateStatus, and no change button is created,
            // leaving bt5 null.
            if (headData.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        String.valueOf(TBStatusEnum.未生效.ordinal()));
                bt5 = new ButtonField(search.getButtons(), Lang.as("变更"), "status", "change");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            ButtonField submit = search.readAll();
            if (submit != null) {
                if ("change".equals(submit.getData())) {
                    return new RedirectPage(this, "FrmTranCRBill.changeCRHead").put("TBNo_", tbNo);
                } else {
                    // Status buttons carry a TBStatusEnum ordinal as their value, so reordering
                    // that enum changes what each button sends. Any value other than "change" is
                    // parsed here as such an ordinal.
                    int updateStatus = Integer.parseInt(submit.getData());
                    if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                        ServiceSign flowSvr = FinanceServices.SvrTranCRBill.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                        if (flowSvr.isFail())
                            jspPage.setMessage(
                                    String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), flowSvr.message()));
                        else
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    } else {
                        ServiceSign flowSvr = FinanceServices.SvrTranCRBill.updateStatus.callLocal(this,
                                DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                        if (flowSvr.isFail())
                            jspPage.setMessage(
                                    String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), flowSvr.message()));
                        else {
                            // When the status change started a workflow, the message goes into the
                            // buffer and the page redirects to itself. The message is then shown
                            // and cleared at the end of the next request.
                            if (flowSvr.dataOut().head().getBoolean("WorkFlow_")) {
                                buff.setValue("msg", Lang.as("单据送签成功！"));
                                return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
                            }
                            jspPage.setMessage(
                                    String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // Downloaded again after any status change, so that the form, the buttons kept below
            // and the grid reflect the new status. headData above only decides which buttons are
            // created.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            ServiceSign headSvr = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn);
            if (headSvr.isFail()) {
                jspPage.setMessage(headSvr.message());
                return jspPage;
            }
            DataSet dataOut = headSvr.dataOut();
            search.setRecord(dataOut.head());
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // 引入脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");

            // page_main receives the status ordinal, so the page script relies on the same enum
            // order as the buttons. The auto-save interval comes from the user's TranAutoSave
            // option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("trCheck();");  //选中多选框
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("offCheckboxChange();");   //取消默认多选框
            });
            // 增加档身
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCRBill.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>", Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            // 送签备注
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCRBill.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // ====== 检查工单流程是否需要转审 ======
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            // 再进行其他的操作
            if (workFlowPage != null)
                return workFlowPage;

            // 根据状态动态设置单据表头
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
                search.getButtons().remove(bt5);
            } else {
                header.setPageTitle(Lang.as("详请"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                    search.getButtons().remove(bt5);
                }
            }
            // 明细表单
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCRBill.deleteBody");
            acForm.addHidden("tbNo", tbNo);
            acForm.addHidden("changeCus", "");
            acForm.addHidden("changeReason", "");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");// 流程待办行号
            acForm.addHidden("flowTBNo", "");// 流程待办单号

            // Any registered download plugin of the payable statement service adds a settlement
            // quantity column, in both the phone and desktop layouts.
            List<SvrTranCPBill.Plugin_SvrTranCPBill_download> pluginsList = PluginFactory.getPlugins(this,
                    SvrTranCPBill.Plugin_SvrTranCPBill_download.class);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                if (status == TBStatusEnum.未生效)
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        // Deletion is keyed by the line number It_.
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCRBill.deleteBody',%s)", dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                    }));
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
                //单据类型
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("单据类型"), "TBName_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("增加额"), "AddAmount_",
                        () -> dataOut.getDouble("AddAmount_", -2) + ""));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("减少额"), "ReduceAmount_",
                        () -> dataOut.getDouble("ReduceAmount_", -2) + ""));

                //本期金额
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("本期应收"), "Amount_",
                        () -> dataOut.getDouble("Amount_", -2) + ""));
                block3.slot1(chunkStyle.getNumber(Lang.as("冲账状态"), "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()));
                block3.slot2(chunkStyle2.getCustomString(Lang.as("收款单号"), "ARNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "ARNo_")));


                //冲账金额
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("销项税"), "TaxAmount_",
                        () -> dataOut.getDouble("TaxAmount_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("冲账金额"), "BillAmount_",
                        () -> dataOut.getDouble("BillAmount_", -2) + ""));
                block4.slot2(chunkStyle2.getCustomString(Lang.as("发票金额"), "IVAmount_", () -> {
                    // The invoice detail link is built only for a non-zero invoiced amount. crNo
                    // is the statement number and line joined by a hyphen, e.g. X-3.
                    if (dataOut.getDouble("IVAmount_") != 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("IVAmount_", -2));
                    } else
                        return dataOut.getDouble("IVAmount_", -2) + "";
                }));

                //插件
                if (pluginsList.size() > 0) {
                    //结算数量
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle2.getCustomRowString(Lang.as("结算数量"), "unload_pound_list_",
                            () -> dataOut.getDouble("unload_pound_list_", -2) + ""));
                }
                //备注
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps all lines on one page, so row selection and the
                // per-line spans cover every row.
                grid.getPages().setPageSize(10000);

                // 增加勾选
                if (isFPL) {
                    // Each checkbox value joins It_ and SrcNo_ with a backtick; line 3 of source X
                    // gives "3`X". The shared name lets the footer's check-all target checkBoxName
                    // reach every row.
                    StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                    fdSelect.setAlign("center").setShortName("");
                    fdSelect.createText((record, html) -> {
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s'/>",
                                record.getString("It_"), record.getString("SrcNo_"));
                    });
                }

                //序
                StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
                it.setAlign("center");
                StringField col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                col1.setAlign("center");
                TBLinkField col2 = null;
                // With detail-level creation enabled, the link also carries the source line number
                // SrcIt_.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                } else
                    col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                col3.setReadonly(status != TBStatusEnum.未生效);
                if (pluginsList.size() > 0) {
                    //结算数量
                    new DoubleField(grid, Lang.as("结算数量"), "unload_pound_list_");
                }
                //结算数量
                if (isFPL) {
                    DoubleField coljs = new DoubleField(grid, Lang.as("结算数量"), "unload_pound_list_");
                    // An empty quantity is shown as 0 rather than left blank.
                    coljs.createText((record, html) -> {
                        String unloadPound = record.hasValue("unload_pound_list_") ? record.getString("unload_pound_list_") : "0";
                        html.println("<span class='totalNum'>%s</span>", unloadPound);
                    });
                }
                //增加额
                new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                //减少额
                new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                // 未税金额
                new DoubleField(grid, Lang.as("未税金额"), "NotAmount_");
                //本期应收
                DoubleField col6 = new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                if (isFPL) {
                    col6.createText((record, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", record.getString("Amount_"));
                    });
                }
                //冲账金额
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                // 销项税
                new DoubleField(grid, Lang.as("销项税"), "TaxAmount_");
                //冲账状态
                RadioField col7 = new RadioField(grid, Lang.as("冲账状态"), "ARStatus_", 4);
                col7.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                //发票金额
                StringField col13 = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                col13.setAlign("center").createUrl((record, url) -> {
                    // Same rule as the phone layout: no link when nothing has been invoiced.
                    if (record.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                    }
                });
                new TBLinkField(grid, Lang.as("收款单号"), "ARNo_");

                StringField col9 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
                StringField col10 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
                StringField col11 = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);

                // 存在 ARAPSearchCondition 时增加"管理编号"字段
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                }

                // 操作：删除
                OperaField fdDelete = null;
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCRBill.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                // 操作：备注
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.createUrl((record, url) -> {
                    // Toggles the remark line of this record, whose row id is built from recNo;
                    // record 3 gives 'tr3_1'.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != TBStatusEnum.未生效);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The bank columns are handed to the column manager, which applies the layout
                // saved under FrmTranCRBill.modify.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);

                //表格自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCRBill.modify", items, true);
                // The remark line stays hidden for records whose Remark_ is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护对账单内容，将客户对账日期之前未对账的销售单、退货单、调整单、收款单等导入进来"));

            // 单头附属功能
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmTranCRInvoice").setName(Lang.as("销项发票管理"));
            section.addUrl().setSite("FrmTranCRBill.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");

            // Grid customization applies only to the desktop grid, which phones do not use.
            if (!getClient().isPhone()) {
                section.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCRBill.setExecuteCustomGrid");
            }
            // 菜单-导入对账单
            if (status == TBStatusEnum.未生效)
                section.addUrl().setName(Lang.as("导入对账单")).setSite("FrmTranCRBill.selectSource?tbNo=%s", tbNo);

            if (status == TBStatusEnum.已生效)
                section.addUrl().setName(Lang.as("客户变更记录"))
                        .setSite("FrmTranCRBill.QFConversionInfo?tbNo=%s", tbNo);

            // 变更客户按钮
            if (status == TBStatusEnum.已生效 && !dataOut.head().getBoolean("enable_init_")) {
                if (!serverConfig.isServerMaster())
                    footer.addButton(Lang.as("变更客户"), String.format("javascript:showCus('%s','%s')", imageConfig.SEARCH_ICON(), acForm.getId()));

            } else if (status == TBStatusEnum.未生效 && dataOut.head().getBoolean("enable_init_")) {
                footer.addButton(Lang.as("增加"), "javascript:appendCR()");
            }
            // The to-do line number from the request is passed to the workflow buttons of
            // statements sent for signing.
            String flowIt = getRequest().getParameter("flowIt");
            // 送签按钮
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecordCR('%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCRBill.check");
            }
            if (isFPL) {
                footer.setCssClass("selectFooter");
                footer.setCheckAllTargetId("checkBoxName");
                footer.addComponent((new UISpan()).setId("sumInfo").setCssStyle("margin-right: 0.32rem"));
            }

            // Totals and the print link appear only when the statement has at least one line.
            if (dataOut.size() > 0) {
                // 调用插件合计数据
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // Only the fields registered here are summed by run(). The plugins below get the
                // same DataSet to add their own totals.
                sum.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sum.run();
                // 增加额
                new StrongItem(section2).setName(Lang.as("增加额")).setValue(sum.getDouble("AddAmount_"));
                // 减少额
                new StrongItem(section2).setName(Lang.as("减少账")).setValue(sum.getDouble("ReduceAmount_"));
                // 本期应收
                new StrongItem(section2).setName(Lang.as("本期应收")).setValue(sum.getDouble("Amount_"));
                // 冲账额
                new StrongItem(section2).setName(Lang.as("冲账金额")).setValue(sum.getDouble("BillAmount_"));
                // 待冲额
                new StrongItem(section2).setName(Lang.as("待冲金额")).setValue(Utils.roundTo(sum.getDouble("Amount_") - sum.getDouble("BillAmount_"), -2));
                List<Plugin_FrmTranCRBill_modify> pluginsList2 = PluginFactory.getPlugins(this, Plugin_FrmTranCRBill_modify.class);
                pluginsList2.forEach(plugin -> plugin.modify_addSheetTotal(section2, dataOut));

                // 菜单-打印报表
                UISheetUrl section3 = new UISheetUrl(jspPage.getToolBar());
                section3.setCaption(Lang.as("打印报表"));
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("打印对账单"));
                url.setSite("FrmTranCRBill.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status.ordinal()));
                url.putParam("printClassName", "TRptTranCR");
            }
            // Shows a message left in the buffer by an earlier request, once. Clearing it stops it
            // from repeating on later reloads.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
}
