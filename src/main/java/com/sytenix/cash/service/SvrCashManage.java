/*
 * Supplies chart data for a cash-management dashboard, scoped to the handle's corporation.
 * searchEchartsData picks one of three private builders from the "server" field, and each builder
 * returns a DataSet with state 1. The two pie builders first seed fixed rows with value 0, then
 * overwrite a row by record number only when the caller holds the matching permission, so every
 * row is always present. The bar builder seeds one row per month label and fills payment and
 * receipt totals by matching each label against grouped query results.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.ARCashApplyBEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ap.entity.CPBillBEntity;

@Component
public class SvrCashManage implements IService {

    /**
     * Precondition: "server" must be "left", "right" or "down"; any other value throws
     * IllegalArgumentException naming the unknown server.
     */
    public DataSet searchEchartsData(IHandle handle, DataRow headIn) {
        String server = headIn.getString("server");
        DataSet dataSet = null;
        switch (server) {
            case "left":
                dataSet = searchLeftPieData(handle, headIn);
                break;
            case "right":
                dataSet = searchRightPieData(handle, headIn);
                break;
            case "down":
                dataSet = searchBarData(handle, headIn);
                break;
            default:
                throw new IllegalArgumentException(Lang.as("找不到服务：") + server);
        }
        return dataSet;
    }

    /**
     * 分类统计近6个月的单据数量：
     *
     * 待处理付款申请单
     * 待处理请款单
     * 可冲账收款单
     *
     * @param handle
     * @param headIn 无需参数
     * @return
     */
    private DataSet searchLeftPieData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Row order fixes the record numbers used below: 1 is payment applications, 2 is request
        // bills and 3 is offsettable receipts, so reordering these rows means changing every
        // setRecNo target too.
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", Lang.as("待处理付款申请单"));
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", Lang.as("待处理请款单"));
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", Lang.as("可冲账收款单"));
        // 权限
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        if (ps.isExecute()) {
            MysqlQuery query = new MysqlQuery(handle);
            // Because of the inner join, count(*) counts matching body lines rather than heads, so
            // a head with three qualifying lines adds 3.
            query.add("select count(*) as Num_ from %s h", "apcash_applyh");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "apcash_applyb");
            query.add("where h.CorpNo_='%s'", handle.getCorpNo());
            query.add("and TBDate_ between date_sub(now(),interval 6 month) and now()");
            // Keeps only body lines whose status is not the offset state and that have no AP
            // number attached yet.
            query.add("and b.APStatus_<>%d and (b.APNo_='' or b.APNo_ is null)",
                    CPBillBEntity.APStatusEnum.已冲账.ordinal());
            query.add("and h.Status_='%s' and h.Final_=1",TBStatusEnum.已生效.ordinal());
            query.openReadonly();
            // Moves to the first seeded row so the count overwrites its 0.
            dataOut.setRecNo(1);
            dataOut.setValue("Value_", query.getDouble("Num_"));

            // 待处理请款单
            query.clear();
            // clear() drops the previous SQL so the same query object can build the next count.
            query.add("select count(*) as Num_ from %s h", "arcash_applyh");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");
            query.add("where h.CorpNo_='%s'", handle.getCorpNo());
            query.add("and TBDate_ between date_sub(now(),interval 6 month) and now()");
            query.add("and b.ARStatus_<>%d and (b.ARNo_='' or b.ARNo_ is null)",
                    ARCashApplyBEntity.ARApplyStatusEnum.已收款.ordinal());
            query.add("and h.Status_=%s and h.Final_=1",TBStatusEnum.已生效.ordinal());
            query.openReadonly();
            dataOut.setRecNo(2);
            dataOut.setValue("Value_", query.getDouble("Num_"));

            // 可冲账收款单
            query.clear();
            // Counts effective receipt heads flagged for offset, not yet offset, and with no bill
            // number linked.
            query.add("select count(*) as Num_ from %s", "ARCashH");
            query.add("where CorpNo_='%s'", handle.getCorpNo());
            query.add("and TBDate_ between date_sub(now(),interval 6 month) and now()");
            query.add("and Status_=%s and Offset_=1 and OffsetStatus_=0",TBStatusEnum.已生效.ordinal());
            query.add("and (BillNo_='' or BillNo_ is null)");
            query.openReadonly();
            dataOut.setRecNo(3);
            dataOut.setValue("Value_", query.getDouble("Num_"));
        }
        // State 1 marks the result as successful for the caller.
        return dataOut.setState(1);
    }

    /**
     * 统计已生效的付款单与收款单数量
     *
     * DateType_ 为 year 时统计一年的数据，否则统计当月数据
     * @param handle
     * @param headIn 传入参数 DateType_
     * @return
     */
    private DataSet searchRightPieData(IHandle handle, DataRow headIn) {
        // Only the exact string "year" selects the yearly window; anything else, including an
        // empty value, falls back to the current month.
        String dateType = headIn.getString("DateType_");

        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", Lang.as("付款单数"));
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", Lang.as("收款单数"));

        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        MysqlQuery query = new MysqlQuery(handle);
        // Built once and shared by both counts so payments and receipts always cover the same
        // period.
        String timeSql = "";
        // Both bounds are cut at month level and the upper one is one year later, so the window
        // spans twelve months with the end excluded.
        if("year".equals(dateType)){
            timeSql = String.format("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<'%s'",
                    handle.getCorpNo(),
                    new Datetime().cut(Datetime.DateType.Month),
                    new Datetime().inc(Datetime.DateType.Year,1).cut(Datetime.DateType.Month));
        }else{
            //获取当月数据
            timeSql = String.format("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<='%s'",
                    handle.getCorpNo(),
                    new Datetime().toMonthBof(),new Datetime().toMonthEof());
        }
        // Each count fills its own row only under its own permission; a user with AR rights alone
        // sees payments as 0.
        if (ps.isExecute()) {
            query.add("select count(*) as Num_ from %s", "APCashH");
            query.add(timeSql);
            query.add("and Status_=%s",TBStatusEnum.已生效.ordinal());
            query.openReadonly();
            dataOut.setRecNo(1);
            dataOut.setValue("Value_", query.getDouble("Num_"));
        }
        // 权限
        ps = new PassportRecord(handle, "acc.ar.manage");
        if (ps.isExecute()) {
            query.clear();
            query.add("select count(*) as Num_ from %s", "ARCashH");
            query.add(timeSql);
            query.add("and Status_=%s",TBStatusEnum.已生效.ordinal());
            query.openReadonly();
            dataOut.setRecNo(2);
            dataOut.setValue("Value_", query.getDouble("Num_"));
        }
        return dataOut.setState(1);
    }

    /**
     * 按月统计本年度已生效的付款与收款金额
     *
     * @param handle
     * @param headIn 无需参数
     * @return
     */
    private DataSet searchBarData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // The month number sets the row count: one seeded row plus one per loop pass, so in month
        // 4 there are four rows.
        FastDate now = new FastDate();
        String year = now.getYear();
        int month = now.get(Datetime.DateType.Month);
        FastDate start = new FastDate(year);
        // Labels use yyyy-MM so they compare directly with the date_format output of the queries.
        dataOut.append().setValue("XName_", start.format("yyyy-MM"));
        dataOut.setValue("APAmount_", 0);
        dataOut.setValue("ARAmount_", 0);
        for (int i = 1; i < month; i++) {
            dataOut.append().setValue("XName_", start.inc(Datetime.DateType.Month, i).format("yyyy-MM"));
            dataOut.setValue("APAmount_", 0);
            dataOut.setValue("ARAmount_", 0);
        }
        MysqlQuery query = new MysqlQuery(handle);
        // 权限
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        if (ps.isExecute()) {
            // The percent signs are doubled because this call formats arguments, which leaves
            // '%Y-%m' for MySQL.
            query.add("select date_format(TBDate_, '%%Y-%%m') as TBDate_,sum(OriAmount_) as Amount_ from %s", "APCashH");
            // Months returned by the query that have no seeded label are never located below and
            // so are dropped.
            query.add("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<'%s' and Status_=%s",
                    handle.getCorpNo(),
                    new Datetime().cut(Datetime.DateType.Month),
                    new Datetime().inc(Datetime.DateType.Year,1).cut(Datetime.DateType.Month),
                    TBStatusEnum.已生效.ordinal());
            query.add("group by date_format(TBDate_, '%Y-%m')");
            query.openReadonly();
            // first() before the fetch loop makes it visit every seeded row; months with no query
            // match keep 0.
            dataOut.first();
            while (dataOut.fetch()) {
                if (query.locate("TBDate_", dataOut.getString("XName_"))) {
                    dataOut.setValue("APAmount_", query.getDouble("Amount_"));
                }
            }
        }
        // Receipt totals need AR permission; the query object is cleared and reused.
        ps = new PassportRecord(handle, "acc.ar.manage");
        if (ps.isExecute()) {
            query.clear();
            query.add("select date_format(TBDate_, '%%Y-%%m') as TBDate_,sum(OriAmount_) as Amount_ from %s", "ARCashH");
            query.add("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<'%s' and Status_=%s",
                    handle.getCorpNo(),
                    new Datetime().cut(Datetime.DateType.Month),
                    new Datetime().inc(Datetime.DateType.Year,1).cut(Datetime.DateType.Month),
                    TBStatusEnum.已生效.ordinal());
            query.add("group by date_format(TBDate_, '%Y-%m')");
            query.openReadonly();
            dataOut.first();
            while (dataOut.fetch()) {
                if (query.locate("TBDate_", dataOut.getString("XName_"))) {
                    dataOut.setValue("ARAmount_", query.getDouble("Amount_"));
                }
            }
        }
        return dataOut.setState(1);
    }
}
