/*
 * Counts this month's receipt and payment documents by document type for a pie card. It reads
 * SvrCashManage.searchEchartsData with server set to right. Each row's Name_ becomes key and its
 * Value_, read as an int, becomes value. An empty source yields an empty data set marked OK, and
 * results are cached per user with an expiry of 30 * 60.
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

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmAPManage")
@LastModified(name = "李明", date = "2023-09-26")
@Component
@Description("当月收付账款统计数据")
@Permission("acc.ap.manage")
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardCashARAPNum extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCashARAPNum.BodyOutEntity> implements IVuiReportPie {
    /**
     * Public copy of the card's descriptive text, matching the Description annotation.
     */
    public static final String title = "当月收付账款统计数据";

    /**
     * key is the document type label and value is the number of documents of that type.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "单别")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // server = right selects the per-type count series from the shared chart query.
        DataSet origin = new SvrCashManage().searchEchartsData(handle, DataRow.of("server", "right"));
        DataSet dataOut = new DataSet();
        // An empty source skips the loop and leaves dataOut with no rows.
        if (!origin.eof()) {
            while (origin.fetch()) {
                dataOut.append().setValue("key", origin.getString("Name_"))
                        .setValue("value", origin.getInt("Value_"));
            }
        }
        return dataOut.setOk();
    }
}
