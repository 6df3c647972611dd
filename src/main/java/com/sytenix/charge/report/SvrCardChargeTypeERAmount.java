/*
 * Supplies the monthly reimbursement pie card. Each row of SvrChargeManageStatis.getPieData1 is
 * copied into the output, with name_ becoming key and value_ becoming value. Results are cached
 * per user for 3600 seconds.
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

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TAcc")
@LastModified(name = "作者乙", date = "2023-09-26")
@Component
@Description(SvrCardChargeTypeERAmount.title)
@Permission("acc.data.report")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.user)
public class SvrCardChargeTypeERAmount
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardChargeTypeERAmount.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "当月费用报销统计数据";

    /**
     * Its fields are named key and value, without the trailing underscore used by the other cards,
     * matching the column names written in process.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key;
        @Column(length = 20, name = "金额")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet origin = new SvrChargeManageStatis().getPieData1(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        // An empty source yields an empty output set that still reports OK.
        if (!origin.eof()) {
            while (origin.fetch()) {
                // Only the two columns are copied, one output row per source row in the same
                // order; other source columns are dropped.
                dataOut.append()
                        .setValue("key", origin.getString("name_"))
                        .setValue("value", origin.getDouble("value_"));
            }
        }
        return dataOut.setOk();
    }

}
