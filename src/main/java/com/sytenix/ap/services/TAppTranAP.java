/*
 * Keeps supplier payment documents, a header in APCashH with lines in APCashB, through save,
 * activation, revocation and cancellation, and serves the reports and summary lists around them.
 * save rewrites the header and every line from dataIn. update_status runs UpdateStatus0,
 * UpdateStatus1 or UpdateStatus3 in a transaction and, only after commit, calls subProcessing,
 * which queues follow-up messages from what the status step left in dataOut's head. payAP checks
 * rights, an optional SMS code from sendVerifyCode and a per-bill lock before bankPay sends a
 * transfer. Several methods refill the shared dataIn and dataOut and then call save, download or
 * update_status, so they depend on the field names those methods read.
 */
package com.sytenix.ap.services;
import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.accounting.config.BankConfig;
import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.ap.queue.QueueAPCashApply;
import com.sytenix.ap.queue.QueueAPCashWriteback;
import com.sytenix.ap.queue.QueueAPToThreePaymentImpl;
import com.sytenix.ap.queue.QueueAPWriteBX;
import com.sytenix.ap.queue.data.APWriteBXData;
import com.sytenix.ap.queue.data.QueueAPCashWritebackData;
import com.sytenix.ar.entity.PaidProjectEntity;
import com.sytenix.ar.plugins.Plugin_SvrTranARAPFP_CusinfoWallet;
import com.sytenix.ar.plugins.Plugin_SvrTranCRCPAPBill_UpdateStatus;
import com.sytenix.cash.api.boc.BocReturnCode;
import com.sytenix.cash.api.boc.QuickShip;
import com.sytenix.cash.api.boc.SignIn;
import com.sytenix.cash.api.haixia.BankTransfer1;
import com.sytenix.cash.api.haixia.BankTransfer2;
import com.sytenix.cash.api.haixia.ResponseData;
import com.sytenix.cash.api.haixia.ReturnCodeEnum;
import com.sytenix.cash.entity.Apcashb;
import com.sytenix.cash.entity.ApcashbDetailEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;
import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableAPBank;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.DisableRegNotTodayAPAR;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.ApCreateCPBill;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center;
import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.cash.entity.ArBillEntity;
import site.diteng.common.cash.entity.BankConfigInfoEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.sms.NotifyHistory;
import site.diteng.common.my.other.sms.NotifyVerifyCode;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.HrServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.SyncERP;

/**
 * Prototype scope makes Spring build a new instance on each lookup instead of handing out one
 * shared instance.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);

    /**
     * Used only where the FrmCurrencyRate menu is ordered. There Amount_ is formatted in the
     * document currency, and OriAmount_ is formatted in the default currency after multiplying by
     * ExRate_.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Two server checks come from here: development servers echo the SMS code in sendVerifyCode,
     * and bankPay calls a bank only on the master server.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * bankPay reads the account set's Original_ from this list. An account set with no entry
     * throws CorpNotFindException there.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Turns user codes into display names for download, Search, getExportDetail and
     * getVoucherData.
     */
    @Autowired
    private UserList userList;

    /**
     * Supplies the manage book that sendVerifyCode passes to the SMS sender.
     */
    @Autowired
    private ISystemTable systemTable;

    /**
     * Returns one supplier's closing AP balance for the current month from ARAPamount, as Total0
     * in a new output row. With no row for this month, dataOut stays empty and the call still
     * returns true.
     */
    public boolean GetTotal() throws DataValidateException {
        String supCode = this.dataIn().head().getString("SupCode_");
        // An empty supplier code stops the call before any query runs.
        if ("".equals(supCode)) {
            throw new DataValidateException("supCode is null");
        }
        var ds = new MysqlQuery(this);
        ds.add("select EndAmount_ from %s", "ARAPamount");
        // YM_ is compared unquoted with the numeric year-month of today, so the column is matched
        // as a YYYYMM number.
        ds.add("where CorpNo_='%s' and YM_=%s", this.getCorpNo(), new Datetime().getYearMonth());
        ds.add("and TB_='AP' and ObjCode_='%s'", escapeSqlText(supCode));
        ds.open();
        if (!ds.eof()) {
            this.dataOut().append().setValue("Total0", ds.getDouble("EndAmount_"));
        }
        return true;
    }

    /**
     * Loads one payment document for display. The header goes into dataOut's head with resolved
     * names. The lines become dataOut rows with account and object names, a text debit/credit flag
     * and, where detail exists, a link appended to Subject_.
     */
    public boolean download()
            throws TBNoNotFindException, DataValidateException, DataQueryException {
        var cdsTranH = new MysqlQuery(this);
        var cdsTranB = new MysqlQuery(this);

        var dataOut = dataOut();
        var headOut = dataOut.head();
        var tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        // OpenTranDetail throws when the header is missing. Outside the FrmCheckOrderBill menu, it
        // also appends and posts one default line built from the header when the bill has no
        // lines.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // The cash-flow name is looked up only for a non-empty CashCode_. An unknown code leaves
        // CashName_ unset.
        if (!"".equals(cdsTranH.getString("CashCode_"))) {
            var optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty())
                headOut.setValue("CashName_", optional.get().getName_());
        }
        // The header copy must come before the name lookups below, because they read AppUser_ and
        // UpdateUser_ from headOut, not from the query.
        headOut.copyValues(cdsTranH.current());
        if (!"".equals(cdsTranH.getString("AccCode_")))
            headOut.setValue("AccName_", FinanceTools.GetAccName(this, cdsTranH.getString("AccCode_")));

        // 给业务员、AppUser、UpdateUser赋值
        // 业务员
        String salesCode = cdsTranH.getString("SalesCode_");
        headOut.setValue("SellsName_", userList.getName(salesCode));
        // 登录人
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", userList.getName(appUser));
        // 最后更新人
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", userList.getName(updateUser));
        // 设置明细项次中的文字信息，方便查看
        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            var objBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
            var itemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
            if (!Utils.isEmpty(code))
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            if (!Utils.isEmpty(objCode)) {
                if (objCode.startsWith("P"))
                    cdsTranB.setValue("ObjName_", itemBatch.getOrDefault(AccountingItemEntity::getName_, objCode));
                else if (objCode.startsWith("O"))
                    cdsTranB.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, objCode));
            }
            // DrCr_ turns from a boolean into text: true shows the credit word and false the debit
            // word. save turns the debit word back into false and any other text into true, so a
            // download followed by a save keeps the flag.
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借"));
        }
        cdsTranB.first();
        dataOut.appendDataSet(cdsTranB);
        // 交易单身超连结
        dataOut.first();
        // Subject1_ keeps the plain subject before Subject_ gets the HTML detail link on lines
        // with ExistDetail_. offSetDelete reads Subject1_ back, so the link text is not saved into
        // the subject.
        while (dataOut.fetch()) {
            dataOut.setValue("Subject1_", dataOut.getString("Subject_"));
            if (dataOut.getBoolean("ExistDetail_")) {
                dataOut.setValue("Subject_", dataOut.getString("Subject_")
                        + String.format(" (<a href='TFrmPaidAP.apDetail?tbNo=%s&it=%s'>明细</a>)",
                                dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }
        }
        // The workflow service is asked only for submitted or effective documents. For any other
        // status, or when the service call is not ok, ExistWorkFlow_ stays unset.
        TBStatusEnum status = headOut.getEnum("Status_", TBStatusEnum.class);
        if ((status == TBStatusEnum.已送签) || (status == TBStatusEnum.已生效)) {
            // 检测此时是否已开启工作流
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isOk())
                dataOut().head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
        }
        return true;
    }

    /**
     * Creates or rewrites one payment document in a single transaction. The header is taken from
     * dataIn's head, every stored line is deleted, the lines are rebuilt from dataIn's rows, and
     * both header amounts are then recomputed from the line total.
     */
    public boolean save() throws TBNoNotFindException, DataValidateException, SupNotFindException,
            WorkingException, ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            var cdsTranH = new MysqlQuery(this);
            var cdsTranB = new MysqlQuery(this);

            DataRow headIn = dataIn().head();
            // The call is refused only when the input marks the bill as both final and offset.
            // Either flag alone passes.
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"),
                    headIn.getBoolean("Final_") && headIn.getBoolean("OffsetStatus_"));

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                // An empty TBNo_ gets a new AP number. Because AllowEof is passed below, the
                // missing header is appended instead of raising an error.
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
            }

            // AllowEof also skips the default line that OpenTranDetail would otherwise post for an
            // empty body, so a new bill starts with no lines.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            if (cdsTranH.eof()) {
                // A new header takes AppUser_ and AppDate_ from the input when given, else the
                // current user and time. It starts as not effective and not final.
                cdsTranH.append();
                if (headIn.hasValue("AppUser_"))
                    cdsTranH.setValue("AppUser_", headIn.getString("AppUser_"));
                else
                    cdsTranH.setValue("AppUser_", getUserCode());

                if (headIn.hasValue("AppDate_"))
                    cdsTranH.setValue("AppDate_", headIn.getDatetime("AppDate_"));
                else
                    cdsTranH.setValue("AppDate_", new Datetime());

                cdsTranH.setValue("Status_", TBStatusEnum.未生效);
                cdsTranH.setValue("Final_", false);
                if (headIn.hasValue("Source_")) {
                    cdsTranH.setValue("Source_", headIn.getString("Source_"));
                }
            } else {
                cdsTranH.edit();
                // 判断是否存在冲账明细，如有需删除冲账明细后才可变更收款单位
                if (!headIn.getString("ObjCode_").equals(cdsTranH.getString("ObjCode_"))) {
                    while (cdsTranB.fetch()) {
                        if (!Utils.isEmpty(cdsTranB.getString("SrcNo_")))
                            throw new DataValidateException(Lang.as("已存在冲账明细，不允许变更付款供应商，请先删除冲账明细后再修改收款客户"));
                    }
                }
            }
            // These eight fields come straight from the input. The Amount_ and OriAmount_ written
            // further down are overwritten again once the lines are summed.
            cdsTranH.copyRecord(headIn, new String[]{"BankName_", "ObjCode_", "ObjName_", "OriAmount_",
                    "Remark_", "SalesCode_", "ManageNo_", "AccCode_"});

            // TBDate_ and DueDate_ fall back to today when the input lacks them.
            cdsTranH.setValue("TBDate_",
                    headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("DueDate_",
                    headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());

            if (headIn.hasValue("Offset_")) {
                cdsTranH.setValue("Offset_", headIn.getBoolean("Offset_"));
            } else {
                cdsTranH.setValue("Offset_", false);
            }
            if (headIn.hasValue("Subject_")) {
                String subject = headIn.getString("Subject_");
                EntityMany<PaidProjectEntity> subjectEntity = EntityMany.open(this, PaidProjectEntity.class,
                        (SqlWhere where) -> {
                            where.eq("Name_", subject);
                        });
                // With isAppend present and a summary entry of this name, the entry's Offset_
                // replaces the value just taken from the input. With several entries of that name,
                // the first one is used.
                if (headIn.hasValue("isAppend")) {
                    if (subjectEntity.isPresent())
                        cdsTranH.setValue("Offset_", subjectEntity.get(0).getOffset_());
                }
                cdsTranH.setValue("Subject_", subject);
            }
            // OffsetStatus_ can be true only on an offset bill. Without Offset_, or without the
            // input field, it is stored as false.
            if (cdsTranH.getBoolean("Offset_") && headIn.hasValue("OffsetStatus_")) {
                cdsTranH.setValue("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            } else {
                cdsTranH.setValue("OffsetStatus_", false);
            }
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));

            if (headIn.hasValue("ABNo_")) {
                cdsTranH.setValue("ABNo_", headIn.getString("ABNo_"));
            }
            if (Utils.isEmpty(cdsTranH.getString("SalesCode_")))
                cdsTranH.setValue("SalesCode_", getUserCode());
            // ObjType_ is always stored as 0 here, whatever the input holds.
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("SupAccountBank_", headIn.getString("SupAccountBank_"));
            cdsTranH.setValue("SupAccountNo_", headIn.getString("SupAccountNo_"));
            cdsTranH.setValue("SupPayeeName_", headIn.getString("SupPayeeName_"));
            cdsTranH.setValue("OriAmount_", headIn.getDouble("OriAmount_"));
            // An empty bank also clears the account number. setBankInfo then refills bank, number
            // and payee from the staff or supplier record for the 个人 and 企业 pay types. When a bank
            // is given, setBankInfo leaves all three fields alone.
            if (Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))) {
                cdsTranH.setValue("SupAccountNo_", "");
            }
            cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));
            setBankInfo(cdsTranH);
            cdsTranH.post();

            // 先删除所有的明细资料
            cdsTranB.first();
            // Every stored line is removed and the input rows are appended again. So It_ is
            // renumbered on each save, and lines left out of the input disappear.
            while (cdsTranB.fetch()) {
                cdsTranB.delete();
            }
            // 限制单身新增不能超过 500 笔
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);
            // 再添加所有的明细资料
            double oriAmount = 0d;
            // The 500-line limit is checked after the deletes but before commit, so a refusal
            // leaves none of this save committed.
            dataIn().first();
            while (dataIn().fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ is the record number of the appended row. With every stored line deleted,
                // the lines are numbered 1, 2, 3 in input order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.copyRecord(dataIn().current(),
                        new String[] { "Subject_", "DANo_", "SrcNo_", "BankAccount_", "BankNo_",
                                "BankName_", "CPNo_", "ManageNo_" });
                // Subject_ is cut to its first 240 characters.
                if (cdsTranB.getString("Subject_").length() > 240) {
                    cdsTranB.setValue("Subject_", cdsTranB.getString("Subject_").substring(0, 240));
                }
                cdsTranB.setValue("Amount_", dataIn().getDouble("Amount_"));
                cdsTranB.setValue("BillAmount_", dataIn().getDouble("BillAmount_"));
                cdsTranB.setValue("CPIt_", dataIn().getInt("CPIt_"));
                cdsTranB.setValue("AccCode_", dataIn().getString("AccCode_"));
                cdsTranB.setValue("ObjCode_", dataIn().getString("ObjCode_"));
                cdsTranB.setValue("BillNumber_", dataIn().getString("BillNumber_"));
                // Without DrCr_ in the input row, the column keeps its default. With it, only the
                // debit word maps to false.
                if (dataIn().current().hasValue("DrCr_")) {
                    if (Lang.as("借").equals(dataIn().getString("DrCr_")))
                        cdsTranB.setValue("DrCr_", false);
                    else
                        cdsTranB.setValue("DrCr_", true);
                }
                if (dataIn().current().hasValue("SrcTB_")) {
                    cdsTranB.setValue("SrcTB_", dataIn().getString("SrcTB_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // PFIt_ is copied only together with PFNo_, so a row without PFNo_ never gets a
                // PFIt_ from the input.
                if (dataIn().current().hasValue("PFNo_")) {
                    cdsTranB.setValue("PFNo_", dataIn().getString("PFNo_"));
                    cdsTranB.setValue("PFIt_", dataIn().getString("PFIt_"));
                }
                cdsTranB.post();

                oriAmount += cdsTranB.getDouble("Amount_");
            }
            // The header amounts are rebuilt from the line sum, whatever the input head said.
            // Without the rate menu, both equal the sum. With it, lines totalling 100 at ExRate_ 7
            // give Amount_ 100 in the document currency and OriAmount_ 700 in the default
            // currency.
            cdsTranH.edit();
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("OriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_",
                        currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("OriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            // The queue bean is optional. A bill whose bank name is the wallet deal type is queued
            // with true only when the bean exists; UpdateStatus3 queues it with false.
            QueueAPToThreePaymentImpl queue = null;
            if (Application.containsBean(QueueAPToThreePaymentImpl.class))
                queue = Application.getBean(QueueAPToThreePaymentImpl.class);
            if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
                queue.append(this, tbNo, true);
            }
            // 返回数据
            dataOut().head().copyValues(cdsTranH.current());
            // createAndFinalAP and offSetDelete read this output: the head carries the saved
            // TBNo_, which is how a newly numbered bill is found.
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * Lists APCashB rows of the company, narrowed by TBNo_ and It when given. With neither filter,
     * every line of the company is returned. The transaction only wraps a read.
     */
    public boolean searchTranb() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            var tbs = new BuildQuery(this);
            tbs.byField("CorpNo_", this.getCorpNo());
            if (headIn.hasValue("TBNo_")) {
                tbs.byField("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("It")) {
                tbs.byField("It_", headIn.getString("It"));
            }
            tbs.add("select * from %s", "APCashB");
            tbs.openReadonly();
            dataOut().appendDataSet(tbs.dataSet());
            tx.commit();
            return true;
        }
    }

    /**
     * Used by tranBappend. Unlike OpenTranDetail, it never posts a default line, and it sorts
     * lines by It_ descending, so the first row holds the highest line number.
     */
    private void openData(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "APCashH", this.getCorpNo(),
                escapeSqlText(tbNo));

        cdsTranH.open();
        if (cdsTranH.eof())
            throw new DataValidateException(Lang.as("错误的调用方法，找不到该单据信息！"));

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_ desc",
                "APCashB", this.getCorpNo(), escapeSqlText(tbNo));
        cdsTranB.open();
    }

    /**
     * Prepares text for a single-quoted SQL literal by doubling backslashes and single quotes; for
     * example O'Brien becomes O''Brien. null gives an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean tranBappend() throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            var dsH = new MysqlQuery(this);
            var dsB = new MysqlQuery(this);

            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                // An empty number ends the call with a message and false instead of an exception,
                // so nothing is written.
                this.setMessage(Lang.as("单据编号为空，请核查！"));
                return false;
            }

            openData(dsH, dsB, tbNo);

            // The new header total is the stored Amount_ plus the input amount, not a fresh sum of
            // the lines; for example 500 plus 120 gives 620.
            double amount1 = headIn.getDouble("amount");
            double amount2 = dsH.getDouble("Amount_");
            int It = 0;
            if (!dsB.eof()) {
                dsB.first();
                It = dsB.getInt("It_");
            }
            ++It;

            dsB.append();
            dsB.setValue("CorpNo_", this.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", It);
            dsB.setValue("Subject_", headIn.getString("subject"));
            dsB.setValue("Amount_", headIn.getDouble("amount"));
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.post();

            double oriAmount = amount2 + amount1;
            dsH.edit();
            // 货币转换菜单
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dsH.setValue("Amount_", oriAmount);
                dsH.setValue("OriAmount_", oriAmount);
            } else {
                dsH.setValue("Amount_",
                        currencyRate.formatAmount(this, dsH.getString("Currency_"), oriAmount));
                dsH.setValue("OriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                oriAmount * dsH.getDouble("ExRate_")));
            }
            dsH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * Called with 未生效 after a revoke and with 已生效 after an activation, together with the bill's
     * lines. Only the single plugin returned by getPlugin is used.
     */
    public interface Plugin_TAppTranAP_Channel extends Plugin {

        void updateStatus_Channel(IHandle handle, String tbNo, String supCode, MysqlQuery cdsTranB,
                                  TBStatusEnum status);

    }

    /**
     * appendDetail runs after activation and removeDetail after revoke, both inside
     * update_status's transaction. directUpdateStatus also calls removeDetail between its revoke
     * and cancel steps.
     */
    public interface Plugin_TAppTranAP_Detail extends Plugin {

        void appendDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);

        void removeDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);

    }

    /**
     * Moves a bill to cancelled, effective or not effective. The status step and both plugin
     * groups run in one transaction. subProcessing runs only after commit, so a throw inside
     * leaves no status change and sends no queue message.
     */
    public boolean update_status() throws DataException {
        TBStatusEnum status = dataIn().head().getEnum("Status_", TBStatusEnum.class);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
            case 已作废 -> UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            case 已生效 -> UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            case 未生效 -> UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            // Submitted and any other value are refused, and the status ordinal goes into the
            // message.
            default -> throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.ordinal());
            }
            // 状态变更后的插件处理
            for (Plugin_SvrTranCRCPAPBill_UpdateStatus plugins : PluginFactory.getPlugins(this,
                    Plugin_SvrTranCRCPAPBill_UpdateStatus.class)) {
                // These plugins run for every accepted change, including an activation that
                // UpdateStatus1 turned into a submission for approval.
                plugins.updateStatus_after(this, TBType.AP, status, cdsTranB);
            }

            // 明细插件：生效时追加，撤销时移除
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Detail.class);
            // WorkFlow_ is set only when UpdateStatus1 sent the bill for approval, so the detail
            // plugin is skipped for those bills.
            if (pluginsOne.isPresent() && !dataOut().head().getBoolean("WorkFlow_")) {
                if (status == TBStatusEnum.已生效) {
                    pluginsOne.get().appendDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                } else if (status == TBStatusEnum.未生效) {
                    pluginsOne.get().removeDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                }
            }
            tx.commit();
        }

        // subProcessing receives the requested status. When UpdateStatus1 sent the bill for
        // approval instead, it still receives 已生效.
        subProcessing(cdsTranH, cdsTranB, tbNo, status);
        return true;
    }

    // 后续处理
    private void subProcessing( MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, TBStatusEnum newStatus)
            throws DataException {
        // Post-commit follow-up: sends the bill to the accounting queue, updates arranged cars,
        // queues creation or cancellation of the offset CP bill, and posts to the apply,
        // write-back and reimbursement queues. It reads the header and lines left in the two
        // queries and the head fields the status step wrote into dataOut, so it must run after
        // that step.
        cdsTranB.first();
        // Only supplier bills (PayType_ 0) that are not offset bills and have at least one line go
        // to the accounting queue.
        if (cdsTranH.getInt("PayType_") == 0
                && !cdsTranH.getBoolean("Offset_") && !cdsTranB.eof()) {
            // The switch has no default, so every TBStatusEnum constant must be listed here.
            // Submitted maps to draft, like not effective.
            AcSourceDataEntity.TbStateEnum state = switch (newStatus) {
                case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
                case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
            };
            // When no accounting transfer bean exists for AP, nothing is sent.
            ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AP, state);
            }
        }

        // 收集来源为 TC 的来源单号，更新安排车
        List<String> srcNos = new ArrayList<>();
        // A line's SrcNo_ is collected when its CP line exists and has source type TC. Lines with
        // no matching CP line are skipped.
        while (cdsTranB.fetch()) {
            // 来源单号所属单据类别
            EntityOne<CPBillBEntity> entity = EntityOne.open(this, CPBillBEntity.class,
                    cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_"));
            if (entity.isPresent() && !Utils.isEmpty(cdsTranB.getString("SrcNo_"))
                    && "TC".equals(entity.get().getSrcTB_()))
                srcNos.add(cdsTranB.getString("SrcNo_"));
        }
        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(this)) {
            for (var plugins : PluginFactory.getPlugins(this, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(this, srcNos);
            }
        }

        // 冲销单据的生成与撤销
        if (cdsTranH.getBoolean("OffsetStatus_") && cdsTranH.getInt("PayType_") == 0) {
            // Only bills with OffsetStatus_ and pay type 0 reach here. The head must already hold
            // the fields UpdateStatus0 or UpdateStatus1 wrote.
            DataRow row = dataOut().head();
            // 回冲未生效
            if (newStatus == TBStatusEnum.未生效) {
                var createBillEnum = row.getEnum("createType", CreateBillEnum.class);
                // createType comes from ApBook.verifyCP in UpdateStatus0 and Source_ from the
                // header. A history carry-over goes to its own cancel queue; every other bill that
                // is not manual and has source 0 goes to the plain cancel queue.
                if (createBillEnum == CreateBillEnum.手动建立 || row.getInt("Source_") != 0) {
                    // 手动建立或非手动来源的付款单，撤销时不自动生成反向冲销单
                } else if (createBillEnum != CreateBillEnum.历史结转) {
                    SpringBean.get(QueueCancelCP.class).append(this, row);
                } else {
                    SpringBean.get(QueueCancelHistoryCP.class).append(this, row);
                }
            } else if (newStatus == TBStatusEnum.已生效 && row.getBoolean("Offset_")) {
                // 回冲已生效
                SpringBean.get(QueueCreateCP.class).append(this, row);
            }
        }

        // 推送付款申请队列
        SpringBean.get(QueueAPCashApply.class).append(this, DataRow.of("APNo_", tbNo, "Status_", newStatus
                , "PayType_", cdsTranH.getInt("PayType_"), "PayDate_", cdsTranH.getFastDate("TBDate_")));

        // 付款单状态推送至 QueueAPWriteBX
        try {
            // Errors in this last step are only logged, because the status change is already
            // committed by this point.
            if (Application.containsBean(QueueAPWriteBX.class)) {
                QueueAPWriteBX queue = Application.getBean(QueueAPWriteBX.class);
                if (queue != null) {
                    APWriteBXData data = new APWriteBXData(tbNo, newStatus);
                    queue.appendMsg(this, data);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Strict form: a missing header throws, and an empty body may receive a default line.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    /**
     * Loads a bill's header and lines. With AllowEof false, a missing header throws and, outside
     * the FrmCheckOrderBill menu, an empty body gets one posted line with It_ 1 built from the
     * header's Remark_ and OriAmount_. With AllowEof true, neither happens.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
                                boolean AllowEof) throws DataValidateException {
        // 转义单号中的特殊字符，防止 SQL 注入
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "''");
        cdsTranH.clear();
        // The company number is written as an N-prefixed literal. The lines below are read in
        // stored order, with no sort.
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashH", getCorpNo(), safeTbNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashB", getCorpNo(), safeTbNo);
        cdsTranB.open();
        // 单身为空时，按单头补一笔默认单身
        if (!AllowEof && cdsTranB.eof() && !CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", 1);
            cdsTranB.setValue("Subject_", cdsTranH.getString("Remark_"));
            cdsTranB.setValue("Amount_", cdsTranH.getDouble("OriAmount_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
        }
    }

    // 单据撤销
    private void UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        // Reverts an effective bill to not effective. It checks rights and state, reverses the AP
        // and bank entries that UpdateStatus1 booked, resets the linked CP lines, and writes into
        // dataOut's head the fields subProcessing uses to cancel the offset CP bill. isAsync skips
        // the permission, in-progress and manual-source checks.
        var isAsync = dataIn().head().getBoolean("isAsync");

        // 检查撤销权限
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款单撤销权限，不允许撤销！"),
                !ps.isCancel() && !isAsync);

        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 是否抛转中
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"),
                billTypeEnum == ToBillTypeEnum.抛转中 && !isAsync);

        // The workflow status is updated before the remaining checks run.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.AP.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled)
            WorkflowConfig.updateFlowStatus(this, tbNo);

        // A bill already transferred to accounting cannot be revoked.
        ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
        if (bean != null && bean.isToAccAP(this, tbNo))
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // SyncERPToVine in the input turns off the ERP lock check even when ERP sync is enabled.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().hasValue("SyncERPToVine")) {
            syncErp = false;
        }

        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException(Lang.as("ERP中此付款单已抛转传票，不允许撤销！"));

        // 校验对账单据
        String billNo = cdsTranH.getString("BillNo_");
        // BillNo_ is captured before the header reset clears it, and that saved value is what
        // headOut returns as TBNo_. verifyCP runs on every revoke, before the manual-source check,
        // and its result becomes createType.
        CreateBillEnum createBillEnum = ApBook.verifyCP(this, cdsTranH.getString("BillNo_"), tbNo,
                false, cdsTranH.getString("ObjCode_"));

        boolean isManual = cdsTranH.getInt("Source_") == 0;
        if (!isManual && !isAsync) {
            throw new DataValidateException(String.format(Lang.as(
                    "此付款单不是手动建立，不允许手动撤销！如需撤销，请撤销对账单据 %s"), billNo));
        }

        // 检查是否已经付款，已经付款，请先取消付款
        cdsTranB.first();
        // Only lines with a bank trade number are checked. A trade in progress or already
        // successful blocks the revoke; failed or pending trades do not.
        while (cdsTranB.fetch()) {
            int it = cdsTranB.getInt("It_");
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            String bankTradeNo = cdsTranB.getString("BankTradeNo_");
            if (!Utils.isEmpty(bankTradeNo)) {
                if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus) {
                    throw new DataValidateException(
                            String.format(Lang.as("单序 %s 银行交易受理中，不允许撤销单据"), it));
                }

                if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus) {
                    throw new DataValidateException(
                            String.format(Lang.as("单序 %s 银行交易已成功，不允许撤销单据"), it));
                }
            }
        }

        boolean isSup = cdsTranH.getInt("PayType_") == 0;

        // 检查是否结账期间
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检测是否已同步单据到U8
        var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        // When the external sync-check plugin is registered, it is consulted for this bill under
        // the "pay" type before any book entry is made.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("pay"));
        }

        // 对帐记账：回补记账
        UpdateManager um = new UpdateManager(this);
        // All book entries of the revoke go into the month of the document date.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

        um.addBook(new APAmountBook());

        // 复原关联的对账单明细
        cdsTranB.first();
        // Each line tied to a CP bill sets its CP line back to 待冲账 with no AP number, and updateCP
        // recomputes that CP bill's header total.
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_"))) {
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"),
                        TBStatusEnum.未生效, "", cdsTranB.getDouble("BillAmount_"));
            }
        }

        // The header returns to not effective and not final, with BillNo_ cleared and ToBill_
        // waiting, so it can be edited and activated again.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        if (billNo.contains(cdsTranH.getString("ObjCode_"))) {
            cdsTranH.setValue("OffsetStatus_", true);   // 对账单号含供应商代码时，标记为冲销状态
        }
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新对方保证金账部分
        if(cdsTranH.getBoolean("OffsetStatus_")){
            Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this, Plugin_SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent()){
                pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
            }
        }

        // These AP entries are the negatives of what UpdateStatus1 books: activating 100 books a
        // difference of +100, and revoking books -100. When nothing remained, the bill and back
        // amounts reverse as well.
        double amount = cdsTranH.getDouble("Amount_");
        // 供应商应付账回补
        if (isSup && cdsTranH.getBoolean("Offset_")) {
            var data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount * -1);
            // 剩余金额为零时，回补已销账金额
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount);
                data.setBackCrCpAmount(amount * -1);
            }
        }

        // 现金与银行账户差异
        um.addBook(new BankBook());
        // The bank entries also mirror activation. A positive amount of 100 booked an outflow of
        // 100 and a local end of -OriAmount_; here it books an outflow of -100 and +OriAmount_. A
        // negative amount uses the inflow side instead.
        var bankBook = um.add(new BankData());
        bankBook.setDate(cdsTranH.getFastDate("TBDate_"));
        bankBook.setBankCode(cdsTranH.getString("BankName_"));
        bankBook.setEndExRate(cdsTranH.getDouble("ExRate_"));
        if (amount > 0) { // 正常情况
            bankBook.setOutAmount(amount * -1);
            bankBook.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        } else {
            bankBook.setInAmount(amount);
            bankBook.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        }
        // 执行记账
        um.execute();

        // 同步到 ERP 软件
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        // Index_ 1 is placed in dataIn's head before the upload, which receives dataIn alongside
        // the header-and-lines set.
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        // Removes the cached balance that UpdateStatus1 stores under company, supplier and bill
        // number.
        Redis.delete(String.join("-", getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo)); // 清除redis缓存

        String tempStr = String.format(Lang.as("%s 撤消了已生效的付款单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // service 的返回值
        DataRow headOut = dataOut().head();
        // subProcessing reads these head fields. TBNo_ is the former CP bill number, SrcNo_ is
        // this payment bill, and createType and Source_ choose the cancel queue.
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo);
        headOut.setValue("SrcNo_", tbNo);
        headOut.setValue("createType", createBillEnum);
        headOut.setValue("isAsync", isAsync);
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        // The amount is returned negated, so a revoked 100 reports -100.
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        headOut.setValue("Source_", cdsTranH.getInt("Source_"));
        var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Channel.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.未生效);
        }

        // 现金付款回写
        List<Object> list = cdsTranB.records().stream().filter(row -> row.hasValue("SrcNo_"))
                .map(row -> row.getValue("SrcNo_")).toList();
        // Lines with a SrcNo_ go to the write-back queue with false only when the bank is the cash
        // text; UpdateStatus1 sends true for the same case.
        if (!list.isEmpty() && Lang.as("现金").equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class)) {
                queue = Application.getBean(QueueAPCashWriteback.class);
            }
            if (queue != null) {
                queue.appendMsg(this, new QueueAPCashWritebackData(list, false));
            }
        }
    }

    // 付款单生效后调用的外部扩展接口
    public interface TAppTranAP_UpdateStatus1 {
        /**
         * Every Spring bean of this type runs after activation's book entries, inside
         * update_status's transaction, so a thrown DataValidateException stops the whole
         * activation.
         */
        void execute(IHandle handle, String tbNo) throws DataValidateException;
    }

    /**
     * Fills bank, account and payee on the header only when the bank is empty. Pay type 个人 reads
     * the staff record and 企业 reads the supplier record, both by ObjCode_. Other pay types leave
     * the fields as they are. A failed service call throws.
     */
    private void setBankInfo(MysqlQuery cdsTranH) throws ServiceExecuteException {
        // 银行信息有内容则返回
        if (!Utils.isEmpty(cdsTranH.getString("SupAccountBank_")))
            return;

        if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.个人.ordinal()) {
            DataRow data = HrServices.SvrStaffMan.download
                    .callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_")))
                    .getHeadOutElseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("AccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("AccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        } else if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.企业.ordinal()) {
            DataSet data = ScmServices.TAppSupInfo.Download
                    .callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_")))
                    .elseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("SupAccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("SupAccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        }


    }

    /**
     * Starts a payment for a bill. The user needs finish rights on acc.ap.manage, a phone in the
     * input requires a matching SMS code, and a per-bill lock refuses a second request while one
     * is held. The wallet bank only runs validations here; other banks go through bankPay, whose
     * return value is not used.
     */
    public boolean payAP() throws WorkingException, TBNoNotFindException, DataValidateException,
            ServiceExecuteException, CorpNotFindException {

        // 权限校验
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款权限"), !ps.isFinish());

        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // 检测是否需要手机验证码
        if (headIn.hasValue("phone")) {
            String phone = headIn.getString("phone");
            String code = headIn.getString("code");
            // The code is checked against the one sendVerifyCode stored for the same phone text. A
            // match consumes it.
            checkVerifyCode(phone, code);
        }

        // 单据是否存在付款锁定,如果存在不允许重复提交
        TranAPLocker locker = new TranAPLocker(getCorpNo(), tbNo);
        if (!locker.lock())
            throw new DataValidateException(Lang.as("已经存在付款请求，不允许重复提交"));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        String prePassword = dataIn().head().getString("pwd");
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String bankName = cdsTranH.getString("BankName_");

        // The plain wallet text is refused outright, before any amount check.
        if (Lang.as("电子钱包").equals(bankName))
            throw new DataValidateException(Lang.as("电子钱包转账功能正在开发中"));

        else if (BankInfoEntity.DealType.小象电子钱包.name().equals(bankName)) {
            // Both totals are rounded to two decimals before comparing, so a header of 100.004
            // matches lines summing 100.00. The total must then be positive, and the supplier's
            // card, bank and payee must all be filled.
            double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);
            double totalBillAmount = cdsTranB.records().stream()
                    .mapToDouble(dataRow -> dataRow.getDouble("BillAmount_")).sum();
            totalBillAmount = Utils.roundTo(totalBillAmount, -2);
            if (totalBillAmount != totalAmount)
                throw new DataValidateException(String.format(Lang.as("单身冲账金额汇总 %s 与单头付款金额不一致 %s"), totalBillAmount, totalAmount));

            if (totalAmount <= 0)
                throw new DataValidateException(String.format(Lang.as("%s 付款单转账金额必须为正数"), tbNo));
            String bankCard = cdsTranH.getString("SupAccountNo_");

            if (Utils.isEmpty(bankCard))
                throw new DataValidateException(Lang.as("供应商银行卡号 不允许为空"));

            String supBankName = cdsTranH.getString("SupAccountBank_");

            if (Utils.isEmpty(supBankName))
                throw new DataValidateException(Lang.as("供应商开户银行 不允许为空"));
            String bankUser = cdsTranH.getString("SupPayeeName_");
            if (Utils.isEmpty(bankUser))
                throw new DataValidateException(Lang.as("供应商银行户名 不允许为空"));
        } else {
            bankPay(tbNo, prePassword, cdsTranH, cdsTranB);
        }

        locker.unlock();
        return true;
    }

    /**
     * Makes a bill effective. It checks state, may divert the bill to approval, validates date,
     * bank data and CP offsets, marks CP lines offset, books AP and bank entries, runs extension
     * beans, syncs to ERP and caches a balance. The fields it writes to dataOut's head feed
     * subProcessing.
     */
    private void UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 抛转
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // With isAsync, a bill still marked in transfer can be activated.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中 && !isAsync);

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        // 检查是否使用工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.AP.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When workflow is on and the flow class rejects this header, the bill becomes submitted
        // and WorkFlow_ goes into dataOut's head. The method then returns before permission
        // checks, book entries or CP changes.
        if (workFlowEnabled) {
            // 预判是否需要送签
            String flowClass = TbUtils.getFlowClass(this, TBType.AP);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            if (!obj.check(cdsTranH.current())) {
                // 跳转至送签流程
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return;
            }
        }

        //权限审查
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款单生效权限，不允许生效！"),
                !ps.isFinish() && !isAsync);

        // 单据月份大于当前月份不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            // Both dates are compared at the start of their month, so any day of the current month
            // passes and the first day of next month fails.
            throw new DataValidateException(
                    String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        }
        if (EnableAPBank.isOn(this)) {
            // 银行校验
            if (Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))
                    || Utils.isEmpty(cdsTranH.getString("SupAccountNo_"))
                    || Utils.isEmpty(cdsTranH.getString("SupPayeeName_")))
                throw new DataValidateException(Lang.as("银行信息填写不完整，不允许生效"));
        }

        // 如果不是当天补登付款单则不允许生效
        if (DisableRegNotTodayAPAR.isOn(this) && !isAsync
                && cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Day, new FastDate()) != 0) {
            // With the option on, a non-async activation needs TBDate_ to be today: the day
            // difference must be exactly 0.
            throw new DataValidateException(Lang.as("您不允许补登记非当天的登记付款单据！"));
        }

        // The account-and-bank requirement applies only when sync is on and SyncERPToVine is
        // absent. UpdateStatus0 tests that flag with hasValue; this method tests it with exists.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }

        if (syncErp) {
            if (Utils.isEmpty(cdsTranH.getString("SupAccountNo_"))
                    || Utils.isEmpty(cdsTranH.getString("SupAccountBank_")))
                throw new DataValidateException(Lang.as("供应商银行不允许为空！"));
        }

        // 是否付款给供应商
        boolean isSup = cdsTranH.getInt("PayType_") == 0;

        // 检查财务结账状态
        TAppACLockedSet.checkFinancialColse(this,
                cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否能进行冲账
        Map<String, List<String>> map = cdsTranB.records().stream()
                .filter((t) ->
                        Utils.isNotEmpty(t.getString("CPNo_")) && Utils.isNotEmpty(t.getString("SrcNo_"))
                ).collect(Collectors.groupingBy(
                        t -> t.getString("CPNo_"),
                        Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())
                ));
        // Lines with both CPNo_ and SrcNo_ are grouped by CP bill; for example two lines on CP1
        // and one on CP2 give {CP1:[s1,s2], CP2:[s3]}. The grouped sources are validated before
        // any CP line changes.
        FinanceTools.checkCPBillState(this, map);

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());

        double totalBill = 0;
        // Each CP-linked line marks its CP line 已冲账 with this bill number. BillAmount_ of every
        // line, linked or not, goes into totalBill, which is rounded and must not exceed a
        // positive Amount_. RemainAmount_ later becomes Amount_ minus it; for example 1000 with
        // 600 offset leaves 400.
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_"))) {
                // 更新应付对账单
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"),
                        TBStatusEnum.已生效, tbNo, cdsTranB.getDouble("BillAmount_"));
            }
            totalBill = totalBill + cdsTranB.getDouble("BillAmount_");
        }

        // 冲账金额不允许大于付款金额
        if (cdsTranH.getDouble("Amount_") > 0 && Utils.roundTo(totalBill, -2) > Utils.roundTo(cdsTranH.getDouble("Amount_"), -2))
            throw new DataValidateException(Lang.as("冲账金额不允许大于付款金额"));
        // 生效
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        // An empty cash-flow code takes the first Code_ returned by the collect-branch service. If
        // nothing comes back, it stays empty.
        if ("".equals(cdsTranH.getString("CashCode_"))) {
            ServiceSign svr = FinanceServices.SvrCashFlow.collectBranch.callLocal(this,
                    DataRow.of("CollectBranch_", 1));
            DataSet dataOut = svr.dataOut();
            if (!dataOut.eof()) {
                cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
            }
        }
        // 是否为终版
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);

        // 应退余款
        cdsTranH.setValue("RemainAmount_", Utils.roundTo(cdsTranH.getDouble("Amount_") - totalBill, -2));
        // 根据选项更新单据日期为生效日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // With this option on, TBDate_ becomes today. The book month was already set from the
            // stored date, and the entries below read this new date.
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Any nonzero offset total marks the bill offset, and an offset status forces Offset_ on.
        if (totalBill != 0) {
            cdsTranH.setValue("OffsetStatus_", true);
        }
        if (cdsTranH.getBoolean("OffsetStatus_") && !cdsTranH.getBoolean("Offset_")) {
            cdsTranH.setValue("Offset_", true);
        }
        // Async calls keep their existing BillNo_ and ToBill_.
        if (!isAsync) {
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        }
        cdsTranH.post();

        // 更新钱包余额
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginFactory.getPlugin(this, Plugin_SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent())
                pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
        }

        // 生成应退未退帐款
        double amount = cdsTranH.getDouble("Amount_");
        // For offset supplier bills, the AP book gets a difference of +Amount_. When nothing
        // remains, it also gets a bill amount of -Amount_ and a back amount of +Amount_, the exact
        // negatives of what UpdateStatus0 books.
        if (cdsTranH.getBoolean("Offset_") && isSup) {
            var data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount);
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount * -1);
                data.setBackCrCpAmount(amount);
            }
        }

        // 增加银行流水帐
        um.addBook(new BankBook());
        var data = um.add(new BankData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setBankCode(cdsTranH.getString("BankName_"));
        data.setEndExRate(cdsTranH.getDouble("ExRate_"));
        // A positive amount books an outflow with a negative local end. A negative amount, such as
        // -50, books an inflow of 50 with a positive local end.
        if (amount > 0) {
            data.setOutAmount(amount);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        } else {
            data.setInAmount(amount * -1);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        }

        um.execute();

        // 调用外部扩展接口
        ApplicationContext context = SpringBean.context();
        Collection<TAppTranAP_UpdateStatus1> apInterfaces = context.getBeansOfType(TAppTranAP_UpdateStatus1.class).values();
        for (TAppTranAP_UpdateStatus1 apInterface : apInterfaces) {
            apInterface.execute(this, tbNo);
        }

        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 同步至ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        var tempStr = String.format(Lang.as("%s 确认了草稿状态的付款单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // A partial remainder caches an estimated supplier balance for 180 seconds (30*6) under
        // company-supplier-bill. The value is this month's EndAmount_ minus Amount_, or just
        // -Amount_ when no row exists; for example 2000 and 500 give "1500".
        if (cdsTranH.getDouble("RemainAmount_") != 0) {
            // 汇总余额 = 当月期末余额 + 本单未付金额
            double billAmount = cdsTranH.getDouble("Amount_") * -1;
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AP'",
                    "ARAPamount", getCorpNo(), escapeSqlText(cdsTranH.getString("ObjCode_")), new Datetime().getYearMonth());
            cdsAmount.open();
            double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo),
                    Utils.formatFloat("#.##", endAmount), 30 * 6);
        }

        DataRow headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        // TBNo_, TBDate_, TB_ and Offset_ go to the head. subProcessing reads Offset_ there to
        // decide whether to create the offset CP bill.
        headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_", "Offset_");
        headOut.copyValues(dataIn().head(), "CPNo_", "CreateType_");
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("isAsync", this.dataIn().head().getBoolean("isAsync"));
        // 如果频道改变了单据状态
        Optional<Plugin_TAppTranAP_Channel> pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Channel.class);
        if (pluginsOne.isPresent())
            pluginsOne.get().updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.已生效);

        // 现金付款时反写对账单
        List<Object> list = cdsTranB.records().stream()
                .filter((row) -> row.hasValue("SrcNo_"))
                .map((row) -> row.getValue("SrcNo_"))
                .toList();
        // Cash payments with source lines queue the write-back with true; UpdateStatus0 sends
        // false for the reverse.
        if (!list.isEmpty() && Lang.as("现金").equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class))
                queue = Application.getBean(QueueAPCashWriteback.class);
            if (queue != null)
                queue.appendMsg(this, new QueueAPCashWritebackData(list, true));
        }
    }

    /**
     * Sends a six-digit SMS code for confirming a payment and returns a message with the masked
     * phone. The code stays in Redis under a per-phone key, which checkVerifyCode later reads and
     * deletes.
     */
    @Description("发送验证码（用于付款单付款）")
    @DataValidate(value = "phone", message = "手机号码不允许为空")
    public DataSet sendVerifyCode(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // safeString is applied before the phone forms the Redis key, and checkVerifyCode builds
        // its key from the raw phone field.
        String phone = Utils.safeString(headIn.getString("phone"));

        // 验证码有效时间
        // 生成验证码并设置到Redis缓存中
        String verifyCode;
        // The code is stored per phone for 300 seconds. While it exists a new request is refused,
        // even if the earlier SMS failed to send.
        try (Jedis redis = JedisFactory.getJedis()) {
            Integer keyTimeout = 300;
            // The key is built from this class and the phone, so each phone holds at most one
            // pending code.
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, phone);
            String value = redis.get(key);
            if (!Utils.isEmpty(value)) {
                log.info("{} buff verifyCode exists", phone);
                throw new DataValidateException(Lang.as("验证码5分钟内有效，请检查您的手机短信。"));
            } else {
                verifyCode = Utils.getNumRandom(6); // 生成随机的6位数验证码
                log.info("{} new verifyCode generated", phone);
                // setex stores the code and its 300-second expiry in a single call.
                redis.setex(key, keyTimeout, verifyCode);
            }
        }

        NotifyVerifyCode obj = new NotifyVerifyCode(verifyCode); // 创建短信验证码通知对象
        if (obj.send(systemTable.getManageBook(), phone)) {
            // 记录发送日志
            NotifyHistory.append(handle, handle.getUserCode(), phone, obj.getTemplateText());
        } else {
            throw new DataValidateException(String.format(Lang.as("验证码发送失败：%s"), obj.getMessage()));
        }

        // Only the reply shows the masked number; the key and the SMS used the full phone text.
        phone = Utils.confused(phone, 3, 4); // 隐私保护
        String message = String.format(Lang.as("已将验证码发送至手机 %s"), phone);
        // Only development servers echo the code in the reply, since there the SMS may not be
        // received.
        if (serverConfig.isServerDevelop()) { // 测试环境直接返回验证码
            message = String.format(Lang.as("%s（测试版本，验证码：%s）"), message, verifyCode);
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Message_", message);
        // State 1 marks the call as successful to its caller.
        return dataOut.setState(1);
    }

    // 付款申请，校验验证码是否正确
    private void checkVerifyCode(String secretMobile, String verifyCode) throws DataValidateException {
        // The key must be built from the same phone text used in sendVerifyCode. A wrong code
        // leaves the key in place so the user can retry until it expires.
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, secretMobile);
            String buffVerify = redis.get(key);
            // A missing or empty stored value reports expiry before the input code is compared.
            // The comparison is an exact string match.
            DataValidateException.stopRun(Lang.as("您的验证码已过期，请重新获取！"), Utils.isEmpty(buffVerify));
            DataValidateException.stopRun(Lang.as("您的验证码输入错误，请重新输入！"), !verifyCode.equals(buffVerify));
            // Deleting after a match makes each code single-use.
            redis.del(key);
        }
    }

    /**
     * 执行付款
     *
     * @param tbNo        付款单编号
     * @param prePassword 密钥
     * @return 执行结果
     * @throws DataValidateException    数据验证异常
     * @throws WorkingException         工作异常
     * @throws TBNoNotFindException     NO号未找到异常
     * @throws ServiceExecuteException  服务执行异常
     * @throws CorpNotFindException 公司未找到异常
     */
    private boolean bankPay(String tbNo, String prePassword, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataValidateException, WorkingException, TBNoNotFindException, ServiceExecuteException, CorpNotFindException {
        // Validates a bill and sends its transfer through the configured bank. Bank info and its
        // config must both exist under the bill's bank name, the config must parse into an
        // automatic BankConfig with a deal type, and no line may have a trade in progress or
        // already successful. After the account-set gate, totals, a single card and the supplier's
        // bank data are checked, and only the master server sends.
        String paymentBank = cdsTranH.getString("BankName_");
        BankInfoEntity entity = EntityOne
                .open(this, BankInfoEntity.class,
                        (SqlWhere where) -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format(Lang.as("%s 付款银行信息不存在"), paymentBank)));

        BankConfigInfoEntity config = EntityOne
                .open(this, BankConfigInfoEntity.class,
                        (SqlWhere where) -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format(Lang.as("%s 付款银行信息配置不存在"), paymentBank))
                );
        // The target type comes from the bean named in the config. Parse errors and a class that
        // is not a BankConfig both end in the same "not correct" error.
        Class<? extends Object> configClass = Application.getBean(config.getConfigClass_(), Object.class).getClass();
        BankConfig bankConfig = null;
        try {
            bankConfig = (BankConfig) JsonTool.fromJson(config.getConfigContent_(), configClass);
        } catch (Exception e) {
            throw new DataValidateException(String.format(Lang.as("%s 付款银行信息配置不正确"), paymentBank));
        }

        // Payment needs both automatic mode and a configured deal type.
        if (!(bankConfig.isAutomatic() && bankConfig.getDealType() != BankInfoEntity.DealType.未配置)) {
            throw new DataValidateException(String.format(Lang.as("%s 不是对接银行或未配置对接信息，请手工处理转账"), paymentBank));
        }

        // 检查是否已经有交易发出
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            int it = cdsTranB.getInt("It_");
            // TradeStatus_ holds the ordinal of Apcashb.TradeStatus, so reordering that enum
            // changes what every stored row means. Any line still in 受理中 or already 交易成功 blocks a
            // second payment of this bill; failed lines do not.
            if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus) {
                throw new DataValidateException(String.format(Lang.as("单序 %s 银行交易受理中，不允许再次发起付款申请"), it));
            } else if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus) {
                throw new DataValidateException(String.format(Lang.as("单序 %s 银行交易已成功，不允许再次发起付款申请"), it));
            }
        }

        // 仅指定帐套且为当前帐套时才继续自动转账
        boolean isZy = "222003".equals(cdsTranH.getString("CorpNo_")) && (cdsTranH.getString("CorpNo_").equals(getCorpNo()));
        // For any other account set this returns true without calling a bank, so the caller sees
        // success with no transfer made.
        if (!isZy) {
            return true;
        }

        // 计算单头付款金额
        double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);

        // 计算单身冲账金额汇总
        double totalBillAmount = cdsTranB.records().stream()
                .mapToDouble(dataRow -> dataRow.getDouble("BillAmount_")).sum();
        totalBillAmount = Utils.roundTo(totalBillAmount, -2);

        // 判断实付与输入金额：
        if (totalBillAmount != totalAmount) {
            throw new DataValidateException(String.format(Lang.as("单身冲账金额汇总 %s 与单头付款金额不一致 %s"), totalBillAmount, totalAmount));
        }
        // 判断是否具备转账条件
        if (totalAmount <= 0) {
            throw new DataValidateException(String.format(Lang.as("%s 付款单转账金额必须为正数"), tbNo));
        }

        // Distinct non-empty body card numbers; repeats of one card collapse, and blank cards are
        // ignored. If every card is blank the set is empty and the check at 207 rejects the bill.
        Set<String> bodyBanks = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String bankCard = cdsTranB.getString("BankNo_");
            if (!Utils.isEmpty(bankCard)) {
                bodyBanks.add(bankCard);
            }
        }
        // Two different cards on the lines stop the transfer, while one card repeated across
        // several lines is accepted.
        if (bodyBanks.size() > 1) {
            throw new DataValidateException(Lang.as("付款单身出现多张银行卡，不允许多卡同时发起转账"));
        }

        String bankCard = cdsTranH.getString("SupAccountNo_"); // 收款银行账号
        if (Utils.isEmpty(bankCard)) {
            throw new DataValidateException(Lang.as("供应商银行卡号 不允许为空"));
        }
        if (!bodyBanks.stream().anyMatch(item -> item.equals(bankCard))) {
            throw new DataValidateException(Lang.as("单身、单头银行卡号不一致，不满足转账支付条件"));
        }

        // 收款银行
        String bankName = cdsTranH.getString("SupAccountBank_");
        if (Utils.isEmpty(bankName)) {
            throw new DataValidateException(Lang.as("供应商开户银行 不允许为空"));
        }

        // 银行卡户名
        String bankUser = cdsTranH.getString("SupPayeeName_");
        if (Utils.isEmpty(bankUser)) {
            throw new DataValidateException(Lang.as("供应商银行户名 不允许为空"));
        }

        // 银行接口是正式服务接口，测试环境不会进入此通道进行调用，杜绝调用错误！
        if (!serverConfig.isServerMaster()) {
            // Non-master servers set a message and return false without calling the bank, and the
            // line statuses stay untouched.
            log.warn("非正式环境不允许调用银行接口");
            dataOut().setMessage(Lang.as("非正式环境不允许调用银行接口"));
            return false;
        }

        // 根据不同的银行进行转账处理
        switch (bankConfig.getDealType()) {
            // Only this deal type and the one below send anything. Every other deal type matches
            // no case, and the method returns true.
            case 海峡银行:
                ResponseData transfer;
                // The same-bank transfer is chosen only when the supplier bank name equals the
                // Lang.as text exactly.
                if (Lang.as("海峡银行").equals(bankName)) {
                    // The transfer sends the rounded header total, the bill number and the
                    // password from the input, using the paying account from BankInfoEntity.
                    transfer = new BankTransfer1(entity.getAccountNo_(), entity.getAccountName_(), bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo, prePassword);
                    String bizNo = transfer.getBizNo();
                    Datetime time = new Datetime();
                    String msg = transfer.getItems().get("ReturnMsg");
                    // Only body rows with this bill and this card are updated, so rows with a
                    // blank BankNo_ keep their old trade fields.
                    EntityMany.open(this, Apcashb.class, (SqlWhere where) -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll((item) -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                    });
                } else {
                    transfer = new BankTransfer2(entity.getAccountNo_(), entity.getAccountName_(), bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo, prePassword);
                    String bizNo = transfer.getBizNo();
                    Datetime time = new Datetime();
                    String msg = transfer.getItems().get("ReturnMsg");
                    EntityMany.open(this, Apcashb.class, (SqlWhere where) -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll((item) -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                        // Only the other-bank path sets 待处理 here; both paths then get their final
                        // status from the return code below.
                        item.setTradeStatus_(Apcashb.TradeStatus.待处理.ordinal());
                    });
                }

                // 交易成功 and 交易成功1 mark success, 银行已受理 marks 受理中 (which blocks retries through the
                // check above), and any other code marks failure, which allows a retry.
                ReturnCodeEnum returnCode = ReturnCodeEnum.getEnum(transfer.getItems().get("ReturnCode"));
                // getEnum maps the bank's ReturnCode text to a constant, and the log line records
                // that constant's name.
                switch (returnCode) {
                    case 交易成功, 交易成功1:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll((item) -> item.setTradeStatus_(Apcashb.TradeStatus.交易成功.ordinal()));
                        break;
                    case 银行已受理:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll((item) -> item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal()));
                        break;
                    default:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll((item) -> item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal()));
                }
                log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount, returnCode.name());
                break;
            case 中国银行:
            	// 判断是否需要登录?
            	String key = String.join(":", "boc", bankConfig.getTerminateId(), bankConfig.getCustomerId(), bankConfig.getOperatorId());
            	// The sign-in token is cached in Redis under a key made of the terminal, customer
            	// and operator ids, so bills sharing these credentials reuse it for up to 780
            	// seconds.
            	String token;
            	try(Jedis redis = JedisFactory.getJedis()) {
            		token = redis.get(key);
            	}
            	// Without a cached token, a sign-in is made with the input password, and only
            	// status B001 stores the token. Otherwise the token stays as read, and the
            	// transfer below is still sent with it.
            	if(Utils.isEmpty(token)) {
            		// Each bank request carries a new random 10-digit number.
            		var signInRequest = new SignIn.SignInRequest(bankConfig.getPrefixHost(), bankConfig.getTerminateId(), Utils.getNumRandom(10), 
            					bankConfig.getCustomerId(), bankConfig.getOperatorId());
            		signInRequest.setPassword(prePassword);
            		var response = signInRequest.request();
            		if(response.status().rspcod().equals(BocReturnCode.B001.name())) {
            			token = response.token();
            			try(Jedis redis = JedisFactory.getJedis()) {
            				redis.setex(key, 780, token);
                    	}
            		}
            	}
            	// 发起转帐交易
            	String insid = String.join("", this.getCorpNo(), tbNo);
            	// The institution reference is the company number followed by the bill number, cut
            	// to 32 characters. For example, a 6-character company with a 30-character bill
            	// gives 36 characters, trimmed to the first 32.
            	if(insid.length() > 32) {
            		insid = insid.substring(0, 32);
            	}       	
            	// Each request carries a fresh random 10-digit sequence number.
            	var ship = new QuickShip.QuickShipRequest(bankConfig.getPrefixHost(), bankConfig.getTerminateId(), Utils.getNumRandom(10), 
            					bankConfig.getCustomerId(), bankConfig.getOperatorId(), insid, token);
            	ship.setFrActnam(entity.getAccountName_()) // 转出户名
            		.setFrActacn(entity.getAccountNo_()); // 转出账户
            	String idNum = "";
            	
            	// 检查是否呈链数据
            	OurInfoEntity ourinfo = ourInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
            	// Only account sets whose Original_ is FPL can pay through this bank; all others
            	// get the error at 371.
            	if(ourinfo.getOriginal_().ordinal() == Original.FPL.ordinal()) {
            		MysqlQuery query = new MysqlQuery(this);
            		query.add("select * from %s", "p_payee_register");
                	query.addWhere()
                		.eq("payee_name_", bankUser)
                		.eq("bank_card_", bankCard)
                	.build();
                	query.open();
                	if(query.eof()) {
                		throw new DataValidateException(String.format(Lang.as("未查找到 %s 的身份证号"), bankUser));
                	}
            		// The payee's ID number comes from the first p_payee_register row matching
            		// both name and card; no row or an empty value stops the payment.
            		idNum = query.getString("identity_card_");
            		if(Utils.isEmpty(idNum)) {
            			throw new DataValidateException(String.format(Lang.as("未查找到 %s 的身份证号"), bankUser));
            		}
        			// The amount fields are the rounded header total turned into text by
        			// String.valueOf; for example 1500.5 becomes "1500.5".
        			ship.setToactn(bankCard) // 转入账户 :收款人银行卡号
                	.setToname(bankUser) // 转入户名 :收款人姓名
                	.setPydcur("CNY") // 付款币种 :CNY
                	.setPydamt(String.valueOf(totalAmount)) // 付款金额 :单位元
                	.setToidtp("01") // 转入方证件类型
                	.setTobank(bankName) // 转入行名
                	.setToidet(idNum);// 收款人证件号
        			ship.setPybcur("CNY") // 收款笔币种 :CNY
                	.setPybnum("1") // 收款笔数 :统一报1笔
                	.setPybamt(String.valueOf(totalAmount)); // 收款笔总金额 :单位元
                	// The card type depends only on whether the supplier bank name contains the
                	// Lang.as text for 中国银行.
                	if(bankName.contains(Lang.as("中国银行"))) {
                		ship.setCrdtyp("7"); // 卡类别
                	} else {
                		ship.setCrdtyp("6");
                	}
        			
                	ship.setFurinfo("EH") // 最终收款人信息
                	.setUseinf(String.join(" ", Lang.as("运费"), tbNo)); // 交易明细
                	// The transfer date is the server's current date.
                	ship.setTrfdate(new FastDate().format("yyyyMMdd")); // 转账日期 :yyyyMMdd
                	
                	var response = ship.request();
                	var rs = (QuickShip.QuickShipRs)response.bizResponse();
                	// Only a non-null business response with status B001 counts as accepted; the
                	// rows then store the bank's insid and move to 受理中.
                	if(rs != null && response.status().rspcod().equals(BocReturnCode.B001.name())) {
                		// On acceptance, the bank's insid becomes the trade number of every line
                		// with this card. A refusal marks the same lines failed, which lets a
                		// later payAP try again.
                		EntityMany.open(this,Apcashb.class, where -> {
    	            		where.eq("TBNo_", tbNo)
    	            			.eq("BankNo_", bankCard);
    	            	}).updateAll(item -> {
    	            		item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal());
    	            		item.setBankTradeNo_(rs.insid());
    	            		item.setTradeTime_(new Datetime());
    	            		item.setTradeInfo_(rs.status().rspmsg());
    	            	});
                	} else {
                		EntityMany.open(this,Apcashb.class, where -> {
    	            		where.eq("TBNo_", tbNo)
    	            			.eq("BankNo_", bankCard);
                		}).updateAll(item -> {
                			item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal());
                			item.setTradeTime_(new Datetime());
    	            		item.setTradeInfo_(response.status().rspmsg());
                		});
                	}
                	log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount, response.status().rspmsg());
            	} else {
            		throw new DataValidateException(Lang.as("目前仅支持呈链"));
            	}
        }
        // true only means the request was made; the bank outcome is recorded in the Apcashb rows.
        return true;
    }

    /**
     * Sets one CP line's offset state and refreshes the CP header total. On activation, the line's
     * BillAmount_ becomes its full Amount_. On revoke, it becomes the source AP bill's
     * RemainAmount_ minus Amount_ when the line came from AP, else 0. A line number not found
     * changes no line but still refreshes the header.
     */
    private void updateCP(String tbNo, int it, TBStatusEnum status, String apNo, double billAmount) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cpbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSqlText(tbNo));
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("应付对账单 %s 不存在"), tbNo));
        }
        if (ds.locate("It_", it)) {
            ds.edit();
            if (status == TBStatusEnum.已生效) {
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else if (TBType.AP.name().equals(ds.getString("SrcTB_"))) {
                MysqlQuery dsAP = new MysqlQuery(this);
                dsAP.add("select RemainAmount_,Amount_ from %s", "APCashH");
                dsAP.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSqlText(ds.getString("SrcNo_")));
                dsAP.open();
                // For example, a source AP bill with Amount_ 500 and RemainAmount_ 100 gives this
                // CP line a BillAmount_ of -400.
                ds.setValue("BillAmount_", dsAP.getDouble("RemainAmount_") - dsAP.getDouble("Amount_"));
            } else {
                ds.setValue("BillAmount_", 0);
            }
            ds.setValue("APStatus_", (status == TBStatusEnum.已生效 ? CPBillBEntity.APStatusEnum.已冲账 : CPBillBEntity.APStatusEnum.待冲账));
            ds.setValue("APNo_", apNo);
            ds.post();
        }
        // The sum covers every loaded line of the CP bill, including the one just posted, and
        // becomes the CP header's BillAmount_.
        double totalBill = ds.records().stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();

        ds.clear();
        ds.add("select * from %s", "cpbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSqlText(tbNo));
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("应付对账单 %s 不存在"), tbNo));
        }
        ds.edit();
        ds.setValue("BillAmount_", totalBill);
        ds.post();
    }

    // 作废单据
    private void UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException, ServiceExecuteException, SupNotFindException {
        // Cancels a bill that is not final. It needs recycle rights on acc.ap.manage unless async,
        // releases the AR bills named on its lines, and queues the wallet bill with false. A final
        // bill must be revoked first.
        DataRow headIn = this.dataIn().head();
        boolean isAsync = headIn.getBoolean("isAsync");

        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有付款单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);

        // 打开付款单信息
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中 && !isAsync);

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        // directUpdateStatus reaches this check after UpdateStatus0 has cleared Final_, so a
        // revoked bill passes it.
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 释放代垫冲账单申请标识
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String billNumber = cdsTranB.getString("BillNumber_");
            if (!Utils.isEmpty(billNumber)) {
                // Each AR bill named in BillNumber_ returns to unprocessed, with endorsee,
                // processed amount and account cleared; bill numbers with no AR record are
                // skipped.
                EntityOne<ArBillEntity> arbillOne = EntityOne.open(this, ArBillEntity.class, billNumber);
                if (!arbillOne.isEmpty()) {
                    arbillOne.update(item -> {
                        item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
                        item.setEndorsee_("");
                        item.setProcess_amount_(0D);
                        item.setAcc_no_("");
                    });
                }
            }
        }
        QueueAPToThreePaymentImpl queue = null;
        if (Application.containsBean(QueueAPToThreePaymentImpl.class))
            queue = Application.getBean(QueueAPToThreePaymentImpl.class);
        if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
            queue.append(this, tbNo, false);
        }

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的付款单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Sets lock_ on every bill listed in dataIn's rows to the head's Status_ flag, in one batch of
     * UPDATE statements. CorpNo_ must be present in the head, although the statements use the
     * session's company.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");

        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));

        BatchScript bs = new BatchScript(this);
        while (this.dataIn().fetch()) {
            // The boolean is formatted straight into each statement as true or false.
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "APCashH", status,
                    getCorpNo(), sqlLiteral(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * Same escaping as escapeSqlText: backslashes and single quotes doubled, and null gives an
     * empty string.
     */
    private static String sqlLiteral(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Lists payment headers by optional filters, ordered by number and date. It adds user names
     * and, for submitted bills, the approval record.
     */
    public boolean Search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ah.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ah.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ah.ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ah.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("BankName_"))
            f.byField("ah.BankName_", headIn.getString("BankName_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("ah.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("Remark_"))
            f.byLink(new String[]{"ah.Remark_", "ah.ManageNo_"}, headIn.getString("Remark_"));
        // Filtering on OffsetStatus_ also keeps only bills with no BillNo_.
        if (headIn.hasValue("OffsetStatus_")) {
            f.byField("ah.OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            f.byParam("ah.BillNo_='' or ah.BillNo_ is null");
        }
        DataCell isOffsetWork = headIn.bind("isOffsetWork");
        if (isOffsetWork.hasValue() && isOffsetWork.getBoolean())
            f.byField("ah.Offset_", isOffsetWork.getBoolean());
        // Status_ above -2 filters that exact value, -2 means everything except cancelled, and
        // anything below -2 adds no status filter.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("ah.Status_", headIn.getInt("Status_"));
            else if (headIn.getInt("Status_") == -2)
                f.byParam(String.format("ah.Status_<>%d", TBStatusEnum.已作废.ordinal()));
        }
        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To"))
            f.byBetween("ah.OriAmount_", headIn.getDouble("OriAmount_From"), headIn.getDouble("OriAmount_To"));
        if (headIn.hasValue("SuperSearchText_"))
            f.byLink(new String[]{"ah.ObjCode_", "ah.ObjName_"}, headIn.getString("SuperSearchText_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ah.Remark_", "ah.Subject_", "ah.SupAccountBank_", "ah.TBNo_", "ah.BankName_"}, headIn.getString("SearchText_"));

        // 按单身管理编号筛选付款单
        if (headIn.hasValue("manage_no_")) {
            SqlText sqlText = new SqlText("exists(select UID_ from %s b", "APCashB");
            sqlText.add("where b.CorpNo_='%s' and b.TBNo_=ah.TBNo_ and b.ManageNo_ like '%%%s%%')", this.getCorpNo(),
                    sqlLiteral(headIn.getString("manage_no_")));
            f.byParam(sqlText.text());
        }

        Variant ADay = new Variant();
        // With history hidden, only bills dated on or after today minus the configured days are
        // listed.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("ah.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        f.add("select * from %s ah", "APCashH");
        f.setOrderText("order By ah.TBNo_,ah.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // 显示申请人、更新人及业务员姓名
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", userList.getName(salesCode));
            cdsTmp.setValue("Name_", userList.getName(salesCode));
            if (cdsTmp.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                        DataRow.of("TBNo_", cdsTmp.getString("TBNo_"), "data", "")).getHeadOutElseThrow().getString("result");
                // Line breaks in the audit record become non-breaking spaces, so it shows on one
                // line.
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 下载科目期初余额
     */
    public boolean Download_AccAmount() {
        // Builds this month's opening balance list of supplier payable accounts. It first carries
        // forward each nonzero closing balance of last month that has no row this month; a 300
        // closing becomes a row with opening 300, no movement and closing 300. Supplier rows under
        // the root account then follow optional type summary rows, optional zero rows for
        // suppliers without amounts, and a total row.
        DataRow headIn = this.dataIn().head();
        String ym = (new FastDate()).format("yyyyMM");
        String lastMonth = (new FastDate()).inc(Datetime.DateType.Month, -1).getYearMonth();
        //是否存在，不存在做期初数据
        BatchScript bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,", "AC_Amount2");
        bs.add("CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)");

        bs.add("select AA.CorpNo_,'%s',AA.ParentCode_,AA.AccCode_,AA.EndAmount_,0,0,0,", ym);
        bs.add("AA.EndAmount_,'%s',now(),uuid() from %s AA", this.getUserCode(), "AC_Amount2");
        bs.add("inner join %s AC on AA.CorpNo_=AC.CorpNo_ and AA.AccCode_=AC.Code_", "AccType2");
        bs.add("and AA.CorpNo_='%s' and AA.YM_='%s' and AA.EndAmount_<>0 and not exists(", this.getCorpNo(), lastMonth);
        bs.add("select AccCode_ from %s where CorpNo_=N'%s' and YM_='%s' and AccCode_=AA.AccCode_)", "AC_Amount2", this.getCorpNo(), ym);
        bs.exec();

        String rootCode = AccBaseFactory.get(this).ACC_2100_ROOT();
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("aa.CorpNo_", this.getCorpNo());
        f1.byField("aa.ParentCode_", rootCode);
        f1.byField("sc.Disable_", false);
        f1.byField("aa.YM_", ym);
        // 有检索文字时不按供应商类型过滤
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        // Search text drops both the type filter and the type summary rows.
        if (!hasSearchText) {
            if (headIn.hasValue("ObjType_"))
                f1.byField("sc.ObjType_", headIn.getString("ObjType_"));
        }
        if (headIn.hasValue("SearchText_"))
            f1.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        f1.add("select aa.AccCode_,at2.Name_ as AccName,aa.InitAmount_,");
        f1.add("aa.DrAmount_,aa.CrAmount_,aa.ProfitAmount_,aa.EndAmount_,sc.*");
        f1.add("from %s sc ", "supinfo");
        f1.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        f1.add("inner join %s at2 on aa.CorpNo_=at2.CorpNo_ and aa.AccCode_=at2.Code_ ", "AccType2");
        f1.setOrderText("order By sc.Code_");
        MysqlQuery cdsAmount = f1.open();

        double initAmount = 0, drAmount = 0, crAmount = 0, endAmount = 0;
        dataOut().fields().add("IsType_");
        // 先输出供应商类型行及其汇总金额
        if (!hasSearchText) {
            // Type rows come from PdmTools straight into dataOut, and each is filled in place by
            // GetObjTypeAmount before any supplier row is appended.
            if (headIn.exists("ObjType_")) {
                PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
                dataOut().first();
                while (dataOut().fetch()) {
                    this.GetObjTypeAmount(dataOut().getString("Code_"));
                    initAmount += dataOut().getDouble("InitAmount_");
                    drAmount += dataOut().getDouble("DrAmount_");
                    crAmount += dataOut().getDouble("CrAmount_");
                    endAmount += dataOut().getDouble("EndAmount_");
                }
            }
        }

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            this.dataOut().append().current().copyValues(cdsAmount.current());
            initAmount += cdsAmount.getDouble("InitAmount_");
            drAmount += cdsAmount.getDouble("DrAmount_");
            crAmount += cdsAmount.getDouble("CrAmount_");
            endAmount += cdsAmount.getDouble("EndAmount_");

        }

        // IsShow_ adds active suppliers with no amount row this month under the root, with all
        // four amounts set to 0.
        if (this.dataIn().head().getBoolean("IsShow_")) {
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("sc.CorpNo_", this.getCorpNo());
            f2.byField("sc.Disable_", false);
            if (headIn.hasValue("ObjType_"))
                f2.byField("sc.ObjType_", headIn.getString("ObjType_"));
            if (headIn.hasValue("SearchText_"))
                f2.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"}, headIn.getString("SearchText_"));
            if (headIn.hasValue("MaxRecord_"))
                f2.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
            f2.add("select at2.Name_ as AccName,sc.*");
            f2.add("from %s sc ", "supinfo");
            f2.add("inner join %s at2 on sc.CorpNo_=at2.CorpNo_ and sc.AccCode_=at2.Code_", "AccType2");
            f2.add("and not exists(select AccCode_ from %s ", "AC_Amount2");
            f2.add("where CorpNo_='%s' and YM_=N'%s' and sc.AccCode_=AccCode_ and ParentCode_=N'%s') ", this.getCorpNo(), ym, rootCode);
            MysqlQuery cdsTmp = f2.open();

            cdsTmp.first();
            while (cdsTmp.fetch()) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
                this.dataOut().setValue("InitAmount_", 0);
                this.dataOut().setValue("DrAmount_", 0);
                this.dataOut().setValue("CrAmount_", 0);
                this.dataOut().setValue("EndAmount_", 0);
            }
        }
        // 期初可修改时给出提示
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            this.dataOut().head().setValue("toAccWarn_", true);
        }
        // The total row puts its label in AccCode_ and sums the type rows and supplier rows alike.
        this.dataOut().append();
        this.dataOut().setValue("AccCode_", Lang.as("合计"));
        this.dataOut().setValue("InitAmount_", initAmount);
        this.dataOut().setValue("DrAmount_", drAmount);
        this.dataOut().setValue("CrAmount_", crAmount);
        this.dataOut().setValue("EndAmount_", endAmount);
        this.dataOut().post();
        return true;
    }

    // 汇总某一供应商类型在2100科目下的本月金额，写入当前输出行
    private void GetObjTypeAmount(String objType) {
        // Sums opening, debit, credit and closing amounts of active suppliers of one type under
        // parent code 2100 for this month. The sums go into dataOut's current row, so the caller
        // must position that row first.
        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("aa.ParentCode_", 2100);
        f.byField("sc.Disable_", false);
        f.byField("aa.YM_", (new FastDate()).format("yyyyMM"));
        // ObjType_如果没有带*号则补上，如01自动变01*
        if (Utils.pos("*", objType) == 0) {
            objType += "*";
        }
        f.byField("sc.ObjType_", objType);
        f.add("select sum(aa.InitAmount_) as InitAmount,sum(aa.DrAmount_) as DrAmount,");
        f.add("sum(aa.CrAmount_) as CrAmount,sum(aa.EndAmount_) as EndAmount");
        f.add("from %s sc ", "supinfo");
        f.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        MysqlQuery cdsAmount = f.open();
        if (!cdsAmount.eof()) {
            this.dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount"));
            this.dataOut().setValue("DrAmount_", cdsAmount.getDouble("DrAmount"));
            this.dataOut().setValue("CrAmount_", cdsAmount.getDouble("CrAmount"));
            this.dataOut().setValue("EndAmount_", cdsAmount.getDouble("EndAmount"));
        }
    }

    // 摘要资料下载
    public boolean paidDownload() throws DataException {
        // Reads the company's summary entries, seeding built-in ones when the list is empty and no
        // search was given, then copies them to dataOut filtered by the requested side.
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        query.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_"))
            query.byField("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("EnableAR_"))
            query.byField("EnableAR_", headIn.getBoolean("EnableAR_"));
        if (headIn.hasValue("EnableAP_"))
            query.byField("EnableAP_", headIn.getBoolean("EnableAP_"));
        if (headIn.hasValue("searchText_"))
            query.byLink(new String[]{"Code_", "Name_", "EnableAR_", "EnableAP_", "Group_", "System_", "Remark_"},
                    headIn.getString("searchText_"));

        query.add("Select * from %s ", "paidproject");
        query.setOrderText("order by It_");
        MysqlQuery ds = query.open();
        // Defaults are seeded only when nothing came back and no code or text search was given, so
        // an empty search result does not create rows. The EnableAR_ and EnableAP_ filters do not
        // count as a search here.
        boolean hasSearch = headIn.hasValue("Code_") || headIn.hasValue("searchText_");
        if (ds.eof() && !hasSearch) {
            appendDefaultPaid(ds, Lang.as("商品采购"), false, true);
            appendDefaultPaid(ds, Lang.as("商品销售"), true, false);
            appendDefaultPaid(ds, Lang.as("商品退货"), true, true);
            appendDefaultPaid(ds, Lang.as("期初开帐"), true, true);
            appendDefaultPaid(ds, Lang.as("余额调整"), true, true);
            appendDefaultPaid(ds, Lang.as("应收登记"), true, false);
            appendDefaultPaid(ds, Lang.as("应收调整"), true, false);
            appendDefaultPaid(ds, Lang.as("应付登记"), false, true);
            appendDefaultPaid(ds, Lang.as("应付调整"), false, true);

            OurInfoList outInfoList = SpringBean.get(OurInfoList.class);
            // A company with no info entry is treated as OBM. Only FPL gets the two waybill
            // entries.
            Original original = outInfoList.get(this.getCorpNo()).map(OurInfoEntity::getOriginal_)
                    .orElse(Original.OBM);
            if (original == Original.FPL) {
                appendDefaultPaid(ds, Lang.as("运单付款"), false, true);
                appendDefaultPaid(ds, Lang.as("运单收款"), true, false);
            }
        }
        // Appending moved the cursor, so the dataset is rewound before it is copied out.
        ds.first();
        while (ds.fetch()) {
            // EnableAR_ takes precedence. When both flags are requested, only AR entries are
            // returned.
            if (headIn.getBoolean("EnableAR_")) {
                if (ds.getBoolean("EnableAR_")) {
                    dataOut().append();
                    dataOut().copyRecord(ds.current(), new String[]{});
                }
            } else if (headIn.getBoolean("EnableAP_")) {
                if (ds.getBoolean("EnableAP_")) {
                    dataOut().append();
                    dataOut().copyRecord(ds.current(), new String[]{});
                }
            } else {
                dataOut().append();
                dataOut().copyRecord(ds.current(), new String[]{});
            }
        }
        return true;
    }

    /**
     * Appends and posts one built-in summary entry to the open query, so the database keeps it.
     */
    private void appendDefaultPaid(MysqlQuery ds, String name, boolean AR, boolean AP) throws DataException {
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        // Every seeded entry gets It_ 1, so ordering among them is left to the database.
        ds.setValue("It_", 1);
        // Each seeded entry also creates a matching object type record through GetObjCode.
        ds.setValue("Code_", this.GetObjCode(name));
        ds.setValue("Name_", name);
        // System_ true marks seeded entries as built-in; entries made through paidAppend are
        // stored with false.
        ds.setValue("System_", true);
        ds.setValue("EnableAR_", AR);
        ds.setValue("EnableAP_", AP);
        ds.setValue("Group_", Lang.as("系统内置"));
        ds.setValue("Remark_", "");
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

    //新增摘要
    public boolean paidAppend() throws DataException {
        // Adds a summary entry in one transaction, with a new or given It_ and its own object type
        // code, and optionally makes it the default.
        try (Transaction tx = new Transaction(this)) {
            String name = dataIn().head().getString("Name_");
            DataRow headIn = dataIn().head();
            // 设为默认时，先取消同类摘要的默认标记
            boolean isDef = headIn.getBoolean("IsDefault_");
            // Only entries on the same side lose the default: AR_ requires EnableAR_, AP_ requires
            // EnableAP_, both are required when both are set, and with neither no side condition
            // is added.
            if (isDef) {
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("AR_"))
                    where.eq("EnableAR_", true);
                if (headIn.getBoolean("AP_"))
                    where.eq("EnableAP_", true);
                EntityMany
                        .open(this, PaidProjectEntity.class, where.build())
                        .updateAll(item -> item.setIsDefault_(false));
            }
            MysqlQuery cdsTmp = new MysqlQuery(this);
            int it = headIn.getInt("It_");
            // An It_ of 0 or a missing It_ means the next number is assigned. ifnull makes an
            // empty table give 0, so the first entry gets 1. For example, a current maximum of 7
            // gives 8.
            if (it == 0) {
                cdsTmp.add(
                        "select (ifnull(max(It_),0)) as It_ from %s where CorpNo_=N'%s'", "paidproject", this.getCorpNo());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    it = cdsTmp.getInt("It_") + 1;
                } else {
                    it = 1;
                }
            }
            // The duplicate check matches on Name_ alone and runs before GetObjCode, so a rejected
            // name never creates an object type record.
            EntityOne<PaidProjectEntity> entity = EntityOne.open(this, PaidProjectEntity.class,
                    (SqlWhere where) -> {
                where.eq("Name_", name); // 这里使用Name_查询
            });
            if (entity.isPresent()) {
                throw new DataValidateException(
                        String.format(Lang.as("摘要 %s 已经存在，不允许重复建立！"), name));
            }
            String code = this.GetObjCode(name);
            // The value is copied into a final local so the insert lambda can capture it.
            int recNo = it;
            // orElseInsert inserts because the lookup by name just above found nothing.
            entity.orElseInsert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setIt_(recNo);
                item.setCode_(code);
                item.setName_(name);
                item.setSystem_(false);
                item.setEnableAR_(headIn.getBoolean("AR_"));
                item.setEnableAP_(headIn.getBoolean("AP_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                // 设置默认
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
                item.onInsertPost(this);
            });
            // The new entry's code is returned in the head.
            dataOut().head().setValue("Code_", code);
            tx.commit();
            return true;
        }
    }

    /**
     * The code comes from the head-out of the object type service. A failed call throws instead of
     * returning an empty code.
     */
    private String GetObjCode(String Name) throws ServiceExecuteException {
        // The object type is created under a fixed parent code with an automatic remark, and
        // IgnoreError is passed to the service.
        DataRow headIn = DataRow.of(new Object[]{
                "PCode_", "1004", "Name_", Name, "Remark_", Lang.as("(自动建立)"),
                "IgnoreError",
                true});
        return PdmServices.TAppObjType.Append.callLocal(this, headIn).getHeadOutElseThrow().getString("Code_");
    }

    //修改往来摘要资料
    public boolean paidModify() throws DataValidateException {
        // Updates one summary entry by code, checks name uniqueness on its side, and renames the
        // matching object type, all in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // 设为默认时，先取消同类摘要的默认标记
            boolean isDef = headIn.getBoolean("IsDefault_");
            // This runs before the lookup by code. A missing code then throws, and the transaction
            // is left uncommitted.
            if (isDef) {
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("EnableAR_"))
                    where.eq("EnableAR_", true);
                if (headIn.getBoolean("EnableAP_"))
                    where.eq("EnableAP_", true);
                EntityMany
                        .open(this, PaidProjectEntity.class, where.build())
                        .updateAll(item -> item.setIsDefault_(false));
            }
            String code = headIn.getString("Code_");
            EntityOne<PaidProjectEntity> entity = EntityOne.open(this,
                    PaidProjectEntity.class, code);
            if (entity.isEmpty()) {
                throw new DataValidateException(
                        String.format(Lang.as("摘要 %s 不存在，无法执行修改动作！"), code));
            }
            // It_, Name_, Group_ and Remark_ are always overwritten from the input.
            entity.update(item -> {
                item.setIt_(headIn.getInt("It_"));
                item.setName_(headIn.getString("Name_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                // Fields absent from the input keep their stored values. Offset_ and IsDefault_
                // are always overwritten, and an absent value gives false.
                if (headIn.exists("EnableAR_")) {
                    item.setEnableAR_(headIn.getBoolean("EnableAR_"));
                }
                if (headIn.exists("EnableAP_")) {
                    item.setEnableAP_(headIn.getBoolean("EnableAP_"));
                }
                if (headIn.exists("System_")) {
                    item.setSystem_(headIn.getBoolean("System_"));
                }
                // 设置默认
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
            });
            // 验证名称是否重复
            EntityMany<PaidProjectEntity> entityMany = EntityMany.open(this,
                    PaidProjectEntity.class,
                    (SqlWhere where) -> {
                        where.eq("Name_", headIn.getString("Name_"));
                        // The count is taken after the update, so a size above 1 means another
                        // entry on the same side already has this name.
                        if (headIn.hasValue("EnableAP_")) {
                            where.eq("EnableAP_", true);
                        } else {
                            where.eq("EnableAR_", true);
                        }
                    });
            DataValidateException.stopRun(Lang.as("该摘要已存在，请重新修改！"), entityMany.size() > 1);
            // 修改往来摘要同时修改往来对象类别中的名称
            EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this,
                    ObjectTypeEntity.class, code).isEmptyThrow(() -> new DataValidateException(
                    String.format(
                            Lang.as("摘要 %s 对应的往来对象类别不存在，无法执行修改动作！"),
                            code)));
            entityObj.update(item -> {
                item.setName_(headIn.getString("Name_"));
            });
            tx.commit();
            return true;
        }
    }

    //删除摘要
    public boolean paidDelete() throws DataValidateException {
        // Deletes a summary entry and its object type in one transaction.
        try (Transaction tx = new Transaction(this)) {
            String code = dataIn().head().getString("Code_");
            BuildQuery query = new BuildQuery(this);
            query.byField("CorpNo_", this.getCorpNo());
            query.byField("Code_", code);
            query.add("select * from %s", "paidproject");
            MysqlQuery ds = query.open();
            if (!ds.eof()) {
                // The row is deleted before the object type is checked. If the object type is
                // missing, the throw comes before commit.
                ds.delete();
                // 删除往来摘要同时删除往来对象类别中的代码
                EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this,
                        ObjectTypeEntity.class, code).isEmptyThrow(() -> new DataValidateException(
                        String.format(
                                Lang.as("摘要 %s 对应的往来对象类别不存在，无法执行删除动作！"), code)));
                entityObj.delete();
                tx.commit();
                return true;
            } else {
                // Returning false with a message leaves the transaction uncommitted.
                this.setMessage(Lang.as("未找到此摘要，请检查！"));
                return false;
            }
        }
    }

    // 获取应收/应付对账明细 getHeadOut()资料
    public boolean getARAPDetail() {
        // Fills the head with the object's balance row from getARAPAmount, then appends its
        // finalised offset entries for the chosen side.
        String tb = dataIn().head().getString("TB_");
        // Any TB_ other than AR is treated as AP.
        if (tb.equals(TBType.AR.name())) {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AR.name(), true);
        } else {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AP.name(), true);
        }
        return true;
    }

    // 获取应收/应付银行资金明细
    public boolean getBankDetail() {
        // Bank totals go into the head. AR rows are appended before AP rows.
        this.getBankAmount();
        this.getARAPDetailA(TBType.AR.name(), false);
        this.getARAPDetailA(TBType.AP.name(), false);
        return true;
    }

    // 取得对账客户期初、期内、期末金额
    public boolean getARAPAmount() {
        // Copies the first matching ARAPamount row into dataOut's head. ObjCode_ is always
        // filtered, even when empty, while TB_ is not, so AR and AP rows of the same code both
        // match.
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("ObjCode_", dataIn().head().getString("ObjCode_"));
        // YM_ is optional. Without it, every month matches and only the first row is copied into
        // the head.
        if (dataIn().head().exists("YM_")) {
            query.byField("YM_", dataIn().head().getInt("YM_"));
        }
        query.add("select * from %s", "ARAPamount");
        MysqlQuery ds = query.open();
        if (!ds.eof()) {
            dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    // 取得银行资金金额
    public boolean getBankAmount() {
        // Copies the first matching BankAmount row into dataOut's head; nothing is copied when no
        // row matches.
        DataRow headIn = dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        // The BankName input is matched against the BankCode_ column.
        query.byField("BankCode_", headIn.getString("BankName"));
        if (headIn.hasValue("YM_")) {
            query.byField("YM_", headIn.getInt("YM_"));
        }
        query.add("select * from %s", "BankAmount");
        MysqlQuery ds = query.open();
        if (!ds.eof()) {
            dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    //获取应收应付银行资金面细
    private void getARAPDetailA(String tb, boolean flag) {
        // Appends the finalised AR or AP headers of one object to dataOut, ordered by date, each
        // with a type label and the original-currency amount.
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("TB_", tb);
        query.byField("Final_", true);
        // A flag of true limits the detail to entries marked Offset_. Bank detail passes false to
        // get all finalised entries.
        if (flag) {
            query.byField("Offset_", true);
        }
        query.byField("ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked. TBDate_To is read as given.
            query.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("BankName")) {
            query.byField("BankName_", headIn.getString("BankName"));
        }
        String Table_ARAP;
        if (tb.equals(TBType.AR.name())) {
            Table_ARAP = "ARCashH";
        } else {
            Table_ARAP = "APCashH";
        }
        query.add("select * from %s", Table_ARAP);
        query.setOrderText("order by TBDate_");
        MysqlQuery ds = query.open();
        ds.first();
        while (ds.fetch()) {
            dataOut().append();
            if (tb.equals(TBType.AR.name())) {
                dataOut().setValue("TB_", Lang.as("实收"));
                // A bank query relabels the rows as income or expense instead of received or paid.
                if (headIn.hasValue("BankName")) {
                    dataOut().setValue("TB_", Lang.as("收入"));
                }
            } else {
                dataOut().setValue("TB_", Lang.as("实付"));
                if (headIn.hasValue("BankName")) {
                    dataOut().setValue("TB_", Lang.as("支出"));
                }
            }
            dataOut().copyRecord(ds.current(),
                    new String[]{"TBNo_", "TBDate_", "Subject_", "AppUser_", "AppDate_", "UpdateUser_", "UpdateDate_",
                            "Remark_", "ObjCode_", "ObjName_"});
            // Amount_ takes the original-currency amount, not a converted one.
            dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            dataOut().post();
        }
    }

    //获取应收/应付余额表数据
    public boolean getAPInfo() throws DataValidateException {
        // Both month bounds are required before the balances are built.
        DataValidateException.stopRun(Lang.as("未收到需要查找的起始年月！"), !dataIn().head().hasValue("YMFrom_"));
        // After both bounds pass, getAPInfoByYMFromTo fills dataOut. Rows are then dropped by the
        // two flags and the rest sorted on request.
        DataValidateException.stopRun(Lang.as("未收到需要查找的截止年月！"), !dataIn().head().hasValue("YMTo_"));
        this.getAPInfoByYMFromTo(); // 填入应收/应付余额数据
        boolean noTrade = dataIn().head().getBoolean("IsNoTrade_");
        boolean notZero = dataIn().head().getBoolean("IsEndAmount_");
        dataOut().first();
        // && binds tighter than ||, so a row is dropped when noTrade holds and all six amounts are
        // 0, or when notZero holds and the closing amount is 0.
        while (dataOut().fetch()) {
            // 无交易且各金额均为零，或期末为零时删除
            if (noTrade && dataOut().getDouble("InitAmount_") == 0 && dataOut().getDouble("AddAmount_") == 0
                    && dataOut().getDouble("BackAmount_") == 0 && dataOut().getDouble("ActualAmount_") == 0
                    && dataOut().getDouble("AdjAmount_") == 0 && dataOut().getDouble("EndAmount_") == 0
                    || notZero && dataOut().getDouble("EndAmount_") == 0) {
                dataOut().delete();
            }
        }
        // Sorting is always descending. Any Sort value other than the two named ones sorts by
        // EndAmount_.
        if (dataIn().head().hasValue("Sort")) {
            if ("InitAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort(new String[]{"InitAmount_ DESC"});
            } else if ("AddAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort(new String[]{"AddAmount_ DESC"});
            } else {
                dataOut().setSort(new String[]{"EndAmount_ DESC"});
            }
        }
        return true;
    }

    /***
     * 获取应付账款余额表数据
     */
    public boolean getAPInfoByYMFromTo() {
        // Builds the AP balance table for YMFrom_..YMTo_: one summed row per supplier, optionally
        // preceded by type summary rows. Each supplier's opening balance comes from YMFrom_,
        // closing from YMTo_ and January from YMFrom_'s year, looked up in three per-supplier
        // sets; the closing set never applies the hidden-history month.
        var builder = new BuildQuery(this);
        var cdsInit = new MysqlQuery(this);
        var cdsJanuary = new MysqlQuery(this);
        var cdsEnd = new MysqlQuery(this);
        String ymFrom, ymTo;
        var day = new Variant();
        boolean hideHistory;
        {
            // 先建立查询条件
            DataRow headIn = dataIn().head();
            ymFrom = headIn.getString("YMFrom_");
            ymTo = headIn.getString("YMTo_");
            builder.byField("a.CorpNo_", getCorpNo());
            builder.byBetween("a.YM_", ymFrom, ymTo);
            builder.byField("a.TB_", headIn.getString("TB_"));
            if (headIn.hasValue("Disable_")) {
                builder.byField("si.Disable_", headIn.getBoolean("Disable_"));
            }
            if (headIn.hasValue("SupCode_")) {
                builder.byField("si.Code_", headIn.getString("SupCode_"));
            }
            if (headIn.hasValue("SupName_")) {
                builder.byField("si.ShortName_", headIn.getString("SupName_"));
            }
            if (headIn.hasValue("SearchText_")) {
                builder.byLink(new String[] { "si.Code_", "si.PYCode_", "si.ShortName_", "si.Contact_" },
                        headIn.getString("SearchText_"));
            }
            if (headIn.hasValue("Currency_")) {
                builder.byField("a.Currency_", headIn.getString("Currency_"));
            }
            // 处理供应商类型
            boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
            // This condition must stay identical to the one that adds the type summary rows below.
            // Otherwise the type filter and the summary rows would disagree.
            if (!hasSearchText && !headIn.hasValue("SupCode_") && headIn.hasValue("ObjType_") && !headIn.getBoolean("isExport")) {
                builder.byField("si.ObjType_", headIn.getString("ObjType_"));
            }
            // 处理隐藏历史数据
            hideHistory = HideHistory.isHideHistoryData(this, day);
            if (hideHistory) {
                // The cutoff month is today minus `day` days, then plus one month, compared as an
                // unquoted YYYYMM number. For example, with day=30 on the 29th of April: 30 March,
                // then 30 April, giving 202404.
                builder.byParam(String.format("a.YM_>=%s", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));
            }

            builder.add(
                "select a.UID_,a.CorpNo_,a.YM_,a.ObjCode_,a.TB_,a.Remark_,si.Name_,si.ShortName_,sum(a.AddAmount_) as AddAmount_,");
            builder.add(
                "sum(a.AddCrCpAmount_) as AddCrCpAmount_,sum(a.BackCrCpAmount_) as BackCrCpAmount_,");
            builder.add(
                    "sum(a.BackAmount_) as BackAmount_,sum(a.ActualAmount_) as ActualAmount_,sum(a.AdjAmount_) as AdjAmount_,");
            builder.add(
                "sum(a.TaxAmount_) as TaxAmount_,sum(a.BillAmount_) as BillAmount_,si.Code_,si.Remark_ as SupRemark,si.ObjType_");
            builder.add("from %s a", "ARAPamount");
            builder.add("inner join %s si on si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_", "supinfo");
            // This yields one row per supplier, with amounts summed over every month from YMFrom_
            // to YMTo_.
            builder.setOrderText("group by a.ObjCode_ order by a.ObjCode_");
        }

        // 根据条件打开数据集
        MysqlQuery ds = builder.open();

        // 开始日
        OpenInitAndEndDetail(cdsInit, ymFrom, dataIn().head().getString("Currency_"), hideHistory, day);

        // 截止日
        OpenInitAndEndDetail(cdsEnd, ymTo, dataIn().head().getString("Currency_"), false, day);

        // 当年1月
        OpenInitAndEndDetail(cdsJanuary, ymFrom.substring(0, 4) + "01", dataIn().head().getString("Currency_"), hideHistory, day);

        // The column is added before any row is appended, so type summary rows and supplier rows
        // share one layout.
        dataOut().fields().add("IsType_");
        // 处理供应商类型汇总
        boolean hasSearchText = !"".equals(dataIn().head().getString("SearchText_").trim());
        // Type summary rows go into dataOut before any supplier row is appended. So the fetch loop
        // here visits only those type rows.
        if (!hasSearchText && !dataIn().head().hasValue("SupCode_") && dataIn().head().hasValue("ObjType_") && !dataIn().head().getBoolean("isExport")) {
            PdmTools.getObjTypeList(this, dataOut(), dataIn().head().getString("ObjType_"), "ShortName_");
            dataOut().first();
            while (dataOut().fetch()) {
                GetObjTypesumAmount(dataOut().getString("Code_"), ymFrom, ymTo, dataIn().head().getString("Currency_"), hideHistory, day);
            }
        }

        // 准备转换供应商分类的资料
        var dateFrom = new Datetime(ymFrom).toMonthBof().getDate();
        // The range runs from the first day of YMFrom_ to the last day of YMTo_. For example,
        // 202401..202403 gives 2024-01-01..2024-03-31.
        var dateTo = new Datetime(ymTo).toMonthEof().getDate();
        BatchCache<ObjectTypeEntity> typeList = EntityQuery.findBatch(this, ObjectTypeEntity.class);
        // 从查询结果写入进数据集
        ds.first();
        while (ds.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(ds.current());
            String objType = dataOut().getString("ObjType_");
            // The bare code "1002" has no lower levels to name, so it gets the fixed
            // "unclassified" label. Any other code of 4 characters or fewer leaves ObjName_ null.
            String objName = "1002".equals(objType) ? Lang.as("未分类") : null;
            // ObjType_ codes nest in 4-character segments. This loop climbs from the full code to
            // its parents and prepends each level's name. It stops before the top 4-character
            // segment, which is never looked up. For example, "100210031004" yields
            // name("10021003") + "-" + name("100210031004").
            while (objType.length() > 4) {
                var temp = typeList.getOrDefault(ObjectTypeEntity::getName_, objType);
                objName = objName != null ? String.join("-", temp, objName) : temp;
                objType = objType.substring(0, objType.length() - 4);
            }
            dataOut().setValue("ObjName_", objName);

            // These defaults keep the balances at 0 for suppliers with no row in the opening or
            // closing balance sets.
            dataOut().setValue("InitAmount_", 0);
            dataOut().setValue("EndAmount_", 0);
            dataOut().setValue("TBDate_From", dateFrom);
            dataOut().setValue("TBDate_To", dateTo);
            dataOut().setValue("Currency_", dataIn().head().getString("Currency_"));
            if (cdsInit.locate("ObjCode_", ds.getString("ObjCode_"))) {
                dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
            }
            if (cdsEnd.locate("ObjCode_", ds.getString("ObjCode_"))) {
                dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
            }
            // Unlike the other two balances, JanuaryAmount_ is left unset when the supplier has no
            // January balance. It reads InitAmount_, the opening balance of January in the year of
            // YMFrom_.
            if (cdsJanuary.locate("ObjCode_", ds.getString("ObjCode_"))) {
                dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));
            }
            // Only for this one company number, the supplier's own remark replaces the summed
            // row's Remark_.
            if ("184022".equals(getCorpNo())) {
                dataOut().setValue("Remark_", ds.getString("SupRemark"));
            }
        }
        return true;
    }

    /**
     * Returns headers joined to their lines for the listed bills, with user names and account
     * names filled, and with state 1 set on the result.
     */
    public DataSet getExportDetail(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // An input with no rows is rejected before any query runs.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), dataIn.eof());
        List<String> tbNos = new ArrayList<>();
        dataIn.records().forEach(row -> tbNos.add(row.getString("TBNo_")));

        var builder = new BuildQuery(this);
        builder.add("select h.*,b.It_,b.Subject_ as BSubject_,b.Amount_ as BAmount");
        builder.add("from %s h", "APCashH");
        builder.add("inner join %s b", "APCashB");
        builder.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        builder.byField("h.CorpNo_", getCorpNo());
        // Every input row contributes its TBNo_, so the result covers all listed cash vouchers
        // with one row per detail line.
        builder.byRange("h.TBNo_", tbNos.toArray(new String[0]));
        MysqlQuery query = builder.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("AppName_", userList.getName(query.getString("AppUser_")));
            query.setValue("UpdateName_", userList.getName(query.getString("UpdateUser_")));
            query.setValue("SellsName_", userList.getName(query.getString("SalesCode_")));
            var accCode = query.getString("AccCode_");
            // The account name is filled only when AccCode_ is non-empty.
            if (!Utils.isEmpty(accCode)) {
                query.setValue("AccName_", FinanceTools.GetAccName(this, accCode));
            }
        }
        return query.setState(1).disableStorage();
    }

    /***
     * 采购单位的往来款分析
     */
    public boolean supAnalysis() throws DataValidateException {
        // Sums received (AB) and returned (BG) amounts per supplier for one RecCode_, then adds
        // each supplier's short name.
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun(Lang.as("发货单位不允许为空！"), "".equals(recCode));
        var builder = new BuildQuery(this);
        builder.byField("CorpNo_", getCorpNo());
        // The date filter applies only when TBDate_From is given. TBDate_To is then read as the
        // upper bound.
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 处理是否隐藏历史数据
        var day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            // Unlike the monthly report, this cutoff is a plain quoted date (today minus `day`
            // days) with no month shift.
            builder.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        builder.byParam("TB_ in('AB','BG')");
        builder.byField("RecCode_", recCode);
        builder.byField("Final_", true);

        builder.add("select SupCode_,");
        builder.add("sum(case when TB_='AB' then TOriAmount_ else 0 end) as AddAmount_,");
        builder.add("sum(case when TB_='BG' then TOriAmount_ else 0 end) as BackAmount_,");
        // AB rows add and BG rows subtract. For example, AB 100 and BG 30 give AddAmount_ 100,
        // BackAmount_ 30 and TotalAmount_ 70.
        builder.add("sum(case when TB_='AB' then TOriAmount_ else -TOriAmount_ end) as TotalAmount_");
        builder.add("from %s", "TranA2H");
        builder.setOrderText("group by SupCode_");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        // 查询供货商资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        }
        return true;
    }

    /**
     * Lists finalised receipt and return lines for one RecCode_ with supplier names and the
     * purchase order's manual number. No hidden-history cutoff is applied here.
     */
    public boolean detailExportExcel() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun(Lang.as("发货单位不允许为空！"), "".equals(recCode));
        var builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Amounts keep their stored sign here. Only supDetail turns BG lines negative.
        builder.byParam("h.TB_ in('AB','BG')");
        builder.byField("h.RecCode_", recCode);
        builder.byField("b.Final_", true);

        builder.add("select ph.ManageNo_,h.SupCode_,h.TBDate_,b.* from %s as b ", "TranA2B");
        builder.add("inner join %s as h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        // A left join keeps receipt lines that have no purchase order, with ManageNo_ empty.
        builder.add("left join %s as ph on ph.CorpNo_=b.CorpNo_ and ph.TBNo_=b.PurNo_", "PurH");

        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        // 查询供货商资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        }
        return true;
    }

    /***
     * 采购单位的往来款详细数据
     */
    public boolean supDetail() throws DataValidateException {
        // Lists one supplier's finalised receipt and return lines for one RecCode_ within a
        // required date range.
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun(Lang.as("收款供应商不允许为空！"), "".equals(supCode));
        DataValidateException.stopRun(Lang.as("发货单位不允许为空！"), "".equals(recCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.TBDate_,h.TB_ from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.add("where h.CorpNo_='%s'", getCorpNo());
        // Both dates are used unconditionally here. Unlike supAnalysis, this query has no path
        // without a date range.
        ds.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 转义单引号与反斜杠，防止拼接SQL注入
        ds.add("and h.TB_ in('AB','BG') and h.SupCode_='%s' and h.RecCode_='%s' and h.Final_=1",
                supCode.replace("\\", "\\\\").replace("'", "''"), recCode.replace("\\", "\\\\").replace("'", "''"));
        // 处理是否隐藏历史数据
        var day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            ds.add("and h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        ds.open();
        dataOut().appendDataSet(ds);

        // 退货单需要转成负数
        while (dataOut().fetch()) {
            // Return (BG) lines are negated so that summing Num_ or OriAmount_ gives the net. For
            // example, receiving 10 and returning 3 sums to 7.
            if (TBType.BG.name().equals(dataOut().getString("TB_"))) {
                dataOut().setValue("Num_", -dataOut().getDouble("Num_"));
                dataOut().setValue("OriAmount_", -dataOut().getDouble("OriAmount_"));
            }
        }
        return true;
    }

    /**
     * Writes Remark_ and PayRemark_ on one header, picking the table by document type.
     */
    public boolean Update_PayRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("错误的调用：单号不允许为空！"), !headIn.hasValue("TBNo_"));
        String remark = headIn.getString("Remark_");
        String payRemark = headIn.getString("PayRemark_");
        // 根据单据类别选择对应的单头表
        String tb = headIn.getString("TB_");
        String table;
        // Only AB and BG are kept in TranA2H. Any other TB_, including an empty one, is looked up
        // in APCashH.
        if (TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb)) {
            table = "TranA2H";
        } else {
            table = "APCashH";
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.add("where CorpNo_='%s'", getCorpNo());
        // 转义单引号与反斜杠，防止拼接SQL注入
        ds.add("and TBNo_='%s'", headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        // When no voucher matches, nothing is written and the call still reports success.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Remark_", remark);
            ds.setValue("PayRemark_", payRemark);
            ds.post();
        }
        return true;
    }

    /**
     * Lists effective purchase orders in a date range, with the payable generated (s1), the
     * received amount (s2) and the range of line finish flags (s3). Each can be filtered, and the
     * result gets supplier names, a finish label and the unpaid amount.
     */
    public boolean searchDABill() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        String supCode = headIn.getString("SupCode_");
        // 转义单引号与反斜杠，防止拼接SQL注入
        String safeSupCode = supCode.replace("\\", "\\\\").replace("'", "''");
        var builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", getCorpNo());
        builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("h.TB_", TBType.DA.name());
        // An empty supplier code lifts the supplier filter. The same check drops it from all three
        // subqueries, so every total stays unfiltered by supplier.
        if (!Utils.isEmpty(supCode)) {
            // The outer filter uses the raw supplier code through byField, while the subqueries
            // embed the escaped copy.
            builder.byField("h.SupCode_", supCode);
        }
        builder.byField("h.Status_", 1);

        // 指定单号
        if (headIn.hasValue("TBNo_")) {
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 手工单号
        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        // 计划回执日
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            builder.byBetween("h.ReceiveDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        // 是否有应付资料
        if (headIn.hasValue("Type_")) {
            // "0" means less payable has been generated than goods received. "1" means the two are
            // equal and something was received. Any other value means nothing has been received
            // yet.
            switch (headIn.getString("Type_")) {
            case "0":
                builder.byParam("ifnull(s1.APAmount_,0)<ifnull(s2.ABAmount_,0)");
                break;
            case "1":
                builder.byParam("ifnull(s1.APAmount_,0)=ifnull(s2.ABAmount_,0) and ifnull(s2.ABAmount_,0)>0");
                break;
            default:
                builder.byParam("ifnull(s2.ABAmount_,0)=0");
            }
        }
        // 是否完成
        if (headIn.hasValue("Finish_")) {
            // "0" means at least one line is unfinished. "1" means every line is 1. Any other
            // value means at least one line is 2.
            switch (headIn.getString("Finish_")) {
            case "0":
                builder.byParam("s3.MinFinish=0");
                break;
            case "1":
                builder.byParam("s3.MinFinish=1 and s3.MaxFinish=1");
                break;
            default:
                builder.byParam("s3.MaxFinish=2");
            }
        }

        builder.add("select h.SupCode_,h.TBNo_,h.ManageNo_,h.TBDate_,h.ReceiveDate_,h.Amount_,h.Currency_,h.Remark_,");
        // s1, s2 and s3 are left joins, so their columns can be null. That is why the filters
        // above wrap them in ifnull.
        builder.add("s2.ABAmount_,s1.APAmount_,s3.MaxFinish,s3.MinFinish from %s h", "PurH");
        // 已生成应付金额
        builder.add(
                "left join (select b.CorpNo_,b.DANo_,sum(b.Amount_) as APAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH",
                "APCashB");
        builder.add("where h.CorpNo_='%s'", getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.ObjCode_='%s'", safeSupCode);
        }
        // Only cash vouchers in the effective status count, and only lines that point to a
        // purchase order through DANo_.
        builder.add("and h.Status_=%s and b.DANo_<>'' and b.DANo_ is not null group by b.DANo_)s1", TBStatusEnum.已生效.ordinal());
        builder.add("on s1.CorpNo_=h.CorpNo_ and s1.DANo_=h.TBNo_");

        // 已进货金额
        builder.add(
                "left join (select b.CorpNo_,b.PurNo_,sum(b.OriAmount_) as ABAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H",
                "TranA2B");
        builder.add("where h.CorpNo_='%s'", getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", safeSupCode);
        }
        // Only AB receipts with Status_=1 and a non-empty PurNo_ count toward the received amount.
        builder.add("and h.TB_='%s' and h.Status_=1 and b.PurNo_<>'' and b.PurNo_ is not null group by b.PurNo_)s2",
                TBType.AB.name());
        builder.add("on s2.CorpNo_=h.CorpNo_ and s2.PurNo_=h.TBNo_");

        // 采购明细最大与最小完成状态
        builder.add("left join(select h.CorpNo_,h.TBNo_,max(b.Finish_) as MaxFinish,min(b.Finish_) as MinFinish");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH",
                "PurB");
        builder.add("where h.CorpNo_='%s' and h.Status_=1", getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", safeSupCode);
        }
        builder.add("group by h.TBNo_)s3");
        builder.add("on s3.CorpNo_=h.CorpNo_ and s3.TBNo_=h.TBNo_");

        builder.setOrderText("order by h.TBDate_,h.TBNo_");

        builder.openReadonly();
        dataOut().appendDataSet(builder.dataSet());

        // 查询供货商资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            // Status is only "finished" when every line is 1. With a 0 present it is "unfinished".
            // Any other mix, such as min 1 with max 2, is "closed".
            if (dataOut().getInt("MinFinish") == 1 && dataOut().getInt("MaxFinish") == 1) {
                dataOut().setValue("FinishName", Lang.as("已完成"));
            } else {
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? Lang.as("未完成") : Lang.as("已结案"));
            }
            // The unpaid amount is the order amount minus the payable already generated. For
            // example, 1000 - 600 = 400.
            dataOut().setValue("NotPayAmount_", dataOut().getDouble("Amount_") - dataOut().getDouble("APAmount_"));
        }
        return true;
    }

    /**
     * Lists the lines of effective payment bills that point to one purchase order through DANo_.
     */
    public boolean getDetailAP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(purNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Amount_,b.Subject_");
        ds.add("from %s b", "APCashB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.DANo_", purNo)
                .eq("h.Status_", TBStatusEnum.已生效)
                .build();
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 在已核对的采购收货单中,找出采购单号下的采购入库单明细
     *
     * @throws DataValidateException
     */
    public boolean getDetailIn() throws DataValidateException {
        // Lists receipt lines of one purchase order with each order line's quantity and the
        // order's manual number.
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(purNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byField("t.PurNo_", purNo);
        // Only lines flagged Final_ from receipts of type AB are listed, each joined to its order
        // line through PurIt_.
        f.byField("t.Final_", true);
        f.add("select t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,t.Unit_,t.OriUP_,t.OriAmount_,ph.ManageNo_,");
        f.add("pb.Num_ as DANum_,t.Remark_");
        f.add("from %s t", "TranA2B");
        f.add("inner join %s d on t.CorpNo_=d.CorpNo_ and t.TBNo_=d.TBNo_ and d.TB_='%s'", "TranA2H", TBType.AB.name());
        f.add("inner join %s pb on t.CorpNo_=pb.CorpNo_ and t.PurNo_=pb.TBNo_ and t.PurIt_=pb.It_",
                "PurB");
        f.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and ph.TBNo_=pb.TBNo_",
                "PurH");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Lists one purchase order's lines with the quantity still to receive, plus the order's paid
     * and unpaid totals.
     */
    public boolean getDetailDA() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // The number checked here is the purchase order number and must not be empty.
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        // NotFNum is the ordered minus the received quantity; for example 10 ordered and 4
        // received give 6.
        ds.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.InNum_,(b.Num_-b.InNum_) as NotFNum,");
        // With no payment rows, ifnull makes the paid amount 0, so the unpaid amount equals the
        // order total. Example: total 1000, paid 300 gives 700.
        ds.add("ifnull(s.Amount_,0) as PayAmount_,h.TOriAmount_,(h.TOriAmount_-ifnull(s.Amount_,0)) as NotPayAmount_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        // Payments are summed per order before the join, so each order line row carries the same
        // paid total. There is no status filter on these payment lines.
        ds.add("left join (select sum(Amount_) as Amount_,CorpNo_,DANo_ from %s group by CorpNo_,DANo_)s",
                "APCashB");
        ds.add("on s.CorpNo_=h.CorpNo_ and s.DANo_=h.TBNo_");
        ds.addWhere().eq("h.CorpNo_", this.getCorpNo()).eq("h.TBNo_", tbNo).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Creates a new, not effective offset bill for one supplier from purchase order rows in
     * dataIn, one line per order, in one transaction.
     */
    public boolean createAP()
            throws DataValidateException, TBNoNotFindException, SupNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        // An empty supplier code is refused before a number is taken.
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), Utils.isEmpty(supCode));
        DataSet dataIn = this.dataIn();
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof lets the fresh number open with no header and no default line.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            cdsTranH.append();
            cdsTranH.setValue("TBDate_", new FastDate()); //单据日期;
            cdsTranH.setValue("DueDate_", new FastDate()); //到期日期;
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("SalesCode_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("CostCorpNo_", "");
            cdsTranH.setValue("Status_", TBStatusEnum.未生效);
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Subject_", Lang.as("商品采购"));
            cdsTranH.setValue("ObjCode_", supCode);
            cdsTranH.setValue("Offset_", true);
            cdsTranH.setValue("Final_", false);
            //取供应商详情
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            cdsTranH.setValue("ObjName_", supInfo.getShortName_());
            cdsTranH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            cdsTranH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            //币别、汇率
            double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, supInfo.getCurrency_())
                    .map(ent -> ent.getNewRate_()).orElse(1.0);
            // The rate is the supplier currency's NewRate_, or 1.0 when that currency has no
            // record.
            cdsTranH.setValue("Currency_", supInfo.getCurrency_());
            cdsTranH.setValue("ExRate_", exRate);
            //银行信息
            String bankName = getDefaultBank();
            // getDefaultBank throws when no default bank is set, and the transaction then closes
            // without commit.
            cdsTranH.setValue("BankName_", bankName);
            cdsTranH.setValue("OriAmount_", 0); //原币金额;
            cdsTranH.setValue("Amount_", 0); //本币金额;
            // The header is posted with zero amounts before any line exists. It is edited with the
            // real totals only after all lines are written.
            cdsTranH.post();

            double oriAmount = 0;
            while (dataIn.fetch()) {
                //付款比例
                double payType = Utils.strToDoubleDef(dataIn.getString("PayType_"), 1.0);
                // The ratio is the row's PayType_ read as a number, defaulting to 1.0. Values
                // above 1 or at most 0 become 1: "0.3" stays 0.3, while "1.5" and "0" become 1.
                if ((payType > 1) || (payType <= 0)) {
                    payType = 1;
                }
                double daAmount = dataIn.getDouble("DAAmount_");
                double notPayAmount = dataIn.getDouble("Amount_");
                double amount = notPayAmount;
                // The payment ratio applies only while nothing has been paid on the order, i.e.
                // the order total equals the open amount. Otherwise the whole remaining balance is
                // paid. Example: DAAmount_ 1000, Amount_ 1000, ratio 0.3 gives 300; DAAmount_
                // 1000, Amount_ 700 gives 700.
                if (daAmount == notPayAmount) {
                    amount = notPayAmount * payType;
                }
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Lines are numbered from the record number after append, so It_ runs 1, 2, 3… in
                // input order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("DANo_", dataIn.getString("TBNo_")); //单据编号
                cdsTranB.setValue("Subject_", Lang.as("采购订单冲账") + dataIn.getString("TBNo_")); //单据主题
                cdsTranB.setValue("Amount_", amount); //付款金额
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();

                // The header total is the running sum of the posted line amounts.
                oriAmount += cdsTranB.getDouble("Amount_");
            }

            cdsTranH.edit();
            // Without the currency-rate menu, both header amounts are the plain sum of the lines.
            // With it, Amount_ is formatted in the supplier's currency, and OriAmount_ is the sum
            // times ExRate_, formatted in the default currency. Example: lines 100 at rate 7 give
            // Amount_ 100 and OriAmount_ 700.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount); //本币金额;
                cdsTranH.setValue("OriAmount_", oriAmount); //原币金额;
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                        oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            //单据抬头
            this.dataOut().head().copyValues(cdsTranH.current());

            //单据明细
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 根据单号,获取 AP付款单凭证数据
     *
     * @throws ServiceExecuteException
     * @throws DataValidateException
     */
    public boolean getVoucherData() throws DataValidateException, ServiceExecuteException {
        // Builds voucher data for one bill. The head comes from the header joined to the supplier.
        // Each purchase order line reached through a payment line's DANo_ becomes an output row,
        // and order summaries become remarks.
        String tbNo = this.dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("付款单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.ObjCode_,h.TBDate_,h.OriAmount_,s.ShortName_,s.SupAccountNo_,s.Mobile_,s.Tel1_,");
        cdsTmp.add("h.AppUser_ from %s h", "APCashH");
        cdsTmp.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.ObjCode_=s.Code_",
                "supinfo");
        cdsTmp.addWhere().eq("h.CorpNo_", this.getCorpNo()).eq("h.TBNo_", tbNo).build();
        cdsTmp.openReadonly();
        // The head takes its fields from the first row of the header query.
        this.dataOut().head().copyValues(cdsTmp.current());
        this.dataOut().head().setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));

        cdsTmp.clear();
        cdsTmp.add("select pb.DANo_,pb.Amount_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,h.TOriAmount_,");
        cdsTmp.add("b.Remark_ as RemarkB,h.ManageNo_ from %s pb", "APCashB");
        cdsTmp.add("inner join %s b on pb.CorpNo_=b.CorpNo_ and pb.DANo_=b.TBNo_",
                "PurB");
        cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_",
                "PurH");
        cdsTmp.addWhere().eq("pb.CorpNo_", this.getCorpNo()).eq("pb.TBNo_", tbNo).build();
        // Ordering by payment line keeps the rows of one purchase order together, so DANo_ changes
        // only at order boundaries.
        cdsTmp.add("order by pb.It_,b.TBNo_,b.It_");
        cdsTmp.openReadonly();
        String daNo = "";
        while (cdsTmp.fetch()) {
            // When DANo_ changes, Remark_ is set on the last row already appended, using getDAInfo
            // of the current row.
            if (!"".equals(daNo) && !daNo.equals(cdsTmp.getString("DANo_"))) {
                this.dataOut().setValue("Remark_", getDAInfo(cdsTmp.current(), tbNo));
            }
            // The first row's order summary becomes the head remark.
            if (cdsTmp.recNo() == 1) {
                this.dataOut().head().setValue("Remark_", getDAInfo(cdsTmp.current(), tbNo));
            }
            this.dataOut().append().copyRecord(cdsTmp.current());
            daNo = cdsTmp.getString("DANo_");
        }
        return true;
    }

    /**
     * Formats one order summary: order number, order total, prepayment share, this payment, and
     * whether it is the first or the final payment.
     */
    private String getDAInfo(DataRow record, String tbNo) {
        String daNo = record.getString("DANo_");
        // The prepayment figure is ManageNo_ read as a number. 0 prints the zero-prepay label and
        // anything else a percentage; for example 0.3 gives 30%.
        double payType = record.getDouble("ManageNo_");
        double amount = record.getDouble("Amount_");
        double oriAmount = record.getDouble("TOriAmount_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_ from %s", "APCashB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("DANo_", daNo).build();
        ds.openReadonly();
        boolean firstPay = true;
        while (ds.fetch()) {
            // It counts as a first payment only when every payment line for this order belongs to
            // the current document. Any other document makes it a final payment.
            if (!ds.getString("TBNo_").equals(tbNo)) {
                firstPay = false;
                break;
            }
        }
        String result = String.format(Lang.as("采购单号：%s　采购金额：%s　预付方式：%s　本次付款：%s　支付阶段：%s"),
                daNo,
                Utils.formatFloat("#.##", oriAmount),
                (payType == 0) ? Lang.as("0预付") : Utils.formatFloat("#.##", Utils.roundTo(payType * 100, -2)) + "%",
                Utils.formatFloat("#.##", amount),
                firstPay ? Lang.as("首付款") : Lang.as("尾款"));
        return result;
    }

    /**
     * Returns the company's default bank name from scmbank. With several defaults, the first row
     * read is used.
     */
    private String getDefaultBank() throws WorkingException, DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s", "scmbank");
        ds.add("where CorpNo_='%s' and IsDefault_=1", this.getCorpNo());
        ds.openReadonly();
        // No row with IsDefault_=1 stops the caller with a message to set a default bank.
        if (ds.eof()) {
            throw new DataValidateException(Lang.as("请先到银行资料设置中设置默认银行！"));
        }
        return ds.getString("Name_");
    }

    /**
     * 计算各供应商类型下所有供应商指定条件下的各涉及科目金额总和
     */
    private void GetObjTypesumAmount(String objType, String ymFrom, String ymTo, String currency, boolean hideHistory,
            Variant day) {
        // Fills dataOut's current row for one supplier type with movements over YMFrom_..YMTo_ and
        // with opening, closing and January balances. Each figure comes from the first row of its
        // own query.
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsInit = new MysqlQuery(this);
        MysqlQuery cdsEnd = new MysqlQuery(this);
        MysqlQuery cdsJanuary = new MysqlQuery(this);
        String newObjType = "";
        f.byField("si.CorpNo_", this.getCorpNo());
        if (dataIn().head().exists("Disable_")) {
            f.byField("si.Disable_", dataIn().head().getBoolean("Disable_"));
        }
        if (Utils.pos("*", objType) == 0) {
            newObjType = objType + "*";
        }
        f.byField("si.ObjType_", newObjType);
        f.add(
                "select sum(ifnull(a.AddAmount_,0)) as AddAmount_,sum(ifnull(a.BackAmount_,0)) as BackAmount_,");
        f.add(
                "sum(ifnull(a.ActualAmount_,0)) as ActualAmount_,sum(ifnull(a.AdjAmount_,0)) as AdjAmount_,");
        f.add(
                "sum(ifnull(a.TaxAmount_,0)) as TaxAmount_,sum(ifnull(a.BillAmount_,0)) as BillAmount_");
        f.add("from %s si", "supinfo");
        // The left join keeps suppliers with no AP amounts, and ifnull turns their sums into 0.
        f.add(
                "left join (select CorpNo_,ObjCode_,Remark_,");
        f.add(
                "sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,sum(ActualAmount_) as ActualAmount_,");
        f.add("sum(AdjAmount_) as AdjAmount_,sum(TaxAmount_) as TaxAmount_,sum(BillAmount_) as BillAmount_");
        f.add("from %s ", "ARAPamount");
        // An empty currency means no currency filter on the movements.
        if (!"".equals(currency)) {
            f.add(
                    "where CorpNo_='%s' and TB_='AP' and YM_ between '%s' and '%s' and Currency_='%s' ", getCorpNo(),
                    escapeSqlText(ymFrom), escapeSqlText(ymTo), escapeSqlText(currency));
        } else {
            f.add(
                    "where CorpNo_='%s' and TB_='AP' and YM_ between '%s' and '%s' ", getCorpNo(),
                    escapeSqlText(ymFrom), escapeSqlText(ymTo));
        }
        // Hidden history adds a lower month bound: today minus the configured days, plus one
        // month.
        if (hideHistory) {
            f.add(
                    "and YM_>=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        }
        f.add(
                "group by ObjCode_) a");
        f.add(
                "on a.CorpNo_='%s' and si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_ ", this.getCorpNo());
        MysqlQuery ds = f.open();

        // 期初与期末合计
        OpenInitAndEndSum(objType, cdsInit, ymFrom, currency, hideHistory, day);
        OpenInitAndEndSum(objType, cdsEnd, ymTo, currency, false, day);
        // 一月份期初合计
        OpenInitAndEndDetail(objType, cdsJanuary, ymFrom.substring(0, 4) + "01", currency, hideHistory, day);
        // 返回结果
        dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));
        dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
        dataOut().setValue("AddAmount_", ds.getDouble("AddAmount_"));
        dataOut().setValue("BackAmount_", ds.getDouble("BackAmount_"));
        dataOut().setValue("AdjAmount_", ds.getDouble("AdjAmount_"));
        dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
        dataOut().setValue("BillAmount_", ds.getDouble("BillAmount_"));
        dataOut().setValue("TaxAmount_", ds.getDouble("TaxAmount_"));
        dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
    }

    /**
     * 期初 期末 详情
     */
    private void OpenInitAndEndDetail(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
            Variant day) {
        // Sums opening and closing balances of AP suppliers whose type starts with objType, for
        // month ym or, with hidden history, for today minus the days plus one month. There is no
        // grouping, so the query yields a single row.
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s' and aa.TB_='AP'", this.getCorpNo());
        if (hideHistory) {
            ds.add(
                    "and aa.YM_='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        } else {
            ds.add("and aa.YM_='%s'", ym);
        }
        // The supplier-type prefix filter is applied whatever the currency.
        ds.add("and ci.ObjType_ like '%s%%'", objType);
        if (!"".equals(currency)) {
            ds.add("and aa.Currency_='%s'", escapeSqlText(currency));
        }
        ds.open();
    }

    /**
     * 期初 期末
     */
    private void OpenInitAndEndSum(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
            Variant day) {
        // Gives the same sums as the detail version; here ym is escaped, and the hidden-history
        // month is compared unquoted.
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s'", this.getCorpNo());
        if (hideHistory) {
            ds.add(
                    "and aa.YM_=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        } else {
            ds.add("and aa.YM_='%s'", escapeSqlText(ym));
        }
        // '%s%%' makes this a prefix match on the supplier type, applied whatever the currency.
        ds.add("and aa.TB_='AP' and ci.ObjType_ like '%s%%'", objType);
        if (!"".equals(currency)) {
            ds.add("and aa.Currency_='%s'", escapeSqlText(currency));
        }
        ds.open();
    }

    /**
     * Opens one row per AP object code for a month. getAPInfoByYMFromTo finds a supplier's row
     * with locate, which takes the first match when several currencies share a code.
     */
    private void OpenInitAndEndDetail(MysqlQuery ds, String ym, String currency, boolean hideHistory, Variant day) {
        ds.add("select ObjCode_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TB_", "AP");
        if (hideHistory) {
            // 以当前日期回退指定天数后的下一个月为准
            where.eq("YM_", new FastDate().inc(Datetime.DateType.Day, -day.getInt())
                    .inc(Datetime.DateType.Month, 1).getYearMonth());
        } else {
            where.eq("YM_", ym);
        }
        // An empty currency matches every currency.
        if (!"".equals(currency)) {
            where.eq("Currency_", currency);
        }
        where.build();
        ds.open();
    }

    /**
     * Picks the open CP lines of one supplier and ticks as many as the given Amount_ covers,
     * smallest first. Each row's Amount_ is its open part, Amount_ minus BillAmount_, and only
     * final CP bills of this supplier are candidates.
     */
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");
        double amount = headIn.getDouble("Amount_");
        boolean isAPApply = headIn.getBoolean("isAPApply");
        //先按源表 cpbillb 所有未付款单号按金额升序排序
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.SrcTB_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.BankAccount_,b.Remark_,b.ManageNo_,b.SrcTB_ as TB_,h.TBDate_,h.Remark_ as HRemark_ from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            String dateFrom = headIn.getFastDate("TBDate_From").getDate();
            String dueDate = headIn.getFastDate("TBDate_To").getDate();
            // With isAPOffset the range applies to the document date, otherwise to the due date.
            // TBDate_To is read only when TBDate_From is present.
            if (headIn.hasValue("isAPOffset")) {
                where.between("h.TBDate_", dateFrom, dueDate);
            } else {
                where.between("h.DueDate_", dateFrom, dueDate);
            }
        }
        // 查询截止日期
        if (headIn.hasValue("endorser_date_")) {
            where.lte("h.DueDate_", headIn.getFastDate("endorser_date_"));
        }
        where.eq("h.SupCode_", supCode)
                .eq("h.Final_", 1);
        // Payment requests list only lines waiting to be offset. Other callers also list lines
        // that already have a request.
        if (isAPApply) {
            where.eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        } else {
            where.in("b.APStatus_", List.of(CPBillBEntity.APStatusEnum.待冲账, CPBillBEntity.APStatusEnum.已请付));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("b.TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchPayee_")) {
            where.like("b.BankAccount_", headIn.getString("SearchPayee_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Lines already on an unapplied payment document are left out, so one cpbillb line cannot
        // be picked twice.
        cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "APCashH");
        cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "APCashB");
        cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_=h.SupCode_ and ap.Status_=%s", handle.getCorpNo(), TBStatusEnum.未生效.ordinal());
        cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");

        // Payment requests also leave out lines held by unapplied apply documents.
        if (isAPApply) {
            cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "apcash_applyh");
            cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "apcash_applyb");
            cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_=h.SupCode_ and ap.Status_='%s'", handle.getCorpNo(), TBStatusEnum.未生效.ordinal());
            cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        }

        // The row limit is 500 unless MaxRecord_ is given.
        cdsTmp.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        cdsTmp.add("order by b.Amount_,b.TBNo_,b.It_");
        cdsTmp.openReadonly().disableStorage();

        // Rows arrive in ascending amount order, and the running amount drops by every row, ticked
        // or not, so ticking stops once the total is used up. Example: Amount_ 150 with rows 50,
        // 80, 100 ticks 50 (100 left) and 80 (20 left), but not 100.
        while (cdsTmp.fetch()) {
            if (amount >= cdsTmp.getDouble("Amount_")) {
                cdsTmp.setValue("Check_", true);
            }
            // Rounding to two decimals keeps float drift from pushing the remainder just under an
            // exactly matching row.
            amount = Utils.roundTo(amount - cdsTmp.getDouble("Amount_"), -2);
        }
        return cdsTmp.setState(1);
    }

    /**
     * Adds the chosen CP lines to a payment bill as offset entries, links them to approved apply
     * lines, merges remarks and renumbers all entries. With ChangeAmount, the header total is
     * reset first.
     */
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet importCP(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String apNo = headIn.getString("APNo_");
        //获取已存在的分录
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "APCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsB.add("order by It_");
        dsB.open();

        //获取主表内容
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsH.open();
        // The header total becomes PayAmount_ plus the sum of BillAmount_ over the existing
        // entries. Example: PayAmount_ 200 with entries of 300 and 50 gives 550.
        if (headIn.hasValue("ChangeAmount")) {
            dsH.edit();
            double bSum = dsB.records().stream().mapToDouble(dr -> dr.getDouble("BillAmount_")).sum();
            double payAmount = headIn.getDouble("PayAmount_") + bSum;
            dsH.setValue("Amount_", payAmount);
            dsH.setValue("OriAmount_", payAmount);
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            boolean modified = true;
            // Only the first entry can take the new total, and only if it has no SrcNo_; any later
            // entry without SrcNo_ is deleted.
            while (dsB.fetch()) {
                if (Utils.isEmpty(dsB.getString("SrcNo_"))) {
                    if (modified) {
                        dsB.edit();
                        dsB.setValue("Amount_", payAmount);
                        dsB.post();
                    } else
                        dsB.delete();
                }
                modified = false;
            }
        }

        int uid = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_-BillAmount_ as Amount_,Subject_,BankAccount_,");
            cdsTmp.add("BankNo_,BankName_,Remark_,ManageNo_,APStatus_,APNo_ from %s", "cpbillb");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dataIn.getString("TBNo_"))
                    .eq("It_", dataIn.getString("It_"))
                    .build();
            cdsTmp.open();

            //1、过滤已存在的明细
            if (dsB.locate("SrcNo_;CPIt_", cdsTmp.getString("SrcNo_"), cdsTmp.getInt("It_"))) {
                // A line already on the bill with the same SrcNo_ and CPIt_ is skipped only when
                // SrcNo_ is non-empty. Lines with no source are always added.
                if (!Utils.isEmpty(cdsTmp.getString("SrcNo_")))
                    continue;
            }
            //2、将应付账款单录入进去
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", apNo);
            // This It_ is temporary; the loop at the end renumbers every entry.
            dsB.setValue("It_", dsB.recNo());
            dsB.copyRecord(cdsTmp.current(), new String[]{"Subject_", "SrcNo_", "Subject_", "BankAccount_",
                    "BankNo_", "BankName_", "SrcTB_"});
            if (dataIn.current().hasValue("Subject_"))
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
            // Subject_ is cut to its first 240 characters.
            if (dsB.getString("Subject_").length() > 240)
                dsB.setValue("Subject_", dsB.getString("Subject_").substring(0, 240));
            // New entries start with a paid amount of 0, and BillAmount_ holds the amount still
            // open on the cpbillb line (Amount_ minus BillAmount_).
            dsB.setValue("Amount_", 0);
            dsB.setValue("BillAmount_", cdsTmp.getDouble("Amount_"));
            String cpNo = cdsTmp.getString("TBNo_");
            int cpIt = cdsTmp.getInt("It_");
            dsB.setValue("CPNo_", cpNo);
            dsB.setValue("CPIt_", cpIt);
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));

            // 当 cpbillb 的请付状态为已请付时 更新关联请款申请单明细已付款单号
            if (cdsTmp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已请付) {
                // Only CP lines already requested for payment look for an apply line. A match gets
                // this payment number, and the entry records the apply line's PFNo_ and PFIt_.
                String pfNo = cdsTmp.getString("APNo_");
                //更新请款申请单明细付款信息
                EntityOne<APCashApplyBEntity> apCashApplyB = EntityOne.open(handle, APCashApplyBEntity.class, where -> {
                    where.eq("TBNo_", pfNo)
                            .eq("CPNo_", cpNo)
                            .eq("CPIt_", cpIt)
                            .eq("SrcNo_", cdsTmp.getString("SrcNo_"))
                            .neq("APStatus_", APCashApplyBEntity.APApplyStatusEnum.已付款)
                            .eq("Final_", true);

                });
                if (apCashApplyB.isPresent()) {
                    apCashApplyB.update(t -> {
                        t.setAPNo_(apNo);
                    });
                    APCashApplyBEntity applyBEntity = apCashApplyB.get();
                    dsB.setValue("PFNo_", applyBEntity.getTBNo_());
                    dsB.setValue("PFIt_", applyBEntity.getIt_());
                }
            }
            dsB.post();
            // The result returns the UID_ of the last appended entry, or 0 when nothing was
            // appended.
            uid = dsB.getInt("UID_");

            //3、将应付账款对单中的描述同步给付款单
            if (!dsH.getString("Remark_").contains(cdsTmp.getString("Remark_")) && !headIn.hasValue("Remark_")) {
                // The CP line's remark is added to the header's only when it is not already
                // contained and the input has no Remark_, joined with a comma: "A" plus "B" gives
                // "A,B".
                dsH.edit();
                dsH.setValue("Remark_", Utils.isEmpty(dsH.getString("Remark_")) ? cdsTmp.getString("Remark_")
                        : String.join(",", dsH.getString("Remark_"), cdsTmp.getString("Remark_")));
                dsH.post();
            }
        }
        //4、重新整理序号
        dsB.first();
        // Renumbering from 1 closes gaps left by deleted entries.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        DataSet dataSet = new DataSet();
        dataSet.head().setValue("UID_", uid);
        return dataSet.setState(1);
    }

    /**
     * Revokes and then cancels one bill in a single transaction, running the revoke plugins
     * between the two steps. Follow-up processing for both statuses runs afterwards.
     */
    @DataValidate(value = "TBNo_", message = "付款单号不允许为空！")
    public DataSet directUpdateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsRevokeH = new MysqlQuery(handle);//执行撤销操作时保留默认未生效状态
        MysqlQuery cdsRevokeB = new MysqlQuery(handle);
        MysqlQuery cdsCancelH = new MysqlQuery(handle);//同步作废状态
        MysqlQuery cdsCancelB = new MysqlQuery(handle);
        // Revoking and cancelling commit together, or neither is kept.
        try (Transaction tx = new Transaction(handle)) {
            // The service input is replaced with only this document number and the unapplied
            // status before the status steps run.
            this.dataIn().clear();
            this.dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", TBStatusEnum.未生效);

            // 对应文档单头 撤销
            this.UpdateStatus0(cdsRevokeH, cdsRevokeB, tbNo);

            var plugins = PluginFactory.getPlugins(this,
                    Plugin_SvrTranCRCPAPBill_UpdateStatus.class);
            for (var plugin : plugins) {
                // Plugins get the revoked entries after the revoke step and before the cancel
                // step.
                plugin.updateStatus_after(this, TBType.AP, TBStatusEnum.未生效, cdsRevokeB);
            }
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_Detail.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().removeDetail(this, tbNo, cdsRevokeB);
            }
            // 对应文档单头 作废
            this.UpdateStatus3(cdsCancelH, cdsCancelB, tbNo);
            tx.commit();
        }
        // These run after the commit, outside the transaction, so a failure here does not undo the
        // status changes.
        this.subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.未生效);
        this.subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.已作废);
        return new DataSet().setState(1);
    }

    /**
     * Writes the sum of line BillAmount_ into the first line and into the header totals. No
     * transaction is opened in this method.
     */
    public DataSet updateAmount(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 更新分录金额
        double billAmount = cdsTranB.records().stream().mapToDouble(b -> b.getDouble("BillAmount_")).sum();
        // The whole BillAmount_ total is written to the first entry only.
        cdsTranB.first();
        cdsTranB.edit();
        cdsTranB.setValue("Amount_", billAmount);
        cdsTranB.post();

        // 更新实际付款金额
        cdsTranH.edit();
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            cdsTranH.setValue("Amount_", billAmount);
            cdsTranH.setValue("OriAmount_", billAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), billAmount));
            // With exchange rates in use, Amount_ stays in the document currency and OriAmount_ is
            // converted to the default currency. Example: 100 at ExRate_ 7.1 gives 710.
            cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), billAmount * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.post();

        return new DataSet().setState(1);
    }

    /**
     * Updates the workflow tables for a bill and puts its header back to not effective, unless it
     * is already effective.
     */
    public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 1.更新工作流H_B表
        WorkflowConfig.updateFlowH_B(this, tbNo);
        // 2.查询付款单头
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        // A missing header throws TBNoNotFindException, after the workflow tables were already
        // updated.
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        // A document that is already in effect cannot be set back to unapplied.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format(
                    Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // 3.向付款单头加入状态
        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    /**
     * Builds a payable bill for one supplier over a date range, attaches its CP details and
     * activates it. Any exception before commit leaves none of this committed.
     */
    public DataSet createAndFinalAP(IHandle handle, DataRow headIn) throws DataException {
        // All three inputs must be present before the transaction opens.
        if (!headIn.hasValue("SupCode_")) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_From")) {
            throw new DataValidateException(Lang.as("开始时间不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_To")) {
            throw new DataValidateException(Lang.as("截止时间不允许为空！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            String supCode = headIn.getString("SupCode_");
            String from = headIn.getString("TBDate_From");
            String to = headIn.getString("TBDate_To");
            DataRow apH = new DataRow();
            // 找出供应商
            var supInfo = EntityOne.open(handle, SupInfoEntity.class, supCode).getElseThrow(
                            () -> new DataValidateException(String.format(Lang.as("找不到供应商： %s ！"), supCode)));
            apH.setValue("ObjCode_", supCode);
            apH.setValue("ObjName_", supInfo.getName_());
            // 币别
            String currency = supInfo.getCurrency_();
            if (Utils.isEmpty(currency)) {
                // A supplier without a currency falls back to the system default currency.
                currency = new CurrencyRate().getDefaultCurrency(handle);
            }
            apH.setValue("Currency_", currency);
            apH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            apH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            apH.setValue("SupPayeeName_", supInfo.getName_());
            // 银行
            var bankInfo = EntityOne.open(handle, BankInfoEntity.class,
                    sql -> sql.eq("IsDefault_", true))
                            .getElseThrow(() -> new DataValidateException(Lang.as("您还未设置默认银行卡号，无法直接登记相关财务单据！")));
            var bankName = bankInfo.getName_();
            apH.setValue("BankName_", bankName);
            var bankAccCode = bankInfo.getAccCode_();
            // When the default bank has no account code, one is looked up by bank name.
            if (Utils.isEmpty(bankAccCode))
                apH.setValue("AccCode_", FinanceTools.getBankAccCode(handle, bankName));
            else
                apH.setValue("AccCode_", bankAccCode);

            // 款项
            var open = EntityOne.open(handle, PaidProjectEntity.class, sql -> sql
                    .eq("EnableAP_", true)
                    .eq("IsDefault_", true));
            if (open.isPresent()) {
                apH.setValue("Subject_", open.get().getName_());
            } else {
                apH.setValue("Subject_", Lang.as("应付登记"));
            }
            apH.setValue("TBDate_", new FastDate());
            apH.setValue("DueDate_", new FastDate());
            apH.setValue("SalesCode_", handle.getUserCode());
            apH.setValue("Offset_", true);

            var ch = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency);
            // A currency with no rate row is recorded at rate 1.
            apH.setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1D));
            apH.setValue("Final_", false);

            // 找出应付明细
            DataSet dataCP = selectCP(handle, DataRow.of("SupCode_", supCode, "TBDate_From", from, "TBDate_To", to));

            // selectCP is called without isAPOffset, so the range applies to due dates, and its
            // 500-row default limit applies.
            DataSet dataSet = new DataSet();
            // Nothing is saved when the range has no payable details.
            if (dataCP.size() == 0) {
                throw new DataValidateException(Lang.as("找不到应付明细！"));
            }
            // The total of the detail Amount_ values becomes both OriAmount_ and the single body
            // line, e.g. 100.5 + 200 gives 300.5.
            double amount = 0;
            // 封装应付明细
            for (DataRow cpRow : dataCP) {
                dataSet.append().setValue("TBNo_", cpRow.getString("TBNo_")).setValue("It_",
                        cpRow.getInt("It_"));
                amount += cpRow.getDouble("Amount_");
            }
            // 总金额
            apH.setValue("OriAmount_", amount);
            // 保存单头
            dataIn().head().clear();
            // dataIn's head is replaced because save reads its header fields from there.
            dataIn().head().copyValues(apH);
            // 保存单身
            dataIn().append().setValue("Amount_", amount).setValue("Subject_",
                    apH.getString("Subject_"));
            // The body always holds exactly one line, numbered 1.
            dataIn().setValue("It_", 1);
            save();
            // The bill number is read from save()'s output, so importing details must come after
            // save().
            String tbNo = dataOut().head().getString("TBNo_");
            // 导入应付明细
            dataSet.head().setValue("APNo_", tbNo);
            importCP(handle, dataSet);
            // 单据生效
            dataIn().head().clear();
            dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", TBStatusEnum.已生效);
            // update_status runs the activation path with the bill number and status placed in
            // dataIn's head.
            update_status();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Optional plugin that pays a bill through a third party using the given password.
     */
    public interface Plugin_TAppTranAP_PayThirdParty extends Plugin {
        void execute(IHandle handle, String tbNo, String password)
                throws ServiceExecuteException, DataValidateException;
    }

    /**
     * Runs the third-party payment plugin for the input bill inside a transaction.
     */
    public DataSet payThirdParty(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        String tbNo = headIn.getString("tbNo");
        String password = headIn.getString("password");
        try (Transaction tx = new Transaction(handle)) {
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranAP_PayThirdParty.class);
            // Without a plugin, nothing is paid, yet the call still returns ok.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().execute(handle, tbNo, password);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Returns the detail rows of one payment line, selected by tb_no_ and it_.
     */
    public DataSet apDetail(IHandle handle, DataRow headIn) {

        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");

        var apDetailMany = EntityMany.open(handle, ApcashbDetailEntity.class, tbNo,it);
        // No detail rows gives an empty ok result, not a failure.
        if(apDetailMany.isEmpty()){
            return new DataSet().setOk();
        }
        return apDetailMany.dataSet().setOk();
    }

    @Description("付款单冲账作业导入操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetImportCP(IHandle handle, DataSet dataIn) throws DataException {
        // 检查是否有冲账作业的新增权限
        var ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Import is refused unless the user has append rights on acc.tran.ar.hedge.
        DataValidateException.stopRun(Lang.as("您没有付款单冲账作业的新增权限，不允许导入！"), !ps.isAppend());
        try (Transaction tx = new Transaction(handle)) {
            DataSet result = importCP(handle, dataIn);
            // Commits only when the import reports state 1. Otherwise the import result is
            // returned and the transaction closes uncommitted.
            if (result.state() == 1) {
                DataRow headIn = dataIn.head();
                String apNo = headIn.getString("APNo_");
                // apAmountRollback requires the bill to be final and effective, so importing into
                // any other bill throws after importCP, and nothing is committed.
                this.apAmountRollback(dataIn, apNo, TBStatusEnum.已生效);
                tx.commit();
                return new DataSet().setState(1);
            } else {
                return result;
            }
        }
    }

    @Description("付款单冲账作业删除操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetDelete(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("APNo_");
        String it = headIn.getString("It_");
        try (Transaction tx = new Transaction(handle)) {
            dataIn().head().setValue("TBNo_", tbNo);
            // download fills dataOut with the header and lines, turning DrCr_ into text and adding
            // a link to Subject_. save turns DrCr_ back, and Subject1_ restores the plain subject.
            this.download();
            // A bill already marked as offset cannot have lines removed.
            if (dataOut().head().getBoolean("OffsetStatus_")) {
                throw new DataValidateException(String.format(Lang.as("单据 %s 已冲账完成, 删除失败!"), tbNo));
            }
            // Rebuilds the body without line `it`. The kept lines are renumbered from 1, so
            // removing It_ 2 of 1, 2 and 3 leaves 1 and 2.
            dataIn().clear();
            dataIn().head().copyValues(dataOut().head());
            dataOut().first();
            int no = 0;
            while (dataOut().fetch()) {
                if (dataOut().getString("It_").equals(it)) {
                    // A line that already carries a payment amount cannot be dropped here.
                    if (dataOut().getDouble("Amount_") > 0) {
                        throw new DataValidateException(String.format(Lang.as("单序 %s 删除失败！如需删除付款金额, 请撤销收款单！"), it));
                    }
                    DataSet data = new DataSet().append()
                            .setValue("TBNo_", dataOut().getString("CPNo_"))
                            .setValue("It_", dataOut().getString("CPIt_"));
                    // The removed line's CP line goes back to 待冲账 through apAmountRollback, which
                    // refuses bills that are not final and effective.
                    this.apAmountRollback(data, tbNo, TBStatusEnum.未生效);
                } else {
                    dataIn().append();
                    dataIn().copyRecord(dataOut().current());
                    dataIn().setValue("It_", ++no);
                    dataIn().setValue("Subject_", dataOut().current().getString("Subject1_"));
                }
            }
            // Output is cleared before save() so it holds only the result of this save.
            dataOut().clear();
            // save rejects input marked both final and offset. OffsetStatus_ is false here, so the
            // rebuilt bill passes.
            this.save();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Requires the payment bill to be Final_ and 已生效. Only CP lines listed in data are updated,
     * but BillAmount_ is summed over every body line, so RemainAmount_ always reflects the whole
     * bill. Example: Amount_ 1000, lines 300.004 and 200 give 500.00, so RemainAmount_ is 500.
     */
    private void apAmountRollback(DataSet data, String tbNo, TBStatusEnum status) throws DataException {
        // The bill is reloaded here, so the check below sees the stored state, not the caller's
        // input.
        MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (!cdsTranH.getBoolean("Final_") || cdsTranH.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效) {
            throw new DataValidateException(
                    String.format(Lang.as("单据 %s 不是已生效状态, 请重新进入单据！"), tbNo));
        }
        double totalBill = 0;
        while (cdsTranB.fetch()) {
            if (data.locate("TBNo_;It_", cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_"))) {
                this.updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"),
                        status,
                        status == TBStatusEnum.未生效 ? "" : tbNo,
                        cdsTranB.getDouble("BillAmount_"));
            }
            totalBill += cdsTranB.getDouble("BillAmount_");
        }
        // Rounded to two decimals before comparing, so float residue does not trip the limit
        // below.
        totalBill = Utils.roundTo(totalBill, -2);
        // The rounded total is compared with the header's unrounded Amount_.
        if (totalBill > cdsTranH.getDouble("Amount_")) {
            throw new DataValidateException(Lang.as("冲账金额不允许大于付款金额"));
        }
        // 更新余额
        cdsTranH.edit();
        cdsTranH.setValue("RemainAmount_", cdsTranH.getDouble("Amount_") - totalBill);
        cdsTranH.post();
    }

    /**
     * Completes the offset work for one payment bill in a transaction: it marks the bill offset,
     * books the payable reduction when nothing remains, creates the CP bill and updates the
     * supplier wallet.
     */
    public DataSet workFinish(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("APNo_");

        try (Transaction tx = new Transaction(handle)) {

            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // Flags the bill and books the payable only on the first call. Later calls skip
            // straight to creating the CP bill.
            if (!cdsTranH.getBoolean("OffsetStatus_")) {
                cdsTranH.edit();
                cdsTranH.setValue("OffsetStatus_", true);
                cdsTranH.post();

                // 余额为零时，登记应付金额的冲减
                if (cdsTranH.getDouble("RemainAmount_") == 0) {
                    UpdateManager um = new UpdateManager(this);
                    um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                    um.addBook(new APAmountBook());
                    //提交应付数据
                    APAmountData apData = um.add(new APAmountData());
                    apData.setObjCode(cdsTranH.getString("ObjCode_"));
                    apData.setDate(cdsTranH.getFastDate("TBDate_"));
                    apData.setCurrency(cdsTranH.getString("Currency_"));
                    // The AP book takes the negated amount as the bill amount, so 800 books -800,
                    // with no difference or back amount.
                    apData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    um.execute();
                }
            }

            // The CP service receives the bill number, supplier code, document date and document
            // type.
            DataRow of = DataRow.of("TBNo_", tbNo, "SupCode_", cdsTranH.getString("ObjCode_"));
            of.setValue("TBDate_", cdsTranH.getString("TBDate_"));
            of.setValue("TB_", cdsTranH.getString("TB_"));

            ApCreateCPBill apCreateCPBill = SpringBean.get(ApCreateCPBill.class);
            var svr = ServiceSign.of(apCreateCPBill.createCPBill(handle, of));
            // Commits only when the CP bill was created. On failure its output is returned and the
            // OffsetStatus_ change stays uncommitted.
            if(!svr.isFail()){
                //完成作业后更新供应商钱包
                Optional<Plugin_SvrTranARAPFP_CusinfoWallet> pluginsOneWallet =
                        PluginFactory.getPlugin(this, Plugin_SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletMinus(this,cdsTranH.current(),cdsTranB);
                }
                tx.commit();
            }
            return svr.dataOut();
        }

    }
}
