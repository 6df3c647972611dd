package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Permission("acc.ap.manage")
@Webform(module = "FrmCashManage", group = MenuGroupEnum.日常操作, name = "付款单")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-28", main = "张三")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * Shows the payments made against one purchase order, opened from the payment bill pages.
     */
    public IPage showAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", Lang.as("按订单对账"));
        header.setPageTitle(Lang.as("付款明细"));

        // 获取采购单号
        String purNo = getRequest().getParameter("purNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("采购订单号：%s"), purNo);

        // Fetches the payment lines for this purchase order; a missing purNo parameter is passed
        // through unchecked.
        ServiceSign svr = FinanceServices.TAppTranAP.getDetailAP.callLocal(this,
                DataRow.of("PurNo_", purNo));

        // On failure only the message is shown, so neither the grid nor the amount total is built.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("付款单号"), "TBNo_");
        col1.setShortName("");
        DateField col2 = new DateField(grid, Lang.as("付款日期"), "TBDate_");
        StringField col3 = new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
        StringField col4 = new StringField(grid, Lang.as("付款摘要"), "Subject_", 8);
        DoubleField col5 = new DoubleField(grid, Lang.as("付款金额"), "Amount_");
        StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
        // Phone clients get a stacked layout, with the row number beside the payment number and
        // date, account and amount shown as table rows; other clients keep the grid's own column
        // layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5).setTable(true);
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col7);
        }
        // The total covers every row returned in dataOut and is shown in the toolbar, apart from
        // the grid.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Amount_");
        sum.run();
        // 加一个合计
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));

        return jspPage;
    }

}
