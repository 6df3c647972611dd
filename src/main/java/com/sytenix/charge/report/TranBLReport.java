package com.sytenix.charge.report;

import cn.cerc.db.core.Lang;
import jakarta.servlet.http.HttpServletResponse;

/** The office-item scrap slip: laid out as the return slip, with its own title, form code and person caption. */
public class TranBLReport extends TranATReport {

    public TranBLReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("物品报废单"));
    }

    @Override
    protected String formCode() {
        return "AL01-A4";
    }

    @Override
    protected String personLabel() {
        return Lang.as("报废人：%s");
    }
}
