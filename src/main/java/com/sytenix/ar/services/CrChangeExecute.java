/*
 * Creates a receivable-statement change document from the old and new head values held by the
 * ChangeFactory base. Inside one transaction it allocates a new QR number, compares every field
 * the source's IChange handler allows, and records one body row per field whose value differs. It
 * then runs the handler's check and stores the body and head. The document starts not yet in
 * effect, and the new number is set on the base only after commit.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeData;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.IChange;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ar.entity.CrChangeBEntity;
import site.diteng.common.ar.entity.CrChangeHEntity;

/**
 * 此类用于应收对账变更的执行
 */
public class CrChangeExecute extends ChangeFactory {


    // 插入变更单据
    @Override
    public boolean insertChange() throws WorkingException, DataException {
        ChangeData changeData = super.getChangeData();
        IHandle handle = super.getHandle();
        // The handler chosen by the source type supplies the field list, labels, empty checks and
        // business checks used below.
        IChange iBankChangeSource = IChange.getIChangeSource(changeData.getTb());
        try (Transaction tx = new Transaction(handle)) {
            DataRow headInNew = changeData.getHeadInNew();
            DataRow headInOld = changeData.getHeadInOld();

            String srcNo = changeData.getTbNo();
            Integer srcIt = changeData.getIt();
            String changeReason = changeData.getChangeReason();
            Integer type = changeData.getType();
            TBType tbType = TBType.QR;
            // If a freshly generated number already has a head record, the insert stops.
            String tbNo = BuildTBNo.CreateOfTB(handle, tbType);
            EntityOne<CrChangeHEntity> entityH = EntityOne
                    .open(handle, CrChangeHEntity.class, tbNo)
                    .isPresentThrow(
                            () -> new DataValidateException(String.format(Lang.as("变更单号：%s 已存在！"), tbNo)));

            CrChangeHEntity hEntity = new CrChangeHEntity();
            hEntity.setTb_no_(tbNo);
            hEntity.setTb_(tbType.name());
            hEntity.setTb_date_(new FastDate());
            hEntity.setSrc_no_(srcNo);
            hEntity.setSrc_tb_(changeData.getTb());
            hEntity.setSrc_it_(srcIt);
            hEntity.setType_(type);
            // Status is stored as a TBStatusEnum ordinal and starts as not yet in effect; type
            // keeps the ChangeTypeEnum ordinal that handlers later compare.
            hEntity.setStatus_(TBStatusEnum.未生效.ordinal());
            hEntity.setFinal_(false);
            hEntity.setRemark_(changeReason);

            List<CrChangeBEntity> items = new ArrayList<>();
            EntityMany<CrChangeBEntity> entityB = EntityMany.open(handle, CrChangeBEntity.class, tbNo);
            // type must be a valid ChangeTypeEnum ordinal, otherwise the array lookup throws.
            ChangeTypeEnum changeType = ChangeTypeEnum.values()[changeData.getType()];
            List<String> changeFieldHead = iBankChangeSource.changeField(changeType);

            for (String field : changeFieldHead) {
                // The empty check runs before the comparison, so a required field that is blank
                // fails even when it is unchanged.
                iBankChangeSource.notEmptyField(headInNew.getString(field), field, changeType);
                CrChangeBEntity item = new CrChangeBEntity();
                item.setTb_no_(tbNo);
                // It_ comes from the count of rows already kept, so skipping unchanged fields
                // leaves no gaps. For example, an unchanged TBDate_ and a changed Remark_ give
                // Remark_ an It_ of 1.
                item.setIt_(items.size() + 1);
                item.setChange_field_(field);
                if (headInOld.getString(field).equals(headInNew.getString(field))) {
                    continue;
                }
                item.setNew_value_(headInNew.getString(field));
                item.setOld_value_(headInOld.getString(field));

                String changeName = iBankChangeSource.getChangeName(field, changeType);
                item.setSubject_(String.format(Lang.as("%s由%s -> %s"), changeName, headInOld.getString(field),
                        headInNew.getString(field)));
                item.setFinal_(false);
                items.add(item);
            }


            // caBs, together with caH from the unsaved head, lets the handler validate exactly the
            // rows about to be stored.
            DataSet caBs = items.stream().collect(DataSet.toDataSet((t, u) -> t.loadFromEntity(u)));
            DataValidateException.stopRun(Lang.as("没有需要变更的数据！"), items.size() == 0);
            DataRow caH = new DataRow().loadFromEntity(hEntity);
            // check runs before any insert, so a rejected change writes neither body nor head.
            iBankChangeSource.check(handle, caH, caBs);
            entityB.insert(items);
            entityH.post(hEntity);

            // Only a committed insert publishes the new number to the base.
            tx.commit();

            super.setTbNo(tbNo);
        }
        return true;
    }

}
