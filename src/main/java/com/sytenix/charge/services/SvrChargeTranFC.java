/*
 * Handles office-supply purchase requisitions of document type FC: searching headers, listing body
 * lines that still await receipt, creating a draft header, loading and editing a requisition with
 * its body lines, and moving it between draft (0), effective (1) and voided (-1) status.
 * update_status runs one of updateStatus0, updateStatus1 or updateStatus3 inside a single
 * transaction. updateStatus1 writes each body line into the supply info table through
 * appendToWareInfo, and updateStatus3 deletes those info rows again. updateStatus0 refuses to run
 * when existAU and getAUNo find a body ware code on a non-voided AU document. Hand-written SQL in
 * download, modify, getDetailData and getAUNo embeds text only after passing it through quoteText,
 * and the injected userList supplies user names and the caller's person and department codes.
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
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
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pdm.entity.DeptUserPermissionEntity;
import site.diteng.common.pdm.services.TAppProductBarcode;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Description("物品请购单")
@Component
@LastModified(name = "王小明", date = "2024-04-16")
public class SvrChargeTranFC implements IService {
    /**
     * Injected user cache, used to turn user codes into display names and to read the calling
     * user's department and person code.
     */
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        // Running the class directly only passes it to ServiceSign.buildSourceCode; service calls
        // never go through here.
        ServiceSign.buildSourceCode(SvrChargeTranFC.class);
    }

    /**
     * 用于搜索-办公用品请购单表头
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // TB_ is always fixed to FC, so only requisition headers come back. The date range is
        // added only when TBDate_From is present, and TBDate_To is taken as it stands.
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, (SqlWhere where) -> {
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", TBType.FC.name());
            if (headIn.hasValue("TBNo_")) {
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("Status_")) {
                // Status_ above -2 is matched exactly, so -1 finds voided headers. Exactly -2
                // means every header that is not voided (0 and 1), and anything below -2 adds no
                // status filter at all.
                if (headIn.getInt("Status_") > -2) {
                    where.eq("Status_", headIn.getInt("Status_"));
                } else if (headIn.getInt("Status_") == -2) {
                    // 查询所有订单，只要不是已作废的
                    where.gt("Status_", -1);
                }
            }
            if (headIn.hasValue("PayType_")) {
                where.eq("PayType_", headIn.getInt("PayType_"));
            }
            if (headIn.hasValue("HCode_")) {
                where.eq("HCode_", headIn.getString("HCode_"));
            }
            // SearchText_ adds one AND group of ORed LIKE tests over Remark_, HCode_, TBNo_ and
            // SupName_, so a header matches when any one of the four columns contains the text.
            if (headIn.hasValue("SearchText_")) {
                where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("HCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("SupName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();

        // Both sort fields are passed as one comma-separated string in a single array element.
        dataOut.setSort(new String[]{"TBNo_,TBDate_"});

        // Batch caches resolve names per code without running a query for every row. WorkerName_
        // and HrName_ are both looked up from HCode_, so they carry the same name.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            // 员工名
            dataOut.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            // 制单人
            dataOut.setValue("UserName_", userList.getName(dataOut.getString("UserCode_")));
            // 部门名称
            dataOut.setValue("DeptName_",
                    findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            // 请购人
            dataOut.setValue("HrName_", findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
        }
        // State 1 tells the caller that the call succeeded.
        return dataOut.setState(1);
    }

    /**
     * 查询可发出货物清单-办公用品请购单
     */
    public DataSet searchFC(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Joins body lines (b), headers (h), class rows (w) and info rows (wi) to list lines of
        // effective requisitions for one supplier that are still open for receipt.
        BuildQuery query = new BuildQuery(handle);

        // Read up front but applied only when PayType_ is present in the input.
        int payType = headIn.getInt("PayType_");

        // stopRun throws when its condition is true, so a supplier code is required unless the
        // input carries an Import value.
        DataValidateException.stopRun(Lang.as("请选择供应商后再执行查询！"), !headIn.hasValue("SupCode_") && !headIn.hasValue("Import"));
        query.byField("h.CorpNo_", handle.getCorpNo());
        query.byField("h.Final_", true);
        query.byField("h.TBNo_", headIn.getString("TBNo_"));
        query.byField("w.Disable_", 0);
        query.byField("h.SupCode_", headIn.getString("SupCode_"));
        // Keeps only lines with quantity not yet received; for example Num_ 5 with InNum_ 3 stays,
        // while Num_ 5 with InNum_ 5 is dropped.
        query.byParam("b.Num_-b.InNum_>0");

        // 只可见授权的部门领用产品
        String userDeptCode = userList.get(handle.getUserCode()).map(UserInfoEntity::getDeptCode_)
                .orElse("");
        // Collects quoted department codes, starting with the user's own department and then each
        // LinkDeptCode_ granted to the user. For example 'D01','D02', with a trailing comma that
        // is cut off before use.
        StringBuilder stringBuilder = new StringBuilder("");
        if (!Utils.isEmpty(userDeptCode)) {
            stringBuilder.append("'");
            stringBuilder.append(userDeptCode);
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        DataSet dataOutDept =
                EntityMany.open(handle, DeptUserPermissionEntity.class, handle.getUserCode()).dataSet();
        dataOutDept.first();
        while (dataOutDept.fetch()) {
            stringBuilder.append("'");
            stringBuilder.append(dataOutDept.getString("LinkDeptCode_"));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        // With no own department and no granted departments, only visible classes are listed.
        // Otherwise a class also qualifies when t_office_supply_permission grants it to one of the
        // collected departments.
        if (Utils.isEmpty(stringBuilder.toString())) {
            query.byParam("w.IsVisible_ = 1");
        } else {
            // Drops the trailing comma, so 'D01','D02', becomes 'D01','D02'.
            String dept = stringBuilder.substring(0, stringBuilder.length() - 1);
            query.byParam(String.format(
                    "w.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=b.ClassCode_)",
                    "t_office_supply_permission", handle.getCorpNo(), dept));
        }

        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("HCode_")) {
            query.byField("h.HCode_", headIn.getString("HCode_"));
        }
        if (headIn.hasValue("It_")) {
            query.byField("b.It_", headIn.getInt("It_"));
        }
        //查询仓别
        if (headIn.hasValue("CWCode_")) {
            query.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        //物品通配查询
        if (headIn.hasValue("SearchText_")) {
            query.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_"},
                    headIn.getString("SearchText_"));
        }
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("PayType_")) {
            query.byField("h.PayType_", payType);
        }

        query.add("select h.SupName_,h.HCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,w.WareName_,b.WareSpec_,");
        query.add("b.Unit_,b.Num_,b.Price_,b.OriAmount_,b.Remark_,b.CWCode_");
        query.add("from %s b", "t_office_supply_b");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "t_office_supply_h");
        query.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "t_office_supply_class");
        // The info join with Stock_=0 limits the result to wares whose recorded stock is zero.
        query.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.WareCode_=wi.WareCode_ and wi.Stock_=0", "t_office_supply_info");

        query.openReadonly();

        //返回数据
        DataSet dataOut = new DataSet();
        // Rows are copied into a new DataSet, so the caller receives plain data rather than the
        // query object.
        dataOut.appendDataSet(query.dataSet());
        return dataOut.setState(1);
    }

    /**
     * The annotation rejects the call when SupCode_ is empty.
     */
    @DataValidate(value = "SupCode_", message = "供应商不允许为空！")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws SupNotFindException, WorkingException,
            UserNotFindException, ServiceExecuteException, DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // Throws UserNotFindException when the current user is not in the cache; otherwise
            // takes the user's linked person code.
            String hCode = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getPersonCode_();

            // With no linked person, an active employee (WorkStatus_ 1) with the user's mobile
            // number is searched, at most one row. If one is found, the employee is bound to the
            // user through ApiUserInfo.modify, and a failed reply aborts the call with its
            // message.
            if (Utils.isEmpty(hCode)) {
                String myUserMobile = userList.get(handle.getUserCode())
                        .orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getMobile_();
                EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, (SqlWhere where) -> {
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_", 1);
                    where.sqlText().setMaximum(1);
                });
                if (entityHr.isPresent()) {
                    hCode = entityHr.get().getCode_();
                    // 将人员与当前用户关联绑定
                    DataSet svr2 = CspServer.target(ApiUserInfo.class).modify(handle,
                            DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()).toDataSet());
                    if (svr2.isFail()) {
                        throw new WorkingException(svr2.message());
                    }
                }
            }
            // The lambdas below capture only effectively final variables, so the person and
            // department codes are copied into final locals.
            String finalHCode = hCode;

            String deptCode = "";
            // The department comes from the employee record; it stays empty when no person code
            // could be found.
            if (!Utils.isEmpty(hCode)) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow(() -> new WorkingException(Lang.as("员工代码不存在！")))
                        .getDeptCode_();
            }
            String finalDeptCode = deptCode;
            // A new FC number is issued before the header is written.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.FC);
            String supCode = headIn.getString("SupCode_");
            String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode)).getShortName_();
            // A header that already holds this number makes the call fail. Otherwise a draft is
            // inserted with status 0, not final, pay type 1, type 0, a zero total and today's
            // date.
            EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isPresentThrow(() -> {
                return new WorkingException(String.format(
                        Lang.as("【%s】办公物品请购单单号已经存在，不允许重复登记，请重试"), tbNo));
            }).orElseInsert(item -> {
                item.setTB_(TBType.FC.name());
                item.setTBNo_(tbNo);
                item.setTBDate_(new FastDate());
                item.setPayType_(1);
                item.setSupCode_(supCode);
                item.setSupName_(supName);
                item.setDeptCode_(finalDeptCode);
                item.setHCode_(finalHCode);
                item.setType_(0);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setTOriAmount_(0D);
            });
            // The new number is returned in the head, so the caller can load or edit the draft
            // next.
            dataOut.head().setValue("TBNo_", tbNo);
            tx.commit();
        }

        return dataOut.setState(1);
    }

    /**
     * 下载
     */
    @DataValidate(value = "TBNo_", message = "物品请购单单号不允许为空")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, ServiceExecuteException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("TBNo_");

        // 请购单表头
        DataRow dataOutHead = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).dataSet()
                .current();

        String updateUser = userList.getName(dataOutHead.getString("UpdateUser_"));
        String appName = userList.getName(dataOutHead.getString("AppUser_"));
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dataOutHead.getString("DeptCode_"));
        // A missing department yields an empty name, whereas a person code with no employee record
        // throws below.
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        String hrName = "";
        if (dataOutHead.hasValue("HCode_")) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dataOutHead.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("请购人员不存在!"))).getName_();
        }
        dataOut.head().setValue("HrName_", hrName);
        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        // Header columns are added next to the looked-up names HrName_, UpdateName_, AppName_ and
        // DeptName_.
        dataOut.head().copyValues(dataOutHead);

        MysqlQuery dsB = new MysqlQuery(handle);
        // Body lines are joined to their class row for WareName_ and IsSerialNumber_, and ordered
        // by It_. The inner join leaves out lines whose ClassCode_ has no class row.
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_",
                "t_office_supply_class");
        // The number is escaped by quoteText before it is formatted into the quoted SQL literal.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), quoteText(tbNo));
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();

        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    /**
     * 用于修改-办公用品请购单
     */
    @DataValidates(value = {@DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "HCode_", message = "请购人不允许为空！"),
            @DataValidate(value = "SupCode_", message = "供应商不允许为空！")})
    public DataSet modify(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException {
        // Header update, removal of lines, line edits and renumbering all run in one transaction;
        // commit is reached only after every step succeeds.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // Rejects input that is flagged Final_; the flag is read from the input head, not from
            // the stored header.
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据"));
            }

            String tbNo = headIn.getString("TBNo_");
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH =
                    EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单号%s不存在"), tbNo)));
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            if (headIn.hasValue("TBDate_")) {// 单据日期
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            entityH.setRemark_(headIn.getString("Remark_"));// 单头备注
            entityH.setHCode_(headIn.getString("HCode_"));// 请购人员
            entityH.setPayType_(headIn.getInt("PayType_"));

            // 供应商
            String supCode = headIn.getString("SupCode_");
            // The supplier code must exist in SupInfoEntity; its short name is stored on the
            // header next to the code.
            String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode)).getShortName_();
            entityH.setSupName_(supName);
            entityH.setSupCode_(supCode);

            // 请购部门
            String deptCode = headIn.getString("DeptCode_");
            // When HCode_ is given, the employee's department replaces any DeptCode_ sent in, and
            // an unknown employee code aborts the save.
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                        .orElseThrow(() -> new WorkingException(Lang.as("员工代码不存在！"))).getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);

            MysqlQuery cdsTranB = new MysqlQuery(handle);// 单身记录
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b",
                    handle.getCorpNo(), quoteText(tbNo));
            cdsTranB.open();

            // 删除单身多余的数据
            cdsTranB.first();
            // Removes stored lines whose It_ no longer appears in the input. delete leaves the
            // cursor on the following record, so next() is called only when a line is kept.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }
            // More than 500 input lines abort the save; because the check runs inside the
            // transaction, the removals above are not committed either.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存!"), dataIn.size() > 500);

            // 开始修改单身数据
            double amount = 0;
            dataIn.first();
            // Each input line either edits the stored line with the same It_ or appends a new one.
            // A new line takes CorpNo_, TBNo_ and Final_ from the header and gets a freshly
            // created WareCode_.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                    // 创建主体物品代码
                    cdsTranB.setValue("WareCode_", TAppProductBarcode.CreateBarcode(handle, 1));
                }

                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                // Lines flagged IsSerialNumber_ always get quantity 1, whatever Num_ was sent.
                if (!dataIn.getBoolean("IsSerialNumber_")) {
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_")); // 请购数量
                } else {
                    cdsTranB.setValue("Num_", 1); // 请购数量
                }
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The amount is price times the stored quantity, rounded to two decimals; for
                // example 1.234 × 3 = 3.702 becomes 3.70.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(
                        dataIn.getDouble("Price_") * cdsTranB.getDouble("Num_"), -2));
                cdsTranB.post();

                // The header total is the sum of the rounded line amounts, so it matches the lines
                // exactly.
                amount = amount + cdsTranB.getDouble("OriAmount_");
            }
            entityH.setTOriAmount_(amount);
            entityH.post();

            // 单身序号重编
            setBodyReindex(cdsTranB);

            // 返回最新的单据
            DataSet dataOut = new DataSet();
            // Returns the header as saved together with the body lines after renumbering.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();


            return dataOut.setState(1);
        }
    }

    /**
     * 修改单据状态
     */
    public boolean update_status(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(handle)) {

            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            // -1 voids the requisition, 0 undoes its effective state and 1 makes it effective; any
            // other value throws. The commit happens only after the chosen handler returns without
            // error.
            switch (status) {
                case -1: // 单头作废
                    updateStatus3(tbNo, handle);
                    break;
                case 0: // 撤销生效
                    updateStatus0(tbNo, handle);
                    break;
                case 1: // 单头生效
                    updateStatus1(tbNo, handle);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();

            return true;
        }
    }

    /**
     * 返回请购单明细数据
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new DataSet();
        // The header fields go into the head and the body lines into the rows of the same DataSet.
        DataRow cdsTranH = dataOut.head();
        DataSet cdsTranB = dataOut;
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_h",
                handle.getCorpNo(), quoteText(tbNo));
        cdsTmp.open();
        // Header fields are filled only when the header exists; otherwise only the body query
        // runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("SupName_"));
            cdsTranH.setValue("HCode_", cdsTmp.getString("HCode_"));

            // Type_ 0 to 3 map to four expense categories; any other value leaves TypeName_ unset.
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

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);

            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("CorpName_", app.getCorpName());

            // Throws when the stored person code has no employee record.
            String hrName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("请购人员不存在!"))).getName_();
            cdsTranH.setValue("HrName_", hrName);
            String printUser = userList.getName(handle.getUserCode());
            String appName = userList.getName(cdsTmp.getString("AppUser_"));
            cdsTranH.setValue("PrintUser_", printUser);
            // AppUser_ is returned as the user's display name, not as the stored code.
            cdsTranH.setValue("AppUser_", appName);

        }
        // The same query object is reused: clear drops the header SQL before the body query is
        // built.
        cdsTmp.clear();
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_",
                "t_office_supply_class");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), quoteText(tbNo));
        cdsTmp.open();
        // Each body row is copied field by field into the output rows.
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }

        return dataOut.setState(1);
    }

    /**
     * 撤销已生效的单据，恢复为草稿状态
     *
     * @param tbNo     要撤销的单号
     * @param handle   业务提交的IHandle接口
     */
    private void updateStatus0(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        // Undoing requires the cancel right on acc.tran.charge.fc.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.fc");
        DataValidateException.stopRun(Lang.as("您没有请购单撤销权限，不允许撤销单据！"), !ps.isCancel());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        // Only effective headers can be undone; drafts and voided headers are rejected with
        // different messages.
        if (entityH.getStatus_() == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        }
        if (entityH.getStatus_() == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤消！"),
                    entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }

        // Before anything is changed, every body ware code is checked against AU documents.
        DataSet db = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).dataSet().disableStorage();
        // 是否存在未作废的AU单
        if (existAU(db, handle)) {
            throw new WorkingException(String.format(Lang.as("此单据 %s 中存在已进库的物品，不允许撤消！"), tbNo));
        }

        // 变为撤单
        entityH.setStatus_(0);
        // The header returns to draft with status 0 and Final_ cleared, so modify and
        // updateStatus3 accept it again.
        entityH.setFinal_(false);
        entityH.post();

        // 单身生效标记重置
        EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException(Lang.as("单身记录为空，不允许确认单据！"))).forEach(item -> {
                    // Each body line loses its Final_ flag. An empty body throws here, which also
                    // aborts the header change already posted, because the commit never runs.
                    item.setFinal_(false);
                    item.post();
                });

        // 记录历史记录
        String tempStr = String.format(Lang.as("%s 撤消了已生效的物品请购单 %s"), handle.getUserCode(), tbNo);
        // Writes a history entry that is kept at the one-year level.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 判断此请购单中的物品是否已出现在未作废的AU单中
     *
     * @param cdsTranB 要判断的单身集合
     * @param handle   业务提交服务接口IHandle
     * @return TRUE: 存在, FALSE: 不存在
     */
    private boolean existAU(DataSet cdsTranB, IHandle handle) {
        // Stops at the first ware code found on an AU document; an empty body gives false.
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isExists = getAUNo(cdsTranB.getString("WareCode_"), handle);
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    /*
     * 判断物品是否存在于未作废的AU单中
     */
    private boolean getAUNo(String wareCode, IHandle handle) {
        // Returns true when any body line of a non-voided (Status_ > -1) AU document in the same
        // company carries this ware code. One row is enough to decide, so the query is capped at
        // one.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select * from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        ds.add("where b.CorpNo_='%s' and b.WareCode_='%s' and h.TB_='AU' and h.Status_>-1",
                handle.getCorpNo(), quoteText(wareCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * 单头生效
     *
     * @param tbNo     要生效的单号
     * @param handle   接口IHandle服务提交接口
     */
    private void updateStatus1(String tbNo, IHandle handle)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        // Making a requisition effective requires the finish right on acc.tran.charge.fc.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.fc");
        DataValidateException.stopRun(Lang.as("您没有请购单生效权限，不允许生效单据！"), !ps.isFinish());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        int status = entityH.getStatus_();
        // Only drafts can be made effective, and only when a requesting person is set.
        if (status == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        }
        if (status == -1) {
            throw new WorkingException(Lang.as("已作废的单据不允许确认！"));
        }
        if (Utils.isEmpty(entityH.getHCode_())) {
            throw new WorkingException(Lang.as("请购人员不允许为空！"));
        }

        // 单头生效开始
        entityH.setStatus_(1);
        // Header and lines are marked final before the line checks run. A failing check still
        // aborts everything, because update_status commits only after this method returns.
        entityH.setFinal_(true);
        entityH.setUpdateUser_(handle.getUserCode());
        entityH.setUpdateDate_(new Datetime());
        entityH.post();

        // 单身生效标记
        EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException(Lang.as("单身记录为空，不允许确认单据！"))).forEach(item -> {
                    item.setFinal_(true);
                    item.post();
                });
        //更新对应清单表
        DataSet dataOutB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).dataSet().disableStorage();
        //检查单身的仓别与数量
        dataOutB.first();
        // Every line needs a warehouse and a non-zero quantity. The class row is read only to name
        // the ware in the error message.
        while (dataOutB.fetch()) {
            if (Utils.isEmpty(dataOutB.getString("CWCode_"))) {
                ChargeOfficeSupplyClassEntity entity =
                        EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class,
                                dataOutB.getString("ClassCode_")).get();
                throw new WorkingException(String.format(Lang.as("物品 %s 的仓别为空，请选择仓别后生效，可在物品名称维护中设置默认仓别"
                        ), entity.getWareName_()));
            }
            if (dataOutB.getDouble("Num_") == 0) {
                throw new WorkingException(String.format(Lang.as("序 %s 请购数量不允许为0"),
                        dataOutB.getInt("It_")));
            }
            //更新入清单库
            appendToWareInfo(dataOutB.current(), entityH.getDeptCode_(), entityH.getHCode_(), entityH.getTBDate_(), handle);
        }
        // 记录历史记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的物品请购单 %s"), handle.getUserCode(), tbNo);
        // Writes a history entry that is kept at the one-year level.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 审核通过后，更新办公用品清单表
     *
     * @param record   办公用品单身的一笔记录
     * @param deptCode 请购部门代码
     * @param hCode    请购人员
     * @param core     服务接口
     */
    private void appendToWareInfo(DataRow record, String deptCode, String hCode, Datetime tbDate, IHandle core) {
        String wareCode = record.getString("WareCode_");
        // An existing info row for the ware code gets its department, spec, person, price, remark
        // and warehouse refreshed. Class and unit are written only when a new row is inserted.
        EntityOne.open(core, ChargeOfficeSupplyInfoEntity.class, wareCode).update(itemUpdate -> {
            // 更新部门和负责人
            itemUpdate.setDeptCode_(deptCode);
            itemUpdate.setWareSpec_(record.getString("WareSpec_"));
            itemUpdate.setHCode_(hCode);
            // 更新成本单价
            itemUpdate.setPrice_(record.getDouble("Price_"));
            itemUpdate.setRemark_(record.getString("Remark_"));
            //仓别
            itemUpdate.setCWCode_(record.getString("CWCode_"));
        }).orElseInsert(item -> {
            item.setClassCode_(record.getString("ClassCode_"));// 类别代码
            item.setWareCode_(wareCode);// 物品编号
            item.setWareSpec_(record.getString("WareSpec_"));// 物品型号
            item.setUnit_(record.getString("Unit_"));// 产品单位

            // 保管部门和负责人
            item.setDeptCode_(deptCode);
            item.setHCode_(hCode);

            item.setPrice_(record.getDouble("Price_"));// 进货单价
            // A new info row starts with zero stock and no in, out or scrap dates.
            item.setStock_(0D);// 现有库存
            item.setRemark_(record.getString("Remark_"));// 物品描述
            item.setInDate_(null);
            item.setOutDate_(null);
            item.setScrapDate_(null);
            item.setCWCode_(record.getString("CWCode_"));
        });
    }

    /**
     * 作废
     *
     * @param tbNo     要作废的单号
     * @param handle   接口IHandle服务提交接口
     */
    private void updateStatus3(String tbNo, IHandle handle)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        // Voiding requires the recycle right on acc.tran.charge.fc.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.fc");
        DataValidateException.stopRun(Lang.as("您没有请购单作废权限，不允许作废！"), !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        int status = entityH.getStatus_();
        // A voided header cannot be voided again, and an effective one must first be undone
        // (status 0) before it can be voided.
        if (status == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        if (entityH.getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // 单头变为作废单
        entityH.setStatus_(-1);
        // Only Status_ changes; Final_ is already false at this point.
        entityH.post();

        // 删除对应的物品清单记录
        EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).forEach(item -> {
            // Removes the info row for each body ware code when it exists, undoing what
            // updateStatus1 inserted.
            EntityOne<ChargeOfficeSupplyInfoEntity> entity = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, item.getWareCode_());
            if (entity.isPresent()) {
                entity.delete();
            }
        });

        // 记录历史记录
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的物品请购单 %s"), handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Makes text usable inside a single-quoted MySQL literal by doubling backslashes and single
     * quotes; for example O'Neil becomes O''Neil and a\b becomes a\\b. Null becomes an empty
     * string.
     */
    private static String quoteText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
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
