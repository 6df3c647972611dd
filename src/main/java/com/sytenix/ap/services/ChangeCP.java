/*
 * Implements the change hooks for a payable reconciliation statement (CP bill). check rejects a
 * change before anything is written, change writes new header values into the cpbillh row, and
 * changethandle handles a moved statement date: it reverses AP and input-invoice month totals in
 * the old month, books them in the new one, and replays the voucher transfer for each source
 * document. Only header fields TBDate_ and Remark_ are offered, and getChangeName, changeField and
 * notEmptyField label and validate them for the change-entry flow.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeFactory.ChangeTypeEnum;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.ap.entity.CpbillTypeEntity;
import com.sytenix.ap.services.book.CPIVAmountBook;
import com.sytenix.ap.services.book.CPIVAmountData;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.entity.CPBillHEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * Prototype scope gives a new instance on each Spring lookup; the class keeps no fields, so
 * nothing is shared between runs.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ChangeCP implements IChange {

    /**
     * The statement must exist, be in TBStatusEnum.已生效, be manually created and sit in an open
     * month, and no line may be invoiced or already transferred to the AP books; a new TBDate_
     * must also fall in an open month.
     */
    @Override
    public void check(IHandle handle, DataRow caH, DataSet caBs)
            throws WorkingException, DataException {
        String tbNo = caH.getString("src_no_");
        // 源单据
        EntityOne<CPBillHEntity> head = EntityOne.open(handle, CPBillHEntity.class, tbNo);
        EntityMany<CPBillBEntity> body = EntityMany.open(handle, CPBillBEntity.class, tbNo);
        if (head.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("应付对账单：%s不存在，无法进行变更！"), tbNo));
        }
        CPBillHEntity entityH = head.get();
        DataValidateException.stopRun(Lang.as("应付对账单不是生效状态，无法进行变更，请确认！"),
                entityH.getStatus_() != TBStatusEnum.已生效);

        // The current month must be open, since a date change reverses totals booked in it.
        TAppACLockedSet.checkFinancialColse(handle, entityH.getTBDate_().getYearMonth());

        // 不是手动创建的不允许变更
        boolean isManual = entityH.getCreateType_() == CreateBillEnum.手动建立;
        if (!isManual) {
            throw new DataValidateException(String.format(Lang.as("此单据 %s 不是手动建立，不允许变更!"), tbNo));
        }

        // 校验对账单的单据是否已开票、是否已抛转，如果是则不允许变更
        DataSet cdsTranB = body.dataSet();
        // Any nonzero IVAmount_ stops the change, even a line with only 0.01 invoiced.
        while (cdsTranB.fetch()) {
            // 校验单据是否已开票，若已开票不继续往下走
            if (cdsTranB.getDouble("IVAmount_") != 0) {
                throw new DataValidateException(
                        String.format(Lang.as("单据 %s-%s 已开票，不允许变更！"), cdsTranB.getString("TBNo_"),
                                cdsTranB.getString("It_")));
            }
            // 子单据是否已经生成财务单据
            TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
            // Only source types with a transfer bean for CP statements are checked for an earlier
            // transfer; other lines skip this test.
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
            if (bean != null)
                if (bean.isToAccAP(handle, cdsTranB.getString("SrcNo_"))) {
                    throw new DataValidateException(
                            String.format(Lang.as("业务单据：%s已抛转至财务不允许变更！"), cdsTranB.getString("SrcNo_")));
                }

        }
        /*
         * 判断变更的字段,若更新日期则判断变更日期所在月份是否已结账
         * */
        caBs.first();
        // Only TBDate_ rows need this, because cpChange books amounts into the new date's month.
        while (caBs.fetch()) {
            if ("TBDate_".equals(caBs.getString("change_field_"))) {
                TAppACLockedSet.checkFinancialColse(handle, caBs.getFastDate("new_value_").getYearMonth());

            }
        }
    }

    /**
     * For header changes the cpbillh row for this corporation and number is opened and each change
     * row writes new_value_ into the column named by change_field_, posting after each field;
     * other change types leave the statement untouched.
     */
    @Override
    public void change(IHandle handle, DataRow caH, DataSet caBs) {
        int type = caH.getInt("type_");//取变更的类型，如表头，表体
        // 表头变更
        if (type == ChangeTypeEnum.单据头.ordinal()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "cpbillh");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();

            for (DataRow caB : caBs) {
                query.edit();
                query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
                query.post();
            }
        }
    }

    /**
     * Only a header TBDate_ change has side effects; Remark_ rows pass through. The statement is
     * reloaded, month totals are moved by cpChange, then the voucher transfer is replayed by
     * toAccChange.
     */
    @Override
    public void changethandle(IHandle handle, DataRow caH, DataSet caBs) throws DataException {
        int type = caH.getInt("type_");
        for (DataRow caB : caBs) {
            String field = caB.getString("change_field_");
            // 表头变更，变更字段为对账日期时处理账款数据
            if (type == ChangeTypeEnum.单据头.ordinal() && "TBDate_".equals(field)) {
                String srcNo = caH.getString("src_no_");
                // old_value_ and new_value_ hold the dates as text, recorded by CpChangeExecute,
                // and are parsed back here.
                Datetime oldDate = new Datetime(caB.getString("old_value_"));
                Datetime newDate = new Datetime(caB.getString("new_value_"));

                // 源单据
                EntityOne<CPBillHEntity> cph = EntityOne.open(handle, CPBillHEntity.class, srcNo);
                if (cph.isEmpty()) {
                    throw new DataValidateException(String.format(Lang.as("找不到应付对账单：%s"), srcNo));
                }
                EntityMany<CPBillBEntity> cpb = EntityMany.open(handle, CPBillBEntity.class, srcNo);
                // 处理APAmount、CPIVAmount
                this.cpChange(handle, oldDate, newDate, cph, cpb);

                // 重新抛转凭证==========================
                this.toAccChange(handle, cph, cpb, newDate);
            }

        }
    }

    /**
     * 应付对账日期变更
     *
     * @param handle 服务句柄
     * @param oldDate 旧的对账日期
     * @param newDate 新的对账日期
     * @param cph 应付对账单头
     * @param cpb 应付对账单单身
     * @throws DataException
     */
    private void cpChange(IHandle handle, Datetime oldDate, Datetime newDate, EntityOne<CPBillHEntity> cph,
            EntityMany<CPBillBEntity> cpb) throws DataException {
        // One manager is bound to the old month and one to the new: each qualifying line adds a
        // negated entry to the first and the positive mirror to the second.
        UpdateManager oldUm = new UpdateManager(handle);
        oldUm.setBookMonth(oldDate.getYearMonth());
        oldUm.addBook(new APAmountBook());
        oldUm.addBook(new CPIVAmountBook());

        UpdateManager newUm = new UpdateManager(handle);
        newUm.setBookMonth(newDate.getYearMonth());
        newUm.addBook(new APAmountBook());
        newUm.addBook(new CPIVAmountBook());

        // 变更日期月份没变，不进行处理
        boolean changeMonth = newDate.subtract(Datetime.DateType.Month, oldDate) == 0;
        if (changeMonth) {
            return;
        }

        // 取得定义的入账单据类型
        List<String> listCP = InvoiceMonthAmountEntity.listCP;
        CPBillHEntity cpHEntity = cph.get();
        // 期初类型的对账单不集计
        CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, cpHEntity.getCpBillType_());
        // For an opening-balance bill type (enable_init_) no line adds anything, so both managers
        // run empty.
        boolean isCpInit = entityCpType.getEnable_init_();

        // 对账时的处理
        for (CPBillBEntity item : cpb) {
            // 待冲账，记入ap账款
            if (item.getAPStatus_() == CPBillBEntity.APStatusEnum.待冲账) {
                if (!isCpInit) {
                    // CpAmount_ap账款 账款单据本金 反冲本金
                    APAmountData oldCpData = (APAmountData) oldUm.add(new APAmountData());
                    oldCpData.setObjCode(cpHEntity.getSupCode_());
                    oldCpData.setDate(oldDate);
                    oldCpData.setCurrency(cpHEntity.getCurrency_());
                    oldCpData.setBillAmount(item.getAmount_() * -1);

                    // TC source lines also carry Amount_ as an added amount plus their tax amount.
                    if (TBType.TC.name().equals(item.getSrcTB_())) {
                        oldCpData.setAddAmount(item.getAmount_() * -1);
                        oldCpData.setTaxAmount(item.getTaxAmount_() * -1);
                    }
                    oldCpData.setAddCrCpAmount(item.getAddAmount_() * -1);// 扣款借
                    oldCpData.setBackCrCpAmount(item.getReduceAmount_() * -1);// 反扣款贷

                    // CpAmount_ap账款 账款单据本金
                    APAmountData newCpData = (APAmountData) newUm.add(new APAmountData());
                    newCpData.setObjCode(cpHEntity.getSupCode_());
                    newCpData.setDate(newDate);
                    newCpData.setCurrency(cpHEntity.getCurrency_());
                    newCpData.setBillAmount(item.getAmount_());

                    if (TBType.TC.name().equals(item.getSrcTB_())) {
                        newCpData.setAddAmount(item.getAmount_());
                        newCpData.setTaxAmount(item.getTaxAmount_());
                    }
                    newCpData.setAddCrCpAmount(item.getAddAmount_());// 扣款借
                    newCpData.setBackCrCpAmount(item.getReduceAmount_());// 反扣款贷
                }
            }
            // 入账单据类型，记入进项
            if (listCP.contains(item.getSrcTB_())) {
                if (!isCpInit) {
                    // CPIVAmount
                    CPIVAmountData oldCpIVData = (CPIVAmountData) oldUm.add(new CPIVAmountData());
                    oldCpIVData.setObjCode(cpHEntity.getSupCode_());
                    oldCpIVData.setDate(oldDate);
                    oldCpIVData.setAddAmount(item.getAmount_() * -1);// 反进项

                    // CPIVAmount
                    CPIVAmountData newCpIVData = (CPIVAmountData) newUm.add(new CPIVAmountData());
                    newCpIVData.setObjCode(cpHEntity.getSupCode_());
                    newCpIVData.setDate(newDate);
                    newCpIVData.setAddAmount(item.getAmount_());// 进项
                }
            }
        }
        oldUm.execute();
        newUm.execute();
    }

    /**
     * 变更应付对账单重新抛转凭证
     *
     * @param handle 服务句柄
     * @param cph 应付对账单头
     * @param cpb 应付对账单单身
     * @throws WorkingException
     */
    private void toAccChange(IHandle handle, EntityOne<CPBillHEntity> cph, EntityMany<CPBillBEntity> cpb,
            Datetime newDate) throws WorkingException {
        // Lines are skipped when their source type has no transfer bean or no AcSourceDataEntity
        // is stored under the bean's source class and the source number.
        for (CPBillBEntity rbItem : cpb) {//子表
            //子单据的类型
            TBType tbType = TBType.of(rbItem.getSrcTB_());
            //取子单据的抛转实现类
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CP);
            if (bean != null) {
                TransferAccData accData = bean.aransferAccData(handle, rbItem.getSrcNo_());
                //取抛账类
                String sourceClass = accData.getSourceClass();
                //取抛账队列
                QueueAccSource qSource = (QueueAccSource) (SpringBean.context().getBean(accData.getSourceClass()));//财务凭证

                EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass,
                        rbItem.getSrcNo_());
                if (entityOne.isPresent()) {
                    AcSourceDataEntity dataEntity = entityOne.get();
                    //拿之前的msg
                    DataRow msg = new DataRow().setJson(dataEntity.getData_());
                    AccTransferModeExecute execute = new AccTransferModeExecute();
                    execute.createData(handle, qSource, rbItem.getSrcNo_());
                    execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                    execute.refresh(msg);
                }
            }
        }

    }

    /**
     * Any other field or change type yields an empty string.
     */
    @Override
    public String getChangeName(String changeField, ChangeTypeEnum type) {
        if (type == ChangeTypeEnum.单据头) {
            if ("TBDate_".equals(changeField)) {
                return Lang.as("应付对账日期");
            } else if ("Remark_".equals(changeField)) {
                return Lang.as("备注");
            }
        }
        return "";
    }

    /**
     * Non-header types get an empty list, so CpChangeExecute finds nothing to change and stops.
     */
    @Override
    public List<String> changeField(ChangeTypeEnum type) {
        List<String> changeField = new ArrayList<String>();
        if (type == ChangeTypeEnum.单据头) {
            changeField.add("TBDate_");
            changeField.add("Remark_");
        }
        return changeField;
    }

    /**
     * Only a header TBDate_ must be non-empty; Remark_ may be cleared.
     */
    @Override
    public void notEmptyField(String value, String field, ChangeTypeEnum type) throws DataValidateException {
        if (type == ChangeTypeEnum.单据头) {
            String name = this.getChangeName(field, type);
            if ("TBDate_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        }
    }

}
