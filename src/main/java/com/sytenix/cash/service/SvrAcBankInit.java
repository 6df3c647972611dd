/*
 * Keeps opening bank balances for an accounting period through four services. search reads the
 * period from the ym_ input, while append, takeEffect and delete read it from the company's
 * opening year-month setting. append creates one non-final record per bank per period, and
 * takeEffect then marks every pending record of the period as final. delete removes the period's
 * records whether or not they are final.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.cash.entity.AcBankInitEntity;
import site.diteng.common.cash.entity.BankInfoEntity;

@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-13")
public class SvrAcBankInit implements IService {
    
    /**
     * ym_ is required and bank_name_ is an optional exact filter; every matching record, final or
     * not, is returned.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        
        /* 账期 */
        String ym = headIn.getString("ym_");
        
        /* 开账年月为空时终止 */
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        
        /* 获取引擎 */
        EntityMany<AcBankInitEntity> entity = EntityMany.open(handle, AcBankInitEntity.class, where -> {
            where.eq("ym_", ym);
            /* 银行名称 */
            if (headIn.hasValue("bank_name_")) {
                where.eq("bank_name_", headIn.getString("bank_name_"));
            }
        });
        
        return entity.dataSet()
                .setOk();
    }
    
    /**
     * Validates the input in order: the amount must be numeric, then the period, the bank name and
     * a non-zero amount are required, then the bank must exist by name and must not yet have a
     * record for this period.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        
        /* 账期 */
        String ym = AccInitYearMonth.getYearMonth(handle);
        /* 银行名称 */
        String bankName = headIn.getString("bank_name_");
        
        /* 校验金额 */
        DataValidateException.stopRun(Lang.as("金额必须是数字！"), Utils.isNotNumeric(headIn.getString("amount_")));
        /* 期初金额 */
        double amount = headIn.getDouble("amount_");
        
        /* 开账年月为空时终止 */
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        
        /* 校验数据 */
        DataValidateException.stopRun(Lang.as("银行名称不允许为空！"), Utils.isEmpty(bankName));
        // Only zero is rejected, so negative opening amounts are accepted.
        DataValidateException.stopRun(Lang.as("期初金额不允许为零！"), amount == 0);
        
        /* 验证当前银行是否存在 */
        EntityQuery.findOne(handle, BankInfoEntity.BankInfo_Index_Name.class, bankName)
                .orElseThrow(() -> new DataQueryException(String.format(Lang.as("银行名称 %s 的信息不存在！"), bankName)));
        
        /* 验证当前银行是否存在期初 */
        EntityOne<AcBankInitEntity> entity = EntityOne
                .open(handle, AcBankInitEntity.class, ym, bankName)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("银行名称 %s 已录入期初金额，请勿重复录入!"), bankName)));
        
        /* 不存在新增 */
        entity.orElseInsert(item -> {
            // Only reached when no record exists for this period and bank, so the pair acts as a
            // unique key.
            item.setYm_(ym);
            item.setBank_name_(bankName);
            item.setAmount_(Utils.roundTo(amount, -2));
            item.setRemark_(headIn.getString("remark_"));
            // New records start as not final and stay editable until takeEffect runs.
            item.setFinal_(false);
        });
        // The returned dataset holds the newly inserted record.
        return entity.dataSet()
                .setOk();
    }
    
    /**
     * Loads only the non-final records of the period and throws when there are none, so a second
     * call in a row fails.
     */
    public DataSet takeEffect(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        
        /* 账期 */
        String ym = AccInitYearMonth.getYearMonth(handle);
        
        /* 开账年月为空时终止 */
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        
        /* 获取引擎 */
        EntityMany<AcBankInitEntity> entity = EntityMany
                .open(handle, AcBankInitEntity.class, where -> where.eq("ym_", ym).eq("final_", false))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("没有需要生效的期初明细！")));
        
        /* 将需要生效的期初明细改为已生效 */
        entity.updateAll(item -> item.setFinal_(true));
        
        // Returns an empty dataset; the updated records are not sent back.
        return new DataSet().setOk();
    }
    
    /**
     * The period comes from settings, not from the input, so only the opening period can be
     * deleted from.
     */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        /* 账期 */
        String ym = AccInitYearMonth.getYearMonth(handle);
        
        /* 开账年月为空时终止 */
        DataValidateException.stopRun(Lang.as("开账年月不允许为空！"), Utils.isEmpty(ym));
        
        /* 获取引擎 */
        EntityMany<AcBankInitEntity> entity = EntityMany
                .open(handle, AcBankInitEntity.class, where -> {
                    where.eq("ym_", ym);
                    // Without bank_name_, every record of the period is deleted, including final
                    // ones, and an empty match raises an error instead of succeeding silently.
                    if (headIn.hasValue("bank_name_")) {
                        where.eq("bank_name_", headIn.getString("bank_name_"));
                    }
                })
                .isEmptyThrow(() -> new DataQueryException(Lang.as("需要删除的期初明细不存在！")));
        
        /* 根据账期删除期初明细 */
        entity.deleteAll();
        return new DataSet().setOk();
    }
}
