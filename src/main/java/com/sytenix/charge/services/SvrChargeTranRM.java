/*
 * Handles office-supply handover forms. search lists handover heads with department and person
 * names filled in, and appendHead opens a draft. download and getDetailData return a head together
 * with its lines, and modify rewrites a draft's head and lines. update_status confirms or voids a
 * form. Heads and lines are stored in the same office supply tables that requisitions use: a
 * handover head carries TB_ = RM, and each handover line points at a requisition line through
 * BUNo_ and BUIt_. Confirming a handover passes the items to the receiver, and each writing call
 * commits its Transaction only as its last step.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyInfoEntity;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring component that exposes the handover service methods; userList turns stored user codes
 * into display names for the update, confirm and print fields.
 */
@Description("物品交接单")
@Component
@LastModified(name = "张三", date = "2024-04-15")
public class SvrChargeTranRM implements IService {

    // 注入服务工具
    @Autowired
    private UserList userList;

    /**
     * Hand-run entry point that gives this class to ServiceSign.buildSourceCode; no method here
     * calls it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranRM.class);
    }

    /**
     * Returns handover heads that match the optional filters in headIn, with four display names
     * added to each row; TB_ = RM is the only fixed filter, so an empty headIn lists every
     * handover head.
     */
    public DataSet search(IHandle handle, DataRow headIn) {

        // 从TBDate_From 字段开始查找
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
            // The date range is applied only when TBDate_From is given, and TBDate_To is read
            // together with it.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            //固定TB_字段
            where.eq("TB_", TBType.RM.name());
            // TBNo_ 单号
            if (headIn.hasValue("TBNo_")) {
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            // Status_ 审核状态
            if (headIn.hasValue("Status_")) {
                // A value above -2 must match exactly (0 draft, 1 confirmed, -1 voided, as the
                // status methods set them); -2 means any status above -1, so drafts and confirmed
                // forms are kept and voided ones are dropped; a value below -2 adds no status
                // filter.
                if (headIn.getInt("Status_") > -2) {
                    where.eq("Status_", headIn.getInt("Status_"));
                } else if (headIn.getInt("Status_") == -2) {
                    where.gt("Status_", -1);
                }
            }
            // HCode_ 交接人员
            if (headIn.hasValue("HCode_")) {
                where.eq("HCode_", headIn.getString("HCode_"));
            }
            // TransferCode_ 接收人员
            if (headIn.hasValue("TransferCode_")) {
                where.eq("TransferCode_", headIn.getString("TransferCode_"));
            }
            // DeptCode_ 交接人部门
            if (headIn.hasValue("DeptCode_")) {
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            }
            // TransferDept_ 接收人部门
            if (headIn.hasValue("TransferDept_")) {
                where.eq("TransferDept_", headIn.getString("TransferDept_"));
            }
            //模糊查询
            if (headIn.hasValue("SearchText_")) {
                where.AND()
                        .like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();
        // 批量查询一次
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // 批量查询一次
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        // 部门号码转部门名
        while (dataOut.fetch()) {

            //部门名称（交接人员）
            String deptName = findDeptBatch.getOrDefault(e -> e.getName_(), dataOut.getString("DeptCode_")); // 部门号 -> 部门名称
            //部门名称（接收人员）
            String transferDept = findDeptBatch.getOrDefault(e -> e.getName_(), dataOut.getString("TransferDept_")); // 部门号 -> 部门名称

            // Unlike download and getDetailData, an unknown person or department code never fails
            // the search here; the row just takes the lookup's default.
            String workerName = findWorkerName.getOrDefault(e -> e.getName_(), dataOut.getString("HCode_"));//交接人员代码==>交接人员名
            String transferName = findWorkerName.getOrDefault(e -> e.getName_(), dataOut.getString("TransferCode_"));//接收人员代码==>接收人员名
            // These output keys do not follow one style: the receiver's name is transferName here
            // but TransferCodeName_ in download and getDetailData.
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("TransferDeptName", transferDept);
            dataOut.setValue("HrName_", workerName);
            dataOut.setValue("transferName", transferName);
        }

        // State 1 marks success; the rows keep the cursor position left by the fetch loop.
        return dataOut.setState(1);
    }

    /**
     * The annotations reject calls that lack either code before the body runs; whether the codes
     * exist is checked inside.
     */
    @DataValidates({
            @DataValidate(value = "TransferCode_", message = "接收人员不允许为空！"),
            @DataValidate(value = "HCode_", message = "交接人员不允许为空！")})
    public DataSet appendHead(IHandle handle, DataRow headIn) throws SupNotFindException, WorkingException {
        DataSet dataOut = new DataSet();
        // All writes run in one transaction, and an exception leaves the try block without commit,
        // so no partial head is stored.
        try (Transaction tx = new Transaction(handle)) {
            // Each person must exist as a PhrEntity, and that person's department at creation time
            // is stored on the head.
            String deptCode = EntityQuery
                    .findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("交接人员代码不存在！")))
                    .getDeptCode_();
            String deptCodeTransfer = EntityQuery
                    .findOne(handle, PhrEntity.class, headIn.getString("TransferCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("接收人员代码不存在！")))
                    .getDeptCode_();

            // Checked only after both lookups, so an unknown code is reported as unknown even when
            // the two codes are equal.
            if (headIn.getString("HCode_").equals(headIn.getString("TransferCode_"))) {
                throw new WorkingException(Lang.as("交接人员不能与接收人员相同"));
            }

            //创建单号
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RM);
            //单号是否重复
            EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new WorkingException(
                            String.format(Lang.as("【%s】办公物品交接单单号已经存在，不允许重复登记，请重试"), tbNo)))
                    .orElseInsert(item -> {
                        // A new head starts as a draft: Status_ 0, Final_ false, Type_ 0, zero
                        // total and today's date; lines are added later through modify.
                        item.setTB_(TBType.RM.name());
                        item.setTBNo_(tbNo);
                        item.setTBDate_(new FastDate());
                        item.setDeptCode_(deptCode);
                        item.setTransferDept_(deptCodeTransfer);
                        item.setHCode_(headIn.getString("HCode_"));
                        item.setTransferCode_(headIn.getString("TransferCode_"));
                        item.setType_(0);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTOriAmount_(0.0);
                    });
            // Only the generated number is returned; callers load the rest through download or
            // getDetailData.
            dataOut.head().setValue("TBNo_", tbNo);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    /**
     * Loads one form for editing: the stored head columns plus display names, then the lines with
     * their ware class name.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("TBNo_");
        // 从单头中提取数据
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).dataSet().disableStorage();
        // Every stored head column is copied first, and the display names below are added on top
        // of them.
        dataOut.head().copyValues(dsH.current());

        String updateUser = userList.getName(dsH.getString("UpdateUser_"));// 更新人员
        String appName = userList.getName(dsH.getString("AppUser_"));//生效人员

        // 部门转名称
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));//交接人员部门名
        // A blank or unknown department code gives an empty name. An unknown person, below, fails
        // the whole call instead.
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        Optional<DeptEntity> transferDeptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("TransferDept_"));//接收人员部门名
        String transferDeptName = transferDeptOption.isPresent() ? transferDeptOption.get().getName_() : "";
        //交接人名称
        String hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                .orElseThrow(() -> new WorkingException(Lang.as("交接人员不存在!"))).getName_();
        //接收人名称
        String TransferName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("TransferCode_"))
                .orElseThrow(() -> new WorkingException(Lang.as("接收人员不存在!"))).getName_();

        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);//交接人员部门名
        dataOut.head().setValue("TransferDeptName", transferDeptName);//接收人员部门名
        dataOut.head().setValue("HrName_", hrName);//交接人员名
        dataOut.head().setValue("TransferCodeName_", TransferName);//接收人员名

        // Plain SQL is used so that WareName_ can be joined from the class table; the inner join
        // drops any line whose ClassCode_ has no class row in the same corporation, and lines come
        // back in It_ order.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        // tbNo goes through sqlText before it is placed between quotes; the corporation number
        // comes from the handle.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), sqlText(tbNo));
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();
        // The lines are appended to the output, so one DataSet holds the head and the body.
        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    // 单据详情
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws WorkingException {
        // Builds a print view of one form: head fields are copied by name, and the company name,
        // the printing user and the confirming user are added. An unknown number leaves the head
        // empty, but the line query still runs and returns no rows.
        DataSet dataOut = new DataSet();
        DataRow cdsTranH = dataOut.head();
        // cdsTranB is the output set itself, so rows appended to it become the body of dataOut.
        DataSet cdsTranB = dataOut;
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_h", handle.getCorpNo(), sqlText(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("SupName_"));
            cdsTranH.setValue("HCode_", cdsTmp.getString("HCode_"));
            // Type_ values 0 to 3 map to expense type names; any other value leaves TypeName_
            // unset.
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
            // 把部门号码转换成部门名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            // The handover side resolves its department through BatchCache and the receiver side
            // through findOne; a receiver department that is not found gives an empty name.
            String deptName = findDeptBatch.getOrDefault(e -> e.getName_(), cdsTmp.getString("DeptCode_"));//交接人员部门名
            // 查部门名称
            Optional<DeptEntity> transferDeptOption = EntityQuery.findOne(handle, DeptEntity.class, cdsTmp.getString("TransferDept_"));
            String transferDeptName = transferDeptOption.isPresent() ? transferDeptOption.get().getName_() : "";
            cdsTranH.setValue("DeptName_", deptName);//交接人员部门名
            cdsTranH.setValue("TransferDeptName", transferDeptName);//接收人员部门名

            //获取单头公司名称
            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("CorpName_", app.getCorpName());

            //交接人
            String hrName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("入库人员不存在!"))).getName_();
            //接收人
            String TransferName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("TransferCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("接收人员不存在!"))).getName_();

            // The printing user is whoever makes this call, taken from the handle rather than from
            // the stored form.
            String printUser = userList.getName(handle.getUserCode());
            String appName = userList.getName(cdsTmp.getString("AppUser_"));
            cdsTranH.setValue("HrName_", hrName); //交接人名称
            cdsTranH.setValue("TransferCodeName_", TransferName); //接收人名称
            cdsTranH.setValue("PrintUser_", printUser); //打印人
            // AppUser_ is overwritten with a display name, so this head carries a name where
            // download carries the raw code.
            cdsTranH.setValue("AppUser_", appName); //生效人
        }

        // clear resets the query text so that the same MysqlQuery can run the line query; unlike
        // download, this query has no ORDER BY.
        cdsTmp.clear();
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), sqlText(tbNo));
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }

        return dataOut.setState(1);
    }

    // 编辑单据
    @DataValidates({
            // Rewrites a draft. Head fields come from dataIn.head() and lines from the rows of
            // dataIn, matched by It_: stored lines missing from the input are deleted, matched
            // lines are edited, unmatched input rows are appended, and all lines are then
            // renumbered.
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "HCode_", message = "交接人员不允许为空！"),
            @DataValidate(value = "TransferCode_", message = "接收人员不允许为空！")})
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // A caller flagging the form as final is refused at once. The stored flag is checked
            // below as well, so leaving Final_ out does not get past a confirmed form.
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String tbNo = headIn.getString("TBNo_");
            // 单头取值
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单号%s不存在"), tbNo)));
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            if (entityH.getFinal_()) {
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            // The date changes only when it is supplied, but Type_ and Remark_ are always
            // overwritten, so leaving them out clears them.
            if (headIn.hasValue("TBDate_"))
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));

            // Here the codes are compared before the lookups, the reverse of appendHead's order.
            if (headIn.getString("HCode_").equals(headIn.getString("TransferCode_"))) {
                throw new WorkingException(Lang.as("交接人员不能与接收人员相同"));
            }

            entityH.setType_(headIn.getInt("Type_"));// 0：杂项费用 ，1：制造费用，2：管理费用，3：销售费用
            entityH.setRemark_(headIn.getString("Remark_"));

            //交接人员代码==>部门代码
            String deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("交接人员不存在！")))
                    .getDeptCode_();
            //接收人员代码==>部门代码
            String transferDept = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("TransferCode_"))
                    .orElseThrow(() -> new WorkingException(Lang.as("接收人员不存在！")))
                    .getDeptCode_();

            // Departments are worked out again from the persons on every save, so a person who
            // moved department updates the form on its next edit.
            entityH.setDeptCode_(deptCode);//交接人员部门代码
            entityH.setTransferDept_(transferDept);//接收人员部门代码

            entityH.setHCode_(headIn.getString("HCode_")); // 交接人员代码
            entityH.setTransferCode_(headIn.getString("TransferCode_")); // 接收人员代码

            // 处理单身
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // All stored lines are loaded first so they can be matched against the input by It_.
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), sqlText(tbNo));
            cdsTranB.open();
            // 先删除没有保存的记录
            cdsTranB.first();
            // next is called only for kept lines; delete removes the current record, and the loop
            // then tests whichever record is current after it.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }
            // Checked after the deletions and before any insert, for example 501 input rows; the
            // throw undoes the deletions because the transaction is never committed.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            double totalAmount = 0;
            // 添加、修改记录
            dataIn.first();
            // first() rewinds the input so that fetch visits every row from the start.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // Rows are matched by the It_ the caller sent; a new row keeps that It_ until
                // renumbering and takes CorpNo_, TBNo_ and Final_ from the stored head.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                }

                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The line amount is price times quantity, rounded; for example Price_ 2.5 and
                // Num_ 4 store OriAmount_ 10. The head total adds up these stored amounts.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("BUNo_", dataIn.getString("BUNo_"));
                cdsTranB.setValue("BUIt_", dataIn.getInt("BUIt_"));
                cdsTranB.post();
                // 合计金额
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            // 保存单头
            entityH.setTOriAmount_(totalAmount);
            // The head is posted before the lines are renumbered. For example, kept It_ values 1,
            // 3, 4 become 1, 2, 3 in the query's row order, with appended rows last.
            entityH.post();
            // 设置单身记录号，以及数据保存
            setBodyReindex(cdsTranB);

            // 返回单据数据
            DataSet dataOut = new DataSet();
            // The output holds the saved head and the renumbered lines, so callers see the It_
            // values as they are stored.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();
            return dataOut.setState(1);
        }
    }

    // 单据更改状态
    public boolean update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        // Status_ -1 voids and 1 confirms; any other value, including 0, is refused. Either branch
        // commits only after its method returns.
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:
                    updateStatus3(tbNo, handle);//作废
                    break;
                case 1:
                    updateStatus1(tbNo, handle);//确认
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Confirms a draft handover and passes the items to the receiver. It needs finish permission
     * on acc.tran.charge.rm, a status that is neither 1 nor -1, and both persons set. The head is
     * marked confirmed before the lines are checked; a later throw still leaves nothing committed.
     */
    private void updateStatus1(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        // 检查用户的用户权限是否允许修改单据
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.rm");
        DataValidateException.stopRun(Lang.as("您没有交接单生效权限，不允许生效单据！"), !ps.isFinish());
        ChargeOfficeSupplyHEntity entityRMH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityRMH.getStatus_();
        String selectBuNo = "";
        if (status == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        } else if (status == -1) {
            throw new WorkingException(Lang.as("已作废的单据不允许确认！"));
        }

        if (Utils.isEmpty(entityRMH.getHCode_())) {
            throw new WorkingException(Lang.as("交接人员不允许为空！"));
        }
        

        if (Utils.isEmpty(entityRMH.getTransferCode_())) {
            throw new WorkingException(Lang.as("接收人员不允许为空"));
        }

        entityRMH.setStatus_(1);
        entityRMH.setFinal_(true);
        entityRMH.post();

      
        // The receiver's department becomes the department of the requisition and of each item's
        // info record.
        String deptCode = EntityQuery.findOne(handle, PhrEntity.class, entityRMH.getTransferCode_())
                .orElseThrow(() -> new WorkingException(Lang.as("交接人员不存在！")))
                .getDeptCode_();
       
        //交接单单身
        EntityMany<ChargeOfficeSupplyBEntity> entityRMB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException(Lang.as("单身记录为空，不允许确认单据！")));

        //取第一笔单身的领用单号
        String oldBUNo = EntityQuery.findOne(handle, ChargeOfficeSupplyBEntity.class, tbNo, "1")
                .orElseThrow(() -> new WorkingException(Lang.as("交接单号不存在")))
                .getBUNo_();
        ChargeOfficeSupplyHEntity entityOldBUH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, oldBUNo).get();
        //交接单的领用条目数量,
        int transferLength = entityRMB.size();
        //领用单的明细条目数量
        int length = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, oldBUNo).dataSet().size();

        // One MysqlQuery is reused, first for the new requisition's lines in the split branch,
        // then cleared for the old requisition's lines.
        MysqlQuery cdsTranB = new MysqlQuery(handle);
       //领用单的明细与交接单的明细一致?
        if (length == transferLength) {
        	//直接修改领用单单头的交接人==>改成交接单的接收人
            entityOldBUH.setHCode_(entityRMH.getTransferCode_());
            // Whole handover: the old requisition keeps its number and lines, and only its holder
            // and department change to the receiver's.
            entityOldBUH.setDeptCode_(deptCode);
            selectBuNo = oldBUNo;
        } else {
        	//生成新领用单
            ServiceSign svr = FinanceServices.SvrChargeTranBU.append.callLocal(handle, DataRow.of("HCode_",entityRMH.getHCode_()));
            if (svr.isFail())
                throw new WorkingException(Lang.as("新增领用单时出错"));

            String newBuNo = svr.dataOut().head().getString("TBNo_");
            ChargeOfficeSupplyHEntity entityNewBUH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, newBuNo).get();
            entityNewBUH.setDeptCode_(deptCode);
            // Final_ and the receiver as holder are set inside the loop below, which runs at least
            // once because an empty handover was rejected above, so the new requisition always
            // ends confirmed.
            entityNewBUH.setStatus_(1);
            
            // Each handover line finds its requisition line by BUNo_ and BUIt_ and moves it to the
            // new number; the handover line is marked final and its BUNo_ is pointed at the new
            // requisition.
            entityRMB.forEach(item -> {
                item.setFinal_(true);
                //将原领用单的明细移到新领用单
                ChargeOfficeSupplyBEntity entityOldBUB = EntityOne.open(handle, ChargeOfficeSupplyBEntity.class, item.getBUNo_(), String.valueOf(item.getBUIt_())).get();
                entityOldBUB.setTBNo_(newBuNo);
                // Read after the TBNo_ change, so BUNo_ equals newBuNo, and BUIt_ takes the line's
                // It_ before renumbering.
                entityOldBUB.setBUNo_(entityOldBUB.getTBNo_());
                entityOldBUB.setBUIt_(entityOldBUB.getIt_());
                entityOldBUB.post();

                entityNewBUH.setFinal_(true);
                entityNewBUH.setHCode_(entityRMH.getTransferCode_());
                item.setBUNo_(newBuNo);
                item.post();
            });
            selectBuNo = newBuNo;
            // Both totals are summed again from the stored lines after the move, so the old
            // requisition loses exactly the moved amounts and the new one gains them.
            double sum = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, oldBUNo)
                    .stream().mapToDouble(itemB -> itemB.getOriAmount_()).sum();
            entityOldBUH.setTOriAmount_(sum);

            double sumNew = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, newBuNo)
                    .stream().mapToDouble(itemB -> itemB.getOriAmount_()).sum();
            entityNewBUH.setTOriAmount_(sumNew);
            entityNewBUH.post();
            // 重排新领用单单身序号
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), sqlText(newBuNo));
            cdsTranB.open();
            setBodyReindex(cdsTranB);
        }

        // 重排原领用单单身序号
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), sqlText(oldBUNo));
        cdsTranB.open();

        // 保存原领用单单头
        entityOldBUH.post();
        setBodyReindex(cdsTranB);

        // 物品档案相关的长期信息更新
        DataSet dataOutB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, selectBuNo).dataSet().disableStorage();
        // Lines of whichever requisition now belongs to the receiver drive the updates: each info
        // record keyed by WareCode_ and CWCode_ gets the current time, the receiver's department
        // and the receiver.
        dataOutB.first();
        while (dataOutB.fetch()) {
            EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, dataOutB.getString("WareCode_"), dataOutB.getString("CWCode_"))
                    .update(itemUpdate -> {
                        itemUpdate.setOutDate_(new Datetime());
                        itemUpdate.setDeptCode_(deptCode);
                        itemUpdate.setHCode_(entityRMH.getTransferCode_());
                    });
        }

        // 纪录事件轨迹
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的物品交接单 %s"), handle.getUserCode(), tbNo);
        // The confirmation is logged at the Year1 history level with the acting user and the form
        // number.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Voids a draft and needs recycle permission. Confirmed forms have Final_ true and are
     * refused, so voiding never changes requisitions or item info.
     */
    private void updateStatus3(String tbNo, IHandle handle) throws WorkingException, DataValidateException, TBNoNotFindException {
        // 检查用户的用户权限是否允许作废
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.rm");
        DataValidateException.stopRun(Lang.as("您没有交接单作废权限，不允许作废!"), !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        // Because of this order, a voided form reports a repeated void even when it is also final.
        if (status == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据"));
        } else if (entityH.getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        } else {
            entityH.setStatus_(-1);
            entityH.post();
        }

        // 纪录事件轨迹
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的物品交接单 %s"), handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Doubles backslashes and then single quotes so the value can sit inside a single-quoted MySQL
     * literal; for example a'b\c becomes a''b\\c. A null value is returned unchanged.
     */
    private static String sqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Sets It_ of every loaded row to its 1-based position, recNo, in the set's current order and
     * posts each row; first() rewinds so that fetch starts at row one. For example, It_ 2, 5, 9
     * become 1, 2, 3.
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
