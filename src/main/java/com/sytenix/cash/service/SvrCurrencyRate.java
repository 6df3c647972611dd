/*
 * Maintains currency heads and their dated rate lines for the session's corporation. search lists
 * heads, and download returns one head with user names and its lines ordered by effective date.
 * append and updateDisable change only the head. modify runs in a transaction: it syncs the lines
 * with the input body, recomputes the current rate, writes that rate to this month's bank
 * balances, then renumbers the lines. Head changes are followed by CurrencyRate.del.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;

@Description("外币汇率维护")
@Component
@Scope("prototype")
public class SvrCurrencyRate extends CustomService {

    /**
     * Turns the stored user codes into display names for download.
     */
    @Autowired
    private UserList userList;

    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // The search text is matched against both code and name; with no text, every head of the
        // corporation is listed.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Code_", "Name_"}, headIn.getString("SearchText_"));
        }
        // The disabled filter is applied only when it is supplied, so otherwise both enabled and
        // disabled heads are returned.
        if (headIn.hasValue("Disable_")) {
            f.byField("Disable_", headIn.getBoolean("Disable_"));
        }
        f.add("select * from %s", "currencyh");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("币别代码不允许为空！"), "".equals(code));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "currencyh");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        dsH.open();
        // An unknown code throws before any output is written.
        if (dsH.eof()) {
            throw new WorkingException(Lang.as("币别代码不存在！"));
        }
        // The whole head row is copied into the output head, and AppName and UpdateName are then
        // added beside it.
        this.dataOut().head().copyValues(dsH.current());

        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));

        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "currencyb");
        dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        dsB.add("order by EffectDate_");
        dsB.open();
        // 加入子汇率表資料
        this.dataOut().appendDataSet(dsB);
        return true;
    }

    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("币别名称不允许空！"), "".equals(name));
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("币别代码不允许空！"), "".equals(code));
        int point = headIn.getInt("Point_");
        DataValidateException.stopRun(Lang.as("小数位不允许小于0！"), point < 0);

        // isPresentThrow rejects a duplicate code; a new head starts with NewRate_ 0 until modify
        // saves rate lines and recomputes it.
        EntityOne.open(this, CurrencyHeadEntity.class, code)
                .isPresentThrow(() -> new WorkingException(String.format(Lang.as("外币 %s 已存在，不允许重复添加！"), code)))
                .orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setCode_(code);
                    item.setName_(name);
                    item.setPoint_(point);
                    item.setDisable_(false);
                    item.setDefault_(headIn.getBoolean("Default_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setNewRate_(0D);
                });
        CurrencyRate.del(this);
        this.dataOut().head().setValue("Code_", code);
        return true;
    }

    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // The input body is the full wanted list of rate lines, keyed by It_.
        DataSet dataIn = this.dataIn();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("币别代码不允许为空！"), "".equals(code));
        if ("".equals(headIn.getString("Name_")))
            throw new WorkingException(Lang.as("币别名称不允许为空！"));
        if (headIn.getInt("Point_") < 0)
            throw new WorkingException(Lang.as("小数位不允许小于0！"));

        try (Transaction tx = new Transaction(this)){
            EntityOne.open(this, CurrencyHeadEntity.class, code)
                    .isEmptyThrow(() -> new WorkingException(
                            Lang.as("币别不存在，无法修改！")))
                    .update(item -> {
                        item.setName_(headIn.getString("Name_"));
                        item.setPoint_(headIn.getInt("Point_"));
                        item.setRemark_(headIn.getString("Remark_"));

                        CurrencyRate.del(this);
                    });

            /// 处理明细
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "currencyb");
            dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
            dsB.open();
            //先删除
            while (dsB.fetch()) {
                if (!dataIn.locate("It_", dsB.getInt("It_")))
                    dsB.delete();
            }
            dsB.first();
            dataIn.first();
            // Each input row edits the stored line with the same It_ or appends a new one under
            // that It_.
            while (dataIn.fetch()) {
                if (dsB.locate("It_", dataIn.getInt("It_"))) {
                    dsB.edit();
                } else {
                    dsB.append();
                    dsB.setValue("CorpNo_", getCorpNo());
                    dsB.setValue("Code_", code);
                    dsB.setValue("It_", dataIn.getInt("It_"));
                }
                // A rate of 0 or below throws inside the transaction, so none of the changes are
                // kept.
                if (dataIn.getDouble("Rate_") <= 0) {
                    throw new WorkingException(Lang.as("汇率不允许小于等于0！"));
                }
                dsB.setValue("Rate_", dataIn.getDouble("Rate_"));
                // 判断生效日期是否为空
                if (!dataIn.current().hasValue("EffectDate_"))
                    throw new WorkingException(Lang.as("生效日期不允许为空！"));
                //判断新增生效日期时是否已存在
                String oldDate = dsB.getFastDate("EffectDate_").getDate();
                // oldDate comes from the stored row being edited; a newly appended row has no
                // stored date.
                String newDate = dataIn.getFastDate("EffectDate_").getDate();
                // A date already stored for this currency is rejected unless it is the row's own
                // unchanged date, so keeping a date passes but moving onto another line's date
                // fails.
                if (existsDate(dataIn.getString("EffectDate_"), code) && !oldDate.equals(newDate))
                    throw new WorkingException(String.format(Lang.as("币别 %s 生效日期 %s 已存在，不允许重复修改！"), code, dataIn.getFastDate("EffectDate_")));
                dsB.setValue("EffectDate_", dataIn.getString("EffectDate_"));
                dsB.post();
            }
            // Runs after every line is posted so the latest effective rate reflects the input.
            updateCodeRate(code);

            // 重新编排序号
            dsB.first();
            while (dsB.fetch()) {
                dsB.edit();
                dsB.setValue("It_", dsB.recNo());
                dsB.post();
            }
            tx.commit();// 提交事务
        }
        return true;
    }

    /**
     * 启用停用
     *
     * @return
     * @throws DataValidateException
     */
    public boolean updateDisable() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("币别代码不允许为空！"), "".equals(code));
        EntityOne.open(this, CurrencyHeadEntity.class, code)
                .isEmptyThrow(() -> new WorkingException(
                        Lang.as("币别代码不存在，无法启用/停用！")))
                .update(item -> item.setDisable_(headIn.getBoolean("Disable_")));
        CurrencyRate.del(this);
        return true;
    }

    /**
     * 以当前已生效的最新汇率更新币别及本月银行余额的期末汇率
     */
    private void updateCodeRate(String code) {
        // One row ordered by date descending gives the most recent rate effective on or before
        // today; with no such line the rate is 0.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.setMaximum(1);
        dsB.add("select Rate_ from %s", "currencyb");
        dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        dsB.add("and EffectDate_<='%s' ", new Datetime().getDate());
        dsB.add("order by EffectDate_ desc");
        dsB.open();
        double rate = dsB.eof() ? 0 : dsB.getDouble("Rate_");

        EntityOne.open(this, CurrencyHeadEntity.class, code)
                .update(item -> {
                    item.setNewRate_(rate);

                    CurrencyRate.del(this);
                });

        // Bank balance rows for the current year-month whose bank, joined by code to the bank's
        // name, uses this currency get this rate as their closing exchange rate.
        MysqlQuery sql = new MysqlQuery(this);
        sql.add("select b.* from %s b", "BankAmount");
        sql.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.BankCode_=s.Name_", "scmbank");
        sql.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.YM_", new Datetime().getYearMonth())
                .eq("s.Currency_", code)
                .build();
        sql.open();
        while (sql.fetch()) {
            sql.edit();
            sql.setValue("EndExRate_", rate);
            sql.post();
        }
    }

    /**
     * 判断生效日期是否已经存在
     *
     * @param effectDate 生效日期
     * @param code       币别代码
     * @return true：已经存在
     */
    private boolean existsDate(String effectDate, String code) throws WorkingException {
        // An empty date throws; otherwise the method returns true when any line exists for this
        // corporation, code and date.
        if ("".equals(effectDate)) {
            throw new WorkingException(Lang.as("生效日期不允许为空！"));
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "currencyb");
        ds.addWhere()
                .eq("CorpNo_", getCorpNo())
                .eq("Code_", code)
                .eq("EffectDate_", effectDate)
                .build();
        ds.open();
        return !ds.eof();
    }
}
