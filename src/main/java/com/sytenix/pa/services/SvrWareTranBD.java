/*
 * Serves the asset issue slip: a head row in ware_bdh and body rows in ware_bdb, both keyed by
 * company and slip number. append creates an empty draft head, modify rewrites head fields and the
 * whole body while the slip is a draft, and update_status moves it between draft, effective and
 * void. Confirming or reverting walks the body rows, changing stock counts in WareBasicEntity, the
 * asset card in ware_info, later share-detail rows and the asset log. search, download and
 * getReportData read slips back with names filled from batch caches, while selectFromFB and
 * downloadFB list effective purchase-request lines whose received assets are still issuable, as
 * material for new body rows. modify and update_status work inside one Transaction and reach
 * tx.commit() only after every check and write succeeds.
 */
package com.sytenix.pa.services;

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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareBasicEntity;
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
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pa.entity.WareShareDetailEntity;
import site.diteng.common.person.entity.PhrEntity;

/**
 * 资产领用单：ware_bdh 单头，ware_bdb 单身（每行一个资产编号）。生效时资产由在库转为领用，撤销时退回在库。
 */
@Description("资产领用单")
@Component
@Scope("prototype")
public class SvrWareTranBD extends CustomService {
    /**
     * Resolves user codes to user records and display names; ourInfoList below supplies the
     * company short name for printing.
     */
    @Autowired
    private UserList userList;
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Builds the head query from whichever filters the head of dataIn carries, always limited to
     * this company and to BD slips and ordered by date then number, then sets DeptName_ and
     * UserName_ on every output row from batch caches keyed by the stored codes.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BD.name());
        // Only TBDate_From decides whether a date range is applied; TBDate_To is read whenever
        // From is present.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        // A Status_ above -2 matches that one status exactly, so 0 lists drafts and -1 voided
        // slips; -2 or lower lists every slip that is not voided through Status_>-1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against slip number, remark and user code together.
            f.byLink(new String[]{"TBNo_", "Remark_", "UserCode_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "ware_bdh");
        f.setOrderText("order by TBDate_,TBNo_");
        // The query rows are appended to dataOut and the name fields are then set on those output
        // rows only, not on the table.
        DataSet dataOut = this.dataOut().appendDataSet(f.open());
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            dataOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }
        return true;
    }

    /**
     * Creates a draft head with a number from BuildTBNo, status 0, Type_ 0, zero total and Final_
     * false; department and person come from dataIn when given, otherwise from the calling user's
     * record, and the new number is returned in dataOut's head so the body can then be saved
     * through modify.
     */
    public boolean append() throws DataValidateException, UserNotFindException {
        DataRow headIn = this.dataIn().head();
        UserInfoEntity user = userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BD);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_bdh", this.getCorpNo(), tbNo);
        cdsTranH.open();
        // stopRun throws when its condition is true, so an already existing number for this
        // company stops the insert before any row is appended.
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 已存在！"), tbNo), !cdsTranH.eof());
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        cdsTranH.setValue("TB_", TBType.BD.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("DeptCode_", headIn.hasValue("DeptCode_") ? headIn.getString("DeptCode_") : user.getDeptCode_());
        cdsTranH.setValue("UserCode_", headIn.hasValue("UserCode_") ? headIn.getString("UserCode_") : user.getPersonCode_());
        cdsTranH.setValue("Type_", 0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
        cdsTranH.setValue("AppUser_", this.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Puts the head with updater and creator names into dataOut's head and then appends the body
     * rows; openHead throws on an empty or unknown number before anything is written out.
     */
    public boolean download() throws DataValidateException {
        String tbNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery dsH = openHead(tbNo);
        DataRow headOut = this.dataOut().head();
        headOut.setValue("UpdateName_", userList.getName(dsH.getString("UpdateUser_")));
        headOut.setValue("AppName_", userList.getName(dsH.getString("AppUser_")));
        this.dataOut().appendDataSet(openBody(tbNo));
        return true;
    }

    /** The head of the slip into the head of dataOut, with its department and person names. */
    private MysqlQuery openHead(String tbNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_bdh", this.getCorpNo(), Utils.safeString(tbNo));
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        DataRow headOut = this.dataOut().head();
        // copyValues takes every column of the head row, so callers see all ware_bdh fields plus
        // the two looked-up names.
        headOut.copyValues(dsH.current());
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        headOut.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_")));
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));
        return dsH;
    }

    /**
     * Copies each body row in It_ order into a detached DataSet and adds WareName_ looked up by
     * ClassCode_, so the result can be appended to dataOut independently of the query.
     */
    private DataSet openBody(String tbNo) {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_", "ware_bdb", this.getCorpNo(), Utils.safeString(tbNo));
        dsB.open();
        DataSet result = new DataSet();
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        while (dsB.fetch()) {
            result.append();
            result.current().copyValues(dsB.current());
            result.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        return result;
    }

    /**
     * Requires the update right on ware.tran.bd, a draft slip and at most 500 body rows in dataIn.
     * Stored rows are matched to dataIn by It_: rows missing from dataIn are deleted, matching
     * ones are overwritten, the rest are appended and need an AssetNo_. Rows are then renumbered
     * and the head total becomes the sum of the posted amounts.
     */
    public boolean modify() throws DataValidateException, TBNoNotFindException {
        if (!SecurityPolice.check(this, "ware.tran.bd", "update")) {
            return this.fail(Lang.as("权限不足，您没有资产领用单修改权限"));
        }
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));
        // dataIn().size() counts the body rows sent, so 501 rows fail before any database work.
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            openTranDetail(cdsTranH, cdsTranB, tbNo);
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以修改保存！"), cdsTranH.getInt("Status_") != 0);

            cdsTranH.edit();
            // Only head fields that carry a value overwrite the stored ones; Remark_ is tested
            // with exists instead, so an empty remark sent by the client still replaces the stored
            // one.
            for (String field : new String[]{"TBDate_", "DeptCode_", "UserCode_", "Type_"}) {
                if (headIn.hasValue(field)) {
                    cdsTranH.setValue(field, headIn.getValue(field));
                }
            }
            if (headIn.exists("Remark_")) {
                cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            }

            // Deletions run first, so the locate calls below find only rows the client kept.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!this.dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            double total = 0;
            DataSet dataIn = this.dataIn();
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A dataIn row whose It_ is already stored edits that row; otherwise a new row is
                // appended with its key fields and Final_ false set once, and in both cases every
                // detail field below is overwritten with what dataIn holds for it.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    String assetNo = dataIn.getString("AssetNo_");
                    DataValidateException.stopRun(Lang.as("资产编号不允许为空！"), "".equals(assetNo));
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("Final_", false);
                }
                for (String field : new String[]{"ClassCode_", "WareCode_", "WareSpec_", "Unit_", "AssetNo_", "Remark_", "FBNo_"}) {
                    cdsTranB.setValue(field, dataIn.getString(field));
                }
                cdsTranB.setValue("AssetType_", dataIn.getInt("AssetType_"));
                cdsTranB.setValue("DeprecationMethod_", dataIn.getInt("DeprecationMethod_"));
                cdsTranB.setValue("FBIt_", dataIn.getInt("FBIt_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.post();
                // The total adds the amounts as sent, not Num_ times Price_: rows with OriAmount_
                // 100 and 250.5 give a TOriAmount_ of 350.5.
                total += cdsTranB.getDouble("OriAmount_");
            }
            // 行号从1开始重排
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            // The head is posted after all body changes, and the commit below makes head and body
            // one save.
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
        }
        return true;
    }

    /**
     * 单据状态：-1 作废，0 草稿（由生效撤销回草稿），1 生效
     */
    public boolean update_status() throws DataValidateException, TBNoNotFindException, DataQueryException {
        // Status_ in dataIn is the target state; PassportRecord supplies the confirm, revert and
        // void rights checked in the matching branch.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        PassportRecord ps = new PassportRecord(this, "ware.tran.bd");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            openTranDetail(cdsTranH, cdsTranB, tbNo);
            // The stored status decides the allowed moves: 0 to 1 confirms, 1 to 0 reverts, 0 to
            // -1 voids; an effective slip must be reverted before it can be voided, and a voided
            // one can be neither confirmed nor reverted.
            int oldStatus = cdsTranH.getInt("Status_");
            String tempStr;
            switch (status) {
                case 1:
                    DataValidateException.stopRun(Lang.as("您没有资产领用单生效权限，不允许生效！"), !ps.isFinish());
                    DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), oldStatus == 1);
                    DataValidateException.stopRun(Lang.as("不可以确认已作废单据！"), oldStatus == -1);
                    DataValidateException.stopRun(Lang.as("领用部门不允许为空！"), "".equals(cdsTranH.getString("DeptCode_")));
                    DataValidateException.stopRun(Lang.as("领用人员不允许为空！"), "".equals(cdsTranH.getString("UserCode_")));
                    DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());
                    // The slip date's year-month is checked against the accounting lock through
                    // TAppACLockedSet before any stock or asset changes.
                    TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());
                    cdsTranB.first();
                    // Each body row is applied and then marked Final_; a row failing a check
                    // throws, so tx.commit() is never reached for this call.
                    while (cdsTranB.fetch()) {
                        decreaseStock(cdsTranH, cdsTranB);
                        cdsTranB.edit();
                        cdsTranB.setValue("Final_", true);
                        cdsTranB.post();
                    }
                    tempStr = String.format(Lang.as("%s 确认了草稿状态的资产领用单 %s"), this.getUserCode(), tbNo);
                    break;
                case 0:
                    DataValidateException.stopRun(Lang.as("您没有资产领用单撤销权限，不允许撤销！"), !ps.isCancel());
                    DataValidateException.stopRun(Lang.as("只有已生效的单据才可以撤销！"), oldStatus != 1);
                    TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());
                    cdsTranB.first();
                    while (cdsTranB.fetch()) {
                        restoreStock(cdsTranH, cdsTranB);
                        cdsTranB.edit();
                        cdsTranB.setValue("Final_", false);
                        cdsTranB.post();
                    }
                    tempStr = String.format(Lang.as("%s 撤销了已生效的资产领用单 %s"), this.getUserCode(), tbNo);
                    break;
                // Voiding changes only the head, since a draft has not moved any stock or asset.
                case -1:
                    DataValidateException.stopRun(Lang.as("您没有资产领用单作废权限，不允许作废！"), !ps.isRecycle());
                    DataValidateException.stopRun(Lang.as("不可以重复作废单据！"), oldStatus == -1);
                    DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), oldStatus == 1);
                    tempStr = String.format(Lang.as("%s 作废了草稿状态的资产领用单 %s"), this.getUserCode(), tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status);
            }
            // Head Final_ is true only for status 1, so reverting or voiding clears it.
            cdsTranH.edit();
            cdsTranH.setValue("Status_", status);
            cdsTranH.setValue("Final_", status == 1);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // Records who changed which slip as a history entry at HistoryLevel.Year1, inside the
            // same transaction.
            HistoryLevel.Year1.append(this, tempStr);
            tx.commit();
        }
        return true;
    }

    /**
     * 生效一行：资产在库数减少、领用数增加，资产卡片转给领用部门与领用人，当月之后的折旧明细改记领用部门
     */
    private void decreaseStock(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataValidateException, DataQueryException {
        String tbNo = cdsTranB.getString("TBNo_");
        int it = cdsTranB.getInt("It_");
        String assetNo = cdsTranB.getString("AssetNo_");
        String deptCode = cdsTranH.getString("DeptCode_");
        String userCode = cdsTranH.getString("UserCode_");
        // The asset card must exist and be in the issuable status; its ware code then selects the
        // WareBasicEntity stock row.
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产 %s 不存在"), assetNo)));
        DataValidateException.stopRun(String.format(Lang.as("资产 %s 当前不是可领用状态，不允许领用！"), assetNo),
                wareInfo.get().getUseStatus_() != AssetStatus.可领用.ordinal());
        String wareCode = wareInfo.get().getWareCode_();
        double num = cdsTranB.getDouble("Num_");
        // Stock_ falls and UseNum_ rises by the row's Num_, a null count counting as 0: stock 5,
        // use 2 and Num_ 1 become 4 and 3.
        EntityOne.open(this, WareBasicEntity.class, (SqlWhere where) -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前资产 %s 尚未入库"), wareCode)))
                .update(item -> {
                    item.setStock_((item.getStock_() == null ? 0 : item.getStock_()) - num);
                    item.setUseNum_((item.getUseNum_() == null ? 0 : item.getUseNum_()) + num);
                });
        Datetime now = new Datetime();
        // The card now names the slip's department as both owner and custody department, the
        // slip's person, and this slip and line as OutTBNo_ and OutTBIt_, which restoreStock later
        // compares.
        wareInfo.update(item -> {
            item.setDeptCode_(deptCode);
            item.setCustodyDeptCode_(deptCode);
            item.setUserCode_(userCode);
            item.setOutTBNo_(tbNo);
            item.setOutTBIt_(it);
            item.setUseStatus_(AssetStatus.被领用.ordinal());
        });
        // OutDate_ is written through a separate query on ware_info, taking the slip's TBDate_
        // rather than the current time.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and AssetNo_='%s'", "ware_info", this.getCorpNo(), Utils.safeString(assetNo));
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("OutDate_", cdsTranH.getDatetime("TBDate_"));
            ds.post();
        }
        // Share-detail rows are moved from the current calendar month onward, strictly after it,
        // not from the slip date; rows up to and including the current month keep their
        // department.
        moveShareDetail(assetNo, deptCode, now.getYearMonth());
        writeLog(assetNo, deptCode, userCode, tbNo, it, SvrWareInfoLogs.ActionType.生效, Lang.as("领用单生效"));
    }

    /**
     * 撤销一行：已还库的资产不可撤销，其余退回在库可领用
     */
    private void restoreStock(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataValidateException, DataQueryException {
        String tbNo = cdsTranB.getString("TBNo_");
        int it = cdsTranB.getInt("It_");
        String assetNo = cdsTranB.getString("AssetNo_");
        // A non-empty AJNo_ on the body row blocks the revert.
        DataValidateException.stopRun(String.format(Lang.as("资产 %s 已还库，不允许撤销领用单！"), assetNo),
                !"".equals(cdsTranB.getString("AJNo_")));
        EntityOne<WareInfoEntity> wareInfo = EntityOne.open(this, WareInfoEntity.class, assetNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产 %s 不存在"), assetNo)));
        WareInfoEntity info = wareInfo.get();
        // The card must still be issued and still point to this slip number; if not, the asset is
        // no longer held under this slip and the revert stops.
        DataValidateException.stopRun(String.format(Lang.as("资产 %s 已不在本领用单的领用中，不允许撤销！"), assetNo),
                info.getUseStatus_() != AssetStatus.被领用.ordinal() || !tbNo.equals(info.getOutTBNo_()));
        String wareCode = info.getWareCode_();
        double num = cdsTranB.getDouble("Num_");
        // The reverse of decreaseStock: stock 4, use 3 and Num_ 1 return to 5 and 2.
        EntityOne.open(this, WareBasicEntity.class, (SqlWhere where) -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前资产 %s 尚未入库"), wareCode)))
                .update(item -> {
                    item.setStock_((item.getStock_() == null ? 0 : item.getStock_()) + num);
                    item.setUseNum_((item.getUseNum_() == null ? 0 : item.getUseNum_()) - num);
                });
        // Only the out-slip link and the status are reset; department, custody department and
        // person on the card stay as the issue set them.
        wareInfo.update(item -> {
            item.setOutTBNo_("");
            item.setOutTBIt_(0);
            item.setUseStatus_(AssetStatus.可领用.ordinal());
        });
        // Logs the department and person read from the card before the update, which are still the
        // ones the issue set.
        writeLog(assetNo, info.getDeptCode_(), info.getUserCode_(), tbNo, it, SvrWareInfoLogs.ActionType.撤销, Lang.as("领用单撤销"));
    }

    /**
     * Loads every WareShareDetailEntity for the asset whose YearMonth_ is greater than ym and
     * posts each one with the new department.
     */
    private void moveShareDetail(String assetNo, String deptCode, String ym) {
        EntityMany<WareShareDetailEntity> detail = EntityMany.open(this, WareShareDetailEntity.class, (SqlWhere where) -> {
            where.eq("AssetNo_", assetNo);
            where.gt("YearMonth_", ym);
        });
        detail.forEach(item -> {
            item.setDeptCode_(deptCode);
            item.post();
        });
    }

    /**
     * Writes one asset log row through SvrWareInfoLogs: action stored by its ordinal, slip type BD
     * with number and line, stamped with the current time.
     */
    private void writeLog(String assetNo, String deptCode, String userCode, String tbNo, int it,
            SvrWareInfoLogs.ActionType action, String remark) throws DataValidateException {
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(action.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BD.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark(remark)
                .save();
    }

    /**
     * Loads the head and, in It_ order, the body of one slip into the two given queries; clear()
     * first drops any earlier SQL so the queries can be reused. A missing head throws
     * TBNoNotFindException, while an empty body is left for callers to judge, as update_status
     * does before confirming.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_bdh", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_", "ware_bdb", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranB.open();
    }

    /**
     * 可导入领用单的请购单明细：已生效的请购单，其进库后仍可领用的资产数量作为可领数量
     */
    public boolean selectFromFB() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.DeptCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,b.WareSpec_,b.Unit_,b.AssetType_,b.Num_,b.Remark_,");
        // Stock_ is a correlated count of issuable asset cards that came in through a ware_afb
        // line whose ware_dcb line refers back to this request line through FBNo_ and FBIt_.
        f.add("(select count(*) from %s wi", "ware_info");
        f.add("  inner join %s afb on afb.CorpNo_=wi.CorpNo_ and afb.TBNo_=wi.InTBNo_ and afb.It_=wi.InTBIt_", "ware_afb");
        f.add("  inner join %s dcb on dcb.CorpNo_=afb.CorpNo_ and dcb.TBNo_=afb.DCNo_ and dcb.It_=afb.DCIt_", "ware_dcb");
        f.add("  where wi.CorpNo_=b.CorpNo_ and dcb.FBNo_=b.TBNo_ and dcb.FBIt_=b.It_ and wi.UseStatus_=%d) as Stock_", AssetStatus.可领用.ordinal());
        f.add("from %s b", "ware_fbb");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_fbh");
        f.byField("b.CorpNo_", this.getCorpNo());
        // Only request lines whose head has status 1 are listed.
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.TBNo_", "b.WareCode_", "b.WareSpec_", "b.Remark_"}, headIn.getString("SearchText_"));
        }
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        MysqlQuery ds = f.open();
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        DataSet dataOut = this.dataOut();
        while (ds.fetch()) {
            // Lines with nothing left to issue are dropped after the query: a line whose three
            // received assets are all issued counts 0 and is skipped.
            if (ds.getDouble("Stock_") <= 0) {
                continue;
            }
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            dataOut.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, ds.getString("ClassCode_")));
        }
        return true;
    }

    /**
     * 一笔请购单明细：单头为请购明细，单身为由它进库且仍可领用的资产卡片
     */
    public boolean downloadFB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        MysqlQuery dsFB = new MysqlQuery(this);
        dsFB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_=%d", "ware_fbb", this.getCorpNo(), Utils.safeString(tbNo), it);
        dsFB.open();
        // The request line must exist for this company; otherwise stopRun throws before any output
        // is written.
        DataValidateException.stopRun(String.format(Lang.as("请购单明细 %s-%s 不存在！"), tbNo, it), dsFB.eof());
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        DataRow headOut = this.dataOut().head();
        headOut.copyValues(dsFB.current());
        headOut.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, dsFB.getString("ClassCode_")));

        MysqlQuery ds = new MysqlQuery(this);
        // The same join chain and status test as the Stock_ count in selectFromFB, so the cards
        // listed here match that count.
        ds.add("select wi.* from %s wi", "ware_info");
        ds.add("inner join %s afb on afb.CorpNo_=wi.CorpNo_ and afb.TBNo_=wi.InTBNo_ and afb.It_=wi.InTBIt_", "ware_afb");
        ds.add("inner join %s dcb on dcb.CorpNo_=afb.CorpNo_ and dcb.TBNo_=afb.DCNo_ and dcb.It_=afb.DCIt_", "ware_dcb");
        ds.add("where wi.CorpNo_='%s' and dcb.FBNo_='%s' and dcb.FBIt_=%d and wi.UseStatus_=%d",
                this.getCorpNo(), Utils.safeString(tbNo), it, AssetStatus.可领用.ordinal());
        ds.add("order by wi.AssetNo_");
        ds.open();
        DataSet dataOut = this.dataOut();
        while (ds.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            dataOut.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_, ds.getString("ClassCode_")));
        }
        return true;
    }

    /**
     * 领用单打印数据
     */
    public boolean getReportData() throws DataValidateException {
        String tbNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery dsH = openHead(tbNo);
        DataRow headOut = this.dataOut().head();
        // Type_ indexes this array: 0 to 3 pick a name, and any other value leaves TypeName_
        // empty.
        String[] types = {Lang.as("杂项费用"), Lang.as("制造费用"), Lang.as("管理费用"), Lang.as("销售费用")};
        int type = dsH.getInt("Type_");
        headOut.setValue("TypeName_", type >= 0 && type < types.length ? types[type] : "");
        // Fills the fields the printed header and footer show: the company short name, the
        // creator's code replaced by the user's name in AppUser_, and the calling user's name as
        // PrintUser_.
        headOut.setValue("CorpName_", ourInfoList.getShortName(this.getCorpNo()));
        headOut.setValue("AppUser_", userList.getName(dsH.getString("AppUser_")));
        headOut.setValue("PrintUser_", userList.getName(this.getUserCode()));
        this.dataOut().appendDataSet(openBody(tbNo));
        return true;
    }
}
