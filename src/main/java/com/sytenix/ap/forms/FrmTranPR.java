/*
 * Configures the shared offset form from FrmArApOffset for an offset that starts from a supplier.
 * Each label, dialog and info-key hook is answered by offset type. With 应付冲应付 both sides are
 * suppliers: the source is the transfer-out supplier and the target the transfer-in supplier. Any
 * other type keeps a supplier source but switches the target side to a customer with receivable
 * adjustments.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.sytenix.accounting.reports.FrmArApOffset;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.ArApOffsetHEntity;
import site.diteng.common.my.forms.ui.config.DialogConfig;

@Webform(module = "FrmAPManage", name = "应付转账作业", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class FrmTranPR extends FrmArApOffset {

    @Override
    protected String sourceLabel(ArApOffsetHEntity.OffsetType type) {
        // Types are compared with ==, so a null type falls to the second branch like any type
        // other than 应付冲应付.
        return type == ArApOffsetHEntity.OffsetType.应付冲应付 ? Lang.as("转出供应商") : Lang.as("供应商简称");
    }

    @Override
    protected String targetLabel(ArApOffsetHEntity.OffsetType type) {
        return type == ArApOffsetHEntity.OffsetType.应付冲应付 ? Lang.as("转入供应商") : Lang.as("客户简称");
    }

    @Override
    protected String sourceDialog(ArApOffsetHEntity.OffsetType type) {
        // The source side is a supplier for every type, so the argument is not read.
        return DialogConfig.showSupDialog();
    }

    @Override
    protected String targetDialog(ArApOffsetHEntity.OffsetType type) {
        return type == ArApOffsetHEntity.OffsetType.应付冲应付 ? DialogConfig.showSupDialog()
                : DialogConfig.showCusDialog();
    }

    @Override
    protected String sourceAdjust(ArApOffsetHEntity.OffsetType type) {
        return type == ArApOffsetHEntity.OffsetType.应付冲应付 ? Lang.as("转出调整单") : Lang.as("应付调整单");
    }

    @Override
    protected String targetAdjust(ArApOffsetHEntity.OffsetType type) {
        return type == ArApOffsetHEntity.OffsetType.应付冲应付 ? Lang.as("转入调整单") : Lang.as("应收调整单");
    }

    @Override
    protected String getTB() {
        // name() gives the enum constant's own name, here "PR".
        return TBType.PR.name();
    }

    @Override
    protected String sourceInfo() {
        return "SupInfo";
    }

    @Override
    protected String targetInfo(ArApOffsetHEntity.OffsetType type) {
        // Keep this branch in step with targetLabel and targetDialog so that a customer key is
        // used with the customer dialog.
        return type == ArApOffsetHEntity.OffsetType.应付冲应付 ? "SupInfo" : "CusInfo";
    }

    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
