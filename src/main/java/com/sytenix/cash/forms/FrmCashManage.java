/*
 * Defines the cash management module page. It supplies a short readme line and the ordered list of
 * menu entries shown under the module.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

/**
 * 资金管理
 */
@Webform(id = 820, module = "FrmCashManage", name = "资金管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-08")
public class FrmCashManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("协助出纳管理现金与存款业务");
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The base class fills the list first, and the entries below are appended in this order
        // after anything it adds.
        super.loadMenuOrder(menus);
        menus.add("TFrmPaidAR");
        menus.add("TFrmPaidAP");

        menus.add("FrmARCashApply");
        menus.add("FrmAPCashApply");
        menus.add("TFrmPaidBM");

        menus.add("FrmBillAR");
        menus.add("FrmAROffsetWork");

        // Entries can name a form function with a dot suffix as well as a plain form id.
        menus.add("TFrmPaidAR.importExcel2");
        menus.add("TFrmPaidAP.importExcel2");

        menus.add("FrmRFSourceToAR");
        menus.add("FrmPFSourceToAP");
        menus.add("FrmInvoiceInfo");
        menus.add("FrmCheckInvoice");
        menus.add("FrmCorpWallet");
        menus.add("FrmCorpDriverSubWallet");
        menus.add("TSchAccBook1300");
        menus.add("FrmCashJournal");
        menus.add("FrmCashBankJournal");
        menus.add("FrmTransportFinanceReport");

    }

    /**
     * No function ids are handled here; every call uses the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
