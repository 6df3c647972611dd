/*
 * Handles payment application documents of type PF: searching and downloading them, saving a
 * header with up to 500 lines, importing statement lines, moving a document between draft,
 * sent-for-sign, effective and voided states, and turning effective lines into payment documents.
 * A document is usually saved as a draft first, then confirmed through updateStatus, which may
 * route it to workflow. Once effective, sourcePFToAP, selectSourceToAP or the PFToAP queue creates
 * the payment through FinanceServices.TAppTranAP.save and writes the payment number back into the
 * line APNo_ fields. Several methods recompute header Amount_ and OriAmount_ from the line
 * amounts; how they do it depends on whether the FrmCurrencyRate menu is ordered. Statement lines
 * in cpbillb carry a request status that confirmation sets and cancellation resets.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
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
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.ap.queue.QueuePFToAP;
import com.sytenix.ap.queue.data.PFToApData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnablePFOffsetAccounts;
import site.diteng.common.admin.services.options.corp.PFFinalAutoGenerateAP;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.custom.plugin.Plugin_TSchPurPlan_updateStatus2;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.HrServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives every bean lookup a fresh instance, so the autowired fields below belong
 * to that one instance.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-25")
public class SvrAPCashApply implements IService {

    /**
     * Used only when the FrmCurrencyRate menu is ordered, to format amounts per currency and to
     * supply the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Turns user codes into display names for the search, download and searchPFCanToAP results.
     */
    @Autowired
    private UserList userList;

    /**
     * Passes this class to ServiceSign.buildSourceCode and is not part of request handling.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrAPCashApply.class);
    }

    /**
     * 付款申请单查询
     *
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceExecuteException
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Joins each header to its lines and groups by TBNo_, so the result has one row per
        // application with an aggregated line status.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TB_,h.TBNo_,h.TBDate_,h.DueDate_,h.PayType_,h.ObjCode_,h.ObjName_,h.SalesCode_,");
        ds.add("h.Amount_,h.OriAmount_,h.Status_,h.Remark_,h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,");
        // The aggregated APStatus_ is 0 when any line has status 0, otherwise 1 when any line has
        // 1, otherwise 2. For example, lines with statuses 1 and 2 give 1, lines with 0 and 2 give
        // 0, and lines that are all 2 give 2.
        ds.add("case when sum(case when b.APStatus_=0 then 1 else 0 end) > 0 then 0");
        ds.add("when sum(case when b.APStatus_=1 then 1 else 0 end) > 0 then 1");
        ds.add("else 2 end as APStatus_");
        ds.add("from %s h", "apcash_applyh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "apcash_applyb");

        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // The date filter depends only on dateFrom being present; dateTo is read as given.
        if (headIn.hasValue("dateFrom")) {
            where.between("h.TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PayType_")) {
            where.eq("h.PayType_", headIn.getInt("PayType_"));
        }
        if (headIn.hasValue("BankName_")) {
            where.like("h.BankName_", headIn.getString("BankName_"));
        }
        if (headIn.hasValue("AppUser_")) {
            where.eq("h.AppUser_", headIn.getString("AppUser_"));
        }
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.hasValue("MaxRecord_")) {
            where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 状态
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 is matched exactly, -2 means every status except voided, and any
            // lower value adds no status filter.
            if (headIn.getInt("Status_") > -2) {
                where.eq("h.Status_", headIn.getInt("Status_"));
            } else if (headIn.getInt("Status_") == -2) {
                where.neq("h.Status_", TBStatusEnum.已作废);
            }
        }

        // 金额区间搜索
        if (headIn.hasValue("Amount_") && headIn.hasValue("Amount_")) {
            // Amount_ is expected as "low~high". For example, "100 ~ 500" becomes a between on 100
            // and 500, while a value without "~" splits into one element and adds no amount
            // filter.
            String[] amount = headIn.getString("Amount_").trim().split("~");
            if (amount != null && amount.length > 1) {
                where.between("h.Amount_", amount[0].trim(), amount[1].trim());
            }
        }
        // 支持付款对象编号或名称搜索
        SqlWhere like = where;
        // When ObjCode_ is given, it matches either the object code or the object name, and the
        // text search below is chained onto this group through the like variable instead of onto
        // the base where.
        if (headIn.hasValue("ObjCode_")) {
            like = where.AND().like("h.ObjCode_", headIn.getString("ObjCode_")).or()
                    .like("h.ObjName_", headIn.getString("ObjCode_"));
        }
        // 文本搜索
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched as a like on remark, subject, bank and document number,
            // or as an exact match on a line payment number APNo_.
            like.AND().or().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .like("h.Subject_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .like("h.SupAccountBank_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .like("h.TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .eq("b.APNo_", headIn.getString("SearchText_"));
        }
        where.build();
        // Grouping happens after the where clause, so the line conditions (such as b.APNo_) decide
        // which headers appear, not which lines are counted in APStatus_.
        ds.add("group by h.TBNo_");
        ds.add("order by h.TBNo_,h.TBDate_");

        // The set is opened read-only; the setValue and delete calls below change only the
        // returned rows.
        ds.openReadonly();

        // The APStatus_ filter runs in memory because the value is an aggregate from the select; a
        // row whose status differs from the requested one is deleted from the result.
        while (ds.fetch()) {
            if (headIn.hasValue("APStatus_")) {
                APCashApplyBEntity.APApplyStatusEnum enum1 = headIn.getEnum("APStatus_",
                        APCashApplyBEntity.APApplyStatusEnum.class);
                APCashApplyBEntity.APApplyStatusEnum enum2 = ds.getEnum("APStatus_",
                        APCashApplyBEntity.APApplyStatusEnum.class);
                if (enum1 != enum2) {
                    ds.delete();
                    continue;
                }
            }
            // AppName, UpdateName, SalesName and Name_ are filled for display; SalesName and Name_
            // both come from SalesCode_.
            ds.setValue("AppName", userList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", userList.getName(ds.getString("UpdateUser_")));

            ds.setValue("SalesName", userList.getName(ds.getString("SalesCode_")));
            ds.setValue("Name_", userList.getName(ds.getString("SalesCode_")));

            // Replaces the numeric APStatus_ with the enum name, so callers receive text. This
            // must come after the filter above, which still reads the value as an enum.
            ds.setValue("APStatus_", ds.getEnum("APStatus_", APCashApplyBEntity.APApplyStatusEnum.class).name());
            // 获取审核记录
            if (ds.getInt("Status_") == TBStatusEnum.已送签.ordinal()) {
                // For rows that are sent for sign-off, the audit record is fetched from the
                // workflow service; getHeadOutElseThrow throws when that call fails, and "<br>" is
                // swapped for "&nbsp;" in the text.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", ds.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // State 1 marks a successful call.
        return ds.setState(1);
    }

    /**
     * 下载付款申请单
     *
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        // An unknown number makes the header lookup below throw a DataQueryException that names
        // the account set and the number.
        String tbNo = headIn.getString("TBNo_");

        //主表
        EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("帐套 %s 找不到付款申请单 %s"),
                        handle.getCorpNo(), tbNo));

        //明细表
        DataSet dsB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo).dataSet()
                .disableStorage();
        // Lines and header travel in one DataSet: the line rows are the records and the head takes
        // a copy of the header fields. disableStorage is called on the line set before it is
        // returned.
        dsB.head().copyValues(entityH.current());

        DataRow head = dsB.head();
        // Batch cache of cash-flow records, used to resolve CashCode_ to a name; getOrDefault
        // returns a default when the code is not found.
        var cash = EntityQuery.findBatch(handle, CashFlowEntity.class);

        dsB.head().setValue("SellsName_", userList.getName(head.getString("SalesCode_")));
        dsB.head().setValue("AppName", userList.getName(head.getString("AppUser_")));
        dsB.head().setValue("UpdateName", userList.getName(head.getString("UpdateUser_")));
        dsB.head().setValue("CashName_", cash.getOrDefault(c -> c.getName_(), head.getString("CashCode_")));


        // The account name is looked up only when AccCode_ is non-empty, using a new Handle built
        // from the current session.
        if (!"".equals(head.getString("AccCode_"))) {
            String accName = FinanceTools.GetAccName(new Handle(handle.getSession()), head.getString("AccCode_"));
            dsB.head().setValue("AccName_", accName);
        }

        // 是否存在工作流
        TBStatusEnum status = head.getEnum("Status_", TBStatusEnum.class);
        // ExistWorkFlow_ is asked for only when the document is sent for sign-off or effective; if
        // the workflow call fails, the field is left unset.
        if (status == TBStatusEnum.已送签 || status == TBStatusEnum.已生效) {
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(handle, DataRow.of("TBNo_", tbNo));
            if (svr.isOk()) {
                dsB.head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
            }
        }
        return dsB.setState(1);
    }

    /**
     * 删付款申请单--明细列
     *
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        // It_ identifies the line to delete.
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到付款申请单 %s"), tbNo));
        EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, where -> where
                .eq("TBNo_", tbNo));
        entityB.deleteIf(item1 -> item1.getIt_() == it);
        entityB.updateAll(item1 -> item1.setIt_(item1.findRecNo()));

        // The new header total is the sum of the remaining line amounts.
        double totalAmount = entityB.stream().mapToDouble(row -> row.getAmount_()).sum();

        var item = entityH.get();
        // Without the FrmCurrencyRate menu, both header amounts equal the line sum. With it,
        // Amount_ is the sum formatted in the document currency and OriAmount_ is sum times
        // ExRate_ formatted in the default currency. For example, a sum of 100 at rate 7 gives
        // OriAmount_ 700.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            item.setAmount_(totalAmount);
            item.setOriAmount_(totalAmount);
        } else {
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), totalAmount));
            item.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                    totalAmount * item.getExRate_()));
        }
        // Only the header is posted here; the line deletion and renumbering were already written
        // through entityB.
        item.post();

        return new DataSet().setState(1);
    }

    /**
     * 新增&修改付款申请单
     *
     * @param handle
     * @param dataIn
     * @return
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        // All writes below are committed only by tx.commit near the end; an exception before that
        // point leaves the block without committing.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // Input marked Final_ is rejected before anything is read or written.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));

            String tbNo = headIn.getString("TBNo_");
            // An empty TBNo_ means a new document, so a new PF number is generated.
            if ("".equals(tbNo)) {
                // 新增
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.PF);
            }
            // Effectively final copy of the number, needed by the lambdas below.
            String tbNoFinal = tbNo;

            EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo);
            EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);

            APCashApplyHEntity h = entityH.get();
            // An existing document can be edited only while it is neither effective nor sent for
            // sign-off; its header fields are then overwritten directly from the input.
            if (entityH.isPresent()) {
                if (h.getStatus_() == TBStatusEnum.已生效 || h.getStatus_() == TBStatusEnum.已送签)
                    throw new DataValidateException(String.format(Lang.as("付款申请单 %s 已生效或已送签，不允许修改！"), tbNo));
                h.setSubject_(headIn.getString("Subject_"));
                h.setPayType_(headIn.getInt("PayType_"));
                h.setTBDate_(headIn.getFastDate("TBDate_"));
                h.setDueDate_(headIn.getFastDate("DueDate_"));
                h.setObjCode_(headIn.getString("ObjCode_"));
                h.setObjName_(headIn.getString("ObjName_"));
                h.setRemark_(headIn.getString("Remark_"));
                h.setSalesCode_(headIn.getString("SalesCode_"));
                h.setCurrency_(headIn.getString("Currency_"));
                h.setAmount_(headIn.getDouble("Amount_"));
                h.setOriAmount_(headIn.getDouble("OriAmount_"));
                h.setExRate_(headIn.getDouble("ExRate_"));
                h.setSupAccountBank_(headIn.getString("SupAccountBank_"));
                h.setSupAccountNo_(headIn.getString("SupAccountNo_"));
                h.setSupPayeeName_(headIn.getString("SupPayeeName_"));
            } else {
                // A new header gets today's date for any missing TBDate_ or DueDate_, keeps
                // Subject_ only when supplied, and starts in the 未生效 status with TB_ set to PF.
                h = new APCashApplyHEntity();
                if (headIn.hasValue("Subject_"))
                    h.setSubject_(headIn.getString("Subject_"));
                h.setPayType_(headIn.getInt("PayType_"));
                h.setTBDate_(headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
                h.setDueDate_(headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());
                h.setObjCode_(headIn.getString("ObjCode_"));
                h.setObjName_(headIn.getString("ObjName_"));
                h.setRemark_(headIn.getString("Remark_"));
                h.setFinal_(headIn.getBoolean("Final_"));
                h.setSalesCode_(headIn.getString("SalesCode_"));
                h.setCurrency_(headIn.getString("Currency_"));
                h.setAmount_(headIn.getDouble("Amount_"));
                h.setOriAmount_(headIn.getDouble("OriAmount_"));
                h.setExRate_(headIn.getDouble("ExRate_"));
                h.setSupAccountBank_(headIn.getString("SupAccountBank_"));
                h.setSupAccountNo_(headIn.getString("SupAccountNo_"));
                h.setSupPayeeName_(headIn.getString("SupPayeeName_"));
                h.setStatus_(TBStatusEnum.未生效);
                h.setTB_(TBType.PF.name());
                h.setTBNo_(tbNo);
                h.setCorpNo_(handle.getCorpNo());
                // With no bank name, the account number is blanked. setBankInfo later overwrites
                // both fields for the two pay types it handles.
                if (Utils.isEmpty(h.getSupAccountBank_())) {
                    h.setSupAccountNo_("");
                }
            }

            // More than 500 input rows stops the save before any line is written.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            double totalAmount = 0;
            // The existing lines are opened writable so input rows can update them or be appended.
            SqlQuery dsB = entityB.dataSet().setReadonly(false);
            // Only the first input row is checked for a reimbursement source. When it comes from
            // an ER document, every line of that reimbursement gets KPNo_ set to this application
            // number, and a missing reimbursement throws.
            dataIn.first();
            if (!dataIn.eof() && dataIn.current().hasValue("SrcNo_") && (TBType.ER.name().equals(dataIn.getString("SrcTB_")))) {
                EntityMany.open(handle, ChargeReimbursedBEntity.class, dataIn.getString("SrcNo_"))
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("报销单单号%s不存在"), dataIn.getString("SrcNo_")))
                        .updateAll(item -> item.setKPNo_(tbNoFinal));
            }

            while (dataIn.fetch()) {
                if (dsB.locate("It_", dataIn.recNo()))
                    dsB.edit();
                else
                    dsB.append();
                // The copy happens first, and then TBNo_, CorpNo_ and It_ are set, so input values
                // for those keys cannot change them.
                dsB.current().copyValues(dataIn.current());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("It_", dataIn.recNo());
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.post();
                // The header total is built from the input rows' Amount_.
                totalAmount += dataIn.getDouble("Amount_");
            }

            // Same currency rule as in deleteBody: plain sum without the FrmCurrencyRate menu,
            // otherwise a formatted amount and a rate-converted OriAmount_.
            if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                h.setAmount_(totalAmount);
                h.setOriAmount_(totalAmount);
            } else {
                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), totalAmount));
                h.setOriAmount_(
                        currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                                totalAmount * h.getExRate_()));
            }

            //填充供应商银行信息
            setBankInfo(handle, h);
            // The header is posted after setBankInfo, so bank details from the staff or supplier
            // record are the values stored.
            entityH.post(h);

            // The output is the line set with the header copied into its head, built before the
            // commit.
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.current());
            tx.commit();

            // The save plugin runs after the commit, so a failure inside it does not undo the
            // saved document.
            PluginFactory.getPlugin(handle, Plugin_SvrAPCashApply_save.class)
                    .ifPresent(t -> t.syncEclosure(handle, tbNoFinal));

            return dataOut.setState(1);
        }
    }

    /**
     * 导入对账单信息
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws DataValidateException
     */
    @DataValidate(value = "TBNo_", message = "付款申请单号不允许为空！")
    public DataSet importCP(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The annotation rejects the call when TBNo_ is empty. Each input record names a statement
        // line by TBNo_ and It_, and may carry an Amount_.
        DataRow headIn = dataIn.head();

        String tbNo = headIn.getString("TBNo_");
        // An unknown application number throws a DataValidateException.
        EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到付款申请单 %s"), tbNo)));
        APCashApplyHEntity h = entityH.get();

        EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);

        // Builds a quoted list of the statement numbers from the input rows. For example, rows CP1
        // and CP2 give 'CP1','CP2' for the in condition below.
        String cpNos = dataIn.records().stream().map(dr -> String.format("'%s'", dr.getString("TBNo_")))
                .collect(Collectors.joining(","));

        // Loads the matching statement lines of this account set once; each input row is then
        // located in this set.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_,Subject_,BankAccount_,BankNo_,BankName_,Remark_,");
        cdsTmp.add("BillAmount_ from %s", "cpbillb");
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())
                .in("TBNo_", cpNos)
                .build();
        cdsTmp.openReadonly();

        while (dataIn.fetch()) {
            // Input rows whose statement number and item are not found are skipped.
            if (!cdsTmp.locate("TBNo_;It_", dataIn.getString("TBNo_"), dataIn.getString("It_")))
                continue;
            // A statement line is treated as already imported when a line with the same SrcNo_ and
            // CPIt_ exists, so importing it again adds nothing.
            boolean isPresent = entityB.stream().filter(b1 ->
                    cdsTmp.getString("SrcNo_").equals(b1.getSrcNo_()) && cdsTmp.getInt("It_") == b1.getCPIt_()
            ).findAny().isPresent();

            if (!isPresent) {
                // 生成 apcash_applyb
                int it = entityB.stream().mapToInt(APCashApplyBEntity::getIt_).max().orElse(0) + 1;
                APCashApplyBEntity b = entityB.newEntity();
                b.setTBNo_(tbNo);
                b.setIt_(it);
                b.setSubject_(cdsTmp.getString("Subject_"));
                b.setSrcNo_(cdsTmp.getString("SrcNo_"));
                b.setSrcTB_(cdsTmp.getString("SrcTB_"));
                b.setBankAccount_(cdsTmp.getString("BankAccount_"));
                b.setBankNo_(cdsTmp.getString("BankNo_"));
                b.setBankName_(cdsTmp.getString("BankName_"));
                // 传入金额时直接引用，否则取对账单未付金额
                if (dataIn.current().hasValue("Amount_")) {
                    b.setAmount_(dataIn.getDouble("Amount_"));
                } else {
                    b.setAmount_(cdsTmp.getDouble("Amount_") - cdsTmp.getDouble("BillAmount_"));
                }
                b.setCPNo_(cdsTmp.getString("TBNo_"));
                b.setCPIt_(cdsTmp.getInt("It_"));
                // 备注不包含时追加
                if (!h.getRemark_().contains(cdsTmp.getString("Remark_")))
                    h.setRemark_(Utils.isEmpty(h.getRemark_()) ? cdsTmp.getString("Remark_")
                            : String.join(",", h.getRemark_(), cdsTmp.getString("Remark_")));
                entityB.post(b);
            }
        }
        // Lines are renumbered by position after the inserts, so It_ values run consecutively.
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        // The header total is recomputed from all lines, both old and newly imported, using the
        // same currency rule as save.
        double sum = entityB.stream().mapToDouble(b1 -> b1.getAmount_()).sum();


        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            h.setAmount_(sum);
            h.setOriAmount_(sum);
        } else {
            h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), sum));
            h.setOriAmount_(
                    currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                            sum * h.getExRate_()));
        }
        entityH.post(h);

        // After the header is posted, every Spring bean implementing SvrAPCashApply_Interface is
        // run with the document number. This method opens no transaction of its own.
        ApplicationContext context = SpringBean.context();
        var apCashInterfaces = context.getBeansOfType(SvrAPCashApply_Interface.class).values();
        for (var apCashInterface : apCashInterfaces) {
            apCashInterface.execute(handle, tbNo);
        }

        return new DataSet().setState(1);
    }

    /**
     * 付款申请单状态变化
     *
     * @param handle
     * @param headIn
     * @return
     */
    @DataValidate(value = "TBNo_", message = "付款申请单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        // Status_ is the target status: 未生效 cancels, 已生效 confirms and 已作废 voids.
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        // Queue-driven calls skip the user permission check.
        boolean isQueue = headIn.getBoolean("isQueue");
        DataSet dataSet = new DataSet();
        if (!isQueue) {
            // 验证操作权限
            verifyPassport(handle, status);
        }

        boolean result;
        // All three branches either return true or throw, so the commit runs unless an exception
        // occurs.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到付款申请单 %s"), tbNo));
            EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);

            // The branch methods share the header and line entities opened above; dataSet lets
            // updateStatus2 report that the document went to workflow.
            switch (status) {
                case 未生效:
                    // 撤销时触发
                    result = updateStatus0(handle, entityH, entityB, headIn);
                    break;
                case 已生效:
                    result = updateStatus2(handle, entityH, entityB, headIn, dataSet);
                    break;
                case 已作废:
                    result = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                // Any other target status is rejected.
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.name());
            }
            if (result) {
                // HasAgree_ marks a call coming from a workflow decision. In that case the flow
                // header and lines are updated, and a one-year history entry records whether the
                // document was approved or rejected.
                if (headIn.hasValue("HasAgree_")) {
                    // 更新 工作流主子表审批状态
                    WorkflowConfig.updateFlowH_B(handle, tbNo);

                    // 两种状态，已生效/撤销审核并退回时候触发
                    final String tempStr = String.format(Lang.as("%s 签核%s了付款申请单 %s，签核备注：%s"),
                            handle.getSession().getUserName(), status == TBStatusEnum.已生效 ? Lang.as("通过") : Lang.as("拒绝"),
                            tbNo, headIn.getString("Remark_")
                    );
                    HistoryLevel.Year1.append(handle, tempStr);
                }
                tx.commit();
            }
        }

        DataRow head = dataSet.head();
        if (result && status == TBStatusEnum.已生效 && !head.getBoolean("WorkFlow_")) {
            var ap = PFFinalAutoGenerateAP.isOn(handle);
            if (ap) {
                // 检查申请单明细是否有已关联的付款单
                EntityMany<APCashApplyBEntity> entityB2 = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);
                // The lines are reopened here to read their values after the commit.
                if (!entityB2.stream().anyMatch(item -> Utils.isNotEmpty(item.getAPNo_()))) {
                    //检查默认银行是否存在
                    ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(handle);
                    // Without a default bank, no job is queued; the reason goes into msg_, but the
                    // call still returns state 1.
                    if (svr.isFail()) {
                        head.setValue("msg_", Lang.as("付款申请单自动生成付款单失败，失败原因：%s").formatted(svr.message()));
                    } else {
                        var data = new PFToApData().setTbNo(tbNo);
                        // The payment is created later by the PFToAP queue, outside this call.
                        var queue = SpringBean.get(QueuePFToAP.class);
                        queue.appendToLocal(handle, data);
                    }
                }
            }
        }
        dataSet.setState(1);
        return dataSet;
    }

    /**
     * 撤销付款申请单
     *
     * @param handle
     * @param headIn
     * @return
     */
    private boolean updateStatus0(IHandle handle, EntityOne<APCashApplyHEntity> entityH, EntityMany<APCashApplyBEntity> entityB, DataRow headIn) throws DataException, ServiceExecuteException {
        // Cancels a document; all writes run inside the caller's transaction.
        var caH = entityH.get();
        String tbNo = caH.getTBNo_();
        // Draft and voided documents cannot be cancelled.
        if (caH.getStatus_() == TBStatusEnum.未生效) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    caH.getUpdateDate_(), caH.getUpdateUser_()));
        }

        DataSet dsB = entityB.dataSet().setReadonly(false);

        // 验证明细是否已有关联付款单；
        if (entityB.stream().anyMatch(item -> Utils.isNotEmpty(item.getAPNo_()))) {
            // Any line with a payment number blocks cancellation.
            throw new DataValidateException(Lang.as("付款申请单已存在付款单，不允许撤销！"));
        }

        // 清除工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", entityH.dataSet().getString("TB_")))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // Flow status is reset only when workflow is enabled for this document's TB_.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        // One query object is cleared and reused for each line's statement lookup.
        MysqlQuery ds = new MysqlQuery(handle);
        while (dsB.fetch()) {
            // 验证是否已经生成付款单
            if (dsB.getEnum("APStatus_", APCashApplyBEntity.APApplyStatusEnum.class) == APCashApplyBEntity.APApplyStatusEnum.已付款
                    && !Utils.isEmpty(dsB.getString("APNo_"))) {

                // A line that is marked paid and holds a payment number stops the cancellation.
                throw new DataValidateException(String.format(Lang.as("单序 %s 已付款，不允许撤销！"), dsB.getInt("It_")));
            }

            // 清空对账单关联的付款单编号；
            ds.clear();
            ds.add("select * from %s", "cpbillb");
            ds.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dsB.getString("CPNo_"))
                    .eq("It_", dsB.getInt("CPIt_"))
                    .eq("APStatus_", CPBillBEntity.APStatusEnum.已请付.ordinal())
                    .build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("APStatus_", CPBillBEntity.APStatusEnum.待冲账);
                ds.setValue("APNo_", "");
                ds.post();
            }
            // Each line loses its Final_ flag.
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
        }

        // The header goes back to draft with Final_ cleared.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });

        // 一年历史记录
        final String tempStr = String.format(Lang.as("%s 撤销了生效状态的付款申请单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Confirms a document, or sends it for sign-off, inside the caller's transaction.
     */
    private boolean updateStatus2(IHandle handle, EntityOne<APCashApplyHEntity> entityH, EntityMany<APCashApplyBEntity> entityB, DataRow headIn, DataSet dataSet) throws DataException {
        var caH = entityH.get();
        String tbNo = caH.getTBNo_();

        // Documents already effective or marked Final_ are refused. A document that is sent for
        // sign-off is not refused, so an approval call can confirm it.
        if (caH.getStatus_() == TBStatusEnum.已生效 || caH.getFinal_()) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        // An empty document cannot be confirmed. Next, lines that have both CPNo_ and SrcNo_ are
        // grouped by statement, for example {CP1: [S1, S2]}, and passed to
        // FinanceTools.checkCPBillState.
        DataValidateException.stopRun(Lang.as("付款申请单明细不允许为空！"), entityB.isEmpty());

        // 按对账单号汇总来源单号
        Map<String, List<String>> map = entityB.stream().filter(t -> Utils.isNotEmpty(t.getCPNo_()) && Utils.isNotEmpty(t.getSrcNo_()))
                .collect(
                        Collectors.groupingBy(t -> t.getCPNo_(),
                                Collectors.mapping(t -> t.getSrcNo_(), Collectors.toList())));

        // 检查对账单状态
        FinanceTools.checkCPBillState(handle, map);

        DataSet dsB = entityB.dataSet().setReadonly(false);

        // Permission record whose isFinish result decides direct confirmation when workflow is off
        // or the call is a workflow decision.
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");

        // An optional plugin check for the document and its pay object; it can stop confirmation
        // by throwing.
        Optional<Plugin_SvrAPCashApply_UpdateStatus1Check> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrAPCashApply_UpdateStatus1Check.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().check(handle, tbNo, caH.getObjCode_());
        }

        // Every registered purchase-plan plugin checks the amounts against the lines and header.
        List<Plugin_TSchPurPlan_updateStatus2> pluginsList = PluginFactory.getPlugins(handle, Plugin_TSchPurPlan_updateStatus2.class);
        for (Plugin_TSchPurPlan_updateStatus2 plugins : pluginsList) {
            plugins.checkAmount(handle, entityB, entityH);
        }
        // 是否启用工作流, 启用则走工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.PF.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With workflow on and no HasAgree_, the configured flow class decides: a failed check
        // marks the document sent for sign-off, sets WorkFlow_ and returns early. Otherwise a user
        // lacking the finish permission causes the same early return. In both cases the statement
        // lines are left untouched.
        if (workFlowEnabled && !headIn.hasValue("HasAgree_")) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.PF);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                dataSet.head().setValue("WorkFlow_", true);
                return true;
            }
        } else {
            if (!ps.isFinish()) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                dataSet.head().setValue("WorkFlow_", true);
                return true;
            }
        }
        // From here the document is confirmed directly.
        MysqlQuery ds = new MysqlQuery(handle);

        while (dsB.fetch()) {
            //检查对账单是否已冲账或已请付
            ds.clear();
            ds.add("select * from %s", "cpbillb");
            ds.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dsB.getString("CPNo_"))
                    .eq("It_", dsB.getInt("CPIt_"))
                    .build();
            ds.open();

            // A linked statement line that is already offset (已冲账 or 自动冲账) or already requested
            // (已请付) blocks confirmation. Otherwise it becomes 已请付 and its APNo_ is set to this
            // application number.
            if (!ds.eof()) {
                if (ds.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已冲账
                        || ds.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.自动冲账) {
                    throw new DataValidateException(String.format(Lang.as("对账单 %s-%s 已冲账，不允许进行申请操作！"), dsB.getString("CPNo_"),
                            dsB.getInt("CPIt_")));
                }
                if (ds.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已请付) {
                    throw new DataValidateException(String.format(Lang.as("对账单 %s-%s 已请付，不允许重复申请！"), dsB.getString("CPNo_"),
                            dsB.getInt("CPIt_")));
                }

                ds.edit();
                ds.setValue("APStatus_", CPBillBEntity.APStatusEnum.已请付);
                ds.setValue("APNo_", dsB.getString("TBNo_"));
                ds.post();
            }
            // Each line is marked Final_, whether or not it has a linked statement line.
            dsB.edit();
            dsB.setValue("Final_", true);
            dsB.post();
        }

        // The header becomes effective with Final_ set.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });

        // 一年历史记录
        final String tempStr = String.format(Lang.as("%s 确认了草稿状态的付款申请单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 填充付款对象银行信息
     *
     * @param handle
     * @param caH
     * @throws DataValidateException
     */
    private static void setBankInfo(IHandle handle, APCashApplyHEntity caH) throws DataValidateException {
        //从付款对象资料中读取银行信息，保存到付款申请单中
        if (caH.getPayType_() == APCashApplyHEntity.PayTypeEnum.个人.ordinal()) {
            //从员工资料中读取银行信息
            ServiceSign svr = HrServices.SvrStaffMan.download
                    .callLocal(handle, DataRow.of("Code_", caH.getObjCode_()));
            // A failed staff lookup stops the caller with the service message. On success, the
            // bank name, account number and payee name are taken from the staff record's
            // AccountBank_, AccountNo_ and Name_.
            DataValidateException.stopRun(svr.message(), svr.isFail());

            var data = svr.dataOut().head();
            caH.setSupAccountBank_(data.getString("AccountBank_"));
            caH.setSupAccountNo_(data.getString("AccountNo_"));
            caH.setSupPayeeName_(data.getString("Name_"));
        } else if (caH.getPayType_() == APCashApplyHEntity.PayTypeEnum.企业.ordinal()) {
            //从供应商资料中读取供应商银行信息
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(handle, DataRow.of("Code_", caH.getObjCode_()));
            // A failed supplier lookup stops the caller in the same way. Pay types other than 个人
            // and 企业 keep the bank fields from the input.
            DataValidateException.stopRun(svr.message(), svr.isFail());
            // The supplier data is read from the current record of the output, not from its head.
            var data = svr.dataOut().current();

            caH.setSupAccountBank_(data.getString("SupAccountBank_"));
            caH.setSupAccountNo_(data.getString("SupAccountNo_"));
            caH.setSupPayeeName_(data.getString("Name_"));
        }
    }

    /**
     * 作废付款申请单
     *
     * @param handle
     * @param tbNo
     * @return
     */
    private boolean updateStatus3(IHandle handle, EntityOne<APCashApplyHEntity> entityH,
                                  EntityMany<APCashApplyBEntity> entityB, String tbNo) throws DataValidateException {
        // Voiding is allowed only for a document that is not voided and not Final_.
        var caH = entityH.get();
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (caH.getFinal_()) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // 来源为报销单时，清空报销单关联的申请单号
        APCashApplyBEntity caB = entityB.isEmpty() ? null : entityB.get(0);
        // Only the first line is checked for a reimbursement source. When it is an ER document,
        // every line of that reimbursement has its KPNo_ cleared.
        if (caB != null && !Utils.isEmpty(caB.getSrcNo_()) && TBType.ER.name().equals(caB.getSrcTB_().orElse(""))) {
            EntityMany.open(handle, ChargeReimbursedBEntity.class, entityB.get(0).getSrcNo_())
                    .isEmptyThrow(() -> new DataValidateException(
                            String.format(Lang.as("报销单单号%s不存在"), entityB.get(0).getSrcNo_())))
                    .updateAll(item -> item.setKPNo_(null));
        }

        // The header becomes voided with Final_ cleared; the lines are not changed.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });

        // 一年历史记录
        final String tempStr = String.format(Lang.as("%s 作废了草稿状态的付款申请单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 验证操作权限
     *
     * @param handle
     * @param status
     * @throws DataValidateException
     */
    private void verifyPassport(IHandle handle, TBStatusEnum status) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        // Only cancel (isCancel) and void (isRecycle) are checked here. Any other status leaves
        // msg empty, so stopRun does not fire; confirmation checks its own permission through
        // isFinish in updateStatus2.
        switch (status) {
            case 未生效:
                permission = ps.isCancel();
                msg = Lang.as("撤销");
                break;
            case 已作废:
                permission = ps.isRecycle();
                msg = Lang.as("作废");
                break;
        }

        // 操作权限
        DataValidateException.stopRun(
                String.format(Lang.as("您没有%s的%s权限，不允许%s！"), TBType.PF.title(), msg, msg),
                !Utils.isEmpty(msg) && !permission);
    }

    /**
     * 从付款申请单中生成付款单
     *
     * @param handle
     * @param headIn
     * @return
     */
    @DataValidate(value = "TBNo_", message = "付款申请单号不允许为空！")
    public DataSet sourcePFToAP(IHandle handle, DataRow headIn) throws DataException {
        // BankName_ from the input is passed to the payment header.
        String tbNo = headIn.getString("TBNo_");
        String bankName = headIn.getString("BankName_");

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到付款申请单 %s"), tbNo));
            APCashApplyHEntity h = entityH.get();
            // Only an effective application is turned into a payment, as the page offers it.
            if (h.getStatus_() != TBStatusEnum.已生效)
                throw new DataValidateException(String.format(Lang.as("单据 %s 不是已生效状态, 请重新进入单据！"), tbNo));

            EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);
            // Any line with a payment number means a payment already exists; the message shows the
            // first line's APNo_.
            boolean anyMatch = entityB.stream().anyMatch(item -> Utils.isNotEmpty(item.getAPNo_()));
            if (anyMatch) {
                throw new DataValidateException(String.format(Lang.as("单据 %s 已抛转付款单 %s, 不允许重复抛转！"), tbNo,
                        entityB.get(0).getAPNo_()));
            }

            String objCode = h.getObjCode_();

            // The payment header starts non-final and credits the current user as SalesCode_.
            DataSet dsAP = new DataSet();
            DataRow head = dsAP.head();
            head.setValue("Final_", 0);
            head.setValue("PayType_", h.getPayType_());
            head.setValue("ObjCode_", objCode);
            head.setValue("SalesCode_", handle.getUserCode());
            head.setValue("BankName_", bankName);
            // Line fields copied one-for-one from each application line into the payment line.
            String[] files = new String[]{"Subject_", "CPNo_", "CPIt_", "SrcNo_", "SrcTB_", "BankAccount_", "BankNo_",
                    "BankName_", "BankTradeNo_"};
            double amount = 0.0;

            //付款对象
            head.setValue("Subject_", h.getSubject_());

            // Pay type 0 reads the supplier record, and any other pay type reads the employee
            // record; a missing record throws a DataQueryException.
            if (h.getPayType_() == 0) {
                //支付类型为 0 时，objCode为供应商编号
                SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, objCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到供应商 %s"), objCode));
                head.setValue("ObjName_", supInfo.getName_());
                head.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
                head.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
                head.setValue("SupPayeeName_", supInfo.getName_());
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    // 从供应商资料抓取币别
                    head.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    // 使用默认币别
                    head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                }
                // The rate is the currency's NewRate_, or 1 when that currency record is missing.
                head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                        .map(e -> e.getNewRate_())
                        .orElse((double) 1));
            } else {
                //否则 objCode为员工编号
                PhrEntity entity = EntityQuery.findOne(handle, PhrEntity.class, objCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到员工 %s"), objCode));

                head.setValue("ObjName_", entity.getName_());
                head.setValue("SupAccountNo_", entity.getAccountNo_());
                head.setValue("SupAccountBank_", entity.getAccountBank_());
                head.setValue("SupPayeeName_", entity.getName_());
                //员工使用默认币别
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                // Employee payments use the default currency at rate 1.
                head.setValue("ExRate_", 1);
            }

            SqlQuery dsB = entityB.dataSet();
            // Each application line becomes one payment line and gets ManageNo_ from its statement
            // line, or "" when none exists. A line with SrcNo_ puts its amount in BillAmount_ and
            // adds it to the offset total; otherwise the amount goes to Amount_. PFNo_ and PFIt_
            // link the payment line back to the application line.
            while (dsB.fetch()) {
                dsAP.append();
                dsAP.copyRecord(dsB.current(), files);
                // 查找采购单号
                dsAP.setValue("ManageNo_", this.searchManageNo(handle, dsB.getString("CPNo_"), dsB.getString("CPIt_")));
                if (dsB.current().hasValue("SrcNo_")) {
                    dsAP.setValue("BillAmount_", dsB.getDouble("Amount_"));
                    amount += dsB.getDouble("Amount_");
                } else {
                    dsAP.setValue("Amount_", dsB.getDouble("Amount_"));
                }
                dsAP.setValue("PFNo_", dsB.getString("TBNo_")).setValue("PFIt_", dsB.getString("It_"));
            }

            // The offset total is rounded with Utils.roundTo at scale -2 and stored as the header
            // Amount_.
            amount = Utils.roundTo(amount, -2);
            head.setValue("Amount_", amount);

            // A non-zero total adds an extra row at position 0 that holds the total and the
            // subject, and sets Offset_. For example, source lines of 300 and 200 add a first row
            // of 500. With a zero total, Offset_ and OffsetStatus_ are set only when
            // EnablePFOffsetAccounts is on.
            if (amount != 0) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Amount_", amount);
                dataRow.setValue("Subject_", head.getString("Subject_"));
                dsAP.records().add(0, dataRow);
                head.setValue("Offset_", true);
            } else {
                if (EnablePFOffsetAccounts.isOn(handle)) {
                    head.setValue("Offset_", true);
                    head.setValue("OffsetStatus_", true);
                }
            }

            // A failed payment save returns state 0 with the service message, and nothing here is
            // committed.
            ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(handle, dsAP);
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message()).setState(0);
            }
            DataSet dataOut = svr.dataOut();
            String apNo = dataOut.head().getString("TBNo_");
            // Every application line records the new payment number.
            entityB.updateAll(item -> {
                item.setAPNo_(apNo);
            });

            // 更新报销单的付款单据号；
            EntityMany<ChargeReimbursedBEntity> charge = EntityMany.open(handle, ChargeReimbursedBEntity.class,
                    where -> where.eq("KPNo_", tbNo).eq("Final_", true));
            // Final_ reimbursement lines whose KPNo_ is this application also receive the payment
            // number.
            if (charge.isPresent()) {
                charge.updateAll(item -> item.setAPNo_(apNo));
            }
            tx.commit();
            // Returns the payment service's output, not the application.
            return dataOut;
        }
    }

    /**
     * 查找采购单据号
     *
     * @param handle
     * @param cpNo
     * @param cpIt
     * @return
     */
    private String searchManageNo(IHandle handle, String cpNo, String cpIt) {
        // Returns "" when the statement line does not exist.
        EntityOne<CPBillBEntity> entity = EntityOne.open(handle, CPBillBEntity.class, cpNo, cpIt);
        return entity.isEmpty() ? "" : entity.get().getManageNo_();
    }

    /**
     * 验证来源单据是否已申请付款
     *
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet verifyTB(IHandle handle, DataRow headIn) throws DataValidateException {
        // Finds lines of effective applications in this account set that carry the given SrcNo_.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_ from %s h", "apcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "apcash_applyb");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.SrcNo_", headIn.getString("SrcNo_"))
                .eq("h.Status_", TBStatusEnum.已生效.ordinal())
                .build();

        query.openReadonly();
        // The first match is named in the error, with its application number and line It_.
        if (!query.eof()) {
            throw new DataValidateException(String.format(
                    Lang.as("单据 %s 已申请付款，如需撤销，请先撤销并删除付款申请单%s-%s"),
                    headIn.getString("SrcNo_"), query.getString("TBNo_"), query.getInt("It_")));
        }
        return new DataSet().setState(1);
    }

    /**
     * 当前对象可生成付款单的 付款申请单
     *
     * @param handle
     * @param headIn
     * @return
     */
    @DataValidate(value = "ObjCode_", message = "付款对象不允许为空！")
    public DataSet searchPFCanToAP(IHandle handle, DataRow headIn) {
        // Returns line rows joined with header fields for effective applications of one pay
        // object, leaving out lines that are already paid or already linked to a payment.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.SalesCode_,h.TBDate_,h.ObjName_,h.ObjCode_,h.PayType_,b.* from %s h",
                "apcash_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "apcash_applyb");
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_").eq("h.PayType_");
        where.eq("h.ObjCode_", headIn.getString("ObjCode_"));
        // The date range is added only when dateFrom is present; the search text matches number,
        // remark or subject.
        if (headIn.hasValue("dateFrom")) {
            where.between("h.TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("h.TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("h.Remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("h.Subject_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.eq("h.Status_", TBStatusEnum.已生效.ordinal());
        where.build();
        // Added after build, so these text conditions follow the generated where clause and join
        // it with "and".
        query.add("and b.APStatus_<>%d and (b.APNo_='' or b.APNo_ is null)",
                APCashApplyBEntity.APApplyStatusEnum.已付款.ordinal());
        query.add("and h.Final_=1");
        query.openReadonly();

        // SalesName is filled from the header SalesCode_ for display.
        while (query.fetch()) {
            query.setValue("SalesName", userList.getName(query.getString("SalesCode_")));
        }
        return query.setState(1);
    }

    /**
     * 从付款申请单明细中选取生成付款单
     *
     * @param dataIn
     * @return
     */
    public DataSet selectSourceToAP(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        APCashApplyHEntity.PayTypeEnum payType = headIn.getEnum("PayType_", APCashApplyHEntity.PayTypeEnum.class);
        // A missing Subject_ is taken from the application named by FirstPFNo_, when that
        // application exists.
        if (!headIn.hasValue("Subject_") && headIn.hasValue("FirstPFNo_")) {
            EntityQuery.findOne(handle, APCashApplyHEntity.class, headIn.getString("FirstPFNo_"))
                    .ifPresent(t -> {
                        headIn.setValue("Subject_", t.getSubject_());
                    });
        }

        try (Transaction tx = new Transaction(handle)) {
            // The caller's payment data is saved as given; on failure, state 0 with the message is
            // returned and nothing is committed.
            ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(handle, dataIn);
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message()).setState(0);
            }

            Set<String> pfNoSet = new HashSet<>();
            DataSet dataOut = svr.dataOut();
            // Each output row names its source line through PFNo_ and PFIt_. That line gets the
            // row's TBNo_ as APNo_, and its application number is collected inside the update
            // callback.
            for (DataRow row : dataOut) {
                EntityOne.open(handle, APCashApplyBEntity.class, row.getString("PFNo_"), row.getString("PFIt_"))
                        .update(item -> {
                            item.setAPNo_(row.getString("TBNo_"));
                            pfNoSet.add(row.getString("PFNo_"));
                        });
            }

            String apNo = dataOut.head().getString("TBNo_");
            // Only for the 个人 pay type, Final_ reimbursement lines whose KPNo_ is one of the
            // collected application numbers get the payment number.
            if (payType == APCashApplyHEntity.PayTypeEnum.个人) {
                //判断是否报销单更新明细中的应付单号
                EntityMany<ChargeReimbursedBEntity> charge = EntityMany.open(handle, ChargeReimbursedBEntity.class,
                        where -> where.in("KPNo_", new ArrayList<>(pfNoSet))
                                .eq("Final_", true));
                if (charge.isPresent()) {
                    charge.updateAll(item -> item.setAPNo_(apNo));
                }
            }
            tx.commit();
            return dataOut;
        }
    }

    /**
     * 更新 工作流主子表审批状态
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws DataException
     */
    public boolean updateFlowH_B(IHandle handle, DataSet dataIn) throws DataException {
        // Clears a document back to draft after the flow header and lines are updated; an empty
        // TBNo_ is rejected first.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }

        // 更新工作流主子状态
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        // The header is read only after the flow update; a missing document throws a
        // DataQueryException, and an effective one is refused.
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "apcash_applyh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataQueryException(Lang.as("找不到付款申请单 %s"), tbNo);
        }
        if (dsH.getInt("Status_") == TBStatusEnum.已生效.ordinal()) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // The header returns to draft and records who changed it and when.
        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * 根据采购订单生成付款申请单
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws SupNotFindException
     * @throws DataQueryException
     * @throws DataValidateException
     */
    public DataSet createDAtoPF(IHandle handle, DataSet dataIn)
            throws DataValidateException, DataQueryException, SupNotFindException {
        // Distinct purchase order numbers from the input rows; an empty set stops the call.
        Set<String> daNos = dataIn.records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toSet());
        DataValidateException.stopRun(Lang.as("需要生成付款申请单的采购记录为空！"), Utils.isEmpty(daNos));

        // Heads and lines of all the named orders are loaded once, and input rows are located in
        // them below.
        EntityMany<PurHeadEntity> entityH = EntityMany.open(handle, PurHeadEntity.class,
                where -> where.in("TBNo_", daNos));
        DataSet dataH = entityH.dataSet();

        EntityMany<PurBodyEntity> entityB = EntityMany.open(handle, PurBodyEntity.class,
                where -> where.in("TBNo_", daNos));
        DataSet dataB = entityB.dataSet();

        // The supplier comes from the current record of the heads, and every other head must have
        // the same supplier.
        String supCode = dataH.getString("SupCode_");

        DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 对应的供应商为空！"), dataH.getString("TBNo_")),
                Utils.isEmpty(supCode));
        DataValidateException.stopRun(Lang.as("所选采购订单的供应商不一致，不允许生成同一张付款申请单！"),
                dataH.records().stream().anyMatch(r -> !supCode.equals(r.getString("SupCode_"))));
        // A supplier that is not in the batch cache raises SupNotFindException.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        //从供应商资料中读取供应商资料
        var supOptional = supBatch.get(supCode);
        if (supOptional.isEmpty()) {
            throw new SupNotFindException(supCode);
        }
        SupInfoEntity supInfo = supOptional.get();
        // The supplier currency's NewRate_ becomes the exchange rate, with 1.0 when that currency
        // record is missing.
        Double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, supInfo.getCurrency_())
                .map(CurrencyHeadEntity::getNewRate_)
                .orElse(1.0);

        try (Transaction tx = new Transaction(handle)) {
            // 新单号已存在时不允许生成
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PF);
            var entityPFH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException(Lang.as("付款申请单 %s 已经存在！"), tbNo));

            // The header is built for supplier payment: pay type 0, today's dates, the supplier's
            // short name and bank details, and the supplier currency.
            APCashApplyHEntity h = new APCashApplyHEntity();
            h.setSubject_(Lang.as("商品采购"));
            //付款类型
            h.setPayType_(0);
            h.setTBDate_(new FastDate());
            h.setDueDate_(new FastDate());
            h.setObjCode_(supCode);
            h.setObjName_(supInfo.getShortName_());
            h.setRemark_("");
            h.setFinal_(false);
            h.setSalesCode_(handle.getUserCode());
            //供应商币别
            h.setCurrency_(supInfo.getCurrency_());
            h.setAmount_(0.0);
            h.setOriAmount_(0.0);
            h.setExRate_(exRate);
            h.setSupAccountBank_(supInfo.getSupAccountBank_());
            h.setSupAccountNo_(supInfo.getSupAccountNo_());
            h.setSupPayeeName_(supInfo.getName_());
            h.setStatus_(TBStatusEnum.未生效);
            h.setTB_(TBType.PF.name());
            h.setTBNo_(tbNo);

            // With no bank name, the account number is blanked.
            if (Utils.isEmpty(h.getSupAccountBank_())) {
                h.setSupAccountNo_("");
            }

            double totalAmount = 0;
            EntityMany<APCashApplyBEntity> entityPFB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);
            dataIn.first();
            // Each input row must name an effective order and an existing order line. The new
            // application line gets It_ = the row's record number, the order line's OriAmount_,
            // status 待付款 and the order number as ManageNo_.
            while (dataIn.fetch()) {
                String daNo = dataIn.getString("TBNo_");
                String daIt = dataIn.getString("It_");
                DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), daNo),
                        !dataH.locate("TBNo_", daNo));

                DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不是生效状态！"), daNo),
                        dataH.getInt("Status_") != TBStatusEnum.已生效.ordinal());

                DataValidateException.stopRun(String.format(Lang.as("采购明细 %s-%s 不存在！"), daNo, daIt),
                        !dataB.locate("TBNo_;It_", daNo, daIt));
                double amount = dataB.getDouble("OriAmount_");
                entityPFB.insert(item -> {
                    item.setTBNo_(tbNo);
                    item.setIt_(dataIn.recNo());
                    item.setSubject_(h.getSubject_() + "；" + dataB.getString("PartCode_"));
                    item.setAmount_(amount);
                    item.setAPStatus_(APCashApplyBEntity.APApplyStatusEnum.待付款);
                    item.setFinal_(false);
                    item.setRemark_(dataB.getString("Desc_"));
                    item.setManageNo_(daNo);
                });
                // The running total is rounded at scale -4 after each line. For example, 10.5 plus
                // 20.25 gives 30.75.
                totalAmount = Utils.roundTo(amount + totalAmount, -4);
            }

            // Same currency rule as save, with the branches in the opposite order.
            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                //原币
                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), totalAmount));

                //本位币
                h.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                        totalAmount * h.getExRate_()));
            } else {
                h.setAmount_(totalAmount);
                h.setOriAmount_(totalAmount);
            }
            // The header is posted after the lines and then committed; the header set is returned.
            entityPFH.post(h);
            tx.commit();
            return entityPFH.dataSet().setOk();
        }
    }

    /**
     * Plugin hook that save runs after its commit, with the saved document number;
     * PluginFactory.getPlugin yields at most one.
     */
    public interface Plugin_SvrAPCashApply_save extends Plugin {

        void syncEclosure(IHandle handle, String tbNo);
    }

    /**
     * Implemented by Spring beans that importCP runs, each with the document number, after the
     * header is posted.
     */
    public interface SvrAPCashApply_Interface {

        void execute(IHandle handle, String tbNo);
    }

    /**
     * Plugin that updateStatus2 checks before workflow routing; throwing blocks confirmation.
     */
    public interface Plugin_SvrAPCashApply_UpdateStatus1Check extends Plugin {
        void check(IHandle handle, String tbNo, String objCode) throws ServiceExecuteException, DataValidateException;
    }
}
