package com.sytenix.ap.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import com.sytenix.ap.services.SvrTranCPBill;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * 收付对账单明细数据表格
     */
    private void detailGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.addBlock(style2.getCustomString(Lang.as("选择"), "checkBoxName", () -> {
            return String.format(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                    dataOut.getString("TBNo_"),
                    dataOut.getInt("It_"));
        }, 2));
        grid.addBlock(style.getIt());
        grid.addBlock(
                style2.getCustomString(Lang.as("业务单号"), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(style.getString(Lang.as("单据类型"), "TBName_", 5));
        grid.addBlock(
                style2.getCustomString(Lang.as("采购单号"), "PurNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_"), 6));
        grid.addBlock(style.getString(Lang.as("币别"), "Currency_", 3));
        grid.addBlock(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_"));
        grid.addBlock(style.getString(Lang.as("单位"), "Unit_", 3));
        grid.addBlock(style.getString(Lang.as("仓别"), "CWCode_", 4));
        grid.addBlock(style.getNumber(Lang.as("数量"), "Num_", 4));
        grid.addBlock(style.getNumber(Lang.as("单价"), "OriUP_", 4));
        grid.addBlock(style.getNumber(Lang.as("金额"), "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString(Lang.as("管理编号"), "ManageNoB", 6));
        grid.addBlock(style.getString(Lang.as("备注"), "Remark_", 7));
        grid.loadConfig(this);
    }


    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            DataSet newData = new DataSet();
            for (String item : items) {
                if (EnableDetailCreateCRCP.isOn(this)) {
                    String[] arr = item.split("`");
                    if (ds.locate("TBNo_;It_", arr[0], "0".equals(String.valueOf(arr[1])) ? null : arr[1])) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", item)) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            ServiceSign svr = null;
            if (EnableDetailCreateCRCP.isOn(this)) {
                svr = FinanceServices.SvrTranCPBill.importSrcTBDetail.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "SelectSource", newData.json()));
            } else {
                svr = FinanceServices.SvrTranCPBill.importTB.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "SelectSource", newData.json()));
            }

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmTranCPBill.modify");
        }
    }

    // *************应付对账明细*******************
    public IPage showCPDetail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", Lang.as("应付对账单"));
        header.setPageTitle(Lang.as("应付对账明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询供应商原始业务单据明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showCPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showCPDetail");

            String currency = jspPage.getValue(buff, "currency");
            String supCode = jspPage.getValue(buff, "supCode");
            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setPlaceholder(Lang.as("请点击获取供应商")).setReadonly(true);
            fdSupName.setDialog(DialogConfig.showSupDialog());
            if (!Utils.isEmpty(supCode)) {
                BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.current().setValue(fdSupName.getField(), supCode);
                search.getBuffer().setValue(fdSupName.getField(), supCode);
                search.current().setValue(fdSupName.getNameField(), supName);
                search.getBuffer().setValue(fdSupName.getNameField(), supName);
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            OptionField fdStatus = new OptionField(search, Lang.as("冲账状态"), "APStatus_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待冲账"));
            fdStatus.put("1", Lang.as("已冲账"));
            fdStatus.put("2", Lang.as("自动冲账"));
            search.current().setValue(fdStatus.getField(), "0");

            OptionField fdCurrency = null;
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(search, Lang.as("币别"), "Currency_");
                search.current().setValue(fdCurrency.getField(), currencyRate.loadTo(this, fdCurrency));
                if (!Utils.isEmpty(currency))
                    search.current().setValue(fdCurrency.getField(), currency);
            }
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            if (!search.current().hasValue("SupCode_")) {
                jspPage.setMessage(Lang.as("请选择供应商进行查询！"));
                return jspPage;
            }

            ServiceSign svr = FinanceServices.SvrTranCPBill.getCPYMDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            //合计
            DataSet dataOut = svr.dataOut();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            sum.run(true);
            dataOut.setValue("Subject_", Lang.as("小计"));
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style2.getCustomString("", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                }
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(style2.getCustomString(Lang.as("对账批号"), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                    block1.slot1(style1.getString(Lang.as("单据类型"), "TBName_"));
                    block1.slot2(style1.getNumber(Lang.as("增加额"), "AddAmount_"));
                }
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(style1.getNumber(Lang.as("减少额"), "ReduceAmount_"));
                    block1.slot1(style1.getNumber(Lang.as("本期应付"), "Amount_"));
                    block1.slot2(style1.getNumber(Lang.as("进项税"), "TaxAmount_"));
                }
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(style2.getCustomRowString(Lang.as("冲账状态"), "APStatus_", () -> {
                        if (!Lang.as("小计").equals(dataOut.getString("Subject_"))) {
                            String _status = "";
                            switch (dataOut.getInt("APStatus_")) {
                                case 0:
                                    _status = Lang.as("待冲账");
                                    break;
                                case 1:
                                    _status = Lang.as("已冲账");
                                    break;
                                case 2:
                                    _status = Lang.as("自动冲账");
                                    break;
                                case 3:
                                    _status = Lang.as("已请付");
                                    break;
                                default:
                                    _status = "";
                                    break;
                            }
                            return _status;
                        } else {
                            return "";
                        }
                    }));
                    block1.slot1(style1.getNumber(Lang.as("冲账金额"), "BillAmount_"));
                    block1.slot2(style1.getNumber(Lang.as("待冲金额"), "RemainAmount"));
                }
                {
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("对账批号"), "TBNo_", "It_");
                StringField col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                col1.setAlign("center");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                col2.setShortName("");
                new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                new DoubleField(grid, Lang.as("本期应付"), "Amount_");
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                new DoubleField(grid, Lang.as("待冲金额"), "RemainAmount");
                new DoubleField(grid, Lang.as("进项税"), "TaxAmount_");
                StringField col8 = new StringField(grid, Lang.as("冲账状态"), "APStatus_", 4);
                col8.createText((record, html) -> {
                    if (!Lang.as("小计").equals(record.getString("Subject_"))) {
                        switch (record.getInt("APStatus_")) {
                            case 0:
                                html.print(Lang.as("待冲账"));
                                break;
                            case 1:
                                html.print(Lang.as("已冲账"));
                                break;
                            case 2:
                                html.print(Lang.as("自动冲账"));
                                break;
                            case 3:
                                html.print(Lang.as("已请付"));
                                break;
                            default:
                                html.print("");
                                break;
                        }
                    } else {
                        html.print("");
                    }
                });
            }
        }
        return jspPage;
    }
}
