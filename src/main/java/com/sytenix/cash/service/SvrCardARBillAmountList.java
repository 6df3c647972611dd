/*
 * Lists each customer's opening balance, amount receivable, amount received and closing balance
 * for the current month, for a table card. process first registers output fields from
 * BodyOutEntity's Column annotations, then calls TAppTranAR.getARInfo2 locally with a parameter
 * row pinned to this year-month in CNY. Each result row is mapped field by field, with ShortName_
 * renamed to Name_. When the call fails or returns nothing, the data set keeps its field
 * definitions and is returned marked OK with no rows.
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

import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.sign.FinanceServices;

@CardGroup("FrmARManage")
@LastModified(name = "李明", date = "2023-09-24")
@Component
@Description("本期应收汇总数据列表")
@Permission("acc.ar.manage")
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardARBillAmountList extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardARBillAmountList.BodyOutEntity> implements IVuiReportTable {

    /**
     * The field names must equal the keys written in process, and buildFields turns each Column
     * name into the display name of the matching output field.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "客户简称")
        String Name_;
        @Column(length = 20, name = "期初余额")
        double InitAmount_;
        @Column(length = 20, name = "本期应收")
        double BillAmount_;
        @Column(length = 20, name = "本期收款")
        double ActualAmount_;
        @Column(length = 20, name = "期末余额")
        double EndAmount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // setMeta(true) lets the field definitions added on the next line travel with the data
        // set, even when no rows follow.
        DataSet dataOut = new DataSet().setMeta(true);
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> dataOut.fields().add(field).setName(name));
        // Both range pairs, YMFrom/YMTo and YMFrom_/YMTo_, get this one value, so the query covers
        // a single month, for example September to September.
        String YM_ = new Datetime().getYearMonth();
        // IsNoTrade_, IsEndAmount_ and Disable_ are passed to getARInfo2 unchanged, and getARInfo2
        // decides what they do.
        DataRow param = new DataRow()
                .setValue("YMFrom", YM_)
                .setValue("YMTo", YM_)
                .setValue("Currency_", "CNY")
                .setValue("IsNoTrade_", true)
                .setValue("IsEndAmount_", true)
                .setValue("Disable_", false)
                .setValue("YMFrom_", YM_)
                .setValue("YMTo_", YM_);
        // callLocal runs the service in this process under the same handle, with no remote token.
        ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(handle, param);
        // Rows are copied only when the call succeeded and returned at least one row. Either
        // failure leaves dataOut with fields but no rows.
        if (svr.isOk() && !svr.dataOut().eof()) {
            DataSet origin = svr.dataOut();
            while (origin.fetch()) {
                dataOut.append().setValue("Name_", origin.getString("ShortName_"))
                        .setValue("InitAmount_", origin.getDouble("InitAmount_"))
                        .setValue("BillAmount_", origin.getDouble("BillAmount_"))
                        .setValue("ActualAmount_", origin.getDouble("ActualAmount_"))
                        .setValue("EndAmount_", origin.getDouble("EndAmount_"));
            }
        }
        return dataOut.setOk();
    }
}
