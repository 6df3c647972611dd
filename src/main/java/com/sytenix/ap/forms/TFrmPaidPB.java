/*
 * A payable adjustment form for bill kind PB, named 应付减少 (payable decrease), built on the shared
 * supplier settings of TFrmPaidPAPB.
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
 * Listed under FrmTranCPBill at order 12, right after the increase form TFrmPaidPA at order 11.
 */
@Webform(module = "FrmAPManage", name = "应付调整单", group = MenuGroupEnum.日常操作)
@Submenu(order = 12, subname = "调整：应付减少", parent = "FrmTranCPBill")
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class TFrmPaidPB extends TFrmPaidPAPB {

    @Override
    public String getTB() {
        // This value and the menu name separate it from TFrmPaidPA, which has the same Webform
        // name.
        return TBType.PB.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("应付减少");
    }

    public String _call(String config) throws Exception {
        return super.callDefault(config);
    }
}
