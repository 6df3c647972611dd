package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张晓东", name = "王建华", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 查看客户原始业务单据详情
     *
     * @throws WorkingException
     */
    public IPage showCRDetail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询客户原始业务单据明细"));
        // 加载页面传递的预设参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.showCRDetail")) {
            String srcUrl = jspPage.getValue(buff, "url");
            // The back link returns to the calling page when one was passed, otherwise to the
            // statement list.
            if (Utils.isEmpty(srcUrl)) {
                header.addLeftMenu("FrmTranCRBill", Lang.as("应收对账单"));
            } else {
                header.addLeftMenu(srcUrl, Lang.as("返回上级"));
            }
            header.setPageTitle(Lang.as("应收对账明细"));
            // 查询条件处理
            String currency = jspPage.getValue(buff, "currency");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty start or end month falls back to the current month, giving a one-month
            // range when neither is passed in.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showCRDetail").buffer(buff).dataRow(dataIn).strict(false);
            // 查询框样式
            int display = ViewDisplay.默认隐藏.ordinal();
            // 手机端模板id
            search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // PC端模板id
                search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search_pc");
            }
            var formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_",
                                    new String[] {DialogConfig.showCusDialog(), "true"})
                            .placeholder(Lang.as("请点击获取客户"))));
            // A customer passed in is written to both the form row and the buffer, along with its
            // short name, so the dialog field shows the name and the code is kept for the next
            // request.
            if (!Utils.isEmpty(cusCode)) {
                var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataIn.setValue("CusCode_", cusCode);
                search.buffer().setValue("CusCode_", cusCode);
                dataIn.setValue("CusCode__name", cusName);
                search.buffer().setValue("CusCode__name", cusName);
            }
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The range runs from the first day of the ymFrom month to the last day of the ymTo
            // month, so March to May covers March 1 through May 31.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate()).setValue("TBDate_To",
                    new FastDate(ymTo).toMonthEof().getDate());
            search.addBlock(formStyle.getNumber(Lang.as("冲账状态"), "ARStatus_")
                            .toList(CRBillBEntity.ARStatusEnum.values())).option("_addAll", "true")
                    .display(display);
            dataIn.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
            // The currency filter appears only when the FrmCurrencyRate menu has been ordered.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                // loadToMap fills the currency list, and its return value becomes the default
                // selection; a currency passed in through the buffer replaces it.
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap)).display(display);
                if (!Utils.isEmpty(currency)) {
                    dataIn.setValue("Currency_", currency);
                }
            }
            search.loadConfig(this);
            // Values sent with the request take over from the defaults set in dataIn above, such
            // as the 待冲账 status and the date range.
            search.readAll(getRequest(), "submit");
            // A query is only made once a customer is chosen; otherwise the page shows just the
            // search form and a prompt.
            if (!search.dataRow().hasValue("CusCode_")) {
                jspPage.setMessage(Lang.as("请选择客户进行查询！"));
                return jspPage;
            }
            // 查询
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // With no child company, or the current one, the local service is queried; any other
            // code goes through searchChildData, and a failure from either path ends the page with
            // its message.
            if (Utils.isEmpty(childCorpNo) || getCorpNo().equals(childCorpNo)) {
                svr = FinanceServices.SvrTranCRBill.getCRYMDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            } else {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr,
                            FinanceServices.SvrTranCRBill.getCRYMDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            }
            // dataSet is reassigned above, so the lambdas below cannot capture it; this
            // single-assignment copy is what they read row by row.
            DataSet dataOut = dataSet;
            // 小计
            var vSum = new SumRecord(dataOut);
            // These amount columns are the ones totalled into the subtotal record.
            vSum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            vSum.run(true);
            // Labels the record the sums were written to; the 冲账状态 columns rely on this exact text
            // to spot it.
            dataOut.setValue("Subject_", Lang.as("小计")); // 摘要
            // Rewind so rendering starts from the first row rather than from the subtotal record.
            dataOut.first();

            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 业务单号
                if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                    var block_ = new VuiBlock2101(chunk);
                    block_.slot0(chunkStyle.getIt());
                    block_.slot1(chunkStyle.getRowString(Lang.as("业务单号"), "SrcNo_").hideTitle(true));
                    var block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString(Lang.as("所属企业"), "ChildName"));

                } else {
                    var block_ = new VuiBlock2101(chunk);
                    block_.slot0(chunkStyle.getIt());
                    block_.slot1(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }));
                }
                // 对账单号
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle2.getCustomRowString(Lang.as("对账单号"), "TBNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                        // In child company mode the bill number is TBNo_ and It_ joined by a
                        // hyphen, so line 3 of a bill reads as its TBNo_ followed by "-3".
                        return dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }

                }));

                var block0 = new VuiBlock2101(chunk);
                block0.slot0(chunkStyle.getRowString(Lang.as("单据类型"), "TBName_"));
                block0.slot1(chunkStyle.getRowNumber(Lang.as("增加额"), "AddAmount_"));
                block0.ratio(2, 1);
                // 定义一个行
                var block_ = new VuiBlock3201(chunk);
                block_.slot0(chunkStyle.getNumber(Lang.as("减少额"), "ReduceAmount_"));
                block_.slot1(chunkStyle.getNumber(Lang.as("本期应收"), "Amount_"));
                block_.slot2(chunkStyle.getNumber(Lang.as("销项税"), "TaxAmount_"));
                // 定义一个行
                block_ = new VuiBlock3201(chunk);
                block_.slot0(chunkStyle2.getCustomString(Lang.as("冲账状态"), "ARStatus_", () -> {
                    // The subtotal row carries no status of its own and shows blank here; it is
                    // recognised only by Subject_ matching the text written after the sums, so the
                    // two Lang.as texts must stay identical.
                    if (!Lang.as("小计").equals(dataOut.getString("Subject_"))) {
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    } else {
                        return "";
                    }
                }));
                block_.slot1(chunkStyle.getNumber(Lang.as("冲账金额"), "BillAmount_"));
                block_.slot2(chunkStyle.getNumber(Lang.as("待冲金额"), "RemainAmount"));

                // 摘要
                block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_showCRDetail_grid");
                grid.dataSet(dataOut);
                var style = grid.defaultStyle();
                var style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                // A child company's rows get a 所属企业 column, and their numbers are shown as plain
                // text rather than links built by getTBlinkField.
                if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                    grid.addBlock(style.getString(Lang.as("所属企业"), "ChildName", 4));
                }
                grid.addBlock(style2.getCustomString(Lang.as("对账单号"), "TBNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {

                        return String.join("-", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }
                }, 4));

                grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 4));
                grid.addBlock(style2.getCustomString(Lang.as("业务单号"), "SrcNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("SrcNo_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }
                }, 4));
                grid.addBlock(style.getString(Lang.as("摘要"), "Subject_", 10));
                grid.addBlock(style.getNumber(Lang.as("增加额"), "AddAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("减少额"), "ReduceAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("本期应收"), "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("冲账金额"), "BillAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("待冲金额"), "RemainAmount", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber(Lang.as("销项税"), "TaxAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getCustomString(Lang.as("冲账状态"), "ARStatus_", () -> {
                    // Same subtotal test as the phone layout: a row whose Subject_ is the subtotal
                    // label leaves the status cell empty.
                    if (!Lang.as("小计").equals(dataOut.getString("Subject_"))) {
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    } else {
                        return "";
                    }
                }, 4));
                grid.loadConfig(this);

            }

            // The request-payment button uses the customer code passed in through the buffer, not
            // one picked later in the search form.
            if (Utils.isNotEmpty(cusCode)) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("请款"), UrlRecord.builder("FrmARCashApply.createRF").put("cusCode", cusCode).build().getUrl(), "FrmARCashApply.createRF").setTarget("1");
            }
        }
        return jspPage;
    }

}
