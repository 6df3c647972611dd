/*
 * Holds the settings shared by the receivable increase and decrease pages: the customer download
 * service, the customer selection lookup and dialog, and the field labels. The subclasses
 * TFrmPaidRA and TFrmPaidRB add getTB and getMenuName.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;

import com.sytenix.accounting.reports.TFrmPaid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.config.DialogConfig;

@Component
@Scope("prototype")
public abstract class TFrmPaidRARB extends TFrmPaid {

    @Override
    public String getBaseService() {
        return "TAppCusInfo.Download";
    }

    @Override
    public String getSaleLabel() {
        return Lang.as("主责业务");
    }

    @Override
    public String getBaseInfo() {
        return "SelectCusInfo";
    }

    @Override
    public String getObjLabel() {
        // Only this label and the due-date label differ from the sibling EAEB and OAOB bases,
        // which otherwise return identical values.
        return Lang.as("收款对象");
    }

    @Override
    public String getDateLabel() {
        return Lang.as("收款日期");
    }

    @Override
    public String getDueDateLabel() {
        return Lang.as("应收日期");
    }

    @Override
    public String getFuncDialog() {
        return DialogConfig.showCusDialog();
    }
}
