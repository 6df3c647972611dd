package com.sytenix.pa.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** The purchase request slip: laid out as the issue slip, with its own title, form code and person caption. */
public class TranFBReport extends TranBDReport {

    public TranFBReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("请购单"));
    }

    @Override
    protected String formCode() {
        return "ISO-FB01-A4  ";
    }

    @Override
    protected String personLabel() {
        return Lang.as("申请人：%s");
    }
}
