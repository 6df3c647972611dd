/*
 * Manages expense reimbursement documents, each stored as a head row plus body lines numbered It_
 * from 1, and keeps the head's Amount_ and TaxAmount_ in step as lines are added, changed or
 * removed. Creation derives the reporter and department from the logged-in user's person code, or
 * from an active employee with the same mobile number, then allocates a new document number and
 * inserts the head and its lines inside one transaction. Status changes go through update_status,
 * which moves a document to void (-1), draft (0) or confirmed (1), may route it to pending
 * approval (2), and after commit may queue an accounts-payable cash application. Read methods join
 * names from employee, department, user and expense-type caches. An optional plugin is called
 * during download, line modification and status changes.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ap.queue.QueueAPCashApplyERToPF;
import com.sytenix.ap.queue.data.APCashApplyData;
import com.sytenix.charge.entity.ChargeTypeEntity;
import com.sytenix.charge.forms.FrmChargeReimbursed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.ERFinalAutoGenerateAPCashApply;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedHEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.services.FileLink;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Spring component whose only instance state is the two injected caches, so one instance can serve
 * every call.
 */
@Component
public class SvrChargeReimbursed implements IService {
    /**
     * Resolves user codes to user records when creating documents, and to display names in
     * download and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only by getReportData to print the company's short name.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Does nothing except pass this class to ServiceSign.buildSourceCode; the service methods
     * never call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeReimbursed.class);
    }

    /**
     * Each filter below applies only when its input field has a value, so an empty headIn lists
     * the newest-by-query rows up to the default cap of 500.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet dataOut = EntityMany.open(handle, ChargeReimbursedHEntity.class,
                        where -> {
                            // Only TBDate_From decides whether the range is applied; TBDate_To is
                            // read as given whenever the start date is present.
                            if (headIn.hasValue("TBDate_From"))
                                where.between("TBDate_", headIn.getDatetime("TBDate_From"),
                                        headIn.getDatetime("TBDate_To"));
                            if (headIn.hasValue("TBNo_"))
                                where.like("TBNo_", headIn.getString("TBNo_"));
                            if (headIn.hasValue("PayType_"))
                                where.eq("PayType_", headIn.getInt("PayType_"));
                            if (headIn.hasValue("ManageNo_"))
                                where.eq("ManageNo_", headIn.getString("ManageNo_"));
                            if (headIn.hasValue("HCode_"))
                                where.eq("HCode_", headIn.getString("HCode_"));
                            if (headIn.hasValue("ReceiveHCode_"))
                                where.eq("ReceiveHCode_", headIn.getString("ReceiveHCode_"));
                            if (headIn.hasValue("DeptCode_"))
                                where.eq("DeptCode_", headIn.getString("DeptCode_"));
                            if (headIn.hasValue("ReceiveDept_"))
                                where.eq("ReceiveDept_", headIn.getString("ReceiveDept_"));
                            if (headIn.hasValue("SupCode_"))
                                where.eq("SupCode_", headIn.getString("SupCode_"));
                            // The PayStatus_ boolean is passed to isNull on PayDate_, so "paid" is
                            // expressed through whether a payment date is recorded, not through a
                            // stored flag.
                            if (headIn.hasValue("PayStatus_"))
                                where.isNull("PayDate_", headIn.getBoolean("PayStatus_"));
                            if (headIn.hasValue("Status_")) {
                                // Any value above -2 matches exactly, for example 0 lists drafts
                                // and -1 voided ones; -2 is a sentinel meaning every status
                                // greater than -1, which leaves out voided documents; values below
                                // -2 add no status condition.
                                if (headIn.getInt("Status_") > -2) {
                                    where.eq("Status_", headIn.getInt("Status_"));
                                } else if (headIn.getInt("Status_") == -2) {
                                    where.gt("Status_", -1);
                                }
                            }
                            // The three LIKE tests are joined with OR inside one AND group, so a
                            // match on number, management number or supplier name is enough while
                            // the other filters still apply.
                            if (headIn.hasValue("SearchText_")) {
                                String searchText = headIn.getString("SearchText_").trim();
                                where.AND()
                                        .like("TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                                        .or()
                                        .like("ManageNo_", searchText, SqlWhere.LinkOptionEnum.All)
                                        .or()
                                        .like("SupName_", searchText, SqlWhere.LinkOptionEnum.All);
                            }
                            // When the StdCommon.isQFAccounting check holds, only manually created
                            // documents are returned, whatever AutoGenerate_ value was requested.
                            if (headIn.hasValue("AutoGenerate_")) {
                                if (StdCommon.isQFAccounting(handle)) {
                                    where.eq("AutoGenerate_", false);
                                } else {
                                    where.eq("AutoGenerate_", headIn.getBoolean("AutoGenerate_"));
                                }
                            }
                            if (headIn.hasValue("MaxRecord_")) {
                                where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
                            } else {
                                where.sqlText().setMaximum(500);
                            }
                        })
                .dataSet()
                .disableStorage();
        // Sorting is done on the loaded rows, after the row cap has been applied by the query.
        dataOut.setSort("TBDate_", "TBNo_");

        // Employee and department names are looked up through batch caches instead of one query
        // per row; getOrDefault supplies a fallback when a code has no match.
        BatchCache<PhrEntity> hrList = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("WorkerName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("ReceiveName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("ReceiveHCode_")));
            dataOut.setValue("DeptCodeName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            dataOut.setValue("ReceiveDeptName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("ReceiveDept_")));
            // PayStatus_ in the output is always recomputed from PayDate_, overwriting anything
            // the query returned.
            dataOut.setValue("PayStatus_", !Utils.isEmpty(dataOut.getString("PayDate_")));
            // Only documents pending approval (status 2) fetch their audit record;
            // getHeadOutElseThrow makes a failed workflow call abort the whole search.
            if (dataOut.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of(
                                "TBNo_", dataOut.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                // Replacing the HTML break with a non-breaking space keeps the audit trail on one
                // line in the list.
                dataOut.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Creates an empty draft with one zero-amount line; everything runs in one transaction, so any
     * exception before commit leaves no head or line behind.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws
            SupNotFindException, ServiceExecuteException, WorkingException, UserNotFindException, DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // A user code missing from the cache aborts creation with UserNotFindException.
            UserInfoEntity userinfo = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();
            // When the user has no person code, the first employee with status 1 and the same
            // mobile is taken, and that code is written back to the user record; a failed
            // write-back throws WorkingException, so the transaction is never committed.
            if (Utils.isEmpty(hCode)) {
                // 业务员直接获取到手机号码，到人员表找到有没有用户手机号码
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(handle, PhrEntity.class,
                        where -> {
                            where.eq("Mobile_", myUserMobile);
                            where.eq("WorkStatus_", 1);
                            where.sqlText().setMaximum(1);
                        });
                // 找到了：更新用户表对应人员代码
                if (phr.isPresent()) {
                    hCode = phr.get().getCode_();
                    // 更新用户表对应人员代码
                    DataSet svr = CspServer.target(ApiUserInfo.class).modify(handle, DataRow.of(
                            "HCode_", hCode,
                            "Code_", handle.getUserCode()
                    ).toDataSet());
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                }
            }

            // 按员工代码得到部门的员工
            if (!Utils.isEmpty(hCode)) {
                // Once a person code is known, the employee's own department replaces the user's
                // department; an unknown code throws instead of falling back.
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("员工代码不存在！")))
                        .getDeptCode_();
            }

            // 申请流程
            String localHcode = hCode;
            // hCode and deptCode are reassigned above, so these unchanging copies are needed to
            // use them inside the insert lambda.
            String deptCode1 = deptCode;
            // The new number is checked before insert so an already-used number raises an error
            // rather than overwriting an existing document.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.ER);
            EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException(
                            String.format(Lang.as("【%s】报销单单号已经存在，不允许重复登记，请重试"), tbNo)))
                    .orElseInsert(item -> {
                        item.setTBNo_(tbNo);
                        item.setHCode_(localHcode);
                        // The reporter is also the default receiver, with the same department;
                        // PayType_ starts at 1.
                        item.setReceiveHCode_(localHcode);
                        item.setReceiveDept_(deptCode1);
                        item.setPayType_(1);
                        item.setDeptCode_(deptCode1);
                        item.setTaxAmount_(0.0);
                        item.setAutoGenerate_(headIn.getBoolean("AutoGenerate_"));
                    });

            // 插入费用单身、查询出上一次添加费用时填写的费用详情
            MysqlQuery query = new MysqlQuery(handle);
            // Finds the newest body line (highest UID_) from this user's confirmed, manually
            // created documents, so a new line starts with the expense code and subject the user
            // last used.
            query.add("select b.ExpenseCode_,Subject_ from %s h", "t_charge_reimbursed_h");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_charge_reimbursed_b");
            query.addWhere()
                    .eq("h.CorpNo_", handle.getCorpNo())
                    .eq("h.AppUser_", handle.getUserCode())
                    .eq("h.Final_", true)
                    .eq("AutoGenerate_", false)
                    .build();
            query.add("order by b.UID_ desc");
            query.setMaximum(1);
            query.openReadonly();
            String expenseCode;
            String subject;
            // A user with no such history gets the value returned by SvrChargeType.init and the
            // default charge name instead.
            if (!query.eof()) {
                expenseCode = query.getString("ExpenseCode_");
                subject = query.getString("Subject_");
            } else {
                // 找第一个类型
                expenseCode = SvrChargeType.init(handle);
                subject = SpringBean.get(ChargeTypeEntity.class).defaultChargeName();
            }
            // The first line is numbered 1 with zero amount and tax, leaving the head total
            // consistent at zero.
            EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo)
                    .insert(item -> {
                        item.setTBNo_(tbNo);
                        item.setIt_(1);
                        item.setExpenseCode_(expenseCode);
                        item.setSubject_(subject);
                        item.setAmount_(0.0);
                        item.setTaxAmount_(0.0);
                    });
            // The new document number is returned in the output head so the caller can open it.
            dataOut.head().setValue("TBNo_", tbNo);
            tx.commit();
        }

        return dataOut.setState(1);
    }

    /**
     * Returns the body lines as rows with the head fields and resolved names copied into the
     * output head.
     */
    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // 获取费用头部信息
        String tbNo = headIn.getString("TBNo_");
        DataRow dataOutHead = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet()
                .disableStorage()
                .current();
        // 获取费用身体信息
        DataSet dataOut = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo).dataSet().disableStorage();
        // Head values are copied first, so the name fields set next are added alongside the stored
        // codes rather than replacing them.
        dataOut.head().copyValues(dataOutHead);
        // 批量查询：业务员名称，部门名称  查询跨库表
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // 查询报销人、部门名称
        dataOut.head().setValue("HrName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOutHead.getString("HCode_")));
        dataOut.head().setValue("DeptCodeName_", deptBatch.getOrDefault(DeptEntity::getName_, dataOutHead.getString("DeptCode_")));
        // 查询收款人、收款部门名称
        dataOut.head().setValue("ReceiveName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOutHead.getString("ReceiveHCode_")));
        dataOut.head().setValue("ReceiveDeptName_", deptBatch.getOrDefault(DeptEntity::getName_, dataOutHead.getString("ReceiveDept_")));
        // 查询导入人名称
        String appUser = dataOutHead.getString("AppUser_");
        // AppUser_ and UpdateUser_ are user codes, so their names come from the user cache, not
        // the employee table.
        dataOut.head().setValue("AppName_", userList.getName(appUser));
        // 查询制单人（最后修改人）
        String updateUser = dataOutHead.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", userList.getName(updateUser));

        // 得到费用名称
        BatchCache<ChargeTypeEntity> typeList = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        // 获取插件
        Optional<Plugin_SvrChargeReimbursed_TCNo> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrChargeReimbursed_TCNo.class);

        while (dataOut.fetch()) {
            // 查询费用名称
            dataOut.setValue("ExpenseName_", typeList.getOrDefault(ChargeTypeEntity::getName_, dataOut.getString("ExpenseCode_")));
            // 插件扩展查询
            if (pluginsOne.isPresent()) {
                pluginsOne.get().search(handle, dataOut.current());
            }
        }
        // 待审批或已生效时，判断是否存在审批流程
        int status = dataOut.head().getInt("Status_");
        // Only pending (2) or confirmed (1) documents ask whether an approval flow exists; if the
        // call is not OK, ExistWorkFlow_ is simply left unset.
        if (status == 2 || status == 1) {
            // 是否存在申请流程判断
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(handle, DataRow.of("TBNo_", tbNo));
            // 存在申请流程&成功 时
            if (svr.isOk()) {
                dataOut.head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Revokes a document back to draft; pending (2) and confirmed (1) documents pass the status
     * check, draft (0) and voided (-1) ones are refused.
     */
    private boolean UpdateStatus0(String tbNo, IHandle handle, DataRow headIn) throws
            WorkingException, TBNoNotFindException, DataValidateException, ServiceExecuteException {
        ChargeReimbursedHEntity entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        int status = entityH.getStatus_();
        boolean isAutoGenerate = entityH.getAutoGenerate_();
        if (!isAutoGenerate) {
            PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.er");
            DataValidateException.stopRun(Lang.as("您没有报销单撤销权限，不允许撤销单据！"), !ps.isCancel());
        }
        if (status == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        } else if (status == -1) {
            throw new DataValidateException(
                    String.format(Lang.as("报销单已于 %s 被 %s 作废，不允许再次撤销！"), entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }
        if (!headIn.getBoolean("IsDriver_") && isAutoGenerate) {
            throw new DataValidateException(Lang.as("此费用报销单为自动生成单据，不可手动撤销！"));
        }

        // 判断是否生成了付款申请单，如果是则不允许撤销
        EntityMany<ChargeReimbursedBEntity> entityMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
        // Any line carrying a payment application number (KPNo_) blocks revocation, and the first
        // such number found is named in the message.
        for (ChargeReimbursedBEntity entity : entityMany) {
            String kpNo = entity.getKPNo_();
            if (!Utils.isEmpty(kpNo)) {
                throw new DataValidateException(
                        String.format(Lang.as("费用报销单： %s ，已存在付款申请单，不允许撤销！"), kpNo));
            }
        }
        // 更新报销单身信息
        entityMany.updateAll(item -> {
            // Lines lose their Final_ flag before the head, so line and head stay in agreement
            // within the caller's transaction.
            item.setFinal_(false);
        });
        // 更新单据状态
        entityH.setStatus_(0);
        entityH.setFinal_(false);
        entityH.post();
        // 历史日志记录
        String tempStr = String.format(Lang.as("%s,%s 撤消了已生效的报销单 %s"), new Datetime(),
                handle.getSession().getUserName(), tbNo);
        // Records the revocation in the one-year history log with time, user name and document
        // number.
        HistoryLevel.Year1.append(handle, tempStr);
        // 插件处理状态变更
        Optional<Plugin_SvrChargeReimbursed_TCNo> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrChargeReimbursed_TCNo.class);
        if (pluginsOne.isPresent()) {
            // The plugin receives the saved head, the lines and the new status 0.
            pluginsOne.get().summarQueue(handle, entityH, entityMany, 0);
        }
        // Every refusal throws, so a normal return is always true.
        return true;
    }

    /**
     * Confirms a document, or sends it to approval; dataOut is used only to report the approval
     * route back to update_status.
     */
    private boolean UpdateStatus1(String tbNo, IHandle handle, DataSet dataOut) throws DataException {
        EntityOne<ChargeReimbursedHEntity> entity = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        ChargeReimbursedHEntity entityH = entity.get();
        boolean isAutoGenerate = entityH.getAutoGenerate_();
        // 权限验证
        if (!isAutoGenerate) {
            // The finish permission is required only for manually created documents.
            PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.er");
            DataValidateException.stopRun(Lang.as("您没有报销单生效权限，不允许生效单据！"), !ps.isFinish());
        }

        // 生效前检查
        // 获取头档信息
        String hCode = entityH.getHCode_();
        String receiveHCode = entityH.getReceiveHCode_();
        // Payment to an enterprise (PayType_ equal to the ordinal of the 企业 enum value) must name
        // a supplier; personal payments need not.
        DataValidateException.stopRun(Lang.as("付款类型为企业时，供应商不允许为空！"), entityH.getPayType_().intValue() == APCashApplyHEntity.PayTypeEnum.企业.ordinal() && Utils.isEmpty(entityH.getSupCode_()));
        DataValidateException.stopRun(Lang.as("报销人不允许为空！"), Utils.isEmpty(hCode));
        DataValidateException.stopRun(Lang.as("报销部门不允许为空！"), Utils.isEmpty(entityH.getDeptCode_()));
        DataValidateException.stopRun(Lang.as("收款人不允许为空！"), Utils.isEmpty(receiveHCode));
        int status = entityH.getStatus_();
        // Confirmed and voided documents are refused; drafts and pending (2) documents may be
        // confirmed.
        if (status == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        } else if (status == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        // 判断审批流是否开启
        boolean workFlowEnabled = false;
        if (!isAutoGenerate) {
            // 判断审批流是否开启
            workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.ER.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // 配置了审批信息再进一步判断需不需要审批流
            if (workFlowEnabled) {
                String flowClass = TbUtils.getFlowClass(handle, TBType.ER);
                // 获取审批流对象
                WorkflowImpl obj = Application.getBean(handle, flowClass);
                // 检查未通过时转入审批
                if (!obj.check(entity.dataSet().current())) {
                    // 修改单据状态为待审批
                    entity.update(item -> {
                        item.setStatus_(2);
                        item.setUpdateDate_(new Datetime());
                        item.setUpdateUser_(handle.getUserCode());
                        item.post();
                    });
                    // WorkFlow_ tells update_status that the document went to approval, which
                    // suppresses the cash application queue.
                    dataOut.head().setValue("WorkFlow_", true);
                    return true;
                }
            }
        }
        // 更新单身信息
        EntityMany<ChargeReimbursedBEntity> entityMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
        // A document without lines cannot be confirmed.
        if (entityMany.isEmpty()) {
            throw new DataQueryException(Lang.as("单身记录为空，不允许确认单据!"));
        }
        entityMany.updateAll(item -> {
            item.setFinal_(true);
        });
        // 更新费用头档状态为生效
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        // With the UpdateTBDateToEffectiveDate option on, the document date becomes the
        // confirmation date.
        if (UpdateTBDateToEffectiveDate.isOn(handle)) {
            entityH.setTBDate_(new FastDate());
        }
        entityH.post();
        // 历史日志记录下
        String tempStr = String.format(Lang.as("%s,%s 确认了草稿状态的单据 %s"), new Datetime(),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        // 插件处理状态变更
        Optional<Plugin_SvrChargeReimbursed_TCNo> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrChargeReimbursed_TCNo.class);
        if (pluginsOne.isPresent()) {
            // The plugin is told of status 1 only on actual confirmation, never on the approval
            // branch.
            pluginsOne.get().summarQueue(handle, entityH, entityMany, 1);
        }
        return true;
    }

    private boolean UpdateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.er");
        DataValidateException.stopRun(Lang.as("您没有报销单作废权限，不允许作废！"), !ps.isRecycle());
        // 获取需要的费用头档信息
        ChargeReimbursedHEntity entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        int status = entityH.getStatus_();
        // Already voided and confirmed documents are refused, so only drafts and pending (2)
        // documents can be voided.
        if (status == -1) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        } else if (status == 1) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // 作废报销单
        entityH.setStatus_(-1);
        // Only Status_ changes; Final_ and the lines are left as they are and no plugin is called.
        entityH.post();
        // 历史日志记录下
        String tempStr = String.format(Lang.as("%s,%s 作废了草稿状态的报销单 %s"), new Datetime(),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Runs the chosen status change in one transaction and commits only after it returns without
     * an exception.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            int status = headIn.getInt("Status_");
            boolean result;
            // Input Status_ is the target status: -1 void, 0 revoke, 1 confirm; any other value
            // throws WorkingException.
            switch (status) {
                case -1: // 作废
                    result = UpdateStatus3(tbNo, handle);
                    break;
                case 0: // 撤销
                    result = UpdateStatus0(tbNo, handle, headIn);
                    break;
                case 1: // 生效
                    result = UpdateStatus1(tbNo, handle, dataOut);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
            // 生效时，先判断是否打开了自动生成付款申请单选项，然后再进行审批流验证
            if (status == 1 && ERFinalAutoGenerateAPCashApply.isOn(handle)
                    && !dataOut.head().getBoolean("WorkFlow_")) {
                SpringBean.get(QueueAPCashApplyERToPF.class).appendToLocal(handle, new APCashApplyData(tbNo));
            }
        }
        return dataOut.setState(1);
    }

    // 新增报销单单身
    @DataValidates(
            {
                    @DataValidate(value = "Amount_", message = "报销金额不允许为空！"),
                    @DataValidate(value = "ExpenseCode_", message = "费用类别不允许为空！"),
                    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
            }
    )
    public DataSet appendBody(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Negative amounts are refused; zero is accepted.
        if (headIn.getDouble("Amount_") < 0) {
            throw new DataValidateException(Lang.as("报销金额不得小于零"));
        }

        // 单号
        String tbNo = headIn.getString("TBNo_");
        // 判断单号是否存在，不存在则抛出异常
        ChargeReimbursedHEntity h = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s不存在"), tbNo)))
                .get();
        // 获取税率，计算税额
        double taxRate = h.getTaxRate_();
        // 判断费用是否已存在
        MysqlQuery dsBody = new MysqlQuery(handle);
        // All lines of the document are loaded so an existing line with the same expense code can
        // be found.
        dsBody.add("select * from %s", "t_charge_reimbursed_b");
        dsBody.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsBody.open();
        // 判断是否存在对应的编号,存在则修改金额，不存在则添加
        if (dsBody.locate("ExpenseCode_", headIn.getString("ExpenseCode_"))) {
            // 同费用代号累加金额， 并计算税额 金额/（1+税率）*税率
            dsBody.edit();
            dsBody.setValue("Amount_", dsBody.getDouble("Amount_") + headIn.getDouble("Amount_"));
            dsBody.setValue("TaxAmount_", getTaxAmount(dsBody.getDouble("Amount_"), taxRate));
        } else {
            // 构建新的明细数据
            dsBody.append();
            dsBody.setValue("CorpNo_", handle.getCorpNo());
            dsBody.setValue("TBNo_", tbNo);
            // After append, recNo is the new row's position, so three existing lines give It_ 4;
            // this relies on lines being numbered 1..n, which deleteBody keeps.
            dsBody.setValue("It_", dsBody.recNo());
            dsBody.setValue("ExpenseCode_", headIn.getString("ExpenseCode_"));
            dsBody.setValue("Amount_", headIn.getDouble("Amount_"));
            dsBody.setValue("Remark_", headIn.getString("Remark_"));
            dsBody.setValue("Final_", false);
            dsBody.setValue("TaxAmount_", getTaxAmount(dsBody.getDouble("Amount_"), taxRate));
            dsBody.setValue("Subject_", headIn.getString("Subject_"));
        }
        dsBody.post();

        // 更新头档的金额及税额累计
        h.setAmount_(headIn.getDouble("Amount_") + h.getAmount_());
        // Head tax is recomputed from the head total rather than summed from lines, so it can
        // differ: two lines of 5.00 at rate 0.13 get 0.58 each (1.16) while the head shows 1.15.
        h.setTaxAmount_(getTaxAmount(h.getAmount_(), taxRate));
        h.post();
        return new DataSet().setState(1);
    }

    /**
     * Treats amount as tax-inclusive and extracts the tax part, rounded to two decimals: 113 at
     * rate 0.13 gives 113 / 1.13 * 0.13 = 13.00.
     */
    private double getTaxAmount(double amount, double rate) {
        return Utils.roundTo(amount / (1 + rate) * rate, -2);
    }

    // 修改报销单信息
    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataQueryException, DataValidateException {
        // 获取头档，单号，员工部门
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // HCode_ must name an existing employee, because its department is looked up next and a
        // miss throws.
        String hCode = headIn.getString("HCode_");
        // 修改部门代码时候 部门随着人员同步变化
        String deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                .orElseThrow(() -> new DataQueryException(Lang.as("员工代码不存在！"))).getDeptCode_();

        // 修改收款人时人员时检测人员是否存在，如果修改则同步更新收款人所在部门
        String receiveCode = ""; // 初始化收取人部门代码
        // The receiver's department is looked up even when the reporter changes and the receiver
        // is later replaced, so ReceiveHCode_ must always name an existing employee.
        receiveCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("ReceiveHCode_"))
                .orElseThrow(() -> new DataQueryException(Lang.as("员工代码不存在！"))).getDeptCode_();

        // 逐条更新单身
        String FinalReceiveCode = receiveCode;
        dataIn.first();
        // Each input row updates the stored line with the same It_; rows whose It_ does not exist
        // abort the call.
        while (dataIn.fetch()) {
            // 单序
            String it = dataIn.getString("It_");
            if (dataIn.getDouble("Amount_") < 0) {
                throw new DataValidateException(Lang.as("报销金额不得小于零"));
            }
            // 修改单身数据通用的单号单序
            EntityOne<ChargeReimbursedBEntity> one = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s的单序%s不存在"), tbNo, it)));
            String voucherNo = dataIn.getString("VoucherNo_");
            // 判断是否存在凭证单号，如果有判断是否已被登记
            if (dataIn.current().hasValue("VoucherNo_") && !voucherNo.equals(one.get().getVoucherNo_())) {
                EntityOne<ChargeReimbursedBEntity> body = EntityOne.open(handle, ChargeReimbursedBEntity.class,
                        where -> where.eq("VoucherNo_", voucherNo));
                if (body.isPresent()) {
                    ChargeReimbursedBEntity entity = body.get();
                    throw new DataQueryException(Lang.as("该凭证单号已在 %s-%s 中存在，保存失败！"), entity.getTBNo_(), entity.getIt_());
                }
            }
            // 修改单身金额、税额、费用、摘要、凭证单号
            one.update(item -> {
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setExpenseCode_(dataIn.getString("ExpenseCode_"));
                item.setTaxAmount_(dataIn.getDouble("TaxAmount_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setVoucherNo_(voucherNo);
                // 修改前扩展方法
                Optional<Plugin_SvrChargeReimbursed_TCNo> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrChargeReimbursed_TCNo.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().modify(handle, dataIn.current(), item);
                }
            });
        }
        // 更新金额
        double sum = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo).stream().mapToDouble(ChargeReimbursedBEntity::getAmount_).sum();
        // 根据输入的单号更新单据
        EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s不存在"), tbNo)))
                .update(item -> {
                    // 修改部门
                    item.setDeptCode_(deptCode);
                    String receiveHCode = headIn.getString("ReceiveHCode_");
                    // 修改人员代码时同时修改收款人人员代码及收款人所在部门
                    if (!hCode.equals(item.getHCode_())) {
                        item.setReceiveHCode_(hCode);
                        item.setReceiveDept_(deptCode);
                    } else {
                        item.setReceiveHCode_(receiveHCode);
                        item.setReceiveDept_(FinalReceiveCode);
                    }

                    // 查询供应商名称
                    String supCode = headIn.getString("SupCode_");
                    String supName = "";
                    // An empty supplier code clears the supplier name; an unknown code throws a
                    // RuntimeException.
                    if (!Utils.isEmpty(supCode)) {
                        supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new RuntimeException(String.format(Lang.as("%s供应商代码不存在"), supCode))).getShortName_();
                    }
                    item.setSupName_(supName);
                    // 更新其他相关外键代码
                    item.setSupCode_(supCode);
                    item.setPayType_(headIn.getInt("PayType_"));
                    item.setTBDate_(headIn.getDatetime("TBDate_"));
                    item.setHCode_(hCode);
                    item.setManageNo_(headIn.getString("ManageNo_"));
                    // 更新为计算的总金额
                    item.setAmount_(sum);
                    // 更新单头其他信息
                    item.setRemark_(headIn.getString("Remark_"));
                    // Tax rate and head tax come straight from the input and are not checked
                    // against the line totals.
                    item.setTaxRate_(headIn.getDouble("TaxRate_"));
                    item.setTaxAmount_(headIn.getDouble("TaxAmount_"));
                });
        return new DataSet().setState(1);
    }

    // 删除报销单单身
    @Description(value = "删除单据单身明细，更新序")
    @DataValidates(
            {
                    @DataValidate(value = "It_", message = "单序不允许为空！"),
                    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
            }
    )
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataQueryException {
        // 单号单序
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        // The line must exist before anything changes.
        EntityOne<ChargeReimbursedBEntity> entityB = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s的单序%s不存在"), tbNo, it)));
        // 被删除的单身金额、税额
        double AmountB = entityB.get().getAmount_();
        double taxAmount = entityB.get().getTaxAmount_();
        // 删除该单身
        entityB.delete();
        // 更新单头金额、税额
        EntityOne<ChargeReimbursedHEntity> entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s不存在"), tbNo)));
        // The head totals are decreased by the removed line, not recomputed from the remaining
        // lines.
        entityH.update(item -> {
            item.setAmount_(item.getAmount_() - AmountB);
            item.setTaxAmount_(item.getTaxAmount_() - taxAmount);
        });
        // 更新单身的其他条目序号
        EntityMany<ChargeReimbursedBEntity> entityMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
        // Lines after the removed one move down by one so It_ stays 1..n: deleting 2 from 1,2,3,4
        // turns 3 into 2 and 4 into 3.
        entityMany.forEach((item) -> {
            if (item.getIt_() > Integer.parseInt(it)) {
                item.setIt_(item.getIt_() - 1);
                item.post();
            }
        });
        return new DataSet().setState(1);
    }

    // 查询费用单身，带出费用名称
    @DataValidates(
            {
                    @DataValidate(value = "It_", message = "单序不允许为空！"),
                    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
            }
    )
    public DataSet downloadBody(IHandle handle, DataRow headIn) {
        // 单号与单序
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        //获取相应单序数据
        DataSet dataOut = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it).dataSet().disableStorage();
        // 获取单据状态
        int status = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo).dataSet().getInt("Status_");
        dataOut.first();
        dataOut.head().setValue("Status_", status);
        // 获取费用名称
        BatchCache<ChargeTypeEntity> expenseList = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        while (dataOut.fetch()) {
            // Adds the expense type's name for display.
            dataOut.setValue("ExpenseName_", expenseList.getOrDefault(ChargeTypeEntity::getName_, dataOut.getString("ExpenseCode_")));
        }
        return dataOut.setState(1);
    }

    // 修改单据单身(金额，费用，税额，摘要)，不修改税率
    @DataValidates(
            {
                    @DataValidate(value = "It_", message = "单序不允许为空！"),
                    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
            }
    )
    public DataSet modifyBody(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException, DataQueryException {
        // 单号单序
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        // 金额不得小于零
        if (headIn.getDouble("Amount_") < 0) {
            throw new DataValidateException(Lang.as("报销金额不得小于零"));
        }
        EntityOne<ChargeReimbursedBEntity> entityB = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s的单序%s不存在"), tbNo, it)));
        ChargeReimbursedBEntity itemB = entityB.get();

        // 判断头档是否存在
        EntityOne<ChargeReimbursedHEntity> entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号%s不存在"), tbNo)));
        ChargeReimbursedHEntity itemH = entityH.get();
        // 计算变更的税额
        double taxAmount = Utils.roundTo((headIn.getDouble("Amount_") / (1 + itemH.getTaxRate_()) * itemH.getTaxRate_()), -2);
        // 更新头档信息
        entityH.update(
                item -> {
                    // The head is adjusted by the difference: a line changed from 100 to 150 adds
                    // 50 to the head total, and tax moves the same way.
                    item.setAmount_(item.getAmount_() - itemB.getAmount_() + headIn.getDouble("Amount_"));
                    item.setTaxAmount_(item.getTaxAmount_() - itemB.getTaxAmount_() + taxAmount);
                }
        );
        // 更新单身信息
        entityB.update(
                item -> {
                    item.setAmount_(headIn.getDouble("Amount_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setExpenseCode_(headIn.getString("ExpenseCode_"));
                    item.setSubject_(headIn.getString("Subject_"));
                    item.setTaxAmount_(taxAmount);
                }
        );
        return new DataSet().setState(1);
    }

    // 生成付款申请单列表筛选条件
    public DataSet selectSourceToPF(IHandle handle, DataRow headIn) {
        // Lists confirmed documents that can still be turned into a payment application.
        BuildQuery f = new BuildQuery(handle);
        f.add("select h.Amount_, h.TBNo_, h.SupCode_, h.SupName_, h.PayType_,h.HCode_,h.TBDate_, ");
        f.add("h.TBDate_,h.PayDate_,h.ManageNo_,h.SupName_,h.ReceiveHCode_,h.DeptCode_,h.ReceiveDept_,h.Remark_");
        f.add("from %s h", "t_charge_reimbursed_h");
        // 条件
        f.byField("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // 已生效的单据
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        if (headIn.hasValue("HCode_"))
            f.byField("HCode_", headIn.getString("HCode_"));
        if (headIn.hasValue("SupCode_"))
            f.byField("SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.TBNo_", "h.SupName_", "h.ManageNo_"}, headIn.getString("SearchText_").trim());
        // 只可以查询未关联付款申请单的单据
        f.byParam(String.format("exists(select KPNo_ from %s where CorpNo_='%s' and TBNo_ = h.TBNo_ and(KPNo_ is null or KPNo_=''))", "t_charge_reimbursed_b", handle.getCorpNo()));
        f.openReadonly();

        DataSet dataOut = f.dataSet();
        // 查询人员、部门名称
        BatchCache<PhrEntity> hrList = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataOut.first();
        // Adds employee and department names in the same way as search.
        while (dataOut.fetch()) {
            dataOut.setValue("WorkerName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("ReceiveName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("ReceiveHCode_")));
            dataOut.setValue("DeptCodeName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            dataOut.setValue("ReceiveDeptName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("ReceiveDept_")));
        }
        return dataOut.setState(1);
    }

    //更新流程中的单据单身
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        // 判断是否存在报销单号
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 更新审批流中的单据
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "t_charge_reimbursed_h");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 拒绝撤销已生效的单据
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // 修改单据状态为 "0"
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return new DataSet().setState(1);
    }

    // 增加单身明细集合
    public DataSet appendBodyCamera(IHandle handle, DataSet dataIn) throws TBNoNotFindException {
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataRow head = dataIn.head();
            String tbNo = head.getString("TBNo_");
            // 根据单号查找头档是否存在
            EntityOne<ChargeReimbursedHEntity> crhOne = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo);
            if (crhOne.isEmpty())
                throw new TBNoNotFindException(tbNo);
            // 获取头档税率
            double taxRate = crhOne.get().getTaxRate_();
            // 单身items集合
            EntityMany<ChargeReimbursedBEntity> crbMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
            List<ChargeReimbursedBEntity> items = new ArrayList<>();
            // 更新的金额以及税金
            Double amountSum = 0.00, taxAmountSum = 0.00;
            while (dataIn.fetch()) {
                ChargeReimbursedBEntity item = new ChargeReimbursedBEntity();
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(tbNo);
                // Numbering continues after the stored lines: three existing lines and two input
                // rows give It_ 4 and 5.
                item.setIt_(crbMany.size() + items.size() + 1);
                item.setExpenseCode_(dataIn.getString("ExpenseCode_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setTaxAmount_(getTaxAmount(dataIn.getDouble("Amount_"), taxRate));
                item.setFinal_(false);
                // 金额累计(保留两位小数)
                amountSum = Utils.roundTo(amountSum + item.getAmount_(), -2);
                taxAmountSum = Utils.roundTo(taxAmountSum + item.getTaxAmount_(), -2);
                items.add(item);
            }
            // 单身insert
            crbMany.insert(items);
            // 更新单头档信息 (更新单身剩余金额，税额)
            double amount = Utils.roundTo(crhOne.get().getAmount_() + amountSum, -2);
            double taxAmount = Utils.roundTo(crhOne.get().getTaxAmount_() + taxAmountSum, -2);
            crhOne.update(item -> {
                item.setAmount_(amount);
                item.setTaxAmount_(taxAmount);
            });
            // 更新图片所对应的单号
            MyOss myOss = new MyOss(handle);
            FileLink fileLink = new FileLink();
            fileLink.data2(tbNo);
            myOss.updateLink(head.getString("code"), head.getString("userCode"), item -> item.key1("charge_camera").key2(head.getString("expenseCode")), fileLink);
            // 新增本单跳转链接, 提交后再到改单据中
            myOss.appendLink(head.getString("code"), tbNo,
                    item -> {
                        item.key1(FrmChargeReimbursed.class.getSimpleName());
                        item.data0(tbNo);
                    });
            dataSet.head().setValue("TBNo_", tbNo);
            // Lines, head totals and file links are committed together.
            tx.commit();
        }
        return dataSet.setOk();
    }

    // 创建报销单
    public DataSet createER(IHandle handle, DataSet dataIn) throws TBNoNotFindException, UserNotFindException, WorkingException, ServiceExecuteException, DataException {
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataRow head = dataIn.head();
            UserInfoEntity userinfo = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();
            if (Utils.isEmpty(hCode)) {
                // 业务员直接获取到手机号码，到人员表找到有没有用户手机号码
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(handle, PhrEntity.class,
                        where -> {
                            where.eq("Mobile_", myUserMobile);
                            where.eq("WorkStatus_", 1);
                            where.sqlText().setMaximum(1);
                        });

                // 找到了：更新用户表对应人员代码
                if (phr.isPresent()) {
                    hCode = phr.get().getCode_();
                    // 更新用户表对应人员代码
                    DataSet svr = CspServer.target(ApiUserInfo.class).modify(handle, DataRow.of(
                            "HCode_", hCode,
                            "Code_", handle.getUserCode()
                    ).toDataSet());
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                }
            }
            // 按员工代码得到部门的员工
            if (!Utils.isEmpty(hCode)) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("员工代码不存在！")))
                        .getDeptCode_();
            }
            // 申请流程
            String localHcode = hCode;
            String deptCode1 = deptCode;
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.ER);
            // 新建头档
            EntityOne<ChargeReimbursedHEntity> crhOne = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException(
                            String.format(Lang.as("【%s】报销单单号已经存在，不允许重复登记，请重试"), tbNo)));
            // 新建单身
            EntityMany<ChargeReimbursedBEntity> crbMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
            // 单身items集合
            List<ChargeReimbursedBEntity> items = new ArrayList<>();
            Double amountSum = 0.00;
            while (dataIn.fetch()) {
                ChargeReimbursedBEntity item = new ChargeReimbursedBEntity();
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(tbNo);
                // Lines are numbered 1..n in input order.
                item.setIt_(items.size() + 1);
                item.setExpenseCode_(dataIn.getString("ExpenseCode_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setAmount_(dataIn.getDouble("Amount_"));
                // Line and head tax start at zero regardless of any tax rate.
                item.setTaxAmount_(0.0);
                item.setFinal_(false);
                // 金额累计(保留两位小数)
                amountSum = Utils.roundTo(amountSum + item.getAmount_(), -2);
                items.add(item);
            }
            // 单身insert
            crbMany.insert(items);
            // 新建单头档，金额为单身合计
            double amount = amountSum;

            // The head's amount is the rounded sum of the input lines and it is always marked as
            // manually created.
            crhOne.orElseInsert(item -> {
                item.setTBNo_(tbNo);
                item.setHCode_(localHcode);
                item.setReceiveHCode_(localHcode);
                item.setReceiveDept_(deptCode1);
                item.setPayType_(1);
                item.setDeptCode_(deptCode1);
                item.setAmount_(amount);
                item.setTaxAmount_(0.0);
                item.setAutoGenerate_(false);
            });

            // 更新图片所对应的单号
            MyOss myOss = new MyOss(handle);
            FileLink fileLink = new FileLink();
            fileLink.data2(tbNo);
            // File linking matches the same keys as appendBodyCamera, so photos are tied to the
            // new document number.
            myOss.updateLink(head.getString("code"), head.getString("userCode"), item -> item.key1("charge_camera").key2(head.getString("expenseCode")), fileLink);
            // 新增本单跳转链接, 提交后再到改单据中
            myOss.appendLink(head.getString("code"), tbNo,
                    item -> {
                        item.key1(FrmChargeReimbursed.class.getSimpleName());
                        item.data0(tbNo);
                    });

            dataSet.head().setValue("TBNo_", tbNo);
            tx.commit();
        }
        return dataSet.setOk();
    }

    // 报销单报表
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        // 不允许为空
        DataValidateException.stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));
        // 头档信息不存在不允许打印
        Optional<ChargeReimbursedHEntity> headOne = EntityQuery.findOne(handle, ChargeReimbursedHEntity.class, tbNo);
        if (headOne.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 单身信息
        DataSet dataOut = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo).dataSet().disableStorage();

        // 报表头表前准备、相应人员信息放进去
        DataRow headOut = dataOut.head();
        // The output head starts from every field of the stored head entity, and printable names
        // are added on top.
        headOut.loadFromEntity(headOne.get());
        // 相应的各种表依据人员代码查出来的人员名称
        headOut.setValue("CorpName_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("AppName_", userList.getName(headOut.getString("AppUser_")))
                .setValue("PrintName_", userList.getName(handle.getUserCode()));
        // 单头人员、部门等代码对应的名称
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // PayType_ 0 prints as enterprise and any other value as personal; AutoGenerate_ prints as
        // yes or no.
        headOut.setValue("HrName_", phrBatch.getOrDefault(PhrEntity::getName_, headOut.getString("HCode_")))
                .setValue("DeptCodeName_", deptBatch.getOrDefault(DeptEntity::getName_, headOut.getString("DeptCode_")))
                .setValue("ReceiveName_", phrBatch.getOrDefault(PhrEntity::getName_, headOut.getString("ReceiveHCode_")))
                .setValue("ReceiveDeptName_", deptBatch.getOrDefault(DeptEntity::getName_, headOut.getString("ReceiveDept_")))
                .setValue("ReceiveName_", phrBatch.getOrDefault(PhrEntity::getName_, headOut.getString("ReceiveHCode_")))
                .setValue("PayTypeName_", headOut.getInt("PayType_") == 0 ? "企业" : "个人")
                .setValue("AutoGenerateStr_", headOut.getBoolean("AutoGenerate_") ? "是" : "否");

        BatchCache<ChargeTypeEntity> typeList = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        // Each line gets its expense type name for printing.
        while (dataOut.fetch()) {
            dataOut.setValue("ExpenseName_", typeList.getOrDefault(ChargeTypeEntity::getName_, dataOut.getString("ExpenseCode_")));
        }
        return dataOut.setOk();
    }

    /**
     * Extension point found through PluginFactory: search is called per body row in download,
     * modify inside each line update of modify, and summarQueue after revoke (0) or actual
     * confirmation (1), never after voiding or routing to approval.
     */
    public interface Plugin_SvrChargeReimbursed_TCNo extends Plugin {
        // 查询扩展方法
        void search(IHandle handle, DataRow head);

        // 修改前扩展方法
        void modify(IHandle handle, DataRow head, ChargeReimbursedBEntity body);

        // 修改状态后回调
        void summarQueue(IHandle handle, ChargeReimbursedHEntity head, EntityMany<ChargeReimbursedBEntity> bodies, int status);
    }
}
