/*
 * Serves daily business totals and the detail records behind each amount. Download reads
 * TodayTotal rows for the session's company within a date range. It folds them into dataOut with
 * one row per ObjType_ and ObjCode_ pair, summing every amount column and recomputing SumAmount.
 * GetDetail maps one amount field name to a detail class, creates that class by reflection, and
 * gives it the date range and session. It then lets the class write matching records into a fresh
 * data set, which is appended to dataOut. The bean is prototype-scoped, so each lookup yields a
 * new instance.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;

import com.sytenix.accounting.reports.today.TTodayAB;
import com.sytenix.accounting.reports.today.TTodayAD;
import com.sytenix.accounting.reports.today.TTodayAG;
import com.sytenix.accounting.reports.today.TTodayAP;
import com.sytenix.accounting.reports.today.TTodayAR;
import com.sytenix.accounting.reports.today.TTodayBA;
import com.sytenix.accounting.reports.today.TTodayBC;
import com.sytenix.accounting.reports.today.TTodayBE;
import com.sytenix.accounting.reports.today.TTodayBG;
import com.sytenix.accounting.reports.today.TTodayBase;
import com.sytenix.accounting.reports.today.TTodayDetailRecord;
import com.sytenix.accounting.reports.today.TTodayFY;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowViewProfit;

@Component
@Scope("prototype")
public class TAppTodayTotal extends CustomService {
    /**
     * Resolves AppUser_ codes to display names for newly added output rows.
     */
    @Autowired
    private UserList userList;
    private static final Logger log = LoggerFactory.getLogger(TAppTodayTotal.class);

    /**
     * Reads TBDate_From and TBDate_To from the input head. It always returns true, and when no
     * rows match, dataOut stays empty.
     */
    public boolean Download() throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", dataIn().head().getFastDate("TBDate_From"),
                dataIn().head().getFastDate("TBDate_To"));
        // Without the AllowViewProfit option, rows with ObjType_ 120 are excluded from the query.
        if (!AllowViewProfit.isOn(this)) {
            f.byParam(String.format("ObjType_<>%d", 120));
        }
        f.add("select * from %s", "TodayTotal");
        f.setOrder("order by ObjType_");
        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // 如果已有，累加
            // 如果无数据，新增
            if (dataOut().locate("ObjType_;ObjCode_", cdsTmp.getString("ObjType_"), cdsTmp.getString("ObjCode_"))) {
                dataOut().setValue("BCAmount_", dataOut().getDouble("BCAmount_") + cdsTmp.getDouble("BCAmount_")); // 销售
                dataOut().setValue("BEAmount_", dataOut().getDouble("BEAmount_") + cdsTmp.getDouble("BEAmount_")); // 零售出货
                dataOut().setValue("RAAmount_", dataOut().getDouble("RAAmount_") + cdsTmp.getDouble("RAAmount_"));
                dataOut().setValue("RBAmount_", dataOut().getDouble("RBAmount_") + cdsTmp.getDouble("RBAmount_"));
                dataOut().setValue("AGAmount_", dataOut().getDouble("AGAmount_") + cdsTmp.getDouble("AGAmount_")); // 出货退回
                dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + cdsTmp.getDouble("ARAmount_")); // 收入登记
                dataOut().setValue("ABAmount_", dataOut().getDouble("ABAmount_") + cdsTmp.getDouble("ABAmount_")); // 采购入库
                dataOut().setValue("BGAmount_", dataOut().getDouble("BGAmount_") + cdsTmp.getDouble("BGAmount_")); // 采购退回
                dataOut().setValue("APAmount_", dataOut().getDouble("APAmount_") + cdsTmp.getDouble("APAmount_")); // 支出登记
                dataOut().setValue("PAAmount_", dataOut().getDouble("PAAmount_") + cdsTmp.getDouble("PAAmount_"));
                dataOut().setValue("PBAmount_", dataOut().getDouble("PBAmount_") + cdsTmp.getDouble("PBAmount_"));
                dataOut().setValue("FYAmount_", dataOut().getDouble("FYAmount_") + cdsTmp.getDouble("FYAmount_")); // 费用
                dataOut().setValue("BAAmount_", dataOut().getDouble("BAAmount_") + cdsTmp.getDouble("BAAmount_"));
                dataOut().setValue("ADAmount_", dataOut().getDouble("ADAmount_") + cdsTmp.getDouble("ADAmount_"));
            } else {
                // append makes the new row current before values are copied into it. Index_ keeps
                // the record number of the first source row seen for the key, and AppName comes
                // from that row's AppUser_. Later merged rows change neither value.
                dataOut().append().current().copyValues(cdsTmp.current());
                dataOut().setValue("Index_", cdsTmp.recNo());
                String appUser = cdsTmp.getString("AppUser_");
                dataOut().setValue("AppName", userList.getName(appUser));
            }
            // 累加小计
            double sumAmount = dataOut().getDouble("BCAmount_") + dataOut().getDouble("BEAmount_") + dataOut().getDouble("RAAmount_") + dataOut().getDouble("RBAmount_") + dataOut().getDouble("AGAmount_")
                    + dataOut().getDouble("ARAmount_") + dataOut().getDouble("ABAmount_") + dataOut().getDouble("BGAmount_")
                    + dataOut().getDouble("APAmount_") + dataOut().getDouble("PAAmount_") + dataOut().getDouble("PBAmount_") + dataOut().getDouble("FYAmount_")
                    + dataOut().getDouble("BAAmount_") + dataOut().getDouble("ADAmount_");
            // SumAmount is recomputed from all fourteen amount fields of the current row rather
            // than accumulated, so it always equals the total of the merged amounts. Example:
            // BCAmount_ 150 and FYAmount_ 20, with the rest zero, give 170.
            dataOut().setValue("SumAmount", sumAmount);
        }

        return true;
    }

    /**
     * 获取明细
     *
     * @return true or false
     * @throws DataException DataException
     */
    public boolean GetDetail() throws DataException {
        // result only becomes true on the success path. Every failure throws, so the method either
        // returns true or raises an exception.
        boolean result = false;

        // 构建dataSet
        DataSet cdsView = new DataSet();
        // cdsView collects the detail records, and these seven fields are declared before the
        // detail writer receives it.
        cdsView.fields().add("TB_");
        cdsView.fields().add("TBNo_");
        cdsView.fields().add("Value_");
        cdsView.fields().add("Remark_");
        cdsView.fields().add("PayRemark_");
        cdsView.fields().add("ObjCode_");
        cdsView.fields().add("ObjName_");

        String FieldCode = dataIn().head().getString("FieldCode"); // 字段名，如：RAAmount_
        Datetime TBDateFrom = dataIn().head().getFastDate("TBDateFrom"); // 起始时间
        Datetime TBDateTo = dataIn().head().getFastDate("TBDateTo"); // 结束时间
        // ObjType and ObjCode identify the aggregated row being drilled into and are passed
        // unchanged to getDetail.
        int ObjType = dataIn().head().getInt("ObjType");
        String ObjCode = dataIn().head().getString("ObjCode");
        @SuppressWarnings("rawtypes")
        Class AClass;
        // tb stays empty except for the five fields served by TTodayFY, where it carries the
        // TBType name handed to setTb.
        String tb = "";

        // Each supported amount field maps to one detail class. FYAmount_, RAAmount_, RBAmount_,
        // PAAmount_ and PBAmount_ all share TTodayFY and differ only in tb.
        if ("BCAmount_".equals(FieldCode)) {
            AClass = TTodayBC.class;
        } else if ("BEAmount_".equals(FieldCode)) {
            AClass = TTodayBE.class;
        } else if ("AGAmount_".equals(FieldCode)) {
            AClass = TTodayAG.class;
        } else if ("ARAmount_".equals(FieldCode)) {
            AClass = TTodayAR.class;
        } else if ("FYAmount_".equals(FieldCode)) {
            tb = TBType.FY.name();
            AClass = TTodayFY.class;
        } else if ("RAAmount_".equals(FieldCode)) {
            tb = TBType.RA.name();
            AClass = TTodayFY.class;
        } else if ("RBAmount_".equals(FieldCode)) {
            tb = TBType.RB.name();
            AClass = TTodayFY.class;
        } else if ("PAAmount_".equals(FieldCode)) {
            tb = TBType.PA.name();
            AClass = TTodayFY.class;
        } else if ("PBAmount_".equals(FieldCode)) {
            tb = TBType.PB.name();
            AClass = TTodayFY.class;

        } else if ("ABAmount_".equals(FieldCode)) {
            AClass = TTodayAB.class;
        } else if ("BGAmount_".equals(FieldCode)) {
            AClass = TTodayBG.class;
        } else if ("APAmount_".equals(FieldCode)) {
            AClass = TTodayAP.class;
        } else if ("BAAmount_".equals(FieldCode)) {
            AClass = TTodayBA.class;
        } else if ("ADAmount_".equals(FieldCode)) {
            AClass = TTodayAD.class;
        } else {
            // Any other field code, including a null one, ends here with a WorkingException
            // because equals on a literal returns false.
            throw new WorkingException(String.format(Lang.as("暂不支持的字段: %s"), FieldCode));
        }
        try {
            TTodayBase obj;
            // TTodayFY alone receives tb, so it is built separately. The others need only their
            // no-argument constructor.
            if (AClass == TTodayFY.class) {
                TTodayFY objFY = (TTodayFY) AClass.getDeclaredConstructor().newInstance();
                objFY.setTb(tb);
                obj = objFY;
            } else {
                obj = (TTodayBase) AClass.getDeclaredConstructor().newInstance();
            }
            // The detail record bean is given cdsView as its data set, which is later appended to
            // dataOut.
            TTodayDetailRecord item = Application.getBean(this, TTodayDetailRecord.class);
            item.setDataset(cdsView);

            // Dates and session are set before getDetail is called, since getDetail runs with
            // whatever the object holds at that point.
            obj.setTBDateFrom(TBDateFrom.getDate());
            obj.setTBDateTo(TBDateTo.getDate());
            obj.setSession(this.getSession());
            obj.getDetail(item, ObjType, ObjCode);

            // Detail rows go to the body of dataOut, and the detail class's display name goes to
            // the head under TBName.
            dataOut().appendDataSet(cdsView);
            dataOut().head().setValue("TBName", obj.getTBName());
            result = true;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                 | NoSuchMethodException | SecurityException e) {
            // Reflection failures are logged with their stack trace and rethrown as
            // WorkingException with the same message.
            log.error(e.getMessage(), e);
            throw new WorkingException(e.getMessage());
        }
        return result;
    }
}
