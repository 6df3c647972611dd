/*
 * Validates and applies changes to a manually created receivable statement, acting as the IChange
 * handler for that document. check rejects a change unless the statement exists, is in effect,
 * lies in an open accounting month, was created by hand, has no invoiced line and has no line
 * whose source document its transfer bean reports as already transferred; a new date must also
 * fall in an open month. change writes each new head value into the crbillh row. For a date
 * change, changethandle moves the statement's monthly balances from the old month to the new one
 * and refreshes the accounting transfer of each source document.
 */
package com.sytenix.ar.services;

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
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;
import com.sytenix.ar.services.book.CRIVAmountData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.ar.entity.CrbillTypeEntity;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.retail.services.book.VipAmountBook;

/**
 * Prototype scope makes Spring build a fresh instance for each lookup; the class has no fields, so
 * no state carries over between calls.
 */
@Component
@Scope("prototype")
public class ChangeCR implements IChange {

    /**
     * caH must carry src_no_, the statement number, and caBs the change rows with change_field_
     * and new_value_; the first failed rule throws. Head and body rules are checked before the
     * proposed values.
     */
    @Override
    public void check(IHandle handle, DataRow caH, DataSet caBs)
            throws WorkingException, DataException {
        String tbNo = caH.getString("src_no_");
        EntityOne<CRBillHEntity> head = EntityOne.open(handle, CRBillHEntity.class, tbNo);
        EntityMany<CRBillBEntity> body = EntityMany.open(handle, CRBillBEntity.class, tbNo);
        // A missing head stops here, before get() is called on it.
        if (head.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("应收对账单：%s不存在，无法进行变更！"), tbNo));
        }
        CRBillHEntity entityH = head.get();
        // stopRun throws when its condition is true, so only a statement already in effect passes.
        DataValidateException.stopRun(
                Lang.as("应收对账单不是生效状态，无法进行变更，请确认！"),
                entityH.getStatus_() != TBStatusEnum.已生效);
        // 如果已经关账，则不允许修改
        TAppACLockedSet.checkFinancialColse(handle, entityH.getTBDate_().getYearMonth());
        // 判断是否是手工建立的
        boolean isManual = entityH.getCreateType_() == CreateBillEnum.手动建立;
        // Statements produced from other documents are rejected; only manually created ones may be
        // changed.
        if (!isManual) {
            throw new DataValidateException(String.format(Lang.as("此单据 %s 不是手动建立，不允许变更!"), tbNo));
        }
        // 如果应收单已经开发票，不允许修改
        DataSet cdsTranB = body.dataSet();
        while (cdsTranB.fetch()) {
            // Any non-zero invoiced amount, positive or negative, blocks the change, and the
            // message names the statement and line.
            if (cdsTranB.getDouble("IVAmount_") != 0) {
                throw new DataValidateException(String.format(Lang.as("单据 %s-%s 已开票，不允许变更！"), cdsTranB.getString("TBNo_"),
                        cdsTranB.getString("It_"))
                );
            }
            // Each line's source document type selects a transfer bean for the pair (source type,
            // CR); source types with no bean skip this test.
            TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CR);
            if (bean != null) {
                if (bean.isToAccAP(handle, cdsTranB.getString("SrcNo_"))) {
                    throw new DataValidateException(
                            String.format(Lang.as("业务单据：%s已抛转至财务不允许变更！"), cdsTranB.getString("SrcNo_"))
                    );
                }
            }
        }

        // caBs is rewound before the scan. Only a TBDate_ change adds a rule: the month of the new
        // date must not be closed either, so moving the date into a closed month fails even when
        // the current month is open.
        caBs.first();
        while (caBs.fetch()) {
            // 变更后的日期所在月份不允许已关账
            if ("TBDate_".equals(caBs.getString("change_field_"))) {
                TAppACLockedSet.checkFinancialColse(handle, caBs.getFastDate("new_value_").getYearMonth());
            }
        }
    }

    /**
     * Only head-type changes are written; for any other type_ the method does nothing. type_ holds
     * the ChangeTypeEnum ordinal stored by the change document.
     */
    @Override
    public void change(IHandle handle, DataRow caH, DataSet caBs) {
        int type = caH.getInt("type_");

        if (type == ChangeFactory.ChangeTypeEnum.单据头.ordinal()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "crbillh");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            // Each change row names its column in change_field_, so the loop sets and posts one
            // column per row on the same opened head row, using the new value as text.
            for (DataRow caB : caBs) {
                query.edit();
                query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
                query.post();
            }
        }
    }

    /**
     * Follow-up work runs only for a head TBDate_ change; a Remark_ change needs nothing beyond
     * the column update. The statement is reloaded here, so the entities reflect what the database
     * holds when this runs.
     */
    @Override
    public void changethandle(IHandle handle, DataRow caH, DataSet caBs) throws DataException {
        int type = caH.getInt("type_");
        for (DataRow caB : caBs) {
            String field = caB.getString("change_field_");
            if (type == ChangeFactory.ChangeTypeEnum.单据头.ordinal() && "TBDate_".equals(field)) {
                String srcNo = caH.getString("src_no_");
                Datetime oldDate = new Datetime(caB.getString("old_value_"));
                Datetime newDate = new Datetime(caB.getString("new_value_"));
                EntityOne<CRBillHEntity> crh = EntityOne.open(handle, CRBillHEntity.class, srcNo);
                if (crh.isEmpty()) {
                    throw new DataValidateException(String.format(Lang.as("找不到应付对账单：%s"), srcNo));
                }
                EntityMany<CRBillBEntity> crb = EntityMany.open(handle, CRBillBEntity.class, srcNo);
                // Balances are moved before the accounting transfer is refreshed; both steps use
                // the lines loaded just above.
                crChange(handle, oldDate, newDate, crh, crb); // 变更应收的客户款
                toAccChange(handle, crh, crb, newDate); // 重新调整财务凭证
            }
        }

    }

    /**
     * Moves the statement's contribution to the monthly books from the old date's month to the new
     * one. Each qualifying amount is posted negated under the old month and unchanged under the
     * new month.
     */
    private void crChange(IHandle handle, Datetime oldDate, Datetime newDate, EntityOne<CRBillHEntity> crh,
                          EntityMany<CRBillBEntity> crb) throws DataException {
        // 1、先判断原月份和变更月份是否是同一个月：
        // 1.1 同一个月不用处理。
        // 1.2 不同月，先从原日期月份中冲减，再累加到变更日期月份中。
        boolean changeMonth = newDate.subtract(Datetime.DateType.Month, oldDate) == 0;
        // changeMonth is true when the month difference is zero, meaning both dates are in the
        // same month; a date moved within one month returns here and leaves the books untouched.
        if (changeMonth) { // 不是同一个月才需要变更
            return;
        }
        CRBillHEntity crHEntity = crh.get();
        CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, crHEntity.getCrBillType_());
        // If the statement type has enable_init_ set, neither loop below adds any data, so no book
        // amounts change.
        boolean isCrInit = entityCrType.getEnable_init_();

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The customer's object type is read once for all lines; a customer missing from the cache
        // throws CusNotFindException before any book is touched.
        String objType = cl.get(crHEntity.getCusCode_()).orElseThrow(() -> new CusNotFindException(crHEntity.getCusCode_())).getObjType_();

        // 单据变更，处理客供款、变更票据
        List<String> listCR = InvoiceMonthAmountEntity.listCR;
        // 原日期客供款变更
        UpdateManager umOld = new UpdateManager(handle);
        // The old month's books receive negated amounts, which cancel what the statement added
        // there.
        umOld.setBookMonth(oldDate.getYearMonth());
        umOld.addBook(new ARAmountBook());
        umOld.addBook(new ASAmountBook());
        umOld.addBook(new VipAmountBook());
        umOld.addBook(new ObjTypeAmountBook());
        umOld.addBook(new CRIVAmountBook());

        for (CRBillBEntity item : crb) {
            // 待冲账且非期初的单据才参与月累计
            if (item.getARStatus_() == CRBillBEntity.ARStatusEnum.待冲账 && !isCrInit) {
                // A line with an object code is booked against that VIP card; other lines go to
                // the customer's receivable balance and the object-type totals.
                if (!Utils.isEmpty(item.getObjCode_())) {
                    VipAmountData data = umOld.add(new VipAmountData());
                    data.setCusCode(crHEntity.getCusCode_());
                    data.setCardNo(item.getObjCode_());
                    data.setCurrency(crHEntity.getCurrency_());
                    data.setDate(oldDate);
                    data.setBillAmount(item.getAmount_() * -1.00);
                    data.setAddCrCpAmount(item.getAddAmount_() * -1.00);
                    data.setBackCrCpAmount(item.getReduceAmount_() * -1.00);
                } else {
                    ARAmountData arData = umOld.add(new ARAmountData());
                    arData.setCusCode(crHEntity.getCusCode_());
                    arData.setDate(oldDate);
                    arData.setCurrency(crHEntity.getCurrency_());
                    arData.setBillAmount(item.getAmount_() * -1.00);
                    // Lines sourced from TC documents also count toward the accumulated amount and
                    // the tax.
                    if (TBType.TC.name().equals(item.getSrcTB_())) {
                        // 对方科目为客供款是，累计金额，累计税额，及：客供款金额等于累计金额
                        arData.setAddAmount(item.getAmount_() * -1.00);
                        arData.setTaxAmount(item.getTaxAmount_() * -1.00);
                    }
                    arData.setAddCrCpAmount(item.getAddAmount_() * -1.00);
                    arData.setBackCrCpAmount(item.getReduceAmount_() * -1.00);
                    String objtype = objType;
                    // Posts the amount to the object type and to each parent code formed by
                    // dropping four characters at a time, while at least eight remain. For
                    // example, 'A001B002C003' posts to 'A001B002C003' and 'A001B002', then stops
                    // at 'A001'. A type shorter than eight characters posts nothing.
                    while (objtype.length() >= 8) {
                        ObjTypeAmountData data = umOld.add(new ObjTypeAmountData());
                        data.setObjType(objtype);
                        data.setCurrency(crHEntity.getCurrency_());
                        data.setDate(oldDate);
                        data.setBillAmount(item.getAmount_() * -1.00);
                        objtype = objtype.substring(0, objtype.length() - 4);
                    }
                }
            }
            // The invoice-side total is adjusted for any line whose source type is in listCR,
            // whatever its AR status.
            if (listCR.contains(item.getSrcTB_()) && !isCrInit) {
                CRIVAmountData crIVData = umOld.add(new CRIVAmountData());
                crIVData.setObjCode(crHEntity.getCusCode_());
                crIVData.setDate(oldDate);
                crIVData.setAddAmount(item.getAmount_() * -1.00);
            }
        }

        // 变更后日期客供款变更
        UpdateManager umNew = new UpdateManager(handle);
        // Mirrors the old-month pass with positive amounts, so each reduction in the old month is
        // matched by an equal addition in the new month.
        umNew.setBookMonth(newDate.getYearMonth());
        umNew.addBook(new ARAmountBook());
        umNew.addBook(new ASAmountBook());
        umNew.addBook(new VipAmountBook());
        umNew.addBook(new ObjTypeAmountBook());
        umNew.addBook(new CRIVAmountBook());

        for (CRBillBEntity item : crb) {
            // 待冲账且非期初的单据才参与月累计
            if (item.getARStatus_() == CRBillBEntity.ARStatusEnum.待冲账 && !isCrInit) {
                if (!Utils.isEmpty(item.getObjCode_())) {
                    VipAmountData data = umNew.add(new VipAmountData());
                    data.setCusCode(crHEntity.getCusCode_());
                    data.setCardNo(item.getObjCode_());
                    data.setCurrency(crHEntity.getCurrency_());
                    data.setDate(newDate);
                    data.setBillAmount(item.getAmount_());
                    data.setAddCrCpAmount(item.getAddAmount_());
                    data.setBackCrCpAmount(item.getReduceAmount_());
                } else {
                    ARAmountData arData = umNew.add(new ARAmountData());
                    arData.setCusCode(crHEntity.getCusCode_());
                    arData.setDate(newDate);
                    arData.setCurrency(crHEntity.getCurrency_());
                    arData.setBillAmount(item.getAmount_());
                    if (TBType.TC.name().equals(item.getSrcTB_())) {
                        // 对方科目为客供款是，累计金额，累计税额，及：客供款金额等于累计金额
                        arData.setAddAmount(item.getAmount_());
                        arData.setTaxAmount(item.getTaxAmount_());
                    }
                    arData.setAddCrCpAmount(item.getAddAmount_());
                    arData.setBackCrCpAmount(item.getReduceAmount_());
                    String objtype = objType;
                    while (objtype.length() >= 8) {
                        ObjTypeAmountData data = umNew.add(new ObjTypeAmountData());
                        data.setObjType(objtype);
                        data.setCurrency(crHEntity.getCurrency_());
                        data.setDate(newDate);
                        data.setBillAmount(item.getAmount_());
                        objtype = objtype.substring(0, objtype.length() - 4);
                    }
                }
            }
            if (listCR.contains(item.getSrcTB_()) && !isCrInit) {
                CRIVAmountData crIVData = umNew.add(new CRIVAmountData());
                crIVData.setObjCode(crHEntity.getCusCode_());
                crIVData.setDate(newDate);
                crIVData.setAddAmount(item.getAmount_());
            }
        }
        // Both managers are filled before either runs; the old month is reduced before the new
        // month is increased.
        umOld.execute();
        umNew.execute();
    }

    /**
     * For each statement line whose source type has a transfer bean and a stored accounting source
     * record, rebuilds the transfer data and template and refreshes them from the stored message.
     * Lines lacking either are skipped.
     */
    private void toAccChange(IHandle handle, EntityOne<CRBillHEntity> crh,
                             EntityMany<CRBillBEntity> crb, Datetime newDate) throws WorkingException {
        for (CRBillBEntity rbItem : crb) {
            TBType tbType = TBType.of(rbItem.getSrcTB_());
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CR);
            if (bean != null) {
                TransferAccData accData = bean.aransferAccData(handle,
                        rbItem.getSrcNo_());
                String sourceClass = accData.getSourceClass();
                // The source class name from the transfer data serves as the Spring bean name and
                // also, with the source number, as the key of the stored source record.
                QueueAccSource qSource = (QueueAccSource) SpringBean.context().getBean(accData.getSourceClass());
                EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class,
                        sourceClass, rbItem.getSrcNo_());
                if (entityOne.isPresent()) {
                    AcSourceDataEntity dataEntity = entityOne.get();
                    // The stored Data_ JSON supplies tempGroup, which selects the template, and is
                    // then passed to refresh.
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
     * Returns a display label only for the two changeable head fields; anything else yields an
     * empty string.
     */
    @Override
    public String getChangeName(String changeField, ChangeFactory.ChangeTypeEnum type) {
        if (type == ChangeFactory.ChangeTypeEnum.单据头) {
            if ("TBDate_".equals(changeField)) {
                return Lang.as("应收对账日期");
            } else if ("Remark_".equals(changeField)) {
                return Lang.as("备注");
            }
        }
        // Unknown fields and non-head types get an empty label, not an exception.
        return "";
    }

    //需要变更的字段范围
    @Override
    public List<String> changeField(ChangeFactory.ChangeTypeEnum type) {
        // Head changes allow only TBDate_ and Remark_; any other type gets an empty list, so the
        // change document ends up with no rows.
        List<String> changeField = new ArrayList<>();
        if (type == ChangeFactory.ChangeTypeEnum.单据头) {
            changeField.add("TBDate_");
            changeField.add("Remark_");
        }
        return changeField;
    }

    /**
     * Only an empty TBDate_ is refused; Remark_ may be cleared.
     */
    @Override
    public void notEmptyField(String value, String field, ChangeFactory.ChangeTypeEnum type) throws DataValidateException {
        if (type == ChangeFactory.ChangeTypeEnum.单据头) {
            String name = getChangeName(field, type);
            if ("TBDate_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        }
    }
}
