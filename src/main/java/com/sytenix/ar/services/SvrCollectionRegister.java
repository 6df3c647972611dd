/*
 * Manages register rows in t_fast_register that pair a shipping customer with a collecting
 * customer for an amount: listing, creating, reading and editing them, and moving them between
 * pending, audited and voided. Rows start pending and manual. auditStatus turns a pending row into
 * two fee documents through createTB, an RA for one customer and an RB for the other, each
 * appended and then made effective through the finance fee service, and stores their numbers on
 * the row. reAuditStatus reverts and voids both documents and clears the numbers, while
 * disableStatus voids a row only while it is still pending. The state-changing methods commit
 * their Transaction only after every step has succeeded, and skip the permission and creation-type
 * checks when the input flag isAsync is true.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.CollectionRegisterEntity;

import java.io.IOException;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring component holding no fields, so each service method works only from its handle and input
 * row.
 */
@Component
@LastModified(main = "王五", name = "赵六", date = "2024-03-26")
public class SvrCollectionRegister implements IService {

    /**
     * Passes this class to ServiceSign.buildSourceCode; it is a standalone entry point that no
     * service method calls.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrCollectionRegister.class);
    }

    /**
     * Lists register rows of the caller's corporation in the TBDate_From to TBDate_To range,
     * ordered by date. Each text filter is added only when its input value is non-empty, and
     * SearchText_ is matched against the register number and both linked fee document numbers.
     * After opening, each row gets CusName_ and FastCusName_ from customer short names, looked up
     * through a single batch cache created before the loop.
     */
    public DataSet search(IHandle handle, DataRow headIn) {

        BuildQuery f = new BuildQuery(handle);
        if (!Utils.isEmpty(headIn.getString("Status_"))) {
            f.byField("Status_", headIn.getString("Status_"));
        }
        if (!Utils.isEmpty(headIn.getString("TBNo_"))) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (!Utils.isEmpty(headIn.getString("CreateType_"))) {
            f.byField("CreateType_", headIn.getString("CreateType_"));
        }
        if (!Utils.isEmpty(headIn.getString("FastCusCode_"))) {
            f.byField("FastCusCode_", headIn.getString("FastCusCode_"));
        }
        if (!Utils.isEmpty(headIn.getString("CusCode_"))) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"TBNo_", "RANo_", "RBNo_"}, headIn.getString("SearchText_"));
        }

        f.add("select * from %s", "t_fast_register");
        f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // The corporation filter is always added, so the optional filters only narrow rows within
        // the caller's corporation.
        f.byField("CorpNo_", handle.getCorpNo());
        f.setOrder("order by TBDate_");
        f.openReadonly();
        MysqlQuery dataOut = f.dataSet();

        BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);

        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            dataOut.setValue("FastCusName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("FastCusCode_")));
        }

        return dataOut.setState(1);
    }

    /**
     * Creates a manual, pending register row dated today and returns its UID_ in a one-row set.
     * Both customer codes must be given and must differ, and the collecting customer must exist. A
     * CardNo_ marks the retail flow, which needs a collecting customer in retail sales mode;
     * without one, the wholesale flow needs a collecting customer in wholesale mode. For example,
     * shipping A, collecting B and a card number, with B in wholesale mode, is rejected with both
     * short names in the message.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws Exception {

        String cusCode = headIn.getString("CusCode_");
        String fastCode = headIn.getString("FastCusCode_");

        if (Utils.isEmpty(cusCode)) {
            throw new WorkingException(Lang.as("发货客户不允许为空"));
        } else if (Utils.isEmpty(fastCode)) {
            throw new WorkingException(Lang.as("代收客户不允许为空"));
        } else if (cusCode.equals(fastCode)) {
            throw new WorkingException(Lang.as("发货客户不能与代收客户相同"));
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);

        // Only the collecting customer has to exist; the shipping code is used only in messages
        // through getOrDefault.
        CusInfoEntity fast = cl.get(fastCode).orElseThrow(() -> new CusNotFindException(fastCode));

        if (headIn.hasValue("CardNo_")) {
            // Sales mode is stored as an enum ordinal, so it is compared with ordinal().
            if (fast.getSalesMode_() != CusInfoEntity.SalesMode.零售模式.ordinal()) {
                throw new WorkingException(String.format(Lang.as("发货客户 %s 为零售流程, 代收企业 %s 为批发流程，请您选择零售流程的代收企业！"), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cl.getOrDefault(CusInfoEntity::getShortName_, fastCode)));
            }
        } else {
            if (fast.getSalesMode_() != CusInfoEntity.SalesMode.批发模式.ordinal()) {
                throw new WorkingException(String.format(Lang.as("发货客户 %s 为批发流程, 代收企业 %s 为零售流程，请您选择批发流程的代收企业！"), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cl.getOrDefault(CusInfoEntity::getShortName_, fastCode)));
            }
        }

        EntityMany<CollectionRegisterEntity> entity = EntityMany.open(handle, CollectionRegisterEntity.class);
        // Input values are taken as given, but status and creation type are fixed, so the new row
        // passes the pending and manual checks of the audit and void methods.
        CollectionRegisterEntity insert = entity.insert(item -> {
            item.setTBDate_(new FastDate());
            item.setCusCode_(headIn.getString("CusCode_"));
            item.setFastCusCode_(headIn.getString("FastCusCode_"));
            item.setCardNo_(headIn.getString("CardNo_"));
            item.setAmount_(headIn.getDouble("Amount_"));
            item.setHandlingFee_(headIn.getDouble("HandlingFee_"));
            item.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.待审核);
            item.setCreateType_(CollectionRegisterEntity.FastCreateType.手动);
            item.setRemark_(headIn.getString("Remark_"));
        });
        // The reply carries only the generated UID_, read back from the inserted entity.
        DataSet dataSet = new DataSet();
        dataSet.append();
        dataSet.setValue("UID_", insert.getUID_());
        return dataSet.setState(1);
    }

    /**
     * Loads one register row by UID_, failing when it is missing, and returns it as the head of a
     * new set. It adds short names for both customers under the __name keys. When the row has a
     * card number, it also adds the card holder name from the local VIP card service, and any
     * failure of that call is thrown.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String uid = headIn.getString("UID_");
        CollectionRegisterEntity entity = EntityOne.open(handle, CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("UID_", uid);
        }).isEmptyThrow(() -> new WorkingException(Lang.as("记录不存在"))).get();
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.loadFromEntity(entity);

        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        head.setValue("CusCode__name", cus.getOrDefault(CusInfoEntity::getShortName_, entity.getCusCode_()));
        head.setValue("FastCusCode__name", cus.getOrDefault(CusInfoEntity::getShortName_, entity.getFastCusCode_()));

        if (head.hasValue("CardNo_")) {
            DataRow vip = CrmServices.TAppVipCard.Download.callLocal(handle, DataRow.of("Code_", entity.getCardNo_())).getHeadOutElseThrow();
            head.setValue("CardName_", vip.getString("Name_"));
        }

        return dataOut.setState(1);
    }

    /**
     * Overwrites the row with the input's UID_. Status_, RANo_ and RBNo_ are copied from the
     * stored row, so an edit cannot change the state or the linked fee documents, and a missing
     * TBNo_ is posted as null.
     */
    public DataSet modify(IHandle handle, DataRow headIn) {
        String uid = headIn.getString("UID_");
        EntityOne<CollectionRegisterEntity> entity = EntityOne.open(handle, CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("UID_", uid);
        });
        DataRow row = new DataRow();
        // Only keys that are fields of the stored row are copied, so extra input keys are dropped.
        row.copyValues(headIn, entity.current().fields());
        row.setValue("Status_", entity.current().getValue("Status_"));
        row.setValue("RANo_", entity.current().getValue("RANo_"));
        row.setValue("RBNo_", entity.current().getValue("RBNo_"));
        CollectionRegisterEntity fast = row.asEntity(CollectionRegisterEntity.class);
        if (!headIn.hasValue("TBNo_")) {
            fast.setTBNo_(null);
        }
        entity.post(fast);
        return entity.dataSet().setState(1);
    }

    /**
     * Audits a pending register row read by the lower-case uid key and creates its two fee
     * documents. Without isAsync, the caller needs audit permission on acc.ar.manage and the row
     * must be manual. TB_ decides which customer gets which document. For BC or BE the shipping
     * customer gets the RB and the collecting customer the RA; otherwise it is the reverse. CRNo_
     * always goes on the shipping customer's document. For example, TB_ BC, shipping A, collecting
     * B and amount 100 give an RB for A with CRNo_ and an RA for B, both for 100.
     */
    public DataSet auditStatus(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException, CusNotFindException, DataValidateException {
        boolean isAsync = headIn.getBoolean("isAsync");

        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有代收款登记表审核权限，审核失败！"), ps.isFinish() == false && isAsync == false);

        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("uid");
            String tb = headIn.getString("TB_");
            EntityOne<CollectionRegisterEntity> entityOne = EntityOne.open(handle, CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("UID_", uid);
                    })
                    .isEmptyThrow(() -> new WorkingException(Lang.as("当前记录号不存在！")));
            CollectionRegisterEntity entity = entityOne.get();
            // Any creation type whose ordinal is above 手动 counts as generated, and only
            // asynchronous calls may act on those.
            if (entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal() && isAsync == false) {
                throw new WorkingException(Lang.as("当前生成方式不是手动生成，不允许进行此操作！"));
            }

            if (entity.getStatus_() != CollectionRegisterEntity.FastRegisterStatusEnum.待审核) {
                throw new WorkingException(Lang.as("当前记录不是待审核，不允许进行此操作！"));
            }

            // The status changes only in memory here and is posted together with the new document
            // numbers after both documents exist.
            entity.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.已审核);

            DataRow rowRA = new DataRow();
            DataRow rowRB = new DataRow();

            if (tb.equals(TBType.BC.name()) || tb.equals(TBType.BE.name())) {
                rowRB.setValue("CusCode_", entity.getCusCode_());
                rowRB.setValue("TBDate_", entity.getTBDate_());
                rowRB.setValue("Amount_", entity.getAmount_());
                rowRB.setValue("Remark_", entity.getRemark_());
                rowRB.setValue("CRNo_", headIn.getString("CRNo_"));

                // With BE, the shipping customer's document carries the row's card number, while
                // the collecting customer's card is looked up in vipcard and must exist.
                if (tb.equals(TBType.BE.name())) {
                    rowRB.setValue("CardNo_", entity.getCardNo_());
                }

                rowRA.setValue("CusCode_", entity.getFastCusCode_());
                rowRA.setValue("TBDate_", entity.getTBDate_());
                rowRA.setValue("Amount_", entity.getAmount_());
                rowRA.setValue("Remark_", entity.getRemark_());

                if (tb.equals(TBType.BE.name())) {
                    rowRA.setValue("CardNo_", getCardNo(handle, entity.getFastCusCode_()));
                }
            } else {
                rowRA.setValue("CusCode_", entity.getCusCode_());
                rowRA.setValue("TBDate_", entity.getTBDate_());
                rowRA.setValue("Amount_", entity.getAmount_());
                rowRA.setValue("CRNo_", headIn.getString("CRNo_"));
                rowRA.setValue("Remark_", entity.getRemark_());
                // AI adds card numbers in this branch the same way BE does in the other one.
                if (tb.equals(TBType.AI.name())) {
                    rowRA.setValue("CardNo_", entity.getCardNo_());
                }

                rowRB.setValue("CusCode_", entity.getFastCusCode_());
                rowRB.setValue("TBDate_", entity.getTBDate_());
                rowRB.setValue("Amount_", entity.getAmount_());
                rowRB.setValue("Remark_", entity.getRemark_());
                if (tb.equals(TBType.AI.name())) {
                    rowRB.setValue("CardNo_", getCardNo(handle, entity.getFastCusCode_()));
                }
            }

            // RA is created before RB; if either call throws, the method leaves before the post
            // below, so the row keeps no audited status or document numbers.
            String raNo = this.createTB(handle, rowRA, TBType.RA.name());
            String rbNo = this.createTB(handle, rowRB, TBType.RB.name());

            entity.setRANo_(raNo);
            entity.setRBNo_(rbNo);
            entityOne.post(entity);

            tx.commit();
        }
        return new DataSet().setState(1);

    }

    /**
     * Returns a vipcard Code_ for the customer in the caller's corporation and throws when there
     * is none, which aborts the audit. setMaximum limits the read to a single row, and the query
     * gives no ordering.
     */
    private String getCardNo(IHandle handle, String cusCode) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select Code_ from %s ", "vipcard");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("CusCode_", cusCode).build();
        ds.openReadonly();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("零售代收客户异常，不存在会员明细！"));
        } else {
            return ds.getString("Code_");
        }
    }

    /**
     * Reverses an audit. Without isAsync, the caller needs cancel permission and the row must be
     * manual; in every case the row must be audited. Both linked fee documents are updated through
     * the finance service, and each call throws on failure. The row then returns to pending with
     * empty RANo_ and RBNo_, so a later audit creates fresh documents.
     */
    public DataSet reAuditStatus(IHandle handle, DataRow headIn) throws DataException {
        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有代收款登记表的撤消权限，不允许撤销！"), ps.isCancel() == false && isAsync == false);

        try (Transaction tx = new Transaction(handle)) {

            String uid = headIn.getString("uid");
            EntityOne<CollectionRegisterEntity> entityOne = EntityOne.open(handle, CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("UID_", uid);
                    })
                    .isEmptyThrow(() -> new WorkingException(Lang.as("当前记录号不存在！")));

            CollectionRegisterEntity entity = entityOne.get();

            if (isAsync == false && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()) {
                throw new WorkingException(Lang.as("当前生成方式不是手动生成，不允许进行此操作！"));
            }

            if (entity.getStatus_() != CollectionRegisterEntity.FastRegisterStatusEnum.已审核) {
                throw new WorkingException(Lang.as("当前记录不是已审核，不允许进行此操作！"));
            }

            entity.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.待审核);

            // 先将两张单据改回未生效，再作废
            FinanceServices.TAppTranFY.update_status.callLocal(handle, DataRow.of("Status_", TBStatusEnum.未生效, "TBNo_", entity.getRANo_(), "isAsync", true)).isOkElseThrow();
            FinanceServices.TAppTranFY.update_status.callLocal(handle, DataRow.of("Status_", TBStatusEnum.未生效, "TBNo_", entity.getRBNo_(), "isAsync", true)).isOkElseThrow();

            // Unlike the reverting calls above, the voiding calls pass no isAsync flag.
            FinanceServices.TAppTranFY.update_status.callLocal(handle, DataRow.of("Status_", TBStatusEnum.已作废, "TBNo_", entity.getRANo_())).isOkElseThrow();
            FinanceServices.TAppTranFY.update_status.callLocal(handle, DataRow.of("Status_", TBStatusEnum.已作废, "TBNo_", entity.getRBNo_())).isOkElseThrow();

            // Empty strings, not null, mark that the row has no linked fee documents.
            entity.setRANo_("");
            entity.setRBNo_("");
            entityOne.post(entity);

            tx.commit();
        }

        return new DataSet().setState(1);

    }

    /**
     * Voids a register row that is still pending; without isAsync, it needs recycle permission and
     * a manual row. Only the status changes, and because of the pending check an audited row must
     * go through reAuditStatus first.
     */
    public DataSet disableStatus(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {

        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有代收款登记表的作废权限，不允许作废！"), ps.isRecycle() == false && isAsync == false);

        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("uid");
            EntityOne<CollectionRegisterEntity> entityOne = EntityOne.open(handle, CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("UID_", uid);
                    })
                    .isEmptyThrow(() -> new WorkingException(Lang.as("当前记录号不存在！")));
            CollectionRegisterEntity entity = entityOne.get();
            if (isAsync == false && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()) {
                throw new WorkingException(Lang.as("当前生成方式不是手动生成，不允许进行此操作！"));
            }

            if (entity.getStatus_() != CollectionRegisterEntity.FastRegisterStatusEnum.待审核) {
                throw new WorkingException(Lang.as("当前记录不是待审核，不允许进行此操作！"));
            }

            entity.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.已作废);
            entityOne.post(entity);


            tx.commit();
        }
        return new DataSet().setState(1);

    }


    /**
     * Builds a fee document for one customer from data and returns its number; auditStatus calls
     * it once for RA and once for RB. The head gets fixed values such as exchange rate 1, status
     * 未生效 and the ACC_4100_1020 account from AccBaseFactory, and its account name depends on
     * whether tb is RA. The single detail row carries Amount_ as OriAmount_, while the head's
     * OriAmount_ is 0. The document is appended through TAppTranFY and then made effective, so the
     * returned number is already effective.
     */
    public String createTB(IHandle handle, DataRow data, String tb) throws ServiceExecuteException, CusNotFindException {

        String cusCode = data.getString("CusCode_");

        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();

        // IsBE_ is true exactly when data holds a card number.
        head.setValue("IsBE_", data.hasValue("CardNo_"));
        head.setValue("CardNo_", data.getString("CardNo_"));
        head.setValue("DueDate_", new FastDate());
        // The current user is set here and replaced further down by the customer's sales code.
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("SellsName_", handle.getSession().getUserName());
        head.setValue("DeptCode_", cusCode);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("ExRate_", 1);
        head.setValue("Currency_", "CNY");
        head.setValue("TB_", tb);
        head.setValue("Status_", TBStatusEnum.未生效);
        head.setValue("AppDate_", new Datetime().toString());
        head.setValue("Final_", false);
        head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1020());
        head.setValue("AccName_", "RA".equals(tb) ? Lang.as("营业费用-主营业外支出") : Lang.as("营业费用-主营业外收入"));

        // The customer must exist, otherwise CusNotFindException stops the document before
        // anything is appended.
        CusInfoEntity entity = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
        String salesCode = entity.getSalesCode_();
        head.setValue("SalesCode_", salesCode);
        // Currency stays CNY unless CusMenus.isOrderMenu reports FrmCurrencyRate, in which case
        // the customer's currency is used.
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            head.setValue("Currency_", entity.getCurrency_());
        }

        head.setValue("UpdateKey_", Utils.newGuid());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("UpdateDate_", new Datetime().toString());
        head.setValue("TBDate_", data.getFastDate("TBDate_"));
        head.setValue("OriAmount_", 0);
        head.setValue("IsAgencyFund_", true);

        String subject = data.getString("Remark_");
        // The remark becomes the detail subject; when it is empty, RA gets the increase label and
        // any other tb gets the decrease label.
        if (Utils.isEmpty(subject)) {
            subject = "RA".equals(tb) ? Lang.as("客户代收-增加") : Lang.as("客户代收-减少");
        }

        dataIn.append().setValue("Subject_", subject)
                .setValue("OriAmount_", data.getDouble("Amount_"))
                .setValue("Remark_", data.getString("Remark_"))
                .setValue("Final_", false);
        DataRow headOut = FinanceServices.TAppTranFY.append.callLocal(handle, dataIn).getHeadOutElseThrow();
        String tbNo = headOut.getString("TBNo_");

        // CRNo_ comes from data, and only the shipping customer's row set up in auditStatus
        // carries one.
        DataRow in = DataRow.of("Status_", TBStatusEnum.已生效, "TBNo_", tbNo, "CRNo_", data.getString("CRNo_"), "isAsync", true);

        FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();

        return tbNo;
    }

}
