/*
 * Handles asset purchase orders (TB_ DC) for the current corporation: listing, creating, loading,
 * editing, printing and changing status. Each order is a ware_dch header with ware_dcb detail
 * lines. An order is created either blank through append, or from chosen lines of a confirmed
 * asset requisition (TB_ FB, tables ware_fbh/ware_fbb) through createFBToDC; selectFromFB and
 * downloadFB let the caller browse those requisition lines. update_status passes the requested
 * status to a private void, revert or confirm routine, and each of these loads the header and
 * lines through openTranDetail. Confirming and reverting keep the requisition's BuyNum_ and
 * Finish_ in step through updateFBInNum, and reverting is refused once a confirmed asset receipt
 * (TB_ AF) points at a line.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareDCBEntity;
import com.sytenix.pa.entity.WareDCHEntity;
import com.sytenix.pa.entity.WareFBBEntity;
import com.sytenix.pa.entity.WareFinish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Description("资产采购单")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-04")
public class SvrWareTranDC extends CustomService {
    /**
     * Injected user cache; append and createFBToDC use it to look up the caller's user record, and
     * download and getPrintData use it to turn user codes into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists order headers of this corporation with TB_ DC, adding each optional filter only when
     * its input field is present, ordered by date and then number; every row is then given
     * department, person and supplier display names.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // The date filter starts from TBDate_From being present and then also reads TBDate_To as
        // the upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.DC.name());
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        // A Status_ above -2 matches that exact status; -2 or lower matches every status above -1,
        // which means all orders that are not voided.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("Status_", headIn.getInt("Status_"));
            else
                f.byParam("Status_>-1");
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through byLink across the remark, order number and user code
            // columns.
            f.byLink(new String[]{"Remark_", "TBNo_", "UserCode_"}, headIn.getString("SearchText_"));
        }

        f.add("select * from %s", "ware_dch");
        f.setOrderText("order by TBDate_,TBNo_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        // 赋值
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // Fetching walks every appended header row, so each row gets its DeptName_, UserName_ and
        // SupName_ filled in place.
        while (this.dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
            this.dataOut().setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, this.dataOut().getString("UserCode_")));
            this.dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("SupCode_")));
        }
        return true;
    }

    /**
     * Creates an empty draft order header (Status_ 0, Final_ false, total 0) numbered by BuildTBNo
     * and returns that number in the output head as TBNo_; lines are added later through modify.
     */
    public boolean append() throws UserNotFindException, WorkingException, ServiceExecuteException, DataException {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.DC);

        MysqlQuery cdsTranH = new MysqlQuery(this);
        // A maximum of 0 opens the table with no rows, only to get the structure needed for append
        // and post.
        cdsTranH.setMaximum(0);
        cdsTranH.add("select * from %s", "ware_dch");
        cdsTranH.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTranH.open();

        // The calling user must exist in the user cache, otherwise UserNotFindException stops the
        // call before any row is written.
        UserInfoEntity userinfo = this.userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        String hCode = userinfo.getPersonCode_();
        // With no person code on the user, the person record is looked up by mobile number among
        // active staff (WorkStatus_ 1), taking at most one match.
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userinfo.getMobile_();
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, (Consumer<SqlWhere>) where -> {
                //缺陷-隐秘-用户的手机号码不一定和人事信息里面的人员手机号码一致
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                hCode = phr.get().getCode_();
                //把hCode更新到用户表
                ApiUserInfo svr2 = CspServer.target(ApiUserInfo.class);
                DataSet svr2In = DataRow.of("HCode_", hCode, "Code_", this.getUserCode()).toDataSet();
                DataSet svr2Out = svr2.modify(this, svr2In);
                if (svr2Out.isFail()) {
                    throw new DataQueryException(svr2Out.message());
                }
            }
        }
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        cdsTranH.setValue("TB_", TBType.DC.name());
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("SupCode_", dataIn().head().getString("SupCode_"));
        cdsTranH.setValue("DeptCode_", userinfo.getDeptCode_());
        // When no person code could be found, the buyer is stored as an empty string, and
        // updateStatus1 will then refuse to confirm the order until a buyer is set.
        cdsTranH.setValue("UserCode_", hCode == null ? "" : hCode);
        cdsTranH.setValue("Type_", 0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", this.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.post();
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Loads one order by TBNo_: header fields plus display names into the output head, and its
     * lines sorted by It_ into the output body.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only an empty string is rejected here; a missing order number is reported by the eof
        // check below.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_dch", this.getCorpNo(), tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), cdsTranH.eof());
        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        headOut.copyValues(cdsTranH.current());

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        headOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, headOut.getString("SupCode_")));

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        String updateUser = cdsTranH.getString("UpdateUser_");
        // UpdateUser_ and AppUser_ hold login user codes, so their names come from userList, while
        // UserCode_ holds a person code and is resolved through PhrEntity below.
        headOut.setValue("UpdateName_", this.userList.getName(updateUser));
        String appUser = cdsTranH.getString("AppUser_");
        headOut.setValue("AppName_", this.userList.getName(appUser));

        // Detail lines are loaded by order number, sorted by item number and disconnected from
        // storage with disableStorage before they are rewritten for display.
        DataSet dsB = EntityMany.open(this, WareDCBEntity.class, tbNo).dataSet().disableStorage().setSort("It_");
        BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            dsB.setValue("WareName_", wareClass.getOrDefault(WareClassEntity::getWareName_,
                    dsB.getString("ClassCode_")));
            // AssetType_ and DeprecationMethod_ are stored as ints and replaced by the TypeSet
            // label keyed by the int as text, e.g. 2 is looked up as "2".
            dsB.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dsB.getInt("AssetType_"))));
            dsB.setValue("DeprecationMethod_", TypeSet.getDeprecationMethod().get(String.valueOf(dsB.getInt("DeprecationMethod_"))));
        }
        dataOut.appendDataSet(dsB);

        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, headOut.getString("UserCode_")));

        return true;
    }

    /**
     * 查询已生效且尚未采购完的资产请购单明细
     */
    public boolean selectFromFB() {
        // Lists requisition lines still open for buying: the header must be TB_ FB, confirmed
        // (Status_ 1) and final, and the line must be unfinished with Num_ above BuyNum_.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,b.*,wc.WareName_ from %s h", "ware_fbh");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_fbb");
        f.add("inner join %s wc on wc.CorpNo_=h.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.FB.name());
        f.byField("h.Final_", true);
        f.byField("h.Status_", 1);
        f.byField("b.Finish_", WareFinish.未完成.ordinal());
        f.byParam("(b.Num_-b.BuyNum_)>0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched across the requisition number, ware class name and
            // specification.
            f.byLink(new String[]{"h.TBNo_", "wc.WareName_", "b.WareSpec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        while (dataOut.fetch()) {
            // WaitBuyNum is the quantity still to buy, e.g. Num_ 10 with BuyNum_ 3 gives 7;
            // createFBToDC uses the same difference as the new line quantity.
            dataOut.setValue("WaitBuyNum", dataOut.getDouble("Num_") - dataOut.getDouble("BuyNum_"));
        }
        return true;
    }

    /**
     * Saves a draft order: header fields from the input head, and a full replacement of its lines
     * from the input rows, all in one transaction. Returns the saved header and renumbered lines.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, WorkingException {
        // 判断当前用户是否有权限
        if (!SecurityPolice.check(this, "ware.tran.af", "update")) {
            return this.fail(Lang.as("权限不足，您没有资产采购单修改权限"));
        }
        // 开始保存
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();

            // The caller's own Final_ flag is checked first; the stored Status_ is checked after
            // the header is read.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            //打开主资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_dch", this.getCorpNo(),
                    tbNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            // Only drafts (Status_ 0) pass: confirmed (1) and voided (-1) orders are refused.
            if (cdsTranH.getInt("Status_") == 1)
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException(Lang.as("已作废的单据不可以进行修改保存！"));
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("DeptCode_"))
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            if (headIn.hasValue("UserCode_"))
                cdsTranH.setValue("UserCode_", headIn.getString("UserCode_"));
            if (headIn.hasValue("FBNo_"))
                cdsTranH.setValue("FBNo_", headIn.getString("FBNo_"));
            if (headIn.hasValue("FBIt_"))
                cdsTranH.setValue("FBIt_", headIn.getString("FBIt_"));
            if (headIn.hasValue("SupCode_"))
                cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            // Remark_ is written unconditionally, so leaving it out of the input blanks the stored
            // remark, unlike the optional fields above.
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();//主单保存

            //明细表增删改
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_dcb", this.getCorpNo(), tbNo);
            cdsTranB.open();
            //删除明细中多余的数据
            cdsTranB.first();
            // Stored lines whose It_ is not among the input rows are deleted, so the input has to
            // carry every line to keep, not just the changed ones.
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            // Input with more than 500 lines stops the save, and the exception escapes before
            // commit.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            double totalAmount = 0;
            for (dataIn.first(); dataIn.fetch(); ) {
                int it = dataIn.getInt("It_");
                // An input item number that already exists updates that line; an unknown one
                // appends a new line.
                if (cdsTranB.locate("It_", it))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    //自动带出主单中的字段
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});

                    cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                    cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                    cdsTranB.setValue("AssetType_", dataIn.getString("AssetType_"));
                    cdsTranB.setValue("DeprecationMethod_", dataIn.getString("DeprecationMethod_"));
                }
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("FBNo_", dataIn.getString("FBNo_"));
                cdsTranB.setValue("FBIt_", dataIn.getInt("FBIt_"));
                cdsTranB.post();
                // The header total is the sum of the OriAmount_ values as sent by the caller; it
                // is not recomputed from Num_ times Price_.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            // The header is posted a second time, because the total is known only after all lines
            // are saved.
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            cdsTranB.first();
            // Lines are renumbered by their position after deletions, e.g. surviving items 1, 3
            // and 4 become 1, 2 and 3. Renumbering changes It_, so a requisition or receipt link
            // keyed on the old item number would no longer match.
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }

            //返回
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * Builds print data for one order: header fields and names in the output head, and lines with
     * their ware class name in the body.
     */
    public boolean getPrintData() {
        DataRow headIn = this.dataIn().head();
        DataRow headOut = this.dataOut().head();
        DataSet dataOut = this.dataOut();
        String tbNo = headIn.getString("TBNo_");

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select h.*,s.Contact_,s.Address_,s.Mobile_ from %s as h", "ware_dch");
        cdsTranH.add("left join %s as s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_", "supinfo", this.getCorpNo(), tbNo);
        cdsTranH.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        // An unknown order number leaves the head empty rather than failing; the line query below
        // still runs and returns nothing.
        if (!cdsTranH.eof()) {
            String supCode = cdsTranH.getString("SupCode_");
            headOut.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            headOut.setValue("TBNo_", cdsTranH.getString("TBNo_"));
            headOut.setValue("Status_", cdsTranH.getInt("Status_"));
            headOut.setValue("Remark_", cdsTranH.getString("Remark_"));
            headOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            headOut.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, cdsTranH.getString("UserCode_")));
            // Type_ codes 0 to 3 map to expense-category labels; any other value leaves TypeName_
            // unset.
            switch (cdsTranH.getInt("Type_")) {
                case 0:
                    headOut.setValue("TypeName_", Lang.as("杂项费用"));
                    break;
                case 1:
                    headOut.setValue("TypeName_", Lang.as("制造费用"));
                    break;
                case 2:
                    headOut.setValue("TypeName_", Lang.as("管理费用"));
                    break;
                case 3:
                    headOut.setValue("TypeName_", Lang.as("销售费用"));
                    break;
                default:
                    break;
            }
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            headOut.setValue("DeptName_", deptName);
            // The company name for the printout comes from ReportOptions.
            ReportOptions app = new ReportOptions(this);
            headOut.setValue("CorpName_", app.getCorpName());
            // PrintUser_ is the caller, not the order's author; AppUser_ is replaced by the
            // author's name.
            headOut.setValue("PrintUser_", this.userList.getName(this.getUserCode()));
            String appUser = cdsTranH.getString("AppUser_");
            headOut.setValue("AppUser_", this.userList.getName(appUser));
            headOut.setValue("Contact_", cdsTranH.getString("Contact_"));
            headOut.setValue("Address_", cdsTranH.getString("Address_"));
            headOut.setValue("Mobile_", cdsTranH.getString("Mobile_"));
        }
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,wc.WareName_ from %s b", "ware_dcb");
        // The inner join on ware_class leaves out any line whose ClassCode_ has no class row.
        cdsTranB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();
        while (cdsTranB.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTranB.current());
            dataOut.post();
        }

        return true;
    }

    /**
     * 读取已生效资产请购单的指定项次
     */
    public boolean downloadFB() throws DataValidateException {
        // Returns one requisition line in the output head, identified by TBNo_ and It_; both are
        // required.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("请购单号不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("请购单序不允许为空"), !headIn.hasValue("It_"));
        String it = headIn.getString("It_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.* from %s h", "ware_fbh");
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_fbb");
        cdsTmp.add("where h.CorpNo_='%s'", this.getCorpNo());
        cdsTmp.add("and h.TB_='%s'", TBType.FB.name());
        cdsTmp.add("and h.TBNo_='%s' and It_='%s'", tbNo, it);
        // Only a confirmed (Status_ 1) and final requisition qualifies, so draft or voided
        // requisitions report that the record does not exist.
        cdsTmp.add("and h.Status_=1 and h.Final_=true");
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("请购记录不存在"), cdsTmp.eof());
        this.dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * Changes an order's status in one transaction: -1 voids a draft, 0 reverts a confirmed order
     * to draft, 1 confirms a draft. Any other value throws.
     */
    public boolean update_status()
            throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);//主单资料
            MysqlQuery cdsTranB = new MysqlQuery(this);//明细资料

            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            // An empty order number is reported as a missing order before any query runs.
            if (Utils.isEmpty(tbNo))
                throw new TBNoNotFindException(tbNo);
            switch (status) {
                case -1://作废草稿状态的单据
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:// 退回，退回到单据创建状态
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1://生效相关单据信息，审核状态
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
            return true;
        }
    }

    //-----------------------------------退回草稿状态
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // Reverting loads the data first and then checks the cancel permission, so an unknown
        // order number is reported before a missing permission.
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun(Lang.as("您没有资产采购单撤销权限，不允许撤销！"), !ps.isCancel());
        // Only a confirmed order (Status_ 1) gets past these checks, since 0 and -1 are refused.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        // Once any line is referenced by a confirmed asset receipt, reverting is refused, because
        // the received quantities depend on the order.
        if (existAF(cdsTranB))
            throw new DataValidateException(String.format(Lang.as("此单据 %s 中存在已入库的资产，不允许撤销！"), tbNo));
        // The order date's year and month must not fall in a closed financial period; the check is
        // expected to throw otherwise.
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());
        //更新主单
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //更新明细
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }
        //请购单采购数量更新
        updateFBInNum(cdsTranB, 0);
        String tempStr = String.format(Lang.as("%s 撤消了已生效的资产采购单 %s"), this.getUserCode(), tbNo);
        // The action is logged in the one-year history level.
        HistoryLevel.Year1.append(this, tempStr);
    }

    //-----------------------------------生效
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // Confirming needs the finish permission and a draft order with a buyer (UserCode_) and a
        // supplier (SupCode_) set.
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        DataValidateException.stopRun(Lang.as("您没有资产采购单生效权限，不允许生效！"), !ps.isFinish());
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("已作废的单据不允许确认！"));
        if ("".equals(cdsTranH.getString("UserCode_")))
            throw new DataValidateException(Lang.as("采购人员不允许为空！"));
        if ("".equals(cdsTranH.getString("SupCode_")))
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getDatetime("TBDate_").getYearMonth());
        //更新主单
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //更新明细
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }
        //请购单采购数量更新
        updateFBInNum(cdsTranB, 1);
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的资产采购单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    //-----------------------------------作废
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        //权限判断
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // Unlike reverting and confirming, voiding checks the recycle permission before loading
        // the order.
        DataValidateException.stopRun(Lang.as("您没有资产采购单作废权限，不允许作废！"), !ps.isRecycle());
        //打开资料
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        // Only unconfirmed drafts can be voided; a confirmed order must be reverted first. Drafts
        // never added quantities to a requisition, so voiding leaves requisitions untouched.
        if (cdsTranH.getBoolean("Final_") || cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        //更新主单
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //记录历史
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的资产采购单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    //-----------------------------------请购单采购数量更新
    private void updateFBInNum(MysqlQuery cdsTranB, int status)
            throws DataValidateException {
        // For each order line, finds the requisition line named by FBNo_/FBIt_ and updates its
        // bought quantity. Status 1 adds the quantity and status 0 subtracts it; any other value
        // changes nothing but still posts.
        double buyNum;
        double fbNum;
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            String fbNo = cdsTranB.getString("FBNo_");
            String fbIt = cdsTranB.getString("FBIt_");
            double dcNum = cdsTranB.getDouble("Num_");
            MysqlQuery fb = new MysqlQuery(this);
            fb.add("select * from %s as b", "ware_fbb");
            fb.add("inner join %s as h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_fbh");
            fb.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), fbNo);
            // The requisition must be confirmed and final; reverting uses the same filter, so
            // reverting after the requisition itself was reverted fails with the not-found
            // message.
            fb.add("and b.It_='%s' and h.Status_=%d and h.Final_=%d",
                    fbIt, 1, 1);
            fb.open();
            DataValidateException.stopRun(
                    String.format(Lang.as("没有找到符合条件的请购单 %s—%s %s失败"), fbNo, fbIt, status == 1 ? Lang.as("生效") : Lang.as("撤销")),
                    fb.eof());
            buyNum = fb.getDouble("BuyNum_");
            fbNum = fb.getDouble("Num_");
            fb.edit();
            if (status == 1) {
                buyNum += dcNum;
                fb.setValue("BuyNum_", buyNum);
                // Adding marks the requisition line finished once bought reaches requested, e.g.
                // BuyNum_ 6 plus 4 against Num_ 10 gives 10, which is finished.
                if (buyNum >= fbNum) {
                    fb.setValue("Finish_", WareFinish.已完成.ordinal());
                }
            } else if (status == 0) {
                // Subtracting more than has been bought stops the call; e.g. BuyNum_ 10 minus 4
                // leaves 6, and the line is set back to unfinished whatever the remainder.
                DataValidateException.stopRun(Lang.as("采购数量异常"), dcNum > buyNum);
                fb.setValue("BuyNum_", buyNum - dcNum);
                fb.setValue("Finish_", WareFinish.未完成.ordinal());
            }
            fb.post();
        }
    }

    //---------------------------------打开主单跟明细
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        //打开主资料
        cdsTranH.clear();
        // Both queries are cleared first so they can be reused for the chosen document number. A
        // missing header throws, while an empty line set is left for the caller to judge.
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_dch", this.getCorpNo(),
                tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        //打开明细资料
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ware_dcb", this.getCorpNo(), tbNo);
        cdsTranB.open();
    }

    //-----------------------------------判断单身中是否存在已入库的资产
    private boolean existAF(MysqlQuery cdsTranB) {
        // Checks the lines one by one and stops at the first line that a confirmed receipt refers
        // to; with no lines it returns false.
        boolean result = false;
        boolean isExists = false;
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            isExists = getAFInfo(cdsTranB.getString("TBNo_"), cdsTranB.getString("It_"));
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    //-----------------------------------判断单身资产是否已入库
    private boolean getAFInfo(String dcTbNo, String it) {
        // One row is enough: it asks whether any confirmed, final asset receipt line (TB_ AF)
        // references this order number and item through DCNo_/DCIt_.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s b", "ware_afb");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ware_afh");
        ds.add("where b.CorpNo_='%s' and h.TB_='%s'", this.getCorpNo(), TBType.AF.name());
        ds.add("and h.Status_=1 and h.Final_=1");
        ds.add("and b.DCNo_='%s' and b.DCIt_='%s'", dcTbNo, it);
        ds.open();
        return !ds.eof();
    }

    /*
        由资产请购单生成资产采购单：
        1.生成一张新的采购单主单，采购单号由系统自动产生
        2.将请购单选中项次（逗号隔开，由前端传入）的未采购数量刷入采购单的明细
    */
    public boolean createFBToDC() throws WorkingException, ServiceExecuteException, DataValidateException, DataQueryException, UserNotFindException {

        // Creates a draft order from selected requisition lines in one transaction: a new header,
        // plus one line per selected item carrying the quantity not yet bought. Returns the new
        // order number.
        DataRow headIn = this.dataIn().head();
        if (!headIn.hasValue("TBNo_"))
            throw new DataValidateException(Lang.as("请购单号不允许为空！"));
        if (!headIn.hasValue("Its_"))
            throw new DataValidateException(Lang.as("请购单序不允许为空！"));

        try (Transaction tx = new Transaction(this)) {
            // The order number is generated inside the transaction, so a failure later leaves no
            // header or lines behind.
            String dcTbNo = BuildTBNo.CreateOfTB(this, TBType.DC);
            //获取采购人员
            UserInfoEntity userinfo = this.userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));

            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();
            // The buyer and department start from the user record. Without a person code both come
            // from the active staff record found by mobile number; with one, only the department
            // is taken from that person's record when it exists.
            if (Utils.isEmpty(hCode)) {
                //用手机号码找人员资料
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, (Consumer<SqlWhere>) where -> {
                    //缺陷-隐秘-用户的手机号码不一定和人事信息里面的人员手机号码一致
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_", 1);
                    where.sqlText().setMaximum(1);
                });
                if (phr.isPresent()) {
                    hCode = phr.get().getCode_();
                    deptCode = phr.get().getDeptCode_();
                }
            } else {
                //用hCode找deptCode
                EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, hCode);
                if (phr.isPresent()) {
                    deptCode = phr.get().getDeptCode_();
                }
            }

            // Copies into effectively final locals, as the insert lambda below requires.
            String hCodeFinal = hCode;
            String deptCodeFinal = deptCode;
            // 在主及明细插入一条数据
            WareDCHEntity entityH = EntityOne
                    .open(this, WareDCHEntity.class, dcTbNo)
                    .isPresentThrow(
                            () -> new WorkingException(String.format(Lang.as("重复的资产采购单： %s "), dcTbNo)))
                    .orElseInsert(item -> {
                        // The new header has no supplier, so SupCode_ must be set through modify
                        // before updateStatus1 will confirm the order.
                        item.setTB_(TBType.DC.name());
                        item.setTBDate_(new FastDate());
                        item.setTBNo_(dcTbNo);
                        item.setSupCode_("");
                        item.setDeptCode_(deptCodeFinal);
                        item.setUserCode_(hCodeFinal);
                        item.setType_(0);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTOriAmount_(0.0);
                    });
            //将请购单选中项次对应的内容划入采购单的明细
            List<String> list = Arrays.asList(headIn.getString("Its_").split(","));

            // hasValue already rejects a blank Its_, but input made only of commas, e.g. ",,",
            // splits to an empty list and is rejected here.
            if (Utils.isEmpty(list)) {
                throw new DataValidateException(Lang.as("请购单序不允许为空！"));
            }
            String fbTBNo = headIn.getString("TBNo_");
            // Loads the final lines of the named requisition whose It_ is in the list; item
            // numbers with no matching line are silently left out, and no match at all throws.
            DataSet fb = EntityMany
                    .open(this, WareFBBEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", fbTBNo);
                        where.in("It_", list);
                        where.eq("Final_", true);
                    })
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("找不到资产请购单: %s ！"), fbTBNo))).dataSet().disableStorage();

            // A freshly numbered order must have no lines yet; existing lines throw rather than
            // being mixed with the new ones.
            EntityMany<WareDCBEntity> entityB = EntityMany.open(this, WareDCBEntity.class, dcTbNo)
                    .isPresentThrow(
                            () -> new DataValidateException(String.format(Lang.as("资产采购单： %s 单身已存在明细！"), dcTbNo)));

            ArrayList<WareDCBEntity> dcList = new ArrayList<>();
            double amount = 0;
            for (fb.first(); fb.fetch(); ) {
                // Any selected line with nothing left to buy aborts the whole conversion instead
                // of being skipped.
                if (fb.getDouble("Num_") <= fb.getDouble("BuyNum_")) {
                    throw new DataValidateException(String.format(Lang.as("资产请购单： %s - %s 采购数量大于或等于请购数量！"), fbTBNo, fb.getInt("It_")));
                }
                WareDCBEntity entity = new WareDCBEntity();
                entity.setTBNo_(dcTbNo);
                // New lines are numbered by fetch position, 1 to n, so order item numbers need not
                // equal requisition item numbers; FBIt_ keeps the original.
                entity.setIt_(fb.recNo());
                entity.setClassCode_(fb.getString("ClassCode_"));
                entity.setWareCode_(fb.getString("WareCode_"));
                entity.setWareSpec_(fb.getString("WareSpec_"));
                entity.setUnit_(fb.getString("Unit_"));
                entity.setAssetType_(fb.getInt("AssetType_"));
                entity.setDeprecationMethod_(fb.getInt("DeprecationMethod_"));
                // The quantity is what is left to buy, e.g. requested 10 with 4 bought gives 6,
                // and the default amount is then 6 times the price.
                entity.setNum_(fb.getDouble("Num_") - fb.getDouble("BuyNum_"));
                entity.setAFNum_(0.0);
                entity.setPrice_(fb.getDouble("Price_"));
                // 指定客户按请购金额扣除已采购金额计算，其余按数量乘单价
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    entity.setOriAmount_(Utils.roundTo(fb.getDouble("OriAmount_") - fb.getDouble("BuyNum_") * entity.getPrice_(), -2));
                } else {
                    entity.setOriAmount_(entity.getNum_() * entity.getPrice_());
                }
                entity.setRemark_(fb.getString("Remark_"));
                // FBNo_ and FBIt_ are the link that updateFBInNum follows when this order is
                // confirmed or reverted.
                entity.setFBNo_(fb.getString("TBNo_"));
                entity.setFBIt_(fb.getInt("It_"));
                entity.setFinish_(WareFinish.未完成.ordinal());
                entity.setFinishRemark_("");
                dcList.add(entity);
                amount += entity.getOriAmount_();
            }
            // Lines are inserted in one batch, then the header posts again with the summed total,
            // since it was inserted with 0.
            entityB.insert(dcList);
            entityH.setTOriAmount_(amount);

            entityH.post();
            this.dataOut().head().setValue("TBNo_", dcTbNo);
            tx.commit();
        }
        return true;
    }

}
