/*
 * Plugs the receivable statement head table crbillh, whose party field is CusCode_, into the
 * generic BillChangeSource; getObjName reads the customer's short name through a batch entity
 * lookup.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.sytenix.accounting.other.change.BillChangeSource;

import site.diteng.common.crm.entity.CusInfoEntity;

/** 应收对账单（crbillh）的单头变更 */
@Component
@Scope("prototype")
public class BillChangeSourceCR extends BillChangeSource {

    public BillChangeSourceCR() {
        super("crbillh", "CusCode_");
    }

    @Override
    public String getObjName(IHandle handle, String objCode) {
        return EntityQuery.findBatch(handle, CusInfoEntity.class).getOrDefault(CusInfoEntity::getShortName_, objCode);
    }
}
