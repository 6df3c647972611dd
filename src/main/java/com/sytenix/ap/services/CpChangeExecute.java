/*
 * Records a pending change to a statement as a change document. insertChange takes the old and new
 * header values prepared by the ChangeFactory base class, builds one line per offered field whose
 * value differs, runs the source type's check, and stores header and lines in one transaction with
 * status 未生效. The IChange implementation is found from the source bill type, so it decides which
 * fields are compared, how they are labelled and how they are validated.
 */
package com.sytenix.ap.services;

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
import com.sytenix.ap.entity.CpChangeBEntity;
import com.sytenix.ap.entity.CpChangeHEntity;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;

public class CpChangeExecute extends ChangeFactory {

    @Override
    public boolean insertChange() throws WorkingException, DataException {

        ChangeData changeData = super.getChangeData();
        IHandle handle = super.getHandle();
        IChange iBankChangeSource = IChange.getIChangeSource(changeData.getTb());
        boolean result = true;

        try (Transaction tx = new Transaction(handle)) {
            // changeData平台处理好的值可以直接用
            DataRow headInNew = changeData.getHeadInNew();// 表头传入值
            DataRow headInOld = changeData.getHeadInOld();// 原值

            // 前端传入值
            String srcNo = changeData.getTbNo(); // 源单号
            Integer srcIt = changeData.getIt();
            String changeReason = changeData.getChangeReason();
            Integer type = changeData.getType();// 平台处理好的变更类型

            // 单号 初始化
            TBType tbType = TBType.QP;
            // A fresh QP number is drawn; if a header with that number already exists the run
            // stops.
            String tbNo = BuildTBNo.CreateOfTB(handle, tbType);
            EntityOne<CpChangeHEntity> entityH = EntityOne.open(handle, CpChangeHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("变更单号：%s 已存在！"), tbNo)));

            // 准备变更头
            CpChangeHEntity hEntity = new CpChangeHEntity();
            hEntity.setTb_no_(tbNo);
            hEntity.setTb_(tbType.name());
            hEntity.setTb_date_(new FastDate());
            hEntity.setSrc_no_(srcNo);
            hEntity.setSrc_tb_(changeData.getTb());
            hEntity.setSrc_it_(srcIt);
            hEntity.setType_(type);
            // The statement itself is not modified here; only the change document is prepared.
            hEntity.setStatus_(TBStatusEnum.未生效.ordinal());
            hEntity.setFinal_(false);
            hEntity.setRemark_(changeReason);

            // 准备变更身 变更后和变更前值
            List<CpChangeBEntity> items = new ArrayList<>();
            EntityMany<CpChangeBEntity> entityB = EntityMany.open(handle, CpChangeBEntity.class, tbNo);

            // 变更行 对比变更头值(已默认有值)
            ChangeTypeEnum changeType = ChangeTypeEnum.values()[changeData.getType()];
            List<String> changeFieldHead = iBankChangeSource.changeField(changeType);
            // 比较头数据
            for (String field : changeFieldHead) {
                // Emptiness is checked before old and new are compared, so an empty TBDate_ fails
                // even when it is unchanged.
                iBankChangeSource.notEmptyField(headInNew.getString(field), field, changeType);
                CpChangeBEntity item = new CpChangeBEntity();
                item.setTb_no_(tbNo);
                // It_ follows the count of kept lines, so skipped fields leave no gaps: if only
                // Remark_ differs, its line gets It_ 1.
                item.setIt_(items.size() + 1);
                item.setChange_field_(field);
                // 普通字段之前和之后
                if (headInOld.getString(field).equals(headInNew.getString(field))) {
                    continue;
                }
                item.setNew_value_(headInNew.getString(field));
                item.setOld_value_(headInOld.getString(field));
                String changeName = iBankChangeSource.getChangeName(field, changeType);
                // Subject_ reads as label, old value, arrow, new value, e.g. a remark going from A
                // to B.
                item.setSubject_(
                        String.format(Lang.as("%s由%s -> %s"), changeName, headInOld.getString(field),
                                headInNew.getString(field)));
                item.setFinal_(false);
                items.add(item);
            }

            // 展示变更的项目
            DataSet caBs = items.stream()
                    .collect(DataSet.toDataSet((t, u) -> t.loadFromEntity(u)));

            // If no field changed the run stops here, before check and before any write.
            DataValidateException.stopRun(Lang.as("没有需要变更的数据！"), items.size() == 0);
            DataRow caH = new DataRow().loadFromEntity(hEntity);

            // 变更前验证
            iBankChangeSource.check(handle, caH,caBs);
            // 产生变更单
            entityB.insert(items);
            entityH.post(hEntity);

            // Commit is reached only after check and both writes succeed; an exception leaves the
            // block first.
            tx.commit();

            // The new number is passed to the base class only after the commit.
            super.setTbNo(tbNo);
        }

        // Normal completion returns true; failures surface as exceptions.
        return result;
    }

}
