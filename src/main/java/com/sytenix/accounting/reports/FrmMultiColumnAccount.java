/*
 * Builds an account report page from a search form and one service call. The form's account code,
 * year-month range and posting flag are read from the request into a data row, and that row goes
 * to the multi-column account search service. The result set is shown as scrolling cards on phones
 * or as a paged grid elsewhere, and in both layouts each voucher number links to the voucher edit
 * page. The result head holds one entry per extra column, keyed by row field name with the caption
 * as value, and each entry becomes one more amount column after the fixed ones.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "科目多栏帐", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@Description("多栏式明细帐是根据经济业务的特点和经营管理的需要,在一张帐页上集中反映各有关明细科目或明细项目的核算资料")
@LastModified(name = "王五", date = "2023-11-22")
public class FrmMultiColumnAccount extends CustomForm {

    /**
     * Rebuilds the whole page on every request. The memory buffer opened below is closed at the
     * end of the try block, after the search values have been read and the rows rendered.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 指令栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("科目多栏帐"));

        // 搜索栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMultiColumnAccount")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both bounds default to the current year-month, so a first visit with no submitted
            // values covers a single month.
            dataIn.setValue("StartYM_", new FastDate().getYearMonth());
            dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            search.action("FrmMultiColumnAccount").buffer(buff).dataRow(dataIn).strict(false);

            // Phones hide optional fields by default, while other clients let the user choose to
            // show them. Only the posting flag uses this setting; the two date fields are always
            // forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName(Lang.as("会计科目"), "AccCode_", "showAccountWindowDialog")
            ));
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "StartYM_")
                            .setKind(DatetimeKindEnum.YearMonth).required(true))
                            .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDatetime(Lang.as("结束年月"), "EndYM_")
                            .setKind(DatetimeKindEnum.YearMonth).required(true))
                            .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getBoolean(Lang.as("包含未过账凭证"), "IsPosting")).display(display);
            // The config is loaded and the request read only after every block has been added,
            // because readAll fills the data row that the service call below receives.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 执行读取
            ServiceSign svr = FinanceServices.SvrMultiColumnAccount.search.callLocal(this,
                    search.dataRow());
            // The service runs even when nothing is submitted. Its failure message is shown only
            // when the request has a non-empty submit parameter, so a first open shows no error,
            // and rendering still goes on with whatever dataOut holds.
            if (svr.isFail() && !Utils.isEmpty(getRequest().getParameter("submit"))) {
                jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            // Each head key is a field name present in the rows, and its value is used as that
            // column's caption.
            Map<String, Object> head = dataOut.head().items();
            List<DoubleField> doubleFields = new ArrayList<>();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone cards load 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getRowString(Lang.as("方向"), "DrCr_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString(Lang.as("日期"), "TBDate_"));
                // The link is built for the current row of dataOut and appends "-1" to the voucher
                // number. For example, TBNo_ "V100" opens the edit page with tbNo "V100-1".
                block2.slot1(style1.getRowString(Lang.as("凭证单号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();//创建传递参数的对象成员值
                    url.setSite("TFrmAccBook.modify");//要传递的一个节点信息（Site:类名,Class:具体的类路径）
                    //传递的参数
                    url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                    return url.getUrl();//一定要return值(return传递的地址)
                }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style1.getRowString(Lang.as("摘要"), "Desc_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style1.getRowString(Lang.as("借方"), "DrAmount_"));
                block4.slot1(style1.getRowString(Lang.as("贷方"), "CrAmount_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // The balance is shown through String.valueOf on the double, so 1500.5 appears as
                // "1500.5", with no grouping or fixed decimals.
                block5.slot0(style2.getCustomRowString(Lang.as("余额"), "Amount_", () -> String.valueOf(dataOut.getDouble("Amount_"))));

                // One card row is added per head entry, each reading that key's value as a double
                // from the current row.
                for (String key : head.keySet()) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style2.getCustomRowString((String) head.get(key), key, () -> String.valueOf(dataOut.getDouble(key))));
                }
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);

                new StringField(grid, Lang.as("日期"), "TBDate_", 6);
                StringField s2 = new StringField(grid, Lang.as("凭证单号"), "TBNo_", 8);
                s2.setAlign("center");
                // Gives the same "-1" suffix rule as the phone link, but it takes the number from
                // the row being rendered.
                s2.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", (record.getString("TBNo_") + "-1"));
                    url.setTarget("TFrmAccBook.modify");
                });
                new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                new DoubleField(grid, Lang.as("借方"), "DrAmount_", 8);
                new DoubleField(grid, Lang.as("贷方"), "CrAmount_", 8);
                new StringField(grid, Lang.as("方向"), "DrCr_", 4);
                new DoubleField(grid, Lang.as("余额"), "Amount_", 8);

                // 表头中的每一栏追加为一列
                for (String key : head.keySet()) {
                    // Extra columns take their title from the head value and their field from the
                    // key. They appear after the balance column, six units wide, in the order
                    // head's key set yields.
                    doubleFields.add(new DoubleField(grid, (String) head.get(key), key, 6));
                }
            }
        }
        return jspPage;
    }

    /**
     * Sends every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
