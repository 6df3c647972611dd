/*
 * Registers the deprecated general ledger module as web form 860 in the management menu group,
 * gives its readme text, and lists its menu entries in order; prototype scope gives each Spring
 * lookup a fresh instance.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 860, module = "TAcc", name = "会计总帐", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class TAcc extends ModuleForm {

    public String getModuleReadme() {
        return Lang.as("管理企业的会计总帐，包括会计凭证与各类总帐报表");
    }

    @Override
    public void loadMenuOrder(List<String> tables) {
        // The parent's entries come first, then these eight form names are appended in this order,
        // which is the order the module's menu shows.
        super.loadMenuOrder(tables);

        tables.add("FrmTAccBase");
        tables.add("FrmSourceRecords");
        tables.add("FrmAcGeneralInit");
        tables.add("TFrmAccBook");

        tables.add("FrmProfitLossCarry");
        tables.add("FrmAccBookAll");
        tables.add("FrmObjBookAll");
        tables.add("FrmItemBookAll");

    }

    /**
     * Any function code is passed unchanged to the parent's default dispatch.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
