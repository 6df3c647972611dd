/*
 * Handles opening-balance entries in AC_Init. Inside a transaction, save checks that the
 * not-yet-final entries of one year-month balance assets against liabilities and equity, using
 * each account's type and debit/credit flag from AccType2. Only then does it mark them final and
 * commit. GetInitByCode reads one entry's amount by year-month and account code and returns 0 when
 * the entry is absent. delete_AC_Init removes one entry by the same key.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcInitEntity;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.make.form.CorpConfig;

@Component
@Scope("prototype")
public class TAppInitAccInput extends CustomService {

    // 校验期初余额平衡后，将该年月未生效的期初明细设为生效
    public boolean save() throws ParseException, DataException {
        try (Transaction tx = new Transaction(this)) {
            String ym = this.dataIn().head().getString("YM_");
            Datetime curDate = new Datetime(ym);
            // The validity-date check runs only when the company configuration enables it, and it
            // runs before any balance is read.
            if (CorpConfig.validityDate(this))
                TbUtils.ValidityDate(this, curDate, true);
            // 先检查录入是否达平衡要求
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select ai.Amount_,ac.Type_,ac.DrCr_");
            cdsTmp.add("from %s ai inner join %s ac", "AC_Init", "AccType2");
            cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
            cdsTmp.addWhere().eq("ai.CorpNo_", this.getCorpNo())
                    .eq("ai.YM_", ym)
                    .eq("ai.Final_", 0)
                    .build();
            cdsTmp.open();
            // An empty result means there is nothing left to finalise for this month, so it stops
            // before any totals are computed.
            if (cdsTmp.eof())
                throw new DataValidateException(Lang.as("\u6ca1\u6709\u9700\u8981\u751f\u6548\u7684\u671f\u521d\u660e\u7ec6\uff01"));

            // Asset-type accounts (Type_ 0) add their amount when DrCr_ is false and subtract it
            // when DrCr_ is true; rows with a negative Type_ fall into neither total.
            double totalAssets = Utils.roundTo(cdsTmp.records().stream().
                    mapToDouble(row -> {
                        if (row.getInt("Type_") == 0) {
                            return !row.getBoolean("DrCr_") ? row.getDouble("Amount_") : -row.getDouble("Amount_");
                        } else {
                            return 0.0D;
                        }
                    }).sum(), -2);
            // Other types (Type_ above 0) use the opposite sign rule and add the amount when DrCr_
            // is true. Example: assets of 1000 with DrCr_ false and 200 with DrCr_ true give 800,
            // which balances a single liability of 800 with DrCr_ true.
            double totalDept = Utils.roundTo(cdsTmp.records().stream().
                    mapToDouble(row -> {
                        if (row.getInt("Type_") > 0) {
                            return row.getBoolean("DrCr_") ? row.getDouble("Amount_") : -row.getDouble("Amount_");
                        } else {
                            return 0.0D;
                        }
                    }).sum(), -2);

            // Both sides are rounded the same way before this exact comparison, so summation noise
            // in the doubles does not by itself produce a mismatch.
            if (totalAssets != totalDept) {
                throw new DataValidateException(String.format(Lang.as("\u8d44\u4ea7\u7c7b\u671f\u521d\u4f59\u989d\u6c47\u603b\uff1a%s\uff0c\u8d1f\u503a\u53ca\u6743\u76ca\u6c47\u603b\uff1a%s\uff0c\u4e8c\u8005\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u751f\u6548\uff01"),
                        Utils.formatFloat("#.##", totalAssets), Utils.formatFloat("#.##", totalDept)));
            }

            // Only rows still at Final_ 0 for the month are flipped, which matches the set that
            // was just checked; the commit below is reached only if the balance test passed.
            EntityMany.open(this, AcInitEntity.class, (Consumer<SqlWhere>) where -> where.eq("YM_", ym)
                            .eq("Final_", 0))
                    .updateAll(item -> {
                        item.setFinal_(true);
                    });
            tx.commit();
            return true;
        }
    }

    // 根据代码取期初表
    public static double GetInitByCode(IHandle handle, String accCode, String initYM) throws WorkingException {
        if (Utils.isEmpty(initYM)) {
            throw new WorkingException(Lang.as("\u671f\u521d\u5e74\u6708\u672a\u8bbe\u7f6e\uff0c\u8bf7\u5148\u5230\u7cfb\u7edf\u53c2\u6570\u4e2d\u8bbe\u7f6e\u597d\u540e\u518d\u8fdb\u884c\u6b64\u4f5c\u4e1a\uff01"));
        }
        // The key array holds the year-month first and the account code second, the same order
        // delete_AC_Init uses.
        AcInitEntity entity = EntityQuery
                .findOne(handle, AcInitEntity.class, new String[]{initYM, accCode})
                .orElse(null);
        // A missing entry is treated as a zero opening balance rather than as an error.
        return entity == null ? 0 : entity.getAmount_();
    }

    public boolean delete_AC_Init() throws ParseException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String ym = this.dataIn().head().getString("YM_");
            String accCode = this.dataIn().head().getString("AccCode_");
            // A missing entry raises WorkingException naming the month and account, so the delete
            // and the commit are never reached.
            EntityOne.open(this, AcInitEntity.class, new String[]{ym, accCode})
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("\u5f00\u8d26\u5e74\u6708%s-\u4f1a\u8ba1\u79d1\u76ee%s\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u6267\u884c\u5220\u9664\u52a8\u4f5c\uff01"), ym, accCode)))
                    .delete();
            tx.commit();
            return true;
        }
    }

}
