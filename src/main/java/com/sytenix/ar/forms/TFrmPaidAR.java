package com.sytenix.ar.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

/**
 * Receipt (cash collection) page form: search panel, phone or desktop result view,
 * totals and export links.
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    private Map<String, DataRow> items = new HashMap<>();
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private SqlmqContainer sqlmqContainer;

    @Override
    public IPage execute() throws DataException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("收款单"));

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmPaidAR.append");
        footer.addButton(Lang.as("导入收款单"), "TFrmPaidAR.importExcel");

        // The buffer is keyed by user and form name, so each user keeps their own search state. It
        // is closed when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR")) {
            page.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 搜索条件
            DataRow current = new DataRow();
            // Defaults are set before the request is read, so a first visit searches today's
            // bills. Submitted values replace them.
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(page.getContent());
            search.action("TFrmPaidAR");
            search.buffer(buff);
            search.dataRow(current);

            // On phones the optional search fields start hidden. On desktop the user can choose
            // which ones to show. Each platform uses its own template id, so their saved search
            // layouts stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)).display(display);
            // The date range is the one required filter and always stays visible. Both ends must
            // be in yyyy-mm-dd form.
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "ObjCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getString(Lang.as("账户名称"), "BankName_").dialog("showsaBankNameDialog")).display(display);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            search.addBlock(style.getString(Lang.as("备注"), "Remark_")).display(display);
            FormStringField isBE = style.getString(Lang.as("销售类别"), "IsBE_");
            isBE.toMap("", Lang.as("所有类别"));
            isBE.toMap("false", Lang.as("批发"));
            isBE.toMap("true", Lang.as("零售"));
            search.addBlock(isBE).display(display);
            search.addBlock(style.getString(Lang.as("金额范围"), "OriAmount")
                    .placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);

            // 插入自定义查询内容
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }

            // The saved config is loaded before the request is read, so values posted with
            // "submit" take precedence over it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 根据查询条件从服务中心取数据
            DataRow headIn = new DataRow();
            // The search values are copied into a separate row, so the OriAmount_From and
            // OriAmount_To keys added below go only to the service call, not into the form's own
            // row.
            headIn.copyValues(search.dataRow());
            // 处理金额
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            ServiceSign svr = FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            // When the search fails, the page returns with just the message and no result view,
            // totals or export links. The buffer is still closed by the try block.
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The URL lambdas run while each row renders and read dataOut's current record.
                // They must run during that row's output, not before.
                block1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmPaidAR.modify");
                    url1.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url1.getUrl();
                }));

                VuiBlock3201 row2 = new VuiBlock3201(chunk);
                row2.slot0(style2.getCustomString(Lang.as("收款日期"), "TBDate_", () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                row2.slot1(style1.getString(Lang.as("客户简称"), "ObjName_").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("CusInfo");
                    url1.putParam("code", dataOut.getString("ObjCode_"));
                    url1.putParam("url", dataOut.getString("simpleName"));
                    return url1.getUrl();
                }));
                row2.slot2(style1.getString(Lang.as("会员简称"), "CardName_").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("VipInfo");
                    url1.putParam("code", dataOut.getString("CardNo_"));
                    return url1.getUrl();
                }));

                VuiBlock3201 row3 = new VuiBlock3201(chunk);
                row3.slot0(style1.getString(Lang.as("主责业务"), "CusSalesName").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("UserInfo");
                    url1.putParam("code", dataOut.getString("CusSalesCode"));
                    return url1.getUrl();
                }));
                row3.slot1(style1.getString(Lang.as("经手人"), "SalesName").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("UserInfo");
                    url1.putParam("code", dataOut.getString("SalesCode_"));
                    return url1.getUrl();
                }));
                row3.slot2(style1.getString(Lang.as("账户名称"), "BankName_"));

                VuiBlock3201 row4 = new VuiBlock3201(chunk);
                row4.slot0(style1.getNumber(Lang.as("金额"), "Amount_"));
                row4.slot1(style1.getNumber(Lang.as("印数"), "PrintTimes_"));
                row4.slot2(style1.getBoolean(Lang.as("冲账"), "Offset_"));

                VuiBlock3201 row5 = new VuiBlock3201(chunk);
                row5.slot0(style1.getBoolean(Lang.as("冲账完成"), "OffsetStatus_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                ItField itField = new ItField(grid);
                TBNoFieldNew tbNo = new TBNoFieldNew(grid, Lang.as("收款单号"), "TBNo_", "Status_");
                tbNo.setShortName("");
                tbNo.createText((record, field) -> {
                    UrlRecord ur1 = new UrlRecord();
                    ur1.setSite("TFrmPaidAR.modify");
                    ur1.putParam("tbNo", record.getString("TBNo_"));
                    field.print("<a href=\"%s\">%s</a>", ur1.getUrl(), record.getString("TBNo_"));
                    // A bill still being transferred gets a second link to the same modify page.
                    // That link also carries ToBill_, added to the URL already printed above. A
                    // failed transfer instead links to the failed-task list, opened in a window
                    // named after that page.
                    if (record.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        ur1.putParam("toBill", "" + record.getInt("ToBill_"));
                        field.print("<a href=\"%s\">(抛转中)</a>", ur1.getUrl());
                    } else if (record.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        ur1 = new UrlRecord();
                        ur1.setSite("FrmTaskFailedList");
                        ur1.putParam("order", record.getString("TBNo_"));
                        field.print("<a href=\"%s\" target=\"%s\">(抛转失败)</a>", ur1.getUrl(), "FrmTaskFailedList");
                    }
                });
                DateField tbDate = new DateField(grid, Lang.as("收款日期"), "TBDate_");
                CusField customer = new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                customer.createUrl((record, ur1) -> {
                    ur1.setSite("CusInfo");
                    ur1.putParam("code", record.getString("ObjCode_"));
                    ur1.putParam("url", this.getClass().getSimpleName());
                });
                VipField vipField = new VipField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
                UserField CusSalesCode = new UserField(grid, Lang.as("主责业务"), "CusSalesCode", "CusSalesName");
                UserField SalesCode = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                StringField BankName = new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                DoubleField amountField = new DoubleField(grid, Lang.as("原币金额"), "Amount_", 4);
                DoubleField oriAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                DoubleField printTimes = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                BooleanField offset = new BooleanField(grid, Lang.as("冲账"), "Offset_", 3);
                BooleanField offsetStatus = new BooleanField(grid, Lang.as("冲账完成"), "OffsetStatus_", 3);
                StringField salesArea = new StringField(grid, Lang.as("销售区域"), "SalesArea_", 6);
                DateTimeField updateDate = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                StringField ManageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, ur1) -> {
                    // Each row gets a toggle for its own remark line, whose id is built from the
                    // record number. Record 3 gives 'tr3_1'.
                    ur1.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                StringField stringField0 = new StringField(grid.getLine(1), "", "blank");
                StringField remark = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                remark.setReadonly(true);
                // The remark cell spans as many columns as the master line has fields, so it fills
                // the full width under its row.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The remark line is rendered only for rows whose Remark_ is not empty.
                grid.setBeforeOutput((line) ->
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // Only these columns are handed to the column manager. Their visibility and order
                // come from the layout saved under "TFrmPaidAR", and the other columns are not
                // affected by it.
                List<AbstractField> items = new ArrayList<>();
                items.add(CusSalesCode);
                items.add(SalesCode);
                items.add(salesArea);
                items.add(updateDate);
                items.add(ManageNo);
                items.add(amountField);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPaidAR", items, true);
            }

            // 底部功能区
            UIToolbar toolbar = page.getToolBar(this);
            // 帮助提示
            PageHelp.get(toolbar, "TFrmPaidAR");

            double totalAmount = 0;
            // The cursor is rewound before the loop. The total adds up OriAmount_ (the column
            // shown as "金额" on desktop), not Amount_.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            // The custom-grid, reconciliation, new import and summary links are added only on
            // desktop. Reconciliation by sales order also depends on the FrmCheckOrderBill menu.
            if (!getClient().isPhone()) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPaidAR.setCustomGrid");
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section2.addUrl().setName(Lang.as("按销售订单对账")).setSite("TFrmPaidAR.checkODToARBill");
                }
                section2.addUrl().setName(Lang.as("导入收款单(新)")).setSite("TFrmPaidAR.importExcel2");
                section2.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select")
                        .putParam("type", TBType.AR.name()).setTarget("_blank");
            }

            UISheetExportUrl sheet = new UISheetExportUrl(toolbar);
            {
                UrlRecord url2 = sheet.addUrl();
                url2.setName(Lang.as("导出收款单"));
                url2.setSite("TFrmPaidAR.export");
                // Every export link carries the service id and export key of this search, so an
                // export uses the same conditions as the list shown.
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            {
                UrlRecord url2 = sheet.addUrl();
                url2.setName(Lang.as("导出收款明细(旧)")).setSite("TFrmPaidAR.exportDetail");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            {
                UrlRecord url2 = sheet.addUrl();
                url2.setName(Lang.as("导出收款明细(新)")).setSite("TFrmPaidAR.exportTranDetail");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            // The buffered message appears once. It is cleared after being shown, so a reload does
            // not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

}
