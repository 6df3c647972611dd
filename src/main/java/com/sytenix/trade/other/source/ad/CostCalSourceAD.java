/*
 * Copies the body lines of a department document into the cost center table once per document
 * number, returning without inserting if rows already exist. Unlike the AB source, the unit price
 * is only multiplied by ExRate_ with no tax division, and the object code is the header's
 * DeptCode_. Cost price calculation and detail loading use the ICostCalSource behaviour, since
 * neither is overridden here.
 */
package com.sytenix.trade.other.source.ad;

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
public class CostCalSourceAD extends ICostCalSource {
    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class,
                tbNo);
        if (entityCost.isPresent()) {
            return;
        }
        // 进入成本中心表
        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // No tax step: OriUP_ 50 with ExRate_ 7 gives 350, rounded to pointUP.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));
                item.setTb_date_(dsH.getDatetime("TBDate_"));
                item.setTb_no_(tbNo);
                item.setIt_(dsB.getInt("It_"));
                // Every line is stored with type true and Num_ exactly as read, whatever its sign.
                item.setType_(true);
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
