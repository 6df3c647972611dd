/*
 * Builds a six-month report of payable offset amounts by summing ActualAmount_ and BillAmount_
 * from AP-type Arapamount rows for the current month and the five before it. process returns menu
 * sample data when SysMenuList holds some for this card. Otherwise getData produces rows with
 * key_, value1_ and value2_, and process renames the value columns to the labels in the Column
 * annotations of the body-out class.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.Arapamount;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmAPManage")
@Description("每月应付冲账金额")
@Component
@Permission("acc.ap.manage")
@LastModified(name = "李明", date = "2024-04-07", main = "李明")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.user)
public class SvrCardCpOffsetAmount
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCpOffsetAmount.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "每月应付冲账金额";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList menus = new SysMenuList();
        // When sample data exists under this card key it is returned as it is, and no query runs.
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCpOffsetAmount");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        // 获取数据
        DataSet origin = this.getData(handle);

        // 组装导出格式
        DataSet dataOut = new DataSet();
        // Java does not guarantee the order of getDeclaredFields, so the output column order may
        // differ from the declaration order.
        var fields = this.getBodyOutClass().getDeclaredFields();
        origin.forEach(row -> {
            dataOut.append();
            for (var field : fields) {
                var code = field.getName();
                Column anno = field.getDeclaredAnnotation(Column.class);
                String name = anno.name();
                // key_ keeps its code name while every other field takes its Column label, so
                // value1_ becomes 已冲金额. Every value is copied across as a string.
                dataOut.setValue("key_".equals(code) ? code : name,
                        row.getString(code));
            }
        });
        return dataOut.setOk();
    }

    /**
     * Returns one row per month, oldest first, with value1_ holding the summed ActualAmount_ and
     * value2_ the summed BillAmount_ for that month.
     */
    private DataSet getData(IHandle handle) {
        Datetime now = new Datetime();
        // 初始化数据
        DataSet dataSet = new DataSet();
        // 获取累积数据
        DataSet ds = EntityQuery.findDataSet(handle, Arapamount.class, where -> {
            where.eq("TB_", TBType.AP.name());
            where.between("YM_", now.inc(Datetime.DateType.Month, -5).getYearMonth(), now.getYearMonth());
        });

        // Seeds all six months with zeros so that months with no records still appear; in June,
        // for example, the keys run from January through June.
        for (int i = 5; i >= 0; i--) {
            var ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            dataSet.append()
                    .setValue("key_", ym)
                    .setValue("value1_", 0)
                    .setValue("value2_", 0);
        }

        while (ds.fetch()) {
            String ym = ds.getString("YM_");
            if (dataSet.locate("key_", ym)) {
                // Each amount is added to the month's running total and rounded with
                // Utils.roundTo(…, -4) at every step, so several records for one month accumulate
                // into a single row.
                dataSet.setValue("value1_", Utils.roundTo(
                        ds.getDouble("ActualAmount_") + dataSet.getDouble("value1_"), -4));
                dataSet.setValue("value2_", Utils.roundTo(
                        ds.getDouble("BillAmount_") + dataSet.getDouble("value2_"), -4));
            } else {
                // A YM_ that matches none of the seeded keys gets its own row, appended after the
                // six seeded months.
                dataSet.append()
                        .setValue("key_", ym)
                        .setValue("value1_", ds.getDouble("ActualAmount_"))
                        .setValue("value2_", ds.getDouble("BillAmount_"));
            }
        }
        return dataSet;
    }

    public static class BodyOutEntity extends CustomEntity {

        @Column(name = "年月", length = 20)
        String key_;

        @Column(name = "已冲金额", length = 20)
        double value1_;

        @Column(name = "未冲金额", length = 20)
        double value2_;

    }
}
