/*
 * Defines the other-receivable decrease page as a prototype-scoped component built on
 * TFrmPaidOAOB.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * This shares its webform name with TFrmPaidOA, so only getTB and getMenuName tell the two pages
 * apart.
 */
@Webform(module = "FrmARManage", name = "其他应收调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TFrmPaidOB extends TFrmPaidOAOB {

    @Override
    public String getTB() {
        // Returns "OB", the declared name of the enum constant.
        return TBType.OB.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("其他应收减少");
    }

    /**
     * Sends every function id to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
