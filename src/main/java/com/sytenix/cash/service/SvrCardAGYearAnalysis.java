/*
 * Produces twelve month rows for a yearly report card. When SysMenuList has sample data for
 * CardAGYearAnalysis, that data is returned as is. Otherwise the JSON saved in the Reportmsg
 * record keyed by ReportAGYearAnalysis is parsed, and its head fields AGMonthAmount1 to
 * AGMonthAmount12 become the month rows.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.Reportmsg;
import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@LastModified(name = "陈晓东", date = "2023-08-31")
@Component
@Description("年度退货汇总数智分析")
@Permission("sell.report.total")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardAGYearAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAGYearAnalysis.BodyOutEntity> implements IVuiReportBar {

    /**
     * Each output row holds a month label in key_ and that month's amount in value_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;

    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        //判断有没有示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardAGYearAnalysis");
        // Sample data takes precedence, so the stored report is not read at all when sample data
        // exists.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, ReportTypeEnum.ReportAGYearAnalysis.name());
        // A missing report record or empty stored JSON yields an OK result with no rows, rather
        // than twelve zero rows.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();
        List<String> groups = new ArrayList<>();
        // Builds each label from the month number plus the translated month suffix and reads the
        // matching head field, so month 3 reads AGMonthAmount3. Every month gets a row, whether or
        // not its field holds a value.
        for (int i = 1; i <= 12; i++) {
            String key = i + Lang.as("月");
            groups.add(key);
            String field = String.format("%s%s", "AGMonthAmount", i);
            BodyOutEntity body = new BodyOutEntity();
            body.key_ = key;
            body.value_ = head.getDouble(field, -2);
            ds.append().current().loadFromEntity(body);
        }
        return ds.setOk();
    }

}
