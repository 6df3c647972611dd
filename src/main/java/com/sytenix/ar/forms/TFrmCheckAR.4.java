package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈刚", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    /**
     * Renders one customer's receivables month by month for the chosen year-month range, as cards
     * on phones and a grid elsewhere. A total row is added at the end; its label, Lang.as("合计"),
     * is how every link builder below tells it apart from the month rows.
     */
    public IPage showDetailByYear() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("应收账款汇总表月明细"));
        // 读取币别
        String currency;
        // Currency comes from the summary page's own buffer ("TFrmCheckAR"), not from this
        // method's buffer, so it follows whatever the summary page last remembered.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            currency = jspPage.getValue(buff, "Currency_");
        }
        // 读取记忆
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetailByYear")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("cleanZero();");
            });
            // 读取传参
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 读取客户简称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 查询界面
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showDetailByYear");
            // 起始年月
            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom");
            // Six digits with no separator, e.g. 202404 for April 2024. FastDate parses the same
            // string further down.
            fdYMFrom.setPattern("\\d{4}" + "\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            // This default is only a starting value. search.readAll() below runs after it and
            // replaces it with the submitted or remembered value.
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());
            // 截止年月
            StringField fdYMTo = new StringField(search, Lang.as("截止年月"), "YMTo");
            fdYMTo.setPattern("\\d{4}" + "\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());
            // 客户简称
            StringField fdCusCode = new StringField(search, Lang.as("客户简称"), "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            // The name goes into both the current search row and the buffer, so the two stay
            // consistent.
            buff.setValue(fdCusCode.getField(), cusName);
            // 年初余额
            StringField fdJanuaryAmount = new StringField(search, Lang.as("年初余额"), "januaryAmount");
            fdJanuaryAmount.setReadonly(true);
            fdJanuaryAmount.setValue(jspPage.getValue(buff, "januaryAmount"));
            // 查询按纽
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // This must come after every field and default is set up. The head row built next
            // reads the field values, which are only final after this call.
            search.readAll();
            // 将搜索条件写入头部，供服务调用
            DataRow head = new DataRow();
            head.setValue("ObjCode_", cusCode);
            head.setValue("YMFrom_", fdYMFrom.getString());
            head.setValue("YMTo_", fdYMTo.getString());
            // "tb" has no search field and is taken from the remembered buffer as is.
            head.setValue("TB_", buff.getString("tb"));
            head.setValue("Currency_", currency);
            // 获取应收数据
            var svr = FinanceServices.TAppTranAR.getARDetailByYear.callLocal(this, head);
            // Returning here leaves the method before the showDetail buffer is cleared at the end.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "TaxAmount_").run(true);
            // This labels the current record as the total row. Every renderer compares YM_ with
            // this same translated text, so changing the label here breaks the link logic.
            dataOut.setValue("YM_", Lang.as("合计"));
            // Rewinds the cursor so rendering starts from the first month.
            dataOut.first();
            if (getClient().isPhone()) {
                // 手机宽度明细
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // 风格
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("年月"), "YM_"));
                block1.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    // The total row has no single month, so it gets no detail link.
                    if (Lang.as("合计").equals(dataOut.getString("YM_"))) {
                        return "";
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", cusCode);
                    url.putParam("ym", dataOut.getString("YM_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                }));
                // This link is built once and shared by the total-row cells. It covers the whole
                // queried span: YMFrom 202401 and YMTo 202403 give the first day of January
                // through the last day of March.
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmCheckAR.showDetail");
                url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                url.putParam("cusCode", cusCode);
                // 第二行
                var block2 = new VuiBlock3201(chunk);
                // Month rows use the two-argument getDouble(field, -2). The total-row links in the
                // cells below use the one-argument form.
                block2.slot0(chunkStyle2.getCustomString(Lang.as("期初余额"), "InitAmount_", () -> "" + dataOut.getDouble("InitAmount_", -2)));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("本期销售"), "AddAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("AddAmount_"));
                    else
                        return "" + dataOut.getDouble("AddAmount_", -2) + "";
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("本期退货"), "BackAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("BackAmount_"));
                    else
                        return "" + dataOut.getDouble("BackAmount_", -2);
                }));
                // 第三行
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("本期收款"), "ActualAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("ActualAmount_"));
                    else
                        return "" + dataOut.getDouble("ActualAmount_", -2);
                }));
                block3.slot1(chunkStyle2.getCustomString(Lang.as("销项税"), "TaxAmount_", () -> "" + dataOut.getDouble("TaxAmount_", -2)));
                block3.slot2(chunkStyle2.getCustomString(Lang.as("本期应收"), "BillAmount_", () -> {
                    // Receivable links work the other way round: only month rows get one. They
                    // carry that row's ym and Currency_.
                    if (!Lang.as("合计").equals(dataOut.getString("YM_"))) {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("FrmTranCRBill.showCRDetail");
                        url1.putParam("cusCode", cusCode);
                        url1.putParam("ym", dataOut.getString("YM_"));
                        url1.putParam("currency", dataOut.getString("Currency_"));
                        return String.format("<a href=\"%s\">%s</a>", url1.getUrl(), "" + dataOut.getDouble("BillAmount_"));
                    } else {
                        return "" + dataOut.getDouble("BillAmount_", -2) + "";
                    }
                }));
                // 第四行
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("本期调整"), "AdjAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("AdjAmount_"));
                    else
                        return "" + dataOut.getDouble("AdjAmount_", -2);
                }));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("期末余额"), "EndAmount_", () -> "" + dataOut.getDouble("EndAmount_", -2)));
                // The ratio is 1:2 for the two slots of this row.
                block4.ratio(1, 2);
                // 电脑端明细
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 年月
                StringField col1 = new StringField(grid, Lang.as("年月"), "YM_", 6);
                col1.setAlign("center");
                // 期初余额
                new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                // 本期销售
                DoubleField col3 = new DoubleField(grid, Lang.as("本期销售"), "AddAmount_", 4);
                // 生成明细连接
                col3.createUrl((bs, url) -> {
                    // The range link is built only for the total row, so month cells in this
                    // column and in the columns that share this builder stay plain.
                    if (Lang.as("合计").equals(bs.getString("YM_"))) {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("cusCode", cusCode);
                    }
                });
                // 本期退货
                DoubleField col7 = new DoubleField(grid, Lang.as("本期退货"), "BackAmount_", 4);
                // 和本期销售采用相同的URL连接
                col7.createUrl(col3.getBuildUrl());
                // 本期调整
                DoubleField col5 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                // 和本期销售采用相同的URL连接
                col5.createUrl(col3.getBuildUrl());
                // 本期收款
                DoubleField col4 = new DoubleField(grid, Lang.as("本期收款"), "ActualAmount_", 4);
                // 和本期销售采用相同的URL连接
                col4.createUrl(col3.getBuildUrl());
                // 销项税
                new DoubleField(grid, Lang.as("销项税"), "TaxAmount_", 4);
                // 本期应收
                DoubleField col9 = new DoubleField(grid, Lang.as("本期应收"), "BillAmount_", 4);
                // 生成应收明细连接
                col9.createUrl((bs, url) -> {
                    // Links to the receivable bill detail for one month in that row's currency.
                    // The total row has no link.
                    if (!Lang.as("合计").equals(bs.getString("YM_"))) {
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", bs.getString("YM_"));
                        url.putParam("currency", bs.getString("Currency_"));
                    }
                });
                // 期末余额
                new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
                // 操作
                OperaField opera = new OperaField(grid);
                // An empty short name leaves the operation column without a caption.
                opera.setShortName("");
                opera.createUrl((bs, url) -> {
                    // opera is one field shared by all rows, so its value is set again for each
                    // row. Without the empty value here, the total row would show the previous
                    // row's "明细".
                    if (Lang.as("合计").equals(bs.getString("YM_")))
                        opera.setValue("");
                    else {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", bs.getString("YM_"));
                        opera.setValue(Lang.as("明细"));
                    }
                });
            }
            // 底部菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("用于查询客户的应收账款汇总表分月信息。"));
            // 统计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // These figures come from the SumRecord fields, not from the rendered total row. Only
            // the listed amount fields are summed, so BillAmount_ and EndAmount_ have no toolbar
            // total.
            new StrongItem(section2).setName(Lang.as("销售合计")).setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName(Lang.as("退货合计")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName(Lang.as("收款合计")).setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName(Lang.as("调整合计")).setValue(sum.getDouble("AdjAmount_"));
            new StrongItem(section2).setName(Lang.as("销项税合计")).setValue(sum.getDouble("TaxAmount_"));
        }

        // 清除明细缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail")) {
            buff.clear();
        }
        return jspPage;
    }
}
