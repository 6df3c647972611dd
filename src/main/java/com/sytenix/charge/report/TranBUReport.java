package com.sytenix.charge.report;

import cn.cerc.db.core.Lang;
import jakarta.servlet.http.HttpServletResponse;

/** The office-item issue slip: laid out as the return slip, with its own title, form code and person caption. */
public class TranBUReport extends TranATReport {

    public TranBUReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("物品领用单"));
    }

    @Override
    protected String formCode() {
        return "AK01-A4";
    }

    @Override
    protected String personLabel() {
        return Lang.as("领用人：%s");
    }
}
