package com.sytenix.accounting.reports;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.CodeNameField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.sign.FinanceServices;

/**
 * 对象科目明细账: the drill-down of FrmObjBookAll. Its link passes the account (Code_, Name_), IsPosting
 * and buffKey, the buffer of FrmObjBookAll, whose object and months the ledger takes over; the page is the
 * item ledger's, over the object fields and SvrObjSubsidiaryLedger.
 */
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmObjSubsidiaryLedger extends FrmItemSubsidiaryLedger {

    @Override
    protected String title() {
        return Lang.as("对象科目明细账");
    }

    @Override
    protected String kind() {
        return "Obj";
    }

    @Override
    protected void addKindField(UIFormHorizontal search) {
        CodeNameField objCode = new CodeNameField(search, Lang.as("对象名称"), "ObjCode_");
        objCode.setNameField("ObjName_");
        objCode.setDialog(DialogConfig.accountingObjDialog());
    }

    @Override
    protected ServiceSign ledger() {
        return FinanceServices.SvrObjSubsidiaryLedger.search;
    }
}
