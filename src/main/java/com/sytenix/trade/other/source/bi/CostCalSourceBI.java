/*
 * Copies each detail row of a header/body DataSet pair into CostCalCenterEntity, at most once per
 * document number, recording the header's department code and the exchange-rate-converted unit
 * price.
 */
package com.sytenix.trade.other.source.bi;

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
public class CostCalSourceBI extends ICostCalSource {

    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        EntityMany<CostCalCenterEntity> entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        // A document number that already has any cost rows makes the call return without
        // inserting, so repeating it adds nothing.
        if (entityCost.isPresent()) {
            return;
        }
        //查询CostCalMethod是否计算金额小数位
        dsB.first();
        // pointUP is the rounding scale for unit prices, read once per call.
        int pointUP = CostCalMethod.getPoint(handle);
        //循环插入成本积存档
        while (dsB.fetch()) {
            // Example: OriUP_ 8 with ExRate_ 1.5 gives 12 before rounding; unlike the other
            // sources, SpareNum_ is not read, so every row keeps this price.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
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
