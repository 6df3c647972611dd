/*
 * Supplies the department reimbursement report card. Sample data configured for
 * CardChargeDeptERAmount is returned if present. Otherwise each row of the line data from
 * SvrChargeManageStatis is copied into key_ and value_ columns, whose display names come from
 * BodyOutEntity. Results are cached per user for 3600 seconds.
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
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.charge.services.SvrChargeManageStatis;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TAcc")
@LastModified(name = "作者乙", date = "2023-09-26")
@Component
@Description(SvrCardChargeDeptERAmount.title)
@Permission("acc.data.report")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.user)
public class SvrCardChargeDeptERAmount
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardChargeDeptERAmount.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "部门当月报销统计数据";

    /**
     * Declares the output columns; their name attributes become the captions that process attaches
     * through buildFields.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "部门")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardChargeDeptERAmount");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        DataSet origin = new SvrChargeManageStatis().getLineData1(handle, DataRow.of());
        // With no source rows, the source set is returned as is, without the captions that are
        // added at the end.
        if (origin.eof()) {
            return origin.setOk();
        }
        DataSet dataOut = new DataSet().setMeta(true);
        // Each source row adds one output row, so the department name in name_ becomes key_ and
        // its amount becomes value_.
        while (origin.fetch()) {
            dataOut.append();
            dataOut.setValue("key_", origin.getString("name_"))
                    .setValue("value_", origin.getDouble("value_", -2));
        }

        // Runs after the loop, adding each BodyOutEntity field to the output's field list with its
        // column name as the display name.
        IVuiReport.buildFields(BodyOutEntity.class)
                .forEach((field, name) -> dataOut.fields().add(field).setName(name));

        return dataOut.setOk();
    }

}
