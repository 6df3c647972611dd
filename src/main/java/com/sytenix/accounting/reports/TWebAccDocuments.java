package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * 会计凭证明细: the drill-down of the 2008 reports (TSchAccBookAll, TSchExpenses1, TSchExpenses2,
 * TSchIncomeStatement). Their links pass accCode; the months (beginYM, endYM) are the link's, else the
 * ones the report kept in this form's buffer. The vouchers are those of the subsidiary ledger of that account.
 */
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TWebAccDocuments extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("会计凭证明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDocuments")) {
            // accCode is kept too, so that a page flip lists the same account.
            String accCode = jspPage.getValue(buff, "accCode");
            String beginYM = jspPage.getValue(buff, "beginYM");
            String endYM = jspPage.getValue(buff, "endYM");
            if (Utils.isEmpty(beginYM))
                beginYM = new FastDate().getYearMonth();
            if (Utils.isEmpty(endYM))
                endYM = beginYM;
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("科目：%s"), accCode);
            section.addLine(Lang.as("期间：%s ~ %s"), beginYM, endYM);

            DataRow headIn = DataRow.of("StartYM_", beginYM, "EndYM_", endYM, "StartCode_", accCode, "EndCode_",
                    accCode);
            ServiceSign svr = FinanceServices.SvrSubsidiaryLedger.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The ledger lists the sub-accounts of the range as well; only the account asked for stays.
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (!accCode.equals(dataOut.getString("Code_")))
                    dataOut.delete();
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("日期"), "TBDate_", 4);
            FrmItemSubsidiaryLedger.addVoucherColumns(grid);
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
