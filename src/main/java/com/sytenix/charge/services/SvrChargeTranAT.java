/*
 * Keeps return slips of the document type given by tb(), each a header row plus body lines, and
 * moves stock back when a slip is confirmed. search lists headers with department and person names
 * filled in, and append creates an empty draft header under a new number. download returns one
 * header with its body lines, and modify rewrites both in one transaction. update_status either
 * confirms a slip, which makes each body line final and runs updateWareStock on it, or voids an
 * unconfirmed one. Status 0 is a draft, 1 is confirmed and -1 is voided.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyClassEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyInfoEntity;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Description("物品还库单")
@Component
@LastModified(name = "王小明", date = "2024-04-16")
public class SvrChargeTranAT implements IService {

    /**
     * Resolves user codes to the user's person code, mobile number and display name; Spring
     * injects it because the class is a component.
     */
    @Autowired
    private UserList userList;

    /**
     * Runs ServiceSign.buildSourceCode on this class; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranAT.class);
    }

    /** The document type this service keeps (a return slip here). */
    protected TBType tb() {
        // The name is written into TB_ by append, restricts every search, and lowercased forms the
        // permission key acc.tran.charge.<name> checked when confirming or voiding.
        return TBType.AT;
    }

    /** A text shown to the user, in the words of this document type. */
    protected String caption(String text) {
        // Returns the text unchanged, but being protected it can be overridden, and every user
        // message routed through it would then be reworded.
        return text;
    }

    /**
     * Builds the filter only from the fields present in headIn, except TB_, which is always
     * restricted to this document type.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<ChargeOfficeSupplyHEntity> em = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, (SqlWhere where) -> {
            // When TBDate_From is given, TBDate_To is read as the other end of the range as well.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"),
                        headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", tb().name());
            if (headIn.hasValue("TBNo_")) {
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("Status_")) {
                // A status above -2 must match exactly, for example 0 for drafts. A status of -2
                // means anything above -1, which leaves out voided slips. A value below -2 adds no
                // filter.
                if (headIn.getInt("Status_") > -2)
                    where.eq("Status_", headIn.getInt("Status_"));
                else if (headIn.getInt("Status_") == -2)
                    where.gt("Status_", -1);
            }
            if (headIn.hasValue("DeptCode_")) {
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("HCode_")) {
                where.eq("HCode_", headIn.getString("HCode_"));
            }
            // The car_num__name field is matched against TransferCode_, the column where modify
            // stores the plate number for device operators.
            if (headIn.hasValue("car_num__name")) {
                where.eq("TransferCode_", headIn.getString("car_num__name"));
            }
            // The search text may match Remark_, HCode_ or TBNo_. The three are joined by OR
            // inside one group that is ANDed with the other filters.
            if (headIn.hasValue("SearchText_")) {
                where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("HCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        });
        // The dataset has storage turned off, so the name columns set below go only into the
        // returned data.
        DataSet dataOut = em.dataSet().disableStorage();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            // getOrDefault gives a default when no entity has the code, so a row with an unknown
            // department or person still appears in the list.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            // 部门名称
            dataOut.setValue("DeptName_", deptName);
            // 还库人员
            dataOut.setValue("HrName_", workerName);
        }
        // State 1 marks the result as successful for the caller.
        return dataOut.setState(1);
    }

    /**
     * Creates a draft header with no body lines and returns only its new number.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException, ServiceExecuteException, DataException {
        // The number is generated before any check; the insert at the end refuses it if a header
        // with that number already exists.
        String tbNo = BuildTBNo.CreateOfTB(handle, tb());
        String hCode = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getPersonCode_();
        // If the user has no person code, the first active employee (WorkStatus_ 1) with the same
        // mobile number is taken. That link is written back to the user record through
        // ApiUserInfo.modify. A failed remote call aborts before any header is written.
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getMobile_();
            EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, (SqlWhere where) -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            // With no matching employee, hCode stays empty and the slip is created with empty
            // HCode_ and DeptCode_.
            if (entityHr.isPresent()) {
                hCode = entityHr.get().getCode_();
                DataSet svr2 = CspServer.target(ApiUserInfo.class).modify(handle, DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()).toDataSet());
                if (svr2.isFail())
                    throw new WorkingException(svr2.message());
            }
        }
        final String localHcode = hCode;
        String deptCode = "";
        if (!Utils.isEmpty(hCode)) {
            // The department always comes from the employee record, and an unknown person code
            // throws.
            deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode).orElseThrow(() -> new WorkingException(Lang.as("员工代码不存在！"))).getDeptCode_();
        }
        final String deptCode1 = deptCode;
        // Refuses the number if a header with it exists, otherwise inserts a draft dated today
        // with status 0, Final_ false and a total of 0.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isPresentThrow(() -> new WorkingException(String.format(Lang.as("单号%s已经存在请重新尝试！"), tbNo))).orElseInsert(item -> {
            item.setTB_(tb().name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setType_(0);
            item.setStatus_(0);
            item.setDeptCode_(deptCode1);
            item.setFinal_(false);
            item.setTOriAmount_(0.0);
            item.setHCode_(localHcode);
        });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, TBNoNotFindException {
        DataSet dataOut = new DataSet();
        final String tbNo = headIn.getString("TBNo_");
        // An unknown number throws TBNoNotFindException before anything else is read.
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage();
        // 设备操作员单据处理车牌号
        if (DitengCommon.isQFDeviceOperator(handle)) {
            // For device operators only, the plate is looked up in p_car_registration by company
            // and TransferCode_. car_no_ and car_num_ are added only when a registration row is
            // found.
            String carNum = dsH.getString("TransferCode_");
            if (!Utils.isBlank(carNum)) {
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.add("where par.corp_no_='%s' and par.car_num_='%s'", handle.getCorpNo(), carNum);
                dsB.openReadonly();
                if (!dsB.eof()) {
                    dataOut.head().setValue("car_no_", dsB.getValue("car_no_"));
                    dataOut.head().setValue("car_num_", carNum);
                }
            }
        }
        dataOut.head().copyValues(dsH.current());
        String updateUser = userList.getName(dsH.getString("UpdateUser_"));
        String appName = userList.getName(dsH.getString("AppUser_"));
        // 部门名称
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));
        // A missing department yields an empty name, whereas a missing person below throws
        // DataValidateException.
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        // 还库人员
        String hrName = "";
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                    .orElseThrow(() -> new DataValidateException(caption(Lang.as("还库人员不存在!")))).getName_();
        }
        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("HrName_", hrName);
        // Body lines are joined with the class table on company and ClassCode_ to bring in
        // WareName_ and IsSerialNumber_. Because it is an inner join, lines whose class has no row
        // are not returned.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();
        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException, DataException {
        // Every write below shares this transaction and is committed only at the end, so any
        // exception leaves nothing committed.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // This checks only the caller's Final_ flag; the stored status is checked further
            // down.
            if (headIn.getBoolean("Final_") == true)
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
            String tbNo = headIn.getString("TBNo_");
            // 设备操作员单据处理车牌号
            final boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            // Device operators must supply car_num_, which is stored as TransferCode_. Everyone
            // else must supply HCode_.
            if (isFPL) {
                // 处理车牌号
                String carNum = headIn.getString("car_num_");
                DataValidateException.stopRun(Lang.as("车牌号不允许为空！"), Utils.isEmpty(carNum));
                entityH.setTransferCode_(carNum);
            } else {
                // 处理还库人员
                DataValidateException.stopRun(caption(Lang.as("还库人不允许为空！")), !headIn.hasValue("HCode_"));
            }
            // A confirmed header cannot be saved again, even though the input passed the checks
            // above.
            if (entityH.getStatus_() == 1) {
                throw new WorkingException(Lang.as("已确认的单据不可以进行修改保存！"));
            }
            if (headIn.hasValue("TBDate_"))
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            entityH.setRemark_(headIn.getString("Remark_"));
            // HCode_ is overwritten from the input even when it is blank, as it may be for device
            // operators.
            entityH.setHCode_(headIn.getString("HCode_"));
            // The DeptCode_ from the input is kept only when no HCode_ is given; otherwise the
            // employee's department wins.
            String deptCode = headIn.getString("DeptCode_");
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_")).orElseThrow(() -> new WorkingException(Lang.as("员工代码不存在！"))).getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);
            // First pass: stored lines whose It_ is absent from dataIn are deleted. The loop calls
            // next() only for kept rows and relies on delete() to move the cursor on.
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), tbNo);
            cdsTranB.open();
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.next();
                else
                    cdsTranB.delete();
            }
            // The limit is checked after the deletions but inside the transaction, so an oversize
            // request also discards those deletions.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A line whose It_ is already stored is edited. A new line is appended with
                // CorpNo_, TBNo_ and Final_ copied from the header.
                if (cdsTranB.locate("It_", it))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                }
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The amount is price times quantity rounded to two decimals; for example 2.5 ×
                // 3.333 = 8.3325 becomes 8.33.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("BUNo_", dataIn.getString("BUNo_"));
                cdsTranB.setValue("BUIt_", dataIn.getInt("BUIt_"));
                cdsTranB.post();
                // The header total sums the rounded line amounts as posted; for example lines of
                // 8.33 and 1.50 give 9.83.
                totalAmount = totalAmount + cdsTranB.getDouble("OriAmount_");
            }
            entityH.setTOriAmount_(totalAmount);
            entityH.post();
            // 单身重新行号
            setBodyReindex(cdsTranB);
            // By this point setBodyReindex has renumbered the lines, so the returned It_ values
            // run 1 to n.
            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            // 提交事务
            tx.commit();
            return dataOut.setState(1);
        }
    }


    /**
     * Status -1 voids and 1 confirms; any other value throws. Both branches share one transaction,
     * and true is returned only after the commit.
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:
                    updateStatus3(tbNo, handle);
                    break;
                case 1:
                    updateStatus1(tbNo, handle);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // 提交事务
            tx.commit();
        }
        return true;
    }

    /**
     * Requires the finish permission for this document type before loading the header.
     */
    private void updateStatus1(String tbNo, IHandle handle) throws TBNoNotFindException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge." + tb().name().toLowerCase());
        DataValidateException.stopRun(caption(Lang.as("您没有还库单生效权限，不允许生效单据！")), !ps.isFinish());
        var entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        // Confirmed (1) and voided (-1) slips are rejected, so only other statuses such as draft 0
        // go on.
        int status = entityH.getStatus_();
        if (status == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (status == -1)
            throw new DataValidateException(Lang.as("已作废的单据不可以确认！"));
        // 设备操作员单据需有车牌号
        boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
        // The same operator split as in modify: device operators need a plate, everyone else needs
        // a return person.
        if (isFPL) {
            // 处理车牌号
            if (Utils.isEmpty(entityH.getTransferCode_()))
                throw new DataValidateException(Lang.as("车牌号为空，请选择指定的车牌号！"));
        } else {
            // 处理还库人员
            if (Utils.isEmpty(entityH.getHCode_()))
                throw new DataValidateException(caption(Lang.as("还库人员不允许为空！")));
        }
        // The header is posted before the body is checked. An empty body then throws inside the
        // caller's transaction, which is therefore not committed.
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        entityH.post();
        EntityMany<ChargeOfficeSupplyBEntity> items = EntityMany
                .open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("单身记录为空，不允许确认单据！")));
        // Each line is marked final and its stock moved back using the header's person and
        // department.
        for (ChargeOfficeSupplyBEntity item : items) {
            item.setFinal_(true);
            item.post();
            // 更新物品库存
            updateWareStock(handle, item, entityH.getHCode_(), entityH.getDeptCode_());
        }
        // Records which user confirmed which slip in the yearly history log.
        String tempStr = String.format(caption(Lang.as("%s 确认了草稿状态的物品还库单 %s")), handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Requires the recycle permission. It rejects slips that are already voided or final, and
     * changes only the header status, leaving body lines and stock untouched.
     */
    private void updateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge." + tb().name().toLowerCase());
        DataValidateException.stopRun(caption(Lang.as("您没有还库单作废权限，不允许作废")), !ps.isRecycle());
        var entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        if (status == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        if (entityH.getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        entityH.setStatus_(-1);
        entityH.post();
        String tempStr = String.format(caption(Lang.as("%s 作废了草稿状态的物品还库单 %s")), handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 更新物品库存
     *
     * @param hCode 还库人
     */
    protected void updateWareStock(IHandle handle, ChargeOfficeSupplyBEntity cosB, String hCode, String deptCode) throws DataValidateException {
        // num is the negative of the returned quantity, so subtracting it adds stock. For example,
        // returning 5 gives num -5, and a stock of 10 becomes 15.
        double num = -cosB.getNum_();
        // 退回的仓位 如果跟领用单中一致 则不扣减仓位中
        String cwCode = cosB.getCWCode_();
        // The issue line is found from BUNo_ and BUIt_, the slip number and line number of the
        // original issue.
        ChargeOfficeSupplyBEntity buB = EntityOne
                .open(handle, ChargeOfficeSupplyBEntity.class, cosB.getBUNo_(), cosB.getBUIt_().toString()).get();
        // isChangeCW is true when the item is returned to a different storage location than the
        // one it was issued from.
        var isChangeCW = !buB.getCWCode_().equals(cwCode);
        // 扣减物品库存表
        EntityOne<ChargeOfficeSupplyInfoEntity> cosi = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, buB.getWareCode_(), buB.getCWCode_())
                .isEmptyThrow(() -> new DataValidateException(String.format((Lang.as("物品代码%s不存在")), buB.getCWCode_())));
        ChargeOfficeSupplyInfoEntity cosInfo = cosi.get();
        // For the same location, the returned quantity is added to that location's stock row. For
        // a different location, that row keeps its stock and only gets the person, department and
        // a cleared OutDate_.
        cosInfo.setStock_(isChangeCW ? cosInfo.getStock_() : cosInfo.getStock_() - num);
        cosInfo.setOutDate_(null);
        cosInfo.setHCode_(hCode);
        cosInfo.setDeptCode_(deptCode);
        cosi.post(cosInfo);
        // With UID_ cleared, an existing row for the new location gets the quantity added.
        // Otherwise the same object, switched to the new CWCode_ with stock equal to the returned
        // quantity, is posted as that location's row; for example, returning 5 to an empty
        // location gives a stock of 5.
        if (isChangeCW) {
            cosInfo.setUID_(null);
            cosi = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, cosB.getWareCode_(), cwCode);
            if (cosi.isPresent()) {
                cosInfo = cosi.get();
                cosInfo.setStock_(cosInfo.getStock_() - num);
            } else {
                cosInfo.setStock_(-num);
                cosInfo.setCWCode_(cwCode);
            }
            cosInfo.setOutDate_(null);
            cosInfo.setHCode_(hCode);
            cosInfo.setDeptCode_(deptCode);
            cosi.post(cosInfo);
        }
        // 扣减物品种类头表
        EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, cosB.getClassCode_())
                .isEmptyThrow(() -> new DataValidateException(String.format((Lang.as("物品代码%s不存在")), cosB.getClassCode_())))
                .update(item -> {
                    // The returned quantity may not exceed the class's UseNum_. With 8 in use,
                    // returning 5 leaves 3, while returning 9 throws and aborts the confirmation.
                    if (-num > item.getUseNum_()) {
                        throw new RuntimeException(Lang.as("还库数量不允许大于领用数量"));
                    }
                    item.setUseNum_(item.getUseNum_() + num);
                });
    }

    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }
}
