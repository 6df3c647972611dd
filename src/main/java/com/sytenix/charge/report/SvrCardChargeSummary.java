/*
 * Supplies the expense summary card by passing through whatever SvrChargeManageStatis.getData
 * returns, marked OK. Results are cached per user for 3600 seconds.
 */
package com.sytenix.charge.report;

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

import com.sytenix.charge.services.SvrChargeManageStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TAcc")
@LastModified(name = "作者乙", date = "2023-09-26")
@Component
@Description(SvrCardChargeSummary.title)
@Permission("acc.data.report")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.user)
public class SvrCardChargeSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardChargeSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "企业费用数据摘要";

    /**
     * Describes key_ and value_ columns, but process builds no fields from it, so the returned
     * columns are those of the source set.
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
        DataSet origin = new SvrChargeManageStatis().getData(handle, DataRow.of());
        // A non-empty source replaces the output outright. An empty one is swapped for a fresh
        // DataSet, so the caller gets no rows in that case and still gets an OK status.
        if (!origin.eof()){
            dataOut = origin;
        }
        return dataOut.setOk();
    }

}
