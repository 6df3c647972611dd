/*
 * Confirms a receivable reconciliation bill. It loads the bill's header and detail rows into the
 * two queries the caller passes in. It then either sends the bill for approval, rejects it, or
 * makes it effective. When making it effective, it marks each unfinished detail row final, writes
 * status back to the source documents, and queues amounts into several ledger books held by one
 * UpdateManager. It posts the header as effective before the books are executed and the history
 * entry is written. crData carries inputs (tbNo, isAsync, isImport) and returns flags (workFlow,
 * isCrInit) to the caller.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.utils.AutoGenerateStatusEnum;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;
import com.sytenix.ar.services.book.CRIVAmountData;

import java.util.List;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CrbillTypeEntity;
import site.diteng.common.ar.services.ArCRBillUpdateStatus1;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.sign.AdminServices;

public class SvrTranCRBill_updateStatus1 {

    /**
     * Returns true both when the bill is sent for approval and when it becomes effective; any
     * rejection is raised as an exception instead of a false result.
     */
    public boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                 ArCRBillUpdateStatus1 crData) throws DataException {
        // Must run first, because every later step reads the header's current row and the detail
        // rows loaded here; a missing header throws before any permission check.
        openTranDetail(handle, cdsTranH, cdsTranB, crData.tbNo);

        // 是否启用审签流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.CR.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // 判断当前用户是否有生效权限
        boolean finish = new PassportRecord(handle, "acc.ar.manage").isFinish();

        // The status combines the async flag, the finish right and the workflow option; only the
        // two cases below stop or divert the flow, and any other value falls through to making the
        // bill effective.
        AutoGenerateStatusEnum autoGenerateStatusEnum = AutoGenerateStatusEnum.getCreateStatus(crData.isAsync, finish, workFlowEnabled);
        switch (autoGenerateStatusEnum) {
            case 送签:
                String flowClass = TbUtils.getFlowClass(handle, TBType.CR);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                DataRow tranHBuffer = cdsTranH.current();
                // When check returns false, only the header changes to sent-for-approval and the
                // method returns early with crData.workFlow set; detail rows and books stay
                // untouched.
                var passed = obj.check(tranHBuffer);
                if (!passed) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();

                    crData.workFlow = true;
                    // 已经送签，不要抛出信息，进程不要再往下继续。
                    return true;
                }
                // 检查通过时，同样按无生效权限处理
            case 没有生效权限:
                // 无生效权限，抛出信息，进程不要往下继续
                throw new DataValidateException(Lang.as("您没有应收对账单生效权限，不允许生效！"));
            default:
                break;
        }

        // Imported bills skip this duplicate check; otherwise only manually created bills are
        // checked, and either an effective status or a set Final_ flag rejects a second
        // confirmation.
        if (!crData.isImport) {
            if (cdsTranH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.手动建立) {
                if ((cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效)
                        || cdsTranH.getBoolean("Final_"))
                    throw new DataValidateException(Lang.as("不可以重复确认单据！"));
            }
        }
        // The detail query was just opened, so eof here means the bill has no detail rows at all.
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单身数据为空，不允许生效！"));

        // 判断是否为期初应收单，若是则需要判断账期是否为账套期初账期
        CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, cdsTranH.getString("CrBillType_"));
        // The flag is kept on crData because later steps read it to skip ledger posting for
        // opening-balance bills.
        crData.isCrInit = entityCrType.getEnable_init_();
        String YearMonth = Application.getBean(AccInitYearMonth.class).getValue(handle);
        // The bill date must equal the first day of the initial accounting month; a bill dated the
        // 15th of that same month is still rejected.
        String initDate = new Datetime(YearMonth).toMonthBof().toFastDate().toString();
        DataValidateException.stopRun(Lang.as("应收类型为期初类型时，单据日期必须为财务期初年月的月初日期！"),
                crData.isCrInit && !initDate.equals(cdsTranH.getFastDate("TBDate_").toString()));// 判断期初单据日期是否符合规则
        // Passes the bill's year-month in yyyyMM form to the accounting lock check before any book
        // data is queued.
        TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        //创建应收主档账快照
        UpdateManager um = new UpdateManager(handle);
        // The book month is taken from TBDate_ now, before the header may be re-dated to today
        // further down, so ledger entries keep the bill's own date.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());

        //创建应收账款账
        ARAmountBook arBook = new ARAmountBook();
        um.addBook(arBook);

        //创建预收账款账
        ASAmountBook asBook = new ASAmountBook();
        um.addBook(asBook);

        //创建VIP预收账款账
        VipAmountBook vipBook = new VipAmountBook();
        um.addBook(vipBook);

        // 增加客户类型出货金额账
        ObjTypeAmountBook objTypeAmountBook = new ObjTypeAmountBook();
        um.addBook(objTypeAmountBook);

        //增加客户预估营业额账
        CRIVAmountBook crIVAmountBook = new CRIVAmountBook();
        um.addBook(crIVAmountBook);

        // The cached customer lookup comes first; if it returns an empty category, the customer is
        // read directly, and a missing customer throws in either path.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        String objType = cl.get(cdsTranH.getString("CusCode_"))
                .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                .getObjType_();
        if (objType == null || "".equals(objType))
            objType = EntityOne.open(handle, CusInfoEntity.class, cdsTranH.getString("CusCode_"))
                    .isEmptyThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .get()
                    .getObjType_();

        // Source bill types in this list also add their amount to the estimated-turnover book.
        List<String> listCR = InvoiceMonthAmountEntity.listCR;
        CreateBillEnum createBillEnum = cdsTranH.getEnum("CreateType_", CreateBillEnum.class);
        // Rows already marked Final_ are skipped, so running again on a partly processed bill does
        // not post their amounts twice.
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            if (cdsTranB.getBoolean("Final_")) {
                continue;
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            String srcNo = cdsTranB.getString("SrcNo_");
            String srcTB = cdsTranB.getString("SrcTB_");
            // The source handler bean is chosen by name from the row's source type, for example
            // "billSource" followed by TC.
            BillSource obj = SpringBean.get("billSource" + srcTB, BillSource.class);
            // Only TC sources get this bill's number written back.
            if (TBType.TC.name().equals(srcTB))
                obj.writeBillNo(handle, crData.tbNo, srcNo, TBStatusEnum.已生效);

            // Manually created bills mark each source line as reconciled, using the source number
            // and line SrcIt_.
            if (createBillEnum == CreateBillEnum.手动建立) {
                // 手动生成单据时，回写单据状态
                obj.writeBillStatus(handle, TBType.CR, BillStatusEnum.已对账, srcNo, cdsTranB.getInt("SrcIt_"));
            }

            // Only rows waiting for write-off, on a non-opening bill, with at least one nonzero
            // amount among Amount_, ReduceAmount_ and AddAmount_, feed the VIP or receivable
            // books.
            if (cdsTranB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.待冲账) {
                if (!crData.isCrInit && (cdsTranB.getDouble("Amount_") != 0|| cdsTranB.getDouble("ReduceAmount_") != 0
                        || cdsTranB.getDouble("AddAmount_") != 0)) {    // 期初应收单则不需要过会计账
                    // A non-empty ObjCode_ sends the row to the VIP card book; otherwise it goes
                    // to the receivable book and the customer-category books.
                    if (!Utils.isEmpty(cdsTranB.getString("ObjCode_"))) {
                        VipAmountData vipData = um.add(new VipAmountData());
                        vipData.setCusCode(cdsTranH.getString("CusCode_"));
                        vipData.setCardNo(cdsTranB.getString("ObjCode_"));
                        vipData.setCurrency(cdsTranH.getString("Currency_"));
                        vipData.setDate(cdsTranH.getFastDate("TBDate_"));
                        vipData.setBillAmount(cdsTranB.getDouble("Amount_"));
                        vipData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_"));
                        vipData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_"));
                    } else {
                        ARAmountData arData = um.add(new ARAmountData());
                        arData.setCusCode(cdsTranH.getString("CusCode_"));
                        arData.setDate(cdsTranH.getFastDate("TBDate_"));
                        arData.setCurrency(cdsTranH.getString("Currency_"));
                        arData.setBillAmount(cdsTranB.getDouble("Amount_"));
                        if (TBType.TC.name().equals(cdsTranB.getString("SrcTB_"))) {
                            // 赊销理论上是发票单下推的才记录含税金额，其他分支一律按未税来执行
                            arData.setAddAmount(cdsTranB.getDouble("Amount_"));
                            arData.setTaxAmount(cdsTranB.getDouble("TaxAmount_"));
                        }
                        arData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_"));
                        arData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_"));

                        //写入客户记账分类账，逐级上溯客户分类
                        String type = objType;
                        // This walks up the customer category by dropping four characters while at
                        // least eight remain: a 12-character category posts at 12, then at 8, then
                        // stops at 4, so it makes two entries.
                        while (type != null && type.length() >= 8) {
                            ObjTypeAmountData objTypeAmount = um.add(new ObjTypeAmountData());
                            objTypeAmount.setObjType(type);
                            objTypeAmount.setCurrency(cdsTranH.getString("Currency_"));
                            objTypeAmount.setDate(cdsTranH.getFastDate("TBDate_"));
                            objTypeAmount.setBillAmount(cdsTranB.getDouble("Amount_"));
                            type = type.substring(0, type.length() - 4);
                        }
                    }
                }
            }

            // This is independent of ARStatus_ and of zero amounts: any row on a non-opening bill
            // whose source type is listed adds Amount_ to the estimated-turnover book.
            if (listCR.contains(cdsTranB.getString("SrcTB_")) && !crData.isCrInit) {
                CRIVAmountData crIVData = um.add(new CRIVAmountData());
                crIVData.setObjCode(cdsTranH.getString("CusCode_"));
                crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
                crIVData.setAddAmount(cdsTranB.getDouble("Amount_"));
            }
        }
        // 变更单据状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        // 开启此选项时，以生效日期作为单据日期
        if (UpdateTBDateToEffectiveDate.isOn(handle)) {
            // Re-dating happens after the book month and entry dates were fixed, so it changes
            // only the stored header date.
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        // The header is posted before um.execute(), so the status change is saved before the
        // queued book data is written.
        cdsTranH.post();

        //持久化会计账
        um.execute();

        //记录生效操作
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的应收对账单 %s"), handle.getSession().getUserName(), crData.tbNo);
        // The history entry names the session user and the bill number.
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Both queries filter on the current corporation and the bill number; only an empty header is
     * rejected here, and an empty detail set is left for the caller to reject.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws DataValidateException {
        // 查询单头
        dsH.clear();
        // The table name is inserted through the format placeholder of add.
        dsH.add("select * from %s", "crbillh");
        SqlWhere where = dsH.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", tbNo);
        where.build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        // 查询单身
        dsB.clear();
        dsB.add("select * from %s", "crbillb");
        SqlWhere where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
    }
}
