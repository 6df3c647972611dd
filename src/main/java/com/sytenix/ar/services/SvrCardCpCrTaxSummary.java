/*
 * Builds a monthly tax summary for the six months that end with last month. It loads the effective
 * invoice headers whose TBDate_ falls between the first day of the earliest month and the last day
 * of last month. It then sums Tax_ per year-month and invoice type. Each month gets one row, with
 * output tax taken from type VR and input tax from every other type. Months start at zero, so a
 * month without invoices still appears, and rows are sorted by month before return.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.accounting.entity.InvoiceEntityH;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

@Component
@CardGroup("TAcc")
@Description("每月税费数据")
@Permission("acc.data.report2")
@LastModified(name = "王明", date = "2024-03-08", main = "王明")
@ServiceCache(expire = 60 * 60L, level = ServiceCacheLevel.user)
public class SvrCardCpCrTaxSummary extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCpCrTaxSummary.BodyOutEntity>
        implements IVuiReportLine {

    // 明细数据输出类
    @Strict(false)
    public static class BodyOutEntity extends CustomEntity {
        /**
         * Declares the report columns for the framework; process fills rows under "key" and the
         * translated tax labels, not under these field names.
         */
        @Column(name = "年月", length = 10)
        Integer YM_;
        @Column(name = "销项税", length = 20)
        double OutTaxAmount_;
        @Column(name = "进项税", length = 20)
        double InTaxAmount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet().setMeta(true);

        // 查询数据
        Datetime startTime = new Datetime().inc(Datetime.DateType.Month, -6);
        Datetime endTime = new Datetime().inc(Datetime.DateType.Month, -1);
        EntityMany<InvoiceEntityH> many = EntityMany.open(handle, InvoiceEntityH.class, where -> {
            where.between("TBDate_", startTime.toMonthBof(), endTime.toMonthEof());
            where.eq("Status_", TBStatusEnum.已生效);
        });

        // 相同的年月和TB分到一组，然后将Tax_金额相加
        Map<String, Double> map = many.stream().collect(Collectors.groupingBy(g -> {
            return g.getTBDate_().getYearMonth() + "`" + g.getTB_();
        }, Collectors.summingDouble(s -> s.getTax_())));

        // Steps one month at a time from six months ago up to last month inclusive, giving six
        // rows preset to zero.
        for (Datetime startDate = startTime; !startDate.after(endTime); startDate = startDate
                .inc(Datetime.DateType.Month, 1)) {
            dataOut.append();
            dataOut.setValue("key", startDate.getYearMonth());
            dataOut.setValue(Lang.as("销项税"), 0);
            dataOut.setValue(Lang.as("进项税"), 0);
        }

        // 统计发票结果
        for (String key : map.keySet()) {
            String[] arr = key.split("`");
            Double tax = map.get(key);
            // Fallback for a month without a prebuilt row; such a row gets only the tax column set
            // below.
            if (!dataOut.locate("key", arr[0])) {
                dataOut.append();
                dataOut.setValue("key", arr[0]);
            }
            if (arr[1].equals(TBType.VR.name()))
                dataOut.setValue(Lang.as("销项税"), tax);
            else
                dataOut.setValue(Lang.as("进项税"), tax);
        }

        // The grouping map iterates in no set order, and fallback rows are appended at the end, so
        // sorting by month restores chronological order.
        dataOut.setSort(new String[] { "key" });
        return dataOut.setOk();
    }
}
