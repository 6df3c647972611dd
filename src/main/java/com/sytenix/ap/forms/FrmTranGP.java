/*
 * Purchase adjustment form that reuses FrmPsiAdjust and fills its hooks for suppliers: a supplier
 * label and picker dialog, the GP document type, a toolbar link to purchase receipts, and supplier
 * lookup names.
 */
package com.sytenix.ap.forms;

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
import site.diteng.common.sign.ScmServices;

@Webform(module = "FrmAPManage", name = "进货调整单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class FrmTranGP extends FrmPsiAdjust {

    @Override
    public String getObjLabel() {
        return Lang.as("供应商名称");
    }

    @Override
    public String getDialog() {
        return DialogConfig.showSupDialog();
    }

    @Override
    protected String getTB() {
        // The enum name of GP is the document-type code the inherited form works with.
        return TBType.GP.name();
    }

    @Override
    protected void createSheetUrl(UIToolbar toolBar) {
        UISheetUrl section1 = new UISheetUrl(toolBar);
        // Opens the purchase receipt form in a new tab.
        section1.addUrl().setName(Lang.as("进货单")).setSite("TFrmTranAB").setTarget("_blank");
    }

    @Override
    protected String getBaseInfo() {
        return "SelectSupInfo";
    }

    /**
     * @return 接口名称
     */
    protected ServiceSign getObjSign() {
        // Service the base form calls to download supplier records.
        return ScmServices.TAppSupInfo.Download;
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
