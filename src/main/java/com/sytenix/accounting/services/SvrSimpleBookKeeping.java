/*
 * Keeps a simple daily sales ledger in the bookkeeping table, scoped to the caller's corporation,
 * and syncs a member's points with an external mall points service. A record starts as a blank
 * draft numbered from today's date. It is then filled in and optionally confirmed (Status_ 1),
 * which spends points as a cash deduction and awards points for the amount. Cancel reverses both
 * point changes and returns the record to Status_ 0. The remaining methods read records singly, by
 * day, or as per-day totals over a short range.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;

/**
 * Prototype scope gives each Spring lookup its own instance, so dataIn/dataOut state is not shared
 * between callers.
 */
@Description("简易记账")
@Component
@Scope("prototype")
public class SvrSimpleBookKeeping extends CustomService {

    /**
     * Used only by download, which logs a failed member lookup instead of failing the request.
     */
    private static Logger log = LoggerFactory.getLogger(SvrSimpleBookKeeping.class);

    //获取唯一标识码
    public boolean getDraftNo() throws WorkingException {
        // Looks for a blank draft made today: no mobile, name or content, zero amount and Status_
        // 0, so repeated calls reuse it rather than piling up empty rows.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), new Datetime().getDate());
        ds.add("and ifnull(Mobile_,'')='' and Status_=0 and ifnull(Content_,'')='' and Amount_=0 and ifnull(Name_,'')=''");
        ds.openReadonly();
        String bookNo;
        // CreateNew in the input head forces a fresh number even when a blank draft exists.
        if (ds.eof() || dataIn().head().hasValue("CreateNew"))
            bookNo = this.append();
        else
            bookNo = ds.getString("BookNo_");
        dataOut().head().setValue("BookNo_", bookNo);
        return true;
    }

    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String bookNo = headIn.getString("BookNo_");
        // stopRun throws when the condition is true, here an empty BookNo_.
        DataValidateException.stopRun(Lang.as("记账编号不允许为空！"), Utils.isEmpty(bookNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), escapeSqlString(bookNo));
        ds.openReadonly();
        // The record goes to the output before the member lookup, so it is returned even if that
        // lookup fails.
        dataOut().appendDataSet(ds);
        String mobile = ds.getString("Mobile_");
        // 查询会员资料
        try {
            // getVipInfo throws on an empty mobile or a refused call. The catch below only logs
            // it, and the method still returns true without the point fields.
            DataSet dataSet = getVipInfo(mobile);
            if (!dataSet.eof()) {
                dataOut().setValue("TotalIntegral", dataSet.getDouble("totalIntegral"));
                dataOut().setValue("IntegralAmount_", dataSet.getDouble("integralAmount"));
            }
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return true;
        }
    }

    //编辑
    public boolean modify() throws DataValidateException, IOException, WorkingException {
        DataRow headIn = dataIn().head();
        String bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun(Lang.as("记账编号不允许为空！"), Utils.isEmpty(bookNo));
        String mobile = headIn.getString("Mobile_");
        boolean confirm = headIn.getBoolean("Confirm");
        // A mobile is needed only when confirming, because the points calls are keyed by it.
        DataValidateException.stopRun(Lang.as("手机号不允许为空！"), confirm && (Utils.isEmpty(mobile)));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), escapeSqlString(bookNo));
        // Opened editable, unlike the readonly queries, because the row is updated in place.
        ds.open();
        if (ds.eof())
            throw new WorkingException(Lang.as("记账编号不存在"));
        // Blocks confirming twice, which would deduct and award points again.
        if (confirm && ds.getInt("Status_") == 1)
            throw new WorkingException(Lang.as("该记录已确认，不允许重复确认"));
        ds.edit();
        ds.setValue("Mobile_", mobile);
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Content_", headIn.getString("Content_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("Amount_", headIn.getDouble("Amount_"));
        ds.setValue("PayType_", headIn.getInt("PayType_"));
        ds.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
        ds.setValue("Integral_", headIn.getDouble("Integral_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        // The edited fields are posted before any points check or call. If confirmation then
        // fails, those edits stay saved and Status_ stays 0.
        ds.post();
        if (confirm) {
            // IntegralAmount_ comes from the caller, normally the value download returned from
            // getVipInfo, and is not re-read from the points service here.
            if (headIn.getDouble("Integral_") > headIn.getDouble("IntegralAmount_")) {
                throw new WorkingException(Lang.as("抵扣金额不允许大于可用金额"));
            }
            // 积分抵现, before the points are given: the points server refuses a deduction past the
            // balance, and a refusal must leave no points given for a record that stays unconfirmed.
            if (headIn.getDouble("Integral_") > 0) {
                Curl curl = new Curl();
                curl.put("corpNo", getCorpNo());
                curl.put("mobile", mobile);
                // Converts the deduction amount to points at 100 per unit, the inverse of
                // getVipInfo's balance/100. For example, 12.34 becomes 1234 points.
                double value = 100 * headIn.getDouble("Integral_");
                curl.put("integral", value);
                curl.put("operate", "subtract");
                curl.put("remark", Lang.as("积分抵现"));
                String hostUrl = SytenixMall.getDiaoyouApiUrl(SytenixMall.CMallUrlEnum.ChangeIntegral);
                String response = curl.doPost(hostUrl);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(response);
                if (!jsonNode.get("result").asBoolean())
                    throw new WorkingException(jsonNode.get("message").asText());
            }
            // 消费赠送
            if (headIn.getDouble("Amount_") > 0) {
                Curl curl = new Curl();
                curl.put("corpNo", getCorpNo());
                curl.put("mobile", mobile);
                // Awards one point per unit of Amount_, rounded to an int. For example, 88.6 gives
                // about 89 points.
                int value = Utils.round(headIn.getDouble("Amount_") / 1);
                curl.put("integral", value);
                curl.put("operate", "add");
                curl.put("remark", Lang.as("消费赠送"));
                String hostUrl = SytenixMall.getDiaoyouApiUrl(SytenixMall.CMallUrlEnum.ChangeIntegral);
                String response = curl.doPost(hostUrl);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(response);
                if (!jsonNode.get("result").asBoolean())
                    throw new WorkingException(jsonNode.get("message").asText());
            }
            // Status_ is set to 1 only after both point calls succeed, so a refused call leaves
            // the record unconfirmed.
            ds.edit();
            ds.setValue("Status_", 1);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    //查找最近7天的每日记录
    public boolean searchlastSevenDayCount() throws WorkingException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Defaults to a window of today and the six days before it. The From date is reduced to a
        // plain date so the per-day loop lands on midnights.
        Datetime beginDate = headIn.hasValue("TBDate_From") ? headIn.getFastDate("TBDate_From") : new Datetime().inc(Datetime.DateType.Day, -6).toFastDate();
        Datetime startDate = beginDate;
        Datetime endDate = headIn.hasValue("TBDate_To") ? headIn.getFastDate("TBDate_To") : new Datetime();
        // A gap of up to 7 days passes. For example, From on day 1 and To on day 8 gives a gap of
        // 7, which is allowed and produces 8 rows.
        if (endDate.subtract(Datetime.DateType.Day, beginDate) > 7)
            throw new WorkingException(Lang.as("查询日期有误，只能查询7天以内的信息！"));
        // Pre-fills one output row per day, so days without confirmed records still appear with
        // only TBDate_ set.
        while (startDate.compareTo(endDate) <= 0) {
            dataOut().append();
            dataOut().setValue("TBDate_", startDate.toString());
            startDate = startDate.inc(Datetime.DateType.Day, 1).toFastDate();
        }
        f.byField("CorpNo_", getCorpNo());
        f.byBetween("TBDate_", beginDate, endDate);
        // Only confirmed records count toward the totals.
        f.byField("Status_", 1);
        // CusNum_ counts distinct mobiles per day, so one member with several records that day
        // counts once.
        f.add("select TBDate_,sum(Amount_) as Amount_,count(distinct Mobile_) as CusNum_ from %s", "bookkeeping");
        f.setOrderText("group by TBDate_ order by TBDate_");
        f.openReadonly();
        while (f.dataSet().fetch()) {
            // Matches each grouped result to its pre-filled row by the date string. A date without
            // a pre-filled row is skipped.
            if (dataOut().locate("TBDate_", f.dataSet().getFastDate("TBDate_").toString())) {
                dataOut().setValue("Amount_", f.dataSet().getDouble("Amount_"));
                dataOut().setValue("CusNum_", f.dataSet().getDouble("CusNum_"));
            }
        }
        return true;
    }

    //查询每日记录
    public boolean searchDailyCount() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Defaults to today when no TBDate_ is given. Status_ is always filtered, using whatever
        // value the input carries.
        if (headIn.hasValue("TBDate_"))
            f.byField("TBDate_", headIn.getFastDate("TBDate_").getDate());
        else
            f.byField("TBDate_", new Datetime().getDate());
        f.byField("Status_", headIn.getInt("Status_"));
        f.add("select * from %s", "bookkeeping");
        f.setOrderText("order by BookNo_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    //删除单据
    public boolean delete() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun(Lang.as("记账编号不允许为空！"), Utils.isEmpty(bookNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), escapeSqlString(bookNo));
        ds.open();
        if (ds.eof())
            throw new WorkingException(Lang.as("记账编号不存在"));
        // Deletes the row whatever its Status_, and makes no points call.
        ds.delete();
        return true;
    }

    //撤销
    public boolean cancel() throws DataValidateException, IOException, WorkingException {
        DataRow headIn = dataIn().head();
        String bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun(Lang.as("记账编号不允许为空！"), Utils.isEmpty(bookNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), escapeSqlString(bookNo));
        ds.open();
        if (ds.eof())
            throw new WorkingException(Lang.as("记账编号不存在"));
        // Only confirmed records can be cancelled, because the reversal assumes both point changes
        // were applied.
        if (ds.getInt("Status_") != 1)
            throw new WorkingException(Lang.as("该记录尚未确认，不允许撤销"));
        ds.edit();
        // This change stays in memory until the post at the end. If a points call throws first,
        // nothing is written.
        ds.setValue("Status_", 0);//置为待确认状态
        // 撤销消费赠送
        if (ds.getDouble("Amount_") > 0) {
            Curl curl = new Curl();
            curl.put("corpNo", getCorpNo());
            curl.put("mobile", ds.getString("Mobile_"));
            int value = Utils.round(ds.getDouble("Amount_") / 1);
            curl.put("integral", value);
            curl.put("operate", "subtract");
            curl.put("remark", Lang.as("消费赠送撤销"));
            String hostUrl = SytenixMall.getDiaoyouApiUrl(SytenixMall.CMallUrlEnum.ChangeIntegral);
            String response = curl.doPost(hostUrl);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            if (!jsonNode.get("result").asBoolean())
                throw new WorkingException(jsonNode.get("message").asText());
        }
        // 撤销积分抵现
        if (ds.getDouble("Integral_") > 0) {
            Curl curl = new Curl();
            curl.put("corpNo", getCorpNo());
            curl.put("mobile", ds.getString("Mobile_"));
            double value = 100 * ds.getDouble("Integral_");
            curl.put("integral", value);
            curl.put("operate", "add");
            curl.put("remark", Lang.as("积分抵现撤销"));
            String hostUrl = SytenixMall.getDiaoyouApiUrl(SytenixMall.CMallUrlEnum.ChangeIntegral);
            String response = curl.doPost(hostUrl);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            if (!jsonNode.get("result").asBoolean())
                throw new WorkingException(jsonNode.get("message").asText());
        }
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    //新增一条记录
    private String append() throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), new Datetime().getDate());
        // The newest row for today, by UID_, supplies the last sequence number.
        ds.add("order by UID_ desc");
        ds.open();
        // Takes BookNo_ from character 7 onward as the sequence. A missing or unparsable part
        // counts as 0, so numbering restarts at 001 each day.
        int lastNo = ds.eof() ? 0 : Utils.strToIntDef(Utils.copy(ds.getString("BookNo_"), 7, ds.getString("BookNo_").length()), 0);
        // The number is the yyMMdd prefix plus the padded sequence. For example, a last sequence
        // of 7 gives a prefix followed by 008.
        String newNo = new Datetime().format("yyMMdd") + getNewNo(lastNo);
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("BookNo_", newNo);
        ds.setValue("TBDate_", new Datetime().getDate());
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        // AppUser_ and AppDate_ are set only here, at creation. Later edits change only
        // UpdateUser_ and UpdateDate_.
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return newNo;
    }

    private String getNewNo(int lastNo) throws WorkingException {
        // Caps the sequence at 99999, the largest number this method can return.
        if (lastNo >= 99999)
            throw new WorkingException(Lang.as("自动编码失败：总编码长度已超出最大长度13位！"));
        String strNo = Utils.intToStr(lastNo + 1);
        // Pads to at least three digits: 8 becomes 008 and 45 becomes 045. From 1000 on, the
        // number is used unpadded, so BookNo_ grows in length.
        if (strNo.length() == 1)
            strNo = "00" + strNo;
        else if (strNo.length() == 2)
            strNo = "0" + strNo;
        return strNo;
    }

    private DataSet getVipInfo(String mobile) throws Exception {
        if (Utils.isEmpty(mobile))
            throw new WorkingException(Lang.as("手机号码不允许为空"));
        // 调用api接口
        String hostUrl = SytenixMall.getDiaoyouApiUrl(SytenixMall.CMallUrlEnum.DiaoyouUserInfo);
        Curl curl = new Curl();
        curl.put("corpNo", getCorpNo());
        curl.put("mobile", mobile);
        String response = curl.doPost(hostUrl);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(response);
        if (!jsonNode.get("result").asBoolean())
            throw new WorkingException(jsonNode.get("message").asText());
        DataSet dataSet = new DataSet();
        // A successful response without data yields an empty DataSet, which download detects with
        // eof and then skips the point fields.
        if (!jsonNode.has("data"))
            return dataSet;
        String data = jsonNode.get("data").asText();
        if (Utils.isEmpty(data))
            return dataSet;
        // data holds a JSON string in DataSet form, and its head row carries the member's name and
        // balance.
        dataSet.setJson(data);
        DataRow headOut = dataSet.head();
        DataSet dataSet2 = new DataSet();
        dataSet2.append();
        dataSet2.setValue("name", headOut.getString("name"));
        // 总积分
        double totalIntegral = headOut.getDouble("balance");
        dataSet2.setValue("totalIntegral", totalIntegral);
        // 可抵现金额
        double integralAmount = Utils.roundTo(totalIntegral / 100, -2);
        dataSet2.setValue("integralAmount", integralAmount);
        return dataSet2;
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside the quoted '%s' literals
     * built above. Null is returned unchanged.
     */
    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
