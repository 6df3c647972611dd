/*
 * Reuses the payable change service for receivables by overriding its three hooks. The head and
 * body classes point at the receivable change entities, and newChange supplies a new receivable
 * executor on each call. The raw casts let the receivable entity classes pass where SvrCpChange
 * expects its own types.
 */
package com.sytenix.ar.services;

import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.ap.entity.CpChangeBEntity;
import com.sytenix.ap.entity.CpChangeHEntity;
import com.sytenix.ap.services.SvrCpChange;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.ar.entity.CrChangeBEntity;
import site.diteng.common.ar.entity.CrChangeHEntity;

/**
 * 应收变更服务: the AP change service on the AR change tables, changes made by {@link CrChangeExecute}
 */
@Component
@Scope("prototype")
public class SvrCrChange extends SvrCpChange {

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Class<CpChangeHEntity> headClass() {
        return (Class) CrChangeHEntity.class;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Class<CpChangeBEntity> bodyClass() {
        return (Class) CrChangeBEntity.class;
    }

    @Override
    protected ChangeFactory newChange() {
        return new CrChangeExecute();
    }
}
