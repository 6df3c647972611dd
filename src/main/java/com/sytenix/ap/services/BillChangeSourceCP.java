/*
 * Handles head changes of the cpbillh table, keyed by SupCode_, and turns a supplier code into its
 * short name.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.sytenix.accounting.other.change.BillChangeSource;

import site.diteng.common.scm.entity.SupInfoEntity;

/** 应付对账单（cpbillh）的单头变更 */
@Component
@Scope("prototype")
public class BillChangeSourceCP extends BillChangeSource {

    public BillChangeSourceCP() {
        super("cpbillh", "SupCode_");
    }

    @Override
    public String getObjName(IHandle handle, String objCode) {
        // A batch supplier lookup; when no supplier matches, objCode itself is returned.
        return EntityQuery.findBatch(handle, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, objCode);
    }
}
