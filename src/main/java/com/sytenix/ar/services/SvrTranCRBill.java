/*
 * Runs the accounts-receivable statement service, which keeps a header row in crbillh and its
 * lines in crbillb. It can search, create, edit, import lines, change status, report and raise
 * invoices. Most writers first call openTranDetail to load the header and body into two MysqlQuery
 * objects, then edit and post them. Importing or dropping a line calls BillSource.writeBillNo on
 * the source bill, so that bill records which statement holds it. Status changes run inside a
 * Transaction. Once the change is committed, each line's source is pushed to an accounting queue,
 * and plugins can update related arrange-car records.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ap.services.SvrTranCPBill;
import com.sytenix.ar.plugins.Plugin_SvrTranCRCPAPBill_UpdateStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.passport.RolePassport;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.ar.entity.CrbillTypeEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.ArAppendRecord;
import site.diteng.common.ar.services.ArCRBillAppendBodyRecord;
import site.diteng.common.ar.services.ArCRBillUpdateStatus1;
import site.diteng.common.ar.services.ArCancelCRBill;
import site.diteng.common.ar.services.ArCancelCRBillRRecord;
import site.diteng.common.ar.services.ArCancelHistorySource;
import site.diteng.common.ar.services.ArCancelHistorySourceRecord;
import site.diteng.common.ar.services.ArCreateCRBill;
import site.diteng.common.ar.services.ArSourceToPay;
import site.diteng.common.ar.services.ArSourceToPayRecord;
import site.diteng.common.ar.services.ArSourceToRefund;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.sign.FplServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.Tranb1bEntity;

/**
 * Prototype-scoped Spring component, so each lookup gets a new instance. The autowired caches
 * below serve every public method; none of them keeps per-request state.
 */
@Component
@Scope("prototype")
@LastModified(main = "陈晓东", name = "孙海涛", date = "2024-04-22")
public class SvrTranCRBill implements IService {
    /**
     * Read only in getBCDetail, where isFplOriginal decides whether TC lines from the arrange-car
     * service are added to the result.
     */
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Turns the current corp number into a full name and a short name, used only for the header of
     * getReportData.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Turns user codes into display names for SalesName_, UpdateName_ and AppName_ in the query
     * results.
     */
    @Autowired
    private UserList userList;

    /**
     * Extension point for getBCDetail. Each registered plugin gets the same headIn, and the
     * DataSet it returns is appended to the combined result before that result is sorted by
     * TBDate_.
     */
    public interface Plugin_SvrTranCRBill_getBCDetail extends Plugin {
        DataSet getDataSet(IHandle handle, DataRow headIn);
    }

    /**
     * Used by applyForInvoicing to get the settlement quantity of one joined TC line. Only one
     * plugin is asked, through PluginFactory.getPlugin. If none is registered, the quantity stays
     * 0.
     */
    public interface Plugin_SvrTranCRBill_Invoicing extends Plugin {
        double getSettlementNum(DataRow data);
    }

    // 应收对账单查询
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Lists statement headers joined to the customer, filtered by the headIn fields.
        // Statements that are 已送签 also get their workflow audit text. The result is read-only and
        // carries the added display columns SalesName_ and CheckRecord.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.TBDate_,h.DueDate_,h.Amount_,h.CreateType_,h.Currency_,");
        ds.add("h.ManageNo_,h.Remark_,c.ShortName_ as CusName_,c.SalesCode_,h.Status_,h.PrintTimes_,");
        ds.add("h.InvoiceStatus_,h.InvoiceNo_,h.BillAmount_");
        ds.add("from %s h", "crbillh");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=C.Code_", "cusinfo");
        // 条件设置
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn); // 传入前端数据内容
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TBNo_").eq("h.CusCode_").eq("c.SalesCode_");
        // 判断歷史單，取得系統參數的設置
        Variant ADay = new Variant();
        // When the user option hides history, ADay receives a day count and older statements are
        // dropped. For example, with ADay = 90 only rows with TBDate_ on or after today minus 90
        // days are kept.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ at or above the ordinal of 未生效 filters on that exact status. The string
            // "-2" means every status except 已作废. Any other negative value adds no status filter.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("h.Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("h.Status_", TBStatusEnum.已作废);
            }
        }
        if (headIn.hasValue("InvoiceStatus_")) {
            where.eq("h.InvoiceStatus_", headIn.getInt("InvoiceStatus_"));
        }
        // The search text is an OR group over statement number, remark, manage number and customer
        // short name, joined to the other filters with AND. Each match may fall anywhere in the
        // column.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.Remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.ShortName_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        // When the role passport returns a customer list, only statements for those customers are
        // returned. An empty list leaves the query unrestricted.
        List<String> allCusList = RolePassport.getAllCusList(handle);
        if (!Utils.isEmpty(allCusList)) {
            where.in("h.CusCode_", allCusList);
        }
        where.build();
        // The raw clauses from here on start with "and", so they must be added after where.build()
        // has written the WHERE clause. The body-line manage number goes through safeSql before it
        // is placed inside the LIKE pattern.
        if (headIn.hasValue("manage_no_")) {
            ds.add("and exists(select UID_ from %s b", "crbillb");
            ds.add("where b.CorpNo_='%s' and b.TBNo_=h.TBNo_ and b.ManageNo_ like '%%%s%%')", handle.getCorpNo(),
                    safeSql(headIn.getString("manage_no_")));
        }
        // Without the ShowAllCus option, a user sees only statements whose customer lists them as
        // salesperson, or statements they created themselves.
        if (!ShowAllCus.isOn(handle)) {
            ds.add("and (c.SalesCode_='%s' or h.AppUser_='%s')", handle.getUserCode(), handle.getUserCode());
        }
        // With user accreditation on, the customer's ObjType_ must begin with one of the ObjCode_
        // prefixes granted to this user in UserAccredit.
        if (PdmTools.enableUserAccredit(handle)) {
            ds.add("and exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode());
        }
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        // Fills the display columns in place on the open read-only dataset. Only 已送签 rows pay for
        // the extra workflow service call, and its HTML line breaks are replaced with non-breaking
        // spaces for display.
        while (ds.fetch()) {
            ds.setValue("SalesName_", userList.getName(ds.getString("SalesCode_")));
            // 查詢已送簽單據之審批记录
            if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", ds.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setState(1).disableStorage();
    }

    // 新增单据
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn)
            throws CusNotFindException, DataValidateException, DataQueryException {
        // 取出参数
        ArAppendRecord appendData = new ArAppendRecord(headIn);
        // 调用 append
        SvrTranCRBill_append cs = new SvrTranCRBill_append();
        // Wraps headIn in ArAppendRecord and leaves creation to SvrTranCRBill_append. importExcel
        // and reconciliationCompleted also call this to start a new statement, then read TBNo_
        // from the returned head.
        return cs.append(handle, appendData);
    }

    /**
     * Builds a due date as a yyyy-MM-dd string. It starts from today plus the customer's
     * MonthDay_, then snaps to the customer's ArDay_ day of month when that is set. corpNo does
     * not affect the result.
     */
    public static String getDueDate(CusInfoEntity entity, String corpNo) {
        int monthDay = entity.getMonthDay_() != null ? entity.getMonthDay_().intValue() : 0;
        int arDay = entity.getArDay_() != null ? entity.getArDay_().intValue() : 0;
        FastDate arDate = new FastDate().inc(Datetime.DateType.Day, monthDay).toFastDate();
        String dueDate = arDate.getDate();
        // If ArDay_ is 0 or null, the due date is simply today plus MonthDay_. Otherwise the date
        // moves to day ArDay_ of the same month, or of the next month when the shifted date has
        // already passed that day.
        if (arDay != 0) {
            if (arDate.get(Datetime.DateType.Day) > arDay) {
                // A single-digit day gets a leading "-0" so the string keeps two day digits. For
                // example, ArDay_ 5 gives "-05". Such small days exist in every month, so they are
                // never clamped.
                if (arDay < 10) {
                    dueDate = arDate.inc(Datetime.DateType.Month, 1).format("yyyy-MM") + "-0" + arDay;
                } else {
                    FastDate nextMonth = arDate.inc(Datetime.DateType.Month, 1);
                    // Days of 10 or more are clamped to the target month's last day. For example,
                    // ArDay_ 31 falling in a 30-day month gives day 30. If the shifted date is the
                    // 20th and ArDay_ is 15, the result is the 15th of the following month.
                    int nextLastDay = nextMonth.toMonthEof().get(Datetime.DateType.Day);
                    dueDate = nextMonth.format("yyyy-MM") + "-" + (arDay > nextLastDay ? nextLastDay : arDay);
                }
            } else {
                if (arDay < 10) {
                    dueDate = arDate.format("yyyy-MM") + "-0" + arDay;
                } else {
                    int lastDay = arDate.toMonthEof().get(Datetime.DateType.Day);
                    dueDate = arDate.format("yyyy-MM") + "-" + (arDay > lastDay ? lastDay : arDay);
                }
            }
        }
        return dueDate;
    }

    // 载入对账单明细
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        // Loads one statement for display: the header plus every line, with readable names added.
        // openTranDetail throws when the number is missing. The header values are copied into the
        // returned body's head.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        // 应收类型
        CrbillTypeEntity entityCrType = SvrCrBillType.getCrType(handle, dsH.getString("CrBillType_"));
        // SvrCrBillType.getCrType resolves the statement's type code. enable_init_ tells the
        // client whether this is an initial-balance statement, which modify also uses to force the
        // date.
        dsH.setValue("CrBillTypeName_", entityCrType.getType_name_());
        dsH.setValue("enable_init_", entityCrType.getEnable_init_());

        // 客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        dsH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsH.getString("CusCode_")));
        // 最后修改人
        String updateUser = dsH.getString("UpdateUser_");
        dsH.setValue("UpdateName_", userList.getName(updateUser));
        // 制单人
        String appUser = dsH.getString("AppUser_");
        dsH.setValue("AppName_", userList.getName(appUser));
        // The version label appears only when ChangeVersion_ is present and non-zero. For example,
        // 2 shows as "v2".
        if (dsH.current().hasValue("ChangeVersion_") && dsH.getInt("ChangeVersion_") != 0) {
            // 显示变更版本
            dsH.setValue("Version_", "v" + dsH.getString("ChangeVersion_"));
        }

        dsB.head().copyValues(dsH.current());
        // 插件
        var pluginsList = PluginFactory.getPlugins(handle, SvrTranCPBill.Plugin_SvrTranCPBill_download.class);
        while (dsB.fetch()) {
            // Each line is labelled with its source bill type. When the title equals the localized
            // text 不知道的单别, the label is replaced with 手工录入.
            dsB.setValue("TBName_", TBType.of(dsB.getString("SrcTB_")).title());
            if (Lang.as("不知道的单别").equals(dsB.getString("TBName_"))) {
                dsB.setValue("TBName_", Lang.as("手工录入"));
            }
            // 磅单列表
            for (SvrTranCPBill.Plugin_SvrTranCPBill_download plugins : pluginsList) {
                // Each download plugin writes the same column for the current line, so when
                // several plugins are registered the last one's value remains.
                dsB.setValue("unload_pound_list_", plugins.download_getUnloadPoundList(dsB.current()));
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }


    // 应收对账单修改保存
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // Saves header edits and line edits for a statement that is not yet 已生效. It runs in three
        // steps: lines missing from dataIn are removed and their source bills released; Remark_
        // and Subject_ are updated; header totals are recomputed and lines renumbered.
        // Service-center accounts are refused first.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(handle));
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        // 初始应收判断
        String crBillType = headIn.getString("CrBillType_");
        EntityOne<CrbillTypeEntity> entityCrType = EntityOne.open(handle, CrbillTypeEntity.class, crBillType)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("应收类型不存在！")));
        // For an initial-balance type, the incoming TBDate_ is replaced with the first day of the
        // configured AccInitYearMonth before the header is written. Any date the client sent is
        // therefore ignored.
        if (entityCrType.get().getEnable_init_()) {
            String YearMonth = Application.getBean(AccInitYearMonth.class).getValue(handle);
            FastDate initDate = new Datetime(YearMonth).toMonthBof().toFastDate();
            headIn.setValue("TBDate_", initDate);
        }

        // 主表操作
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            // Only 已生效 is rejected here; statements in other states may still be edited.
            throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
        }
        dsH.edit();
        if (headIn.hasValue("TBDate_")) {
            dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        }
        if (headIn.hasValue("DueDate_")) {
            dsH.setValue("DueDate_", headIn.getFastDate("DueDate_"));
        }
        dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        dsH.setValue("Remark_", headIn.getString("Remark_"));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("CrBillType_", crBillType);
        dsH.post();

        // Any stored line whose It_ is absent from dataIn was removed on the client. Its source
        // bill is reset to 未生效 through the matching billSource bean, and the line is deleted.
        dsB.first();
        // 明细刪掉的資料更新到源單上
        List<String> srcNos = new ArrayList<>();
        while (!dsB.eof()) {
            if (dataIn.locate("It_", dsB.getInt("It_"))) {
                dsB.next();
                continue;
            }
            // Removed TC lines are collected, so that arrange-car plugins can refresh those bills
            // after the save.
            if (TBType.TC.name().equals(dsB.getString("SrcTB_"))) {
                srcNos.add(dsB.getString("SrcNo_"));
            }
            if (!Utils.isEmpty(dsB.getString("SrcTB_"))) {
                BillSource obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
                obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.未生效);
            }

            dsB.delete();
        }

        double amount = 0;
        double ivAmount = 0;
        double notAmount = 0;
        // 明细更新
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            // Only lines that already exist are edited, and only Remark_ and Subject_ are taken
            // from the client. Subject_ is cut to 240 characters, for example a 300-character
            // subject keeps its first 240.
            if (dsB.locate("It_", it)) {
                dsB.edit();
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
                if (dsB.getString("Subject_").length() > 240) {
                    dsB.setValue("Subject_", dsB.getString("Subject_").substring(0, 240));
                }
                dsB.post();
            }
            // The totals come from every dataIn row, not from the stored lines, so client amounts
            // decide the header Amount_, NotAmount_ and IVAmount_.
            amount += dataIn.getDouble("Amount_");
            notAmount += dataIn.getDouble("NotAmount_");
            ivAmount += dataIn.getDouble("IVAmount_");
        }
        // 汇总明细金额写回表头
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("IVAmount_", ivAmount);
        dsH.post();

        // 强制刷新一下It_项次
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        // Arrange-car plugins run only when TC lines were removed and business-center mode is on.
        // They receive the source numbers collected above.
        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
            for (Plugin_SvrArrangeCarModifyChild_Center plugins : PluginFactory
                    .getPlugins(handle, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(handle, srcNos);
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * Shared loader for the header (dsH) and all lines (dsB) of one statement, filtered by the
     * current corp. Both queries are cleared first, so callers can reuse them. A missing header
     * raises DataValidateException, which leaves dsH positioned on the single header row for
     * callers.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "crbillh");
        SqlWhere where = dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        dsH.open();

        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }

        // 明细表打开
        dsB.clear();
        dsB.add("select * from %s", "crbillb");
        SqlWhere where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
    }

    // 通过对账单编号或关键字查询源单
    @DataValidates({
            @DataValidate(value = "TBDate_From", message = "起始时间不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！"),
            @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    })
    public DataSet selectSourceTB(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // Looks up an existing statement and uses its customer to list candidate source bills. It
        // writes CusCode_ into headIn and hands the same row to selectSourceToCR, so the remaining
        // filters pass through unchanged.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), safeSql(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        headIn.setValue("CusCode_", dsH.getString("CusCode_"));
        DataSet data = selectSourceToCR(handle, headIn);
        return data.setState(1);
    }

    /**
     * Gathers candidate source rows from every BillSource bean for one customer, date range,
     * currency and target bill type. A bean that returns null contributes nothing. Each row is
     * labelled, and the rows are sorted by date and then by number.
     */
    @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！")
    public DataSet selectSourceToCR(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("CusCode_");
        FastDate fromDate = headIn.getFastDate("TBDate_From");
        FastDate toDate = headIn.getFastDate("TBDate_To");
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        DataSet data = new DataSet();
        // 整合到接口
        String[] billSources = SpringBean.context().getBeanNamesForType(BillSource.class);
        for (String source : billSources) {
            BillSource obj = Application.getBean(source, BillSource.class);
            DataSet arSource = obj.arSource(handle, cusCode, fromDate, toDate, headIn.getString("Currency_"), toBill);
            if (arSource != null) {
                // Only the first filter present applies, in this order: exact ManageNo_, then a
                // TBNo_ substring from the trimmed SearchText_, then an exact ManageNoB match.
                // With none of them set, every row from that source is kept.
                if (headIn.hasValue("ManageNo_")) {
                    while (arSource.fetch()) {
                        if (arSource.getString("ManageNo_").equals(headIn.getString("ManageNo_"))) {
                            data.append();
                            data.copyRecord(arSource.current());
                        }
                    }
                } else if (headIn.hasValue("SearchText_")) {
                    String searchText = headIn.getString("SearchText_").trim();
                    while (arSource.fetch()) {
                        if (arSource.getString("TBNo_").contains(searchText)) {
                            data.append();
                            data.copyRecord(arSource.current());
                        }
                    }
                } else if (headIn.hasValue("ManageNoB_")) {
                    while (arSource.fetch()) {
                        if (arSource.getString("ManageNoB").equals(headIn.getString("ManageNoB_"))) {
                            data.append();
                            data.copyRecord(arSource.current());
                        }
                    }
                } else {
                    data.appendDataSet(arSource);
                }
            }

        }

        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // 单别名
        while (data.fetch()) {
            // The bill type title comes from the row's TB_ code. The customer short name falls
            // back to the customer code when no cached customer exists.
            data.setValue("TBName_", TBType.of(data.getString("TB_")).title());
            data.setValue("ShortName_", cusBatch.getOrDefault(CusInfoEntity::getShortName_, data.getString("CusCode_")));
        }
        data.setSort("TBDate_ ", "TBNo_");
        return data.setState(1);
    }

    // 从来源单据导入数据
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet importTB(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // Adds whole source bills as lines of an existing statement, then recomputes header
        // totals. If SelectSource is empty, it pulls every candidate for the customer up to the
        // statement date in the statement's currency. Otherwise the selection is imported.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(handle));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String cusCode = dsH.getString("CusCode_");
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        // With no explicit selection, the start date is null and each BillSource bean returns
        // everything up to the statement date.
        if (data.eof()) {
            // 整合到接口
            String[] billSources = SpringBean.context().getBeanNamesForType(BillSource.class);
            for (String source : billSources) {
                BillSource obj = Application.getBean(source, BillSource.class);
                DataSet arSource = obj.arSource(handle, cusCode, null, dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                if (arSource != null) {
                    data.appendDataSet(arSource);
                }
            }
        } else {
            // Only the first selected row is verified, by the bean named "billSource" plus its
            // TB_. The other rows are imported without that check.
            DataRow current = data.current();
            BillSource bean = SpringBean.get("billSource" + current.getString("TB_"), BillSource.class);
            bean.verifyData(handle, current);
        }
        List<String> srcNos = new ArrayList<>();
        data.first();

        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // 核算顾客税率
        double taxRate = 0;
        // A customer TaxRate_ of 1 or more is read as a percentage and scaled to a fraction with
        // four decimals. For example, 13 becomes 0.13. A missing customer leaves the rate at 0.
        Optional<CusInfoEntity> cusOptional = cusBatch.get(cusCode);
        if (cusOptional.isPresent()) {
            taxRate = cusOptional.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
        }

        while (data.fetch()) {
            // A source number already used on any statement of this corp that is not 已作废 stops the
            // whole import. The stop happens before the duplicate check against the lines already
            // loaded.
            DataValidateException.stopRun(String.format(Lang.as("运单 %s 已存在有效应收对账单！"), data.getString("TBNo_")),
                    checkTCNo(handle, data.getString("TBNo_")));
            if (dsB.locate("SrcNo_", data.getString("TBNo_"))) {
                continue;
            }
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            // It_ takes the new record's position in dsB, so appended lines continue after the
            // existing ones.
            dsB.setValue("It_", dsB.recNo());
            dsB.setValue("SrcTB_", data.getString("TB_"));
            dsB.setValue("SrcNo_", data.getString("TBNo_"));
            dsB.copyRecord(data.current(), "Subject_", "BankAccount_", "BankNo_", "BankName_", "ObjCode_");
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            // AR sources whose Amount_ equals BillAmount_ are already fully settled, so the line
            // is marked 自动冲账.
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AR.name().equals(data.getString("TB_"))) {
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
            if (TBType.TC.name().equals(data.getString("TB_"))) {
                // For TC sources the tax is taken out of the tax-inclusive amount. For example,
                // 113 at rate 0.13 gives 113 / 1.13 * 0.13 = 13.00, so NotAmount_ becomes 100.
                // Other sources keep the TaxAmount_ they supplied.
                dsB.setValue("TaxAmount_", Utils.roundTo((data.getDouble("Amount_") / (1.0 + taxRate)) * taxRate, -2));
            }
            dsB.setValue("ManageNo_", data.getString("ManageNo_"));
            dsB.setValue("NotAmount_", dsB.getDouble("Amount_") - dsB.getDouble("TaxAmount_"));
            // The remark is cut to its first 255 characters. After posting, the source bill is
            // stamped with this statement number as 已生效, so it is no longer offered as a
            // candidate.
            dsB.setValue("Remark_", Utils.copy(data.getString("Remark_"), 1, 255));
            dsB.post();

            BillSource obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
            obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
            if (TBType.TC.name().equals(data.getString("TB_"))) {
                srcNos.add(data.getString("TBNo_"));
            }
        }

        // Header totals are summed over every line in dsB, both old and new, so repeated imports
        // keep the header consistent.
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        // isAuto is set by reconciliationCompleted to skip the arrange-car plugins. They otherwise
        // run only for TC sources under business-center mode.
        if (!headIn.getBoolean("isAuto") && !Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
            for (Plugin_SvrArrangeCarModifyChild_Center plugins : PluginFactory
                    .getPlugins(handle, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(handle, srcNos);
            }
        }

        return new DataSet().setState(1);
    }

    // 从来源单据导入数据 --只显示同币别 --只显示同客户
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet importSrcTBDetail(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // Imports selected detail lines, matched by source number and line, instead of whole
        // bills. Tax is computed on every line, and a product-based subject is generated for most
        // lines.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(handle));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        String cusCode = dsH.getString("CusCode_");

        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        // A selection is required here; unlike importTB, there is no fallback to all candidates.
        DataValidateException.stopRun(Lang.as("您没有选择对账数据，请选择！"), data.eof());
        DataRow current = data.current();
        BillSource bean = SpringBean.get("billSource" + current.getString("TB_"), BillSource.class);
        bean.verifyData(handle, current);

        DataSet dataList = new DataSet();
        String[] billSources = SpringBean.context().getBeanNamesForType(BillSource.class);
        for (String source : billSources) {
            BillSource obj = Application.getBean(source, BillSource.class);
            DataSet arSource = obj.arSource(handle, cusCode, dsH.getString("Currency_"), headIn.getEnum("ToBill_", ToBillTypeEnum.class));
            if (arSource != null) {
                dataList.appendDataSet(arSource);
            }
        }

        // Selected rows and all candidate rows are grouped by source number. A partial selection
        // is rejected. For example, choosing 2 of a bill's 3 detail lines fails with the "select
        // all details" message.
        Map<String, List<DataRow>> srcNoMap = data.records().stream().collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        Map<String, List<DataRow>> srcNoSourceMap = dataList.records().stream().collect(Collectors.groupingBy(item -> item.getString("TBNo_")));

        for (Map.Entry<String, List<DataRow>> entry : srcNoMap.entrySet()) {
            String srcNo = entry.getKey();
            List<DataRow> srcList = srcNoSourceMap.get(srcNo);
            DataValidateException.stopRun(String.format(Lang.as("业务单：%s，请选择该业务单所有明细，在进行对账！"), srcNo),
                    srcList == null || srcList.size() != entry.getValue().size());
        }

        // 核算顾客税率
        double taxRate = TAppCusInfo.getTaxRate(handle, cusCode);
        while (data.fetch()) {
            // The duplicate check works per source line through SrcNo_ and SrcIt_. A line already
            // on this statement is skipped silently.
            DataValidateException.stopRun(String.format(Lang.as("业务单 %s 已存在有效应收对账单！"), data.getString("TBNo_")),
                    checkTCNoIt(handle, data.getString("TBNo_"), data.getString("It_")));
            if (dsB.locate("SrcNo_;SrcIt_", data.getString("TBNo_"), data.getInt("It_"))) {
                continue;
            }
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", dsB.recNo());
            dsB.setValue("SrcTB_", data.getString("TB_"));
            dsB.setValue("SrcNo_", data.getString("TBNo_"));
            dsB.setValue("SrcIt_", data.getInt("It_"));
            dsB.copyRecord(data.current(), "Subject_", "BankAccount_", "BankNo_", "BankName_", "ObjCode_");
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_") && TBType.AR.name().equals(data.getString("TB_"))) {
                dsB.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.自动冲账);
            }
            dsB.setValue("TaxAmount_", Utils.roundTo((data.getDouble("Amount_") / (1.0 + taxRate)) * taxRate, -2));
            dsB.setValue("ManageNo_", data.getString("ManageNo_"));
            dsB.setValue("NotAmount_", dsB.getDouble("Amount_") - dsB.getDouble("TaxAmount_"));
            // RA and RB lines keep the Subject_ copied from the source. Other lines get a subject
            // built from description, spec, unit, unit price and quantity, cut to 240 characters.
            if (!TBType.RA.name().equals(data.getString("TB_")) && !TBType.RB.name().equals(data.getString("TB_"))) {
                // 以品名规格、单位、单价、数量生成摘要
                String subject = String.format(Lang.as("品名规格：%s%s，单位：%s，单价：%s，数量：%s"), data.getString("Desc_"), data.getString("Spec_"), data.getString("Unit_"), data.getString("OriUP_"), data.getString("Num_"));
                if (subject.length() > 240) {
                    subject = subject.substring(0, 240);
                }
                dsB.setValue("Subject_", subject);
            }
            dsB.setValue("Remark_", Utils.copy(data.getString("Remark_"), 1, 255));
            dsB.post();

            BillSource obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
            obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }

        // As in importTB, the header totals are summed over all lines, old and new.
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return new DataSet().setState(1);
    }

    /**
     * Returns true when a statement of this corp that is not 已作废 already contains a line whose
     * SrcNo_ is the given number. The current statement counts too.
     */
    private boolean checkTCNo(IHandle handle, String tcNo) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_ from %s h", "crbillh");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        mq.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.SrcNo_", tcNo)
                .neq("h.Status_", TBStatusEnum.已作废)
                .build();
        mq.openReadonly();
        return !mq.eof();
    }

    /**
     * Per-line variant of checkTCNo that also matches SrcIt_. It writes the SQL by hand, with both
     * values passed through safeSql and the status compared by ordinal.
     */
    private boolean checkTCNoIt(IHandle handle, String tcNo, String it) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_ from %s h", "crbillh");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        mq.add("where h.CorpNo_='%s' and b.SrcNo_='%s' and b.SrcIt_='%s'", handle.getCorpNo(), safeSql(tcNo),
                safeSql(it));
        mq.add("and h.Status_<>%s", TBStatusEnum.已作废.ordinal());
        mq.openReadonly();
        return !mq.eof();
    }

    // 转义拼入 SQL 字符串的值
    private static String safeSql(String value) {
        // Escapes a value for use inside a single-quoted SQL literal by doubling backslashes and
        // single quotes. For example, a'b\c becomes a''b\\c. null becomes an empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    // 存检修改为不同状态 存檢、送簽、確認、作廢等之動作
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        // Moves a statement to 未生效, 已生效 or 已作废 inside one transaction. After commit it informs
        // accounting and the arrange-car plugins. WorkFlow_ and isCrInit are written into headIn
        // by the branch that runs, and they steer those later steps.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"),
                DitengCommon.isServiceCenter(handle));
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);

        boolean result;
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // 未生效 saves a draft or cancels confirmation. 已生效 confirms, possibly by only sending
            // the statement to workflow. 已作废 voids it.
            switch (status) {
                case 未生效 -> {
                    //存檔或取消確認
                    result = updateStatus0(handle, cdsTranH, cdsTranB, headIn);
                }
                case 已生效 -> {
                    //單據確認(送簽同审批通過后)
                    ArCRBillUpdateStatus1 crData = new ArCRBillUpdateStatus1(headIn);
                    result = new SvrTranCRBill_updateStatus1().updateStatus1(handle, cdsTranH, cdsTranB, crData);
                    headIn.setValue("WorkFlow_", crData.workFlow);
                    headIn.setValue("isCrInit", crData.isCrInit);
                }
                case 已作废 -> {
                    // 单据作废
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                }
                // Any other status, such as 已送签, is rejected with its ordinal in the message.
                default -> throw new DataValidateException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status.ordinal()));
            }

            // Commit happens only when the branch reports success. When the statement went to
            // workflow rather than changing state, the status plugins are skipped.
            if (result) {
                if (!headIn.getBoolean("WorkFlow_")) {
                    for (Plugin_SvrTranCRCPAPBill_UpdateStatus plugins : PluginFactory.getPlugins(this, Plugin_SvrTranCRCPAPBill_UpdateStatus.class)) {
                        plugins.updateStatus_after(handle, TBType.CR, status, cdsTranB);
                    }
                }
                tx.commit();
            }

        }
        // Accounting and arrange-car updates run outside the committed transaction, so the
        // statement is reloaded to read the stored lines. Initial-balance statements (isCrInit)
        // are not sent to accounting.
        if (result && !headIn.getBoolean("WorkFlow_")) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
            //判斷為傳統初始單據,若是无需參與會計相關確認單據確認草稿作廢推送佇列
            if (!headIn.getBoolean("isCrInit")) {
                // 发送至会計处理
                AcSourceDataEntity.TbStateEnum tse = switch (status) {
                    // Statuses map to accounting states: 未生效 and 已送签 become 草稿, 已生效 becomes 生效,
                    // and 已作废 becomes 作废.
                    case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                    case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
                    case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
                };
                AcSourceDataEntity.TbStateEnum state = tse;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    TBType tbType = TBType.of(cdsTranB.getString("SrcTB_"));
                    // Each line's source type picks its transfer bean together with CR. Types
                    // without a bean are skipped, and the header's TBDate_ is the posting date for
                    // all lines.
                    ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CR);
                    if (bean != null) {
                        bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), tbType,
                                state);
                    }

                }
            }
            // Distinct TC source numbers go to the arrange-car plugins, unless isAuto is set or
            // business-center mode is off.
            List<String> srcNos = cdsTranB.records().stream()
                    .filter(f -> TBType.TC.name().equals(f.getString("SrcTB_")))
                    .map(m -> m.getString("SrcNo_")).distinct().collect(Collectors.toList());
            if (!headIn.getBoolean("isAuto") && !Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
                for (Plugin_SvrArrangeCarModifyChild_Center plugins : PluginFactory
                        .getPlugins(handle, Plugin_SvrArrangeCarModifyChild_Center.class)) {
                    plugins.updateArrangeCar(handle, srcNos);
                }
            }
        }
        DataSet data = new DataSet();
        data.head().setValue("WorkFlow_", headIn.getBoolean("WorkFlow_"));
        return data.setOk();
    }

    /**
     * Delegates the draft step to SvrTranCRBill_UpdateStatus0. isCrInit comes back through a
     * Variant and is copied into headIn for the accounting check in updateStatus.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn)
            throws DataException {
        String tbNo = headIn.getString("TBNo_");
        Variant isCrInit = new Variant();
        boolean result = new SvrTranCRBill_UpdateStatus0().updateStatus0(handle, cdsTranH, cdsTranB, tbNo, isCrInit, false, "");
        headIn.setValue("isCrInit", isCrInit.getBoolean());
        return result;
    }

    // 单据作废
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, WorkingException {
        // Voiding requires the recycle right on acc.ar.manage. It refuses statements that are
        // already 已作废 or have Final_ set. Every line's source bill is released back to 未生效, then
        // the header is marked 已作废 and a one-year history entry is written.
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有应收对账单作废权限，不允许作废！"), !ps.isRecycle());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("SrcTB_"))) {
                BillSource obj = SpringBean.get("billSource" + cdsTranB.getString("SrcTB_"), BillSource.class);
                obj.writeBillNo(handle, tbNo, cdsTranB.getString("SrcNo_"), TBStatusEnum.未生效);
            }
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 记录操作日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的应收对账单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 取得客户收款前未回收余额
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空！")
    public DataSet getUnCollectAmount(IHandle handle, DataRow headIn) {
        // Builds a one-row summary of the customer's receivable position. The row holds the
        // earliest overdue due date, this month's balance, the balance minus amounts not yet due,
        // and year-to-date sales.
        String cusCode = headIn.getString("CusCode_");
        MysqlQuery query = new MysqlQuery(handle);
        // EndAmount_ comes from this month's AR row in ARAPamount. Its year-month is the current
        // value, not one taken from the request.
        query.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'",
                "ARAPamount", handle.getCorpNo(), safeSql(cusCode), new Datetime().getYearMonth());
        query.open();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // Earliest due date among confirmed statements that are already overdue and still have a
        // line in 待冲账. This query's row is the one returned.
        cdsTmp.add("select min(DueDate_) as DueDate_ from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).lt("h.DueDate_", new FastDate());
        where.eq("h.Status_", TBStatusEnum.已生效).eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
        where.build();
        cdsTmp.open();

        // 取得未到期收款
        MysqlQuery ds = new MysqlQuery(handle);
        // Sum of unsettled remainders (Amount_ − BillAmount_) on 待冲账 lines of confirmed statements
        // that are not yet due.
        ds.add("select sum(b.Amount_-b.BillAmount_) as Amount from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere sqlWhere = ds.addWhere();
        sqlWhere.eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).gte("h.DueDate_", new FastDate());
        sqlWhere.eq("h.Status_", TBStatusEnum.已生效).eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账).build();
        ds.open();

        // With no balance row, both figures are 0. Otherwise, for example, EndAmount_ 1000 and a
        // not-yet-due remainder of 300 give TAmount 700.
        cdsTmp.setValue("TAmount", query.eof() ? 0 : query.getDouble("EndAmount_") - ds.getDouble("Amount"));
        cdsTmp.setValue("ARAmount_", query.eof() ? 0 : query.getDouble("EndAmount_"));

        // 取得今年销售额
        String beginYearMonth = new Datetime().getYear() + "01";
        // Year-to-date sales add AddAmount_ − BackAmount_ from January of the current year through
        // the current month, compared as yyyyMM strings.
        String endYearMonth = new Datetime().getYearMonth();
        MysqlQuery dsTmp = new MysqlQuery(handle);
        dsTmp.add("select sum(AddAmount_-BackAmount_) as Amount from %s", "ARAPamount");
        dsTmp.add("where CorpNo_='%s' and ObjCode_='%s' and YM_ between '%s' and '%s'", handle.getCorpNo(),
                safeSql(cusCode), beginYearMonth, endYearMonth);
        dsTmp.open();
        cdsTmp.setValue("SalesAmount_", dsTmp.getDouble("Amount"));
        return cdsTmp.setState(1).disableStorage();
    }

    // 取得客户应收对账明细
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet getCRYMDetail(IHandle handle, DataRow headIn) {
        // Lists confirmed line details for a customer and date range, with the unsettled
        // remainder. Lines of statements whose type is an initial type are removed.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.AddAmount_,b.ReduceAmount_,b.Amount_,b.TaxAmount_,b.Subject_,");
        query.add("b.SrcTB_,b.ARStatus_,b.BillAmount_,b.Amount_-b.BillAmount_ as RemainAmount,h.CrBillType_");
        query.add("from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        // The where clause is bound to headIn, so eq("b.ARStatus_") and eq("h.Currency") without
        // values take their values from the request.
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        where.eq("h.CusCode_", headIn.getString("CusCode_")).eq("b.ARStatus_").eq("h.Currency").eq("b.Final_", 1);
        where.build();

        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        DataSet typeData = SvrCrBillType.getInitCrType(handle);
        while (query.fetch()) {
            query.setValue("TBName_", TBType.of(query.getString("SrcTB_")).title());
            if (TBType.NULL.title().equals(query.getString("TBName_"))) {
                query.setValue("TBName_", Lang.as("手工录入"));
            }
            // Rows whose CrBillType_ appears in SvrCrBillType.getInitCrType are deleted from the
            // result while it is being walked.
            if (typeData.locate("type_code_", query.getString("CrBillType_"))) {
                query.delete();
            }
        }
        return query.setState(1);
    }

    // 取得已对账的销货、销退单明细
    @DataValidates({@DataValidate(value = "CusCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")})
    public DataSet getBCDetail(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataQueryException {
        // 已对账的销货单
        MysqlQuery dsBC = new MysqlQuery(handle);
        // Collects sales (TranB1H) and returns (TranB2H of type BE) already reconciled for the
        // customer, with the reconciled line amount as CRAmount. It then adds TC detail when
        // enabled and plugin rows, sorted by TBDate_.
        dsBC.add("select h.TBNo_,h.TBDate_,h.SalesCode_,h.WHCode_,h.Amount_,h.Tax_,h.Remark_,h.BillNo_,");
        dsBC.add("b.Amount_ as CRAmount");
        dsBC.add("from %s h", "TranB1H");
        // The join needs the source bill's BillNo_ to equal the statement number, so only bills
        // still linked to the statement that holds the line are returned.
        dsBC.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_",
                "crbillb");
        SqlWhere where = dsBC.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.CusCode_", headIn.getString("CusCode_"));
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        // When IsShowDiff has any value, only rows whose source amount differs from the reconciled
        // amount are kept.
        if (headIn.hasValue("IsShowDiff")) {
            dsBC.add("and h.Amount_<>b.Amount_");
        }
        dsBC.openReadonly();
        dsBC.first();
        while (dsBC.fetch()) {
            dsBC.setValue("SalesName_", userList.getName(dsBC.getString("SalesCode_")));
        }
        // 数据汇总
        DataSet data = new DataSet();
        data.appendDataSet(dsBC);
        // 已对账的销退单
        MysqlQuery dsBE = new MysqlQuery(handle);
        dsBE.add("select h.TBNo_,h.TBDate_,h.SalesCode_,h.WHCode_,h.Amount_,h.Tax_,h.Remark_,h.BillNo_,");
        dsBE.add("b.Amount_ as CRAmount");
        dsBE.add("from %s h", "TranB2H");
        dsBE.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_",
                "crbillb");
        SqlWhere whereBE = dsBE.addWhere();
        whereBE.eq("h.CorpNo_", handle.getCorpNo());
        whereBE.eq("h.CusCode_", headIn.getString("CusCode_")).eq("h.TB_", TBType.BE.name());
        whereBE.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        whereBE.eq("h.Final_", 1);
        if (HideHistory.isHideHistoryData(handle, day)) {
            whereBE.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        whereBE.build();
        if (headIn.hasValue("IsShowDiff")) {
            dsBE.add("and h.Amount_<>b.Amount_");
        }
        dsBE.openReadonly();
        dsBE.first();
        while (dsBE.fetch()) {
            dsBE.setValue("SalesName_", userList.getName(dsBE.getString("SalesCode_")));
        }
        data.appendDataSet(dsBE);

        // 运单
        if (serverConfig.isFplOriginal()) {
            data.appendDataSet(getTCDetail(handle, headIn));
        }

        // 插件追加数据
        List<Plugin_SvrTranCRBill_getBCDetail> pluginsList = PluginFactory.getPlugins(handle, Plugin_SvrTranCRBill_getBCDetail.class);
        for (Plugin_SvrTranCRBill_getBCDetail item : pluginsList) {
            data.appendDataSet(item.getDataSet(handle, headIn));
        }
        return data.setSort("TBDate_").setState(1);
    }

    /**
     * Calls the local arrange-car service with the same headIn and turns a failed call into
     * DataQueryException, so getBCDetail stops instead of adding partial data.
     */
    private DataSet getTCDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        ServiceSign svr = FplServices.SvrCRArrangeCar.getTCDetailAR.callLocal(
                handle, headIn);
        if (svr.isFail())
            throw new DataQueryException(svr.message());
        return svr.dataOut();
    }

    // 取得客户已生效的出货单明细（不含退货）
    @DataValidates({@DataValidate(value = "CusCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")})
    public DataSet getAGDetail(IHandle handle, DataRow headIn) {
        // Returns confirmed TranB2H bills other than BE for the customer and period. RecName falls
        // back to the raw RecCode_ when the customer cache has no entry.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,RecCode_,SalesCode_,Amount_,Tax_,Remark_,BillNo_ ");
        query.add("from %s", "TranB2H");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("CusCode_", headIn.getString("CusCode_"));
        where.neq("TB_", TBType.BE.name());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();

        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);

        query.first();
        while (query.fetch()) {
            cusCache.get(query.getString("RecCode_")).ifPresentOrElse(
                    item -> query.setValue("RecName", item.getShortName_()),
                    () -> query.setValue("RecName", query.getString("RecCode_")));
            query.setValue("SalesName_", userList.getName(query.getString("SalesCode_")));
        }
        DataSet data = new DataSet();
        data.appendDataSet(query);
        return data.setState(1);
    }

    // 取得部门 RA、RB 单据明细
    @DataValidates({@DataValidate(value = "DeptCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")})
    public DataSet getRADetail(IHandle handle, DataRow headIn) {
        // Returns confirmed RA or RB bills from APDeptH for one department and period, grouped as
        // (TB_ = RA or TB_ = RB) together with the other conditions.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,SalesCode_,OriAmount_,Remark_,BillNo_ ");
        query.add("from %s", "APDeptH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("DeptCode_", headIn.getString("DeptCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.AND().eq("TB_", TBType.RA.name()).or().eq("TB_", TBType.RB.name());
        where.eq("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("SalesName_", userList.getName(query.getString("SalesCode_")));
        }
        return query.setState(1);
    }

    // 取得客户回收款明细
    @DataValidates({@DataValidate(value = "ObjCode_", message = "客户代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")})
    public DataSet getARDetail(IHandle handle, DataRow headIn) {
        // Combines three kinds of customer receipt into one list sorted by TBDate_. These are
        // confirmed offset receipts from ARCashH, cash or bank amounts taken with sales, and the
        // same on TranB2H bills.
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,Amount_,Offset_,Remark_,BillNo_ ");
        query.add("from %s", "ARCashH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("ObjCode_", headIn.getString("ObjCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        where.eq("Offset_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        dataOut.appendDataSet(query);

        // 随单应收
        MysqlQuery dsBC = new MysqlQuery(handle);
        // Receipts taken with a sale are added only when BillNo_ is set and contains the customer
        // code as a substring.
        dsBC.add("select TBNo_,TBDate_,(CashAmount_+BankAmount_) as Amount_,'历史随单收款' as Remark_,BillNo_");
        dsBC.add("from %s", "TranB1H");
        dsBC.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(),
                headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (HideHistory.isHideHistoryData(handle, day))
            dsBC.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        dsBC.add("and CusCode_='%s' and Final_=1", safeSql(headIn.getString("ObjCode_")));
        dsBC.add("and (CashAmount_<>0 or BankAmount_<>0)");
        dsBC.openReadonly();
        while (dsBC.fetch()) {
            if (!Utils.isEmpty(dsBC.getString("BillNo_"))
                    && dsBC.getString("BillNo_").contains(headIn.getString("ObjCode_"))) {
                dataOut.append().copyRecord(dsBC.current());
            }
        }
        // 随单退货
        MysqlQuery dsBE = new MysqlQuery(handle);
        dsBE.add("select TBNo_,TBDate_,'历史随单收款' as Remark_,BillNo_,");
        // BE rows keep their cash and bank total as is, and every other TB_ is negated. Matching
        // rows are again kept only when BillNo_ contains the customer code.
        dsBE.add("(case when TB_='BE' then CashAmount_+BankAmount_ else (CashAmount_+BankAmount_)*-1 end) as Amount_");
        dsBE.add("from %s", "TranB2H");
        dsBE.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(),
                headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (HideHistory.isHideHistoryData(handle, day))
            dsBE.add("and TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        dsBE.add("and CusCode_='%s' and Final_=1", safeSql(headIn.getString("ObjCode_")));
        dsBE.add("and (CashAmount_<>0 or BankAmount_<>0)");
        dsBE.openReadonly();
        while (dsBE.fetch()) {
            if (!Utils.isEmpty(dsBE.getString("BillNo_"))
                    && dsBE.getString("BillNo_").contains(headIn.getString("ObjCode_"))) {
                dataOut.append().copyRecord(dsBE.current());
            }
        }
        dataOut.setSort("TBDate_");
        return dataOut.setState(1);
    }

    // 导入业务单据生成对账单
    public DataSet importExcel(IHandle handle, DataSet dataIn) throws InterruptedException, DataException {
        // Imports one spreadsheet row as a statement line inside a transaction. The row's source
        // number must not already be on a statement that is not voided. Without a TBNo_ in the
        // head, a new statement is created first.
        DataSet dataOut = new DataSet();
        DataRow headIn = dataIn.head();
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            // 判斷是否已经被生成对账单
            String srcNo = dataIn.getString("SrcNo_");
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select b.TBNo_,b.It_ from %s h", "crbillh");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
            query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.SrcNo_", srcNo)
                    .neq("h.Status_", TBStatusEnum.已作废).build();
            query.openReadonly();
            if (!query.eof()) {
                throw new DataValidateException(String.format(Lang.as("业务单据 %s 已抛转至对账单 %s-%s"), srcNo,
                        query.getString("TBNo_"), query.getString("It_")));
            }

            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            String cusCode = headIn.getString("CusCode_");
            // The head's TBNo_ decides between adding to an existing statement and creating one
            // with append, whose new number is used for the rest of the import.
            DataCell tbNo = headIn.bind("TBNo_");
            String billNo = tbNo.getString();
            if (!tbNo.hasValue()) {
                // 新增单据
                billNo = this.append(handle, headIn).head().getString("TBNo_");
            }

            this.openTranDetail(handle, dsH, dsB, billNo);

            DataRow data = new DataRow();
            DataSet arS;
            // TC sources are searched through the arrange-car service using the source number as
            // search text. Other types use the billSource bean named by SrcTB_, up to the
            // statement date in its currency.
            switch (TBType.of(dataIn.getString("SrcTB_"))) {
                case TC:
                    arS = FplServices.SvrCRArrangeCar.searchCRSource.callLocal(handle, DataRow.of("TBNo_", billNo, "SearchText_", srcNo))
                            .elseThrow();
                    break;
                default:
                    // 整合到接口
                    BillSource obj = SpringBean.get("billSource" + dataIn.getString("SrcTB_"), BillSource.class);
                    arS = obj.arSource(handle, cusCode, null, dsH.getFastDate("TBDate_"),
                            dsH.getString("Currency_"), toBill);
            }
            if (!arS.locate("TBNo_", srcNo)) {
                throw new DataValidateException(String.format(Lang.as("找不到业务单据%s!"), srcNo));
            }
            // The source row supplies the line data. Subject_ and Remark_ from the spreadsheet
            // override it only when they are present.
            data.copyValues(arS.current());
            if (dataIn.current().hasValue("Subject_"))
                data.setValue("Subject_", dataIn.getString("Subject_"));
            if (dataIn.current().hasValue("Remark_"))
                data.setValue("Remark_", dataIn.getString("Remark_"));

            ArCRBillAppendBodyRecord appendBodyData = new ArCRBillAppendBodyRecord(data);
            // 表头信息
            dataOut.head().setValue("UID_", new SvrTranCRBill_appendBody().appendBody(handle, dsH, dsB, appendBodyData));
            // 是否直接确认单据
            boolean isStatus = Lang.as("是").equals(headIn.getString("Status_"));
            // When the head's Status_ equals the localized word 是 and the statement has lines, it
            // is confirmed right away with isImport set.
            if (!dsB.eof() && isStatus) {
                // 自动确认单据
                ArCRBillUpdateStatus1 crData = new ArCRBillUpdateStatus1(
                        DataRow.of("TBNo_", billNo, "isImport", true));
                new SvrTranCRBill_updateStatus1().updateStatus1(handle, dsH, dsB, crData);
            }
            dataOut.head().setValue("TBNo_", billNo);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    /**
     * 随单生成应收对账单
     */
    @Description("随单生成应收对账单")
    public DataSet createCRBill(IHandle handle, DataRow headIn) throws DataException {
        // Delegates to ArCreateCRBill, which creates a statement together with a business bill.
        return (SpringBean.get(ArCreateCRBill.class)).createCRBill(handle, headIn);
    }

    /**
     * 作废应收对账单
     */
    @Description("作废应收对账单")
    @DataValidate(value = "SrcNo_", message = "业务单号不允许为空！")
    public DataSet cancelCRBill(IHandle handle, DataRow headIn) throws InterruptedException, DataException {
        // Delegates to ArCancelCRBill. The Variant receives the cancelled statement number, but
        // only the returned DataSet goes back to the caller.
        ArCancelCRBillRRecord data = new ArCancelCRBillRRecord(headIn);
        Variant tbNo = new Variant();
        return SpringBean.get(ArCancelCRBill.class).cancelCRBill(handle, data, tbNo);
    }

    /**
     * Delegates to ArSourceToPay with the request wrapped in ArSourceToPayRecord.
     */
    public DataSet sourceToPay(IHandle handle, DataRow headIn) throws DataException {
        ArSourceToPayRecord data = new ArSourceToPayRecord(headIn);
        return SpringBean.get(ArSourceToPay.class).sourceToPay(handle, data);
    }

    /**
     * Delegates to ArSourceToRefund with the raw request row.
     */
    public DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        return SpringBean.get(ArSourceToRefund.class).sourceToRefund(handle, headIn);
    }

    /**
     * Delegates to ArCancelHistorySource with the request wrapped in ArCancelHistorySourceRecord.
     */
    public DataSet cancelHistorySource(IHandle handle, DataRow headIn) throws DataException {
        ArCancelHistorySourceRecord data = new ArCancelHistorySourceRecord(headIn);
        return SpringBean.get(ArCancelHistorySource.class).cancelHistorySource(handle, data);
    }

    //开票
    public DataSet applyForInvoicing(IHandle handle, DataSet dataIn) throws CusNotFindException, TBNoNotFindException, TBNotSupportException, ServiceExecuteException, DataValidateException {
        // Raises invoices for a customer's selected statements in one transaction. TC lines are
        // merged into one "road transport" invoice line per statement. Statements with other
        // sources go to a second invoice built by selectDetailCR. The head's TBNo_ returns one or
        // both invoice numbers.
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String cusCode = dataIn.head().getString("CusCode_");
            if (Utils.isEmpty(cusCode)) {
                throw new DataValidateException(Lang.as("客户代码不允许为空！"));
            }
            List<String> tbNos = dataIn.records().stream()
                    .map(item -> item.getString("tbNo_")).collect(Collectors.toList());
            if (Utils.isEmpty(tbNos)) {
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            }

            // 存储每张对账单的 Tag1_、Tag2_、Tag3_
            Map<String, String[]> tagMap = new HashMap<>();
            // Tags are kept per statement for the TC invoice lines. Any statement that already has
            // an InvoiceNo_ aborts the whole request.
            MysqlQuery query2 = new MysqlQuery(handle);
            query2.add("select TBNo_,InvoiceNo_,Tag1_,Tag2_,Tag3_ from %s", "crbillh");
            SqlWhere where2 = query2.addWhere();
            where2.eq("CorpNo_", handle.getCorpNo());
            where2.in("TBNo_", tbNos);
            where2.build();
            query2.openReadonly();
            while (query2.fetch()) {
                String[] tags = new String[3];
                tags[0] = query2.getString("Tag1_");
                tags[1] = query2.getString("Tag2_");
                tags[2] = query2.getString("Tag3_");
                tagMap.put(query2.getString("TBNo_"), tags);

                if (!Utils.isEmpty(query2.getString("InvoiceNo_"))) {
                    throw new DataValidateException(String.format(Lang.as("对账单%s 已被开票，不允许重复开票！"), query2.getString("TBNo_")));
                }
            }

            MysqlQuery query3 = new MysqlQuery(handle);
            query3.add("select cr.SrcNo_,cr.SrcTB_,cr.TBNo_,tc.unload_pound_list_,tc.cargo_price_,");
            query3.add("tc.upload_pound_list_,tc.num_,tc.settlement_type_,tc.invoice_amount_,");
            query3.add("tc.main_unit_ from %s cr", "crbillb");
            query3.add("left join %s tc on cr.CorpNo_=tc.corp_no_ and cr.SrcNo_=tc.tb_no_", "p_arrange_car");
            SqlWhere where3 = query3.addWhere();
            where3.eq("cr.CorpNo_", handle.getCorpNo());
            where3.in("TBNo_", tbNos);
            where3.build();
            query3.openReadonly();

            DataRow headData = new DataRow();
            DataSet bodyData = new DataSet();
            //其他来源的对账单
            Set<String> set = new HashSet<>();
            Map<String, DataRow> rows = new HashMap<>();

            while (query3.fetch()) {
                // A statement with any non-TC line joins the set for the second invoice. A
                // statement mixing TC and other lines therefore contributes to both invoices.
                if (!("TC".equals(query3.getString("SrcTB_")))) {
                    set.add(query3.getString("TBNo_"));
                    continue;
                }

                // 在bodyData中创建一行，并将每笔数据添加到其中
                double num = 0, amount = query3.getDouble("invoice_amount_");
                String tbNo = query3.getString("TBNo_"), mainUnit = query3.getString("main_unit_");

                // The first TC line of a statement creates its invoice row. Later lines add their
                // invoice_amount_ and plugin quantity, rounded to 2 decimals. For example, 500.50
                // and 300.25 give 800.75.
                Optional<Plugin_SvrTranCRBill_Invoicing> getArrangeCarTC = PluginFactory.getPlugin(handle, Plugin_SvrTranCRBill_Invoicing.class);
                if (getArrangeCarTC.isPresent()) {
                    num = getArrangeCarTC.get().getSettlementNum(query3.current());
                }

                if (!rows.containsKey(tbNo)) {
                    String[] tagStrings = tagMap.get(query3.getString("TBNo_"));
                    bodyData.append();
                    bodyData.setValue("TBNo_", tbNo);
                    bodyData.setValue("It_", 0);
                    bodyData.setValue("Subject_", Lang.as("公路运输"));
                    bodyData.setValue("Amount_", amount);
                    bodyData.setValue("Remark_", "");
                    bodyData.setValue("Tag1_", tagStrings[0]);
                    bodyData.setValue("Tag2_", tagStrings[1]);
                    bodyData.setValue("Tag3_", tagStrings[2]);
                    bodyData.setValue("Num_", num);

                    // main_unit_ codes "0" to "4" map to localized unit names. Any other code
                    // leaves Unit_ unset.
                    if ("0".equals(mainUnit)) {
                        bodyData.setValue("Unit_", Lang.as("吨"));
                    } else if ("1".equals(mainUnit)) {
                        bodyData.setValue("Unit_", Lang.as("方"));
                    } else if ("2".equals(mainUnit)) {
                        bodyData.setValue("Unit_", Lang.as("件"));
                    } else if ("3".equals(mainUnit)) {
                        bodyData.setValue("Unit_", Lang.as("车"));
                    } else if ("4".equals(mainUnit)) {
                        bodyData.setValue("Unit_", Lang.as("台"));
                    }

                    bodyData.setValue("Spec_", Lang.as("公路运输"));
                    rows.put(tbNo, bodyData.current());
                } else {
                    DataRow data1 = rows.get(tbNo);
                    data1.setValue("Amount_", Utils.roundTo(amount + data1.getDouble("Amount_"), -2));
                    data1.setValue("Num_", Utils.roundTo(num + data1.getDouble("Num_"), -2));
                }
            }
            DataRow head = dataSet.head();
            if (!bodyData.eof()) {
                //单价= 金额/数量
                while (bodyData.fetch()) {
                    // The unit price is the merged amount divided by the merged quantity, to 2
                    // decimals. For example, 800.75 over 10 gives 80.08.
                    bodyData.setValue("OriUP_", Utils.roundTo(bodyData.getDouble("Amount_") / bodyData.getDouble("Num_"), -2));
                }

                // A new invoice header is created for the customer, and the merged rows are
                // imported into it as JSON through importDetailCR.
                headData.setValue("ObjCode_", cusCode);
                SvrTranCRInvoice crInvoice = Application.getBean(handle, SvrTranCRInvoice.class);
                DataSet data = crInvoice.append(handle, headData);
                String IVTBNo = data.head().getString("TBNo_");

                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", IVTBNo);
                headIn.setValue("SelectSource", bodyData.json());
                crInvoice.importDetailCR(handle, headIn);
                head.setValue("TBNo_", IVTBNo);
            }

            if (!Utils.isEmpty(set)) {
                // Non-TC statement numbers are joined with backticks for selectDetailCR. An
                // invoice is created only when that call returns rows, and its number is appended
                // to the head's TBNo_ after a comma.
                String srcNos = set.stream().collect(Collectors.joining("`"));
                SvrTranCRInvoice invoice = Application.getBean(SvrTranCRInvoice.class);
                DataSet invoiceData = invoice.selectDetailCR(handle, DataRow.of("ObjCode_", cusCode, "tbNos", srcNos));
                if (!invoiceData.eof()) {
                    String tbNo = invoice.append(handle, DataRow.of("ObjCode_", cusCode)).head().getString("TBNo_");
                    invoice.importDetailCR(handle, DataRow.of("TBNo_", tbNo, "SelectSource", invoiceData.json()));
                    head.setValue("TBNo_", head.hasValue("TBNo_") ? String.format("%s,%s", head.getString("TBNo_"), tbNo) : tbNo);
                }
            }
            tx.commit();
        }
        return dataSet.setState(1);
    }

    /**
     * Appends manual lines to an existing statement, then recomputes header totals from all its
     * lines. Each amount is treated as tax-inclusive.
     */
    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbNo");
        EntityOne<CRBillHEntity> head = EntityOne.open(handle, CRBillHEntity.class, tbNo);
        if (head.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }

        // 明细
        EntityMany<CRBillBEntity> body = EntityMany.open(handle, CRBillBEntity.class, tbNo);
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // 核算顾客税率
        double taxRate = 0;
        Optional<CusInfoEntity> cusOptional = cusBatch.get(head.get().getCusCode_());
        if (cusOptional.isPresent()) {
            taxRate = cusOptional.get().getTaxRate_();
            // As in importTB, a customer rate of 1 or more is read as a percentage. For example, 6
            // becomes 0.06.
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
        }

        // 追加明细
        List<CRBillBEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            CRBillBEntity item = new CRBillBEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            // New line numbers continue after the existing ones. For example, with 3 stored lines
            // the second new item gets It_ 5.
            item.setIt_(body.size() + items.size() + 1);
            item.setSubject_(dataIn.getString("Subject_"));
            double amount = dataIn.getDouble("Amount_");
            item.setAmount_(amount);
            // The sign of the amount decides the side. For example, −50 is stored as ReduceAmount_
            // 50 and +50 as AddAmount_ 50. The line starts unsettled, with BillAmount_ 0.
            if (amount < 0.0) {
                item.setReduceAmount_(Math.abs(amount));
                item.setAddAmount_(0.0);
            } else {
                item.setReduceAmount_(0.0);
                item.setAddAmount_(amount);
            }
            item.setBillAmount_(0.0);
            item.setARStatus_(CRBillBEntity.ARStatusEnum.待冲账);

            // The tax is taken out of the gross amount. For example, 106 at 0.06 gives TaxAmount_
            // 6.00 and NotAmount_ 100.00.
            item.setTaxAmount_(Utils.roundTo(item.getAmount_() / (1.0 + taxRate) * taxRate, -2));
            item.setNotAmount_(Utils.roundTo(item.getAmount_() - item.getTaxAmount_(), -2));

            items.add(item);
        }

        body.insert(items);

        // 汇总明细
        double notAmount = body.stream().mapToDouble(CRBillBEntity::getNotAmount_).sum();
        // The totals are summed over body after the insert, and the header is written through
        // head.update.
        double amount = body.stream().mapToDouble(CRBillBEntity::getAmount_).sum();
        double billAmount = body.stream().mapToDouble(CRBillBEntity::getBillAmount_).sum();

        // 调整总额
        head.update(item -> {
            item.setNotAmount_(notAmount);
            item.setAmount_(amount);
            item.setBillAmount_(billAmount);
        });

        return new DataSet().setOk();
    }

    // 客户账上的发生额
    public DataSet showAmountIncurred(IHandle handle, DataRow headIn) {
        // Lists confirmed statement lines with a non-zero increase or decrease for the customer
        // given in DeptCode_ and the period, then adds a final 合计 row. With no matches, the result
        // is just that total row at 0.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.SrcTB_,b.SrcNo_,b.Subject_,b.Amount_,b.AddAmount_,b.ReduceAmount_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.CusCode_", headIn.getString("DeptCode_"));
        where.eq("h.Status_", TBStatusEnum.已生效);
        // ObjType_ 为 0 取增加额，否则取减少额
        if (0 == headIn.getInt("ObjType_")) {
            where.neq("b.AddAmount_", 0);
        } else {
            where.neq("b.ReduceAmount_", 0);
        }
        where.build();
        query.openReadonly();

        DataSet dataSet = new DataSet();
        //合计计算返回的值
        double amountSum = 0;
        while (query.fetch()) {
            dataSet.append();
            dataSet.setValue("TBNo_", query.getString("TBNo_"));
            dataSet.setValue("It_", query.getString("It_"));
            dataSet.setValue("TBDate_", query.getFastDate("TBDate_"));
            dataSet.setValue("TBType_", TBType.of(query.getString("SrcTB_")).title());
            if (Lang.as("不知道的单别").equals(dataSet.getString("TBType_"))) {
                dataSet.setValue("TBType_", Lang.as("手工录入"));
            }
            dataSet.setValue("SrcNo_", query.getString("SrcNo_"));
            dataSet.setValue("Subject_", query.getString("Subject_"));
            // ObjType_ 为 0 取增加额，否则取减少额
            if (0 == headIn.getInt("ObjType_")) {
                dataSet.setValue("OriAmount_", query.getDouble("AddAmount_"));
            } else {
                dataSet.setValue("OriAmount_", query.getDouble("ReduceAmount_"));
            }
            // The running total is rounded to 2 decimals after each line, so the total row matches
            // the sum of the displayed amounts.
            amountSum = Utils.roundTo(amountSum + dataSet.getDouble("OriAmount_"), -2);
        }
        dataSet.append();
        dataSet.setValue("Subject_", Lang.as("合计"));
        dataSet.setValue("OriAmount_", amountSum);
        return dataSet.setOk();
    }

    // 寫入流程表头及明细
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // Writes the workflow header and body through WorkflowConfig, then returns the statement
        // to 未生效. This is refused when the statement is already 已生效.
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }

        WorkflowConfig.updateFlowH_B(handle, tbNo);

        // 对底层枱账的状态改为 未生效
        EntityOne<CRBillHEntity> entity = EntityOne.open(handle, CRBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        CRBillHEntity crbill = entity.get();
        if (crbill.getStatus_() == TBStatusEnum.已生效)
            throw new DataValidateException(
                    String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));

        crbill.setStatus_(TBStatusEnum.未生效);
        crbill.post();
        return new DataSet().setOk();
    }

    /**
     * Builds print data: the header with customer, creator and corp names, plus all lines. Lines
     * whose source is BC, BE, AI or AG are enriched with product details. A statement with no
     * lines raises TBNoNotFindException.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, DataValidateException {

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("对账单号为空！"), Utils.isEmpty(tbNo));

        DataSet data = new DataSet();

        EntityOne<CRBillHEntity> entityH = EntityOne.open(handle, CRBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        EntityMany<CRBillBEntity> entityB = EntityMany.open(handle, CRBillBEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        // Source numbers are grouped by source type, so each detail table is queried once with an
        // IN list. Lines without a source number are left out.
        Map<String, List<String>> srcNoMap = entityB
                .stream()
                .filter(f -> Utils.isNotEmpty(f.getSrcNo_()))
                .collect(Collectors.groupingBy(CRBillBEntity::getSrcTB_,
                        Collectors.mapping(CRBillBEntity::getSrcNo_, Collectors.toList())));

        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);

        CRBillHEntity entity = entityH.get();

        data.head().copyValues(entityH.current());
        data.head().setValue("CusShortName_", cus.getOrDefault(CusInfoEntity::getShortName_, entity.getCusCode_()));
        data.head().setValue("CusName_", cus.getOrDefault(CusInfoEntity::getName_, entity.getCusCode_()));
        data.head().setValue("AppName_", userList.getName(entity.getAppUser_()));
        data.head().setValue("CorpName_", ourInfoList.getName(handle.getCorpNo()));
        data.head().setValue("CorpShortName_", ourInfoList.getShortName(handle.getCorpNo()));
        data.appendDataSet(entityB.dataSet());
        for (Map.Entry<String, List<String>> item : srcNoMap.entrySet()) {
            String tb = item.getKey();
            List<String> srcNos = item.getValue();

            switch (TBType.of(tb)) {
                case BC: {
                    getReportDataB1B(handle, srcNos, data);
                    break;
                }
                case BE, AI, AG: {
                    getReportDataB2B(handle, srcNos, data);
                    break;
                }
                default:
                    break;
            }
        }

        return data.setOk();
    }

    /**
     * In one transaction, creates a statement for the customer and imports the given selection
     * into it. The import is per line when EnableDetailCreateCRCP is on, otherwise per bill with
     * isAuto true, which skips the arrange-car plugins.
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet reconciliationCompleted(IHandle handle, DataRow headIn)
            throws CusNotFindException, DataException, WorkingException {
        String selectSource = headIn.getString("SelectSource");
        String tbNo;
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataSet = this.append(handle,
                    DataRow.of("CusCode_", headIn.getString("CusCode_")));

            tbNo = dataSet.head().getString("TBNo_");
            if (EnableDetailCreateCRCP.isOn(handle))
                importSrcTBDetail(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource));
            else
                importTB(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource, "isAuto", true));
            tx.commit();
        }

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Fills item details on report lines from TranB1B rows of the given source numbers. A report
     * line is updated only when both SrcNo_ and SrcIt_ match a source row.
     */
    private void getReportDataB1B(IHandle handle, List<String> srcNos, DataSet data) {
        if (Utils.isEmpty(srcNos))
            return;

        EntityMany<Tranb1bEntity> entity = EntityMany.open(handle, Tranb1bEntity.class, (Consumer<SqlWhere>) where -> {
            where.in("TBNo_", srcNos);
        });

        if (entity.isEmpty()) {
            return;
        }

        for (Tranb1bEntity item : entity) {
            String tbNo = item.getTBNo_();
            Integer it = item.getIt_();
            if (data.locate("SrcNo_;SrcIt_", tbNo, it)) {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Num_", item.getNum_());
                data.setValue("OriUP_", item.getOriUP_());
                data.setValue("Unit_", item.getUnit_());
                data.setValue("PartCode_", item.getPartCode_());
                // The type title comes from the first two characters of the source number, taken
                // with Utils.copy(tbNo, 1, 2).
                data.setValue("TBName_", TBType.of(Utils.copy(tbNo, 1, 2)).title());
                data.setValue("ManageNo_", item.getManageNo_());
            }
        }
    }

    /**
     * Same enrichment as getReportDataB1B, read from the Tranb2b detail rows used for BE, AI and
     * AG sources.
     */
    private void getReportDataB2B(IHandle handle, List<String> srcNos, DataSet data) {
        if (Utils.isEmpty(srcNos))
            return;

        EntityMany<Tranb2b> entity = EntityMany.open(handle, Tranb2b.class, (Consumer<SqlWhere>) where -> {
            where.in("TBNo_", srcNos);
        });

        if (entity.isEmpty()) {
            return;
        }

        for (Tranb2b item : entity) {
            String tbNo = item.getTBNo_();
            Integer it = item.getIt_();
            if (data.locate("SrcNo_;SrcIt_", tbNo, it)) {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Num_", item.getNum_());
                data.setValue("OriUP_", item.getOriUP_());
                data.setValue("Unit_", item.getUnit_());
                data.setValue("PartCode_", item.getPartCode_());
                data.setValue("TBName_", TBType.of(Utils.copy(tbNo, 1, 2)).title());
                data.setValue("ManageNo_", item.getManageNo_());
            }
        }
    }
}
