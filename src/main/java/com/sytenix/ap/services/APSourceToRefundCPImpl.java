/*
 * For the source number SrcNo_, finds the company's APCashH payments that are effective and final
 * with ABNo_ equal to it. Each one is first set back to not effective and then voided through the
 * TAppTranAP.update_status service. All of this runs in one transaction, and a failed call throws
 * before the commit. An empty result set changes nothing and still returns state 1.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.ap.services.APSourceToRefundCP;
import site.diteng.common.sign.FinanceServices;

@Component
public class APSourceToRefundCPImpl implements APSourceToRefundCP {

    @Override
    public DataSet sourceToRefund(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        String srcNo = headIn.getString("SrcNo_");

        // 将源单关联的已生效付款单先撤销再作废
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select TBNo_ from %s where CorpNo_='%s'", "APCashH", handle.getCorpNo());
            // srcNo goes through Utils.safeString because it is formatted directly into the SQL
            // text.
            query.add("and ABNo_='%s' and Status_=%s and Final_=1", Utils.safeString(srcNo), TBStatusEnum.已生效.ordinal());
            query.openReadonly();

            // One row object is reused for every payment; TBNo_ and Status_ are overwritten on
            // each pass, so no values carry over.
            DataRow in = new DataRow();
            while (query.fetch()) {
                in.setValue("TBNo_", query.getString("TBNo_")).setValue("Status_", TBStatusEnum.未生效)
                        .setValue("isAsync", true);
                FinanceServices.TAppTranAP.update_status
                        .callLocal(handle, in).isOkElseThrow();

                // Voiding is the second call because it comes after the undo to not effective;
                // isOkElseThrow stops the loop on the first failure.
                in.setValue("Status_", TBStatusEnum.已作废);
                FinanceServices.TAppTranAP.update_status
                        .callLocal(handle, in).isOkElseThrow();
            }
            // The commit is reached only when every payment has passed both status changes.
            tx.commit();
        }

        return new DataSet().setState(1);
    }
}
