/*
 * Produces bank ledger entries from posted vouchers whose line account matches the bank account
 * root, leaving out vouchers that carry a business number. open runs the header-line query and
 * then, in a second pass, writes a BankName_ into each row whose account code matches a bank info
 * record. output rewinds that same ds and turns each named row into a BankData with signed
 * amounts.
 */
package com.sytenix.accounting.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;
import cn.cerc.mis.core.DataValidateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.services.book.data.BankData;

// 产生银行帐的凭证单据
@LastModified(name = "张三", date = "2023-10-13")
public class AC_TranH implements IBookSource {
    private static final Logger log = LoggerFactory.getLogger(AC_TranH.class);
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.setMaximum(-1);
        // The line amount is the sum of its debit and credit columns, while the direction comes
        // separately from DrCr_.
        ds.add("select h.TBDate_,b.AccCode_,b.DrAmount_+b.CrAmount_ as OriAmount_,h.Final_ as HFinal,b.Final_ as BFinal,b.DrCr_");
        ds.add("from %s h ", "AC_TranH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
        SqlWhere where = ds.addWhere();
        // 指定账套过滤
        where.eq("h.CorpNo_", manage.getCorpNo());
        // Past months use the full date range; the current month takes everything from DateFrom
        // onward.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth()))    //不是当前月
            where.between("h.TBDate_", manage.getDateFrom(), manage.getDateTo());
        else    //是当前月
            where.gte("h.TBDate_ ", manage.getDateFrom());
        // 过滤已过帐单位，且为银行科目的单据
        where.eq("h.Final_", true)
            .like("b.AccCode_", AccBaseFactory.get(manage).ACC_1300_ROOT());
        // 过滤非现金日记帐过来的凭证记录
        where.AND().eq("BusNo_", "").or().isNull("BusNo_", true);
        where.build();
        ds.open();

        // 银行名称
        EntityMany<BankInfoEntity> many = EntityMany.open(manage, BankInfoEntity.class);
        // 返回银行帐特有字段
        while (ds.fetch()) {
            // Rows whose account code matches no bank record keep an empty BankName_ and are
            // dropped in output.
            if (many.dataSet().locate("AccCode_", ds.getString("AccCode_")))
                ds.setValue("BankName_", many.dataSet().getString("Name_"));
        }
    }

    @Override
    public void output(BookDataList list) throws DataValidateException {
        // Rewinds ds, because the name-filling loop in open has already fetched to the end.
        ds.first();
        while (ds.fetch()) {
            // A header and line Final_ mismatch aborts the output, and rows already added stay in
            // the list.
            if (ds.getBoolean("HFinal") != ds.getBoolean("BFinal")) {
                log.warn("source error: {}", ds.sql().text());
                throw new DataValidateException(Lang.as("单头与单身Final值不同步"));
            }
            if (Utils.isEmpty(ds.getString("BankName_")))
                continue;
            BankData data = new BankData();
            data.setBankCode(ds.getString("BankName_"));
            data.setDate(ds.getDatetime("TBDate_"));
            // Debit lines are positive and credit lines negative. A debit of 300 gives OutAmount
            // 300 and LocalEndAmount -300. A credit of 500 gives InAmount 500 and LocalEndAmount
            // 500.
            double oriAmount = ds.getBoolean("DrCr_") ? ds.getDouble("OriAmount_") : -ds.getDouble("OriAmount_");
            // For the bank name equal to this literal the amount becomes zero, so the entry is
            // still added with zero in and ending amounts.
            if ("代收账户".equals(ds.getString("BankName_")))
                oriAmount = 0;
            // Zero takes the else branch, giving an InAmount of 0.
            if (oriAmount > 0) { // 支出的为正值
                data.setOutAmount(oriAmount);
                data.setLocalEndAmount(oriAmount * -1);
            } else { // 收入的为负数
                data.setInAmount(oriAmount * -1);
                data.setLocalEndAmount(oriAmount * -1);
            }
            list.add(data);
        }
    }
}
