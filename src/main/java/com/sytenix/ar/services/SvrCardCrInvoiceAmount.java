/*
 * Supplies a chart of issued versus not-yet-issued output invoice amounts for the current month
 * and the five before it. When sample data is registered for this card, it is returned as is and
 * no query runs. Otherwise getData reads the CR rows of the monthly invoice-amount table in that
 * range and adds finish_amount_ and end_amount_ into a zeroed row per month. process then renames
 * the columns: key_ keeps its name, and the two values take their Column names.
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

import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmARManage")
@Component
@Description("每月已开和未开销项发票")
@Permission("acc.ar.manage")
@LastModified(name = "王明", date = "2024-04-07", main = "王明")
@ServiceCache(expire = 60 * 30L, level = ServiceCacheLevel.user)
public class SvrCardCrInvoiceAmount extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCrInvoiceAmount.BodyOutEntity>
        implements IVuiReportLine {

    public final static String title = "每月已开和未开销项发票";
    // 明细数据输出类

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "年月", length = 20)
        String key_;
        @Column(name = "已开发票", length = 20)
        double value1_;
        @Column(name = "未开发票", length = 20)
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList menus = new SysMenuList();
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCrInvoiceAmount"); // 检查是否存在该“示例数据”
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();// 存在示例数据时直接返回，无需查询业务数据
        }

        DataSet origin = getData(handle);
        DataSet dataOut = new DataSet();
        // Values are copied with getString, so the amounts leave in their text form under the
        // display names.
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
        // One timestamp serves both the query bounds and the month rows, so they agree on the
        // current month.
        Datetime now = new Datetime();
        DataSet dataSet = new DataSet();
        DataSet ds = EntityQuery.findDataSet(handle, InvoiceMonthAmountEntity.class, where -> {
            where.eq("tb_", TBType.CR.name());
            where.between("ym_", now.inc(Datetime.DateType.Month, -5).getYearMonth(),
                    now.getYearMonth());
        });

        // Counts down from 5, so rows run oldest to newest; with April as the current month, the
        // keys run from November of the prior year through April.
        for (int i = 5; i >= 0; i--) {
            String ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            dataSet.append().setValue("key_", ym).setValue("value1_", 0d).setValue("value2_", 0d);
        }

        while (ds.fetch()) {
            String ym = ds.getString("ym_");
            // Several source rows for one month are added together, since the filter fixes only
            // type and month; each running total is rounded with Utils.roundTo at -4.
            if (dataSet.locate("key_", ym)) {
                dataSet.setValue("value1_",
                        Utils.roundTo(ds.getDouble("finish_amount_") + dataSet.getDouble("value1_"), -4));
                dataSet.setValue("value2_",
                        Utils.roundTo(ds.getDouble("end_amount_") + dataSet.getDouble("value2_"), -4));
            } else {
                // Only reached for a month outside the six prebuilt rows; such a row takes the
                // raw, unrounded amounts.
                dataSet.append().setValue("key_", ym).setValue("value1_", ds.getDouble("finish_amount_"))
                        .setValue("value2_", ds.getDouble("end_amount_"));
            }
        }
        return dataSet;
    }
}
