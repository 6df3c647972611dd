/*
 * Runs the lifecycle of goods-requisition documents of type BU: each has a header row in
 * t_office_supply_h and numbered lines in t_office_supply_b. search, append, appendBU, download
 * and modify create, list, load and edit drafts. update_status moves a document from draft 0 to
 * confirmed 1 (or to 2 while a workflow check is pending), back to 0, or to void -1. Confirming
 * takes stock out of t_office_supply_info, raises UseNum_ on the class row and writes cost-detail
 * and cost-collect rows; cancelling a confirmed document reverses these and replays later cost
 * details. The recipient is a person code in HCode_, or a car number in TransferCode_ when
 * DitengCommon.isQFDeviceOperator is true (isFPL).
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.charge.entity.ChargeOfficeCostCollectEntity;
import com.sytenix.charge.entity.ChargeOfficeCostDetail;
import com.sytenix.charge.entity.ChargeOfficeInitCost;
import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyClassEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyInfoEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.DeptUserPermissionEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * The public methods take the session handle plus a head row or a data set, and return a DataSet
 * marked successful by setState(1) or setOk. The private helpers are reached only through
 * update_status.
 */
@Description(value = "物品领用单")
@Component
@LastModified(name = "张三", date = "2024-04-16")
public class SvrChargeTranBU implements IService {

    /**
     * Injected user cache, used for reading the caller's user record (person code, mobile,
     * department) and for turning user codes into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Passes this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranBU.class);
    }

    /**
     * Lists BU headers that match the optional filters in headIn, then adds display names for
     * department and recipient to each row.
     */
    public DataSet search(IHandle handle, DataRow headIn) {

        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, (SqlWhere whereh) -> {
                    // Only TBDate_From is checked, but TBDate_To is read as well, so callers must
                    // send both ends of the range together.
                    if (headIn.hasValue("TBDate_From")) {
                        whereh.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
                    }
                    // This condition is added whatever the input, so other document types stored
                    // in the same header table never appear.
                    whereh.eq("TB_", TBType.BU.name());
                    if (headIn.hasValue("TBNo_")) {
                        whereh.like("TBNo_", headIn.getString("TBNo_"));
                    }
                    if (headIn.hasValue("Status_")) {
                        // Status_ values above -2 match exactly (0, 1, 2 or -1). The value -2
                        // means "any status above -1", which lists every document except void
                        // ones. Values below -2 add no condition.
                        if (headIn.getInt("Status_") > -2) {
                            whereh.eq("Status_", headIn.getInt("Status_"));
                        } else if (headIn.getInt("Status_") == -2) {
                            whereh.gt("Status_", -1);
                        }
                    }
                    if (headIn.hasValue("DeptCode_")) {
                        whereh.eq("DeptCode_", headIn.getString("DeptCode_"));
                    }
                    if (headIn.hasValue("HCode_")) {
                        whereh.eq("HCode_", headIn.getString("HCode_"));
                    }
                    // The car filter arrives as car_num__name but is matched against
                    // TransferCode_, the column that holds the car number for isFPL documents.
                    if (headIn.hasValue("car_num__name")) {
                        whereh.eq("TransferCode_", headIn.getString("car_num__name"));
                    }
                    //按备注，领用人，车牌号、单号模糊查询
                    if (headIn.hasValue("SearchText_")) {
                        String searchText = headIn.getString("SearchText_").trim();
                        // AND() groups the four LIKE conditions so that their ORs do not loosen
                        // the filters above. For example, text "A12" matches a row whose remark,
                        // recipient code, car number or document number contains it.
                        whereh.AND().like("Remark_", searchText, SqlWhere.LinkOptionEnum.All)
                                .or().like("HCode_", searchText, SqlWhere.LinkOptionEnum.All)
                                .or().like("TransferCode_", searchText, SqlWhere.LinkOptionEnum.All)
                                .or().like("TBNo_", searchText, SqlWhere.LinkOptionEnum.All);
                    }
                }).
                dataSet().disableStorage();

        // Batch caches resolve department and person names without one query per row. getOrDefault
        // below supplies a default when a code is not found.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        // Walks every header row and writes DeptName_ and HrName_ into the result set itself,
        // after storage was disabled on it.
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }

        return dataOut.setState(1);
    }

    /**
     * Reserves a new BU document number and inserts an empty draft header (status 0, not final,
     * amount 0) dated today. Only the new number is returned.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException, UserNotFindException, ServiceExecuteException {
        // 创建新的单号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BU);
        // For isFPL sessions no recipient or department is filled in; the car number is supplied
        // later through modify.
        boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
        String deptCode = "";
        String Hcode = "";
        if (!isFPL) {
            // A missing user record stops creation with UserNotFindException before any header is
            // written.
            UserInfoEntity userinfo = this.userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            Hcode = userinfo.getPersonCode_();
            // When the user has no person code, an active employee (WorkStatus_ 1) with the same
            // mobile number is looked for. setMaximum(1) keeps only one match if several exist.
            if (!isFPL && Utils.isEmpty(Hcode)) {
                String myUserMobile = userinfo.getMobile_();
                var entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_",1);
                    where.sqlText().setMaximum( 1);
                });
                if (entityHr.isPresent()) {
                    Hcode = entityHr.get().getCode_();
                    // 将查询到的人员信息更新到用户信息
                    ApiUserInfo svr = CspServer.target(ApiUserInfo.class);
                    // The person code that was found is written back to the user record through
                    // the remote user service. A failed reply is raised as a validation error, so
                    // no header is created.
                    DataSet svr2 = svr.modify(handle, DataRow.of("HCode_", Hcode, "Code_", handle.getUserCode()).toDataSet());
                    if (svr2.isFail()) {
                        throw new DataValidateException(svr2.message());
                    }
                }
            }

            // The default department is the department of the recipient employee. A person code
            // with no employee row raises an error.
            if (!Utils.isEmpty(Hcode)) {
                // 设置默认部门
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, Hcode).orElseThrow(() -> new DataValidateException(Lang.as("员工代码不存在！"))).getDeptCode_();
            }
        }

        // 判断是否重复，如果不存在就写入数据库
        String deptCode1 = deptCode;
        // Local copies are needed because the insert lambda can only capture effectively final
        // variables.
        String localHcode = Hcode;
        // Throws if the generated number already exists; otherwise orElseInsert fills and saves
        // the new header.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("单号%s已经存在请重新尝试"), tbNo))).orElseInsert(item -> {
                    item.setTB_(TBType.BU.name());
                    item.setTBDate_(new FastDate());
                    item.setTBNo_(tbNo);
                    item.setType_(0);
                    item.setStatus_(0);
                    item.setDeptCode_(deptCode1);
                    item.setFinal_(false);
                    item.setTOriAmount_(0.00);
                    item.setHCode_(localHcode);
                });
        //返回TBNo单号
        DataSet dataOut = new DataSet();
        // The caller gets only TBNo_ in the head and uses it for later download or modify calls.
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }


    /**
     * Loads one document for display: header values plus names in the head, and lines joined with
     * class and cost data in the body. An unknown number throws TBNoNotFindException.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, ServiceExecuteException, DataException {
        DataSet dataOut = new DataSet();

        String tbNo = headIn.getString("TBNo_");
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage();
        boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
        // For isFPL sessions the car registration is looked up by car number within the company,
        // so car_no_ can be shown next to car_num_. When nothing is found, neither field is set.
        if (isFPL) {

            String carNum = dsH.getString("TransferCode_");
            if (!Utils.isBlank(carNum)) {
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.addWhere().eq("par.corp_no_", handle.getCorpNo()).eq("par.car_num_", carNum).build();
                dsB.openReadonly();
                if (!dsB.eof()) {
                    dataOut.head().setValue("car_no_", dsB.getValue("car_no_"));
                    dataOut.head().setValue("car_num_", carNum);
                }
            }

        }
        // Header values are copied after the car fields. Columns with the same name would
        // therefore take the header's values.
        dataOut.head().copyValues(dsH.current());

        // 复制更新人员、经办名称
        String updateUser = userList.getName(dsH.getString("UpdateUser_"));
        // Names of the last updater and of the approver are resolved through the user cache.
        String appName = userList.getName(dsH.getString("AppUser_"));

        // A missing department gives an empty name, but a recipient code with no employee row
        // raises an error.
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle,DeptEntity.class,dsH.getString("DeptCode_"));
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        String hrName = "";
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                    .orElseThrow(() -> new DataValidateException(Lang.as("领用人员不存在!"))).getName_();
        }
        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("HrName_", hrName);

        MysqlQuery dsB = new MysqlQuery(handle);
        // The inner join drops any line whose ClassCode_ has no class row. The left join keeps
        // lines with no cost-collect entry; CostUp_ is then empty.
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_,cc.cost_up_ as CostUp_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        // Cost-collect rows are matched by ware name and spec, not by code, so two classes with
        // the same name and spec share one cost entry.
        dsB.add("left join %s cc on b.CorpNo_=cc.corp_no_ and wc.WareName_=cc.desc_ and b.WareSpec_=cc.spec_", "t_office_cost_collect");
        dsB.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        // Lines come back in It_ order within the document.
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();

        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    //保存领用记录与基础表信息
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // Final_ is read from the submitted head, not from the stored header, so the refusal
            // depends on what the client sends.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String tbNo = headIn.getString("TBNo_");
            boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
            var cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("单号%s不存在"), tbNo)));
            var entityH = cdsTranH.get();
            // isFPL documents require a car number and store it in TransferCode_. All other
            // documents require HCode_.
            if (isFPL) {
                String carNum = headIn.getString("car_num_");
                DataValidateException.stopRun(Lang.as("车牌号不允许为空！"), Utils.isEmpty(carNum));
                entityH.setTransferCode_(carNum);
            } else {
                DataValidateException.stopRun(Lang.as("领用人不允许为空！"), !headIn.hasValue("HCode_"));
            }

            // The date changes only when one is supplied; Type_ and Remark_ below are always
            // overwritten, with an empty value if absent.
            if (headIn.hasValue("TBDate_")) {
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }

            entityH.setType_(headIn.getInt("Type_"));
            entityH.setRemark_(headIn.getString("Remark_"));

            String deptCode = headIn.getString("DeptCode_");
            // For person recipients the department is taken from the employee record and overrides
            // any DeptCode_ sent in; for isFPL the submitted DeptCode_ is kept.
            if (!isFPL && headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                        .orElseThrow(() -> new DataValidateException(Lang.as("员工代码不存在！"))).getDeptCode_();
            }

            entityH.setDeptCode_(deptCode);
            entityH.setHCode_(headIn.getString("HCode_"));

            // Loads every existing line of this document for the company so it can be compared
            // with the submitted lines.
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s", "t_office_supply_b");
            cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            cdsTranB.first();
            // The cursor moves forward only when a line is kept. delete() removes the current
            // record, and the loop then looks at the record that follows without calling next().
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }

            // The 500-line limit is checked after the deletions; the exception leaves before
            // tx.commit is reached.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            double totalAmount = 0.0;
            dataIn.first();
            // first() followed by fetch() visits every submitted line from the start.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");

                // 查询是否存在这个Detail对象
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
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
                // Line amount is price times quantity passed through Utils.roundTo with -2. For
                // example, price 2.5 and quantity 4 give 10.0.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));

                cdsTranB.post();

                // The header total is the sum of the stored, rounded line amounts, read back after
                // post.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            entityH.setTOriAmount_(totalAmount);
            entityH.post();


            // Renumbering runs after the header total is saved. Lines whose It_ had gaps, such as
            // 1, 3, 4, become 1, 2, 3, and the returned body shows the new numbers.
            setBodyReindex(cdsTranB);

            // 返回 DataSet 对象
            DataSet dataOut = new DataSet();
            // The head is filled from the header row as opened at the start of this method, before
            // the changes above were posted.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();
            return dataOut.setState(1);
        }
    }

    //更新单据状态与一些相关状态
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        // Routes the requested Status_ to its transition inside one transaction: -1 voids, 0
        // cancels and 1 confirms. Any other value raises WorkingException before commit.
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            // updateStatus1 gets the output data set so it can flag WorkFlow_ when the document is
            // sent to approval instead of being confirmed.
            switch (status) {
                case -1: {
                    this.updateStatus3(tbNo, handle);
                    break;
                }
                case 0: {
                    this.updateStatus0(tbNo, handle);
                    break;
                }
                case 1: {
                    this.updateStatus1(tbNo, handle, headIn, dataSet);
                    break;
                }
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
        }
        // The data set is marked OK after commit; for confirm it may carry WorkFlow_ in its head.
        return dataSet.setOk();
    }

    /**
     * Lists confirmed BU lines that can still be returned or scrapped: their class is enabled and
     * visible to the user, their stock item has an issue date, and no BL or AT line points at them
     * yet.
     */
    public DataSet searchBU(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataOut = new DataSet();
        var f = new BuildQuery(handle);
        // Fixed filters: this company, enabled classes, BU documents, and only documents with
        // Final_ set.
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("w.Disable_", 0);
        f.byField("h.TB_", TBType.BU.name());
        f.byField("h.Final_", true);
        // A stock row without OutDate_ has not been issued, so its lines are left out.
        f.byParam("wi.OutDate_<>'' and wi.OutDate_ is not null");

        boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
        String hCode = headIn.getString("HCode_");
        String objCode = headIn.getString("ObjCode_");

        //是否允许转借，归还
        if (TBType.AT.name().equals(headIn.getString("TB_")) || TBType.BL.name().equals(headIn.getString("TB_"))) {
            // For transfer (AT) or scrap (BL) lookups a recipient is mandatory; the message names
            // a car number or a person depending on isFPL. AT lookups also keep only classes with
            // serial numbers.
            DataValidateException.stopRun(String.format(Lang.as("请选择领用%s后再执行查询！"), isFPL ? Lang.as("车牌号") : Lang.as("人员")), Utils.isEmpty(objCode));
            if (TBType.AT.name().equals(headIn.getString("TB_"))) {
                f.byField("w.IsSerialNumber_", true);
            }
        }

        //当前人员部门
        String userDeptCode = userList.get(handle.getUserCode())
                .map(UserInfoEntity::getDeptCode_)
                .orElse("");
        // Collects the user's own department plus each department from the permission table as a
        // quoted, comma-separated list.
        StringBuilder stringBuilder = new StringBuilder("");

        if (!Utils.isEmpty(userDeptCode)) {
            stringBuilder.append("'");
            stringBuilder.append(userDeptCode);
            stringBuilder.append("'");
            stringBuilder.append(",");
        }

        //获取所有的部门代码
        DataSet dataOutDept = EntityMany.open(handle, DeptUserPermissionEntity.class, handle.getUserCode())
                .dataSet();
        dataOutDept.first();
        while (dataOutDept.fetch()) {
            stringBuilder.append("'");
            stringBuilder.append(dataOutDept.getString("LinkDeptCode_"));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        //判断是否是空
        if (Utils.isEmpty(stringBuilder.toString())) {
            f.byParam("w.IsVisible_ = 1");
        } else {
            // Cuts the trailing comma. For example, "'D01','D05'," becomes "'D01','D05'", which
            // fills the IN list of the class-permission subquery.
            String dept = stringBuilder.substring(0, stringBuilder.length() - 1);
            // A class shows up when it is visible to all, or when the permission table grants it
            // to any of the collected departments.
            String paramStr = "w.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=w.ClassCode_)";
            f.byParam(String.format(paramStr, "t_office_supply_permission", handle.getCorpNo(), dept));
        }

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        // A non-empty HCode_ filters the recipient; ObjCode_ below adds a second filter on car or
        // person according to isFPL.
        if (!"".equals(hCode)) {
            f.byField("h.HCode_", hCode);
        }

        if (headIn.hasValue("ObjCode_")) {
            if (isFPL) {
                f.byField("h.TransferCode_", objCode);
            } else {
                f.byField("h.HCode_", objCode);
            }
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }

        if (headIn.hasValue("SearchText_")) {
            // Free text is matched against spec, ware code and ware name.
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // MaxRecord_ caps the rows read from the database, before the exclusion step below, so
            // fewer rows may be returned.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.HCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,w.WareName_,b.WareSpec_,b.Unit_,b.Num_,w.UseNum_,");
        f.add("b.Price_,b.OriAmount_,b.Remark_,b.CWCode_,b.TBNo_,b.It_ from %s b", "t_office_supply_b");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "t_office_supply_h");
        f.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "t_office_supply_class");
        // The stock join matches ware code and warehouse, and keeps only rows whose Stock_ is zero
        // or more.
        f.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.WareCode_=wi.WareCode_ and b.CWCode_=wi.CWCode_ and wi.Stock_>=0", "t_office_supply_info");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        // Rows come ordered by date, document number and line number.
        DataSet dataSet = f.openReadonly();

        //查询是否存在对应的归还和报废记录
        // 获取数据
        List<Object[]> tbNoIts = dataSet.records().stream()
                .map(item -> new Object[]{item.getString("TBNo_"),item.getString("It_") })
                .collect(Collectors.toList());

        // Without candidate lines there is nothing to exclude, and an empty OK result is returned.
        if (Utils.isEmpty(tbNoIts)) {
            return dataOut.setOk();
        }

        // Fetches every BL or AT line that points back to one of the candidate BU lines through
        // BUNo_ and BUIt_. Unlike getBLOrATNo, no status filter is applied here.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.UID_,BUNo_,BUIt_ from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        // 构造查询条件并执行查询
        ds.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .in("h.TB_", Arrays.asList(TBType.BL.name(), TBType.AT.name()))
                .inGroup(Arrays.asList("BUNo_", "BUIt_"), tbNoIts)
                .build();
        ds.openReadonly().disableStorage();
        // Only candidates with no matching BL or AT reference are copied to the output.
        while (dataSet.fetch()) {
            String buNo = dataSet.getString("TBNo_");
            String buIt = dataSet.getString("It_");

            // It_ is compared as a string because the pairs above were built with getString.
            if (!ds.locate("BUNo_;BUIt_", new Object[]{buNo, buIt})) {
                // 没有对应记录，显示
                dataOut.append().copyRecord(dataSet.current());
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Cancels a confirmed or pending document back to draft. It requires cancel permission,
     * refuses documents in draft or void status, and refuses documents whose lines are referenced
     * by a confirmed scrap or return.
     */
    private void updateStatus0(String tbNo, IHandle handle) throws TBNoNotFindException, DataException {
        // 判断用户是否具备撤销领用单据的权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bu");
        // The check uses the permission key acc.tran.charge.bu.
        DataValidateException.stopRun(Lang.as("您没有领用单撤销权限，不允许撤销单据！"), !ps.isCancel());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        boolean isFPL = DitengCommon.isQFDeviceOperator(handle);

        // Only statuses other than 0 and -1 pass, that is 1 (confirmed) or 2 (awaiting approval).
        if (entityH.getStatus_().intValue() == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }

        if (entityH.getStatus_().intValue() == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤消！"), entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }
        // 获取单据身数据

        EntityMany<ChargeOfficeSupplyBEntity> entityB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("单身记录为空，不允许确认单据")));

        // Cancelling stops if any line already has a confirmed BL document referencing it, and
        // then likewise for AT.
        DataSet cdsTranB = entityB.dataSet();

        // 判断是否存在已报废或已还库的物品
        if(existBLOrAT(cdsTranB,TBType.BL.name(),handle)){
            throw new DataValidateException(String.format(Lang.as("此单据 %s 中存在已报废的物品，不允许撤消"), tbNo));
        }
        if(existBLOrAT(cdsTranB,TBType.AT.name(),handle)){
            throw new DataValidateException(String.format(Lang.as("此单据 %s 中存在已还库的物品，不允许撤消！"), tbNo));
        }

        // 撤消单据生效状态
        int oldStatus = entityH.getStatus_();
        // The old status is kept because stock and cost are reversed only for documents that were
        // really confirmed; a document in status 2 never changed stock.
        entityH.setStatus_(0);
        entityH.setFinal_(false);
        entityH.post();

        for (ChargeOfficeSupplyBEntity item : entityB) {
            // 设置属性值
            item.setFinal_(false);
            item.post();
            // The stock row gets the car number or the person as its holder; the department is
            // blanked for isFPL.
            String objCode = isFPL ? entityH.getTransferCode_() : entityH.getHCode_();
            String deptCode = isFPL ? "" : entityH.getDeptCode_();
            //改变物品库存
            if (oldStatus == 1) {
                // Passing the negated quantity returns stock: for a line of 3, the stock rises by
                // 3, UseNum_ drops by 3 and OutDate_ is cleared.
                this.updateWareStock(item.getClassCode_(), item.getWareCode_(), entityH.getTBDate_(), objCode, deptCode, -item.getNum_(), item.getCWCode_(), handle);
                // The cost-detail row of this line is removed and later cost details for the same
                // ware are recomputed.
                this.updateDetail(handle, item.getTBNo_(), item.getIt_());
            }
        }
        String tempStr = String.format(Lang.as("%s 撤消了已生效的物品领用单 %s"), handle.getUserCode(), tbNo);
        // The cancel is recorded in the one-year history log with the user code and document
        // number.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Returns true as soon as any line of the set has a confirmed document of type tb referencing
     * it; an empty set gives false.
     */
    private boolean existBLOrAT(DataSet cdsTranB, String tb, IHandle handle) {
        //判断单身是否存在指定类别的已生效记录
        boolean result = false;
        // Rewinds first, because the caller's data set may already have been read.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isExists = getBLOrATNo(cdsTranB.current(), tb, handle);

            //如果存在就直接退出
            if (isExists) {
                result = true;
                break;
            }
        }

        return result;
    }

    //获取报废或者归还单据
    private boolean getBLOrATNo(DataRow dsB, String tb, IHandle handle) {
        // Checks whether a confirmed (Status_ 1) document of type tb contains a line whose BUNo_
        // and BUIt_ point to the given BU line.
        MysqlQuery ds = new MysqlQuery(handle);
        // One row is enough to answer whether such a line exists.
        ds.setMaximum(1);
        ds.add("select b.UID_ from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        ds.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("h.TB_", tb)
                .eq("h.Status_", 1)
                .eq("BUNo_", dsB.getString("TBNo_"))
                .eq("BUIt_", dsB.getInt("It_"))
                .build();
        ds.open();
        return !ds.eof();
    }

    /**
     * Confirms a draft: checks permission, recipient and status, may hand the document to a
     * workflow, and otherwise marks header and lines final, takes stock and updates cost.
     */
    private void updateStatus1(String tbNo, IHandle handle, DataRow headIn, DataSet dataSet) throws DataException {
        //判断是否自动确认
        boolean isAuto = headIn.getBoolean("isAuto");
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bu");
        DataValidateException.stopRun(Lang.as("您没有领用单生效权限，不允许生效单据！"), !ps.isFinish());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        boolean isFPL = DitengCommon.isQFDeviceOperator(handle);

        // isFPL documents need a car number; all others need a recipient person.
        if (isFPL) {
            if (Utils.isBlank(entityH.getTransferCode_())) {
                throw new WorkingException(Lang.as("车牌号为空，请选择指定的车牌号！"));
            }
        } else {
            if (Utils.isEmpty(entityH.getHCode_())) {
                throw new WorkingException(Lang.as("领用人员不允许为空！"));
            }
        }

        // 检查是否重复确认
        int status = entityH.getStatus_();
        // Statuses 1 and -1 are refused, so confirmation is possible from 0 and also from 2, which
        // is how an approved workflow document gets confirmed.
        if (status == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        }
        if (status == -1) {
            throw new WorkingException(Lang.as("单据已作废，不允许确认！"));
        }

        // ofElseThrow rejects a header whose TB_ is not a known type.
        TBType tb = TBType.ofElseThrow(entityH.getTB_());

        if (!isAuto) {
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", tb.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

            // 是否启用工作流
            if (workFlowEnabled) {
                // 获取工作流对应的服务类
                String flowClass = TbUtils.getFlowClass(handle, tb);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                // 启动审核流程
                DataRow dataRow = new DataRow().loadFromEntity(entityH);
                // When the workflow bean's check returns false, the document waits at status 2
                // with no stock or cost change, and WorkFlow_ tells the caller.
                if (!obj.check(dataRow)) {
                    // 修改状态值为待审核
                    entityH.setStatus_(2);
                    entityH.post();
                    dataSet.head().setValue("WorkFlow_", true);
                    return;
                }
            }
        }

        // 设置单据头状态及最终标志
        entityH.setStatus_(1);
        // The header is posted before the lines are checked. A zero quantity below still throws
        // before update_status commits.
        entityH.setFinal_(true);
        entityH.post();

        // 更新单据身
        EntityMany<ChargeOfficeSupplyBEntity> items = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException(Lang.as("单身记录为空，不允许确认单据！")));
        // A header with no lines raises an error instead of being confirmed.
        for (ChargeOfficeSupplyBEntity item : items) {


            if (item.getNum_() == 0) {
                throw new WorkingException(String.format(Lang.as("序%s领用数量不能为零！"), item.getIt_()));
            }
            // 设置属性值
            item.setFinal_(true);
            item.post();
            String objCode = isFPL ? entityH.getTransferCode_() : entityH.getHCode_();
            String deptCode = isFPL ? "" : entityH.getDeptCode_();
            // A positive quantity lowers stock, sets OutDate_ to the document date and records the
            // holder.
            updateWareStock(item.getClassCode_(), item.getWareCode_(), entityH.getTBDate_(), objCode, deptCode, item.getNum_(), item.getCWCode_(), handle);
            // Cost is updated line by line, so two lines with the same ware name and spec both
            // draw on the running cost.
            updateCostAndAppendDetail(handle, item);
        }
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的物品领用单 %s"), handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Voids a document. It requires recycle permission and refuses documents already void or
     * marked final; there is no stock effect.
     */
    private void updateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        //判断是否具备作废权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bu");
        DataValidateException.stopRun(Lang.as("您没有领用单作废权限，不允许作废！"), !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        // 检查单据状态
        int status = entityH.getStatus_();
        // A void document cannot be voided again.
        if (status == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }

        // 检查是否已经生效
        if (entityH.getFinal_()) {
            // Final documents must first be cancelled through status 0.
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }


        // 设置单据头状态为-1（作废）
        entityH.setStatus_(-1);
        // Only the status changes; Final_ is already false here.
        entityH.post();
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的物品领用单 %s"), handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }


    /**
     * Records the cost of one issued line by moving-average cost. The prior state comes from the
     * cost-collect row (quantity, amount, unit cost) or, when that is absent, from the
     * initial-cost row. The issue is valued at the prior unit cost.
     */
    private void updateCostAndAppendDetail(IHandle handle, ChargeOfficeSupplyBEntity headIn) {
        // Cost rows are keyed by ware name and spec, taken from the class row of this line.
        ChargeOfficeSupplyClassEntity entity1 = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, headIn.getClassCode_()).get();
        EntityOne<ChargeOfficeCostCollectEntity> entity2 = EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, entity1.getWareName_(), headIn.getWareSpec_());
        ChargeOfficeCostCollectEntity collectEntity = entity2.get();
        double lastAmount = 0.0;
        double num = 0.0;
        double lastUp = 0.0;
        // When neither source exists, the prior quantity, amount and unit cost all stay 0.
        if (collectEntity != null) {
            num = collectEntity.getNum_();
            lastAmount = collectEntity.getAmount_();
            lastUp = collectEntity.getCost_up_();
        } else {
            // From the initial cost, the amount is initial unit price times initial stock; for
            // example, 10 at 5.0 gives 50.0.
            ChargeOfficeInitCost entity4 = EntityOne.open(handle, ChargeOfficeInitCost.class, entity1.getWareName_(), headIn.getWareSpec_()).get();
            if (entity4 != null) {
                num = entity4.getStock_();
                lastAmount = entity4.getInup_() * entity4.getStock_();
                lastUp = entity4.getInup_();
            }
        }
        // Example: prior quantity 10, amount 50.0, unit cost 5.0, issue 4. The issue value is
        // 20.0, the remaining amount 30.0, the remaining quantity 6, and the new unit cost 5.0.
        double lastAmount1 = headIn.getNum_() * lastUp;
        double amount1 = lastAmount - lastAmount1;
        double num1 = num - headIn.getNum_();
        double costUp1;
        // A zero remaining quantity sets the unit cost to 0 to avoid dividing by zero; a negative
        // quantity still divides.
        if (num1 == 0) {
            costUp1 = 0.00;
        } else {
            costUp1 = Utils.roundTo(amount1 / num1, -2);
        }
        double lastUp1 = lastUp;
        // The detail row is keyed by document number and line number as text.
        EntityOne<ChargeOfficeCostDetail> entity3 = EntityOne.open(handle, ChargeOfficeCostDetail.class, headIn.getTBNo_(), headIn.getIt_() + "");

        // A detail row that already exists for this line is left unchanged.
        entity3.orElseInsert(itemDetail -> {
            itemDetail.setTb_date_(new Datetime());
            itemDetail.setTbno_(headIn.getTBNo_());
            itemDetail.setIt_(headIn.getIt_());
            itemDetail.setDesc_(entity1.getWareName_());
            itemDetail.setSpec_(headIn.getWareSpec_());
            itemDetail.setInup_(headIn.getPrice_());
            itemDetail.setAmount_(lastAmount1);
            itemDetail.setNum_(headIn.getNum_());
            itemDetail.setLastup_(lastUp1);
            itemDetail.setCostup_(costUp1);
            itemDetail.setCost_amount_(amount1);
            itemDetail.setCost_stock_(num1);
        });
        // 更新成本归集表
        entity2.update(item -> {
            item.setCost_up_(costUp1);
            item.setNum_(num1);
            item.setAmount_(amount1);
        });

    }

    /**
     * Applies a signed quantity to one stock row and to its class: positive issues, negative
     * returns. The stock row is found by ware code and warehouse, and each missing row raises a
     * validation error.
     */
    private void updateWareStock(String classCode, String wareCode, Datetime tbDate, String hCode, String deptCode, double num, String cwCode, IHandle handle) throws DataValidateException {
        // 更新物品库存信息
        EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode, cwCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前%s物品代码不存在"), wareCode))).update(item -> {
                    // The ware name is looked up only for the message of the stock check.
                    String wareName = EntityQuery.findOne(handle, ChargeOfficeSupplyClassEntity.class, item.getClassCode_()).get().getWareName_();
                    // Issuing more than the stock raises a RuntimeException. A negative quantity
                    // never fails this check.
                    if (item.getStock_() < num) {
                        throw new RuntimeException(String.format(Lang.as("%s,%s,领用数量%s大于库存数量%s"), wareName, item.getWareSpec_(), num, item.getStock_()));
                    }
                    item.setStock_(item.getStock_() - num);
                    // Issues stamp OutDate_ with the document date; returns clear it, which
                    // removes the row from searchBU results.
                    if (num > 0) {
                        item.setOutDate_(tbDate);
                    } else {
                        item.setOutDate_(null);
                    }
                    // The holder and department are overwritten on each call, including returns.
                    item.setHCode_(hCode);
                    item.setDeptCode_(deptCode);
                });

        // 更新物品使用数量
        EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, classCode).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前%s物品代码不存在"), classCode))).update(item -> {
            // UseNum_ moves opposite to stock: issuing 3 adds 3, a return of 3 subtracts 3.
            item.setUseNum_(item.getUseNum_() + num);
        });
    }

    /**
     * Removes the cost-detail row of a cancelled line and recomputes every later detail row for
     * the same ware name and spec. It starts from the last earlier row or from the initial cost,
     * then writes the final running totals to the cost-collect row. Nothing happens if the line
     * had no detail row.
     */
    private void updateDetail(IHandle handle, String tbNo, int it) {
        double costStock = 0.00;
        double costUp = 0.00;
        double costAmount = 0.00;
        double LastUp = 0.00;
        EntityOne<ChargeOfficeCostDetail> entityOne = EntityOne.open(handle, ChargeOfficeCostDetail.class, tbNo, it + "");
        if (entityOne.isPresent()) {
            ChargeOfficeCostDetail entity = entityOne.get();
            String desc = entity.getDesc_();
            String spec = entity.getSpec_();
            // The row is deleted first, so the replay below no longer includes it.
            entityOne.delete();
            //创建查询构建器
            BuildQuery f = new BuildQuery(handle);
            f.add("select * from %s", "t_office_cost_detail");
            f.byField("corp_no_", handle.getCorpNo());
            f.byField("desc_", desc);
            f.byField("spec_", spec);
            // The latest row dated before the deleted one gives the starting stock, amount and
            // unit cost.
            f.byParam(String.format("tb_date_ < '%s'", entity.getTb_date_()));
            f.setOrderText("order by tb_date_ DESC");
            f.setMaximum(1);
            DataSet beforeDataSet = f.openReadonly();

            BuildQuery f2 = new BuildQuery(handle);
            f2.add("select * from %s", "t_office_cost_detail");
            f2.byField("corp_no_", handle.getCorpNo());
            f2.byField("desc_", desc);
            f2.byField("spec_", spec);
            // Later rows are replayed in date, document and line order.
            f2.byParam(String.format("tb_date_ > '%s'", entity.getTb_date_()));
            f2.setOrderText("order by tb_date_,tbno_,it_");
            DataSet afterDataSet = f2.openReadonly();

            //期初成本
            ChargeOfficeInitCost entityInit = EntityOne.open(handle, ChargeOfficeInitCost.class, desc, spec).get();

            // Without an earlier row the start comes from the initial cost; if that is also
            // absent, everything starts at 0.
            if (beforeDataSet.eof()) {//判断是否存在前一条
                if (entityInit != null) {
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
                while (afterDataSet.fetch()) {
                    // Rows whose document number begins with the two letters of AU add quantity
                    // and amount and set the last price from their inup_; every other row
                    // subtracts.
                    if (TBType.AU.name().equals(afterDataSet.getString("tbno_").substring(0, 2))) {
                        costStock = costStock + afterDataSet.getDouble("num_");
                        costAmount = costAmount + afterDataSet.getDouble("amount_");
                        // Example: start 10 units worth 50.0, then an AU row of 5 units worth
                        // 30.0. This gives 15 units worth 80.0 and a unit cost of about 5.33.
                        costUp = costStock == 0 ? 0.00 : costAmount / costStock;
                        LastUp = afterDataSet.getDouble("inup_");
                    } else {
                        costStock = costStock - afterDataSet.getDouble("num_");
                        costAmount = costAmount - afterDataSet.getDouble("amount_");
                        costUp = costStock == 0 ? 0.00 : costAmount / costStock;
                    }
                    double costStock1 = costStock;
                    double costAmount1 = costAmount;
                    double costUp1 = costUp;
                    double LastUp1 = LastUp;
                    // Each later detail row gets the running totals as they stand after that row.
                    EntityOne<ChargeOfficeCostDetail> entity2 = EntityOne.open(handle, ChargeOfficeCostDetail.class, afterDataSet.getString("tbno_"), afterDataSet.getString("it_"));
                    entity2.update(item -> {
                        item.setCost_amount_(costAmount1);
                        item.setCostup_(costUp1);
                        item.setCost_stock_(costStock1);
                        item.setLastup_(LastUp1);
                        // The row's amount is recomputed as the last price times its quantity.
                        item.setAmount_(LastUp1 * afterDataSet.getDouble("num_"));
                    });
                    // The unit cost after this row becomes the last price for the next row.
                    LastUp = costUp;
                }
            }

            //更新成本归集表
            double costStock2 = costStock;
            double costAmount2 = costAmount;
            double costUp2 = costUp;
            // The cost-collect row ends with the totals after the last replayed row, or the start
            // values if none follow.
            EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, desc, spec).update(item -> {
                item.setNum_(costStock2);
                item.setAmount_(costAmount2);
                item.setCost_up_(costUp2);
            });
        }
    }

    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Adds one line to a document in one transaction, creating the draft header first when the
     * number is new. The same ware and warehouse cannot appear twice, and the returned head
     * carries the number and the UID_ of the new line.
     */
    @Description("添加单据")
    public DataSet appendBU(IHandle handle, DataRow headIn) throws DataException, UserNotFindException, ServiceExecuteException {
        try (Transaction tx = new Transaction(handle)) {

            String tbNo = headIn.getString("TBNo_");
            String wareCode = headIn.getString("WareCode_");
            String cwCode = headIn.getString("CWCode_");
            boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
            String Hcode = "";
            String deptCode = "";

            if (!isFPL) {
                UserInfoEntity userinfo = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
                Hcode = userinfo.getPersonCode_();
                // A supplied HCode_ overrides the user's own person code; the mobile lookup runs
                // only when both are empty.
                if (headIn.hasValue("HCode_")) {
                    Hcode = headIn.getString("HCode_");
                }

                if (Utils.isEmpty(Hcode)) {
                    String myUserMobile = userinfo.getMobile_();
                    var entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                        where.eq("Mobile_", myUserMobile);
                        where.eq("WorkStatus_",1);
                        where.sqlText().setMaximum( 1);
                    });
                    if (entityHr.isPresent()) {
                        Hcode = entityHr.get().getCode_();
                        // 将查询到的人员信息更新到用户信息
                        ApiUserInfo svr = CspServer.target(ApiUserInfo.class);
                        DataSet svr2 = svr.modify(handle, DataRow.of("HCode_", Hcode, "Code_", handle.getUserCode()).toDataSet());
                        if (svr2.isFail()) {
                            throw new DataValidateException(svr2.message());
                        }
                    }
                }

                if (!Utils.isEmpty(Hcode)) {
                    // 设置默认部门
                    deptCode = EntityQuery.findOne(handle, PhrEntity.class, Hcode).orElseThrow(() -> new DataValidateException(Lang.as("员工代码不存在！"))).getDeptCode_();
                }
            }

            // 判断是否重复，如果不存在就写入数据库
            String localHcode = Hcode;
            String deptCode1 = deptCode;
            EntityOne<ChargeOfficeSupplyHEntity> entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
            // The header is created only if missing. For an existing header the recipient, date
            // and type are left as they are.
            if (entityH.isEmpty()) {
                entityH.orElseInsert(item -> {
                    item.setTB_(TBType.BU.name());
                    if (headIn.hasValue("TBDate_")) {
                        item.setTBDate_(headIn.getFastDate("TBDate_"));
                    } else {
                        item.setTBDate_(new FastDate());
                    }
                    item.setTBNo_(tbNo);

                    if (headIn.hasValue("Type_")) {
                        item.setType_(headIn.getInt("Type_"));
                    } else {
                        item.setType_(0);
                    }

                    item.setStatus_(0);

                    // A supplied department wins over the recipient's department.
                    if (headIn.hasValue("DeptCode_")) {
                        item.setDeptCode_(headIn.getString("DeptCode_"));
                    } else {
                        item.setDeptCode_(deptCode1);
                    }
                    item.setFinal_(false);

                    if (headIn.hasValue("TOriAmount_")) {
                        item.setTOriAmount_(headIn.getDouble("TOriAmount_"));
                    } else {
                        item.setTOriAmount_(0.00);
                    }
                    // isFPL headers store CarNum_ as the car number and leave HCode_ unset.
                    if (isFPL) {
                        item.setTransferCode_(headIn.getString("CarNum_"));
                    } else {
                        item.setHCode_(localHcode);
                    }
                    if (headIn.hasValue("HRemark_")) {
                        item.setRemark_(headIn.getString("HRemark_"));
                    }
                });
            }
            EntityMany<ChargeOfficeSupplyBEntity> entityB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, where -> where.eq("TBNo_", tbNo));
            if (entityB.isPresent()) {
                // The locate on WareCode_ and CWCode_ stops a second line for the same ware and
                // warehouse.
                if (entityB.dataSet().locate("WareCode_;CWCode_;", wareCode, cwCode)) {
                    throw new DataValidateException(String.format(Lang.as("物品 [%s,%s]%s, 仓别：%s 已存在！"), headIn.getString("WareName_"), headIn.getString("WareSpec_"), wareCode, cwCode));
                }
            }
            // The line amount is rounded the same way as in modify; for example, 2.5 times 4 gives
            // 10.0.
            double oriAmount = Utils.roundTo(headIn.getDouble("Price_") * headIn.getDouble("Num_"), -2);
            entityB.insert(item -> {
                item.setTBNo_(tbNo);
                // The new line number is the current count plus one, so with 3 lines the new one
                // becomes It_ 4. Gaps left by deletions are not reused.
                item.setIt_(entityB.size() + 1);
                item.setClassCode_(headIn.getString("ClassCode_"));
                item.setWareCode_(wareCode);
                item.setWareSpec_(headIn.getString("WareSpec_"));
                item.setUnit_(headIn.getString("Unit_"));
                if (headIn.hasValue("BRemark_")) {
                    item.setRemark_(headIn.getString("BRemark_"));
                } else {
                    item.setRemark_(headIn.getString("Remark_"));
                }
                item.setNum_(headIn.getDouble("Num_"));
                item.setPrice_(headIn.getDouble("Price_"));
                item.setOriAmount_(oriAmount);
                item.setCWCode_(headIn.getString("CWCode_"));
                item.setFinal_(false);
            });
            // The header total grows by this line's amount instead of being summed again.
            entityH.update(item -> {
                item.setTOriAmount_(oriAmount + item.getTOriAmount_());
            });
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            // The UID_ is taken from the last entry of the line list, the line just inserted.
            data.head().setValue("UID_", entityB.get(entityB.size() - 1).getUID_());
            tx.commit();
            //返回TBNo单号
            return data.setState(1);
        }
    }

    //撤销审批流中的领用单
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // Cancels the approval of a document in workflow and puts it back to draft, unless it is
        // already confirmed.
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // The workflow records are updated before the header status is checked; a confirmed
        // document still raises an error afterwards.
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        EntityOne<ChargeOfficeSupplyHEntity> entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Status 1 is refused, so a confirmed document must be cancelled through update_status.
        if (entityH.get().getStatus_().intValue() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // Only the status is reset to 0; Final_ and the lines stay as they are.
        entityH.update(item -> {
            item.setStatus_(0);
        });
        return new DataSet().setState(1);
    }
}
