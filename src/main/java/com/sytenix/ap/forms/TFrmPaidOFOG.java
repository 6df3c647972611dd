/*
 * Abstract base for the other-payable increase and decrease forms. It gives TFrmPaid the supplier
 * download service, the supplier selection key and dialog, and its own object and date labels; the
 * subclasses add just the bill kind and the menu name.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;

import com.sytenix.accounting.reports.TFrmPaid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.config.DialogConfig;

@Component
@Scope("prototype")
public abstract class TFrmPaidOFOG extends TFrmPaid {

    @Override
    public String getBaseService() {
        return "TAppSupInfo.Download";
    }

    @Override
    public String getSaleLabel() {
        return Lang.as("经手人员");
    }

    @Override
    public String getBaseInfo() {
        return "SelectSupInfo";
    }

    @Override
    public String getObjLabel() {
        // This label and getDueDateLabel are the only settings that differ from TFrmPaidECED and
        // TFrmPaidPAPB.
        return Lang.as("其他应付款对象");
    }

    @Override
    public String getDateLabel() {
        return Lang.as("付款日期");
    }

    @Override
    public String getDueDateLabel() {
        return Lang.as("其他应付日期");
    }

    @Override
    public String getFuncDialog() {
        return DialogConfig.showSupDialog();
    }

}
