/*
 * A payable adjustment form for bill kind PA, named 应付增加 (payable increase), whose remaining
 * settings come from TFrmPaidPAPB.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Also listed as a submenu under FrmTranCPBill at order 11, one place before the decrease form
 * TFrmPaidPB at order 12.
 */
@Webform(module = "FrmAPManage", name = "应付调整单", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, subname = "调整：应付增加", parent = "FrmTranCPBill")
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class TFrmPaidPA extends TFrmPaidPAPB {

    @Override
    public String getTB() {
        // Shares its Webform name with TFrmPaidPB, so this value and the menu name are what
        // separate the two.
        return TBType.PA.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("应付增加");
    }

    public String _call(String config) throws Exception {
        return super.callDefault(config);
    }
}
