/*
 * Validates and applies a change request against an existing receipt, then repairs every balance
 * the receipt had already posted. The receipt has a head in ARCashH and lines in ARCashB. The
 * request arrives as a head row caH (src_no_, src_it_, type_) and detail rows caBs (change_field_,
 * old_value_, new_value_). check rejects the request when the receipt is missing, not effective,
 * in a closed period, already vouchered or referenced downstream. change writes the new values
 * into the tables. changethandle reads the updated lines, so it must run after change. It reverses
 * old figures and books new ones through paired UpdateManagers, adjusts wallet rows and any linked
 * reconciliation bill, and refreshes pending voucher data.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeFactory.ChangeTypeEnum;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.accounting.queue.transfer.ar.QueueAccSourceAR_Bill;
import com.sytenix.accounting.queue.transfer.ar.QueueAccSourceAR_Default;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;
import com.sytenix.ar.services.CRIVAmountBook;
import com.sytenix.ar.services.SvrCrBillType;
import com.sytenix.ar.services.book.CRIVAmountData;
import com.sytenix.cash.entity.Arcashb;
import com.sytenix.cash.entity.Arcashh;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.CusCreditLiit;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.ar.entity.CrbillTypeEntity;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.CusinfoWalletDetailEntity;
import site.diteng.common.crm.entity.CusinfoWalletEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.retail.services.book.VipAmountBook;

/**
 * Prototype scope gives each Spring lookup a fresh instance. The injected currency helper is the
 * only field, so an instance holds no per-request state.
 */
@Component
@Scope("prototype")
public class ChangeAR implements IChange {

    private static final Logger log = LoggerFactory.getLogger(ChangeAR.class);

    /**
     * Used only in changethandle, and only when the FrmCurrencyRate menu is ordered, to round
     * amounts to a currency's precision.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Throws when the receipt does not exist, when its status is not 已生效, when its month is
     * financially closed, or when it already has a voucher number in ToAccNo_. It then applies the
     * requested values to an in-memory copy of the lines and checks the totals. Example: lines
     * with Amount_ 100 and 50 and BillAmount_ 80 and 90 give 150 < 170, so the request is
     * rejected.
     */
    @Override
    public void check(IHandle handle, DataRow caH, DataSet caBs) throws WorkingException, DataException {
        String tbNo = caH.getString("src_no_");
        EntityOne<Arcashh> head = EntityOne.open(handle, Arcashh.class, tbNo);
        EntityMany<Arcashb> body = EntityMany.open(handle, Arcashb.class, tbNo);
        if (head.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("收款单：%s不存在，无法进行变更！"), tbNo));
        }
        Arcashh arcashh = head.get();
        DataValidateException.stopRun(Lang.as("收款单不是生效状态，无法进行变更，请确认！"), arcashh.getStatus_() != TBStatusEnum.已生效);
        TAppACLockedSet.checkFinancialColse(handle, arcashh.getTBDate_().getYearMonth());
        DataValidateException.stopRun(String.format(Lang.as("收款单：%s，已生成了会计凭证，无法进行变更！"), tbNo), !Utils.isEmpty(arcashh.getToAccNo_()));
        DataSet dataSet = body.dataSet();
        // Makes the loaded lines editable in memory only; nothing here is posted, and the edited
        // copy serves just the total comparison below.
        dataSet.setReadonly(false);
        for (DataRow caB : caBs) {
            // The key comes from the request head's src_no_ and src_it_, so every detail row edits
            // the same receipt line; if that line is absent the edit is silently skipped.
            if (dataSet.locate("TBNo_;It_", tbNo, caH.getInt("src_it_"))) {
                dataSet.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
            }
        }
        List<DataRow> records = dataSet.records();
        // Both sums cover all lines of the receipt, not only the edited one, so the rule is that
        // the whole receipt's received amount must cover its offset amount.
        double totalBill = records.stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();
        double amount = records.stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
        DataValidateException.stopRun(Lang.as("收款金额不允许小于冲账金额"), amount < totalBill);
        caBs.first();
        // These two lookups block the change while other documents still reference this receipt
        // number.
        verifyAR(handle, tbNo);
        verifyRF(handle, tbNo);
        // Rewinds so the fetch loop visits every detail row; a new head date must also fall in an
        // open period, in addition to the current date checked above.
        caBs.first();
        while (caBs.fetch()) {
            if ("TBDate_".equals(caBs.getString("change_field_"))) {
                TAppACLockedSet.checkFinancialColse(handle, caBs.getFastDate("new_value_").getYearMonth());
            }
        }
    }

    /**
     * When no effective receipt has BCNo_ equal to this number, looks for any non-voided receipt
     * whose line has SrcNo_ equal to it and throws, naming the first match. When such an effective
     * receipt exists, the line lookup is skipped.
     */
    private void verifyAR(IHandle handle, String tbNo) throws DataValidateException {
        EntityOne<Arcashh> entityOne = EntityOne.open(handle, Arcashh.class, where -> {
            where.eq("BCNo_", tbNo).eq("Status_", TBStatusEnum.已生效);
        });
        if (entityOne.isEmpty()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select b.TBNo_,b.It_ from %s h", "ARCashH");
            query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ARCashB");
            // Excluding only 已作废 means draft as well as effective receipts block the change.
            query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.SrcNo_", tbNo).neq("h.Status_", TBStatusEnum.已作废).build();
            query.open();
            if (!query.eof()) {
                throw new DataValidateException(String.format(Lang.as("单据 %s 已抛转收款单，如需变更，请先撤销并删除收款单 %s-%s"), tbNo, query.getString("TBNo_"), query.getString("It_")));
            }
        }
    }

    /**
     * Rejects the change when an effective apply document (arcash_applyh/arcash_applyb) has a line
     * sourced from this receipt; here Status_ is compared by the enum's ordinal.
     */
    private void verifyRF(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_ from %s h", "arcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "arcash_applyb");
        query.addWhere().
                eq("h.CorpNo_", handle.getCorpNo()).
                eq("b.SrcNo_", tbNo).
                eq("h.Status_", TBStatusEnum.已生效.ordinal()).
                build();
        query.openReadonly();
        if (!query.eof()) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已申请收款，如需变更，请先撤销并删除请款单%s-%s"), tbNo, query.getString("TBNo_"), query.getInt("It_")));
        }
    }

    /**
     * type_ holds a ChangeTypeEnum ordinal. For 单据身 the receipt's lines are loaded and the named
     * field on line src_it_ is set to new_value_ as a string and posted. For 单据头 the same is done
     * on the head row. Any other type is only logged.
     */
    @Override
    public void change(IHandle handle, DataRow caH, DataSet caBs) {
        int type = caH.getInt("type_");
        if (type == ChangeTypeEnum.单据身.ordinal()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "ARCashB");
            var where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            for (DataRow caB : caBs) {
                // The lookup key comes from the request head, so when several detail rows are
                // present all of their fields land on the same receipt line.
                if (query.locate("TBNo_;It_", caH.getString("src_no_"), caH.getInt("src_it_"))) {
                    query.edit();
                    query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
                    query.post();
                }
            }
        } else if (type == ChangeTypeEnum.单据头.ordinal()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "ARCashH");
            var where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            // No locate is needed because the query selects only the head row for this receipt
            // number, and each edit applies to the row the query is positioned on after open.
            for (DataRow caB : caBs) {
                query.edit();
                query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
                query.post();
            }
        } else {
            log.warn("未知变更类型：{}", ChangeTypeEnum.values()[type].name());
        }
    }

    /**
     * Handles only Amount_ on the lines and TBDate_ on the head; other fields such as Subject_
     * cause no posting. For each handled row, old figures are booked as reversals in umOld and new
     * figures in umNew. The wallet records, any reconciliation bill and the pending voucher data
     * are then brought in line.
     */
    @Override
    public void changethandle(IHandle handle, DataRow caH, DataSet caBs) throws DataException {
        EntityOne<Arcashh> head = EntityOne.open(handle, Arcashh.class, caH.getString("src_no_"));
        EntityMany<Arcashb> body = EntityMany.open(handle, Arcashb.class, caH.getString("src_no_"));
        Arcashh arcashh = head.get();
        int type = caH.getInt("type_");
        for (DataRow caB : caBs) {
            var field = caB.getString("change_field_");
            if (type == ChangeTypeEnum.单据身.ordinal()) {
                if ("Amount_".equals(field)) {
                    double amountOld = arcashh.getAmount_();
                    double oriAmountOld = arcashh.getOriAmount_();
                    double amountNew = body.stream().mapToDouble(Arcashb::getAmount_).sum();
                    // Without the currency menu, local and original amounts are equal. With it,
                    // Amount_ is rounded in the receipt currency, and OriAmount_ is amountNew ×
                    // ExRate_ rounded in the default currency; e.g. 100 at rate 7 gives 700.
                    if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                        arcashh.setAmount_(amountNew);
                        arcashh.setOriAmount_(amountNew);
                    } else {
                        arcashh.setAmount_(currencyRate.formatAmount(handle, arcashh.getCurrency_(), amountNew));
                        arcashh.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amountNew * arcashh.getExRate_()));
                    }
                    double oriAmountNew = arcashh.getOriAmount_();
                    double totalBill = body.stream().mapToDouble(Arcashb::getBillAmount_).sum();
                    Double remainAmountOld = arcashh.getRemainAmount_();
                    // The remaining unoffset amount is the new total minus the summed line
                    // BillAmount_, rounded to two decimals; e.g. 350 − 300 = 50.
                    arcashh.setRemainAmount_(Utils.roundTo(arcashh.getAmount_() - totalBill, -2));
                    // Posted before the book updates so the following calls through head.get() see
                    // the new totals.
                    head.post(arcashh);
                    Double remainAmountNew = arcashh.getRemainAmount_();
                    // Both managers cover the same five books and the same month, because only the
                    // amount changed. The posting helpers add negated old figures to umOld and new
                    // figures to umNew, so the net effect on each book is the difference.
                    UpdateManager umOld = new UpdateManager(handle);
                    umOld.setBookMonth(arcashh.getTBDate_().getYearMonth());
                    umOld.addBook(new BankBook());
                    umOld.addBook(new ARAmountBook());
                    umOld.addBook(new ASAmountBook());
                    umOld.addBook(new VipAmountBook());
                    umOld.addBook(new ObjTypeAmountBook());
                    UpdateManager umNew = new UpdateManager(handle);
                    umNew.setBookMonth(arcashh.getTBDate_().getYearMonth());
                    umNew.addBook(new BankBook());
                    umNew.addBook(new ARAmountBook());
                    umNew.addBook(new ASAmountBook());
                    umNew.addBook(new VipAmountBook());
                    umNew.addBook(new ObjTypeAmountBook());
                    bankPosting(umOld, umNew, arcashh, arcashh.getTBDate_(), arcashh.getTBDate_(), amountOld, oriAmountOld, amountNew, oriAmountNew);
                    vipPosting(umOld, umNew, arcashh, arcashh.getTBDate_(), arcashh.getTBDate_(), amountOld, remainAmountOld, amountNew, remainAmountNew);
                    arPosting(umOld, umNew, arcashh, arcashh.getTBDate_(), arcashh.getTBDate_(), amountOld, remainAmountOld, amountNew, remainAmountNew);
                    objTypePosting(handle, umOld, umNew, arcashh, arcashh.getTBDate_(), arcashh.getTBDate_(), amountOld, remainAmountOld, amountNew, remainAmountNew);
                    //抵押金余额
                    clDataPosting(handle, umOld, umNew, arcashh, body.dataSet(), arcashh.getTBDate_(), arcashh.getTBDate_(), oriAmountOld, oriAmountNew);
                    //保证金余额
                    marginClDataPosting(handle, umOld, umNew, arcashh, body.dataSet(), arcashh.getTBDate_(), arcashh.getTBDate_(), oriAmountOld, oriAmountNew);
                    //客户账户变更
                    cusinfoPostiong(handle, head.get().getObjCode_(), caH, caB);
                    // Execution must come after every posting helper, because the credit-line
                    // helpers add their book to each manager as well as their entry. Reversals run
                    // before new registrations.
                    umOld.execute();
                    umNew.execute();
                    //调用应收对账变更
                    crChange(handle, arcashh, arcashh.getTBDate_(), arcashh.getTBDate_(), caH.getString("src_no_"));
                    // A receipt that already has a voucher number skips the refresh of the pending
                    // voucher data, and processing moves on to the next detail row.
                    if (!Utils.isEmpty(head.get().getToAccNo_())) {
                        continue;
                    }
                    // 调用凭证生成函数
                    QueueAccSource queueSource = getQueueAccSource(head.current());
                    // The source class depends on whether the head row has a BillNumber_, and it
                    // is the key for the stored voucher source data.
                    String sourceClass = queueSource.getSourceClass();
                    // Only when stored source data exists for this class and receipt is the
                    // voucher template rebuilt. Its saved message is reused with the amount
                    // replaced by the new original-currency total.
                    EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, caH.getString("src_no_"));
                    if (entityOne.isPresent()) {
                        AcSourceDataEntity dataEntity = entityOne.get();
                        QueueAccSource source = (QueueAccSource) SpringBean.get(sourceClass);
                        DataRow msg = new DataRow().setJson(dataEntity.getData_());
                        msg.setValue("amount", oriAmountNew);
                        // The template group is taken from the stored message, and refresh
                        // regenerates from the edited message.
                        AccTransferModeExecute execute = new AccTransferModeExecute();
                        execute.createData(handle, source, caH.getString("src_no_"));
                        execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                        execute.refresh(msg);
                    }
                }
            } else if (type == ChangeTypeEnum.单据头.ordinal()) {
                // The amounts stay the same while the date moves: umOld books the reversal in the
                // old date's month and umNew re-books in the new date's month. Example: moving a
                // 500 receipt from March to April reverses 500 in March and adds 500 in April.
                if ("TBDate_".equals(field)) {
                    UpdateManager umOld = new UpdateManager(handle);
                    umOld.setBookMonth(new Datetime(caB.getString("old_value_")).getYearMonth());
                    umOld.addBook(new BankBook());
                    umOld.addBook(new ARAmountBook());
                    umOld.addBook(new ASAmountBook());
                    umOld.addBook(new VipAmountBook());
                    umOld.addBook(new ObjTypeAmountBook());
                    UpdateManager umNew = new UpdateManager(handle);
                    umNew.setBookMonth(new Datetime(caB.getString("new_value_")).getYearMonth());
                    umNew.addBook(new BankBook());
                    umNew.addBook(new ARAmountBook());
                    umNew.addBook(new ASAmountBook());
                    umNew.addBook(new VipAmountBook());
                    umNew.addBook(new ObjTypeAmountBook());
                    // Current head amounts are passed as both old and new values, so each helper
                    // only moves figures between the two dates.
                    bankPosting(umOld, umNew, arcashh, new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), arcashh.getAmount_(), arcashh.getOriAmount_(), arcashh.getAmount_(), arcashh.getOriAmount_());
                    vipPosting(umOld, umNew, arcashh, new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), arcashh.getAmount_(), arcashh.getRemainAmount_(), arcashh.getAmount_(), arcashh.getRemainAmount_());
                    arPosting(umOld, umNew, arcashh, new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), arcashh.getAmount_(), arcashh.getRemainAmount_(), arcashh.getAmount_(), arcashh.getRemainAmount_());
                    objTypePosting(handle, umOld, umNew, arcashh, new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), arcashh.getAmount_(), arcashh.getRemainAmount_(), arcashh.getAmount_(), arcashh.getRemainAmount_());
                    //抵押金余额
                    clDataPosting(handle, umOld, umNew, arcashh, body.dataSet(), new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), arcashh.getOriAmount_(), arcashh.getOriAmount_());
                    //保证金余额
                    marginClDataPosting(handle, umOld, umNew, arcashh, body.dataSet(), new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), arcashh.getOriAmount_(), arcashh.getOriAmount_());
                    //客户账户变更
                    cusinfoPostiongDate(handle, head.get().getObjCode_(), caH, caB);
                    //调用应收对账变更
                    crChange(handle, arcashh, new Datetime(caB.getString("old_value_")), new Datetime(caB.getString("new_value_")), caH.getString("src_no_"));
                    // In this branch the reconciliation bill is updated before the two managers
                    // execute; the bill uses managers of its own.
                    umOld.execute();
                    umNew.execute();
                    if (!Utils.isEmpty(head.get().getToAccNo_())) {
                        continue;
                    }
                    // 调用凭证生成函数
                    QueueAccSource queueSource = getQueueAccSource(head.current());
                    String sourceClass = queueSource.getSourceClass();
                    EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, caH.getString("src_no_"));
                    if (entityOne.isPresent()) {
                        AcSourceDataEntity dataEntity = entityOne.get();
                        QueueAccSource source = (QueueAccSource) SpringBean.get(sourceClass);
                        DataRow msg = new DataRow().setJson(dataEntity.getData_());
                        // Only the date in the stored message is replaced before the voucher
                        // template is regenerated.
                        msg.setValue("tbDate", caB.getString("new_value_"));
                        AccTransferModeExecute execute = new AccTransferModeExecute();
                        execute.createData(handle, source, caH.getString("src_no_"));
                        execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                        execute.refresh(msg);
                    }
                }
            }
        }
    }

    /**
     * Parses old and new values as numbers, treating an empty string as 0; a non-numeric value
     * makes parseDouble throw. The difference is added to the wallet line keyed by customer,
     * receipt number and line number, and to the customer's wallet total. Example: "100" to "150"
     * adds 50 to both.
     */
    private void cusinfoPostiong(IHandle handle, String cusCode, DataRow caH, DataRow caB) {
        double amountOld = 0.0d;
        double amountNew = 0.0d;
        if (!Utils.isEmpty(caB.getString("old_value_"))) {
            amountOld = Double.parseDouble(caB.getString("old_value_"));
        }
        if (!Utils.isEmpty(caB.getString("new_value_"))) {
            amountNew = Double.parseDouble(caB.getString("new_value_"));
        }
        double amount = amountNew - amountOld;
        // The line number is turned into a string to match the key type expected by this entity.
        EntityOne<CusinfoWalletDetailEntity> entityDetail = EntityOne.open(handle, CusinfoWalletDetailEntity.class, cusCode, caH.getString("src_no_"), caH.getInt("src_it_") + "");
        entityDetail.update(item -> {
            item.setAmount_(item.getAmount_() + amount);
        });
        EntityOne<CusinfoWalletEntity> entityCus = EntityOne.open(handle, CusinfoWalletEntity.class, cusCode);
        entityCus.update(item -> {
            item.setAmount_(item.getAmount_() + amount);
        });
    }

    /**
     * Moves the wallet line's date to the new receipt date. The lookup uses customer and receipt
     * number only, with no line number.
     */
    private void cusinfoPostiongDate(IHandle handle, String cusCode, DataRow caH, DataRow caB) {
        EntityOne<CusinfoWalletDetailEntity> entityDetail = EntityOne.open(handle, CusinfoWalletDetailEntity.class, cusCode, caH.getString("src_no_"));
        entityDetail.update(item -> {
            item.setTb_date_(new FastDate(caB.getString("new_value_")));
        });
    }

    // 根据是否有对账单号选择抛转Queue
    public static QueueAccSource getQueueAccSource(DataRow headIn) {
        // The only input is the BillNumber_ column of the given head row. Being static, the method
        // can be called without an instance of this class.
        QueueAccSource qSource = SpringBean.get(QueueAccSourceAR_Default.class);
        String billNumber = headIn.getString("BillNumber_");
        if (!Utils.isEmpty(billNumber)) {
            qSource = SpringBean.get(QueueAccSourceAR_Bill.class);
        }
        return qSource;
    }

    // 处理应收对账单
    private void crChange(IHandle handle, Arcashh arcashh, Datetime oldDate, Datetime newDate, String srcNo) throws DataException {
        // 检查是否存在应收对账单号
        if (!Utils.isEmpty(arcashh.getBillNo_())) {
            // Runs only when the receipt carries a reconciliation bill number. It loads that
            // bill's head and lines, and throws if the head is missing.
            String billNo = arcashh.getBillNo_();
            EntityOne<CRBillHEntity> crh = EntityOne.open(handle, CRBillHEntity.class, billNo);
            if (crh.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("找不到应付对账单：%s"), billNo));
            }
            EntityMany<CRBillBEntity> crb = EntityMany.open(handle, CRBillBEntity.class, billNo);
            // 检查是否开启了期初功能
            CRBillHEntity crHEntity = crh.get();
            CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, crHEntity.getCrBillType_());
            // When the bill type has opening balances enabled, neither loop below books anything;
            // only the bill's line values, totals and date are updated.
            boolean isCrInit = entityCrType.getEnable_init_();
            // 获取客户分类
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
            // The customer category comes from the batch cache, and a customer missing from it
            // throws CusNotFindException.
            String objType = cl.get(crHEntity.getCusCode_())
                    .orElseThrow(() -> new CusNotFindException(crHEntity.getCusCode_())).getObjType_();
            List<String> listCR = InvoiceMonthAmountEntity.listCR;// 需要查看是否有发票登记的对账单类型
            // 冲回变更前的对账金额
            UpdateManager umOld = new UpdateManager(handle);
            // The bill head still has its old date here, so the reversals go to the bill's
            // original month.
            umOld.setBookMonth(crHEntity.getTBDate_().getYearMonth());
            umOld.addBook(new ARAmountBook());
            umOld.addBook(new ASAmountBook());
            umOld.addBook(new VipAmountBook());
            umOld.addBook(new ObjTypeAmountBook());
            umOld.addBook(new CRIVAmountBook()); // 对账发票金额登记
            // Reverses each line still marked 待冲账 by negating its amounts. Lines with ObjCode_ go
            // to the member book; others go to the receivable book, with add and tax amounts also
            // reversed for TC-sourced lines, and then to each level of the customer category.
            for (CRBillBEntity item : crb) {
                if (item.getARStatus_() == CRBillBEntity.ARStatusEnum.待冲账 && !isCrInit) {
                    // 会员
                    if (!Utils.isEmpty(item.getObjCode_())) {
                        VipAmountData data = umOld.add(new VipAmountData());
                        data.setCusCode(crHEntity.getCusCode_());
                        data.setCardNo(item.getObjCode_());
                        data.setCurrency(crHEntity.getCurrency_());
                        data.setDate(crHEntity.getTBDate_());
                        data.setBillAmount(item.getAmount_() * -1);
                        data.setAddCrCpAmount(item.getAddAmount_() * -1);
                        data.setBackCrCpAmount(item.getReduceAmount_() * -1);
                    } else {
                        ARAmountData arData = umOld.add(new ARAmountData());
                        arData.setCusCode(crHEntity.getCusCode_());
                        arData.setDate(crHEntity.getTBDate_());
                        arData.setCurrency(crHEntity.getCurrency_());
                        arData.setBillAmount(item.getAmount_() * -1);
                        if (TBType.TC.name().equals(item.getSrcTB_())) {
                            arData.setAddAmount(item.getAmount_() * -1);
                            arData.setTaxAmount(item.getTaxAmount_() * -1);
                        }
                        arData.setAddCrCpAmount(item.getAddAmount_() * -1);
                        arData.setBackCrCpAmount(item.getReduceAmount_() * -1);
                        String typeCode = objType;
                        // Walks up the category code by dropping four characters at a time while
                        // at least eight remain. A 12-character code therefore posts to itself and
                        // to its first 8 characters, then stops at 4.
                        while (typeCode.length() >= 8) {
                            ObjTypeAmountData data2 = umOld.add(new ObjTypeAmountData());
                            data2.setObjType(typeCode);
                            data2.setCurrency(crHEntity.getCurrency_());
                            data2.setDate(crHEntity.getTBDate_());
                            data2.setBillAmount(item.getAmount_() * -1);
                            typeCode = typeCode.substring(0, typeCode.length() - 4);
                        }
                    }
                }
                // 寻找到对应的对账发票登记
                if (listCR.contains(item.getSrcTB_()) && !isCrInit) {
                    CRIVAmountData crIVData = umOld.add(new CRIVAmountData());
                    crIVData.setObjCode(crHEntity.getCusCode_());
                    crIVData.setDate(crHEntity.getTBDate_());
                    crIVData.setAddAmount(item.getAmount_() * -1);
                }
            }
            // 修改对账单身值
            crb.updateAll(item -> {
                if (item.getSrcNo_().equals(srcNo)) {
                    BillSource obj = SpringBean.get("billSource" + item.getSrcTB_(), BillSource.class);
                    DataSet oneSource = obj.getOneSource(handle, item.getSrcNo_());
                    item.setAddAmount_(oneSource.getDouble("AddAmount_"));
                    item.setReduceAmount_(oneSource.getDouble("ReduceAmount_"));
                    item.setAmount_(oneSource.getDouble("Amount_"));
                    item.setNotAmount_(item.getAmount_() - item.getTaxAmount_());
                    item.setBillAmount_(oneSource.getDouble("BillAmount_"));
                    //如果修改后，对账单明细的已冲金额等于金额，且来源是收款单
                    if (item.getAmount_().compareTo(item.getBillAmount_()) == 0) {
                        if (TBType.AR.name().equals(item.getSrcTB_())) {
                            item.setARStatus_(CRBillBEntity.ARStatusEnum.自动冲账);
                        } else {
                            item.setARStatus_(CRBillBEntity.ARStatusEnum.待冲账);
                        }
                    } else {
                        item.setARStatus_(CRBillBEntity.ARStatusEnum.待冲账);
                    }
                }
            });
            // 修改对账单抬头值
            double amount = crb.stream().mapToDouble(CRBillBEntity::getAmount_).sum();
            double billAmount = crb.stream().mapToDouble(CRBillBEntity::getBillAmount_).sum();
            double notAmount = crb.stream().mapToDouble(CRBillBEntity::getNotAmount_).sum();
            crHEntity.setAmount_(amount);
            crHEntity.setBillAmount_(billAmount);
            crHEntity.setNotAmount_(notAmount);
            // The bill head takes newDate; in the amount branch this is the receipt's own date.
            crHEntity.setTBDate_(newDate);
            crh.post(crHEntity);
            // 按变更后的对账金额重新登记
            UpdateManager umNew = new UpdateManager(handle);
            // Because the date was just set, the new registrations go to the new date's month.
            umNew.setBookMonth(crHEntity.getTBDate_().getYearMonth());
            umNew.addBook(new ARAmountBook());
            umNew.addBook(new ASAmountBook());
            umNew.addBook(new VipAmountBook());
            umNew.addBook(new ObjTypeAmountBook());
            umNew.addBook(new CRIVAmountBook()); // 对账发票金额登记
            // Applies the same rules as the reversal loop but with positive amounts, using the
            // statuses just recalculated.
            for (CRBillBEntity item : crb) {
                if (item.getARStatus_() == CRBillBEntity.ARStatusEnum.待冲账 && !isCrInit) {
                    // 会员
                    if (!Utils.isEmpty(item.getObjCode_())) {
                        VipAmountData data = umNew.add(new VipAmountData());
                        data.setCusCode(crHEntity.getCusCode_());
                        data.setCardNo(item.getObjCode_());
                        data.setCurrency(crHEntity.getCurrency_());
                        data.setDate(crHEntity.getTBDate_());
                        data.setBillAmount(item.getAmount_());
                        data.setAddCrCpAmount(item.getAddAmount_());
                        data.setBackCrCpAmount(item.getReduceAmount_());
                    } else {
                        ARAmountData arData = umNew.add(new ARAmountData());
                        arData.setCusCode(crHEntity.getCusCode_());
                        arData.setDate(crHEntity.getTBDate_());
                        arData.setCurrency(crHEntity.getCurrency_());
                        arData.setBillAmount(item.getAmount_());
                        if (TBType.TC.name().equals(item.getSrcTB_())) {
                            arData.setAddAmount(item.getAmount_());
                            arData.setTaxAmount(item.getTaxAmount_());
                        }
                        arData.setAddCrCpAmount(item.getAddAmount_());
                        arData.setBackCrCpAmount(item.getReduceAmount_());
                        String typeCode = objType;
                        while (typeCode.length() >= 8) {
                            ObjTypeAmountData data2 = umNew.add(new ObjTypeAmountData());
                            data2.setObjType(typeCode);
                            data2.setCurrency(crHEntity.getCurrency_());
                            data2.setDate(crHEntity.getTBDate_());
                            data2.setBillAmount(item.getAmount_());
                            typeCode = typeCode.substring(0, typeCode.length() - 4);
                        }
                    }
                }
                // 寻找到对应的对账发票登记
                if (listCR.contains(item.getSrcTB_()) && !isCrInit) {
                    CRIVAmountData crIVData = umNew.add(new CRIVAmountData());
                    crIVData.setObjCode(crHEntity.getCusCode_());
                    crIVData.setDate(crHEntity.getTBDate_());
                    crIVData.setAddAmount(item.getAmount_());
                }
            }
            // Both managers execute only after the bill has been posted, reversals first.
            umOld.execute();
            umNew.execute();
        }
    }

    // 保证金余额(变更)
    private void marginClDataPosting(IHandle handle, UpdateManager umOld, UpdateManager umNew, Arcashh arcashh,
                                     DataSet cdsTranB, Datetime oldDate, Datetime newDate, double oriAmountOld,
                                     double oriAmountNew) {
        // Applies only to receipts without Offset_ and only when the customer credit option
        // CusCreditLiit is on. The old amount is added back in the old month and the new amount is
        // subtracted in the new month, with the allowed-amount check enabled in both managers.
        if (!arcashh.getOffset_()) {
            boolean isMargin = CusCreditLiit.getAttachedValue(handle);
            if (isMargin) {
                umOld.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                CreditLineData clData = umOld.add(new CreditLineData());
                clData.setCusCode(arcashh.getObjCode_());
                clData.setDate(oldDate);
                clData.setAmount(oriAmountOld);
                umNew.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                clData = umNew.add(new CreditLineData());
                clData.setCusCode(arcashh.getObjCode_());
                clData.setDate(newDate);
                clData.setAmount(oriAmountNew * -1);
            }
        }
    }

    // 抵押金余额(变更)
    private void clDataPosting(IHandle handle, UpdateManager umOld, UpdateManager umNew, Arcashh arcashh,
                               DataSet cdsTranB, Datetime oldDate, Datetime newDate, double oriAmountOld,
                               double oriAmountNew) {
        // Applies only to Offset_ receipts. It has the same signs as the margin posting: +old in
        // umOld and −new in umNew. The allowed-amount check is on for the reversal but off for the
        // new entry.
        if (arcashh.getOffset_()) {
            umOld.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
            CreditLineData clData = umOld.add(new CreditLineData());
            clData.setCusCode(arcashh.getObjCode_());
            clData.setDate(oldDate);
            clData.setAmount(oriAmountOld);
            umNew.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
            clData = umNew.add(new CreditLineData());
            clData.setCusCode(arcashh.getObjCode_());
            clData.setDate(newDate);
            clData.setAmount(oriAmountNew * -1);
        }
    }

    // 分类账 objTypePosting
    private void objTypePosting(IHandle handle, UpdateManager umOld, UpdateManager umNew, Arcashh arcashh,
                                Datetime oldDate, Datetime newDate, double amountOld, double remainAmountOld, double amountNew,
                                double remainAmountNew) throws CusNotFindException {
        // Applies to Offset_ receipts that are not BE_. The category code falls back to a direct
        // customer load when the cached value is empty. Each category level gets −old and +new
        // difference amounts, plus a bill amount only when the remaining amount was zero. Example:
        // old 300 with remain 0 gives diff −300 and bill 300 in umOld.
        if (arcashh.getOffset_()) {
            if (!arcashh.getBE_()) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
                String objType = cl.get(arcashh.getObjCode_())
                        .orElseThrow(() -> new CusNotFindException(arcashh.getObjCode_())).getObjType_();
                if (objType == null || "".equals(objType)) {
                    objType = getCusObjType(handle, arcashh.getObjCode_());
                }
                while (objType.length() >= 8) {
                    ObjTypeAmountData data2 = umOld.add(new ObjTypeAmountData());
                    data2.setObjType(objType);
                    data2.setCurrency(arcashh.getCurrency_());
                    data2.setDate(oldDate);
                    data2.setDiffAmount(amountOld * -1);
                    if (remainAmountOld == 0) {
                        data2.setBillAmount(amountOld);
                    }
                    data2 = umNew.add(new ObjTypeAmountData());
                    data2.setObjType(objType);
                    data2.setCurrency(arcashh.getCurrency_());
                    data2.setDate(newDate);
                    data2.setDiffAmount(amountNew);
                    if (remainAmountNew == 0) {
                        data2.setBillAmount(amountNew * -1);
                    }
                    objType = objType.substring(0, objType.length() - 4);
                }
            }

        }
    }

    /**
     * Loads the customer directly and throws CusNotFindException when absent.
     */
    private String getCusObjType(IHandle handle, String cusCode) throws CusNotFindException {
        return EntityOne.open(handle, CusInfoEntity.class, cusCode).isEmptyThrow(() -> new CusNotFindException(cusCode)).get().getObjType_();
    }

    // 应收账款(变更)
    private void arPosting(UpdateManager umOld, UpdateManager umNew, Arcashh arcashh, Datetime oldDate, Datetime newDate,
                           double amountOld, double remainAmountOld, double amountNew, double remainAmountNew) {
        // Applies to Offset_ receipts that are not BE_, which makes it exclusive with vipPosting.
        // The difference amount moves by −old and +new. A zero remaining amount also books bill
        // and back-offset amounts, which are mirrored between the old and new entries.
        if (arcashh.getOffset_()) {
            if (!arcashh.getBE_()) {
                ARAmountData arData = umOld.add(new ARAmountData());
                arData.setCusCode(arcashh.getObjCode_());
                arData.setDate(oldDate);
                arData.setDiffAmount(amountOld * -1);
                arData.setCurrency(arcashh.getCurrency_());
                if (remainAmountOld == 0) {
                    arData.setBackCrCpAmount(amountOld * -1);
                    arData.setBillAmount(amountOld);
                }
                arData = umNew.add(new ARAmountData());
                arData.setCusCode(arcashh.getObjCode_());
                arData.setDate(newDate);
                arData.setCurrency(arcashh.getCurrency_());
                arData.setDiffAmount(amountNew);
                if (remainAmountNew == 0) {
                    arData.setBillAmount(amountNew * -1);
                    arData.setBackCrCpAmount(amountNew);
                }
            }

        }
    }

    // 会员预收款(变更)
    private void vipPosting(UpdateManager umOld, UpdateManager umNew, Arcashh arcashh, Datetime oldDate, Datetime newDate,
                            double amountOld, double remainAmountOld, double amountNew, double remainAmountNew) {
        // Applies to Offset_ receipts with BE_ set, posting against the member card number with
        // the same sign rules as arPosting, except that no back-offset amount is booked.
        if (arcashh.getOffset_() && arcashh.getBE_()) {
            VipAmountData arData = umOld.add(new VipAmountData());
            arData.setCusCode(arcashh.getObjCode_());
            arData.setCardNo(arcashh.getCardNo_());
            arData.setCurrency(arcashh.getCurrency_());
            arData.setDate(oldDate);
            arData.setDiffAmount(amountOld * -1);
            if (remainAmountOld == 0) {
                arData.setBillAmount(amountOld);
            }
            arData = umNew.add(new VipAmountData());
            arData.setCusCode(arcashh.getObjCode_());
            arData.setCardNo(arcashh.getCardNo_());
            arData.setCurrency(arcashh.getCurrency_());
            arData.setDate(newDate);
            arData.setDiffAmount(amountNew);
            if (remainAmountNew == 0) {
                arData.setBillAmount(amountNew * -1);
            }
        }
    }

    // 银行账户(变更)
    private void bankPosting(UpdateManager umOld, UpdateManager umNew, Arcashh arcashh, Datetime oldDate, Datetime newDate,
                             double amountOld, double oriAmountOld, double amountNew, double oriAmountNew) {
        // Posts for every receipt regardless of Offset_. The old entry negates the amounts: e.g.
        // old 300 with original 2100 gives an in amount of −300 and a local end amount of −2100,
        // while new 350/2450 gives +350 and +2450. For the 代收账户 bank the amount is forced to 0,
        // which takes the else branch with a zero out amount.
        BankData data = umOld.add(new BankData());
        data.setDate(oldDate);
        data.setBankCode(arcashh.getBankName_());
        data.setEndExRate(arcashh.getExRate_());
        if ("代收账户".equals(arcashh.getBankName_())) {
            amountOld = 0;
        }
        if (amountOld > 0) {
            data.setInAmount(amountOld * -1);
            data.setLocalEndAmount(oriAmountOld * -1);
        } else {
            // A non-positive old amount is recorded as an out amount as it is, e.g. −50 stays −50,
            // while the new entry below flips the sign to +50.
            data.setOutAmount(amountOld);
            data.setLocalEndAmount(oriAmountOld);
        }
        data = umNew.add(new BankData());
        data.setDate(newDate);
        data.setBankCode(arcashh.getBankName_());
        data.setEndExRate(arcashh.getExRate_());
        if ("代收账户".equals(arcashh.getBankName_())) {
            amountNew = 0;
        }
        if (amountNew > 0) {
            data.setInAmount(amountNew);
            data.setLocalEndAmount(oriAmountNew);
        } else {
            data.setOutAmount(amountNew * -1);
            data.setLocalEndAmount(oriAmountNew * -1);
        }
    }

    /**
     * Labels exist only for Amount_ and Subject_ on lines and TBDate_ on the head; any other pair
     * returns an empty string.
     */
    @Override
    public String getChangeName(String changeField, ChangeTypeEnum type) {
        if ("Amount_".equals(changeField) && type == ChangeTypeEnum.单据身) {
            return Lang.as("收款金额");
        } else if ("Subject_".equals(changeField) && type == ChangeTypeEnum.单据身) {
            return Lang.as("摘要");
        } else if ("TBDate_".equals(changeField) && type == ChangeTypeEnum.单据头) {
            return Lang.as("收款日期");
        }
        return "";
    }

    /**
     * Returns a new list on each call; a type other than the two handled ones gets an empty list.
     */
    @Override
    public List<String> changeField(ChangeTypeEnum type) {
        List<String> changField = new ArrayList<>();
        if (type == ChangeTypeEnum.单据身) {
            changField.add("Amount_");
            changField.add("Subject_");
        } else if (type == ChangeTypeEnum.单据头) {
            changField.add("TBDate_");
        }
        return changField;
    }

    /**
     * Only TBDate_ on the head and Amount_ on the lines must be non-empty; Subject_ and unlisted
     * fields pass without a check.
     */
    @Override
    public void notEmptyField(String value, String field, ChangeTypeEnum type) throws DataValidateException {
        String name = getChangeName(field, type);
        if (type == ChangeTypeEnum.单据头) {
            if ("TBDate_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        } else if (type == ChangeTypeEnum.单据身) {
            if ("Amount_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        }
    }
}
