/*
 * A prepayment adjustment form whose bill kind is EC and whose menu name is 预付增加 (prepayment
 * increase); every other label, service and dialog comes from TFrmPaidECED.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * 预付增加
 */

@Webform(module = "FrmAPManage", name = "预付调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class TFrmPaidEC extends TFrmPaidECED {

    @Override
    public String getTB() {
        // This value and the menu name are what set it apart from TFrmPaidED, which registers the
        // same Webform name.
        return TBType.EC.name();
    }

    @Override
    public String getMenuName() {
        return Lang.as("预付增加");
    }

    public String _call(String config) throws Exception {
        return super.callDefault(config);
    }
}
