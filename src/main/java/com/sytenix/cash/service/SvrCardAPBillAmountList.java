/*
 * Fills a table card with this month's AP summary per supplier. It declares the output columns
 * from BodyOutEntity, then calls FinanceServices.TAppTranAP.getAPInfo locally with the current
 * year-month as both start and end. Each returned row's short name and four amounts are copied
 * into the output.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.sign.FinanceServices;

@CardGroup("FrmAPManage")
@LastModified(name = "陈晓东", date = "2023-09-24")
@Component
@Description("本期应付汇总数据列表")
@Permission("acc.ap.manage")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
public class SvrCardAPBillAmountList extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
        SvrCardAPBillAmountList.BodyOutEntity> implements IVuiReportTable {

    /**
     * These column names become the table headers through IVuiReport.buildFields. The field names
     * here are the same keys written in the copy loop below, so renaming one side breaks the
     * match.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "供应商简称")
        String Name_;
        @Column(length = 20, name = "期初余额")
        double InitAmount_;
        @Column(length = 20, name = "本期应付")
        double BillAmount_;
        @Column(length = 20, name = "本期支付")
        double ActualAmount_;
        @Column(length = 20, name = "期末余额")
        double EndAmount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet().setMeta(true);

        // Each column is registered with its display name before any data is read, so an empty
        // result still carries the headers.
        IVuiReport.buildFields(SvrCardAPBillAmountList.BodyOutEntity.class).forEach((field, name) -> {
            dataOut.fields().add(field).setName(name);
        });

        // 获取值
        String YM_ = new Datetime().getYearMonth();
        // YMFrom/YMTo and YMFrom_/YMTo_ are all given the same month, with currency CNY and TB_
        // set to AP. The IsNoTrade_, IsEndAmount_ and Disable_ flags are passed to getAPInfo as
        // set here.
        DataRow param = new DataRow()
                .setValue("YMFrom", YM_)
                .setValue("YMTo", YM_)
                .setValue("Currency_", "CNY")
                .setValue("IsNoTrade_", true)
                .setValue("IsEndAmount_", true)
                .setValue("Disable_", false)
                .setValue("YMFrom_", YM_)
                .setValue("YMTo_", YM_)
                .setValue("TB_", TBType.AP.name());
        ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callLocal(handle, param);
        // A failed call or an empty result leaves only the declared columns, still returned as OK.
        if (svr.isOk() && !svr.dataOut().eof()) {
            DataSet origin = svr.dataOut();
            while (origin.fetch()) {
                // ShortName_ becomes Name_, and the four amounts are copied as strings without
                // conversion.
                dataOut.append()
                        .setValue("Name_", origin.getString("ShortName_"))
                        .setValue("InitAmount_", origin.getString("InitAmount_"))
                        .setValue("BillAmount_", origin.getString("BillAmount_"))
                        .setValue("ActualAmount_", origin.getString("ActualAmount_"))
                        .setValue("EndAmount_", origin.getString("EndAmount_"));
            }
        }
        return dataOut.setOk();
    }
}
