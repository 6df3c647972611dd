/*
 * Creates a pending change document with table type QM for a source record. It checks each field
 * that the source's change handler lists for the requested change type, and writes one line for
 * every field whose new value differs from the old one. The header keeps the source number, table
 * type, line, change type and reason. Validation, saving and commit happen inside one transaction,
 * and the new document number is stored on the base class only afterwards.
 */
package com.sytenix.cash.service;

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
import com.sytenix.cash.entity.BmChangeBEntity;
import com.sytenix.cash.entity.BmChangeHEntity;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;

public class BmChangeExecute extends ChangeFactory {
    @Override
    public boolean insertChange() throws WorkingException, DataException {
        ChangeData changeData = super.getChangeData();
        IHandle handle = super.getHandle();
        // The handler is looked up from the source table type and drives the field list, the empty
        // checks, the names and the final check.
        IChange iBankChangeSource = IChange.getIChangeSource(changeData.getTb());

        try (Transaction tx = new Transaction(handle)) {

            DataRow headInNew = changeData.getHeadInNew();
            DataRow headInOld = changeData.getHeadInOld();
            String srcNo = changeData.getTbNo();
            Integer srcIt = changeData.getIt();
            String changeReason = changeData.getChangeReason();
            Integer type = changeData.getType();

            // 创建变更单
            TBType tbType = TBType.QM;
            // A fresh QM number is generated, and the open call that follows rejects it if a
            // header with that number already exists.
            String tbNo = BuildTBNo.CreateOfTB(handle, tbType);

            EntityOne<BmChangeHEntity> entityH = EntityOne.open(handle, BmChangeHEntity.class, tbNo).
                    isPresentThrow(() -> new DataValidateException(String.format(Lang.as("变更单号：%s 已存在！"), tbNo)));

            BmChangeHEntity hEntity = new BmChangeHEntity();
            hEntity.setTb_no_(tbNo);
            hEntity.setTb_(tbType.name());
            hEntity.setTb_date_(new FastDate());

            hEntity.setSrc_no_(srcNo);
            hEntity.setSrc_tb_(changeData.getTb());
            hEntity.setSrc_it_(srcIt);
            hEntity.setType_(type);
            // The document starts with the ordinal of 未生效 and is marked as not final.
            hEntity.setStatus_(TBStatusEnum.未生效.ordinal());

            hEntity.setFinal_(false);
            hEntity.setRemark_(changeReason);

            //创建一个List储存BmChangeBEntity对象
            List<BmChangeBEntity> items = new ArrayList<>();
            EntityMany<BmChangeBEntity> entityB = EntityMany.open(handle, BmChangeBEntity.class, tbNo);

            //找到字段与变化字段
            ChangeFactory.ChangeTypeEnum changeType = ChangeFactory.ChangeTypeEnum.values()[changeData.getType()];
            List<String> changeFieldHead = iBankChangeSource.changeField(changeType);

            for (String field : changeFieldHead) {
                // Required fields are checked before the comparison, so even unchanged fields must
                // be non-empty.
                iBankChangeSource.notEmptyField(headInNew.getString(field), field, changeType); //判断输入是否为空
                //加工明细
                BmChangeBEntity item = new BmChangeBEntity();
                item.setTb_no_(tbNo);
                // Unchanged fields never reach the list, so line numbers stay consecutive across
                // the changed fields only.
                item.setIt_(items.size() + 1);
                item.setChange_field_(field);

                //跳过未变化的字段
                if (headInOld.getString(field).equals(headInNew.getString(field))) {
                    continue;
                }
                item.setNew_value_(headInNew.getString(field));
                item.setOld_value_(headInOld.getString(field));
                String changeName = iBankChangeSource.getChangeName(field, changeType);
                item.setSubject_(String.format(Lang.as("%s由%s -> %s"), changeName, headInOld.getString(field), headInNew.getString(field)));

                item.setFinal_(false);
                items.add(item);
            }

            //主要是要把entity 转为 DataSet
            DataSet caBs = items.stream()
                    .collect(DataSet.toDataSet((row, entity) -> row.loadFromEntity(entity)));
            // Stops with a validation error when every listed field matched its old value.
            DataValidateException.stopRun(Lang.as("没有需要变更的数据！"), items.size() == 0);

            //验证主与明细
            DataRow caH = new DataRow().loadFromEntity(hEntity);
            // The handler may reject the header and lines before any insert is done.
            iBankChangeSource.check(handle, caH, caBs);

            //最后保存主与明细
            entityB.insert(items);
            entityH.post(hEntity);
            tx.commit();
            // Set only after the commit, so the base class receives a number that belongs to a
            // saved document.
            super.setTbNo(tbNo);
        }
        return true;
    }
}
