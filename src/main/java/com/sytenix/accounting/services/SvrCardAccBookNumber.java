/*
 * Reports, for each of the six months before the current one, how many effective vouchers were
 * entered manually and how many automatically. A voucher counts as manual when its BusNo_ is
 * empty. Results are cached per user for an hour.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Ac_tranh;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TAcc")
@Component
@Scope("prototype")
@Description("会计凭证比例统计")
@Permission("acc.data.report")
@LastModified(main = "王小明", name = "王小明", date = "2024-03-08")
@ServiceCache(expire = 60 * 60, level = ServiceCacheLevel.user)
public class SvrCardAccBookNumber extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAccBookNumber.AccBookEntity>
        implements IVuiReportBar {

    /**
     * Declares the report's body columns: year-month, manual count and automatic count.
     */
    public static class AccBookEntity extends CustomEntity {
        @Column(length = 10, name = "年月")
        Integer ym_;

        @Column(length = 20, name = "手工笔数")
        Integer manual_number_;

        @Column(length = 20, name = "自动笔数")
        Integer automatic_number_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        DataSet dataSet = new DataSet();
        // The range runs from six months back to one month back, both whole months. Run in July,
        // it covers January through June.
        Datetime startTime = new Datetime().inc(Datetime.DateType.Month, -6);
        Datetime endTime = new Datetime().inc(Datetime.DateType.Month, -1);
        EntityMany<Ac_tranh> acTranhMany = EntityMany.open(handle, Ac_tranh.class, (Consumer<SqlWhere>) where -> {
            where.between("TBDate_", startTime.toMonthBof(), endTime.toMonthEof());
            where.eq("Status_", TBStatusEnum.已生效);
        });
        Map<String, DataRow> acMap = new HashMap<>();
        // Every month in the range gets a zero row first, so months without vouchers still appear.
        // acMap lets each voucher find its row by year-month.
        for (Datetime startDate = startTime; !startDate.after(endTime); startDate = startDate.inc(Datetime.DateType.Month,
                1)) {
            dataSet.append();
            dataSet.setValue("key", startDate.getYearMonth());
            dataSet.setValue(Lang.as("手工笔数"), 0);
            dataSet.setValue(Lang.as("自动笔数"), 0);
            acMap.put(startDate.getYearMonth(), dataSet.current());
        }
        acTranhMany.forEach(item -> {
            var yearMonth = item.getTBDate_().getYearMonth();
            // The voucher query is bounded by the same month range, so every year-month found here
            // already has a row.
            this.append(acMap.get(yearMonth), Utils.isEmpty(item.getBusNo_()));
        });
        // Rows are sorted by their year-month key so the months read in order.
        dataSet.setSort("key");
        return dataSet.setOk();
    }

    /**
     * Adds one to the manual count when bool is true, otherwise to the automatic count.
     */
    private void append(DataRow dataRow, Boolean bool) {
        if (bool) {
            dataRow.setValue(Lang.as("手工笔数"), dataRow.getInt(Lang.as("手工笔数")) + 1);
        } else {
            dataRow.setValue(Lang.as("自动笔数"), dataRow.getInt(Lang.as("自动笔数")) + 1);
        }
    }

}
