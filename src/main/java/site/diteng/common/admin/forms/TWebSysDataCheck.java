package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * The platform's data-check page, as far as the reports link to it: each cal* rebuilds one book from the
 * opening month of its books up to now through the rebuild service the code has for it (calAcc: the account
 * balances AC_Amount2 through TAppAccAmount.calAccYM, so the opening balances taken into effect become the
 * opening of that month; calAP, calAR, calCPIV, calCRIV, calBank from AccInitYearMonth; calItemAcc, calObjAcc
 * from AccGeneralInitYearMonth) and goes back to the linking report with the service's message: through the
 * report's buffer where the report shows a buffered "msg", else on a page of its own with a link back.
 * calStock: the warehouse stock of TFrmStockTotal_1 is counted from the posted documents on each query, and
 * the code has no stock rebuild, so it only says so.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class TWebSysDataCheck extends CustomForm {

    @Override
    @Permission("acc.data.report2")
    public IPage execute() throws Exception {
        return new RedirectPage(this, "TSchAccBookAll");
    }

    @Permission("acc.data.report2")
    public IPage calAcc() {
        ServiceSign svr = new ServiceSign("TAppAccAmount.calAccYM").callLocal(this,
                DataRow.of("YM", AccGeneralInitYearMonth.getYearMonth(this)));
        return back("TSchAccBookAll", svr.isOk() ? Lang.as("科目余额回算执行完成") : svr.message());
    }

    @Permission("acc.ap.manage")
    public IPage calAP() {
        ServiceSign svr = new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(this,
                DataRow.of("YM", AccInitYearMonth.getYearMonth(this)));
        return back("TFrmCheckAP", svr.isOk() ? Lang.as("应付账款回算执行成功") : svr.message());
    }

    @Permission("acc.ar.manage")
    public IPage calAR() {
        ServiceSign svr = new ServiceSign("TAppTaskTranAR.calARYM").callLocal(this,
                DataRow.of("YM", AccInitYearMonth.getYearMonth(this)));
        return back("TFrmCheckAR", svr.isOk() ? Lang.as("应收账款回算执行成功") : svr.message());
    }

    @Permission("acc.ap.manage")
    public IPage calCPIV() {
        ServiceSign svr = new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV").callLocal(this,
                DataRow.of("YM", AccInitYearMonth.getYearMonth(this)));
        return show("FrmCheckCPInvoice", Lang.as("进项发票汇总表"),
                svr.isOk() ? Lang.as("进项发票汇总回算执行成功") : svr.message());
    }

    @Permission("acc.ar.manage")
    public IPage calCRIV() {
        ServiceSign svr = new ServiceSign("TAppTaskTranCRIV.calHistoryCRIV").callLocal(this,
                DataRow.of("ym_", AccInitYearMonth.getYearMonth(this)));
        return show("FrmCheckCRInvoice", Lang.as("销项发票汇总表"),
                svr.isOk() ? Lang.as("销项发票汇总回算执行成功") : svr.message());
    }

    @Permission("acc.data.report")
    public IPage calBank() {
        ServiceSign svr = new ServiceSign("TAppTaskBankInfo.calBankYM").callLocal(this,
                DataRow.of("YM", AccInitYearMonth.getYearMonth(this)));
        return back("TSchAccBook1300", svr.isOk() ? Lang.as("银行存款回算执行完成") : svr.message());
    }

    @Permission("acc.data.report2")
    public IPage calItemAcc() {
        ServiceSign svr = new ServiceSign("SvrItemAccAmount.calItemAccYM").callLocal(this,
                DataRow.of("YM", AccGeneralInitYearMonth.getYearMonth(this)));
        return show("FrmItemBookAll", Lang.as("项目科目余额表"),
                svr.isOk() ? Lang.as("项目科目余额回算执行完成") : svr.message());
    }

    @Permission("acc.data.report2")
    public IPage calObjAcc() {
        ServiceSign svr = new ServiceSign("SvrObjAccAmount.calObjAccYM").callLocal(this,
                DataRow.of("YM", AccGeneralInitYearMonth.getYearMonth(this)));
        return show("FrmObjBookAll", Lang.as("对象科目余额表"),
                svr.isOk() ? Lang.as("对象科目余额回算执行完成") : svr.message());
    }

    @Permission("stock.report.balance")
    public IPage calStock() {
        return show("TFrmStockTotal_1", Lang.as("分类库存统计"),
                Lang.as("仓别库存按已生效的进货、销售与退货单据即时统计，无需回算"));
    }

    private IPage back(String page, String msg) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), page)) {
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, page);
    }

    private IPage show(String page, String title, String msg) {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(title);
        new UISheetUrl(jspPage.getToolBar(this)).addUrl().setName(Lang.as("返回")).setSite(page);
        jspPage.setMessage(msg);
        return jspPage;
    }
}
