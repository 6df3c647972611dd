/*
 * Supplies a report card with invoiced and not-yet-invoiced purchase invoice amounts for the
 * current month and the five months before it. process returns the sample data registered for this
 * card when there is any. Otherwise getData builds one row per month from the monthly invoice
 * amount records of type CP, and process copies those rows into the output with the value columns
 * renamed to their display labels. Results are cached per user with an expiry of 30 × 60.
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

import com.sytenix.ar.entity.InvoiceMonthAmountEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

@Permission("acc.ap.manage")
@Description("每月已开和未开进项发票")
@CardGroup("FrmAPManage")
@LastModified(main = "王五", name = "王五", date = "2024-04-07")
@Component
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardCpInvoiceAmount
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCpInvoiceAmount.BodyOutEntity>
        implements IVuiReportLine {

    public static final String title = "每月已开和未开进项发票";

    /**
     * Defines the output columns. process reads each declared field's Column annotation, so every
     * field here needs one, or the lookup of its name fails with a NullPointerException.
     */
    public static class BodyOutEntity extends CustomEntity {
        // 年月
        @Column(length = 20, name = "年月")
        String key_;
        // 已开进项发票
        @Column(length = 20, name = "已开发票")
        double value1_;
        // 未开进项发票
        @Column(length = 20, name = "未开发票")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 如果是演示数据，则返回演示模式
        SysMenuList menus = new SysMenuList();
        Optional<DataSet> sampleData = menus.getSampleData(handle, "CardCpInvoiceAmount");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        DataSet origin = getData(handle);

        DataSet dataOut = new DataSet();
        var fields = this.getBodyOutClass().getDeclaredFields();
        origin.forEach(row -> {
            dataOut.append();
            for (var field : fields) {
                // 字段
                var code = field.getName();
                // 字段名称
                var name = field.getDeclaredAnnotation(Column.class).name();
                // key_ keeps its field name, while the two amount fields are written under their
                // Column name labels; all values are copied as strings.
                dataOut.setValue("key_".equals(code) ? code : name, row.getString(code));
            }
        });
        return dataOut.setOk();
    }

    // 按月汇总近六个月的已开和未开进项发票金额
    private DataSet getData(IHandle handle) {
        Datetime now = new Datetime();
        // 拼装近六个月数据
        DataSet dataSet = new DataSet();
        DataSet ds = EntityQuery.findDataSet(handle, InvoiceMonthAmountEntity.class,
                where -> {
                    where.eq("tb_", TBType.CP.name());
                    where.between("ym_", now.inc(Datetime.DateType.Month, -5).getYearMonth(), now.getYearMonth());
                });
        // i runs from 5 down to 0, so rows are laid out oldest month first, and every month
        // appears even when it has no source records.
        for (int i = 5; i >= 0; i--) {
            var ym = now.inc(Datetime.DateType.Month, -i).getYearMonth();
            dataSet.append().setValue("key_", ym);
        }
        while (ds.fetch()) {
            var ym = ds.getString("ym_");
            // locate moves the cursor onto that month's row, so the setValue calls update it.
            // Several source records in one month are summed and rounded to four decimals; for
            // example, finish amounts of 100 and 20.5 give 120.5. A month outside the six prepared
            // rows is appended at the end with its raw amounts.
            if (dataSet.locate("key_", ym)) {
                // 已有该月，累加金额
                dataSet.setValue("value1_", Utils.roundTo(ds.getDouble("finish_amount_") + dataSet.getDouble("value1_"), -4));
                dataSet.setValue("value2_", Utils.roundTo(ds.getDouble("end_amount_") + dataSet.getDouble("value2_"), -4));
            } else {
                // 没有该月，追加一行
                dataSet.append().setValue("key_", ym).setValue("value1_", ds.getDouble("finish_amount_"))
                        .setValue("value2_", ds.getDouble("end_amount_"));
            }
        }
        return dataSet;
    }
}
