/*
 * Serves exchange-amount adjustment records in table t_bank_exchange_adjust: query, add, edit,
 * delete and batch-set the Final_ flag. search builds raw SQL scoped to the caller's corp, while
 * the write methods go through BankExchangeAdjustEntity, locating rows by UID_. append instead
 * opens the entity set by the current year-month and bank code. Every method answers with a
 * DataSet in state 1, and edit, delete and approve throw WorkingException when the given UID_ does
 * not exist.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.cash.entity.BankExchangeAdjustEntity;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrBankExchangeAdjust implements IService {

    // 汇兑金额调整查询
    public DataSet search(IHandle handle, DataRow handIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ta.*,acc.Name_ from %s ta", new Object[]{"t_bank_exchange_adjust"});
        // The left join keeps adjustments whose AccCode_ has no matching AccType2 row in the same
        // corp; Name_ then comes back empty.
        query.add("left join %s acc on ta.CorpNo_=acc.CorpNo_ and ta.AccCode_=acc.Code_", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("ta.CorpNo_", handle.getCorpNo());
        // The other filters are optional; with none set, all rows of the corp are returned.
        if (handIn.hasValue("UID_"))
            where.eq("ta.UID_", handIn.getInt("UID_"));
        if (handIn.hasValue("YM_")) {
            where.eq("ta.YM_", handIn.getInt("YM_"));
        }
        if (handIn.hasValue("BankCode_")) {
            where.eq("ta.BankCode_", handIn.getString("BankCode_"));
        }
        // The value is read as a boolean, so passing false selects the adjustments that are not
        // yet final.
        if (handIn.hasValue("Final_")) {
            where.eq("ta.Final_", handIn.getBoolean("Final_"));
        }
        where.build();
        query.openReadonly();
        return query.setState(1);
    }

    // 汇兑金额调整新增
    @DataValidates(value = {
            @DataValidate(value = "BankCode_", message = "银行名称不允许为空"),
            @DataValidate(value = "AdjustAmount_", message = "调整金额不允许为空")})
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        // YM_ comes from the current date and not from the input, so a new adjustment always
        // belongs to the current month. Integer.parseInt below needs this string to be all digits.
        String ym = new Datetime().getYearMonth();
        String bankCode = handIn.getString("BankCode_");
        String AccCode = handIn.getString("AccCode_");
        String manageNo = handIn.getString("ManageNo_");
        String subject = handIn.getString("Subject_");
        String remark = handIn.getString("Remark_");
        double adjustAmount = handIn.getDouble("AdjustAmount_");

        // The entity set is opened for the current month and bank and gets exactly one new row.
        // Final_ is not set here.
        EntityMany.open(handle, BankExchangeAdjustEntity.class, ym, bankCode)
                .insert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setYM_(Integer.parseInt(ym));
                    item.setBankCode_(bankCode);
                    item.setAccCode_(AccCode);
                    item.setManageNo_(manageNo);
                    item.setSubject_(subject);
                    item.setAdjustAmount_(adjustAmount);
                    item.setRemark_(remark);
                });
        return new DataSet().setState(1);
    }

    // 汇兑金额调整修改
    @DataValidate(value = "UID_", message = "ID不允许为空")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // The six fields are all overwritten from headIn, so a caller must send the current values
        // of the fields it does not mean to change. YM_ and Final_ stay as stored.
        EntityOne<BankExchangeAdjustEntity> entityOne = EntityOne.open(handle, BankExchangeAdjustEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("UID_", headIn.getInt("UID_")))
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("汇差金额调整ID：%s 不存在 " +
                        "无法进行修改"), headIn.getInt("UID_"))))
                .update(item -> {
                    item.setBankCode_(headIn.getString("BankCode_"));
                    item.setAccCode_(headIn.getString("AccCode_"));
                    item.setSubject_(headIn.getString("Subject_"));
                    item.setAdjustAmount_(headIn.getDouble("AdjustAmount_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setManageNo_(headIn.getString("ManageNo_"));
                });
        // Returns the updated record rather than an empty result, so the caller sees the values as
        // saved.
        return entityOne.dataSet().setState(1);
    }

    // 汇兑金额调整删除
    @DataValidate(value = "UID_", message = "ID不允许为空")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        EntityOne.open(handle, BankExchangeAdjustEntity.class, (Consumer<SqlWhere>) where -> where.eq("UID_",
                        headIn.getInt("UID_")))
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("汇差金额调整ID：%s 不存在 " +
                        "无法进行删除"), headIn.getInt("UID_"))))
                .delete();
        return new DataSet().setState(1);
    }

    // 汇兑金额调整审核
    public DataSet ApprovalDA(IHandle handle, DataSet dataIn) throws WorkingException {
        // The transaction is committed only after every dataIn row has been processed. A missing
        // UID_ throws out of the loop before commit is reached.
        try (Transaction tx = new Transaction(handle)) {
            // Each row carries a UID_ and the Final_ value to store, so the same call can both
            // approve and withdraw approval.
            while (dataIn.fetch()) {
                EntityOne.open(handle, BankExchangeAdjustEntity.class, (Consumer<SqlWhere>) where -> where.eq("UID_",
                                dataIn.getInt(
                                "UID_")))
                        .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("汇差金额调整ID：%s 不存在 " +
                                "无法进行审核"), dataIn.getInt("UID_"))))
                        .update(item -> item.setFinal_(dataIn.getBoolean("Final_")));
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
