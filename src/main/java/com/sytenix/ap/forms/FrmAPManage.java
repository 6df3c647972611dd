/*
 * Registers the deprecated payable-management module page (webform id 810, management menu group)
 * and fixes its module description and the order of its menu entries.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 810, module = "FrmAPManage", name = "应付管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class FrmAPManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理企业的应付帐款");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void loadMenuOrder(List<String> menus) {
        // Entries supplied by the parent come first; the codes appended below follow in exactly
        // this sequence, so the order of these calls is the order of the menu.
        super.loadMenuOrder(menus);
        menus.add("FrmArrangeCarToCP");
        menus.add("FrmTranCPBill");
        menus.add("FrmTranPR");
        menus.add("TFrmPaidPA");
        menus.add("TFrmPaidEC");
        menus.add("TFrmPaidED");
        menus.add("FrmCPInvoiceApply");
        menus.add("FrmTranCPInvoice");
        menus.add("FrmTranCPBill.importExcel");
        menus.add("TFrmPaidAP.importExcel2");
        menus.add("FrmInvoiceAddress");
        menus.add("TFrmCheckAP");
        menus.add("FrmChannelReport");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id goes to the parent's default dispatch.
        return super.callDefault(funcId);
    }
}
