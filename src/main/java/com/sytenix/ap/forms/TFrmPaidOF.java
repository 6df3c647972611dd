/*
 * An other-payable adjustment form for bill kind OF, named 其他应付增加 (other payable increase) in the
 * menu; its labels, supplier service and dialog come from TFrmPaidOFOG.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Webform(module = "FrmAPManage", name = "其他应付调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class TFrmPaidOF extends TFrmPaidOFOG {

    @Override
    public String getTB() {
        // TFrmPaidOG registers the same Webform name, so this value and the menu name are what
        // distinguish the two.
        return TBType.OF.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("其他应付增加");
    }

    public String _call(String config) throws Exception {
        return super.callDefault(config);
    }
}
