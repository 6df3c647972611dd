/*
 * Lists the profit-and-loss accounts with a nonzero end amount for one month, and separately
 * returns that month's vouchers of one voucher type. search reads AC_Amount2 joined with AccType2
 * and refreshes each account name through FinanceTools. It then hands each row to
 * appendByAssistControl, which can swap an assist-controlled account for one row per object or
 * item code with a nonzero end amount. The result is sorted by Code_. profitLossVoucher does not
 * depend on search and only reads AC_TranH.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;

@Component
public class SvrProfitLossCarry implements IService {

    @DataValidate(value = "YM_", message = "年月不允许为空！")
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("YM_");

        //损益科目查询
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ac.Code_,ac.Name_,ac.DrCr_,am.InitAmount_,am.CrAmount_,am.DrAmount_,");
        ds.add("am.EndAmount_ as Amount_,ac.Children_,ac.AssistControl_,ac.ObjType_");
        ds.add("from %s am", "AC_Amount2");
        ds.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");
        SqlWhere where = ds.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.eq("am.YM_", ym);
        where.eq("ac.PLAcc_", true);
        where.neq("am.EndAmount_", 0);
        where.build();
        ds.openReadonly().disableStorage();

        BatchCache<AccountingObjEntity> objFind = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemFind = EntityQuery.findBatch(handle, AccountingItemEntity.class);
        while (ds.fetch()) {
            DataRow current = ds.current();
            final String accCode = ds.getString("Code_");
            boolean assistControl = ds.getBoolean("AssistControl_");
            int objType = ds.getInt("ObjType_");

            //更新名称
            String accName = FinanceTools.GetAccName(handle, accCode);
            if (!Utils.isEmpty(accName))
                ds.setValue("Name_", accName);
            // 自动带出的科目匹配辅助核算时，需要拆分多笔数据 name都是原科目名称
            appendByAssistControl(handle, ym, ds, objFind, itemFind, current, accCode, assistControl, objType, current.getString("Name_"));
        }

        // Sorting by Code_ places split rows such as 6601-0005 right after the other codes that
        // begin with 6601.
        ds.setSort(new String[]{"Code_"});
        return ds.setState(1);
    }

    /**
     * Acts only when the account has assist control and an ObjType_ value other than -1. In that
     * case the account's own row is deleted and replaced by rows built from the month's per-code
     * amounts with a nonzero end amount; otherwise ds is left as it is.
     */
    private static void appendByAssistControl(IHandle handle, String ym, MysqlQuery ds, BatchCache<AccountingObjEntity> objFind, BatchCache<AccountingItemEntity> itemFind, DataRow current, String accCode, boolean assistControl, int objType, String accName) {
        // 自动带出的科目匹配辅助核算时，需要拆分多笔数据 name都是原科目名称
        if (assistControl && current.hasValue("ObjType_") && objType != -1) {
            ds.delete();
            MysqlQuery amountQuery = new MysqlQuery(handle);
            // ObjType_ -2 reads the item amount table and names rows from the item cache. Any
            // other value reads the object amount table and names rows from the object cache.
            if (objType == -2) {
                amountQuery.add("select * from %s", "ac_accounting_amount");
            } else {
                amountQuery.add("select * from %s", "ac_accounting_obj_amount");
            }
            SqlWhere amountWhere = amountQuery.addWhere();
            amountWhere.eq("corp_no_", handle.getCorpNo())
                    .eq("ym_", ym)
                    .eq("acc_code_", accCode)
                    .neq("end_amount_", 0);
            amountWhere.build();
            amountQuery.openReadonly().disableStorage();
            while (amountQuery.fetch()) {
                String code = amountQuery.getString("code_");
                // Each split row takes its amounts from the per-code table. Code_ joins the
                // account and the code, e.g. 6601 and 0005 give 6601-0005, and Name_ joins the
                // account name with the cached name looked up for the code.
                DataRow dataRow = ds.createDataRow()
                        .setValue("Code_", String.format("%s-%s", accCode, code))
                        .setValue("CrAmount_", amountQuery.getDouble("cr_amount_"))
                        .setValue("DrAmount_", amountQuery.getDouble("dr_amount_"))
                        .setValue("InitAmount_", amountQuery.getDouble("init_amount_"))
                        .setValue("Amount_", amountQuery.getDouble("end_amount_"));
                if (objType == -2) {
                    dataRow.setValue("Name_", String.format("%s-%s", accName, itemFind.getOrDefault(AccountingItemEntity::getName_, code)));
                } else {
                    dataRow.setValue("Name_", String.format("%s-%s", accName, objFind.getOrDefault(AccountingObjEntity::getName_, code)));
                }
            }
        }
    }

    @DataValidate(value = "YM_", message = "年月不允许为空！")
    public DataSet profitLossVoucher(IHandle handle, DataRow handIn) {
        //返回本月凭证
        String ym = handIn.getString("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "AC_TranH");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", new Datetime(ym).toMonthBof(), new Datetime(ym).toMonthEof());
        where.eq("AccType_", 3);
        where.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

}
