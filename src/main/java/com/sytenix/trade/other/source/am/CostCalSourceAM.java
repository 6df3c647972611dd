/*
 * Stages the body rows of a department document into CostCalCenterEntity for later cost
 * calculation, marking every row as type true. The class defines only insertDetail, so the other
 * ICostCalSource behaviour comes from the base class. Nothing is staged if rows for the document
 * number already exist.
 */
package com.sytenix.trade.other.source.am;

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
public class CostCalSourceAM extends ICostCalSource {

    public void insertDetail(IHandle handle, DataSet dsH, DataSet dsB) {
        String tbNo = dsH.getString("TBNo_");
        var entityCost = EntityMany.open(handle, CostCalCenterEntity.class, tbNo);
        if (entityCost.isPresent())
            return;
        dsB.first();
        int pointUP = CostCalMethod.getPoint(handle);
        while (dsB.fetch()) {
            // The original price is multiplied by ExRate_ and rounded to the CostCalMethod point.
            // SpareNum_ is not checked here, so every row keeps this converted price.
            double oriUP = Utils.roundTo(dsB.getDouble("OriUP_") * dsH.getDouble("ExRate_"), pointUP);
            // 插入数据
            entityCost.insert(item -> {
                item.setTb_(dsH.getString("TB_"));// 单别
                item.setTb_date_(dsH.getDatetime("TBDate_"));// 开单日期
                item.setTb_no_(tbNo);// 单据号
                item.setIt_(dsB.getInt("It_"));// 行号
                item.setType_(true);
                // The department, not a customer, is recorded as the object code.
                item.setObj_code_(dsH.getString("DeptCode_"));// 部门
                item.setPart_code_(dsB.getString("PartCode_"));
                item.setCw_code_(dsB.getString("CWCode_"));
                item.setNum_(dsB.getDouble("Num_"));
                item.setOri_up_(oriUP);
                item.setTo_cost_(false);// 计算成本
                item.setConfirm_time_(new Datetime());// 录入时间
            });
        }
    }
}
