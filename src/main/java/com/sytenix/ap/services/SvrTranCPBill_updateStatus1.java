/*
 * Confirms a payable statement (cpbillh head, cpbillb lines) or sends it to workflow signing,
 * chosen from the async flag, the acc.ap.manage passport and the CP workflow option. The caller's
 * two queries are filled by openTranDetail first, and every later step reads and edits them in
 * place. On the direct path the code validates the head, marks each unfinished line final, updates
 * its source document, and queues amount-book entries in one UpdateManager. Only after that batch
 * executes is the head set to effective and a history entry written.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.utils.AutoGenerateStatusEnum;
import com.sytenix.ap.entity.CpbillTypeEntity;
import com.sytenix.ap.services.book.CPIVAmountBook;
import com.sytenix.ap.services.book.CPIVAmountData;
import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import java.util.List;
import java.util.Optional;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;

public class SvrTranCPBill_updateStatus1 {

    /**
     * Returns true once the bill is sent for signing or confirmed, and throws in every other case.
     * It reads isAsync, TBNo_ and isImport from headIn and writes WorkFlow_ or isCpInit back into
     * it for the caller.
     */
    public boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn) throws DataException {
        boolean isAsync = headIn.getBoolean("isAsync");
        String tbNo = headIn.getString("TBNo_");
        // Must come first, because every later step expects both queries to be open on this bill,
        // with the head positioned on its single row.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        var dataCode = DataRow.of("tb", TBType.CP.name());
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, dataCode).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        boolean finish = new PassportRecord(handle, "acc.ap.manage").isFinish();

        // The three flags together decide whether the bill goes to signing, is refused, or is
        // confirmed directly (the default branch).
        var createStatus = AutoGenerateStatusEnum.getCreateStatus(isAsync, finish, workFlowEnabled);
        switch (createStatus) {
            case 送签:
                String api = TbUtils.getFlowClass(handle, TBType.CP);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, api);
                // When check returns true, the break leaves the switch and reaches the exception
                // at the end of the method, so the bill is neither sent nor confirmed.
                if (obj.check(cdsTranH.current()))
                    break;

                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                // Tells the caller that the bill went to workflow instead of being confirmed.
                headIn.setValue("WorkFlow_", true);
                return true;
            // This break also ends at the no-permission exception after the switch.
            case 没有生效权限:
                // 继续向下执行
                break;
            default:
                // 直接转为生效状态
                if (cdsTranB.eof())
                    throw new DataValidateException(Lang.as("单身数据为空，不允许生效！"));

                // Imported bills skip this check. For other bills, only manually created ones are
                // refused when already effective or final.
                if (!headIn.getBoolean("isImport")) {
                    if (cdsTranH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.手动建立) {
                        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_")) {
                            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
                        }
                    }
                }

                //检查应付类型是否期初
                CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, cdsTranH.getString("CpBillType_"));
                boolean isCpInit = entityCpType.getEnable_init_();
                // Passed back to the caller so it knows whether the bill type is an
                // opening-balance type.
                headIn.setValue("isCpInit", isCpInit);
                String YearMonth = Application.getBean(AccInitYearMonth.class).getValue(handle);
                // initDate is the first day of the configured opening year-month. A bill of an
                // opening type must carry exactly that date, or stopRun throws.
                String initDate = new Datetime(YearMonth).toMonthBof().toFastDate().toString();
                DataValidateException.stopRun(Lang.as("应付类型为期初类型时，单据日期必须为财务期初年月的月初日期！"), isCpInit && !initDate.equals(cdsTranH.getFastDate("TBDate_").toString()));

                //检查是否期间已封存
                TAppACLockedSet.checkFinancialColse(handle, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

                // 使用扩展功能插件对单据进行生效前的检查，如符合条件，则继续执行下一步
                Optional<SvrTranCPBill.Plugin_SrvTranCPBill_UpdateStatus1Check> pluginsOne = PluginFactory.getPlugin(handle, SvrTranCPBill.Plugin_SrvTranCPBill_UpdateStatus1Check.class);
                if (pluginsOne.isPresent()) {
                    // The plugin's check is expected to throw to stop confirmation, since its
                    // result is not used.
                    pluginsOne.get().check(handle, tbNo, cdsTranH.getString("SupCode_"));
                }

                // 多身批量刷新金额账
                var um = new UpdateManager(handle);
                // All queued book entries are posted to the month of the bill date.
                um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                // 应付金额账
                um.addBook(new APAmountBook());
                // 进项金额账
                um.addBook(new CPIVAmountBook());
                // Only lines whose source type is in this list feed the input-invoice amount book.
                List<String> srctbs = InvoiceMonthAmountEntity.listCP;

                var createBillEnum = cdsTranH.getEnum("CreateType_", CreateBillEnum.class);

                // 转为已生效状态
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    String srcNo = cdsTranB.getString("SrcNo_");
                    String srcTB = cdsTranB.getString("SrcTB_");

                    // 已生效直接跳过
                    if (cdsTranB.getBoolean("Final_")) {
                        // Lines that are already final are left alone, so re-confirming does not
                        // update their source again or post them to the books twice.
                        continue;
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Final_", true);
                    cdsTranB.post();

                    // 更新源文档状态
                    var obj1 = SpringBean.get("billSource" + srcTB, BillSource.class);
                    var tbType = TBType.TC;
                    // Only lines from TC sources get this bill's number written back with
                    // effective status.
                    if (tbType.name().equals(srcTB))
                        obj1.writeBillNo(handle, tbNo, srcNo, TBStatusEnum.已生效);
                    // 对于手动建立的应付单据，需要同时将源单的状态改为“已对账”
                    if (createBillEnum == CreateBillEnum.手动建立) {
                        // Uses the line's SrcIt_ to mark the matching source line as reconciled.
                        obj1.writeBillStatus(handle, TBType.CP, BillStatusEnum.已对账, srcNo, cdsTranB.getInt("SrcIt_"));
                    }

                    // 应付金额账通用业务
                    if (cdsTranB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.待冲账) {
                        // An entry is queued only for pending-offset lines of a non-opening bill
                        // type where at least one of Amount_, ReduceAmount_ or AddAmount_ is
                        // nonzero. For example, Amount_ 0, ReduceAmount_ 0 and AddAmount_ 5 still
                        // posts.
                        if (!isCpInit && (cdsTranB.getDouble("Amount_") != 0 || cdsTranB.getDouble("ReduceAmount_") != 0 || cdsTranB.getDouble("AddAmount_") != 0)) {
                            var apData = um.add(new APAmountData());
                            apData.setObjCode(cdsTranH.getString("SupCode_"));
                            apData.setDate(cdsTranH.getFastDate("TBDate_"));
                            apData.setCurrency(cdsTranH.getString("Currency_"));
                            apData.setBillAmount(cdsTranB.getDouble("Amount_"));
                            // For TC sources the line amount also counts as an added amount, and
                            // its tax is recorded.
                            if (tbType.name().equals(cdsTranB.getString("SrcTB_"))) {
                                apData.setAddAmount(cdsTranB.getDouble("Amount_"));
                                apData.setTaxAmount(cdsTranB.getDouble("TaxAmount_"));
                            }
                            apData.setAddCrCpAmount(cdsTranB.getDouble("AddAmount_"));
                            apData.setBackCrCpAmount(cdsTranB.getDouble("ReduceAmount_"));
                        }
                    }

                    // 进项金额账通用业务
                    if (srctbs.contains(cdsTranB.getString("SrcTB_"))) {
                        // Opening-type bills add nothing to the input-invoice book.
                        if (!isCpInit) {
                            var cpivData = um.add(new CPIVAmountData());
                            cpivData.setObjCode(cdsTranH.getString("SupCode_"));
                            cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
                            cpivData.setAddAmount(cdsTranB.getDouble("Amount_"));
                        }
                    }
                }
                // 批量刷新金额账
                um.execute();

                // 单头修改为已生效
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已生效);
                cdsTranH.setValue("Final_", true);
                // When this option is on, the bill date moves to today, after the books have
                // already been posted under the old date's month.
                if (UpdateTBDateToEffectiveDate.isOn(handle))
                    cdsTranH.setValue("TBDate_", new FastDate());
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();

                String tempStr = String.format(Lang.as("%s 确认了草稿状态的应付对账单 %s"), handle.getSession().getUserName(), tbNo);
                HistoryLevel.Year1.append(handle, tempStr);
                return true;
        }
        // Reached for the no-permission status and when the workflow check returns true.
        throw new DataValidateException(Lang.as("您没有应付对账单生效权限，不允许生效！"));
    }

    /**
     * Throws when the head is not found. An empty line set is not refused here, only later on the
     * confirm path.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        //查找单头
        dsH.clear();
        dsH.add("select * from %s", "cpbillh");
        var whereH = dsH.addWhere();
        whereH.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        whereH.build();
        dsH.open();
        if (dsH.eof())
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));

        //查找单身
        dsB.clear();
        dsB.add("select * from %s", "cpbillb");
        var whereB = dsB.addWhere();
        whereB.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        whereB.build();
        dsB.open();
    }
}
