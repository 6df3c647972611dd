/*
 * Builds a three-row key/value summary of payables for a card in the FrmAPManage group. process
 * chooses its source from the industry name that IndustryList returns for the handle's industry.
 * For one industry name it calls getSupAR, which finds linked companies through the CSP card-link
 * download, queries each company's receivable head row remotely, and sums the rows. For any other
 * name it takes the head row of SvrARAPManage.searchARAPData with TB_ set to AP. Amounts are
 * formatted by NumberFormatUtil, and ServiceCache keeps results per user with an expiry of 30 *
 * 60.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.NumberFormatUtil;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.IndustryList;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.sign.FinanceServices;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

@CardGroup("FrmAPManage")
@LastModified(name = "李明", date = "2023-09-24")
@Component
@Description("应付摘要")
@Permission("acc.ap.manage")
@ServiceCache(expire = 30 * 60L, level = ServiceCacheLevel.user)
public class SvrCardAPManagerSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardAPManagerSummary.BodyOutEntity> implements IVuiReportGroup {

    /**
     * Injected by Spring; turns the handle's industry code into the name that process compares
     * against the edition literal.
     */
    @Autowired
    private IndustryList industryList;

    /**
     * Shape of each output row: key_ holds a translated label and value_ holds the amount, with
     * column metadata given by the Column annotations.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // A null or unknown name fails the equals test below and so takes the local query path.
        String name = industryList.getName(handle.getIndustry());
        DataRow dataRow = new DataRow();
        // Only an exact match on this translated edition name takes the cross-company path.
        if (Lang.as("贸易业普及版").equals(name)) {
            dataRow = getSupAR(handle);
        } else {
            // TB_ = AP selects the payable side, and only the head row of the returned set is
            // read.
            DataSet origin = new SvrARAPManage().searchARAPData(handle, DataRow.of("TB_", TBType.AP.name()));
            dataRow = origin.head();
        }
        DataSet dataOut = new DataSet();
        // If the chosen row has no BillAmount_ value, no rows are appended and an empty data set
        // is returned marked OK.
        if (dataRow.hasValue("BillAmount_")) {
            dataOut.append().setValue("key_", Lang.as("本期应付")).setValue("value_",
                    NumberFormatUtil.formatNum(dataRow.getDouble("BillAmount_")));
        }
        if (dataRow.hasValue("BillAmount_")) {
            dataOut.append().setValue("key_", Lang.as("本期已付")).setValue("value_",
                    NumberFormatUtil.formatNum(dataRow.getDouble("ActualAmount_")));
        }
        if (dataRow.hasValue("BillAmount_")) {
            dataOut.append().setValue("key_", Lang.as("期末应付")).setValue("value_",
                    NumberFormatUtil.formatNum(dataRow.getDouble("EndAmount_")));
        }
        return dataOut.setOk();
    }

    /**
     * Download is called with CusCode_ set to this corp, and each returned row names a company in
     * SupCode_. That company is then queried remotely with ObjCode_ taken from DownCusCode_. A
     * failed download throws DataQueryException with the service's message, while rows with an
     * empty SupCode_ and remote calls that fail are skipped. The total therefore covers only the
     * companies that answered.
     */
    private DataRow getSupAR(IHandle handle) throws DataQueryException {
        DataSet downloadSvr =
                CspServer.target(ApiLinkCard2.class).Download(handle, DataRow.of("CusCode_", handle.getCorpNo()));
        if (downloadSvr.isFail()) {
            throw new DataQueryException(downloadSvr.message());
        }
        DataSet dataSet = new DataSet();
        // One head row is reused for every remote call: TB_ stays AR and only ObjCode_ is
        // overwritten on each pass.
        DataRow head = DataRow.of("TB_", TBType.AR.name());
        for (DataRow row : downloadSvr) {
            String vineCorp = row.getString("SupCode_");
            if (Utils.isEmpty(vineCorp)) {
                continue;
            }
            head.setValue("ObjCode_", row.getString("DownCusCode_"));
            // RemoteToken targets the call at the linked company while still carrying the current
            // handle.
            ServiceSign svr =
                    FinanceServices.SvrARAPManage.searchARAPData.callRemote(new RemoteToken(handle, vineCorp),
                            head);
            if (svr.isFail()) {
                continue;
            }
            // append must come before copyRecord, because the remote head is copied into the row
            // that append has just made current.
            dataSet.append();
            dataSet.copyRecord(svr.dataOut().head());
        }
        // Sums the three amount fields over every collected row. For example, two companies with
        // BillAmount_ 100 and 250 give 350. With no rows collected, the sum runs over an empty
        // set.
        return new SumRecord(dataSet).addField("BillAmount_", "ActualAmount_", "EndAmount_").run();
    }
}
