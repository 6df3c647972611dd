/*
 * Feeds a pie card by asking SvrARAPManage.searchBarData for AP bar data. It copies each returned
 * row's XName_ and Value_ into the key and value fields of a new data set.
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

@CardGroup("FrmAPManage")
@LastModified(name = "陈晓东", date = "2023-09-04")
@Component
@Description("应付账款前五的供应商")
@Permission("acc.ap.manage")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
public class SvrCardAPAmountTop extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAPAmountTop.BodyOutEntity> implements IVuiReportPie {

    /**
     * Declares the supplier-name and amount columns for this card.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "供应商名称")
        String name;
        @Column(length = 20, name = "金额")
        double amount;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The only filter passed is TB_ set to AP; which rows come back, and how many, is decided
        // by searchBarData.
        DataSet dataSet = new SvrARAPManage().searchBarData(handle, DataRow.of("TB_", TBType.AP.name()));
        DataSet dataOut = new DataSet();
        // When the source has no rows, the result is OK and empty.
        if (dataSet.eof()) {
            return dataOut.setOk();
        }
        // Rewinds before the fetch loop so the first source row is copied too.
        dataSet.first();
        while (dataSet.fetch()) {
            dataOut.append().setValue("key", dataSet.getString("XName_"))
                    .setValue("value", dataSet.getString("Value_"));
        }
        return dataOut.setOk();
    }
}
