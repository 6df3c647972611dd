package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.Permission;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.sytenix.ap.forms.FrmCpBillType;

/**
 * The receivable statement types (应收类型, SvrCrBillType): their list, added, changed and deleted, as the
 * payable ones.
 */
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class FrmCrBillType extends FrmCpBillType {

    @Override
    protected String service() {
        return "SvrCrBillType";
    }

    @Override
    protected String statementForm() {
        return "FrmTranCRBill";
    }

    @Override
    protected String statementName() {
        return Lang.as("应收对账单");
    }

    @Override
    protected String typesName() {
        return Lang.as("应收类型维护");
    }
}
