/*
 * Sets up the FrmArApOffset base for receivable transfers, choosing each label, dialog and info
 * key from the offset type. For 应收冲应收 both sides are customers, labelled as transfer-out and
 * transfer-in with matching adjustment names. Any other type makes the target side a supplier,
 * with the supplier dialog, the SupInfo key and the payable adjustment label. The source side
 * always uses the customer dialog and CusInfo, and getTB fixes the document type to RP.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.sytenix.accounting.reports.FrmArApOffset;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.ArApOffsetHEntity.OffsetType;
import site.diteng.common.my.forms.ui.config.DialogConfig;

/**
 * 应收转账
 */
@Webform(module = "FrmARManage", name = "应收转账作业", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class FrmTranRP extends FrmArApOffset {

    @Override
    protected String sourceLabel(OffsetType offsetType) {
        // Only 应收冲应收 is tested here; every other OffsetType value gets the customer and supplier
        // wording.
        return offsetType == OffsetType.应收冲应收 ? Lang.as("转出客户") : Lang.as("客户简称");
    }

    @Override
    protected String targetLabel(OffsetType offsetType) {
        return offsetType == OffsetType.应收冲应收 ? Lang.as("转入客户") : Lang.as("供应商简称");
    }

    @Override
    protected String sourceDialog(OffsetType offsetType) {
        return DialogConfig.showCusDialog();
    }

    @Override
    protected String targetDialog(OffsetType offsetType) {
        // The dialog switches on the same condition as targetLabel and targetInfo, so label,
        // picker and info key always agree for a given type.
        return offsetType == OffsetType.应收冲应收 ? DialogConfig.showCusDialog() : DialogConfig.showSupDialog();
    }

    @Override
    protected String sourceAdjust(OffsetType offsetType) {
        return offsetType == OffsetType.应收冲应收 ? Lang.as("转出调整单") : Lang.as("应收调整单");
    }

    @Override
    protected String targetAdjust(OffsetType offsetType) {
        return offsetType == OffsetType.应收冲应收 ? Lang.as("转入调整单") : Lang.as("应付调整单");
    }

    @Override
    protected String getTB() {
        return TBType.RP.name();
    }

    @Override
    protected String sourceInfo() {
        return "CusInfo";
    }

    @Override
    protected String targetInfo(OffsetType offsetType) {
        return offsetType == OffsetType.应收冲应收 ? "CusInfo" : "SupInfo";
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
