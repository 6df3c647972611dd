/*
 * Supplies a bar chart of offset versus outstanding receivable amounts for the current month and
 * the five before it. Registered sample data for this card short-circuits the query. Otherwise
 * getData sums ActualAmount_ and BillAmount_ of the AR and AS rows in Arapamount per month into
 * six zeroed rows. process then renames every column except key_ to its Column name. Values are
 * copied as strings by reflection over BodyOutEntity's fields.
 */
package com.sytenix.ar.services;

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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.Arapamount;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmARManage")
@Component
@Description("每月应收冲账金额")
@Permission("acc.ar.manage")
@LastModified(name = "王明", date = "2024-04-07", main = "王明")
@ServiceCache(expire = 60 * 30L, level = ServiceCacheLevel.user)
public class SvrCardCrOffsetAmount extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCrOffsetAmount.BodyOutEntity>
        implements IVuiReportBar {

    public final static String title = "每月应收冲账金额";

    // 明细数据输出类
    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "年月", length = 20)
        String key_;
        @Column(name = "已冲金额", length = 20)
        double value1_;
        @Column(name = "未冲金额", length = 20)
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList menus = new SysMenuList();
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCrOffsetAmount");
        if (sampleData.isPresent()) {// 存在示例数据时直接返回
            return sampleData.get().setOk();
        }

        DataSet origin = getData(handle);
        DataSet dataOut = new DataSet();
        // Output columns follow the declared fields: key_ stays as the month key, and the amount
        // fields take their display names.
        Field[] fields = getBodyOutClass().getDeclaredFields();
        origin.forEach(row -> {
            dataOut.append();
            for (Field field : fields) {
                String code = field.getName();
                String name = field.getDeclaredAnnotation(Column.class).name();
                dataOut.setValue("key_".equals(code) ? code : name, row.getString(code));
            }
        });
        return dataOut.setOk();
    }

    /**
     * 近6个月的数据查询
     */
    private DataSet getData(IHandle handle) {
        // A single timestamp keeps the query range and the prebuilt months on the same current
        // month.
        Datetime now = new Datetime();
        DataSet dataSet = new DataSet();

        // Matches TB_ of AR or the literal "AS", with YM_ from five months back through the
        // current month inclusive.
        DataSet ds = EntityQuery.findDataSet(handle, Arapamount.class, where -> {
            where.in("TB_", Arrays.asList(TBType.AR.name(), "AS"));
            where.between("YM_", now.inc(Datetime.DateType.Month, -5).getYearMonth(), now.getYearMonth());
        });
        // Six rows from oldest to newest, seeded with integer zeros that getDouble reads back as
        // 0.0 during accumulation.
        for (int i = 5; i >= 0; i--) {
            String ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            dataSet.append().setValue("key_", ym).setValue("value1_", 0).setValue("value2_", 0);
        }

        while (ds.fetch()) {
            String ym = ds.getString("YM_");
            // ActualAmount_ accumulates into value1_ (offset) and BillAmount_ into value2_
            // (outstanding), so several rows for one month add up; each total is rounded at -4.
            if (dataSet.locate("key_", ym)) {
                dataSet.setValue("value1_", Utils.roundTo(ds.getDouble("ActualAmount_") + dataSet.getDouble("value1_"), -4));
                dataSet.setValue("value2_", Utils.roundTo(ds.getDouble("BillAmount_") + dataSet.getDouble("value2_"), -4));
            } else {
                // Covers a month outside the prebuilt six; such a row stores the raw amounts
                // without rounding.
                dataSet.append().setValue("key_", ym).setValue("value1_", ds.getDouble("ActualAmount_"))
                        .setValue("value2_", ds.getDouble("BillAmount_"));
            }
        }
        return dataSet;
    }
}
