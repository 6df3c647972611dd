/*
 * Turns one source bill directly into payables without building a payable statement. sourceToPay
 * resolves the supplier, its currency and its due date. It then lists the supplier's sources
 * through the BillSource bean for the bill type and passes the matching row to readyAP with no
 * statement head or lines.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.ap.services.ApSourceToPayCP;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;

@Component
public class ApSourceToPayCPImpl implements ApSourceToPayCP {

    /**
     * Used only to supply the default currency when FrmCurrencyRate is not an ordered menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public DataSet sourceToPay(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            String srcNo = headIn.getString("TBNo_");//原单别TBNo_
            String supCode = headIn.getString("SupCode_");//供应商代码
            String tb = headIn.getString("TB_");//单别
            ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);//收款单类型
            FastDate tbDate = headIn.getFastDate("TBDate_");
            // An unknown supplier code throws SupNotFindException before any write.
            SupInfoEntity entity = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            // The supplier's own currency applies only when FrmCurrencyRate is ordered. The chosen
            // currency also filters the source search below.
            String currency = CusMenus.isOrderMenu(handle,"FrmCurrencyRate") ? entity.getCurrency_() : currencyRate.DefaultCurrency();
            String dueDate = SvrTranCPBill.getDueDate(entity);
            DataRow data = new DataRow();
            BillSource obj = SpringBean.get("billSource" + tb, BillSource.class);
            DataSet apS = obj.apSource(handle, supCode, null, tbDate, currency, toBill);
            // If the bill is not in the result, nothing is written or committed, yet state 1 is
            // still returned.
            if (apS.locate("TBNo_", srcNo)){
                data.copyValues(apS.current());
                data.setValue("Currency_",currency);//币种别
                data.setValue("SupCode_",supCode);//供应商代码
                data.setValue("DueDate_",dueDate);//到期日
                data.setValue("CreateType_", CreateBillEnum.随单生成);//建档类型
                // 转应付帐款
                new SvrTranCPBill_readyAP().readyAP(handle,null,null, data);
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }
}
