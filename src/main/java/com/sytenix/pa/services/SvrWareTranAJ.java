/*
 * Handles asset return slips, each a header row in ware_ajh with detail lines in ware_ajb, keyed
 * by corp number and slip number. append creates an empty draft header, and modify rewrites the
 * header and replaces its line set inside one transaction, then renumbers the lines. download and
 * getReportData read a slip back and fill in department, person and class names from batch caches.
 * update_status either voids a draft or confirms it; confirming marks the header and lines final
 * and calls increaseStock for each line to return stock, reset the asset record, move later
 * cost-share rows and link the original issue line to this slip. selectFromBD lists lines of
 * confirmed issue slips that are still unreturned, as candidates for a new return slip.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareAJBEntity;
import com.sytenix.pa.entity.WareAjhEntity;
import com.sytenix.pa.entity.WareBasicEntity;
import com.sytenix.pa.entity.WareBdbEntity;
import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareInfoEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pa.entity.WareShareDetailEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance on each lookup instead of sharing one
 * singleton.
 */
@Description("资产还库单")
@Component
@Scope("prototype")
public class SvrWareTranAJ extends CustomService {
    /**
     * Resolves the caller's user record in append and turns stored user codes into display names
     * when slips are read.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the corp short name printed by getReportData.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Lists return slip headers of the caller's corp with TB_ fixed to AJ; every other filter
     * applies only when its input field has a value.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // The range is applied only when TBDate_From is given; TBDate_To is then read as the upper
        // bound.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.AJ.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 filters exactly, so 0 lists only drafts; -2 or lower lists every
            // slip that is not voided through Status_>-1.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("OldDeptCode_")) {
            f.byField("OldDeptCode_", headIn.getString("OldDeptCode_"));
        }
        if (headIn.hasValue("GoalDeptCode_")) {
            f.byField("GoalDeptCode_", headIn.getString("GoalDeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // One search text is matched against remark, sales name and user code together.
            f.byLink(new String[]{"Remark_", "SalesName_", "UserCode_"}, headIn.getString("SearchText_"));
        }

        // The conditions registered above are combined with this base select when the query opens.
        f.add("select * from %s", new Object[]{"ware_ajh"});
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // The caches are created once and reused for every row, so each code's name is fetched
        // through the cache rather than with a query per row.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // UserCode_ on these headers holds a person code (append stores the person code there), so
        // the name comes from the person cache and not from userList.
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("OldDeptCode_"));
            dataOut.setValue("OldDeptName_", deptName);

            String goalDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("GoalDeptCode_"));
            dataOut.setValue("GoalDeptName_", goalDeptName);
        }
        return true;
    }

    /**
     * Creates a draft header under a newly generated AJ number and returns that number in the
     * output head.
     */
    public boolean append() throws WorkingException, ServiceExecuteException, UserNotFindException, DataException {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AJ);

        // An unknown caller aborts before anything is written, although the slip number has
        // already been generated.
        UserInfoEntity userinfo = userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        String hCode = userinfo.getPersonCode_();
        // With no linked person code, the first active employee (WorkStatus_ 1) sharing the user's
        // mobile is bound through the CSP user API; if none matches, hCode stays empty and the
        // slip is still created, but updateStatus1 will later refuse to confirm it.
        if (Utils.isEmpty(hCode)) {
            //没有关联员工档案, 重新绑定
            String myUserMobile = userinfo.getMobile_();
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, (SqlWhere where) -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                // 关联员工档案
                ApiUserInfo svr = CspServer.target(ApiUserInfo.class);
                DataSet svr2 = svr.modify(this, DataRow.of("HCode_", hCode, "Code_", this.getUserCode()).toDataSet());
                // A failed binding throws, so no header is created for a user whose link could not
                // be saved.
                if (svr2.isFail()) {
                    throw new DataQueryException(svr2.message());
                }
            }
        }
        // Copied into an effectively final local so the insert lambda below can use it.
        String localHcode = hCode;
        // The department of this user record becomes the slip's original department.
        UserInfoEntity userRecord = userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        // The insert runs only when no header with this number exists; a new slip starts as draft
        // Status_ 0, not final, dated today, with a zero total and the goal department taken from
        // the input DeptCode_.
        EntityOne.open(this, WareAjhEntity.class, tbNo).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(TBType.AJ.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setType_(0);
            item.setStatus_(0);
            item.setOldDeptCode_(userRecord.getDeptCode_());
            item.setGoalDeptCode_(this.dataIn().head().getString("DeptCode_"));
            item.setUserCode_(localHcode);
            item.setFinal_(false);
            item.setTOriAmount_(0.0);
        });

        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Returns one slip: the header with names added in the output head and its detail lines,
     * sorted by It_, as the output data set.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        final String tbNo = headIn.getString("TBNo_");
        // stopRun throws when its condition is true, so an empty slip number is rejected before
        // any query runs.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        //读取还库单主档
        MysqlQuery dsH = new MysqlQuery(this);
        // The number is passed through Utils.safeString before it is formatted into the SQL text.
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajh", this.getCorpNo(), Utils.safeString(tbNo));
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        DataRow headOut = this.dataOut().head();
        // The stored header is copied first, so the name fields set below are added alongside the
        // raw codes.
        headOut.copyValues(dsH.current());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        //更新者
        String updateUser = dsH.getString("UpdateUser_");
        // Update and approval users are user codes and resolve through userList, unlike UserCode_,
        // which resolves through the person cache.
        headOut.setValue("UpdateName_", userList.getName(updateUser));
        //审核者
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", userList.getName(appUser));
        //原部门
        String oldDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("OldDeptCode_"));
        headOut.setValue("OldDeptName_", oldDeptName);
        //接管部门
        String goalDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("GoalDeptCode_"));
        headOut.setValue("GoalDeptName_", goalDeptName);
        //接管人
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));

        //读取还库单明细表
        DataSet dsB = EntityMany.open(this, WareAJBEntity.class, tbNo).dataSet().disableStorage().setSort("It_");

        // Each line's WareName_ is looked up by its ClassCode_, so it shows the class name, not a
        // name tied to WareCode_.
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        this.dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Saves header edits and the full line set of a draft slip; the input data set is treated as
     * the complete list of lines.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataValidateException {
        // A missing update right returns a failed result instead of throwing.
        if (!SecurityPolice.check(this, "ware.tran.aj", "update")) {
            return this.fail(Lang.as("权限不足，您没有资产还库单修改权限"));
        }
        // Header and line writes below are committed together only when tx.commit is reached at
        // the end.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // The input Final_ flag and the stored Status_ 1 both block saving, so confirmed slips
            // cannot be edited through this method.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            }

            WareAjhEntity cdsTranH = EntityOne.open(this, WareAjhEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
            if (cdsTranH.getStatus_() == 1) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }

            // Date, departments and person are overwritten only when present, but Remark_ is
            // always written, so an empty input remark replaces the stored one.
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("OldDeptCode_")) {
                cdsTranH.setOldDeptCode_(headIn.getString("OldDeptCode_"));
            }
            if (headIn.hasValue("GoalDeptCode_")) {
                cdsTranH.setGoalDeptCode_(headIn.getString("GoalDeptCode_"));
            }
            if (headIn.hasValue("UserCode_")) {
                cdsTranH.setUserCode_(headIn.getString("UserCode_"));
            }
            cdsTranH.setRemark_(headIn.getString("Remark_"));
            // The header is posted before the lines so that new lines copy its corp, number and
            // Final_ values.
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajb", this.getCorpNo(), Utils.safeString(tbNo));
            cdsTranB.open();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!this.dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            // The 500-line limit is checked after the deletions but before commit, so an oversized
            // input saves nothing.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);
            double totalAmount = 0;
            this.dataIn().first();
            // Each input line updates the stored line with the same It_ or is appended as a new
            // line.
            while (this.dataIn().fetch()) {
                int it = this.dataIn().getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", cdsTranH.getCorpNo_());
                    cdsTranB.setValue("TBNo_", cdsTranH.getTBNo_());
                    cdsTranB.setValue("Final_", cdsTranH.getFinal_());
                }
                cdsTranB.setValue("ClassCode_", this.dataIn().getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", this.dataIn().getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", this.dataIn().getString("WareSpec_"));
                cdsTranB.setValue("AssetNo_", this.dataIn().getString("AssetNo_"));
                cdsTranB.setValue("Unit_", this.dataIn().getString("Unit_"));
                cdsTranB.setValue("Remark_", this.dataIn().getString("Remark_"));
                cdsTranB.setValue("Num_", this.dataIn().getDouble("Num_"));
                cdsTranB.setValue("Price_", this.dataIn().getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", this.dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("BDNo_", this.dataIn().getString("BDNo_"));
                cdsTranB.setValue("BDIt_", this.dataIn().getString("BDIt_"));
                cdsTranB.post();
                // The total sums the posted OriAmount_ values as sent by the client, not Num_
                // times Price_; for example, lines of 100 and 50.5 give a header total of 150.5.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            cdsTranH.setTOriAmount_(totalAmount);
            cdsTranH.post();
            this.setBodyReindex(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 修改单据状态
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Status -1 voids and 1 confirms; any other value, including 0, throws. Both helpers
        // receive two empty queries, which openTranDetail fills.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            /*
             * 单据状态代码： -1：作废 0：草稿 1：生效
             */
            switch (status) {
                case -1:
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Reached only when the chosen helper finished without an exception.
            tx.commit();
            return true;
        }
    }

    /**
     * Confirms a draft: checks the finish right, the current status, the person and the accounting
     * period, then marks the header and every line final and applies each line's stock and asset
     * changes.
     */
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, DataQueryException {
        PassportRecord ps = new PassportRecord(this, "ware.tran.aj");
        DataValidateException.stopRun(Lang.as("您没有资产还库单生效权限，不允许生效！"), !ps.isFinish());
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        // An empty person code, for example one left by append when no employee matched, blocks
        // confirmation.
        if ("".equals(cdsTranH.getString("UserCode_"))) {
            throw new DataValidateException(Lang.as("还库人员不允许为空！"));
        }
        // The period passed in is the year-month of the slip date, not of the current date.
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // This check runs after the header is posted, but its exception skips tx.commit in
        // update_status, so the header change is not committed.
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        cdsTranB.first();
        // Every line gets the header's goal department and person, so all lines of one slip return
        // to the same place.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            //根据单身数据增加库存和更改资产信息档中的使用部门和使用人字段
            increaseStock(
                    cdsTranB.getString("TBNo_"),
                    cdsTranB.getInt("It_"),
                    cdsTranB.getString("WareCode_"),
                    cdsTranB.getString("AssetNo_"),
                    cdsTranH.getString("GoalDeptCode_"),
                    cdsTranH.getString("UserCode_"),
                    cdsTranB.getDouble("Num_")
            );
        }
        // The audit line records the user code and slip number through HistoryLevel.Year1.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的资产还库单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Applies one confirmed return line: puts stock back, resets the asset record, moves later
     * cost-share rows to the new department, links the original issue line and logs the action.
     * Any missing record throws and stops the confirmation.
     */
    public void increaseStock(String tbNo, int it, String wareCode, String assetNo, String deptCode, String userCode, double num) throws DataValidateException, DataQueryException {
        //资产在库库存增加
        EntityOne.open(this, WareBasicEntity.class, (SqlWhere where) -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前资产 %s 尚未入库"), wareCode)))
                .update(item -> {
                    // Returned quantity moves from in use to in stock; for example, stock 3 and in
                    // use 2, returning 1, gives stock 4 and in use 1.
                    item.setStock_(item.getStock_() + num);
                    item.setUseNum_(item.getUseNum_() - num);
                });

        //获取资产基本档信息
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产基本档 %s 没有找到当前订单的领用记录"), assetNo)));

        //更新资产基本档的使用部门和使用人字段
        Datetime datetime = new Datetime();
        // The asset takes the goal department as both user and custody department, records this
        // slip, line and time as its return, and becomes 可领用, which drops it from selectFromBD,
        // which lists only 被领用 assets.
        wareInfo.update(item -> {
            item.setDeptCode_(deptCode);
            item.setCustodyDeptCode_(deptCode);
            item.setUserCode_(userCode);
            //还库单数据填充到资产基本档
            item.setRePayTBNo_(tbNo);
            item.setRePayTBIt_(it);
            item.setRePayDate_(datetime);
            //使用状态更新为 可领用
            item.setUseStatus_(AssetStatus.可领用.ordinal());
        });

        // 根据资产号，更新当前月份之后分摊明细表的部门
        String ym = datetime.getYearMonth();
        // Only rows whose YearMonth_ is after the current year-month are moved, so the current
        // month's share keeps its old department.
        EntityMany<WareShareDetailEntity> detail = EntityMany.open(this, WareShareDetailEntity.class, (SqlWhere where) -> {
            where.eq("AssetNo_", assetNo);
            where.gt("YearMonth_", ym);
        });
        if (detail.isPresent()) {
            detail.forEach(item -> {
                item.setDeptCode_(deptCode);
                item.post();
            });
        }

        //获取资产领用单信息
        WareInfoEntity entity = wareInfo.get();
        // The issue line is found through OutTBNo_ and OutTBIt_ on the asset record; writing AJNo_
        // and AJIt_ marks it returned, so selectFromBD no longer offers it.
        EntityOne.open(this, WareBdbEntity.class, entity.getOutTBNo_(), entity.getOutTBIt_().toString())
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产领用单 %s 没有找到当前资产的领用记录"), assetNo)))
                .update(item -> {
                    item.setAJNo_(tbNo);
                    item.setAJIt_(it);
                });

        //添加资产操作记录
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.AJ.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark(Lang.as("还库单生效"))
                .save();
    }

    /**
     * Voids a draft: needs the recycle right and rejects slips already voided or final; only the
     * header status and updater change, with no stock effects.
     */
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, DataQueryException {
        PassportRecord ps = new PassportRecord(this, "ware.tran.aj");
        DataValidateException.stopRun(Lang.as("您没有资产还库单作废权限，不允许作废！"), !ps.isRecycle());

        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的资产还库单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Clearing first lets the same query objects be refilled with new SQL; a missing header
     * throws, but an empty line set is left for the caller to check.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajh", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_ajb", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranB.open();
    }

    /**
     * 修改 It_ 编号，使其从1开始按序递增
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Sets It_ to each row's record number in the current data set order, numbering from 1
        // without gaps; modify calls it only after all lines are posted.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * 从资产领用单中挑选可做还库的资产
     */
    public boolean selectFromBD() throws DataValidateException {
        // Lists lines of confirmed issue (BD) slips in the given department whose asset is still
        // issued, as candidates for a return slip.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        // A department is always required; a user is required only when TB_ is AJ, and without one
        // the lines of every user in the department are listed.
        DataValidateException.stopRun(Lang.as("部门不允许为空！"), "".equals(deptCode));

        String userCode = headIn.getString("UserCode_");
        if (TBType.AJ.name().equals(headIn.getString("TB_"))) {
            DataValidateException.stopRun(Lang.as("请选择领用人员后再执行查询！"), "".equals(userCode));
        }

        // Issue lines are joined with their header, class and asset record, so a line without a
        // matching class or asset record is left out.
        f.add("select h.UserCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,b.WareSpec_,b.Unit_,b.Num_,b.Price_,b.OriAmount_,b.Remark_,");
        f.add("w.WareName_,wi.AssetType_,wi.AssetNo_,wi.UseStatus_,wi.OutDate_");
        f.add("from %s b", "ware_bdb");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "ware_bdh");
        f.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "ware_class");
        f.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.AssetNo_=wi.AssetNo_", "ware_info");
        f.byField("h.CorpNo_", this.getCorpNo());
        // Only assets in state 被领用 on final BD slips qualify; increaseStock moves returned assets
        // to 可领用, which removes them here.
        f.byField("wi.UseStatus_", AssetStatus.被领用.ordinal());
        f.byField("h.TB_", TBType.BD.name());
        f.byField("h.DeptCode_", deptCode);
        // 追加 未做还库的才能通过资产领用单选择
        f.byParam("b.AJNo_ is null or b.AJNo_ = ''");
        f.byParam("b.AJIt_ is null or b.AJIt_ = ''");

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (!"".equals(userCode)) {
            f.byField("h.UserCode_", userCode);
        }
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("WareCode_")) {
            f.byField("b.WareCode_", headIn.getString("WareCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_", "wi.AssetNo_"}, headIn.getString("SearchText_"));
        }
        // MaxRecord_ caps the number of rows returned when given.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        DataSet dataOut = this.dataOut().appendDataSet(f.open());
        // UserName_ here is the recipient on the issue header, resolved through the person cache.
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }
        return true;
    }

    /**
     * 还库单打印数据
     */
    public boolean getReportData() throws DataValidateException {
        // Builds print data for one slip: the header with corp, person, department and user names
        // in the output head, and its lines with class names.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        //读取还库单主档
        DataSet dsH = EntityQuery.findDataSet(this, WareAjhEntity.class, (SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
        }).disableStorage();
        // An unknown number throws before any names are resolved.
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());

        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        //接管人
        dsH.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));
        //接管部门
        String goalDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("GoalDeptCode_"));
        // DeptName_ holds the goal department name, not the original department.
        dsH.setValue("DeptName_", goalDeptName);

        // AppUser_ is replaced by the approver's name, so the printed header carries names rather
        // than codes; PrintUser_ is the caller.
        dsH.setValue("CorpName_", ourInfoList.getShortName(this.getCorpNo()))
                .setValue("AppUser_", userList.getName(dsH.getString("AppUser_")))
                .setValue("PrintUser_", userList.getName(this.getUserCode()));
        // The header row is copied to the output only after the name fields are set on it.
        this.dataOut().head().copyValues(dsH.current());

        //读取还库单明细表
        DataSet dsB = EntityQuery.findDataSet(this, WareAJBEntity.class, (SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
        }).disableStorage();
        // Unlike download, the lines here are not sorted by It_ before the class names are filled
        // in.
        dsB.first();
        while (dsB.fetch()) {
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        this.dataOut().appendDataSet(dsB);
        return true;
    }
}
