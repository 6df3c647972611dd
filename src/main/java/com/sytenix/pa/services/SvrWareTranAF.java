/*
 * Manages asset receipt documents (TB type AF), whose headers live in ware_afh and whose body rows
 * live in ware_afb. It lists, loads, creates and edits drafts, and it can build receipt rows from
 * confirmed asset purchase orders (ware_dch/ware_dcb), either as candidates for selection or as a
 * whole new receipt. Every status change goes through update_status, which holds a static lock and
 * one transaction and hands off to updateStatus1 (confirm), updateStatus0 (cancel a confirmation)
 * or updateStatus3 (void); each of these first calls openTranDetail to fill the two queries it is
 * given. Confirming adds each row's quantity to the asset stock, the requisition row and the
 * purchase row, creates an asset card and depreciation records, and posts the header total to
 * payables; cancelling reverses those numbers and deletes the cards through existChange. After
 * commit, update_status may queue creation or cancellation of a payable bill.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.CreateShareRecord;
import com.sytenix.pa.entity.WareAFBEntity;
import com.sytenix.pa.entity.WareAFHEntity;
import com.sytenix.pa.entity.WareBasicEntity;
import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareDCBEntity;
import com.sytenix.pa.entity.WareDCHEntity;
import com.sytenix.pa.entity.WareFBBEntity;
import com.sytenix.pa.entity.WareFBHEntity;
import com.sytenix.pa.entity.WareFinish;
import com.sytenix.pa.entity.WareInfoEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.pa.entity.DeprecationMethodEnum;
import site.diteng.common.pa.entity.WareShareDetailEntity;
import site.diteng.common.pa.services.Plugin_SvrWareShareDetailCost;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so instance fields such as
 * userList are not shared between calls; the only state shared across instances is the static
 * ASSET_NO_LOCK.
 */
@Description("资产进库单")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-03-28")
public class SvrWareTranAF extends CustomService {
    @Autowired
    private UserList userList;

    /**
     * Static, so one lock covers every instance in this JVM. update_status holds it for the whole
     * status transaction, and getAssetNo locks it again on the same thread; because the lock is
     * reentrant this nested lock does not block.
     */
    static final ReentrantLock ASSET_NO_LOCK = new ReentrantLock();

    // 单据头信息
    public boolean search() {
        // Builds the header list from optional filters in the input head; CorpNo_ and TB_ = AF are
        // always applied.
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // The range is applied only when TBDate_From is present, and TBDate_To is then read from
        // the same head.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.AF.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        // A Status_ above -2 filters that exact status (-1 void, 0 draft, 1 confirmed). Any lower
        // value, for example -2, selects every header that is not void, meaning drafts and
        // confirmed ones together.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        // SearchText_ is matched across the four listed columns through byLink.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Remark_", "TBNo_", "SalesName_", "UserCode_",},
                    headIn.getString("SearchText_"));
        f.add("select * from %s", "ware_afh");
        f.setOrderText("order by TBDate_,TBNo_");
        f.open();
        var dataOut = this.dataOut().appendDataSet(f.dataSet());

        //取得外部部门、人员资料
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        var supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut.fetch()) {
            // On the header, UserCode_ holds a personnel (PhrEntity) code, not a login code;
            // append and createDCToAF fill it from the person code.
            dataOut.setValue("UserName_",
                    phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));

            var tbDeptCode = dataOut.getString("DeptCode_");
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, tbDeptCode);
            dataOut.setValue("DeptName_", deptName);

            dataOut.setValue("SupName_",
                    supBatch.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
        }
        return true;
    }

    // 新增单据头
    public boolean append() throws WorkingException, ServiceExecuteException, UserNotFindException, DataException {
        // 生成资产进库单号
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AF);

        // With no rows fetched, the open query only supplies the table structure for the single
        // append below.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(0);// 仅用于新增单头
        ds.add("select * from %s", "ware_afh");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.open();
        //新增的资产进库单的部门员工信息
        var userinfo = userList.get(getUserCode()).orElseThrow(()-> new UserNotFindException(getUserCode()));
        //未绑定人员代码时，按手机号查找在职人员
        String hCode = userinfo.getPersonCode_();
        // If the login has no person code, the person is found by the login's mobile among staff
        // with WorkStatus_ 1. A match is also written back to the CSP account as HCode_. With no
        // match, hCode stays empty; the header is still saved, but updateStatus1 later refuses to
        // confirm it because UserCode_ is empty.
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userinfo.getMobile_();
            var phr = EntityOne.open(this, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                //同时修改CSP账号信息表
                DataSet svr2 = CspServer.target(ApiUserInfo.class).modify(this,
                        DataRow.of("HCode_",
                                hCode,
                                "Code_",getUserCode()
                        ).toDataSet());
                if (svr2.isFail()) {
                    // This is thrown before the header is appended, so a failed CSP update leaves
                    // no new header row.
                    throw new WorkingException(svr2.message());
                }
            }
        }
        // A new header starts as a draft: Status_ 0, Final_ false, total 0. Type_ 0 is shown as
        // 杂项费用 by getDetailData.
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("TB_", TBType.AF.name());
        ds.setValue("TBDate_", new FastDate());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("SupCode_", dataIn().head().getString("SupCode_"));
        ds.setValue("DeptCode_", userinfo.getDeptCode_());
        ds.setValue("UserCode_", hCode);
        ds.setValue("Type_", 0);
        ds.setValue("Status_", 0);
        ds.setValue("Final_", false);
        ds.setValue("TOriAmount_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        // Only the new number is returned; the caller loads or edits the document through download
        // or modify.
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 载入 tranH 数据
    public boolean download() throws DataValidateException {
        var headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty TBNo_ stops the call before any query runs.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ware_afh");
        // Unlike modify and getDetailData, this lookup also requires TB_ = AF.
        dsH.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .eq("TB_", TBType.AF.name())
                .build();
        dsH.open();

        // 判断取出后的值
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        headOut.copyValues(dsH.current());

        // 补充供应商名称
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        headOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dsH.getString("SupCode_")));

        //取得当前单据的部门资料
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);

        //取得更新人与建档人名称
        var updateUser = dsH.getString("UpdateUser_");
        headOut.setValue("UpdateName_", userList.getName(updateUser));
        var appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", userList.getName(appUser));

        // 获取人员名称
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));

        // 组织资产进库单身 tranB 数据
        var dsB = EntityMany.open(this, WareAFBEntity.class, tbNo).dataSet().disableStorage().setSort("It_");
        var wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            wareClass.get(dsB.getString("ClassCode_")).ifPresent(item -> {
                dsB.setValue("WareName_", item.getWareName_());
                // The class service life is in years and is shown in months, so a ServiceLife_ of
                // 5 gives TotalDeprecationMonth_ 60.
                dsB.setValue("TotalDeprecationMonth_", item.getServiceLife_() * 12);
            });
            // The numeric AssetType_ code is copied into IsAssetType first, because the next step
            // replaces AssetType_ with its name from TypeSet; reversing the two steps would lose
            // the code.
            dsB.setValue("IsAssetType", dsB.getInt("AssetType_"));
            dsB.setValue("AssetType_", TypeSet.getAssetType().get(dsB.getInt("AssetType_") + ""));
            dsB.setValue("DeprecationMethod_",
                    TypeSet.getDeprecationMethod().get(dsB.getInt("DeprecationMethod_") + ""));
        }
        dataOut.appendDataSet(dsB);
        return true;
    }

    // 修改
    public boolean modify() throws TBNoNotFindException, DataValidateException, WorkingException {
        // Needs the update right on ware.tran.af; otherwise the call returns a failure without
        // opening a transaction.
        if (!SecurityPolice.check(this, "ware.tran.af", "update"))
            return fail(Lang.as("权限不足，您没有资产进库单修改权限"));
        // The header, the body deletions, the inserts and the total are committed together at the
        // end; any exception leaves the block before commit.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            var headIn = dataIn.head();
            // This Final_ comes from the input head; the stored header's status is checked
            // separately below.
            if (headIn.getBoolean("Final_"))
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new WorkingException(Lang.as("单据编号不允许为空！"));
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "ware_afh");
            cdsTranH.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("TBNo_", tbNo)
                    .build();
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);

            // The stored header must not be confirmed (Status_ 1).
            if (cdsTranH.getInt("Status_") == 1)
                throw new WorkingException(Lang.as("已确认的单据不可以进行修改保存！"));

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "ware_afb");
            cdsTranB.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("TBNo_", tbNo)
                    .build();
            cdsTranB.open();

            // TBDate_, DeptCode_, UserCode_ and SupCode_ change only when supplied, but Remark_ is
            // always written, so a caller must send the current remark to keep it.
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("UserCode_")) {
                cdsTranH.setValue("UserCode_", headIn.getString("UserCode_"));
            }
            if (headIn.hasValue("SupCode_")) {
                cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            }
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            //刪除未勾取的明细
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }

            // The size limit is checked after the deletions and before any inserts; 501 input rows
            // abort the save, and nothing is committed.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");

                // An existing It_ is edited in place. A new It_ is appended with the header's
                // CorpNo_, TBNo_ and Final_, and only then are WareCode_, ClassCode_, AssetType_
                // and DeprecationMethod_ set, so this method never changes those fields on a saved
                // row.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");

                    cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                    cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                    cdsTranB.setValue("AssetType_", dataIn.getInt("AssetType_"));
                    cdsTranB.setValue("DeprecationMethod_", dataIn.getInt("DeprecationMethod_"));
                }
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                // Num_, Price_ and OriAmount_ are stored as sent; OriAmount_ is not recomputed
                // from quantity times price.
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                // 采购开立信息
                cdsTranB.setValue("DCNo_", dataIn.getString("DCNo_"));
                cdsTranB.setValue("DCIt_", dataIn.getInt("DCIt_"));
                // A blank InDate_ becomes the current time; a non-blank one must look like
                // yyyy-MM-dd.
                if (Utils.isEmpty(dataIn.getString("InDate_"))) {
                    cdsTranB.setValue("InDate_", new Datetime());
                } else {
                    // The raw input string is checked for the yyyy-MM-dd format and is what gets
                    // stored.
                    if (!dataIn.getString("InDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                        throw new WorkingException(Lang.as("入库日期格式错误，格式必须为yyyy-MM-dd"));
                    }
                    cdsTranB.setValue("InDate_", dataIn.getString("InDate_"));
                }
                cdsTranB.post();
                // The total covers input rows only, because rows deleted above never reach this
                // loop; rows of 100 and 250.5 give TOriAmount_ 350.5.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            // It_ is renumbered to 1..n in dataset order after saving, so rows 1, 3 and 4 (with 2
            // removed) become 1, 2 and 3. The output returns these new numbers, and the next save
            // must use them.
            setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 选取资产采购单到进库单后，定义固定资产和费用类型
     */
    public boolean modifyBodyByTransferWI() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            var headIn = dataIn.head();
            DataValidateException.stopRun(Lang.as("进库单号不允许为空"), !headIn.hasValue("TBNo_"));
            String tbNo = headIn.getString("TBNo_");

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "ware_afb");
            cdsTranB.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("TBNo_", tbNo)
                    .build();
            cdsTranB.open();

            dataIn.first();
            while (dataIn.fetch()) {
                // Input rows name their body row through _it_, which is matched against the stored
                // It_; one unknown value aborts the whole batch before commit.
                int it = dataIn.getInt("_it_");
                DataValidateException.stopRun(String.format(Lang.as("进库单 %s 中不存在单序为 %d 的记录"), tbNo, it),
                        !cdsTranB.locate("It_", it));

                // IsAssetType true makes the row a fixed asset with 平均折旧 depreciation; false makes
                // it an expense with DeprecationMethod_ 0.
                boolean isAssetType = dataIn.getBoolean("IsAssetType");
                cdsTranB.edit();
                cdsTranB.setValue("AssetType_",
                        isAssetType ? AssetTypeEnum.固定资产.getKey() : AssetTypeEnum.费用.getKey());
                if (isAssetType) {
                    cdsTranB.setValue("DeprecationMethod_",
                            DeprecationMethodEnum.平均折旧.getCode());
                } else {
                    cdsTranB.setValue("DeprecationMethod_", 0);
                }
                cdsTranB.post();
            }
            // 提交事务
            tx.commit();
        }
        return true;
    }

    public boolean update_status() throws ParseException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        var headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Status_ selects the target state: -1 void, 0 cancel a confirmation (back to draft), 1
        // confirm.
        int status = headIn.getInt("Status_");
        // The lock is taken before the transaction opens and released only after it closes, so
        // status changes on any receipt in this JVM run one at a time, and asset numbers are read
        // and written under the same lock.
        ASSET_NO_LOCK.lock();
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    // Any other status raises inside the try, so the transaction is not committed
                    // and the finally still releases the lock.
                    throw new WorkingException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        } finally {
            ASSET_NO_LOCK.unlock();
        }
        // The queue work runs after commit and lock release. For a cancel it reads createType,
        // which updateStatus0 put into the output head, and queues a bill cancellation only when
        // the bill was 随单生成.
        if (status == 0) {
            CreateBillEnum createBillEnum = this.dataOut().head().getEnum("createType", CreateBillEnum.class);
            if (createBillEnum == CreateBillEnum.随单生成) {
                SpringBean.get(QueueCancelCP.class).append(this, this.dataOut().head());
            }
        } else if (status == 1) {
            // After a confirm, cdsTranH still holds the confirmed header. If the supplier's
            // expenditure rule is 进货即确认支出, a row with the header's key fields is queued to create
            // the payable bill. A void queues nothing.
            if (RecognitionExpenditure.ExpenditureEnum.进货即确认支出 == FinanceTools2.getSupIncome(this, cdsTranH.getString("SupCode_"))) {
                DataRow row = new DataRow();
                row.copyValues(cdsTranH.current(), "CorpNo_", "TBNo_", "SupCode_", "TBDate_", "TB_");
                SpringBean.get(QueueCreateCP.class).append(this, row);
            }
        }
        return true;
    }

    // 根据TBNo_返回表头表体的内容
    public boolean getDetailData() {
        var headIn = this.dataIn().head();
        var cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "ware_afh");
        cdsTmp.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .build();
        cdsTmp.open();
        // A missing header leaves the output head empty, but the body query below still runs for
        // the same number.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));

            cdsTranH.setValue("SupName_",
                    EntityQuery.findBatch(this, SupInfoEntity.class)
                            .getOrDefault(SupInfoEntity::getShortName_, cdsTmp.getString("SupCode_")));

            cdsTranH.setValue("UserCode_", cdsTmp.getString("UserCode_"));
            // Only Type_ values 0 to 3 get a name; any other value leaves TypeName_ unset.
            switch (cdsTmp.getInt("Type_")) {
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

            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);

            ReportOptions app = new ReportOptions(this);
            cdsTranH.setValue("CorpName_", app.getCorpName());

            var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            // PrintUser_ is the caller's name, and AppUser_ is overwritten with the creator's name
            // in place of the code.
            cdsTranH.setValue("PrintUser_", userList.getName(this.getUserCode()));
            var appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, cdsTmp.getString("UserCode_")));
        }

        // The same query object is cleared and reused for the body. The inner join drops body rows
        // whose ClassCode_ has no ware_class row.
        cdsTmp.clear();
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "ware_afb");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .build();
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }
        return true;
    }


    /**
     * 资产进库单下载可进库的资产采购单
     */
    public boolean selectFromDC() {
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.add("select h.TBDate_,b.*,wc.WareName_ from %s h", "ware_dch");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_dcb");
        f.add("inner join %s wc on wc.CorpNo_=b.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        //采购单是资产类型
        f.byField("h.TB_", TBType.DC.name());
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byField("h.Status_", 1);
        f.byField("b.Finish_", WareFinish.未完成.ordinal());
        f.byParam("(b.Num_-b.AFNum_)>0");
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.TBNo_", "wc.WareName_", "b.WareSpec_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_",
                    headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.open();
        var dataOut = this.dataOut().appendDataSet(f.dataSet());
        //取出进库单已有的明细
        DataSet afH = EntityMany.open(this, WareAFBEntity.class, headIn.getString("AFTBNo_"))
                .dataSet()
                .disableStorage();
        dataOut.first();
        while (dataOut.fetch()) {
            //判断是否在之前明细存在,存在则删除
            if (afH.locate("DCNo_;DCIt_", dataOut.getString("TBNo_"), dataOut.getString("It_"))) {
                dataOut.delete();
                continue;
            }
            //待入库数量通过采购数量与已进库数量相减
            dataOut.setValue("WaitInNum", dataOut.getDouble("Num_") - dataOut.getDouble("AFNum_"));
            //待入库金额
            dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_") - Utils.roundTo(dataOut.getDouble("AFNum_") * dataOut.getDouble("Price_"), -2));
            //最后一笔入库明细
            if (dataOut.getDouble("WaitInNum") == 1) {
                // When exactly one unit is left, that unit's price becomes the whole remaining
                // amount, so it absorbs any rounding remainder. For example, 1000 for 3 units at
                // 333.33 with 2 received leaves 1000 - 666.66 = 333.34, and Price_ becomes 333.34.
                dataOut.setValue("Price_", dataOut.getDouble("OriAmount_"));
            }
        }
        return true;
    }


    /**
     * 采购单明细信息
     */
    public boolean downloadDC() throws DataValidateException {
        var headIn = this.dataIn().head();
        // Both the purchase order number and its row number are required; the single matching
        // purchase row is returned in the output head.
        DataValidateException.stopRun(Lang.as("采购单号不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("采购单序不允许为空"), !headIn.hasValue("It_"));
        String it = headIn.getString("It_");

        // 组织资料
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.* from %s h", "ware_dch");
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_dcb");
        cdsTmp.addWhere()
                .eq("h.CorpNo_", this.getCorpNo())
                .eq("h.TBNo_", tbNo)
                .eq("It_", it)
                .build();
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("采购单记录不存在"), cdsTmp.eof());

        var current = cdsTmp.current();
        //待入库数量通过采购数量与已进库数量相减
        current.setValue("WaitInNum", current.getDouble("Num_") - current.getDouble("AFNum_"));
        //特定客户定制
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            //待入库金额
            current.setValue("OriAmount_", current.getDouble("OriAmount_") - Utils.roundTo(current.getDouble("AFNum_") * current.getDouble("Price_"), -2));
            //最后一笔入库明细
            if (current.getDouble("WaitInNum") == 1) {
                current.setValue("Price_", current.getDouble("OriAmount_"));
            }
        }

        dataOut().head().copyValues(current);
        return true;
    }

    /**
     * 撤销已生效的资产进库单
     */
    private void updateStatus0(MysqlQuery tranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // 判断权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // Needs the cancel right on ware.tran.af.
        DataValidateException.stopRun(Lang.as("您没有资产进库单撤销权限，不允许撤销！"), !ps.isCancel());
        openTranDetail(tranH, cdsTranB, tbNo);

        // 抛转任务执行中，不允许操作
        ToBillTypeEnum billTypeEnum = tranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A receipt whose transfer is still running (抛转中), or that ITransferAcc reports as already
        // sent to payables, cannot be cancelled.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 判断是否已 AP 抛转
        ITransferAcc bean = ITransferAcc.getBean(TBType.AF);
        if (bean != null && bean.isToAccAP(this, tbNo)) {
            throw new WorkingException(Lang.as("此单已抛转至财务不允许撤销！"));
        }

        // 判断状态
        if (tranH.getInt("Status_") == 0)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        if (tranH.getInt("Status_") == -1)
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    tranH.getDatetime("UpdateDate_"), tranH.getString("UpdateUser_")));

        // 准备工作
        String billNo = tranH.getString("BillNo_");
        // Checks the payable bill linked through BillNo_ and returns how it was created, which
        // update_status later uses to decide on queued cancellation. The header date's month must
        // not be financially closed.
        CreateBillEnum createBillEnum = ApBook.verifyCP(this, billNo, tbNo, false, tranH.getString("SupCode_"));
        TAppACLockedSet.checkFinancialColse(this, tranH.getDatetime("TBDate_").getYearMonth());
        // Deletes the asset cards and depreciation data created on confirm, or throws if any card
        // is in use. The deletions run inside the caller's transaction.
        existChange(tbNo);

        // Returns the header to draft, clears the bill link and sets ToBill_ to 待抛转 so the receipt
        // can be transferred again after a later confirm.
        tranH.edit();
        tranH.setValue("Status_", 0);
        tranH.setValue("Final_", false);
        tranH.setValue("BillNo_", "");
        tranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        tranH.setValue("UpdateUser_", this.getUserCode());
        tranH.setValue("UpdateDate_", new Datetime());
        tranH.post();

        // Each row's InDate_ month must also be open. The quantity is negated, so a row with Num_
        // 3 takes 3 off the asset stock, the requisition InNum_ and the purchase AFNum_, and marks
        // the purchase row unfinished.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            TAppACLockedSet.checkFinancialColse(this, cdsTranB.getDatetime("InDate_").getYearMonth());
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            var current = cdsTranB.current();
            double num = -current.getDouble("Num_");
            // 资产基本档中存量
            updateWareStock(current.getString("WareCode_"), num);
            // 请购单统计入库数量，采购单统计入库数量及是否完成
            updateFBInNum(current.getString("DCNo_"), current.getString("DCIt_"), num);
            updateTranDC(current.getString("DCNo_"), current.getString("DCIt_"), num, 0);
        }
        // 应付款更新
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(tranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        APAmountData data = um.add(new APAmountData());
        String supCode = tranH.getString("SupCode_");
        data.setObjCode(supCode);
        data.setDate(tranH.getFastDate("TBDate_"));
        data.setCurrency(new CurrencyRate().DefaultCurrency());
        // Subtracts the header total posted on confirm. The confirm side posts it only when
        // IsInit_ is false and keeps that flag on the header, so an opening receipt takes off 0.
        data.setAddAmount(tranH.getBoolean("IsInit_") ? 0 : tranH.getDouble("TOriAmount_") * -1);
        um.execute();

        // 输出单
        var headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        headOut.setValue("TB_", tranH.getString("TB_"));
        // 撤消后增加日志记录
        String tempStr = String.format(Lang.as("%s 撤消了已生效的资产进库单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Checks each asset card made by this receipt and deletes it. A card that has been issued,
     * scrapped, used in a non-void change document or, for fixed assets, has a posted depreciation
     * row aborts the cancel. Checks and deletions alternate card by card, so earlier deletions are
     * undone only by the surrounding transaction.
     */
    private void existChange(String tbNo) throws WorkingException {
        //验证资产模块卡片是否正在被使用
        var wareInfo = new MysqlQuery(this);
        wareInfo.add("select * from %s", "ware_info");
        wareInfo.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("InTBNo_", tbNo)
                .build();
        wareInfo.open();
        wareInfo.first();
        while (wareInfo.fetch()) {
            if (!Utils.isEmpty(wareInfo.getString("OutTBNo_"))) {
                throw new WorkingException(Lang.as("资产已被领用！"));
            }
            if (!Utils.isEmpty(wareInfo.getString("ScrapTBNo_"))) {
                throw new WorkingException(Lang.as("资产已被报废！"));
            }

            String assetNo = wareInfo.getString("AssetNo_");
            AssetTypeEnum assetType = wareInfo.getEnum("AssetType_", AssetTypeEnum.class);

            // 检查该资产是否存在未作废的变动单
            MysqlQuery dsPZ = new MysqlQuery(this);
            // These change-document tables use snake_case column names. status_ >= 0 counts drafts
            // and confirmed documents but not void ones.
            dsPZ.add("select h.tb_no_ from %s h", "ware_pzh");
            dsPZ.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "ware_pzb");
            dsPZ.addWhere()
                    .eq("h.corp_no_", this.getCorpNo())
                    .gte("h.status_", 0)
                    .eq("b.asset_no_", assetNo)
                    .build();
            dsPZ.setMaximum(1);
            dsPZ.openReadonly();
            if (!dsPZ.eof()) {
                String tbNoPZ = dsPZ.getString("tb_no_");
                // The error message embeds a link to the blocking change document's edit page.
                String urlPZ = new UrlRecord()
                        .setSite("FrmWareTranPZ.modify")
                        .putParam("tbNo", tbNoPZ)
                        .getUrl();
                throw new WorkingException(String.format(
                        Lang.as("资产编号： %s 存在变动单：%s 不允许撤销！"),
                        assetNo,
                        String.format("<a href=\"%s\">%s</a>", urlPZ, tbNoPZ)
                ));
            }

            if (assetType == AssetTypeEnum.固定资产) {
                //验证资产模块是否生成折旧凭证
                //1 获取totalId
                //2 通过totalid和assetNo去ware_share_detail表去取trans状态判断
                var total = new MysqlQuery(this);
                // The depreciation total row for the asset supplies UID_, which keys its detail
                // rows through Stuid_.
                total.add("select * from %s", "ware_share_total");
                total.addWhere().eq("CorpNo_", this.getCorpNo())
                        .eq("AssetNo_", assetNo)
                        .build();
                total.open();
                String uid = total.getString("UID_");

                var detail = new MysqlQuery(this);
                detail.add("select * from %s", "ware_share_detail");
                detail.addWhere()
                        .eq("CorpNo_", this.getCorpNo())
                        .eq("AssetNo_", assetNo)
                        .eq("Stuid_", uid)
                        .build();
                detail.open();
                detail.first();
                // Detail UIDs are collected before the rows are deleted, so the cost plugin can
                // remove its own records for them afterwards.
                List<String> uids = detail.records().stream()
                        .map(item -> item.getString("UID_"))
                        .collect(Collectors.toList());
                // A detail with Trans_ 1, meaning already turned into a voucher, aborts the
                // cancel; updateStatus1 sets this flag on months before an explicit CheckDate_.
                while (detail.fetch()) {
                    if (detail.getInt("Trans_") == 1) {
                        throw new WorkingException(Lang.as("资产已生成凭证，不可撤销！"));
                    }
                    detail.delete();
                }

                total.delete();

                var pluginsOne = PluginFactory.getPlugin(uid, Plugin_SvrWareShareDetailCost.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().delete(this, uids);
                }

            }
            //删除资产卡片的变动日志
            var logs = new MysqlQuery(this);
            logs.add("select * from %s", "ware_info_logs");
            logs.addWhere().eq("CorpNo_", this.getCorpNo())
                    .eq("AssetNo_", assetNo)
                    .build();
            logs.open();
            logs.first();
            while (logs.fetch()) {
                logs.delete();
            }
            //删除资产卡片信息
            wareInfo.delete();
        }
    }

    private void updateTranDC(String dcNo, String dcIt, double num, int status)
            throws DataQueryException, DataValidateException {
        // A row with no purchase order number or row number leaves purchase data unchanged.
        if (Utils.isEmpty(dcNo)) {
            //没有采购单号时不处理
            return;
        }
        if (Utils.isEmpty(dcIt)) {
            return;
        }
        // Only confirmed purchase rows qualify; the error names the action as 生效 or 撤销 from
        // status.
        var entity = EntityOne.open(this, WareDCBEntity.class, where -> {
            where.eq("TBNo_", dcNo).eq("It_", dcIt)
                    .eq("Final_", true);
        }).isEmptyThrow(() -> {
            return new DataQueryException(String.format(Lang.as("没有找到符合条件的采购单 %s—%s %s失败"), dcNo, dcIt,
                    (status == 1 ? Lang.as("生效") : Lang.as("撤销"))));
        });
        var item = entity.get();
        double afNum = item.getAFNum_();
        double dcNum = item.getNum_();
        // On confirm, num is added to AFNum_ and may not exceed Num_. Ordered 10 with 7 received,
        // receiving 3 gives 10 and marks the row finished; receiving 4 gives 11 and aborts.
        if (status == 1) {
            afNum += num;
            item.setAFNum_(afNum);
            DataValidateException.stopRun(Lang.as("入库数量不允许大于采购数量！"), afNum > dcNum);
            // 如果数量相等
            if (afNum == dcNum) {
                item.setFinish_(WareFinish.已完成.ordinal());
            }
        } else if (status == 0) {
            item.setAFNum_(afNum + num);
            item.setFinish_(WareFinish.未完成.ordinal());
        }
        item.post();
    }

    private void updateStatus1(MysqlQuery tranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        var headIn = this.dataIn().head();
        // CheckDate_ defaults to today; it limits the depreciation back-fill below and is stored
        // on each asset card.
        var hasCheckDate = headIn.hasValue("CheckDate_");
        var checkDate = hasCheckDate ? headIn.getFastDate("CheckDate_") : new FastDate();
        // 判断权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // Needs the finish right on ware.tran.af.
        DataValidateException.stopRun(Lang.as("您没有资产进库单生效权限，不允许生效！"), !ps.isFinish());
        openTranDetail(tranH, cdsTranB, tbNo);
        // 抛转任务执行中，不允许操作
        ToBillTypeEnum billTypeEnum = tranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);

        if (tranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (tranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        // The header must have a person code and a supplier, and its date's month must be open.
        if ("".equals(tranH.getString("UserCode_")))
            throw new DataValidateException(Lang.as("进库人员不允许为空！"));
        if (Utils.isEmpty(tranH.getString("SupCode_")))
            throw new DataValidateException((Lang.as("供应商代码不允许为空！")));
        TAppACLockedSet.checkFinancialColse(this, tranH.getDatetime("TBDate_").getYearMonth());

        // The header is marked confirmed before the empty-body check; that exception rolls the
        // edit back with the transaction.
        tranH.edit();
        tranH.setValue("Status_", 1);
        tranH.setValue("Final_", true);
        // IsInit_ is kept on the header so that updateStatus0 can tell whether payables were
        // posted.
        tranH.setValue("IsInit_", headIn.getBoolean("IsInit_"));
        tranH.setValue("UpdateUser_", this.getUserCode());
        tranH.setValue("UpdateDate_", new Datetime());
        tranH.post();

        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        // 设置资料参数
        double originalDeprecationAmount = headIn.getDouble("OriginalDeprecationAmount_");
        //上传的预计净残值，初始化时使用
        double initNetSalvage = headIn.getDouble("NetSalvage_");
        //是否为初始化
        boolean isInit = headIn.getBoolean("IsInit_");
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // A blank InDate_ is filled with the current time before the month check reads it.
            if (Utils.isEmpty(cdsTranB.getString("InDate_"))) {
                cdsTranB.edit();
                cdsTranB.setValue("InDate_", new Datetime());
                cdsTranB.post();
            }
            // 判断该年月入账是否审核，有就提示不允许确认；
            var current = cdsTranB.current();
            var inDate = current.getDatetime("InDate_");
            // Initialization receipts skip the closed-month check on each row's InDate_.
            if (!isInit) {
                TAppACLockedSet.checkFinancialColse(this, inDate.getYearMonth());
            }
            var startShare = inDate.getYearMonth();

            cdsTranB.edit();
            // An InDate_ in a later month than the current one is replaced by the current time,
            // and depreciation starts from the current month.
            if (startShare.compareTo(new Datetime().getYearMonth()) > 0) {
                inDate = new Datetime();
                cdsTranB.setValue("InDate_", inDate);
            }
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            var num = current.getDouble("Num_");
            startShare = inDate.getYearMonth();

            // 资产基本档中存量
            updateWareStock(current.getString("WareCode_"), num);
            // 请购单统计入库数量，返回请购单的部门信息
            String deptCode = updateFBInNum(current.getString("DCNo_"), current.getString("DCIt_"), num);
            // 于采购单明细中在累计入库数量
            updateTranDC(current.getString("DCNo_"), current.getString("DCIt_"), num, 1);

            // Creates one asset card for the row. The returned list holds an asset number only for
            // fixed assets, so expense rows get no depreciation records.
            List<String> assetList = appendToWareInfo(current, deptCode, inDate, originalDeprecationAmount, checkDate, initNetSalvage, isInit);

            // 添加折旧数据
            new CreateShareRecord(this, assetList).run();

            // If depreciation starts before the check month, updateShareDetail runs once per month
            // from the start month up to but not including the check month, for each asset. A
            // start three months earlier gives three calls.
            if (startShare.compareTo(checkDate.getYearMonth()) < 0) {
                // 补上每一个月的数据
                var obj = Application.getBean(this, SvrShareDetailFinish.class);
                for (var assetNo : assetList) {
                    var begin = startShare;
                    for (; begin.compareTo(checkDate.getYearMonth()) < 0; ) {
                        obj.dataIn().head().setValue("YM_", begin);
                        obj.dataIn().head().setValue("AssetNo_", assetNo);
                        obj.updateShareDetail();
                        begin = new Datetime(begin).inc(Datetime.DateType.Month, 1).getYearMonth();
                    }
                }
                // 检查日期之前的折旧明细标记为已抛转
                if (hasCheckDate) {
                    var sds = EntityMany.open(this, WareShareDetailEntity.class, where -> {
                        where.in("AssetNo_", assetList);
                        where.lt("YearMonth_", checkDate.getYearMonth());
                    });
                    sds.updateAll(item -> {
                        item.setTrans_(true);
                    });
                }
            }
        }

        // Payables are raised by the header total only for non-initialization receipts, which
        // matches the zero that updateStatus0 subtracts for them.
        if (!isInit) {
            // 应付款更新
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(tranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            String supCode = tranH.getString("SupCode_");
            data.setObjCode(supCode);
            data.setDate(tranH.getFastDate("TBDate_"));
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            data.setAddAmount(tranH.getDouble("TOriAmount_"));
            um.execute();
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的资产进库单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Follows the confirmed purchase row to its requisition row through FBNo_/FBIt_ and adds num
     * to that row's InNum_. It then returns the DeptCode_ of the requisition header, which must
     * have Status_ 1. Any missing link throws, and unlike updateTranDC an empty DCNo_ is not
     * skipped.
     */
    private String updateFBInNum(String dcNo, String dcIt, double num) throws DataQueryException {
        var wareDCBEntity = EntityOne.open(this, WareDCBEntity.class, where -> {
                    where.eq("TBNo_", dcNo).eq("It_", dcIt)
                            .eq("Final_", true);
                })
                .isEmptyThrow(() -> new DataQueryException(
                        String.format(Lang.as("资产采购单明细： %s - %s 未确认！"), dcNo, dcIt)
                )).get();
        String fbNo = wareDCBEntity.getFBNo_();
        int fbIt = wareDCBEntity.getFBIt_();
        EntityOne.open(this, WareFBBEntity.class, where ->
                        where.eq("TBNo_", fbNo).eq("It_", fbIt)
                                .eq("Final_", true)
                ).isEmptyThrow(() ->
                        new DataQueryException(String.format(Lang.as("资产请购单明细： %s - %s 未确认！"), fbNo, fbIt)))
                .update(item ->
                        item.setInNum_(item.getInNum_() + num)
                );
        return EntityOne.open(this, WareFBHEntity.class, where ->
                        where.eq("TBNo_", fbNo)
                                .eq("Status_", 1)
                ).isEmptyThrow(() ->
                        new DataQueryException(String.format(Lang.as("资产请购单： %s 未生效！"), fbNo)))
                .get().getDeptCode_();
    }

    private List<String> appendToWareInfo(DataRow record, String deptCode, Datetime inDate,
                                          double OriginalDeprecationAmount, FastDate checkDate, double InitNetSalvage, boolean isInit) throws DataValidateException {
        String wareCode = record.getString("WareCode_");
        int assetType = record.getInt("AssetType_");
        double price = record.getDouble("Price_");

        // The list gets at most one asset number, and only when the row is a fixed asset.
        List<String> assetList = new ArrayList<>();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ware_info");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("WareCode_", wareCode)
                .build();
        // One existing row of the same ware code is opened only to obtain a dataset to append to;
        // its contents are not used.
        ds.setMaximum(1);
        ds.open();

        // Each body row becomes a single card, whatever its Num_; the card number comes from
        // getAssetNo.
        String assetNo = getAssetNo(wareCode);
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("ClassCode_", record.getString("ClassCode_"));
        ds.setValue("WareCode_", wareCode);
        ds.setValue("WareSpec_", record.getString("WareSpec_"));
        ds.setValue("AssetType_", assetType);
        ds.setValue("AssetNo_", assetNo);
        ds.setValue("Unit_", record.getString("Unit_"));
        ds.setValue("DeptCode_", deptCode);
        ds.setValue("CustodyDeptCode_", deptCode);
        ds.setValue("UserCode_", this.getUserCode());
        ds.setValue("Price_", price);
        ds.setValue("Num_", record.getInt("Num_"));
        ds.setValue("UseStatus_", AssetStatus.可领用.ordinal());
        ds.setValue("Remark_", record.getString("Remark_"));
        ds.setValue("InTBNo_", record.getString("TBNo_"));
        ds.setValue("InTBIt_", record.getString("It_"));

        ds.setValue("AccessEquip_", record.getString("AccessEquip_"));
        ds.setValue("Verify_", record.getString("Verify_"));
        ds.setValue("DocumentStaff_", record.getString("DocumentStaff_"));
        ds.setValue("Supplier_", record.getString("Supplier_"));
        ds.setValue("ProducerArea_", record.getString("ProducerArea_"));
        ds.setValue("Producer_", record.getString("Producer_"));
        ds.setValue("Rate_", record.getDouble("Rate_"));
        ds.setValue("Location_", record.getString("Location_"));
        ds.setValue("EconomicUse_", record.getString("EconomicUse_"));
        ds.setValue("WorkUnit_", record.getString("WorkUnit_"));
        // The check date is stored both as CheckDate_ and as ChangeDate_.
        ds.setValue("CheckDate_", checkDate);
        ds.setValue("ChangeDate_", checkDate);

        ds.setValue("InDate_", inDate);
        // 资产原值
        ds.setValue("OriginalValue_", record.getDouble("OriAmount_"));

        if (assetType == AssetTypeEnum.固定资产.getKey()) {
            double originalValue = ds.getDouble("OriginalValue_");

            DataValidateException.stopRun(Lang.as("固定资产预计净残值率未设置"), !record.hasValue("SalvageValuePercent_"));
            DataValidateException.stopRun(Lang.as("固定资产折旧方法未设置"), !record.hasValue("DeprecationMethod_"));
            // SalvageValuePercent_ from ware_class is a fraction of the original value, so 0.05 on
            // 10000 gives a net salvage value of 500. A fraction of 1.2 gives 12000, which exceeds
            // the original value and aborts.
            double netSalvage = Utils.roundTo(record.getDouble("SalvageValuePercent_") * originalValue, -4);

            // 预计净残值不得大于固定资产原值
            DataValidateException.stopRun(Lang.as("预计净残值不得大于固定资产原值"), netSalvage > originalValue);
            // 预计净残值不得小于0
            DataValidateException.stopRun(Lang.as("预计净残值不得小于0"), netSalvage < 0);

            // TotalDeprecationMonth_ takes the class ServiceLife_ value as it stands.
            int totalDeprecationMonth = record.getInt("ServiceLife_");
            ds.setValue("DeprecationMethod_", record.getInt("DeprecationMethod_"));
            ds.setValue("NetSalvage_", netSalvage);
            //初始化的资产使用上传的预计净残值
            if (isInit) {
                // For initialization receipts, the net salvage uploaded in the head replaces the
                // computed value after the range checks.
                ds.setValue("NetSalvage_", InitNetSalvage);
            }
            ds.setValue("TotalDeprecationMonth_", totalDeprecationMonth);
            ds.setValue("OriginalDeprecationAmount_", OriginalDeprecationAmount);
            // A new fixed asset starts with no months or amount depreciated, and SalvageValue_
            // equals its original value.
            ds.setValue("DeprecationMonth_", 0);
            ds.setValue("DeprecationAmount_", 0);
            ds.setValue("SalvageValue_", originalValue);
            ds.setValue("IncMethod_", WareInfoEntity.IncMethod.直接购入.title());
            assetList.add(assetNo);
        }
        ds.post();

        // 加入资产卡片的日志记录
        String tbNo = record.getString("TBNo_");
        int it = record.getInt("It_");
        // Each card gets a 生效 log row pointing back to this receipt's number and row.
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(this.getUserCode())
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.AF.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark(Lang.as("进库单生效转固定资料档"))
                .save();
        return assetList;
    }

    private String getAssetNo(String wareCode) {
        ReentrantLock lock = ASSET_NO_LOCK;
        try {
            lock.lock();
            // 获取流水号
            var classInfo = new MysqlQuery(this);
            // Takes the highest value of the last five characters of AssetNo_ for this ware code
            // and adds 1 with zero padding. Code AB01 with 00007 as the highest gives AB0100008;
            // with no cards, the result is 00001.
            classInfo.add("select ifnull(Max(RIGHT(AssetNo_,5)),0) as MaxAssetNo_ from %s", "ware_info");
            classInfo.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("WareCode_", wareCode)
                    .build();
            classInfo.open();
            String assetNo = wareCode + String.format("%05d", classInfo.getInt("MaxAssetNo_") + 1);
            // The whole number, ware code prefix included, is upper-cased.
            return assetNo.toUpperCase();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 资产存量基本信息变更
     */
    private void updateWareStock(String wareCode, double num) throws DataQueryException {
        // Adds num to the stock of the ware code's base record (negative on cancel); a missing
        // base record aborts.
        EntityOne.open(this, WareBasicEntity.class, wh -> {
            wh.eq("WareCode_", wareCode);
        })
                .isEmptyThrow(() -> new DataQueryException(Lang.as("资产基本档不存在")))
                .update(item -> {
                    item.setStock_(item.getStock_() + num);
                });
    }

    private void updateStatus3(MysqlQuery tranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException,
            SupNotFindException, ServiceExecuteException {
        // 判断是否有资产进库单作废授权
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // Needs the recycle right on ware.tran.af.
        DataValidateException.stopRun(Lang.as("您没有资产进库单作废权限，不允许作废！"), !ps.isRecycle());

        // 获取单据信息
        openTranDetail(tranH, cdsTranB, tbNo);

        ToBillTypeEnum billTypeEnum = tranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);

        if (tranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        // Only drafts can be voided; a confirmed receipt must be cancelled first. Voiding touches
        // no stock, purchase or payable data.
        if (tranH.getBoolean("Final_"))
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));

        // 作废
        tranH.edit();
        tranH.setValue("Status_", -1);
        tranH.setValue("UpdateUser_", this.getUserCode());
        tranH.setValue("UpdateDate_", new Datetime());
        tranH.post();

        // 记录员工操作日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的资产进库单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 根据TBNo_打开对应单据和单身
    private void openTranDetail(MysqlQuery tranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        // Both queries are cleared first so that callers can pass in fresh or reused objects.
        tranH.clear();
        tranH.add("select * from %s", "ware_afh");
        tranH.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .build();
        tranH.open();
        if (tranH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号 %s"), tbNo));
        }

        cdsTranB.clear();
        // Body rows are left-joined to ware_class, adding the class attributes such as
        // ServiceLife_ and SalvageValuePercent_ that appendToWareInfo reads from each row.
        cdsTranB.add("select b.*,wc.Unit_,wc.ServiceLife_,wc.SalvageValuePercent_,wc.AccessEquip_,wc.Verify_,wc.DocumentStaff_,");
        cdsTranB.add("wc.Supplier_,wc.ProducerArea_,wc.Producer_,wc.Rate_,wc.Location_,wc.EconomicUse_,wc.WorkUnit_");
        cdsTranB.add("from %s b", "ware_afb");
        cdsTranB.add("left join %s as wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        cdsTranB.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .build();
        cdsTranB.open();
    }

    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // recNo is the 1-based position in the dataset, so the rows are numbered 1..n in their
            // current order.
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Builds a complete draft receipt from selected rows of one purchase order within one
     * transaction and returns its number.
     */
    public boolean createDCToAF() throws WorkingException, ServiceExecuteException, UserNotFindException {
        //选中采购单后直接生成资产进库单
        DataRow headIn = dataIn().head();
        if (!headIn.hasValue("TBNo_")) {
            throw new WorkingException(Lang.as("采购单号不允许为空！"));
        }
        if (!headIn.hasValue("Its_")) {
            throw new WorkingException(Lang.as("采购单序不允许为空！"));
        }
        try (Transaction tx = new Transaction(this)) {
            String afTbNo = BuildTBNo.CreateOfTB(this, TBType.AF);

            //新增的资产进库单的部门员工信息
            var userinfo = userList.get(getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()));
            //未绑定人员代码时，按手机号查找在职人员；已绑定时取人员的部门
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();
            // Unlike append, the mobile fallback here does not update the CSP account. When a
            // person code is already bound, the department comes from that person's record rather
            // than from the login.
            if (Utils.isEmpty(hCode)) {
                String myUserMobile = userinfo.getMobile_();
                var phr = EntityOne.open(this, PhrEntity.class, where -> {
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_", 1);
                    where.sqlText().setMaximum(1);
                });
                if (phr.isPresent()) {
                    hCode = phr.get().getCode_();
                }
            } else {
                var phr = EntityOne.open(this, PhrEntity.class, hCode);
                if (phr.isPresent()) {
                    deptCode = phr.get().getDeptCode_();
                }
            }
            // Final copies are needed because the insert lambda below captures them.
            String hCodeFinal = hCode;
            String deptCodeFinal = deptCode;

            String dcTBNo = headIn.getString("TBNo_");
            var wareDCHEntity = EntityOne.open(this, WareDCHEntity.class, dcTBNo).isEmptyThrow(() ->
                    new WorkingException(String.format(Lang.as("找不到资产采购单： %s ！"), dcTBNo))
            ).get();
            // The newly generated number must not already exist. The header is inserted with draft
            // defaults and a zero total, and the total is set after the rows are built.
            WareAFHEntity entityH = EntityOne.open(this, WareAFHEntity.class, afTbNo).isPresentThrow(() ->
                            new WorkingException(String.format(Lang.as("重复的资产进库单： %s "), afTbNo))
                    ).orElseInsert(item -> {
                        item.setTB_(TBType.AF.name());
                        item.setTBDate_(new FastDate());
                        item.setTBNo_(afTbNo);
                        item.setSupCode_(wareDCHEntity.getSupCode_());
                        item.setDeptCode_(deptCodeFinal);
                        item.setUserCode_(hCodeFinal);
                        item.setType_(0);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTOriAmount_(0.0);
                    }
            );
            // Its_ is a comma-separated list of purchase row numbers, so "1,3" selects rows 1 and
            // 3.
            List<String> list = Arrays.asList(headIn.getString("Its_").split(","));
            if (Utils.isEmpty(list)) {
                throw new WorkingException(Lang.as("采购单序不允许为空！"));
            }

            // Only confirmed rows are read; if none of the listed rows qualify, the call aborts.
            DataSet dc = EntityMany.open(this, WareDCBEntity.class, where -> {
                        where.eq("TBNo_", dcTBNo);
                        where.in("It_", list);
                        where.eq("Final_", true);
                    })
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("找不到资产采购单: %s ！"), dcTBNo)))
                    .dataSet().disableStorage();
            // The new receipt must have no body rows yet.
            EntityMany<WareAFBEntity> entityB = EntityMany.open(this, WareAFBEntity.class, afTbNo).isPresentThrow(
                    () -> new WorkingException(String.format(Lang.as("资产进库单： %s 单身已存在明细！"), afTbNo))
            );

            ArrayList<WareAFBEntity> afList = new ArrayList<>();

            double amount = 0;
            dc.first();
            while (dc.fetch()) {
                // A fully received purchase row aborts the whole build, including the header
                // insert, because nothing is committed.
                if (dc.getDouble("Num_") <= dc.getDouble("AFNum_")) {
                    throw new WorkingException(String.format(Lang.as("资产采购单： %s - %s 进库数量大于或等于采购数量！"),
                            dcTBNo, dc.getInt("It_")));
                }

                var entity = new WareAFBEntity();
                entity.setTBNo_(afTbNo);
                // Receipt It_ values are 1..n in the order the purchase rows were read, while
                // DCIt_ keeps the original purchase row number.
                entity.setIt_(dc.recNo());
                entity.setClassCode_(dc.getString("ClassCode_"));
                entity.setWareCode_(dc.getString("WareCode_"));
                entity.setWareSpec_(dc.getString("WareSpec_"));
                entity.setUnit_(dc.getString("Unit_"));
                entity.setAssetType_(dc.getInt("AssetType_"));
                entity.setDeprecationMethod_(dc.getInt("DeprecationMethod_"));
                // The quantity is what remains to receive: Num_ 10 with AFNum_ 4 gives 6, and at
                // Price_ 50 the default amount is 300.
                entity.setNum_(dc.getDouble("Num_") - dc.getDouble("AFNum_"));
                entity.setPrice_(dc.getDouble("Price_"));
                entity.setOriAmount_(entity.getNum_() * entity.getPrice_());
                //特定客户定制
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    //待入库金额
                    entity.setOriAmount_(Utils.roundTo(dc.getDouble("OriAmount_") - dc.getDouble("AFNum_") * entity.getPrice_(), -2));
                } else {
                    entity.setOriAmount_(entity.getNum_() * entity.getPrice_());
                }
                entity.setRemark_(dc.getString("Remark_"));
                // 采购开立信息
                entity.setDCNo_(dc.getString("TBNo_"));
                entity.setDCIt_(dc.getInt("It_"));
                entity.setInDate_(new Datetime());
                afList.add(entity);

                amount += entity.getOriAmount_();
            }
            // All rows are inserted together, and the header total becomes the sum of their
            // amounts.
            entityB.insert(afList);
            entityH.setTOriAmount_(amount);
            entityH.post();
            this.dataOut().head().setValue("TBNo_", afTbNo);
            tx.commit();
        }
        return true;
    }
}
