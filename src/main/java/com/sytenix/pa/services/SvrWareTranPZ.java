/*
 * Registers asset change documents, each a header row in ware_pzh plus numbered detail rows that
 * name an asset with a before value and an after value, and applies or reverses those changes on
 * the asset records. search, appendHead and download list, create and return documents, filling in
 * department and person names from batch caches. modify rewrites a draft's header and details
 * inside one transaction. updateStatus checks the passport and dispatches to the void, cancel or
 * confirm handler. Confirm and cancel both call one per-method helper, which updates the asset
 * record, its depreciation total and its monthly depreciation rows, then writes an asset log.
 * changeRecord lists the confirmed changes for a single asset.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareInfoEntity;
import com.sytenix.pa.entity.WarePzbEntity;
import com.sytenix.pa.entity.WarePzhEntity;
import com.sytenix.pa.entity.WareShareTotalEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pa.entity.WareShareDetailEntity;
import site.diteng.common.pa.services.Plugin_SvrWareShareDetailCost;
import site.diteng.common.person.entity.PhrEntity;

/**
 * Holds no per-call state apart from the injected user cache. Every public method takes the
 * caller's handle, and all queries are scoped to handle.getCorpNo() either directly or through the
 * entity keys.
 */
@Description("资产变动单登记")
@Component
@LastModified(main = "王明", name = "赵强", date = "2024-04-11")
public class SvrWareTranPZ implements IService {

    /**
     * Resolves the login user to its person and department codes in appendHead, and turns user
     * codes into display names in download.
     */
    @Autowired
    private UserList userList;

    /**
     * Combines optional filters from headIn with the fixed company and tb_ = PZ conditions, then
     * opens ware_pzh and adds name columns. Each filter applies only when its key has a value.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("tb_", TBType.PZ.name());
        // The presence of tb_date_from alone turns on the range. tb_date_to is read as it comes
        // and is not checked separately.
        if (headIn.hasValue("tb_date_from")) {
            f.byBetween("tb_date_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
        }

        if (headIn.hasValue("tb_no_")) {
            f.byField("tb_no_", headIn.getString("tb_no_"));
        }

        if (headIn.hasValue("status_")) {
            // A status of -1 or higher matches that exact value. A value of -2 or lower switches
            // to status_ > -1, which returns drafts (0) and confirmed documents (1) together.
            if (headIn.getInt("status_") > -2) {
                f.byField("status_", headIn.getInt("status_"));
            } else {
                f.byParam("status_>-1");
            }
        }
        if (headIn.hasValue("dept_code_")) {
            f.byField("dept_code_", headIn.getString("dept_code_"));
        }
        if (headIn.hasValue("search_text_")) {
            // Does a fuzzy match of the free search text against remark, document number and user
            // code at once.
            f.byLink(new String[]{"remark_", "tb_no_", "user_code_"}, headIn.getString("search_text_"));
        }

        if (headIn.hasValue("change_method_")) {
            f.byField("change_method_", headIn.getString("change_method_"));
        }

        // h_code_ is the input key for the person code, and it filters on user_code_.
        if (headIn.hasValue("h_code_")) {
            f.byField("user_code_", headIn.getString("h_code_"));
        }
        f.add("select * from %s", "ware_pzh");
        f.setOrderText("order by tb_no_,tb_date_");
        MysqlQuery ds = f.open();

        // 增加姓名字段
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // The batch caches are filled once and then serve every row in the loop below, instead of
        // running one lookup query per row.
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        // Writes dept_name_ and user_name_ onto each fetched row. Both are looked up by code, and
        // getOrDefault falls back when a code is not found.
        while (ds.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("dept_code_"));
            ds.setValue("dept_name_", deptName);
            ds.setValue("user_name_", phrBatch.getOrDefault(PhrEntity::getName_, ds.getString("user_code_")));
        }

        return ds.setState(1);
    }

    // 新增单头
    public DataSet appendHead(IHandle handle, DataRow headIn) throws UserNotFindException, ServiceExecuteException, DataValidateException {

        // The number is generated first, and the existence check that follows guards against
        // reusing a number that is already taken.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PZ);
        // Throws UserNotFindException when the login user is not in the user cache, so no header
        // is created for an unknown user.
        UserInfoEntity userInfo = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
        // Missing person or department codes are stored as empty strings.
        String personCode = Utils.isEmpty(userInfo.getPersonCode_()) ? "" : userInfo.getPersonCode_();
        String deptCode = Utils.isEmpty(userInfo.getDeptCode_()) ? "" : userInfo.getDeptCode_();
        // isPresentThrow aborts when a header with this number already exists. That guarantees the
        // orElseInsert below performs an insert.
        EntityOne<WarePzhEntity> entityOne = EntityOne.open(handle, WarePzhEntity.class, tbNo).isPresentThrow(() -> new DataValidateException(Lang.as("单号已存在")));
        // 插入新的单头
        entityOne.orElseInsert(item -> {
            item.setTb_(TBType.PZ.name());
            item.setTb_date_(new FastDate());
            item.setTb_no_(tbNo);
            item.setChange_method_(WarePzhEntity.ChangeMethodEnum.原值增加);
            item.setChange_period_final_(false);
            item.setStatus_(0);
            item.setUser_code_(personCode);
            item.setDept_code_(deptCode);
            item.setFinal_(false);
            item.setT_ori_amount_(0.0d);
            item.setTo_acc_no_("");
            item.setTo_acc_(0);
        });

        return entityOne.dataSet().setOk();
    }

    // 提取单据
    @DataValidate(value = "tb_no_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        // The @DataValidate annotation already rejects an empty tb_no_; this second check supplies
        // its own message.
        String tbNo = headIn.getString("tb_no_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }

        // Throws when no header exists for the number. Otherwise the header row becomes the source
        // for the response head.
        DataRow head = EntityOne.open(handle, WarePzhEntity.class, tbNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到单据 %s"), tbNo)))
                .dataSet().current();

        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(handle, WareClassEntity.class);
        // Loads all detail rows of the document and sorts them by it_. disableStorage is applied
        // before the display-only columns below are written.
        DataSet dataOut = EntityMany.open(handle, WarePzbEntity.class, tbNo).dataSet()
                .disableStorage().setSort(new String[]{"it_"});

        // The change method is read once from the header, because it decides how every detail row
        // is shown.
        WarePzhEntity.ChangeMethodEnum changeMethodEnum = head.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        dataOut.first();
        while (dataOut.fetch()) {
            String classCode = dataOut.getString("class_code_");
            dataOut.setValue("ware_name_", wareClass.getOrDefault(WareClassEntity::getWareName_, classCode));
            dataOut.setValue("class_name_", wareClass.getOrDefault(WareClassEntity::getClassName_, classCode));

            // 部门调整返回名称
            if (changeMethodEnum == WarePzhEntity.ChangeMethodEnum.部门调整) {
                // For 部门调整 the before and after values hold department codes. toPlainString
                // normalises numeric text, so "1.0E3" becomes "1000". The raw codes are kept in
                // beforeDeptCode and afterDeptCode, which modify reads back, while before_value_
                // and after_value_ are replaced by department names for display. Text that is not
                // numeric throws NumberFormatException here.
                String beforeDeptCode = new BigDecimal(dataOut.getString("before_value_")).toPlainString();
                String afterDeptCode = new BigDecimal(dataOut.getString("after_value_")).toPlainString();
                dataOut.setValue("beforeDeptCode", beforeDeptCode);
                dataOut.setValue("afterDeptCode", afterDeptCode);
                dataOut.setValue("before_value_", findDeptBatch.getOrDefault(DeptEntity::getName_, beforeDeptCode));
                dataOut.setValue("after_value_", findDeptBatch.getOrDefault(DeptEntity::getName_, afterDeptCode));
            }
        }
        // Copies every header field into the response head, then adds resolved names for the
        // update user, approval user, department and person.
        dataOut.head().copyValues(head);

        // 增加姓名字段
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        String updateUser = head.getString("update_user_");
        dataOut.head().setValue("update_name_", userList.getName(updateUser));
        String appUser = head.getString("app_user_");
        dataOut.head().setValue("app_name_", userList.getName(appUser));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, head.getString("dept_code_"));
        dataOut.head().setValue("dept_name_", deptName);
        dataOut.head().setValue("user_name_", phrBatch.getOrDefault(PhrEntity::getName_, head.getString("user_code_")));


        return dataOut.setState(1);
    }

    // 修改单据
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataValidateException {

        // Saving requires the "update" right on ware.tran.bf. This is checked before the
        // transaction opens.
        if (!SecurityPolice.check(handle, "ware.tran.bf", "update")) {
            throw new DataValidateException(Lang.as("权限不足，您没有资产变动单修改权限"));
        }

        // Every write below is committed only at tx.commit(). Any exception thrown before that
        // point leaves the whole save uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String tbNo = headIn.getString("tb_no_");
            if (Utils.isEmpty(tbNo)) {
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            }
            // Rejects input that claims to be final. The stored status check below rejects
            // confirmed documents as well.
            if (headIn.getBoolean("final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }

            // 校验是否为空
            EntityOne<WarePzhEntity> cdsTranH = EntityOne.open(handle, WarePzhEntity.class, tbNo).isEmptyThrow(() -> new DataValidateException(
                    String.format(Lang.as("%s 找不到单据编号"), tbNo)));
            if (cdsTranH.get().getStatus_() == 1) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }

            WarePzhEntity.ChangeMethodEnum changeMethodEnum = headIn.getEnum("change_method_",
                    WarePzhEntity.ChangeMethodEnum.class);

            // Once detail rows are submitted, the change method must equal the stored one. With no
            // detail rows, the method may still be switched.
            if (dataIn.size() > 0) {
                if (changeMethodEnum != cdsTranH.get().getChange_method_()) {
                    throw new DataValidateException(Lang.as("存在单身明细，不允许修改变动方式！"));
                }
            }
            // 单头修改
            cdsTranH.update(item -> {
                if (headIn.hasValue("tb_date_")) {
                    item.setTb_date_(headIn.getDatetime("tb_date_"));
                }
                if (headIn.hasValue("dept_code_")) {
                    item.setDept_code_(headIn.getString("dept_code_"));
                }
                if (headIn.hasValue("user_code_")) {
                    item.setUser_code_(headIn.getString("user_code_"));
                }
                // The change method is always overwritten from the input, even when the input does
                // not name one.
                item.setChange_method_(changeMethodEnum);
                // 使用状况调整 always takes effect from the document's own period, so its flag is forced
                // to true. Every other method takes the flag from the input.
                if (item.getChange_method_() != WarePzhEntity.ChangeMethodEnum.使用状况调整) {
                    item.setChange_period_final_(headIn.getBoolean("change_period_final_"));
                } else {
                    item.setChange_period_final_(true);
                }
                // The remark is written unconditionally, unlike the three guarded fields above.
                item.setRemark_(headIn.getString("remark_"));
            });

            // 单身修改
            EntityMany<WarePzbEntity> cdsTranB = EntityMany.open(handle, WarePzbEntity.class, tbNo);
            DataSet dsB = cdsTranB.dataSet();
            // Stored detail rows whose it_ is missing from the submitted set are deleted. The
            // submitted set is therefore the complete new detail list.
            cdsTranB.deleteIf(item -> !dataIn.locate("it_", item.getIt_()));
            // The 500-row limit is checked after the deletions. Because the transaction is never
            // committed on this throw, those deletions are not kept.
            if (dataIn.size() > 500) {
                throw new DataValidateException(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"));
            }
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                String afterValue = dataIn.getString("after_value_");
                String beforeValue = dataIn.getString("before_value_");
                // For 部门调整 the values come from the code columns that download added, not from the
                // name columns it displayed.
                if (WarePzhEntity.ChangeMethodEnum.部门调整 == changeMethodEnum) {
                    afterValue = dataIn.getString("afterDeptCode");
                    beforeValue = dataIn.getString("beforeDeptCode");
                } else if (WarePzhEntity.ChangeMethodEnum.原值增加 == changeMethodEnum) {
                    // 原值增加 requires after ≥ before. For example, before 100 and after 80 is
                    // rejected.
                    if (dataIn.getDouble("after_value_") - dataIn.getDouble("before_value_") < 0) {
                        throw new DataValidateException(Lang.as("变动金额不允许为小于0！"));
                    }
                } else if (WarePzhEntity.ChangeMethodEnum.原值减少 == changeMethodEnum) {
                    // 原值减少 requires after ≤ before. For example, before 100 and after 120 is
                    // rejected.
                    if (dataIn.getDouble("after_value_") - dataIn.getDouble("before_value_") > 0) {
                        throw new DataValidateException(Lang.as("变动金额不允许大于0！"));
                    }
                }
                List<WarePzbEntity> pzbList = new ArrayList<>();
                int it = dataIn.getInt("it_");
                // 已存在的记录
                if (dsB.locate("it_", it)) {
                    // recNo is 1-based, so subtracting 1 gives the list index that cdsTranB.get
                    // expects.
                    WarePzbEntity entity = cdsTranB.get(dsB.recNo() - 1);
                    entity.setClass_code_(dataIn.getString("class_code_"));
                    entity.setWare_code_(dataIn.getString("ware_code_"));
                    entity.setWare_spec_(dataIn.getString("ware_spec_"));
                    entity.setUnit_(dataIn.getString("unit_"));
                    entity.setAsset_no_(dataIn.getString("asset_no_"));
                    entity.setBefore_value_(beforeValue);
                    entity.setAfter_value_(afterValue);
                    entity.setRemark_(dataIn.getString("remark_"));
                    // post writes this row's changes to storage immediately.
                    entity.post();

                } else { // 处理新增的记录
                    // New rows receive company, document number and the submitted it_, and start
                    // as not final.
                    WarePzbEntity item = new WarePzbEntity();
                    item.setCorp_no_(handle.getCorpNo());
                    item.setTb_no_(tbNo);
                    item.setIt_(it);
                    item.setClass_code_(dataIn.getString("class_code_"));
                    item.setWare_code_(dataIn.getString("ware_code_"));
                    item.setWare_spec_(dataIn.getString("ware_spec_"));
                    item.setUnit_(dataIn.getString("unit_"));
                    item.setAsset_no_(dataIn.getString("asset_no_"));
                    item.setBefore_value_(beforeValue);
                    item.setAfter_value_(afterValue);
                    item.setRemark_(dataIn.getString("remark_"));
                    item.setFinal_(false);
                    pzbList.add(item);
                }
                // pzbList holds at most one row for this iteration and is empty when the row
                // already existed.
                cdsTranB.insert(pzbList);

                // 部门调整 values are department codes, so they are left out of the amount total. For
                // other methods the total adds after minus before, read from the current row of
                // dsB.
                if (WarePzhEntity.ChangeMethodEnum.部门调整 != changeMethodEnum) {
                    // 保存后再更新单头的总金额
                    totalAmount += dsB.getDouble("after_value_") - dsB.getDouble("before_value_");
                }
            }

            // Copies the total into an effectively final local so the lambda below can use it.
            double total = totalAmount;
            // The header amount is 0 for 使用状况调整. For 原值减少 it is negated, so before 100 and after
            // 70 gives a running total of -30 and stores 30. Every other method stores the total
            // as is.
            cdsTranH.update(item -> {
                if (item.getChange_method_() == WarePzhEntity.ChangeMethodEnum.使用状况调整) {
                    item.setT_ori_amount_(0D);
                } else if (item.getChange_method_() == WarePzhEntity.ChangeMethodEnum.原值减少) {
                    item.setT_ori_amount_(-total);
                } else {
                    item.setT_ori_amount_(total);
                }
            });

            // 重新排序
            cdsTranB.updateAll(item -> {
                // Renumbers detail rows to their record positions after the deletions and inserts.
                // For example, remaining items 2, 5 and 9 become 1, 2 and 3.
                item.setIt_(item.findRecNo());
            });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 变更单据状态：作废、撤销、生效
    @DataValidate(value = "tb_no_", message = "单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException, DataValidateException, WorkingException, DataQueryException {
        // Status codes are -1 void, 0 cancel back to draft, and 1 confirm. Any other value is
        // rejected.
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        DataSet dataOut = new DataSet();
        // Header and detail are loaded before the transaction. The handlers then modify these same
        // entity objects.
        EntityOne<WarePzhEntity> entityH = EntityOne.open(handle, WarePzhEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<WarePzbEntity> entityB = EntityMany.open(handle, WarePzbEntity.class, tbNo);
        try (Transaction tx = new Transaction(handle)) {

            // The permission check runs first, so a status outside -1, 0 and 1 already fails
            // inside verifyPassport.
            verifyPassport(handle, status);

            boolean result;
            // Each handler either returns true or throws. The commit therefore happens only after
            // a handler finished without an exception.
            switch (status) {
                case -1: // 作废
                    result = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0: // 撤销
                    result = updateStatus0(handle, entityH, entityB, tbNo);
                    break;
                case 1: // 生效
                    result = updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(headIn.getInt("Status_")));
            }
            if (result) {
                tx.commit();
            }
        }

        // Re-reads the header after the transaction to get its change method. It throws if the
        // header cannot be found.
        WarePzhEntity.ChangeMethodEnum changeMethod = EntityQuery.findOne(handle, WarePzhEntity.class, tbNo).orElseThrow(() -> new DataQueryException(Lang.as("找不到资产变动单 %s ！"), tbNo)).getChange_method_();

        // 将单据状态同步到会计总账队列
        if (changeMethod == WarePzhEntity.ChangeMethodEnum.原值增加 || changeMethod == WarePzhEntity.ChangeMethodEnum.原值减少 || changeMethod == WarePzhEntity.ChangeMethodEnum.部门调整) {
            WarePzhEntity pzh = entityH.get();
            AcSourceDataEntity.TbStateEnum state;
            // Maps the requested status to the accounting state: -1 to 作废, 0 to 草稿, 1 to 生效.
            switch (status) {
                case -1 -> state = AcSourceDataEntity.TbStateEnum.作废;
                case 0 -> state = AcSourceDataEntity.TbStateEnum.草稿;
                case 1 -> state = AcSourceDataEntity.TbStateEnum.生效;
                default -> throw new DataValidateException("Unexpected value: " + status);
            }
            ITransferAcc bean = ITransferAcc.getBean(TBType.PZ);
            // Queues the document only when a transfer bean exists for PZ and the document has
            // detail rows. The header date is passed as the accounting date.
            if (bean != null && entityB.isPresent()) {
                bean.sendToAccQueue(handle, tbNo, pzh.getTb_date_().toFastDate(), TBType.PZ, state);
            }
        }
        return dataOut.setState(1);

    }

    // 生效
    private boolean updateStatus1(IHandle handle, EntityOne<WarePzhEntity> entityH, EntityMany<WarePzbEntity> entityB, String tbNo) throws DataValidateException, DataValidateException, WorkingException {
        // Rejects documents that are already confirmed (status 1 or final) and documents with no
        // detail rows.
        WarePzhEntity pzH = entityH.get();
        if (pzH.getStatus_() == 1 || (boolean) pzH.getFinal_()) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        } else if (entityB.isEmpty()) {
            throw new DataValidateException(Lang.as("单身数据为空，不允许生效！"));
        }

        // 检查会计期间是否已关账
        TAppACLockedSet.checkFinancialColse(handle, pzH.getTb_date_().getYearMonth());

        // The helpers decide their direction from the header status, which is still 0 at this
        // point, so they apply the change forward. The header status must only be set to 1 after
        // this switch.
        WarePzhEntity.ChangeMethodEnum changeMethod = pzH.getChange_method_();
        switch (changeMethod) {
            case 原值增加:
                OriginalValueIncOrDec(handle, pzH, entityB, true);
                break;
            case 原值减少:
                OriginalValueIncOrDec(handle, pzH, entityB, false);
                break;
            case 使用状况调整:
                usageAdjustment(handle, pzH, entityB);
                break;
            case 折旧月份调整:
                depreciationMonthAdjustment(handle, pzH, entityB);
                break;
            case 净残值调整:
                netResidualValueAdjustment(handle, pzH, entityB);
                break;
            case 部门调整:
                deptAdjustment(handle, pzH, entityB);
                break;
            default:
                throw new DataValidateException(String.format(Lang.as("不存在的变更方式： %s"), changeMethod.name()));
        }

        // Marks every detail row final, then marks the header as confirmed and final, and writes a
        // one-year history entry.
        entityB.updateAll(item -> item.setFinal_(true));
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的资产变动单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    // 撤销
    private boolean updateStatus0(IHandle handle, EntityOne<WarePzhEntity> entityH, EntityMany<WarePzbEntity> entityB, String tbNo) throws DataValidateException, DataValidateException, WorkingException {

        WarePzhEntity pzH = entityH.get();
        // Only confirmed, final documents can be cancelled, and a document without detail rows
        // cannot be cancelled.
        if (pzH.getStatus_() == 0 || !(boolean) pzH.getFinal_()) {
            throw new DataValidateException(Lang.as("不可以重复撤销单据！"));
        } else if (entityB.isEmpty()) {
            throw new DataValidateException(Lang.as("单身数据为空，不允许撤销！"));
        }

        // 校验单据是否传递会计总账
        ITransferAcc bean = ITransferAcc.getBean(TBType.PZ);
        // Blocks cancellation when the accounting transfer bean reports that this document was
        // already transferred.
        DataValidateException.stopRun(String.format(Lang.as("资产变动单 %s 已抛转到会计总账，不允许撤销单据"), tbNo), bean != null && bean.isToAcc(handle, tbNo));

        // 反记总账会计年月（是否可以反记），检查分摊表是否生成过凭证（是否可以撤销），未生成（可以撤销）则允许反审核，反之则不允许反记
        Datetime tbDate = pzH.getTb_date_();
        // Picks the month whose shared depreciation decides whether cancelling is allowed. It is
        // the document's own month when change_period_final_ is true, and the following month
        // otherwise.
        String ym = tbDate.inc(Datetime.DateType.Month, pzH.getChange_period_final_() ? 0 : 1).getYearMonth();

        MysqlQuery existToAcc = new MysqlQuery(handle);
        existToAcc.add("select AccNo_ from %s", "ware_share_detail");
        // Looks for any share-detail row of the company in that month that is marked transferred
        // (Trans_ = 1), reading at most one row.
        existToAcc.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YearMonth_", ym).eq("Trans_", 1).build();
        existToAcc.setMaximum(1);
        existToAcc.openReadonly();
        if (!existToAcc.eof()) {
            String accNo = existToAcc.getString("AccNo_");
            // The error message carries a link to the voucher page with tbNo set to the voucher
            // number followed by "-1", so the user can void the voucher first.
            throw new DataValidateException(String.format("%s <a href='%s'>%s</a>",
                    Lang.as("已生成分摊凭证，不允许撤销！如需撤销请先作废凭证："),
                    UrlRecord.builder("TFrmAccBook.modify").put("tbNo", String.format("%s-1", accNo)).build().getUrl(), accNo)
            );
        }

        // 检查会计期间是否已关账
        TAppACLockedSet.checkFinancialColse(handle, pzH.getTb_date_().getYearMonth());

        // Details are unmarked as final before the reversal.
        entityB.updateAll(item -> item.setFinal_(false));

        // The header status is still 1 here, so each helper computes direction 0 and reverses the
        // change it applied at confirmation.
        WarePzhEntity.ChangeMethodEnum changeMethod = pzH.getChange_method_();
        switch (changeMethod) {
            case 原值增加:
                OriginalValueIncOrDec(handle, pzH, entityB, true);
                break;
            case 原值减少:
                OriginalValueIncOrDec(handle, pzH, entityB, false);
                break;
            case 使用状况调整:
                usageAdjustment(handle, pzH, entityB);
                break;
            case 折旧月份调整:
                depreciationMonthAdjustment(handle, pzH, entityB);
                break;
            case 净残值调整:
                netResidualValueAdjustment(handle, pzH, entityB);
                break;
            case 部门调整:
                deptAdjustment(handle, pzH, entityB);
                break;
            default:
                throw new DataValidateException(String.format(Lang.as("不存在的变更方式： %s"), changeMethod.name()));
        }

        // The header is returned to draft and not final, and a one-year history entry is written.
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });

        String tempStr = String.format(Lang.as("%s 撤销了草稿状态的资产变动单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    // 净残值变动
    private void netResidualValueAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB) throws DataValidateException, DataValidateException {

        // Direction flag: a header in draft (0) gives 1, meaning apply the after value; a
        // confirmed header (1) gives 0, meaning restore the before value.
        Integer status = pzH.getStatus_() == 0 ? 1 : 0;
        String deptCode = pzH.getDept_code_();
        Boolean changePeriodFinal = pzH.getChange_period_final_();
        // The year-month as a yyyymm integer, compared against YearMonth_ on the share-detail
        // rows.
        int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth()); //  当前判断条件为年月
        for (WarePzbEntity entity : entityB) {
            String assetNo = entity.getAsset_no_();
            String afterValue = entity.getAfter_value_();
            String beforeValue = entity.getBefore_value_();

            // Throws when the asset number on a detail row has no asset record.
            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到资产！编号： %s "), assetNo)));

            // 资产修改净残值，更新残值金额，重新调整折旧金额
            wareInfo.update(item -> {
                if (status == 1) {
                    // Before and after values are parsed as doubles, so non-numeric text throws
                    // NumberFormatException.
                    item.setNetSalvage_(Double.valueOf(afterValue));
                } else {
                    item.setNetSalvage_(Double.valueOf(beforeValue));
                }
                // Salvage value is recomputed as original value minus accumulated depreciation.
                item.setSalvageValue_(item.getOriginalValue_() - item.getDeprecationAmount_());
            });

            // 增加资产变动记录
            new SvrWareInfoLogs(handle)
                    .setCorpNo(handle.getCorpNo())
                    .setDeptCode(deptCode)
                    .setUserCode(handle.getUserCode())
                    .setAssetNo(assetNo)
                    .setAction(status)
                    .setActionTime(new Datetime())
                    .setTb(TBType.PZ.name())
                    .setTbNo(entity.getTb_no_())
                    .setIt(entity.getIt_())
                    .setRemark(String.format(Lang.as("资产变动单净残值率调整： %s "), status == 1 ? afterValue : beforeValue))
                    .save();

            // 资产折旧总表-修改总金额(最大折旧额=累计折旧额+净值)
            EntityOne<WareShareTotalEntity> total = EntityOne.open(handle, WareShareTotalEntity.class, assetNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 找不到资产折旧总表！"), assetNo)));
            total.update(item -> {
                // The total to depreciate becomes original value minus net salvage. For example,
                // 10000 − 500 gives 9500.
                item.setAmount_(wareInfo.get().getOriginalValue_() - wareInfo.get().getNetSalvage_());
            });

            //   本次资产变动之前的已结转金额
            double countAmount = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                if (changePeriodFinal) { // 是否本期后生效   取决于单头
                    where.lt("YearMonth_", ym);
                } else {
                    where.lte("YearMonth_", ym);
                }
            }).stream().mapToDouble(WareShareDetailEntity::getAmount_).sum();
            //  和最终折旧金额进行对比，重新分摊(总金额-已结转)/折旧月份
            Double amount = total.get().getAmount_();
            // The remaining monthly rows are the complement of the booked set above. It throws
            // when none are left.
            EntityMany<WareShareDetailEntity> detail = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                if (changePeriodFinal) { // 是否本期后生效   取决于单头
                    where.gte("YearMonth_", ym);
                } else {
                    where.gt("YearMonth_", ym);
                }
            }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 年月： %s 已结案，不允许变动！"), assetNo, ym)));
            // 剩余折旧额/剩余月份
            double avgAmount = Utils.roundTo((amount - countAmount) / detail.size(), -2);
            // 尾差
            double lastAmount = Utils.roundTo(amount - countAmount - avgAmount * (detail.size() - 1), -2);
            detail.updateAll(item -> {
                // findRecNo is 1-based, so the row equal to size is the last remaining month.
                if (item.findRecNo() == detail.size()) {
                    item.setAmount_(lastAmount);
                } else {
                    item.setAmount_(avgAmount);
                }
            });

            // 更新可扩展的分摊明细
            Optional<Plugin_SvrWareShareDetailCost> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrWareShareDetailCost.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
            }
        }
    }

    // 折旧月份变动
    private void depreciationMonthAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB) throws DataValidateException, DataValidateException {

        // Same direction flag as in netResidualValueAdjustment: 1 to apply, 0 to reverse.
        Integer status = pzH.getStatus_() == 0 ? 1 : 0;
        String deptCode = pzH.getDept_code_();
        Boolean changePeriodFinal = pzH.getChange_period_final_();
        int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());

        for (WarePzbEntity entity : entityB) {
            String assetNo = entity.getAsset_no_();
            // Before and after values hold month counts and must parse as integers.
            int beformValue = Integer.valueOf(entity.getBefore_value_()); // 变更前的月份
            int afterValue = Integer.valueOf(entity.getAfter_value_());
            int value = 0;

            // On cancel the difference is reversed. For example, before 60 and after 72 gives +12
            // on confirm and −12 on cancel.
            if (!(status == 1)) { // 撤销时反向计算
                value = beformValue - afterValue;
            } else {
                value = afterValue - beformValue;
            }
            // A zero difference is rejected for both confirm and cancel.
            if (value == 0) {
                // 变动的值不允许为0
                throw new DataValidateException(String.format(Lang.as("单序： %s ，资产编号： %s ，变动的值不允许等于0！"), entity.getIt_(), assetNo));
            }

            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到资产！编号： %s "), assetNo)));

            // 资产修改折旧月份数量,累计折旧期间数
            Integer deprecationMonth = wareInfo.get().getDeprecationMonth_();
            Integer totalDeprecationMonth = wareInfo.get().getTotalDeprecationMonth_();
            // The new total month count must stay above the months already depreciated, otherwise
            // nothing would remain to spread.
            Integer newValue = totalDeprecationMonth + value;
            // 在变动单确认前判断累计折旧期间数是否大于折旧月份
            if (newValue <= deprecationMonth) {
                throw new DataValidateException(Lang.as("变动后的折旧月数不允许小于等于已折旧月数！"));
            }

            int incOrDecMonth = value;
            wareInfo.update(item -> {
                item.setTotalDeprecationMonth_(newValue);
                // ValueIncMonth_ accumulates the signed month change, so a cancel subtracts what
                // the confirmation added.
                item.setValueIncMonth_(item.getValueIncMonth_() + incOrDecMonth);
            });

            // 增加资产变动记录
            new SvrWareInfoLogs(handle)
                    .setCorpNo(handle.getCorpNo())
                    .setDeptCode(deptCode)
                    .setUserCode(handle.getUserCode())
                    .setAssetNo(assetNo)
                    .setAction(status)
                    .setActionTime(new Datetime())
                    .setTb(TBType.PZ.name())
                    .setTbNo(entity.getTb_no_())
                    .setIt(entity.getIt_())
                    .setRemark(String.format(Lang.as("资产变动单折旧月份调整： %s "), status == 1 ? value : -value))
                    .save();

            // 资产折旧总表-修改折旧月数
            EntityOne<WareShareTotalEntity> total = EntityOne.open(handle, WareShareTotalEntity.class, assetNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 找不到资产折旧总表！"), assetNo)));
            total.update(item -> {
                // The depreciation total takes the new month count; its amount is unchanged.
                item.setMonth_(newValue);
            });

            // 本次变动之前的折旧明细
            EntityMany<WareShareDetailEntity> countDetail = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                if (changePeriodFinal) { // 是否本期后生效   取决于单头
                    where.lt("YearMonth_", ym);
                } else {
                    where.lte("YearMonth_", ym);
                }
            });
            // Sums the booked months, using the same boundary rule on change_period_final_ as the
            // other helpers.
            double countAmount = countDetail.stream().mapToDouble(WareShareDetailEntity::getAmount_).sum();
            // Months still to depreciate equal the new total minus the months already booked. For
            // example, 72 total and 30 booked gives 42.
            int detailSize = newValue.intValue() - countDetail.size();
            double salvageValue = total.get().getAmount_() - countAmount;
            // For example, 9500 total and 4000 booked leave 5500; 5500 / 42 gives an average of
            // 130.95, and the last month takes 5500 − 130.95 × 41 = 131.05.
            double avgAmount = Utils.roundTo(salvageValue / detailSize, -2);

            // 查询明细单、对应删除或更新
            EntityMany<WareShareDetailEntity> detail = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                if (changePeriodFinal) { // 是否本期后生效   取决于单头
                    where.gte("YearMonth_", ym);
                } else {
                    where.gt("YearMonth_", ym);
                }
            }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 年月： %s 已结案，不允许变动！"), assetNo, ym)));

            double amount = Utils.roundTo(salvageValue - avgAmount * (detailSize - 1), -2);// 尾差
            // A positive change keeps all existing remaining rows at the average and appends new
            // months. A negative change deletes surplus rows instead.
            if (value > 0) {
                detail.updateAll(item -> {
                    item.setAmount_(avgAmount);
                });

                Optional<Plugin_SvrWareShareDetailCost> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrWareShareDetailCost.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
                }

                // 添加月折旧明细单 折旧期间数变大，累计折旧额重新算，会通过金额变正负改变
                WareShareDetailEntity wareShareDetailEntity = detail.get(detail.size() - 1); // 最后一组数据
                Datetime yearMonth = new Datetime(wareShareDetailEntity.getYearMonth_());
                List<WareShareDetailEntity> list = new ArrayList<>();

                // Adds incOrDecMonth rows, one per following month. Only the final one carries the
                // remainder amount.
                for (int i = 1; i <= incOrDecMonth; i++) {
                    yearMonth = yearMonth.inc(Datetime.DateType.Month, 1);
                    WareShareDetailEntity shareDetailEntity = new WareShareDetailEntity();
                    shareDetailEntity.setCorpNo_(handle.getCorpNo());
                    shareDetailEntity.setYearMonth_(yearMonth.getYearMonth());
                    shareDetailEntity.setSTuid_(wareShareDetailEntity.getSTuid_());
                    shareDetailEntity.setAssetNo_(assetNo);
                    shareDetailEntity.setName_(wareShareDetailEntity.getName_());
                    shareDetailEntity.setDrAccCode_(wareShareDetailEntity.getDrAccCode_());
                    shareDetailEntity.setCrAccCode_(wareShareDetailEntity.getCrAccCode_());
                    shareDetailEntity.setTrans_(false); // 默认未结
                    shareDetailEntity.setAccNo_(""); // 默认为空
                    if (i == incOrDecMonth) {
                        shareDetailEntity.setAmount_(amount); // 最后一笔的实际折旧额=总折旧额-分摊折旧
                    } else {
                        shareDetailEntity.setAmount_(avgAmount); //每笔折旧的固定折旧额
                    }
                    list.add(shareDetailEntity);
                }
                // Inserts the new months, then tells the plugin about them after it has already
                // seen the rewritten existing rows.
                detail.insert(list);

                // 添加可扩展的分摊明细
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().append(handle, list);
                }
            } else {
                // 删除，并重新计算分摊金额,并得到删除明细的id
                List<String> list = new ArrayList<>();
                // Removes rows whose record number exceeds the new remaining count and collects
                // their UIDs for the plugin. For example, with 20 rows and detailSize 15, rows 16
                // to 20 are deleted.
                detail.deleteIf(item -> {
                    // 判断是否为满足的删除对象
                    boolean isDelete = detail.findRecNo(item) > detailSize;
                    if (isDelete) {
                        list.add(String.valueOf(item.getUID_())); // 将符合条件的更新后的 ID 添加到列表中
                    }
                    return isDelete;
                });

                // After deletion, the last surviving row takes the remainder and every other row
                // takes the average.
                int size = detail.size();
                detail.updateAll(item -> {
                    if (item.findRecNo() == size) {
                        item.setAmount_(amount);
                    } else {
                        item.setAmount_(avgAmount);
                    }
                });

                Optional<Plugin_SvrWareShareDetailCost> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrWareShareDetailCost.class);
                if (pluginsOne.isPresent()) {
                    // The plugin first drops the deleted rows and then receives the rewritten
                    // survivors.
                    pluginsOne.get().delete(handle, list);
                    pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
                }
            }

        }
    }

    // 使用状况变动
    private void usageAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB) throws DataValidateException, DataValidateException {

        String deptCode = pzH.getDept_code_();
        // Direction flag: 1 when confirming a draft, 0 when cancelling a confirmed document.
        Integer status = pzH.getStatus_() == 0 ? 1 : 0;
        for (WarePzbEntity entity : entityB) {
            String assetNo = entity.getAsset_no_();
            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到资产！编号： %s "), assetNo)));
            // The after value is an AssetStatus ordinal stored as text.
            int value = Integer.valueOf(entity.getAfter_value_());

            // 处理停用逻辑
            if (status == 1 ? value != AssetStatus.停用中.ordinal() : value == AssetStatus.停用中.ordinal()) {
                // An asset with an issue document counts as 被领用 unless it also has a return
                // document. Without an issue document it is 可领用.
                if (!Utils.isEmpty(wareInfo.get().getOutTBNo_())) {
                    value = AssetStatus.被领用.ordinal();
                    // 如果资产已归还则可领用
                    if (!Utils.isEmpty(wareInfo.get().getRePayTBNo_())) {
                        value = AssetStatus.可领用.ordinal();
                    }
                } else {
                    value = AssetStatus.可领用.ordinal();
                }
            }
            // 使用变动，直接修改使用状态
            int useStatus = value;
            wareInfo.update(item -> {
                item.setUseStatus_(useStatus);
            });

            // 增加资产变动记录
            new SvrWareInfoLogs(handle).setCorpNo(handle.getCorpNo())
                    .setDeptCode(deptCode)
                    .setUserCode(handle.getUserCode())
                    .setAssetNo(assetNo)
                    .setAction(status)
                    .setActionTime(new Datetime())
                    .setTb(TBType.PZ.name())
                    .setTbNo(entity.getTb_no_())
                    .setIt(entity.getIt_())
                    .setRemark(String.format(Lang.as("资产变动单使用状况调整： %s "), AssetStatus.values()[useStatus]))
                    .save();
        }
    }

    // 部门变动
    private void deptAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB) throws DataValidateException, DataValidateException {

        String deptCode = pzH.getDept_code_();
        Integer status = pzH.getStatus_() == 0 ? 1 : 0;
        int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());
        for (WarePzbEntity entity : entityB) {
            String assetNo = entity.getAsset_no_();
            // Normalises both department codes the same way download does, so that equal codes
            // compare equal.
            String afterValue = new BigDecimal(entity.getAfter_value_()).toPlainString();
            String beforeValue = new BigDecimal(entity.getBefore_value_()).toPlainString();
            // Stops when the before and after departments are the same after normalisation.
            DataValidateException.stopRun(Lang.as("变更前后部门一致，请重新选择变更后的部门！"), afterValue.equals(beforeValue));

            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到资产！编号： %s "), assetNo)));
            //   更新资产部门
            wareInfo.update(item -> {
                // Both the owning and the custody department follow the change: the after code on
                // confirm, the before code on cancel.
                if (status == 1) {
                    item.setDeptCode_(afterValue);
                    item.setCustodyDeptCode_(afterValue);
                } else {
                    item.setDeptCode_(beforeValue);
                    item.setCustodyDeptCode_(beforeValue);
                }
            });

            // 增加资产变动记录
            new SvrWareInfoLogs(handle).setCorpNo(handle.getCorpNo())
                    .setDeptCode(deptCode)
                    .setUserCode(handle.getUserCode())
                    .setAssetNo(assetNo)
                    .setAction(status)
                    .setActionTime(new Datetime())
                    .setTb(TBType.PZ.name())
                    .setTbNo(entity.getTb_no_())
                    .setIt(entity.getIt_())
                    .setRemark(String.format(Lang.as("资产变动单部门调整:原部门:%s，新部门:%s"), beforeValue, afterValue))
                    .save();

            // 查询变更时间月份后的明细
            EntityMany<WareShareDetailEntity> detail = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                where.gte("YearMonth_", ym);
            }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 年月： %s 已结案，不允许变动！"), assetNo, ym)));
            // Moves the remaining monthly depreciation rows to the same department that the asset
            // now has.
            detail.updateAll(item -> {
                if (status == 1) {
                    item.setDeptCode_(afterValue);
                } else {
                    item.setDeptCode_(beforeValue);
                }
            });
        }
    }

    //  原值变动
    private void OriginalValueIncOrDec(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB, boolean isInc) throws DataValidateException, DataValidateException {

        String deptCode = pzH.getDept_code_();
        // Direction flag: 1 applies after − before, 0 applies before − after.
        Integer status = pzH.getStatus_() == 0 ? 1 : 0;
        Boolean changePeriodFinal = pzH.getChange_period_final_();
        int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());
        for (WarePzbEntity entity : entityB) {
            String assetNo = entity.getAsset_no_();
            String afterValue = entity.getAfter_value_();
            String beforeValue = entity.getBefore_value_();
            double value = 0;
            // For example, an increase from 100 to 150 gives +50 on confirm and −50 on cancel.
            if (status == 1) { // 生效
                value = Double.valueOf(afterValue) - Double.valueOf(beforeValue);
            } else { // 撤销
                value = Double.valueOf(beforeValue) - Double.valueOf(afterValue);
            }
            // Parsed as (isInc == confirming) ? value <= 0 : value >= 0. Confirming an increase or
            // cancelling a decrease needs a positive value; confirming a decrease or cancelling an
            // increase needs a negative one.
            if (isInc == (status == 1) ? value <= 0 : value >= 0) {
                throw new DataValidateException(String.format(Lang.as("单序： %s ，资产编号： %s ，变动的值不允许小于等于0！"), entity.getIt_(), assetNo));
            }

            EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到资产！编号： %s "), assetNo)));

            // 资产修改原值，更新残值金额，重新调整折旧金额
            double newValue = value;
            wareInfo.update(item -> {
                // 计算净残值率
                double net = Utils.roundTo((item.getNetSalvage_() / item.getOriginalValue_()), -2);
                item.setOriginalValue_(item.getOriginalValue_() + newValue);
                // 累加原值增加金额or原值减少金额
                if (isInc) {
                    // OriginalInc_ adds the signed change, so a cancel takes it back.
                    item.setOriginalInc_(item.getOriginalInc_() + newValue);
                } else {
                    // For a decrease the value is negative on confirm. For example, −300 raises
                    // OriginalDec_ by 300, and the cancel lowers it again.
                    item.setOriginalDec_(item.getOriginalDec_() - newValue);
                }
                item.setNetSalvage_(item.getOriginalValue_() * net);
                item.setSalvageValue_(item.getOriginalValue_() - item.getDeprecationAmount_());
            });

            // 增加资产变动记录
            new SvrWareInfoLogs(handle).setCorpNo(handle.getCorpNo())
                    .setDeptCode(deptCode)
                    .setUserCode(handle.getUserCode())
                    .setAssetNo(assetNo)
                    .setAction(status)
                    .setActionTime(new Datetime())
                    .setTb(TBType.PZ.name())
                    .setTbNo(entity.getTb_no_())
                    .setIt(entity.getIt_())
                    .setRemark(String.format(Lang.as("资产变动单原值%s：变动原值： %s "), isInc ? Lang.as("增加") : Lang.as("减少"), status == 1 ? value : -value))
                    .save();

            // 资产折旧总表-修改总金额(最大折旧额=累计折旧额+净值)
            EntityOne<WareShareTotalEntity> total = EntityOne.open(handle, WareShareTotalEntity.class, assetNo).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 找不到资产折旧总表！"), assetNo)));
            total.update(item -> {
                // The depreciation total becomes the new original value minus the new net salvage.
                item.setAmount_(wareInfo.get().getOriginalValue_() - wareInfo.get().getNetSalvage_());
            });

            // 累计折旧额（变动之前的）
            double deprecationAmount = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
                where.eq("AssetNo_", assetNo);
                if (changePeriodFinal) { // 是否本期后生效   取决于单头
                    where.lt("YearMonth_", ym);
                } else {
                    where.lte("YearMonth_", ym);
                }
            }).stream().mapToDouble(WareShareDetailEntity::getAmount_).sum();

            // 计算变动后的剩余折旧额
            double amountTotal = total.get().getAmount_();
            // The amount still to depreciate after the change.
            double salvageValue = amountTotal - deprecationAmount;

            // 查询变动后的明细进行重新分摊
            EntityMany<WareShareDetailEntity> detail = EntityMany.open(handle, WareShareDetailEntity.class,
                            where -> {
                                where.eq("AssetNo_", assetNo);
                                if (changePeriodFinal) { // 是否本期后生效   取决于单头
                                    where.gte("YearMonth_", ym);
                                } else {
                                    where.gt("YearMonth_", ym);
                                }
                            })
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("资产编号： %s 年月： %s 已结案，不允许变动！"), assetNo, ym)));


            int size = detail.size();
            // The average is rounded to 2 decimals. The last row is not rounded, because it takes
            // whatever remains after the others.
            double avgAmount = Utils.roundTo(salvageValue / size, -2); // 每笔固定折旧额
            double amount = 0;
            // amount accumulates the average for each earlier row. For example, 1000 over 3 rows
            // gives 333.33, 333.33 and 1000 − 666.66 = 333.34.
            for (WareShareDetailEntity item : detail) {
                // 最后一笔承担尾差
                if (item.findRecNo() == size) {
                    item.setAmount_(salvageValue - amount);
                } else {
                    item.setAmount_(avgAmount);
                }
                // Each row is posted as it is set, because this loop changes rows directly instead
                // of going through updateAll.
                item.post();
                amount += avgAmount;
            }

            // 更新可扩展的分摊明细
            Optional<Plugin_SvrWareShareDetailCost> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrWareShareDetailCost.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
            }
        }
    }

    // 作废
    private boolean updateStatus3(IHandle handle, EntityOne<WarePzhEntity> entityH, EntityMany<WarePzbEntity> entityB, String tbNo) throws DataValidateException {
        // Voiding works only on unfinal documents. A confirmed document must be cancelled back to
        // draft first.
        WarePzhEntity pzH = entityH.get();
        if (pzH.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        } else if ((boolean) pzH.getFinal_()) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // 校验单据是否传递会计总账
        DataValidateException.stopRun(String.format(Lang.as("资产变动单 %s 已抛转到会计总账，不允许作废单据"), tbNo), pzH.getTo_acc_() == 1);

        // Marks the header void, leaves the detail rows untouched, and writes a one-year history
        // entry.
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的资产变动单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 单据状态变更的权限验证
    private void verifyPassport(IHandle handle, int status) throws DataValidateException {
        // Reads the caller's rights on ware.tran.bf. Each status maps to its own right: recycle
        // for void, cancel for cancel, finish for confirm.
        PassportRecord ps = new PassportRecord(handle, "ware.tran.bf");
        String msg = "";
        boolean permission = false;
        switch (status) {
            case -1: // 作废
                permission = ps.isRecycle();
                msg = Lang.as("作废");
                break;
            case 0: // 撤销
                permission = ps.isCancel();
                msg = Lang.as("撤销");
                break;
            case 1: // 生效
                permission = ps.isFinish();
                msg = Lang.as("生效");
                break;
            // Any other status leaves permission false and the message empty, so stopRun throws
            // here.
            default:
                break;
        }
        DataValidateException.stopRun(String.format(Lang.as("您没有资产变动单的%s权限，不允许%s！"), msg, msg), !permission);
    }

    // 资产变动记录
    public DataSet changeRecord(IHandle handle, DataRow headIn) throws DataValidateException {

        // Lists every confirmed change for one asset, with the asset's class, name, spec and unit
        // in the head.
        String assetNo = headIn.getString("AssetNo_");

        if (Utils.isEmpty(assetNo)) {
            throw new DataValidateException(Lang.as("资产编号不允许为空！"));
        }
        // Only final detail rows count, so drafts and cancelled documents do not appear.
        EntityMany<WarePzbEntity> entityB =
                EntityMany.open(handle, WarePzbEntity.class,
                        where -> {
                            where.eq("asset_no_", assetNo);
                            where.eq("final_", true);
                        });

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("asset_no_", assetNo);

        if (entityB.isEmpty()) {
            return dataOut.setOk();
        }
        // 收集相关的单号
        Set<String> set = entityB.stream().map(WarePzbEntity::getTb_no_).collect(Collectors.toSet());
        if (Utils.isEmpty(set)) {
            return dataOut.setOk();
        }
        // Loads only final headers for those numbers, and throws if none are found.
        EntityMany<WarePzhEntity> entityH =
                EntityMany.open(handle, WarePzhEntity.class, where -> where.in("tb_no_", set).eq("final_", true))
                        .isEmptyThrow(() -> new DataValidateException(Lang.as("找不到资产变动单对应的单头记录！")));

        DataSet dsB = entityB.dataSet().disableStorage();
        DataSet dsH = entityH.dataSet().disableStorage();

        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(handle, WareClassEntity.class);
        BatchCache<PhrEntity> phr = EntityQuery.findBatch(handle, PhrEntity.class);

        // The head's descriptive fields come from whichever detail row is current when the data
        // set is obtained.
        DataRow current = dsB.current();
        DataRow head = dataOut.head();
        head.setValue("class_name_", wareClass.getOrDefault(WareClassEntity::getClassName_, current.getString("class_code_")));
        head.setValue("ware_name_", wareClass.getOrDefault(WareClassEntity::getWareName_, current.getString("class_code_")));
        head.setValue("ware_spec_", current.getString("ware_spec_"));
        head.setValue("unit_", current.getString("unit_"));
        // 逐笔填充变动明细
        dsB.first();
        while (dsB.fetch()) {
            // Copies five fields per detail row. Header fields are added only when a final header
            // with that number was loaded.
            dataOut.append().copyRecord(dsB.current(), "tb_no_", "it_", "before_value_", "after_value_", "remark_");
            String tbNo = dataOut.getString("tb_no_");
            if (dsH.locate("tb_no_", tbNo)) {
                WarePzhEntity.ChangeMethodEnum changeMethod = dsH.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
                dataOut.setValue("change_method_", changeMethod);
                dataOut.setValue("tb_date_", dsH.getString("tb_date_"));
                // user_code_ in the output holds the person's name rather than the code.
                dataOut.setValue("user_code_", phr.getOrDefault(PhrEntity::getName_, dsH.getString("user_code_")));
                if (changeMethod == WarePzhEntity.ChangeMethodEnum.使用状况调整) {
                    // For 使用状况调整, the stored ordinals are converted to AssetStatus names for
                    // display.
                    dataOut.setValue("before_value_", dsB.getEnum("before_value_", AssetStatus.class).name());
                    dataOut.setValue("after_value_", dsB.getEnum("after_value_", AssetStatus.class).name());
                }
            }
        }
        return dataOut.setOk();
    }
}
