/*
 * Builds supplier payable statements by gathering purchase, return, payment, adjustment, stock-in
 * and freight documents for one supplier into the service's shared output dataset, then sorting
 * the rows and deriving running balances. get_SupTrade_Detail produces one row per document: an
 * opening-balance row, the document rows and a closing summary row. GetAPDetailedHistory produces
 * one row per document line, with a running balance, invoice status, not-yet-invoiced totals and
 * text columns formatted for Excel. batchExportAPDetailed runs GetAPDetailedHistory for each
 * supplier and merges the results. Every private collector reads its date window from
 * dataIn().head() and appends to this.dataOut(), so all collectors must run before the sort and
 * the balance passes.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.accounting.services.TAppInitAccInput;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.FplServices;

/**
 * Prototype-scoped Spring bean, so each lookup gets a new instance. Its output dataset fills up
 * over one call chain and is read back by the balance passes.
 */
@Component
@Scope("prototype")
@LastModified(name = "王小明",date = "2023-11-119")
public class TAppSupBook extends CustomService{

    /**
     * Read only in getTCDetail. When isFplOriginal() is false, no freight rows are added to either
     * statement.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Turns the AppUser_ and UpdateUser_ codes on document-level rows into the AppUserName and
     * UpdateUserName display columns.
     */
    @Autowired
    private UserList userList;

    // 供应商对账明细(单) 供应商对账明细超链接
    public boolean get_SupTrade_Detail() throws SupNotFindException, TBNotSupportException, ParseException, WorkingException, ServiceExecuteException, DataQueryException {
        // Defaults to today. If any rows exist it is replaced below by the latest document date,
        // so the summary row is dated at that date, and at today only when no rows were collected.
        Datetime maxDate = new FastDate();
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        // t1 to t6 add up the six amount columns over all rows to fill the summary row appended
        // after the balance loop.
        double t1 = 0,t2 = 0,t3 = 0,t4 = 0,t5 = 0,t6 = 0;

        // Declares the report columns before any collector runs, so they exist in the output even
        // when every source returns no rows. Amount4 to Amount6 are created later when first set.
        for (String code : Arrays.asList(
                "TBDate_", "TBNo_", "TB_", "Amount1", "Amount2", "Amount3",
                "AppUser_", "UpdateUser_", "Subject", "TBName", "AppUserName",
                "UpdateUserName", "PayType_", "SupCode_")) {
            dataOut.fields().add(code);
        }
        // 供应商代码判断
        String supCode = headIn.getString("SupCode_");
        // Only the empty string is rejected here. Any other code goes through to the collectors,
        // which simply find no documents for an unknown supplier.
        if ("".equals(supCode))
            throw new WorkingException(Lang.as("供应商代码不允许为空!"));
        //取得账套年月
        String initYM = AccInitYearMonth.getYearMonth(this);

        // Runs first so that the opening row, if any, is appended before the document rows.
        // getInitDetail adds no row when the supplier has no account code; the first sorted
        // document then becomes row 1.
        getInitDetail(supCode, initYM); // 获取期初数据
        // Each collector gets the account-set start month as its earliest date, so documents dated
        // before the books were opened are not read.
        GetTranA2H(supCode, new Datetime(initYM)); // 进货单/进货退回单
        GetAPDetail(supCode, new Datetime(initYM)); // 供应商付款单
        // Passing true selects one row per adjustment document from the header table, rather than
        // one row per line.
        GetAPDeptH(supCode, new Datetime(initYM), true); // 供应商调整单信息
        GetTranC2H(supCode, new Datetime(initYM)); // 完工入库单
        GetWareafH(supCode, new Datetime(initYM)); // 资产进库单
        GetAUH(supCode, new Datetime(initYM)); // 物品进库单
        // Adds rows only when freight integration is on; see getTCDetail.
        getTCDetail(supCode, new Datetime(initYM)); //运输费用

        // Sorting by date and then document number puts the opening row, dated at the start of its
        // month, at row 1 unless a document shares that date and sorts ahead of its label.
        dataOut.setSort(new String[]{"TBDate_", "TBNo_"});
        dataOut.first();
        if(!dataOut.eof()){
            maxDate = dataOut.getFastDate("TBDate_");
        }
        double priorAmount = 0.0;
        // Running balance. Row 1 keeps its own Amount3 as the starting balance. Each later row
        // gets prior + Amount1 - Amount2 - Amount4. Example: opening 1000, then a purchase with
        // Amount1 500 and Amount2 200 gives 1300, then a return with Amount4 100 gives 1200.
        while (dataOut.fetch()) {
            if (dataOut.recNo() > 1) {
                // With AdjAmountTag set, GetAPDeptH puts adjustments in Amount5 instead of
                // Amount1, so Amount5 has to be added back here. Otherwise adjustment amounts
                // would drop out of the balance.
                if (headIn.hasValue("AdjAmountTag")) {
                    dataOut.setValue("Amount3", priorAmount + dataOut.getDouble("Amount1")
                            - dataOut.getDouble("Amount2") - dataOut.getDouble("Amount4")
                            + dataOut.getDouble("Amount5"));
                } else {
                    dataOut.setValue("Amount3", priorAmount + dataOut.getDouble("Amount1")
                            - dataOut.getDouble("Amount2") - dataOut.getDouble("Amount4"));
                }
            }
            // The totals include row 1, so an opening row adds its Amount1 and Amount2, normally
            // zero, to the summary.
            t1 += dataOut.getDouble("Amount1");
            t2 += dataOut.getDouble("Amount2");
            t3 += dataOut.getDouble("Amount3");
            t4 += dataOut.getDouble("Amount4");
            t5 += dataOut.getDouble("Amount5");
            t6 += dataOut.getDouble("Amount6");
            // Tracks the latest date independently of the sort, because the summary row date is
            // taken from it.
            if (dataOut.getFastDate("TBDate_").compareTo(maxDate) > 0) {
                maxDate = dataOut.getFastDate("TBDate_");
            }
            priorAmount = dataOut.getDouble("Amount3");
        }
        // Summary row. TBNo_ carries the localized total label, the columns carry the totals, and
        // Amount3 carries the last running balance, which is the closing balance, not a sum.
        dataOut.append();
        dataOut.setValue("TBDate_", maxDate);
        dataOut.setValue("TBNo_", Lang.as("汇总"));
        dataOut.setValue("Amount1", t1);
        dataOut.setValue("Amount4", t4);
        dataOut.setValue("Amount2", t2);
        dataOut.setValue("Amount5", t5);
        dataOut.setValue("Amount3", priorAmount);
        dataOut.setValue("Amount6", t6);

        /*
         * ************************供应商对账明细(单)日期匹配与还原*****************# TBDate_From:期初日期 TBDate_To:
         * 截止日期 Amount1:本期发生 Amount2:本期付款 Amount3:本期余额 Amount4:本期应付减少
         * **********************************************************************
         */
        if (headIn.hasValue("TBDate_From")) {
            // When a start date is given, collectors have fetched from the first day of that
            // month. This pass removes rows dated before TBDate_From and carries their running
            // balance into the opening row. Example: From is the 15th, and a row on the 3rd has
            // balance 1200; that row is deleted and the opening row shows 1200, dated the 15th.
            dataOut.first();
            // Seeded with row 1's balance, so if no rows precede TBDate_From the opening balance
            // is unchanged.
            double amount3 = dataOut.getDouble("Amount3");
            t1 = 0;
            t2 = 0;
            t4 = 0;
            t5 = 0;
            while (dataOut.fetch()) {
                // Row 1 is treated as the opening row. It is neither deleted nor totalled.
                if (dataOut.recNo() > 1) {
                    if (dataOut.getFastDate("TBDate_").compareTo(headIn.getFastDate("TBDate_From")) < 0) {
                        amount3 = dataOut.getDouble("Amount3");
                        dataOut.delete();
                        continue;
                    }
                    // The last row is the summary row appended above. Leaving it out stops the new
                    // period totals from counting the old totals.
                    if (dataOut.recNo() != dataOut.size()) {
                        t1 += dataOut.getDouble("Amount1");
                        t2 += dataOut.getDouble("Amount2");
                        t4 += dataOut.getDouble("Amount4");
                        t5 += dataOut.getDouble("Amount5");
                    }
                }
            }
            // Writes the carried balance and the From date into row 1, and the recomputed period
            // totals into the summary row. The summary keeps its Amount3, the closing balance.
            dataOut.first();
            dataOut.setValue("Amount3", amount3);
            dataOut.setValue("TBDate_", headIn.getFastDate("TBDate_From"));
            dataOut.last();
            dataOut.setValue("Amount1", t1);
            dataOut.setValue("Amount2", t2);
            dataOut.setValue("Amount4", t4);
            dataOut.setValue("Amount5", t5);
        }
        return true;
    }

    // 获取物品采购发生数据 物品入库
    private void GetAUH(String supCode, Datetime ym) throws TBNotSupportException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // Date window shared by the collectors. If From is on or after the start month, rows run
        // from the first day of From's month to To. If From is before the start month and To on or
        // after it, rows run from the start month to To. If both are before it, no date range is
        // added. Without From, rows run from the start month to today.
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("SupCode_", supCode);
        f.byField("Final_", 1);
        Variant day = new Variant();
        // When the user option is on, day receives a number of days and rows older than today
        // minus that many days are excluded. For example, 90 keeps only the last 90 days.
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt())).toString()));
        }
        // Only documents that carry a BillNo_ take part in the statement.
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,BillNo_,");
        f.add("SupCode_,TOriAmount_ from %s", "t_office_supply_h");
        MysqlQuery cdsView = f.openReadonly();
        // 查询供应商名字
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsView.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "AppUser_", "UpdateUser_", "Remark_"});
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("TBName", Lang.as("物品入库单"));
            // Amount2 and Amount4 are zero because these documents carry no payment or return
            // part.
            dataOut.setValue("Amount1", cdsView.getDouble("TOriAmount_"));
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount3", cdsView.getDouble("TOriAmount_"));
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
        }
    }

    // 供应商对账明细(批量)
    public DataSet batchExportAPDetailed(IHandle handle, DataRow headIn) {
        ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, headIn);
        if (svr.isFail()) {
            return this.dataOut().setMessage(svr.message()).setError();
        }
        // No suppliers returns an empty successful result.
        if (svr.dataOut().eof()) {
            return this.dataOut().setOk();
        }
        while (svr.dataOut().fetch()) {
            String supCode = svr.dataOut().getString("Code_");
            String supName = svr.dataOut().getString("ShortName_");
            String objName = svr.dataOut().getString("ObjName_");
            DataRow supHeadIn = new DataRow();
            supHeadIn.setValue("SupCode_", supCode);
            supHeadIn.setValue("TBDate_From", headIn.getDatetime("YMFrom_").toMonthBof());
            supHeadIn.setValue("TBDate_To", headIn.getDatetime("YMTo_").toMonthEof());
            // Each supplier is run separately over the months YMFrom_ to YMTo_, first day to last.
            ServiceSign apSvr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, supHeadIn);
            // A failing supplier is skipped with no error, so the export can silently leave out
            // that supplier's rows.
            if (apSvr.isFail()) {
                continue;
            }
            // 填充excel
            apSvr.dataOut().forEach(item -> {
                dataOut().append().copyRecord(item);
                dataOut().setValue("ObjName_", objName);
                dataOut().setValue("SupCode_", supCode);
                dataOut().setValue("ShortName_", supName);
            });
        }
        return this.dataOut().setOk();
    }

    // 供应商对账明细(单) 供应商对账明细的详细
    public boolean GetAPDetailedHistory() throws TBNotSupportException, ParseException, WorkingException, DataQueryException {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode))
            throw new WorkingException(Lang.as("供应商代码不允许为空!"));
        // 取得账套年月
        String initYM = AccInitYearMonth.getYearMonth(this);
        // 进货单/进货退回单
        GetAPTranA2B(supCode, new Datetime(initYM));
        // 供应商付款单
        GetAPDetail2(supCode, new Datetime(initYM));
        // 供应商调整单信息
        GetAPDeptH(supCode, new Datetime(initYM), false);
        // 完工入库单
        GetAPTranC2B(supCode, new Datetime(initYM));
        // 资产进库单
        GetWareafB(supCode, new Datetime(initYM));
        // 运输费用
        getTCDetail(supCode, new Datetime(initYM));
        // 物品采购
        getAUDetail(supCode, new Datetime(initYM));

        // Sorted by date and document number before the early-return branch and the balance loop,
        // which both depend on row order.
        dataOut.setSort(new String[]{"TBDate_", "TBNo_"});
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        ReportOptions app = new ReportOptions(this);
        // Head values used as titles of the exported sheet. ExcelDate joins the From and To dates
        // with the localized word for "to".
        dataOut.head().setValue("ExcelSupName", supName + "(" + supCode + ")");
        dataOut.head().setValue("ExcelDate",
                dataIn().head().getFastDate("TBDate_From") + Lang.as("至") + dataIn().head().getFastDate("TBDate_To"));
        dataOut.head().setValue("ExcelCorpName", app.getCorpName() + Lang.as("供应商对账明细"));
        // Plugin flag that changes when the early print branch below is taken.
        boolean is224023 = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        // 导出打印明细时，只过滤起始日期之前的数据后直接返回
        if (headIn.getBoolean("isExportPrintTBDetail") && (!is224023 || headIn.getBoolean("customerPrint"))) {
            // The loop runs only when TBDate_From is present; without it every row is returned
            // unfiltered. This branch computes no balances, invoice columns or Excel text fields,
            // and sets SupName_ only on rows it visits.
            while (dataIn().head().hasValue("TBDate_From") && dataOut.fetch()) {
                dataOut.setValue("SupName_", supName);
                if (dataOut.getFastDate("TBDate_").compareTo(dataIn().head().getFastDate("TBDate_From")) < 0)
                    dataOut.delete();
            }
            return true;
        }
        // Document numbers of all collected rows, used to fetch matching invoice lines in one
        // query. When there are no rows the query is skipped; the loop below then has nothing to
        // match.
        List<String> srcList = dataOut.records().stream().map(item -> item.getString("TBNo_"))
                .collect(Collectors.toList());
        /* 查询已生效进项发票的开票金额 */
        MysqlQuery iv = new MysqlQuery(this);
        if (!Utils.isEmpty(srcList)) {
            SqlWhere where = iv.addWhere();
            // Sums effective purchase-invoice (VP) amounts per source document and source line. A
            // row with an empty SrcIt_ is an invoice against a whole document.
            iv.add("select b.SrcNo_,b.SrcIt_,sum(b.Amount_) as Amount_ from %s h", "t_invoice_h");
            iv.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_b");
            where.eq("h.CorpNo_", this.getCorpNo());
            where.in("b.SrcNo_", srcList);
            where.eq("TB_", TBType.VP.name()).eq("h.Status_", TBStatusEnum.已生效).build();
            iv.add("group by b.SrcNo_,b.SrcIt_");
            iv.open();
        }
        // Defaults give a balance window from the start month to now.
        Datetime dateFrom = new Datetime(initYM), dateTo = new Datetime();
        // 是否只查未对账
        boolean billStatus = headIn.hasValue("IsBill_")
                && headIn.getEnum("IsBill_", BillStatusEnum.class) == BillStatusEnum.未对账;
        // When only unreconciled rows are asked for, the window is ignored and the balance runs
        // from the start month. A From earlier than the start month is also ignored.
        if (headIn.hasValue("TBDate_From") && !billStatus) {
            if (headIn.getFastDate("TBDate_From").after(new Datetime(initYM))) {
                dateFrom = headIn.getFastDate("TBDate_From");
            }
            dateTo = headIn.getDatetime("TBDate_To");
        }
        // 期初查询
        DataRow in = DataRow.of("YMFrom_", dateFrom.getYearMonth(), "YMTo_", dateTo.getYearMonth());
        in.setValue("TB_", headIn.getString("TB_")).setValue("SupCode_", supCode);
        DataSet buff = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, in).dataOut();
        double initAmount = 0, noIVAmount = 0;
        if (!buff.eof()) {
            initAmount = buff.getDouble("InitAmount_");
        }
        /* 起始年月之前的累计未开票金额 */
        MysqlQuery dsIV = new MysqlQuery(this);
        SqlWhere where = dsIV.addWhere();
        // Not-yet-invoiced amount carried in: added plus adjusted minus returned minus invoiced,
        // summed over all months before dateFrom's month. ifnull counts a missing IVAmount_ as 0.
        dsIV.add("select sum(AddAmount_+AdjAmount_-BackAmount_-ifnull(IVAmount_,0)) as Amount_ from %s", "ARAPamount");
        where = dsIV.addWhere(headIn);
        where.eq("CorpNo_", this.getCorpNo())
                .lt("YM_", dateFrom.getYearMonth());
        where.eq("ObjCode_", supCode)
                .eq("TB_").eq("Currency_").build();
        dsIV.openReadonly();
        // Seeds the cumulative uninvoiced figure that each row adds to below.
        double historyIVAmount = dsIV.getDouble("Amount_");
        // 截止年月的累计未开票金额
        if (headIn.hasValue("printCPDetail")) {
            MysqlQuery dsIV1 = new MysqlQuery(this);
            SqlWhere where1 = dsIV.addWhere();
            dsIV1.add("select sum(AddAmount_+AdjAmount_-BackAmount_-ifnull(IVAmount_,0)) as Amount_ from %s", "ARAPamount");
            where1 = dsIV1.addWhere(headIn);
            where1.eq("CorpNo_", this.getCorpNo())
                    .lte("YM_", dateTo.getYearMonth());
            where1.eq("ObjCode_", supCode)
                    .eq("TB_").eq("Currency_").build();
            dsIV1.openReadonly();
            dataOut.head().setValue("totalNoIVAmount", dsIV1.getDouble("Amount_"));
        }

        dataOut.first();
        // True only when dateFrom is the first day of a month, because InitAmount_ is a
        // month-level balance. Example: From on the 1st starts at InitAmount_; From on the 15th
        // starts at 0 and gets no opening row.
        boolean isfirstDate = dateFrom.subtract(Datetime.DateType.Day, dateFrom.toMonthBof()) == 0;
        double lastAmount = isfirstDate ? initAmount : 0;
        while (dataOut.fetch()) {
            // 过滤除日期外的数据
            if (dataOut.getFastDate("TBDate_").compareTo(dateFrom) < 0) {
                dataOut.delete();
                continue;
            }
            dataOut.setValue("SupName_", supName);
            double oriAmount = dataOut.getDouble("OriAmount_");
            // EndAmount_ = previous balance + OriAmount_ - DaiAmount_. Example: balance 1000, a
            // line of 300 gives 1300; then a payment with DaiAmount_ 500 gives 800.
            dataOut.setValue("InitAmount_", lastAmount);
            dataOut.setValue("EndAmount_",
                    lastAmount + oriAmount - dataOut.getDouble("DaiAmount_"));

            // 计算累计应开票金额
            String ivStatus = Lang.as("未开票");
            // Payment rows need no invoice, and oriAmount is zeroed so they add nothing to the
            // uninvoiced totals.
            if (TBType.AP.name().equals(dataOut.getString("TB_"))) {
                // 付款单不需开票
                ivStatus = Lang.as("不需开票");
                oriAmount = 0;
            } else if (iv.locate("SrcNo_;SrcIt_",
                    dataOut.getString("TBNo_"), dataOut.getInt("It_"))) {
                dataOut.setValue("IVAmount_", iv.getDouble("Amount_"));
                // 减去待付款
                double amount = oriAmount - dataOut.getDouble("DaiAmount_");
                ivStatus = Math.abs(iv.getDouble("Amount_")) >= Math.abs(amount) ? Lang.as("已开票") : Lang.as("部分开票");
            } else if (iv.locate("SrcNo_", dataOut.getString("TBNo_")) //
                    && Utils.isEmpty(iv.getString("SrcIt_")) //
                    && Math.abs(iv.getDouble("Amount_")) >= Math
                            .abs(dataOut.getDouble("TOriAmount_"))) {
                // A whole-document invoice counts only when it covers the document total. The
                // line's invoiced amount is then its OriAmount_, or minus DaiAmount_ for PB rows.
                dataOut.setValue("IVAmount_", //
                        "PB".equals(dataOut.getString("TB_")) //
                                ? -dataOut.getDouble("DaiAmount_") : dataOut.getDouble("OriAmount_"));
                ivStatus = Lang.as("已开票");
            }
            // PB adjustments reduce the payable through DaiAmount_, so their uninvoiced
            // contribution is minus DaiAmount_. For example, 50 counts as -50.
            if (TBType.PB.name().equals(dataOut.getString("TB_"))) {
                oriAmount = -dataOut.getDouble("DaiAmount_");
            }

            dataOut.setValue("IVStatus_", ivStatus);
            // noIVAmount starts at 0 inside the window, while historyIVAmount continues from the
            // carried-in total, giving per-window and cumulative running figures.
            noIVAmount = noIVAmount + oriAmount - dataOut.getDouble("IVAmount_");
            dataOut.setValue("NoIVAmount_", noIVAmount);
            historyIVAmount += oriAmount - dataOut.getDouble("IVAmount_");
            dataOut.setValue("HistoryIVAmount_", historyIVAmount);

            // Carries this row's closing balance into the next row's InitAmount_.
            lastAmount = dataOut.getDouble("EndAmount_");
        }
        // The opening row is added after the loop, so it is not removed by the date filter and
        // takes no part in invoice matching.
        if (isfirstDate) {
            dataOut.append().setValue("TBDate_", dateFrom)//
                    .setValue("Spec_", Lang.as("期初余额"))//
                    .setValue("EndAmount_", initAmount);
        }
        // Sorts by date, then the comparator puts the opening row ahead of any other row; it
        // returns 0 for any pair without that label.
        dataOut.setSort(new String[] { "TBDate_" });
        //排序处理，保证期初余额的排序位置永远在第一页第一行
        dataOut.setSort((o1, o2) -> {
            if (Lang.as("期初余额").equals(o1.getString("Spec_")))
                return -1;
            if (Lang.as("期初余额").equals(o2.getString("Spec_")))
                return 1;
            return 0;
        });
        //数字格式处理，保证导出的金额都是两位小数
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        dataOut.first();
        while (dataOut.fetch()) {
            // Keeps only the date part of TBDate_ for display.
            dataOut.setValue("TBDate_",dataOut.getFastDate("TBDate_").toFastDate());
            dataOut.setValue("excelOriUP_",
                    dataOut.getDouble("OriUP_") == 0 ? "" : dataOut.getDouble("OriUP_"));
            dataOut.setValue("excelOriAmount_",
                    dataOut.getDouble("OriAmount_") == 0 ? "" : df.format(dataOut.getDouble("OriAmount_")));
            dataOut.setValue("excelDaiAmount_",
                    dataOut.getDouble("DaiAmount_") == 0 ? "" : df.format(dataOut.getDouble("DaiAmount_")));
            dataOut.setValue("excelEndAmount_",
                    dataOut.getDouble("EndAmount_") == 0 ? "" : df.format(dataOut.getDouble("EndAmount_")));
            dataOut.setValue("excelIVAmount_",
                    dataOut.getDouble("IVAmount_") == 0 ? "" : df.format(dataOut.getDouble("IVAmount_")));
            dataOut.setValue("excelNoIVAmount_",
                    dataOut.getDouble("NoIVAmount_") == 0 ? "" : df.format(dataOut.getDouble("NoIVAmount_")));
            dataOut.setValue("excelBoxOriUP_",
                    dataOut.getDouble("BoxOriUP_") == 0 ? "" : df.format(dataOut.getDouble("BoxOriUP_")));
            dataOut.setValue("excelBoxOriAmount_",
                    dataOut.getDouble("BoxOriAmount_") == 0 ? "" : df.format(dataOut.getDouble("BoxOriAmount_")));
            dataOut.setValue("excelHistoryIVAmount_",
                    dataOut.getDouble("HistoryIVAmount_") == 0 ? "" : df.format(dataOut.getDouble("HistoryIVAmount_")));
            // Joins name and specification, and their English forms, into single display columns.
            dataOut.setValue("descSpec", dataOut.getString("Desc_") + dataOut.getString("Spec_"));
            dataOut.setValue("enDescSpec", dataOut.getString("EnDesc_") + dataOut.getString("EnSpec_"));
        }
        return true;
    }

    // 获取物品采购明细
    private void getAUDetail(String supCode, Datetime yearMonth) {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.TB_", TBType.AU.name());
        f.byField("h.SupCode_", supCode);
        // Reconciliation filter applied on the line's IsBill_ with the raw request value.
        if (headIn.hasValue("IsBill_")) {
            f.byField("b.IsBill_", headIn.getString("IsBill_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-day.getInt())).toString()));
        }
        f.byField("h.Final_", 1);
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select h.TBDate_,h.TBNo_,b.It_,b.IsBill_,");
        f.add(
                "b.Num_,b.Price_,b.OriAmount_,b.WareSpec_,wc.WareName_,h.BillNo_,h.ToAccNo_,h.TOriAmount_,b.Unit_");
        f.add("from %s h", "t_office_supply_h");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        f.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        MysqlQuery cdsSrc = f.openReadonly();
        while (cdsSrc.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsSrc.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "Num_", "Price_", "OriAmount_", "Remark_", "It_",
                            "ToAccNo_", "IsBill_", "Unit_"});
            dataOut.setValue("PartCode_", "");
            dataOut.setValue("Desc_", cdsSrc.current().getString("WareName_"));
            dataOut.setValue("Spec_", cdsSrc.current().getString("WareSpec_"));
            dataOut.setValue("TBName", Lang.as("物品入库单"));
            String unit = dataOut.getString("Unit_");
            double num = dataOut.getDouble("Num_");
            double oriUP = dataOut.getDouble("Price_");
            // Subject_ is a localized text of name, specification, unit, quantity and unit price
            // built from the copied values.
            String format = String.format(Lang.as("品名：%s 规格：%s 单位：%s，数量：%s，单价：%s"), cdsSrc.current().getString("WareName_"), cdsSrc.current().getString("WareSpec_"), "" + unit, "" + num,"" + oriUP);
            dataOut.setValue("Subject_",format);
            dataOut.post();
        }
    }

    // 运输费用获取
    private void getTCDetail(String cusCode, Datetime ym) throws DataQueryException {
        // Nothing is added when freight integration is off.
        if (!serverConfig.isFplOriginal()) return;
        DataRow headIn = new DataRow();
        // Works on a copy, so YM_ and IsBackCalculate_ are not written into the request head that
        // the other collectors read.
        headIn.copyValues(dataIn().head());
        headIn.setValue("YM_", ym);
        headIn.setValue("IsBackCalculate_", false);
        ServiceSign svr = FplServices.SvrCPArrangeCar.showTCDetailAP.callLocal(this, headIn);
        if (svr.isFail())
            throw new DataQueryException(svr.message());
        DataSet dataSet = svr.dataOut();
        while (dataSet.fetch()) {
            // Maps the service's ap_is_bill_ flag into IsBill_, the column the other rows use,
            // before the rows are appended unchanged.
            dataSet.setValue("IsBill_", dataSet.getBoolean("ap_is_bill_"));
        }
        this.dataOut().appendDataSet(svr.dataOut());
    }

    // 点击供应商对账明细(单)对账表单号时隐藏后显示明细数据
    public boolean getDetail() {
        String tbNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(
                "select (case when h.TB_='BG' then -b.Num_ else b.Num_ end) as Num_,");
        ds.add(
                "(case when TB_ ='BG' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_,b.TBNo_,b.It_,");
        ds.add("b.PurNo_,b.PurIt_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.SpareNum_,b.OriUP_,");
        ds.add("h.TBDate_ from %s b", "TranA2B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        ds.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 获取期初数据
    private void getInitDetail(String supCode, String initYM)
            throws SupNotFindException, ParseException, WorkingException, ServiceExecuteException {
        String accCode = ScmTools.getAccCode(this, supCode);
        if ("".equals(accCode))
            return;
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        MysqlQuery ds = new MysqlQuery(this);
        dataOut.append();

        dataOut.setValue("TBNo_", Lang.as("(期初数据)"));
        // With a From date, the row is dated at the start month when the range covers it,
        // otherwise at the first day of From's month. InitAmount_ for that year-month, type AP and
        // optional currency is then read, with 0 when there is no record. Without From, the
        // balance comes from the account's opening amount for the start month.
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(new Datetime(initYM)) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(new Datetime(initYM)) >= 0) {
                dataOut.setValue("TBDate_", new Datetime(initYM));
            } else {
                dataOut.setValue("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof().getDate());
            }
            ds.add("select InitAmount_ from %s ", "ARAPamount");
            SqlWhere where = ds.addWhere();
            where.eq("CorpNo_", this.getCorpNo()).eq("ObjCode_", supCode).eq("TB_", "AP");
            where.eq("YM_", dataOut.getDatetime("TBDate_").getYearMonth());
            if (headIn.hasValue("Currency_"))
                where.eq("Currency_", headIn.getString("Currency_"));
            where.build();
            ds.open();
            dataOut.setValue("Amount3", ds.eof() ? 0 : ds.getDouble("InitAmount_"));
        } else {
            dataOut.setValue("TBDate_", new Datetime(initYM));
            dataOut.setValue("Amount3", TAppInitAccInput.GetInitByCode(this, accCode, initYM));
        }
    }

    /**
     * 查询供应商的调整数据，isAPDeptH 为 true 时查询主表，否则查询子表
     */
    private void GetAPDeptH(String supCode, Datetime yearMonth, boolean isAPDeptH) {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_ in('PA','PB')");
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.DeptCode_", supCode);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        // On line queries, IsBill_ 1 selects BillStatus_ 2 and any other value selects 0.
        if (!isAPDeptH && headIn.hasValue("IsBill_")) {
            f.byField("b.BillStatus_", headIn.getInt("IsBill_") == 1 ? 2 : 0);
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        MysqlQuery cdsView;
        if (isAPDeptH) {// 查询主表
            cdsView = this.sqlAPDeptH(f, headIn);
        } else {// 查询子表
            cdsView = this.sqlAPDeptB(f, headIn);
        }
        // 查询供应商名字
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", cdsView.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsView.getString("TBNo_"));
            dataOut.setValue("TB_", cdsView.getString("TB_"));
            dataOut.setValue("SupName_",
                    sl.getOrDefault(SupInfoEntity::getShortName_, cdsView.getString("SupCode_")));
            dataOut.setValue("AppUser_", cdsView.getString("AppUser_"));
            dataOut.setValue("ManageNo_", cdsView.getString("ManageNo_"));
            dataOut.setValue("UpdateUser_", this.getUserCode());
            dataOut.setValue("ToAccNo_", cdsView.getString("ToAccNo_"));
            dataOut.setValue("Subject_", cdsView.getString("Subject_"));
            dataOut.setValue("IsBill_", cdsView.getString("BillStatus_"));
            dataOut.setValue("It_", cdsView.current().hasValue("It_") ? cdsView.getInt("It_") : 1);
            if (cdsView.getString("TB_").equals(TBType.PA.name())) {
                dataOut.setValue("TBName", Lang.as("应付增加"));
                dataOut.setValue("Spec_",
                        String.format(Lang.as("应付增加 %s"), cdsView.getString("Remark_")));
                // PA goes positive into Amount1, or into Amount5 when AdjAmountTag is set,
                // matching how the balance loop adds Amount5.
                if (headIn.hasValue("AdjAmountTag")) {
                    dataOut.setValue("Amount5", cdsView.getDouble("OriAmount_"));
                } else {
                    dataOut.setValue("Amount1", cdsView.getDouble("OriAmount_"));
                }
                dataOut.setValue("OriAmount_", cdsView.getDouble("OriAmount_"));
                dataOut.setValue("Amount3", cdsView.getDouble("OriAmount_"));
            } else {
                dataOut.setValue("TBName", Lang.as("应付减少"));
                dataOut.setValue("Spec_",
                        String.format(Lang.as("应付减少 %s"), cdsView.getString("Remark_")));
                if (headIn.hasValue("AdjAmountTag")) {
                    dataOut.setValue("Amount5", -cdsView.getDouble("OriAmount_"));
                } else {
                    dataOut.setValue("Amount1", -cdsView.getDouble("OriAmount_"));
                }
                // A positive PB amount is moved from OriAmount_ to DaiAmount_, so it lowers
                // EndAmount_ through the DaiAmount_ subtraction. Example: 80 gives OriAmount_ 0
                // and DaiAmount_ 80. A non-positive amount such as -30 stays as OriAmount_ 30.
                double amount = cdsView.getDouble("OriAmount_");
                dataOut.setValue("OriAmount_", -amount);
                if (amount > 0) {
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("DaiAmount_", amount);
                }
                // Amount3 is minus the source amount, so a PB of 80 lowers the document-level
                // running balance by 80.
                dataOut.setValue("Amount3", -cdsView.getDouble("OriAmount_"));
            }
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
            dataOut.setValue("Remark_", cdsView.getString("Remark_"));
            dataOut.setValue("TOriAmount_", cdsView.getString("OriAmount_"));
            dataOut.post();
        }
    }

    /**
     * 查询子表
     */
    private MysqlQuery sqlAPDeptB(BuildQuery f, DataRow headIn) {
        // Conditions already added to f are kept; only the select and joins are appended.
        // date_format returns the date as year-month-day text. The left join fills Subject_ from
        // the voucher description, empty when no voucher is linked.
        f.add(
                "select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,h.Remark_,h.ManageNo_,ToAccNo_,");
        f.add("h.DeptCode_ as SupCode_,h.BillNo_,ach.Desc_ as Subject_,b.OriAmount_,b.BillStatus_,b.It_ from %s h",
                "APDeptH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APDeptB");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        return f.openReadonly();
    }

    /**
     * 查询主表
     */
    private MysqlQuery sqlAPDeptH(BuildQuery f, DataRow headIn) {
        // Header-level variant: the amount is the document total and there are no It_ or
        // BillStatus_ columns, so each document gives one row.
        f.add(
                "select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,h.Remark_,h.ManageNo_,ToAccNo_,");
        f.add("h.DeptCode_ as SupCode_,h.BillNo_,ach.Desc_ as Subject_,h.OriAmount_ from %s h", "APDeptH");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        return f.openReadonly();
    }

    // 供应商付款单
    private void GetAPDetail(String supCode, Datetime yearMonth) {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", yearMonth, new FastDate());
        }
        f.byField("ObjCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        f.byField("Offset_", true);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.byField("Final_", 1);
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,PayRemark_,");
        f.add("ObjCode_ as SupCode_,OriAmount_,Amount_ from %s", "APCashH");
        MysqlQuery cdsView = f.openReadonly();
        // 查询供应商名字
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", cdsView.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsView.getString("TBNo_"));
            dataOut.setValue("TB_", cdsView.getString("TB_"));
            dataOut.setValue("SupName_",
                    sl.getOrDefault(SupInfoEntity::getShortName_, cdsView.getString("SupCode_")));
            dataOut.setValue("AppUser_", cdsView.getString("AppUser_"));
            dataOut.setValue("UpdateUser_", this.getUserCode());
            dataOut.setValue("TBName", Lang.as("供应商付款单"));
            dataOut.setValue("Amount2", cdsView.getDouble("Amount_"));
            dataOut.setValue("Amount3", -cdsView.getDouble("Amount_"));
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
            dataOut.setValue("Remark_", cdsView.getString("Remark_"));
            dataOut.setValue("PayRemark_", cdsView.getString("PayRemark_"));
            dataOut.post();
        }
    }

    // 获取本期进货数据
    private void GetTranA2H(String supCode, Datetime ym) throws TBNotSupportException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("SupCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        f.byField("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,PayRemark_,BoxAmount_,BillNo_,");
        f.add("SupCode_,TOriAmount_,Amount_,PayType_,CashAmount_,Tax_ from %s", "TranA2H");
        MysqlQuery cdsView = f.openReadonly();
        // 查询供应商名字
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            double amount1 = 0, amount4 = 0, amount6 = 0;
            // 单据的 BillNo_ 含供应商代码时使用 CashAmount_，其他情况为0
            boolean isHistory = !Utils.isEmpty(cdsView.getString("BillNo_"))
                    && cdsView.getString("BillNo_").contains(supCode);
            dataOut.append();
            dataOut.setValue("TBDate_", cdsView.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsView.getString("TBNo_"));
            dataOut.setValue("TB_", cdsView.getString("TB_"));
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("PayType_", cdsView.getString("PayType_"));
            dataOut.setValue("AppUser_", cdsView.getString("AppUser_"));
            dataOut.setValue("UpdateUser_", cdsView.getString("UpdateUser_"));
            double cashAmount;
            TBType tb = TBType.of(cdsView.getString("TB_"));
            // AA and AB add BoxAmount_ to Amount1 and BG adds it to Amount4 with negated tax and
            // cash. Any other type throws TBNotSupportException and ends the whole statement.
            // Because of that throw, cashAmount is always assigned after the switch.
            switch (tb) {
                case AA:
                case AB:
                    dataOut.setValue("TBName", tb.title());
                    amount1 = cdsView.getDouble("BoxAmount_");
                    cashAmount = isHistory ? cdsView.getDouble("CashAmount_") : 0;
                    amount6 = cdsView.getDouble("Tax_");
                    break;
                case BG:
                    dataOut.setValue("TBName", tb.title());
                    amount4 = cdsView.getDouble("BoxAmount_");
                    cashAmount = isHistory ? -cdsView.getDouble("CashAmount_") : 0;
                    amount6 = -cdsView.getDouble("Tax_");
                    break;
                default:
                    throw new TBNotSupportException(tb.name());
            }
            dataOut.setValue("Amount1", amount1);
            dataOut.setValue("Amount4", amount4);
            dataOut.setValue("Amount6", amount6);
            // 现金支付直接支付本单金额
            if (cdsView.getInt("PayType_") == 0) {
                dataOut.setValue("Amount2", amount1 - amount4);
            } else {
                dataOut.setValue("Amount2", cashAmount);
            }
            dataOut.setValue("Amount3", amount1 - amount4 - dataOut.getDouble("Amount2"));
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
            dataOut.setValue("Remark_", cdsView.getString("Remark_"));
            dataOut.setValue("PayRemark_", cdsView.getString("PayRemark_"));
            dataOut.post();
        }
    }

    // 资产进库单
    private void GetWareafH(String supCode, Datetime ym) throws TBNotSupportException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("SupCode_", supCode);
        f.byField("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,BillNo_,");
        f.add("SupCode_,TOriAmount_ from %s", "ware_afh");
        MysqlQuery cdsView = f.openReadonly();
        // 查询供应商名字
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsView.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "AppUser_", "UpdateUser_", "Remark_"});
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("TBName", Lang.as("资产进库单"));
            dataOut.setValue("Amount1", cdsView.getDouble("TOriAmount_"));
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount3", cdsView.getDouble("TOriAmount_"));
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
        }
    }

    // 完工入库单
    private void GetTranC2H(String supCode, Datetime ym) {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("TB_", TBType.AD.name());
        f.byField("DeptCode_", supCode);
        f.byField("Final_", 1);
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,DeptCode_,TOriAmount_");
        f.add("from %s", "TranC2H");
        MysqlQuery cdsView = f.openReadonly();
        // 查询供应商名字
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsView.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "AppUser_", "UpdateUser_", "Remark_"});
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("TBName", Lang.as("完工入库单"));
            dataOut.setValue("Amount1", cdsView.getDouble("TOriAmount_"));
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount3", cdsView.getDouble("TOriAmount_"));
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
        }
    }

    // 获取商品进货数据
    private void GetAPTranA2B(String supCode, Datetime yearMonth) throws TBNotSupportException {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        if (headIn.hasValue("IsBill_")) {
            f.byField("b.IsBill_", headIn.getString("IsBill_"));
        }
        f.byField("h.SupCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.byField("h.Final_", 1);
        f.add(
                "select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ManageNo_,b.Unit_,b.SpareNum_,");
        f.add(
                "h.SupCode_,b.PartCode_,b.Desc_,b.Spec_,pi.EnDesc_,pi.EnSpec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,b.PurNo_,b.It_,pi.Volume_,");
        f.add("b.PurIt_,b.Unit1_,b.BoxOriUP_,b.BoxOriAmount_,b.Rate1_,b.Num1_,b.IsBill_,h.BillNo_,AdjustNo_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsSrc = f.openReadonly();
        String[] fields = {"TBDate_", "TBNo_", "TB_", "PartCode_", "Desc_", "Spec_", "EnDesc_", "EnSpec_", "Num_",
                "OriUP_", "OriAmount_", "Remark_", "ManageNo_", "Unit_", "SpareNum_", "It_", "PurIt_", "Unit1_",
                "BoxOriUP_", "BoxOriAmount_", "Rate1_", "Num1_", "PurNo_", "IsBill_", "ToAccNo_"};
        MysqlQuery ds = new MysqlQuery(this);
        while (cdsSrc.fetch()) {
            String tbNo = cdsSrc.getString("TBNo_");
            String partCode = cdsSrc.getString("PartCode_");
            //合并相同的采购调价单
            if (cdsSrc.current().hasValue("AdjustNo_")
                    && dataOut.locate("TBNo_;PartCode_", tbNo, partCode)) {
                dataOut.setValue("OriAmount_",
                        dataOut.getDouble("OriAmount_") + cdsSrc.getDouble("OriAmount_"));
                dataOut.setValue("OriUP_", Utils.roundTo(
                        dataOut.getDouble("OriAmount_") / dataOut.getDouble("Num_"), -2));// 单价直接计算结果
            } else {
                dataOut.append();
                dataOut.current().copyValues(cdsSrc.current(), fields);
                // Lines with a SpareNum_ are marked as gifts in the Subject_ text.
                String isFree = dataOut.getDouble("SpareNum_") == 0 ? Lang.as("否") : Lang.as("是");
                String unit = dataOut.getString("Unit_");
                double num = dataOut.getDouble("Num_");
                double oriUP = dataOut.getDouble("OriUP_");
                String desc = dataOut.getString("Desc_");
                String spec = dataOut.getString("Spec_");
                String format = String.format(Lang.as("品名：%s 规格：%s 赠品：%s，单位：%s，数量：%s，单价：%s"),desc, spec, isFree, "" + unit, "" + num,"" + oriUP);
                dataOut.setValue("Subject_", format);
                // 按体积折算单价
                dataOut.setValue("AreaOriUP",
                        cdsSrc.getDouble("Volume_") == 0 ? 0
                                : Utils.roundTo(dataOut.getDouble("OriUP_") / cdsSrc.getDouble("Volume_"), -2));
                TBType tb = TBType.of(cdsSrc.getString("TB_"));
                if (tb.equals(TBType.AB) || tb.equals(TBType.AA)) {
                    dataOut.setValue("TBName", Lang.as("进货单"));
                    dataOut.setValue("OriAmount_", cdsSrc.getDouble("OriAmount_"));

                    // 指定帐套以采购单号作为管理编号
                    if ("184022".equals(this.getCorpNo())) {
                        dataOut.setValue("ManageNo_", cdsSrc.getString("PurNo_"));
                    }
                    // 指定帐套取采购单的管理编号
                    if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                        String manageNo = getManageNo(ds, cdsSrc.getString("PurNo_"));
                        dataOut.setValue("ManageNo_", manageNo);
                    }

                    // With this plugin, the order's management number and its review fields from
                    // getODInfo are also copied onto the line.
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {// 取采购单的管理编号及订单评审信息
                        String manageNo = getManageNo(ds, cdsSrc.getString("PurNo_"));
                        dataOut.setValue("ManageNo_", manageNo);
                        DataRow row = getODInfo(ds, cdsSrc.getInt("PurIt_"), cdsSrc.getString("PurNo_"));
                        dataOut.setValue("ODManageNo_", row.getString("ODManageNo_"));
                        dataOut.setValue("ConfigBZGY_", row.getString("ConfigBZGY_"));
                        dataOut.setValue("ConfigTDYQ_", row.getString("ConfigTDYQ_"));
                    }

                } else if (tb.equals(TBType.BG)) {
                    // Returns negate amount and quantity, so they subtract from the running
                    // balance and the uninvoiced totals.
                    dataOut.setValue("TBName", Lang.as("进货退回单"));
                    dataOut.setValue("OriAmount_", -cdsSrc.getDouble("OriAmount_"));
                    dataOut.setValue("Num_", -cdsSrc.getDouble("Num_"));
                } else {
                    throw new TBNotSupportException(tb.name());
                }
            }
            // Runs for merged rows too. Any line with a gift quantity is shown with a zero unit
            // price.
            if (cdsSrc.getDouble("SpareNum_") > 0) {
                dataOut.setValue("OriUP_", 0);
            }
            dataOut.post();
        }
    }

    // 完工入库单数据查询
    private void GetAPTranC2B(String supCode, Datetime yearMonth) {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.TB_", TBType.AD.name());
        f.byField("h.DeptCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.byField("h.Final_", 1);
        f.add(
                "select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.ManageNo_,b.Unit_,b.SpareNum_,b.It_,");
        f.add(
                "b.PartCode_,b.Desc_,b.Spec_,pi.EnDesc_,pi.EnSpec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,h.BillNo_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h", "TranC2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsSrc = f.openReadonly();
        while (cdsSrc.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsSrc.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "PartCode_", "Desc_", "Spec_", "Num_", "OriUP_",
                            "OriAmount_", "Remark_", "ManageNo_", "Unit_", "SpareNum_", "It_", "EnDesc_", "EnSpec_",
                            "ToAccNo_"});
            dataOut.setValue("TBName", Lang.as("完工入库单"));
            dataOut.post();
        }
    }

    // 获取资产进货数据
    private void GetWareafB(String supCode, Datetime yearMonth) {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.TB_", TBType.AF.name());
        f.byField("h.SupCode_", supCode);
        if (headIn.hasValue("IsBill_")) {
            f.byField("b.IsBill_", headIn.getString("IsBill_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.byField("h.Final_", 1);
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,b.It_,b.IsBill_,");
        f.add(
                "b.Num_,b.Price_,b.OriAmount_,b.WareSpec_,wc.WareName_,h.BillNo_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h", "ware_afh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        f.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        MysqlQuery cdsSrc = f.openReadonly();
        while (cdsSrc.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsSrc.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "Num_", "Price_", "OriAmount_", "Remark_", "It_",
                            "ToAccNo_", "IsBill_"});
            dataOut.setValue("PartCode_", "");
            dataOut.setValue("Desc_", cdsSrc.current().getString("WareName_"));
            dataOut.setValue("Spec_", cdsSrc.current().getString("WareSpec_"));
            dataOut.setValue("TBName", Lang.as("资产进库单"));
            String unit = dataOut.getString("Unit_");
            double num = dataOut.getDouble("Num_");
            double oriUP = dataOut.getDouble("Price_");
            String format = String.format(Lang.as("品名：%s 规格：%s 单位：%s，数量：%s，单价：%s"), cdsSrc.current().getString("WareName_"), cdsSrc.current().getString("WareSpec_"), "" + unit, "" + num,"" + oriUP);
            dataOut.setValue("Subject_", format);
            dataOut.post();
        }
    }

    /**
     * 取采购单的管理编号
     **/
    private String getManageNo(MysqlQuery ds, String purNo) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        ds.clear();
        ds.add("select ManageNo_ from %s", "PurH");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and TBNo_='%s'", purNo);
        ds.open();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * 取采购单明细对应的订单管理编号及订单评审的 ConfigBZGY_、ConfigTDYQ_
     **/
    private DataRow getODInfo(MysqlQuery ds, int it, String purNo) {
        DataRow row = new DataRow();
        if (Utils.isEmpty(purNo)) {
            return row;
        }
        ds.clear();
        ds.add("select ODManageNo_ from %s", "PurB");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("TBNo_", purNo);
        where.eq("It_", it).build();
        ds.openReadonly();
        row.setValue("ODManageNo_", ds.eof() ? "" : ds.getString("ODManageNo_"));
        if (!Utils.isEmpty(row.getString("ODManageNo_"))) {
            ds.clear();
            ds.add("select ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
            ds.add("where CorpNo_='%s' and ManageNo_='%s'", this.getCorpNo(), row.getString("ODManageNo_"));
            ds.openReadonly();
            row.setValue("ConfigBZGY_", ds.eof() ? "": ds.getString("ConfigBZGY_"));
            row.setValue("ConfigTDYQ_", ds.eof() ? "": ds.getString("ConfigTDYQ_"));
        }
        return row;
    }

    // 供应商付款单
    private void GetAPDetail2(String supCode, Datetime yearMonth) {
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.ObjCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        // A true IsBill_ selects reconciled lines and false selects unreconciled lines, by the
        // enum's ordinal.
        if (headIn.hasValue("IsBill_")) {
            if (headIn.getBoolean("IsBill_")) {
                f.byField("b.BillStatus_", BillStatusEnum.已对账.ordinal());
            } else {
                f.byField("b.BillStatus_", BillStatusEnum.未对账.ordinal());
            }
        }
        f.byField("h.Offset_", true);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, (-day.getInt()))
                    .toString()));
        }
        f.byField("h.Final_", 1);
        f.add(
                "select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ObjCode_,h.OriAmount_,h.ToAccNo_,");
        f.add("h.ManageNo_,h.Remark_,b.Amount_,b.SrcNo_,b.It_,ach.Desc_ as Subject_,b.BillStatus_");
        f.add("from %s h", "APCashH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashB");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        MysqlQuery cdsSrc = f.open();
        while (cdsSrc.fetch()) {
            double amount = cdsSrc.getDouble("Amount_");
            // locate searches all rows collected so far, so a second line of the same payment only
            // adds its amount instead of creating a new row.
            if (dataOut.locate("TBNo_", cdsSrc.getString("TBNo_"))) {
                dataOut.edit();
                // 累加同一付款单的待付款
                dataOut.setValue("DaiAmount_", dataOut.getDouble("DaiAmount_") + amount);
            } else {
                dataOut.append();
                dataOut.current()
                        .copyValues(cdsSrc.current(),
                                new String[]{"TBDate_", "TBNo_", "TB_", "ManageNo_","Remark_",
                                        "Subject_", "ToAccNo_"});
                dataOut.setValue("TBName", Lang.as("供应商付款单"));
                dataOut.setValue("PartCode_", "");
                dataOut.setValue("Spec_", Lang.as("供应商付款"));
                dataOut.setValue("Num_", 0);
                dataOut.setValue("It_", 1);
                dataOut.setValue("OriUP_", 0);
                // 待付款
                dataOut.setValue("DaiAmount_", amount);
                dataOut.setValue("TOriAmount_", cdsSrc.getDouble("OriAmount_"));
                dataOut.setValue("IsBill_", cdsSrc.getEnum("BillStatus_", BillStatusEnum.class));
            }
            dataOut.post();
        }
    }

}
