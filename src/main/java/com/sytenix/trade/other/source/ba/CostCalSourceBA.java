/*
 * Copies each body row of a document into the cost-calculation center table with type false and
 * the header's department code as object code. The unit price is converted by the header exchange
 * rate to the company's price precision. A document number that already has center rows is
 * skipped.
 */
package com.sytenix.trade.other.source.ba;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;

import com.sytenix.trade.entity.CostCalCenterEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.trade.other.ICostCalSource;

@Component
public class CostCalSourceBA extends ICostCalSource {

    /**
     * Returns early when center rows already exist for the number, so a second call inserts
     * nothing.
     */
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        var entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        if (entityCost.isPresent()) {
            return;
        }

        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // For example OriUP_ 4 at ExRate_ 0.5 gives 2.
            double  oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                item.setType_(false);
                item.setObj_code_(dsH.getString("DeptCode_"));
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                item.setOri_up_(oriUP);
                item.setTo_cost_(false);
                item.setConfirm_time_(new Datetime());
            });
        }
    }
}
