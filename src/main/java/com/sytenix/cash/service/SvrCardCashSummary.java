/*
 * Summarises the company's funds as key/value rows for a group card, reading
 * SvrCashManage.searchEchartsData with server set to left. Each source row's Name_ becomes key_
 * and its Value_, read as a double with the extra argument -2, becomes value_. An empty source
 * yields an empty data set marked OK, and results are cached per user with an expiry of 30 * 60.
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
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmARManage")
@LastModified(name = "李明", date = "2023-09-26")
@Component
@Description("企业资金数据摘要")
@Permission("acc.ar.manage")
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardCashSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCashSummary.BodyOutEntity> implements IVuiReportGroup {
    /**
     * Public copy of the card's descriptive text, matching the Description annotation.
     */
    public static final String title = "企业资金数据摘要";

    /**
     * key_ holds the item label and value_ holds the amount.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet();
        // server = left selects the fund summary series from the shared chart query, which other
        // cards read with down and right.
        DataSet origin = new SvrCashManage().searchEchartsData(handle, DataRow.of("server", "left"));
        // With no source rows the loop is skipped, and dataOut is returned empty.
        if (!origin.eof()) {
            while (origin.fetch()) {
                dataOut.append().setValue("key_", origin.getString("Name_"))
                        .setValue("value_", origin.getDouble("Value_", -2));
            }
        }
        return dataOut.setOk();
    }
}
