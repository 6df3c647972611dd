/*
 * Services for asset disposal documents: a header table ware_bfh and a line table ware_bfb, with
 * Status_ 0 for draft, 1 for effective and -1 for void. append creates an empty draft and returns
 * its number. modify saves the header and the full line list, then rebuilds the header totals.
 * update_status confirms, reverts or voids a document inside one transaction: confirming and
 * reverting move stock, asset records, usage logs and depreciation totals through decreaseStock
 * and increaseStock, and the accounting queue is told after the commit. search, download and
 * getReportData read documents and add display names; createAccBook builds a draft voucher from an
 * effective document that has not been sent to accounts.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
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
import com.sytenix.pa.entity.WareBFBEntity;
import com.sytenix.pa.entity.WareBFHEntity;
import com.sytenix.pa.entity.WareBFHEntity.DisposalModeEnum;
import com.sytenix.pa.entity.WareBasicEntity;
import com.sytenix.pa.entity.WareClassEntity;
import com.sytenix.pa.entity.WareInfoEntity;
import com.sytenix.pa.entity.WareShareTotalEntity;
import com.sytenix.pa.services.SvrWareInfoLogs.ActionType;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.utils.FinanceTools;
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
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives a new instance each time the bean is looked up. Each public method reads
 * its request from dataIn() and writes its result to dataOut().
 */
@Description("资产处置单")
@Component
@Scope("prototype")
public class SvrWareTranBF extends CustomService {

    /**
     * Finds the caller's user record in append, and turns login codes into names in download and
     * getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the company short name that getReportData puts in the report header.
     */
    @Autowired
    private OurInfoList ourInfoList;

    // 查询资产处置单
    public boolean search() {
        // Only the company and the BF document type are always applied; every other filter is
        // optional, so an empty head returns all disposal headers of the company. No lines are
        // read.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // 查询单头
        f.byField("CorpNo_", this.getCorpNo());
        // Only TBDate_From is tested. TBDate_To is read with it whenever a start date is sent.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.BF.name());
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Status_")) {
            // A value above -2 filters on that exact status. -2 or lower returns every document
            // that is not voided, so -2 matches both drafts and effective documents.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("DisposalMode_"))
            f.byField("DisposalMode_", headIn.getInt("DisposalMode_"));
        // SearchText_ is matched against remark, sales name and user code together through byLink.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Remark_", "SalesName_", "UserCode_"}, headIn.getString("SearchText_"));
        f.add("select * from %s", "ware_bfh");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // 查询部门与人员
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // Department and person names come from batch caches keyed by the row's codes. A code with
        // no match gets whatever getOrDefault returns for a miss.
        while (dataOut.fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("UserName_",
                    phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
        }
        return true;
    }

    // 新建资产处置单
    public boolean append()
            throws ServiceExecuteException, WorkingException, UserNotFindException, DataException {
        // 取得当前单号
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BF);
        // 检查当前编号是否存在
        EntityOne<WareBFHEntity> dsH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(Lang.as("单号已存在")));

        // 判断存在绑定人员代码
        UserInfoEntity userInfo = this.userList.get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        // UserCode_ on the document holds the staff (person) code bound to the logged-in user, not
        // the login code. A user with no bound code is matched to a staff record by mobile number
        // below.
        String hCode = userInfo.getPersonCode_();
        // 如果为空，则重新绑定一次
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = userInfo.getMobile_();
            // Takes at most one active staff record (WorkStatus_ 1) with the same mobile. If none
            // matches, hCode stays empty and the draft gets an empty UserCode_, which
            // updateStatus1 and updateStatus0 later reject.
            EntityOne<PhrEntity> phr = EntityOne.open(this, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (phr.isPresent()) {
                // The matched staff code is also saved on the user account through the remote user
                // API, so later calls find the user already bound.
                hCode = phr.get().getCode_();
                // 写入员工代码
                DataSet svr2 = CspServer.target(ApiUserInfo.class)
                        .modify(this, DataRow.of("HCode_", hCode, "Code_", this.getUserCode()).toDataSet());
                // 保存失败则抛出异常
                if (svr2.isFail()) {
                    // A failed remote save stops creation before any header row is inserted.
                    throw new DataQueryException(svr2.message());
                }
            }
        }

        // 初始化单头资料
        String userCode = hCode;
        // The isPresentThrow above rejects an existing number, so this inserts a new header. A new
        // draft starts with status 0, not final, disposal mode 报废, zero totals and ToAcc_ 0.
        // userCode is a copy of hCode because the lambda can only capture a variable that is never
        // reassigned.
        dsH.orElseInsert(item -> {
            item.setTB_(TBType.BF.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setType_(0);
            item.setStatus_(0);
            item.setUserCode_(userCode);
            // The department comes from the user account, not from the matched staff record.
            item.setDeptCode_(userInfo.getDeptCode_());
            item.setFinal_(false);
            item.setTOriAmount_(0d);
            item.setDisposalMode_(DisposalModeEnum.报废);
            item.setTax_(0d);
            item.setTaxRate_(0d);
            item.setToAccNo_("");
            item.setToAcc_(0);
            item.setTCleanInc_(0d);
            item.setTCleanCost_(0d);
            item.setTNetValue_(0d);
        });

        // 返回单号
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 查询资产处置单
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only an empty number is rejected here; an unknown number fails at the eof check below.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // 查询资料是否存在
        MysqlQuery dsH = new MysqlQuery(this);
        // Reads the header with plain SQL, limited to the caller's company.
        dsH.add("select * from %s", "ware_bfh");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        DataRow headOut = this.dataOut().head();
        // Copies every stored header column, then adds name columns for display.
        headOut.copyValues(dsH.current());
        // 查询系统资料相应字段名称
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 查询修改人员姓名
        String updateUser = dsH.getString("UpdateUser_");
        // UpdateName_ and AppName_ are names looked up from login codes in the user cache.
        // UserName_ comes from the staff table because UserCode_ holds a staff code.
        headOut.setValue("UpdateName_", userList.getName(updateUser));
        // 查询确认人员姓名
        String appUser = dsH.getString("AppUser_");
        headOut.setValue("AppName_", userList.getName(appUser));
        // 查询部门与人员
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        headOut.setValue("UserName_",
                phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));
        // CusName_ is set only when the customer record exists; otherwise it is left unset.
        EntityQuery.findOne(this, CusInfoEntity.class, dsH.getString("CusCode_"))
                .ifPresent(item -> headOut.setValue("CusName_", item.getShortName_()));

        // 查询详细资料
        DataSet dsB = EntityMany.open(this, WareBFBEntity.class, tbNo)
                .dataSet()
                .disableStorage()
                .setSort("It_");
        // 查询资产类别名称
        var wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        // 填写资产类别名称
        dsB.first();
        // WareName_ on each line is the asset class name found by ClassCode_.
        while (dsB.fetch()) {
            dsB.setValue("WareName_",
                    wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        this.dataOut().appendDataSet(dsB);
        return true;
    }

    // 保存固定资产处置单
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Without the update right on ware.tran.bf this returns a failed result instead of
        // throwing.
        if (!SecurityPolice.check(this, "ware.tran.bf", "update"))
            return fail(Lang.as("权限不足，您没有资产处置单修改权限"));

        // All header and line writes below share this transaction, and it is committed only at the
        // very end, after every check and write has passed.
        try (Transaction tx = new Transaction(this)) {
            // 是否已生效单据不允许保存
            DataSet dataIn = dataIn();
            DataRow headIn = dataIn.head();
            // This Final_ comes from the request head. The stored status is checked separately
            // below.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            // TBNo_是否为空
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            // DisposalMode_ must be sent because it is written into the header every time.
            if (!headIn.hasValue("DisposalMode_"))
                throw new DataValidateException(Lang.as("处置方式不允许为空！"));

            // 检查单据是否存在，若为空则报错
            EntityOne<WareBFHEntity> entityH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 找不到单据编号"), tbNo)));
            if (entityH.isEmpty()) {
                throw new TBNoNotFindException(tbNo);
            } else {
                // Only confirmed documents (status 1) are blocked; drafts and voided ones can
                // still be saved.
                if (entityH.get().getStatus_() == 1) {
                    throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
                }
            }

            // 判断处置方式是否更改
            DisposalModeEnum disposalModeEnum = headIn.getEnum("DisposalMode_", DisposalModeEnum.class);
            // When the request carries any line, the disposal mode must match the stored one. A
            // request with no lines may change the mode, but that same request also deletes every
            // stored line below.
            if (dataIn.size() > 0 && disposalModeEnum != entityH.get().getDisposalMode_()) {
                throw new DataValidateException(Lang.as("存在单身明细，不允许修改处置方式！"));
            }

            // 修改主档
            entityH.update(item -> {
                // Date, department, staff and customer change only when they are sent. Tax rate
                // and remark are always overwritten from the request.
                if (headIn.hasValue("TBDate_"))
                    item.setTBDate_(headIn.getFastDate("TBDate_"));
                if (headIn.hasValue("DeptCode_"))
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                if (headIn.hasValue("UserCode_"))
                    item.setUserCode_(headIn.getString("UserCode_"));
                item.setDisposalMode_(disposalModeEnum);
                item.setTaxRate_(headIn.getDouble("TaxRate_"));
                item.setRemark_(headIn.getString("Remark_"));
                if (headIn.hasValue("CusCode_"))
                    item.setCusCode_(headIn.getString("CusCode_"));
            });

            // 删除传入资料中不存在的单身明细
            EntityMany<WareBFBEntity> entityB = EntityMany.open(this, WareBFBEntity.class, tbNo);
            // Stored lines whose It_ is missing from the request are deleted first. The request is
            // therefore the complete list of lines, not a patch.
            entityB.deleteIf(item -> !dataIn().locate("It_", item.getIt_()));
            DataSet dsB = entityB.dataSet();

            // 检查单身记录数量
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn().size() > 500);
            // Header totals are rebuilt from the lines as they are written. Tax_ sums line tax,
            // TOriAmount_ sums Price_, TCleanInc_ and TCleanCost_ sum the clean figures, and
            // TNetValue_ sums OriAmount_.
            double totalAmount = 0, totalCleanInc = 0, totalCleanCost = 0, totalNetValue = 0, totalTax = 0;
            // TaxRate_ is a fraction. Each line's tax is the tax contained in its tax-inclusive
            // clean income.
            double rate = headIn.getDouble("TaxRate_");
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A request It_ that is already stored updates that line in place; any other It_
                // inserts a new line under that number.
                if (dsB.locate("It_", it)) {
                    // recNo is 1-based and the entity list is 0-based, so the row found by locate
                    // is at index recNo - 1. This relies on the dataset and the entity list
                    // keeping the same order.
                    WareBFBEntity entity = entityB.get(dsB.recNo() - 1);
                    entity.setClassCode_(dataIn.getString("ClassCode_"));
                    entity.setWareCode_(dataIn.getString("WareCode_"));
                    entity.setWareSpec_(dataIn.getString("WareSpec_"));
                    entity.setAssetNo_(dataIn.getString("AssetNo_"));
                    entity.setUnit_(dataIn.getString("Unit_"));
                    entity.setAssetType_(dataIn.getInt("AssetType_"));
                    entity.setDeprecationMethod_(dataIn.getInt("DeprecationMethod_"));
                    entity.setNum_(dataIn.getDouble("Num_"));
                    entity.setPrice_(dataIn.getDouble("Price_"));
                    entity.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    entity.setRemark_(dataIn.getString("Remark_"));
                    entity.setCleanInc_(dataIn.getDouble("CleanInc_"));
                    entity.setCleanCost_(dataIn.getDouble("CleanCost_"));
                    // Rounded to 2 decimals: CleanInc_ 113 at rate 0.13 gives 113 / 1.13 * 0.13 =
                    // 13.00, and a rate of 0 gives 0.
                    entity.setTax_(Utils.roundTo(dataIn.getDouble("CleanInc_") / (1 + rate) * rate, -2));
                    entity.post();
                } else {
                    entityB.insert(item -> {
                        item.setCorpNo_(this.getCorpNo());
                        item.setTBNo_(tbNo);
                        item.setIt_(it);
                        item.setClassCode_(dataIn.getString("ClassCode_"));
                        item.setWareCode_(dataIn.getString("WareCode_"));
                        item.setWareSpec_(dataIn.getString("WareSpec_"));
                        item.setUnit_(dataIn.getString("Unit_"));
                        item.setAssetNo_(dataIn.getString("AssetNo_"));
                        item.setAssetType_(dataIn.getInt("AssetType_"));
                        item.setDeprecationMethod_(dataIn.getInt("DeprecationMethod_"));
                        item.setNum_(dataIn.getDouble("Num_"));
                        item.setPrice_(dataIn.getDouble("Price_"));
                        item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                        item.setRemark_(dataIn.getString("Remark_"));
                        item.setCleanInc_(dataIn.getDouble("CleanInc_"));
                        item.setCleanCost_(dataIn.getDouble("CleanCost_"));
                        item.setTax_(Utils.roundTo(dataIn.getDouble("CleanInc_") / (1 + rate) * rate, -2));
                    });
                }

                // The totals read the current row of dsB, so they rely on it pointing at the line
                // just updated or inserted.
                totalTax += dsB.getDouble("Tax_");
                totalAmount += dsB.getDouble("Price_");
                totalCleanInc += dsB.getDouble("CleanInc_");
                totalCleanCost += dsB.getDouble("CleanCost_");
                totalNetValue += dsB.getDouble("OriAmount_");
            }

            // Copied into new locals because the lambda below can capture only effectively final
            // variables.
            double tTax = totalTax, tAmount = totalAmount, tCleanInct = totalCleanInc, tCleanCost = totalCleanCost,
                    tNetValue = totalNetValue;
            // 重新统计单头合计
            entityH.update(item -> {
                item.setTax_(tTax);
                item.setTOriAmount_(tAmount);
                item.setTCleanInc_(tCleanInct);
                item.setTCleanCost_(tCleanCost);
                item.setTNetValue_(tNetValue);
            });

            entityB.updateAll(item -> {
                item.setIt_(item.findRecNo());
            });
            // The response carries the saved header with its new totals, followed by the saved
            // lines.
            this.dataOut().head().copyValues(entityH.dataSet().current());
            this.dataOut().appendDataSet(dsB);
            tx.commit();
            return true;
        }
    }

    // 更新固定资产处置单状态：0、草稿；1、生效；-1、作废
    public boolean update_status() throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
        // Status_ is the target state: -1 voids, 0 reverts to draft and 1 confirms. Any other
        // value is rejected inside the transaction.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        // Header and lines are loaded before the transaction and passed to the helper for the
        // target state, which checks the current state again.
        EntityOne<WareBFHEntity> entityH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<WareBFBEntity> entityB = EntityMany.open(this, WareBFBEntity.class, tbNo);
        // The helper changes header, lines, stock and logs. The commit runs only after the helper
        // returns without throwing.
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:  // 作废
                    updateStatus3(entityH, entityB, tbNo);
                    break;
                case 0:  // 改为草稿
                    updateStatus0(entityH, entityB, tbNo);
                    break;
                case 1:  // 确认有效
                    updateStatus1(entityH, entityB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        }

        // The accounting queue is told only after the commit, and only when a transfer handler is
        // registered for BF and the document has lines. The state sent matches the target status.
        var bean = ITransferAcc.getBean(TBType.BF);
        WareBFHEntity wareBF = entityH.get();
        if (bean != null && entityB.isPresent()) {
            TbStateEnum state = switch (status) {
                case -1 -> TbStateEnum.作废;
                case 0 -> TbStateEnum.草稿;
                case 1 -> TbStateEnum.生效;
                // Other values have already thrown in the first switch; the switch expression
                // still needs a default branch.
                default -> throw new DataValidateException("Unexpected value: " + status);
            };
            // The notification carries the document date, not the current date.
            bean.sendToAccQueue(this, tbNo, wareBF.getTBDate_().toFastDate(),
                    TBType.BF, state);
        }
        return true;
    }

    // 将指定资产处置单改为草稿，并增加资产库存
    private void updateStatus0(EntityOne<WareBFHEntity> entityH, EntityMany<WareBFBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
        // 是否有撤销权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Reverting needs the cancel right on ware.tran.bf.
        DataValidateException.stopRun(Lang.as("您没有资产处置单撤销权限，不允许撤销！"), !ps.isCancel());

        // 判断当前单据是否为已生效的单据
        WareBFHEntity bfH = entityH.get();
        // Status 0 and -1 are rejected here; the steps below undo a confirmation.
        Integer status = bfH.getStatus_();
        if (status == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (status == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        // 判断是否有传递到会计总账，若有则不允许修改
        var bean = ITransferAcc.getBean(TBType.BF);
        // When a transfer handler exists, a document already sent to accounts cannot be reverted.
        if (bean != null) {
            if (bean.isToAcc(this, tbNo)) {
                throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
            }
        }

        // 判断处置人员
        String hCode = bfH.getUserCode_();
        // The header's staff code becomes each asset's user again in increaseStock.
        if (Utils.isEmpty(hCode))
            throw new DataValidateException(Lang.as("处置人员不允许为空！"));

        // 判断财务期间
        TAppACLockedSet.checkFinancialColse(this, bfH.getTBDate_().getYearMonth());

        // 更新主档
        entityH.update(item -> {
            // The header goes back to draft before the lines are processed. Any later throw
            // happens inside the caller's transaction, before its commit.
            item.setStatus_(0);
            item.setFinal_(false);
        });

        // 处置方式
        DisposalModeEnum disposalMode = bfH.getDisposalMode_();

        // 更新明细
        for (WareBFBEntity item : entityB) {
            // 增加库存数
            increaseStock(item.getTBNo_(), item.getIt_(), item.getWareCode_(), item.getAssetNo_(), hCode, item.getNum_(), disposalMode, item.getAssetType_());
            // Each line loses its final flag only after its stock, asset record, usage log and
            // depreciation total have been restored.
            item.setFinal_(false);
            item.post();
        }

        // 写入历史纪录
        String tempStr = String.format(Lang.as("%s 撤消了已生效的资产处置单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 撤销时，增加库存数
    public void increaseStock(String tbNo, int it, String wareCode, String assetNo, String userCode, double num, DisposalModeEnum disposalMode, Integer assetType) throws DataValidateException, DataQueryException {
        // Undoes decreaseStock for one line. The basic record must exist, and num moves from the
        // void count back to stock: stock 2, void 1 and num 1 become stock 3, void 0.
        var wareBasic = EntityOne.open(this, WareBasicEntity.class, where -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前资产 %s 尚未入库"), wareCode)));
        wareBasic.update(item -> {
            item.setStock_(item.getStock_() + num);
            item.setVoidNum_(item.getVoidNum_() - num);
        });

        // 更新资产处理信息档
        var wareInfo = EntityOne.open(this, WareInfoEntity.class, where -> {
            where.eq("WareCode_", wareCode);
            where.eq("AssetNo_", assetNo);
        }).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产基本档 %s 没有找到资产编号 %s"), wareCode, assetNo)));
        // 获取卡部门
        DataRow infoLog = new SvrWareInfoLogs(this).getLastLog(this.getCorpNo(), assetNo, TBType.BD.name());
        // The department restored is the one on the asset's last BD log entry, not the department
        // the disposal wrote.
        String deptCode = infoLog.getString("DeptCode_");
        // 还原部门与使用人
        wareInfo.update(item -> {
            // Scrap document, line and date are cleared and the asset becomes 可领用 again.
            // disposalMode is not read here, so scrapped and sold assets are restored the same
            // way.
            item.setDeptCode_(deptCode);
            item.setUserCode_(userCode);
            item.setScrapTBNo_(null);
            item.setScrapTBIt_(null);
            item.setScrapDate_(null);
            item.setUseStatus_(AssetStatus.可领用.ordinal());
        });

        // 写入使用记录
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(ActionType.撤销.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BF.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark(Lang.as("处置单撤销。还原部门代码"))
                .save();

        // 更新账套折旧信息表
        if (assetType == AssetTypeEnum.固定资产.getKey()) {
            // For a fixed asset the depreciation total must exist and is reopened: Finish_ 0 and
            // no finish month.
            EntityOne.open(this, WareShareTotalEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产编号： %s 找不到资产折旧总表！"), assetNo)))
                    .update(item -> {
                        item.setFinish_(0);
                        item.setFinishYM_(null);
                    });
        }
    }

    // 将指定资产处置单确认生效，并减少资产库存
    private void updateStatus1(EntityOne<WareBFHEntity> entityH, EntityMany<WareBFBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException, DataQueryException {
        // 是否有生效权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Confirming needs the finish right on ware.tran.bf.
        DataValidateException.stopRun(Lang.as("您没有资产处置单生效权限，不允许生效！"), !ps.isFinish());

        // 判断当前单据是否为已生效的单据
        var bfH = entityH.get();
        Integer status = bfH.getStatus_();
        // Only a draft passes: confirmed (1) and voided (-1) documents are rejected.
        if (status == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (status == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        // 判断处置人员
        String hCode = bfH.getUserCode_();
        // An empty staff code blocks confirmation; append leaves it empty when no staff record
        // matched.
        if (Utils.isEmpty(hCode))
            throw new DataValidateException(Lang.as("处置人员不允许为空！"));

        // 判断处置方式
        DisposalModeEnum disposalMode = bfH.getDisposalMode_();
        if (disposalMode == null)
            throw new DataValidateException(Lang.as("处置方式不允许为空！"));

        // 判断处置方式出售时，客户是否为空
        if (disposalMode == DisposalModeEnum.出售) {
            // A sale (出售) also needs a customer; scrapping does not.
            if (Utils.isEmpty(bfH.getCusCode_()))
                throw new DataValidateException(Lang.as("客户不允许为空！"));
        }

        // 税金是否大于0
        if (bfH.getTax_() < 0)
            throw new DataValidateException(Lang.as("税金不允许小于0！"));
        // 总清理收入是否大于0
        if (bfH.getTCleanInc_() < 0)
            throw new DataValidateException(Lang.as("总清理收入不允许小于0！"));
        // 总清理费用是否大于0
        if (bfH.getTCleanCost_() < 0)
            throw new DataValidateException(Lang.as("总清理费用不允许小于0！"));

        // 判断财务期间
        TAppACLockedSet.checkFinancialColse(this, bfH.getTBDate_().getYearMonth());

        // 更新主档
        entityH.update(item -> {
            // The header is marked effective and final before the lines are checked. The
            // empty-lines and per-line checks below throw inside the caller's transaction, before
            // its commit.
            item.setStatus_(1);
            item.setFinal_(true);
        });

        // 更新明细
        if (entityB.isEmpty())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        // Every disposed asset is moved to the header's department and staff code.
        String deptCode = bfH.getDeptCode_();
        for (WareBFBEntity item : entityB) {
            // 清理费用是否大于0
            if (item.getCleanCost_() < 0)
                throw new DataValidateException(String.format(Lang.as("序： %s ，清理费用不允许小于0！"), item.getIt_()));
            // These checks run per line inside the loop, so a bad line is found only after earlier
            // lines were already processed in this transaction.
            if (item.getCleanInc_() < 0)
                throw new DataValidateException(String.format(Lang.as("序： %s ，清理收入不允许小于0！"), item.getIt_()));

            // 减少库存数
            decreaseStock(item.getTBNo_(), item.getIt_(), item.getWareCode_(), item.getAssetNo_(), deptCode, hCode, item.getNum_(), disposalMode, item.getAssetType_());
            // A line is marked final only after its stock and asset record were updated.
            item.setFinal_(true);
            item.post();
        }

        // 写入历史纪录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的资产处置单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 扣除库存数
    public void decreaseStock(String tbNo, int it, String wareCode, String assetNo, String deptCode, String userCode, double num, DisposalModeEnum disposalMode, Integer assetType) throws DataValidateException, DataQueryException {
        // Moves num units of the ware from stock to the void count. Stock 2 with num 3 throws
        // 库存不足; stock 3 with num 1 leaves stock 2 and adds 1 to VoidNum_.
        var wareBasic = EntityOne.open(this, WareBasicEntity.class, where -> where.eq("WareCode_", wareCode))
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("当前资产 %s 尚未入库"), wareCode)))
                .get();
        // 判断是否还有库存
        double stock = wareBasic.getStock_();
        if (stock < num)
            throw new DataValidateException(Lang.as("库存不足，处置失败"));
        double voidNum = wareBasic.getVoidNum_();

        wareBasic.setStock_(stock - num);
        wareBasic.setVoidNum_(voidNum + num);
        wareBasic.post();

        // 更新资产处理信息档
        var wareInfo = EntityOne.open(this, WareInfoEntity.class, where -> {
            where.eq("WareCode_", wareCode);
            where.eq("AssetNo_", assetNo);
        }).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产基本档 %s 没有找到资产编号 %s"), wareCode, assetNo)));
        // 判断资产是否已报废或已出售
        int useStatus = wareInfo.get().getUseStatus_();
        // An asset already scrapped or sold cannot be disposed of again. For example, the same
        // asset number on two lines of one document fails at the second line.
        DataValidateException.stopRun(String.format(Lang.as("资产编号 %s 已报废或已出售！"), assetNo),
                useStatus == AssetStatus.已报废.ordinal()
                        || useStatus == AssetStatus.已出售.ordinal());
        // Records who last held the asset and which document line disposed of it; increaseStock
        // clears these fields again.
        wareInfo.update(item -> {
            // 列出变动资料
            item.setDeptCode_(deptCode);
            item.setUserCode_(userCode);
            item.setScrapTBNo_(tbNo);
            item.setScrapTBIt_(it);
            item.setScrapDate_(new Datetime());
            // Only 報废-style mode 报废 marks the asset scrapped; any other mode, such as 出售, marks it
            // sold.
            if (disposalMode == DisposalModeEnum.报废) {
                item.setUseStatus_(AssetStatus.已报废.ordinal());
            } else {
                item.setUseStatus_(AssetStatus.已出售.ordinal());
            }
        });

        // 写入使用记录
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(userCode)
                .setAssetNo(assetNo)
                .setAction(ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BF.name())
                .setTbNo(tbNo)
                .setIt(it)
                .setRemark(Lang.as("处置单生效"))
                .save();

        // 更新账套折旧信息表
        if (assetType == AssetTypeEnum.固定资产.getKey()) {
            // For a fixed asset the depreciation total is closed with Finish_ 1 and the current
            // year-month; increaseStock resets both.
            EntityOne.open(this, WareShareTotalEntity.class, assetNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("资产编号： %s 找不到资产折旧总表！"), assetNo)))
                    .update(item -> {
                        item.setFinish_(1);
                        item.setFinishYM_(new Datetime().getYearMonth());
                    });
        }

    }

    // 将指定单据作废
    private void updateStatus3(EntityOne<WareBFHEntity> entityH, EntityMany<WareBFBEntity> entityB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        // 是否有作废权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Voiding needs the recycle right on ware.tran.bf.
        DataValidateException.stopRun(Lang.as("您没有资产处置单作废权限，不允许作废！"), !ps.isRecycle());

        var bfH = entityH.get();
        Integer status = bfH.getStatus_();
        // Only a document that is neither voided nor final can be voided. An effective document
        // must first be reverted with status 0.
        if (status == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (bfH.getFinal_())
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        // 判断是否有抛转财务
        DataValidateException.stopRun(String.format(Lang.as("资产变动单 %s 已抛转到会计总账，不允许作废单据"), tbNo), bfH.getToAcc_() == 1);

        // 更新为作废
        entityH.update(item -> item.setStatus_(-1));

        // 写入历史纪录
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的资产处置单 %s"), this.getUserCode(), tbNo);
        // Voiding changes only the header status. Lines, stock and asset records stay as saved,
        // since only confirmation changes them.
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Builds a draft accounting voucher (a head plus entry rows) for an effective disposal
     * document with ToAcc_ not 1. It returns the voucher in dataOut and writes nothing.
     */
    public boolean createAccBook() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            // An empty number throws TBNoNotFindException.
            throw new TBNoNotFindException(tbNo);
        }
        // 检查传送主档
        EntityOne<WareBFHEntity> entityH = EntityOne.open(this, WareBFHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("找不到资产处置单： %s ！"), tbNo)));

        WareBFHEntity wareBFHEntity = entityH.get();

        // 检查单据状态是否为生效
        if (wareBFHEntity.getStatus_() != 1)
            throw new DataValidateException(Lang.as("单据不是生效状态，不允许生成会计凭证！"));
        // 检查已转财务
        if (wareBFHEntity.getToAcc_() == 1) {
            throw new DataValidateException(Lang.as("不允许重复生成会计凭证！"));
        }

        // 检查当前财务账期是否允许生成凭证
        TAppACLockedSet.GetLock(this, wareBFHEntity.getTBDate_().getYearMonth(), true);

        // The voucher head goes in this dataset's head, and the entry rows are appended to it.
        DataSet dataSet = new DataSet();
        var wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        EntityMany<WareBFBEntity> entityB = EntityMany.open(this, WareBFBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("找不到资产处置单： %s ！"), tbNo)));
        // The summary is the prefix, the disposal mode name, then one class name per line joined
        // by commas, so a class used on several lines appears several times.
        List<String> list = entityB.stream().map(t -> wareClass.getOrDefault(WareClassEntity::getWareName_, t.getClassCode_())).collect(Collectors.toList());
        String desc = Lang.as("资产处置单-") + wareBFHEntity.getDisposalMode_().name() + String.join(",", list);

        // 字符串超过255时，处理成255个字符串
        if (desc.length() > 255) {
            // Cut to 255 characters: a 300-character summary keeps its first 252 characters plus
            // "...".
            desc = desc.substring(0, 252) + "...";
        }

        // 准备主档
        DataRow row = dataSet.head();
        // 单头
        row.setValue("TBDate_", wareBFHEntity.getTBDate_());
        // TB_ and TBNo_ both carry the AC type name. BusNo_ links the voucher back to this
        // disposal document.
        row.setValue("TB_", TBType.AC.name());
        row.setValue("TBNo_", TBType.AC.name());
        row.setValue("It_", 1);
        row.setValue("Status_", 0);
        row.setValue("Desc_", desc);
        row.setValue("Remark_", wareBFHEntity.getRemark_());
        row.setValue("AccType_", 0);
        row.setValue("Final_", false);
        row.setValue("BusNo_", tbNo);

        // Lines are totalled per asset class: t_amount sums Price_ and t_net_value sums
        // OriAmount_.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select ClassCode_,sum(Price_) as t_amount,sum(OriAmount_) as t_net_value from %s", "ware_bfb");
        dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.add("group by ClassCode_");
        dsB.openReadonly();

        // 准备单身
        String acc_1606 = AccBaseFactory.get(this).ACC_1606_ROOT();
        String acc_1606_Name = FinanceTools.GetAccName(this, acc_1606);
        double tNetValue = wareBFHEntity.getTNetValue_();

        dsB.first();
        // First pass: one DrCr_ false row per class on its CrAccCode_ account, for t_amount minus
        // t_net_value. For example, 10000 minus 6000 gives 4000.00. A class missing from the
        // cache, or one with no CrAccCode_, stops the voucher.
        while (dsB.fetch()) {
            // 处理借方，累计折旧=Price_合计-OriAmount_合计
            String classCode = dsB.getString("ClassCode_");
            var wareClassEntity = wareClass.get(classCode);
            // 提示代码的资产类别不存在
            DataValidateException.stopRun(String.format(Lang.as("找不到资产类别： %s ！"), classCode),
                    wareClass.get(classCode).isEmpty());
            // 获取累计折旧科目
            String crAccCode = wareClassEntity.get().getCrAccCode_();
            // 如果累计折旧科目为空，提示应先维护资产类别
            DataValidateException.stopRun(String.format(Lang.as("资产类别： %s ，不存在累计折旧科目！"), classCode),
                    Utils.isEmpty(crAccCode));
            String crAccName = FinanceTools.GetAccName(this, crAccCode);
            double amount = Utils.roundTo(dsB.getDouble("t_amount") - dsB.getDouble("t_net_value"), -2);
            dataSet.append().setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", crAccCode)  // 科目代码
                    .setValue("Name_", crAccName)  // 科目名称
                    .setValue("Desc_", desc)  // 摘要
                    .setValue("DrAmount_", amount)
                    .setValue("Final_", false)
                    .setValue("Amount_", amount);  // 非账面金额
        }
        // 处理借方，固定资产清理 ，单头合计OriAmount_
        if (tNetValue != 0) {
            // The header's TNetValue_ is one more DrCr_ false row on the ACC_1606_ROOT account,
            // skipped when it is zero.
            dataSet.append().setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", acc_1606)
                    .setValue("Name_", acc_1606_Name)
                    .setValue("Desc_", desc)
                    .setValue("DrAmount_", tNetValue)
                    .setValue("Final_", false)
                    .setValue("Amount_", tNetValue);
        }
        // Second pass over the same grouped rows: one DrCr_ true row per class on its FAAccCode_
        // account, for the rounded t_amount. A class with no such code stops the voucher.
        dsB.first();
        while (dsB.fetch()) {
            // 处理贷方，固定资产，单身合计Price_
            String classCode = dsB.getString("ClassCode_");
            var wareClassEntity = wareClass.get(classCode);
            // 提示代码的资产类别不存在
            DataValidateException.stopRun(String.format(Lang.as("找不到资产类别： %s ！"), classCode),
                    wareClass.get(classCode).isEmpty());
            // 获取固定资产科目
            String faAccCode = wareClassEntity.get().getFAAccCode_().orElse("");
            // 如果固定资产科目为空，提示应先维护资产类别
            DataValidateException.stopRun(String.format(Lang.as("资产类别： %s ，不存在固定资产科目！"), classCode),
                    Utils.isEmpty(faAccCode));
            String faAccName = FinanceTools.GetAccName(this, faAccCode);
            dataSet.append().setValue("Pit_", 1)
                    .setValue("DrCr_", true)
                    .setValue("AccCode_", faAccCode)  // 科目代码
                    .setValue("Name_", faAccName)  // 科目名称
                    .setValue("Desc_", desc)  // 摘要
                    .setValue("CrAmount_", Utils.roundTo(dsB.getDouble("t_amount"), -2))
                    .setValue("Final_", false)
                    .setValue("Amount_", Utils.roundTo(dsB.getDouble("t_amount"), -2));
        }

        // 处理贷方，总清理收入
        double tCleanInc = wareBFHEntity.getTCleanInc_();
        // Clean income adds a pair of rows only when it is non-zero: a DrCr_ false row with no
        // account and a DrCr_ true row on the ACC_1606_ROOT account, both for TCleanInc_.
        if (tCleanInc != 0) {
            dataSet.append().setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", "")  // 科目代码
                    .setValue("Name_", "")  // 科目名称
                    .setValue("Desc_", desc)  // 摘要
                    .setValue("DrAmount_", tCleanInc)
                    .setValue("Final_", false)
                    .setValue("Amount_", tCleanInc);  // 非账面金额
            dataSet.append().setValue("Pit_", 1)
                    .setValue("DrCr_", true)
                    .setValue("AccCode_", acc_1606)  // 科目代码
                    .setValue("Name_", acc_1606_Name)  // 科目名称
                    .setValue("Desc_", desc)  // 摘要
                    .setValue("CrAmount_", tCleanInc)
                    .setValue("Final_", false)
                    .setValue("Amount_", tCleanInc);  // 非账面金额
        }

        // 处理借方，总清理费用
        double tCleanCost = wareBFHEntity.getTCleanCost_();
        // Clean cost always adds a pair, even at zero: DrCr_ false on the ACC_1606_ROOT account
        // and DrCr_ true with no account.
        dataSet.append().setValue("Pit_", 1)
                .setValue("DrCr_", false)
                .setValue("AccCode_", acc_1606)  // 科目代码
                .setValue("Name_", acc_1606_Name)  // 科目名称
                .setValue("Desc_", desc)  // 摘要
                .setValue("DrAmount_", tCleanCost)
                .setValue("Final_", false)
                .setValue("Amount_", tCleanCost);  // 非账面金额
        dataSet.append().setValue("Pit_", 1)
                .setValue("DrCr_", true)
                .setValue("AccCode_", "")  // 科目代码
                .setValue("Name_", "")  // 科目名称
                .setValue("Desc_", desc)  // 摘要
                .setValue("CrAmount_", tCleanCost)
                .setValue("Final_", false)
                .setValue("Amount_", tCleanCost);  // 非账面金额
        // 更新单身排序
        dataSet.first();
        // Entry rows are numbered 1 to n in the order they were appended.
        while (dataSet.fetch()) {
            dataSet.setValue("It_", dataSet.recNo());
        }

        this.dataOut().appendDataSet(dataSet, true);
        return true;
    }

    // 查询资产处置单报表数据
    public boolean getReportData() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Same empty-number check as in download.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // 查询存在性
        DataSet dsH = EntityQuery.findDataSet(this, WareBFHEntity.class, where -> where.eq("TBNo_", tbNo))
                .disableStorage();
        // The header is found by number through EntityQuery; eof means no such document.
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 查询更新人员
        String updateUser = dsH.getString("UpdateUser_");
        dsH.setValue("UpdateName_", userList.getName(updateUser));
        // 查询审批人员
        String appUser = dsH.getString("AppUser_");
        // Here AppUser_ itself is replaced by the user's name, while download adds AppName_ next
        // to the code.
        dsH.setValue("AppUser_", userList.getName(appUser));
        // 查询部门
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        dsH.setValue("DeptName_", deptName);
        dsH.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dsH.getString("UserCode_")));
        // The report header also carries the company short name from the OurInfoList cache.
        dsH.setValue("CorpName_", ourInfoList.getShortName(this.getCorpNo()));
        this.dataOut().head().copyValues(dsH.current());

        // 查询详细资料
        DataSet dsB = EntityQuery.findDataSet(this, WareBFBEntity.class, where -> where.eq("TBNo_", tbNo)).disableStorage();
        // 查询资产类别名称
        var wareClass = EntityQuery.findBatch(this, WareClassEntity.class);
        // 填写资产类别名称
        dsB.first();
        // Lines are not sorted here, unlike in download. They get WareName_ from the asset class
        // the same way.
        while (dsB.fetch()) {
            dsB.setValue("WareName_",
                    wareClass.getOrDefault(WareClassEntity::getWareName_, dsB.getString("ClassCode_")));
        }
        this.dataOut().appendDataSet(dsB);
        return true;
    }
}
