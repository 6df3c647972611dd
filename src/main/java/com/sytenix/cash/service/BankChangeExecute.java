/*
 * Records a pending change document for a bank record. It compares the old and new values of the
 * fields that the source's change handler lists for the requested change type, and writes one line
 * per changed field under a new header numbered with table type YD. Everything happens inside one
 * transaction, and the new number is handed back to the base class only after commit. changeDate
 * supplies the bank name that insertChange later copies onto the header.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeData;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.cash.entity.BankAdjustBEntity;
import com.sytenix.cash.entity.BankAdjustHEntity;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;

@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class BankChangeExecute extends ChangeFactory {

    /**
     * Each constant carries the table-type names it covers: 收入 maps to the AR type name and 支出 to
     * the AP type name.
     */
    public enum BankChangeEnum {
        //表别
        收入(List.of(TBType.AR.name())),
        支出(List.of(TBType.AP.name())),
        ;
        private List<String> tbList;

        BankChangeEnum(List<String> tbList) {
            this.tbList = tbList;
        }

        public List<String> getTbList() {
            return tbList;
        }
    }

    /**
     * Wraps the incoming header's bankName in a BankChangeData, the subtype that insertChange
     * expects to find as the stored change data.
     */
    @Override
    public ChangeData changeDate(IHandle handle, DataRow headIn) {
        //放入自定义例如 bankName 银行登入
        BankChangeData changeData = new BankChangeData();
        changeData.setBankName(headIn.getString("bankName"));
        return changeData;
    }

    /**
     * Returns true once the change document is committed; any failed validation ends the method
     * with an exception instead.
     */
    @Override
    public boolean insertChange() throws WorkingException, DataException {
        // The cast succeeds only when the stored change data is a BankChangeData, such as the one
        // changeDate returns.
        BankChangeData changeData = (BankChangeData) super.getChangeData();
        IHandle handle = super.getHandle();

        // The handler is chosen by the source table type, and it supplies the field list, the
        // empty checks, the display names and the final validation.
        IChange iBankChangeSource = IChange.getIChangeSource(changeData.getTb());

        //创建变更单的事务
        try (Transaction tx = new Transaction(handle)) {

            DataRow headInNew = changeData.getHeadInNew();
            DataRow headInOld = changeData.getHeadInOld();
            String srcNo = changeData.getTbNo();
            Integer srcIt = changeData.getIt();
            String changeReason = changeData.getChangeReason();
            Integer type = changeData.getType();

            // 创建变更单
            TBType tbType = TBType.YD;
            String tbNo = BuildTBNo.CreateOfTB(handle, tbType);

            // Throws if a header with the freshly generated number already exists, so an existing
            // document is never overwritten.
            EntityOne<BankAdjustHEntity> entityH = EntityOne.open(handle, BankAdjustHEntity.class, tbNo).
                    isPresentThrow(() -> new DataValidateException(String.format(Lang.as("变更单号：%s 已存在！"), tbNo)));

            BankAdjustHEntity hEntity = new BankAdjustHEntity();
            hEntity.setTb_no_(tbNo);
            hEntity.setTb_(tbType.name());
            hEntity.setTb_date_(new FastDate());

            hEntity.setSrc_no_(srcNo);
            hEntity.setSrc_tb_(changeData.getTb());
            hEntity.setBank_name_(changeData.getBankName());
            hEntity.setSrc_it_(srcIt);
            hEntity.setType_(type);
            // The status is stored as the enum ordinal, so the document starts out not yet in
            // effect.
            hEntity.setStatus_(TBStatusEnum.未生效.ordinal());

            hEntity.setFinal_(false);
            hEntity.setRemark_(changeReason);

            //创建一个List储存BankAdjustBEntity对象
            List<BankAdjustBEntity> items = new ArrayList<>();
            EntityMany<BankAdjustBEntity> entityB = EntityMany.open(handle, BankAdjustBEntity.class, tbNo);

            //找到字段与变化字段
            ChangeFactory.ChangeTypeEnum changeType = ChangeFactory.ChangeTypeEnum.values()[changeData.getType()];
            List<String> changeFieldHead = iBankChangeSource.changeField(changeType);

            for (String field : changeFieldHead) {
                // This runs before the unchanged-field skip, so every listed field must pass the
                // empty check even if its value did not change.
                iBankChangeSource.notEmptyField(headInNew.getString(field), field, changeType); //判断输入是否为空
                //加工明细
                BankAdjustBEntity item = new BankAdjustBEntity();
                item.setTb_no_(tbNo);
                // Numbers run without gaps because skipped fields are never added: with fields a,
                // b and c where b is unchanged, a gets 1 and c gets 2.
                item.setIt_(items.size() + 1);
                item.setChange_field_(field);

                //跳过未变化的字段
                if (headInOld.getString(field).equals(headInNew.getString(field))) {
                    continue;
                }
                item.setNew_value_(headInNew.getString(field));
                item.setOld_value_(headInOld.getString(field));
                String changeName = iBankChangeSource.getChangeName(field, changeType);
                // For example, changeName "Name" with old value X and new value Y gives "Name由X ->
                // Y", after Lang.as resolves the pattern.
                item.setSubject_(String.format(Lang.as("%s由%s -> %s"), changeName, headInOld.getString(field), headInNew.getString(field)));

                item.setFinal_(false);
                items.add(item);
            }

            //主要是要把entity 转为 DataSet
            DataSet caBs = items.stream()
                    .collect(DataSet.toDataSet((row, entity) -> row.loadFromEntity(entity)));
            // This aborts the change when no listed field differs between the old and new rows.
            DataValidateException.stopRun(Lang.as("没有需要变更的数据！"), items.size() == 0);

            //验证主与明细
            DataRow caH = new DataRow().loadFromEntity(hEntity);
            // The handler validates the header and lines while nothing has been written yet, so a
            // rejection leaves no rows behind.
            iBankChangeSource.check(handle, caH, caBs);

            // The lines are saved before the header and the transaction is committed; the number
            // is published to the base class only after the commit succeeds.
            entityB.insert(items);
            entityH.post(hEntity);
            tx.commit();
            super.setTbNo(tbNo);
        }
        return true;
    }
}
