/*
 * Produces monthly receipt and payment amounts for a bar card. When SysMenuList supplies sample
 * data under CardCashARAPAmount, that set is returned unchanged. Otherwise
 * SvrCashManage.searchEchartsData with server set to down gives one row per month. Each row is
 * mapped from XName_ to key_, ARAmount_ to value1_ and APAmount_ to value2_. Field definitions
 * built from BodyOutEntity are added after the loop, so they are present whether or not any rows
 * were appended.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmAPManage")
@LastModified(name = "李明", date = "2023-09-26")
@Component
@Description("每月收支金额统计数据")
@Permission("acc.ap.manage")
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardCashARAPAmount extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCashARAPAmount.BodyOutEntity> implements IVuiReportBar {
    /**
     * Public copy of the card's descriptive text, identical to the Description annotation.
     */
    public static final String title = "每月收支金额统计数据";

    /**
     * key_ is the month label, value1_ the amount received and value2_ the amount paid.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "月份")
        String key_;
        @Column(length = 20, name = "收款金额")
        double value1_;
        @Column(length = 20, name = "付款金额")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        SysMenuList menus = new SysMenuList();
        // Sample data short-circuits everything below, including the live query and the field
        // definitions.
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCashARAPAmount");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        // server = down selects the monthly series from the shared chart query. The sibling cards
        // pass left and right.
        DataSet origin = new SvrCashManage().searchEchartsData(handle, DataRow.of("server", "down"));
        DataSet dataOut = new DataSet().setMeta(true);
        if (!origin.eof()) {
            origin.first();
            while (origin.fetch()) {
                // append comes first, and the chained setValue calls then fill the newly appended
                // row.
                dataOut.append();
                dataOut.setValue("key_", origin.getString("XName_"))
                        .setValue("value1_", origin.getDouble("ARAmount_", -2))
                        .setValue("value2_", origin.getDouble("APAmount_", -2));
            }
        }
        // Field names and display names come from the Column annotations on BodyOutEntity.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> dataOut.fields().add(field).setName(name));
        return dataOut.setOk();
    }
}
