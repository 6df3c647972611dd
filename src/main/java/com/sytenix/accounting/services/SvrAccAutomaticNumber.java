/*
 * Computes, for the past six months, how many vouchers were entered by hand and how many were
 * generated from each kind of business document, with each count's share of the total. It reads
 * effective manual vouchers from AC_TranH and active source records from AcSourceDataEntity over
 * one shared month range. Source records are grouped by voucher, and each voucher counts once for
 * every document type it draws on. The result has one row per type, plus an AC row when manual
 * vouchers exist.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TAcc")
@Component
@Scope("prototype")
@Description("统计六个月已抛转业务单据比例统计")
@Permission("acc.data.report")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.user)
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class SvrAccAutomaticNumber extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrAccAutomaticNumber.AccAutomaticEntity>
        implements IVuiReportTable {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headin, List<EmptyEntity> bodyIn)
            throws DataException {
        DataSet dataSet = new DataSet();
        // The output columns come from AccAutomaticEntity's fields, and each column's title is
        // used as the display name.
        IVuiReport.buildFields(AccAutomaticEntity.class)
                .forEach((field, title) -> dataSet.fields().add(field).setName(title));
        // 当前时间前六个月时间
        Datetime time = new Datetime().inc(Datetime.DateType.Month, -6);
        Datetime timeEof_ = new Datetime();
        // If six months ago is earlier than the account set's opening month, the range starts at
        // the opening month instead, so it never covers periods before the books began.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, time.getYearMonth())) {
            // <帐套启用
            time = new Datetime(AccGeneralInitYearMonth.getYearMonth(handle));
        }
        Datetime timeBof_ = time;
        MysqlQuery query = new MysqlQuery(handle);
        // These are manual vouchers: effective status, with an empty or null BusNo_, dated from
        // the first day of the start month to the last day of the current month.
        query.add("select TBNo_ as number_ from %s", "AC_TranH");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", timeBof_.toMonthBof(), timeEof_.toMonthEof());
        where.eq("Status_", TBStatusEnum.已生效);
        where.AND().eq("BusNo_", "").or().isNull("BusNo_", true);
        where.build();
        query.openReadonly();
        // 抛转凭证
        EntityMany<AcSourceDataEntity> accMany = EntityMany.open(handle, AcSourceDataEntity.class,
                (Consumer<SqlWhere>) accWhere -> {
                    // Only source records with state_ 1 in the same month range are counted, so
                    // both halves of the ratio cover the same period.
                    accWhere.between("tb_date_", timeBof_.toMonthBof(), timeEof_.toMonthEof());
                    accWhere.eq("state_" ,1);
                });
        // Every code in each row's comma-separated TB_ list becomes a key with count 0. Only these
        // document types are counted later, and a type listed in several rows still ends up with a
        // single zero entry.
        DataSet acSources = SvrSourceRecords.getAccSourceTB(handle);
        Map<String, Double> numberMap = new HashMap<>();
        while (acSources.fetch()) {
            String[] tbs = acSources.getString("TB_").split(",");
            numberMap.putAll(Arrays.asList(tbs).stream()
                    .collect(Collectors.toMap(item -> item, item -> 0.0)));
        }
        // Groups the source records by voucher number so that each voucher can be handled on its
        // own.
        Map<String, List<AcSourceDataEntity>> acSourceMap = new HashMap<String, List<AcSourceDataEntity>>();
        accMany.forEach(item -> {
            String accNo = item.getAcc_no_();
            if (acSourceMap.containsKey(accNo)) {
                List<AcSourceDataEntity> acSourceList = acSourceMap.get(accNo);
                acSourceList.add(item);
            } else {
                List<AcSourceDataEntity> acSourceList = new ArrayList<AcSourceDataEntity>();
                acSourceList.add(item);
                acSourceMap.put(accNo, acSourceList);
            }
        });
        for (Map.Entry<String, List<AcSourceDataEntity>> entry : acSourceMap.entrySet()) {
            List<AcSourceDataEntity> value = entry.getValue();
            // A new set is made for each voucher, so a document type counts once per voucher
            // however many of its rows share that type. For example, three rows of type AB on one
            // voucher add 1 to AB.
            Set<String> tbBoolSet = new HashSet<String>();
            value.forEach(item -> {
                String tb = item.getTb_();
                if (numberMap.containsKey(tb)) {
                    // 如果未重复过
                    if (tbBoolSet.add(tb)) {
                        double number = numberMap.get(tb);
                        numberMap.put(tb, number + 1);
                    }
                }
            });
        }
        // The total is the sum of all type counts plus the manual count. For example, manual 2, AB
        // 3 and CD 5 give 10, so the shares are 20%, 30% and 50%.
        double numSum = numberMap.values().stream().mapToInt(Double::intValue).sum();
        // The AC row appears only when at least one manual voucher exists. In that case numSum is
        // at least query.size(), so the division is never by zero.
        if (!query.eof()) {
            numSum = numSum + query.size();
            dataSet.append();
            dataSet.setValue("tb_name_", Lang.as("AC(手工凭证)"));
            dataSet.setValue("automatic_number_", query.size());
            dataSet.setValue("automatic_beliel_", Utils.roundTo(((double)query.size() / numSum) * 100, -2) +"%");
        }
        for (Map.Entry<String, Double> entry : numberMap.entrySet()) {
            dataSet.append();
            dataSet.setValue("tb_name_",entry.getKey()+"("+ TBType.of(entry.getKey()).title() +")");
            dataSet.setValue("automatic_number_", entry.getValue());
            // If every count is zero and there are no manual vouchers, numSum is 0 and each type
            // shows 0% instead of dividing by zero.
            dataSet.setValue("automatic_beliel_", Utils.roundTo((numSum == 0 ? 0 : entry.getValue() / numSum) * 100, -2) +"%");
        }
        return dataSet.setMeta(true).setOk();
    }

    // 业务数量统计实体类
    public static class AccAutomaticEntity extends CustomEntity {

        /**
         * The name values here serve as the column titles. automatic_beliel_ holds the share
         * rounded to two decimals as text ending in %.
         */
        @Column(length = 10, name = "单别")
        String tb_name_;

        @Column(length = 20, name = "笔数")
        Integer automatic_number_;

        @Column(length = 20, name = "比例")
        String automatic_beliel_;

    }
}
