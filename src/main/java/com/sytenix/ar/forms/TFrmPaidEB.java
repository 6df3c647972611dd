/*
 * Defines the advance-receipt decrease page as a prototype-scoped component built on TFrmPaidEAEB.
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
 * This shares its webform name with TFrmPaidEA, so only getTB and getMenuName tell the two pages
 * apart.
 */
@Webform(module = "FrmARManage", name = "预收调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TFrmPaidEB extends TFrmPaidEAEB {

    @Override
    public String getTB() {
        // Returns "EB", the declared name of the enum constant.
        return TBType.EB.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("预收减少");
    }

    /**
     * Sends every function id to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
