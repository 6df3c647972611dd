/*
 * Keeps a register of received acceptance bills (ArBillEntity rows keyed by tb_number_) and links
 * each one to the documents it produces. Receiving a bill, by hand or by import, stores it as 未处理,
 * and append also builds a receivable document through TAppTranAR. A bill then leaves 未处理 by one
 * of two paths: settleAccounts records the settlement figures and createAccBook turns them into a
 * voucher, or createAP endorses it to a supplier and creates, imports payments into and activates
 * a payable document. The numbers that come back are written to ar_no_, acc_no_ and ap_no_. modify
 * and delete check the ARCashH row with the bill's ar_no_ and refuse once its Status_ is 1.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.math.BigDecimal;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.ReceivableAccountSettings;
import site.diteng.common.cash.entity.ArBillEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope gives each lookup from the Spring context a new instance; userList is the only
 * field.
 */
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-01")
public class SvrArBill implements IService {

    /**
     * Turns the current user code into the display name stored in brokerage_ when a bill is
     * inserted.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists bills received between date_from_ and date_to_, narrowed by any of the optional
     * exact-match fields and a keyword on tb_number_. It then adds display names and puts the
     * column totals into the head row. For example, rows with amount_ 100 and 250 give head
     * amount_ 350.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<ArBillEntity> acBillMany = EntityMany.open(handle, ArBillEntity.class, where -> {
            // 收到日期
            where.between("receive_date_", headIn.getDatetime("date_from_"), headIn.getDatetime("date_to_"));

            if (headIn.hasValue("tb_number_")) {
                where.eq("tb_number_", headIn.getString("tb_number_"));
            }
            if (headIn.hasValue("bill_type_")) {
                where.eq("bill_type_", headIn.getString("bill_type_"));
            }
            if (headIn.hasValue("drawer_")) {
                where.eq("drawer_", headIn.getString("drawer_"));
            }
            // 处理方式
            if (headIn.hasValue("process_mode_")) {
                where.eq("process_mode_", headIn.getString("process_mode_"));
            }
            // 搜索关键词
            if (headIn.hasValue("SearchText_")) {
                // The keyword is trimmed so leading or trailing spaces typed by the user do not
                // break the LIKE match on tb_number_.
                String searchText = headIn.getString("SearchText_").trim();
                where.AND().like("tb_number_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        });
        DataSet setState = acBillMany.dataSet();
        // The entity data set is made writable so the loop below can blank process_date_ and add
        // the *_name_ columns; nothing here saves these edits back to the table.
        setState.setReadonly(false);
        // 供应商
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        var cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        double endorserAmount = 0;
        double amount = 0;
        while (setState.fetch()) {
            // An unprocessed bill has no meaningful process date, so the date is shown empty.
            if (setState.getEnum("process_mode_", ArBillEntity.ProcesaModeEnum.class) == ArBillEntity.ProcesaModeEnum.未处理) {
                setState.setValue("process_date_", "");
            }

            setState.setValue("drawer_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, setState.getString("drawer_")));
            setState.setValue("endorser_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, setState.getString("endorser_")));
            setState.setValue("endorsee_name_", supBatch.getOrDefault(SupInfoEntity::getName_, setState.getString("endorsee_")));
            // Totals are summed as double over every fetched row; the head values are what the
            // caller reads for the summary line.
            endorserAmount += setState.getDouble("endorser_amount_");
            amount += setState.getDouble("amount_");
        }
        setState.head().setValue("endorser_amount_", endorserAmount);
        setState.head().setValue("amount_", amount);

        // State 1 marks the result as successful for the service caller.
        return setState.setState(1);
    }

    // 收票并生成
    @DataValidates({
            @DataValidate(value = "tb_number_", message = "票据编号不允许为空！"),
            @DataValidate(value = "bill_type_", message = "票据类型不允许为空！"),
            @DataValidate(value = "receive_date_", message = "收到日期不允许为空！"),
            @DataValidate(value = "drawer_", message = "出票人不允许为空！"),
            @DataValidate(value = "begin_date_", message = "出票日期不允许为空！"),
            @DataValidate(value = "expire_date_", message = "到期日期不允许为空！"),
            @DataValidate(value = "settle_", message = "结算方式不允许为空！"),
            @DataValidate(value = "exchange_rate_", message = "汇率不允许为空！"),
            @DataValidate(value = "amount_", message = "金额不允许为空！"),
            @DataValidate(value = "drawee_", message = "付款人银行不允许为空！")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        // 收票并生成AR单据
        try (Transaction tx = new Transaction(handle)) {
            // 重复单据校验
            EntityOne<ArBillEntity> billOne = EntityOne.open(handle, ArBillEntity.class, headIn.getString("tb_number_"));
            // The same EntityOne is reused further down: it is empty here, so orElseInsert creates
            // the row from headIn.
            if (!billOne.isEmpty()) {
                throw new WorkingException(String.format(Lang.as("票据编号：%s 已重复！"), headIn.getString("tb_number_")));
            }

            // 客户校验
            EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, headIn.getString("drawer_"));
            // The drawer must exist as a customer because its currency is copied onto the bill and
            // createAR reads its names and sales mode.
            if (cusOne.isEmpty()) {
                throw new WorkingException(String.format(Lang.as("客户：%s，不存在！"), headIn.getString("drawer_")));
            }

            // An endorser without an endorsement amount is rejected, while an amount without an
            // endorser is accepted.
            if (headIn.hasValue("endorser_")) {
                if (!headIn.hasValue("endorser_amount_")) {
                    throw new WorkingException(Lang.as("请输入背书金额！"));
                }
            }

            // 获取结算科目编号

            String settle = headIn.getString("settle_");
            // A settle_ value equal to one of the two bill type names keeps settleCode empty. Any
            // other value, such as a bank name, is turned into its bank account code by
            // FinanceTools.getBankAccCode.
            String settleCode = "";
            if (!ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(settle) && !ArBillEntity.BillTypeEnum.银行承兑汇票.name().equals(settle)) {
                settleCode = FinanceTools.getBankAccCode(handle, settle);
            }
            // settleCode is reassigned above, so it is not effectively final. This final copy is
            // what lets the insert lambda capture it.
            String accCode = settleCode;

            // 存储票据信息
            billOne.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setTb_number_(headIn.getString("tb_number_"));
                item.setBill_type_(headIn.getEnum("bill_type_", ArBillEntity.BillTypeEnum.class));
                item.setReceive_date_(headIn.getDatetime("receive_date_"));
                item.setDrawer_(headIn.getString("drawer_"));
                item.setCurrency_(cusOne.get().getCurrency_());
                item.setBegin_date_(headIn.getDatetime("begin_date_"));
                item.setExpire_date_(headIn.getDatetime("expire_date_"));
                item.setSettle_(settle);
                item.setSettle_code_(accCode);
                item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
                item.setAmount_(headIn.getDouble("amount_"));
                item.setRemark_(headIn.getString("remark_"));
                item.setSubject_(headIn.getString("subject_"));
                item.setDrawee_(headIn.getString("drawee_"));
                item.setEndorser_(headIn.getString("endorser_"));
                item.setEndorser_amount_(headIn.getDouble("endorser_amount_"));
                // Every new bill starts as 未处理. settleAccounts and createAP both require that
                // state before they process it.
                item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
                item.setBrokerage_(userList.getName(handle.getUserCode()));
            });

            // 生成AR单据
            String tbNo = createAR(handle, billOne.get());

            // 回写应收单号
            billOne.update(item -> {
                item.setAr_no_(tbNo);
            });
            // The commit comes after the insert, the receivable document and the ar_no_
            // write-back. An exception thrown at any earlier step skips it.
            tx.commit();
        }

        // Nothing about the new bill is returned, only the success state.
        return new DataSet().setState(1);
    }

    // 修改票据并生成
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        // 修改票据信息并生成AR单据
        try (Transaction tx = new Transaction(handle)) {
            // 单据存在校验
            EntityOne<ArBillEntity> billOne = EntityOne.open(handle, ArBillEntity.class, headIn.getString("tb_number_"));
            // Unlike append, a missing bill is an error here, because the update below needs an
            // existing row.
            if (billOne.isEmpty()) {
                throw new WorkingException(String.format(Lang.as("票据编号：%s 不存在，不允许修改！"), headIn.getString("tb_number_")));
            }
            String arNo = billOne.get().getAr_no_();
            // The check only applies when a receivable document was created. A missing ARCashH
            // row, or one whose Status_ is anything other than 1, lets the change go ahead.
            if (!Utils.isEmpty(arNo)) {
                MysqlQuery arcashOne = getArcashh(handle, arNo);
                if (!arcashOne.eof()) {
                    if (arcashOne.getInt("Status_") == 1) {
                        throw new WorkingException(String.format(Lang.as("票据对应的收款单：%s 已生效，只能查看！"), arNo));
                    }
                }
            }

            // 获取结算科目编号
            String settle = headIn.getString("settle_");
            String settleCode = "";
            // Settle code is derived exactly as in append, so a bill changed from a bank to an
            // acceptance bill type loses its code and ends up with an empty string.
            if (!ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(settle) && !ArBillEntity.BillTypeEnum.银行承兑汇票.name().equals(settle)) {
                settleCode = FinanceTools.getBankAccCode(handle, settle);
            }
            String accCode = settleCode;

            // 修改票据信息
            billOne.update(item -> {
                item.setBill_type_(headIn.getEnum("bill_type_", ArBillEntity.BillTypeEnum.class));
                item.setReceive_date_(headIn.getDatetime("receive_date_"));
                item.setDrawer_(headIn.getString("drawer_"));
                item.setBegin_date_(headIn.getDatetime("begin_date_"));
                item.setExpire_date_(headIn.getDatetime("expire_date_"));
                item.setSettle_(settle);
                item.setSettle_code_(accCode);
                item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
                item.setAmount_(headIn.getDouble("amount_"));
                item.setRemark_(headIn.getString("remark_"));
                item.setSubject_(headIn.getString("subject_"));
                item.setDrawee_(headIn.getString("drawee_"));
                item.setEndorser_(headIn.getString("endorser_"));
                item.setEndorser_amount_(headIn.getDouble("endorser_amount_"));
            });

            // 生成或修改 AR单据
            createAR(handle, billOne.get());

            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * 生成AR单据
     *
     * @param handle
     * @param item
     * @return
     * @throws WorkingException
     * @throws TBNoNotFindException
     * @throws DataValidateException
     */
    private String createAR(IHandle handle, ArBillEntity item) throws WorkingException, TBNoNotFindException, DataValidateException {
        // The TAppTranAR bean is fetched per call. Its dataIn and dataOut sets carry the request
        // and the saved document.
        TAppTranAR ar = Application.getBean(handle, TAppTranAR.class);

        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        String objCode = item.getDrawer_();
        CusInfoEntity entity = EntityQuery.findOne(handle, CusInfoEntity.class, objCode).orElse(null);
        head.setValue("TBNo_", item.getAr_no_());
        // For the three corp numbers listed, ObjName_ is the customer's full name instead of its
        // short name. If the customer row is missing, ObjName_ falls back to the code itself in
        // every corp.
        boolean isCustom = "164003".equals(handle.getCorpNo()) || "214009".equals(handle.getCorpNo()) || "214015".equals(handle.getCorpNo());
        String cusShortName = entity != null ? entity.getShortName_() : objCode;
        head.setValue("ObjName_", isCustom && entity != null ? entity.getName_() : cusShortName);
        head.setValue("ObjCode_", objCode);
        // IsBE_ is true only when the customer exists and its sales mode equals the ordinal of
        // 零售模式.
        head.setValue("IsBE_", entity != null && entity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal());
        head.setValue("BankName_", item.getSettle_());
        head.setValue("Amount_", item.getAmount_());
        head.setValue("Remark_", item.getRemark_());
        // Both the document date and the due date come from the bill's receive date; the expire
        // date is not used here.
        head.setValue("TBDate_", item.getReceive_date_());
        head.setValue("DueDate_", item.getReceive_date_());
        head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT());
        head.setValue("Offset_", 1);
        head.setValue("Currency_", item.getCurrency_());
        // ExRate_ is fixed at 1 whatever exchange_rate_ the bill carries.
        head.setValue("ExRate_", 1);
        head.setValue("Final_", 0);
        head.setValue("BillNumber_", item.getTb_number_());
        head.setValue("OffsetStatus_", 1);
        head.setValue("Source_", 0);

        // 添加子单据
        dataIn.append();
        dataIn.setValue("Amount_", item.getAmount_());
        dataIn.setValue("AccCode_", ReceivableAccountSettings.getAccCode(handle));
        dataIn.setValue("DrCr_", true);
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", item.getSubject_());

        DataSet dsIn = ar.dataIn();
        DataSet dsOut = ar.dataOut();
        // The prepared head and detail are appended into the service's own input set, which save
        // then reads.
        dsIn.appendDataSet(dataIn, true);
        //生成単据
        if (!ar.save()) {
            throw new WorkingException(ar.message());
        }

        // The document number is read from the output head that save fills in.
        String arNo = dsOut.head().getString("TBNo_");

        return arNo;
    }

    /**
     * 删除票据
     *
     * @param handle
     * @param headIn
     * @return
     * @throws WorkingException
     */
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Deleting voids any ARCashH row with the bill's ar_no_ and removes the bill. Both happen
        // in one transaction, so the bill is only gone once the row has been voided.
        String tbNumber = headIn.getString("tb_number_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, tbNumber);
            if (arBillOne.isEmpty()) {
                throw new WorkingException(String.format(Lang.as("票据编号：%s 不存在，删除失败！"), tbNumber));
            }
            // 票据生成的应收单号
            String arNo = arBillOne.get().getAr_no_();
            // 判断该单据的收款单是否已生效
            MysqlQuery arcashh = getArcashh(handle, arNo);
            if (!arcashh.eof()) {
                // A receipt with Status_ 1 blocks the delete. Any other status lets it through.
                Integer status = arcashh.getInt("Status_");
                if (status == 1) {
                    throw new WorkingException(String.format(Lang.as("删除失败，原因为：票据对应的收款单：%s 已生效，只能查看！"), arNo));
                }

                // 更改单据状态为无效
                arcashh.edit();
                arcashh.setValue("Final_", false);
                arcashh.setValue("Status_", -1);
                arcashh.post();
            }

            // acc_no_ and ap_no_ are not checked or cleared, so documents created from those links
            // stay in place.
            arBillOne.delete();
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * 结算
     *
     * @param handle
     * @param headIn
     * @return
     * @throws WorkingException
     */
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet settleAccounts(IHandle handle, DataRow headIn) throws WorkingException {
        // Records how a bill was settled without posting anything. createAccBook later reads
        // process_amount_, interest_, cost_, the three account codes and process_date_ from the
        // row.
        String tbNumber = headIn.getString("tb_number_");
        double amount = headIn.getDouble("amount_");
        double interest = headIn.getDouble("interest_");
        double cost = headIn.getDouble("cost_");

        EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, tbNumber);
        if (arBillOne.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("票据编号：%s 不存在，结算失败！"), tbNumber));
        }
        // BigDecimal.valueOf works from each double's decimal text and compareTo ignores scale. So
        // 4980.5 - 0.5 + 20 compares equal to a stored 5000.0 without floating-point rounding.
        ArBillEntity arBillEntity = arBillOne.get();
        // Passes when the settled amount less interest plus cost equals the bill's amount, e.g. a
        // bill of 5000 settled as 4980 with a cost of 20: 4980 - 0 + 20 = 5000.
        if (BigDecimal.valueOf(amount).subtract(BigDecimal.valueOf(interest)).add(BigDecimal.valueOf(cost))
                .compareTo(BigDecimal.valueOf(arBillEntity.getAmount_())) != 0) {
            throw new WorkingException(String.format(Lang.as("结算金额-利息+费用应等于余额%s"), arBillEntity.getAmount_()));
        }
        // A null process mode counts as unprocessed; only 结算 or 背书 stop settlement.
        if (arBillEntity.getProcess_mode_() != null && arBillEntity.getProcess_mode_() != ArBillEntity.ProcesaModeEnum.未处理) {
            throw new WorkingException(String.format(Lang.as("票据编号：%s 已被处理，结算失败！"), tbNumber));
        }
        // 判断结算科目和利息科目、费用科目是否存在
        if (!headIn.hasValue("settle_code_")) {
            throw new WorkingException(Lang.as("结算科目不允许为空！"));
        }
        // A cost or interest account is only required when that amount is positive. A zero amount
        // can come with no code, and createAccBook then skips that entry.
        if (cost > 0) {
            if (!headIn.hasValue("cost_code_")) {
                throw new WorkingException(Lang.as("票据费用大于0时，费用科目不允许为空！"));
            }
        }
        if (interest > 0) {
            if (!headIn.hasValue("interest_code_")) {
                throw new WorkingException(Lang.as("票据利息大于0时，利息科目不允许为空！"));
            }
        }

        // This update runs outside any Transaction, so it is saved on its own.
        arBillOne.update(item -> {
            // 处理方式
            item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.结算);
            item.setInterest_(interest);
            item.setProcess_amount_(amount);
            item.setCost_(cost);
            item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
            item.setSettle_code_(headIn.getString("settle_code_"));
            item.setInterest_code_(headIn.getString("interest_code_"));
            item.setCost_code_(headIn.getString("cost_code_"));
            // 处理日期
            item.setProcess_date_(headIn.getFastDate("receive_date_"));
        });

        return new DataSet().setState(1);
    }

    /**
     * 生成会计凭证
     *
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceExecuteException
     * @throws DataValidateException
     * @throws DataQueryException
     */
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet createAccBook(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException, DataQueryException {
        // Builds the voucher for a settled bill. The voucher header is created first, its entries
        // are added to the returned set, the whole set is saved with modify, and acc_no_ is stored
        // so the same bill cannot be posted twice.
        DataSet data = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // The voucher is refused when the cash module is not linked to the general ledger in
            // settings.
            if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH)) {
                throw new DataValidateException(Lang.as("资金模组还未开启与总账连接，请先去系统参数设置！"));
            }
            String tbNumber = headIn.getString("tb_number_");
            EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, tbNumber);
            if (arBillOne.isEmpty()) {
                throw new DataQueryException(String.format(Lang.as("票据编号：%s 不存在，生成凭证失败！"), tbNumber));
            }
            // A non-empty acc_no_ means a voucher already exists, and this is the only guard
            // against a duplicate.
            if (!Utils.isEmpty(arBillOne.get().getAcc_no_())) {
                throw new DataValidateException(String.format(Lang.as("票据编号：%s 已生成凭：%s 证，不允许重复生成！"), tbNumber, arBillOne.get().getAcc_no_()));
            }

            ArBillEntity arBillEntity = arBillOne.get();
            // 生成会计凭证
            DataRow head = new DataRow();
            // The voucher date is the process date written by settleAccounts. On a bill that was
            // never settled, that date and the process amount have no settled values.
            head.setValue("TBDate_", arBillEntity.getProcess_date_());
            head.setValue("TB_", TBType.AC.name());
            head.setValue("It_", 1);
            head.setValue("Status_", TBStatusEnum.未生效);
            head.setValue("Desc_", arBillEntity.getSubject_());
            head.setValue("Remark_", arBillEntity.getRemark_());
            head.setValue("AccType_", 0);
            head.setValue("Final_", false);
            // append creates the voucher header and returns a set whose head has TBNo_ and It_.
            // The entry rows below are added to that same set before it is saved.
            DataSet dataOut = FinanceServices.TAppAccBook.append.callLocal(handle, head).elseThrow();
            String tbNo = dataOut.head().getString("TBNo_");
            int it = dataOut.head().getInt("It_");

            // 结算科目（借）
            dataOut.append().setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", arBillEntity.getSettle_code_())
                    .setValue("Name_", FinanceTools.GetAccName(handle, arBillEntity.getSettle_code_()))
                    .setValue("Desc_", Lang.as("票据结算"))
                    .setValue("DrAmount_", arBillEntity.getProcess_amount_())
                    .setValue("Amount_", arBillEntity.getProcess_amount_())
                    .setValue("Final_", false);

            // 费用科目
            if (arBillEntity.getCost_() > 0) {
                // The cost entry is a debit like the settlement entry: DrCr_ is false and the
                // amount goes in DrAmount_.
                dataOut.append().setValue("Pit_", 1)
                        .setValue("DrCr_", false)
                        .setValue("AccCode_", arBillEntity.getCost_code_())
                        .setValue("Name_", FinanceTools.GetAccName(handle, arBillEntity.getCost_code_()))
                        .setValue("Desc_", Lang.as("票据费用"))
                        .setValue("DrAmount_", arBillEntity.getCost_())
                        .setValue("Amount_", arBillEntity.getCost_())
                        .setValue("Final_", false);
            }

            // 应收账款
            dataOut.append().setValue("Pit_", 1)
                    .setValue("DrCr_", true)
                    .setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT())
                    .setValue("Name_", FinanceTools.GetAccName(handle, AccBaseFactory.get(handle).ACC_1121_ROOT()))
                    .setValue("Desc_", Lang.as("票据结算"))
                    .setValue("CrAmount_", arBillEntity.getAmount_())
                    .setValue("Amount_", arBillEntity.getAmount_())
                    .setValue("Final_", false);

            // 填入客户
            EntityOne<Acctype2Entity> accOne = EntityOne.open(handle, Acctype2Entity.class, AccBaseFactory.get(handle).ACC_1121_ROOT());
            // setValue acts on the current record, which is the receivable entry just appended.
            // This block must stay ahead of the interest append, or the customer would land on the
            // wrong entry.
            if (!accOne.isEmpty() && accOne.get().getAssistControl_()) {
                var cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
                var objBatch = EntityQuery.findBatch(handle, AccountingObjEntity.class);
                // ObjCode_ is the drawer customer's accounting object code, and ObjName_ is that
                // object's name from AccountingObjEntity.
                dataOut.setValue("ObjCode_", cusBatch.getOrDefault(CusInfoEntity::getObjCode_, arBillEntity.getDrawer_()));
                dataOut.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, dataOut.getString("ObjCode_")));
            }

            // 利息科目(当利息大于0时生成)
            if (arBillEntity.getInterest_() > 0) {
                // Interest is a credit. With zero interest no entry is added, and the balance then
                // rests on the settlement and cost entries alone.
                dataOut.append().setValue("Pit_", 1)
                        .setValue("DrCr_", true)
                        .setValue("AccCode_", arBillEntity.getInterest_code_())
                        .setValue("Name_", FinanceTools.GetAccName(handle, arBillEntity.getInterest_code_()))
                        .setValue("Desc_", Lang.as("票据利息"))
                        .setValue("CrAmount_", arBillEntity.getInterest_())
                        .setValue("Amount_", arBillEntity.getInterest_())
                        .setValue("Final_", false);
            }

            // 保存凭证
            FinanceServices.TAppAccBook.modify.callLocal(handle, dataOut).elseThrow();

            arBillOne.update(item -> {
                item.setAcc_no_(tbNo);
            });

            // The caller gets the voucher number and the header It_, returned under the name AIt_.
            data.head().setValue("TBNo_", tbNo).setValue("AIt_", it);
            tx.commit();
        }

        return data.setState(1);
    }

    /**
     * 生成应付单 调用API【TAppTranAP.save】
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws DataException
     */
    public DataSet createAP(IHandle handle, DataSet dataIn) throws DataException {
        // Endorses one or more bills to a supplier. It marks the bills 背书, creates a payable
        // document for them, optionally imports payment lines from dataIn's records, activates the
        // payable and stores its number on every bill.
        DataSet dataSet = new DataSet();

        DataRow headIn = dataIn.head();

        // These checks run before the transaction opens, so a failure here writes nothing.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH)) {
            throw new WorkingException(Lang.as("资金模组还未开启与总账连接，请先去系统参数设置！"));
        }

        if (!headIn.hasValue("tb_number_")) {
            throw new WorkingException(Lang.as("票据编号不允许为空！"));
        }

        if (!headIn.hasValue("endorsee_")) {
            throw new WorkingException(Lang.as("被背书人不允许为空！"));
        }

        try (Transaction tx = new Transaction(handle)) {
            // 背书
            String tbNumber = headIn.getString("tb_number_");
            // Several bills can be endorsed together by joining their numbers with semicolons; for
            // example "A;B" becomes IN (A, B). Numbers that match no bill are ignored unless none
            // match at all.
            EntityMany<ArBillEntity> billOne = EntityMany.open(handle, ArBillEntity.class, where -> {
                where.in("tb_number_", Arrays.asList(tbNumber.split(";")));
            });

            // 校验票据是否已处理
            for (int i = 0; i < billOne.size(); i++) {
                ArBillEntity entity = billOne.get(i);
                if (entity.getProcess_mode_() != ArBillEntity.ProcesaModeEnum.未处理) {
                    throw new WorkingException(String.format(Lang.as("票据编号：%s，已处理！"), entity.getTb_number_()));
                }
            }

            if (billOne.isEmpty()) {
                throw new WorkingException(String.format(Lang.as("票据编号：%s 不存在！"), headIn.getString("tb_number_")));
            }

            // The processed amount is the endorsement amount when the bill was received with an
            // endorser, and otherwise the full bill amount. For example, amount 5000 with endorser
            // amount 3000 gives 3000.
            billOne.updateAll(item -> {
                item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.背书);
                item.setEndorsee_(headIn.getString("endorsee_"));
                if (!Utils.isEmpty(item.getEndorser_())) {
                    item.setProcess_amount_(item.getEndorser_amount_());
                } else {
                    item.setProcess_amount_(item.getAmount_());
                }

                item.setProcess_date_(headIn.getFastDate("endorser_date_"));
            });
            // 生成应付单
            DataSet dataSet2 = new DataSet();
            DataRow head = dataSet2.head();
            String objCode = headIn.getString("endorsee_");
            // A supplier that cannot be found still gets a payable document, with its code used as
            // the name and empty bank account fields.
            SupInfoEntity entity = EntityQuery.findOne(handle, SupInfoEntity.class, objCode).orElse(null);
            String cusShortName = entity != null ? entity.getShortName_() : objCode;
            head.setValue("ObjName_", cusShortName);
            head.setValue("ObjCode_", objCode);
            head.setValue("SupAccountNo_", entity != null ? entity.getSupAccountNo_() : null);
            head.setValue("SupAccountBank_", entity != null ? entity.getSupAccountBank_() : null);
            // BankName_ is always the bank acceptance name, whatever type the endorsed bills are,
            // and DueDate_ is the current time.
            head.setValue("BankName_", ArBillEntity.BillTypeEnum.银行承兑汇票.name());
            head.setValue("DueDate_", new Datetime());
            head.setValue("OriAmount_", headIn.getDouble("endorser_amount_"));
            head.setValue("Subject_", Lang.as("应付登记"));
            head.setValue("Remark_", headIn.getString("subject_"));
            head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT());
            head.setValue("TBDate_", headIn.getFastDate("endorser_date_"));
            head.setValue("Offset_", 1);
            head.setValue("Currency_", billOne.dataSet().getString("currency_"));
            head.setValue("ExRate_", 1);
            head.setValue("Final_", 0);
            head.setValue("OffsetStatus_", 1);
            head.setValue("Source_", 0);

            DataSet dataSet4 = billOne.dataSet();
            var cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
            // Each bill becomes one detail line carrying its number. The line's object is the
            // accounting object of the endorser customer, or of the drawer customer when there is
            // no endorser.
            while (dataSet4.fetch()) {
                DataRow current = dataSet4.current();
                dataSet2.append();
                if (current.hasValue("endorser_")) {
                    dataSet2.setValue("Amount_", current.getDouble("process_amount_"));
                    dataSet2.setValue("ObjCode_", cusBatch.getOrDefault(CusInfoEntity::getObjCode_, current.getString("endorser_")));
                } else {
                    dataSet2.setValue("Amount_", current.getDouble("amount_"));
                    dataSet2.setValue("ObjCode_", cusBatch.getOrDefault(CusInfoEntity::getObjCode_, current.getString("drawer_")));
                }
                dataSet2.setValue("BillNumber_", current.getString("tb_number_"));
                dataSet2.setValue("DrCr_", true);
                dataSet2.setValue("It_", 1);
                dataSet2.setValue("Subject_", headIn.getString("subject_"));
                dataSet2.setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT());
            }

            // A failed save or a failed step after it throws before commit, so the bill updates
            // above are not committed.
            ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(handle, dataSet2);
            if (svr1.isFail()) {
                throw new WorkingException(svr1.message());
            }

            //获取生成的应付单号
            DataSet dsIn = svr1.dataOut();
            String apNo = dsIn.head().getString("TBNo_");
            // Records in dataIn beyond the head are payment lines. Only when some are present is a
            // second set built, with ChangeAmount and PayAmount_ from the current record and APNo_
            // pointing at the new payable, and passed to importCP.
            if (!dataIn.eof()) {
                DataSet dataSet3 = new DataSet();
                dataSet3.head().copyValues(dataIn.current(), new String[]{"ChangeAmount", "PayAmount_"});
                dataSet3.head().setValue("APNo_", apNo);
                dataSet3.head().setValue("Remark_", headIn.getString("subject_"));
                dataSet3.appendDataSet(dataIn, false);
                if (!dataSet3.eof()) {
                    ServiceSign svr2 = FinanceServices.TAppTranAP.importCP.callLocal(handle, dataSet3);
                    if (svr2.isFail()) {
                        throw new WorkingException(svr2.message());
                    }
                }
            }

            // 生效应付单
            dsIn.clear();
            dsIn.head().setValue("Status_", TBStatusEnum.已生效).setValue("TBNo_", apNo).setValue("isAsync", true);
            ServiceSign svr3 = FinanceServices.TAppTranAP.update_status.callLocal(handle, dsIn);
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }

            dataSet.head().setValue("TBNo", apNo);
            // Only the first bill's number is returned, even when several bills were endorsed.
            dataSet.head().setValue("tb_number_", billOne.get(0).getTb_number_());

            //更新应付单号
            billOne.updateAll(item -> {
                item.setAp_no_(apNo);
            });
            tx.commit();
        }

        return dataSet.setState(1);
    }

    /**
     * 导入票据数据校验收票
     *
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     */
    @DataValidates({
            // Same required fields as append, except the drawer is given by name, because imported
            // rows carry names rather than customer codes.
            @DataValidate(value = "tb_number_", message = "票据编号不允许为空！"),
            @DataValidate(value = "bill_type_", message = "票据类型不允许为空！"),
            @DataValidate(value = "receive_date_", message = "收到日期不允许为空！"),
            @DataValidate(value = "drawer_name_", message = "出票人不允许为空！"),
            @DataValidate(value = "begin_date_", message = "出票日期不允许为空！"),
            @DataValidate(value = "expire_date_", message = "到期日期不允许为空！"),
            @DataValidate(value = "settle_", message = "结算方式不允许为空！"),
            @DataValidate(value = "exchange_rate_", message = "汇率不允许为空！"),
            @DataValidate(value = "amount_", message = "金额不允许为空！"),
            @DataValidate(value = "drawee_", message = "付款人银行不允许为空！")
    })
    public DataSet exportAppend(IHandle handle, DataRow headIn) throws DataValidateException {
        // 校验
        EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, headIn.getString("tb_number_"));
        // A bill that already exists stops the import rather than being updated.
        if (arBillOne.isPresent()) {
            throw new DataValidateException(String.format(Lang.as("票据编号：%s 已存在，不允许重复生成票据！"), headIn.getString("tb_number_")));
        }

        // The drawer is matched on the exact customer Name_, and its code is then written into
        // headIn as drawer_ for the insert below.
        EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, where -> {
            where.eq("Name_", headIn.getString("drawer_name_"));
        });

        // 收票背书校验
        if (headIn.hasValue("endorser_name_")) {
            // This check runs before the drawer check, so a missing endorsement amount is reported
            // first.
            if (!headIn.hasValue("endorser_amount_")) {
                throw new DataValidateException(Lang.as("请输入背书金额！"));
            }
        }

        // An unknown drawer name stops the import before anything is written.
        if (cusOne.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("出票人：%s，不存在！"), headIn.getString("drawer_name_")));
        }

        // 赋值CustomNo
        headIn.setValue("drawer_", cusOne.get().getCode_());
        // The endorser is resolved by name in the same way. A name with no matching customer
        // rejects the import rather than leaving endorser_ empty.
        if (headIn.hasValue("endorser_name_")) {
            EntityOne<CusInfoEntity> cusOne2 = EntityOne.open(handle, CusInfoEntity.class, where -> {
                where.eq("Name_", headIn.getString("endorser_name_"));
            });
            if (cusOne2.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("背书人：%s，不存在！"), headIn.getString("endorser_name_")));
            }
            // 赋值CustomNo
            headIn.setValue("endorser_", cusOne2.get().getCode_());
        }

        // 获取结算科目編號
        String settle = headIn.getString("settle_");
        String settleCode = "";
        // The settle code is derived as in append and modify.
        if (!ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(settle) && !ArBillEntity.BillTypeEnum.银行承兑汇票.name().equals(settle)) {
            settleCode = FinanceTools.getBankAccCode(handle, settle);
        }
        String accCode = settleCode;

        // 存储票据信息
        arBillOne.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_number_(headIn.getString("tb_number_"));
            // Any bill type other than 商业承兑汇票 is stored as 银行承兑汇票, so a misspelled type is
            // accepted as a bank acceptance.
            if (ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(headIn.getString("bill_type_"))) {
                item.setBill_type_(ArBillEntity.BillTypeEnum.商业承兑汇票);
            } else {
                item.setBill_type_(ArBillEntity.BillTypeEnum.银行承兑汇票);
            }
            item.setReceive_date_(headIn.getDatetime("receive_date_"));
            item.setDrawer_(headIn.getString("drawer_"));
            item.setCurrency_(cusOne.get().getCurrency_());
            item.setBegin_date_(headIn.getDatetime("begin_date_"));
            item.setExpire_date_(headIn.getDatetime("expire_date_"));
            item.setSettle_(settle);
            item.setSettle_code_(accCode);
            item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
            item.setAmount_(headIn.getDouble("amount_"));
            item.setRemark_(headIn.getString("remark_"));
            item.setSubject_(headIn.getString("subject_"));
            item.setDrawee_(headIn.getString("drawee_"));
            item.setEndorser_(headIn.getString("endorser_"));
            item.setEndorser_amount_(headIn.getDouble("endorser_amount_"));
            // Unlike append, no receivable document is created and no transaction is opened; only
            // the bill row is inserted.
            item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
            item.setBrokerage_(userList.getName(handle.getUserCode()));
        });

        // The inserted row is returned with its UID_ set in the writable copy so the importer can
        // refer to the new record.
        DataSet dataSet = arBillOne.dataSet();
        dataSet.setReadonly(false);
        dataSet.setValue("UID_", arBillOne.get().getUID_());

        return dataSet.setState(1);
    }

    /**
     * Opens the ARCashH rows for the current corp whose TBNo_ equals the given document number.
     * Callers test eof() and then read the first row.
     */
    private MysqlQuery getArcashh(IHandle handle, String arNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "ARCashH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("TBNo_", arNo);
        where.build();
        query.open();
        return query;
    }
}
