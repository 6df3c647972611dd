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
import site.diteng.common.my.forms.ui.CustomForm;

/**
 * The platform's data-check page, as far as the reports link to it: calAcc (科目余额回算 of TSchAccBookAll)
 * rebuilds the account balances (AC_Amount2) from the opening month of the books up to now through
 * TAppAccAmount.calAccYM, so the opening balances taken into effect become the opening of that month, and
 * goes back to the balance query with the service's message.
 */
@Component
@Scope("prototype")
@Permission("acc.data.report2")
public class TWebSysDataCheck extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return new RedirectPage(this, "TSchAccBookAll");
    }

    public IPage calAcc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchAccBookAll")) {
            ServiceSign svr = new ServiceSign("TAppAccAmount.calAccYM").callLocal(this,
                    DataRow.of("YM", AccGeneralInitYearMonth.getYearMonth(this)));
            buff.setValue("msg", svr.isOk() ? Lang.as("科目余额回算执行完成") : svr.message());
        }
        return new RedirectPage(this, "TSchAccBookAll");
    }
}
