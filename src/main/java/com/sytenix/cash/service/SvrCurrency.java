/*
 * Provides setup services for a corporation's currencies. appendDefault runs in one transaction:
 * it inserts the currency head only if it is absent, then makes sure a rate line dated today
 * exists. deleteAll removes every currency head and rate line for the corporation given in the
 * input. main generates client-side source for this service through ServiceSign.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;

@Component
@Scope("prototype")
public class SvrCurrency implements IService {

    @Description("添加默认货币")
    @DataValidate(value = "currency_", name = "币种")
    public boolean appendDefault(IHandle handle, DataRow headIn) {
        String currency = headIn.getString("currency_");
        // 如果货币代码存在，则不再添加
        // 当日汇率记录不存在时新增一条
        try (Transaction tx = new Transaction(handle)) {
            // orElseInsert runs the lambda only when no head exists for this code, so an existing
            // currency keeps its settings.
            EntityOne.open(handle, CurrencyHeadEntity.class, currency)
                    .orElseInsert(item -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setCode_(currency);
                        item.setName_(currency);
                        // CNY gets two decimal places; every other code gets 0.
                        item.setPoint_("CNY".equals(currency) ? 2 : 0);
                        item.setDisable_(false);
                        item.setDefault_(true);
                        item.setRemark_("");
                        item.setNewRate_(1D);

                        // The rate cache is cleared whenever a head is inserted, the same step the
                        // other currency services take after changing a head.
                        CurrencyRate.del(handle);
                    });

            String date = new Datetime().getDate();
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "currencyb", handle.getCorpNo());
            dsB.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("EffectDate_", date)
                    .eq("Code_", currency)
                    .build();
            dsB.open();
            if (dsB.eof()) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("Code_", currency);
                MysqlQuery dsIt = new MysqlQuery(handle);
                dsIt.add("select max(It_) as It_ from %s", "currencyb");
                dsIt.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", currency).build();
                dsIt.open();
                dsB.setValue("It_", dsIt.getInt("It_") + 1);
                dsB.setValue("Rate_", 1);
            } else {
                // An existing line for today is only re-posted with the same date, so its rate is
                // left unchanged.
                dsB.edit();
            }
            dsB.setValue("EffectDate_", date);
            dsB.post();

            // Leaving the try block without reaching commit discards both the head insert and the
            // rate line.
            tx.commit();
        }
        return true;
    }

    @Description("删除所有货币")
    @DataValidate(value = "corp_no_", name = "帐套")
    public boolean deleteAll(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("corp_no_");
        // Unlike the other methods, the corporation comes from headIn and not from the handle;
        // heads and lines are deleted in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select * from %s", "currencyh");
            dsH.addWhere().eq("CorpNo_", corpNo).build();
            dsH.open();
            while (dsH.fetch())
                dsH.delete();

            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "currencyb");
            dsB.addWhere().eq("CorpNo_", corpNo).build();
            dsB.open();
            while (dsB.fetch())
                dsB.delete();
            tx.commit();
        }
        return true;
    }

    /**
     * Generates the client sign source for this service class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCurrency.class);
    }
}
