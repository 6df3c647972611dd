/*
 * Renders bank accounts for the user to choose a payee. Each row links to a target page with the
 * account's Code_ as the code parameter. The target, the title and a one-time message are read
 * from a per-user MemoryBuffer under the SelectBankInfo key, where a caller is expected to have
 * stored selectTarget, selectTitle and selectMessage. Search input is merged into the request to
 * the bank-info download service. Results are laid out as stacked blocks on phones and as a grid
 * elsewhere.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

@Permission("users")
@Component
@Scope("prototype")
public class SelectBankInfo extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择收款对象"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        {
            UrlRecord urlInfo = section2.addUrl();

            urlInfo.setName(Lang.as("银行基本资料"));
            urlInfo.setSite("TFrmBankInfo");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            UIHeader header = jspPage.getHeader();
            // The title is whatever the buffer holds under selectTitle; this class never writes
            // it.
            header.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            // The search form is bound to the buffer and to a fresh DataRow. readAll with the
            // submit key fills that row, which is copied into headIn below.
            search.buffer(buff).action("SelectBankInfo").dataRow(new DataRow());
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_")
                    .autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // selectMessage is shown once in red and then cleared. On phones the closing quote is
            // cut off and a background rule appended, so "...padding: 0.2em;'" becomes
            // "...padding: 0.2em;background-color: #ececec;'".
            if (!"".equals(buff.getString("selectMessage"))) {
                String style = "style='color: red; text-align: center;display: block; padding: 0.2em;'";
                if (this.getClient().isPhone()) {
                    style = style.substring(0, style.length() - 1) + "background-color: #ececec;'";
                }
                UIText message = new UIText(jspPage.getContent());
                message.setText(String.format("<span %s>%s</span>", style, buff.getString("selectMessage")));
                buff.setValue("selectMessage", "");
            }

            // 载入银行信息
            DataRow headIn = new DataRow();
            // FastBank and Used_ = 1 are fixed filters for every request. copyValues then adds the
            // search form's fields, such as SearchText_.
            headIn.setValue("FastBank", true);
            headIn.setValue("Used_", 1);
            headIn.copyValues(search.dataRow());
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
            // On failure only the toolbar, the header and the search form are shown, with the
            // service message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // selectTarget is the page each choice links to. A target T and a Code_ of 7 give the
            // link T?code=7.
            String selectTarget = buff.getString("selectTarget");
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString(Lang.as("账户简称"), "Name_").hideTitle(true));
                // The link supplier reads Code_ from dataOut's current record at the moment it is
                // called, not from a value captured earlier.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s?code=%s", selectTarget, dataOut.getString("Code_")));
                    return url.getUrl();
                }).text(Lang.as("选择")));

                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(chunkStyle.getRowString(Lang.as("开户银行"), "AccountBank_"));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("开户姓名"), "AccountName_"));

                VuiBlock1101 block12 = new VuiBlock1101(chunk);
                block12.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField opera = new OperaField(grid).setShortName("");
                // In the grid, the code comes from the record passed to the text callback for each
                // row.
                opera.createText((record, html) -> {
                    String code = record.getString("Code_");
                    html.print("<a href=\"%s?code=%s\">%s</a>", selectTarget, code, Lang.as("选择"));
                });
                // 显示字段
                new StringField(grid, Lang.as("账户简称"), "Name_", 6);
                new StringField(grid, Lang.as("开户银行"), "AccountBank_", 8);
                new StringField(grid, Lang.as("开户姓名"), "AccountName_", 8);
                new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                new BooleanField(grid, Lang.as("默认账户"), "IsDefault_", 4);
                // The currency column is added only when CusMenus reports FrmCurrencyRate as an
                // ordered menu.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                    new StringField(grid, Lang.as("币别"), "Currency_", 4);
                new StringField(grid, Lang.as("备注"), "Remark_", 12);
            }

            // msg is shown once and cleared, like selectMessage, but it goes to the page's message
            // area instead of a styled span.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }
}
