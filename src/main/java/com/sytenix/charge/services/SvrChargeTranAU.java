/*
 * Manages AU-type documents stored in the office-supply header and body tables. search lists
 * headers, append creates an empty draft, download and getDetailData read a header with its lines,
 * and modify rewrites the lines inside one transaction. update_status drives the status changes:
 * inside a transaction it calls updateStatus1 to confirm (status 1), updateStatus0 to undo a
 * confirmed document (back to 0) or updateStatus3 to void a draft (-1), and after commit it queues
 * supplier-bill work when PayType_ is 1. Confirming and undoing mirror each other: each adds or
 * subtracts every line's quantity on the class stock, the source line's InNum_, the item info
 * record, the moving-average cost ledger and the supplier payable book.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.charge.entity.ChargeOfficeCostCollectEntity;
import com.sytenix.charge.entity.ChargeOfficeCostDetail;
import com.sytenix.charge.entity.ChargeOfficeInitCost;
import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyClassEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyInfoEntity;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Description("物品入库单")
@Component
@LastModified(name = "张三", date = "2024-04-16")
public class SvrChargeTranAU implements IService {
    /**
     * Resolves user codes to account records and display names; used by append, download and
     * getDetailData.
     */
    @Autowired
    private UserList userList;

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; none of the
     * service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranAU.class);
    }

    /**
     * Reads headers, always limited to TB_ = AU, with each filter applied only when its key has a
     * value, then adds department and staff names to every returned row.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
            // The range is applied only when TBDate_From is present, and it uses both TBDate_From
            // and TBDate_To from the same input row.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", TBType.AU.name());
            if (headIn.hasValue("TBNo_"))
                where.like("TBNo_", headIn.getString("TBNo_"));
            if (headIn.hasValue("DeptCode_"))
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            if (headIn.hasValue("HCode_"))
                where.eq("HCode_", headIn.getString("HCode_"));
            if (headIn.hasValue("PayType_"))
                where.eq("PayType_", headIn.getInt("PayType_"));
            if (headIn.hasValue("Status_")) {
                // Any Status_ above -2 (for example -1, 0 or 1) must match exactly; -2 means every
                // document that is not voided (Status_ > -1, so drafts and confirmed ones); values
                // below -2 add no status filter.
                if (headIn.getInt("Status_") > -2)
                    where.eq("Status_", headIn.getInt("Status_"));
                else if (headIn.getInt("Status_") == -2)
                    where.gt("Status_", -1);
            }
            // The four likes are ORed inside one AND group, so a row passes when the text matches
            // in any one of Remark_, SupName_, HCode_ or TBNo_.
            if (headIn.hasValue("SearchText_")) {
                where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("SupName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("HCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();

        // Batch caches look up each department or employee code for the fetch loop below;
        // getOrDefault supplies the fallback when a code has no matching entity.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);

        // DeptName_ and HrName_ are not header columns; they are filled in per row here, which is
        // why storage was disabled on the result.
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }
        // State 1 marks the call as successful for the caller; the same convention is used by
        // every DataSet-returning method here.
        return dataOut.setState(1);
    }

    /**
     * The annotation rejects the call before the body runs when SupCode_ is empty.
     */
    @DataValidate(value = "SupCode_", message = "供应商不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, SupNotFindException, UserNotFindException, ServiceExecuteException, DataException {
        // The new document number is generated first; the header row inserted below is keyed by
        // it.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AU);

        // 检查当前用户是否已建立员工代码
        String hCode = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getPersonCode_();
        // An account without a person code is linked on the fly: the first active employee
        // (WorkStatus_ = 1) with the account's mobile number is taken, and the link is written
        // back through ApiUserInfo.modify so later calls find it directly. A failed write aborts
        // the append. When no employee matches, hCode stays empty.
        if (Utils.isEmpty(hCode)) { // 通过手机号查找员工信息，假如员工存在将员工装入账号
            String myUserMobile = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getMobile_();
            EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (entityHr.isPresent()) {
                hCode = entityHr.get().getCode_();
                DataSet svrOut = CspServer
                        .target(ApiUserInfo.class)
                        .modify(handle, DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()).toDataSet());
                if (svrOut.isFail()) {
                    throw new WorkingException(svrOut.message());
                }
            }
        }
        String deptCode = "";
        // The department comes from the employee record; with no employee, deptCode stays empty
        // and the draft has no department.
        if (!Utils.isEmpty(hCode)) {
            deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                    .orElseThrow(() -> new WorkingException(Lang.as("员工代码不存在！"))).getDeptCode_();
        }
        // Effectively final copies are needed because the insert lambda below captures them.
        final String localHcode = hCode;
        final String deptCode1 = deptCode;
        final String supCode = headIn.getString("SupCode_");
        final String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                .orElseThrow(() -> new SupNotFindException(supCode)).getShortName_();
        // A clash with an existing number throws instead of overwriting. Otherwise the draft is
        // inserted dated today with PayType_ 1, Type_ 0, Status_ 0, Final_ false and a zero total;
        // its lines are added later through modify.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isPresentThrow(() -> new WorkingException(String.format(Lang.as("单号%s已经存在请重新尝试！"), tbNo)))
                .orElseInsert(item -> {
                    item.setTB_(TBType.AU.name());
                    item.setTBNo_(tbNo);
                    item.setTBDate_(new FastDate());
                    item.setPayType_(1);
                    item.setSupCode_(supCode);
                    item.setSupName_(supName);
                    item.setDeptCode_(deptCode1);
                    item.setHCode_(localHcode);
                    item.setType_(0);
                    item.setStatus_(0);
                    item.setFinal_(false);
                    item.setTOriAmount_(0.0);
                });

        // Only the new number is returned; callers load the full document through download.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");

        // A missing header throws TBNoNotFindException; the header row becomes the output head,
        // and names are added to it below.
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).dataSet().disableStorage();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dsH.current());

        // A missing department yields an empty name, while a non-empty HCode_ with no employee
        // record throws; an empty HCode_ yields an empty name.
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        String updateName = userList.getName(dsH.getString("UpdateUser_"));
        String appName = userList.getName(dsH.getString("AppUser_"));
        String hrName = "";
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("入库人员不存在!")))
                    .getName_();
        }

        dataOut.head().setValue("HrName_", hrName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("UpdateName_", updateName);
        dataOut.head().setValue("AppName_", appName);

        // The inner join on CorpNo_ and ClassCode_ adds WareName_ and IsSerialNumber_ from the
        // class table, so a line whose class row is absent is not returned. Lines come back in It_
        // order.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), escapeText(tbNo));
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();
        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    /**
     * All three keys must be non-empty before the body runs; HCode_ being required means the
     * department is normally taken from the employee below.
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "HCode_", message = "入库人不允许为空！"),
            @DataValidate(value = "SupCode_", message = "供应商不允许为空！"),})
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException {
        // Header and body changes share this transaction, and tx.commit is reached only after
        // every step succeeds.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            //调用错误，不能保存已生效的数据
            if (headIn.getBoolean("Final_"))
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据"));

            //更改抬头信息
            String tbNo = headIn.getString("TBNo_");
            // The stored header must exist; its Final_ is checked as well as the flag sent by the
            // client, so a confirmed document cannot be edited even if the client sends Final_
            // false.
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单号%s不存在"), tbNo)));
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            if (entityH.getFinal_())
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据"));
            // TBDate_ and SupName_ change only when sent, while Remark_, HCode_ and PayType_ are
            // always overwritten, so an absent value clears them.
            if (headIn.hasValue("TBDate_"))
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("SupName_"))
                entityH.setSupName_(headIn.getString("SupName_"));
            entityH.setRemark_(headIn.getString("Remark_"));
            entityH.setHCode_(headIn.getString("HCode_"));
            entityH.setPayType_(headIn.getInt("PayType_"));
            // The supplier's short name from its record replaces any SupName_ sent in the input;
            // an unknown supplier code throws.
            String supCode = headIn.getString("SupCode_");
            String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode)).getShortName_();
            entityH.setSupName_(supName);
            entityH.setSupCode_(supCode);


            // DeptCode_ from the input is used only when HCode_ is absent; otherwise the
            // employee's department wins and an unknown employee throws.
            String deptCode = headIn.getString("DeptCode_");
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                        .orElseThrow(() -> new WorkingException(Lang.as("员工代码不存在！"))).getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);

            //取消表身多余的数据
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // All current lines are loaded so lines missing from the input can be deleted and the
            // rest matched by It_.
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                    "t_office_supply_b", handle.getCorpNo(), escapeText(tbNo));
            cdsTranB.open();
            cdsTranB.first();
            // The cursor advances only when a row is kept; after a delete the loop tests the same
            // position again, so no row is skipped.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }
            //新增表身数据
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存!"), dataIn.size() > 500);

            // The header total is the sum of the rounded line amounts, not a rounding of the sum.
            double totalAmount = 0;
            // Rewinding first lets fetch visit every input row from the start.
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // An existing It_ is edited in place. A new It_ is appended with CorpNo_, TBNo_
                // and Final_ copied from the header, and WareCode_, FCNo_ and FCIt_ are set only
                // at creation, so modify cannot change them on an existing line.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                    cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                    cdsTranB.setValue("FCNo_", dataIn.getString("FCNo_"));
                    cdsTranB.setValue("FCIt_", dataIn.getString("FCIt_"));
                }
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The amount is rounded to two decimals; for example, 3 × 12.333 = 36.999 becomes
                // 37.00.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.post();

                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            // The header total and header fields are posted only after every line has been saved.
            entityH.setTOriAmount_(totalAmount);
            entityH.post();

            //重新编排序号
            setBodyReindex(cdsTranB);

            // The output is the updated header and the lines after renumbering, so the client sees
            // the final It_ values.
            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Status_ is the target status. The whole state change runs in one transaction, and the
     * payable queues run only after it commits.
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws DataException {
        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            switch (status) {
                case -1 -> updateStatus3(handle, headIn);
                case 0 -> updateStatus0(handle, headIn);
                case 1 -> updateStatus1(handle, headIn);
                // Any target other than -1, 0 or 1 is rejected inside the transaction, so nothing
                // is committed.
                default -> throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
            // TB_ is set on headIn for the queue consumers that receive headIn below.
            headIn.setValue("TB_", TBType.AU.name());
        }
        // PayType_, BillNo_ and SupCode_ here are the values that updateStatus0 or updateStatus1
        // copied from the header into headIn, not necessarily what the caller sent.
        int payType = headIn.getInt("PayType_");
        if (payType == 1) {
            // After an undo the bill is checked again. A cancel job is queued unless the bill was
            // created manually or Source_ is not 0, and history-carryover bills go to the separate
            // history cancel queue.
            if (status == 0) {
                String billNo = headIn.getString("BillNo_");
                CreateBillEnum createBillEnum = ApBook.verifyCP(handle, billNo, tbNo, false, headIn.getString("SupCode_"));
                // 进货单创建是否都生成账单
                if (createBillEnum != CreateBillEnum.手动建立 && headIn.getInt("Source_") == 0) {
                    if (createBillEnum != CreateBillEnum.历史结转)
                        SpringBean.get(QueueCancelCP.class).append(handle, headIn);
                    else
                        SpringBean.get(QueueCancelHistoryCP.class).append(handle, headIn);
                }
            } else if (status == 1 && FinanceTools2.getSupIncome(handle, headIn.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出) {
                // A bill-creation job is queued on confirm only when the supplier's setting
                // recognises expenditure on receipt.
                SpringBean.get(QueueCreateCP.class).append(handle, headIn);
            }
        }
        // Always returns true; every failure is reported by an exception instead.
        return true;
    }

    /**
     * Builds a print view: cdsTranH is the head of dataOut and cdsTranB is dataOut itself, so
     * header values and line rows end up in the same DataSet.
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new DataSet();
        DataRow cdsTranH = dataOut.head();
        DataSet cdsTranB = dataOut;

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        //抬头
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "t_office_supply_h", handle.getCorpNo(), escapeText(tbNo));
        cdsTmp.open();
        // When the header is absent, the head stays empty but the line query still runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("SupName_"));
            cdsTranH.setValue("HCode_", cdsTmp.getString("HCode_"));
            // Only Type_ values 0 to 3 get a label; any other value leaves TypeName_ unset. append
            // always creates documents with Type_ 0.
            switch (cdsTmp.getInt("Type_")) {
                case 0 -> cdsTranH.setValue("TypeName_", Lang.as("杂项费用"));
                case 1 -> cdsTranH.setValue("TypeName_", Lang.as("制造费用"));
                case 2 -> cdsTranH.setValue("TypeName_", Lang.as("管理费用"));
                case 3 -> cdsTranH.setValue("TypeName_", Lang.as("销售费用"));
            }

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);

            // The company name comes from the report options. The staff lookup that follows throws
            // when HCode_ is empty or unknown, unlike download, which allows an empty code.
            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            //员工信息
            String hrName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("入库人员不存在!")))
                    .getName_();
            cdsTranH.setValue("HrName_", hrName);

            String printUser = userList.getName(handle.getUserCode());
            cdsTranH.setValue("PrintUser_", printUser);
            //创建人
            String appName = userList.getName(cdsTmp.getString("AppUser_"));
            // AppUser_ is replaced by the creator's display name rather than the code.
            cdsTranH.setValue("AppUser_", appName);
        }
        //表身
        cdsTmp.clear();
        // Same inner join as download but without IsSerialNumber_ and without an ORDER BY, so the
        // line order is whatever the query returns.
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), escapeText(tbNo));
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }
        return dataOut.setState(1);
    }

    /**
     * Reverses a confirmed document: after the permission, status and usage checks, it subtracts
     * every line's effect on stock, source quantities, costs and payables, then fills headIn for
     * the cancel queues.
     */
    private void updateStatus0(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");

        //检查权限，是否有撤销进货单权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.au");
        // Requires the cancel right on the acc.tran.charge.au permission.
        DataValidateException.stopRun(Lang.as("您没有进库单撤销权限，不允许撤销单据！"), !ps.isCancel());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        // Blocked while ToBill_ shows a transfer in progress, so a running job never sees a
        // half-reversed document.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), entityH.getToBill_() == ToBillTypeEnum.抛转中);
        // Only status 1 gets past these checks: 0 is already a draft and -1 is voided.
        if (entityH.getStatus_() == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        } else if (entityH.getStatus_() == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤消！"), entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }

        //不能撤消有领用的入库单
        DataSet db = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).dataSet().disableStorage();
        // Blocked when any line's WareCode_ appears on any non-voided BU document line in the
        // company.
        if (existBU(db, handle))
            throw new WorkingException(String.format(Lang.as("此单据 %s 中存在已领用的物品，不允许撤消！"), tbNo));

        //判断账款是否已经审核，检查于AP模块中以决定是否允许修改
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AU);
        // Blocked when the accounting transfer bean for AU reports the document as already
        // transferred to AP; a missing bean skips this check.
        if (accBean != null && accBean.isToAccAP(handle, tbNo))
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        // The bill number is saved before the header clears it, because it is handed on through
        // headIn at the end.
        String billNo = entityH.getBillNo_();
        // For PayType_ 1 the bill is verified first; the result is not used here, and
        // update_status calls verifyCP again after commit.
        if (entityH.getPayType_() == 1)
            ApBook.verifyCP(handle, billNo, tbNo, false, entityH.getSupCode_());

        // The header goes back to draft, unlinked from its bill, marked for transfer again and
        // editable.
        entityH.setStatus_(0);
        entityH.setBillNo_("");
        entityH.setToBill_(ToBillTypeEnum.待抛转);
        entityH.setFinal_(false);
        entityH.post();
        // 更新现有库存
        EntityMany<ChargeOfficeSupplyBEntity> emptyThrow = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).isEmptyThrow(() -> new WorkingException(Lang.as("单身记录为空，不允许确认单据！")));
        // Each line is reversed: class stock minus Num_, item info stock minus Num_ (throws if it
        // would go negative), source line InNum_ minus Num_, then the line's cost detail row is
        // removed and later cost rows are recomputed.
        for (ChargeOfficeSupplyBEntity item : emptyThrow) {
            item.setFinal_(false);
            item.post();
            // 更新库存数
            updateWareStock(item.getClassCode_(), -item.getNum_(), handle);
            // 更新物品信息
            updateWareInfo(item, handle);
            // 修改单据已入库数量
            updateInNum(item.getFCNo_(), String.valueOf(item.getFCIt_()), -item.getNum_(), handle);
            // 更新物品金额和检查更新成本金额
            updateCostAndDetail(handle, item.getTBNo_(), item.getIt_());
        }

        //更新账款
        if (entityH.getPayType_() == 1) {
            // Posts the negative header total to the supplier's payable in the month of TBDate_,
            // cancelling the amount added at confirmation.
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(entityH.getTBDate_().getYearMonth());
            um.addBook(new APAmountBook());

            APAmountData data = um.add(new APAmountData());
            data.setObjCode(entityH.getSupCode_());
            data.setDate(entityH.getTBDate_());
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            data.setAddAmount(-1 * entityH.getTOriAmount_());

            um.execute();
        }

        //记录日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的物品进库单 %s"),
                handle.getUserCode(), tbNo);
        // The audit message is stored at the Year1 history level.
        HistoryLevel.Year1.append(handle, tempStr);
        //抛转至关联单据
        headIn.setValue("BillNo_", billNo);
        // From here TBNo_ in headIn holds the bill number and the receipt number moves to SrcNo_,
        // as the cancel queues expect; update_status read its own tbNo before dispatching.
        headIn.setValue("TBNo_", billNo);
        headIn.setValue("SrcNo_", entityH.getTBNo_());
        headIn.setValue("PayType_", entityH.getPayType_());
        headIn.setValue("SupCode_", entityH.getSupCode_());
    }

    /**
     * Stops at the first line whose WareCode_ is used on a BU document; first() rewinds so every
     * line is checked even if the cursor was moved.
     */
    private boolean existBU(DataSet cdsTranB, IHandle handle) {
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isExists = getBUNo(cdsTranB.getString("WareCode_"), handle);
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Fetches at most one row: true when any non-voided BU header in the company has a line with
     * this WareCode_.
     */
    private boolean getBUNo(String wareCode, IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select * from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        ds.add("where b.CorpNo_='%s' and b.WareCode_='%s' and h.TB_='BU' and h.Status_>-1", handle.getCorpNo(), escapeText(wareCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * Confirms a draft: checks permission and state, marks header and lines final, adds quantities
     * to stock and source lines, updates item info and the cost ledger, and posts the total to the
     * payable.
     */
    private void updateStatus1(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.au");
        // Requires the finish right on the acc.tran.charge.au permission.
        DataValidateException.stopRun(Lang.as("您没有进库单生效权限，不允许生效单据！"), !ps.isFinish());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), entityH.getToBill_() == ToBillTypeEnum.抛转中);
        int status = entityH.getStatus_();
        // Only drafts (status 0) can be confirmed; confirmed and voided documents are rejected.
        if (status == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        }
        if (status == -1) {
            throw new WorkingException(Lang.as("不可以确认已作废的单据！"));
        }
        // A staff member is required because item info records store HCode_.
        if (Utils.isEmpty(entityH.getHCode_())) {
            throw new WorkingException(Lang.as("入库人员不允许为空！"));
        }
        // 执行审核操作
        entityH.setStatus_(1);
        // The header is posted before its lines are checked; a zero-quantity line throws
        // afterwards, and since update_status commits only after this method returns, nothing from
        // the failed call is committed.
        entityH.setFinal_(true);
        entityH.setUpdateUser_(handle.getUserCode());
        entityH.setUpdateDate_(new Datetime());
        entityH.post();

        // 判断是否可以审核
        EntityMany<ChargeOfficeSupplyBEntity> entitys = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).isEmptyThrow(() -> new WorkingException(Lang.as("单身记录为空，不允许确认单据！")));
        // Every line must have a non-zero Num_; the class stock and the source line's InNum_ grow
        // by Num_, and InNum_ may not exceed the requested quantity.
        for (ChargeOfficeSupplyBEntity item : entitys) {
            if (item.getNum_() == 0)
                throw new WorkingException(String.format(Lang.as("序 %s 入库数量不允许为0"), item.getIt_()));
            item.setFinal_(true);
            item.post();
            // 更新库存数
            updateWareStock(item.getClassCode_(), item.getNum_(), handle);
            // 修改单据已入库数量
            updateInNum(item.getFCNo_(), String.valueOf(item.getFCIt_()), item.getNum_(), handle);
        }
        // 更新物品信息
        DataSet dataOutB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).dataSet().disableStorage();
        // The lines are re-read as rows so item info and the cost ledger see the values just
        // posted.
        dataOutB.first();
        while (dataOutB.fetch()) {
            appendToWareInfo(dataOutB.current(), entityH.getDeptCode_(), entityH.getHCode_(), entityH.getTBDate_(), handle);
            // 更新物品成本
            appendCostAndDetail(handle, dataOutB.current());
        }

        //记录日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的物品进库单 %s"),
                handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        //更新账款
        if (entityH.getPayType_() == 1) {
            // Adds the header total to the supplier's payable in the month of TBDate_;
            // updateStatus0 posts the same amount negated.
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(entityH.getTBDate_().getYearMonth());
            um.addBook(new APAmountBook());

            APAmountData data = um.add(new APAmountData());
            data.setObjCode(entityH.getSupCode_());
            data.setDate(entityH.getTBDate_());
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            data.setAddAmount(entityH.getTOriAmount_());

            um.execute();
        }
        //设置抛转信息
        headIn.setValue("SupCode_", entityH.getSupCode_());
        // SupCode_ and PayType_ are handed back through headIn so update_status can choose the
        // bill-creation queue.
        headIn.setValue("PayType_", entityH.getPayType_());
    }

    /**
     * Moving-average cost for one line. The previous quantity and amount come from the summary for
     * this WareName_ and WareSpec_, or else from the opening record (stock × unit price). Example:
     * a summary of 10 units and amount 100 plus a line of 5 at 12 gives amount 160, quantity 15
     * and unit cost 10.67.
     */
    private void appendCostAndDetail(IHandle handle, DataRow headIn) {
        // 物品档案
        ChargeOfficeSupplyClassEntity supplyClass = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, headIn.getString("ClassCode_")).get();
        // 查询物品库存信息
        EntityOne<ChargeOfficeCostCollectEntity> costCollectOne = EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, supplyClass.getWareName_(), headIn.getString("WareSpec_"));
        // get yields null when no summary exists, which selects the opening-record branch below.
        ChargeOfficeCostCollectEntity collectEntity = costCollectOne.get();
        double lastAmount = 0;
        double num = 0;
        // 存在物品库存信息
        if (collectEntity != null) {
            num = collectEntity.getNum_();
            lastAmount = collectEntity.getAmount_();
        } else { // 不存在查询期初信息
            ChargeOfficeInitCost initCost = EntityOne.open(handle, ChargeOfficeInitCost.class, supplyClass.getWareName_(), headIn.getString("WareSpec_")).get();
            if (initCost != null) {
                num = initCost.getStock_();
                lastAmount = initCost.getInup_() * initCost.getStock_();
            }
        }
        // 计算进入成本
        double lastAmount1 = headIn.getDouble("Num_") * headIn.getDouble("Price_");
        double amount1 = lastAmount + lastAmount1;
        // 计算进入数量
        double num1 = num + headIn.getDouble("Num_");
        // 计算成本单价
        double costUp1;
        // A total quantity of zero would divide by zero, so the unit cost is set to 0 instead.
        if (num1 == 0) {
            costUp1 = 0;
        } else
            costUp1 = Utils.roundTo(amount1 / num1, -2);

        // 物品成本档案和汇总
        EntityOne<ChargeOfficeCostDetail> costDetailOne = EntityOne.open(handle, ChargeOfficeCostDetail.class, headIn.getString("TBNo_"), headIn.getString("It_"));
        // One detail row per document and It_, inserted only if absent. It is stamped with the
        // current time, which updateCostAndDetail later uses to order the ledger, and it stores
        // the line price, the line amount and the running totals after this line.
        costDetailOne.orElseInsert(itemDetail -> {
            itemDetail.setTb_date_(new Datetime());
            itemDetail.setTbno_(headIn.getString("TBNo_"));
            itemDetail.setIt_(headIn.getInt("It_"));
            itemDetail.setDesc_(supplyClass.getWareName_());
            itemDetail.setSpec_(headIn.getString("WareSpec_"));
            itemDetail.setInup_(headIn.getDouble("Price_"));
            itemDetail.setAmount_(lastAmount1);
            itemDetail.setNum_(headIn.getDouble("Num_"));
            itemDetail.setLastup_(headIn.getDouble("Price_"));
            itemDetail.setCostup_(costUp1);
            itemDetail.setCost_amount_(amount1);
            itemDetail.setCost_stock_(num1);
        });

        // The summary is overwritten with the new totals when it exists, or inserted with them
        // otherwise.
        costCollectOne.update(itemUpdate -> {
            itemUpdate.setCost_up_(costUp1);
            itemUpdate.setNum_(num1);
            itemUpdate.setAmount_(amount1);
        }).orElseInsert(item -> {
            item.setCost_up_(costUp1);
            item.setDesc_(supplyClass.getWareName_());
            item.setSpec_(headIn.getString("WareSpec_"));
            item.setNum_(num1);
            item.setAmount_(amount1);
        });
    }

    /**
     * Adds num, negative on undo, to InNum_ of the source line FCNo_/FCIt_, which must exist.
     * Example: Num_ 10 and InNum_ 6 with num 5 gives 11 > 10 and throws. No lower bound is
     * checked.
     */
    private void updateInNum(String fcNo, String fcIt, double num, IHandle handle) throws WorkingException {
        // 更新购货单已入库数量
        EntityOne<ChargeOfficeSupplyBEntity> entity = EntityOne.open(handle, ChargeOfficeSupplyBEntity.class, fcNo, fcIt);
        entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单号%s的单序%s不存在"), fcNo, fcIt)));
        if (entity.get().getInNum_() + num > entity.get().getNum_()) {
            throw new WorkingException(Lang.as("进库数量不允许大于请购数量"));
        }
        entity.get().setInNum_(entity.get().getInNum_() + num);
        entity.get().post();
    }

    /**
     * The item info record keyed by WareCode_ gets this line's quantity, price, date, location,
     * department and staff when it exists; otherwise a new one is inserted with out and scrap
     * dates empty.
     */
    private void appendToWareInfo(DataRow record, String deptCode, String hCode, Datetime tbDate, IHandle handle) {
        String wareCode = record.getString("WareCode_");
        EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode).update(itemUpdate -> {
                    itemUpdate.setStock_(record.getDouble("Num_"));
                    itemUpdate.setInDate_(tbDate);
                    itemUpdate.setPrice_(record.getDouble("Price_"));
                    itemUpdate.setRemark_(record.getString("Remark_"));
                    itemUpdate.setWareSpec_(record.getString("WareSpec_"));
                    itemUpdate.setDeptCode_(deptCode);
                    itemUpdate.setHCode_(hCode);
                    itemUpdate.setCWCode_(record.getString("CWCode_"));
                })
                .orElseInsert(item -> {
                    item.setClassCode_(record.getString("ClassCode_"));
                    item.setWareCode_(wareCode);
                    item.setWareSpec_(record.getString("WareSpec_"));
                    item.setUnit_(record.getString("Unit_"));
                    item.setDeptCode_(deptCode);
                    item.setHCode_(hCode);
                    item.setPrice_(record.getDouble("Price_"));
                    item.setStock_(record.getDouble("Num_"));
                    item.setRemark_(record.getString("Remark_"));
                    item.setInDate_(tbDate);
                    item.setOutDate_(null);
                    item.setScrapDate_(null);
                    item.setCWCode_(record.getString("CWCode_"));
                });
    }

    /**
     * Finds the item info by WareCode_ and CWCode_ (throws if absent) and subtracts the line
     * quantity; for example, stock 3 with a line of 5 would give -2, so it throws before posting.
     */
    private void updateWareInfo(ChargeOfficeSupplyBEntity entity, IHandle handle) throws WorkingException {
        // 执行更新库存操作
        String wareCode = entity.getWareCode_();
        String cwCode = entity.getCWCode_();
        ChargeOfficeSupplyClassEntity classEntity = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, entity.getClassCode_()).get();
        EntityOne<ChargeOfficeSupplyInfoEntity> infoEntity = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, where -> {
            where.eq("WareCode_", wareCode);
            where.eq("CWCode_", cwCode);
        }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("物品 %s 在仓别 %s 不存在库存，请确认！"), classEntity.getWareName_(), cwCode)));
        ChargeOfficeSupplyInfoEntity charge = infoEntity.get();
        if (charge.getStock_() - entity.getNum_() < 0)
            throw new WorkingException(String.format(Lang.as("物品 %s 在仓别 %s 扣减库存后为负数！"), classEntity.getWareName_(), cwCode));
        charge.setStock_(charge.getStock_() - entity.getNum_());
        charge.post();
    }

    /**
     * Adds the signed num to Stock_ on the class row; if no class row matches, the change is
     * dropped without error.
     */
    private void updateWareStock(String classCode, double num, IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_office_supply_class");
        ds.add("where CorpNo_='%s' and ClassCode_='%s'", handle.getCorpNo(), escapeText(classCode));
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Stock_", ds.getDouble("Stock_") + num);
            ds.post();
        }
    }

    /**
     * Removes this line's cost detail row and replays the ledger after it. The starting totals
     * come from the latest row dated before it, or from the opening record. Example: a start of 10
     * units and amount 100, a later AU row of 5 units and amount 60 gives 15 and 160; a later
     * issue of 3 then removes 3 × 10.667 = 32, leaving 12 and 128. Nothing happens when the line
     * has no detail row.
     */
    private void updateCostAndDetail(IHandle handle, String tbNo, int it) {
        // 更新成本档案（金额档案）
        double costStock = 0;
        double costUp = 0;
        double costAmount = 0;
        double LastUp = 0;
        // The detail key takes It_ as a string, matching how appendCostAndDetail opened it with
        // headIn.getString("It_").
        EntityOne<ChargeOfficeCostDetail> entityOne = EntityOne.open(handle, ChargeOfficeCostDetail.class, tbNo, "" + it);
        if (entityOne.isPresent()) {
            ChargeOfficeCostDetail entity = entityOne.get();
            String desc = entity.getDesc_();
            String spec = entity.getSpec_();
            entityOne.delete();
            // 查询小于日期的最近一笔数据
            BuildQuery beforeQuery = new BuildQuery(handle);
            beforeQuery.add("select * from %s", "t_office_cost_detail");
            beforeQuery.add("where corp_no_='%s' and desc_='%s' and spec_='%s' and tb_date_ < '%s'",
                    handle.getCorpNo(), escapeText(desc), escapeText(spec), entity.getTb_date_());
            beforeQuery.add("order by tb_date_ DESC");
            beforeQuery.setMaximum(1);
            DataSet beforeDataSet = beforeQuery.openReadonly();
            // 查询大于日期的数据
            BuildQuery afterQuery = new BuildQuery(handle);
            afterQuery.add("select * from %s", "t_office_cost_detail");
            afterQuery.add("where corp_no_='%s' and desc_='%s' and spec_='%s' and tb_date_ > '%s'",
                    handle.getCorpNo(), escapeText(desc), escapeText(spec), entity.getTb_date_());
            afterQuery.add("order by tb_date_,tbno_,it_");
            DataSet afterDataSet = afterQuery.openReadonly();
            // 取货品期初档案
            ChargeOfficeInitCost entityInit = EntityOne.open(handle, ChargeOfficeInitCost.class, desc, spec).get();
            // With no earlier row, the opening record seeds the totals, and without one they stay
            // 0.
            if (beforeDataSet.eof()) { //没有之前的进货调整， 重头进行计算
                if (entityInit != null){
                    costStock = entityInit.getStock_();
                    costUp = entityInit.getInup_();
                    LastUp = entityInit.getInup_();
                    costAmount = costStock * costUp;
                }
            } else {
                costStock = beforeDataSet.getDouble("cost_stock_");
                costUp = beforeDataSet.getDouble("costup_");
                LastUp = beforeDataSet.getDouble("costup_");
                costAmount = beforeDataSet.getDouble("cost_amount_");
            }
            if (!afterDataSet.eof()) {
                // Rows whose number starts with AU add their quantity and amount and recompute the
                // average; all other rows take their quantity out at the current average cost.
                while (afterDataSet.fetch()) {
                    // 计算进入成本
                    if (TBType.AU.name().equals(afterDataSet.getString("tbno_").substring(0, 2))) {
                        costStock += afterDataSet.getDouble("num_");
                        costAmount += afterDataSet.getDouble("amount_");
                        costUp = costStock == 0 ? 0 : costAmount / costStock;
                        LastUp = afterDataSet.getDouble("inup_");
                    } else {
                        costStock -= afterDataSet.getDouble("num_");
                        costAmount -= (afterDataSet.getDouble("num_") * costUp);
                        costUp = costStock == 0 ? 0 : costAmount / costStock;
                    }
                    // 更新成本数量档案
                    double costStock1 = costStock;
                    double costAmount1 = costAmount;
                    double costUp1 = costUp;
                    double LastUp1 = LastUp;

                    // Each later row is rewritten with the running totals after it, and its amount
                    // is recomputed from LastUp.
                    EntityOne<ChargeOfficeCostDetail> afterEntity = EntityOne.open(handle, ChargeOfficeCostDetail.class, afterDataSet.getString("tbno_"), afterDataSet.getString("it_"));
                    afterEntity.update(item -> {
                        item.setCost_amount_(costAmount1);
                        item.setCostup_(costUp1);
                        item.setCost_stock_(costStock1);
                        item.setLastup_(LastUp1);
                        item.setAmount_(LastUp1 * afterDataSet.getDouble("num_"));
                    });
                    // After each row LastUp becomes the current average, so a following non-AU row
                    // is valued at that average.
                    LastUp = costUp;
                }
            }
            // The final totals are copied to finals for the lambda and written to the summary,
            // which is changed only if it already exists.
            double costStock2 = costStock;
            double costAmount2 = costAmount;
            double costUp2 = costUp;
            // 更新汇总
            EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, desc, spec).update(item -> {
                item.setNum_(costStock2);
                item.setAmount_(costAmount2);
                item.setCost_up_(costUp2);
            });
        }
    }

    /**
     * Voids a draft: requires the recycle right, rejects a document already voided or marked
     * final, then sets Status_ to -1 without touching stock or payables.
     */
    private void updateStatus3(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");

        // 检查权限，是否有作废进货单权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.au");
        DataValidateException.stopRun(Lang.as("您没有进库单作废权限，不允许作废！"), !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), entityH.getToBill_() == ToBillTypeEnum.抛转中);
        if (status == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }

        // A confirmed document must be undone to a draft with updateStatus0 before it can be
        // voided.
        if (entityH.getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        entityH.setStatus_(-1);
        entityH.post();
        //记录日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的物品入库单 %s"),
                handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Backslashes are doubled before single quotes are escaped, so the backslash added for a quote
     * is not doubled again; for example, a\b'c becomes a\\b\'c. A null value is returned as null.
     */
    private static String escapeText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Renumbers It_ to each row's recNo in the current order, closing the gaps left by lines that
     * modify deleted.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }
}
