/*
 * Manages receivable payment-request documents of type RF. Each document is a header row in
 * ARCashApplyHEntity plus numbered lines in ARCashApplyBEntity, and the lines point at statement
 * lines in crbillb through CRNo_/CRIt_. Documents are created by save, createARList or createRF
 * and filled from statements by importCR. Whenever the lines change, the header Amount_ and
 * OriAmount_ are recomputed with the same currency rule. updateStatus and updateStatusAll move a
 * document between draft, effective and void after a permission check, writing the request state
 * back onto the linked statement lines. sourceRFToAR and selectSourceToAR turn effective documents
 * into receipts through TAppTranAR.save and record the receipt number in each line's ARNo_.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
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
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.ARCashApplyBEntity;
import com.sytenix.accounting.entity.ARCashApplyHEntity;
import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.ar.entity.PaidProjectEntity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance on each lookup. The two injected helpers are
 * the only instance state, and no method keeps data between calls.
 */
@Component
@Scope("prototype")
@LastModified(name = "陈晓东", date = "2024-04-02")
public class SvrARCashApply implements IService {

    /**
     * Supplies the default currency and formats amounts per currency. It is used only when the
     * customer has ordered the FrmCurrencyRate menu, and in sourceRFToAR and createRF for the
     * default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Resolves user codes to display names for the *Name columns added in search and download.
     */
    @Autowired
    private UserList userList;

    /**
     * Running the class directly passes it to ServiceSign.buildSourceCode. No method in this class
     * calls it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrARCashApply.class);
    }

    /**
     * Lists request headers of the current corporation that match the optional filters in headIn,
     * then adds customer, card and user names to each row for display.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(ARCashApplyHEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            where.eq("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ObjCode_"))
            where.eq("ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("BankName_"))
            where.like("BankName_", headIn.getString("BankName_"));
        // When ShowAllCus is off, a user sees only requests whose AppUser_ is their own code, and
        // any AppUser_ filter in the input is ignored.
        if (ShowAllCus.isOn(handle)) {
            if (headIn.hasValue("AppUser_")) {
                where.eq("AppUser_", headIn.getString("AppUser_"));
            }
        } else
            where.eq("AppUser_", handle.getUserCode());
        // The search text is added as one AND group that matches either Remark_ or ObjName_.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("Remark_", headIn.getString("SearchText_")).or()
                    .like("ObjName_", headIn.getString("SearchText_"));
        // dateTo is read only when dateFrom is present, and the two values form one inclusive
        // TBDate_ range.
        if (headIn.hasValue("dateFrom")) {
            where.between("TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        // A status at or above the ordinal of 未生效 filters on that exact value. -2 means every
        // status except 已作废, and any other negative value adds no status filter.
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if (status == -2) {
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        // Filtering on OffsetStatus_ also restricts the result to rows whose BillNo_ is empty or
        // null.
        if (headIn.hasValue("OffsetStatus_")) {
            where.eq("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            where.AND().eq("BillNo_=''").or().eq("BillNo_ is null");
        }
        // Amount_ is a "low~high" string, for example "100 ~ 500" gives between 100 and 500. A
        // value with no "~" splits into one part and adds no filter.
        if (headIn.hasValue("Amount_") && headIn.hasValue("Amount_")) {
            String[] amount = headIn.getString("Amount_").trim().split("~");
            if (amount != null && amount.length > 1) {
                where.between("Amount_", amount[0].trim(), amount[1].trim());
            }
        }
        if (headIn.hasValue("IsBE_")) {
            where.eq("IsBE_", headIn.getBoolean("IsBE_"));
        }
        SqlText sql = where.build();
        // The salesperson filter is appended after build() as a raw exists clause on CusSales at
        // Level_=1, matched on ObjCode_. Single quotes in the code are doubled so the value stays
        // inside its SQL string.
        if (headIn.hasValue("SalesCode_")) {
            sql.add("and exists(select CusCode_ from %s", "CusSales");
            sql.add("where CorpNo_='%s' and CusCode_=ObjCode_ and SalesCode_='%s' and Level_=1)",
                    handle.getCorpNo(), headIn.getString("SalesCode_").replace("'", "''"));
        }
        sql.add("order By TBNo_,TBDate_");
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.hasValue("MaxRecord_"))
            sql.setMaximum(headIn.getInt("MaxRecord_"));
        // The result set is detached from storage before the display-only columns below are
        // written into it.
        DataSet ds = EntityMany.open(handle, ARCashApplyHEntity.class, sql).dataSet()
                .disableStorage();
        // For the three corporation numbers listed here, ObjName_ is replaced with the name from
        // the customer master. The customer code is used when the customer is not found.
        boolean isCustom = "164003".equals(handle.getCorpNo()) || "214009".equals(handle.getCorpNo())
                || "214015".equals(handle.getCorpNo());
        // 客户信息缓存
        var cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // 会员卡信息缓存
        var vip = EntityQuery.findBatch(handle, VipCardEntity.class);
        // The customer and card lookups come from batch caches opened once before the loop, so
        // rows sharing a customer do not repeat a query.
        while (ds.fetch()) {
            String cusCode = ds.getString("ObjCode_");
            Optional<CusInfoEntity> c = cus.get(cusCode);
            String objName = cusCode;
            // CusSalesCode and SalesArea_ are set only when the customer exists. Otherwise
            // CusSalesName below is resolved from an empty code.
            if (c.isPresent()) {
                objName = c.get().getName_();
                ds.setValue("CusSalesCode", c.get().getSalesCode_());
                ds.setValue("SalesArea_", c.get().getSalesArea_());
            }
            if (isCustom)
                ds.setValue("ObjName_", objName);
            ds.setValue("CardName_", vip.getOrDefault(VipCardEntity::getName_, ds.getString("CardNo_")));
            ds.setValue("CusSalesName", userList.getName(ds.getString("CusSalesCode")));
            ds.setValue("SalesName", userList.getName(ds.getString("SalesCode_")));
            ds.setValue("AppName", userList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", userList.getName(ds.getString("UpdateUser_")));
        }
        // State 1 marks success for the caller. Every path that reaches this line sets it.
        return ds.setState(1);
    }

    /**
     * Returns one request with its lines as records and its header copied into the dataset head,
     * plus resolved names and each line's statement due date.
     */
    public DataSet download(IHandle handle, DataRow headIn)
            throws DataValidateException, DataQueryException {
        String tbNo = headIn.getString("TBNo_");
        DataSet dsB = new DataSet();
        // A missing request number raises DataQueryException before any line is read.
        EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        dsB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo).dataSet().disableStorage();
        dsB.head().copyValues(entityH.dataSet().current());

        DataRow head = dsB.head();
        // AccName_ is blanked first so the head always has the column, and it is filled only when
        // AccCode_ has a value.
        dsB.head().setValue("AccName_", "");
        if (head.hasValue("AccCode_")) {
            String accName = FinanceTools.GetAccName(new Handle(handle.getSession()), head.getString("AccCode_"));
            dsB.head().setValue("AccName_", accName);
        }
        // 现金流量信息缓存
        var cash = EntityQuery.findBatch(handle, CashFlowEntity.class);
        // CashName_ is looked up through the cash-flow batch by the header's CashCode_.
        dsB.head().setValue("CashName_", cash.getOrDefault(CashFlowEntity::getName_, head.getString("CashCode_")));
        dsB.head().setValue("SellsName_", userList.getName(head.getString("SalesCode_")));
        dsB.head().setValue("AppName", userList.getName(head.getString("AppUser_")));
        dsB.head().setValue("UpdateName", userList.getName(head.getString("UpdateUser_")));

        boolean isCustom = "164003".equals(handle.getCorpNo()) || "214009".equals(handle.getCorpNo())
                || "214015".equals(handle.getCorpNo());
        // The same three corporations as in search get ObjName_ refreshed from the customer
        // master.
        if (isCustom) {
            var cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
            String cusCode = head.getString("ObjCode_");
            dsB.head().setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
        }
        // 会员卡信息缓存
        var vip = EntityQuery.findBatch(handle, VipCardEntity.class);
        dsB.head().setValue("CardName_", vip.getOrDefault(VipCardEntity::getName_, head.getString("CardNo_")));

        //到期日
        List<String> list = dsB.records().stream().map(item -> item.getString("CRNo_")).toList();
        if (!Utils.isEmpty(list)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select TBNo_,DueDate_ from %s", "crbillh");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.in("TBNo_", list);
            where.build();
            query.openReadonly();

            // first() rewinds the dataset so fetch visits every line. Lines whose CRNo_ matches no
            // statement header keep no DueDate_.
            dsB.first();
            while (dsB.fetch()) {
                if (query.locate("TBNo_", dsB.getString("CRNo_"))) {
                    dsB.setValue("DueDate_", query.getDatetime("DueDate_"));
                }
            }
        }
        return dsB.setState(1);
    }

    /**
     * Removes the line numbered It_ from a request, renumbers the remaining lines and rewrites the
     * header totals from them.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class,
                where -> {
                    where.eq("TBNo_", tbNo);
                });

        entityB.deleteIf(item -> item.getIt_() == it);
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        // The total is summed from the lines left after the delete. An empty request therefore
        // gets a total of 0.
        double totalAmount = entityB.stream().mapToDouble(ARCashApplyBEntity::getAmount_).sum();
        ARCashApplyHEntity item = entityH.get();

        // Without the FrmCurrencyRate menu both amounts equal the plain total. With it, Amount_ is
        // formatted in the document currency and OriAmount_ is the total times ExRate_ in the
        // default currency, for example 100 at rate 7.1 gives 710.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            item.setAmount_(totalAmount);
            item.setOriAmount_(totalAmount);
        } else {
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), totalAmount));
            item.setOriAmount_(currencyRate.formatAmount(handle,
                    currencyRate.getDefaultCurrency(handle), totalAmount * item.getExRate_()));
        }
        item.post();
        return new DataSet().setState(1);
    }

    /**
     * Creates or updates one request and all its supplied lines inside one transaction, then
     * returns the lines with the stored header in the head.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException,
            DataValidateException, SupNotFindException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // An input already flagged Final_ is refused before any number is generated or any row
            // is read.
            if (headIn.getBoolean("Final_"))
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
            String tbNo = headIn.getString("TBNo_");
            // An empty TBNo_ means a new request, and BuildTBNo issues a fresh RF number for it.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.RF);

            EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo);
            EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);

            ARCashApplyHEntity h = entityH.get();
            // An existing header takes incoming values only for the columns its stored record
            // already has. Fields absent from headIn are kept from the stored row.
            if (entityH.isPresent()) {
                // A stored header that is already final cannot be edited, whatever the input says.
                if (entityH.get().getFinal_())
                    throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
                // The merge starts from a copy of the stored row so that columns absent from
                // headIn keep their stored values.
                DataRow row = new DataRow();
                row.copyValues(entityH.dataSet().current());
                for (var field : entityH.dataSet().current().fields()) {
                    if (headIn.fields().exists(field.code()))
                        row.setValue(field.code(), headIn.getValue(field.code()));
                }
                h = row.asEntity(ARCashApplyHEntity.class);
            } else {
                // Only a new header reads its fields from headIn. Status_ starts as 未生效 and Final_
                // as false, so a request always begins as an editable draft.
                h = new ARCashApplyHEntity();
                h.setSubject_(headIn.getString("Subject_"));
                String cardNo = headIn.getString("CardNo_");
                String objCode = headIn.getString("ObjCode_");
                // A card number is checked against the customer only when one is given.
                // validateCusVip then also requires a non-empty customer code.
                if (!"".equals(cardNo)) {
                    // 验证客户与会员卡是否匹配
                    validateCusVip(handle, objCode, cardNo);
                    h.setCardNo_(cardNo);
                }
                h.setIsBE_(headIn.getBoolean("IsBE_"));
                // TBDate_ and DueDate_ default to today when not supplied.
                h.setTBDate_(headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
                h.setDueDate_(headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());
                h.setObjCode_(headIn.getString("ObjCode_"));
                h.setObjName_(headIn.getString("ObjName_"));
                h.setRemark_(headIn.getString("Remark_"));
                h.setSalesCode_(headIn.getString("SalesCode_"));
                h.setCurrency_(headIn.getString("Currency_"));
                h.setAmount_(headIn.getDouble("Amount_"));
                h.setOriAmount_(headIn.getDouble("OriAmount_"));
                h.setExRate_(headIn.getDouble("ExRate_"));
                h.setObjType_(0);
                h.setStatus_(TBStatusEnum.未生效);
                h.setFinal_(false);
                h.setTB_(TBType.RF.name());
                h.setTBNo_(tbNo);
            }

            // More than 500 lines is refused. The check runs before any line or the header is
            // written.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            double totalAmount = 0;

            // Stored lines are indexed by It_. An input row whose It_ matches a stored line
            // overwrites that line, and any other input row becomes a new line.
            LinkedHashMap<Integer, ARCashApplyBEntity> itMap = entityB.map(ARCashApplyBEntity::getIt_);
            dataIn.first();
            while (dataIn.fetch()) {

                ARCashApplyBEntity item = null;
                if (itMap.containsKey(dataIn.getInt("It_"))) {
                    item = itMap.get(dataIn.getInt("It_"));
                } else {
                    item = entityB.newEntity();
                }

                item.setSubject_(dataIn.current().getString("Subject_"));
                item.setCRNo_(dataIn.current().getString("CRNo_"));
                item.setCRIt_(dataIn.current().getInt("CRIt_"));
                item.setSrcNo_(dataIn.current().getString("SrcNo_"));
                item.setBankAccount_(dataIn.current().getString("BankAccount_"));
                item.setBankNo_(dataIn.current().getString("BankNo_"));
                item.setBankName_(dataIn.current().getString("BankName_"));
                item.setARNo_(dataIn.current().getString("ARNo_"));
                item.setARStatus_(dataIn.current().getEnum("ARStatus_", ARCashApplyBEntity.ARApplyStatusEnum.class));
                item.setFinal_(dataIn.current().getBoolean("Final_"));
                item.setTBNo_(tbNo);
                // It_ is set to the input row position, so the order of the input rows decides
                // line numbering, whatever It_ the row carried.
                item.setIt_(dataIn.recNo());
                // A row without Amount_ is saved with 0, and that 0 is also what enters the total.
                item.setAmount_(dataIn.current().hasValue("Amount_") ? dataIn.getDouble("Amount_") : 0.0);
                totalAmount += item.getAmount_();
                entityB.post(item);
            }

            // The header totals are taken only from the rows in this input, using the same
            // currency rule as deleteBody.
            if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                h.setAmount_(totalAmount);
                h.setOriAmount_(totalAmount);
            } else {
                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), totalAmount));
                h.setOriAmount_(currencyRate.formatAmount(handle,
                        currencyRate.getDefaultCurrency(handle), totalAmount * h.getExRate_()));
            }
            entityH.post(h);
            // The returned dataset carries the posted lines, with the stored header copied into
            // its head so the caller receives the generated TBNo_.
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.dataSet().current());
            // Commit happens only after the header and all lines are posted. Any exception before
            // this line closes the transaction without committing.
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Requires both codes to be non-empty, the customer to exist, and the card to exist with
     * CusCode_ equal to the given customer. Any failure stops with DataValidateException.
     */
    private void validateCusVip(IHandle handle, String cusCode, String cardNo)
            throws DataValidateException {
        // 验证客户代码
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"), "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), "".equals(cardNo));
        Optional<CusInfoEntity> cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
        DataValidateException.stopRun(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"), cus.isEmpty());
        // 验证会员卡号
        Optional<VipCardEntity> vip = EntityQuery.findOne(handle, VipCardEntity.class, cardNo);
        boolean equals = vip.isPresent() && cusCode.equals(vip.get().getCusCode_());
        DataValidateException.stopRun(
                String.format(Lang.as("当前客户代码【%s】与会员卡号【%s】不匹配，收款单无法保存！"), cusCode, cardNo),
                !equals);
    }

    /**
     * Appends statement lines from crbillb to an existing request, skipping those already present,
     * then renumbers the lines and rewrites the header totals. It opens no transaction of its own.
     */
    @DataValidate(value = "TBNo_", message = "请款单号不允许为空！")
    public DataSet importCR(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo);
        ARCashApplyHEntity h = entityH.get();
        EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);

        // Input rows carry a statement number in TBNo_ and a statement line in It_. The statement
        // numbers are gathered to load every candidate crbillb line at once.
        String crNos = dataIn.records().stream().map(dr -> String.format("'%s'", dr.getString("TBNo_")))
                .collect(Collectors.joining(","));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_,Subject_,BankAccount_,BankNo_,BankName_,Remark_,");
        cdsTmp.add("BillAmount_ from %s", "crbillb");
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())
                .in("TBNo_", crNos)
                .build();
        cdsTmp.openReadonly();

        // 将选中行的子表数据导入到当前对象表中
        while (dataIn.fetch()) {
            // An input row whose statement number and line are not found in the loaded lines is
            // skipped.
            if (!cdsTmp.locate("TBNo_;It_", dataIn.getString("TBNo_"), dataIn.getString("It_")))
                continue;
            // A statement line counts as already imported when some request line has the same
            // SrcNo_ and a CRIt_ equal to the statement's It_. Such rows are not added again.
            boolean isPresent = entityB.stream()
                    .filter(b -> cdsTmp.getString("SrcNo_").equals(b.getSrcNo_())
                            && cdsTmp.getInt("It_") == b.getCRIt_())
                    .findAny().isPresent();
            if (!isPresent) {
                int it = entityB.stream().mapToInt(ARCashApplyBEntity::getIt_).max().orElse(0) + 1;
                ARCashApplyBEntity b = entityB.newEntity();
                b.setTBNo_(tbNo);
                b.setIt_(it);
                b.setSubject_(cdsTmp.getString("Subject_"));
                b.setSrcTB_(cdsTmp.getString("SrcTB_"));
                b.setSrcNo_(cdsTmp.getString("SrcNo_"));
                b.setBankAccount_(cdsTmp.getString("BankAccount_"));
                b.setBankNo_(cdsTmp.getString("BankNo_"));
                b.setBankName_(cdsTmp.getString("BankName_"));
                // A supplied Amount_ wins. Otherwise the amount is what is still open on the
                // statement line, for example Amount_ 1000 less BillAmount_ 300 gives 700.
                if (dataIn.current().hasValue("Amount_")) {
                    b.setAmount_(dataIn.getDouble("Amount_"));
                } else {
                    b.setAmount_(cdsTmp.getDouble("Amount_") - cdsTmp.getDouble("BillAmount_"));
                }
                b.setCRNo_(cdsTmp.getString("TBNo_"));
                b.setCRIt_(cdsTmp.getInt("It_"));
                entityB.post(b);
            }
        }

        // Lines are renumbered to their record positions before totals are computed, as in
        // deleteBody.
        entityB.updateAll(item -> {
            item.setIt_(item.findRecNo());
        });

        // The header total covers all lines, old and newly imported, and is rewritten with the
        // shared currency rule.
        double sum = entityB.stream().mapToDouble(b -> b.getAmount_()).sum();
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            h.setAmount_(sum);
            h.setOriAmount_(sum);
        } else {
            h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), sum));
            h.setOriAmount_(currencyRate.formatAmount(handle,
                    currencyRate.getDefaultCurrency(handle), sum * h.getExRate_()));
        }
        entityH.post(h);

        return new DataSet().setState(1);
    }

    @DataValidate(value = "TBNo_", message = "请款单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);

        /*
         * 根据权限设置, 分别判断是否具有撤销, 作废, 和确认的权限
         */
        verifyPassport(handle, status);
        // Each helper returns true or throws, so the commit runs only when the status change fully
        // succeeded.
        boolean result = false;
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<ARCashApplyHEntity> entityH =
                    EntityOne.open(handle, ARCashApplyHEntity.class, tbNo)
                            .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<ARCashApplyBEntity> entityB =
                    EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
            // Only 未生效, 已生效 and 已作废 are handled. Any other target raises WorkingException naming
            // its ordinal.
            switch (status) {
                case 未生效:
                    result = updateStatus0(handle, entityH, entityB, tbNo);
                    break;
                case 已生效:
                    result = updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                case 已作废:
                    result = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，") + "NewStatus = " + status.ordinal());
            }
            if (result)
                tx.commit();
            return new DataSet().setState(1);
        }

    }

    /*
     * 根据权限设置, 分别判断是否具有撤销, 作废, 和确认的权限
     */
    private void verifyPassport(IHandle handle, TBStatusEnum status) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        switch (status) {
            case 未生效:
                permission = ps.isCancel();
                msg = Lang.as("撤销");
                break;
            case 已生效:
                permission = ps.isFinish();
                msg = Lang.as("生效");
                break;
            case 已作废:
                permission = ps.isRecycle();
                msg = Lang.as("作废");
                break;
            default:
                break;
        }
        DataValidateException.stopRun(String.format(Lang.as("您没有请款单的%s权限，不允许%s！"), msg, msg),
                !permission);
    }

    /**
     * Cancels an effective request back to draft. Statement lines still marked 已请款 return to 待冲账
     * with ARNo_ cleared, every line's Final_ becomes false, and the action is logged.
     */
    private boolean updateStatus0(IHandle handle, EntityOne<ARCashApplyHEntity> entityH,
            EntityMany<ARCashApplyBEntity> entityB, String tbNo) throws WorkingException {
        ARCashApplyHEntity caH = entityH.get();
        // Cancelling is refused for a request that is already draft or voided. The void message
        // cites the last update date and user.
        if (caH.getStatus_() == TBStatusEnum.未生效)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));

        if (caH.getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), caH.getUpdateDate_(),
                    caH.getUpdateUser_()));

        DataSet dsB = entityB.dataSet().setReadonly(false);
        MysqlQuery ds = new MysqlQuery(handle);
        while (dsB.fetch()) {
            // A line that already points at a receipt through ARNo_ blocks the cancel, and the
            // receipt has to be removed first.
            if (!Utils.isEmpty(dsB.getString("ARNo_"))) {
                throw new WorkingException(String.format(Lang.as("单序 %s 已抬转付款单 %s，不允许撤销！"), dsB.getInt("It_"),
                        dsB.getString("ARNo_")));
            }

            // Only a statement line still in 已请款 is reset, so lines whose state has since moved on
            // are left untouched.
            ds.clear();
            ds.add("select * from %s", "crbillb");
            ds.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dsB.getString("CRNo_"))
                    .eq("It_", dsB.getInt("CRIt_"))
                    .eq("ARStatus_", CRBillBEntity.ARStatusEnum.已请款.ordinal())
                    .build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
                ds.setValue("ARNo_", "");
                ds.post();
            }
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
        }
        // The header is switched back only after every line has been processed, so a refusal
        // partway leaves the header effective once the uncommitted transaction closes.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });
        // 撤销成功日志记录
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的请款单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Confirms a draft request: each linked statement line is checked and marked 已请款 with this
     * request number, every line and the header become final, and the action is logged.
     */
    private boolean updateStatus1(IHandle handle, EntityOne<ARCashApplyHEntity> entityH,
            EntityMany<ARCashApplyBEntity> entityB, String tbNo)
            throws UserNotFindException, DataException {
        ARCashApplyHEntity caH = entityH.get();
        // Confirmation is refused if the document is already effective, already final or voided,
        // and refused for an empty body.
        if (caH.getStatus_() == TBStatusEnum.已生效 || caH.getFinal_())
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (caH.getStatus_() == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("已作废的单据不允许确认！"));

        if (entityB.isEmpty())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        // Groups source numbers by statement number for FinanceTools.checkCRBillState. For
        // example, lines (CR1,S1), (CR1,S2) and (CR2,S3) give {CR1:[S1,S2], CR2:[S3]}, and lines
        // missing either value are left out.
        Map<String, List<String>> map = entityB.stream()
                .filter(t -> Utils.isNotEmpty(t.getCRNo_()) && Utils.isNotEmpty(t.getSrcNo_()))
                .collect(Collectors.groupingBy(t -> t.getCRNo_(),
                        Collectors.mapping(t -> t.getSrcNo_(), Collectors.toList())));
        FinanceTools.checkCRBillState(handle, map);

        DataSet dsB = entityB.dataSet().setReadonly(false);
        MysqlQuery ds = new MysqlQuery(handle);

        // 回写对账单明细的请款状态
        while (dsB.fetch()) {
            ds.clear();
            ds.add("select * from %s", "crbillb");
            ds.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dsB.getString("CRNo_"))
                    .eq("It_", dsB.getInt("CRIt_"))
                    .build();
            ds.open();
            // A line whose statement line is not found is still finalized, with nothing written
            // back to crbillb.
            if (!ds.eof()) {
                // Statement lines already offset, manually (已冲账) or automatically (自动冲账), cannot
                // be requested, and one already 已请款 cannot be requested twice. Either case aborts
                // the whole confirm.
                if (ds.getEnum("ARStatus_",
                        CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已冲账
                        || ds.getEnum("ARStatus_",
                                CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.自动冲账) {
                    throw new DataValidateException(String.format(Lang.as("对账单 %s-%s 已冲账，不允许进行申请操作！"),
                            dsB.getString("CRNo_"), dsB.getInt("CRIt_")));
                }
                // 已请款的对账单明细不允许重复申请
                if (ds.getEnum("ARStatus_",
                        CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已请款) {
                    throw new DataValidateException(String.format(Lang.as("对账单 %s-%s 已请款，不允许重复申请！"),
                            dsB.getString("CRNo_"), dsB.getInt("CRIt_")));
                }
                ds.edit();
                // Writing 已请款 and this request number onto the statement line is what later blocks
                // the line from a second request. updateStatus0 undoes it.
                ds.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.已请款);
                ds.setValue("ARNo_", dsB.getString("TBNo_"));
                ds.post();
            }
            dsB.edit();
            dsB.setValue("Final_", true);
            dsB.post();
        }
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        // 确认成功日志记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的请款单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Voids a draft request by updating only the header. Lines and statement lines are left as
     * they are, so a document must be cancelled before it can be voided.
     */
    private boolean updateStatus3(IHandle handle, EntityOne<ARCashApplyHEntity> entityH,
            EntityMany<ARCashApplyBEntity> entityB, String tbNo) throws WorkingException {
        ARCashApplyHEntity caH = entityH.get();
        if (caH.getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));

        if (caH.getFinal_())
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        // 作废成功日志记录
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的请款单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Refuses when any effective request has a line whose SrcNo_ equals the given source number.
     * The message names the first matching request and line.
     */
    public DataSet verifyTB(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_ from %s h", "arcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "arcash_applyb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.SrcNo_", headIn.getString("SrcNo_"))
                .eq("h.Status_", TBStatusEnum.已生效)
                .build();
        query.openReadonly();
        if (!query.eof()) {
            throw new WorkingException(
                    String.format(Lang.as("单据 %s 已请款，如需撤销，请先撤销并删除请款单%s-%s"),
                            headIn.getString("SrcNo_"), query.getString("TBNo_"), query.getInt("It_")));
        }
        return new DataSet().setState(1);
    }

    @DataValidate(value = "TBNo_", message = "请款单号不允许为空！")
    public DataSet sourceRFToAR(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, CusNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        String bankName = headIn.getString("BankName_");
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ARCashApplyHEntity> entityH = EntityMany.open(handle, ARCashApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
            // If any line already carries an ARNo_, the request has been converted and a second
            // receipt is refused.
            boolean anyMatch = entityB.stream().anyMatch(item -> !Utils.isEmpty(item.getARNo_()));
            if (anyMatch) {
                throw new WorkingException(String.format(
                        Lang.as("单据 %s 已抬转收款单 %s, 不允许重复抬转！"), tbNo, entityB.get(0).getARNo_()));
            }

            ARCashApplyHEntity h = entityH.get(0);
            // Only an effective request is turned into a receipt, as the page offers it.
            if (h.getStatus_() != TBStatusEnum.已生效)
                throw new WorkingException(String.format(Lang.as("单据 %s 不是已生效状态, 请重新进入单据！"), tbNo));
            String cusCode = h.getObjCode_();

            DataSet dsAR = new DataSet();
            DataRow head = dsAR.head();
            // The receipt head starts as a non-final draft with SalesMode_ 0 and IsBE_ false. Both
            // are set before the customer check so retail customers can override IsBE_.
            head.setValue("Final_", 0);

            CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            head.setValue("SalesMode_", 0);
            head.setValue("IsBE_", false);

            // A retail-mode customer carries the request's card number onto the receipt and gets
            // IsBE_ true.
            if (cusInfo.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
                String cardNo = h.getCardNo_();
                head.setValue("CardNo_", cardNo);
                head.setValue("IsBE_", true);
            }

            head.setValue("ObjCode_", cusCode);
            head.setValue("ObjName_", cusInfo.getName_());
            // With the FrmCurrencyRate menu the receipt uses the customer's currency, otherwise
            // the default one. ExRate_ is that currency's NewRate_, or 1.0 when the currency has
            // no record.
            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                head.setValue("Currency_", cusInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }

            head.setValue("ExRate_", EntityQuery
                    .findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(e -> e.getNewRate_()).orElse(1.0));
            head.setValue("SalesCode_", handle.getUserCode());
            head.setValue("BankName_", bankName);

            head.setValue("Offset_", true);
            head.setValue("TBDate_", new FastDate());
            head.setValue("DueDate_", new FastDate());
            head.setValue("OffsetStatus_", true);

            // These columns are copied from each request line into the receipt line. RFNo_ and
            // RFIt_ below link each receipt line back to its request line.
            String[] files = { "Subject_", "CRNo_", "CRIt_", "SrcTB_", "SrcNo_", "BankAccount_", "BankNo_", "BankName_",
                    "BankTradeNo_" };
            SqlQuery dsB = entityB.dataSet();
            double amount = 0;
            while (dsB.fetch()) {
                dsAR.append();
                dsAR.copyRecord(dsB.current(), files);
                // A line with a source number goes into BillAmount_ and into the summed head
                // amount. A line without one keeps its amount as the receipt line's own Amount_
                // and adds nothing to the head.
                if (dsB.current().hasValue("SrcNo_")) {
                    dsAR.setValue("BillAmount_", dsB.getDouble("Amount_"));
                    amount += dsB.getDouble("Amount_");
                } else {
                    dsAR.setValue("Amount_", dsB.getDouble("Amount_"));
                }
                dsAR.setValue("RFNo_", dsB.getValue("TBNo_"));
                dsAR.setValue("RFIt_", dsB.getValue("It_"));
            }
            // The sourced total is rounded with Utils.roundTo before it becomes the head Amount_
            // and OriAmount_.
            amount = Utils.roundTo(amount, -2);
            head.setValue("Amount_", amount);
            head.setValue("Subject_", h.getSubject_());
            head.setValue("OriAmount_", amount);
            // A non-zero sourced total adds a summary line at position 0 with that amount and the
            // request subject, so the line numbering below puts it first.
            if (amount != 0) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Amount_", amount);
                dataRow.setValue("Subject_", h.getSubject_());
                dsAR.records().add(0, dataRow);
            }
            // Lines are numbered 1..n after the optional summary line is inserted.
            dsAR.first();
            while (dsAR.fetch()) {
                dsAR.setValue("It_", dsAR.recNo());
            }

            // A failed save returns state 0 with the service message. The transaction closes
            // without commit, so no ARNo_ is written.
            ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(handle, dsAR);
            if (svr.isFail())
                return new DataSet().setMessage(svr.message()).setState(0);
            DataSet dataOut = svr.dataOut();
            String arNo = dataOut.head().getString("TBNo_");
            entityB.updateAll(item -> item.setARNo_(arNo));
            tx.commit();
            return svr.dataOut();
        }
    }

    @DataValidate(value = "CusCode_", message = "客户编码不允许为空！")
    public DataSet searchRFCanToAR(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("CusCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.* from %s h", "arcash_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");

        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.ObjCode_", cusCode);
        where.eq("h.Status_", TBStatusEnum.已生效).eq("h.Final_", true);
        // TBDate_To bounds the request date from above and includes the given day.
        if (headIn.hasValue("TBDate_To")) {
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("SrcNo_", headIn.getString("SrcNo_"));
        }
        if (headIn.hasValue("CRNo_")) {
            where.like("b.CRNo_", headIn.getString("CRNo_"), SqlWhere.LinkOptionEnum.All);
        }
        // The trimmed search text is added as one AND group matching subject, request number,
        // source number or statement number.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("b.Subject_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.CRNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The line-state condition is appended after build() as raw SQL, so it always applies on
        // top of the optional filters.
        query.add("and b.ARStatus_=%d and (b.ARNo_='' or b.ARNo_ is null)",
                ARCashApplyBEntity.ARApplyStatusEnum.待收款.ordinal());
        query.openReadonly();

        return query.setState(1);
    }

    /**
     * Saves a receipt built by the caller and then stamps its number on the request lines it came
     * from. Both steps run in one transaction, and elseThrow aborts it when the save fails.
     */
    public DataSet selectSourceToAR(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataOut = FinanceServices.TAppTranAR.save.callLocal(handle, dataIn).elseThrow();
            // Each returned receipt row identifies its source request line through RFNo_ and
            // RFIt_, and that line receives the row's TBNo_ as ARNo_.
            for (DataRow row : dataOut) {
                EntityOne.open(handle, ARCashApplyBEntity.class, row.getString("RFNo_"),
                        row.getString("RFIt_")).update(item -> {
                            item.setARNo_(row.getString("TBNo_"));
                        });
            }
            tx.commit();
            return dataOut;
        }
    }

    /**
     * Creates draft requests from selected statement lines, one request per customer, and returns
     * the new request numbers.
     */
    public DataSet createARList(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String subject = dataIn.head().getString("Subject_");
            // Sorting by CusCode_ makes each customer's rows consecutive. The loop relies on this
            // to open a new request only when the customer changes.
            dataIn.setSort(new String[]{"CusCode_"});
            dataIn.first();
            String lastCusCode = "";
            FastDate today = new FastDate();
            int it = 1;
            String tbNo = "";
            // All statement numbers from the input are loaded from crbillb in one query, and rows
            // are then matched by number and line.
            List<String> crNos = dataIn.records().stream().map(m -> m.getString("TBNo_")).toList();

            MysqlQuery cdsTmp = null;
            if (!Utils.isEmpty(crNos)) {
                cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_,Subject_,BankAccount_,BankNo_,BankName_,Remark_");
                cdsTmp.add("from %s", "crbillb");
                cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", crNos).build();
                cdsTmp.openReadonly();
            }

            // Without statement numbers or matching lines, a message is returned without state 1
            // and nothing is created.
            if (cdsTmp == null || cdsTmp.eof())
                return new DataSet().setMessage(Lang.as("找不到相应的对账单明细！"));

            var cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
            DataSet dataSet = new DataSet();
            EntityOne<ARCashApplyHEntity> entityH = null;
            double oriAmount = 0;
            while (dataIn.fetch()) {
                String cusCode = dataIn.getString("CusCode_"), crNo = dataIn.getString("TBNo_"), crIt = dataIn.getString("It_");
                if (cdsTmp.locate("TBNo_;It_", crNo, crIt)) {
                    String subjectB = cdsTmp.getString("Subject_"),
                            srcTB = cdsTmp.getString("SrcTB_"),
                            srcNo = cdsTmp.getString("SrcNo_"),
                            bankAccount = cdsTmp.getString("BankAccount_"),
                            bankNo = cdsTmp.getString("BankNo_"),
                            bankName = cdsTmp.getString("BankName_");
                    double amount = cdsTmp.getDouble("Amount_");

                    // A change of customer, or the first matched row, first closes the previous
                    // request by writing its totals, then opens a new RF number for the new
                    // customer.
                    if (Utils.isEmpty(lastCusCode) || !lastCusCode.equals(cusCode)) {
                        // 汇总上一张单据
                        if (entityH != null) {
                            ARCashApplyHEntity h = entityH.get();
                            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), oriAmount));
                                h.setOriAmount_(currencyRate.formatAmount(handle,
                                        currencyRate.getDefaultCurrency(handle), oriAmount * h.getExRate_()));
                            } else {
                                h.setAmount_(oriAmount);
                                h.setOriAmount_(oriAmount);
                            }
                            h.post();
                        }

                        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                        String currency = currencyRate.getDefaultCurrency(handle);

                        tbNo = BuildTBNo.CreateOfTB(handle, TBType.RF);
                        String tbNo1 = tbNo;
                        // isPresentThrow refuses a generated number that already exists.
                        // orElseInsert then creates the header as a draft in the default currency
                        // with rate 1.0 and zero amounts.
                        entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo).isPresentThrow(
                                () -> new WorkingException(String.format(Lang.as("请款单 %s 已存在！"), tbNo1)));
                        entityH.orElseInsert(item -> {
                            item.setTB_(TBType.RF.name());
                            item.setTBDate_(today);
                            item.setTBNo_(tbNo1);
                            item.setSubject_(subject);
                            item.setIsBE_(false);
                            item.setDueDate_(today);
                            item.setObjCode_(cusCode);
                            item.setObjName_(cusName);
                            item.setRemark_("");
                            item.setSalesCode_(handle.getUserCode());
                            item.setCurrency_(currency);
                            item.setAmount_(0.0);
                            item.setOriAmount_(0.0);
                            item.setExRate_(1.0);
                            item.setObjType_(0);
                            item.setStatus_(TBStatusEnum.未生效);
                            item.setFinal_(false);
                        });
                        // The line counter and the running total restart for each new request.
                        it = 1;
                        oriAmount = 0;
                    }

                    String tbNo1 = tbNo;
                    int it1 = it;
                    // it++ hands out the current number and advances the counter. it1 and tbNo1
                    // hold copies because the lambdas need effectively final values.
                    var entityB = EntityOne.open(handle, ARCashApplyBEntity.class, tbNo1, String.valueOf(it++))
                            .isPresentThrow(() -> new WorkingException(String.format(
                                    Lang.as("请款单明细 %s-%s 已存在！"), tbNo1, it1)));
                    entityB.orElseInsert(item -> {
                        item.setTBNo_(tbNo1);
                        item.setIt_(it1);
                        item.setSubject_(subjectB);
                        item.setSrcTB_(srcTB);
                        item.setSrcNo_(srcNo);
                        item.setBankAccount_(bankAccount);
                        item.setBankNo_(bankNo);
                        item.setBankName_(bankName);
                        item.setAmount_(amount);
                        item.setCRNo_(crNo);
                        item.setCRIt_(Integer.valueOf(crIt));
                    });
                    // The running total adds the statement line's full Amount_, not the remaining
                    // open amount used by importCR.
                    oriAmount += entityB.get().getAmount_();
                    lastCusCode = cusCode;
                }
                // The output lists each request number once, whatever the number of lines it
                // received.
                if (!dataSet.locate("TBNo_", tbNo)) {
                    dataSet.append();
                    dataSet.setValue("TBNo_", tbNo);
                }
            }

            // 汇总上一张单据
            if (entityH != null) {
                ARCashApplyHEntity h = entityH.get();
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), oriAmount));
                    h.setOriAmount_(currencyRate.formatAmount(handle,
                            currencyRate.getDefaultCurrency(handle), oriAmount * h.getExRate_()));
                } else {
                    h.setAmount_(oriAmount);
                    h.setOriAmount_(oriAmount);
                }
                h.post();
            }

            tx.commit();
            return dataSet.setState(1);
        }
    }

    /**
     * Applies one status, read from the head field status, to every listed request in a single
     * transaction. Any failure aborts the whole batch, because the commit comes only after the
     * loop.
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws DataException {
        DataValidateException.stopRun(Lang.as("没有可生效的请款单！"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            TBStatusEnum status = dataIn.head().getEnum("status", TBStatusEnum.class);
            // The permission is checked once for the whole batch, before any request is opened.
            verifyPassport(handle, status);
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 检查对象单据号码是否存在
                EntityOne<ARCashApplyHEntity> entityH =
                        EntityOne.open(handle, ARCashApplyHEntity.class, tbNo)
                                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                EntityMany<ARCashApplyBEntity> entityB =
                        EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
                // Only cancel and confirm are supported here. Void, or any other status, is
                // refused at the first request.
                switch (status) {
                    // 撤销为草稿状态
                    case 未生效:
                        updateStatus0(handle, entityH, entityB, tbNo);
                        break;
                    // 确认为生效状态
                    case 已生效:
                        updateStatus1(handle, entityH, entityB, tbNo);
                        break;
                    default:
                        throw new DataValidateException(
                                String.format(Lang.as("不支持的单据类型 %s！"), status.ordinal()));
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet createRF(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException,
            SupNotFindException, WorkingException, CusNotFindException {
        DataRow headIn = dataIn.head();

        String cusCode = headIn.getString("CusCode_");

        DataSet saveDataIn = new DataSet();
        DataRow saveHeadIn = saveDataIn.head();
        saveHeadIn.setValue("ObjCode_", cusCode);

        CusInfoEntity cusInfoEntity = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode));
        saveHeadIn.setValue("ObjName_", cusInfoEntity.getShortName_());

        // Retail-mode customers must supply a card number, which is later checked against the
        // customer by save.
        if (cusInfoEntity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
            DataValidateException.stopRun(Lang.as("零售客户的会员卡号不允许为空！"), !headIn.hasValue("CardNo_"));
            saveHeadIn.setValue("CardNo_", headIn.getString("CardNo_"));
        }

        // The subject comes from the paid project flagged both EnableAR_ and IsDefault_. The
        // header has no subject when none is found.
        var open = EntityOne.open(handle, PaidProjectEntity.class, where -> {
            where.eq("EnableAR_", true).eq("IsDefault_", true);
        });

        if (open.isPresent()) {
            saveHeadIn.setValue("Subject_", open.get().getName_());
        }
        saveHeadIn.setValue("SalesCode_", handle.getUserCode());
        saveHeadIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        var ch = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(handle));
        // ExRate_ is the default currency's NewRate_, or 1 when that currency has no record.
        saveHeadIn.setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1D));

        try (Transaction tx = new Transaction(handle)) {
            // 查询对账单
            var bean = Application.getBean(TAppTranAR.class);
            // Statement lines are selected up to now for this customer with isARApply set. Retail
            // customers also filter by IsBE_ and card number.
            DataRow selectCRHeadIn = DataRow.of("CusCode_", cusCode, "TBDate_To", new Datetime(), "isARApply", true);
            if (cusInfoEntity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
                selectCRHeadIn
                        .setValue("IsBE_", true)
                        .setValue("CardNo_", headIn.getString("CardNo_"));
            }
            DataSet crDataSet = bean.selectCR(handle, selectCRHeadIn);
            // With no statement lines to request, the call fails before any request number is
            // generated.
            if (crDataSet.eof()) {
                throw new DataValidateException(Lang.as("没有需要请款的单据"));
            }

            // 保存请款单
            String tbNo = this.save(handle, saveDataIn).head().getString("TBNo_");

            // 导入对账单
            DataSet importDataIn = new DataSet();
            importDataIn.head().setValue("TBNo_", tbNo);
            crDataSet.first();
            while (crDataSet.fetch()) {
                // Each selected statement line becomes an import row of statement number and line,
                // the shape importCR expects.
                importDataIn.append()
                        .setValue("TBNo_", crDataSet.getString("TBNo_"))
                        .setValue("It_", crDataSet.getInt("It_"));
            }
            this.importCR(handle, importDataIn);

            tx.commit();

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);

            // Only the new request number is returned to the caller.
            return dataOut.setOk();
        }
    }
}
