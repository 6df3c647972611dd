/*
 * Module page of the AR menu, registered as webform 800 in the management group. The parent builds
 * the page, and this class supplies only the readme text and the order of the menu entries.
 */
package com.sytenix.ar.forms;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import site.diteng.common.my.forms.ui.ModuleForm;

/**
 * 应收管理: the page of the AR module. It lists the forms of module FrmARManage, the main jobs first.
 */
@Webform(id = 800, module = "FrmARManage", name = "应收管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
public class FrmARManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理企业的应收帐款");
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The parent's entries come first and the twelve forms below follow them in this order, so
        // a new form is added at the spot where it should appear.
        super.loadMenuOrder(menus);
        menus.add("TFrmPaidAR");
        menus.add("FrmTranCRBill");
        menus.add("FrmARSourceToCR");
        menus.add("TFrmCheckAR");
        menus.add("FrmCusARBill");
        menus.add("FrmBillAR");
        menus.add("FrmCRInvoiceApply");
        menus.add("FrmTranCRInvoice");
        menus.add("FrmARCashApply");
        menus.add("FrmAROffsetWork");
        menus.add("FrmCrChange");
        menus.add("FrmAcCrInit");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id goes to the parent's default dispatch.
        return super.callDefault(funcId);
    }
}
