/*
 * Keeps adjustment, fee and bank-transfer documents: each has one header row in APDeptH and its
 * detail rows in APDeptB, keyed by CorpNo_ and TBNo_, and TB_ selects how the code treats it.
 * search_FY, download and getExportDetail read documents and add display names. append and modify
 * both go through Save, which rebuilds the detail and totals the header. update_status sends the
 * document to UpdateStatus0 (cancel), UpdateStatus1 (confirm) or UpdateStatus3 (void), which fill
 * dataOut's head. After the commit, updatePostProcessor and the accounting-transfer step read that
 * head to queue follow-up work. A confirmed BM document can create and confirm a linked FY
 * document through a second instance of this service, and cancelling the BM reverses it.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.accounting.utils.ArTools;
import com.sytenix.cost.queue.QueueTFrmPaidRBToServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.other.AccCodeNotFindException;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.queue.data.QueueOperateEnum;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.BMDefaultDeptCode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.SyncERP;

/**
 * Prototype scope gives every bean lookup a fresh instance, so the nested instances made for
 * linked FY documents each have their own dataIn and dataOut and do not touch the caller's
 * buffers.
 */
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-22")
public class TAppTranFY extends CustomService {

    /**
     * Cache that turns user codes into display names for search, download and export, and finds a
     * user's department for the ERP upload.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds a filtered query on APDeptH, joining the master table that fits the document type. It
     * fills translated names on each result row and appends the whole set to dataOut. Returns true
     * on success; query or service errors are thrown.
     */
    public boolean search_FY() throws AccCodeNotFindException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        // TB stays empty when no TB_ is given, and the later branches then fall through to the
        // generic search columns and the dept join.
        String TB = "";
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TB_")) {
            TB = headIn.getString("TB_");
            // A comma list such as "RA,RB" filters on every listed type, but only the first entry
            // ("RA") then decides the search columns, the select list and the joined table.
            if (TB.contains(",")) {
                f.byRange("h.TB_", TB.split(","));
                TB = TB.split(",")[0];
            } else
                f.byField("h.TB_", TB);
        }
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            // The search columns follow the joined table: customer and supplier types also search
            // ShortName_, PYCode_ and ManageNo_, BM searches the bank account fields, and other
            // types use a shorter generic set.
            if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name())
                    || TB.equals(TBType.PA.name())
                    || TB.equals(TBType.PB.name())
                    || TB.equals(TBType.EA.name())
                    || TB.equals(TBType.EB.name())
                    || TB.equals(TBType.EC.name())
                    || TB.equals(TBType.ED.name())
                    || TB.equals(TBType.OA.name())
                    || TB.equals(TBType.OB.name())
                    || TB.equals(TBType.OF.name())
                    || TB.equals(TBType.OG.name()))
                f.byLink(
                        new String[]{"h.TBNo_", "h.Remark_", "h.BankName_",
                                "dt.Name_", "dt.ShortName_", "dt.Code_",
                                "dt.PYCode_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            else if (TB.equals(TBType.BM.name()))
                f.byLink(new String[]{"h.TBNo_", "h.Remark_", "h.BankName_",
                        "dt.Name_", "dt.AccountName_", "dt.AccountBank_",
                        "dt.AccountNo_", "dt.Code_"}, headIn.getString("SearchText_"));
            else
                f.byLink(
                        new String[]{"h.TBNo_", "h.Remark_", "h.BankName_",
                                "dt.Name_", "dt.Code_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("BankName_"))
            f.byField("h.BankName_", headIn.getString("BankName_"));
        // Only applies to BM, where dt is the scmbank join, so dt.Name_ here is the joined bank
        // row's name.
        if (headIn.hasValue("DeptName") && TB.equals(TBType.BM.name()))
            f.byField("dt.Name_", headIn.getString("DeptName"));
        // With ShowAllCus off the list is limited to documents the current user created; with it
        // on, the AppUser_ value from the request is used as the filter.
        if (ShowAllCus.isOn(this))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("h.AppUser_", this.getUserCode());
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("CusCode_"))
            f.byLink(new String[]{"h.DeptCode_", "dt.Name_", "dt.ShortName_"}, headIn.getString("CusCode_"));
        if (headIn.hasValue("Status_")) {
            // A status at or above the 未生效 ordinal filters on that exact status; any lower value
            // instead selects every document that is not 已作废.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam(String.format("h.Status_<>%s", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("DueDate_From"))
            f.byBetween("h.DueDate_", headIn.getFastDate("DueDate_From"),
                    headIn.getFastDate("DueDate_To"));
        if (headIn.hasValue("OriAmount_From")
                && headIn.hasValue("OriAmount_To"))
            f.byBetween("h.OriAmount_", headIn.getDouble("OriAmount_From"),
                    headIn.getDouble("OriAmount_To"));
        // The IsBE_ and agency-fund filters apply only to RA and RB, the types whose rows carry
        // these flags.
        if (TBType.RA.name().equals(TB) || TBType.RB.name().equals(TB)) {
            if (headIn.hasValue("IsBE_"))
                f.byField("h.IsBE_", headIn.getBoolean("IsBE_"));
            // 代收资金
            DataCell isAgencyFund = headIn.bind("IsAgencyFund_");
            // The bound cell's key is used as the column name as it stands, with no h. prefix.
            if (isAgencyFund.hasValue())
                f.byField(isAgencyFund.key(), isAgencyFund.getBoolean());
        }
        if (headIn.hasValue("AccCode_"))
            f.byField("h.AccCode_", headIn.getString("AccCode_"));

        Variant ADay = new Variant();
        // When the user hides history, ADay receives a day count; with 90, only documents dated on
        // or after today minus 90 days are returned.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())
                            .toString()));
        }

        // 返回记录数
        if (headIn.hasValue("MaxRecord_")) {
            // MaxRecord_ caps the number of rows the query may return.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 返回空的代表无
        if (headIn.hasValue("ObjCode_")) {
            // The localized empty placeholder selects documents whose ObjCode_ is null or an empty
            // string; any other value is matched exactly.
            if (Lang.as("(空)").equals(headIn.getString("ObjCode_"))) {
                f.byParam("h.ObjCode_ is null or h.ObjCode_=''");
            } else {
                f.byField("h.ObjCode_", headIn.getString("ObjCode_"));
            }
        }
        // 选择字段
        f.add("select h.*");
        // BM and FY display the full dt.Name_; other types display the short name, and RA/RB also
        // pull the member card name from the vipcard join.
        if (TB.equals(TBType.BM.name()) || TB.equals(TBType.FY.name()))
            f.add(",dt.Name_ as DeptName");
        else {
            if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name()))
                f.add(",vc.Name_ as CardName_");
            f.add(",dt.ShortName_ as DeptName");
        }
        f.add("from %s h ", "APDeptH");
        // 选择表连接关系
        if (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name())
                || TB.equals(TBType.EA.name())
                || TB.equals(TBType.EB.name())
                || TB.equals(TBType.OA.name())
                || TB.equals(TBType.OB.name())) {
            // Customer-side types join cusinfo and also vipcard, so CardName_ resolves for RA/RB;
            // both joins are tied to the session's corporation.
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "cusinfo", this.getCorpNo());
            f.add("left join %s vc on vc.CorpNo_='%s' and vc.CorpNo_=h.CorpNo_ and vc.Code_=h.CardNo_", "vipcard", this.getCorpNo());
        } else if (TB.equals(TBType.PA.name()) || TB.equals(TBType.PB.name())
                || TB.equals(TBType.EC.name()) || TB.equals(TBType.ED.name())
                || TB.equals(TBType.OF.name()) || TB.equals(TBType.OG.name()))
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "supinfo", this.getCorpNo());
        else if (TB.equals(TBType.BM.name()))
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "scmbank", this.getCorpNo());
        else
            f.add("left join %s dt on dt.CorpNo_='%s' and dt.CorpNo_=h.CorpNo_ and h.DeptCode_=dt.Code_", "dept", this.getCorpNo());
        // Rows come back sorted by document number, then date.
        f.setOrderText("order By h.TBNo_,h.TBDate_"); //默认排序
        // 生成sql查询
        MysqlQuery cdsTmp = f.open();
        // 效能使用关联字段批量查询
        BatchCache<Acctype2Entity> accBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 指定帐套显示客户全称
        boolean isCustom = "164003".equals(this.getCorpNo())
                || "214009".equals(this.getCorpNo())
                || "214015".equals(this.getCorpNo());

        // 执行查询
        while (cdsTmp.fetch()) {
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            // Rows with an empty AccCode_ keep no AccName_ value.
            if (!"".equals(cdsTmp.getString("AccCode_"))) {
                String accCode = cdsTmp.getString("AccCode_");
                String accName = accBatch.getOrDefault(Acctype2Entity::getName_, accCode);
                cdsTmp.setValue("AccName_", accName);
            }
            // 指定帐套的收款调整单以客户全称作为DeptName
            if (isCustom && (TB.equals(TBType.RA.name()) || TB.equals(TBType.RB.name()))) {
                String cusCode = cdsTmp.getString("DeptCode_");
                cdsTmp.setValue("DeptName", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
            }
            // For documents sent for sign-off, the workflow audit record is fetched from the local
            // workflow service. Each <br> is replaced with &nbsp; so the record shows on one line.
            if (cdsTmp.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of("TBNo_", cdsTmp.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // 处理结果集
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Loads one document into dataOut: the header goes into the head with translated names, and
     * the detail rows are appended with account names, object names and a text DrCr_.
     */
    public boolean download()
            throws TBNoNotFindException, SupNotFindException,
            AccCodeNotFindException, DataValidateException,
            DataQueryException {
        // 创建需要的数据库查询对象
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        // Rejects a blank number before any query runs.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(
                    Lang.as("单号为空，请重新进入单据！"));
        }
        // Without AllowEof this throws when no header exists, so the code below can read cdsTranH.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        DataRow record = this.dataOut().head();
        // 抬头赋值
        if (!cdsTranH.eof()
                && !"".equals(cdsTranH.getString("CashCode_"))) {
            Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class,
                    cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty()) {
                cdsTranH.setValue("CashCodeInName_", optional.get().getName_());
            }
        }
        // Copies every header column into the output head; the name fields set later are added on
        // top.
        record.copyValues(cdsTranH.current());
        // 获取项目名称
        AccountingItemEntity itemEntity = EntityOne.open(this, AccountingItemEntity.class,
                cdsTranH.getString("ItemCode_")).get();
        // ItemName_ falls back to an empty string when no item entity is found.
        record.setValue("ItemName_", itemEntity != null ? itemEntity.getName_() : "");
        // 获取部门名称
        String tb = cdsTranH.getString("TB_");
        String deptName;
        // The display name comes from a different master table by type: customers for
        // RA/RB/EA/EB/OA/OB, suppliers for PA/PB/EC/ED/OF/OG, bank info for BM, and departments
        // for anything else.
        if (TBType.RA.name().equals(tb) || TBType.RB.name().equals(tb)
                || TBType.EA.name().equals(tb)
                || TBType.EB.name().equals(tb)
                || TBType.OA.name().equals(tb)
                || TBType.OB.name().equals(tb)) {
            // 获取客户列表
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // 指定帐套显示客户全称
            boolean isCustom = "164003".equals(this.getCorpNo())
                    || "214009".equals(this.getCorpNo())
                    || "214015".equals(this.getCorpNo());
            String cusCode = cdsTranH.getString("DeptCode_");
            deptName = isCustom ? cusList.getOrDefault(CusInfoEntity::getName_, cusCode)
                    : cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        } else if (TBType.PA.name().equals(tb) || TBType.PB.name().equals(tb) | TBType.EC.name().equals(tb)
                || TBType.ED.name().equals(tb) || TBType.OF.name().equals(tb) || TBType.OG.name().equals(tb)) {
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            deptName = sl.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("DeptCode_"));
        } else {
            // For BM the DeptCode_ names the receiving bank; the raw code is shown when no bank
            // record matches.
            if (tb.equals(TBType.BM.name())) {
                BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class, cdsTranH.getString("DeptCode_")).orElse(null);
                deptName = result == null ? cdsTranH.getString("DeptCode_") : result.getName_();
            } else {
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            }
        }
        record.setValue("DeptName", deptName);
        // 获取科目名称
        if (!"".equals(cdsTranH.getString("AccCode_"))) {
            String accCode = cdsTranH.getString("AccCode_");
            record.setValue("AccName_", FinanceTools.GetAccName(this, accCode));
        }
        // 获取业务员姓名
        String salesCode = cdsTranH.getString("SalesCode_");
        record.setValue("SellsName_", userList.getName(salesCode));
        // 获取更新人姓名
        String updateUser = record.getString("UpdateUser_");
        record.setValue("UpdateName_", userList.getName(updateUser));
        // 获取建档人姓名
        String appUser = record.getString("AppUser_");
        record.setValue("AppName_", userList.getName(appUser));
        // 获取会员名称
        String cardNo = record.getString("CardNo_");
        // The member card name is looked up only when a card number is present, using the escaped
        // value in the SQL text.
        if (!"".equals(cardNo)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                    "vipcard", this.getCorpNo(), sqlValue(cardNo));
            cdsTmp.open();
            if (!cdsTmp.eof())
                record.setValue("CardName_", cdsTmp.getString("Name_"));
        }
        // 明细赋值
        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            // 批量查询内容
            BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
            BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
            // 开始查询
            if (!Utils.isEmpty(code)) {
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            }
            if (!Utils.isEmpty(objCode)) {
                if (objCode.startsWith("P")) {
                    cdsTranB.setValue("ObjName_", itemBatch.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else if (objCode.startsWith("O")) {
                    cdsTranB.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            // The stored boolean is replaced by display text: true shows 贷 (credit) and false
            // shows 借 (debit), the reverse of the mapping Save applies.
            cdsTranB.setValue("DrCr_",
                    cdsTranB.getBoolean("DrCr_") ? Lang.as("贷")
                            : Lang.as("借"));
        }
        // Moves the cursor back to the first detail row after the fetch loop, then appends the
        // translated rows to the output.
        cdsTranB.first();
        this.dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Runs Save inside an outer transaction and commits only when Save returns true; Save reports
     * problems by throwing.
     */
    public boolean append()
            throws TBNoNotFindException, DataValidateException,
            TBNotSupportException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            boolean result = this.Save();
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Same path as append; Save decides between insert and update by whether the header already
     * exists.
     */
    public boolean modify()
            throws TBNoNotFindException, DataValidateException,
            TBNotSupportException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            boolean result = this.Save();
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Reads the wanted status and sends the document to the matching helper inside one
     * transaction. Any status other than 未生效, 已生效 or 已作废 is refused. The same cdsTranH/cdsTranB
     * objects are passed to the helper, so after the commit they still hold the loaded document
     * for the accounting-transfer step.
     */
    public boolean update_status() throws DataException {
        TBStatusEnum status = dataIn().head().getEnum("Status_", TBStatusEnum.class);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        try (Transaction tx = new Transaction(this)) {
            String TBNo = dataIn().head().getString("TBNo_");
            switch (status) {
                case 未生效:
                    this.UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 已生效:
                    this.UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                case 已作废:
                    this.UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    throw new DataValidateException(
                            Lang.as("错误的调用方式，NewStatus = ")
                                    + Utils.intToStr(status.ordinal()));
            }
            tx.commit();
        }
        // 扩展内容
        DataRow head = dataOut().head();
        // Runs after the commit and reads the head the helper filled, so queued receivable/payable
        // work only happens for status changes that were saved.
        updatePostProcessor(status, head);
        // 科目自动归类
        TBType tb = TBType.of(head.getString("TB_"));
        // Moves back to the first detail row so the eof test below means "no detail rows" rather
        // than "cursor at end".
        cdsTranB.first();
        // Automatic accounting transfer is skipped for AR/AP offset documents, for numbers
        // starting with "AC", for RA/RB/PA/PB and for documents with no detail rows.
        if (!cdsTranH.getBoolean("IsArAPOffset_") && !cdsTranH.getString("TBNo_").startsWith("AC") && tb != TBType.RA && tb != TBType.RB && tb != TBType.PA && tb != TBType.PB && !cdsTranB.eof()) {
            ITransferAcc bean = ITransferAcc.getBean(tb);
            // Types with no registered transfer bean send nothing.
            if (bean != null) {
                AcSourceDataEntity.TbStateEnum state;
                // Maps the document status onto the source-data state: 未生效 becomes 草稿, 已生效 becomes
                // 生效 and 已作废 becomes 作废.
                switch (status) {
                    case 未生效:
                        state = AcSourceDataEntity.TbStateEnum.草稿;
                        break;
                    case 已生效:
                        state = AcSourceDataEntity.TbStateEnum.生效;
                        break;
                    case 已作废:
                        state = AcSourceDataEntity.TbStateEnum.作废;
                        break;
                    default:
                        throw new DataValidateException("Unexpected value: " + status);
                }
                bean.sendToAccQueue(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), tb, state);
            }
        }
        return true;
    }

    /**
     * Queues receivable or payable bill work only when the status is not 已作废 and the helper set
     * updateCRCP. For PA/PB, confirmation creates a CP entry; cancellation cancels it, and the
     * history-cancel queue is used when the bill was made by 历史结转. RA/RB follows the same pattern,
     * except that isAsync sends the work through ArTools instead of the queues.
     */
    private void updatePostProcessor(TBStatusEnum status, DataRow head) throws WorkingException, ServiceExecuteException, TBNotSupportException {
        CreateBillEnum createBillEnum = head.getEnum("createType", CreateBillEnum.class);
        if (status != TBStatusEnum.已作废) {
            if (head.getBoolean("updateCRCP")) {
                TBType tb = TBType.ofElseThrow(head.getString("TB_"));
                if (tb == TBType.PA || tb == TBType.PB) {
                    if (status == TBStatusEnum.已生效) {
                        SpringBean.get(QueueCreateCP.class).append(this, head);
                    } else if (createBillEnum != CreateBillEnum.历史结转) {
                        SpringBean.get(QueueCancelCP.class).append(this, head);
                    } else {
                        SpringBean.get(QueueCancelHistoryCP.class).append(this, head);
                    }
                } else if (tb == TBType.RA || tb == TBType.RB) {
                    // Confirmation maps to 创建 and any other non-void status maps to 作废; only the
                    // asynchronous ArTools route uses this value.
                    QueueOperateEnum statusEnum = status == TBStatusEnum.已生效 ? QueueOperateEnum.创建 : QueueOperateEnum.作废;
                    if (head.getBoolean("isAsync")) {
                        ArTools.syncCRCP_应收(this, statusEnum, head);
                    } else if (status == TBStatusEnum.已生效) {
                        SpringBean.get(QueueCreateCR.class).append(this, head);
                    } else if (createBillEnum != CreateBillEnum.历史结转) {
                        SpringBean.get(QueueCancelCR.class).append(this, head);
                    } else {
                        SpringBean.get(QueueCancelHistoryCR.class).append(this, head);
                    }
                }
            }
        }
    }

    /**
     * Confirms every document listed in dataIn's rows through UpdateStatus1, with fresh query
     * objects each time. It opens no transaction of its own and runs no post-processing. The first
     * rejected document stops the loop by throwing.
     */
    public boolean final_status() throws DataException {
        this.dataIn().first();
        while (!this.dataIn().eof()) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String TBNo = dataIn().getString("TBNo_");
            this.UpdateStatus1(cdsTranH, cdsTranB, TBNo);
            this.dataIn().next();
        }
        return true;
    }

    /**
     * Sets lock_ to the head's Status_ flag on every listed document of the session's corporation.
     * A head CorpNo_ value is required even though the update uses the session's corporation. All
     * updates run as one batch.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"),
                !head.hasValue("CorpNo_"));
        BatchScript bs = new BatchScript(this);
        while (this.dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'",
                    "APDeptH", status, this.getCorpNo(),
                    sqlValue(this.dataIn().getString("TBNo_")));
            // Adds a separator so the collected statements run as one multi-statement batch.
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * Removes a document's detail rows and then its header in one transaction. AllowEof makes an
     * unknown number a no-op that still commits and returns true.
     */
    public boolean delete() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = dataIn().head().getString("TBNo_");

            OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
            // 删除明细
            if (cdsTranB.size() > 0) {
                while (cdsTranB.fetch()) {
                    cdsTranB.delete();
                }
            }
            if (cdsTranH.size() > 0) {
                // 删除表头
                cdsTranH.delete();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Exports header and detail together as one output row per detail line, for the numbers in
     * dataIn's rows. TB_ is required and at least one row must be present.
     */
    public boolean getExportDetail()
            throws DataValidateException, SupNotFindException {
        DataValidateException
                .stopRun(Lang.as("单别不允许为空！"),
                        !dataIn().head().hasValue("TB_"));
        DataValidateException.stopRun(Lang.as("单号不允许为空！"),
                dataIn().eof());
        String tb = dataIn().head().getString("TB_");
        // 动态拼写语句生成sql
        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byRange("h.TBNo_", tbNos.toArray(new String[0]));
        // TB_ may be a comma list of types, matched with a range filter.
        if (tb.contains(","))
            f.byRange("h.TB_", tb.split(","));
        else
            f.byField("h.TB_", tb);
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.DueDate_,h.DeptCode_,");
        f.add("h.CardNo_,h.BankName_,h.SalesCode_,h.Currency_,h.ExRate_,h.OriAmount_ as TOriAmount_,");
        f.add("h.Status_,h.Final_,h.AccCode_,h.Remark_ as HRemark,h.UpdateUser_,h.IsBE_,");
        f.add("h.UpdateDate_,h.AppUser_,h.AppDate_,h.ManageNo_,");
        f.add("b.It_,b.Subject_,b.OriAmount_,b.Remark_");
        f.add("from %s h", "APDeptH");
        // Inner join, so documents with no detail rows are left out of the export.
        f.add("inner join %s b", "APDeptB");
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        // 生成sql 查询
        MysqlQuery cdsTmp1 = f.open();
        // 待查询的会员卡信息
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        // 效能使用关联字段批量查询
        BatchCache<Acctype2Entity> accBatch = EntityQuery.findBatch(this, Acctype2Entity.class);
        // All master-data caches are loaded before the loop so the per-row name lookups need no
        // further queries.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<BankInfoEntity> ec = EntityQuery.findBatch(this, BankInfoEntity.class);
        // 执行查询
        while (cdsTmp1.fetch()) {
            // 开始赋值
            dataOut().append().copyRecord(cdsTmp1.current());
            String appUser = cdsTmp1.getString("AppUser_");
            dataOut().setValue("AppName_", userList.getName(appUser));
            String updateUser = cdsTmp1.getString("UpdateUser_");
            dataOut().setValue("UpdateName_", userList.getName(updateUser));
            String salesCode = cdsTmp1.getString("SalesCode_");
            dataOut().setValue("SellsName_", userList.getName(salesCode));
            String accCode = cdsTmp1.getString("AccCode_");
            if (!"".equals(accCode)) {
                String accName = accBatch.getOrDefault(Acctype2Entity::getName_, accCode);
                dataOut().setValue("AccName_", accName);
            }
            // 开始翻译 客户/供应商/部门名称
            String tb_ = cdsTmp1.getString("TB_");
            String deptName;
            // Name resolution differs from download: only RA/RB use customers and only PA/PB use
            // suppliers, so EA/EB/EC/ED/OA/OB/OF/OG rows fall through to the department cache.
            if (tb_.equals(TBType.RA.name()) || tb_.equals(TBType.RB.name())) {
                // 指定帐套显示客户全称
                boolean isCustom = "164003".equals(this.getCorpNo())
                        || "214009".equals(this.getCorpNo())
                        || "214015".equals(this.getCorpNo());
                String cusCode = cdsTmp1.getString("DeptCode_");
                deptName = isCustom ? cusList.getOrDefault(CusInfoEntity::getName_, cusCode)
                        : cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            } else if (tb_.equals(TBType.PA.name()) || tb_.equals(TBType.PB.name())) {
                deptName = sl.getOrDefault(SupInfoEntity::getShortName_, cdsTmp1.getString("DeptCode_"));
            } else {
                if (tb_.equals(TBType.BM.name())) {
                    // BM resolves the receiving bank from the cache, showing the raw code when it
                    // is missing.
                    BankInfoEntity result = ec.get(cdsTmp1.getString("DeptCode_")).orElse(null);
                    deptName = result == null ? cdsTmp1.getString("DeptCode_") : result.getName_();
                } else {
                    deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp1.getString("DeptCode_"));
                }
            }
            dataOut().setValue("DeptName", deptName);
            String cardNo = cdsTmp1.getString("CardNo_");
            if (!"".equals(cardNo)) {
                // The same query object is reused for every card lookup, so it is cleared before
                // new SQL is added.
                cdsTmp2.clear();
                cdsTmp2.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                        "vipcard", this.getCorpNo(), sqlValue(cardNo));
                cdsTmp2.open();
                if (!cdsTmp2.eof())
                    dataOut().setValue("CardName_", cdsTmp2.getString("Name_"));
            }
        }
        return true;
    }

    /**
     * 修改或者添加送审单据
     *
     * @throws TBNoNotFindException
     * @throws DataValidateException
     * @throws TBNotSupportException
     * @throws WorkingException
     */
    private boolean Save()
            throws TBNoNotFindException, DataValidateException,
            TBNotSupportException, WorkingException {
        // Runs in its own transaction nested within the caller's. Its commit comes after the
        // header total is updated, so a throw anywhere before that leaves the document unsaved.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // OriAmount_ may be blank, but when given it must be numeric.
            DataValidateException.stopRun(Lang.as("【付款金额】只能是数值类型"),
                    !Utils.isEmpty(headIn.getString("OriAmount_")) && Utils.isNotNumeric(headIn.getString("OriAmount_")));
            // 单别
            TBType tbType = TBType.ofElseThrow(headIn.getString("TB_"));
            // When ERP sync is on, BM and FY documents may not be edited here. The exception is a
            // request carrying the SyncERPToVine key, which marks a call made by the sync itself.
            if (tbType == TBType.BM || tbType == TBType.FY) {
                boolean syncErp = EnableSyncERP.isOn(this);
                if (dataIn().head().exists("SyncERPToVine")) {
                    syncErp = false;
                }
                if (syncErp) {
                    throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
                }
            }
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // A document already flagged Final_ cannot be saved through this path.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(
                        Lang.as("调用错误，不能保存已生效的数据！"));
            // 单号
            String tbNo = headIn.getString("TBNo_");
            // An empty number means a new document, so a fresh number for the type is generated
            // first.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, tbType);
            if (headIn.getString("Remark_").length() > 100) {
                throw new DataValidateException(Lang.as("备注栏位的填写内容只允许在100字以内！"));
            }
            // 打开表头
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // A new header records creator and update stamps and the agency and offset flags, and
            // it always starts with IsCreateAcc_ set. An existing header refreshes only the update
            // stamps. On edit, IsCreateAcc_ can change only for types other than FY and BM, and
            // CashCode_ only for BM.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("CorpNo_", this.getCorpNo());
                cdsTranH.setValue("TB_", tbType.name());
                cdsTranH.setValue("TBNo_", tbNo);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                // A new UpdateKey_ is written on every save of the header and of each detail row.
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                // 代收资金
                cdsTranH.setValue("IsAgencyFund_", headIn.getBoolean("IsAgencyFund_"));
                cdsTranH.setValue("IsArAPOffset_", headIn.getBoolean("IsArAPOffset_"));
                cdsTranH.setValue("IsCreateAcc_", true);
            } else {
                cdsTranH.edit();
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                if (!TBType.FY.name().equals(tbType.name()) && !TBType.BM.name().equals(tbType.name()))
                    cdsTranH.setValue("IsCreateAcc_", headIn.getBoolean("IsCreateAcc_"));
                if ("BM".equals(tbType.name()))
                    cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));
            }
            // 会员卡号校验
            String cardNo = headIn.getString("CardNo_");// 会员编号
            String objCode = headIn.getString("DeptCode_");// 客户编号
            // A member card may only be saved when it belongs to the customer in DeptCode_;
            // validateCusVip throws otherwise.
            if (!"".equals(cardNo)) {
                this.validateCusVip(objCode, cardNo);
                cdsTranH.setValue("CardNo_", cardNo);
            }
            // 写表头开始
            String now = new FastDate().getDate();
            // 请按日期格式检查
            if (headIn.hasValue("TBDate_")) {
                // Date text must be exactly ten characters, the same length as the sample date in
                // the message; any shorter or longer text is refused.
                int length = headIn.getString("TBDate_").length();
                DataValidateException.stopRun(String.format(Lang.as("单据日期 %s 格式不正确，请输入正确的日期格式，如：%s！"),
                        headIn.getString("TBDate_"), now), length < 10 || length > 10);
            }
            // 应付日期
            if (headIn.hasValue("DueDate_")) {
                int length = headIn.getString("DueDate_").length();
                DataValidateException.stopRun(
                        String.format(Lang.as("应付日期 %s 格式不正确，请输入正确的日期格式，如：%s！"),
                                headIn.getString("DueDate_"), now),
                        length < 10 || length > 10);
            }
            // 写信息
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "DeptCode_",
                    "Status_", "Currency_", "ExRate_", "OriAmount_",
                    "DueDate_", "Remark_", "AccCode_", "Final_", "SalesCode_", "ItemCode_"});
            if (headIn.hasValue("ODNo_")) {
                cdsTranH.setValue("ODNo_", headIn.getString("ODNo_"));
            }
            if (headIn.hasValue("DrCr_")) {
                cdsTranH.setValue("DrCr_", headIn.getValue("DrCr_"));
            }
            if (headIn.hasValue("ExpectedDate_")) {
                cdsTranH.setValue("ExpectedDate_", headIn.getFastDate("ExpectedDate_"));
            }
            if (headIn.hasValue("BankName_")) {
                cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            }
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            // 未填单据日期时以应付日期代替
            if ("".equals(cdsTranH.getString("TBDate_"))) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("DueDate_"));
            }
            if (headIn.hasValue("ToAcc_")) {
                cdsTranH.setValue("ToAcc_", headIn.getInt("ToAcc_"));
            }
            cdsTranH.setValue("Description_", headIn.getString("Description_"));
            cdsTranH.setValue("Reply_", headIn.getString("Reply_"));
            cdsTranH.setValue("IsBE_", headIn.getBoolean("IsBE_"));
            cdsTranH.setValue("ObjType_", headIn.getInt("ObjType_"));
            cdsTranH.setValue("ObjCode_", headIn.getString("ObjCode_"));
            // The header is posted first so the detail rows below can be written under its number.
            cdsTranH.post();
            // 写明细
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }

            // 判断是否允许保存
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);
            double toriAmount = 0;
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                // Remark_ and Subject_ on each line are limited to 100 characters, the same limit
                // as the header remark.
                if (this.dataIn().getString("Remark_").length() > 100) {
                    throw new DataValidateException(Lang.as("备注栏位的填写内容只允许在100字以内！"));
                }
                if (this.dataIn().getString("Subject_").length() > 100) {
                    throw new DataValidateException(Lang.as("摘要栏位的填写内容只允许在100字以内！"));
                }
                // 数值检测
                DataValidateException.stopRun(Lang.as("【金额】只能是数值类型"),
                        !Utils.isEmpty(this.dataIn().getString("OriAmount_")) && Utils.isNotNumeric(this.dataIn().getString("OriAmount_")));
                // 新增明细
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // The line number is the input row's record number, which keeps the rows numbered
                // in input order.
                cdsTranB.setValue("It_", this.dataIn().recNo());
                cdsTranB.copyRecord(this.dataIn().current(), new String[]{"Subject_",
                        "AccCode_", "ObjCode_", "Remark_", "Final_", "ODNo_"});
                cdsTranB.setValue("OriAmount_",
                        this.dataIn().getDouble("OriAmount_"));
                // The text 借 is stored as false and any other text as true; rows without DrCr_
                // leave the column unset.
                if (this.dataIn().current().hasValue("DrCr_")) {
                    if (Lang.as("借").equals(this.dataIn().getString("DrCr_"))) {
                        cdsTranB.setValue("DrCr_", false);
                    } else {
                        cdsTranB.setValue("DrCr_", true);
                    }
                }
                // Only BM documents carry the bank-fee flag on their lines.
                if (tbType == TBType.BM) {
                    cdsTranB.setValue("BankFee_", this.dataIn().getBoolean("BankFee_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                // Bank-fee lines are left out of the header total. Lines of 100, 20 (fee) and 30
                // give an OriAmount_ of 130.
                if (!cdsTranB.getBoolean("BankFee_"))
                    toriAmount += cdsTranB.getDouble("OriAmount_");
                this.dataIn().next();
            }
            // 更新总金额
            cdsTranH.edit();
            cdsTranH.setValue("OriAmount_", toriAmount);
            cdsTranH.post();
            // 提交更新
            tx.commit();
            // 输出抬头字段
            dataOut().head().copyValues(cdsTranH.current());
            // 输出单身供后续处理使用
            this.dataOut().appendDataSet(cdsTranB);
            return true;
        }
    }

    // 单据撤销
    private boolean UpdateStatus0(MysqlQuery cdsTranH,// 表头
                                  MysqlQuery cdsTranB, // 表身
                                  String ATBNo) // 单号
            throws DataException {
        DataRow head = this.dataOut().head();
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 开始打开单据
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A document whose transfer is in progress (抛转中) may not be cancelled.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // 判断是否允许撤销，这里的判断拆分出去
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        head.setValue("TB_", tb.name());

        // syncErp is computed here once; it drives both the BM/FY block and the ERP-lock check
        // below.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (tb == TBType.BM || tb == TBType.FY) {
            if (syncErp) {
                throw new WorkingException("您已启动与ERP软件同步，不能再执行此操作！");
            }
        }

        // 如果启动工作流则更新工作流状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb",
                tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When the type has workflow enabled, the workflow record is updated before the permission
        // checks run.
        if (workFlowEnabled)
            WorkflowConfig.updateFlowStatus(this, ATBNo);

        if (tb == TBType.PA || tb == TBType.PB || tb == TBType.EC
                || tb == TBType.ED || tb == TBType.OF || tb == TBType.OG) {
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            // Asynchronous calls skip the cancel-permission check for AP and AR types, but FY and
            // BM always need the acc.data.input cancel right.
            DataValidateException.stopRun(String.format(Lang.as("您没有%s撤销权限，不允许撤销！"), tb.title()), !ps.isCancel() && !isAsync);
        } else if (tb == TBType.RA || tb == TBType.RB || tb == TBType.EA
                || tb == TBType.EB || tb == TBType.OA || tb == TBType.OB) {
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s撤销权限，不允许撤销！"), tb.title()), !ps.isCancel() && !isAsync);
        } else if (tb == TBType.FY || tb == TBType.BM) {
            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s撤销权限，不允许撤销！"), tb.title()), !ps.isCancel());
        }
        // The finance-transfer check runs only when the request has no tag_ key; a document
        // already sent to accounting, AR or AP cannot be cancelled.
        if (!dataIn().head().exists("tag_")) {
            ITransferAcc bean = ITransferAcc.getBean(tb);
            if (bean != null) {
                if (bean.isToAcc(this, ATBNo) || bean.isToAccAR(this, ATBNo) || bean.isToAccAP(this, ATBNo)) {
                    throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
                }
            }
        }
        // 已抛转至ERP结账单的调整单不允许撤销（无论单别）
        if (syncErp && cdsTranH.getBoolean("lock_")) {
            throw new DataValidateException(Lang.as("ERP中此调整单已抛转结账单，不允许撤销！"));
        }
        // 检查是否已撤销
        DataValidateException.stopRun(Lang.as("不可以重复撤消单据！"),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效);
        DataValidateException.stopRun(
                String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次作废！"),
                        cdsTranH.getDatetime("UpdateDate_"),
                        cdsTranH.getString("UpdateUser_")),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废);
        // 如果被关帐则不允取修改当月的会计资料
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 自动生成应收或应付帐款
        String billNo = cdsTranH.getString("BillNo_");
        CreateBillEnum createBillEnum = CreateBillEnum.手动建立;
        // The verify calls report how the linked bill was made; anything other than 手动建立 sets up a
        // queued reversal at the end of this method.
        if (tb == TBType.PA || tb == TBType.PB) {
            createBillEnum = ApBook.verifyCP(this, billNo, ATBNo, isAsync, cdsTranH.getString("DeptCode_"));
            head.setValue("SupCode_", cdsTranH.getString("DeptCode_"));
        } else if (tb == TBType.RA || tb == TBType.RB) {
            createBillEnum = ArBook.verifyCR(this, billNo, ATBNo, isAsync, cdsTranH.getString("DeptCode_"));
            if (cdsTranH.getBoolean("IsAgencyFund_") && !isAsync)
                throw new DataValidateException(String.format(Lang.as("单据 %s 为代收调整单, 不允许手动撤销！"), ATBNo));
            head.setValue("CusCode_", cdsTranH.getString("DeptCode_"));
        }
        // 由应收应付冲抵生成的单据不允许手动撤销
        if (cdsTranH.getBoolean("IsArAPOffset_") && !isAsync) {
            MysqlQuery offsetData = new MysqlQuery(this);
            offsetData.add("select tb_no_ from %s", "t_arap_offsetb");
            offsetData.add("where corp_no_='%s' and (in_no_='%s' or out_no_='%2$s')", getCorpNo(), sqlValue(ATBNo));
            offsetData.setMaximum(1);
            if (!offsetData.openReadonly().eof()) {
                String offsetNo = offsetData.getString("tb_no_");
                TBType ofType = TBType.of(offsetNo.substring(0, 2));
                UIUrl url = new UIUrl();
                url.setSite("FrmTran%s.modify?tbNo=%s", ofType.name(), offsetNo);
                url.setText(offsetNo);
                throw new DataValidateException(String.format(Lang.as("单据 %s 由%s[%s]抛转生成, 不允许手动撤销！"), ATBNo, ofType.title(), url.toString()));
            }
        }
        // 调回状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            cdsTranB.next();
        }
        // 重算应收账款
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

        if (tb == TBType.PA || tb == TBType.PB) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            // Signs are the reverse of confirmation: confirming PA posts +amount and cancelling
            // posts -amount, so a PA of 500 nets to zero.
            data.setAdjAmount(
                    cdsTranH.getDouble("OriAmount_") * (tb == TBType.PA ? -1 : 1));
            // 通知ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(dataIn(), tb == TBType.PA ? "TranPA" : "TranPB", dsErp);
        } else if (tb == TBType.RA || tb == TBType.RB) {
            if (!cdsTranH.getBoolean("IsAgencyFund_")) {
                // On cancel the credit check is enabled for RB, the case where the amount passed
                // is positive (RB adds +amount here, and RA adds +amount on confirmation, where RA
                // is checked).
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(tb == TBType.RB));
                CreditLineData clData = um.add(new CreditLineData());
                clData.setCusCode(cdsTranH.getString("DeptCode_"));
                clData.setDate(cdsTranH.getDatetime("TBDate_"));
                clData.setAmount(
                        cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
            }
            um.addBook(new ARAmountBook());
            um.addBook(new ASAmountBook());
            um.addBook(new VipAmountBook());
            // 类别帐表
            um.addBook(new ObjTypeAmountBook());
            // Member-card documents (IsBE_) go to the member ledger; others go to the receivable
            // ledger and to the customer-category ledger.
            if (cdsTranH.getBoolean("IsBE_")) {
                VipAmountData data = um.add(new VipAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setCardNo(cdsTranH.getString("CardNo_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
            } else {
                ARAmountData data = um.add(new ARAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // The category comes from the cached customer. When it is blank it is read again
                // from the entity, and a customer missing from the cache throws
                // CusNotFindException.
                String objType = cl.get(cdsTranH.getString("DeptCode_"))
                        .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("DeptCode_"))).getObjType_();
                if (objType == null || "".equals(objType)) {
                    objType = getCusObjType(cdsTranH.getString("DeptCode_"));
                }
                // 逐级写入类别帐表
                for (; objType.length() >= 8; objType = objType.substring(0, objType.length() - 4)) {
                    ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                    data2.setObjType(objType);
                    data2.setCurrency(cdsTranH.getString("Currency_"));
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? -1 : 1));
                }
            }
            // 通知ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(dataIn(), tb == TBType.RA ? "TranRA" : "TranRB", dsErp);
        } else if (tb == TBType.FY) {
            um.addBook(new BankBook());
            BankData data = um.add(new BankData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setBankCode(cdsTranH.getString("BankName_"));
            double oriAmount = cdsTranH.getDouble("OriAmount_");
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));
            // Reverses the FY bank entry made at confirmation. A positive amount of 200 at rate 1
            // posts outAmount -200 and local end +200. A zero or negative amount goes to inAmount
            // with the local end amount's sign flipped.
            if (oriAmount > 0) {
                data.setOutAmount(oriAmount * -1);
                data.setLocalEndAmount(
                        cdsTranH.getDouble("OriAmount_") * cdsTranH.getDouble("ExRate_"));
            } else {
                data.setInAmount(oriAmount);
                data.setLocalEndAmount(
                        cdsTranH.getDouble("OriAmount_") * -1 * cdsTranH.getDouble("ExRate_"));
            }
        } else if (tb == TBType.BM) {
            // 银行转帐单
            um.addBook(new BankBook());
            BankData dataOut = um.add(new BankData());
            dataOut.setDate(cdsTranH.getFastDate("TBDate_"));
            dataOut.setBankCode(cdsTranH.getString("BankName_"));
            dataOut.setOutAmount(cdsTranH.getDouble("OriAmount_") * -1);
            dataOut.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataOut.setLocalEndAmount(
                    cdsTranH.getDouble("OriAmount_") * 1 * cdsTranH.getDouble("ExRate_"));

            BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class,
                    cdsTranH.getString("DeptCode_")).orElse(null);
            String bookCode = result == null ? cdsTranH.getString("DeptCode_") : result.getName_();
            // 接收方帐本
            BankData dataIn = um.add(new BankData());
            dataIn.setDate(cdsTranH.getFastDate("TBDate_"));
            dataIn.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataIn.setBankCode(bookCode);
            dataIn.setInAmount(cdsTranH.getDouble("OriAmount_") * -1);
            dataIn.setLocalEndAmount(
                    cdsTranH.getDouble("OriAmount_") * -1 * cdsTranH.getDouble("ExRate_"));

            // 撤销管理费用
            String fyNo = cdsTranH.getString("ManageNo_");
            // A linked FY fee document is first cancelled and then voided through a fresh service
            // instance. Both steps are needed, because UpdateStatus3 refuses documents still
            // flagged Final_. The link is then cleared.
            if (!"".equals(fyNo) && fyNo.startsWith(TBType.FY.name())) {
                TAppTranFY app = Application.getBean(this, TAppTranFY.class);
                app.dataIn().head().setValue("TBNo_", fyNo);
                app.dataIn().head().setValue("Status_", TBStatusEnum.未生效);
                if (!app.update_status()) {
                    throw new WorkingException(Lang.as("费用单撤销失败！"));
                }
                app.dataIn().head().setValue("Status_", TBStatusEnum.已作废);
                if (!app.update_status()) {
                    throw new WorkingException(Lang.as("费用单作废失败！"));
                }
                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", "");
                cdsTranH.post();
            }
        }
        // 营业收入不走这里的帐本
        if (tb != TBType.EA && tb != TBType.EB && tb != TBType.EC && tb != TBType.ED && tb != TBType.OA && tb != TBType.OB && tb != TBType.OF && tb != TBType.OG) {
            um.execute();
        }
        // 登记履历
        String tempStr = String.format(Lang.as("%s 撤消了已生效的%s %s"),
                this.getSession().getUserName(), tb.title(), ATBNo);
        // The cancellation is written to the history log at the one-year level.
        HistoryLevel.Year1.append(this, tempStr);

        // 自动生成应收或应付 若调整单的对象为客户才生成应收账单
        if (createBillEnum != CreateBillEnum.手动建立) {
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("TBNo_", billNo);
            head.setValue("SrcNo_", ATBNo);
            head.setValue("createType", createBillEnum);
            head.setValue("isAsync", isAsync);
            head.setValue("updateCRCP", true);
            // 指定帐套：有订单号的调整单走异步处理
            if (("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo()))
                    && !Utils.isEmpty(cdsTranH.getString("ODNo_"))) {
                head.setValue("isAsync", true);
            }
            // 返回的单据号是红冲类型, 因此在返回单据类型相反.
            double n = tb == TBType.RB || tb == TBType.PB ? -1 : 1;
            head.setValue("Amount_", cdsTranH.getDouble("OriAmount_") * n);
            head.setValue("TB_", cdsTranH.getString("TB_"));
        }
        return true;
    }

    /**
     * Reads the customer's category straight from the entity, throwing CusNotFindException when
     * the customer does not exist.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode).isEmptyThrow(() -> new CusNotFindException(cusCode)).get().getObjType_();
    }

    // 单据生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH,// 表头
                                  MysqlQuery cdsTranB, // 表身
                                  String ATBNo) // 单号
            throws DataException {
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 开始打开单据
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // Compares month starts, so any date in the current or an earlier month passes, while a
        // date in the next month is refused even when it is only one day ahead.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        }
        // 判断是否允许审核,此处的判断应该拆分出去
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));

        if (tb == TBType.BM || tb == TBType.FY) {
            boolean syncErp = EnableSyncERP.isOn(this);
            if (dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }
            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }
        }

        // 检查是否已生效
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        DataValidateException.stopRun(Lang.as("不可以确认已作废单据！"),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废);
        // 如果被关帐则不允取修改当月的会计资料
        TAppACLockedSet.checkFinancialColse(this,
                cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"),
                cdsTranB.eof());
        // For RA/RB/PA/PB each line must be above zero; the message points to the counter type for
        // negative adjustments. Other types get NULL and skip the check.
        TBType counterType;// 检查对方单据
        switch (tb) {
            case PA:
                counterType = TBType.PB;
                break;
            case PB:
                counterType = TBType.PA;
                break;
            case RA:
                counterType = TBType.RB;
                break;
            case RB:
                counterType = TBType.RA;
                break;
            default:
                counterType = TBType.NULL;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (counterType != TBType.NULL) {
                DataValidateException.stopRun(
                        String.format(Lang.as("%s 单序 %s 金额不允许小于等于0！或请到%s进行作业"),
                                tb.title(), cdsTranB.getInt("It_"), counterType.title()),
                        cdsTranB.getDouble("OriAmount_") <= 0);
            }
        }
        // When PA/PB needs workflow and the call is not from ERP sync, the document is only set to
        // 已送签 with WorkFlow_ true and the method returns early, so no ledger is touched. Otherwise
        // the user needs the finish permission unless the call is asynchronous.
        if (tb == TBType.PA || tb == TBType.PB) {
            boolean needWorkflow = isNeedWorkflow(tb, cdsTranH);
            if (needWorkflow && !dataIn().head().hasValue("SyncERPToVine")) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                this.dataOut().head().setValue("WorkFlow_", true);
                return true;
            } else {
                PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
                DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"), tb.title()), !ps.isFinish() && !isAsync);
            }
        } else if (tb == TBType.EC || tb == TBType.ED || tb == TBType.OF || tb == TBType.OG) {
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"), tb.title()), !ps.isFinish() && !isAsync);
        } else if (tb == TBType.EA || tb == TBType.EB || tb == TBType.OA || tb == TBType.OB) {
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"), tb.title()), !ps.isFinish() && !isAsync);
        } else if (tb == TBType.RA || tb == TBType.RB) {
            // 同步ERP时不检查流程
            boolean needWorkflow = isNeedWorkflow(tb, cdsTranH);
            if (needWorkflow && !dataIn().head().hasValue("SyncERPToVine")) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                this.dataOut().head().setValue("WorkFlow_", true);
                return true;
            } else {
                PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
                DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"),
                        tb.title()),
                        !ps.isFinish() && !isAsync);
            }
        } else if (tb == TBType.FY || tb == TBType.BM) {
            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            // FY and BM check the finish permission before the workflow test, and the asynchronous
            // flag does not bypass it.
            DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"), tb.name()), !ps.isFinish());
            // 费用单如果启动工作流时需要送签审核
            if (tb == TBType.FY) {
                // An FY needing workflow is set to 已送签 and returns early, without SyncERPToVine
                // exemption, and its ledger is not touched.
                boolean needWorkflow = isNeedWorkflow(tb, cdsTranH);
                if (needWorkflow) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    this.dataOut().head().setValue("WorkFlow_", true);
                    return true;
                }
            }
        }
        // 更新单据状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);

        // 铺底：银行及现金类别如未选择现金代码默认为当前领用的对应代码
        if (tb == TBType.BM && "".equals(cdsTranH.getString("CashCode_"))) {
            ServiceSign svr = FinanceServices.SvrCashFlow.collectBranch.callLocal(this, DataRow.of("CollectBranch_", 0));
            DataSet dataOut = svr.dataOut();
            if (!dataOut.eof()) {
                cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
            }

        }

        // With this option on, the document date becomes today after the month and period checks.
        // The ledgers below then use the new date.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }

        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // 清空抛转单号
        if (!isAsync) {
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        }
        cdsTranH.post();

        // 收集银行费用明细
        DataSet dataSet = new DataSet();

        // 更新明细状态
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            if (cdsTranB.getBoolean("BankFee_")) {
                dataSet.append();
                dataSet.copyRecord(cdsTranB.current(), new String[]{"Subject_", "OriAmount_", "Remark_"});
            }

            cdsTranB.next();
        }
        // 重算应收账款
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

        if (tb == TBType.PA || tb == TBType.PB) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            // Confirming PA adds the amount to the supplier's payable, and PB subtracts it.
            data.setAdjAmount(cdsTranH.getDouble("OriAmount_")
                    * (tb == TBType.PA ? 1 : -1));
            // 通知ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            // The ERP upload carries the creator's department Remark_ as ERPDeptCode_, or an empty
            // string when the department is missing.
            dsErp.head().setValue("ERPDeptCode_", getERPDeptCode(cdsTranH.getString("AppUser_")));
            dsErp.appendDataSet(cdsTranB);
            sync.upload(dataIn(), tb == TBType.PA ? "TranPA" : "TranPB", dsErp);
        } else if (tb == TBType.RA || tb == TBType.RB) {
            if (!cdsTranH.getBoolean("IsAgencyFund_")) {
                // On confirmation the credit check is enabled for RA, whose amount increases the
                // customer's credit-line usage.
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(tb == TBType.RA));
                CreditLineData clData = um.add(new CreditLineData());
                clData.setCusCode(cdsTranH.getString("DeptCode_"));
                clData.setDate(cdsTranH.getDatetime("TBDate_"));
                clData.setAmount(
                        cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? 1 : -1));
            }
            um.addBook(new ARAmountBook());
            um.addBook(new ASAmountBook());
            um.addBook(new VipAmountBook());
            // 类别帐表
            um.addBook(new ObjTypeAmountBook());
            if (cdsTranH.getBoolean("IsBE_")) {
                VipAmountData data = um.add(new VipAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setCardNo(cdsTranH.getString("CardNo_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_")
                        * (tb == TBType.RA ? 1 : -1));
            } else {
                ARAmountData data = um.add(new ARAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAdjAmount(cdsTranH.getDouble("OriAmount_")
                        * (tb == TBType.RA ? 1 : -1));
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String objType = cl.get(cdsTranH.getString("DeptCode_"))
                        .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("DeptCode_"))).getObjType_();
                if (objType == null || "".equals(objType)) {
                    objType = getCusObjType(cdsTranH.getString("DeptCode_"));
                }
                // 逐级写入类别帐表
                for (; objType.length() >= 8; objType = objType.substring(0, objType.length() - 4)) {
                    ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                    data2.setObjType(objType);
                    data2.setCurrency(cdsTranH.getString("Currency_"));
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setAdjAmount(cdsTranH.getDouble("OriAmount_") * (tb == TBType.RA ? 1 : -1));
                }
            }
            // 通知ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.head().setValue("ERPDeptCode_", getERPDeptCode(cdsTranH.getString("AppUser_")));
            dsErp.appendDataSet(cdsTranB);
            sync.upload(dataIn(), tb == TBType.RA ? "TranRA" : "TranRB", dsErp);
        } else if (tb == TBType.FY) {
            um.addBook(new BankBook());
            BankData data = um.add(new BankData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setBankCode(cdsTranH.getString("BankName_"));
            double oriAmount = cdsTranH.getDouble("OriAmount_");
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));
            // A positive amount posts as outflow, so 200 at rate 7 gives out 200 and local end
            // -1400. A zero or negative amount posts its absolute value as inflow, with local end
            // amount×rate.
            if (oriAmount > 0) {
                data.setOutAmount(oriAmount);
                data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1
                        * cdsTranH.getDouble("ExRate_"));
            } else {
                data.setInAmount(oriAmount * -1);
                data.setLocalEndAmount(
                        cdsTranH.getDouble("OriAmount_") * cdsTranH.getDouble("ExRate_"));
            }
        } else if (tb == TBType.BM) {
            // 银行转帐单
            um.addBook(new BankBook());
            // The paying bank records out amount with local -amount×rate, and the receiving bank
            // in amount with local +amount×rate. A 1000 transfer at rate 1 therefore moves -1000
            // and +1000.
            BankData dataOut = um.add(new BankData());
            dataOut.setDate(cdsTranH.getFastDate("TBDate_"));
            dataOut.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataOut.setBankCode(cdsTranH.getString("BankName_"));
            dataOut.setOutAmount(cdsTranH.getDouble("OriAmount_") * 1);
            dataOut.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1 * cdsTranH.getDouble("ExRate_"));

            BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class,
                    cdsTranH.getString("DeptCode_")).orElse(null);
            String bankName = result == null ? cdsTranH.getString("DeptCode_") : result.getName_();
            // 接收方帐本
            BankData dataIn = um.add(new BankData());
            dataIn.setDate(cdsTranH.getFastDate("TBDate_"));
            dataIn.setEndExRate(cdsTranH.getDouble("ExRate_"));
            dataIn.setBankCode(bankName);
            dataIn.setInAmount(cdsTranH.getDouble("OriAmount_") * 1);
            dataIn.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * 1 * cdsTranH.getDouble("ExRate_"));

            // 生成费用单
            if (!dataSet.eof()) {
                String deptCode = Application.getBean(BMDefaultDeptCode.class).getValue(this);
                if ("".equals(deptCode)) {
                    throw new WorkingException(Lang.as("默认银行费用部门代码为空，无法生成费用单！"));
                }
                TAppTranFY app = Application.getBean(this, TAppTranFY.class);
                DataRow headIn = app.dataIn().head();
                DataSet dataIn1 = app.dataIn();
                headIn.setValue("TB_", TBType.FY.name());
                headIn.setValue("TBDate_", cdsTranH.getDatetime("TBDate_"));
                headIn.setValue("BankName_", cdsTranH.getString("BankName_"));
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("Status_", TBStatusEnum.未生效);
                headIn.setValue("Currency_", "CNY");
                headIn.setValue("ExRate_", 1);
                headIn.setValue("DueDate_", cdsTranH.getDatetime("TBDate_"));
                headIn.setValue("Remark_", Lang.as("银行费用"));
                headIn.setValue("AccCode_", "");
                headIn.setValue("Final_", false);
                headIn.setValue("SalesCode_", this.getUserCode());
                headIn.setValue("ManageNo_", ATBNo);

                double oriAmount = 0.0;
                while (dataSet.fetch()) {
                    dataIn1.append();
                    dataIn1.copyRecord(dataSet.current());
                    // Copied lines get Final_ and BankFee_ set to false, so Save accepts them and
                    // counts them in the FY total.
                    dataIn1.setValue("Final_", false);
                    dataIn1.setValue("BankFee_", false);
                    oriAmount += dataIn1.getDouble("OriAmount_");
                }
                headIn.setValue("OriAmount_", oriAmount);
                // The FY is saved first and its new number is read from the nested instance's
                // output. It is then confirmed through update_status, and the number is stored on
                // the BM as ManageNo_.
                if (!app.append()) {
                    throw new WorkingException(Lang.as("生成费用单失败，请核查！"));
                }
                String fyNo = app.dataOut().head().getString("TBNo_");
                app.dataIn().head().setValue("Status_", TBStatusEnum.已生效);
                app.dataIn().head().setValue("TBNo_", fyNo);
                if (!app.update_status()) {
                    throw new WorkingException(Lang.as("生成费用单失败，请核查！"));
                }
                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", fyNo);
                cdsTranH.post();
            }
        }
        // 营业收入不走这里的帐本
        if (tb != TBType.EA && tb != TBType.EB && tb != TBType.EC && tb != TBType.ED && tb != TBType.OA && tb != TBType.OB && tb != TBType.OF && tb != TBType.OG) {
            um.execute();
        }
        // 登记履历
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的%s %s"),
                this.getSession().getUserName(), tb.title(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        TbUtils.addTBAccCode(this, tb);
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);
        // The head now carries what updatePostProcessor and callers need: number, date, type,
        // CRNo_ passed through from input, and the async flag.
        DataRow head = this.dataOut().head();
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        head.setValue("TBDate_", cdsTranH.getString("TBDate_"));
        head.setValue("TB_", tb.name());
        head.setValue("CRNo_", dataIn().head().getString("CRNo_"));
        head.setValue("isAsync", isAsync);
        // 指定帐套：有订单号的调整单走异步处理
        if (("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo()))
                && !Utils.isEmpty(cdsTranH.getString("ODNo_"))) {
            head.setValue("isAsync", true);
        }
        // updateCRCP is true only when the supplier recognises expense on purchase, or the
        // customer recognises income on sale. Other types never set it, so updatePostProcessor
        // does nothing for them.
        if (tb == TBType.PA || tb == TBType.PB) {
            head.setValue("updateCRCP",
                    FinanceTools2.getSupIncome(this, cdsTranH.getString("DeptCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出);
            head.setValue("SupCode_", cdsTranH.getString("DeptCode_"));
        } else if (tb == TBType.RA || tb == TBType.RB) {
            head.setValue("updateCRCP",
                    FinanceTools2.getIncome(this, cdsTranH.getString("DeptCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入);
            head.setValue("CusCode_", cdsTranH.getString("DeptCode_"));
        }
        return true;
    }

    /**
     * Returns false when workflow is off for the type. Otherwise it loads the type's flow bean and
     * returns true when that bean's check rejects the current header, meaning approval is still
     * required.
     */
    private boolean isNeedWorkflow(TBType tb, MysqlQuery cdsTranH) throws DataException {
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb",
                tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (!workFlowEnabled)
            return false;
        String flowClass = TbUtils.getFlowClass(this, tb);
        WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
        return !obj.check(cdsTranH.current());
    }

    /**
     * Throws UserNotFindException for an unknown user code. It returns the Remark_ of the user's
     * department, or an empty string when that department is missing.
     */
    private Object getERPDeptCode(String appUser) throws UserNotFindException {
        UserInfoEntity ur = userList.get(appUser)
                .orElseThrow(() -> new UserNotFindException(appUser));
        String code = ur.getDeptCode_();
        DeptEntity item = EntityQuery.findOne(this, DeptEntity.class, code).orElse(null);
        return item == null ? "" : item.getRemark_();
    }

    // 单据作废
    private boolean UpdateStatus3(MysqlQuery cdsTranH,// 表头
                                  MysqlQuery cdsTranB,// 表身
                                  String ATBNo) // 单号
            throws DataValidateException, TBNotSupportException,
            CusNotFindException, SupNotFindException, ServiceExecuteException,
            WorkingException {
        // 开始打开单据
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // 判断是否允许作废,此处的判断应该拆分出去
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        if (tb == TBType.PA || tb == TBType.PB || tb == TBType.EC
                || tb == TBType.ED || tb == TBType.OF || tb == TBType.OG) {
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s作废权限，不允许作废！"), tb.title()), !ps.isRecycle());
        } else if (tb == TBType.RA || tb == TBType.RB || tb == TBType.EA
                || tb == TBType.EB || tb == TBType.OA
                || tb == TBType.OB) {
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s作废权限，不允许作废！"), tb.title()), !ps.isRecycle());
        } else if (tb == TBType.FY || tb == TBType.BM) {
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            DataValidateException.stopRun(String.format(Lang.as("您没有%s作废权限，不允许作废！"), tb.title()), !ps.isRecycle());
        }
        // 检查是否已作废
        DataValidateException.stopRun(Lang.as("不可以重复作废单据！"),
                cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废);
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"),
                cdsTranH.getBoolean("Final_"));
        // 写信息
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("SyncStatus_", 0);
        // 记录修改人、修改时间
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 登记履历
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的%s %s"),
                this.getSession().getUserName(), tb.title(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 司机商城客户的RB单作废时，通知队列处理对应的单据
        if (Application.containsBean(QueueTFrmPaidRBToServiceImpl.class)) {
            QueueTFrmPaidRBToServiceImpl queue = Application.getBean(QueueTFrmPaidRBToServiceImpl.class);
            if (queue != null) {
                String deptCode = cdsTranH.getString("DeptCode_");
                EntityOne<CusInfoEntity> cusinfo = EntityOne.open(this, CusInfoEntity.class,
                        (SqlWhere where) -> where.eq("ShortName_", Lang.as("司机商城客户")));
                if (cdsTranH.current().hasValue("ManageNo_") && tb == TBType.RB && !Utils.isEmpty(deptCode) && !cusinfo.isEmpty()
                        && deptCode.equals(cusinfo.get().getCode_())) {
                    queue.append(this, cdsTranH.getString("ManageNo_"));
                }
            }
        }

        return true;
    }

    // 读取表头表身资料
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                String ATBNo) throws DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /**
     * Loads the header and all detail rows for the session's corporation and the escaped number.
     * With AllowEof true a missing header is accepted, which lets Save create a document and
     * delete run as a no-op; the detail query runs either way.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                String ATBNo, boolean AllowEof) throws DataValidateException {
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "APDeptH", this.getCorpNo(), sqlValue(ATBNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataValidateException(
                    String.format(Lang.as("找不到单据编号：%s"), ATBNo));
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "APDeptB", this.getCorpNo(), sqlValue(ATBNo));
        cdsTranB.open();
    }

    /**
     * Returns an empty string for null. Otherwise backslashes are doubled and single quotes
     * doubled, so O'Hara becomes O''Hara and a\b becomes a\\b before being placed inside quoted
     * SQL literals.
     */
    private static String sqlValue(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Checks that both codes are non-empty, that the customer exists in cusinfo for this
     * corporation, and that a vipcard row links this card code to that customer. Each failed check
     * throws DataValidateException.
     */
    private void validateCusVip(String cusCode, String cardNo)
            throws DataValidateException {
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"),
                "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"),
                "".equals(cardNo));
        // 判断客户是否存在
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", this.getCorpNo(), sqlValue(cusCode));
        cdsCus.open();
        DataValidateException.stopRun(
                Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"),
                cdsCus.eof());
        // 判断是否该客户对应的卡名为当前卡名
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCode_", cusCode);
        f.byField("Code_", cardNo);
        f.add("select * from %s ", "vipcard");
        DataSet cdsVip = f.open();
        DataValidateException.stopRun(String.format(Lang.as("当前客户代码【%s】与会员卡号【%s】不匹配，单据无法保存！"), cusCode, cardNo), cdsVip.eof());
    }

    /**
     * Rejects a blank number, then updates the workflow record before reading the document. A
     * missing header throws TBNoNotFindException and a confirmed one is refused; any other status
     * is set back to 未生效 with fresh update stamps.
     */
    public boolean updateFlowH_B() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "APDeptH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        } else {
            if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
                throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
            }
            dsH.edit();
            dsH.setValue("Status_", TBStatusEnum.未生效);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            return true;
        }
    }
}
