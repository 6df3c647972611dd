/*
 * Fills a pie card with the customers that have the largest receivables, using the rows from
 * SvrARAPManage.searchBarData with TB_ set to AR. Each source row's XName_ becomes key and its
 * Value_ becomes value, in source order. An empty source yields an empty data set marked OK.
 * Results are cached per user with an expiry of 30 * 60.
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

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmARManage")
@LastModified(name = "李明", date = "2023-09-04")
@Component
@Description("应收账款前五的客户")
@Permission("acc.ar.manage")
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardARAmountTop extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardARAmountTop.BodyOutEntity> implements IVuiReportPie {

    /**
     * key carries the customer name and value carries the amount. The field names must match the
     * keys set in process.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "客户名称")
        String key;
        @Column(length = 20, name = "金额")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet origin = new SvrARAPManage().searchBarData(handle, DataRow.of("TB_", TBType.AR.name()));
        DataSet dataOut = new DataSet();
        // Returns at once for an empty source, so the cursor calls below run only when there is at
        // least one row.
        if (origin.eof()) {
            return dataOut.setOk();
        }
        // Rewinds the cursor before the fetch loop walks the rows.
        origin.first();
        while (origin.fetch()){
            // Each source row produces exactly one output row.
            dataOut.append().setValue("key", origin.getString("XName_")).setValue("value",origin.getString("Value_"));
        }
        return dataOut.setOk();
    }
}
