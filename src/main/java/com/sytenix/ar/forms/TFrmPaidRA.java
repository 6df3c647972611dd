/*
 * Defines the receivable increase page as a prototype-scoped Spring component. It takes its
 * labels, lookups and customer dialog from TFrmPaidRARB and supplies only its document type and
 * menu title.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Webform(module = "FrmARManage", name = "应收调整单", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, parent = "FrmTranCRBill", subname = "调整：应收增加")
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TFrmPaidRA extends TFrmPaidRARB {

    @Override
    public String getTB() {
        // Returns "RA", the declared name of the enum constant.
        return TBType.RA.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("应收增加");
    }

    /**
     * Sends every function id to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
