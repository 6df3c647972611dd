/*
 * Manages accounts-payable reconciliation bills: a head row in cpbillh and body lines in cpbillb,
 * each line usually pointing at a source document by SrcTB_ and SrcNo_, and optionally by source
 * line SrcIt_. Editing methods load head and body through openTranDetail, change them in memory,
 * post them, and then recompute the head totals from the body. Whenever a line is added or
 * removed, they write the bill number and a status back to its source through a BillSource bean
 * named "billSource" plus the source type. updateStatus changes status inside a transaction and,
 * only after commit, queues the sources for accounting and runs the dispatch-settlement plugins.
 * Several entry points hand their work to dedicated classes.
 */
package com.sytenix.ap.services;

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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ap.entity.CpbillTypeEntity;
import com.sytenix.ar.plugins.Plugin_SvrTranCRCPAPBill_UpdateStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.services.options.corp.EnableDetailCreateCRCP;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.entity.CPBillHEntity;
import site.diteng.common.ap.services.APSourceToRefundCP;
import site.diteng.common.ap.services.ApCancelCPBill;
import site.diteng.common.ap.services.ApCancelHistorySourceCP;
import site.diteng.common.ap.services.ApCreateCPBill;
import site.diteng.common.ap.services.ApSourceToPayCP;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.custom.plugin.Plugin_SvrTranCPBill_selectSourceToCP;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FplServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each lookup a fresh instance, so the injected caches below are the only
 * state the methods share; every query object is local to its method.
 */
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "王强", date = "2024-04-15")
public class SvrTranCPBill implements IService {
    /**
     * Turns user codes into display names in download, getPADetail and getReportData.
     */
    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Read in getABDetail; isFplOriginal decides whether dispatch-settlement (TC) detail is added
     * to the expense reconciliation view.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Supplies the company name and short name for the report head in getReportData.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Lists bill heads for the current corp, joined to supinfo for the supplier short name.
     * Filters come from headIn: an inclusive date range, exact bill and supplier codes, status,
     * invoice status, free text and a body-level manage number. Bills waiting for approval get
     * their audit trail added as CheckRecord.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        var ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,h.TBNo_,h.SupCode_,h.TBDate_,h.DueDate_,h.CreateType_,h.Amount_,h.Currency_,h.BillAmount_,");
        ds.add("h.ManageNo_,h.Remark_,c.ShortName_ as SupName_,h.Status_,h.PrintTimes_,h.InvoiceStatus_,h.InvoiceNo_");
        ds.add("from %s h", "cpbillh");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=C.Code_", "supinfo");
        // 添加查询条件
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TBNo_").eq("h.SupCode_");
        // A Status_ at or above 未生效's ordinal filters on that exact status. The string "-2" means
        // "everything except voided". Any other lower value adds no status condition, so all
        // statuses are returned.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("h.Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("h.Status_", TBStatusEnum.已作废);
            }
        }
        // 发票状态筛选
        if (headIn.hasValue("InvoiceStatus_")) {
            where.eq("h.InvoiceStatus_", headIn.getInt("InvoiceStatus_"));
        }
        // The three LIKE tests are joined by OR inside one AND group. For example, text 123
        // matches a bill whose number, remark or manage number contains 123.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or().like("h.Remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // This fragment is appended after where.build(), so it lands after the generated WHERE
        // clause and starts with "and". The doubled %% gives a literal % on each side, which makes
        // the LIKE a contains test. Both values go through escapeString because they are spliced
        // into the SQL text.
        if (headIn.hasValue("manage_no_")) {
            ds.add("and exists(select UID_ from %s b", "cpbillb");
            ds.add("where b.CorpNo_='%s' and b.TBNo_=h.TBNo_ and b.ManageNo_ like '%%%s%%')", escapeString(handle.getCorpNo()),
                    escapeString(headIn.getString("manage_no_")));
        }
        // The ORDER BY has to be added last, after every WHERE fragment.
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        // getHeadOutElseThrow makes the whole search fail if the audit-record call fails for any
        // bill in 已送签 status. Replacing <br> with &nbsp; keeps the record on one line for display.
        while (ds.fetch()) {
            //判断是否审批，拼接审批信息
            if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", ds.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // Storage is disabled because the CheckRecord values set in the loop are for display only
        // and must never be posted back.
        return ds.setState(1).disableStorage();
    }

    @DataValidate(
            value = "SupCode_",
            message = "供应商代码不允许为空"
    )
    public DataSet append(IHandle handle, DataRow headIn) throws SupNotFindException, DataException {
        // Creation is handed to SvrTranCPBill_append. importExcel and reconciliationCompleted also
        // call this, and read the new number from the returned head's TBNo_.
        return new SvrTranCPBill_append().append(handle, headIn);
    }

    // 计算出付款到期日日期
    public static String getDueDate(SupInfoEntity entity) {
        // A supplier with no payment term (PayDays_) or no fixed pay day (ApDay_) is treated as 0
        // for that value.
        int monthDay = entity.getPayDays_() != null ? entity.getPayDays_() : 0;    // 账期天数
        int apDay = entity.getApDay_() != null ? entity.getApDay_() : 0;   // 付款日
        // The base due date is today plus the payment-term days. For example, 30 days from the
        // 10th of a 31-day month gives the 9th of the next month.
        var arDate = new FastDate().inc(Datetime.DateType.Day, monthDay).toFastDate();
        String dueDate = arDate.getDate();
        // When ApDay_ is 0 there is no fixed pay day, and the result is simply arDate.getDate().
        if (apDay != 0) {
            // 如果当月超过了付款日，就应该设置到下个月的付款日期上
            if (arDate.get(Datetime.DateType.Day) > apDay) {
                // Single-digit pay days are zero-padded by hand, so pay day 5 gives "-05". No cap
                // is needed for them because every month has at least 28 days.
                if (apDay < 10) {
                    dueDate = arDate.inc(Datetime.DateType.Month, 1).format("yyyy-MM") + "-0" + apDay;
                } else {
                    // For two-digit pay days the day is capped at the month's length. For example,
                    // pay day 30 rolled into February gives February 28, or 29 in a leap year.
                    var nextMonth = arDate.inc(Datetime.DateType.Month, 1);
                    var nextLastDay = nextMonth.toMonthEof().get(Datetime.DateType.Day);
                    dueDate = nextMonth.format("yyyy-MM") + "-" + (apDay > nextLastDay ? nextLastDay : apDay);
                }
            } else {
                // The base day is on or before the pay day, so the due date stays in the base
                // date's own month.
                if (apDay < 10) {
                    dueDate = arDate.format("yyyy-MM") + "-0" + apDay;
                } else {
                    // The day is capped at the month's last day, e.g. ApDay_ 31 in a 30-day month
                    // gives day 30.
                    var lastDay = arDate.toMonthEof().get(Datetime.DateType.Day);
                    dueDate = arDate.format("yyyy-MM") + "-" + (apDay > lastDay ? lastDay : apDay);
                }
            }
        }
        // With a pay day set, the result is built as yyyy-MM-dd. Otherwise it is whatever
        // FastDate.getDate() produces.
        return dueDate;
    }

    @DataValidate(value = "TBNo_", message = "应付对账单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        // Returns the body lines with the full head copied into the body head. The head is
        // enriched with the bill type name, the enable_init_ flag, user names, the supplier short
        // name and a version label.
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);
        // The CpBillType_ code is resolved to a type entity, which provides the type name and the
        // enable_init_ flag shown to the client.
        var entityCpType = SvrCpBillType.getCpType(handle, dsH.getString("CpBillType_"));
        dsH.setValue("CpBillTypeName_", entityCpType.getType_name_());
        dsH.setValue("enable_init_", entityCpType.getEnable_init_());
        var sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        String updateUser = dsH.getString("UpdateUser_");
        dsH.setValue("UpdateName_", userList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        dsH.setValue("AppName_", userList.getName(appUser));
        // The supplier short name is taken from a batch cache of supplier entities keyed by the
        // head's SupCode_.
        dsH.setValue("SupName_", sup.getOrDefault(SupInfoEntity::getShortName_, dsH.getString("SupCode_")));
        // 版本号
        if (dsH.current().hasValue("ChangeVersion_") && dsH.getInt("ChangeVersion_") != 0) {
            dsH.setValue("Version_", "v" + dsH.getString("ChangeVersion_"));
        }
        dsB.head().copyValues(dsH.current());
        var pluginsList = PluginFactory.getPlugins(handle, Plugin_SvrTranCPBill_download.class);
        while (dsB.fetch()) {
            // A source type whose title comes back as the localized "unknown type" text is shown
            // as the manual-entry label instead.
            dsB.setValue("TBName_", TBType.of(dsB.getString("SrcTB_")).title());
            if (Lang.as("不知道的单别").equals(dsB.getString("TBName_"))) {
                dsB.setValue("TBName_", Lang.as("手工录入"));
            }
            // IncAmount_ is the margin of the line, rounded to 2 decimals. For example, Amount_
            // 120.456 and CostAmount_ 80 give 40.46.
            dsB.setValue("IncAmount_", Utils.roundTo((dsB.getDouble("Amount_") - dsB.getDouble("CostAmount_")), -2));
            // Each plugin writes the same unload_pound_list_ field, so with several plugins the
            // last one's value remains.
            for (var plugins : pluginsList) {
                dsB.setValue("unload_pound_list_", plugins.download_getUnloadPoundList(dsB.current()));
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    @DataValidate(value = "TBNo_", message = "结账单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        // Service-center account sets are refused before anything is loaded. The same guard
        // appears in importTB, importSrcTBDetail and updateStatus.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));
        var headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        // dataIn is the client's full list of lines to keep. Its head carries the new head values
        // and its rows carry It_, Remark_, Subject_ and the amounts used for the totals.
        openTranDetail(handle, dsH, dsB, tbNo);
        String cpBillType = headIn.getString("CpBillType_");
        // The requested bill type must exist. Its enable_init_ flag marks an opening-balance bill.
        var entityCpType = EntityOne.open(handle, CpbillTypeEntity.class, cpBillType)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("应付类型不存在！")));
        // For opening-balance types the bill date is forced to the first day of the accounting
        // start month from AccInitYearMonth. This overrides any TBDate_ the client sent, because
        // headIn is changed before it is read below.
        if (entityCpType.get().getEnable_init_()) {
            var YearMonth = Application.getBean(AccInitYearMonth.class).getValue(handle);
            var initDate = new Datetime(YearMonth).toMonthBof().toFastDate();
            headIn.setValue("TBDate_", initDate);
        }
        //判断是否生效，已经生效的单据不可以进行修改保存
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
        }
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("已作废的单据不可以进行修改保存！"));
        }
        dsH.edit();
        if (headIn.hasValue("TBDate_")) {
            dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        }
        if (headIn.hasValue("DueDate_")) {
            dsH.setValue("DueDate_", headIn.getFastDate("DueDate_"));
        }
        // ManageNo_ and Remark_ are set from the input on every call, even when the input does not
        // carry them.
        dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        dsH.setValue("Remark_", headIn.getString("Remark_"));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("CpBillType_", cpBillType);
        dsH.post();
        // First pass: remove every stored line whose It_ is not in dataIn, and release its source
        // document first. The cursor only advances on kept lines; after a delete, the loop goes on
        // from the current position.
        dsB.first();
        List<String> srcNos = new ArrayList<String>();
        while (!dsB.eof()) {
            if (dataIn.locate("It_", dsB.getInt("It_"))) {
                dsB.next();
                continue;
            } else {
                // Numbers of removed dispatch settlements (TC) are collected so the settlement
                // plugins can be called back after the loop.
                if (TBType.TC.name().equals(dsB.getString("SrcTB_"))) {
                    srcNos.add(dsB.getString("SrcNo_"));    //结账单号
                }
                //回写来源单据的对账单号
                if (!Utils.isEmpty(dsB.getString("SrcTB_"))) {
                    // The bean name is built from the source type. For example, SrcTB_ "AB"
                    // resolves the bean "billSourceAB". Lines with an empty SrcTB_ were entered by
                    // hand and have no source to release.
                    var obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
                    // A positive SrcIt_ means the line was imported per source detail line
                    // (importSrcTBDetail), so only that source line is released. Otherwise the
                    // whole source document is.
                    if (dsB.getInt("SrcIt_") > 0) {
                        obj.writeBillNoDetail(handle, tbNo, dsB.getString("SrcNo_"), dsB.getInt("SrcIt_"), TBStatusEnum.未生效);
                    } else {
                        obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.未生效);
                    }
                }
                dsB.delete();
            }
        }
        // Second pass: only Remark_ and Subject_ of kept lines are edited. The head totals are
        // summed from the client's rows, not from the stored lines. For example, rows with Amount_
        // 100 and 50 give a head Amount_ of 150.
        double amount = 0, ivAmount = 0, notAmount = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            // 只修改备注和摘要
            if (dsB.locate("It_", it)) {
                dsB.edit();
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
                // Subject_ is cut to 240 characters, the same limit importSrcTBDetail uses.
                if (dsB.getString("Subject_").length() > 240) {
                    dsB.setValue("Subject_", dsB.getString("Subject_").substring(0, 240));
                }
                dsB.post();
            }
            amount += dataIn.getDouble("Amount_");
            notAmount += dataIn.getDouble("NotAmount_");
            ivAmount += dataIn.getDouble("IVAmount_");
        }
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("IVAmount_", ivAmount);
        dsH.post();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }
        // This runs only when removed lines came from dispatch settlements. Plugins redo the
        // expense callback and payee credits with useQuota false, and in business-center mode the
        // center plugins update those arrange-car records.
        if (!Utils.isEmpty(srcNos)) {
            var plugins = PluginFactory.getPlugins(handle, Plugin_SvrArrangeCarCreateCP.class);
            for (var plugin : plugins) {
                plugin.callbackPayExpense(handle, srcNos);
                plugin.callbackPayeeCredits(handle, srcNos, false);
            }
            if (EnableBusiCenterMode.isOn(handle)) {
                var plugins_center = PluginFactory.getPlugins(handle, Plugin_SvrArrangeCarModifyChild_Center.class);
                for (var plugin : plugins_center) {
                    plugin.updateArrangeCar(handle, srcNos);
                }
            }
        }
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * 使用此种打开方式之后一定要在dataSet集的最后一个fetch后加上first,否则取It_和Amount_时取到的值是错误的,结果是:最后一个
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws DataValidateException {
        // Both queries are cleared and reopened for the current corp, so callers may pass reused
        // objects. A missing head raises an error with the bill number, while an empty body is
        // allowed.
        dsH.clear();
        dsH.add("select * from %s", "cpbillh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        dsB.clear();
        dsB.add("select * from %s", "cpbillb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }

    private static String escapeString(String value) {
        // Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal,
        // and turns null into an empty string. For example, O'Neil becomes O''Neil and a\b becomes
        // a\\b.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    //选择的应付对账单单号单号
    @DataValidates({
            @DataValidate(value = "TBDate_From", message = "起始时间不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！"),
            @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    })
    public DataSet selectSourceTB(IHandle handle, DataRow headIn) throws DataValidateException {
        // The supplier is taken from the existing bill head and written into headIn. The caller's
        // row is changed before selectSourceToCP uses it, and the date range and currency still
        // come from the caller.
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "cpbillh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        headIn.setValue("SupCode_", dsH.getString("SupCode_"));
        var data = selectSourceToCP(handle, headIn);
        return data.setState(1);
    }

    //选择来源的应付对账单
    @DataValidate(value = "TBDate_To", message = "截止时间不允许为空！")
    public DataSet selectSourceToCP(IHandle handle, DataRow headIn) {
        // Collects open payables for one supplier from every registered BillSource bean within the
        // dates, currency and target bill type. Each source's rows are then filtered and merged
        // into one sorted set.
        String supCode = headIn.getString("SupCode_");
        var fromDate = headIn.getFastDate("TBDate_From");
        var tbDate = headIn.getFastDate("TBDate_To");
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);

        var data = new DataSet();
        // Every Spring bean of type BillSource is asked, so a new source type takes part just by
        // being registered as such a bean.
        String[] billSources = SpringBean.context().getBeanNamesForType(BillSource.class);
        for (var source : billSources) {
            BillSource obj = Application.getBean(source, BillSource.class);
            var apSource = obj.apSource(handle, supCode, fromDate, tbDate, headIn.getString("Currency_"), toBill);
            // A null result means that source supplies nothing for this request and is skipped.
            if (apSource != null) {
                // When a selection plugin exists, it may replace each source's rows before the
                // text filters run.
                var plugins = PluginFactory.getPlugin(handle, Plugin_SvrTranCPBill_selectSourceToCP.class);
                if (plugins.isPresent()) {
                    apSource = plugins.get().filterDetail(handle, apSource);
                }
                // SearchText_ takes precedence: if both it and ManageNoB_ are given, ManageNoB_ is
                // ignored. The text is trimmed and matched as a substring of TBNo_, BankAccount or
                // Remark_. ManageNoB must match exactly.
                if (headIn.hasValue("SearchText_")) {
                    String searchText = headIn.getString("SearchText_").trim();
                    while (apSource.fetch()) {
                        if (apSource.getString("TBNo_").contains(searchText) ||
                                apSource.getString("BankAccount").contains(searchText) ||
                                apSource.getString("Remark_").contains(searchText)) {
                            data.append();
                            data.copyRecord(apSource.current());
                        }
                    }
                } else if (headIn.hasValue("ManageNoB_")) {
                    while (apSource.fetch()) {
                        if (apSource.getString("ManageNoB").equals(headIn.getString("ManageNoB_"))) {
                            data.append();
                            data.copyRecord(apSource.current());
                        }
                    }
                } else {
                    data.appendDataSet(apSource);
                }
            }
        }
        // The display fields are filled after merging, so rows from every source get the type
        // title and supplier short name.
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (data.fetch()) {
            data.setValue("TBName_", TBType.of(data.getString("TB_")).title());
            data.setValue("ShortName_", supBatch.getOrDefault(SupInfoEntity::getShortName_, data.getString("SupCode_")));
        }
        data.setSort("TBDate_ ", "TBNo_");
        return data.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "应付对账单号不允许为空！")
    public DataSet importTB(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        // Imports whole source documents as body lines, either the rows selected by the client or
        // every open payable for the bill's supplier.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);
        String supCode = dsH.getString("SupCode_");
        // 取得需要生成付款单的应付款
        //根据应付对账单类型查询来源的单据
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        // SelectSource is JSON from the client. If it is empty, all open payables are loaded with
        // no start date, up to the bill date, in the bill's currency.
        var data = new DataSet().setJson(headIn.getString("SelectSource"));
        if (data.eof()) {
            String[] billSources = SpringBean.context().getBeanNamesForType(BillSource.class);
            for (var source : billSources) {
                BillSource obj = Application.getBean(source, BillSource.class);
                var apSource = obj.apSource(handle, supCode, null, dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                if (apSource != null) {
                    data.appendDataSet(apSource);
                }
            }
        }
        data.first();
        while (data.fetch()) {
            // A source document already on the bill, matched by SrcNo_, is skipped, so repeated
            // imports add each document at most once.
            if (dsB.locate("SrcNo_", data.getString("TBNo_"))) {
                continue;
            }
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            // The line number is the record position after append. For example, a bill with 3
            // lines gives the new line It_ 4.
            dsB.setValue("It_", dsB.recNo());
            dsB.setValue("SrcTB_", data.getString("TB_"));
            dsB.setValue("SrcNo_", data.getString("TBNo_"));
            dsB.copyRecord(data.current(), "Subject_", "BankAccount_", "BankNo_", "BankName_");
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            //来源为AP且金额与账单金额一致时，设置状态为自动冲账
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_")
                    && TBType.AP.name().equals(data.getString("TB_"))) {
                dsB.setValue("APStatus_", CPBillBEntity.APStatusEnum.自动冲账);
            }
            dsB.setValue("TaxAmount_", data.getDouble("TaxAmount_"));
            // The amount without tax is the amount minus the source's tax. For example, 113 minus
            // 13 gives 100.
            dsB.setValue("NotAmount_", data.getDouble("Amount_") - data.getDouble("TaxAmount_"));
            dsB.setValue("OriginalAmount_", data.getDouble("Amount_"));
            // The remark is cut to at most 255 characters, counting from position 1.
            dsB.setValue("Remark_", Utils.copy(data.getString("Remark_"), 1, 255));
            dsB.post();
            // 回写对帐标识
            var obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
            obj.writeBillNo(handle, tbNo, dsB.getString("SrcNo_"), TBStatusEnum.已生效);
        }
        //合计金额
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("BillAmount_")).sum();
        double notAmount = dsB.records().stream().mapToDouble(row -> row.getDouble("NotAmount_")).sum();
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
     * 按来源单的明细逐笔导入分录，实现明细对账
     */
    @DataValidate(value = "TBNo_", message = "应收对账单号不允许为空！")
    public DataSet importSrcTBDetail(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // Works like importTB, but one body line per source detail line, with tax worked out from
        // the supplier's tax rate.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));
        var tbNo = headIn.getString("TBNo_");
        var dsH = new MysqlQuery(handle);
        var dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);
        String supCode = dsH.getString("SupCode_");   // 供应商代码
        var data = new DataSet().setJson(headIn.getString("SelectSource"));
        // 取得需要生成付款单的应付款
        DataValidateException.stopRun(Lang.as("您没有选择对账数据，请选择！"), data.eof());
        // The bean chosen by the first selected row's TB_ checks whether that row may be billed
        // before anything is written.
        DataRow current = data.current();
        BillSource bean = SpringBean.get("billSource" + current.getString("TB_"), BillSource.class);
        bean.verifyData(handle, current);   // 检查当前选择的数据能不能生成应付账单
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        double taxRate = 0;
        // A tax rate of 1 or more is read as a percentage. For example, 13 becomes 0.13, while
        // 0.13 is used as it is. An unknown supplier gives a rate of 0.
        Optional<SupInfoEntity> supOptional = supBatch.get(supCode);
        if (supOptional.isPresent()) { // 判断供应商是否存在
            taxRate = supOptional.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo((taxRate / 100), -4);
            }
        }
        while (data.fetch()) {
            // Duplicates are detected by source number plus source line, so other lines of an
            // already imported document can still be added.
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
            dsB.copyRecord(data.current(), "Subject_", "BankAccount_", "BankNo_", "BankName_");
            dsB.setValue("AddAmount_", data.getDouble("AddAmount_"));
            dsB.setValue("ReduceAmount_", data.getDouble("ReduceAmount_"));
            dsB.setValue("Amount_", data.getDouble("Amount_"));
            dsB.setValue("BillAmount_", data.getDouble("BillAmount_"));
            //判断如果来源金额等于账单金额 且来源类型为AP则判定为自动冲账
            if (data.getDouble("Amount_") == data.getDouble("BillAmount_")
                    && TBType.AP.name().equals(data.getString("TB_"))) {
                dsB.setValue("APStatus_", CPBillBEntity.APStatusEnum.自动冲账);
            }
            // The tax is taken out of a tax-inclusive amount. For example, 113 / 1.13 × 0.13 =
            // 13.00, which leaves NotAmount_ at 100.
            dsB.setValue("TaxAmount_", Utils.roundTo(data.getDouble("Amount_") /
                    (1 + taxRate) * taxRate, -2));
            dsB.setValue("NotAmount_", data.getDouble("Amount_") - dsB.getDouble("TaxAmount_"));
            dsB.setValue("OriginalAmount_", data.getDouble("Amount_"));
            // Lines from sources other than PA and PB get a generated subject from item name,
            // spec, unit, unit price and quantity, cut to 240 characters. PA and PB keep the
            // copied Subject_.
            if (!TBType.PA.name().equals(data.getString("TB_")) && !TBType.PB.name().equals(data.getString("TB_"))) {
                String subject = String.format(Lang.as("品名规格：%s%s，单位：%s，单价：%s，数量：%s"),
                        data.getString("Desc_"), data.getString("Spec_"), data.getString("Unit_"),
                        data.getString("OriUP_"), data.getString("Num_"));
                if (subject.length() > 240) {
                    subject = subject.substring(0, 240);
                }
                dsB.setValue("Subject_", subject);
            }
            dsB.setValue("Remark_", Utils.copy(data.getString("Remark_"), 1, 255));
            dsB.post();
            // 回写对帐标识
            var obj = SpringBean.get("billSource" + dsB.getString("SrcTB_"), BillSource.class);
            // Only the imported source line is marked with this bill number, not the whole
            // document.
            obj.writeBillNoDetail(handle, tbNo, dsB.getString("SrcNo_"), dsB.getInt("SrcIt_"), TBStatusEnum.已生效);
        }
        // The head totals are recomputed from every body line, as in importTB.
        double notAmount = dsB.records().stream().mapToDouble(r -> r.getDouble("NotAmount_")).sum();
        double amount = dsB.records().stream().mapToDouble(r -> r.getDouble("Amount_")).sum();
        double billAmount = dsB.records().stream().mapToDouble(r -> r.getDouble("BillAmount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("BillAmount_", billAmount);
        dsH.setValue("NotAmount_", notAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return new DataSet().setState(1);
    }

    //解析卸磅单信息
    public interface Plugin_SvrTranCPBill_download extends Plugin {
        /**
         * download calls this once per body line and stores the returned number in that line's
         * unload_pound_list_ field.
         */
        double download_getUnloadPoundList(DataRow dataRow);
    }

    //应付对账单与结账单的联动插件
    public interface Plugin_SvrArrangeCarCreateCP extends Plugin {
        //对账
        void reconciliation(IHandle handle, String tbNo, List<String> tcNos) throws DataException;

        //回写账簿
        void writeBackBook(IHandle handle, String tbNo) throws DataException;

        //结账单回调
        default void callbackPayExpense(IHandle handle, List<String> tbSource) {
        }

        //判断收款人是否有足额免税未使用
        default String checkPayeeCredits(IHandle handle, List<String> tbNo) throws DataException {
            // Returning null, the default, means there is nothing to report, so updateStatus sends
            // no message for this plugin.
            return null;
        }

        //记录收款人剩余额度
        default void callbackPayeeCredits(IHandle handle, List<String> tbNo, boolean useQuota) {
        }
    }

    public interface SvrArrangeCarToCP_Interface {
        /**
         * updateStatus calls every Spring bean of this type inside the status transaction, after a
         * non-workflow status change and before commit.
         */
        void execute(IHandle handle, String tbNo, TBStatusEnum status);
    }

    public interface Plugin_SrvTranCPBill_UpdateStatus1Check extends Plugin {
        /**
         * Receives the bill number and supplier code. The declared exceptions let an
         * implementation stop a confirmation by throwing.
         */
        void check(IHandle handle, String tbNo, String supCode) throws ServiceExecuteException, DataValidateException;
    }

    // Service主要作用于Master：审批单修改业务状态  Client：来源单据回写对帐状态
    @DataValidate(value = "TBNo_", message = "结账单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        // Switches a bill to draft, confirmed or voided. The change itself and its in-transaction
        // hooks run first. After commit, accounting, center and payee-credit follow-ups run on a
        // freshly reopened bill.
        String tbNo;
        // result starts true so a branch that returns false is the only way to skip the commit and
        // every follow-up step.
        boolean result = true;
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));
        tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        // If result is false the transaction closes without commit, so nothing written during the
        // status change is kept.
        try (var tx = new Transaction(handle)) {
            var cdsTranH = new MysqlQuery(handle);
            var cdsTranB = new MysqlQuery(handle);
            switch (status) {
                // Only the three statuses shown are accepted. Any other value, for example 已送签, is
                // rejected with its ordinal in the message.
                case 未生效 -> {
                    result = updateStatus0(handle, cdsTranH, cdsTranB, headIn);
                }
                case 已生效 -> result = new SvrTranCPBill_updateStatus1().updateStatus1(handle, cdsTranH, cdsTranB, headIn);
                case 已作废 -> result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                default -> throw new DataValidateException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status.ordinal()));
            }
            if (result) {
                // A WorkFlow_ flag skips the plugin after-hooks and the
                // SvrArrangeCarToCP_Interface beans, and later also skips every post-commit step.
                if (!headIn.getBoolean("WorkFlow_")) {
                    for (var plugin : PluginFactory.getPlugins(this, Plugin_SvrTranCRCPAPBill_UpdateStatus.class)) {
                        plugin.updateStatus_after(handle, TBType.CP, status, cdsTranB);
                    }
                    ApplicationContext context = SpringBean.context();
                    Collection<SvrArrangeCarToCP_Interface> cpInterfaces = context.getBeansOfType(SvrArrangeCarToCP_Interface.class).values();
                    for (SvrArrangeCarToCP_Interface cpInterface : cpInterfaces) {
                        cpInterface.execute(handle, tbNo, status);
                    }
                }
                tx.commit();
            }
        }
        // These steps run after commit on a reopened bill, so a failure here does not undo the
        // status change.
        if (result && !headIn.getBoolean("WorkFlow_")) {
            var cdsTranH = new MysqlQuery(handle);
            var cdsTranB = new MysqlQuery(handle);
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
            // 非期初对账单时，将来源单据推送到会计过账队列
            if (!headIn.getBoolean("isCpInit")) {
                // The switch expression has no default, so it must cover every TBStatusEnum
                // constant; any new status needs a case here.
                var state = switch (status) {
                    case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                    case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
                    case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
                };
                while (cdsTranB.fetch()) {
                    var type = TBType.of(cdsTranB.getString("SrcTB_"));
                    // A null bean means the source type has no accounting transfer for CP, and
                    // that line is skipped.
                    ITransferAcc bean = ITransferAcc.getBean(type, TBType.CP);
                    if (bean != null) {
                        bean.sendToAccQueue(handle, cdsTranB.getString("SrcNo_"), cdsTranH.getFastDate("TBDate_"), type, state);
                    }
                }
            }
            //与结账单反向对帐
            List<String> srcNos = cdsTranB.records().stream()
                    .filter(f -> TBType.TC.name().equals(f.getString("SrcTB_")))
                    .map(m -> m.getString("SrcNo_"))
                    .distinct().collect(Collectors.toList());
            // isAuto skips the center update. srcNos holds the distinct dispatch-settlement
            // numbers on the bill.
            if (!headIn.getBoolean("isAuto") && !Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(handle)) {
                var plugins_center = PluginFactory.getPlugins(handle, Plugin_SvrArrangeCarModifyChild_Center.class);
                for (var plugin : plugins_center) {
                    plugin.updateArrangeCar(handle, srcNos);
                }
            }
            // The payee tax-free credit check runs only on confirmation. Each plugin's non-empty
            // message is sent to the current user as a notice.
            if (status == TBStatusEnum.已生效) {
                // 判断收款人是否有足额免税
                var plugins = PluginFactory.getPlugins(handle, Plugin_SvrArrangeCarCreateCP.class);
                for (var plugin : plugins) {
                    String checkPayeeCredits = plugin.checkPayeeCredits(handle, srcNos);
                    // 报错信息不为空时，发送消息通知经办人
                    if (Utils.isNotEmpty(checkPayeeCredits)) {
                        new MVDefaultSender(handle.getUserCode(), Lang.as("收款人每月免税额度信息"), Lang.as("收款人每月免税额度信息") + "<br/>")
                                .append(checkPayeeCredits)
                                .send(handle);
                    }
                }
            }
        }
        var data = new DataSet();
        // WorkFlow_ is echoed back so the caller can tell which path ran.
        data.head().setValue("WorkFlow_", headIn.getBoolean("WorkFlow_"));
        return data.setOk();
    }

    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataRow headIn) throws DataException {
        // Draft handling goes to SvrTranCPBill_updateStatus0, with the boolean false and an empty
        // string as its last two arguments.
        return new SvrTranCPBill_updateStatus0().updateStatus0(handle, cdsTranH, cdsTranB, headIn, false, "");
    }

    // 应付对帐单作废
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Voiding requires the recycle right on acc.ap.manage.
        var ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有应付对账单作废权限，不允许作废！"), !ps.isRecycle());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // A voided bill cannot be voided again, and a bill with Final_ set must be reverted first.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // 回写对帐标识
        var pluginsList = PluginFactory.getPlugins(this, Plugin_SvrArrangeCarCreateCP.class);
        // Each linked source is released back to 未生效, by source line when SrcIt_ is positive and
        // by whole document otherwise. Manual lines with an empty SrcTB_ are skipped.
        while (cdsTranB.fetch()) {
            var srcNo = cdsTranB.getString("SrcNo_");
            var srcTB = cdsTranB.getString("SrcTB_");
            if (Utils.isEmpty(srcTB)) {
                continue;
            }
            var obj = SpringBean.get("billSource" + srcTB, BillSource.class);
            if (cdsTranB.getInt("SrcIt_") > 0) {
                obj.writeBillNoDetail(handle, tbNo, srcNo, cdsTranB.getInt("SrcIt_"), TBStatusEnum.未生效);
            } else {
                obj.writeBillNo(handle, tbNo, srcNo, TBStatusEnum.未生效);
            }
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // Collects the non-empty dispatch-settlement numbers on the bill for the payee-credit
        // callback below.
        List<String> tcList = cdsTranB.records().stream().filter(t -> TBType.TC.name().equals(t.getString("SrcTB_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                .map(t -> t.getString("SrcNo_")).toList();
        // Each settlement plugin rewrites its books for this bill and records payee credits with
        // useQuota false.
        for (var item : pluginsList) {
            //回写账簿
            item.writeBackBook(handle, cdsTranH.getString("TBNo_"));
            //记录收款人剩余额度
            item.callbackPayeeCredits(handle, tcList, false);
        }
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的应付对账单 %s"), handle.getSession().getUserName(),
                tbNo);
        // A readable record naming the user and the bill is appended to history at level Year1.
        HistoryLevel.Year1.append(handle, tempStr);
        // Always true; every failure above is raised as an exception instead.
        return true;
    }

    /**
     * 供采购付款选择应付款
     */
    @Description("获得应付账款金额")
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet getAccountsPayable(IHandle handle, DataRow headIn) {
        // 供应商代码
        final String supCode = headIn.getString("SupCode_");

        // Sums the overdue open payables of one supplier: confirmed bills with a due date before
        // today, counting only lines still waiting for offset (待冲账). The earliest due date is
        // returned as DueDate_. With no WHERE-matching rows, SQL still returns one row whose
        // aggregates are null.
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select min(DueDate_) as DueDate_,sum(b.Amount_) as TAmount_");
        cdsTmp.add("from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .eq("h.SupCode_", supCode)
                .lt("h.DueDate_", new FastDate());
        where.eq("h.Status_", TBStatusEnum.已生效)
                .eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        where.build();
        cdsTmp.openReadonly();
        return cdsTmp.setState(1).disableStorage();
    }

    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空")
    public DataSet getCPYMDetail(IHandle handle, DataRow headIn) {
        // Lists confirmed lines of confirmed bills for one supplier, with RemainAmount = Amount_ −
        // BillAmount_. For example, 500 billed 200 leaves 300. The eq calls that give only a field
        // name draw their value from the row passed to addWhere.
        var query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.AddAmount_,b.ReduceAmount_,b.Amount_,b.TaxAmount_,b.Subject_,");
        query.add("b.SrcTB_,b.APStatus_,b.BillAmount_,b.Amount_-b.BillAmount_ as RemainAmount,h.CpBillType_");
        query.add("from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.SupCode_", headIn.getString("SupCode_"))
                .eq("b.APStatus_")
                .eq("h.Currency")
                .eq("b.Final_", 1);
        where.eq("h.Final_", 1);
        where.build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        // Lines whose bill type is one of the opening-balance types are deleted from the result
        // inside the fetch loop.
        var typeData = SvrCpBillType.getInitCpType(handle);
        while (query.fetch()) {
            query.setValue("TBName_", TBType.of(query.getString("SrcTB_")).title());
            if (Lang.as("不知道的单别").equals(query.getString("TBName_"))) {
                query.setValue("TBName_", Lang.as("手工录入"));
            }
            if (typeData.locate("type_code_", query.getString("CpBillType_"))) {
                query.delete();
            }
        }
        return query.setState(1);
    }

    //费用对账详情
    @DataValidates({
            @DataValidate(value = "SupCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")
    })
    public DataSet getABDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // Builds the expense reconciliation view from several sources: AB expenses, AD
        // non-head-office expenses, AF payable adjustments, optional TC dispatch detail and AU
        // office supplies. Each is joined to the cpbillb line that references it through the
        // source's BillNo_, so CPAmount sits beside the source amount.
        var queryAB = new MysqlQuery(handle);
        queryAB.add("select h.TBNo_,h.Status_,h.TBDate_,h.SupCode_,h.BoxAmount_ as Amount_,h.CashAmount_,h.Tax_,");
        queryAB.add("h.SupBCNo_,h.Remark_,h.BillNo_,b.Amount_ as CPAmount");
        queryAB.add("from %s h", "TranA2H");
        queryAB.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_",
                "cpbillb");
        var where1 = queryAB.addWhere();
        where1.eq("h.CorpNo_", handle.getCorpNo());
        where1.eq("h.SupCode_", headIn.getString("SupCode_"));
        where1.eq("h.TB_", TBType.AB.name());
        where1.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where1.eq("h.Final_", 1);
        // HideHistory fills day with the number of days to keep. For example, 90 keeps only dates
        // from the last 90 days, on top of the requested range.
        var day = new Variant();
        //判断是否隐藏历史数据
        if (HideHistory.isHideHistoryData(handle, day)) {
            where1.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where1.build();
        //显示不一致的
        if (headIn.hasValue("IsShowDiff")) {
            queryAB.add("and h.BoxAmount_<>b.Amount_");
        }
        queryAB.openReadonly();

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        queryAB.first();
        while (queryAB.fetch()) {
            queryAB.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, queryAB.getString("SupCode_")));
        }
        var data = new DataSet();
        data.appendDataSet(queryAB);
        //非本部费用
        var queryAD = new MysqlQuery(handle);
        queryAD.add("select h.TBNo_,h.Status_,h.TBDate_,h.DeptCode_,h.TOriAmount_ as Amount_,h.Remark_,h.BillNo_,");
        queryAD.add("b.Amount_ as CPAmount");
        queryAD.add("from %s h", "TranC2H");
        queryAD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_",
                "cpbillb");
        var where21 = queryAD.addWhere();
        where21.eq("h.CorpNo_", handle.getCorpNo());
        // AD records are matched on DeptCode_ against the supplier code passed in.
        where21.eq("h.DeptCode_", headIn.getString("SupCode_"));
        where21.eq("h.TB_", TBType.AD.name());
        where21.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where21.eq("h.Final_", 1);
        //判断是否隐藏历史数据
        if (HideHistory.isHideHistoryData(handle, day)) {
            where21.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where21.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAD.add("and h.TOriAmount_<>b.Amount_");
        }
        queryAD.openReadonly();
        queryAD.first();
        while (queryAD.fetch()) {
            queryAD.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, queryAD.getString("SupCode_")));
        }
        data.appendDataSet(queryAD);
        //应付负债调整
        var queryAF = new MysqlQuery(handle);
        queryAF.add("select h.TBNo_,h.Status_,h.TBDate_,h.DeptCode_,h.TOriAmount_ as Amount_,h.Remark_,h.BillNo_,");
        queryAF.add("b.Amount_ as CPAmount");
        queryAF.add("from %s h", "ware_afh");
        queryAF.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_",
                "cpbillb");
        var where31 = queryAF.addWhere();
        where31.eq("h.CorpNo_", handle.getCorpNo());
        where31.eq("h.SupCode_", headIn.getString("SupCode_"));
        where31.eq("h.TB_", TBType.AF.name());
        where31.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where31.eq("h.Final_", 1);
        //判断是否隐藏历史数据
        if (HideHistory.isHideHistoryData(handle, day)) {
            where31.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        // AF rows must also have a non-empty, non-null BillNo_. The same rule is applied to AU
        // below.
        where31.neq("h.BillNo_", "");
        where31.isNull("h.BillNo_", false);
        where31.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAF.add("and h.TOriAmount_<>b.Amount_");
        }
        queryAF.openReadonly();
        queryAF.first();
        while (queryAF.fetch()) {
            queryAF.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, queryAF.getString("SupCode_")));
        }
        data.appendDataSet(queryAF);
        //全栈一体 调度单
        if (serverConfig.isFplOriginal()) {
            data.appendDataSet(getTCDetail(handle, headIn));
        }
        //办公用品
        var queryAU = new MysqlQuery(handle);
        queryAU.add("select h.TBNo_,h.Status_,h.TBDate_,h.DeptCode_,h.TOriAmount_ as Amount_,h.Remark_,h.BillNo_,");
        queryAU.add("b.Amount_ as CPAmount");
        queryAU.add("from %s h", "t_office_supply_h");
        queryAU.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.SrcNo_ and h.BillNo_=b.TBNo_",
                "cpbillb");
        var where41 = queryAU.addWhere();
        where41.eq("h.CorpNo_", handle.getCorpNo());
        where41.eq("h.SupCode_", headIn.getString("SupCode_"));
        where41.eq("h.TB_", TBType.AU.name());
        where41.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where41.eq("h.Final_", 1);
        //判断是否隐藏历史数据
        if (HideHistory.isHideHistoryData(handle, day)) {
            where41.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where41.neq("h.BillNo_", "");
        where41.isNull("h.BillNo_", false);
        where41.build();
        if (headIn.hasValue("IsShowDiff")) {
            queryAU.add("and h.TOriAmount_<>b.Amount_");
        }
        queryAU.openReadonly();
        queryAU.first();
        while (queryAU.fetch()) {
            queryAU.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, queryAU.getString("SupCode_")));
        }
        data.appendDataSet(queryAU);
        // All parts are merged first and then sorted by date as one list.
        return data.setSort("TBDate_").setState(1);
    }

    //费用对账详情—调度单
    private DataSet getTCDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // A failed remote call is turned into a DataQueryException carrying the service's message.
        // On success its output set is returned as it is.
        var svr = FplServices.SvrCPArrangeCar.getTCDetailAP.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new DataQueryException(svr.message());
        }
        return svr.dataOut();
    }

    //货款对账详情
    @DataValidates({
            @DataValidate(value = "SupCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")
    })
    public DataSet getBGDetail(IHandle handle, DataRow headIn) {
        // Lists confirmed goods documents (BG) of one supplier. There is no join to cpbillb, so
        // documents appear whether or not they are on a bill, and BillNo_ shows which bill.
        var query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,SupCode_,Amount_,Tax_,Remark_,BillNo_ ");
        query.add("from %s ", "TranA2H");
        var where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("SupCode_", headIn.getString("SupCode_"));
        where.eq("TB_", TBType.BG.name());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        var day = new Variant();
        //判断是否隐藏历史数据
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        query.first();
        while (query.fetch()) {
            query.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("SupCode_")));
        }
        var data = new DataSet();
        data.appendDataSet(query);
        return data.setState(1);
    }

    //应付增减对账详情
    @DataValidates({
            @DataValidate(value = "DeptCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")
    })
    public DataSet getPADetail(IHandle handle, DataRow headIn) {
        // Lists confirmed payable-increase (PA) and payable-decrease (PB) documents for one
        // department code within the range.
        var query = new MysqlQuery(handle);
        query.add("select TBNo_,TB_,TBDate_,DeptCode_,SalesCode_,OriAmount_,Remark_,BillNo_ ");
        query.add("from %s", "APDeptH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("DeptCode_", headIn.getString("DeptCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.AND().eq("TB_", TBType.PA.name()).or().eq("TB_", TBType.PB.name());
        where.eq("Final_", 1);
        var day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            // Decreases are shown as negatives. For example, OriAmount_ 50 on a PB becomes −50,
            // labelled as a decrease.
            if ("PB".equals(query.getString("TB_"))) {
                query.setValue("OriAmount_", query.getDouble("OriAmount_") * -1);
                query.setValue("TBName_", Lang.as("应付减少"));
            } else {
                query.setValue("TBName_", Lang.as("应付增加"));
            }
            query.setValue("SalesName_", userList.getName(query.getString("SalesCode_")));
        }
        return query.setState(1);
    }

    //杂项对账详情
    @DataValidates({
            @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空"),
            @DataValidate(value = "TBDate_From", message = "请选择查询的起始日期"),
            @DataValidate(value = "TBDate_To", message = "请选择查询的截止日期")
    })
    public DataSet getAPDetail(IHandle handle, DataRow headIn) {
        // Combines confirmed, offset miscellaneous payments from APCashH with historical cash paid
        // directly on goods documents.
        var dataOut = new DataSet();
        var query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,BankName_,OriAmount_,Offset_,UpdateDate_,Remark_,BillNo_ ");
        query.add("from %s", "APCashH");
        var where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("ObjCode_", headIn.getString("ObjCode_"));
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("Final_", 1);
        where.eq("Offset_", 1);
        var day = new Variant();
        if (HideHistory.isHideHistoryData(handle, day)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        where.build();
        query.openReadonly();
        dataOut.appendDataSet(query);
        //历史随单现金付款
        MysqlQuery dsAB = new MysqlQuery(handle);
        dsAB.add("select TBNo_,TBDate_,'现金' as BankName_,'历史随单付款' as Remark_,BillNo_,");
        // AB cash counts as positive and any other type as negative. For example, CashAmount_ 20
        // on a non-AB row becomes −20.
        dsAB.add("(case when TB_='AB' then CashAmount_ else -CashAmount_ end) as OriAmount_");
        dsAB.add("from %s", "TranA2H");
        var whereAB = dsAB.addWhere();
        whereAB.eq("CorpNo_", handle.getCorpNo());
        whereAB.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (HideHistory.isHideHistoryData(handle, day)) {
            whereAB.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        whereAB.eq("SupCode_", headIn.getString("ObjCode_"));
        whereAB.eq("Final_", 1);
        whereAB.neq("CashAmount_", 0);
        whereAB.build();
        dsAB.openReadonly();
        while (dsAB.fetch()) {
            // A historical cash row is kept only when its BillNo_ contains the ObjCode_ text; an
            // empty BillNo_ is skipped.
            if (Utils.isEmpty(dsAB.getString("BillNo_")) || !dsAB.getString("BillNo_").contains(headIn.getString("ObjCode_"))) {
                continue;
            }
            dataOut.append().copyRecord(dsAB.current());
        }
        return dataOut.setState(1);
    }

    //excel导入和获取返回TBNo
    public DataSet importExcel(IHandle handle, DataSet dataIn) throws InterruptedException, DataException {
        // Imports one source document, read from the current row of dataIn, into a bill inside one
        // transaction. It creates the bill when no TBNo_ is given and can confirm it at once.
        var dataOut = new DataSet();
        var headIn = dataIn.head();
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);

        try (var tx = new Transaction(handle)) {

            String srcNo = dataIn.getString("SrcNo_");
            var query = new MysqlQuery(handle);
            query.add("select b.TBNo_,b.It_ from %s h", "cpbillh");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
            // A source number already on any bill that is not voided stops the import, and the
            // message names that bill and line.
            query.addWhere()
                    .eq("h.CorpNo_", handle.getCorpNo())
                    .eq("b.SrcNo_", srcNo)
                    .neq("h.Status_", TBStatusEnum.已作废.ordinal())
                    .build();
            query.openReadonly();
            if (!query.eof()) {
                throw new DataValidateException(String.format(Lang.as("业务单据 %s 已抛转至对账单 %s-%s"), srcNo,
                        query.getString("TBNo_"), query.getString("It_")));
            }

            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            String supCode = headIn.getString("SupCode_");  // 供应商代码
            var tbNo = headIn.bind("TBNo_");
            String billNo = tbNo.getString();
            //未指定单号时新建对账单
            if (!tbNo.hasValue()) {
                billNo = append(handle, headIn).head().getString("TBNo_");
            }
            openTranDetail(handle, dsH, dsB, billNo);
            //如果是调度单来源
            var data = new DataSet();
            int uid = 0;
            // Dispatch settlements (TC) are added through the remote service, which returns the
            // new line's UID_. Every other type is looked up in its BillSource open-payable list
            // and added with SvrTranCPBill_appendBody.
            switch (TBType.of(dataIn.getString("SrcTB_"))) {
                case TC:
                    data.head().setValue("TBNo_", billNo);
                    data.append().setValue("tb_no_", srcNo);
                    uid = FplServices.SvrCPArrangeCar.importTB.callLocal(handle, data).getHeadOutElseThrow().getInt("UID_");
                    break;
                default:
                    var obj = SpringBean.get("billSource" + dataIn.getString("SrcTB_"), BillSource.class);
                    var dsAP = obj.apSource(handle, supCode, null, dsH.getFastDate("TBDate_"), dsH.getString("Currency_"), toBill);
                    // The source must be among the supplier's open payables up to the bill date,
                    // otherwise the import fails.
                    if (dsAP.locate("TBNo_", dataIn.getString("SrcNo_"))) {
                        data.append().copyRecord(dsAP.current());
                    } else {
                        throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), srcNo));
                    }
                    uid = new SvrTranCPBill_appendBody().appendBody(handle, dsH, dsB, data.current());
            }
            //是否生效
            boolean isStatus = Lang.as("是").equals(headIn.getString("Status_"));
            //判断是否自动生效
            if (!dataIn.eof() && isStatus) {
                new SvrTranCPBill_updateStatus1().updateStatus1(handle, dsH, dsB, DataRow.of("TBNo_", billNo, "isImport", true));
            }
            dataOut.head().setValue("TBNo_", billNo);
            dataOut.head().setValue("UID_", uid);
            // The commit comes last, so any failure above undoes both the bill creation and the
            // added line.
            tx.commit();
        }
        return dataOut.setState(1);
    }

    //结账生成对账单
    @Description("生成应付对账单")
    public DataSet createCPBill(IHandle handle, DataRow headIn) throws DataException {
        // Bill creation from a settlement is handed to ApCreateCPBill; the voiding, prepayment,
        // refund and history-removal entries below delegate the same way.
        return SpringBean.get(ApCreateCPBill.class).createCPBill(handle, headIn);
    }

    //根据结账单作废应付对账单
    @Description("作废应付对账单")
    @DataValidate(value = "SrcNo_", message = "业务单号不允许为空！")
    public DataSet cancelCPBill(IHandle handle, DataRow headIn) throws DataException {
        return SpringBean.get(ApCancelCPBill.class).cancelCPBill(handle, headIn);
    }

    //根据业务单生成预付款单
    public DataSet sourceToPay(IHandle handle, DataRow headIn) throws DataException {
        return SpringBean.get(ApSourceToPayCP.class).sourceToPay(handle, headIn);
    }

    //根据业务单生成冲账退款单
    public DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        return SpringBean.get(APSourceToRefundCP.class).sourceToRefund(handle, headIn);
    }

    //手工对帐-移除业务单单据对帐分录和对账的历史单据分录（退货分录）
    public DataSet cancelHistorySource(IHandle handle, DataRow headIn) throws DataException {
        return SpringBean.get(ApCancelHistorySourceCP.class).cancelHistorySource(handle, headIn);
    }

    //新增对账明细
    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException {
        // Appends manual lines, which have no source, to an existing bill and then refreshes the
        // head totals.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbNo");

        var head = EntityOne.open(handle, CPBillHEntity.class, tbNo);
        if (head.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }
        var body = EntityMany.open(handle, CPBillBEntity.class, tbNo);
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        double taxRate = 0.0;
        // The tax rate follows the same rule as importSrcTBDetail: 13 becomes 0.13, and an unknown
        // supplier gives 0.
        var supOptional = supBatch.get(head.get().getSupCode_());
        if (supOptional.isPresent()) {
            taxRate = supOptional.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo((taxRate / (double) 100), -4);
            }
        }
        List<CPBillBEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            var item = new CPBillBEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            // Line numbers continue after the stored lines. For example, with 5 stored lines the
            // third new item gets It_ 8.
            item.setIt_(body.size() + items.size() + 1);
            item.setSubject_(dataIn.getString("Subject_"));
            double amount = dataIn.getDouble("Amount_");
            item.setAmount_(amount);
            // The sign of the amount decides which side is filled. For example, −30 gives
            // ReduceAmount_ 30 and AddAmount_ 0, while 30 gives AddAmount_ 30.
            if (amount < 0) {
                item.setReduceAmount_(Math.abs(amount));
                item.setAddAmount_(0.0);
            } else {
                item.setReduceAmount_(0.0);
                item.setAddAmount_(amount);
            }
            // Manual lines start with nothing billed and are waiting for offset (待冲账).
            item.setBillAmount_(0.0);
            item.setAPStatus_(CPBillBEntity.APStatusEnum.待冲账);
            // Tax is taken out of the amount. For example, 113 at 0.13 gives tax 13.00 and 100.00
            // without tax.
            item.setTaxAmount_(Utils.roundTo(item.getAmount_() / (1 + taxRate) * taxRate, -2));
            item.setNotAmount_(Utils.roundTo(item.getAmount_() - item.getTaxAmount_(), -2));
            item.setOriginalAmount_(amount);
            items.add(item);
        }
        body.insert(items);
        // 合计金额
        final double notAmount = body.stream().mapToDouble(CPBillBEntity::getNotAmount_).sum();
        final double amount = body.stream().mapToDouble(CPBillBEntity::getAmount_).sum();
        final double billAmount = body.stream().mapToDouble(CPBillBEntity::getBillAmount_).sum();
        head.update(item -> {
            item.setNotAmount_(notAmount);
            item.setAmount_(amount);
            item.setBillAmount_(billAmount);
        });
        return new DataSet().setOk();
    }

    /**
     * Lists lines of confirmed bills for one supplier in the range. ObjType_ 0 selects increases
     * (AddAmount_) and any other value selects decreases (ReduceAmount_). A total row closes the
     * list.
     */
    public DataSet showAmountIncurred(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.SrcTB_,b.SrcNo_,b.Subject_,b.Amount_,b.AddAmount_,b.ReduceAmount_");
        query.add("from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.SupCode_", headIn.getString("SupCode_"));
        where.eq("h.Status_", TBStatusEnum.已生效);
        if (0 == headIn.getInt("ObjType_")) {
            where.neq("b.AddAmount_", 0);
        } else {
            where.neq("b.ReduceAmount_", 0);
        }
        where.build();
        query.openReadonly();
        var dataSet = new DataSet();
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
            if (0 == headIn.getInt("ObjType_")) {
                dataSet.setValue("OriAmount_", query.getDouble("AddAmount_"));
            } else {
                dataSet.setValue("OriAmount_", query.getDouble("ReduceAmount_"));
            }
            // The running total is rounded at each step. For example, 10.005 then 0.10 gives
            // 10.01, then 10.11.
            amountSum = Utils.roundTo(amountSum + dataSet.getDouble("OriAmount_"), -2);
        }
        // The total row carries only Subject_ and OriAmount_ and no bill fields.
        dataSet.append();
        dataSet.setValue("Subject_", Lang.as("合计"));
        dataSet.setValue("OriAmount_", amountSum);
        return dataSet.setOk();
    }

    //撤销送审，单据恢复为草稿
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, DataValidateException {
        //单号不能为空
        String tbNo = headIn.getString("TBNo_");
        // Moves a bill sent for approval back to draft. The workflow record is reset first, and
        // then the bill's own status is checked.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        var entity = EntityOne.open(handle, CPBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        var cpbill = entity.get();
        // A bill that was already confirmed cannot be reverted this way.
        if (cpbill.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException(
                    String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        cpbill.setStatus_(TBStatusEnum.未生效);
        cpbill.post();
        return new DataSet().setOk();
    }

    /**
     * Builds print data: the head values plus supplier, approver and company names, with every
     * body line appended. Lines from AB and BG sources get item details.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("对账单号为空！"), Utils.isEmpty(tbNo));
        var data = new DataSet();
        var entityH = EntityOne.open(handle, CPBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        var entityB = EntityMany.open(handle, CPBillBEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Source numbers are grouped by source type, skipping lines with no source number.
        Map<String, List<String>> srcNoMap = entityB.stream()
                .filter(f -> Utils.isNotEmpty(f.getSrcNo_()))
                .collect(Collectors.groupingBy(CPBillBEntity::getSrcTB_,
                        Collectors.mapping(CPBillBEntity::getSrcNo_, Collectors.toList())));

        data.head().copyValues(entityH.current());
        var sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        var entity = entityH.get();
        data.head().setValue("SupShortName_", sup.getOrDefault(SupInfoEntity::getShortName_, entity.getSupCode_()));
        data.head().setValue("SupName_", sup.getOrDefault(SupInfoEntity::getName_, entity.getSupCode_()));
        data.head().setValue("AppName_", userList.getName(entity.getAppUser_()));
        data.head().setValue("CorpName_", ourInfoList.getName(handle.getCorpNo()));
        data.head().setValue("CorpShortName_", ourInfoList.getShortName(handle.getCorpNo()));
        data.appendDataSet(entityB.dataSet());

        for (var item : srcNoMap.entrySet()) {
            var tb = item.getKey();
            var srcNos = item.getValue();

            // Only AB and BG sources get extra detail; every other type is left as it is.
            switch (TBType.of(tb)) {
                case AB:
                case BG:
                    getReportDataA2B(handle, srcNos, data);
                    break;
            }
        }

        return data.setOk();
    }

    /**
     * Creates a new bill for the supplier and imports the selected sources in one transaction. The
     * corp option EnableDetailCreateCRCP chooses per-line import (importSrcTBDetail) or
     * per-document import (importTB).
     */
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空")
    public DataSet reconciliationCompleted(IHandle handle, DataRow headIn) throws DataException, WorkingException, SupNotFindException, TBNoNotFindException {
        var selectSource = headIn.getString("SelectSource");
        String tbNo;
        try (var tx = new Transaction(handle)) {
            var dataSet = append(handle, DataRow.of("SupCode_", headIn.getString("SupCode_")));
            tbNo = dataSet.head().getString("TBNo_");
            if (EnableDetailCreateCRCP.isOn(handle)) {
                importSrcTBDetail(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource));
            } else {
                importTB(handle, DataRow.of("TBNo_", tbNo, "SelectSource", selectSource));
            }
            // The nested append and import calls run inside this transaction; if any of them
            // throws, the new bill is not committed.
            tx.commit();
        }
        var dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    private void getReportDataA2B(IHandle handle, List<String> srcNos, DataSet data) {
        // Fills item fields on the report rows from the Trana2b lines of the given source
        // documents.
        if (Utils.isEmpty(srcNos)) {
            return;
        }
        var entity = EntityMany.open(handle, Trana2b.class, where -> {
            where.in("TBNo_", srcNos);
        });
        if (entity.isEmpty()) {
            return;
        }
        for (var item : entity) {
            var tbNo = item.getTBNo_();
            var it = item.getIt_();
            // Matching needs both source number and source line, so only lines imported per source
            // line (SrcIt_ set) receive item details.
            if (data.locate("SrcNo_;SrcIt_", tbNo, it)) {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Num_", item.getNum_());
                data.setValue("OriUP_", item.getOriUP_());
                data.setValue("Unit_", item.getUnit_());
                data.setValue("PartCode_", item.getPartCode_());
                // The type title comes from the first two characters of the source number. For
                // example, a number starting with AB gets the AB title.
                data.setValue("TBName_", TBType.of(Utils.copy(tbNo, 1, 2)).title());
            }
        }
    }
}
