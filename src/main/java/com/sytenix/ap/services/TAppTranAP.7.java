package com.sytenix.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;

// 供应商往来业务
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    @Autowired
    private UserList userList;

    /***
     * 获取应付账款余额表数据
     */
    public boolean getAPInfoByYMFromTo() {
        var builder = new BuildQuery(this);
        var cdsInit = new MysqlQuery(this);
        var cdsJanuary = new MysqlQuery(this);
        var cdsEnd = new MysqlQuery(this);
        String ymFrom, ymTo;
        var day = new Variant();
        boolean hideHistory;
        {
            // 先建立查询条件
            DataRow headIn = dataIn().head();
            ymFrom = headIn.getString("YMFrom_");
            ymTo = headIn.getString("YMTo_");
            builder.byField("a.CorpNo_", getCorpNo());
            builder.byBetween("a.YM_", ymFrom, ymTo);
            builder.byField("a.TB_", headIn.getString("TB_"));
            if (headIn.hasValue("Disable_")) {
                builder.byField("si.Disable_", headIn.getBoolean("Disable_"));
            }
            if (headIn.hasValue("SupCode_")) {
                builder.byField("si.Code_", headIn.getString("SupCode_"));
            }
            if (headIn.hasValue("SupName_")) {
                builder.byField("si.ShortName_", headIn.getString("SupName_"));
            }
            if (headIn.hasValue("SearchText_")) {
                builder.byLink(new String[] { "si.Code_", "si.PYCode_", "si.ShortName_", "si.Contact_" },
                        headIn.getString("SearchText_"));
            }
            if (headIn.hasValue("Currency_")) {
                builder.byField("a.Currency_", headIn.getString("Currency_"));
            }
            // 处理供应商类型
            boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
            // This condition must stay identical to the one that adds the type summary rows below.
            // Otherwise the type filter and the summary rows would disagree.
            if (!hasSearchText && !headIn.hasValue("SupCode_") && headIn.hasValue("ObjType_") && !headIn.getBoolean("isExport")) {
                builder.byField("si.ObjType_", headIn.getString("ObjType_"));
            }
            // 处理隐藏历史数据
            hideHistory = HideHistory.isHideHistoryData(this, day);
            if (hideHistory) {
                // The cutoff month is today minus `day` days, then plus one month, compared as an
                // unquoted YYYYMM number. For example, with day=30 on the 29th of April: 30 March,
                // then 30 April, giving 202404.
                builder.byParam(String.format("a.YM_>=%s", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));
            }

            builder.add(
                "select a.UID_,a.CorpNo_,a.YM_,a.ObjCode_,a.TB_,a.Remark_,si.Name_,si.ShortName_,sum(a.AddAmount_) as AddAmount_,");
            builder.add(
                "sum(a.AddCrCpAmount_) as AddCrCpAmount_,sum(a.BackCrCpAmount_) as BackCrCpAmount_,");
            builder.add(
                    "sum(a.BackAmount_) as BackAmount_,sum(a.ActualAmount_) as ActualAmount_,sum(a.AdjAmount_) as AdjAmount_,");
            builder.add(
                "sum(a.TaxAmount_) as TaxAmount_,sum(a.BillAmount_) as BillAmount_,si.Code_,si.Remark_ as SupRemark,si.ObjType_");
            builder.add("from %s a", "ARAPamount");
            builder.add("inner join %s si on si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_", "supinfo");
            // This yields one row per supplier, with amounts summed over every month from YMFrom_
            // to YMTo_.
            builder.setOrderText("group by a.ObjCode_ order by a.ObjCode_");
        }

        // 根据条件打开数据集
        MysqlQuery ds = builder.open();

        // 开始日
        OpenInitAndEndDetail(cdsInit, ymFrom, dataIn().head().getString("Currency_"), hideHistory, day);

        // 截止日
        OpenInitAndEndDetail(cdsEnd, ymTo, dataIn().head().getString("Currency_"), false, day);

        // 当年1月
        OpenInitAndEndDetail(cdsJanuary, new FastDate().format("yyyy01"), dataIn().head().getString("Currency_"), hideHistory, day);

        // The column is added before any row is appended, so type summary rows and supplier rows
        // share one layout.
        dataOut().fields().add("IsType_");
        // 处理供应商类型汇总
        boolean hasSearchText = !"".equals(dataIn().head().getString("SearchText_").trim());
        // Type summary rows go into dataOut before any supplier row is appended. So the fetch loop
        // here visits only those type rows.
        if (!hasSearchText && !dataIn().head().hasValue("SupCode_") && dataIn().head().hasValue("ObjType_") && !dataIn().head().getBoolean("isExport")) {
            PdmTools.getObjTypeList(this, dataOut(), dataIn().head().getString("ObjType_"), "ShortName_");
            dataOut().first();
            while (dataOut().fetch()) {
                GetObjTypesumAmount(dataOut().getString("Code_"), ymFrom, ymTo, dataIn().head().getString("Currency_"), hideHistory, day);
            }
        }

        // 准备转换供应商分类的资料
        var dateFrom = new Datetime(ymFrom).toMonthBof().getDate();
        // The range runs from the first day of YMFrom_ to the last day of YMTo_. For example,
        // 202401..202403 gives 2024-01-01..2024-03-31.
        var dateTo = new Datetime(ymTo).toMonthEof().getDate();
        BatchCache<ObjectTypeEntity> typeList = EntityQuery.findBatch(this, ObjectTypeEntity.class);
        // 从查询结果写入进数据集
        ds.first();
        while (ds.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(ds.current());
            String objType = dataOut().getString("ObjType_");
            // The bare code "1002" has no lower levels to name, so it gets the fixed
            // "unclassified" label. Any other code of 4 characters or fewer leaves ObjName_ null.
            String objName = "1002".equals(objType) ? Lang.as("未分类") : null;
            // ObjType_ codes nest in 4-character segments. This loop climbs from the full code to
            // its parents and prepends each level's name. It stops before the top 4-character
            // segment, which is never looked up. For example, "100210031004" yields
            // name("10021003") + "-" + name("100210031004").
            while (objType.length() > 4) {
                var temp = typeList.getOrDefault(ObjectTypeEntity::getName_, objType);
                objName = objName != null ? String.join("-", temp, objName) : temp;
                objType = objType.substring(0, objType.length() - 4);
            }
            dataOut().setValue("ObjName_", objName);

            // These defaults keep the balances at 0 for suppliers with no row in the opening or
            // closing balance sets.
            dataOut().setValue("InitAmount_", 0);
            dataOut().setValue("EndAmount_", 0);
            dataOut().setValue("TBDate_From", dateFrom);
            dataOut().setValue("TBDate_To", dateTo);
            dataOut().setValue("Currency_", dataIn().head().getString("Currency_"));
            if (cdsInit.locate("ObjCode_", ds.getString("ObjCode_"))) {
                dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
            }
            if (cdsEnd.locate("ObjCode_", ds.getString("ObjCode_"))) {
                dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
            }
            // Unlike the other two balances, JanuaryAmount_ is left unset when the supplier has no
            // January balance. It reads InitAmount_, the opening balance of January in the current
            // year.
            if (cdsJanuary.locate("ObjCode_", ds.getString("ObjCode_"))) {
                dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));
            }
            // Only for this one company number, the supplier's own remark replaces the summed
            // row's Remark_.
            if ("184022".equals(getCorpNo())) {
                dataOut().setValue("Remark_", ds.getString("SupRemark"));
            }
        }
        return true;
    }

    public DataSet getExportDetail(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // An input with no rows is rejected before any query runs.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), dataIn.eof());
        List<String> tbNos = new ArrayList<>();
        dataIn.records().forEach(row -> tbNos.add(row.getString("TBNo_")));

        var builder = new BuildQuery(this);
        builder.add("select h.*,b.It_,b.Subject_ as BSubject_,b.Amount_ as BAmount");
        builder.add("from %s h", "APCashH");
        builder.add("inner join %s b", "APCashB");
        builder.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        builder.byField("h.CorpNo_", getCorpNo());
        // Every input row contributes its TBNo_, so the result covers all listed cash vouchers
        // with one row per detail line.
        builder.byRange("h.TBNo_", tbNos.toArray(new String[0]));
        MysqlQuery query = builder.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("AppName_", userList.getName(query.getString("AppUser_")));
            query.setValue("UpdateName_", userList.getName(query.getString("UpdateUser_")));
            query.setValue("SellsName_", userList.getName(query.getString("SalesCode_")));
            var accCode = query.getString("AccCode_");
            // The account name is filled only when AccCode_ is non-empty.
            if (!Utils.isEmpty(accCode)) {
                query.setValue("AccName_", FinanceTools.GetAccName(this, accCode));
            }
        }
        return query.setState(1).disableStorage();
    }

    /***
     * 采购单位的往来款分析
     */
    public boolean supAnalysis() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun(Lang.as("发货单位不允许为空！"), "".equals(recCode));
        var builder = new BuildQuery(this);
        builder.byField("CorpNo_", getCorpNo());
        // The date filter applies only when TBDate_From is given. TBDate_To is then read as the
        // upper bound.
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 处理是否隐藏历史数据
        var day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            // Unlike the monthly report, this cutoff is a plain quoted date (today minus `day`
            // days) with no month shift.
            builder.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        builder.byParam("TB_ in('AB','BG')");
        builder.byField("RecCode_", recCode);
        builder.byField("Final_", true);

        builder.add("select SupCode_,");
        builder.add("sum(case when TB_='AB' then TOriAmount_ else 0 end) as AddAmount_,");
        builder.add("sum(case when TB_='BG' then TOriAmount_ else 0 end) as BackAmount_,");
        // AB rows add and BG rows subtract. For example, AB 100 and BG 30 give AddAmount_ 100,
        // BackAmount_ 30 and TotalAmount_ 70.
        builder.add("sum(case when TB_='AB' then TOriAmount_ else -TOriAmount_ end) as TotalAmount_");
        builder.add("from %s", "TranA2H");
        builder.setOrderText("group by SupCode_");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        // 查询供货商资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        }
        return true;
    }

    public boolean detailExportExcel() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun(Lang.as("发货单位不允许为空！"), "".equals(recCode));
        var builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Amounts keep their stored sign here. Only supDetail turns BG lines negative.
        builder.byParam("h.TB_ in('AB','BG')");
        builder.byField("h.RecCode_", recCode);
        builder.byField("b.Final_", true);

        builder.add("select ph.ManageNo_,h.SupCode_,h.TBDate_,b.* from %s as b ", "TranA2B");
        builder.add("inner join %s as h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        // A left join keeps receipt lines that have no purchase order, with ManageNo_ empty.
        builder.add("left join %s as ph on ph.CorpNo_=b.CorpNo_ and ph.TBNo_=b.PurNo_", "PurH");

        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        // 查询供货商资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        }
        return true;
    }

    /***
     * 采购单位的往来款详细数据
     */
    public boolean supDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun(Lang.as("收款供应商不允许为空！"), "".equals(supCode));
        DataValidateException.stopRun(Lang.as("发货单位不允许为空！"), "".equals(recCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.TBDate_,h.TB_ from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.add("where h.CorpNo_='%s'", getCorpNo());
        // Both dates are used unconditionally here. Unlike supAnalysis, this query has no path
        // without a date range.
        ds.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 转义单引号与反斜杠，防止拼接SQL注入
        ds.add("and h.TB_ in('AB','BG') and h.SupCode_='%s' and h.RecCode_='%s' and h.Final_=1",
                supCode.replace("\\", "\\\\").replace("'", "''"), recCode.replace("\\", "\\\\").replace("'", "''"));
        // 处理是否隐藏历史数据
        var day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            ds.add("and h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        ds.open();
        dataOut().appendDataSet(ds);

        // 退货单需要转成负数
        while (dataOut().fetch()) {
            // Return (BG) lines are negated so that summing Num_ or OriAmount_ gives the net. For
            // example, receiving 10 and returning 3 sums to 7.
            if (TBType.BG.name().equals(dataOut().getString("TB_"))) {
                dataOut().setValue("Num_", -dataOut().getDouble("Num_"));
                dataOut().setValue("OriAmount_", -dataOut().getDouble("OriAmount_"));
            }
        }
        return true;
    }

    public boolean Update_PayRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("错误的调用：单号不允许为空！"), !headIn.hasValue("TBNo_"));
        String remark = headIn.getString("Remark_");
        String payRemark = headIn.getString("PayRemark_");
        // 根据单据类别选择对应的单头表
        String tb = headIn.getString("TB_");
        String table;
        // Only AB and BG are kept in TranA2H. Any other TB_, including an empty one, is looked up
        // in APCashH.
        if (TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb)) {
            table = "TranA2H";
        } else {
            table = "APCashH";
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.add("where CorpNo_='%s'", getCorpNo());
        // 转义单引号与反斜杠，防止拼接SQL注入
        ds.add("and TBNo_='%s'", headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        // When no voucher matches, nothing is written and the call still reports success.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Remark_", remark);
            ds.setValue("PayRemark_", payRemark);
            ds.post();
        }
        return true;
    }

    public boolean searchDABill() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        String supCode = headIn.getString("SupCode_");
        // 转义单引号与反斜杠，防止拼接SQL注入
        String safeSupCode = supCode.replace("\\", "\\\\").replace("'", "''");
        var builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", getCorpNo());
        builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("h.TB_", TBType.DA.name());
        // An empty supplier code lifts the supplier filter. The same check drops it from all three
        // subqueries, so every total stays unfiltered by supplier.
        if (!Utils.isEmpty(supCode)) {
            builder.byField("h.SupCode_", supCode);
        }
        builder.byField("h.Status_", 1);

        // 指定单号
        if (headIn.hasValue("TBNo_")) {
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 手工单号
        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        // 计划回执日
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            builder.byBetween("h.ReceiveDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        // 是否有应付资料
        if (headIn.hasValue("Type_")) {
            // "0" means less payable has been generated than goods received. "1" means the two are
            // equal and something was received. Any other value means nothing has been received
            // yet.
            switch (headIn.getString("Type_")) {
            case "0":
                builder.byParam("ifnull(s1.APAmount_,0)<ifnull(s2.ABAmount_,0)");
                break;
            case "1":
                builder.byParam("ifnull(s1.APAmount_,0)=ifnull(s2.ABAmount_,0) and ifnull(s2.ABAmount_,0)>0");
                break;
            default:
                builder.byParam("ifnull(s2.ABAmount_,0)=0");
            }
        }
        // 是否完成
        if (headIn.hasValue("Finish_")) {
            // "0" means at least one line is unfinished. "1" means every line is 1. Any other
            // value means at least one line is 2.
            switch (headIn.getString("Finish_")) {
            case "0":
                builder.byParam("s3.MinFinish=0");
                break;
            case "1":
                builder.byParam("s3.MinFinish=1 and s3.MaxFinish=1");
                break;
            default:
                builder.byParam("s3.MaxFinish=2");
            }
        }

        builder.add("select h.SupCode_,h.TBNo_,h.ManageNo_,h.TBDate_,h.ReceiveDate_,h.Amount_,h.Currency_,h.Remark_,");
        // s1, s2 and s3 are left joins, so their columns can be null. That is why the filters
        // above wrap them in ifnull.
        builder.add("s2.ABAmount_,s1.APAmount_,s3.MaxFinish,s3.MinFinish from %s h", "PurH");
        // 已生成应付金额
        builder.add(
                "left join (select b.CorpNo_,b.DANo_,sum(b.Amount_) as APAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH",
                "APCashB");
        builder.add("where h.CorpNo_='%s'", getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.ObjCode_='%s'", safeSupCode);
        }
        // Only cash vouchers in the effective status count, and only lines that point to a
        // purchase order through DANo_.
        builder.add("and h.Status_=%s and b.DANo_<>'' and b.DANo_ is not null group by b.DANo_)s1", TBStatusEnum.已生效.ordinal());
        builder.add("on s1.CorpNo_=h.CorpNo_ and s1.DANo_=h.TBNo_");

        // 已进货金额
        builder.add(
                "left join (select b.CorpNo_,b.PurNo_,sum(b.OriAmount_) as ABAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H",
                "TranA2B");
        builder.add("where h.CorpNo_='%s'", getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", safeSupCode);
        }
        // Only AB receipts with Status_=1 and a non-empty PurNo_ count toward the received amount.
        builder.add("and h.TB_='%s' and h.Status_=1 and b.PurNo_<>'' and b.PurNo_ is not null group by b.PurNo_)s2",
                TBType.AB.name());
        builder.add("on s2.CorpNo_=h.CorpNo_ and s2.PurNo_=h.TBNo_");

        // 采购明细最大与最小完成状态
        builder.add("left join(select h.CorpNo_,h.TBNo_,max(b.Finish_) as MaxFinish,min(b.Finish_) as MinFinish");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH",
                "PurB");
        builder.add("where h.CorpNo_='%s' and h.Status_=1", getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", safeSupCode);
        }
        builder.add("group by h.TBNo_)s3");
        builder.add("on s3.CorpNo_=h.CorpNo_ and s3.TBNo_=h.TBNo_");

        builder.setOrderText("order by h.TBDate_,h.TBNo_");

        builder.openReadonly();
        dataOut().appendDataSet(builder.dataSet());

        // 查询供货商资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            // Status is only "finished" when every line is 1. With a 0 present it is "unfinished".
            // Any other mix, such as min 1 with max 2, is "closed".
            if (dataOut().getInt("MinFinish") == 1 && dataOut().getInt("MaxFinish") == 1) {
                dataOut().setValue("FinishName", Lang.as("已完成"));
            } else {
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? Lang.as("未完成") : Lang.as("已结案"));
            }
            // The unpaid amount is the order amount minus the payable already generated. For
            // example, 1000 - 600 = 400.
            dataOut().setValue("NotPayAmount_", dataOut().getDouble("Amount_") - dataOut().getDouble("APAmount_"));
        }
        return true;
    }

}
