/*
 * Books a receivable for one source bill without building a statement. Inside one transaction it
 * loads the customer, which throws CusNotFindException if absent, and picks the currency and due
 * date. It asks the bill type's BillSource bean for the customer's open source rows. Only when
 * srcNo is among them does it build a data row from that source row and pass it to readyAR with no
 * header or detail datasets, then commit. If the bill is not found nothing is written, yet state 1
 * is still returned.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.ar.services.ArSourceToPay;
import site.diteng.common.ar.services.ArSourceToPayRecord;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;

@Component
public class ArSourceToPayImpl implements ArSourceToPay {

    /**
     * Supplies the default currency when the customer's own currency is not used.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public DataSet sourceToPay(IHandle handle, ArSourceToPayRecord payData) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            CusInfoEntity entity = EntityQuery
                    .findOne(handle, CusInfoEntity.class, payData.cusCode)
                    .orElseThrow(() -> new CusNotFindException(payData.cusCode));


            // The customer's currency is used only when the FrmCurrencyRate menu is ordered;
            // otherwise the system default applies, and the same currency also filters the source
            // query.
            String currency = CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ? entity.getCurrency_() :
                    currencyRate.DefaultCurrency();
            String dueDate = SvrTranCRBill.getDueDate(entity, handle.getCorpNo());

            DataRow data = new DataRow();
            BillSource obj = SpringBean.get("billSource" + payData.tb, BillSource.class);
            DataSet arS = obj.arSource(handle, payData.cusCode, null, payData.tbDate, currency, payData.toBill);

            // The request fields below override the copied source row; CreateType_ is always set
            // to 随单生成.
            if (arS.locate("TBNo_", payData.srcNo)) {
                data.copyValues(arS.current());
                data.setValue("Currency_", currency);
                data.setValue("CusCode_", payData.cusCode);
                data.setValue("DueDate_", dueDate);
                data.setValue("SalesCode_", payData.salesCode);
                data.setValue("CreateType_", CreateBillEnum.随单生成);
                data.setValue("CardNo_", payData.carNo);
                // Null datasets are passed because no statement is involved; the last flag is
                // false.
                new SvrTranCRBill_readyAR().readyAR(handle, null, null, data, false);
                tx.commit();
            }
        }

        return new DataSet().setState(1);
    }
}
