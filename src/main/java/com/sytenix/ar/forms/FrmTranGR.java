/*
 * Turns the FrmPsiAdjust base into the sales adjustment form for customers by overriding its
 * settings. getTB selects the GR document type, and the object label, dialog, base-info key and
 * download service all refer to customer data. createSheetUrl adds a single toolbar link that
 * opens the sales form TFrmTranBC in a new window. When each override is called is decided by the
 * base class.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.sytenix.accounting.reports.FrmPsiAdjust;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

@Webform(module = "FrmARManage", name = "销售调整单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmTranGR extends FrmPsiAdjust {

    @Override
    public String getObjLabel() {
        return Lang.as("客户名称");
    }

    @Override
    public String getDialog() {
        return DialogConfig.showCusDialog();
    }

    @Override
    protected String getTB() {
        return TBType.GR.name();
    }

    @Override
    protected void createSheetUrl(UIToolbar toolBar) {
        UISheetUrl section = new UISheetUrl(toolBar);
        section.addUrl()
                .setName(Lang.as("销售单"))
                .setSite("TFrmTranBC")
                .setTarget("_blank");
    }

    @Override
    protected String getBaseInfo() {
        return "SelectCusInfo";
    }

    @Override
    protected ServiceSign getObjSign() {
        // Customer records for the adjustment object are fetched through the CRM customer download
        // service.
        return CrmServices.TAppCusInfo.Download;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
