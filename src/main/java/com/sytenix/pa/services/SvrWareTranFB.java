/*
 * Serves asset purchase-requisition documents of type FB: headers in ware_fbh and body lines held
 * by the WareFBB entity, keyed by TBNo_ and item number It_. A caller creates a draft header with
 * append, then fills or edits lines with modify or modifyBody while the document is not effective.
 * It reads documents back through search, download, downloadItem or getDetailData, and moves them
 * between voided (-1), draft (0) and effective (1) with update_status. Making a document effective
 * gives every line an asset code and adds the ware_basic row. Codes come from a static lock shared
 * with the asset-card service, so concurrent requests in one JVM generate them one at a time.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.pa.entity.WareBasicEntity;
import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareDCBEntity;
import com.sytenix.pa.entity.WareFBBEntity;
import com.sytenix.pa.entity.WareFBHEntity;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.TranFBWorkFlowUser;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives each bean lookup its own instance, so only the static lock is shared
 * between requests.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-04")
public class SvrWareTranFB extends CustomService {

    /**
     * Supplies user records by user code in append, and display names for the update, approval and
     * print users.
     */
    @Autowired
    private UserList userList;

    // The asset card's add (SvrWareInfo.append) makes ware codes of the same classes under this lock too.
    private static final ReentrantLock WARE_CODE_LOCK = SvrWareTranAF.ASSET_NO_LOCK;

    /**
     * Lists requisition headers of the current corporation sorted by number then date. Each filter
     * applies only when its key has a value in the dataIn head. Each row gets UserName_ from the
     * person table and DeptName_ from the department table.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // Only TBDate_From decides whether the range applies; TBDate_To is read whether or not it
        // has a value.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.FB.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -1 or above filters on that exact value. A value of -2 or below widens
            // the filter to every status above -1, so it returns all documents that are not
            // voided.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {// 其余取所有未作废的单据
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched by byLink across remark, number and user code.
            f.byLink(new String[]{"Remark_", "TBNo_", "UserCode_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "ware_fbh");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        var dataOut = dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // UserCode_ on the header holds a person code, so the name comes from PhrEntity rather
        // than the user list; getOrDefault supplies the fallback for unmatched codes.
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        return true;
    }

    /**
     * Creates an empty draft header under a newly built FB number and returns that number in TBNo_
     * of the dataOut head. The handler stored is the caller's person code, not the user code.
     */
    public boolean append() throws WorkingException, ServiceExecuteException, UserNotFindException, DataException {
        var tbNo = BuildTBNo.CreateOfTB(this, TBType.FB);
        var entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(Lang.as("重复的资产请购单号！")));
        UserInfoEntity userinfo = this.userList.get(getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()));
        // 根据用户手机号获取人员编号
        var hCode = userinfo.getPersonCode_();
        // When the user record has no person code, it looks up the active person (WorkStatus_ 1)
        // with the same mobile. If found, that code is written back to the user record through the
        // CspServer user API. If none is found, the header is saved with an empty handler, which
        // updateStatus1 later refuses.
        if (Utils.isEmpty(hCode)) {
            var myUserMobile = userinfo.getMobile_();
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, (SqlWhere where) -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                ApiUserInfo userApi = CspServer.target(ApiUserInfo.class);
                DataSet svr2 = userApi.modify(this, DataRow.of("HCode_", hCode, "Code_", getUserCode()).toDataSet());
                // A failed write-back aborts append before any header is inserted.
                if (svr2.isFail()) {
                    throw new DataQueryException(svr2.message());
                }
            }
        }
        // The lambda below needs an effectively final variable, hence the copy.
        var hCodeFinal = hCode;
        // New headers start as draft: Status_ 0, Final_ false, Type_ 0, zero total, dated today,
        // with the department from the input head.
        entityH.orElseInsert(item -> {
            item.setTB_(TBType.FB.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setDeptCode_(this.dataIn().head().getString("DeptCode_"));
            item.setUserCode_(hCodeFinal);
            item.setType_(0);
            item.setStatus_(0);
            item.setFinal_(false);
            item.setTOriAmount_(0.0);
        });
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Returns one document. The dataOut head gets the header fields plus department, update-user,
     * approval-user and handler names; the dataOut rows get its lines sorted by It_.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only the empty string is rejected here; an unknown number fails at the eof check below.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        // The number comes from input, so it passes through safeSql before being placed inside the
        // quoted literal.
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_fbh", this.getCorpNo(), safeSql(tbNo));
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        DataSet dataOut = dataOut();
        DataRow headOut = dataOut.head();
        headOut.copyValues(dsH.current());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 所属部门
        var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        // 更新人
        var updateUser = dsH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", userList.getName(updateUser));
        // 审单人
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", userList.getName(appUser));
        // 经办人
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));
        // 单身记录
        var dsB = EntityMany.open(this, WareFBBEntity.class, tbNo).dataSet().disableStorage().setSort(new String[]{"It_"});
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        for (dsB.first(); dsB.fetch(); ) {
            // 转为名称
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
            // AssetType_ and DeprecationMethod_ are stored as integers and are replaced by the
            // label TypeSet maps to their string form, so 1 is looked up under "1".
            dsB.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dsB.getInt("AssetType_"))));
            dsB.setValue("DeprecationMethod_", TypeSet.getDeprecationMethod().get(String.valueOf(dsB.getInt("DeprecationMethod_"))));
        }
        dataOut.appendDataSet(dsB);
        return true;
    }

    /**
     * Saves a full edit of a draft document in one transaction. Lines missing from dataIn are
     * deleted, known It_ values are updated and new ones inserted. The total and item numbering
     * are then rebuilt and the result is echoed back.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataQueryException {
        if (!SecurityPolice.check(this, "ware.tran.af", "update")) {
            return fail(Lang.as("权限不足，您没有资产请购单修改权限"));
        }
        try (var tx = new Transaction(this)) {
            var dataIn = this.dataIn();
            var headIn = dataIn.head();
            // Input with Final_ set is refused outright, so effective data never goes through this
            // save.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            var entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            WareFBHEntity wareFBH = entityH.get();
            // Only status 1 is refused here; headers with any other status are saved.
            if (wareFBH.getStatus_() == 1) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }
            EntityMany<WareFBBEntity> entityB = EntityMany.open(this, WareFBBEntity.class, tbNo);
            entityH.update(item -> {
                if (headIn.hasValue("TBDate_"))
                    item.setTBDate_(headIn.getFastDate("TBDate_"));
                if (headIn.hasValue("DeptCode_"))
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                if (headIn.hasValue("UserCode_"))
                    item.setUserCode_(headIn.getString("UserCode_"));
                // Remark_ is always written, unlike the three guarded fields above.
                item.setRemark_(headIn.getString("Remark_"));
            });
            //判断单身中的记录是否在传入数据中，如果不存在则删除
            entityB.deleteIf(item -> !dataIn.locate("It_", item.getIt_()));
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            var dataSet = entityB.dataSet();
            var totalAmount = 0.0;
            for (dataIn.first(); dataIn.fetch(); ) {
                int it = dataIn.getInt("It_");
                // dataSet is the entity set's own row list, so locating It_ there finds the
                // matching entity. recNo() counts from 1 while entityB.get takes a 0-based index,
                // hence the minus one.
                if (dataSet.locate("It_", it)) {
                    var entity = entityB.get(dataSet.recNo() - 1);
                    entity.setWareSpec_(dataIn.getString("WareSpec_"));
                    entity.setUnit_(dataIn.getString("Unit_"));
                    entity.setRemark_(dataIn.getString("Remark_"));
                    entity.setNum_(dataIn.getDouble("Num_"));
                    entity.setPrice_(dataIn.getDouble("Price_"));
                    entity.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    entity.post();
                } else {
                    var classCode = dataIn.getString("ClassCode_");
                    //判断该器具类别是否存在 不存在则异常
                    var entity = EntityQuery.findOne(this, WareClassEntity.class, classCode).orElseThrow(() -> new DataQueryException(String.format(Lang.as("器具类别 %s 不存在，建档失败"), classCode)));
                    entityB.insert(item -> {
                        item.setIt_(it);
                        item.setCorpNo_(getCorpNo());
                        item.setTBNo_(tbNo);
                        item.setFinal_(false);
                        item.setClassCode_(classCode);
                        item.setAssetType_(entity.getAssetType_());
                        item.setDeprecationMethod_(entity.getDeprecationMethod_());
                        item.setWareSpec_(dataIn.getString("WareSpec_"));
                        item.setUnit_(dataIn.getString("Unit_"));
                        item.setRemark_(dataIn.getString("Remark_"));
                        item.setNum_(dataIn.getDouble("Num_"));
                        item.setPrice_(dataIn.getDouble("Price_"));
                        item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    });
                }
                // Amounts are summed as given; unlike modifyBody, quantity times price is not
                // recomputed here.
                totalAmount += dataSet.getDouble("OriAmount_");
            }
            //更新总金额
            var totalAmountFinal = totalAmount;
            entityH.update(item -> {
                item.setTOriAmount_(totalAmountFinal);
            });
            //调整单身的it
            entityB.updateAll(item -> {
                item.setIt_(entityB.findRecNo(item));
            });
            //更新表头 和 单身数据给前端
            dataOut().head().copyValues(entityH.dataSet().current());
            dataOut().appendDataSet(entityB.dataSet());
            tx.commit();
            return true;
        }
    }

    // 按状态作废、撤销或生效单据
    public boolean update_status() throws DataException {
        // The lock is taken before the transaction opens and released only after it has closed, so
        // another code generation in this JVM reads the maximum code only after this document's
        // ware_basic rows are committed. ReentrantLock lets createWareCode lock again on the same
        // thread.
        WARE_CODE_LOCK.lock();
        try (Transaction tx = new Transaction(this)) {
            var headIn = this.dataIn().head();
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            // The header is opened without a presence check; each helper reads it with get().
            var entityH = EntityOne.open(this, WareFBHEntity.class, tbNo);
            var entityB = EntityMany.open(this, WareFBBEntity.class, tbNo);
            switch (status) {
                case -1:
                    updateStatus3(entityH, entityB, tbNo);
                    break;
                case 0:
                    updateStatus0(entityH, entityB, tbNo);
                    break;
                case 1:
                    updateStatus1(entityH, entityB, tbNo);
                    break;
                default:
                    // Any status other than -1, 0 or 1 is refused before anything changes.
                    throw new DataValidateException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status));
            }
            // The commit also covers the status 2 update in updateStatus1, which returns normally.
            tx.commit();
        } finally {
            WARE_CODE_LOCK.unlock();
        }
        return true;
    }

    // 导出单据明细数据
    public boolean getDetailData() throws UserNotFindException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String tbNo = headIn.getString("TBNo_");
        var entityH = EntityOne.open(this, WareFBHEntity.class, tbNo);
        // An unknown number leaves the head empty, but the line query below still runs.
        if (entityH.isPresent()) {
            var wareFBH = entityH.get();
            // 单据日期
            cdsTranH.setValue("TBDate_", wareFBH.getTBDate_());
            // 单号
            cdsTranH.setValue("TBNo_", wareFBH.getTBNo_());
            // 状态
            cdsTranH.setValue("Status_", wareFBH.getStatus_());
            // 备注
            cdsTranH.setValue("Remark_", wareFBH.getRemark_());
            // 申办人（人力编号）
            cdsTranH.setValue("UserCode_", wareFBH.getUserCode_());
            // 请购类型
            switch (wareFBH.getType_()) {
                // Type_ values 0 to 3 map to four expense labels; any other value leaves TypeName_
                // unset.
                case 0:
                    cdsTranH.setValue("TypeName_", Lang.as("杂项费用"));
                    break;
                case 1:
                    cdsTranH.setValue("TypeName_", Lang.as("制造费用"));
                    break;
                case 2:
                    cdsTranH.setValue("TypeName_", Lang.as("管理费用"));
                    break;
                case 3:
                    cdsTranH.setValue("TypeName_", Lang.as("销售费用"));
                    break;
            }
            //所属部门
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, wareFBH.getDeptCode_());
            cdsTranH.setValue("DeptName_", deptName);
            //公司名称
            var app = new ReportOptions(this);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            // 经办人
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            //打印用户
            cdsTranH.setValue("PrintUser_", userList.getName(this.getUserCode()));
            cdsTranH.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, wareFBH.getUserCode_()));
        }
        // 单身记录
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        EntityMany.open(this, WareFBBEntity.class, tbNo).forEach(item -> {
            cdsTranB.append();
            // Each line is copied field by field through a DataRow loaded from the entity, then
            // the class name is added.
            cdsTranB.current().copyValues(new DataRow().loadFromEntity(item));
            // 器具名称
            cdsTranB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, item.getClassCode_()));

        });
        return true;
    }

    // 查询单个单身记录
    public boolean downloadItem() throws DataValidateException, DataQueryException {
        var headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("单号不能为空"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("单序不能为空"), !headIn.hasValue("It_"));
        var tbNo = headIn.getString("TBNo_");
        var it = headIn.getString("It_");
        var ds = EntityOne.open(this, WareFBBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("请购单 %s - %s 不存在"), tbNo, it)))
                .dataSet().disableStorage().current();
        EntityQuery.findOne(this, WareClassEntity.class, ds.getString("ClassCode_"))
                .ifPresent(item -> ds.setValue("WareName_", item.getWareName_()));
        this.dataOut().head().copyValues(ds);
        return true;
    }

    /**
     * Edits one line outside any explicit transaction. It replaces spec, asset type, depreciation
     * method, quantity, price and remark, recomputes the line amount, then recomputes the header
     * total from all lines.
     */
    public boolean modifyBody() throws DataValidateException, DataQueryException {
        if (!SecurityPolice.check(this, "ware.tran.af", "update")) {
            return fail(Lang.as("权限不足，您没有资产请购单修改权限"));
        }
        var headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("单号不能为空"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("单序不能为空"), !headIn.hasValue("It_"));
        var tbNo = headIn.getString("TBNo_");
        var it = headIn.getString("It_");
        var num = headIn.getDouble("Num_");
        var price = headIn.getDouble("Price_");
        var entityItem = EntityOne.open(this, WareFBBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("请购单 %s - %s 不存在"), tbNo, it)));
        DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"),
                Boolean.TRUE.equals(entityItem.get().getFinal_()));
        entityItem.update(item -> {
            item.setWareSpec_(headIn.getString("WareSpec_"));
            item.setAssetType_(headIn.getInt("AssetType_"));
            item.setDeprecationMethod_(headIn.getInt("DeprecationMethod_"));
            item.setNum_(num);
            item.setPrice_(price);
            // The amount is always quantity times price here, whatever OriAmount_ the input
            // carries; for example, Num_ 3 and Price_ 12.5 store 37.5.
            item.setOriAmount_(num * price);
            item.setRemark_(headIn.getString("Remark_"));
        });
        var totalAmount = 0.0;
        // The total is re-read from the stored lines after the update above. For example, lines of
        // 37.5 and 20 give 57.5.
        for (var line : EntityMany.open(this, WareFBBEntity.class, tbNo))
            totalAmount += line.getOriAmount_();
        var totalAmountFinal = totalAmount;
        var entityH = EntityOne.open(this, WareFBHEntity.class, tbNo);
        // A missing header is skipped rather than reported.
        if (entityH.isPresent())
            entityH.update(item -> item.setTOriAmount_(totalAmountFinal));
        return true;
    }

    /**
     * Passes the number to WorkflowConfig.updateFlowH_B before any status check, then puts the
     * header back to Status_ 0. Effective (1) and voided (-1) headers are refused, so only draft
     * or status 2 headers are reset.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号不允许为空"));
        WorkflowConfig.updateFlowH_B(this, tbNo);
        var entityH = EntityOne.open(this, WareFBHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        if (entityH.get().getStatus_() == 1)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        if (entityH.get().getStatus_() == -1)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已作废，不允许撤销！"), tbNo));
        entityH.update(item -> {
            item.setStatus_(0);
        });
        return true;
    }

    // 撤回
    private void updateStatus0(EntityOne<WareFBHEntity> entityH, EntityMany<WareFBBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        var ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun(Lang.as("您没有资产请购单撤销权限，不允许撤销！"), !ps.isCancel());
        // 判断流程单
        String fbUser = Application.getBean(TranFBWorkFlowUser.class).getValue(this);
        // When a workflow user is configured, the workflow record is updated before the status
        // checks below.
        if (!Utils.isEmpty(fbUser)) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }
        var wareFBH = entityH.get();
        if (wareFBH.getStatus_() == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (wareFBH.getStatus_() == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), wareFBH.getUpdateDate_(), wareFBH.getUpdateUser_()));
        }
        if (existDC(entityB)) {
            throw new DataValidateException(String.format(Lang.as("此单据 %s 中存在已采购的资产，不允许撤销！"), tbNo));
        }
        // The document's year-month goes to checkFinancialColse before anything is changed.
        TAppACLockedSet.checkFinancialColse(this, wareFBH.getTBDate_().getYearMonth());
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        // 更新单身数据
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });
        String tempStr = String.format(Lang.as("%s 撤消了已生效的资产进库单 %s"), getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 判断单身是否已被生效的资产入库单引用
    private boolean existDC(EntityMany<WareFBBEntity> entityB) {
        boolean result = false;
        for (var entity : entityB) {
            boolean isExists = this.getDCNo(entity.getTBNo_(), entity.getIt_());
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    // 固定资产入库单：Final_且FBNo_与FBIt_
    private boolean getDCNo(String fbNo, Integer fbIt) {
        // Only the existence of a matching row matters, so the query is capped at one row.
        return EntityOne.open(this, WareDCBEntity.class, (SqlWhere str) -> {
            str.eq("Final_", true);
            str.eq("FBNo_", fbNo).eq("FBIt_", fbIt);
            str.sqlText().setMaximum(1);
        }).isPresent();
    }

    // 生效
    private void updateStatus1(EntityOne<WareFBHEntity> entityH, EntityMany<WareFBBEntity> entityB, String tbNo)
            throws DataException {
        var ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun(Lang.as("您没有资产请购单生效权限，不允许生效！"), !ps.isFinish());
        var wareFBH = entityH.get();
        // 判断流程单
        String fbUser = Application.getBean(TranFBWorkFlowUser.class).getValue(this);
        if (!Utils.isEmpty(fbUser) && !fbUser.equals(wareFBH.getAppUser_())) {
            String flowClass = TbUtils.getFlowClass(this, TBType.FB);
            var obj = (WorkflowImpl) Application.getBean(this, flowClass);
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(item -> item.setStatus_(2));
                return;
            }
        }
        if (wareFBH.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (Utils.isEmpty(wareFBH.getUserCode_())) {
            throw new DataValidateException(Lang.as("请购人员不允许为空！"));
        }
        TAppACLockedSet.checkFinancialColse(this, wareFBH.getTBDate_().getYearMonth());
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        // 更新单身数据
        if (entityB.isEmpty()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        entityB.updateAll(item -> {
            // Each line gets its code and then its ware_basic row in turn, so a later line with
            // the same class and spec can find that row and reuse its code instead of generating
            // another.
            var wareCode = this.getWareCode(item.getClassCode_(), item.getWareSpec_());
            item.setWareCode_(wareCode);
            item.setFinal_(true);
            this.createWareBasic(item);
        });
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的资产请购单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 获取相应的资产编码
    private String getWareCode(String classCode, String wareSpec) {
        MysqlQuery wareBasic = new MysqlQuery(this);
        wareBasic.add("select * from %s", "ware_basic");
        wareBasic.add("where CorpNo_='%s'", getCorpNo());
        wareBasic.add("and ClassCode_='%s'", safeSql(classCode));
        wareBasic.add("and WareSpec_='%s'", safeSql(wareSpec));
        wareBasic.open();
        if (wareBasic.eof()) {
            return this.createWareCode(classCode);
        } else {
            return wareBasic.getString("WareCode_");
        }
    }

    // 生成资产编码
    private String createWareCode(String classCode) {
        // Called only through update_status, which already holds this lock; the nested lock raises
        // the hold count and the finally lowers it again.
        var lock = WARE_CODE_LOCK;
        try {
            lock.lock();
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select ifnull(Max(RIGHT(WareCode_,3)),0) as MaxWareCode_ from %s ", "ware_basic");
            ds.add("where CorpNo_='%s'", getCorpNo());
            ds.add("and ClassCode_='%s'", safeSql(classCode));
            ds.open();
            String wareCode = classCode
                    + String.format("%03x", Integer.parseInt(ds.getString("MaxWareCode_"), 16) + 1);
            return wareCode.toUpperCase();
        } finally {
            lock.unlock();
        }
    }

    // 生成资产入库(固定资产管理台账ware_basic)
    private void createWareBasic(WareFBBEntity wareFBB) {
        var wareCode = wareFBB.getWareCode_();
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        EntityOne.open(this, WareBasicEntity.class, (SqlWhere str) -> {
            str.eq("WareCode_", wareCode);
        }).orElseInsert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setClassCode_(wareFBB.getClassCode_());
            item.setWareCode_(wareCode);
            item.setWareName_(wareClass.getOrDefault(WareClassEntity::getWareName_, wareFBB.getClassCode_()));
            item.setWareSpec_(wareFBB.getWareSpec_());
            item.setUnit_(wareFBB.getUnit_());
            item.setStock_(0.0);
            item.setUseNum_(0.0);
            item.setVoidNum_(0.0);
        });
    }

    // 作废
    private void updateStatus3(EntityOne<WareFBHEntity> entityH, EntityMany<WareFBBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        var ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun(Lang.as("您没有资产请购单作废权限，不允许作废！"), !ps.isRecycle());
        var wareFBH = entityH.get();
        if (wareFBH.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (wareFBH.getFinal_()) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        entityH.update(item -> {
            item.setStatus_(-1);
        });
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的资产请购单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 转义 SQL 字符串中的反斜杠与单引号
    private static String safeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
