package com.sytenix.charge.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyClassEntity;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * 物品报废单: kept as the return slip is (search, append, download, modify, confirm, void), with its own
 * document type, permission and words; only confirming moves the stock otherwise.
 */
@Description("物品报废单")
@Component
public class SvrChargeTranBL extends SvrChargeTranAT {

    @Override
    protected TBType tb() {
        return TBType.BL;
    }

    @Override
    protected String caption(String text) {
        return text.replace(Lang.as("还库"), Lang.as("报废"));
    }

    /**
     * 更新物品库存: the scrapped goods leave the stock of their class and its quantity in use.
     */
    @Override
    protected void updateWareStock(IHandle handle, ChargeOfficeSupplyBEntity cosB, String hCode, String deptCode) throws DataValidateException {
        double num = cosB.getNum_();
        // 扣减物品种类头表
        EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, cosB.getClassCode_())
                .isEmptyThrow(() -> new DataValidateException(String.format((Lang.as("物品代码%s不存在")), cosB.getClassCode_())))
                .update(item -> {
                    if (num > item.getUseNum_()) {
                        throw new RuntimeException(Lang.as("报废数量不允许大于领用数量"));
                    }
                    item.setUseNum_(item.getUseNum_() - num);
                    item.setStock_(item.getStock_() - num);
                });
    }
}
